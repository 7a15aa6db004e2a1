/*
 * Shows the help screen without a title bar; the back button closes it, and the about row starts
 * AboutActivity on top of it.
 */
package android.ear.ble.com.bleearandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ear.ble.com.bleear.logo.R;

/**
 * 帮助界面: help text, and the entry that opens AboutActivity.
 */
public class HelpMenuActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The platform needs the no-title feature requested before setContentView runs; asked for
		// after the content is set, it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_menu_activity);

		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing returns to whichever screen started this one.
				finish();
			}
		});
		findViewById(R.id.about_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), AboutActivity.class));
			}
		});
	}
}
