/*
 * Shows the settings menu and routes each tapped row to another screen. One shared click listener
 * compares the clicked view with the five row layouts. Row 1 opens TrimmingAvtivity only while
 * m_trimmingDisable is true. Rows 2, 3 and 5 open the battery, help and rename screens, and row 4
 * closes the menu like the back button. Row 5 is hidden at creation, and onCreate decides once,
 * from the BLE data of both sides, whether the trimming row stays usable.
 */
package android.ear.ble.com.bleearandroid;

import android.app.Activity;
import android.content.Intent;
import android.ear.ble.bleandroidframework.BleData;
import android.ear.ble.com.until.Untils;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ear.ble.com.bleear.logo.R;

public class MenuActivity extends Activity{

	private Button m_backButton = null;
	
	private RelativeLayout m_menuLayout1 = null;
	private RelativeLayout m_menuLayout2 = null;
	private RelativeLayout m_menuLayout3 = null;
	private RelativeLayout m_menuLayout4 = null;
	private RelativeLayout m_menuLayout5 = null;
	
	
	/**
	 * Gates the trimming row: true lets row 1 open TrimmingAvtivity, and false makes a tap on it
	 * do nothing. It is changed only in onCreate.
	 */
	private boolean m_trimmingDisable = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_activity);
		
		m_backButton = (Button)findViewById(R.id.back_button);
		m_backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		m_menuLayout1 = (RelativeLayout)findViewById(R.id.menu_layout_1);
		m_menuLayout2 = (RelativeLayout)findViewById(R.id.menu_layout_2);
		m_menuLayout3 = (RelativeLayout)findViewById(R.id.menu_layout_3);
		m_menuLayout4 = (RelativeLayout)findViewById(R.id.menu_layout_4);
		m_menuLayout5 = (RelativeLayout)findViewById(R.id.menu_layout_5);
		
		OnClickListener onClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v == m_menuLayout1) {
					if (m_trimmingDisable) {
						startActivity(TrimmingAvtivity.class);
					}
				}else if (v == m_menuLayout2) {
					startActivity(BatteryActivity.class);
				}else if (v == m_menuLayout3) {
					startActivity(HelpMenuActivity.class);
				}else if (v == m_menuLayout4) {
					finish();
				}else if (v == m_menuLayout5) {
					startActivity(RenameActivity.class);
				}
			}
		};
		
		
		m_menuLayout1.setOnClickListener(onClickListener);
		m_menuLayout2.setOnClickListener(onClickListener);
		m_menuLayout3.setOnClickListener(onClickListener);
		m_menuLayout4.setOnClickListener(onClickListener);
		m_menuLayout5.setOnClickListener(onClickListener);
		
		m_menuLayout5.setVisibility(View.INVISIBLE);
		
		MyApplication myApplication = (MyApplication) getApplicationContext();
		// m_blueService is assigned only in onServiceConnected; until then no side is known.
		BleData bleLeftData = myApplication.m_blueService != null ? myApplication.m_blueService.getBleData(true) : null;
		BleData bleRightData = myApplication.m_blueService != null ? myApplication.m_blueService.getBleData(false) : null;
		// The row is turned off and its title recoloured when neither side has data, or when
		// either side reports MODEL0. For example, left in MODEL0 and right in any mode disables
		// it.
		if ((bleLeftData == null && bleRightData == null) || 
				(bleLeftData != null && bleLeftData.getCurrentModel() == Untils.MODEL.MODEL0) || 
				(bleRightData != null && bleRightData.getCurrentModel() == Untils.MODEL.MODEL0) ) {
			TextView textView = (TextView)findViewById(R.id.trimming_title);
			textView.setTextColor(getResources().getColor(R.color.circle_color));
			m_trimmingDisable = false;
		}
	}
	
	/**
	 * This overload takes a class, builds an explicit intent against the application context and
	 * hands it to the framework's startActivity(Intent).
	 */
	private void startActivity(@SuppressWarnings("rawtypes") Class activity) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), activity);
        startActivity(intent);
    }

}
