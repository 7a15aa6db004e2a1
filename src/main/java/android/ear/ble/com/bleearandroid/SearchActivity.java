/*
 * Lists Bluetooth LE earbuds, scans for them, connects those the app has stored as left or right
 * ears, and hands a connected device on to SettingActivity. startScanDevice runs a 15 s scan. Each
 * scan result goes through connectDevice(BluetoothDevice), which filters by the application's left
 * and right MAC maps before asking the shared service to connect. A broadcast receiver is
 * registered in onResume and unregistered in onPause. When the service reports a usable
 * characteristic, it closes the connect dialog, cancels the 10 s timeout, writes status data and
 * may start another scan. Both timers and the scan are stopped in onPause.
 */
package android.ear.ble.com.bleearandroid;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.ear.ble.bleandroidframework.BleData;
import android.ear.ble.bleandroidframework.BtLog;
import android.ear.ble.com.adapter.DeviceAdapter;
import android.ear.ble.com.dialog.BleTipDialog;
import android.ear.ble.com.dialog.BleTryDialog;
import android.ear.ble.com.dialog.ConnectDialog;
import android.ear.ble.com.until.Untils;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ear.ble.com.bleear.logo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends Activity
{
    private Button m_backButton = null;
    private TextView m_titleView = null;
    /**
     * Set to true on the first onResume, so the Bluetooth-on check and the automatic scan run once
     * per activity instance and not on every return to this screen.
     */
    private boolean m_checkFinish = false;
    private MyApplication m_myApplication = null;
    private BluetoothAdapter mBtAdapter = null;
    private BluetoothManager mBluetoothManager;
    private boolean mScanning = false;
    private ListView m_listView = null;
    private DeviceAdapter m_deviceAdapter = null;
    private Button m_searchButton = null;
    /**
     * Fires once, 15 s after startScanDevice, to end the scan. It is replaced on each restart and
     * cancelled by stopTimer.
     */
    private Timer m_scanTimer = null;
    private ConnectDialog m_connectDialog = null;
    /**
     * Fires once, 10 s after a connect attempt, to show a timeout toast. It is cancelled when the
     * characteristic action arrives, on pause, or when a new attempt starts.
     */
    private Timer m_connectTimer = null;
    /**
     * Reloaded from the "userdata" preferences on each onResume, and an empty string when nothing
     * is saved there.
     */
    private String m_leftAddress = "";
    private String m_rightAddress = "";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, which is why it comes before the layout is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_activity);
        m_backButton = (Button) findViewById(R.id.back_button);
        // The cast holds only when the manifest names MyApplication as the application class; its
        // m_blueService is the shared connection service used throughout this activity.
        m_myApplication = (MyApplication) getApplicationContext();
        m_backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SearchActivity.this.finish();
            }
        });
        m_titleView = findViewById(R.id.title);
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = mBluetoothManager.getAdapter();
        m_listView = (ListView) findViewById(R.id.device_list);
        m_deviceAdapter = new DeviceAdapter(getApplicationContext());
        m_listView.setAdapter(m_deviceAdapter);
        m_deviceAdapter.notifyDataSetChanged();
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A null device for the tapped position is ignored.
                BluetoothDevice bluetoothDevice = m_deviceAdapter.getDevice(position);
                if(bluetoothDevice != null)
                {
                    // A device the service already reports as connected opens its settings screen.
                    // Otherwise the address-only connectDevice overload is used, which skips the
                    // left/right map check that scan results go through.
                    if(m_myApplication.m_blueService.isConnect(bluetoothDevice.getAddress()))
                    {

                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), SettingActivity.class);
                        intent.putExtra("address", bluetoothDevice.getAddress());
                        SearchActivity.this.startActivity(intent);

                    }else {
                        connectDevice(bluetoothDevice.getAddress());
                    }

                }
            }
        });
        // The adapter reports a per-row choice; only choose == false starts a connection to that
        // MAC, and true does nothing here.
        m_deviceAdapter.setDeviceAdapterListener(new DeviceAdapter.DeviceAdapterListener()
        {
            @Override
            public void chose(String mac, boolean choose)
            {
           if(choose == false)
           {

               connectDevice(mac);
           }
            }
        });
        m_searchButton = findViewById(R.id.search_button);

        m_searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startScanDevice();
            }
        });

        // Fills the list with devices the service already holds a GATT for, so connected earbuds
        // show before any scan runs; entries whose data, GATT or device is null are skipped.
        if(m_myApplication.m_blueService != null)
        {
            

          HashMap<String, BleData> stringBleDataHashMap = m_myApplication.m_blueService.getDeviceMap();
            if(stringBleDataHashMap != null)
            {

                for(String key : stringBleDataHashMap.keySet() )
                {
                    BleData bleData = stringBleDataHashMap.get(key);
                    if(bleData != null && bleData.getBluetoothGatt() != null )
                    {
                        BluetoothDevice device = bleData.getBluetoothGatt().getDevice();
                        if(device != null)
                        {
                            m_deviceAdapter.addDevice(device);
                        }
                    }
                }
            }



        }

    }

    /*****************************************************************************************************************
     * 启动连接的作用
     * @param address  选定蓝牙设备的MAC地址
     */
    private void connectDevice(String address)
    {
        // Scanning is stopped first, so the scan callback stops feeding new results into
        // connectDevice while this attempt is pending.
        scanLeDevice(false);
        m_myApplication.m_blueService.connect(address);

        // A dialog left from an earlier attempt is closed before the new one is created, so only
        // one connect dialog is tracked; the receiver closes it when the characteristic action
        // arrives.
        if(m_connectDialog != null)
        {
            m_connectDialog.dismiss();
            m_connectDialog = null;
        }

        m_connectDialog = new ConnectDialog(SearchActivity.this, R.style.CustomDialog);
        m_connectDialog.show();
        // Cancels the timeout of any earlier attempt before the new timer starts, so a stale timer
        // cannot toast during this attempt.
        stopConnectTimer();

        /****************************************************************
         * 连接超时 10s
         */
        m_connectTimer = new Timer();
        // The task only posts the timeout toast to the UI thread, because Timer threads cannot
        // touch views. The connect dialog stays open until the receiver or a new attempt closes
        // it.
        m_connectTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                SearchActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getApplicationContext(), R.string.connect_timeout, Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        }, 10*1000);
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Cancels both timers and the scan, so no timeout toast or retry dialog fires on a screen
        // that is no longer in front.
        stopTimer();
        stopConnectTimer();
        scanLeDevice(false);
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this call relies on onResume having registered it.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Preferences are reread on every resume, so values saved by another screen while this one
        // was in the background are picked up.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("userdata", Context.MODE_PRIVATE);

        m_leftAddress = sp.getString("left_address", "");
        m_rightAddress = sp.getString("right_address", "");

        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        if(m_checkFinish == false)
        {
            // The branch is entered only when the flag is false, so this toggle always sets it to
            // true, and nothing here sets it back.
            m_checkFinish = m_checkFinish ? false : true;
            // onResume already runs on the UI thread, so runOnUiThread executes this at once
            // rather than queuing it.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {

                    if(m_myApplication != null && m_myApplication.m_blueService != null)
                    {
                        // With Bluetooth off, the dialog's confirm only enables the adapter; no
                        // scan starts from here, so one waits for the search button or the
                        // receiver.
                        if(m_myApplication.m_blueService.bluetoothIsTurnOn() == false)
                        {
                            BleTipDialog bleTipDialog = new BleTipDialog(SearchActivity.this, R.style.CustomDialog);
                            bleTipDialog.setBleTipDialogListener(new BleTipDialog.BleTipDialogListener()
                            {
                                @Override
                                public void sure()
                                {
                                    mBtAdapter.enable();
                                }
                            });
                            bleTipDialog.show();
                        }else {
                            startScanDevice();
                        }
                    }


                }
            });
        }

        // Redraws the rows so they show the service's current connection state after the screen
        // returns.
        m_deviceAdapter.notifyDataSetChanged();

    }

    /**
     * 开始扫描设备
     */
    public void startScanDevice()
    {
        // checkPermissions starts the scan when fine location is granted and the service exists,
        // and requests the permission otherwise; the timer below is scheduled in either case.
        checkPermissions();
        // Cancelling a running timer makes repeated calls extend the scan window instead of
        // stacking timers. For example, pressing search at t=0 and again at t=10 s ends the scan
        // at t=25 s.
        stopTimer();

        m_scanTimer = new Timer();

        // When it fires, the scan stops; if the list is still empty, a retry dialog appears whose
        // cancel() starts another 15 s scan and whose sure() does nothing.
        m_scanTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {

                SearchActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Clears m_scanTimer, so a later stopTimer has nothing left to cancel.
                        stopTimer();
                        scanLeDevice(false);
                        if (m_deviceAdapter.getCount() <= 0)
                        {
                            final BleTryDialog bleTryDialog = new BleTryDialog(SearchActivity.this, R.style.CustomDialog);
                            bleTryDialog.setBleTryDialogListener(new BleTryDialog.BleTryDialogListener()
                            {
                                @Override
                                public void sure()
                                {

                                }

                                @Override
                                public void cancel()
                                {

                                    startScanDevice();
                                }
                            });
                            bleTryDialog.show();

                        }
                    }
                });



            }
        }, 15 * 1000);
    }

    /**
     * 寻找蓝牙设备回调函数
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        /*******
         *
         * @param device 蓝牙对象
         * @param rssi   信号强度
         * @param scanRecord 广播内容
         */
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord)
        {

            // Each result is handled on the UI thread because it changes the list adapter and may
            // show a dialog.
            SearchActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    BtLog.LogOut(device.getName() + " rssi = " + rssi + "  address = " + device.getAddress());

                    // The device is listed before the connect check, so unknown devices still
                    // appear and can be tapped to connect by address.
                    m_deviceAdapter.addDevice(device);
                    m_deviceAdapter.notifyDataSetChanged();

                    // This overload acts only on addresses found in the application's left or
                    // right maps; any other device is only listed.
                    connectDevice(device);
                }
            });
        }
    };

    /**
     * Starts or stops the legacy LE scan with the shared callback and returns the scanning flag.
     * Stopping must pass the same callback object that started the scan, or delivery to
     * mLeScanCallback would not end.
     */
    private boolean scanLeDevice(boolean enable)
    {
        if(enable)
        {
            mScanning = mBtAdapter.startLeScan(mLeScanCallback);
            mScanning = true;
        }else
        {
            mScanning = false;
            mBtAdapter.stopLeScan(mLeScanCallback);

        }
        return mScanning;
    }
    /**
     * Null-safe. A cancelled Timer cannot schedule again, so the field is cleared and
     * startScanDevice always creates a new one.
     */
    private void stopTimer()
    {
        if(m_scanTimer != null)
        {
            m_scanTimer.cancel();
            m_scanTimer = null;
        }
    }
    /**
     * Adds the adapter's on/off action alongside the service's actions; only the disconnect,
     * characteristic and status actions change anything in the receiver.
     */
    private IntentFilter makeGattUpdateIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.ble.com.bleandroidframework.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("android.ble.com.bleandroidframework.ACTION_DATA_NOTIFY");
        intentFilter.addAction("android.ble.com.bleandroidframework.ACTION_DATA_WRITE");
        intentFilter.addAction("android.ble.com.bleandroidframework.ACTION_DATA_READ");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("android.ble.com.bleandroidframework.ACTION_GATT_CONNECTED");
        intentFilter.addAction("android.ble.com.bleandroidframework.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("android.ble.com.bleandroidframework.ACTION_GET_CHARTACTERISTIC");
        intentFilter.addAction("android.ble.com.bleandroidframework.ACTION_STATUS_CHANGED");
        return intentFilter;
    }
    /**
     * 停止设备连接计时器
     */
    private void stopConnectTimer()
    {
        // Same null-safe cancel-and-clear as stopTimer, for the connect timeout.
        if(m_connectTimer != null)
        {
            m_connectTimer.cancel();
            m_connectTimer = null;
        }
    }
    /**
     * Active only between onResume and onPause, so actions sent while the screen is paused are not
     * seen here. A context-registered receiver like this runs onReceive on the main thread.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final int status = intent.getIntExtra("android.ble.com.bleandroidframework.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);
            if("android.ble.com.bleandroidframework.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {




            }else if("android.ble.com.bleandroidframework.ACTION_DATA_NOTIFY".equals(action))
            {

            }else if("android.ble.com.bleandroidframework.ACTION_DATA_WRITE".equals(action))
            {
            }else if("android.ble.com.bleandroidframework.ACTION_DATA_READ".equals(action))
            {

            }else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                //开关

            }else if("android.ble.com.bleandroidframework.ACTION_GATT_CONNECTED".equals(action))
            {

            }else if("android.ble.com.bleandroidframework.ACTION_GATT_DISCONNECTED".equals(action))
            {
                /**
                 *  设备链接断开  应该从 列表里面剔除
                 */

                String  address = intent.getStringExtra("android.ble.com.bleandroidframework.EXTRA_ADDRESS");
                // A disconnect without an address still redraws the list; only the removal is
                // skipped.
                if(address != null)
                {
                    m_deviceAdapter.removeDevice(address);
                }
                m_deviceAdapter.notifyDataSetChanged();


            }else if("android.ble.com.bleandroidframework.ACTION_GET_CHARTACTERISTIC".equals(action))
            {
                // The connect dialog closes on this action whichever device sent it.
                if(m_connectDialog != null)
                {
                    m_connectDialog.dismiss();
                    m_connectDialog = null;
                }
                /**
                 *  在连接的时候已经位ble 设配了 通道 可以进行写入 数据了。
                 */
                final String address = intent.getStringExtra("android.ble.com.bleandroidframework.EXTRA_ADDRESS");
                // Cancelling here stops the 10 s timeout from toasting after the connection has
                // succeeded.
                stopConnectTimer();

                m_deviceAdapter.notifyDataSetChanged();


                // The body runs on a thread of its own, so its 1 s sleep before the write and the
                // navigation does not block the UI thread.
                new Thread(new Runnable()
                {


                    @Override
                    public void run()
                    {
                        try
                        {
                            // The 1 s delay comes before the status write. The settings screen
                            // then opens only for a device whose ear position is neither 0 nor 1.
                            Thread.sleep(1000);
                            if(m_myApplication.m_blueService != null )
                            {

                                byte[] statusDatas = Untils.getStatusData();
                                // The write is sent without a response, so no write result is
                                // awaited before the device's data is read back.
                                m_myApplication.m_blueService.writeDataWithNoResponse(statusDatas,
                                        address);

                                BleData bleData = m_myApplication.m_blueService.getBleData(address);

                                if(bleData != null)
                                {

                                    // Positions 0 and 1 keep the user on this screen; any other
                                    // value opens SettingActivity for this address so the ear can
                                    // be assigned.
                                    if(bleData.getEarPosition() == 0 || bleData.getEarPosition() == 1)
                                    {

                                    }else {
                                        Intent intent = new Intent();
                                        intent.setClass(getApplicationContext(), SettingActivity.class);
                                        intent.putExtra("address", address);
                                        SearchActivity.this.startActivity(intent);
                                    }
                                }
                            }
                        }catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                    }
                }).start();
                // Runs as soon as the thread has started, without waiting for its 1 s delay.
                if(m_myApplication.m_blueService != null)
                {
                    // With fewer than two devices connected, the scan is restarted (when
                    // permission allows) for another 15 s to find the other ear.
                    if(m_myApplication.m_blueService.getBleCount() < 2)
                    {
                        startScanDevice();
                    }
                }


            }else if(intent.getAction().equals("android.ble.com.bleandroidframework.ACTION_STATUS_CHANGED"))
            {
                //设备在线

                SearchActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Only redraws the rows; the set of listed devices is unchanged.
                        m_deviceAdapter.notifyDataSetChanged();
                    }
                });

            }
        }
    };

    /*******************************************************************************************************************
     * 蓝牙扫描   连接
     * @param device
     */

    private void connectDevice(BluetoothDevice device)
    {

        // Devices in neither map are ignored. A stored left device is connected only while the
        // service has no left data; otherwise a rename tip dialog is shown and the scan stops.
        if(m_myApplication.m_leftMacMap.containsKey(device.getAddress()) )
        {
            // true is used with the left map and setLeftAddress, and false with the right map and
            // setRightAddress.
            BleData bleData =  m_myApplication.m_blueService.getBleData(true);

            if(bleData != null)
            {

                BleTipDialog bleTipDialog = new BleTipDialog(SearchActivity.this, R.style.CustomDialog);
                bleTipDialog.show();
                bleTipDialog.setTitle(getResources().getString(R.string.rename_device));
                scanLeDevice(false);

            }else {

                // The left address is recorded in the service before connecting, through the
                // address-only overload.
                m_myApplication.m_blueService.setLeftAddress(device.getAddress());
                connectDevice(device.getAddress());
            }


        }else if(m_myApplication.m_rightMacMap.containsKey(device.getAddress()))
        {

            // Same check as the left branch, for the right slot.
            BleData bleData = m_myApplication.m_blueService.getBleData(false);
            if(bleData != null) {
                BleTipDialog bleTipDialog = new BleTipDialog(SearchActivity.this, R.style.CustomDialog);
                bleTipDialog.show();
                bleTipDialog.setTitle(getResources().getString(R.string.rename_device));
                scanLeDevice(false);
            }
                else {
                      m_myApplication.m_blueService.setRightAddress(device.getAddress());
                        connectDevice(device.getAddress());
                }
        }
    }

    private void checkPermissions()
    {
        // Only fine location is checked, because legacy LE scanning needs location permission on
        // Android 6 and later.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> permissionDeniedList = new ArrayList<>();
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                MyApplication myApplication = (MyApplication) getApplicationContext();
                // The scan starts only when the permission is granted and the service exists; the
                // cast here is the same as the m_myApplication field.
                if(myApplication.m_blueService != null )
                {
                    scanLeDevice(true);
                }
            } else {
                permissionDeniedList.add(permission);
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            String [] deniedPermissions = new String[permissionDeniedList.size()];
            deniedPermissions = permissionDeniedList.toArray(deniedPermissions);
            // Shows the system permission prompt with request code 12; the scan itself is not
            // started on this path.
            ActivityCompat.requestPermissions(this, deniedPermissions, 12);
        }
    }
}
