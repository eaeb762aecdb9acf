/*
 * Shows and edits a device's schedule: two alarms, auto light on/off times, auto music on/off
 * times and, for some models, an aroma start time, mist duration and level. All settings live in
 * fields of the activity. CheckAlarm fills them from the bound MainService's alarm bytes, and
 * updataUI shows them. Taps open TimeActivity or MinuteActivity, whose results come back as
 * broadcasts to mPlayerEvtReceiver. Every change ends in SendAlarmData, which packs all fields
 * into one byte array and broadcasts it to the service. Reading needs the service connection
 * first, so loading happens again in onServiceConnected.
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
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.allaria.doss2014.emoi20.myutils.MyUtils;
import com.allaria.doss2014.emoi20.myutils.SegmentedCircle;

public class AlarmActivity extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener
{

	/**
	 * Index codes passed to TimeActivity as the "index" extra and returned in the MESSAGE_SET_TIME
	 * broadcast, so that enterTimeSet and setTime know which hour/minute pair to read or write.
	 */
	private static final int CURTIMESET_AUTOLIGHTON = 0;
	private static final int CURTIMESET_AUTOLIGHTOFF = 1;
	private static final int CURTIMESET_AUTOMUSICON = 2;
	private static final int CURTIMESET_AUTOMUSICOFF = 3;
	private static final int CURTIMESET_ALARM1 = 4;
	private static final int CURTIMESET_ALARM2 = 5;
	private static final int CURTIMESET_AROMA = 6;
	
	private TableRow turn_on_time;
	private TableRow mist_time;
	private TextView turn_on_time_title;
	private TextView mist_time_title;
	private TextView alarm_aroma_30ml;
	private TextView alarm_aroma_100ml;
	private LinearLayout alarm_aroma_enable;
	private TableRow alarm_aroma_level;
	private SegmentedCircle auto_aroma_switch;
	
	private TableRow auto_light_on_time_button = null;
	private TableRow auto_light_off_time_button = null;
	private TableRow auto_music_on_time_button = null;
	private TableRow auto_music_off_time_button = null;
	private RelativeLayout alarm1_time_button = null;
	private RelativeLayout alarm2_time_button = null;
	
	/**
	 * Defaults shown until CheckAlarm receives a valid alarm block from the service.
	 */
	private int autoLightOffTimeHour = 17;
	private int autoLightOffTimeMinute= 30;
	private int autoLightOnTimeHour = 13;
	private int autoLightOnTimeMinute = 30;
	private int autoMusicOffTimeHour = 12;
	private int autoMusicOffTimeMinute= 0;
	private int autoMusicOnTimeHour = 5;
	private int autoMusicOnTimeMinute = 30;
	private int alarm1Hour = 6;
	private int alarm1Minute = 30;
	private int alarm2Hour = 7;
	private int alarm2Minute = 30;
	private boolean isAlarm1on = false;
	private boolean isAlarm2on = false;
	private boolean isAutoMusicOn = false;
	private boolean isAutoLightOn = false;
	
	private TextView auto_light_on_title = null;
	private TextView auto_light_off_title = null;
	private TextView auto_music_on_title = null;
	private TextView auto_music_off_title = null;
	private TextView alarm1_time_title = null;
	private TextView alarm2_time_title = null;
	
	private Button back_button = null;
	
	private SegmentedCircle auto_light_switch = null;
	private SegmentedCircle auto_music_switch = null;
	private SegmentedCircle alarm1_switch = null;
	private SegmentedCircle alarm2_switch = null;
	
	private MyUtils myUtils = new MyUtils(); 
	
	/**
	 * Set in onCreate from the system 12/24 hour setting; timeToText is the only reader.
	 */
	private boolean is24Hour = false;
	/**
	 * Read from preferences only when "isSelect" is stored true, otherwise it stays 0. Below 3
	 * hides the whole aroma section, and 2 or above makes SendAlarmData send 24 bytes instead of
	 * 18.
	 */
	private int model = 0;
	private boolean isSelect = false;
	private boolean curPower = false;  // current the power of aroma utensils
	private boolean curHighLevel = false; // the level of current aroma utensils 
	/**
	 * Aroma start time, loaded from bytes 18 and 19 of the service's alarm block.
	 */
	private int aromaAlarmHour = 13;
	private int aromaAlarmMinute = 30;
	/**
	 * Mist duration, shown as whole hours (curTime/60) and sent as two bytes, low then high.
	 * setCurTime caps it at 540, or at 180 when curHighLevel is set.
	 */
	private int curTime = 60;
	
	/**
	 * Non-null only between onServiceConnected and a disconnect or onDestroy; CheckAlarm reads
	 * nothing while it is null.
	 */
	private MainService mMainService = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		// A missing setting returns null, which fails the "24" test and falls back to 12-hour
		// display.
		String strTimeFormat=Settings.System.getString(this.getContentResolver(),Settings.System.TIME_12_24);                                 
		if("24".equals(strTimeFormat))                                                                
		{//24小时制
			is24Hour = true;
		}                                                               
		else                                                                                                           
		{//12小时制                                                
			is24Hour = false;
		}
		
		preferences = getSharedPreferences(MainActivity.preferenccesFileName, Context.MODE_MULTI_PROCESS);
		isSelect = preferences.getBoolean("isSelect", false);
		if(isSelect)
		{
			model = preferences.getInt("model", 0);
		}
		// Bound through the application context so that the unbindService call in onDestroy, made
		// on the same context, matches. BIND_AUTO_CREATE starts the service if needed.
		getApplicationContext().bindService(new Intent(this,MainService.class), mMainServiceConnection,BIND_AUTO_CREATE);
		
		IntentFilter playerFilter = new IntentFilter();
		playerFilter.addAction("com.allaria.doss2014.emoi20.action.send_status");
		playerFilter.addAction("com.allaria.doss2014.emoi20.action.send_message");
		registerReceiver(mPlayerEvtReceiver,playerFilter);
		
		setContentView(R.layout.alarm_activity);
		// Called before the views are looked up. At this point mMainService is normally still
		// null, because the connection callback arrives later, so the defaults stay and are shown
		// by initUI and updataUI.
		CheckAlarm();
		initUI();
		updataUI();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true for both volume keys consumes them, so the system volume does not change
		// while this screen is in front.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Releases the receiver and the binding made in onCreate, using the same application
		// context for the unbind.
		unregisterReceiver(mPlayerEvtReceiver);
    	getApplicationContext().unbindService(mMainServiceConnection);
		mMainService=null;
		super.onDestroy();
	}

	private void initUI()
	{
		auto_light_switch = 
                (SegmentedCircle) findViewById(R.id.auto_light_switch);
		auto_music_switch = 
                (SegmentedCircle) findViewById(R.id.auto_music_switch);
		alarm1_switch = 
                (SegmentedCircle) findViewById(R.id.alarm1_switch);
		alarm2_switch = 
                (SegmentedCircle) findViewById(R.id.alarm2_switch);

		// 设置使用自定义图片
		Drawable buttonDrawable = new Drawable() {

			@Override
			public void setColorFilter(ColorFilter cf) {

			}

			@Override
			public void setAlpha(int alpha) {

			}

			@Override
			public int getOpacity() {
				return 0;
			}

			@Override
			public void draw(Canvas canvas) {
				canvas.drawColor(0xFF0000);
			}
		        };
		auto_light_switch.setButtonDrawable(buttonDrawable);
		
		auto_light_on_time_button = (TableRow) findViewById(R.id.auto_light_on_time_button);
		auto_light_on_time_button.setOnClickListener(this);
		auto_light_off_time_button = (TableRow) findViewById(R.id.auto_light_off_time_button);
		auto_light_off_time_button.setOnClickListener(this);
		auto_music_on_time_button = (TableRow) findViewById(R.id.auto_music_on_time_button);
		auto_music_on_time_button.setOnClickListener(this);
		auto_music_off_time_button = (TableRow) findViewById(R.id.auto_music_off_time_button);
		auto_music_off_time_button.setOnClickListener(this);
		
		auto_light_on_title = (TextView) findViewById(R.id.auto_light_on_title);
		auto_light_off_title = (TextView) findViewById(R.id.auto_light_off_title);
		auto_music_on_title = (TextView) findViewById(R.id.auto_music_on_title);
		auto_music_off_title = (TextView) findViewById(R.id.auto_music_off_title);
		
		back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		
		alarm1_time_button = (RelativeLayout) findViewById(R.id.alarm1_time_button);
		alarm2_time_button = (RelativeLayout) findViewById(R.id.alarm2_time_button);
		alarm1_time_title = (TextView) findViewById(R.id.alarm1_time_title);
		alarm2_time_title = (TextView) findViewById(R.id.alarm2_time_title);
		alarm1_time_button.setOnClickListener(this);
		alarm2_time_button.setOnClickListener(this);
		
		auto_light_switch.setOnCheckedChangeListener(this);
		auto_music_switch.setOnCheckedChangeListener(this);
		alarm1_switch.setOnCheckedChangeListener(this);
		alarm2_switch.setOnCheckedChangeListener(this);
		

		alarm_aroma_level = (TableRow)findViewById(R.id.alarm_aroma_level);
		alarm_aroma_enable = (LinearLayout)findViewById(R.id.alarm_aroma_enable);
		auto_aroma_switch = 
                (SegmentedCircle)findViewById(R.id.auto_aroma_switch);
		alarm_aroma_30ml = (TextView)findViewById(R.id.alarm_aroma_30ml);
		alarm_aroma_100ml = (TextView)findViewById(R.id.alarm_aroma_100ml);
		turn_on_time = (TableRow)findViewById(R.id.turn_on_time);
		mist_time = (TableRow)findViewById(R.id.mist_time);
		turn_on_time_title = (TextView)findViewById(R.id.turn_on_time_title);
		mist_time_title = (TextView)findViewById(R.id.mist_time_title);
		
		alarm_aroma_30ml.setOnClickListener(this);
		alarm_aroma_100ml.setOnClickListener(this);
		turn_on_time.setOnClickListener(this);
		mist_time.setOnClickListener(this);
		
		
		auto_aroma_switch.setOnCheckedChangeListener(this);
		
		
		// Models 0 to 2 hide the whole aroma block. Model 3 hides only the level row (30 ml / 100
		// ml). Higher models show everything.
		if(model < 3)
		{
			alarm_aroma_enable.setVisibility(View.GONE);
		}
		else if(model == 3)
		{
			alarm_aroma_level.setVisibility(View.GONE);
		}
		
	}
	
	
	/**
	 * Converts a 24-hour time into display text. The minute is padded to two digits, but the hour
	 * is not. In 12-hour mode, 13:05 gives "1:05 pm", 0:30 gives "12:30 am" and 12:00 gives "12:00
	 * pm"; in 24-hour mode, 9:05 gives "9:05".
	 */
	private String timeToText(int hour,int minute)
	{
		boolean am = true;
		
		if(!is24Hour)
		{
			if(hour >= 12)
			{
				am = false;
				hour -= 12;
			}	
			if(hour == 0)
			{
				hour = 12;
			}
		}
		
		if(minute < 10)
		{
			if(is24Hour)
				return hour + ":" + "0" + minute;
			else 
				return hour + ":" + "0" + minute +(am ? " am" : " pm");
		}
		else
		{
			if(is24Hour)
				return hour + ":" + minute;
			else
				return hour + ":" + minute +(am ? " am" : " pm");
		}
	}
	
	
	
	private void updataUI()
	{
		turn_on_time_title.setText(timeToText(aromaAlarmHour,aromaAlarmMinute));
		// Integer division drops partial hours: 90 minutes shows as "1" followed by the hours
		// string.
		mist_time_title.setText(String.valueOf(curTime/60) + " " + this.getString(R.string.hours));
		
		auto_light_on_title.setText(timeToText(autoLightOnTimeHour,autoLightOnTimeMinute));
		auto_light_off_title.setText(timeToText(autoLightOffTimeHour,autoLightOffTimeMinute));
		auto_music_on_title.setText(timeToText(autoMusicOnTimeHour,autoMusicOnTimeMinute));
		auto_music_off_title.setText(timeToText(autoMusicOffTimeHour,autoMusicOffTimeMinute));
		alarm1_time_title.setText(timeToText(alarm1Hour,alarm1Minute));
		alarm2_time_title.setText(timeToText(alarm2Hour,alarm2Minute));
		// Listeners are removed before setChecked so that changing the switches from code does not
		// fire onCheckedChanged, which would call SendAlarmData again. They are restored right
		// after.
		auto_light_switch.setOnCheckedChangeListener(null);
		auto_music_switch.setOnCheckedChangeListener(null);
		alarm1_switch.setOnCheckedChangeListener(null);
		alarm2_switch.setOnCheckedChangeListener(null);
		auto_aroma_switch.setOnCheckedChangeListener(null);
		auto_light_switch.setChecked(isAutoLightOn);
		auto_music_switch.setChecked(isAutoMusicOn);
		alarm1_switch.setChecked(isAlarm1on);
		alarm2_switch.setChecked(isAlarm2on);
		auto_aroma_switch.setChecked(curPower);
		
		auto_light_switch.setOnCheckedChangeListener(this);
		auto_music_switch.setOnCheckedChangeListener(this);
		alarm1_switch.setOnCheckedChangeListener(this);
		alarm2_switch.setOnCheckedChangeListener(this);
		auto_aroma_switch.setOnCheckedChangeListener(this);
		
		// Marks the selected level button with the "select" background and the other with the
		// plain one.
		if(curHighLevel)
		{
			alarm_aroma_30ml.setBackgroundResource(R.drawable.button_round);
			alarm_aroma_100ml.setBackgroundResource(R.drawable.button_round_select);
		}
		else
		{
			alarm_aroma_30ml.setBackgroundResource(R.drawable.button_round_select);
			alarm_aroma_100ml.setBackgroundResource(R.drawable.button_round);
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// Cases that open another screen return without refreshing. Only the two level buttons
		// break out of the switch to reach updataUI.
		switch (id)
		{
		case R.id.back_button:
			this.finish();
			return;
		case R.id.auto_light_on_time_button:
			enterTimeSet(CURTIMESET_AUTOLIGHTON);
			return;
		case R.id.auto_light_off_time_button:
			enterTimeSet(CURTIMESET_AUTOLIGHTOFF);
			return;
		case R.id.auto_music_on_time_button:
			enterTimeSet(CURTIMESET_AUTOMUSICON);
			return;
		case R.id.auto_music_off_time_button:
			enterTimeSet(CURTIMESET_AUTOMUSICOFF);
			return;
		
		case R.id.alarm1_time_button:
			enterTimeSet(CURTIMESET_ALARM1);
			return;
		case R.id.alarm2_time_button:
			enterTimeSet(CURTIMESET_ALARM2);
			return;
			
		case R.id.turn_on_time:
			enterTimeSet(CURTIMESET_AROMA);
			return;
			
		case R.id.mist_time:
			// MinuteActivity receives the current duration and level. Its result comes back as a
			// MESSAGE_SET_MINUTE broadcast handled in mPlayerEvtReceiver.
			Intent serverIntent = new Intent(this, MinuteActivity.class);
			serverIntent.putExtra("curTime", curTime);
			serverIntent.putExtra("curHighLevel", curHighLevel);
			startActivity(serverIntent);
			return;
		
		case R.id.alarm_aroma_30ml:
			// Acts only when the level actually changes. Moving to low raises the cap to 540, so
			// the current duration stays valid without clamping.
			if(curHighLevel)
			{
				curHighLevel = false;
				SendAlarmData();
			}
			break;
			
		case R.id.alarm_aroma_100ml:
			if (!curHighLevel)
			{
				curHighLevel = true;
				// Moving to high lowers the cap to 180, so the duration is clamped before sending:
				// 300 becomes 180.
				setCurTime(curTime);
				SendAlarmData();
			}
			break;
			
			
		default:
			return;
		}
		updataUI();
	}

	/**
	 * Looks up the current time of the chosen setting and opens TimeActivity with it. An unknown
	 * index returns without opening anything.
	 */
	private void enterTimeSet(int index)
	{
		int hour = 0;
		int minute = 0;
		switch (index)
		{
		case CURTIMESET_AUTOLIGHTON:
			hour = autoLightOnTimeHour;
			minute = autoLightOnTimeMinute;
			break;
		case CURTIMESET_AUTOLIGHTOFF:
			hour = autoLightOffTimeHour;
			minute = autoLightOffTimeMinute;
			break;
		case CURTIMESET_AUTOMUSICON:
			hour = autoMusicOnTimeHour;
			minute = autoMusicOnTimeMinute;
			break;
		case CURTIMESET_AUTOMUSICOFF:
			hour = autoMusicOffTimeHour;
			minute = autoMusicOffTimeMinute;
			break;
		case CURTIMESET_ALARM1:
			hour = alarm1Hour;
			minute = alarm1Minute;
			break;
		case CURTIMESET_ALARM2:
			hour = alarm2Hour;
			minute = alarm2Minute;
			break;
			
		case CURTIMESET_AROMA:
			hour = aromaAlarmHour;
			minute = aromaAlarmMinute;
			break;
			
		default:
			return;
		}

		Intent serverIntent = new Intent(this, TimeActivity.class);
		// hour in the high byte, minute in the low byte
		int time = hour * 256 + minute;
		serverIntent.putExtra("time", time);
		serverIntent.putExtra("index", index);
		startActivity(serverIntent);
	}
	
	/**
	 * Stores a time returned from TimeActivity. An unchanged time returns early, so nothing is
	 * redrawn or resent. An unknown index, such as the -1 default of a missing extra, also
	 * returns.
	 */
	private void setTime(int hour,int minute,int index)
	{
		switch (index)
		{
		case CURTIMESET_AUTOLIGHTON:
			if(hour == autoLightOnTimeHour && 
			minute == autoLightOnTimeMinute)
			{
				return;
			}
			autoLightOnTimeHour = hour;
			autoLightOnTimeMinute = minute;
			
			break;
		case CURTIMESET_AUTOLIGHTOFF:
			if(hour == autoLightOffTimeHour && 
			minute == autoLightOffTimeMinute)
			{
				return;
			}
			autoLightOffTimeHour = hour;
			autoLightOffTimeMinute = minute;
			break;
		case CURTIMESET_AUTOMUSICON:
			if(hour == autoMusicOnTimeHour && 
			minute == autoMusicOnTimeMinute)
			{
				return;
			}
			autoMusicOnTimeHour = hour;
			autoMusicOnTimeMinute = minute;
			break;
		case CURTIMESET_AUTOMUSICOFF:
			if(hour == autoMusicOffTimeHour && 
			minute == autoMusicOffTimeMinute)
			{
				return;
			}
			autoMusicOffTimeHour = hour;
			autoMusicOffTimeMinute = minute;
			break;
		case CURTIMESET_ALARM1:
			if(hour == alarm1Hour && 
			minute == alarm1Minute)
			{
				return;
			}
			alarm1Hour = hour;
			alarm1Minute = minute;
			break;
		case CURTIMESET_ALARM2:
			if(hour == alarm2Hour && 
			minute == alarm2Minute)
			{
				return;
			}
			alarm2Hour = hour;
			alarm2Minute = minute;
			break;
			
		case CURTIMESET_AROMA:
			if(hour == aromaAlarmHour && 
			minute == aromaAlarmMinute)
			{
				return;
			}
			aromaAlarmHour = hour;
			aromaAlarmMinute = minute;
			break;
			
		default:
			return;
		}
		updataUI();
		SendAlarmData();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		SendAlarmData();
	}
	
	private void SendAlarmData()
	{
		// The flags are refreshed from the switches first, so the packet matches what the screen
		// shows.
		if(auto_aroma_switch.isChecked())
		{
			curPower = true;
		}
		else
			curPower = false;
		
		if(alarm1_switch.isChecked())
		{
			isAlarm1on = true;
		}
		else
			isAlarm1on = false;
		
		if(alarm2_switch.isChecked())
		{
			isAlarm2on = true;
		}
		else
			isAlarm2on = false;
		
		if(auto_light_switch.isChecked())
		{
			isAutoLightOn = true;
		}
		else
			isAutoLightOn = false;
		
		if(auto_music_switch.isChecked())
		{
			isAutoMusicOn = true;
		}
		else
			isAutoMusicOn = false;
		
		// Six three-byte entries fill bytes 0 to 17: alarm 1, alarm 2, light on, light off, music
		// on, music off. Each entry is hour, minute, then a flag of 0xff or 0. Both light entries
		// use isAutoLightOn, and both music entries use isAutoMusicOn.
		byte[] cmdData;
		if(model >= 2)
			cmdData = new byte[24];
		else
			cmdData = new byte[18];
		
		cmdData[0] = (byte) (alarm1Hour & 0xff);
		cmdData[1] = (byte) (alarm1Minute & 0xff);
		if(isAlarm1on)
			cmdData[2] = (byte)0xff;
		else
			cmdData[2] = (byte)0;
		
		cmdData[3] = (byte) (alarm2Hour & 0xff);
		cmdData[4] = (byte) (alarm2Minute & 0xff);
		if(isAlarm2on)
			cmdData[5] = (byte)0xff;
		else
			cmdData[5] = (byte)0;
		
		cmdData[6] = (byte) (autoLightOnTimeHour & 0xff);
		cmdData[7] = (byte) (autoLightOnTimeMinute & 0xff);
		if(isAutoLightOn)
			cmdData[8] = (byte)0xff;
		else
			cmdData[8] = (byte)0;
		
		cmdData[9] = (byte) (autoLightOffTimeHour & 0xff);
		cmdData[10] = (byte) (autoLightOffTimeMinute & 0xff);
		if(isAutoLightOn)
			cmdData[11] = (byte)0xff;
		else
			cmdData[11] = (byte)0;
		
		cmdData[12] = (byte) (autoMusicOnTimeHour & 0xff);
		cmdData[13] = (byte) (autoMusicOnTimeMinute & 0xff);
		if(isAutoMusicOn)
			cmdData[14] = (byte)0xff;
		else
			cmdData[14] = (byte)0;
		
		cmdData[15] = (byte) (autoMusicOffTimeHour & 0xff);
		cmdData[16] = (byte) (autoMusicOffTimeMinute & 0xff);
		if(isAutoMusicOn)
			cmdData[17] = (byte)0xff;
		else
			cmdData[17] = (byte)0;
		
		// Byte 18 is the aroma hour, 19 the aroma minute, 20 the power flag, and 21 and 22 curTime
		// low then high. For example, 540 = 2*256+28 gives 28 and 2. In byte 23, bit 0 is the
		// level; the new array starts at zero, so the OR leaves exactly 1.
		if(model >= 2)
		{
			cmdData[20] = 0;
			cmdData[18] = (byte) (aromaAlarmHour & 0xff);
			cmdData[19] = (byte) (aromaAlarmMinute & 0xff);
			cmdData[21] = (byte) (curTime & 0xff);
			cmdData[22] = (byte) (curTime >> 8);
			if(curPower)
				cmdData[20] = (byte)0xff;
			if(curHighLevel)
			{
				cmdData[23] |= 1;
			}
		}
		
		// Uses the private two-argument overload below, which wraps the command and data in an
		// intent.
		sendBroadcast(MainService.SPP_ALARM_ADJUST, cmdData);
		// Logs the outgoing block as hex text.
		Log.e("发送闹钟", new String(myUtils.bytesToHexTextWithLength(cmdData, cmdData.length)));
	}
	
	/**
	 * 通知后台处理函数
	 * @param cmd
	 * @param cmdData
	 */

	private void sendBroadcast(int cmd, byte[] cmdData)
	{
		
		Intent intent = new Intent();  
		intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");
		intent.putExtra("cmd", cmd); 
		if(cmdData!=null)
		{
			intent.putExtra("cmdData", cmdData);   
		}
		
		sendBroadcast(intent);
	}
	
	
    /**
     * Loads the settings from the service's alarm bytes. It reads only when the service is bound
     * and the block has at least 24 bytes. Bytes are converted to unsigned, and the six
     * hour/minute pairs must be below 24 and 60, or every field is left as it was. Flags are
     * tested on bit 0x80, so the 0xff written by SendAlarmData reads as on. The light flag comes
     * from byte 11 and the music flag from byte 17. The aroma bytes 18 to 23 are taken without
     * range checks.
     */
    private void CheckAlarm()
    {
    	if(mMainService != null)
    	{
    		byte[] alarmsTmp=mMainService.getAlarms();
	    	if(alarmsTmp!=null&&alarmsTmp.length>=24)
	    	{
	    		int []alarms=new int[alarmsTmp.length];
	    		for(int i=0;i<alarmsTmp.length;i++)
	    		{
	    			
	    			alarms[i] = (int) (alarmsTmp[i]&0xff);
	    		}
	    		if(alarms[0]<24&&alarms[1]<60&&alarms[3]<24&&alarms[4]<60&&alarms[6]<24&&alarms[7]<60&&alarms[9]<24&&alarms[10]<60&&alarms[12]<24&&alarms[13]<60&&alarms[15]<24&&alarms[16]<60)
	    		{
	    			alarm1Hour=alarms[0]; 
	    			alarm1Minute=alarms[1]; 
	    			if((alarms[2] & 0x80) != 0)
		    			isAlarm1on = true;
	    			else 
		    			isAlarm1on = false;
	    			alarm2Hour=alarms[3]; 
	    			alarm2Minute=alarms[4]; 
	    			if((alarms[5] & 0x80) != 0)
		    			isAlarm2on = true;
	    			else 
		    			isAlarm2on = false;
	    			autoLightOnTimeHour=alarms[6]; 
	    			autoLightOnTimeMinute=alarms[7]; 
	    			autoLightOffTimeHour=alarms[9]; 
	    			autoLightOffTimeMinute=alarms[10];
	    			
	    			if((alarms[11] & 0x80) != 0)
		    			isAutoLightOn = true;
	    			else 
		    			isAutoLightOn = false;
	    			
	    			autoMusicOnTimeHour=alarms[12]; 
	    			autoMusicOnTimeMinute=alarms[13];
	    			autoMusicOffTimeHour=alarms[15]; 
	    			autoMusicOffTimeMinute=alarms[16];
	    			
	    			if((alarms[17] & 0x80) != 0)
	    				isAutoMusicOn = true;
	    			else 
		    			isAutoMusicOn = false;
	    			
	    			aromaAlarmHour = alarms[18];
	    			aromaAlarmMinute = alarms[19];
	    			// Reverses the packing in SendAlarmData: bytes 28 and 2 give 28 + 2*256 = 540.
	    			curTime = alarms[21] + alarms[22] * 256;
	    			if((alarms[20] & 0x80) != 0)
	    				curPower = true;
	    			else
	    				curPower = false;
	    			if((alarms[23] & 1) != 0)
	    				curHighLevel = true;
	    			else
	    				curHighLevel = false;
	    			updataUI();
	    		}
	    	}
    	}
    }
    
    
    
    /**
     * Assigned in onCreate and read only there.
     */
    private SharedPreferences preferences;

    
    
    
    private ServiceConnection mMainServiceConnection = new ServiceConnection() 
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
        	// The cast to MainService.LocalBinder gives direct access to the service object. The
        	// saved alarms are loaded as soon as it is available.
        	mMainService = ((MainService.LocalBinder)service).getService();
        	CheckAlarm();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
        	// Until the service reconnects, CheckAlarm does nothing and the screen keeps its last
        	// values.
        	mMainService = null;
            
        }  
    };
    
    
    int EVENT=5;
    
    protected BroadcastReceiver mPlayerEvtReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();// 获得动作字符串
			if (action != null)
			{
				if ("com.allaria.doss2014.emoi20.action.send_status".equals(action))
				{
					// A missing code defaults to -1 and falls to the default case. alarm_change
					// reloads from the service, and spp_command_sendover asks the service for the
					// alarms again with SPP_GET_ALARM and no data.
					int cmd_code = intent.getIntExtra("status_change_code", -1);
					
					switch(cmd_code)
					{
						case MainApplication.alarm_change:
							CheckAlarm();
							break;
						case MainApplication.spp_command_sendover:
							sendBroadcast(MainService.SPP_GET_ALARM,null);
							break;
							
						default:
							break;
					}
				}
				else if("com.allaria.doss2014.emoi20.action.send_message".equals(action))
				{
					// Missing extras default to -1. An index of -1 matches no case in setTime, so
					// nothing changes.
					if(MainService.MESSAGE_SET_TIME == intent.getIntExtra("cmd", -1))
					{
						int hour = intent.getIntExtra("hour", -1);
						int minute = intent.getIntExtra("minute", -1);
						int index = intent.getIntExtra("index", -1);
						setTime(hour, minute, index);
					}
					else if (MainService.MESSAGE_SET_MINUTE == intent.getIntExtra("cmd", -1))
					{
						// The default of curTime makes a missing extra look unchanged, so nothing
						// is sent. A different value is clamped by setCurTime, then shown and
						// sent.
						int level = intent.getIntExtra("minute", curTime);
						if(level != curTime )
						{
							
							setCurTime(level);
							updataUI();
							SendAlarmData();
						}
					}
				}
			}
		}

	};
    
	
	/**
	 * Caps a mist duration at 540, or at 180 when curHighLevel is set, and stores it. For example,
	 * 600 on low becomes 540. Smaller values pass unchanged.
	 */
	public void setCurTime(int time)
	{
		int defaultTime = 540;
		if(curHighLevel)
			defaultTime = 180;
		if(time > defaultTime)
			time = defaultTime;
		
		if(curTime != time)
		{
			curTime = time;
		}
	}
	
}
