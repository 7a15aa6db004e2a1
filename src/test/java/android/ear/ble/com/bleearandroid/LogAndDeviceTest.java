/*
 * Checks LogActivity, which lists each notification as the sender's address followed by its bytes
 * in hex, and DeviceActivity, a console that scans, connects one earpiece, sends fixed command
 * frames and shows battery and status replies. The last test makes sure the console's scans stop
 * once it is destroyed, including the repeat scan due two seconds after a connect.
 */
package android.ear.ble.com.bleearandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import earpiece.StandInEarpiece;

import ear.ble.com.bleear.logo.R;

public class LogAndDeviceTest extends EarTestBase {

    @Test
    public void logShowsEachNotificationWithItsAddress() {
        connectPair();
        home.pause();
        LogActivity log = open(LogActivity.class);
        TextView text = log.findViewById(R.id.log_textview);
        // on resume it asks both earpieces for battery reports: the right at once, the left a second later
        waitFor(() -> text.getText().toString().contains(left.mac));
        // In every shown frame, the last byte is the sum of the bytes between 0x55 and it, e.g.
        // 0x24 + 0x01 + 0x50 = 0x75.
        assertTrue(text.getText().toString().contains(right.mac + "   55 24 01 50 75\n"));
        assertTrue(text.getText().toString().contains(left.mac + "   55 24 01 50 75\n"));

        right.send(StandInEarpiece.frame(36, 10));
        idle();
        // frame(36, 10) carries 0x24 and 0x0a, and the new line is added at the end of the text.
        assertTrue(text.getText().toString().endsWith(right.mac + "   55 24 01 0a 2f\n"));
    }

    @Test
    public void deviceConsoleConnectsAnEarpieceAndSendsItsFrames() {
        DeviceActivity device = open(DeviceActivity.class);
        device.findViewById(R.id.scan_button).performClick();
        left.comeInRange();
        idle();
        assertTrue(left.isConnected());
        // Once the earpiece connects, the console stops scanning.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // with one earpiece of two it scans again two seconds later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        device.findViewById(R.id.volume_button1).performClick();
        device.findViewById(R.id.module_button3).performClick();
        device.findViewById(R.id.modulate_button2).performClick();
        device.findViewById(R.id.right_ear).performClick();
        assertTrue(got(left, bytes(0x55, 0x20, 0x02, 0x00, 0x01, 0x23)));
        assertTrue(got(left, bytes(0x55, 0x21, 0x01, 0x02, 0x24)));
        assertTrue(got(left, bytes(0x55, 0x22, 0x02, 0x01, 0x32, 0x57)));
        // Each button sends one fixed frame, and right_ear moves the earpiece's position to 2.
        assertEquals(2, left.earPosition);

        left.battery = 64;
        device.findViewById(R.id.battery_read).performClick();
        idle();
        assertEquals("电量：64", ((TextView) device.findViewById(R.id.log_textView)).getText().toString());

        // a 7-byte status: battery, ear, model 0 and preset 3, low-frequency trim, control 1 and its value
        left.model = 0;
        left.preset = 3;
        left.trims[0] = 4;
        left.volume = 9;
        device.findViewById(R.id.status_read).performClick();
        idle();
        // The fields appear in report order, each followed by four spaces.
        assertEquals("电量:64    右耳    模式3    低频4    模拟控制9    ",
                ((TextView) device.findViewById(R.id.log_textView)).getText().toString());
    }

    @Test
    public void leavingTheDeviceConsoleEndsItsScans() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ActivityController<DeviceActivity> scanning = Robolectric.buildActivity(DeviceActivity.class).setup();
        scanning.get().findViewById(R.id.scan_button).performClick();
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        scanning.pause().stop().destroy();
        // Destroying the console while it scans must remove its scan callback.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // left before its scan for a second earpiece was due
        ActivityController<DeviceActivity> connected = Robolectric.buildActivity(DeviceActivity.class).setup();
        connected.get().findViewById(R.id.scan_button).performClick();
        left.comeInRange();
        idle();
        assertTrue(left.isConnected());
        connected.pause().stop().destroy();
        // Moving two seconds on after destroy must not start the delayed second scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
