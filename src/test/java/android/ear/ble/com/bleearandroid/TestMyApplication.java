package android.ear.ble.com.bleearandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.ear.ble.bleandroidframework.BluetoothLeService;

import org.robolectric.Robolectric;

/**
 * The host's part in binding, which Robolectric does not do itself: it creates the real
 * BluetoothLeService and hands its binder to every bindService call for it.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, BluetoothLeService.class), service.onBind(null));
        super.onCreate();
    }
}
