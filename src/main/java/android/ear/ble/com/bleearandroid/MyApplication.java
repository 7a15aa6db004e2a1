/*
 * Holds the process-wide BLE state that the activities share. On creation in the main process it
 * binds BluetoothLeService, keeps the connected service in m_blueService and registers a receiver
 * for the GATT-disconnected broadcast. Activities reach m_blueService through the application
 * context and must check it for null, since it stays null until the bind completes. stopService
 * clears the per-side MAC maps, then disconnects and closes the service.
 */
package android.ear.ble.com.bleearandroid;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.ear.ble.bleandroidframework.BluetoothLeService;
import android.os.Build;
import android.os.IBinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyApplication extends Application{

	/**
	 * Set to this only in the main process's onCreate, so getInstance returns null in any other
	 * process.
	 */
	public MyApplication blueApplication = null;
	
	private ServiceConnection serverConnection = null;
	public BluetoothLeService m_blueService = null;
	private MyBroadcastReceiver m_myBroadcastReceiver = null;
	
	public Map<String, String> m_leftMacMap = new HashMap<String, String>();
	public Map<String, String> m_rightMacMap = new HashMap<String, String>();

	private Boolean m_finishExit = false;
	private boolean m_isSplashActivity = false;
	
	public static final String MAC = "02:00:00:00:00:00";
	
	public static boolean m_isBugTags = false;
	
	public MyApplication() {
		bd = new Build();
	}
	
	public MyApplication getInstance() {
		return blueApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// only the main process binds the BLE service
		String processName = getProcessName(this, android.os.Process.myPid());
		if (processName != null && processName.equals("ear.ble.com.bleear.logo")) {
			blueApplication = this;
			bindService();
			m_myBroadcastReceiver = new MyBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.ble.com.bleandroidframework.ACTION_GATT_DISCONNECTED");
			registerReceiver(m_myBroadcastReceiver, intentFilter);
		}
	}
					
	private ServiceConnection getServiceConnection() {
		// The connection is created once and reused, so every bind goes through the same
		// connection object.
		if (serverConnection == null) {
			serverConnection = new ServiceConnection() {
				
				@Override
				public void onServiceDisconnected(ComponentName name) {
					
				}
				
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// The cast assumes a LocalBinder, which holds when the service runs in this
					// process; initialize runs right after the reference is stored.
					m_blueService = ((BluetoothLeService.LocalBinder) service).getService();
					m_blueService.initialize();
				}
			};
		}
		return serverConnection;
	}
	
	/**
	 * Scans the running processes for the given pid and returns its name. It returns null when the
	 * list is unavailable or no entry matches.
	 */
	public static String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }
	
	public void bindService(){
		// Binding is skipped once the service is connected, and BIND_AUTO_CREATE starts the
		// service if it is not already running.
		if (m_blueService == null) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), BluetoothLeService.class);
			bindService(intent, getServiceConnection(), BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Call this only after the service has connected, since m_blueService is used directly.
	 */
	public void stopService(){
		m_leftMacMap.clear();
		m_rightMacMap.clear();
		m_blueService.disconnect();
		m_blueService.close();
	}
	
	class MyBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("android.ble.com.bleandroidframework.ACTION_GATT_DISCONNECTED")) {
			}
		}
		
	}
	
	Build bd;
	String model = Build.MODEL;

}
