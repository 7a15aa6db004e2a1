/*
 * Runs the main control screen for a left and a right BLE device, reached through the
 * application's m_blueService. onCreate loads remembered left and right MAC lists into the
 * application's maps and wires the side buttons, the circular seek bar, the up and down step
 * buttons and the model button; the bar, step and model controls write through the service to the
 * side(s) chosen in m_writeModel. checkStatus copies the service's current left and right BleData
 * into fields, and the step buttons read each side's stored value and control method from those
 * snapshots. A broadcast receiver, registered in onResume and removed in onPause, refreshes that
 * state when the service reports a disconnect, ready characteristics or a status change, and an LE
 * scan reconnects remembered addresses while fewer than two devices are connected. In BOTH mode
 * the step buttons write the left side at once and the right side one DELAY_TIME later, gated by
 * m_sendFinish.
 */
package android.ear.ble.com.bleearandroid;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.ear.ble.bleandroidframework.BleData;
import android.ear.ble.bleandroidframework.BtLog;
import android.ear.ble.com.dialog.ConnectDialog;
import android.ear.ble.com.until.BlueDatabase;
import android.ear.ble.com.until.Untils;
import android.ear.ble.com.view.CircularSeekBar;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bugtags.library.Bugtags;

import ear.ble.com.bleear.logo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds no connection of its own: volume and model writes go through MyApplication.m_blueService
 * and are skipped while it is null.
 */
public class HomeActivity extends Activity{
    private TextView m_titleView=null;
    private Button m_searchButton=null;
    private Button m_menuButton=null;
    private Button m_leftButton=null;
    private Button m_bothButton=null;
    private Button m_rightButton=null;
    private CircularSeekBar m_circularSeekBar=null;
    private TextView m_seekBarValue=null;
    private TextView m_seekBarTitle=null;
    private Button m_downButton=null;
    private Button m_exchangeButton=null;
    private Button m_upButton=null;
    /**
     * Last progress taken from the seek bar or computed by a step button; the delayed right-side
     * step of BOTH mode reuses it as scratch space.
     */
    private int m_currentValue=0;
    /**
     * Slider position where the current touch started, used to pick the direction flag for
     * writeVolume.
     */
    private int m_lastValue=0;
    /**
     * Amount one press of the up or down button adds or subtracts.
     */
    private int m_offset=1;
    /**
     * Top of the seek bar range and the clamp for the up button; percentages are taken against it,
     * so 15 shows as 100%.
     */
    private int m_maxValue=15;
    private MyApplication m_myApplication=null;
    private boolean m_serviceStart=false;
    /**
     * Model reported by the device in checkStatus, or the last one picked with the exchange
     * button, which advances from it.
     */
    private Untils.MODEL m_model= Untils.MODEL.MODEL1;
    /**
     * Which side(s) the writes go to; the side buttons set it and checkStatus resets it from which
     * devices are connected.
     */
    private Untils.WRITE_MODEL m_writeModel= Untils.WRITE_MODEL.BOTH;
    /**
     * False until the first onResume, which opens the search screen instead of reading device
     * status.
     */
    private boolean m_isFirstStart=false;
    /**
     * Snapshots fetched by checkStatus; null means that side is not connected. Their stored
     * control value is the base each step button works from.
     */
    private BleData m_leftBleData=null;
    private BleData m_rightBleData=null;
    private Button m_logButton=null;
    private BluetoothManager mBluetoothManager;
    private ConnectDialog m_connectDialog=null;
    /**
     * Pending connection-timeout toast; cancelled when characteristics arrive, when a new connect
     * starts and in onDestroy.
     */
    private Timer m_connectTimer=null;
    /**
     * True while an LE scan started by scanLeDevice is running.
     */
    private boolean mScanning=false;
    private BluetoothAdapter mBtAdapter=null;
    /**
     * Addresses of the connected devices as last seen by checkStatus, kept so the scan callback
     * can reconnect them.
     */
    private String m_leftAddress="";
    private String m_rightAddress="";
    /**
     * Pending right-side write of a BOTH step.
     */
    private Timer m_sendTimer=null;
    /**
     * False while a BOTH step waits for its right-side write; further BOTH presses are ignored
     * until the timer or onPause sets it back.
     */
    private boolean m_sendFinish=true;
    /**
     * Delay in milliseconds between the left and right writes of a BOTH step.
     */
    private int DELAY_TIME=1000;
    /**
     * Sequence number passed with both writes of a BOTH step; it grows by one after each
     * right-side step.
     */
    private int m_count=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView because the platform accepts window features only before
        // content is added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.home_activity);

        // The adapter is kept for turning Bluetooth on in onResume and for starting and stopping
        // LE scans.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = mBluetoothManager.getAdapter();

        m_myApplication=(MyApplication)getApplicationContext();
        m_titleView=(TextView)findViewById(R.id.model_title);

        m_searchButton=(Button)findViewById(R.id.search_button);
        m_menuButton=(Button)findViewById(R.id.menu_button);

        // Cleared first so a recreated activity does not keep addresses that are no longer in the
        // database.
        m_myApplication.m_leftMacMap.clear();
        m_myApplication.m_rightMacMap.clear();
        BlueDatabase blueDatabase=BlueDatabase.getInstance(getApplicationContext());

