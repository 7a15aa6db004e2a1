package android.ear.ble.bleandroidframework;

import android.util.Log;

/**
 * Debug log of the BLE framework: plain lines and byte frames as hex text.
 */
public class BtLog {
    static final String TAG = "BtLog";

    public static void LogOut(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    /**
     * Each byte as two hex digits followed by a space, e.g. {0x55, 0x0a} gives "55 0a ".
     */
    public static String byteToString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                builder.append(String.format("%02x ", b & 0xFF));
            }
        }
        return builder.toString();
    }

    public static void printByte(String tag, byte[] data) {
        Log.d(tag, byteToString(data));
    }
}
