/*
 * Lets the user set a lamp's dimmer level and colour. Commands go out as BluetoothChat broadcasts,
 * while the activity stays bound to MainService and listens for its send_status reports. One
 * activity swaps among three layouts chosen by isLightLayout: the dimmer view, a colour picker
 * that also carries a dimmer slider, and an interactive colour view. A change is sent at once only
 * if the previous one was acknowledged; a timer then resends the latest value every 2.5 seconds,
 * up to three times. The timer tasks run on their own threads and synchronize on the activity, as
 * do TryReSend and the dimmer accessors.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.allaria.doss2014.emoi20.myutils.ColorPicker;
import com.allaria.doss2014.emoi20.myutils.MyLightView;
import com.allaria.doss2014.emoi20.myutils.interactionView;

import java.util.Timer;
import java.util.TimerTask;

public class lightActivity extends Activity implements MyLightView.OnMyClickListener,View.OnClickListener,MyLightView.OnSeekChangeListener,ColorPicker.OnColorChangedListener{

	/**
	 * Hidden when the stored model is 0.
	 */
	private LinearLayout color_layout = null;
	private MyLightView my_view = null;
	private Timer mTimer = null;
	/**
	 * Latest dimmer value requested or reported back by the service; the timer always resends this
	 * value rather than one captured earlier.
	 */
	private int curDimmer = 0;
	private int curColor = 0;
	private interactionView myInteractionView = null;
	/**
	 * True while a seek view is being touched, so incoming reports do not move the slider under
	 * the finger.
	 */
	private boolean keyPress = false;
	/**
	 * 0 is the dimmer layout, 1 the colour picker and 3 the interactive colour view; initLayout
	 * and onBackPressed read it.
	 */
	private int isLightLayout = 0;
	private Button back_button,cameraButton=null,color_button=null,color_back_button,color_hdButton=null,defaultButton = null;
	private ColorPicker myColorView = null;
	private SharedPreferences preferences;
	/**
	 * Stored "model" preference; 0 hides the colour controls.
	 */
	private int model = 0;
	
	/**
	 * Null until the binding completes and after a disconnect; the receiver checks it before
	 * reading the dimmer or colour.
	 */
	private MainService mMainService = null;
	private ServiceConnection mMainServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,IBinder service){
			mMainService = ((MainService.LocalBinder)service).getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName className){
			mMainService = null;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The binding is made on the application context, so onDestroy must unbind on that same
		// context.
		getApplicationContext().bindService(new Intent(this, MainService.class), mMainServiceConnection, Context.BIND_AUTO_CREATE);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.allaria.doss2014.emoi20.action.send_status");
		intentFilter.addAction("com.allaria.doss2014.emoi20.action.send_light_status");
		registerReceiver(mReceiverMain, intentFilter);
		
		// A caller waiting for a result gets RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		
		// MODE_MULTI_PROCESS makes the preferences reload when another process has changed the
		// file.
		preferences = getSharedPreferences(MainActivity.preferenccesFileName, Context.MODE_MULTI_PROCESS);
		
		model = preferences.getInt("model", 0);
		
		initLayout();
		
		
	}
	private void initLayout(){
		// Each call replaces the whole content view and looks up the views of the chosen layout
		// again.
		if(isLightLayout == 0){
			setContentView(R.layout.activity_light);
			// Asks for the current level so the report that follows can set the slider.
			sendBroadcast(MainService.SPP_LIGHT_CURRENT_LEVEL,null);
			
			my_view = (MyLightView)findViewById(R.id.my_view);
			
			back_button = (Button)findViewById(R.id.back_button);
			back_button.setOnClickListener(this);
			
			color_button = (Button)findViewById(R.id.colorButton);
			cameraButton = (Button)findViewById(R.id.cameraButton);
			color_hdButton = (Button)findViewById(R.id.color_hdButton);
			defaultButton = (Button)findViewById(R.id.defaultButton);
			
			color_layout = (LinearLayout)findViewById(R.id.color_layout);
			
			defaultButton.setOnClickListener(this);
			color_hdButton.setOnClickListener(this);
			cameraButton.setOnClickListener(this);
			color_button.setOnClickListener(this);
			my_view.setOnMyClickListener(this);
			my_view.setSeekBarChangeListener(this);
			
			// The view of the other layout keeps its last progress, so the slider position carries
			// over on a switch; before any colour picker exists the stored curDimmer is used.
			if(myColorView != null){
				my_view.setProgress(myColorView.getProgress());
			}else my_view.setProgress(curDimmer);
			
			if(model == 0){
				color_layout.setVisibility(View.GONE);
			}
		}else if(isLightLayout == 1){
			setContentView(R.layout.color_main);
			
			color_back_button = (Button)findViewById(R.id.color_back_button);
			color_back_button.setOnClickListener(this);
			
			myColorView = (ColorPicker)findViewById(R.id.colorPicker);
			myColorView.setSeekBarChangeListener(this);
			
			// Same carry-over in the other direction, falling back to curDimmer on the first
			// visit.
			if(my_view != null){
				myColorView.setProgress(my_view.getProgress());
			}else myColorView.setProgress(curDimmer);
			
			myColorView.setOnColorChangedListener(this);
		}else if(isLightLayout == 3){
			setContentView(R.layout.color_interact_main);
			
			color_back_button = (Button)findViewById(R.id.color_back_button);
			color_back_button.setOnClickListener(this);
			
			// Every colour from the interactive view goes straight into the ack-and-retry path.
			myInteractionView = (interactionView)findViewById(R.id.my_view);
			myInteractionView.setColorChangeListener(new interactionView.OnColorChangeListener() {
				public void onColorChange(View view, int color) {
					SendColorData(color);
				}
			});
		}
	}
	
	@Override
	public void onDestroy(){
		// my_view is always set because onCreate first builds layout 0.
		my_view.cancel();
		
		unregisterReceiver(mReceiverMain);
		getApplicationContext().unbindService(mMainServiceConnection);
		
		mMainService = null;
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The volume keys are consumed so that they do nothing on this screen.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void SendLightDimmerData(int Dimmer){
		
		// Only the low 8 bits are kept; for example, 300 becomes 44.
		setCurDimmer(Dimmer&0xff);
		// While an earlier level awaits acknowledgement the new one is only stored, and it goes
		// out with the next timer resend.
		if(isReceiveAck){
			isReceiveAck = false;
			byte []cmdData = {(byte)(getCurDimmer()&0xff)};
			sendBroadcast(MainService.SPP_LIGHT_ADJUST_LEVEL,cmdData);
		}
		// Each change restarts the timer with three resends, so a burst of changes keeps pushing
		// the latest value instead of queuing older ones.
		tryCount = 3;
		TryReSend(1);
	}
	private void SendColorData(int color){
		curColor = color;
		if(isReceiveAck1){
			isReceiveAck1 = false;
			// Three bytes, red, green and blue, each 0..255; alpha is not sent.
			byte []cmdData = new byte[]{(byte)(Color.red(color)&0xff),(byte)(Color.green(color)&0xff),(byte)(Color.blue(color)&0xff)};
			sendBroadcast(MainService.SPP_COLOR_ADJUST,cmdData);
		}
		tryCount1 = 3;
		TryReSend1(1);
	}
	
	/**
	 * Wraps a command code for the BluetoothChat action; the cmdData extra is left out when it is
	 * null.
	 */
	private void sendBroadcast(int cmd,byte []cmdData){
		Intent intent = new Intent();
		intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");
		intent.putExtra("cmd", cmd);
		if(cmdData != null) intent.putExtra("cmdData", cmdData);
		sendBroadcast(intent);
	}
	
	@Override
	
	public void onClickListener(int witchKey) {
		// Any click on the light view sends the on/off toggle; witchKey is ignored.
		sendBroadcast(MainService.SPP_LIGHT_TURN_ON_OFF,null);
	}
	
	// resend the last value every 2.5 s until acknowledged or retries run out
	private boolean isReceiveAck = true;
	private boolean isReceiveAck1 = true;
	/**
	 * With repeat 0 this only cancels the running timer. With a positive repeat it installs a new
	 * timer that fires after 2.5 s and every 2.5 s after that.
	 */
	private synchronized void TryReSend(int repeat) {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		if (repeat > 0) {
			final Timer timer = new Timer();
			mTimer = timer;
			mTimer.schedule(new TimerTask() {
				public void run() {
					synchronized (lightActivity.this) {
						// A task whose timer was cancelled or replaced while it waited does nothing.
						if(mTimer != timer) return;
					
						// With tryCount 3 the resends fall at 2.5, 5 and 7.5 s, and the tick at 10
						// s gives up.
						if (tryCount > 0) {
							tryCount--;
							Intent intent = new Intent();
							intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");
							intent.putExtra("cmd", MainService.SPP_LIGHT_ADJUST_LEVEL);
							byte []cmdData = new byte[]{(byte)(getCurDimmer()&0xff)};
							intent.putExtra("cmdData", cmdData);
							sendBroadcast(intent);
						} else {

							// Giving up reopens the gate so that the next change is sent
							// immediately.
							isReceiveAck = true;

							if (mTimer != null) {
								mTimer.purge();
								mTimer.cancel();
								mTimer = null;
							}
						}
					}
				};
			}, 2500, 2500);
		}
	}
	/**
	 * Resends still allowed for the current dimmer value; each change resets it to 3.
	 */
	private int tryCount;
	
	Timer mTimer1;
	/**
	 * Same scheme as TryReSend, for the RGB colour (SPP_COLOR_ADJUST), using tryCount1 and isReceiveAck1.
	 */
	private synchronized void TryReSend1(int repeat) {
		if (mTimer1 != null) {
			mTimer1.cancel();
			mTimer1.purge();
			mTimer1 = null;
		}
		if (repeat > 0) {
			final Timer timer = new Timer();
			mTimer1 = timer;
			mTimer1.schedule(new TimerTask() {
				public void run() {
					synchronized (lightActivity.this) {
						// A task whose timer was cancelled or replaced while it waited does nothing.
						if(mTimer1 != timer) return;
					
						if (tryCount1 > 0) {
							tryCount1--;
							Intent intent = new Intent();
							intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");
							intent.putExtra("cmd", MainService.SPP_COLOR_ADJUST);
							int color = getCurColor();
							byte []cmdData = new byte[]{(byte)(Color.red(color)&0xff),(byte)(Color.green(color)&0xff),(byte)(Color.blue(color)&0xff)};
							intent.putExtra("cmdData", cmdData);
							sendBroadcast(intent);
						} else {

							// As for the dimmer, running out of retries lets the next colour go
							// out at once.
							isReceiveAck1 = true;

							if (mTimer1 != null) {
								mTimer1.purge();
								mTimer1.cancel();
								mTimer1 = null;
							}
						}
					}
				};
			}, 2500, 2500);
		}
	}
	/**
	 * Resends still allowed for the current colour; each change resets it to 3.
	 */
	private int tryCount1;
	
	//for receiver
	private final BroadcastReceiver mReceiverMain = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if("com.allaria.doss2014.emoi20.action.send_status".equals(action)){
				int cmd_code = intent.getIntExtra("status_change_code", -1);
				switch (cmd_code) {
					
					// dimmer acknowledged
					case MainApplication.light_change:
						// Any dimmer report reopens the gate, even one carrying a different level.
						isReceiveAck = true;
						if (mMainService != null) {
							// Resending stops only when the reported level equals the one last
							// requested.
							if (getCurDimmer() == mMainService.getDimmer()) {
								TryReSend(0);
							}
							// After this the stored value is the reported one, so any later timer
							// resend carries that level.
							setCurDimmer(mMainService.getDimmer());
							if(!keyPress){
								if(my_view != null)
									my_view.setProgress(mMainService.getDimmer());
								if(myColorView != null){
									myColorView.setProgress(mMainService.getDimmer());
								}
							}
						}
						
						break;
		
					// color acknowledged
					case MainApplication.color_change:
						isReceiveAck1 = true;
						if(mMainService != null){
							// The resends stop, and the picker shows the colour, only when the
							// report matches the colour last sent.
							if(getCurColor() == mMainService.getColor()){
								TryReSend1(0);
								if(myColorView != null)
									myColorView.setUserColor(mMainService.getColor());
							}
						}
						break;
					default:
		
						break;
				}
			}else if("com.allaria.doss2014.emoi20.action.send_light_status".equals(action)){
				int cmd_code = intent.getIntExtra("status_change_code", -1);
				switch (cmd_code) {
					case 1:
						// -1 is the default that marks a missing colour extra.
						int color = intent.getIntExtra("color", -1);
						if(color != -1){
							System.out.println("color r:"+Color.red(color)+" g:"+Color.green(color)+" b:"+Color.blue(color));
							// Colours from this broadcast use the same ack-and-retry path as
							// colours the user picks.
							SendColorData(color);
						}
						break;
					default:
						break;
				}
			}
		}
	};
	
	/**
	 * Synchronized so the timer thread reads the value the UI thread last stored.
	 */
	public synchronized int getCurDimmer() {
		return curDimmer;
	}
	public synchronized void setCurDimmer(int curDimmer) {
		this.curDimmer = curDimmer;
	}
	public int getCurColor() {
		return curColor;
	}
	public synchronized void setCurColor(int curColor) {
		this.curColor = curColor;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			
			case R.id.back_button:
				finish();
				break;
			case R.id.colorButton:
				// Switches to the colour-picker layout; initLayout carries the dimmer progress
				// over.
				isLightLayout = 1;
				initLayout();
				break;
			case R.id.cameraButton:
				{
					Intent serverIntent = new Intent(lightActivity.this, CameraActivity.class);
					startActivity(serverIntent);
				}
				break;
			case R.id.color_hdButton:
				isLightLayout = 3;
				initLayout();
				break;
			case R.id.defaultButton:
				sendBroadcast(MainService.SPP_DEFAULT_BUTTON,null);
				break;
			case R.id.color_back_button:
				isLightLayout = 0;
				initLayout();
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first returns from a colour layout to the dimmer layout, and only closes the
		// activity from there.
		if(isLightLayout != 0){
			isLightLayout = 0;
			initLayout();
		}else super.onBackPressed();
	}
	@Override
	public void onProgressChange(View view, int newProgress, boolean fromUser) {
		// A level is sent here only when fromUser is false.
		if(!fromUser){
			if(view.equals(my_view)){
				SendLightDimmerData(my_view.getProgress());
			}else if(view.equals(myColorView)){
				SendLightDimmerData(myColorView.getProgress());
			}
		}
	}

	@Override
	public void onStartTrackingTouch(View view) {
		keyPress = true;
	}

	@Override
	public void onStopTrackingTouch(View view) {
		// Clearing the flag lets later reports update the views again, and then the released
		// slider's final value is sent.
		keyPress = false;
		if(view.equals(my_view)){
			SendLightDimmerData(my_view.getProgress());
		}else if(view.equals(myColorView)){
			SendLightDimmerData(myColorView.getProgress());
		}
	}

	@Override
	public void onColorChanged(int color, boolean user) {
		// The colour is sent only when user is false.
		if(!user)
			SendColorData(color);
	}
}
