package android.ear.ble.bleandroidframework;

import java.util.UUID;

/**
 * Standard GATT UUIDs used by BluetoothLeService.
 */
public class GattInfo {
    /** Client characteristic configuration descriptor (0x2902): turns notifications on or off. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
