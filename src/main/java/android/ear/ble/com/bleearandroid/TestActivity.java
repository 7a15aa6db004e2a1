/*
 * Shows the test layout and turns on its circular seek bar; the activity holds no other state or
 * logic.
 */
package android.ear.ble.com.bleearandroid;

import android.app.Activity;
import android.ear.ble.com.view.CircularSeekBar;
import android.os.Bundle;
import android.view.Window;

import ear.ble.com.bleear.logo.R;

public class TestActivity extends Activity
{

    private CircularSeekBar m_circularSeekBar = null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.test_activity);

        m_circularSeekBar = findViewById(R.id.circular_seek_bar);

        // setEnable(true) is the only setup applied to the bar.
        m_circularSeekBar.setEnable(true);
    }
}
