/*
 * Shows an about screen with a back button that finishes the activity. It also shows the app's
 * version name, read from PackageManager, and a release date read from this activity's manifest
 * meta-data.
 */
package android.ear.ble.com.bleearandroid;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ear.ble.com.bleear.logo.R;

/**
 * 
 * 关于app类
 *
 */
public class AboutActivity extends Activity{

	
	private Button 										m_backButton 				= null;
	private TextView									m_versionTextView 			= null;
	private TextView									m_version1TextView 			= null;
	private TextView 									m_releaseDateTextView 		= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Must run before setContentView, because Android throws if a window feature is requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_activity);
		
		m_backButton = (Button)findViewById(R.id.back_button);
		m_backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				AboutActivity.this.finish();
			}
		});
		m_versionTextView = (TextView)findViewById(R.id.version_1);
		
		m_version1TextView = (TextView)findViewById(R.id.version_2);
		
		m_releaseDateTextView = (TextView)findViewById(R.id.date);
		
        PackageManager manager = getApplicationContext().getPackageManager();  
        try {  
            PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);  
            String version = info.versionName;  
            int versioncode = info.versionCode;
            // The same version name fills both views, with a trailing V in the first; for example,
            // 1.2 shows as 1.2V and 1.2.
            m_versionTextView.setText(version + "V");
            m_version1TextView.setText(version);
        } catch (NameNotFoundException e) {  
            e.printStackTrace();  
        }

		
		try {
			// Reads the string under the key release_data from this activity's meta-data. A lookup
			// failure only prints the stack trace and leaves the date view unchanged.
			String date = this.getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA).metaData.getString("release_data");
			m_releaseDateTextView.setText(date);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} 
	}
	
}
