/*
 * Runs a screen for adjusting four per-side values (low frequency, high frequency, output and
 * compression) on a left and a right BleData. The values are fetched once in onCreate from the
 * application's m_blueService. Each of the four rows has up and down buttons that clamp the value
 * to 0..m_max, store it back in the BleData, send it with writeTrimming using the row's index 0 to
 * 3, and redraw that row's bars. The active side is held in m_writeModel. In BOTH mode the left
 * side is written at once and the right side after DELAY_TIME on a Timer, with m_sendFinish
 * blocking further BOTH clicks until the right write runs. onResume and checkStatus choose the
 * side from which BleData objects exist, show rows according to each device's current MODEL, and
 * set the selector buttons. A six-digit keypad fills dot indicators, and the sixth digit swaps the
 * keypad panel for the main layout.
 */
package android.ear.ble.com.bleearandroid;

import android.app.Activity;
import android.ear.ble.bleandroidframework.BleData;
import android.ear.ble.bleandroidframework.BtLog;
import android.ear.ble.com.until.Untils;
import android.ear.ble.com.until.Untils.MODEL;
import android.ear.ble.com.until.Untils.WRITE_MODEL;
import android.ear.ble.com.until.ViewHolder;
import android.ear.ble.com.view.ProgressView;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ear.ble.com.bleear.logo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One Activity holds all state: the views, both BleData references, the write mode and the
 * delayed-write timer. Every callback here runs on the UI thread, including the delayed right-side
 * writes, which are posted back with runOnUiThread.
 */
public class TrimmingAvtivity extends Activity{
	
	/**
	 * Content panel that holds the four trimming rows; checkPassword makes it visible when it
	 * hides the keypad panel.
	 */
	private LinearLayout m_mainLayout = null;
	/**
	 * Keypad panel; checkPassword makes it invisible once six digits have been entered.
	 */
	private RelativeLayout m_pwdLayout = null;
	
	private Button m_backButton = null;
	
	/**
	 * Side selector buttons. Clicks set m_writeModel, and checkStatus enables or disables them
	 * depending on which BleData objects are non-null.
	 */
	private Button m_leftButton = null;
	private Button m_bothButton = null;
	private Button m_rightButton = null;
	
	/**
	 * Digits typed so far on the keypad. The listener never lets it grow past six characters.
	 */
	private StringBuffer m_passwordBuffer = new StringBuffer();
	/**
	 * Six dot indicators in keypad order; dot i is visible exactly when the buffer holds more than
	 * i digits.
	 */
	private List<ImageView> m_imageViewList = new ArrayList<ImageView>();
	private Button m_key0Button = null;
	private Button m_key1Button = null;
	private Button m_key2Button = null;
	private Button m_key3Button = null;
	private Button m_key4Button = null;
	private Button m_key5Button = null;
	private Button m_key6Button = null;
	private Button m_key7Button = null;
	private Button m_key8Button = null;
	private Button m_key9Button = null;
	private Button m_keyDeleteButton = null;
	/**
	 * Looked up but given no click listener; it is only hidden together with the other keys in
	 * checkPassword.
	 */
	private Button m_keyEmptyButton = null;
	
	/**
	 * Application object that exposes m_blueService. The service may be null, so every read or
	 * write through it is guarded.
	 */
	private MyApplication m_myApplication = null;
	/**
	 * Upper clamp for all four values and the divisor for the bar fractions; for example a stored
	 * value of 3 is drawn as 3/4 = 0.75 of a bar.
	 */
	private int m_max = 4;
	
	/**
	 * Side that clicks apply to. It starts as BOTH, is changed by the three selector buttons, and
	 * is overwritten by onResume and, when only one side exists, by checkStatus.
	 */
	private Untils.WRITE_MODEL m_writeModel = Untils.WRITE_MODEL.BOTH;
	/**
	 * One holder per row. Row one carries low frequency (index 0), row two high frequency (1), row
	 * three output (2) and row four compression (3), matching the writeTrimming calls in each
	 * listener.
	 */
	private ViewHolder m_viewHolderOne = null;
	private ViewHolder m_viewHolderTwo = null;
	private ViewHolder m_viewHolderThree = null;
	private ViewHolder m_viewHolderFour = null;
	/**
	 * Per-side data from the service: true selects left and false selects right. Either may be
	 * null, which disables the matching modes and leaves that side's bars at zero.
	 */
	private BleData m_leftBleData = null;
	private BleData m_rightBleData = null;
	
	/**
	 * Timer for the pending right-side write in BOTH mode. It is cancelled and recreated before
	 * each schedule, so at most one such write is pending.
	 */
	private Timer m_timer = null;
	/**
	 * Gate for BOTH mode. It is set to false when the left half is sent and set back to true by
	 * the delayed right half or by onPause; while it is false, BOTH clicks are dropped.
	 */
	private boolean m_sendFinish = true;
	// delay in ms before the right ear is written in BOTH mode
	private int DELAY_TIME = 1000;
	
