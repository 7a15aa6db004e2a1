/*
 * Shows the battery level of one or two connected ear devices. onCreate picks a one-view or
 * two-view layout from the service's connection count and binds each BatteryView to the left or
 * right device address. onResume registers the battery receiver and sends the frame from
 * Untils.getBatteryData(1) through checkBatteryStatus; onPause unregisters it and sends the frame
 * from getBatteryData(0). Each BATTERY broadcast updates the view whose address matches the extra.
 * Leaving goes through backMethond, which finishes the activity two seconds later.
 */
package android.ear.ble.com.bleearandroid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.ear.ble.bleandroidframework.BleData;
import android.ear.ble.com.until.Untils;
import android.ear.ble.com.view.BatteryView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ear.ble.com.bleear.logo.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 电池显示界面
 *
 */
public class BatteryActivity extends Activity{
	
	private Button 									m_backButton 					= null;//退出按钮
	private BatteryView								m_batteryOne 					= null;//左边或用于显示左右耳连接一样
	private BatteryView								m_batteryTwo					= null;//右边
	private MyApplication 							m_myApplication 				= null;
	private TextView 								m_titleOne 						= null;
	private TextView								m_titleTwo 						= null;
	private Timer 									m_timer 						= null;
	private Timer 									m_backTimer 					= null;	
	
