/*
 * Builds the byte frames sent to the device. Each frame starts with 0x55, followed by a command
 * byte, a payload length byte, the payload and a one-byte checksum. The checksum is the sum of
 * every byte after 0x55 and before the checksum, kept to its low 8 bits. The string constants and
 * the two enums give callers shared keys and modes; the builders here take plain ints and don't
 * read the enums.
 */
package android.ear.ble.com.until;

import android.ear.ble.bleandroidframework.BleData;

public class Untils {
    public static final String USER_DATA = "userdata";
    public static final String ADDRESS = "address";
    public static final String P1 = "p1";
    public static final String P2 = "p2";
    public static final String P3 = "p3";
    public static final String P4 = "p4";
    public static final String LEFT_ADDRESS = "left_address";
    public static final String RIGHT_ADDRESS = "right_address";

    public enum MODEL {
        MODEL0, //0降噪
        MODEL1, //1通透，
        MODEL2, //2放大，
        MODEL3, //3降噪+放大，
        MODEL4//4.关闭
    }


    public enum WRITE_MODEL {
        LEFT, //左耳写入
        BOTH,  //左右耳写入
        RIGHT  //右耳写入
    }
    /**
     * 音量调节
     *
     * @param flag true 调高 false 调低
     */
    public static byte[] getVolumeData(BleData bleData, int value, boolean flag) {
        // Control method 0 sends an up/down step (payload 0, then 1 or 0) and ignores value;
        // method 1 sends 1 and then value. Any other method, or a null bleData, returns null.
        // Example: method 0 with flag true gives 55 20 02 00 01 23, since 0x20+0x02+0x00+0x01 =
        // 0x23.
        if (bleData != null) {
            byte[] sendData = null;
            if (bleData.getControlMethond() == 0) {
                int iLength = 4;
                int nCheckSum = 0;
                sendData = new byte[iLength + 2];
                int i = 0;
                sendData[i++] = (byte) 0x55;
                sendData[i++] = (byte) 0x20;
                sendData[i++] = (byte) 0x02;
                sendData[i++] = (byte) bleData.getControlMethond();
                if (flag) {
                    sendData[i++] = (byte) 1;
                } else {
                    sendData[i++] = (byte) 0;
                }
                // Java bytes are signed, so a byte such as (byte) 200 adds -56. The low 8 bits of
                // the sum are unchanged, though, so the mask below still yields the unsigned
                // checksum.
                for (int j = 1; j < iLength + 1; j++) nCheckSum += sendData[j];
                nCheckSum = nCheckSum & 0xFF;
                sendData[i++] = (byte) nCheckSum;

                return sendData;
            } else if (bleData.getControlMethond() == 1) {
                int iLength = 4;
                int nCheckSum = 0;
                sendData = new byte[iLength + 2];
                int i = 0;
                sendData[i++] = (byte) 0x55;
                sendData[i++] = (byte) 0x20;
                sendData[i++] = (byte) 0x02;
                sendData[i++] = (byte) bleData.getControlMethond();
                sendData[i++] = (byte) value;
                for (int j = 1; j < iLength + 1; j++) nCheckSum += sendData[j];
                nCheckSum = nCheckSum & 0xFF;
                sendData[i++] = (byte) nCheckSum;
                return sendData;
            }
        }
        return null;
    }

    /**
     * 模式配置 0降噪，1通透，2放大，3降噪+放大，4.关闭
     */
    public static byte[] getModelData(int value) {
        // Example: value 2 gives 55 21 01 02 24, the checksum being 0x21+0x01+0x02.
        int iLength = 3;
        int nCheckSum = 0;
        byte[] sendData = new byte[iLength + 2];
        int i = 0;
        sendData[i++] = (byte) 0x55;
        sendData[i++] = (byte) 0x21;
        sendData[i++] = (byte) 0x01;
        sendData[i++] = (byte) value;
        for (int j = 1; j < iLength + 1; j++) nCheckSum += sendData[j];
        nCheckSum = nCheckSum & 0xFF;
        sendData[i++] = (byte) nCheckSum;
        return sendData;
    }


    public static byte[] getEarPosition(int value) {
        int iLength = 3;
        int nCheckSum = 0;
        byte[] sendData = new byte[iLength + 2];
        int i = 0;
        sendData[i++] = (byte) 0x55;
        sendData[i++] = (byte) 0x23;
        sendData[i++] = (byte) 0x01;
        sendData[i++] = (byte) value;
        for (int j = 1; j < iLength + 1; j++) nCheckSum += sendData[j];
        nCheckSum = nCheckSum & 0xFF;
        sendData[i++] = (byte) nCheckSum;
        return sendData;
    }

    /**
     * 修剪
     */
    public static byte[] getTrimming(int flag, int value) {
        // Example: flag 0 with value 200 sums 0x22+0x02+0x00-56 = -20, and -20 & 0xFF = 0xEC,
        // which equals 34+2+0+200 = 236.
        int iLength = 4;
        int nCheckSum = 0;
        byte[] sendData = new byte[iLength + 2];
        int i = 0;
        sendData[i++] = (byte) 0x55;
        sendData[i++] = (byte) 0x22;
        sendData[i++] = (byte) 0x02;
        sendData[i++] = (byte) flag;
        sendData[i++] = (byte) value;
        for (int j = 1; j < iLength + 1; j++) nCheckSum += sendData[j];
        nCheckSum = nCheckSum & 0xFF;
        sendData[i++] = (byte) nCheckSum;
        return sendData;
    }

    /**
     * Has no payload: the length byte is 0 and the frame is four bytes long. The checksum is
     * 0x25+0x00, giving 55 25 00 25.
     */
    public static byte[] getStatusData() {
        int iLength = 2;
        int nCheckSum = 0;
        byte[] sendData = new byte[iLength + 2];
        int i = 0;
        sendData[i++] = (byte) 0x55;
        sendData[i++] = (byte) 0x25;
        sendData[i++] = 0x00;
        for (int j = 1; j < iLength + 1; j++) nCheckSum += sendData[j];
        nCheckSum = nCheckSum & 0xFF;
        sendData[i++] = (byte) nCheckSum;
        return sendData;
    }

    /**
     * battery is cast to a byte, so only its low 8 bits are sent.
     */
    public static byte[] getBatteryData(int battery){
        int iLength = 3;
        int nCheckSum = 0;
        byte[] sendData = new byte[iLength + 2];
        int i = 0;
        sendData[i++] = (byte) 0x55;
        sendData[i++] = (byte) 0x24;
        sendData[i++] = (byte) 0x01;
        sendData[i++] = (byte)battery;
        for (int j = 1; j < iLength + 1; j++) nCheckSum += sendData[j];
        nCheckSum = nCheckSum & 0xFF;
        sendData[i++] = (byte) nCheckSum;
        return sendData;
    }
}