	/**
	 * Builds the screen, wires every listener, fetches both BleData objects and zeroes the bars.
	 * onResume then runs checkStatus to set the real mode, visibility and values.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.trimming_avtivity);
		// Cast to MyApplication; it throws ClassCastException if the application context is any
		// other class.
		m_myApplication =(MyApplication)getApplicationContext();
		m_backButton = (Button)findViewById(R.id.back_button);
		m_backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		m_leftButton = (Button)findViewById(R.id.left_button);
		m_bothButton = (Button)findViewById(R.id.both_button);
		m_rightButton = (Button)findViewById(R.id.right_button);
		// Each selector highlights itself, sets the mode and calls updateUi. checkStatus then
		// resets all three backgrounds and re-highlights by mode, so the final look comes from
		// there.
		m_leftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_leftButton.setBackgroundResource(R.drawable.button_left_press);
				m_bothButton.setBackgroundResource(R.drawable.both_button);
				m_rightButton.setBackgroundResource(R.drawable.right_button);
				m_writeModel = Untils.WRITE_MODEL.LEFT;
				updateUi();
			}
		});
		m_bothButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_leftButton.setBackgroundResource(R.drawable.left_button);
				m_bothButton.setBackgroundResource(R.drawable.button_both_press);
				m_rightButton.setBackgroundResource(R.drawable.right_button);
				m_writeModel = Untils.WRITE_MODEL.BOTH;
				updateUi();
			}
		});
		m_rightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_leftButton.setBackgroundResource(R.drawable.left_button);
				m_bothButton.setBackgroundResource(R.drawable.both_button);
				m_rightButton.setBackgroundResource(R.drawable.button_right_press);
				m_writeModel = Untils.WRITE_MODEL.RIGHT;
				updateUi();
			}
		});
		// Highlights BOTH to match the field's default before onResume runs checkStatus.
		m_bothButton.setBackgroundResource(R.drawable.button_both_press);
		
		// The row holders must exist before the setProgress calls below and before onResume
		// reaches checkStatus, which dereferences all four without null checks.
		initLayoutOne();
		initLayoutTwo();
		initLayoutThree();
		initLayoutFour();
		initPwdLayout();
		// Looked up here, so they are ready by the time checkPassword can run after six key
		// presses.
		m_mainLayout = (LinearLayout)findViewById(R.id.main_layout);
		m_pwdLayout = (RelativeLayout)findViewById(R.id.pwd_layout);
		
		// BleData is fetched only once. If the service is null at this point, both fields stay
		// null for the life of the activity and checkStatus disables every selector.
		if (m_myApplication.m_blueService != null) {
			m_leftBleData = m_myApplication.m_blueService.getBleData(true);
			m_rightBleData = m_myApplication.m_blueService.getBleData(false);
		}

		// Starts every row at an empty bar; onResume fills in real values through checkStatus.
		m_viewHolderOne.setProgress(0, WRITE_MODEL.BOTH);
		m_viewHolderTwo.setProgress(0, WRITE_MODEL.BOTH);
		m_viewHolderThree.setProgress(0, WRITE_MODEL.BOTH);
		m_viewHolderFour.setProgress(0, WRITE_MODEL.BOTH);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopTimer();
		m_sendFinish = true;
	}
	
	/**
	 * Cancels the timer, which drops tasks that have not run yet, and nulls the field, so a second
	 * call does nothing.
	 */
	private void stopTimer(){
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}
	
	/**
	 * Single refresh entry point used by the selectors and onResume; it just runs checkStatus.
	 */
	private void updateUi(){
		checkStatus();
	}
	