        // Record type 0 fills the left map and type 1 the right map; each MAC is both key and
        // value, and the containsKey test keeps one entry per address when a list repeats one.
        List<String> list= blueDatabase.getRecordData(0);
        if(list!=null && list.size()>0){
            for(int i=0;i<list.size();i++){
                String mac=list.get(i);
                if(!m_myApplication.m_leftMacMap.containsKey(mac)){
                    m_myApplication.m_leftMacMap.put(mac,mac);
                }
            }
        }
        if(list!=null){
            list.clear();
        }

        list= blueDatabase.getRecordData(1);
        if(list!=null && list.size()>0){
            for(int i=0;i<list.size();i++){
                String mac=list.get(i);
                if(!m_myApplication.m_rightMacMap.containsKey(mac)){
                    m_myApplication.m_rightMacMap.put(mac,mac);
                }
            }
        }

        m_menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.setClass(getApplicationContext(),MenuActivity.class);
                startActivity(intent);
            }
        });

        m_searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.setClass(getApplicationContext(),SearchActivity.class);
                startActivity(intent);
            }
        });

        m_leftButton=(Button)findViewById(R.id.left_button);
        m_bothButton=(Button)findViewById(R.id.both_button);
        m_rightButton=(Button)findViewById(R.id.right_button);

        // Each side button marks itself pressed, restores the other two backgrounds and calls
        // updateUi so the bar shows that side's stored value. m_seekBarTitle is looked up further
        // down, which works because these listeners run only on a click, after onCreate has
        // finished.
        m_leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_leftButton.setBackgroundResource(R.drawable.button_left_press);
                m_bothButton.setBackgroundResource(R.drawable.both_button);
                m_rightButton.setBackgroundResource(R.drawable.right_button);
                m_seekBarTitle.setText(R.string.left);
                m_writeModel= Untils.WRITE_MODEL.LEFT;
                updateUi(m_writeModel);
            }
        });

        m_bothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_leftButton.setBackgroundResource(R.drawable.left_button);
                m_bothButton.setBackgroundResource(R.drawable.button_both_press);
                m_rightButton.setBackgroundResource(R.drawable.right_button);
                m_seekBarTitle.setText(R.string.both);
                m_writeModel= Untils.WRITE_MODEL.BOTH;
                updateUi(m_writeModel);
            }
        });

        m_rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_leftButton.setBackgroundResource(R.drawable.left_button);
                m_bothButton.setBackgroundResource(R.drawable.both_button);
                m_rightButton.setBackgroundResource(R.drawable.button_right_press);
                m_seekBarTitle.setText(R.string.right);
                m_writeModel= Untils.WRITE_MODEL.RIGHT;
                updateUi(m_writeModel);
            }
        });

        // setMax is applied before any progress is shown, so the bar's range matches m_maxValue
        // for the percent text.
        m_circularSeekBar=(CircularSeekBar)findViewById(R.id.circular_sekbar);
        m_circularSeekBar.setMax(m_maxValue);
        m_seekBarValue=(TextView)findViewById(R.id.seekbar_value);
        m_seekBarTitle=(TextView)findViewById(R.id.seekbar_title);
        m_circularSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                // The bar's own progress is logged, while the percent text and m_currentValue use
                // the progress argument.
                int val=m_circularSeekBar.getProgress();
                BtLog.LogOut("progress = "+val);
                // Progress is scaled to a whole percent and truncated, for example 7 of 15 gives
                // 46.67, shown as 46%.
                int percent= (int) (((float)progress/m_maxValue)*100);
                String value=percent+"%";
                m_seekBarValue.setText(value);
                m_currentValue=progress;
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {

                // The direction flag passed to writeVolume comes from comparing with the position
                // the touch started from. Higher sends true; equal or lower sends false.
                int currentValue=seekBar.getProgress();
                // Both branches send one writeVolume to the selected side(s), BOTH included, with
                // no delay between sides, and copy the new position into the BleData of each
                // selected side whose control method is 1, so the next step press starts from the
                // dragged value. In this branch the copy happens only when the service exists.
                if(currentValue>m_lastValue){
                    if(m_myApplication.m_blueService!=null){
                        m_myApplication.m_blueService.writeVolume(m_writeModel,currentValue,true);
                        if(m_writeModel== Untils.WRITE_MODEL.LEFT){
                            if(m_leftBleData!=null){
                                if(m_leftBleData.getControlMethond()==1){
                                    m_leftBleData.setControlMethondValue(currentValue);
                                }
                            }
                        }else if(m_writeModel== Untils.WRITE_MODEL.RIGHT){
                            if(m_rightBleData!=null){
                                if(m_rightBleData.getControlMethond()==1){
                                    m_rightBleData.setControlMethondValue(currentValue);
                                }
                            }
                        }else if(m_writeModel== Untils.WRITE_MODEL.BOTH){
                            if(m_leftBleData!=null){
                                if(m_leftBleData.getControlMethond()==1){
                                    m_leftBleData.setControlMethondValue(currentValue);
                                }
                            }
                            if(m_rightBleData!=null){
                                if(m_rightBleData.getControlMethond()==1){
                                    m_rightBleData.setControlMethondValue(currentValue);
                                }
                            }
                        }
                    }
                }else if(currentValue<=m_lastValue){
                    if(m_myApplication.m_blueService!=null){
                        m_myApplication.m_blueService.writeVolume(m_writeModel,currentValue,false);
                    }
                    if(m_writeModel== Untils.WRITE_MODEL.LEFT){
                        if(m_leftBleData!=null){
                            if(m_leftBleData.getControlMethond()==1){
                                m_leftBleData.setControlMethondValue(currentValue);
                            }
                        }
                    }else if(m_writeModel== Untils.WRITE_MODEL.RIGHT){
                        if(m_rightBleData!=null){
                            if(m_rightBleData.getControlMethond()==1){
                                m_rightBleData.setControlMethondValue(currentValue);
                            }
                        }
                    }else if(m_writeModel== Untils.WRITE_MODEL.BOTH){
                        if(m_leftBleData!=null){
                            if(m_leftBleData.getControlMethond()==1){
                                m_leftBleData.setControlMethondValue(currentValue);
                            }
                        }
                        if(m_rightBleData!=null){
                            if(m_rightBleData.getControlMethond()==1){
                                m_rightBleData.setControlMethondValue(currentValue);
                            }
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
                // The buttons and the earpieces' reports move the bar too
                m_lastValue=seekBar.getProgress();
            }
        });

        m_downButton=(Button)findViewById(R.id.down_button);
        m_exchangeButton=(Button)findViewById(R.id.exchange_button);
        m_upButton=(Button)findViewById(R.id.up_button);
        m_downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A step needs at least one connected side; with neither, the press does nothing.
                if(m_leftBleData!=null || m_rightBleData!=null){
                    // Single-side steps start from the stored device value, not from the bar, e.g.
                    // a stored 3 becomes 2, and 0 stays 0 after clamping. The bar and the stored
                    // value move only when the control method is 1, but the write is sent either
                    // way.
                    if(m_leftBleData!=null && m_writeModel== Untils.WRITE_MODEL.LEFT){
                        m_currentValue=m_leftBleData.getControlMethondValue();
                        m_currentValue=m_currentValue-m_offset;
                        if(m_currentValue<=0){
                            m_currentValue=0;
                        }
                        if(m_leftBleData.getControlMethond()==1){
                            m_circularSeekBar.setProgress(m_currentValue);
                        }
                        if(m_leftBleData!=null){
                            if(m_leftBleData.getControlMethond()==1){
                                m_leftBleData.setControlMethondValue(m_currentValue);
                            }
                        }
                        if(m_myApplication.m_blueService!=null){
                            m_myApplication.m_blueService.writeVolume(m_writeModel,m_currentValue,false);
                        }
                    }else if(m_rightBleData!=null && m_writeModel== Untils.WRITE_MODEL.RIGHT){
                        m_currentValue=m_rightBleData.getControlMethondValue();
                        m_currentValue=m_currentValue-m_offset;
                        if(m_currentValue<=0){
                            m_currentValue=0;
                        }
                        if(m_rightBleData.getControlMethond()==1){
                            m_circularSeekBar.setProgress(m_currentValue);
                        }
                        if(m_rightBleData!=null){
                            if(m_rightBleData.getControlMethond()==1){
                                m_rightBleData.setControlMethondValue(m_currentValue);
                            }
                        }
                        if(m_myApplication.m_blueService!=null){
                            m_myApplication.m_blueService.writeVolume(m_writeModel,m_currentValue,false);
                        }
                    }else if(m_writeModel== Untils.WRITE_MODEL.BOTH){
                        if(m_sendFinish){
                            // Write the left side now and the right side after DELAY_TIME
                            m_sendFinish=false;
                            // Stepping starts from the left snapshot, e.g. a stored 5 becomes 4
                            // and is written to the left side at once with the current m_count.
                            m_currentValue=m_leftBleData.getControlMethondValue();
                            m_currentValue=m_currentValue-m_offset;
                            if(m_currentValue<=0){
                                m_currentValue=0;
                            }

                            if(m_leftBleData!=null){
                                if(m_leftBleData.getControlMethond()==1){
                                    m_leftBleData.setControlMethondValue(m_currentValue);
                                }
                            }
                            if(m_myApplication.m_blueService!=null){
                                m_myApplication.m_blueService.writeVolume(Untils.WRITE_MODEL.LEFT,m_currentValue,false,m_count);
                            }
                            // Cancels any earlier timer before scheduling, so only one right-side
                            // write is queued.
                            stopTimer();
                            m_sendTimer=new Timer();
                            m_sendTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The timer runs on its own thread; the work is posted to the
                                    // UI thread because it touches views and the same fields the
                                    // click handlers use.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Cleared first so the next BOTH press is accepted
                                            // even when the right side has gone away and this
                                            // method returns early.
                                            m_sendFinish=true;
                                            // The right side may have disconnected during the delay
                                            if(m_rightBleData==null){
                                                return;
                                            }
                                            // The right side steps from its own stored value, so
                                            // the sides keep their own levels, e.g. left 4 and
                                            // right 7 become 3 and 6.
                                            m_currentValue=m_rightBleData.getControlMethondValue();
                                            m_currentValue=m_currentValue-m_offset;
                                            if(m_currentValue<=0){
                                                m_currentValue=0;
                                            }
                                            if(m_rightBleData!=null){
                                                if(m_rightBleData.getControlMethond()==1){
                                                    m_rightBleData.setControlMethondValue(m_currentValue);
                                                }
                                            }
                                            // The bar shows the louder side, e.g. left stepped
                                            // down to 4 and right from 6 to 5 shows 5; a tie keeps
                                            // the left value. The bar moves only when both sides
                                            // use control method 1.
                                            if(m_leftBleData!=null && m_leftBleData.getControlMethondValue()>=m_currentValue){
                                                m_currentValue=m_leftBleData.getControlMethondValue();
                                            }
                                            if(m_rightBleData.getControlMethond()==1 && m_leftBleData!=null && m_leftBleData.getControlMethond()==1){
                                                m_circularSeekBar.setProgress(m_currentValue);
                                            }

                                            // The right write sends the right snapshot's stored
                                            // value with the same m_count as the left write;
                                            // m_count then grows so the next BOTH step carries the
                                            // next number.
                                            if(m_myApplication.m_blueService!=null){
                                                m_myApplication.m_blueService.writeVolume(Untils.WRITE_MODEL.RIGHT,m_rightBleData.getControlMethondValue(),false,m_count);
                                            }
                                            m_count++;
                                        }
                                    });
                                }
                            }, DELAY_TIME);
                        }
                    }
                }
            }
        });
        m_exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Model titles can be saved under keys p1 to p4 in the userdata preferences; the
                // string resources are the defaults when no name is saved.
                SharedPreferences settings = getApplicationContext().getSharedPreferences("userdata",
                        Context.MODE_PRIVATE);
                String title="";
                int flag=-1;
                // Models cycle 1, 2, 3, 4 and back to 1, and flag is the number of the model being
                // switched to, e.g. from MODEL4 the flag is 1. It selects the bytes
                // Untils.getModelData builds.
                if(m_model== Untils.MODEL.MODEL1){
                    flag=2;
                    String p2=getResources().getString(R.string.rename_model_p2);
                    title=settings.getString("p2",p2);
                    m_model= Untils.MODEL.MODEL2;
                }else if(m_model== Untils.MODEL.MODEL2){
                    flag=3;
                    String p3=getResources().getString(R.string.rename_model_p3);
                    title=settings.getString("p3",p3);
                    m_model= Untils.MODEL.MODEL3;
                }else if(m_model== Untils.MODEL.MODEL3){
                    flag=4;
                    String p4=getResources().getString(R.string.rename_model_p4);
                    title=settings.getString("p4",p4);
                    m_model= Untils.MODEL.MODEL4;
                }else if(m_model== Untils.MODEL.MODEL4){
                    flag=1;
                    String p1=getResources().getString(R.string.rename_model_p1);
                    title=settings.getString("p1",p1);
                    m_model= Untils.MODEL.MODEL1;
                }
                m_titleView.setText(title);
                // The model command goes to the side(s) in m_writeModel without waiting for a
                // write response.
                byte data[]= Untils.getModelData(flag);
                if(m_myApplication.m_blueService!=null){
                    m_myApplication.m_blueService.writeDataWithNoResponse(data, m_writeModel);
                }
            }
        });
        // The first title is model 1's default name from resources, matching the MODEL1 start
        // value of m_model.
        m_titleView.setText(R.string.rename_model_p1);

        // Mirror of the down button: the step adds m_offset, clamps at m_maxValue and sends true
        // as the direction flag, e.g. a stored 14 or 15 both become 15.
        m_upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(m_leftBleData!=null || m_rightBleData!=null){
                    if(m_leftBleData!=null && m_writeModel== Untils.WRITE_MODEL.LEFT){
                        m_currentValue=m_leftBleData.getControlMethondValue();
                        m_currentValue=m_currentValue+m_offset;
                        // Clamping keeps the stored value inside the bar's 0 to 15 range.
                        if(m_currentValue>=m_maxValue){
                            m_currentValue=m_maxValue;
                        }
                        if(m_leftBleData.getControlMethond()==1){
                            m_circularSeekBar.setProgress(m_currentValue);
                        }
                        if(m_leftBleData!=null){
                            if(m_leftBleData.getControlMethond()==1){
                                m_leftBleData.setControlMethondValue(m_currentValue);
                            }
                        }

                        if(m_myApplication.m_blueService!=null){
                            m_myApplication.m_blueService.writeVolume(m_writeModel,m_currentValue,true);
                        }
                    }else if(m_rightBleData!=null && m_writeModel== Untils.WRITE_MODEL.RIGHT){
                        m_currentValue=m_rightBleData.getControlMethondValue();
                        m_currentValue=m_currentValue+m_offset;
                        if(m_currentValue>=m_maxValue){
                            m_currentValue=m_maxValue;
                        }

                        if(m_rightBleData.getControlMethond()==1){
                            m_circularSeekBar.setProgress(m_currentValue);
                        }
                        if(m_rightBleData!=null){
                            if(m_rightBleData.getControlMethond()==1){
                                m_rightBleData.setControlMethondValue(m_currentValue);
                            }
                        }
                        if(m_myApplication.m_blueService!=null){
                            m_myApplication.m_blueService.writeVolume(m_writeModel,m_currentValue,true);
                        }
                    }else if(m_writeModel== Untils.WRITE_MODEL.BOTH){
                        if(m_sendFinish){
                            // Write the left side now and the right side after DELAY_TIME
                            m_sendFinish=false;
                            m_currentValue=m_leftBleData.getControlMethondValue();
                            m_currentValue=m_currentValue+m_offset;
                            if(m_currentValue>=m_maxValue){
                                m_currentValue=m_maxValue;
                            }

                            if(m_leftBleData!=null){
                                if(m_leftBleData.getControlMethond()==1){
                                    m_leftBleData.setControlMethondValue(m_currentValue);
                                }
                            }
                            // In this direction the left write passes the value read back from the
                            // left snapshot.
                            if(m_myApplication.m_blueService!=null){
                                m_myApplication.m_blueService.writeVolume(Untils.WRITE_MODEL.LEFT,m_leftBleData.getControlMethondValue(),true,m_count);
                            }
                            stopTimer();
                            m_sendTimer=new Timer();
                            m_sendTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Freed before the null test so a missing right side
                                            // cannot leave BOTH presses blocked.
                                            m_sendFinish=true;
                                            if(m_rightBleData==null){
                                                return;
                                            }
                                            m_currentValue=m_rightBleData.getControlMethondValue();
                                            m_currentValue=m_currentValue+m_offset;
                                            if(m_currentValue>=m_maxValue){
                                                m_currentValue=m_maxValue;
                                            }

                                            if(m_rightBleData!=null){
                                                if(m_rightBleData.getControlMethond()==1){
                                                    m_rightBleData.setControlMethondValue(m_currentValue);
                                                }
                                            }
                                            // As in the down step, the bar shows the larger stored
                                            // value, e.g. left 8 and right stepped from 5 to 6
                                            // shows 8; it moves only when both sides use control
                                            // method 1.
                                            if(m_leftBleData!=null && m_leftBleData.getControlMethondValue()>=m_currentValue){
                                                m_currentValue=m_leftBleData.getControlMethondValue();
                                            }
                                            if(m_rightBleData.getControlMethond()==1 && m_leftBleData!=null && m_leftBleData.getControlMethond()==1){
                                                m_circularSeekBar.setProgress(m_currentValue);
                                            }
                                            if(m_myApplication.m_blueService!=null){
                                                m_myApplication.m_blueService.writeVolume(Untils.WRITE_MODEL.RIGHT,m_rightBleData.getControlMethondValue(),true,m_count);
                                            }
                                            m_count++;
                                        }
                                    });
                                }
                            }, DELAY_TIME);
                        }
                    }
                }
            }
        });
        // Hidden at start, and an invisible view gets no touches, so this handler runs only if the
        // button is made visible. It then hands the service's send and receive logs to Bugtags and
        // clears both strings.
        m_logButton=(Button)findViewById(R.id.log_button);
        m_logButton.setVisibility(View.INVISIBLE);
        m_logButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bugtags.setUserData("sendData",m_myApplication.m_blueService.m_sendData);
                Bugtags.setUserData("receiverData",m_myApplication.m_blueService.m_receiverData);

                m_myApplication.m_blueService.m_sendData="";
                m_myApplication.m_blueService.m_receiverData="";
            }
        });
        // Range set again before setDefaultStatus reads the progress.
        m_circularSeekBar.setMax(m_maxValue);
        setDefaultStatus();
        // Starts the bar at 0 and disabled; updateUi enables it when a side reports control method
        // 1, or when no side is connected.
        setCircularSeekBarEnable(false);
    }

    /**
     * Copies value into each connected side's snapshot whose control method is 1, the same rule
     * the handlers apply inline.
     */
    private void syncValue(int value){
        if(m_leftBleData!=null){
            if(m_leftBleData.getControlMethond()==1){
                m_leftBleData.setControlMethondValue(value);
            }
        }
        if(m_rightBleData!=null){
            if(m_rightBleData.getControlMethond()==1){
                m_rightBleData.setControlMethondValue(value);
            }
        }
    }

    /**
     * The receiver is removed here and registered again in onResume, so broadcasts sent while
     * paused are not handled.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Also cancels any pending right-side BOTH write, so the next BOTH press is taken.
        unregisterReceiver(mGattUpdateReceiver);
        stopTimer();
        m_sendFinish=true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume sends the user to the search screen and sets the flag, so later resumes
        // refresh status instead.
        if(!m_isFirstStart){
            m_isFirstStart=!m_isFirstStart;
            Intent intent=new Intent();
            intent.setClass(getApplicationContext(),SearchActivity.class);
            startActivity(intent);
        }else{
            // Snapshots are refreshed before scanning, so the scan callback has the latest left
            // and right addresses to match.
            checkStatus();
            // Turns the adapter on so the scan started below can run.
            mBtAdapter.enable();
            // With fewer than two devices connected, checkPermissions starts a scan for the
            // missing one once location permission is granted.
            if(m_myApplication.m_blueService!=null && m_myApplication.m_blueService.getBleCount()<2){
                checkPermissions();
            }
        }
        // Registered on every resume, the first one included, to pair with the unregister in
        // onPause.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(m_myApplication!=null){
            // Stops the application's service along with this screen, then drops the dialog, the
            // connect timer and any running scan.
            m_myApplication.stopService();
        }
        if(m_connectDialog!=null){
            m_connectDialog.dismiss();
            m_connectDialog=null;
        }
        // Cancelled here so the timeout toast cannot fire after the screen is gone.
        stopConnectTimer();
        scanLeDevice(false);
    }

    /**
     * Gives BOTH the pressed look and shows the bar's current progress as a percent; m_writeModel
     * is not changed, since it already starts as BOTH.
     */
    private void setDefaultStatus(){
        m_bothButton.setBackgroundResource(R.drawable.button_both_press);
        // Same percent rule as the seek listener, e.g. progress 15 shows 100%.
        int percent= (int) (((float)m_circularSeekBar.getProgress()/m_maxValue)*100);
        String value=percent+"%";
        m_seekBarValue.setText(value);
        m_seekBarTitle.setText(R.string.both);
        m_currentValue=m_circularSeekBar.getProgress();
    }

    /**
     * With no service, the earlier snapshots are kept. When both sides are connected the right
     * side's model wins because it is read last.
     */
    private void checkStatus(){
        if(m_myApplication.m_blueService!=null){
            // true asks the service for the left snapshot and false for the right.
            m_leftBleData=m_myApplication.m_blueService.getBleData(true);
            m_rightBleData=m_myApplication.m_blueService.getBleData(false);
        }
        if(m_leftBleData!=null){
            // The address comes from the GATT's device and is kept for reconnecting through the
            // scan.
            m_leftAddress=m_leftBleData.getBluetoothGatt().getDevice().getAddress();
            m_model=m_leftBleData.getCurrentModel();
            m_writeModel= Untils.WRITE_MODEL.LEFT;
        }
        if(m_rightBleData!=null){
            m_rightAddress=m_rightBleData.getBluetoothGatt().getDevice().getAddress();
            m_model=m_rightBleData.getCurrentModel();
            m_writeModel= Untils.WRITE_MODEL.RIGHT;
        }
        // Preliminary choice used by updateUi; the branch below sets m_writeModel again from the
        // same test, along with the buttons.
        if(m_rightBleData!=null && m_leftBleData!=null){
            m_writeModel= Untils.WRITE_MODEL.BOTH;
        }
        // updateUi runs before the backgrounds are reset; the branch below then picks the pressed
        // background, enabled buttons and title, e.g. only the right side connected leaves just
        // the right button enabled.
        updateUi(m_writeModel);
        m_bothButton.setBackgroundResource(R.drawable.both_button);
        m_leftButton.setBackgroundResource(R.drawable.left_button);
        m_rightButton.setBackgroundResource(R.drawable.right_button);
        // No device: all three side buttons are disabled.
        if(m_leftBleData==null && m_rightBleData==null){
            m_rightButton.setEnabled(false);
            m_leftButton.setEnabled(false);
            m_bothButton.setEnabled(false);
        }else if(m_leftBleData==null && m_rightBleData!=null){
            m_writeModel= Untils.WRITE_MODEL.RIGHT;
            m_leftButton.setEnabled(false);
            m_bothButton.setEnabled(false);
            m_rightButton.setEnabled(true);
            m_rightButton.setBackgroundResource(R.drawable.button_right_press);
            m_seekBarTitle.setText(R.string.right);
        }else if(m_rightBleData==null && m_leftBleData!=null){
            m_writeModel= Untils.WRITE_MODEL.LEFT;
            m_leftButton.setEnabled(true);
            m_bothButton.setEnabled(false);
            m_rightButton.setEnabled(false);
            m_leftButton.setBackgroundResource(R.drawable.button_left_press);
            m_seekBarTitle.setText(R.string.left);
        }else{
            m_writeModel= Untils.WRITE_MODEL.BOTH;
            m_leftButton.setEnabled(true);
            m_bothButton.setEnabled(true);
            m_rightButton.setEnabled(true);
            m_bothButton.setBackgroundResource(R.drawable.button_both_press);
            m_seekBarTitle.setText(R.string.both);
        }
    }

    /**
     * Disabling also moves the bar to 0, so a disabled bar shows 0 until something sets it again.
     */
    private void setCircularSeekBarEnable(boolean enable){
        if(!enable){
            m_circularSeekBar.setProgress(0);
        }
        m_circularSeekBar.setEnable(enable);
    }

    /**
     * For BOTH with both sides connected, the bar follows the side with the larger stored value,
     * left on a tie, e.g. left 9 and right 12 shows right. BOTH with a side missing changes
     * nothing in the first part.
     */
    private void updateUi(Untils.WRITE_MODEL writeModel){
        int progress=0;
        int percent=0;
        if(writeModel== Untils.WRITE_MODEL.LEFT){
            updateLeftStatus();
        }else if(writeModel== Untils.WRITE_MODEL.RIGHT){
            updateRightStatus();
        }else if(writeModel== Untils.WRITE_MODEL.BOTH && m_leftBleData!=null && m_rightBleData!=null){
            if(m_leftBleData.getControlMethondValue()>=m_rightBleData.getControlMethondValue()){
                updateLeftStatus();
            }else{
                updateRightStatus();
            }
        }
        // With no device connected the bar is filled to m_maxValue, shown as 100%, and enabled.
        if(m_leftBleData==null && m_rightBleData==null){
            progress=m_maxValue;
            m_circularSeekBar.setProgress(progress);
            percent= (int) (((float)progress/m_maxValue)*100);
            String value=percent+"%";
            m_seekBarValue.setText(value);
            m_currentValue=m_circularSeekBar.getProgress();
            m_circularSeekBar.setEnable(true);
        }
    }

    /**
     * Control method 0 disables the bar at 0% in the circle color; method 1 enables it at the
     * stored value in the progress color; any other method leaves the bar as it was.
     */
    private void updateLeftStatus(){
        if(m_leftBleData!=null){
            if(m_leftBleData.getControlMethond()==0){
                setCircularSeekBarEnable(false);
                m_seekBarValue.setText("0%");
                m_seekBarValue.setTextColor(getResources().getColor(R.color.circle_color));
                m_seekBarTitle.setTextColor(getResources().getColor(R.color.circle_color));
            }else if(m_leftBleData.getControlMethond()==1){
                setCircularSeekBarEnable(true);
                m_circularSeekBar.setProgress(m_leftBleData.getControlMethondValue());
                setProgress();
                m_seekBarValue.setTextColor(getResources().getColor(R.color.circle_progress_color));
                m_seekBarTitle.setTextColor(getResources().getColor(R.color.circle_progress_color));
            }
        }
    }

    /**
     * Same rules as updateLeftStatus, applied to the right snapshot.
     */
    private void updateRightStatus(){
        if(m_rightBleData!=null){
            if(m_rightBleData.getControlMethond()==0){
                setCircularSeekBarEnable(false);
                m_seekBarValue.setText("0%");
                m_seekBarValue.setTextColor(getResources().getColor(R.color.circle_color));
                m_seekBarTitle.setTextColor(getResources().getColor(R.color.circle_color));
            }else if(m_rightBleData.getControlMethond()==1){
                setCircularSeekBarEnable(true);
                m_circularSeekBar.setProgress(m_rightBleData.getControlMethondValue());
                setProgress();
                m_seekBarValue.setTextColor(getResources().getColor(R.color.circle_progress_color));
                m_seekBarTitle.setTextColor(getResources().getColor(R.color.circle_progress_color));
            }
        }
    }

    /**
     * Reads the bar back and formats it like the seek listener, so the text and m_currentValue
     * match what the bar holds.
     */
    private void setProgress(){
        int progress=m_circularSeekBar.getProgress();
        int percent= (int) (((float)progress/m_maxValue)*100);
        String value=percent+"%";
        m_seekBarValue.setText(value);
        m_currentValue=m_circularSeekBar.getProgress();
    }

    /**
     * mGattUpdateReceiver compares against these same strings, so an action renamed here must be
     * renamed there too.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter fi = new IntentFilter();
        fi.addAction("android.ble.com.bleandroidframework.ACTION_GATT_SERVICES_DISCOVERED");
        fi.addAction("android.ble.com.bleandroidframework.ACTION_DATA_NOTIFY");
        fi.addAction("android.ble.com.bleandroidframework.ACTION_DATA_WRITE");
        fi.addAction("android.ble.com.bleandroidframework.ACTION_DATA_READ");
        fi.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        fi.addAction("android.ble.com.bleandroidframework.ACTION_GATT_CONNECTED");
        fi.addAction("android.ble.com.bleandroidframework.ACTION_GATT_DISCONNECTED");
        fi.addAction("android.ble.com.bleandroidframework.ACTION_GET_CHARTACTERISTIC");
        fi.addAction("android.ble.com.bleandroidframework.ACTION_STATUS_CHANGED");
        return fi;
    }

    /**
     * Stops scanning before connecting, replaces any open connect dialog and restarts the ten
     * second timer; the timer's task only shows a timeout toast, and ACTION_GET_CHARTACTERISTIC
     * cancels it.
     */
    private void connectDevice(String address){
        scanLeDevice(false);
        m_myApplication.m_blueService.connect(address);
        if(m_connectDialog!=null){
            m_connectDialog.dismiss();
            m_connectDialog=null;
        }
        // A fresh dialog per attempt, so one is open at a time.
        m_connectDialog=new ConnectDialog(this,R.style.CustomDialog);
        m_connectDialog.show();
        stopConnectTimer();
        m_connectTimer=new Timer();
        // Ten seconds, written as 1000 * 10 milliseconds.
        m_connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),R.string.connect_timeout,Toast.LENGTH_LONG).show();
                    }
                });
            }
        },1000 * 10);
    }

    /**
     * Cancelling and clearing the field lets this be called any number of times, with or without a
     * timer.
     */
    private void stopConnectTimer(){
        if(m_connectTimer!=null){
            m_connectTimer.cancel();
            m_connectTimer=null;
        }
    }

    /**
     * Enabling while a scan is already running does nothing and returns true; otherwise it
     * returns whether the scan started. Disabling always clears the flag and stops the callback.
     */
    private boolean scanLeDevice(final boolean enable) {
        if(enable){
            if(mScanning) {
                return mScanning;
            }
            // startLeScan returns false when the scan cannot start, leaving mScanning false so the
            // next call tries again.
            mScanning = mBtAdapter.startLeScan(mLeScanCallback);
        }else{
            mScanning=false;
            mBtAdapter.stopLeScan(mLeScanCallback);
        }
        return mScanning;
    }

    /**
     * Same pattern for the BOTH send timer; cancelling drops a right-side write that has not yet
     * run.
     */
    private void stopTimer(){
        if(m_sendTimer!=null){
            m_sendTimer.cancel();
            m_sendTimer=null;
        }
    }

    /**
     * A receiver registered this way runs on the main thread, so it can call checkStatus directly.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final int status = intent.getIntExtra("android.ble.com.bleandroidframework.EXTRA_STATUS",
                    BluetoothGatt.GATT_SUCCESS);
            // Only disconnect, ready characteristics and status changes act; the other registered
            // actions fall through with no effect.
            if ("android.ble.com.bleandroidframework.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

            }else if ("android.ble.com.bleandroidframework.ACTION_DATA_NOTIFY".equals(action)) {

            }else if ("android.ble.com.bleandroidframework.ACTION_DATA_WRITE".equals(action)) {

            }else if ("android.ble.com.bleandroidframework.ACTION_DATA_READ".equals(action)) {

            }else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){

            }else if ("android.ble.com.bleandroidframework.ACTION_GATT_CONNECTED".equals(action)) {

            }else if ("android.ble.com.bleandroidframework.ACTION_GATT_DISCONNECTED".equals(action)) {
                // A disconnect restarts the scan, when permitted, for the lost device, then
                // refreshes the snapshots so buttons and bar reflect the remaining side.
                final String address=intent.getStringExtra("android.ble.com.bleandroidframework.EXTRA_ADDRESS");
                checkPermissions();
                checkStatus();
            } else if ("android.ble.com.bleandroidframework.ACTION_GET_CHARTACTERISTIC".equals(action)) {
                // Ready characteristics mean the connection is usable, so the connect dialog and
                // the timeout go away.
                if(m_connectDialog!=null){
                    m_connectDialog.dismiss();
                    m_connectDialog=null;
                }
                // Address of the device just made ready, used to send the status request to that
                // device only.
                final String address=intent.getStringExtra("android.ble.com.bleandroidframework.EXTRA_ADDRESS");
                stopConnectTimer();
                // Ask the connected device for its current status, a second later, off the UI thread
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        // The one second wait keeps this off the UI thread; checkStatus is posted
                        // back whether or not the sleep was interrupted, but an interrupt skips
                        // the status write.
                        try {
                            Thread.sleep(1000);

                            if(m_myApplication.m_blueService!=null){
                                // Untils.getStatusData builds the request bytes written without a
                                // response.
                                byte[] data=Untils.getStatusData();
                                m_myApplication.m_blueService.writeDataWithNoResponse(data,address);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkStatus();
                            }
                        });
                    }
                }).start();
                // If the other device is still missing, scanning resumes for it.
                if(m_myApplication.m_blueService!=null && m_myApplication.m_blueService.getBleCount()<2){
                    checkPermissions();
                }
            }else if (intent.getAction().equals("android.ble.com.bleandroidframework.ACTION_STATUS_CHANGED")) {
                checkStatus();
            }
        }
    };

    /**
     * Scan results can arrive off the UI thread, so matching and connecting are posted to it.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =new BluetoothAdapter.LeScanCallback(){

        @Override
        public void onLeScan(BluetoothDevice device, final int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BtLog.LogOut(device.getName()+" rssi = "+rssi+"  address = "+device.getAddress());
                    // Only devices whose address matches the left or right address kept by
                    // checkStatus are reconnected; the service learns which side the address
                    // belongs to before connect is called.
                    if(m_leftAddress.equals(device.getAddress())){
                        m_myApplication.m_blueService.setLeftAddress(m_leftAddress);
                        connectDevice(m_leftAddress);
                    }else if(m_rightAddress.equals(device.getAddress())){
                        m_myApplication.m_blueService.setRightAddress(m_rightAddress);
                        connectDevice(m_rightAddress);
                    }
                }
            });
        }
    };

    /**
     * Only fine location is checked; when granted and the service exists a scan starts, otherwise
     * the permission is requested with request code 12.
     */
    private void checkPermissions() {
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        List<String> permissionDeniedList = new ArrayList<>();
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            // The scan starts inside the loop for each granted permission; with one permission
            // this is at most one call, and scanLeDevice ignores repeats while scanning.
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                MyApplication wxelifeApplication=(MyApplication)getApplicationContext();
                if(wxelifeApplication.m_blueService!=null){
                    scanLeDevice(true);
                }
            } else {
                permissionDeniedList.add(permission);
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            String[] deniedPermissions = permissionDeniedList.toArray(new String[permissionDeniedList.size()]);
            ActivityCompat.requestPermissions(this, deniedPermissions, 12);
        }
    }
}
