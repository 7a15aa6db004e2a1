/*
 * Shows a title-less yes/no dialog asking whether to try. Each of its two buttons reports to the
 * listener, through sure() or cancel(), and then dismisses the dialog. Views and click handlers
 * are wired in onCreate, so they exist only once the dialog is shown. Only the button handlers
 * call the listener, so closing the dialog any other way, such as with the back key, calls neither
 * listener method.
 */
package android.ear.ble.com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import ear.ble.com.bleear.logo.R;

/**
 * 选择试不试听的弹出窗
 */

public class BleTryDialog extends Dialog {
    private Context  m_context = null;
    private Button   m_sureButton = null;
    private Button   m_cancelButton = null;

    private BleTryDialogListener m_bleTryDialogListener = null;
    public BleTryDialog(Context context) {
        super(context);
        m_context = context;
    }
    public BleTryDialog(Context context, int theme){
        super(context, theme);
        m_context = context;
    }
    public BleTryDialog(Context context, int theme, int select){
        super(context, theme);
        m_context = context;
    }
    public BleTryDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        m_context = context;
    }
    public void setBleTryDialogListener(BleTryDialogListener bleTryDialogListener){
        m_bleTryDialogListener        = bleTryDialogListener;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested before setContentView, because window features can't be added after content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ble_try_dialog);
        m_sureButton         = (Button)findViewById(R.id.sure);
        m_cancelButton       = (Button)findViewById(R.id.cancel);
        m_sureButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(m_bleTryDialogListener != null){
                    m_bleTryDialogListener.sure();
                }
                // Dismiss follows the callback, so the listener runs while the dialog is still on
                // screen.
                BleTryDialog.this.dismiss();
            }
        });

        m_cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(m_bleTryDialogListener != null){
                    m_bleTryDialogListener.cancel();
                }
                // Cancel also closes the dialog even when no listener has been set.
                BleTryDialog.this.dismiss();

            }
        });

    }


    /**
     * One of these runs per button tap, just before the dialog is dismissed.
     */
    public  interface BleTryDialogListener{
        void sure();
        void cancel();
    }
}
