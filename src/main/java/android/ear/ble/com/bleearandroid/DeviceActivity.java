/*
 * Scans for BLE devices whose name contains "Bluetooth", connects to them through a bound
 * BluetoothLeService, and turns button presses into framed command packets sent to a connected
 * device. Each command builder (readStatus, setEarPosition, writeVolume, writeModel,
 * writemodulate) fills a byte array and hands it to writeDataWithResponse, which writes to one
 * address taken from m_addressMap. Addresses enter that map when the service broadcasts
 * ACTION_GET_CHARTACTERISTIC and leave it on ACTION_GATT_DISCONNECTED, and scanning restarts two
 * seconds later until two devices are held. The service is bound in onCreate and unbound in
 * onDestroy, while the broadcast receiver is registered only between onResume and onPause, so
 * device events arriving while paused are not seen.
 */
package android.ear.ble.com.bleearandroid;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.ear.ble.bleandroidframework.BluetoothLeService;
import android.ear.ble.bleandroidframework.BtLog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ear.ble.com.bleear.logo.R;

import java.util.HashMap;
import java.util.Map;

public class DeviceActivity extends Activity {
	public static final String EXTRA_DEVICE = "EXTRA_DEVICE";

	// Activity request code
	private static final int FWUPDATE_ACT_REQ = 1;

	// Management of BLE and BluetoothLeService
	private static BluetoothManager mBluetoothManager;
	/**
	 * Guards registerReceiver/unregisterReceiver so the receiver is never registered twice or
	 * unregistered when not registered.
	 */
	private boolean mIsReceiving = false;
	private BluetoothLeService mBluetoothLeService = null;
	private boolean mBleSupported = true;
	/**
	 * Mirrors whether an LE scan is running; the scan button toggles on it, and scanLeDevice is
	 * the only writer.
	 */
	private boolean mScanning = false;
	private BluetoothAdapter mBtAdapter = null;

	private Button mScanButton = null;

	/**
	 * Volume level tracked on the phone side only, starting at 0 and kept within 0..m_maxVolume by
	 * the step buttons; it is not read back from the device.
	 */
	private int m_currentVolume = 0;
	private int m_maxVolume = 32;
	private Button m_volumeButton1 = null;
	private Button m_volumeButton2 = null;
	private Button m_volumeButton3 = null;
	private Button m_volumeButton4 = null;

	private Button m_moduleButton1 = null;
	private Button m_moduleButton2 = null;
	private Button m_moduleButton3 = null;
	private Button m_moduleButton4 = null;

	private Button m_modulateButton1 = null;
	private Button m_modulateButton2 = null;
	private Button m_modulateButton3 = null;

	/**
	 * Set when a matching device is found so later scan results in the same cycle don't start a
	 * second connect; cleared after each broadcast is handled and before each delayed rescan.
	 */
	private boolean m_isConnect = false;

	private Button m_leftButton = null;
	private Button m_rightButton = null;
	private Button m_batteryReadButton = null;
	private Button m_statusReadButton = null;

	private TextView m_logTextView = null;

