/*
 * Drives the search screen from app start. Earpieces that come into range fill the device list, a
 * tapped or remembered earpiece connects, and the side screen opens only for an earpiece whose
 * side is not on record. The file also covers Bluetooth being off, a scan that finds nothing, and
 * a device that never answers. Several tests sleep in real time so that the scan end, the delayed
 * status request and the connection timeout have happened before idle() checks their results.
 */
package android.ear.ble.com.bleearandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.ear.ble.com.dialog.BleTipDialog;
import android.ear.ble.com.dialog.BleTryDialog;
import android.ear.ble.com.dialog.ConnectDialog;
import android.ear.ble.com.until.BlueDatabase;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ear.ble.com.bleear.logo.R;

public class SearchTest extends EarTestBase {

    /**
     * Builds a fresh row view from the list's adapter and reads the text of one of its views, so
     * the check follows the adapter's data and not the views already on screen.
     */
    private String rowText(SearchActivity search, int position, int id) {
        ListView list = search.findViewById(R.id.device_list);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void tappedEarpieceConnectsAndItsSideIsAskedFor() {
        SearchActivity search = startApp();
        left.comeInRange();
        right.comeInRange();
        idle();
        ListView list = search.findViewById(R.id.device_list);
        // The rows follow the order in which the earpieces came into range.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bluetooth L", rowText(search, 0, R.id.name));
        assertEquals("Bluetooth R", rowText(search, 1, R.id.name));

        // Tapping row 1, the right earpiece, shows a ConnectDialog until the connection is made.
        shadowOf(list).performItemClick(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConnectDialog && dialog.isShowing());
        idle();

        assertFalse(dialog.isShowing());
        // the status request waits a second on a thread of its own, not on the UI thread
        assertFalse(got(right, bytes(0x55, 0x25, 0x00, 0x25)));
        waitFor(() -> got(right, bytes(0x55, 0x25, 0x00, 0x25)) && shadowOf(search).peekNextStartedActivity() != null);
        Intent setting = shadowOf(search).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());
        // The side screen gets the tapped earpiece's address in the "address" extra.
        assertEquals(right.mac, setting.getStringExtra("address"));
        assertEquals("connected", rowText(search, 1, R.id.connect_status));
    }

    @Test
    public void rememberedLeftEarpieceConnectsByItself() {
        // Side 0 on record marks the left earpiece as remembered before the app starts.
        BlueDatabase.getInstance(app).insertRecordData(left.mac, 0);
        SearchActivity search = startApp();
        left.comeInRange();
        idle();

        assertTrue(left.isConnected());
        assertEquals(left.mac, service.getLeftAddress());
        // Once the side is known, the row shows that side instead of "connected".
        assertEquals("L", rowText(search, 0, R.id.connect_status));
        // its side is known, so the side screen does not open
        assertEquals(null, shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void disconnectedEarpieceLeavesTheList() throws Exception {
        BlueDatabase.getInstance(app).insertRecordData(left.mac, 0);
        SearchActivity search = startApp();
        left.comeInRange();
        idle();
        right.comeInRange();
        // in range until the app has restored the earpiece's trims (1 s after its status report)
        Thread.sleep(1500);

        left.goOutOfRange();
        idle();
        // After the left earpiece drops, only the right row is left and it moves to position 0.
        // The service clears the left address to an empty string.
        assertEquals(1, ((ListView) search.findViewById(R.id.device_list)).getAdapter().getCount());
        assertEquals("Bluetooth R", rowText(search, 0, R.id.name));
        assertFalse(service.isConnect(left.mac));
        assertEquals("", service.getLeftAddress());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        startApp();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof BleTipDialog && tip.isShowing());
        tip.findViewById(R.id.sure_button).performClick();
        // The tip's confirm button turns the adapter on and closes the tip.
        assertTrue(adapter.isEnabled());
        assertFalse(tip.isShowing());
    }

    @Test
    public void nothingInRangeOffersToSearchAgainAfterTheScan() throws Exception {
        startApp();
        // After 15.5 s the scan has stopped, no LE callbacks are left, and the retry dialog is
        // shown.
        Thread.sleep(15500);
        idle();
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(retry instanceof BleTryDialog && retry.isShowing());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // The dialog's cancel button restarts the scan, so LE callbacks are registered again.
        retry.findViewById(R.id.cancel).performClick();
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void earpieceThatNeverAnswersGivesATimeout() throws Exception {
        SearchActivity search = startApp();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            // Hands every running scan a device that has no name set and no earpiece behind it,
            // and its row shows "unknown".
            callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:09"), -70, new byte[0]);
        }
        idle();
        assertEquals("unknown", rowText(search, 0, R.id.name));
        shadowOf((ListView) search.findViewById(R.id.device_list)).performItemClick(0);
        // After 10.5 s with no answer, the app shows the timeout toast and the latest dialog is
        // still on screen.
        Thread.sleep(10500);
        idle();
        assertEquals("Connection timed out", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
