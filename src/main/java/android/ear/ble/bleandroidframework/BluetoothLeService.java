/*
 * Android bound service that keeps one GATT connection per earpiece, keyed by MAC address in
 * m_bleMap, and reports events to the app as broadcast intents. A connection leads to service
 * discovery. The fff0 service's fff1 and fff4 characteristics are then stored as the write and
 * notify channels, and notifications are enabled on fff4. Notifications are reassembled per device
 * into frames that start with 0x55 and are decoded into battery and status broadcasts; status
 * frames also update BleData and replay the saved volume and trims. A single mBusy flag, set
 * before a GATT request and cleared by broadcastUpdate or the descriptor callbacks, lets one
 * request through checkGatt at a time across all devices.
 */
package android.ear.ble.bleandroidframework;

import android.app.Service;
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
import android.content.Intent;
import android.ear.ble.com.bleearandroid.MyApplication;
import android.ear.ble.com.until.BlueDatabase;
import android.ear.ble.com.until.Untils;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.bugtags.library.Bugtags;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 服务于BluetoothGatt的管理类，负责连接、特征值的读写和notify订阅，
 * 并通过广播向上层通知事件。
 */
public class BluetoothLeService extends Service {


    /**
     * Lets a client bound in the same process get this service instance from the IBinder returned
     * by onBind.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService()
        {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // The same LocalBinder instance is returned for every bind.
        return binder;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // close() removes entries from the map, so iterate over a copy of the keys
        Iterator<String> iterator = new ArrayList<>(m_bleMap.keySet()).iterator();
        // Entries whose gatt is already null stay in the map; close(String) both closes the gatt
        // and removes the entry, and it is keyed by the gatt's own device address.
        while (iterator.hasNext()){
            String key = iterator.next();
            BleData bleData = m_bleMap.get(key);
            if (bleData != null && bleData.getBluetoothGatt() != null){
                close(bleData.getBluetoothGatt().getDevice().getAddress());
            }
        }
        return super.onUnbind(intent);
    }

    /**
     * Must run before the connection methods. Until it sets mBtAdapter, connect, checkGatt and so
     * every read and write return false, and getInstance and getBtManager depend on the mThis
     * assigned here. Returns false when the platform gives no BluetoothManager or adapter, and in
     * that case m_valueMap stays empty.
     */
    public boolean initialize() {
        /*
       *
       * For API level 18 and above, get a reference to BluetoothAdapter
       * through BluetoothManager.
       */
        mThis = this;
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }

