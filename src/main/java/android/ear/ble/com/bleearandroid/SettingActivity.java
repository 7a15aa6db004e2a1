/*
 * Lets the user assign the device passed in the "address" extra to the left or right ear and save
 * that choice. setLeftAddress and setRightAddress hold the pending choice in m_leftAddress and
 * m_rightAddress, setting one to the address and clearing the other, and swap the button images.
 * They refuse with a tip dialog when the service already holds a different device on that side.
 * Save writes the choice to the shared service and, for an address not yet stored, to BlueDatabase
 * and the application's MAC map, then closes the screen. The starting choice comes from the
 * device's ear position.
 */
package android.ear.ble.com.bleearandroid;

import android.app.Activity;
import android.ear.ble.bleandroidframework.BleData;
import android.ear.ble.com.dialog.BleTipDialog;
import android.ear.ble.com.until.BlueDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import ear.ble.com.bleear.logo.R;

public class SettingActivity extends Activity
{

    private Button m_backButton =  null;
    private Button m_switchButton = null;
    private Button m_leftButton = null;
    private Button m_rightButton = null;
    private Button m_saveButton = null;

    /**
     * Address of the device being configured, read from the "address" extra that SearchActivity
     * sets.
     */
    private String m_address = "";
    private MyApplication m_myApplication = null;

    /**
     * The pending choice. Save compares these against m_address to decide which side to store.
     */
    private String m_leftAddress = "";
    private String m_rightAddress = "";


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_activity);
        m_myApplication  = (MyApplication) getApplication();

        m_backButton = findViewById(R.id.back_button);
        m_backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SettingActivity.this.finish();
            }
        });
        m_switchButton = findViewById(R.id.switch_button);
        m_leftButton = findViewById(R.id.left_button);
        m_rightButton = findViewById(R.id.right_button);
        m_saveButton = findViewById(R.id.save_button);

        m_address = getIntent().getStringExtra("address");

        m_switchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
              // The switch reads the service's current left and right addresses, not the pending
              // choice; a device in neither role is left unchanged.
              if(m_myApplication.m_blueService != null)
              {

                  String address = m_myApplication.m_blueService.getLeftAddress();

                  String rAddress = m_myApplication.m_blueService.getRightAddress();

                  // Example: if the service's left address is this device, the switch tries to
                  // mark it right, and setRightAddress still shows the tip when another device
                  // holds the right slot.
                  if(address.equals(m_address))
                  {
                      //  我设置为右边耳机
                      setRightAddress(m_address);

                  }else if(rAddress.equals(m_address))
                  {
                      //   我设置为左边耳机
                      setLeftAddress(m_address);
                  }

              }
            }
        });

        m_leftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setLeftAddress(m_address);
            }
        });
        m_rightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                setRightAddress(m_address);

            }
        });
        /**
         * 初始时左右按钮均为未选中状态
         */
        m_rightButton.setBackgroundResource(R.drawable.search_button_right_press);
        m_leftButton.setBackgroundResource(R.drawable.search_button_left_press);


        m_saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no pending choice for this device, both branches are skipped and the screen
                // just closes. Example: left chosen for address A sets the service's left address
                // to A with ear position 1 and, if A is not yet in the left map, stores a database
                // record with 0 and a map entry.
                if(m_leftAddress.equals(m_address))
                {

                    if(m_myApplication.m_blueService != null)
                    {
                        m_myApplication.m_blueService.setLeftAddress(m_address);
                        m_myApplication.m_blueService.setEarPosition(m_address, 1 );
                    }
                    // The map check prevents a second database insert for an address already saved
                    // as left.
                    if(m_myApplication.m_leftMacMap.containsKey(m_address) == false)
                    {
                        BlueDatabase.getInstance(getApplicationContext() ).insertRecordData(m_address,
                                0);
                        m_myApplication.m_leftMacMap.put(m_address, m_address);
                    }



                }else if( m_rightAddress.equals(m_address) )
                {

                    if(m_myApplication.m_blueService != null)
                    {
                        m_myApplication.m_blueService.setRightAddress(m_address);
                        // The right side is stored as ear position 2 in the service and as 1 in
                        // the database record.
                        m_myApplication.m_blueService.setEarPosition(m_address, 2 );
                    }
                    if(m_myApplication.m_rightMacMap.containsKey(m_address) == false )
                    {
                        BlueDatabase.getInstance(getApplicationContext()).insertRecordData(m_address,
                                1);
                        m_myApplication.m_rightMacMap.put(m_address, m_address);
                    }

                }

                // The screen closes after every save press, whether or not anything was stored.
                SettingActivity.this.finish();
            }
        });



        // Sets the initial choice: ear position 0 selects left and 1 selects right; any other
        // position, or missing data, leaves both buttons unselected.
        BleData bleData = m_myApplication.m_blueService != null ? m_myApplication.m_blueService.getBleData(m_address) : null;
        if( bleData != null)
        {

            if(bleData.getEarPosition() == 0)
            {
                setLeftAddress(m_address);

            }else if(bleData.getEarPosition() == 1 )
            {

                setRightAddress(m_address);
            }
        }


    }


    /**
     * Accepts left when the service's left slot is empty or holds this same address; otherwise the
     * tip dialog shows and the pending choice and images stay as they were. Nothing happens when
     * the service is null.
     */
    private void setLeftAddress(String address)
    {

        if(m_myApplication.m_blueService != null)
        {
            BleData leftBleData = m_myApplication.m_blueService.getBleData(true);

            if(leftBleData != null)
            {



                // The comparison goes through the stored GATT's device, so left data reaching this
                // branch must carry a GATT.
                if(leftBleData.getBluetoothGatt().getDevice().getAddress().equals(address) )
                {
                    m_leftAddress = address;
                    m_rightAddress = "";
                    // The selected side gets the plain image and the other side the _press image.
                    m_leftButton.setBackgroundResource(R.drawable.search_button_left);
                    m_rightButton.setBackgroundResource(R.drawable.search_button_right_press);
                }else {
                    BleTipDialog bleTipDialog = new BleTipDialog(SettingActivity.this, R.style.CustomDialog);
                    bleTipDialog.show();
                    bleTipDialog.setTitle(getResources().getString(R.string.rename_device));
                }

            }else {
                m_leftAddress = address;
                m_rightAddress = "";
                m_leftButton.setBackgroundResource(R.drawable.search_button_left);
                m_rightButton.setBackgroundResource(R.drawable.search_button_right_press);
            }
        }

    }
    /**
     * Mirror of setLeftAddress for the right slot, clearing m_leftAddress when it accepts.
     */
    private void setRightAddress(String address)
    {

        if(m_myApplication.m_blueService != null)
        {
            BleData rightBleData = m_myApplication.m_blueService.getBleData( false);
            if(rightBleData != null)
            {

                if(rightBleData.getBluetoothGatt().getDevice().getAddress().equals(address) )
                {
                    m_leftAddress = "";
                    m_rightAddress = address;
                    m_rightButton.setBackgroundResource(R.drawable.search_button_right);
                    m_leftButton.setBackgroundResource(R.drawable.search_button_left_press);

                }else {


                    BleTipDialog bleTipDialog = new BleTipDialog(SettingActivity.this, R.style.CustomDialog);
                    bleTipDialog.show();
                    bleTipDialog.setTitle(getResources().getString(R.string.rename_device));


                }

            }else {
                m_leftAddress = "";
                m_rightAddress = address;
                m_rightButton.setBackgroundResource(R.drawable.search_button_right);
                m_leftButton.setBackgroundResource(R.drawable.search_button_left_press);
            }

        }

    }
}