	/**
	 * Used as a set of connected device addresses (key and value are the same string); its size
	 * decides whether scanning resumes.
	 */
	private Map<String, String> m_addressMap = new HashMap<String,String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device);
		getIntent();

		// Initialize BLE
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBtAdapter = mBluetoothManager.getAdapter();
		if (mBtAdapter == null) {
			Toast.makeText(this, "ble not support", Toast.LENGTH_LONG).show();
			mBleSupported = false;
		}


		mScanButton = (Button)findViewById(R.id.scan_button);
	    mScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mBleSupported) {
					return;
				}

				if (mScanning) {
					scanLeDevice(false);

				} else {
					scanLeDevice(true);
				}
			}
	    });


		m_volumeButton1 = (Button)findViewById(R.id.volume_button1);
		m_volumeButton2 = (Button) findViewById(R.id.volume_button2);
		m_volumeButton3 = (Button) findViewById(R.id.volume_button3);
		m_volumeButton4 = (Button) findViewById(R.id.volume_button4);

		View.OnClickListener  listenerVoluem = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Buttons 1 and 2 send mode 0 with value 1 or 0; buttons 3 and 4 step the level by
				// one and send it with mode 1. Example: at 32, pressing button 3 gives 33, clamped
				// back to 32, so 32 is sent again.
				if (v == m_volumeButton1)
				{
					writeVolume(0, 1);

				}
				else if(v == m_volumeButton2)
				{
					writeVolume(0, 0);
				}
				else if (v == m_volumeButton3)
				{
					m_currentVolume ++;
					if (m_currentVolume >= m_maxVolume)
					{
						m_currentVolume = m_maxVolume;
					}

					writeVolume(1, m_currentVolume);
				}
				else if (v == m_volumeButton4)
				{
					m_currentVolume --;
					if (m_currentVolume <=0)
					{
						m_currentVolume = 0;
					}
					writeVolume(1, m_currentVolume);
				}
			}
		};

		m_volumeButton1.setOnClickListener(listenerVoluem);
		m_volumeButton2.setOnClickListener(listenerVoluem);
		m_volumeButton3.setOnClickListener(listenerVoluem);
		m_volumeButton4.setOnClickListener(listenerVoluem);


		m_moduleButton1 = (Button)findViewById(R.id.module_button1);
		m_moduleButton2 = (Button)findViewById(R.id.module_button2);
		m_moduleButton3 = (Button)findViewById(R.id.module_button3);
		m_moduleButton4 = (Button)findViewById(R.id.module_button4);

		View.OnClickListener modelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == m_moduleButton1)
				{
					writeModel(0);
				}
				else if(v == m_moduleButton2)
				{
					writeModel(1);
				}
				else if(v == m_moduleButton3)
				{
					writeModel(2);
				}
				else if(v == m_moduleButton4)
				{
					writeModel(3);
				}
			}
		};


		m_moduleButton1.setOnClickListener(modelListener);
		m_moduleButton2.setOnClickListener(modelListener);
		m_moduleButton3.setOnClickListener(modelListener);
		m_moduleButton4.setOnClickListener(modelListener);


		m_modulateButton1 = (Button)findViewById(R.id.modulate_button1);
		m_modulateButton2 = (Button) findViewById(R.id.modulate_button2);
		m_modulateButton3= (Button) findViewById(R.id.modulate_button3);


		View.OnClickListener modulateListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == m_modulateButton1)
				{
					writemodulate(0, 0);
				}
				else if(v == m_modulateButton2)
				{
					writemodulate(1, 50);
				}
				else if(v == m_modulateButton3)
				{
					writemodulate(2, 100);
				}
			}
		};


		m_modulateButton1.setOnClickListener(modulateListener);
		m_modulateButton2.setOnClickListener(modulateListener);
		m_modulateButton3.setOnClickListener(modulateListener);

		startBluetoothLeService();


		m_leftButton = (Button)findViewById(R.id.left_ear);
		m_rightButton = (Button)findViewById(R.id.right_ear);
		m_batteryReadButton = (Button)findViewById(R.id.battery_read);
		m_statusReadButton = (Button)findViewById(R.id.status_read);
		
		m_leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flag 1 and 2 match the values the STATUS branch of the receiver decodes from
				// data[1] as left and right ear.
				setEarPosition(1);
			}
		});
		
		m_rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setEarPosition(2);
			}
		});
		
		m_batteryReadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 0x24 and 0x25 are the command bytes for the two read requests; the replies are
				// not handled here but arrive as BATTERY or STATUS broadcasts.
				readStatus(0x24);
			}
		});
		
		m_statusReadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				readStatus(0x25);
			}
		});
		
		
		m_logTextView = (TextView)findViewById(R.id.log_textView);
		
	}
	
	/**
	 * Every command uses the same frame: 0x55 header, command byte, payload length, payload, then
	 * a checksum equal to the low 8 bits of the sum of every byte from the command through the
	 * last payload byte (the header is excluded). Example: readStatus(0x24) builds 55 24 00 24.
	 */
	private void readStatus(int cmd){
		byte[] data = new byte[4];
		data[0] = 0x55;
		data[1] = (byte) cmd;
		data[2] = 0x00;
		
		int crc = 0;
		for (int i = 1; i < 3; i++) {
			// Bytes are signed, so a byte above 0x7F adds a negative value, but masking with 0xff
			// still gives the same low byte as an unsigned sum, since the two differ by a multiple
			// of 256.
			crc += data[i];
		}
		data[3] = (byte) (crc & 0xff);
		writeDataWithResponse(data);
	}

	/**
	 * Example: setEarPosition(1) builds 55 23 01 01 with checksum 0x23 + 0x01 + 0x01 = 0x25.
	 */
	private void setEarPosition(int flag){
		byte[] data = new byte[5];
		data[0] = 0x55;
		data[1] = 0x23;
		data[2] = 0x01;
		data[3] = (byte) flag;

		int crc = 0;
		for (int i = 1; i < 4; i++) {
			crc += data[i];
		}
		data[4] = (byte) (crc & 0xff);
		writeDataWithResponse(data);
	}
	
	
	/**
	 * Two-byte payload. Example: writeVolume(1, 5) builds 55 20 02 01 05 and checksum 0x20 + 2 + 1
	 * + 5 = 0x28.
	 */
	private void writeVolume(int model, int submodel) {
		byte[] data = new byte[6];
		data[0] = 0x55;
		data[1] = 0x20;
		data[2] = 0x02;
		data[3] = (byte) model;
		data[4] = (byte) submodel;

		int crc = 0;
		for (int i = 1; i < 5; i++) {
			crc += data[i];
		}
		data[5] = (byte) (crc & 0xff);
		writeDataWithResponse(data);
	}

	/**
	 * Single-byte payload; the four model buttons send 0 to 3, which the STATUS decoder shows as
	 * modes 0 to 3.
	 */
	private void writeModel(int model) {
		byte[] data = new byte[5];
		data[0] = 0x55;
		data[1] = 0x21;
		data[2] = 0x01;
		data[3] = (byte) model;

		int crc = 0;
		for (int i = 1; i < 4; i++) {
			crc += data[i];
		}
		data[4] = (byte) (crc & 0xff);
		writeDataWithResponse(data);
	}

	/**
	 * Example: writemodulate(2, 100) builds 55 22 02 02 64 with checksum 0x22 + 2 + 2 + 100 = 138
	 * = 0x8A.
	 */
	private void writemodulate(int model, int subModel) {
		byte[] data = new byte[6];
		data[0] = 0x55;
		data[1] = 0x22;
		data[2] = 0x02;
		data[3] = (byte) model;
		data[4] = (byte) subModel;

		int crc = 0;
		for (int i = 1; i < 5; i++) {
			crc += data[i];
		}
		data[5] = (byte) (crc & 0xff);
		writeDataWithResponse(data);
	}
	/**
	 * Returns false when the service is not bound yet or no address is in the map; otherwise
	 * returns the service's result for the one address it picks.
	 */
	private boolean writeDataWithNoResponse(byte[]data)
	{
		if (mBluetoothLeService != null)
		{
			// Writes to the first connected device only
			for (String keyItem : m_addressMap.keySet())
			{
				return 	mBluetoothLeService.writeDataWithNoResponse(data, keyItem);
			}
		}

		return false;
	}
	/**
	 * The address picked is whichever key the HashMap iterates first, which does not follow the
	 * order in which devices connected. Returns false if unbound or nothing is connected.
	 */
	private boolean writeDataWithResponse(byte[]data)
	{
		if (mBluetoothLeService != null)
		{
			// Writes to the first connected device only
			for (String keyItem : m_addressMap.keySet())
			{
				return 	mBluetoothLeService.writeDataWithResponse(data, keyItem);
			}
		}

		return false;
	}


	// Code to manage Service life cycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The binder is cast to the service's LocalBinder, so this works only for a bind to
			// this same-process service; if initialize() fails the activity closes.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				Toast.makeText(getApplicationContext(),
						"Unable to initialize BluetoothLeService", Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference makes the write helpers return false instead of calling into
			// a dead service.
			mBluetoothLeService = null;
		}
	};


	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			// Scan callbacks arrive off the main thread; the matching and connect are posted to
			// the UI thread so m_addressMap and m_isConnect are only touched there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BtLog.LogOut(device.getName() +" rssi = " + rssi + "  address = "+ device.getAddress());
					device.getName();
					
					// A device is taken only if its address is not already connected, no connect
					// is pending, and its non-null name contains "Bluetooth"; the scan is stopped
					// before connecting.
					if (!m_addressMap.containsKey(device.getAddress())
							 &&  !m_isConnect && device.getName() != null && device.getName().contains("Bluetooth")) {
		
						BtLog.LogOut("*****************");
						m_isConnect = true;
						scanLeDevice(false);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								boolean ok = mBluetoothLeService.connect(device.getAddress());
								if (!ok) {
									setError("Connect failed");
								}
							}
						});
					}

				}
			});
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			// When the extra is absent the status defaults to success, so broadcasts without a
			// status never trigger the error path below.
			final int status = intent.getIntExtra("android.ble.com.bleandroidframework.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);


			if ("android.ble.com.bleandroidframework.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					Toast.makeText(getApplication(), "Service discovery failed", Toast.LENGTH_LONG).show();
					return;
				}
				setStatus("Service discovery complete");
			} else if ("android.ble.com.bleandroidframework.ACTION_DATA_NOTIFY".equals(action)) {
		        // Notification
				byte[] value = intent.getByteArrayExtra("android.ble.com.bleandroidframework.EXTRA_DATA");
				String uuidStr = intent.getStringExtra("android.ble.com.bleandroidframework.EXTRA_UUID");

				onCharacteristicChanged(uuidStr, value);
			} else if ("android.ble.com.bleandroidframework.ACTION_DATA_WRITE".equals(action)) {
		        // Data written
				String uuidStr = intent.getStringExtra("android.ble.com.bleandroidframework.EXTRA_UUID");

				onCharacteristicWrite(uuidStr, status);
			} else if ("android.ble.com.bleandroidframework.ACTION_DATA_READ".equals(action)) {
				String uuidStr = intent.getStringExtra("android.ble.com.bleandroidframework.EXTRA_UUID");
				byte[] value = intent.getByteArrayExtra("android.ble.com.bleandroidframework.EXTRA_DATA");

		        onCharacteristicsRead(uuidStr, value, status);
		    } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
		        // The new state is read from the adapter itself rather than from the intent;
		        // turning Bluetooth off closes the activity.
		        switch (mBtAdapter.getState()) {
	            case BluetoothAdapter.STATE_ON:
	                Toast.makeText(context, "Bluetooth on", Toast.LENGTH_LONG).show();
	                break;
	            case BluetoothAdapter.STATE_OFF:
	                Toast.makeText(context, "Bluetooth off", Toast.LENGTH_LONG).show();
	                finish();
	                break;
	            default:
	                break;
	            }
		    } else if ("android.ble.com.bleandroidframework.ACTION_GATT_CONNECTED".equals(action)) {
		    	// Connected to GATT server.
		    	int connectStatus = intent.getIntExtra("android.ble.com.bleandroidframework.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);

		    	// Here a missing status extra defaults to GATT_FAILURE, so a connected broadcast
		    	// without a status is reported as a failure.
		    	if (connectStatus != BluetoothGatt.GATT_SUCCESS) {
					setError("Connect failed. Status: " + status);
				}

		    	
		    } else if ("android.ble.com.bleandroidframework.ACTION_GATT_DISCONNECTED".equals(action)) {
		    	// Disconnected from GATT server
		    	intent.getIntExtra("android.ble.com.bleandroidframework.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);

		    	// The service's connection for this address is closed only when the address is
		    	// present and non-empty; the map entry is removed in any case (a null key removal
		    	// does nothing).
		    	String address = intent.getStringExtra("android.ble.com.bleandroidframework.EXTRA_ADDRESS");
		    	if (address !=null && !address.isEmpty())
				{
					mBluetoothLeService.close(address);
				}

				m_addressMap.remove(address);

		    } else if ("android.ble.com.bleandroidframework.ACTION_GET_CHARTACTERISTIC".equals(action)){
		    	runOnUiThread(new Runnable() {
					@Override
					public void run() {


					}
				});

		    	// Each device that reaches this broadcast is recorded; while fewer or more than
		    	// two are held, a rescan is scheduled two seconds later.
		    	String address = intent.getStringExtra("android.ble.com.bleandroidframework.EXTRA_ADDRESS");
		    	if (address !=null && !address.isEmpty()) {
					m_addressMap.put(address, address);
				}
				// Keep scanning until both ears are connected
				if (m_addressMap.size() != 2) {
					// The Handler is created on the main thread, so the delayed task runs there;
					// the isDestroyed check stops a scan from starting after the activity has
					// gone.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (isDestroyed()) {
										return;
									}
									m_isConnect = false;
									scanLeDevice(true);

								}
							});
						}
					}, 2000);
				}
		    }
			// Runs for every broadcast after the first chain, so any event re-allows a new connect
			// from the next scan result.
			m_isConnect= false;
			// Show errors
			if (status != BluetoothGatt.GATT_SUCCESS) {
				setError("GATT error code: " + status);
				return;
			}

			else if("android.ble.com.bleandroidframework.BATTERY".equals(action)) {


				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m_logTextView.setText("");
						// Shows the battery value from an int extra, defaulting to 0 when absent;
						// the label reads "battery level".
						m_logTextView.setText("电量：" + intent.getIntExtra("android.ble.com.bleandroidframework.EXTRA_DATA", 0));
					}
				});
			}
			else if ("android.ble.com.bleandroidframework.STATUS".equals(action)){


				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						byte[] data = intent.getByteArrayExtra("android.ble.com.bleandroidframework.EXTRA_DATA");
						// A status reply must be exactly 7 bytes: battery, ear (1 left, 2 right),
						// mode 0 to 3, tone kind (0 low frequency, 1 output, 2 high frequency)
						// with its value in data[4], then control type in data[5] with its value
						// in data[6]. Any other length leaves the text view unchanged.
						if(data == null || data.length != 7){
							return ;
						}
						m_logTextView.setText("");
						StringBuffer log = new StringBuffer();
						
						log.append("电量:").append(data[0]).append(getResources().getString(R.string.tab));

						// Values outside the listed codes add nothing for that field, so the line
						// simply omits it.
						if (data[1] == 1){
							log.append("左耳").append(getResources().getString(R.string.tab));
						}
						else  if(data[1] == 2){
							log.append("右耳").append(getResources().getString(R.string.tab));
						}
						
						if (data[2] == 0){
							log.append("模式0").append(getResources().getString(R.string.tab));
						}
						else if(data[2] == 1) {
							log.append("模式1").append(getResources().getString(R.string.tab));
						}
						else if(data[2] == 2) {
							log.append("模式2").append(getResources().getString(R.string.tab));
						}
						else if(data[2] == 3) {
							log.append("模式3").append(getResources().getString(R.string.tab));
						}


						if (data[3] == 0)
						{
							log.append("低频").append(data[4]).append(getResources().getString(R.string.tab));
						}
						else if (data[3] == 1)
						{
							log.append("输出").append(data[4]).append(getResources().getString(R.string.tab));
						}
						else if (data[3] == 2)
						{
							log.append("高频").append(data[4]).append(getResources().getString(R.string.tab));
						}
						
						// Control type 0 is digital, where data[6] of 0 or 1 shows as minus or
						// plus; type 1 is analog and shows data[6] as a number.
						if (data[5] == 0)
						{
							if (data[6] == 0){
								log.append("数字控制-").append(getResources().getString(R.string.tab));
							}
							else if (data[6] == 1){
								log.append("数字控制+").append(getResources().getString(R.string.tab));
							}
						}
						else if (data[5] == 1)
						{
							log.append("模拟控制").append(data[6]).append(getResources().getString(R.string.tab));
						}
						
						m_logTextView.setText(log.toString());
						
					}
				});
			}

		}
	};


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops any scan, then disconnects and closes every recorded device before unbinding, so
		// no GATT connection is left open after the activity ends.
		if (mBleSupported) {
			scanLeDevice(false);
		}
		for (String keyItem : m_addressMap.keySet())
		{

			mBluetoothLeService.disconnect(keyItem);
			mBluetoothLeService.close(keyItem);
		}

		unbindService(mServiceConnection);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // Register for BluetoothLeService and system Bluetooth events
    	if (!mIsReceiving) {
			// From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only this app
			// and the system can deliver these actions; system Bluetooth state broadcasts still
			// arrive.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			}
			mIsReceiving = true;
		}
	}

	private void startBluetoothLeService(){
		Intent bindIntent = new Intent(this, BluetoothLeService.class);
		// Starting as well as binding keeps the service alive after unbindService until it is
		// stopped separately; a failed bind closes the activity.
		startService(bindIntent);
		boolean result = bindService(bindIntent, mServiceConnection,Context.BIND_AUTO_CREATE);
        if(!result) {
			Toast.makeText(getApplicationContext(),
        			"Bind to BluetoothLeService failed", 
        			Toast.LENGTH_SHORT).show();
            finish();
        }
	}

	private void startScan() {
		if (mBleSupported) {
			scanLeDevice(true);
		} else {
			setError("BLE not supported on this device");
		}
	}

	/**
	 * Returns the new scan state: on start, whatever startLeScan reports; on stop, always false.
	 */
	private boolean scanLeDevice(boolean enable) {
		if (enable) {
			mScanning = mBtAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBtAdapter.stopLeScan(mLeScanCallback);
		}	
		return mScanning;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Unregister for BluetoothLeService events
	    if (mIsReceiving) {
			unregisterReceiver(mGattUpdateReceiver);
			mIsReceiving = false;
		}
	}

	/**
	 * The action strings must match exactly what BluetoothLeService broadcasts, including the
	 * spelling of ACTION_GET_CHARTACTERISTIC, or onReceive never sees those events.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.ble.com.bleandroidframework.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("android.ble.com.bleandroidframework.ACTION_DATA_NOTIFY");
		intentFilter.addAction("android.ble.com.bleandroidframework.ACTION_DATA_WRITE");
		intentFilter.addAction("android.ble.com.bleandroidframework.ACTION_DATA_READ");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction("android.ble.com.bleandroidframework.ACTION_GATT_CONNECTED");
		intentFilter.addAction("android.ble.com.bleandroidframework.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("android.ble.com.bleandroidframework.ACTION_GET_CHARTACTERISTIC");
		intentFilter.addAction("android.ble.com.bleandroidframework.BATTERY");
		intentFilter.addAction("android.ble.com.bleandroidframework.STATUS");
	 	
		return intentFilter;
	}

	private void startOadActivity() {
	}
	private void setError(String txt) {
	   Toast.makeText(DeviceActivity.this, txt, Toast.LENGTH_LONG).show();
	}
	
	private void setStatus(String txt) {
		Toast.makeText(DeviceActivity.this, txt, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onCharacteristicWrite(String uuidStr, int status) {

	}

	private void onCharacteristicChanged(String uuidStr, byte[] value) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	/**
	 * Formats the first len bytes as lowercase two-digit hex, each preceded by a space. Example:
	 * {0x05, 0xAB} with len 2 gives " 05 ab"; len larger than the buffer throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String convertByteToHex(byte[] buffer, int len) {

		String retStr = "";

		for (int i = 0; i < len; i++) {
			String tmp = Integer.toHexString(buffer[i] & 0xFF);
			if (tmp.length() == 1) {
				tmp = "0" + tmp;
			}

			retStr += " " + tmp;
		}
		return retStr;
	}
	/**
	 * Shows the same toast for every read, whatever UUID, value or status arrives.
	 */
	private void onCharacteristicsRead(String uuidStr, byte[] value, int status) {
		Toast.makeText(getApplicationContext(), "find oad server",
				Toast.LENGTH_SHORT).show();
	}
}
