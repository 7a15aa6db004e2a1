/*
 * Tests BluetoothLeService against StandInEarpiece earpieces under Robolectric: connecting,
 * parsing status and battery frames, putting frames back together across notifications, restoring
 * saved values, and shutdown. connectLeft registers an earpiece as left and connects it, then
 * returns the service's BleData for it. broadcasts filters, by action, every intent the app has
 * sent during the test. Checks made after idle() depend on the main looper having run the pending
 * GATT callbacks first.
 */
package android.ear.ble.com.bleearandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.ear.ble.bleandroidframework.BleData;
import android.ear.ble.bleandroidframework.BluetoothLeService;
import android.ear.ble.bleandroidframework.GattInfo;
import android.ear.ble.com.until.BlueDatabase;
import android.ear.ble.com.until.Untils;
import android.os.AsyncTask;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import earpiece.StandInEarpiece;

/** The link to an earpiece and what the service makes of its reports. */
public class BluetoothLeServiceTest extends EarTestBase {

    /** As SearchActivity connects an earpiece remembered as left. */
    private BleData connectLeft() {
        app.m_leftMacMap.put(left.mac, left.mac);
        service.setLeftAddress(left.mac);
        // connect must report success, and idle lets the GATT callbacks fill the BleData before it
        // is read.
        assertTrue(service.connect(left.mac));
        idle();
        return service.getBleData(left.mac);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Robolectric keeps each broadcast sent during the test, so the counts are cumulative from
        // setup.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void connectFindsTheCharacteristicsAndDisconnectCloses() {
        BleData data = connectLeft();

        List<Intent> ready = broadcasts(BluetoothLeService.ACTION_GET_CHARTACTERISTIC);
        assertEquals(1, ready.size());
        assertEquals(left.mac, ready.get(0).getStringExtra(BluetoothLeService.EXTRA_ADDRESS));
        assertEquals("0000fff1-0000-1000-8000-00805f9b34fb", data.getWriteGattCharacteristic().getUuid().toString());
        // The notification value on the config descriptor shows that the service enabled
        // notifications after discovery.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                data.getReadGattCharacteristic().getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG).getValue());
        assertEquals(0, data.getEarPosition());

        // Disconnecting must drop the link on the earpiece's side and in the service, and send
        // exactly one disconnected broadcast.
        service.disconnect(left.mac);
        idle();
        assertFalse(left.isConnected());
        assertFalse(service.isConnect(left.mac));
        assertEquals(1, broadcasts(BluetoothLeService.ACTION_GATT_DISCONNECTED).size());
    }

    @Test
    public void statusReportSetsTheEarpieceAndRestoresSavedVolumeAndTrims() {
        BlueDatabase database = BlueDatabase.getInstance(app);
        // The saved volume and trim differ from what the earpiece holds, so the checks below show
        // that the saved values are sent back.
        database.insertVolumeData(left.mac, 5);
        database.insertTrimValue(left.mac, 3, 1);
        left.preset = 9;
        left.trims[0] = 2;
        left.trims[3] = 6;
        BleData data = connectLeft();

        service.writeDataWithNoResponse(Untils.getStatusData(), left.mac);
        idle();
        assertEquals(1, data.getModel());
        assertEquals(Untils.MODEL.MODEL4, data.getCurrentModel());
        assertEquals(1, data.getControlMethond());
        assertEquals(1, data.getLowFrequency());
        assertEquals(3, data.getHightFrequency());
        assertEquals(4, data.getTheCompression());
        assertEquals(5, data.getControlMethondValue());
        // The earpiece's own volume now reading 5 shows the saved volume was written to it.
        assertEquals(5, left.volume);
        assertEquals(1, broadcasts(BluetoothLeService.ACTION_STATUS_CHANGED).size());
        // the saved high trim (level 3, value 5) goes back to the earpiece a second later
        waitFor(() -> left.trims[1] == 5);
    }

