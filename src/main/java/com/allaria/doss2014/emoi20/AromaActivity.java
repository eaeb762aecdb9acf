/*
 * Lets the user set the diffuser's mist level, power and run time, and keeps the screen in step
 * with the device state held by MainService. Taps go through onClick to setCurTime, which clamps
 * the minutes to the level's cap. setCurTime then calls SendAromaData, which broadcasts a
 * four-byte SPP_AROMA_ADJUST command to the service. TryReSend repeats that command on a timer
 * until an aroma status broadcast arrives; the status clears the pending flag, stops the timer and
 * reloads level, power and minutes from the bound service. The resend and ack paths share curTime,
 * curLevel, curPower, isReceiveAck1, tryCount and mTimer with the timer thread under the
 * activity's monitor.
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
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for the aroma diffuser's timed mist run. The state is a level flag, a power flag and a
 * run time in minutes. Every change is broadcast as SPP_AROMA_ADJUST and resent until the service
 * reports an ack.
 */
public class AromaActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Timer driving the current resend cycle, or null when none is pending; each TryReSend call
	 * cancels it and may replace it, and tasks compare against it to tell whether they are stale.
	 */
	private Timer mTimer = null;

	/**
	 * Run time in minutes, clamped by setCurTime to 180 at the high level and 360 otherwise.
	 */
	private int curTime = 60;
	/**
	 * True after a level_100 tap, false after level_30; it picks the time cap and byte 1 of the
	 * command.
	 */
	private boolean curLevel = false;
	private boolean curPower = false;
	@Override
	public void onClick(View v) {
		// Level taps send only when the level actually changes; time taps pass false, so
		// setCurTime sends only if the clamped minutes differ.
		boolean send = false;
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.level_30:
			if(curLevel != false){
				send = true;
			}
			curLevel = false;
			setCurTime(curTime,send);
			break;
		case R.id.level_100:
			if(curLevel != true){
				send = true;
			}
			// Selecting the high level can lower the minutes: with curTime 240, setCurTime caps it
			// to 180 and sends.
			curLevel = true;
			setCurTime(curTime,send);
			break;
		case R.id.time_60:
			setCurTime(60,false);
			break;
		case R.id.time_120:
			setCurTime(120,false);
			break;
		case R.id.time_180:
			setCurTime(180,false);
			break;
		case R.id.time_240:
			setCurTime(240,false);
			break;
		// The time_360 and time_540 views set 300 and 360 minutes, and updateUI highlights them
		// for those values.
		case R.id.time_360:
			setCurTime(300,false);
			break;
		case R.id.time_540:
			setCurTime(360,false);
			break;
		case R.id.power_onoff:
			// Power always toggles and resends, with the minutes unchanged.
			curPower = !curPower;
			setCurTime(curTime,true);
			break;
		default:
				break;
		}
	}
	private Button back_button;
	private ImageView level_30;
	private ImageView level_100;
	private ImageView power_onoff;
	private ImageView time_60;
	private ImageView time_120;
	private ImageView time_180;
	private ImageView time_240;
	private ImageView time_360;
	private ImageView time_540;
	private SharedPreferences preferences;

	private int isLightLayout = 0;
	private int model = 0;
	private boolean isSelect = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// mMainService stays null until onServiceConnected runs, so a status that arrives before
		// then skips the state reload.
		getApplicationContext().bindService(new Intent(this, MainService.class), mMainServiceConnection, BIND_AUTO_CREATE);
		
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.allaria.doss2014.emoi20.action.send_status");
		intentFilter.addAction("com.allaria.doss2014.emoi20.action.send_light_status");
		// The same receiver is unregistered in onDestroy; only send_status actions are acted on.
		registerReceiver(mReceiverMain, intentFilter);
		
		this.setResult(RESULT_CANCELED);
		
		// The model is read only when isSelect is stored as true; otherwise model stays 0 and the
		// standard layout is used.
		preferences = getSharedPreferences(MainActivity.preferenccesFileName, Context.MODE_MULTI_PROCESS);
		isSelect = preferences.getBoolean("isSelect", false);
		if(isSelect)
			model = preferences.getInt("model", 0);
		
		// Asks the service for the current aroma state, which comes back as an aroma status
		// handled in mReceiverMain.
		sendBroadcast(MainService.SPP_AROMA_GET, null);
		
		initLayout();
	}

	private void initLayout(){
		// Model 3 gets an alternate layout; both layouts must define every view id looked up
		// below, or the listener calls throw.
		if(model == 3)
			setContentView(R.layout.activity_aroma_1);
		else
			setContentView(R.layout.activity_aroma);
		
		back_button = (Button)findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		level_30 = (ImageView)findViewById(R.id.level_30);
		level_100 = (ImageView)findViewById(R.id.level_100);
		power_onoff = (ImageView)findViewById(R.id.power_onoff);
		time_60 = (ImageView)findViewById(R.id.time_60);
		time_120 = (ImageView)findViewById(R.id.time_120);
		time_180 = (ImageView)findViewById(R.id.time_180);
		time_240 = (ImageView)findViewById(R.id.time_240);
		time_360 = (ImageView)findViewById(R.id.time_360);
		time_540 = (ImageView)findViewById(R.id.time_540);
		level_30.setOnClickListener(this);
		level_100.setOnClickListener(this);
		power_onoff.setOnClickListener(this);
		time_60.setOnClickListener(this);
		time_120.setOnClickListener(this);
		time_180.setOnClickListener(this);
		time_240.setOnClickListener(this);
		time_360.setOnClickListener(this);
		time_540.setOnClickListener(this);
		updateUI();
	}
	
	/**
	 * Redraws from the fields only and sends nothing; the high level hides the three longest time
	 * options, matching its 180-minute cap.
	 */
	private void updateUI(){
		if(curLevel){
			level_30.setImageResource(R.drawable.level_30);
			level_100.setImageResource(R.drawable.level_100_select);
			time_540.setVisibility(View.GONE);
			time_360.setVisibility(View.GONE);
			time_240.setVisibility(View.GONE);
		}else{
			level_30.setImageResource(R.drawable.level_30_select);
			level_100.setImageResource(R.drawable.level_100);
			time_540.setVisibility(View.VISIBLE);
			time_360.setVisibility(View.VISIBLE);
			time_240.setVisibility(View.VISIBLE);
		}
		if(curPower){
			power_onoff.setImageResource(R.drawable.power_on);
		}else{
			power_onoff.setImageResource(R.drawable.power_off);
		}
		int lev;
		// Buckets the minutes at the midpoints between options, so off-grid values still highlight
		// the nearest one; 300 gives lev 4 (time_360) and 360 gives lev 5 (time_540).
		if(curTime < 90) lev = 0;
		else if(curTime < 150) lev = 1;
		else if(curTime < 210) lev = 2;
		else if (curTime < 270) lev = 3;
		else if (curTime < 330) lev = 4;
		else lev = 5;
		// All time images are reset first so exactly one ends up selected by the switch below.
		time_60.setImageResource(R.drawable.time_60);
		time_120.setImageResource(R.drawable.time_120);
		time_180.setImageResource(R.drawable.time_180);
		time_240.setImageResource(R.drawable.time_240);
		time_360.setImageResource(R.drawable.time_360);
		time_540.setImageResource(R.drawable.time_540);
		switch (lev) {
		case 1:
			time_120.setImageResource(R.drawable.time_120_select);
			break;

		case 2:
			time_180.setImageResource(R.drawable.time_180_select);
			break;
		case 3:
			time_240.setImageResource(R.drawable.time_240_select);
			break;
		case 4:
			time_360.setImageResource(R.drawable.time_360_select);
			break;
		case 5:
			time_540.setImageResource(R.drawable.time_540_select);
			break;
		default:
			time_60.setImageResource(R.drawable.time_60_select);
			break;
		}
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
			// Returning true consumes volume key presses on this screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void SendAromaData(){
		// Only one command is in flight at a time: while an ack is pending nothing is sent now,
		// and the next resend tick carries the latest fields instead.
		if(isReceiveAck1){
			isReceiveAck1  = false;
			byte[] cmdData = new byte[4];
			cmdData[0]=(byte) 0;
			cmdData[1]=(byte) 0;
			// Minutes go little-endian: 300 (0x012C) becomes byte 2 = 0x2C and byte 3 = 0x01;
			// bytes 0 and 1 hold power and level as 0 or 1.
			cmdData[2]=(byte) (curTime & 0xFF);
			cmdData[3]=(byte) (curTime >> 8);
			if(curPower) cmdData[0] = (byte) 0x01;
			if(curLevel) cmdData[1] = (byte) 0x01;
			sendBroadcast(MainService.SPP_AROMA_ADJUST,cmdData);
		}
		// Every call restarts the cycle with three retries, so the first resend comes 2.5 s after
		// the latest change.
		tryCount = 3;
		TryReSend(1);
	}
	
	/**
	 * Targets this app's own package; cmdData is omitted when null, as for the GET request.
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
	
	private final BroadcastReceiver mReceiverMain = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();

			if ("com.allaria.doss2014.emoi20.action.send_status".equals(action)) {
				final int cmd_code = intent.getIntExtra("status_change_code", -1);
				switch (cmd_code) {
				case MainApplication.aroma_change:
				case MainApplication.aroma_set:
					// Both aroma statuses count as acks. The current state is read back from the
					// service in the same packed form as getCurTime: bit 16 is the level, bit 17
					// is power, and the low 16 bits are the minutes.
					synchronized (AromaActivity.this) {
						isReceiveAck1 = true;
						// TryReSend(0) only cancels the timer, ending retries for whatever command
						// was pending.
						TryReSend(0);
					}
					// Without a bound service the ack still clears the pending flag, but the
					// screen keeps its local values.
					if(mMainService != null){
						final int tmp = mMainService.getCurTime();
						curLevel = false;
						if((tmp&MainService.AROMA_LEVEL_FLAG) != 0)
							curLevel = true;
						curPower = false;
						if((tmp&MainService.AROMA_POWER_FLAG) != 0)
							curPower = true;
						curTime = tmp&MainService.AROMA_TIME_MAST;
						updateUI();
					}
					break;
				default:
					break;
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
	/**
	 * A repeat above 0 starts a fresh timer and 0 only stops the running one; this method and the
	 * task body hold the same lock, so the ack path and the timer never interleave on mTimer.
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
					synchronized (AromaActivity.this) {
						// A task whose timer was cancelled or replaced while it waited does nothing.
						if(mTimer != timer) return;
						// Each tick resends the current fields; with three retries the device gets
						// the first send plus resends at 2.5, 5 and 7.5 s.
						if(tryCount > 0){
							tryCount--;
							isReceiveAck1  = false;
							Intent intent = new Intent();  
					        intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");  
					        intent.putExtra("cmd", MainService.SPP_AROMA_ADJUST);
					        intent.setPackage(AromaActivity.this.getPackageName());
					        byte[] cmdData = new byte[4];
							cmdData[0]=(byte) 0;
							cmdData[1]=(byte) 0;
							cmdData[2]=(byte) (curTime & 0xFF);
							cmdData[3]=(byte) (curTime >> 8);
							if(curPower) cmdData[0] = (byte) 0x01;
							if(curLevel) cmdData[1] = (byte) 0x01;
					        intent.putExtra("cmdData", cmdData);
					        sendBroadcast(intent);
						}else{
							// Out of retries: the pending flag is cleared so the next change sends
							// immediately, and the timer stops itself.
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
	 * Packs level and power as flag bits above the minutes, the same form the receiver decodes
	 * from MainService.getCurTime.
	 */
	public int getCurTime(){
		int cut = curTime;
		if(curLevel) cut += MainService.AROMA_LEVEL_FLAG;
		if(curPower) cut += MainService.AROMA_POWER_FLAG;
		return cut;
	}
	
	/**
	 * Clamps the minutes, sends when they change or isSend forces it, and always redraws; at the
	 * low level, a request for 540 becomes 360.
	 */
	public synchronized void setCurTime(int time,boolean isSend){
		int defaultTime = 360;
		if(curLevel) defaultTime = 180;
		if(time > defaultTime) time = defaultTime;
		if(curTime != time || isSend){
			curTime = time;
			SendAromaData();
		}
		updateUI();
	}
	
	public synchronized void setPower(){
	}

	@Override
	public void onBackPressed() {
		// Any isLightLayout other than 0 makes Back rebuild the layout instead of leaving the
		// screen.
		if(isLightLayout != 0){
			isLightLayout = 0;
			initLayout();
		}else{
			super.onBackPressed();
		}
	}
}