	private MyBroadcastReceiver 					m_myBroadcastReceiver 			= new MyBroadcastReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Called before any content is set, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		m_myApplication = (MyApplication)this.getApplicationContext();
		// With no service, no layout is chosen, so the views and titles stay null.
		if (m_myApplication.m_blueService != null) {
			// A count of zero also takes the single-device layout.
			if (m_myApplication.m_blueService.getBleCount() <= 1) {
				initLayoutOne();
			}else {
				initLayoutTwo();
			}
		}
	}
	
	/**
	 * 只连接一个设备初始化界面
	 */
	private void initLayoutOne(){
		setContentView(R.layout.battery_activity_one);
		m_batteryOne = (BatteryView)findViewById(R.id.battery_one);
		m_backButton = (Button)findViewById(R.id.back_button);
		m_backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backMethond(); 
			}
		});
		m_titleOne = (TextView)findViewById(R.id.battery_title_one);
		
		// An address string shorter than 8 characters, such as an empty one, is treated as no
		// device.
		if (m_myApplication.m_blueService.getLeftAddress().length() >= 8) {
			BleData bleData = m_myApplication.m_blueService.getBleData(m_myApplication.m_blueService.getLeftAddress());
			if (bleData != null) {
				if (bleData.getBluetoothGatt() != null) {
					m_batteryOne.setAddress(bleData.getBluetoothGatt().getDevice().getAddress());
				}
			}
		}
		
		// Both sides feed the single view; when the left and right addresses both qualify, the
		// right one is set last and wins.
		if (m_myApplication.m_blueService.getRightAddress().length() >= 8) {
			BleData bleData = m_myApplication.m_blueService.getBleData(m_myApplication.m_blueService.getRightAddress());
			if (bleData != null) {
				if (bleData.getBluetoothGatt() != null) {
					m_batteryOne.setAddress(bleData.getBluetoothGatt().getDevice().getAddress());
				}
			}
		}
		
		// Starts at 0.1 with an (L) 0% title until the first battery broadcast arrives.
		m_batteryOne.setProgress(0.1f);
		m_titleOne.setText(this.getResources().getString(R.string.battery_title) + "  (L)  0%");
	}
	
	/**
	 * 连接两个设备初始化
	 */
	private void initLayoutTwo(){
		setContentView(R.layout.battery_activity);
		m_batteryOne = (BatteryView)findViewById(R.id.battery_one);
		m_batteryTwo = (BatteryView)findViewById(R.id.battery_two);
		m_backButton = (Button)findViewById(R.id.back_button);
		m_backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backMethond();
			}
		});
		m_batteryTwo.setisSecond(true);
		m_batteryTwo.setProgress(0.0f);
		
		m_titleOne = (TextView)findViewById(R.id.battery_title_one);
		m_titleTwo = (TextView)findViewById(R.id.battery_title_two);
		
		// The left device goes to the first view and the right device to the second, which is why
		// the titles below pair (L) and (R) with them.
		if (m_myApplication.m_blueService.getLeftAddress().length() >= 8) {
			BleData bleData = m_myApplication.m_blueService.getBleData(m_myApplication.m_blueService.getLeftAddress());
			if (bleData != null) {
				if (bleData.getBluetoothGatt() != null) {
					m_batteryOne.setAddress(bleData.getBluetoothGatt().getDevice().getAddress());
				}
			}
		}
		
		if (m_myApplication.m_blueService.getRightAddress().length() >= 8) {
			BleData bleData = m_myApplication.m_blueService.getBleData(m_myApplication.m_blueService.getRightAddress());
			if (bleData != null) {
				if (bleData.getBluetoothGatt() != null) {
					m_batteryTwo.setAddress(bleData.getBluetoothGatt().getDevice().getAddress());
				}
			}
		}
		
		m_titleOne.setText(this.getResources().getString(R.string.battery_title) + "  (L)  0%");
		m_titleTwo.setText(this.getResources().getString(R.string.battery_title) + "  (R)  0%");
		
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();	
		this.startTimer();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.ble.com.bleandroidframework.BATTERY");
		// Registered before the battery request is sent, so a reply broadcast is not missed.
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so this
		// call and the one in onPause must stay paired.
		registerReceiver(m_myBroadcastReceiver, intentFilter);
		
		if (m_myApplication.m_blueService != null) {
			byte[] writeByte = Untils.getBatteryData(1);
			m_myApplication.m_blueService.checkBatteryStatus(writeByte);
		}

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.stopTimer();
		
		this.unregisterReceiver(m_myBroadcastReceiver);
		
		if (m_myApplication.m_blueService != null) {
			byte[] writeByte = Untils.getBatteryData(0);
			m_myApplication.m_blueService.checkBatteryStatus(writeByte);
		}
	}
	
	private void stopTimer(){
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}
	
	private void startTimer(){
		stopTimer();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is handled, so holding the key does not restart the delay.
		// Returning true stops the default back action from finishing at once.
		if (keyCode == KeyEvent.KEYCODE_BACK  
                && event.getRepeatCount() == 0) {  
           backMethond();
           return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Cancels any pending finish first, so repeated presses restart the two-second wait instead of
	 * stacking tasks.
	 */
	private void backMethond(){
		//退出的时候
		if (m_backTimer != null) {
			m_backTimer.cancel();
			m_backTimer = null;
		}
		m_backTimer = new Timer();
		m_backTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Timer tasks run on the timer's own thread, so finish is posted to the UI thread.
				BatteryActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						BatteryActivity.this.finish();
					}
				});
				
			}
		},2 * 1000);
	}
	
	/**
	 * 
	 * 广播接收器
	 *
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, final Intent intent) {
			
			if (intent.getAction().equals("android.ble.com.bleandroidframework.BATTERY")) {
				BatteryActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						String address = intent.getStringExtra("android.ble.com.bleandroidframework.EXTRA_ADDRESS");
						// A missing value extra reads as 0.
						int value = intent.getIntExtra("android.ble.com.bleandroidframework.EXTRA_DATA", 0);
						
						if (m_batteryOne.getAddress().equals(address)) {
							// The float cast keeps the fraction: a value of 73 gives 0.73 and a
							// title ending (L) 73%, where integer division would give 0.
							m_batteryOne.setProgress((float)value / 100);
							// In the single layout this view may hold the right device, so the
							// side letter comes from comparing with the left address.
							if (m_myApplication.m_blueService.getLeftAddress().equals(address)) {
								m_titleOne.setText(BatteryActivity.this.getResources().getString(R.string.battery_title) + "  (L)  " + value + "%");
							}else {
								m_titleOne.setText(BatteryActivity.this.getResources().getString(R.string.battery_title) + "  (R)  " + value + "%");
							}
						}
						
						// Null in the single-device layout, where only the first view exists.
						if (m_batteryTwo != null) {
							if (m_batteryTwo.getAddress().equals(address)) {
								m_batteryTwo.setProgress((float)value / 100);
								m_titleTwo.setText(BatteryActivity.this.getResources().getString(R.string.battery_title) + "  (R)  " + value + "%");
							}
						}
					}
				});
			}
			
		}
	}
	

}