    @Test
    public void earpieceGoneRightAfterItsStatusReportStopsNothing() throws Exception {
        connectLeft();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions are collected from every thread because the trim task runs off the main
        // thread, where a crash would not fail the test directly. The earlier handler is put back
        // in finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            service.writeDataWithNoResponse(Untils.getStatusData(), left.mac);
            // Losing the link straight after the request means the delayed trim restore finds no
            // earpiece.
            left.goOutOfRange();
            idle();
            // the trims are restored in a task that reads the earpiece back a moment later
            CountDownLatch drained = new CountDownLatch(1);
            // The serial executor runs tasks in order, so once this runnable has run, the task
            // queued before it has ended. The wait is capped at five seconds.
            AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
            drained.await(5, TimeUnit.SECONDS);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void batteryReportsArriveWithTheirLevel() {
        connectLeft();
        service.writeDataWithNoResponse(Untils.getBatteryData(1), left.mac);
        idle();
        List<Intent> reports = broadcasts(BluetoothLeService.ACTION_UPDATE_BATTERY);
        assertEquals(1, reports.size());
        assertEquals(80, reports.get(0).getIntExtra(BluetoothLeService.EXTRA_DATA, 0));
        assertEquals(left.mac, reports.get(0).getStringExtra(BluetoothLeService.EXTRA_ADDRESS));

        // a long run of reports does not fill the receive buffer
        for (int i = 0; i < 300; i++) {
            left.battery = i % 100;
            left.reportBattery();
        }
        reports = broadcasts(BluetoothLeService.ACTION_UPDATE_BATTERY);
        // One report plus 300 more make 301 broadcasts. The last has i = 299, and 299 % 100 = 99.
        assertEquals(301, reports.size());
        assertEquals(99, reports.get(300).getIntExtra(BluetoothLeService.EXTRA_DATA, 0));
    }

    @Test
    public void reportSplitOverTwoNotificationsIsReadOnceWhole() {
        BleData data = connectLeft();
        byte[] status = StandInEarpiece.frame(38, 70, 1, 0x23, 0, 2, 1, 9);
        // Cutting after byte four leaves the first notification holding only part of the frame, so
        // no status broadcast may follow it until the rest arrives.
        byte[] first = new byte[4];
        byte[] rest = new byte[status.length - 4];
        System.arraycopy(status, 0, first, 0, 4);
        System.arraycopy(status, 4, rest, 0, rest.length);

        left.send(first);
        assertEquals(0, broadcasts(BluetoothLeService.ACTION_STATUS_CHANGED).size());
        left.send(rest);
        assertEquals(1, broadcasts(BluetoothLeService.ACTION_STATUS_CHANGED).size());
        assertEquals(2, data.getModel());
        assertEquals(Untils.MODEL.MODEL1, data.getCurrentModel());
        assertEquals(1, data.getLowFrequency());
        assertEquals(9, data.getControlMethondValue());
        assertNotNull(data.getBluetoothGatt());
    }

    @Test
    public void stoppingTheServiceClosesBothLinks() {
        connectPair();
        BluetoothGatt leftGatt = service.getBleData(left.mac).getBluetoothGatt();
        BluetoothGatt rightGatt = service.getBleData(right.mac).getBluetoothGatt();

        // Stopping the service must close each GATT and leave the service tracking no devices.
        app.stopService();
        idle();
        assertTrue(shadowOf(leftGatt).isClosed());
        assertTrue(shadowOf(rightGatt).isClosed());
        assertEquals(0, service.getBleCount());
    }

    @Test
    public void reportAfterOneWithA0x55ByteIsStillRead() {
        BleData data = connectLeft();
        // battery 85 is 0x55, the byte that starts a frame
        byte[] first = StandInEarpiece.frame(38, 85, 1, 0x19, 0, 2, 1, 3, 2, 4, 3, 5, 1, 7);
        byte[] second = StandInEarpiece.frame(38, 80, 1, 0x19, 0, 2, 1, 3, 2, 4, 3, 5, 1, 9);
        byte[] stream = new byte[first.length + second.length];
        System.arraycopy(first, 0, stream, 0, first.length);
        System.arraycopy(second, 0, stream, first.length, second.length);
        // The joined stream is cut at 31 bytes, not at the frame boundary, so the parser must
        // carry a partial frame over while also not taking the 0x55 data byte as a frame start.
        byte[] start = new byte[31];
        byte[] end = new byte[stream.length - start.length];
        System.arraycopy(stream, 0, start, 0, start.length);
        System.arraycopy(stream, start.length, end, 0, end.length);

        left.send(start);
        left.send(end);
        assertEquals(2, broadcasts(BluetoothLeService.ACTION_STATUS_CHANGED).size());
        // The value 9, not the first frame's 7, shows that the second frame was read whole.
        assertEquals(9, data.getControlMethondValue());
    }

    @Test
    public void bothEarVolumeGoesOnWithOnlyARightEarpiece() throws Exception {
        // Only the right earpiece is remembered and connected here.
        connect(right);
        service.writeVolume(Untils.WRITE_MODEL.BOTH, 5, false);
        assertEquals(5, right.volume);
        // the left half, with no left earpiece, ends a second later
        Thread.sleep(1500);
        // After the sleep, the second both-ear write must still reach the right earpiece at once.
        service.writeVolume(Untils.WRITE_MODEL.BOTH, 3, false);
        assertEquals(3, right.volume);
    }
}
