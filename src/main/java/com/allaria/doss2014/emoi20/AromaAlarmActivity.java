/*
 * Edits the aroma alarm: start hour and minute, mist duration, level and a power switch. Taps and
 * switch changes set fields and call setCurTime, which clamps the duration and calls SendAromaData
 * to broadcast a five-byte SPP_AROMA_ALARM_SET command. TryReSend repeats that command every 2.5 s
 * until the set-ack status cancels the timer. Start time and duration are picked on TimeActivity
 * and MinuteActivity, started with startActivity, so new values arrive only through the
 * send_message branch of the receiver. The stored alarm is requested once in onCreate and loaded
 * from the get-ack payload.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.allaria.doss2014.emoi20.myutils.SegmentedCircle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for the aroma alarm: a start time, a mist duration, a level and an on/off switch. The
 * state goes out as SPP_AROMA_ALARM_SET and is resent until its ack status arrives.
 */
public class AromaAlarmActivity extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {

	/**
	 * Level taps always resend, because setCurTime sends on every call; switching to high also
	 * caps the duration at 180.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.level_30:
			curHighLevel = false;
			setCurTime(curTime);
			break;
		case R.id.level_100:
			curHighLevel = true;
			setCurTime(curTime);
			break;
		case R.id.turn_on_time:
			Intent serverIntent1 = new Intent(this, TimeActivity.class);
			// The start time goes out packed as hour*256+minute, so 13:30 is 3358.
			serverIntent1.putExtra("time", aromaAlarmHour*256+aromaAlarmMinute);
			startActivity(serverIntent1);
			break;
		case R.id.mist_time:
			Intent serverIntent = new Intent(this, MinuteActivity.class);
			// Nothing is sent when the picker opens; a new duration is applied only when its
			// message arrives.
			serverIntent.putExtra("curTime", curTime);
			serverIntent.putExtra("curHighLevel", curHighLevel);
			startActivity(serverIntent);
			break;
		default:
				break;
		}
	}
	
	private SharedPreferences preferences;
	private TextView turn_on_time_title;
	private TextView fengexian;
	private TextView mist_time_title;
	private TableRow turn_on_time;
	private TableRow mist_time;
	/**
	 * Set in onCreate from the system 12/24-hour setting; only the value "24" selects 24-hour
	 * text.
	 */
	private boolean is24Hour = false;
	private boolean curHighLevel = false;
	private boolean curPower = false;
	/**
	 * Start time shown until the get-ack arrives; hour and minute are each sent as one byte.
	 */
	private int aromaAlarmHour = 13;
	private int aromaAlarmMinute = 30;
	/**
	 * Mist duration in minutes, capped by setCurTime at 540 (180 at the high level) and sent as
	 * two bytes.
	 */
	private int curTime = 60;
	private ImageView level_30;
	private ImageView level_100;
	private SegmentedCircle turn_on_switch = null;
	private Button back_button;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getApplicationContext().bindService(new Intent(this, MainService.class), mMainServiceConnection, BIND_AUTO_CREATE);
		
