package earpiece;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for one hearing earpiece, a device that is not rebuilt here. It plays the earpiece
 * through Robolectric's Bluetooth shadows: it can come into range of the app's LE scan, offers
 * service fff0 (write fff1, notify fff4 with descriptor 2902) when the app connects, keeps its
 * own state, changes it by the frames the app writes (0x55, command, length, payload, checksum)
 * and answers status (0x25) and battery (0x24) requests from that state as notifications.
 */
public class StandInEarpiece {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String mac;
    public final BluetoothDevice device;
    /** Preset 1..9: 1-2 no trims, 3-4 low, 5-6 low and high, 7-8 and output, 9 all four. */
    public int preset = 9;
    /** Hardware model, the high nibble of the status byte that carries the preset. */
    public int model = 1;
    /** Volume control: 0 steps up and down, 1 takes the value. */
    public int controlMethod = 1;
    public int volume = 8;
    /** Raw trim values: low, high, output, compression. */
    public final int[] trims = {0, 0, 0, 0};
    public int battery = 80;
    /** 0 unknown, 1 left, 2 right. */
    public int earPosition = 0;
    public boolean batteryReports = false;
    /** Every frame the app wrote, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    private static final List<StandInEarpiece> LINKED = new CopyOnWriteArrayList<>();
    private final Application application = RuntimeEnvironment.getApplication();
    private final BluetoothManager manager;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public StandInEarpiece(String name, String mac) {
        this.mac = mac;
        manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    /** Hands this earpiece to every LE scan that is running. */
    public void comeInRange() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    public void goOutOfRange() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** A battery report, as the earpiece sends them while reports are on. */
    public void reportBattery() {
        if (batteryReports) {
            send(frame(36, battery));
        }
    }

    /** Delivers bytes to the app as one notification on fff4. */
    public void send(byte[] bytes) {
        notifyCharacteristic.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, bytes);
    }

    public static byte[] frame(int command, int... payload) {
        byte[] bytes = new byte[payload.length + 4];
        bytes[0] = 0x55;
        bytes[1] = (byte) command;
        bytes[2] = (byte) payload.length;
        int sum = command + payload.length;
        for (int i = 0; i < payload.length; i++) {
            bytes[3 + i] = (byte) payload[i];
            sum += payload[i];
        }
        bytes[bytes.length - 1] = (byte) sum;
        return bytes;
    }

    private void attach(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notifyCharacteristic);
        shadowOf(newGatt).setGattCallback(new Relay(shadowOf(newGatt).getGattCallback()));
        // The link comes up after connectGatt has returned to the app.
        handler.post(() -> shadowOf(newGatt).notifyConnection(mac));
    }

    /**
     * BluetoothManager tells the app the GATT state from a list that can only be added to or
     * reset, so it is rebuilt from the earpieces of this run that are linked.
     */
    private void link(boolean linked) {
        LINKED.removeIf(e -> e.application != RuntimeEnvironment.getApplication() || e == this);
        if (linked) {
            LINKED.add(this);
        }
        ShadowBluetoothManager.reset();
        for (StandInEarpiece e : LINKED) {
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, e.device);
        }
    }

    private void onFrame(byte[] bytes) {
        received.add(bytes);
        if (bytes.length < 4 || bytes[0] != 0x55 || bytes.length != (bytes[2] & 0xFF) + 4) {
            return;
        }
        int sum = 0;
        for (int i = 1; i < bytes.length - 1; i++) {
            sum += bytes[i];
        }
        if ((byte) sum != bytes[bytes.length - 1]) {
            return;
        }
        int length = bytes[2] & 0xFF;
        int first = length > 0 ? bytes[3] & 0xFF : -1;
        int second = length > 1 ? bytes[4] & 0xFF : -1;
        switch (bytes[1]) {
            case 0x20:
                if (first == 1) {
                    volume = second;
                } else if (first == 0) {
                    volume = Math.max(0, Math.min(15, volume + (second == 1 ? 1 : -1)));
                }
                break;
            case 0x21:
                if (first >= 0 && first <= 4) {
                    preset = first == 4 ? 9 : first * 2 + 1;
                }
                break;
            case 0x22:
                if (first >= 0 && first < trims.length) {
                    trims[first] = second;
                }
                break;
            case 0x23:
                earPosition = first;
                break;
            case 0x24:
                // payload 1 turns reports on, 0 off; no payload is a single read
                batteryReports = first == 1;
                if (first != 0) {
                    handler.post(() -> send(frame(36, battery)));
                }
                break;
            case 0x25:
                handler.post(() -> send(status()));
                break;
            default:
                break;
        }
    }

    /** Status report (type 38): battery, ear, model and preset, the preset's trims, volume control. */
    private byte[] status() {
        int trimCount = preset == 9 ? 4 : (preset - 1) / 2;
        int[] payload = new int[3 + trimCount * 2 + 2];
        payload[0] = battery;
        payload[1] = earPosition;
        payload[2] = model << 4 | preset;
        for (int i = 0; i < trimCount; i++) {
            payload[3 + i * 2] = i;
            payload[4 + i * 2] = trims[i];
        }
        payload[payload.length - 2] = controlMethod;
        payload[payload.length - 1] = volume;
        return frame(38, payload);
    }

    /** Passes every callback on to the app's own, and reads each frame the app writes. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            link(newState == BluetoothProfile.STATE_CONNECTED);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                app.onConnectionStateChange(g, status, newState);
            } else {
                // as on a phone, a link that goes down is reported after disconnect() has returned
                handler.post(() -> app.onConnectionStateChange(g, status, newState));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] bytes = ch.getValue().clone();
            app.onCharacteristicWrite(g, ch, status);
            onFrame(bytes);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            app.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            app.onCharacteristicChanged(g, ch, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }
    }
}