	/**
	 * Binds row one's views and installs one listener for both of its buttons. The listener tells
	 * them apart by reference and edits the low-frequency value of the chosen side.
	 */
	private void initLayoutOne(){
		m_viewHolderOne = new ViewHolder();
		m_viewHolderOne.m_relativeLayout = (RelativeLayout)findViewById(R.id.trimming_layout_one);
		m_viewHolderOne.m_upButton = (Button)findViewById(R.id.trimming_up_one);
		m_viewHolderOne.m_downButton = (Button)findViewById(R.id.trimming_down_one);
		m_viewHolderOne.m_leftProgressView = (ProgressView)findViewById(R.id.progress_one_left);
		m_viewHolderOne.m_rightProgressView = (ProgressView)findViewById(R.id.progress_one_right);
		m_viewHolderOne.m_leftTextView = (TextView)findViewById(R.id.progress_text_one_left);
		m_viewHolderOne.m_rightTextView = (TextView)findViewById(R.id.progress_text_one_right);
		OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Down path: decrement and clamp at zero. For example 0 becomes -1 and is clamped
				// back to 0; the unchanged value is still stored and sent.
				if(v == m_viewHolderOne.m_downButton){
					if (m_writeModel == Untils.WRITE_MODEL.LEFT) {
						if (m_leftBleData != null) {
							int lowValue = m_leftBleData.getLowFrequency();
							--lowValue;
							if(lowValue<=0){
								lowValue = 0;
							}
							m_leftBleData.setLowFrequency(lowValue);
							// Redraws row one before sending, so the bar shows the new value even
							// when the service is null and nothing is written.
							setProgressOne();
							if (m_myApplication.m_blueService != null) {
								// Index 0 tells writeTrimming that the value belongs to row one.
								m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.LEFT, 0, lowValue);
							}
						}
					}else if (m_writeModel == Untils.WRITE_MODEL.RIGHT) {
						if (m_rightBleData != null) {
							int lowValue = m_rightBleData.getLowFrequency();
							--lowValue;
							if(lowValue<=0){
								lowValue = 0;
							}
							m_rightBleData.setLowFrequency(lowValue);
							setProgressOne();
							if (m_myApplication.m_blueService != null) {
								m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.RIGHT, 0, lowValue);
							}
						}
					}else if (m_writeModel == Untils.WRITE_MODEL.BOTH) {
						// Runs the BOTH branch only when no earlier BOTH write is still waiting
						// for its right half; otherwise the click is ignored entirely.
						if (m_sendFinish) {
							m_sendFinish = false;
							if (m_leftBleData != null) {
								int lowValue = m_leftBleData.getLowFrequency();
								--lowValue;
								if(lowValue<=0){
									lowValue = 0;
								}
								m_leftBleData.setLowFrequency(lowValue);
								setProgressOne();
								if (m_myApplication.m_blueService != null) {
									m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.LEFT, 0, lowValue);
								}
							}
							// Any leftover timer is cancelled before a new one is created, so two
							// right-side writes can never queue up.
							stopTimer();
							m_timer = new Timer();
							// The right side is sent DELAY_TIME ms later. TimerTask.run executes
							// on the Timer's own background thread, so the work is posted to the
							// UI thread before it touches the BleData or the views.
							m_timer.schedule(new TimerTask() {
								
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											if (m_rightBleData != null) {
												// The right value is read fresh when the task runs,
												// so it is stepped from whatever the right side
												// holds at that moment, not from the left result.
												int lowValue = m_rightBleData.getLowFrequency();
												--lowValue;
												if(lowValue<=0){
													lowValue = 0;
												}
												m_rightBleData.setLowFrequency(lowValue);
												setProgressOne();
												if (m_myApplication.m_blueService != null) {
													m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.RIGHT, 0, lowValue);
												}
												m_sendFinish = true;
											}
										}
									});
								}
							}, DELAY_TIME);
						}
					}
				}else if(v == m_viewHolderOne.m_upButton){
					// Up path: increment and clamp at m_max. For example 4 becomes 5 and is
					// clamped back to 4, and 4 is sent again.
					if (m_writeModel == Untils.WRITE_MODEL.LEFT) {
						if (m_leftBleData != null) {
							int hightValue = m_leftBleData.getLowFrequency();
							++hightValue;
							if(hightValue>=m_max){
								hightValue = m_max;
							}
							m_leftBleData.setLowFrequency(hightValue);
							setProgressOne();
							if (m_myApplication.m_blueService != null) {
								m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.LEFT, 0, hightValue);
							}
						}
					}else if (m_writeModel == Untils.WRITE_MODEL.RIGHT) {
						if (m_rightBleData != null) {
							int hightValue = m_rightBleData.getLowFrequency();
							++hightValue;
							if(hightValue>=m_max){
								hightValue = m_max;
							}
							m_rightBleData.setLowFrequency(hightValue);
							setProgressOne();
							if (m_myApplication.m_blueService != null) {
								m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.RIGHT, 0, hightValue);
							}
						}
					}else if (m_writeModel == Untils.WRITE_MODEL.BOTH) {
						if (m_sendFinish) {
							m_sendFinish = false;
							if (m_leftBleData != null) {
								int hightValue = m_leftBleData.getLowFrequency();
								++hightValue;
								if(hightValue>=m_max){
									hightValue = m_max;
								}
								m_leftBleData.setLowFrequency(hightValue);
								setProgressOne();
								if (m_myApplication.m_blueService != null) {
									m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.LEFT, 0, hightValue);
								}
							}
							// Same pattern as the down path: cancel the old timer, then schedule
							// the right-side increment after DELAY_TIME.
							stopTimer();
							m_timer = new Timer();
							m_timer.schedule(new TimerTask() {
								
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											if (m_rightBleData != null) {
												int hightValue = m_rightBleData.getLowFrequency();
												++hightValue;
												if(hightValue>=m_max){
													hightValue = m_max;
												}
												m_rightBleData.setLowFrequency(hightValue);
												setProgressOne();
												if (m_myApplication.m_blueService != null) {
													m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.RIGHT, 0, hightValue);
												}
											}
											// Here the gate is reopened after the null check, so
											// it is released whether or not a right BleData
											// exists.
											m_sendFinish = true;
										}
									});
								}
							}, DELAY_TIME);
						}
					}
				}
			}
		};
		// Both buttons share one listener instance; the comparison of v against each button picks
		// the direction.
		m_viewHolderOne.m_upButton.setOnClickListener(listener);
		m_viewHolderOne.m_downButton.setOnClickListener(listener);
	}
	/**
	 * Row two works like row one but on getHightFrequency and setHightFrequency with index 1. Its
	 * bar is redrawn once at the end of every click, not inside each branch.
	 */
	private void initLayoutTwo(){
		m_viewHolderTwo = new ViewHolder();
		m_viewHolderTwo.m_relativeLayout = (RelativeLayout)findViewById(R.id.trimming_layout_two);
		m_viewHolderTwo.m_upButton = (Button)findViewById(R.id.trimming_up_two);
		m_viewHolderTwo.m_downButton = (Button)findViewById(R.id.trimming_down_two);
		m_viewHolderTwo.m_leftProgressView = (ProgressView)findViewById(R.id.progress_two_left);
		m_viewHolderTwo.m_rightProgressView = (ProgressView)findViewById(R.id.progress_two_right);
		m_viewHolderTwo.m_leftTextView = (TextView)findViewById(R.id.progress_text_two_left);
		m_viewHolderTwo.m_rightTextView = (TextView)findViewById(R.id.progress_text_two_right);
		OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Down clamps at zero, as in row one; for example 1 goes to 0, and 0 stays 0.
				if(v == m_viewHolderTwo.m_downButton){
					if (m_writeModel == Untils.WRITE_MODEL.LEFT) {
						if (m_leftBleData != null) {
							int heightValue = m_leftBleData.getHightFrequency();
							--heightValue;
							if(heightValue<=0){
								heightValue = 0;
							}
							m_leftBleData.setHightFrequency(heightValue);
							if (m_myApplication.m_blueService != null) {
								m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.LEFT, 1, heightValue);
							}
						}
					}else if (m_writeModel == Untils.WRITE_MODEL.RIGHT) {
						if (m_rightBleData != null) {
							int heightValue = m_rightBleData.getHightFrequency();
							--heightValue;
							if(heightValue<=0){
								heightValue = 0;
							}
							m_rightBleData.setHightFrequency(heightValue);
							if (m_myApplication.m_blueService != null) {
								m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.RIGHT, 1, heightValue);
							}
						}
					}else if (m_writeModel == Untils.WRITE_MODEL.BOTH) {
						// BOTH gate check, as in row one; a click while a right-side write is
						// pending falls through to the redraw only.
						if (m_sendFinish) {
							m_sendFinish = false;
							if (m_leftBleData != null) {
								int heightValue = m_leftBleData.getHightFrequency();
								--heightValue;
								if(heightValue<=0){
									heightValue = 0;
								}
								m_leftBleData.setHightFrequency(heightValue);
								if (m_myApplication.m_blueService != null) {
									m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.LEFT, 1, heightValue);
								}
							}
							stopTimer();
							m_timer = new Timer();
							m_timer.schedule(new TimerTask() {
								
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											if (m_rightBleData != null) {
												int heightValue = m_rightBleData.getHightFrequency();
												--heightValue;
												if(heightValue<=0){
													heightValue = 0;
												}
												m_rightBleData.setHightFrequency(heightValue);
												if (m_myApplication.m_blueService != null) {
													m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.RIGHT, 1, heightValue);
												}
											}
											// Redraws after the delayed right write, so the right
											// bar picks up the value that was just stored.
											setProgressTwo();
											m_sendFinish = true;
										}
									});
								}
							}, DELAY_TIME);
						}
					}
				}else if(v == m_viewHolderTwo.m_upButton){
					// Up clamps at m_max; for example 3 goes to 4, and 4 stays 4.
					if (m_writeModel == Untils.WRITE_MODEL.LEFT) {
						if (m_leftBleData != null) {
							int heightValue = m_leftBleData.getHightFrequency();
							++heightValue;
							if(heightValue>=m_max){
								heightValue = m_max;
							}
							m_leftBleData.setHightFrequency(heightValue);
							if (m_myApplication.m_blueService != null) {
								m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.LEFT, 1, heightValue);
							}
						}
					}else if (m_writeModel == Untils.WRITE_MODEL.RIGHT) {
						if (m_rightBleData != null) {
							int heightValue = m_rightBleData.getHightFrequency();
							++heightValue;
							if(heightValue>=m_max){
								heightValue = m_max;
							}
							m_rightBleData.setHightFrequency(heightValue);
							if (m_myApplication.m_blueService != null) {
								m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.RIGHT, 1, heightValue);
							}
						}
					}else if (m_writeModel == Untils.WRITE_MODEL.BOTH) {
						if (m_sendFinish) {
							m_sendFinish = false;
							if (m_leftBleData != null) {
								int heightValue = m_leftBleData.getHightFrequency();
								++heightValue;
								if(heightValue>=m_max){
									heightValue = m_max;
								}
								m_leftBleData.setHightFrequency(heightValue);
								if (m_myApplication.m_blueService != null) {
									m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.LEFT, 1, heightValue);
								}
							}
							stopTimer();
							m_timer = new Timer();
							m_timer.schedule(new TimerTask() {
								
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											if (m_rightBleData != null) {
												int heightValue = m_rightBleData.getHightFrequency();
												++heightValue;
												if(heightValue>=m_max){
													heightValue = m_max;
												}
												m_rightBleData.setHightFrequency(heightValue);
												if (m_myApplication.m_blueService != null) {
													m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.RIGHT, 1, heightValue);
												}
											}
											// Gate reopened and row redrawn after the right half,
											// whether or not a right BleData exists.
											m_sendFinish = true;
											setProgressTwo();
										}
									});
								}
							}, DELAY_TIME);
						}
					}
				}
				// Runs after every click in any mode. In BOTH mode it shows the new left value
				// immediately while the right bar keeps its old value until the timer fires.
				setProgressTwo();
			}
		};
		m_viewHolderTwo.m_upButton.setOnClickListener(listener);
		m_viewHolderTwo.m_downButton.setOnClickListener(listener);
	}
	/**
	 * Row three works like row two but on getOutPut and setOutPut with index 2, and its bar is
	 * also redrawn at the end of each click.
	 */
	private void initLayoutThree(){
		m_viewHolderThree= new ViewHolder();
		m_viewHolderThree.m_relativeLayout = (RelativeLayout)findViewById(R.id.trimming_layout_three);
		m_viewHolderThree.m_upButton = (Button)findViewById(R.id.trimming_up_three);
		m_viewHolderThree.m_downButton = (Button)findViewById(R.id.trimming_down_three);
		m_viewHolderThree.m_leftProgressView = (ProgressView)findViewById(R.id.progress_three_left);
		m_viewHolderThree.m_rightProgressView = (ProgressView)findViewById(R.id.progress_three_right);
		m_viewHolderThree.m_leftTextView = (TextView)findViewById(R.id.progress_text_three_left);
		m_viewHolderThree.m_rightTextView = (TextView)findViewById(R.id.progress_text_three_right);
		OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v == m_viewHolderThree.m_downButton){
					if (m_writeModel == Untils.WRITE_MODEL.LEFT) {
						if (m_leftBleData != null) {
							int outputValue = m_leftBleData.getOutPut();
							--outputValue;
							if(outputValue<=0){
								outputValue = 0;
							}
							m_leftBleData.setOutPut(outputValue);
							if (m_myApplication.m_blueService != null) {
								m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.LEFT, 2, outputValue);
							}
						}
					}else if (m_writeModel == Untils.WRITE_MODEL.RIGHT) {
						if (m_rightBleData != null) {
							int outputValue = m_rightBleData.getOutPut();
							--outputValue;
							if(outputValue<=0){
								outputValue = 0;
							}
							m_rightBleData.setOutPut(outputValue);
							if (m_myApplication.m_blueService != null) {
								m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.RIGHT, 2, outputValue);
							}
						}
					}else if (m_writeModel == Untils.WRITE_MODEL.BOTH) {
						// Left output is sent now; the right output follows after DELAY_TIME only
						// if this gate was open.
						if (m_sendFinish) {
							m_sendFinish = false;
							if (m_leftBleData != null) {
								int outputValue = m_leftBleData.getOutPut();
								--outputValue;
								if(outputValue<=0){
									outputValue = 0;
								}
								m_leftBleData.setOutPut(outputValue);
								if (m_myApplication.m_blueService != null) {
									m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.LEFT, 2, outputValue);
								}
							}
							stopTimer();
							m_timer = new Timer();
							m_timer.schedule(new TimerTask() {
								
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											if (m_rightBleData != null) {
												int outputValue = m_rightBleData.getOutPut();
												--outputValue;
												if(outputValue<=0){
													outputValue = 0;
												}
												m_rightBleData.setOutPut(outputValue);
												if (m_myApplication.m_blueService != null) {
													m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.RIGHT, 2, outputValue);
												}
											}
											// Redraws after the delayed right write so the right
											// bar matches the stored right output.
											setProgressThree();
											m_sendFinish = true;
										}
									});
								}
							}, DELAY_TIME);
						}
					}
				}else if(v == m_viewHolderThree.m_upButton){
					if (m_writeModel == Untils.WRITE_MODEL.LEFT) {
						if (m_leftBleData != null) {
							int outputValue = m_leftBleData.getOutPut();
							++outputValue;
							if(outputValue>=m_max){
								outputValue = m_max;
							}
							m_leftBleData.setOutPut(outputValue);
							if (m_myApplication.m_blueService != null) {
								m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.LEFT, 2, outputValue);
							}
						}
					}else if (m_writeModel == Untils.WRITE_MODEL.RIGHT) {
						if (m_rightBleData != null) {
							int outputValue = m_rightBleData.getOutPut();
							++outputValue;
							if(outputValue>=m_max){
								outputValue = m_max;
							}
							m_rightBleData.setOutPut(outputValue);
							if (m_myApplication.m_blueService != null) {
								m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.RIGHT, 2, outputValue);
							}
						}
					}else if (m_writeModel == Untils.WRITE_MODEL.BOTH) {
						// Same BOTH flow for the up direction: left now, right after the delay,
						// clicks ignored until then.
						if (m_sendFinish) {
							m_sendFinish = false;
							if (m_leftBleData != null) {
								int outputValue = m_leftBleData.getOutPut();
								++outputValue;
								if(outputValue>=m_max){
									outputValue = m_max;
								}
								m_leftBleData.setOutPut(outputValue);
								if (m_myApplication.m_blueService != null) {
									m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.LEFT, 2, outputValue);
								}
							}
							stopTimer();
							m_timer = new Timer();
							m_timer.schedule(new TimerTask() {
								
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											if (m_rightBleData != null) {
												int outputValue = m_rightBleData.getOutPut();
												++outputValue;
												if(outputValue>=m_max){
													outputValue = m_max;
												}
												m_rightBleData.setOutPut(outputValue);
												if (m_myApplication.m_blueService != null) {
													m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.RIGHT, 2, outputValue);
												}
											}
											m_sendFinish = true;
											setProgressThree();
										}
									});
								}
							}, DELAY_TIME);
						}
					}
				}
				
				// Unconditional redraw after every click, mirroring row two.
				setProgressThree();
			}
		};
		m_viewHolderThree.m_upButton.setOnClickListener(listener);
		m_viewHolderThree.m_downButton.setOnClickListener(listener);
	}
	/**
	 * Row four works like row three but on getTheCompression and setTheCompression with index 3.
	 */
	private void initLayoutFour(){
		m_viewHolderFour = new ViewHolder();
		m_viewHolderFour.m_relativeLayout = (RelativeLayout)findViewById(R.id.trimming_layout_four);
		m_viewHolderFour.m_upButton = (Button)findViewById(R.id.trimming_up_four);
		m_viewHolderFour.m_downButton = (Button)findViewById(R.id.trimming_down_four);
		m_viewHolderFour.m_leftProgressView = (ProgressView)findViewById(R.id.progress_four_left);
		m_viewHolderFour.m_rightProgressView = (ProgressView)findViewById(R.id.progress_four_right);
		m_viewHolderFour.m_leftTextView = (TextView)findViewById(R.id.progress_text_four_left);
		m_viewHolderFour.m_rightTextView = (TextView)findViewById(R.id.progress_text_four_right);
		OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v == m_viewHolderFour.m_downButton){
					if (m_writeModel == Untils.WRITE_MODEL.LEFT) {
						if (m_leftBleData != null) {
							int comValue = m_leftBleData.getTheCompression();
							--comValue;
							if(comValue<=0){
								comValue = 0;
							}
							m_leftBleData.setTheCompression(comValue);
							if (m_myApplication.m_blueService != null) {
								m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.LEFT, 3, comValue);
							}
						}
					}else if (m_writeModel == Untils.WRITE_MODEL.RIGHT) {
						if (m_rightBleData != null) {
							int comValue = m_rightBleData.getTheCompression();
							--comValue;
							if(comValue<=0){
								comValue = 0;
							}
							m_rightBleData.setTheCompression(comValue);
							if (m_myApplication.m_blueService != null) {
								m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.RIGHT, 3, comValue);
							}
						}
					}else if (m_writeModel == Untils.WRITE_MODEL.BOTH) {
						// Left compression is sent at once; the right-side step is deferred and
						// further BOTH clicks are blocked until it runs.
						if (m_sendFinish) {
							m_sendFinish = false; 
							if (m_leftBleData != null) {
								int comValue = m_leftBleData.getTheCompression();
								--comValue;
								if(comValue<=0){
									comValue = 0;
								}
								m_leftBleData.setTheCompression(comValue);
								if (m_myApplication.m_blueService != null) {
									m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.LEFT, 3, comValue);
								}
							}
							stopTimer();
							m_timer = new Timer();
							m_timer.schedule(new TimerTask() {
								
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											if (m_rightBleData != null) {
												int comValue = m_rightBleData.getTheCompression();
												--comValue;
												if(comValue<=0){
													comValue = 0;
												}
												m_rightBleData.setTheCompression(comValue);
												if (m_myApplication.m_blueService != null) {
													m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.RIGHT, 3, comValue);
												}
											}
											// Reopens the gate before the redraw, so a click
											// arriving right after the right write is accepted.
											m_sendFinish = true;
											setProgressFour();
										}
									});
								}
							}, DELAY_TIME);
						}
					}
				}else if(v == m_viewHolderFour.m_upButton){
					if (m_writeModel == Untils.WRITE_MODEL.LEFT) {
						if (m_leftBleData != null) {
							int comValue = m_leftBleData.getTheCompression();
							++comValue;
							if(comValue>=m_max){
								comValue = m_max;
							}
							m_leftBleData.setTheCompression(comValue);
							if (m_myApplication.m_blueService != null) {
								m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.LEFT, 3, comValue);
							}
						}
					}else if (m_writeModel == Untils.WRITE_MODEL.RIGHT) {
						if (m_rightBleData != null) {
							int comValue = m_rightBleData.getTheCompression();
							++comValue;
							if(comValue>=m_max){
								comValue = m_max;
							}
							m_rightBleData.setTheCompression(comValue);
							if (m_myApplication.m_blueService != null) {
								m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.RIGHT, 3, comValue);
							}
						}
					}else if (m_writeModel == Untils.WRITE_MODEL.BOTH) {
						// Up path in BOTH mode, again gated so that only one deferred right write
						// exists at a time.
						if (m_sendFinish) {
							m_sendFinish = false;
							if (m_leftBleData != null) {
								int comValue = m_leftBleData.getTheCompression();
								++comValue;
								if(comValue>=m_max){
									comValue = m_max;
								}
								m_leftBleData.setTheCompression(comValue);
								if (m_myApplication.m_blueService != null) {
									m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.LEFT, 3, comValue);
								}
							}
							stopTimer();
							m_timer = new Timer();
							m_timer.schedule(new TimerTask() {
								
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											if (m_rightBleData != null) {
												int comValue = m_rightBleData.getTheCompression();
												++comValue;
												if(comValue>=m_max){
													comValue = m_max;
												}
												m_rightBleData.setTheCompression(comValue);
												if (m_myApplication.m_blueService != null) {
													m_myApplication.m_blueService.writeTrimming(WRITE_MODEL.RIGHT, 3, comValue);
												}
											}
											m_sendFinish = true;
											setProgressFour();
										}
									});
								}
							}, DELAY_TIME);
						}
					}
				}
				
				// Unconditional redraw after every click on row four.
				setProgressFour();
			}
		};
		m_viewHolderFour.m_upButton.setOnClickListener(listener);
		m_viewHolderFour.m_downButton.setOnClickListener(listener);
	}
	
	/**
	 * Collects the six dot views in order, then attaches one listener to the ten digit keys and
	 * the delete key. The listener object exists before the buttons are looked up, but it cannot
	 * be clicked until they have been assigned.
	 */
	private void initPwdLayout(){
		m_imageViewList.add((ImageView)findViewById(R.id.point_one));
		m_imageViewList.add((ImageView)findViewById(R.id.point_two));
		m_imageViewList.add((ImageView)findViewById(R.id.point_three));
		m_imageViewList.add((ImageView)findViewById(R.id.point_four));
		m_imageViewList.add((ImageView)findViewById(R.id.point_five));
		m_imageViewList.add((ImageView)findViewById(R.id.point_six));
		View.OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == m_key0Button) {
					// Each digit key appends its own character only while fewer than six are
					// stored; a seventh press returns early and leaves the dots untouched.
					if (m_passwordBuffer.length()>=6) {
						return;
					}
					m_passwordBuffer.append("0");
				} else if (v == m_key1Button) {
					if (m_passwordBuffer.length()>=6) {
						return;
					}
					m_passwordBuffer.append("1");
				} else if (v == m_key2Button) {
					if (m_passwordBuffer.length()>=6) {
						return;
					}
					m_passwordBuffer.append("2");
				} else if (v == m_key3Button) {
					if (m_passwordBuffer.length()>=6) {
						return;
					}
					m_passwordBuffer.append("3");
				} else if (v == m_key4Button) {
					if (m_passwordBuffer.length()>=6) {
						return;
					}
					m_passwordBuffer.append("4");
				} else if (v == m_key5Button) {
					if (m_passwordBuffer.length()>=6) {
						return;
					}
					m_passwordBuffer.append("5");
				} else if (v == m_key6Button) {
					if (m_passwordBuffer.length()>=6) {
						return;
					}
					m_passwordBuffer.append("6");
				} else if (v == m_key7Button) {
					if (m_passwordBuffer.length()>=6) {
						return;
					}
					m_passwordBuffer.append("7");
				} else if (v == m_key8Button) {
					if (m_passwordBuffer.length()>=6) {
						return;
					}
					m_passwordBuffer.append("8");
				} else if (v == m_key9Button) {
					if (m_passwordBuffer.length()>=6) {
						return;
					}
					m_passwordBuffer.append("9");
				} else if (v == m_keyDeleteButton) {
					// Delete removes the last character and does nothing on an empty buffer.
					if (m_passwordBuffer.length() > 0) {
						m_passwordBuffer.delete(m_passwordBuffer.length()-1, m_passwordBuffer.length());
					}
				}
				// Dots are redrawn from the buffer length on every key. For example, with length
				// 2, dots 0 and 1 are shown and dots 2 to 5 are hidden. Both loops need the list
				// to hold exactly six views.
				for (int i = 0; i <m_passwordBuffer.length(); i++) {
					m_imageViewList.get(i).setVisibility(View.VISIBLE);
				}
				for (int i = m_passwordBuffer.length(); i < 6; i++) {
					m_imageViewList.get(i).setVisibility(View.INVISIBLE);
				}
				// The sixth stored digit triggers checkPassword. Because the length guard stops at
				// six, this fires once per fill unless digits are deleted and retyped.
				if (m_passwordBuffer.length() == 6) {
					checkPassword();
				}
			}
		};
		m_key0Button = (Button)findViewById(R.id.key_0);
		m_key0Button.setOnClickListener(listener);
		m_key1Button = (Button)findViewById(R.id.key_1);
		m_key1Button.setOnClickListener(listener);
		m_key2Button = (Button)findViewById(R.id.key_2);
		m_key2Button.setOnClickListener(listener);
		m_key3Button = (Button)findViewById(R.id.key_3);
		m_key3Button.setOnClickListener(listener);
		m_key4Button = (Button)findViewById(R.id.key_4);
		m_key4Button.setOnClickListener(listener);
		m_key5Button = (Button)findViewById(R.id.key_5);
		m_key5Button.setOnClickListener(listener);
		m_key6Button = (Button)findViewById(R.id.key_6);
		m_key6Button.setOnClickListener(listener);
		m_key7Button = (Button)findViewById(R.id.key_7);
		m_key7Button.setOnClickListener(listener);
		m_key8Button = (Button)findViewById(R.id.key_8);
		m_key8Button.setOnClickListener(listener);
		m_key9Button = (Button)findViewById(R.id.key_9);
		m_key9Button.setOnClickListener(listener);
		m_keyDeleteButton = (Button)findViewById(R.id.key_delete);
		m_keyDeleteButton.setOnClickListener(listener);
		// Looked up only so that checkPassword can hide it along with the digit keys.
		m_keyEmptyButton = (Button)findViewById(R.id.key_empty);

	}
	
	/**
	 * Writes a marker line through BtLog, hides every keypad key and the keypad panel, and shows
	 * the main layout with the four rows.
	 */
	private void checkPassword(){
		BtLog.LogOut("***********************");
		m_key0Button.setVisibility(View.INVISIBLE);
		m_key1Button.setVisibility(View.INVISIBLE);
		m_key2Button.setVisibility(View.INVISIBLE);
		m_key3Button.setVisibility(View.INVISIBLE);
		m_key4Button.setVisibility(View.INVISIBLE);
		m_key5Button.setVisibility(View.INVISIBLE);
		m_key6Button.setVisibility(View.INVISIBLE);
		m_key7Button.setVisibility(View.INVISIBLE);
		m_key8Button.setVisibility(View.INVISIBLE);
		m_key9Button.setVisibility(View.INVISIBLE);
		m_keyDeleteButton.setVisibility(View.INVISIBLE);
		m_keyEmptyButton.setVisibility(View.INVISIBLE);
		m_pwdLayout.setVisibility(View.INVISIBLE);
		m_mainLayout.setVisibility(View.VISIBLE);
	}
	/**
	 * Picks the write mode from which BleData objects exist. For example, a null left and a
	 * non-null right gives RIGHT; two nulls or two non-nulls give BOTH, which discards a selector
	 * choice made before the pause. It then refreshes the screen through updateUi.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (m_leftBleData == null && m_rightBleData !=null) {
			m_writeModel = Untils.WRITE_MODEL.RIGHT;
		}else if (m_rightBleData == null && m_leftBleData != null) {
			m_writeModel = Untils.WRITE_MODEL.LEFT;
		}else{
			m_writeModel = Untils.WRITE_MODEL.BOTH;
		}
		updateUi();
		
	}
	
	/**
	 * Sends the mode to all four holders, sets row visibility from the device's current MODEL,
	 * redraws the four bars, then resets the selector backgrounds and enable states from which
	 * sides exist.
	 */
	private void checkStatus(){
		m_viewHolderOne.setModel(m_writeModel);
		m_viewHolderTwo.setModel(m_writeModel);
		m_viewHolderThree.setModel(m_writeModel);
		m_viewHolderFour.setModel(m_writeModel);
		
		// In LEFT or RIGHT mode with that side's data null, row visibility is left as it was.
		if (m_writeModel == WRITE_MODEL.LEFT) {
			if (m_leftBleData != null) {
				setLeftModel();
			}
		} else if (m_writeModel == WRITE_MODEL.RIGHT) {
			if (m_rightBleData != null) {
				setRightModel();
			}
		} else if (m_writeModel == WRITE_MODEL.BOTH) {
			setLeftModel();
			setRightModel();
		}

		// The bars are drawn with m_writeModel as it is at this point, before the single-side
		// overrides below.
		setProgressOne();
		setProgressTwo();
		setProgressThree();
		setProgressFour();
		
		// All three selectors are reset to their plain backgrounds first, so only the one
		// re-highlighted below appears pressed.
		m_bothButton.setBackgroundResource(R.drawable.both_button);
		m_leftButton.setBackgroundResource(R.drawable.left_button);
		m_rightButton.setBackgroundResource(R.drawable.right_button);
		// With no data on either side, every selector is disabled and the mode is left unchanged.
		if (m_leftBleData == null && m_rightBleData == null) {
			m_rightButton.setEnabled(false);
			m_leftButton.setEnabled(false);
			m_bothButton.setEnabled(false);
		}else if (m_leftBleData == null && m_rightBleData != null) {
			m_writeModel = WRITE_MODEL.RIGHT;
			m_leftButton.setEnabled(false);
			m_bothButton.setEnabled(false);
			m_rightButton.setEnabled(true);
			m_rightButton.setBackgroundResource(R.drawable.button_right_press);
		}else if (m_rightBleData == null && m_leftBleData != null) {
			m_writeModel = WRITE_MODEL.LEFT;
			m_leftButton.setEnabled(true);
			m_bothButton.setEnabled(false);
			m_rightButton.setEnabled(false);
			m_leftButton.setBackgroundResource(R.drawable.button_left_press);
		}else {
			m_leftButton.setEnabled(true);
			m_bothButton.setEnabled(true);
			m_rightButton.setEnabled(true);
			if (m_writeModel == WRITE_MODEL.BOTH) {
				m_bothButton.setBackgroundResource(R.drawable.button_both_press);
			}else if (m_writeModel == WRITE_MODEL.LEFT) {
				m_leftButton.setBackgroundResource(R.drawable.button_left_press);
			}else if (m_writeModel == WRITE_MODEL.RIGHT) {
				m_rightButton.setBackgroundResource(R.drawable.button_right_press);
			}
		}
		
	}
	
	/**
	 * Maps the left device's MODEL to row visibility: MODEL0 hides all four rows, and MODELn shows
	 * the first n rows; for example MODEL3 shows rows one to three and hides row four. INVISIBLE
	 * keeps each row's space in the layout. Any other value leaves visibility unchanged.
	 */
	private void setLeftModel(){
		if (m_leftBleData != null) {
			if (m_leftBleData.getCurrentModel() == MODEL.MODEL0) {
				m_viewHolderOne.m_relativeLayout.setVisibility(View.INVISIBLE);
				m_viewHolderTwo.m_relativeLayout.setVisibility(View.INVISIBLE);
				m_viewHolderThree.m_relativeLayout.setVisibility(View.INVISIBLE);
				m_viewHolderFour.m_relativeLayout.setVisibility(View.INVISIBLE);
			}else if(m_leftBleData.getCurrentModel() == MODEL.MODEL1){
				m_viewHolderOne.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderTwo.m_relativeLayout.setVisibility(View.INVISIBLE);
				m_viewHolderThree.m_relativeLayout.setVisibility(View.INVISIBLE);
				m_viewHolderFour.m_relativeLayout.setVisibility(View.INVISIBLE);
			}else if(m_leftBleData.getCurrentModel() == MODEL.MODEL2){
				m_viewHolderOne.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderTwo.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderThree.m_relativeLayout.setVisibility(View.INVISIBLE);
				m_viewHolderFour.m_relativeLayout.setVisibility(View.INVISIBLE);
			}else if(m_leftBleData.getCurrentModel() == MODEL.MODEL3){
				m_viewHolderOne.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderTwo.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderThree.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderFour.m_relativeLayout.setVisibility(View.INVISIBLE);
			}else if(m_leftBleData.getCurrentModel() == MODEL.MODEL4){
				m_viewHolderOne.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderTwo.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderThree.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderFour.m_relativeLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Same mapping as setLeftModel, taken from the right device's current MODEL.
	 */
	private void setRightModel(){
		if (m_rightBleData != null) {
			if (m_rightBleData.getCurrentModel() == MODEL.MODEL0) {
				m_viewHolderOne.m_relativeLayout.setVisibility(View.INVISIBLE);
				m_viewHolderTwo.m_relativeLayout.setVisibility(View.INVISIBLE);
				m_viewHolderThree.m_relativeLayout.setVisibility(View.INVISIBLE);
				m_viewHolderFour.m_relativeLayout.setVisibility(View.INVISIBLE);
			}else if(m_rightBleData.getCurrentModel() == MODEL.MODEL1){
				m_viewHolderOne.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderTwo.m_relativeLayout.setVisibility(View.INVISIBLE);
				m_viewHolderThree.m_relativeLayout.setVisibility(View.INVISIBLE);
				m_viewHolderFour.m_relativeLayout.setVisibility(View.INVISIBLE);
			}else if(m_rightBleData.getCurrentModel() == MODEL.MODEL2){
				m_viewHolderOne.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderTwo.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderThree.m_relativeLayout.setVisibility(View.INVISIBLE);
				m_viewHolderFour.m_relativeLayout.setVisibility(View.INVISIBLE);
			}else if(m_rightBleData.getCurrentModel() == MODEL.MODEL3){
				m_viewHolderOne.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderTwo.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderThree.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderFour.m_relativeLayout.setVisibility(View.INVISIBLE);
			}else if(m_rightBleData.getCurrentModel() == MODEL.MODEL4){
				m_viewHolderOne.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderTwo.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderThree.m_relativeLayout.setVisibility(View.VISIBLE);
				m_viewHolderFour.m_relativeLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Row one's bar fraction is the low-frequency value divided by m_max as a float, so 1 gives
	 * 0.25 rather than the 0 integer division would give. In BOTH mode the three-argument
	 * setProgress receives true for the left bar and false for the right bar, and a missing side
	 * is zeroed with LEFT or RIGHT instead.
	 */
	private void setProgressOne(){
		if (m_writeModel == Untils.WRITE_MODEL.LEFT) {
			if (m_leftBleData != null) {
				m_viewHolderOne.setProgress(m_leftBleData.getLowFrequency()/(float)m_max, m_writeModel);
			}else{
				m_viewHolderOne.setProgress(0, m_writeModel);
			}
		}else if (m_writeModel == Untils.WRITE_MODEL.RIGHT) {
			if (m_rightBleData != null) {
				m_viewHolderOne.setProgress(m_rightBleData.getLowFrequency()/(float)m_max, m_writeModel);
			}else{
				m_viewHolderOne.setProgress(0, m_writeModel);
			}
		}else if (m_writeModel == Untils.WRITE_MODEL.BOTH) {
			if (m_leftBleData != null) {
				m_viewHolderOne.setProgress(m_leftBleData.getLowFrequency()/(float)m_max, WRITE_MODEL.BOTH , true);
			}else{
				m_viewHolderOne.setProgress(0,WRITE_MODEL.LEFT);
			}
			if (m_rightBleData != null) {
				m_viewHolderOne.setProgress(m_rightBleData.getLowFrequency()/(float)m_max, WRITE_MODEL.BOTH,false);
			}else{
				m_viewHolderOne.setProgress(0,WRITE_MODEL.RIGHT);
			}
		}
	}
	
	/**
	 * Same scheme as setProgressOne using the high-frequency value; for example 2 is drawn as 2/4
	 * = 0.5.
	 */
	private void setProgressTwo(){
		if (m_writeModel == Untils.WRITE_MODEL.LEFT) {
			if (m_leftBleData != null) {
				m_viewHolderTwo.setProgress(m_leftBleData.getHightFrequency()/(float)m_max, m_writeModel);
			}else{
				m_viewHolderTwo.setProgress(0, m_writeModel);
			}
		}else if (m_writeModel == Untils.WRITE_MODEL.RIGHT) {
			if (m_rightBleData != null) {
				m_viewHolderTwo.setProgress(m_rightBleData.getHightFrequency()/(float)m_max, m_writeModel);
			}else{
				m_viewHolderTwo.setProgress(0, m_writeModel);
			}
		}else if (m_writeModel == Untils.WRITE_MODEL.BOTH) {
			if (m_leftBleData != null) {
				m_viewHolderTwo.setProgress(m_leftBleData.getHightFrequency()/(float)m_max, WRITE_MODEL.BOTH, true);
			}else{
				m_viewHolderTwo.setProgress(0, WRITE_MODEL.LEFT);
			}
			if (m_rightBleData != null) {
				m_viewHolderTwo.setProgress(m_rightBleData.getHightFrequency()/(float)m_max, WRITE_MODEL.BOTH, false);
			}else{
				m_viewHolderTwo.setProgress(0, WRITE_MODEL.RIGHT);
			}
		}
	}
	
	/**
	 * Same scheme using the output value; at the clamp limit, 4/4 gives a full bar of 1.0.
	 */
	private void setProgressThree(){
		if (m_writeModel == Untils.WRITE_MODEL.LEFT) {
			if (m_leftBleData != null) {
				m_viewHolderThree.setProgress(m_leftBleData.getOutPut()/(float)m_max, m_writeModel);
			}else{
				m_viewHolderThree.setProgress(0, m_writeModel);
			}
		}else if (m_writeModel == Untils.WRITE_MODEL.RIGHT) {
			if (m_rightBleData != null) {
				m_viewHolderThree.setProgress(m_rightBleData.getOutPut()/(float)m_max, m_writeModel);
			}else{
				m_viewHolderThree.setProgress(0, m_writeModel);
			}
		}else if (m_writeModel == Untils.WRITE_MODEL.BOTH) {
			if (m_leftBleData != null) {
				m_viewHolderThree.setProgress(m_leftBleData.getOutPut()/(float)m_max, WRITE_MODEL.BOTH, true);
			}else{
				m_viewHolderThree.setProgress(0, WRITE_MODEL.LEFT);
			}
			if (m_rightBleData != null) {
				m_viewHolderThree.setProgress(m_rightBleData.getOutPut()/(float)m_max, WRITE_MODEL.BOTH, false);
			}else{
				m_viewHolderThree.setProgress(0, WRITE_MODEL.RIGHT);
			}
		}
	}
	
	/**
	 * Same scheme using the compression value; a value of 0 gives an empty bar.
	 */
	private void setProgressFour(){
		if (m_writeModel == Untils.WRITE_MODEL.LEFT) {
			if (m_leftBleData != null) {
				m_viewHolderFour.setProgress(m_leftBleData.getTheCompression()/(float)m_max, m_writeModel);
			}else{
				m_viewHolderFour.setProgress(0, m_writeModel);
			}
		}else if (m_writeModel == Untils.WRITE_MODEL.RIGHT) {
			if (m_rightBleData != null) {
				m_viewHolderFour.setProgress(m_rightBleData.getTheCompression()/(float)m_max, m_writeModel);
			}else{
				m_viewHolderFour.setProgress(0, m_writeModel);
			}
		}else if (m_writeModel == Untils.WRITE_MODEL.BOTH) {
			if (m_leftBleData != null) {
				m_viewHolderFour.setProgress(m_leftBleData.getTheCompression()/(float)m_max, WRITE_MODEL.BOTH,true);
			}else{
				m_viewHolderFour.setProgress(0, WRITE_MODEL.LEFT);
			}
			if (m_rightBleData != null) {
				m_viewHolderFour.setProgress(m_rightBleData.getTheCompression()/(float)m_max, WRITE_MODEL.BOTH,false);
			}else{
				m_viewHolderFour.setProgress(0, WRITE_MODEL.RIGHT);
			}
		}
	}
}