		// A missing setting returns null and counts as 12-hour.
		String strTimeFormat = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.TIME_12_24);  
 		if("24".equals(strTimeFormat)){   
  		is24Hour = true;  
 		}else{  
  		is24Hour = false;  
 		}
 		preferences = getSharedPreferences(MainActivity.preferenccesFileName, Context.MODE_MULTI_PROCESS);
		isSelect = preferences.getBoolean("isSelect", false);
		if(isSelect)
			model = preferences.getInt("model", 0);
		
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.allaria.doss2014.emoi20.action.send_status");
		intentFilter.addAction("com.allaria.doss2014.emoi20.action.send_light_status");
		intentFilter.addAction("com.allaria.doss2014.emoi20.action.send_message");
		registerReceiver(mReceiverMain, intentFilter);
		
		this.setResult(RESULT_CANCELED);
		
		// Requests the stored alarm state, which arrives as its get-ack status.
		sendBroadcast(MainService.SPP_AROMA_ALARM_GET, null);
		
		initLayout();
	}

	private void initLayout(){
		setContentView(R.layout.activity_aroma_alarm);
		back_button = (Button)findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		turn_on_time = (TableRow)this.findViewById(R.id.turn_on_time);
		mist_time = (TableRow)this.findViewById(R.id.mist_time);
		turn_on_switch = (SegmentedCircle)this.findViewById(R.id.turn_on_switch);
		level_30 = (ImageView)this.findViewById(R.id.level_30);
		level_100 = (ImageView)this.findViewById(R.id.level_100);
		turn_on_time_title = (TextView)findViewById(R.id.turn_on_time_title);
		mist_time_title = (TextView)findViewById(R.id.mist_time_title);
		fengexian = (TextView)findViewById(R.id.fengexian);
		mist_time.setOnClickListener(this);
		turn_on_time.setOnClickListener(this);
		turn_on_switch.setOnCheckedChangeListener(this);
		level_30.setOnClickListener(this);
		level_100.setOnClickListener(this);
		// Model 2 hides the level choice and its separator, but curHighLevel is still sent as read
		// from the device.
		if(model == 2){
			level_30.setVisibility(View.GONE);
			level_100.setVisibility(View.GONE);
			fengexian.setVisibility(View.GONE);
		}
		updateUI();
	}
	
	/**
	 * Only redraws; the start time goes through timeToText and the duration is shown with the
	 * localized minutes label.
	 */
	private void updateUI(){
		turn_on_time_title.setText(timeToText(aromaAlarmHour, aromaAlarmMinute));
		mist_time_title.setText(curTime+" "+this.getString(R.string.minutes));
		if(!curHighLevel){
			level_30.setImageResource(R.drawable.level_30_select);
			level_100.setImageResource(R.drawable.level_100);
		}else{
			level_30.setImageResource(R.drawable.level_30);
			level_100.setImageResource(R.drawable.level_100_select);
		}
		turn_on_switch.setChecked(curPower);
	}
	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiverMain);
		getApplicationContext().unbindService(mMainServiceConnection);
		mMainService = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//侦听音量键
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private final BroadcastReceiver mReceiverMain = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
				if ("com.allaria.doss2014.emoi20.action.send_status".equals(action)) {
					final int cmd_code = intent.getIntExtra("status_change_code", -1);
					switch (cmd_code) {
					// The set-ack ends the resend cycle for the pending alarm command.
					case MainApplication.aroma_alarm_set_ack:
						synchronized (AromaAlarmActivity.this) {
							isReceiveAck1 = true;
							TryReSend(0);
						}
						break;
					case MainApplication.aroma_alarm_get_ack:
						{
						final byte[] ver = intent.getByteArrayExtra("value");
						// Byte 0 bit 0 is power and bit 1 is level, bytes 1 and 2 are hour and
						// minute, and bytes 3 and 4 are the minutes, little-endian. For example
						// {0x03, 7, 5, 0x2C, 0x01} loads power on, high level, 7:05 and 300
						// minutes. Shorter payloads leave the fields as they are.
						if(ver != null && ver.length >= 5){
							curPower = false;
							if((ver[0] & 0x01) != 0)
								curPower = true;
							curHighLevel = false;
							if((ver[0] & 0x02) != 0)
								curHighLevel = true;
							aromaAlarmHour = (ver[1]&0xFF);
							aromaAlarmMinute = (ver[2]&0xFF);
							curTime = (ver[3]&0xFF)+((ver[4]&0xFF)*256);
							updateUI();
							}
						// Clears the pending flag even for a short payload, without stopping the
						// resend timer.
						isReceiveAck1 = true;
						}
						break;
					default:
						break;
					}
				} else if ("com.allaria.doss2014.emoi20.action.send_message".equals(action)) {
					// Results from the picker screens arrive as broadcasts. MESSAGE_SET_TIME updates the
					// start time only when both fields are present and differ from the current
					// values. MESSAGE_SET_MINUTE updates the duration, which setCurTime may then clamp.
					if(MainService.MESSAGE_SET_TIME == intent.getIntExtra("cmd", -1)){
						final int hour = intent.getIntExtra("hour", -1);
						final int minute = intent.getIntExtra("minute", -1);
						if(hour != -1 && minute != -1 && (hour != aromaAlarmHour || minute != aromaAlarmMinute)){
							aromaAlarmHour = hour;
							aromaAlarmMinute = minute;
							// Passing the unchanged duration resends the whole alarm with the new
							// start time.
							setCurTime(curTime);
						}
					}else if(MainService.MESSAGE_SET_MINUTE == intent.getIntExtra("cmd", -1)){
						// Defaulting to curTime makes a missing extra a no-op.
						final int level = intent.getIntExtra("minute",curTime);
						if(level != curTime){
							setCurTime(level);
						}
					}
				}
			}
	};

	private ServiceConnection mMainServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mMainService = ((MainService.LocalBinder) rawBinder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			mMainService = null;
		}
	};

	private MainService mMainService = null;
	
	private int tryCount;
	private boolean isReceiveAck1 = true;
	private Timer mTimer = null;
	private int model = 0;
	private boolean isSelect = false;
	/**
	 * A repeat above 0 replaces any running timer with one that fires every 2.5 s, and 0 only
	 * cancels; this method and the task body hold the same lock, so the ack and the timer never
	 * interleave on mTimer.
	 */
	private synchronized void TryReSend(int repeat){
		if(mTimer != null){
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		if(repeat > 0){
			final Timer timer = new Timer();
			mTimer = timer;
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (AromaAlarmActivity.this) {
						// A task whose timer was cancelled or replaced while it waited does nothing.
						if(mTimer != timer) return;
						// Each tick rebuilds the command from the current fields, so edits made
						// while an ack is pending go out with the next resend.
						if(tryCount > 0){
							tryCount--;
							isReceiveAck1  = false;
							Intent intent = new Intent();  
					        intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");  
					        intent.putExtra("cmd", MainService.SPP_AROMA_ALARM_SET);
					        intent.setPackage(AromaAlarmActivity.this.getPackageName());
					        byte[] cmdData = new byte[5];
							cmdData[0]=(byte) 0;
							cmdData[1]=(byte) (aromaAlarmHour & 0xFF);
							cmdData[2]=(byte) (aromaAlarmMinute & 0xFF);
							cmdData[3]=(byte) (curTime & 0xFF);
							cmdData[4]=(byte) (curTime >> 8);
							if(curPower) cmdData[0] |= (byte) 0x01;
							if(curHighLevel) cmdData[0] |= (byte) 0x02;
					        intent.putExtra("cmdData", cmdData);
					        sendBroadcast(intent);
						}else{
							// After three unanswered resends the flag is cleared and the timer
							// stops, so the next edit sends at once.
							isReceiveAck1 = true;
							if(mTimer != null){
								mTimer.purge();
								mTimer.cancel();
								mTimer = null;
							}
						}
					}
				}
			}, 2500,2500);
		}
	}
	
	/**
	 * Always sends, even when the clamped value equals curTime, and then redraws; at the high
	 * level a request for 300 stores 180.
	 */
	public synchronized void setCurTime(int time){
		int defaultTime = 540;
		if(curHighLevel) defaultTime = 180;
		if(time > defaultTime) time = defaultTime;
		if(curTime != time){
			curTime = time;
		}
		SendAromaData();
		updateUI();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Reads the switch itself rather than isChecked; any change resends the whole alarm.
		if(turn_on_switch.isChecked()){
			curPower = true;
		}else{
			curPower = false;
		}
		setCurTime(curTime);
	}
	
	/**
	 * In 12-hour mode, hour 0 shows as 12 am, 12 as 12 pm and 13 as 1 pm. Minutes are padded to
	 * two digits but hours are not, so 13:05 shows as 1:05 pm or 13:05.
	 */
	private String timeToText(int hour, int minute) {
		boolean am = true;
        if (is24Hour==false) {
            if (hour >= 12) {
                hour -= 12;
                am = false;
            }
            if (hour == 0) 
                hour = 12;
        }
		if(minute<10){
			return is24Hour 
				? "" + hour + ":0" + minute
						: "" + hour + ":0" + minute + (am ? " am" : " pm");
		}else{
	    	return is24Hour 
				? "" + hour + ":" + minute
						: "" + hour + ":" + minute + (am ? " am" : " pm");
		}
	}
	
	private void SendAromaData(){
		// Sends now only when no ack is pending; otherwise the timer's next tick carries these
		// fields.
		if(isReceiveAck1){
			isReceiveAck1  = false;
			byte[] cmdData = new byte[5];
			cmdData[0]=(byte) 0;
			cmdData[1]=(byte) (aromaAlarmHour & 0xFF);
			cmdData[2]=(byte) (aromaAlarmMinute & 0xFF);
			// A duration of 540 (0x021C) goes out as byte 3 = 0x1C and byte 4 = 0x02.
			cmdData[3]=(byte) (curTime & 0xFF);
			cmdData[4]=(byte) (curTime >> 8);
			// OR keeps both flags in byte 0: power on with the high level gives 0x03.
			if(curPower) cmdData[0] |= (byte) 0x01;
			if(curHighLevel) cmdData[0] |= (byte) 0x02;
			sendBroadcast(MainService.SPP_AROMA_ALARM_SET,cmdData);
		}
		// Each edit resets the retries to three and restarts the 2.5 s timer.
		tryCount = 3;
		TryReSend(1);
	}
	/**
	 * Delivered only within this app's package; cmdData is left out for the GET request.
	 */
	private synchronized void sendBroadcast(int cmd, byte[] cmdData){
		Intent intent = new Intent();
        intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");  
        intent.putExtra("cmd", cmd);
        intent.setPackage(getPackageName());
        if(cmdData != null)
        	intent.putExtra("cmdData", cmdData);
        sendBroadcast(intent);
	}
}
