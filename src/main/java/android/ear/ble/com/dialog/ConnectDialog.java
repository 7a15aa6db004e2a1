package android.ear.ble.com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import ear.ble.com.bleear.logo.R;

/**
 * 连接中弹窗: shown while a connection runs; the caller dismisses it once the device is ready.
 */

public class ConnectDialog extends Dialog {
    public ConnectDialog(Context context, int theme){
        super(context, theme);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.connect_dialog);
    }
}
