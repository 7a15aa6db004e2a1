/*
 * Lets the user edit four text values and stores them in the private "userdata" shared preferences
 * under the keys p1 to p4. Tapping save writes only the fields that hold text, commits
 * synchronously and closes the screen. Back closes it without saving.
 */
package android.ear.ble.com.bleearandroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.ear.ble.bleandroidframework.BtLog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import ear.ble.com.bleear.logo.R;

public class RenameActivity extends Activity{

	private Button m_backButton = null;
	
	private Button m_saveButton = null;
	
	private EditText m_editTextP1 = null;
	private EditText m_editTextP2 = null;
	private EditText m_editTextP3 = null;
	private EditText m_editTextP4 = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rename_activity);
		
		m_backButton = (Button)findViewById(R.id.back_button);
		m_backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		m_editTextP1 = (EditText)findViewById(R.id.edit_p1);
		m_editTextP2 = (EditText)findViewById(R.id.edit_p2);
		m_editTextP3 = (EditText)findViewById(R.id.edit_p3);
		m_editTextP4 = (EditText)findViewById(R.id.edit_p4);
		
		m_saveButton = (Button)findViewById(R.id.save_button);
		m_saveButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("userdata", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				
				// Logs the first field through BtLog before saving, even when it is empty.
				BtLog.LogOut(m_editTextP1.getText().toString());
				// An empty field is skipped rather than written, so clearing a field keeps the
				// value saved earlier under that key instead of erasing it.
				if (!m_editTextP1.getText().toString().isEmpty() && m_editTextP1.getText().toString().length() > 0) {
					editor.putString("p1", m_editTextP1.getText().toString());
				}
				
				if (!m_editTextP2.getText().toString().isEmpty() && m_editTextP2.getText().toString().length() > 0) {
					editor.putString("p2", m_editTextP2.getText().toString());
				}
				
				if (!m_editTextP3.getText().toString().isEmpty() && m_editTextP3.getText().toString().length() > 0) {
					editor.putString("p3", m_editTextP3.getText().toString());
				}
				
				if (!m_editTextP4.getText().toString().isEmpty() && m_editTextP4.getText().toString().length() > 0) {
					editor.putString("p4", m_editTextP4.getText().toString());
				}
				
				// commit writes on the calling thread and returns when finished, so the values are
				// stored before finish runs. Fields 2 to 4 follow the same rule as field 1.
				editor.commit();
				finish();
			}
		});
	}
	
}
