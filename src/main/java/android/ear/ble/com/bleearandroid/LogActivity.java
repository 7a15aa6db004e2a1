/*
 * Displays incoming BLE notification payloads as a running hex log. A receiver is registered in
 * onResume and removed in onPause. It listens for the data-notify broadcast, formats each payload
 * as two-digit hex bytes and appends it, with the sender's address, to one text view. On each
 * resume and pause, if the application's BLE service is bound, it also passes the array from
 * Untils.getBatteryData to checkBatteryStatus, with argument 1 on resume and 0 on pause.
 */
package android.ear.ble.com.bleearandroid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.ear.ble.com.until.Untils;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import ear.ble.com.bleear.logo.R;

public class LogActivity extends Activity{
	
	private TextView m_textView = null;
	
	private MyBroadcastReceiver m_myBroadcastReceiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.log_activity);
		
		m_textView = (TextView)findViewById(R.id.log_textview);
		
		m_myBroadcastReceiver = new MyBroadcastReceiver();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// This must mirror the registration in onResume, because unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		unregisterReceiver(m_myBroadcastReceiver);
		MyApplication myApplication = (MyApplication) getApplicationContext();
		if (myApplication.m_blueService != null) {
			byte[] temp = Untils.getBatteryData(0);
			myApplication.m_blueService.checkBatteryStatus(temp);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.ble.com.bleandroidframework.ACTION_DATA_NOTIFY");
		registerReceiver(m_myBroadcastReceiver, intentFilter);
		
		MyApplication myApplication = (MyApplication) getApplicationContext();
		if (myApplication.m_blueService != null) {
			byte[] temp = Untils.getBatteryData(1);
			myApplication.m_blueService.checkBatteryStatus(temp);
		}
	}
	
	class MyBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("android.ble.com.bleandroidframework.ACTION_DATA_NOTIFY")) {
				final byte[] buffer =  intent.getByteArrayExtra("android.ble.com.bleandroidframework.EXTRA_DATA");
				final String address = intent.getStringExtra("android.ble.com.bleandroidframework.EXTRA_ADDRESS");
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						String temp = "";
						String dataString = "";
						for (int i = 0; i < buffer.length; i++) {
							// Masking with 0xff gives the unsigned value 0..255, so byte -1
							// becomes "ff" rather than "ffffffff". A one-digit result, such as 10
							// giving "a", is padded to "0a" below.
							temp = Integer.toHexString(buffer[i] & 0xff);
							if (temp.length() == 1) {
								temp = "0" + temp;
							}
							dataString += " " + temp;
						}
						// dataString starts with a space, so bytes 0x01 and 0xab from an address
						// produce the address, three spaces, then "01 ab".
						m_textView.append(address + "  " + dataString + "\n");
					}
				});
			}
		}
		
	}

}
