/*
 * Shows a title-less dialog with one text line and a confirm button. Tapping the button calls the
 * registered listener's sure(), when one is set, and then dismisses the dialog. The views are
 * looked up in onCreate, so setTitle only works after the dialog has been shown.
 */
package android.ear.ble.com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ear.ble.com.bleear.logo.R;

/**
 * 提示弹窗
 */

public class BleTipDialog extends Dialog {
    private Context  m_context = null;
    private Button         m_sureButton = null;
    private TextView m_titleTextView    = null;


    private BleTipDialogListener m_bleTipDialogListener = null;
    public BleTipDialog(Context context) {
        super(context);
        m_context = context;
    }
    public BleTipDialog(Context context, int theme){
        super(context, theme);
        m_context = context;
    }
    public BleTipDialog(Context context, int theme, int select){
        super(context, theme);
        m_context = context;
    }
    public BleTipDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        m_context = context;
    }
    public void setBleTipDialogListener(BleTipDialogListener bleTipDialogListener){
        m_bleTipDialogListener        = bleTipDialogListener;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ble_tip_dialog);
        m_sureButton         = (Button)findViewById(R.id.sure_button);
        m_sureButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(m_bleTipDialogListener != null){
                    m_bleTipDialogListener.sure();
                }
                // Dismisses whether or not a listener is set, so a dialog with no listener still
                // closes on tap.
                BleTipDialog.this.dismiss();
            }
        });
        m_titleTextView      = (TextView)findViewById(R.id.title_textview);
    }


    /**
     * Callback for the confirm button; sure() runs while the dialog is still showing, just before
     * it is dismissed.
     */
    public  interface BleTipDialogListener{
         void sure();
    }

    /**
     * Overloads Dialog.setTitle for String arguments. m_titleTextView stays null until onCreate
     * runs, so call this only after show().
     */
    public void setTitle(String title){
        m_titleTextView.setText(title);
    }
}