        mBtAdapter = mBluetoothManager.getAdapter(); // Checks if Bluetooth is supported on the device.
        if (mBtAdapter == null) {
            return false;
        }
        // Table used by the status-frame decoder: the decimal text of a raw device byte maps to an
        // index, e.g. raw 4 gives 3 and raw 6 gives 4. Raw values not listed, such as 1 or 5,
        // decode to 0. Repeated initialize calls just overwrite the same five keys.
        m_valueMap.put("0","0");
        m_valueMap.put("2","1");
        m_valueMap.put("3","2");
        m_valueMap.put("4","3");
        m_valueMap.put("6","4");
        return true;
    }

    /**
     * Returns false both when Bluetooth is off and when initialize has not found an adapter.
     */
    public boolean bluetoothIsTurnOn(){
        if (mBtAdapter != null){
            return  mBtAdapter.isEnabled();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unlike onUnbind, this only closes each gatt and nulls it. The entries stay in m_bleMap,
        // so iterating the live key set does not change the map.
        Iterator<String> iterator = m_bleMap.keySet().iterator();
        while (iterator.hasNext()){
            String key = iterator.next();
            BleData bleData = m_bleMap.get(key);
            if (bleData != null && bleData.getBluetoothGatt() != null){
                bleData.getBluetoothGatt().close();
                bleData.setBluetoothGatt(null);
            }
        }
    }
    /**
     * Action strings sent with sendBroadcast; receivers find the device through EXTRA_ADDRESS, and
     * GATT results also carry EXTRA_STATUS.
     */
    public static final String ACTION_GATT_CONNECTED =
            "android.ble.com.bleandroidframework.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED =
            "android.ble.com.bleandroidframework.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED =
            "android.ble.com.bleandroidframework.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GET_CHARTACTERISTIC =
            "android.ble.com.bleandroidframework.ACTION_GET_CHARTACTERISTIC";
    public static final String ACTION_DATA_NOTIFY =
            "android.ble.com.bleandroidframework.ACTION_DATA_NOTIFY";
    public static final String ACTION_DATA_WRITE =
            "android.ble.com.bleandroidframework.ACTION_DATA_WRITE";
    public static final String ACTION_DATA_READ =
            "android.ble.com.bleandroidframework.ACTION_DATA_READ";

    /**
     * Battery and status actions come from parseData. ACTION_UPDATE_BATTERY carries an int in
     * EXTRA_DATA, and ACTION_UPDATE_STATUS carries the raw status bytes.
     */
    public static final String ACTION_UPDATE_BATTERY =
            "android.ble.com.bleandroidframework.BATTERY";
    public static final String ACTION_UPDATE_STATUS =
            "android.ble.com.bleandroidframework.STATUS";
    /**
     * Sent after a status frame has been applied to BleData; it has no extras.
     */
    public static final String ACTION_STATUS_CHANGED =
            "android.ble.com.bleandroidframework.ACTION_STATUS_CHANGED";
    public static final String EXTRA_UUID =
            "android.ble.com.bleandroidframework.EXTRA_UUID";
    public static final String EXTRA_STATUS =
            "android.ble.com.bleandroidframework.EXTRA_STATUS";
    public static final String EXTRA_DATA =
            "android.ble.com.bleandroidframework.EXTRA_DATA";
    public static final String EXTRA_ADDRESS =
            "android.ble.com.bleandroidframework.EXTRA_ADDRESS";

    /**
     * Broadcast with updated changes
     **/
    private void broadcastUpdate(String action, String address, int status) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(intent);
        // Each broadcastUpdate overload clears mBusy after sending. This is what ends the busy
        // window that a read, a characteristic write or a descriptor write opened, so the next
        // request can pass checkGatt.
        mBusy = false;
    }

    private void broadcastUpdate(String action, String address) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, address);
        sendBroadcast(intent);
        mBusy = false;
    }

    private void broadcastUpdate(String action,
                                 BluetoothGattCharacteristic ch, int status, String address) {
        final Intent intent = new Intent(action);
        // Carries the characteristic UUID as text and its value bytes as they are at callback
        // time; used for read, write and notify results.
        intent.putExtra(EXTRA_UUID, ch.getUuid().toString());
        intent.putExtra(EXTRA_DATA, ch.getValue());
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(intent);
        mBusy = false;
    }

    /**
     * Gate for GATT requests. It returns false before initialize, when the address has no entry or
     * its gatt has been closed, and while any request on any device is pending, because mBusy is
     * one flag for the whole service.
     */
    private boolean checkGatt(String add) {
        if (mBtAdapter == null) {
            return false;
        }
        BleData bleData = m_bleMap.get(add);
        if (bleData == null || bleData.getBluetoothGatt() == null || mBusy) {
            return false;
        }
        return true;
    }

    /**
     * Returns nothing. When checkGatt refuses, the read is silently skipped. The value arrives
     * through onCharacteristicRead as ACTION_DATA_READ.
     */
    public void readCharacteristic(BluetoothGattCharacteristic ch, String add) {
        if (checkGatt(add)) {
            // Busy is set before the request, so a second request issued before the callback is
            // refused.
            mBusy = true;
            BleData bleData = m_bleMap.get(add);
            if (bleData != null && bleData.getBluetoothGatt() != null) {
                bleData.getBluetoothGatt().readCharacteristic(ch);
            }
        }
    }

    /**
     * Sends a one-byte value, e.g. b = 0x05 sends [05]. Returns false when checkGatt refuses or
     * the stack rejects the write; the outcome arrives as ACTION_DATA_WRITE.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic ch, byte b, String address) {
        boolean res = false;

        if (!checkGatt(address)) {
            return false;
        }

        byte[] val = new byte[1]; //预设1字节模块
        val[0] = b;
        ch.setValue(val); //设置字节

        mBusy = true;
        BleData bleData = m_bleMap.get(address);
        if (bleData != null && bleData.getBluetoothGatt() != null) {
            res = bleData.getBluetoothGatt().writeCharacteristic(ch);
        }
        return res;
    }

    /**
     * Boolean variant: true is sent as [01] and false as [00].
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic ch, boolean b, String address) {
        boolean res = false;

        if (!checkGatt(address)) {
            return false;
        }

        byte[] val = new byte[1]; //预设1字节模块
        val[0] = (byte) (b ? 1 : 0);
        ch.setValue(val); //设置字节

        mBusy = true;
        BleData bleData = m_bleMap.get(address);
        if (bleData != null && bleData.getBluetoothGatt() != null) {
            res = bleData.getBluetoothGatt().writeCharacteristic(ch);
        }
        return res;
    }

    /**
     * Writes whatever value the caller has already set on ch; the writeData helpers call setValue
     * and then this method.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic ch, String address) {
        boolean res = false;
        if (!checkGatt(address)) {
            return false;
        }
        mBusy = true;
        byte[] data = ch.getValue();
        // Each value written through here is appended as text to m_sendData, which keeps
        // accumulating for the life of the service.
        m_sendData += BtLog.byteToString(data);
        BleData bleData = m_bleMap.get(address);
        if (bleData != null && bleData.getBluetoothGatt() != null) {
            res = bleData.getBluetoothGatt().writeCharacteristic(ch);
        }
        return res;
    }

    /**
     * Counts the services the gatt has cached. The count is 0 for unknown or closed devices and
     * also before discovery completes, and onInflated uses that 0 to decide whether to start
     * discovery.
     */
    public int getNumServices(String add) {
        BleData bleData = m_bleMap.get(add);
        if (bleData != null && bleData.getBluetoothGatt() != null) {
            return bleData.getBluetoothGatt().getServices().size();
        }
        return 0;
    }

    /**
     * Returns null, not an empty list, when the device is unknown or closed.
     */
    public List<BluetoothGattService> getSupportedGattServices(String add) {
        BleData bleData = m_bleMap.get(add);
        if (bleData != null && bleData.getBluetoothGatt() != null) {
            return bleData.getBluetoothGatt().getServices();
        }
        return null;
    }

    /**
     * 在bluetoothgatt中，notify的调用，是调用（BluetoothGatt类的）setCharacteristicNotification
     * 告诉蓝牙设备，在相应的characteristic中，写上需要订阅notify，然后，在
     * BluetoothGattCallback的函数中，onCharacteristicChanged便会返回
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic ch, boolean enabled, String add) {
        boolean success = false;
        if (!checkGatt(add)) {
            return false;
        }
        BleData bleData = m_bleMap.get(add);
        // The local subscription must succeed first. If it fails, or the characteristic has no
        // client configuration descriptor, false is returned and nothing is written to the device.
        if (bleData != null && bleData.getBluetoothGatt() != null && bleData.getBluetoothGatt().setCharacteristicNotification(ch, enabled)) {
            // / It is also necessary to explicitly enable
            // / the client configuration descriptor for the given characteristic.
            BluetoothGattDescriptor clientConfig = ch.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
            if (clientConfig != null) {
                if (enabled) {
                    success = clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    success = clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                if (success) {
                    // Busy is set only once the descriptor value is accepted; onDescriptorWrite
                    // clears it again.
                    mBusy = true;
                    success = bleData.getBluetoothGatt().writeDescriptor(clientConfig);
                }
            }
        }
        return success;
    }

    /**
     * 查询该特定的Characteristic是否已经订阅了notify
     **/
    public boolean isNotificationEnabled(BluetoothGattCharacteristic ch, String add) {
        // Also returns false while any request is pending, because checkGatt tests mBusy.
        if (!checkGatt(add)) {
            return false;
        }
        // / The client characteristic configuration descriptor holds the
        // / notification subscription state.
        BluetoothGattDescriptor clientConfig = ch.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
        if (clientConfig == null) {
            return false;
        }
        if (clientConfig.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * Starts a connection only when the platform reports the device as disconnected, and returns
     * true in that case; devices that are connecting or connected return false and nothing is
     * done. A kept gatt is reconnected; otherwise connectGatt with autoConnect false creates one
     * whose events go to mGattCallbacks. The result arrives later in onConnectionStateChange.
     */
    public boolean connect(final String address) {
        boolean res = false;
        if (mBtAdapter == null || address == null) {
            return false;
        }
        BleData bleData = m_bleMap.get(address);
        int state;

        // getRemoteDevice throws IllegalArgumentException for a malformed address, and this method
        // does not catch it.
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        state = mBluetoothManager.getConnectionState(device, BluetoothGatt.GATT);
        // mServicesRdy is shared by all devices, so this reset makes the next onInflated look up
        // services again for whichever device connects.
        mServicesRdy = false;


        if (state == BluetoothProfile.STATE_DISCONNECTED) {

            if (bleData != null) {
                if (bleData.getBluetoothGatt() != null) {
                    bleData.getBluetoothGatt().connect();
                } else {
                    BluetoothGatt gatt = device.connectGatt(this, false, mGattCallbacks);
                    bleData.setBluetoothGatt(gatt);
                }
            }else {
                BluetoothGatt gatt = device.connectGatt(this, false, mGattCallbacks);
                BleData bleData1 = new BleData(gatt);
                // The entry is created when the request is made, so isConnect reports true from
                // here on, even before the link is up.
                m_bleMap.put(address,bleData1);
            }
            res = true;
        }
        return res;
    }


    /**
     * Only asks the stack to drop the link. The entry and gatt stay until onConnectionStateChange
     * sees STATE_DISCONNECTED, and that handler closes and removes the device only when it is the
     * left or right address.
     */
    public void disconnect(String address)
    {
        int state;
        if (mBtAdapter == null || address == null || address.isEmpty()) {
            return;
        }
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        state = mBluetoothManager.getConnectionState(device, BluetoothGatt.GATT);
        BleData bleData = m_bleMap.get(address);
        if (bleData != null && bleData.getBluetoothGatt() != null)
        {
            if (state != BluetoothProfile.STATE_DISCONNECTED)
            {
                bleData.getBluetoothGatt().disconnect();
            }
        }
    }

    /**
     * The keys are copied first, and empty keys are skipped.
     */
    public void disconnect() {
        List<String> stringList = new ArrayList<>();
        Iterator<String> iterator = m_bleMap.keySet().iterator();
        while (iterator.hasNext()){
            String key = iterator.next();
            stringList.add(key);
        }
        for (int i = 0;i<stringList.size();i++){
            if (stringList.get(i) != null && stringList.get(i).length()>0){
                disconnect(stringList.get(i));

            }
        }

    }

    /**
     * Tests map membership only: it is true from connect until close(String) removes the entry,
     * whatever the real link state.
     */
    public boolean isConnect(String address) {
        //如果已连接则无需再连接
        return m_bleMap.containsKey(address);
    }

    /**
     * Does nothing; per-device teardown is done by close(String).
     */
    public void close() {

    }

    /**
     * Releases the gatt and forgets the device, so a later connect builds a new gatt and BleData.
     * For an unknown address nothing is removed.
     */
    public void close(String add) {
        BleData bleData = m_bleMap.get(add);
        if (bleData != null && bleData.getBluetoothGatt() != null){
            bleData.getBluetoothGatt().close();
            bleData.setBluetoothGatt(null);
        }
        m_bleMap.remove(add);
    }

    /**
     * Sets mServicesRdy first and resets it only if reading the list throws, so a failed read lets
     * onInflated try again.
     */
    private void displayServices(String address) {
        mServicesRdy = true;
        try {
            mServiceList = getSupportedGattServices(address);
        } catch (Exception e) {
            e.printStackTrace();
            mServicesRdy = false;
        }
    }

    /**
     * Scans the services for 0000fff0. Inside that service it stores characteristic fff1 as the
     * write channel and fff4 as the notify channel, and subscribes to fff4 at once. When both are
     * set, the ear side is taken from the application's MAC maps and ACTION_GET_CHARTACTERISTIC is
     * broadcast. The break leaves only the characteristic loop, so the remaining services are
     * still scanned.
     */
    private void checkOad(String add) {
        for (int i = 0; i < mServiceList.size(); i++) {
            BluetoothGattService srv = mServiceList.get(i);
            BtLog.LogOut("uuid = " + srv.getUuid().toString());
            BleData bleData1 = m_bleMap.get(add);
            if (bleData1 != null) {
                if (srv != null && srv.getUuid().equals(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))) {

                    List<BluetoothGattCharacteristic> gattCharacteristics = srv.getCharacteristics();
                    for (int k = 0; k < gattCharacteristics.size(); k++) {
                        BluetoothGattCharacteristic bcs = gattCharacteristics.get(k);
                        if (bcs != null) {
                            if (bcs.getUuid().equals(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"))) {
                                BleData bleData = m_bleMap.get(add);
                                if (bleData != null && bleData.getBluetoothGatt() != null) {
                                    bleData.setWriteGattCharacteristic(bcs);
                                }
                            }

                            if (bcs.getUuid().equals(UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"))) {
                                BleData bleData = m_bleMap.get(add);
                                if (bleData != null && bleData.getBluetoothGatt() != null) {
                                    bleData.setReadGattCharacteristic(bcs);
                                    // This call goes through checkGatt. It can pass because the
                                    // broadcast in onServicesDiscovered cleared mBusy just before
                                    // checkOad runs.
                                    setCharacteristicNotification(bleData.getReadGattCharacteristic(), true, add);
                                }
                            }

                            if (bleData1.getWriteGattCharacteristic() != null && bleData1.getReadGattCharacteristic() != null) {
                                MyApplication application = (MyApplication) getApplicationContext();
                                if (application.m_leftMacMap != null){
                                    if (application.m_leftMacMap.containsKey(add)){
                                        bleData1.setEarPosition(0);
                                    }
                                }
                                // The right map is checked after the left one, so an address
                                // listed in both ends up as right (1).
                                if (application.m_rightMacMap != null){
                                    if (application.m_rightMacMap.containsKey(add)){
                                        bleData1.setEarPosition(1);
                                    }
                                }
                                broadcastUpdate(ACTION_GET_CHARTACTERISTIC, add);
                                break;
                            }
                        }

                    }
                }
            }

        }
    }

    /**
     * Runs after a connection and is skipped when services are already marked ready. With no
     * cached services it starts discovery, whose callback also runs checkOad; otherwise it only
     * refills mServiceList from the cache.
     */
    void onInflated(String add) {
        BleData bleData = m_bleMap.get(add);
        if (bleData == null || bleData.getBluetoothGatt() == null) {
            return;
        }
        if (!mServicesRdy && bleData.getBluetoothGatt() != null) {
            if (getNumServices(add) == 0) {
                discoverServices(add);
            } else {
                displayServices(add);
            }
        }
    }

    /**
     * mServiceList is emptied only when discovery was actually started; the results come back in
     * onServicesDiscovered.
     */
    private void discoverServices(String add) {
        BleData bleData = m_bleMap.get(add);
        if (bleData != null && bleData.getBluetoothGatt() != null && bleData.getBluetoothGatt() .discoverServices())
        {
            mServiceList.clear();
        }
    }

    /**
     * Requires that checkOad has stored a write characteristic for this address. The write type is
     * set to no-response only while m_isResponse is true; otherwise the characteristic keeps its
     * current type. Returns the writeCharacteristic result, which is false while another request
     * is pending.
     */
    public boolean writeDataWithNoResponse(byte[] bytes,String add) {

        BleData bleData = m_bleMap.get(add);
        if (bleData == null || bleData.getBluetoothGatt() == null) {
            return false;
        }
        if (m_isResponse) {
            bleData.getWriteGattCharacteristic().setWriteType(   BluetoothGattCharacteristic.
                    WRITE_TYPE_NO_RESPONSE);
        }
        bleData.getWriteGattCharacteristic().setValue(bytes);
        return writeCharacteristic(bleData.getWriteGattCharacteristic(),add);
    }

    /**
     * Side-addressed variant. LEFT and RIGHT return the write result, or false if that side has no
     * open device. BOTH writes left now, schedules the right write m_timeOut ms later (1000 by
     * default) and returns false without waiting.
     */
    public boolean writeDataWithNoResponse(final byte[] bytes, Untils.WRITE_MODEL model) {

        if (model == Untils.WRITE_MODEL.LEFT){
            BleData bleData = m_bleMap.get(m_leftAddress);
            if (bleData != null && bleData.getBluetoothGatt() != null){
                if (m_isResponse) {
                    bleData.getWriteGattCharacteristic().setWriteType(   BluetoothGattCharacteristic.
                            WRITE_TYPE_NO_RESPONSE);
                }
                bleData.getWriteGattCharacteristic().setValue(bytes);
                return writeCharacteristic(bleData.getWriteGattCharacteristic(),m_leftAddress);
            }
        }
        else if (model == Untils.WRITE_MODEL.RIGHT){
            BleData bleData = m_bleMap.get(m_rightAddress);
            if (bleData != null && bleData.getBluetoothGatt() != null){
                if (m_isResponse) {
                    bleData.getWriteGattCharacteristic().setWriteType(   BluetoothGattCharacteristic.
                            WRITE_TYPE_NO_RESPONSE);
                }
                bleData.getWriteGattCharacteristic().setValue(bytes);
                return writeCharacteristic(bleData.getWriteGattCharacteristic(),m_rightAddress);
            }
        }else if (model == Untils.WRITE_MODEL.BOTH){
            BleData bleData = m_bleMap.get(m_leftAddress);
            if (bleData != null && bleData.getBluetoothGatt() != null){
                if (m_isResponse) {
                    bleData.getWriteGattCharacteristic().setWriteType(   BluetoothGattCharacteristic.
                            WRITE_TYPE_NO_RESPONSE);
                }
                bleData.getWriteGattCharacteristic().setValue(bytes);
                writeCharacteristic(bleData.getWriteGattCharacteristic(),m_leftAddress);
            }
            // Each BOTH call creates its own Timer, and the task cancels it after running so its
            // thread ends. The right entry is looked up when the timer fires, so a right address
            // changed in the meantime gets the write.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    BleData bleData = m_bleMap.get(m_rightAddress);
                    if (bleData != null && bleData.getBluetoothGatt() != null){
                        if (m_isResponse) {
                            bleData.getWriteGattCharacteristic().setWriteType(   BluetoothGattCharacteristic.
                                    WRITE_TYPE_NO_RESPONSE);
                        }
                        bleData.getWriteGattCharacteristic().setValue(bytes);
                        writeCharacteristic(bleData.getWriteGattCharacteristic(),m_rightAddress);
                    }
                    timer.cancel();
                }
            },m_timeOut);
        }
        return false;
    }

    /**
     * Same path as writeDataWithNoResponse(byte[], String), but the write type is never touched,
     * so the characteristic's current type is used.
     */
    public boolean writeDataWithResponse(byte[] bytes,String add) {
        BleData bleData = m_bleMap.get(add);
        if (bleData == null || bleData.getBluetoothGatt() == null) {
            return false;
        }
        bleData.getWriteGattCharacteristic().setValue(bytes);
        BtLog.LogOut("write dada");
        return writeCharacteristic(bleData.getWriteGattCharacteristic(),add);
    }

    /**
     * Returns null; per-device gatt objects are reached through getBleData and
     * BleData.getBluetoothGatt.
     */
    public static BluetoothGatt getBtGatt(String add) {
        return null;
    }

    /**
     * Relies on mThis, so it throws NullPointerException if called before initialize has run.
     */
    public static BluetoothManager getBtManager() {
        return mThis.mBluetoothManager;
    }

    /**
     * One callback object is shared by every gatt this service opens; each handler finds its
     * device through gatt.getDevice().getAddress().
     */
    private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Events for gatts without an entry, or whose entry has been closed, are ignored.
            BleData bleData = m_bleMap.get(gatt.getDevice().getAddress());
            if (bleData == null || bleData.getBluetoothGatt() == null) {
                return;
            }
            BluetoothDevice device = gatt.getDevice();
            String intentAction;
            String address = device.getAddress();
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    intentAction = ACTION_GATT_CONNECTED;
                    try {
                        // The broadcast clears mBusy first; then onInflated starts discovery or
                        // reuses the cached services for this device.
                        broadcastUpdate(intentAction, address, status);
                        onInflated(address);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    try {
                        // Only devices assigned to the left or right side are closed and removed
                        // here, and that side's address is reset to empty. Other devices keep
                        // their entry and gatt, but the disconnect broadcast is sent for every
                        // device.
                        if (m_leftAddress != null){
                            if (address.equals(m_leftAddress)){
                                close(m_leftAddress);
                                m_leftAddress = "";
                            }
                        }
                        if (m_rightAddress != null){
                            if (address.equals(m_rightAddress)){
                                close(m_rightAddress);
                                m_rightAddress = "";
                            }
                        }
                        intentAction = ACTION_GATT_DISCONNECTED;
                        broadcastUpdate(intentAction, address, status);
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // this will get called after the client initiates a BluetoothGatt.discoverServices()
            // call
            BluetoothDevice device = gatt.getDevice();
            String address = device.getAddress();
            // The broadcast clears mBusy before checkOad needs checkGatt to pass for the
            // notification subscription. The status is passed on, but both steps run whatever its
            // value.
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, address, status);

            displayServices(address);

            checkOad(address);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String add = gatt.getDevice().getAddress();
            // Each notification is first broadcast raw and then passed to parseData. Because
            // broadcastUpdate clears mBusy, a notification also ends the current busy window.
            broadcastUpdate(ACTION_DATA_NOTIFY, characteristic, BluetoothGatt.GATT_SUCCESS, add);
            parseData(add,characteristic.getValue());
        }

        // 帧格式：0x55, 命令, 长度, 数据...
        private   void parseData(String mac,byte[] data) {
            BtLog.printByte("wangfangbuffer",data);
            if (m_bleMap.containsKey(mac)){
                BleData bleData = m_bleMap.get(mac);
                if (bleData != null){
                    // Appends the new bytes to this device's buffer. m_dataStartPos marks the
                    // first byte not yet consumed by a complete frame, so a frame split across
                    // notifications is finished by a later call.
                    bleData.m_buffer.put(data);
                    byte[] bytes = new byte[bleData.m_buffer.position()];
                    arrayCopy(bleData.m_buffer.array(),bytes,0,bleData.m_buffer.position());
                    BtLog.printByte("wangfangbuffer", bytes);
                    // Compaction runs only when the buffer holds more than m_maxBufferSize (200)
                    // bytes. If everything is consumed, the buffer restarts at 0. Otherwise the
                    // unconsumed tail moves to the front: e.g. position 210 with start 205 copies
                    // 5 bytes and leaves position 5, start 0. With start 0 nothing moves.
                    if (bleData.m_buffer.position() > m_maxBufferSize){
                        if (bleData.m_dataStartPos >= bleData.m_buffer.position()){
                            ((Buffer) bleData.m_buffer).position(0);
                            bleData.m_dataStartPos = 0;
                        }else if (bleData.m_dataStartPos != 0){
                            byte[] b = new byte[bleData.m_buffer.position() - bleData.m_dataStartPos];
                            arrayCopy(bleData.m_buffer.array(),b,bleData.m_dataStartPos,bleData.m_buffer.position() - bleData.m_dataStartPos);
                            ((Buffer) bleData.m_buffer).position(0);
                            bleData.m_buffer.put(b);
                            bleData.m_dataStartPos = 0;
                        }
                    }

                    // A frame is 0x55, type, length, then length data bytes, so it is complete
                    // when i + 3 + length <= position. An incomplete frame is passed over without
                    // moving m_dataStartPos, so the next call scans again from there.
                    for (int i = bleData.m_dataStartPos; i < (bleData.m_buffer.position()) ;i++){
                        if (bleData.m_buffer.get(i) == (byte)0x55){
                            if ((i + 2) < bleData.m_buffer.position()){
                                byte type = bleData.m_buffer.get(i+1);
                                // The length byte is read unsigned, 0 to 255.
                                int length = bleData.m_buffer.get(i+2) & 0xFF;
                                if (2 + i + length  + 1 <= bleData.m_buffer.position()){
                                    // Type 36 is battery: e.g. 55 24 01 50 has length 1 and
                                    // broadcasts 80 in EXTRA_DATA. The first data byte is widened
                                    // as signed, so raw values from 0x80 up arrive negative.
                                    if (type == 36 && length > 0){
                                        byte[] batteryBytes = new byte[length];
                                        arrayCopy(bleData.m_buffer.array(),batteryBytes,i+3,length);
                                        Intent intent1 = new Intent();
                                        intent1.setAction(ACTION_UPDATE_BATTERY);
                                        intent1.putExtra(EXTRA_ADDRESS,mac);
                                        int current = batteryBytes[0];
                                        intent1.putExtra(EXTRA_DATA,current);
                                        sendBroadcast(intent1);
                                    }
                                    else if (type == 38){
                                        byte[] statusBytes = new byte[length];
                                        arrayCopy(bleData.m_buffer.array(),statusBytes,i+3,length);
                                        Intent statusIntent = new Intent();
                                        statusIntent.setAction(ACTION_UPDATE_STATUS);
                                        statusIntent.putExtra(EXTRA_ADDRESS,mac);
                                        statusIntent.putExtra(EXTRA_DATA,statusBytes);
                                        sendBroadcast(statusIntent);
                                        if (statusBytes.length >= 3){
                                            MyApplication application = (MyApplication) getApplicationContext();
                                            if (application.m_leftMacMap.containsKey(mac)){
                                                bleData.setEarPosition(0);
                                            }else if (application.m_rightMacMap.containsKey(mac)){
                                                bleData.setEarPosition(1);
                                            }
                                            // Byte 2 packs two nibbles: e.g. 0x32 gives model 3
                                            // (high) and preset 2 (low). The preset picks the
                                            // layout. For 1-2, control is in bytes 3-4. For 3-4,
                                            // low is in byte 4 and control in 5-6. For 5-6, high
                                            // is added in byte 6 and control moves to 7-8. For
                                            // 7-8, output is added in byte 8 and control is in
                                            // 9-10. For 9, compression is added in byte 10 and
                                            // control is in 11-12. Shorter data skips the block.
                                            int model = statusBytes[2];
                                            int currentModel = model >> 4 & 0x0F ;
                                            int currentPreset = model >> 0 & 0x0F;
                                            bleData.setModel(currentModel);
                                            if ((currentPreset == 1 || currentPreset == 2) && statusBytes.length >= 5){
                                                bleData.setCurrentModel(Untils.MODEL.MODEL0);
                                                bleData.setControlMethond(statusBytes[3]);
                                                bleData.setControlMethondValue(statusBytes[4],0);
                                            }else if ((currentPreset == 3 || currentPreset == 4) && statusBytes.length >= 7){
                                                bleData.setCurrentModel(Untils.MODEL.MODEL1);
                                                // Codes are looked up by their signed decimal text
                                                // in m_valueMap, so raw 3 becomes 2. Codes missing
                                                // from the table, including any negative byte, store
                                                // 0.
                                                if (m_valueMap.containsKey("" + statusBytes[4])){
                                                    bleData.setLowFrequency(Integer.parseInt(m_valueMap.get("" + statusBytes[4])));
                                                }else {
                                                    bleData.setLowFrequency(0);
                                                }
                                                bleData.setControlMethond(statusBytes[5]);
                                                bleData.setControlMethondValue(statusBytes[6],0);
                                            }else if ((currentPreset == 5 || currentPreset == 6) && statusBytes.length >= 9){
                                                bleData.setCurrentModel(Untils.MODEL.MODEL2);
                                                if (m_valueMap.containsKey("" + statusBytes[4])){
                                                    bleData.setLowFrequency(Integer.parseInt(m_valueMap.get("" + statusBytes[4])));
                                                }else {
                                                    bleData.setLowFrequency(0);
                                                }
                                                if (m_valueMap.containsKey("" + statusBytes[6])){
                                                    bleData.setHightFrequency(Integer.parseInt(m_valueMap.get("" + statusBytes[6])));
                                                }else {
                                                    bleData.setHightFrequency(0);
                                                }
                                                bleData.setControlMethond(statusBytes[7]);
                                                bleData.setControlMethondValue(statusBytes[8],0);

                                            }else if ((currentPreset == 7 || currentPreset == 8) && statusBytes.length >= 11){
                                                if (m_valueMap.containsKey("" + statusBytes[4])){
                                                    bleData.setLowFrequency(Integer.parseInt(m_valueMap.get("" + statusBytes[4])));
                                                }else {
                                                    bleData.setLowFrequency(0);
                                                }
                                                if (m_valueMap.containsKey("" + statusBytes[6])){
                                                    bleData.setHightFrequency(Integer.parseInt(m_valueMap.get("" + statusBytes[6])));
                                                }else {
                                                    bleData.setHightFrequency(0);
                                                }
                                                if (m_valueMap.containsKey("" + statusBytes[8])){
                                                    bleData.setOutPut(Integer.parseInt(m_valueMap.get("" + statusBytes[8])));
                                                }else {
                                                    bleData.setOutPut(0);
                                                }
                                                bleData.setCurrentModel(Untils.MODEL.MODEL3);
                                                bleData.setControlMethond(statusBytes[9]);
                                                bleData.setControlMethondValue(statusBytes[10],0);
                                            }else if (currentPreset == 9 && statusBytes.length >= 13){
                                                if (m_valueMap.containsKey("" + statusBytes[4])){
                                                    bleData.setLowFrequency(Integer.parseInt(m_valueMap.get("" + statusBytes[4])));
                                                }else {
                                                    bleData.setLowFrequency(0);
                                                }
                                                if (m_valueMap.containsKey("" + statusBytes[6])){
                                                    bleData.setHightFrequency(Integer.parseInt(m_valueMap.get("" + statusBytes[6])));
                                                }else {
                                                    bleData.setHightFrequency(0);
                                                }
                                                if (m_valueMap.containsKey("" + statusBytes[8])){
                                                    bleData.setOutPut(Integer.parseInt(m_valueMap.get("" + statusBytes[8])));
                                                }else {
                                                    bleData.setOutPut(0);
                                                }
                                                if (m_valueMap.containsKey("" + statusBytes[10])){
                                                    bleData.setTheCompression(Integer.parseInt(m_valueMap.get("" + statusBytes[10])));
                                                }else {
                                                    bleData.setTheCompression(0);
                                                }
                                                bleData.setCurrentModel(Untils.MODEL.MODEL4);
                                                bleData.setControlMethond(statusBytes[11]);
                                                bleData.setControlMethondValue(statusBytes[12],0);

                                            }
                                            // With control method 1, the volume saved for this
                                            // MAC, if any (-1 means none), is sent to the side
                                            // recorded in BleData and stored as the control value.
                                            // A device with no side set gets no volume write but
                                            // still gets the stored value.
                                            if (bleData.getControlMethond() == 1)
                                            {
                                                int status = BlueDatabase.getInstance(null).getVolumeData(mac) ;
                                                if (status != -1){
                                                    if (bleData.getEarPosition() == 0){
                                                        writeVolume(Untils.WRITE_MODEL.LEFT,status,false);
                                                    }else if (bleData.getEarPosition() == 1){
                                                        writeVolume(Untils.WRITE_MODEL.RIGHT,status,false);
                                                    }
                                                    bleData.setControlMethondValue(status);
                                                }
                                            }
                                            // The saved trims are then replayed through writeTrim,
                                            // and ACTION_STATUS_CHANGED tells listeners that
                                            // BleData holds the new state.
                                            writeTrim(mac);
                                            Intent intent1 = new Intent();
                                            intent1.setAction(ACTION_STATUS_CHANGED);
                                            sendBroadcast(intent1);
                                        }
                                    }
                                    // Consumes the whole frame, whatever its type: start moves to
                                    // i + 3 + length, and i is set one before it so the loop
                                    // increment lands on the next frame's header.
                                    bleData.m_dataStartPos = i;
                                    bleData.m_dataStartPos += 2;
                                    bleData.m_dataStartPos += length;
                                    bleData.m_dataStartPos += 1;
                                    i = bleData.m_dataStartPos - 1;
                                }
                            }
                        }

                    }
                }

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String add = gatt.getDevice().getAddress();
            // Read results are broadcast with the characteristic's value; the broadcast also
            // clears mBusy.
            broadcastUpdate(ACTION_DATA_READ, characteristic, status, add);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String add = gatt.getDevice().getAddress();
            // Completes a request started by writeCharacteristic; the broadcast clears mBusy.
            broadcastUpdate(ACTION_DATA_WRITE, characteristic, status, add);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor callbacks only clear mBusy; no broadcast is sent for them.
            mBusy = false;

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mBusy = false;
        }
    };


    /**
     * Assigned only by initialize, so getInstance returns null until initialize has run.
     */
    private static BluetoothLeService mThis = null;


    public static BluetoothLeService getInstance() {
        return mThis;
    }
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBtAdapter = null;
    /**
     * Volatile because callers set it, Bluetooth callback threads clear it, and waitIdle polls it
     * from yet another thread. One flag covers every device.
     */
    private volatile boolean mBusy = false;
    private final IBinder binder = new LocalBinder();

    /**
     * Polls mBusy every 10 ms for about i milliseconds; waitIdle(1000) allows up to 99 sleeps.
     * Returns true if the service went idle in time and false on timeout. Below 20 the count is at
     * most 1, so the loop never runs and false is returned. Blocks the calling thread.
     */
    public boolean waitIdle(int i) {
        i /= 10;
        while (--i > 0) {
            if (mBusy) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
        return i > 0;
    }


    /**
     * One flag for all devices: set when a service list has been read, reset by connect, and
     * checked by onInflated.
     */
    public boolean mServicesRdy = false;
    /**
     * Services of the device most recently read or discovered; checkOad walks this list.
     */
    public List<BluetoothGattService> mServiceList = new ArrayList<>();

    static final String TAG = "BluetoothLeService";
    /**
     * Every known device, keyed by the address string given to connect. Entries are removed only
     * by close(String).
     */
    private HashMap<String,BleData> m_bleMap = new HashMap<>();
    /**
     * Size above which parseData compacts a device's receive buffer.
     */
    public int m_maxBufferSize = 200;
    public String m_sendData = "";
    public String m_receiverData = "";


    /**
     * An empty string means no device is assigned to that side. These are set by setEarPosition or
     * the setters and cleared when that side's device disconnects.
     */
    private String m_leftAddress = "";
    private String m_rightAddress = "";

    /**
     * Only read in this class; while it is false, the no-response write type is not applied.
     */
    private boolean m_isResponse = false;
    /**
     * Delay in milliseconds before the second side of a two-sided write, and the waitIdle limit in
     * writeTrimming.
     */
    private int m_timeOut = 1000;
    /**
     * Filled by initialize; maps the decimal text of a device code to a setting index.
     */
    private HashMap<String,String> m_valueMap = new HashMap<>();
    /**
     * Copies src[start .. start+length-1] into des[0 .. length-1]. des must hold at least length
     * bytes and src at least start+length, or ArrayIndexOutOfBoundsException is thrown.
     */
    public static void arrayCopy(byte[] src,byte[] des,int start,int length){
        for (int i = start;i<(start + length);i++){
            des[i - start] = src[i];
        }
    }



    public String getRightAddress() {
        return m_rightAddress;
    }

    /**
     * Any address is stored as given; unlike setEarPosition, this neither updates BleData nor
     * clears the other side.
     */
    public void setRightAddress(String rightAddress) {
        m_rightAddress = rightAddress;
    }

    public String getLeftAddress() {
        return m_leftAddress;
    }

    public void setLeftAddress(String leftAddress) {
        m_leftAddress = leftAddress;
    }


    /**
     * 根据音量值写入耳机内
     * @param writeModel 写左耳或者写右耳 或者都写
     * @param value 写入的值
     * @param isNeedUpdate  值是否需要更新
     * @return 始终返回false
     */
    public boolean writeVolume(Untils.WRITE_MODEL writeModel, int value, boolean isNeedUpdate) {
        // Single-side writes go to the current left or right address, with bytes built by
        // Untils.getVolumeData from that side's BleData.
        if (writeModel == Untils.WRITE_MODEL.RIGHT){
            BleData data = m_bleMap.get(m_rightAddress);
            if (data != null){
                byte[] bytes = Untils.getVolumeData(data,value,isNeedUpdate);
                writeDataWithNoResponse(bytes,m_rightAddress);
            }
        }
        else if(writeModel == Untils.WRITE_MODEL.LEFT){
            BleData data = m_bleMap.get(m_leftAddress);
            if (data != null){
                byte[] bytes = Untils.getVolumeData(data,value,isNeedUpdate);
                writeDataWithNoResponse(bytes,m_leftAddress);
            }
        }else if (writeModel == Untils.WRITE_MODEL.BOTH){
            // m_writeFinish is shared with the other writeVolume and with checkBatteryStatus, and
            // it admits one two-sided sequence at a time; BOTH calls made while one is pending are
            // dropped. Right is written now and left m_timeOut ms later, and then the gate
            // reopens.
            if (m_writeFinish){
                m_writeFinish = false;
                BleData data = m_bleMap.get(m_rightAddress);
                if (data != null){
                    byte[] bytes = Untils.getVolumeData(data,value,isNeedUpdate);
                    writeDataWithNoResponse(bytes,m_rightAddress);
                }
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        BleData data = m_bleMap.get(m_leftAddress);
                        if (data != null){
                            byte[] bytes = Untils.getVolumeData(data,value,isNeedUpdate);
                            writeDataWithNoResponse(bytes,m_leftAddress);
                        }
                        m_writeFinish = true;
                        timer.cancel();
                    }
                },m_timeOut);
            }
        }
        return false;
    }


    /**
     * 根据音量值写入耳机内，并上报写入的数据
     * @param writeModel 写左耳或者写右耳 或者都写
     * @param value 写入的值
     * @param isNeedUpdate  值是否需要更新
     * @param count 上报时附带的计数
     * @return 始终返回false
     */
    public boolean writeVolume(Untils.WRITE_MODEL writeModel, int value, boolean isNeedUpdate,int count) {
        // Same routing as the three-argument writeVolume. Single-side writes also attach count and
        // the sent bytes to a Bugtags feedback report; BOTH writes report nothing.
        if (writeModel == Untils.WRITE_MODEL.RIGHT){
            BleData data = m_bleMap.get(m_rightAddress);
            if (data != null){
                byte[] bytes = Untils.getVolumeData(data,value,isNeedUpdate);
                writeDataWithNoResponse(bytes,m_rightAddress);
                Bugtags.setUserData("right","count = " + count + "   " + BtLog.byteToString(bytes));
                Bugtags.sendFeedback("right");
            }
        }
        else if(writeModel == Untils.WRITE_MODEL.LEFT){
            BleData data = m_bleMap.get(m_leftAddress);
            if (data != null){
                byte[] bytes = Untils.getVolumeData(data,value,isNeedUpdate);
                writeDataWithNoResponse(bytes,m_leftAddress);
                Bugtags.setUserData("left","count = " + count + "   " +  BtLog.byteToString(bytes));
                Bugtags.sendFeedback("left");
            }
        }else if (writeModel == Untils.WRITE_MODEL.BOTH){
            if (m_writeFinish){
                m_writeFinish = false;
                BleData data = m_bleMap.get(m_rightAddress);
                if (data != null){
                    byte[] bytes = Untils.getVolumeData(data,value,isNeedUpdate);
                    writeDataWithNoResponse(bytes,m_rightAddress);
                }
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        BleData data = m_bleMap.get(m_leftAddress);
                        if (data != null){
                            byte[] bytes = Untils.getVolumeData(data,value,isNeedUpdate);
                            writeDataWithNoResponse(bytes,m_leftAddress);
                        }
                        m_writeFinish = true;
                        timer.cancel();
                    }
                },m_timeOut);
            }
        }
        return false;
    }

    /**
     *
     * @param address //写入设备的地址
     * @param side // 1:左耳  2:右耳
     */
    public void setEarPosition(String address,int side){
        // side uses 1 for left and 2 for right, while BleData stores 0 and 1. The chosen side
        // takes this address, and the other side is cleared if it held it, so one address never
        // holds both. Any other side value still sends Untils.getEarPosition(side) but changes no
        // assignment. Unknown addresses are ignored.
        BleData data = m_bleMap.get(address);
        if (data != null){
            if (side == 1){
                data.setEarPosition(0);
                if (m_rightAddress.equals(address)){
                    m_rightAddress = "";
                }
                m_leftAddress = address;
            } else if (side == 2){
                if (m_leftAddress.equals(address)){
                    m_leftAddress = "";
                }
                data.setEarPosition(1);
                m_rightAddress = address;
            }
            byte[] b = Untils.getEarPosition(side);
            writeDataWithNoResponse(b,address);
        }
    }


    /**
     * 写入微调值并保存到本地数据库
     * @param writeModel 设置左耳或者设置右耳 或者都设置
     * @param trimItem  微调项
     * @param progress  档位索引，-1表示不写入
     */
    public void writeTrimming(Untils.WRITE_MODEL writeModel, int trimItem,int progress) {
        // A progress of -1 means no value. Any other progress must be 0-4, an index into
        // {0,2,4,5,6}; e.g. progress 3 sends trim 5. The database stores the index, not the trim
        // value, under the side's address.
        if (progress != -1){
            int[] trimValue = {0,2,4,5,6};
            int trim = trimValue[progress];
            if (writeModel == Untils.WRITE_MODEL.RIGHT){
                BleData data = m_bleMap.get(m_rightAddress);
                if (data != null){
                    byte[] b = Untils.getTrimming(trimItem,trim);
                    writeDataWithNoResponse(b,m_rightAddress);
                    BlueDatabase database = BlueDatabase.getInstance(getApplicationContext());
                    database.insertTrimValue(m_rightAddress,progress,trimItem);
                }
            }
            else if(writeModel == Untils.WRITE_MODEL.LEFT){
                BleData data = m_bleMap.get(m_leftAddress);
                if (data != null){
                    byte[] b = Untils.getTrimming(trimItem,trim);
                    writeDataWithNoResponse(b,m_leftAddress);
                    BlueDatabase database = BlueDatabase.getInstance(getApplicationContext());
                    database.insertTrimValue(m_leftAddress,progress,trimItem);
                }
            }else if (writeModel == Untils.WRITE_MODEL.BOTH){
                BleData data = m_bleMap.get(m_rightAddress);
                if (data != null){
                    byte[] b = Untils.getTrimming(trimItem,trim);
                    writeDataWithNoResponse(b,m_rightAddress);
                    BlueDatabase database = BlueDatabase.getInstance(getApplicationContext());
                    database.insertTrimValue(m_rightAddress,progress,trimItem);
                }
                // Blocks the calling thread for up to about m_timeOut ms while the right write
                // finishes. The left write goes ahead even on timeout, and checkGatt may then
                // refuse it.
                waitIdle(m_timeOut);
                BleData data2 = m_bleMap.get(m_leftAddress);
                if (data2 != null){
                    byte[] b = Untils.getTrimming(trimItem,trim);
                    writeDataWithNoResponse(b,m_leftAddress);
                    BlueDatabase database = BlueDatabase.getInstance(getApplicationContext());
                    database.insertTrimValue(m_leftAddress,progress,trimItem);
                }
            }
        }
    }


    private boolean m_writeFinish = true;
    /**
     * Sends the same command to right now and to left after m_timeOut ms. It shares the
     * m_writeFinish gate with the BOTH volume writes, so calls made while a sequence is pending
     * are dropped.
     */
    public void checkBatteryStatus(final byte[] data){
        if (m_writeFinish){
            m_writeFinish = false;

            BleData bleData = m_bleMap.get(m_rightAddress);
            if (bleData != null){
                writeDataWithNoResponse(data,m_rightAddress);
            }
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    BleData bleData1 = m_bleMap.get(m_leftAddress);
                    if (bleData1 != null){
                        writeDataWithNoResponse(data,m_leftAddress);
                    }
                    m_writeFinish = true;
                    timer.cancel();
                }
            },m_timeOut);
        }
    }

    /**
     * Counts entries, including devices still connecting or disconnected but not yet closed.
     */
    public int getBleCount(){
        return  m_bleMap.size();
    }


    /**
     * Returns the live map, so changes made through it affect the service directly.
     */
    public HashMap<String,BleData> getDeviceMap(){
        return  m_bleMap;
    }
    // flag 表示 获取左耳的蓝牙数据还是右耳的
    public BleData getBleData(boolean flag){
        // true selects left and false right; the result is null when that side is unassigned or
        // its device has no entry.
        if (flag){
            if (m_bleMap.containsKey(m_leftAddress)){
                return m_bleMap.get(m_leftAddress);
            }
        }else {
            if (m_bleMap.containsKey(m_rightAddress)){
                return m_bleMap.get(m_rightAddress);
            }
        }
        return  null;
    }
    public BleData getBleData(String mac){
            return m_bleMap.get(mac);
    }

    /**
     * Replays the trims saved for this MAC, where -1 in value1-value4 means not saved. Saved
     * values are copied into BleData at once, and all four are sent to the device by MyTask off
     * the calling thread. Each value must parse as an int, or NumberFormatException is thrown.
     */
    private void writeTrim(String mac){
        // 读取本地保存的微调值并写入耳机
        Log.d("wangfang","writeTrim");
        BlueDatabase database = BlueDatabase.getInstance(getApplicationContext());
        Map<String,String> map = database.getTrimValue(mac);
        BleData bleData = getBleData(mac);
        if (bleData != null){
            int value1 = Integer.parseInt(map.get("value1"));
            if (value1 != -1){
                bleData.setLowFrequency(value1);
            }
            int value2 = Integer.parseInt(map.get("value2"));
            if (value2 != -1){
                bleData.setHightFrequency(value2);
            }
            int value3 = Integer.parseInt(map.get("value3"));
            if (value3 != -1){
                bleData.setOutPut(value3);
            }
            int value4 = Integer.parseInt(map.get("value4"));
            if (value4 != -1){
                bleData.setTheCompression(value4);
            }
            // A new AsyncTask is started for each decoded status frame; it takes the device
            // address from the map's mac entry.
            MyTask task = new MyTask();
            task.execute(map);
        }
    }

    /**
     * Runs in the background because it sleeps and because writeTrimming may block in waitIdle.
     */
    private class MyTask extends AsyncTask<Map<String,String>,Integer,Integer>{
        @Override
        protected Integer doInBackground(Map<String, String>... params) {
            Map<String,String> map = params[0];
            String address = map.get("mac");
            BleData bleData = address != null && address.length() > 0 ? getBleData(address) : null;
            // the earpiece may have gone since its status report
            if (bleData != null){
                // A device with no ear position defaults to LEFT. The writes go to whatever
                // address is currently assigned to that side, not necessarily the mac from the
                // map.
                int earPosition = bleData.getEarPosition();
                Untils.WRITE_MODEL model = Untils.WRITE_MODEL.LEFT;
                if (earPosition == 0){
                    model = Untils.WRITE_MODEL.LEFT;
                }else if (earPosition == 1){
                    model = Untils.WRITE_MODEL.RIGHT;
                }
                // 在子线程
                try {
                    // Waits 1 s before the first trim, then 100 ms after each of items 0-3; items
                    // stored as -1 are skipped by writeTrimming.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                for (int i = 0;i<4;i++){
                    if (i == 0){
                        writeTrimming(model,0,getArrayIndex(Integer.parseInt(map.get("value1"))));
                    }else if (i == 1){
                        writeTrimming(model,1,getArrayIndex(Integer.parseInt(map.get("value2"))));
                    }else if (i == 2){
                        writeTrimming(model,2,getArrayIndex(Integer.parseInt(map.get("value3"))));
                    }else if (i == 3){
                        writeTrimming(model,3,getArrayIndex(Integer.parseInt(map.get("value4"))));
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
    }
    /**
     * Returns its argument, so a stored value goes straight to writeTrimming as the progress
     * index.
     */
    private int getArrayIndex(int value){
        return value;
    }
}
