package com.allaria.doss2014.emoi20;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.allaria.doss2014.emoi20.myutils.MyUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainService extends Service {

	private static String TAG = "DOSS_BTMainService";
	private static String tag = TAG;
	/**
	 * Gates the logging wrapped in if(D); log calls outside such a check run regardless of this
	 * flag.
	 */
	private boolean D = true;
	
	/**
	 * Does the SPP socket work; built in onCreate with mHandler as its callback, and each outgoing
	 * byte array, text or framed, ends in its write method.
	 */
	private BluetoothChatService mChatService = null;
	/**
	 * Taken from MainApplication in onCreate and used to request and later close the HEADSET and
	 * A2DP profile proxies.
	 */
	private BluetoothAdapter adapter = null;
	
	/**
	 * Typed profile proxies, set in onServiceConnected and nulled in onServiceDisconnected, so a
	 * null here sends the other profile's disconnect handling into its else branch.
	 */
	private BluetoothHeadset Headset = null;
	/**
	 * Last device seen in a proxy's connected list; its connection state on that profile decides
	 * MainApplication's headset flag.
	 */
	private BluetoothDevice Device = null;
	/**
	 * Target of the SPP connect; copied from Device when a profile reports connected, or taken
	 * from EXTRA_DEVICE of a profile connection broadcast.
	 */
	private BluetoothDevice myDevice = null;
	private BluetoothA2dp a2dp = null;
	private MyUtils myUtils = new MyUtils();
	/**
	 * Counts raw reads for the log line only; reset to 0 when SPP connects.
	 */
	private int packetct = 0;
	/**
	 * Track number read from fragment 0 of a playlist reply (bytes 7..8); becomes the five-digit
	 * prefix of the finished list entry.
	 */
	private int playlistnum;
	
	/**
	 * Number of bytes of an unfinished text-protocol packet held in readbytebuf; 0 means nothing
	 * is pending. mRunnable clears it when the PacketDelay countdown runs out.
	 */
	private int readbytelength = 0;
	
	private SharedPreferences preferences;
	/**
	 * Holds one of BluetoothChatService's STATE_ values; checkconnect sets STATE_CONNECTING before
	 * the chat service reports anything, and MESSAGE_STATE_CHANGE updates it afterwards.
	 */
	private int sppStatus = 0;  // 0:未连接  2:连接中  3:已经建立连接
		
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Broadcast action this service listens for; its extras (cmdIndex, or cmd with cmdData, or
	 * sendcmd) are read in mReceiverMain.
	 */
	public static final String SEND_CMD_TOBT            = "com.allaria.doss2014.emoi20.action.BluetoothChat"; 
	public static final String SEND_MESSAGE             = "com.allaria.doss2014.emoi20.action.send_message"; 
	/**
	 * Action of every state broadcast this service sends; the int extra status_change_code, a
	 * MainApplication constant, tells receivers which value changed.
	 */
	public static final String SEND_BT_STATUS           = "com.allaria.doss2014.emoi20.action.send_status";
	public static final String BT_SEND_STATUS           = "com.allaria.doss2014.emoi20.action.bt_send_status";
	/**
	 * Chosen by the device's greeting in ReceiveCmdPro (HELLO gives 1, Hello gives 0) and reset to
	 * 0 on STATE_LISTEN or STATE_NONE; it picks both the receive parser and the send encoding.
	 */
	private int protocolVer = 0;  //0:老协议 1:新协议
	/**
	 * Carries the partial text-protocol packet between reads; its 300-byte length is also the
	 * largest packet length the reassembly loop accepts.
	 */
	private byte[] readbytebuf = new byte[300];
	/**
	 * Filled from MESSAGE_DEVICE_NAME and used in the connect toast and the read log lines.
	 */
	private String mConnectedDeviceName = null;

	
	//常量定义
	   //新协议(SPP)指令
	public static final int SPP_LIGHT_TURN_ON_OFF    	= 0x30;
	/**
	 * Command bytes of the framed protocol, starting with SPP_LIGHT_TURN_ON_OFF above: SPP_CMD
	 * sends them as the command field, for instance when a SEND_CMD_TOBT broadcast carries an int
	 * cmd, and protocolV1 matches them as the acknowledged command in bs[4] of an 0x04 ACK.
	 * SPP_LIGHT_CURRENT_LEVEL, SPP_COLOR_CURRENT_LEVEL and SPP_AROMA_SET also arrive as
	 * unsolicited commands.
	 */
	public static final int SPP_LIGHT_CURRENT_LEVEL    	= 0x31;
	public static final int SPP_LIGHT_ADJUST_LEVEL		= 0x32;
	
	public static final int SPP_GET_ALARM    			= 0x33;
	public static final int SPP_ALARM_ADJUST			= 0x34;
	
	public static final int SPP_COLOR_ADJUST    		= 0x35;
	public static final int SPP_COLOR_CURRENT_LEVEL		= 0x36;

	public static final int SPP_DEFAULT_BUTTON    		= 0x37;
	public static final int SPP_MODE_BUTTON 		    = 0x38;

	public static final int SPP_AROMA_GET 		    	= 0x39;
	public static final int SPP_AROMA_SET 		    	= 0x3a;
	
	public static final int SPP_AROMA_ADJUST 		    = 0x3b;
	
	public static final int SPP_AROMA_ALARM_GET 	    = 0x3c;
	public static final int SPP_AROMA_ALARM_SET 		= 0x3d;

	
	
	/**
	 * The ACK to this request carries the device's model value in bs[6], which is stored in
	 * sp_model and read by the send gate.
	 */
	public static final int SPP_GET_MODEL 		        = 0x40;	
	
	/**
	 * Packing of the aroma value kept in curTime: the 16-bit time low+hi*256 fills the bits
	 * AROMA_TIME_MAST selects and the two flags sit above it. Example: power on, autoKey non-zero,
	 * low 0x2C and hi 0x01 give 300 | 0x10000 | 0x20000 = 0x3012C.
	 */
	public static final int AROMA_LEVEL_FLAG            = 0x10000;
	public static final int AROMA_POWER_FLAG            = 0x20000;
	public static final int AROMA_TIME_MAST             = 0xFFFF;
	
	 // Message types sent from the BluetoothChatService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    /**
     * mHandler turns each of these codes it handles into one outgoing request or broadcast; the
     * timers in this class post them with sendEmptyMessage after a delay.
     */
    public static final int MESSAGE_WAIT_CON_SPP = 14;
    public static final int MESSAGE_GET_NOW_PLAY_NAME = 6;
    public static final int MESSAGE_GET_FREQ_LIST     = 7;
    public static final int MESSAGE_GET_NOW_PLAY_FREQ = 8;
    public static final int MESSAGE_GET_NOW_VOLUME    = 9;
    public static final int MESSAGE_GET_NOW_PLAY_MODE = 10;
    public static final int MESSAGE_GET_NOW_PLAY_STATUS = 11;
    public static final int MESSAGE_GET_EQ_STATUS     = 12;
    public static final int MESSAGE_GET_SPK_STATUS     = 13;
    public static final int MESSAGE_SEND_TIME       = 15;
    public static final int MESSAGE_SEND_OVER   = 16;
    public static final int MESSAGE_SET_TIME   = 17;
    public static final int MESSAGE_SET_MINUTE   = 18;
    public static final int MESSAGE_GET_MODEL   = 19;
    
    public static final String SEND_LIGHT_STATUS= "com.allaria.doss2014.emoi20.action.send_light_status";
    
    /**
     * Bundle keys: DEVICE_NAME is read for MESSAGE_DEVICE_NAME, TOAST for a MESSAGE_TOAST whose
     * toast_index is neither 0 nor 1.
     */
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
       
    /**
     * Greetings the device sends on the text channel; ReceiveCmdPro tests the same literals
     * case-sensitively, and the upper-case form switches protocolVer to 1 while the mixed-case
     * form switches it to 0.
     */
    public static final String REQ_BLUETOOTH_SYNC_CMD = "Hello";
    public static final String REQ_BLUETOOTH_SYNC_CMD1 = "HELLO";
    
    /**
     * Reply to either greeting; sendMessageToBluetooth(String) writes it as plain bytes even under
     * protocol 1, so the reply to HELLO is not framed.
     */
    public static final String SET_BLUETOOTH_SYNC_CMD = "ak0113";
    public static final String GET_BLUETOOTH_EQ_STATUS_CMD = "ak0121";
    public static final String GET_BLUETOOTH_VOLUME_CMD    = "ak0102";
    public static final String GET_BLUETOOTH_PLAY_MODE_CMD = "ak0111";
    /**
     * Text commands that select a play mode; under protocol 1 sendMessageToBluetooth maps them to
     * BT_SET_PLAY_*, and ReceiveCmdPro also recognises the same strings coming back as reports.
     */
    public static final String GET_BLUETOOTH_PLAY_MODE_ALL = "XD0000";
    public static final String GET_BLUETOOTH_PLAY_MODE_ONE = "XD0001"; 
    public static final String GET_BLUETOOTH_PLAY_MODE_REPEAT_ALL = "XD0002";
    public static final String GET_BLUETOOTH_PLAY_MODE_SHUFFLE    = "XD0003";
    
    
    public static final String GET_BLUETOOTH_PLAY_STATUS_CMD = "ak0112";
    public static final String GET_BLUETOOTH_MODE_CMD        = "ak0109";
    
    /**
     * Created in onCreate and passed to MainApplication; after that the service only adds to and
     * clears this reference and never reassigns it.
     */
    private ArrayList<String> Musiclist = null;
    /**
     * Holds entries made by the 0x2b reply as three index digits, a colon and four frequency
     * digits; an entry with index 0 clears the list first.
     */
    private ArrayList<String> Radiolist = null;
    
    private boolean light_status = false;
    private int dimmer = 0;
    /**
     * Packed ARGB int built by Color.rgb from three device bytes.
     */
    private int color = 0;
    /**
     * Packed aroma value laid out as described at AROMA_LEVEL_FLAG; the default 30 has neither
     * flag set.
     */
    private int curTime = 30;
    /**
     * Alarm bytes copied from device replies into this same array; onCreate fills fixed defaults
     * first.
     */
    private byte[] alarms = new byte[24];
    /**
     * Model chosen on the app side: restored from preferences when isSelect is set, or taken from
     * a 0x40 SEND_CMD_TOBT broadcast. The value 3 is the one the send gate checks.
     */
    private int model = 0;
    private boolean isSelect = false;
    /**
     * Model value last reported by the device in a SPP_GET_MODEL ACK; 0 until one arrives.
     */
    private int sp_model = 0;
    /**
     * When true, together with model 3 and sp_model other than 0x1b, both sendMessageToBluetooth
     * overloads drop their message. Timers set it after a mode-query sequence; STATE_CONNECTING
     * and STATE_NONE clear it.
     */
    private boolean waitGetMode = false;
    
    
    /**
     * Countdown in mRunnable ticks, started by a read and zeroed when ReceiveCmdPro handles a
     * complete text-protocol packet.
     */
    private int PacketDelay = 0;
    
    
    /**
     * Created in the field initializer, so it uses the looper of the thread constructing the
     * service; it only drives mRunnable.
     */
    Handler mHandler1 = new Handler();
    /**
     * Re-posts itself before doing anything else, so it ticks every 830 ms until onDestroy removes
     * it. Example: a read sets PacketDelay to 4; if no complete packet reaches ReceiveCmdPro
     * within four ticks (about 2.5 to 3.3 s), PacketDelay reaches 0 here and readbytelength is
     * cleared, discarding the partial bytes in readbytebuf.
     */
    Runnable mRunnable = new Runnable(){
		public void run(){
			mHandler1.postDelayed(mRunnable,830);			
			if(PacketDelay>0)
			{
				PacketDelay--;
				if(PacketDelay==0)
				{
					// Logs only when partial bytes are actually being thrown away.
					if(readbytelength!=0)
						Log.e(tag,"mRunnable Run" + Thread.currentThread().getId());
					readbytelength = 0;
				}
			}
		}
	};
    
    
    
    /*
     * 指令索引号
     */
    public  enum BT_cmd_index{
    	/**
    	 * Protocol-neutral command names; a SEND_CMD_TOBT broadcast carries one as the
    	 * serializable extra cmdIndex, and SendCmdIndexToBT turns it into a framed SPP command
    	 * under protocol 1 or an ak/XD text string under protocol 0. BT_EMPTY has no case in
    	 * either switch, so it sends nothing.
    	 */
    	BT_EMPTY,
    	BT_NEXT,
    	BT_PREV,
    	BT_PLAY,
    	BT_TURN_TO_LINEIN,
    	BT_TURN_TO_BLUETOOTH,
    	BT_TURN_TO_RADIO,
    	BT_TURN_TO_TF,
    	BT_TURN_TO_REC,
    	BT_GET_EQSTATUS,
    	BT_GET_VOLUMESTATUS,
    	BT_GET_PLAYSTATUS,
    	BT_GET_PLAYMODE,
    	BT_GET_SYS_MODE,
    	BT_GET_PLAY_NAME,
    	BT_GET_PLAYLIST,
    	BT_SET_PLAY_ALL,
    	BT_SET_PLAY_ONE,
    	BT_SET_PLAY_REPEATALL,
    	BT_SET_PLAY_SHUFFLE,
    	BT_TURN_TO_OFF
    }
    

    
    /**
     * Untyped copies of the proxies, kept so onDestroy can hand them to closeProfileProxy.
     */
    BluetoothProfile Headsetproxy = null;
    BluetoothProfile A2DPproxy = null;
    
    
    
    /**
     * Receives the asynchronous HEADSET and A2DP proxies requested in onCreate; each branch judges
     * the current connection and either schedules the SPP connect or clears MainApplication's
     * headset flag.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() 
	  {
		public void onServiceConnected(int profile, BluetoothProfile proxy) 
		{
				
			if (profile == BluetoothProfile.HEADSET)
			{
				Headsetproxy = proxy;
				Headset = (BluetoothHeadset) proxy;
				// The loop keeps overwriting Device, so with several connected devices the last
				// one in the list is the one checked.
				List<BluetoothDevice> deviceList = proxy.getConnectedDevices();
				for (BluetoothDevice device : deviceList)
				{
					if (D)
						Log.d(TAG, "BluetoothDevice found :" + device);
					Device = device;
				}

				int conn_state = Headset.getConnectionState(Device);
				if (D)
					Log.d(TAG, "connect state: " + conn_state);

				if (conn_state == BluetoothProfile.STATE_CONNECTED)
				{
					// The stored battery value is read here only for the log line.
					SharedPreferences settings = getSharedPreferences("PREF_BATTERY", 0);
					int bat = settings.getInt("BATTERY_STAT", -1);
					if (D)
						Log.d(TAG, "battery = " + bat);

					((MainApplication) getApplication()).setHeadset_conn(true);
					if (D)
						Log.e(TAG, "HEADSET已经连接");

					myDevice = Device;
					
						// Waits 1 s, then posts MESSAGE_WAIT_CON_SPP so checkconnect runs on
						// mHandler's thread rather than on the Timer's.
						new java.util.Timer().schedule(
			        			new java.util.TimerTask() {
			        			    @Override
			        			    public void run() {
			        			        mHandler.sendEmptyMessage(MESSAGE_WAIT_CON_SPP);
			        			    }
			        			},
			        			1000
					  );			
				}
				else if (conn_state == BluetoothProfile.STATE_DISCONNECTED)
				{
					// On headset disconnect the stored battery state goes back to -1, the same
					// value the read above falls back to.
					SharedPreferences settings = getSharedPreferences("PREF_BATTERY", 0); 
					SharedPreferences.Editor editor = settings.edit(); 
					editor.putInt("BATTERY_STAT", -1);
					editor.commit();
					if (a2dp != null)
					{
						if (D)
							Log.v(TAG, "a2dp profile: " + a2dp.getConnectionState(Device));

						// The shared headset flag is cleared only when A2DP is not connected to
						// the same Device either, so one profile dropping does not hide the other.
						boolean a2dp_none = (a2dp.getConnectionState(Device) != BluetoothProfile.STATE_CONNECTED);
						if (a2dp_none)
							((MainApplication) getApplication()).setHeadset_conn(false);
					}
					else
					{
						if (D)
							Log.v(TAG, "a2dp null when headset disconnect");

						((MainApplication) getApplication()).setHeadset_conn(false);
					}
				}
			}
			
			if (profile == BluetoothProfile.A2DP)
			{
				if (D)
					Log.d(TAG, "on ProfileListener : A2DP");
			
				A2DPproxy = proxy;
				a2dp = (BluetoothA2dp) proxy;
				List<BluetoothDevice> deviceList = proxy.getConnectedDevices();
				for (BluetoothDevice device : deviceList) 
				{
					if (D)
                        Log.d(TAG, "BluetoothDevice found :"+device);
					Device = device;
				}

				// A2DP mirrors the headset branch without the battery handling.
				int conn_state = a2dp.getConnectionState(Device);
				if (D)
                    Log.d(TAG, "connect state: "+conn_state);
				
				if (conn_state == BluetoothProfile.STATE_CONNECTED )
				{
					((MainApplication)getApplication()).setHeadset_conn(true);
					if(D)
						Log.e(TAG,"A2DP已经连接");
					myDevice=Device;
					// Same 1 s delay and post as the headset branch; if both profiles connect,
					// checkconnect skips the second request once sppStatus is connecting or
					// connected.
					new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_WAIT_CON_SPP);
		        			    }
		        			}, 
		        			1000 
		        	);
				}
				else if(conn_state == BluetoothProfile.STATE_DISCONNECTED)
				{
					if(D)
						Log.e(TAG,"A2DP已经断开连接");
					if(Headset!=null)
					{
						if (D)
							Log.v(TAG, "headset profile: " + Headset.getConnectionState(Device));
			
						// Cleared only when the headset profile is not connected to Device either.
						boolean headset_none = (Headset.getConnectionState(Device) != BluetoothProfile.STATE_CONNECTED);
						if (headset_none)
							((MainApplication) getApplication()).setHeadset_conn(false);
					}
					else
					{
						if(D)
							Log.v(TAG,"headset null when a2dp disconnect");
						((MainApplication)getApplication()).setHeadset_conn(false);
					}
				}
			}
			
		
		}
			
		// Nulling the typed proxy makes the other profile's later disconnect take its else branch,
		// which clears the headset flag outright.
		public void onServiceDisconnected(int profile) 
		{
			if (profile == BluetoothProfile.HEADSET)
			{
				if(D)
					Log.i(TAG, "headset null");
				Headset = null;
			}
			if(profile == BluetoothProfile.A2DP)
			{
				if(D)
					Log.i(TAG, "a2dp null");  
				a2dp = null;
			}
		}
      };
    
    
    
    
    
    
	  @Override
	  public void onCreate() 
	  {
		  super.onCreate();
		  if(D)
			  Log.e(tag,"onCreate");
		  
		  // MODE_MULTI_PROCESS asks for the file to be checked for changes written by other
		  // processes when it is opened.
		  preferences = getSharedPreferences(MainActivity.preferenccesFileName,MODE_MULTI_PROCESS); 
		  // The saved model counts only when isSelect is true; otherwise model stays 0 and the
		  // send gate has no effect.
		  isSelect = preferences.getBoolean("isSelect", false);
		  if(isSelect)
		  {
			  model = preferences.getInt("model", 0);
		  }
		  
		  // Fixed defaults for the 24-byte alarm table, overwritten in place when the device
		  // answers SPP_GET_ALARM or SPP_ALARM_ADJUST.
		  alarms[0] = 6;
		  alarms[1] = 30;
		  alarms[2] = 0;
		  alarms[3] = 7;
		  alarms[4] = 30;
		  alarms[5] = 0;
		  alarms[6] = 13;
		  alarms[7] = 30;
		  alarms[8] = 0;
		  alarms[9] = 17;
		  alarms[10] = 30;
		  alarms[11] = 0;
		  alarms[12] = 13;
		  alarms[13] = 30;
		  alarms[14] = 0;
		  alarms[15] = 17;
		  alarms[16] = 30;
		  alarms[17] = 0;
		  alarms[18] = 13;
		  alarms[19] = 30;
		  alarms[20] = 0;
		  alarms[21] = 60;
		  alarms[22] = 0;
		  alarms[23] = 0;
		  
		  
		    // The adapter and discovery actions only lead to log lines in mReceiverMain; the two
		    // profile actions and SEND_CMD_TOBT carry real work.
		    IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
	        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
	        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
	        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
	        
	        intentFilter.addAction(SEND_CMD_TOBT);     
	        // These strings are the values of BluetoothA2dp and BluetoothHeadset
	        // ACTION_CONNECTION_STATE_CHANGED, which mReceiverMain compares against.
	        intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
			intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
	        registerReceiver(mReceiverMain, intentFilter);
	        
	        // Both lists are handed to MainApplication before any reply can fill them.
	        Musiclist = new  ArrayList<String>();
	  	    ((MainApplication)getApplication()).setMyMusiclist(Musiclist);
	  	    
	  	    Radiolist = new  ArrayList<String>();
	  	    ((MainApplication)getApplication()).setMyRadiolist(Radiolist);
	  	    

	  	   // Used without a null check below, so MainApplication must supply an adapter before
	  	   // this service is created.
	  	   adapter=((MainApplication)getApplication()).getmAdapter();
	  	   
	  	   // Started only from STATE_NONE; mHandler becomes the chat service's callback for state,
	  	   // reads, writes, device name and toasts.
	  	   mChatService = new BluetoothChatService(this, mHandler);
	  	   if(mChatService.getState()==BluetoothChatService.STATE_NONE)
	  	   {
	  		   mChatService.start();
	  	   }
	  	   
	  	   // The proxies arrive later through mProfileListener; nothing here waits for them.
	  	   adapter.getProfileProxy(this, mProfileListener, BluetoothProfile.HEADSET);
	  	   adapter.getProfileProxy(this, mProfileListener, BluetoothProfile.A2DP);
	  	   
	  	   // Starts the 830 ms reassembly timeout tick.
	  	   mHandler1.post(mRunnable);
	  	    
	  	    
	  }
	  
	  @Override
	  public IBinder onBind(Intent intent) {
		  if(D)
			  Log.e(tag,"onBind");
	    // Same binder for every client; LocalBinder.getService hands callers this instance.
	    return mBinder;
	  }
	  
	  @Override
	  public void onRebind(Intent intent)
	  {
		  if(D)
			  Log.e(tag,"onRebind"); 
		  super.onRebind(intent);
	  }

	  @Override
	  public void onDestroy() 
	  {
	    super.onDestroy();
	    // Stops the 830 ms tick so mRunnable no longer re-posts itself.
	    mHandler1.removeCallbacks(mRunnable);
	    
	    if(adapter != null)
		{
	    	// Releases both profile proxies obtained in onCreate.
	    	adapter.closeProfileProxy(BluetoothProfile.HEADSET, Headsetproxy);
	    	adapter.closeProfileProxy(BluetoothProfile.A2DP, A2DPproxy);
		}
	    unregisterReceiver(mReceiverMain);
	    if(mChatService!=null)
	    	mChatService.stop();
	    
	  }
	  
	  /**
	   * Opens SPP to device unless a connect is already under way or done. Setting sppStatus to
	   * STATE_CONNECTING right away makes later MESSAGE_WAIT_CON_SPP posts, from the other profile
	   * callback or the profile broadcasts, fall through, and setSppStatus broadcasts the change.
	   */
	  private final void checkconnect(BluetoothDevice device) 
		{
		  Log.e(TAG,"检测连蓝牙---");
			if(sppStatus!=BluetoothChatService.STATE_CONNECTING && sppStatus!=BluetoothChatService.STATE_CONNECTED)
			{
					Log.e(TAG,"连接SPP"+sppStatus);
					mChatService.connect(device, false);
					sppStatus = BluetoothChatService.STATE_CONNECTING;
					setSppStatus();
			}
		}
	  
	  
	  /**
	   * Undoes the escaping SPP_CMD applies: in a buffer that starts with 0x01 and ends with 0x02,
	   * the pairs 03 04, 03 05 and 03 06 become 01, 02 and 03, and a 0x03 followed by any other
	   * byte drops both. Returns null for an unframed buffer. Example: 01 03 06 00 13 16 00 02
	   * becomes 01 03 00 13 16 00 02.
	   */
	  private byte[] ReceivePro(byte[] buffer)
	  {
		  byte[] resould = null;
		  if(buffer[0]==1 && buffer[buffer.length-1]==2 && buffer.length>=3)
		  {
			   resould = new byte[buffer.length];
			   int count=0;
			   for(int i=0;i<buffer.length;i++)
			   {
				   if(buffer[i]==3)
				   {
					   // Moves to the byte after the 0x03; a 0x03 in the last position ends
					   // decoding.
					   i += 1;
					   if(i>=buffer.length)
						   break;
					   if(buffer[i]==4)
					   {
						   resould[count++] = 1;
					   }
					   else if(buffer[i]==5)
					   {
						   resould[count++] = 2;
					   }
					   else if(buffer[i]==6)
					   {
						   resould[count++] = 3;
					   }
				   }
				   else 
					   resould[count++] = buffer[i];
			   }
			   // Copies only the decoded count, so the result is exactly as long as the unescaped
			   // frame.
			   byte[] resould1 = new byte[count];
			   for(int i=0;i<resould1.length;i++)
				   resould1[i] = resould[i];
			   return resould1;
		  }
		  return resould;
	  }
	  
	  /**
	   * Returns the byte at point as 0..255, or -1 when Data is null or too short; callers treat
	   * -1 as a missing field.
	   */
	  private int getByteInByteArray(byte[] Data,int point)
	  {
		  if(Data!=null && Data.length>point)
		  {
			  return (Data[point] & 0xFF);
		  }
		  return -1;
	  }
	  
	  /**
	   * Reads a 16-bit little-endian value at point and point+1, or -1 if either byte is missing.
	   * Example: bytes 0x2C 0x01 give 0x2C + 0x01*256 = 300.
	   */
	  private int getIntInByteArray(byte[] Data,int point)
	  {
		  int numl = getByteInByteArray(Data,point);
		  int numh = getByteInByteArray(Data,point+1);
		  if(numl != -1 && numh != -1)
			  return (int) (numl + numh*256);
		  return -1;
	  }
	  
	   
	  /**
	   * Applies a mode value reported by the device (3 TF, 2 AUX, 0 BT, 1 FM) to MainApplication
	   * and schedules follow-up steps for that mode. Each delayed step posts to mHandler, which
	   * sends one request, so the requests go out spaced apart; MESSAGE_SEND_OVER then broadcasts
	   * spp_command_sendover, MESSAGE_GET_MODEL asks for the device model, and only after that is
	   * waitGetMode set, so the model reply can update sp_model before the gate can act. Values
	   * above 3 change nothing and broadcast nothing.
	   */
	  private void SYS_MODE(int cmd)
	  {
		  // TF: volume at 1.2 s, play mode 1.5 s, play status 1.8 s, EQ 2.5 s, track name 2.8 s,
		  // send-over 3.2 s, model 3.8 s, gate flag 5 s.
		  if(cmd == 3)
		  {
			  ((MainApplication)getApplication()).setCurMode(MainApplication.CUR_MODE_TF);
			  
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_GET_NOW_VOLUME);
		        			    }
		        			},
		        			1200 
		        	);	
			  
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_GET_NOW_PLAY_MODE);
		        			    }
		        			},
		        			1500 
		        	);	
			  
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_GET_NOW_PLAY_STATUS);
		        			    }
		        			},
		        			1800 
		        	);	
			  
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_GET_EQ_STATUS);
		        			    }
		        			},
		        			2500 
		        	);
			  
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_GET_NOW_PLAY_NAME);
		        			    }
		        			},
		        			2800 
		        	);
			  
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_SEND_OVER);
		        			    }
		        			},
		        			3200 
		        	);	
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_GET_MODEL);
		        			    }
		        			},
		        			3800 
		        	);	
			  // This task sets the flag directly on the Timer thread instead of posting to
			  // mHandler.
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        waitGetMode = true;
		        			    }
		        			},
		        			5000 
		        	);	
		  }
		  else if(cmd == 2)
		  {
			  ((MainApplication)getApplication()).setCurMode(MainApplication.CUR_MODE_AUX);
			  // AUX needs no status queries: only send-over at 1.5 s, the model request at 2 s and
			  // the gate flag at 3 s.
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_SEND_OVER);
		        			    }
		        			},
		        			1500 
		        	);	
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_GET_MODEL);
		        			    }
		        			},
		        			2000 
		        	);	
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        waitGetMode = true;
		        			    }
		        			},
		        			3000 
		        	);	
		  }
		  else if(cmd == 0)
		  {
			  ((MainApplication)getApplication()).setCurMode(MainApplication.CUR_MODE_BT);
			  // BT uses the same short schedule as AUX.
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_SEND_OVER);
		        			    }
		        			},
		        			1500 
		        	);	
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_GET_MODEL);
		        			    }
		        			},
		        			2000 
		        	);	
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        waitGetMode = true;
		        			    }
		        			},
		        			3000 
		        	);	
			  
		  }
		  else if(cmd == 1)
		  {
			  ((MainApplication)getApplication()).setCurMode(MainApplication.CUR_MODE_FM);
			  
			  // FM asks for the volume at 1.2 s and the current frequency at 1.5 s, then send-over
			  // at 2 s, model at 3.8 s and the gate flag at 5 s.
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_GET_NOW_VOLUME);
		        			    }
		        			},
		        			1200 
		        	);	
			  
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_GET_NOW_PLAY_FREQ);
		        			    }
		        			},
		        			1500 
		        	);	
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_SEND_OVER);
		        			    }
		        			},
		        			2000 
		        	);	
		
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_GET_MODEL);
		        			    }
		        			},
		        			3800 
		        	);	
			  new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        waitGetMode = true;
		        			    }
		        			},
		        			5000 
		        	);	
		  }
		  // One modestatus_change broadcast goes out at once, before any of the scheduled replies
		  // can arrive.
		  if(cmd<=3)
		  {
			  Intent intentf = new Intent();
			  intentf.setAction(SEND_BT_STATUS);
			  intentf.putExtra("status_change_code", MainApplication.modestatus_change);
			  sendBroadcast(intentf);
		  }
	  }
	  
	  
	  /**
	   * Accepts 0..15, since getByteInByteArray never yields less than -1; -1 and larger values
	   * leave the volume unchanged and send no broadcast.
	   */
	  private void setSysVolume(int Volume)
	  {
		  if(Volume !=-1 && Volume<=15)
		  {
			  ((MainApplication)getApplication()).setCurVolume(Volume);
			  Intent intentf = new Intent();
	    	  intentf.setAction(SEND_BT_STATUS);
	    	  intentf.putExtra("status_change_code", MainApplication.volumestatus_change);
			  sendBroadcast(intentf);
		  }
	  }
	  
      
      /**
       * Accepts 875..1080 and stores ten times the value. Example: high part 10 and low part 15
       * give 10*100+15 = 1015, stored as 10150; 1100 is ignored without a broadcast.
       */
      private void setSysFreq(int freq)
      {
    	  if(freq >= 875 && freq<=1080)
    	  {
    		  ((MainApplication)getApplication()).setFreq(freq*10);
    		  int status_send_code = MainApplication.playfreq_change;
    		  Intent intentf = new Intent();
    		  intentf.setAction(SEND_BT_STATUS);
    		  intentf.putExtra("status_change_code", status_send_code);
    		  sendBroadcast(intentf);
    	  }
      }
      
      /**
       * 0 means not playing and 1 playing; any other value changes nothing and sends nothing.
       */
      private void setSysPlayStatus(int curSysPlayStatus)
      {
    	  System.out.println("play status:" + curSysPlayStatus);
   
		  int status_send_code=-1;
		  if(curSysPlayStatus == 0)
		  {
			  ((MainApplication)getApplication()).setPlay_status(false);
		   	  status_send_code = MainApplication.playstatus_change;
		  }
		  else if(curSysPlayStatus == 1)
		  {
			  ((MainApplication)getApplication()).setPlay_status(true);
			  status_send_code = MainApplication.playstatus_change;
		  }
		  if(status_send_code != -1)
		  {
			  Intent intentf = new Intent();
	    	  intentf.setAction(SEND_BT_STATUS);
	    	  intentf.putExtra("status_change_code", status_send_code);
			  sendBroadcast(intentf);
		  }
      }
      
      
      /**
       * Maps device EQ codes 0x04..0x09 to 0..5; the EQ branch of sendMessageToBluetooth does the
       * reverse by adding 4. Unknown codes are ignored without a broadcast.
       */
      private void setSysEQMode(int curSysEQMode)
      {
    	  int curEq=-1;
    	  if(curSysEQMode == 0x04)
    	  {
    		  curEq = 0;
    	  }
    	  else if(curSysEQMode == 0x05)
    	  {
    		  curEq = 1;
    	  }
    	  else if(curSysEQMode == 0x06)
    	  {
    		  curEq = 2;
    	  }
    	  else if(curSysEQMode == 0x07)
    	  {
    		  curEq = 3;
    	  }
    	  else if(curSysEQMode == 0x08)
    	  {
    		  curEq = 4;
    	  }
    	  else if(curSysEQMode == 0x09)
    	  {
    		  curEq = 5;
    	  }
    	  if(curEq != -1)
    	  {
    		  ((MainApplication)getApplication()).setCurEq(curEq);
    		  Intent intentf = new Intent();
        	  intentf.setAction(SEND_BT_STATUS);
        	  intentf.putExtra("status_change_code", MainApplication.eq_change);
    		  sendBroadcast(intentf);
    	  }
      }
      
      /**
       * Maps 0x04..0x07 to the play modes in the same order BT_SET_PLAY_* sends them: ALL, ONE,
       * REPEAT_ALL, SHUFFLE.
       */
      private void setSysPlayMode(int curSysPlayMode)
      {
    	  int curPlayMode=-1;
    	  if(curSysPlayMode == 0x04)
    	  {
    		  curPlayMode = MainApplication.CUR_PLAY_MODE_ALL;
    	  }
    	  else if(curSysPlayMode == 0x05)
    	  {
    		  curPlayMode = MainApplication.CUR_PLAY_MODE_ONE;
    	  }
    	  else if(curSysPlayMode == 0x06)
    	  {
    		  curPlayMode = MainApplication.CUR_PLAY_REPEAT_ALL;
    	  }
    	  else if(curSysPlayMode == 0x07)
    	  {
    		  curPlayMode = MainApplication.CUR_PLAY_MODE_SHUFFLE;
    	  }
    	  if(curPlayMode != -1)
    	  {
  		       ((MainApplication)getApplication()).setCurPlayMode(curPlayMode);
   		       Intent intentf = new Intent();
        	   intentf.setAction(SEND_BT_STATUS);
        	   intentf.putExtra("status_change_code", MainApplication.playmodestatus_change);
    		   sendBroadcast(intentf);
    	  }
      }
      
      
	  /**
	   * Builds an 0x04 ACK naming the acknowledged command and ok_cmd, then frames it through
	   * SPP_CMD. Example: SPP_ACK(0x08,0x55,null) sends data 08 55 under command 04, framed as 01
	   * 05 00 04 08 55 66 00 02, where 0x66 = 0x05+0x00+0x04+0x08+0x55.
	   */
	  private void SPP_ACK(int cmd,int ok_cmd,byte[] cmdData)
	  {
		  byte[] cmd_buf;
		  if(cmdData==null)
		  {
		      cmd_buf = new byte[2];
		      cmd_buf[0] = (byte) (cmd & 0xFF);
		      cmd_buf[1] = (byte) (ok_cmd & 0xFF);
		  }
		  else
		  {
		      cmd_buf = new byte[2+cmdData.length];
		      for(int i=0;i<cmdData.length;i++)
		    	 cmd_buf[i+2] = cmdData[i];
		  }
		  SPP_CMD(0x04,cmd_buf);
	  }
	  
	  /**
	   * Frames and sends one binary-protocol command: 0x01, a 16-bit little-endian length, the
	   * command byte, the data, a 16-bit little-endian checksum and 0x02, then escapes control
	   * bytes. Example: SPP_CMD(0x13,null) builds 01 03 00 13 16 00 02 (length 3, checksum
	   * 0x03+0x00+0x13 = 0x16) and sends 01 03 06 00 13 16 00 02.
	   */
	  private void SPP_CMD(int cmd,byte[] cmdData)
	  {
		  boolean cmdData_f = true;
		  if(cmdData==null)
		  {
			  cmdData_f = false;
		  }
		  
		  byte[] cmd_buf;
		  if(cmdData_f)
		  {
		      cmd_buf = new byte[7+cmdData.length];
		  }
		  else
		  {
			  cmd_buf = new byte[7];
		  }
		  cmd_buf[0] = 0x01;  // 起始码
		  
		  // The length counts the command byte, the data and the two checksum bytes: the total
		  // size minus the start byte, the two length bytes and the end byte, so 3 plus the data
		  // length.
		  cmd_buf[1] = (byte) ( ((cmd_buf.length-2-2) )       & 0xFF);
		  cmd_buf[2] = (byte) ( ((cmd_buf.length-2-2) >>> 8 ) & 0xFF);
		  
		  cmd_buf[3] = (byte) (cmd & 0xFF);
		  if(cmdData_f)
		  {
			  for(int i=0;i<cmdData.length;i++)
				  cmd_buf[i+4] = cmdData[i];
		  }
		  
		  // Sums every byte from the length field through the last data byte, kept to 16 bits;
		  // start byte, checksum and end byte are left out.
		  int CheckSum = 0x0000;
		  for(int i=1;i<cmd_buf.length-2;i++)
		  {
			  CheckSum =  ( (cmd_buf[i] & 0xFF) + CheckSum ) & 0xFFFF;
		  }
		  
		  cmd_buf[cmd_buf.length-3] = (byte) (CheckSum & 0xFF);   //校验和
		  cmd_buf[cmd_buf.length-2] = (byte) ((CheckSum >>> 8) &0xFF);
		  cmd_buf[cmd_buf.length-1] = 0x02;  // 标识码
		  
		  // Each body byte can grow to two, so twice the frame length is always enough room.
		  byte[] sendcmd = new byte[2*cmd_buf.length];
		  int count = 0;
		  sendcmd[count++] = (byte)0x01;
		  
		  // Escapes the length, command, data and checksum bytes: 01, 02 and 03 become 03 04, 03
		  // 05 and 03 06, so the only raw 01 and 02 on the wire are the frame's own start and end.
		  for(int i=1;i<cmd_buf.length-1;i++)
		  {
			  if(cmd_buf[i] == 0x01)
			  {
				  sendcmd[count++] = 3;
				  sendcmd[count++] = 4;
			  }
			  else if(cmd_buf[i] == 0x02)
			  {
				  sendcmd[count++] = 3;
				  sendcmd[count++] = 5;
			  }
			  else if(cmd_buf[i] == 0x03)
			  {
				  sendcmd[count++] = 3;
				  sendcmd[count++] = 6;
			  }
			  else
				  sendcmd[count++] = cmd_buf[i];
		  }
		  sendcmd[count++] = (byte)0x02;
		  
		  // Trims to the bytes written and hands them to the byte overload, which applies the
		  // connection and waitGetMode checks.
		  byte[] sendbuf = new byte[count];
		  for(int index=0;index<sendbuf.length;index++)
		  {
			  sendbuf[index] = sendcmd[index];
		  }
		  sendMessageToBluetooth(sendbuf);
	  }
      
      
      
      /**
       * Parses one read under protocol 1: finds a frame, unescapes it with ReceivePro, checks its
       * length field and dispatches on the command byte at bs[3]. ACKs (0x04) carry the
       * acknowledged command at bs[4], 0x55 at bs[5] and the first value byte at bs[6]; other
       * commands come from the device on its own and are answered with SPP_ACK. Only the bytes of
       * this one read are examined, and reads under 5 bytes are ignored.
       */
      private void protocolV1(byte[] readBufk)
      {
    	  if(readBufk==null || readBufk.length<5)
    		  return;
    	  // 只处理最后一个以0x01开始、0x02结束的数据包
    	  int dataStart = -1;
    	  byte[] packet = null;
          // Each 0x01 restarts the candidate frame and each qualifying 0x02 copies from the
          // current start through itself, replacing any earlier copy; the copy loop advances
          // dataStart past the copied bytes.
          for(int count=0;count<readBufk.length;count++)
          {
        	  if(readBufk[count]==1)
        		  dataStart=count;
        	  else if(readBufk[count]==2 && dataStart>=0 && count>0 && count>dataStart)
        	  {
        		  packet = new byte[count-dataStart+1];
        		  for(int index=0;index<packet.length;index++)
        			  packet[index] = readBufk[dataStart++];
        	  }
          }
          if(packet==null)
        	  return;
          byte[] bs = ReceivePro(packet);
          // At least six unescaped bytes are required before any field is read.
          if(bs==null || bs.length<6)
        	  return;
          Log.e(tag,"接收到数据包-->去掉转义字符:"+new String(myUtils.bytesToHexTextWithLength(bs,bs.length)));
          if(!(bs[0]==1 && bs[bs.length-1]==2) )
        	  return;
          // The little-endian length at bytes 1..2 may not exceed the frame size minus two; a
          // larger or missing value drops the frame.
          int packetlength = getIntInByteArray(bs,1);
          if(packetlength == -1 || packetlength>bs.length-2)
        	  return;
          int Cmd = getByteInByteArray(bs,3);
          switch (Cmd) 
          {
              case 0x04:// ACK
            	  // An ACK is acted on only when bs[5] is 0x55; AckCmdValue is bs[6], the first
            	  // value byte.
            	  if(getByteInByteArray(bs,5)!=0x55)
            		  break;
            	  int AckCmd = getByteInByteArray(bs,4);
            	  int AckCmdValue = getByteInByteArray(bs,6);
            	  switch(AckCmd)
            	  {
            	  // 0x08 and 0x09 are the commands the VL branch and BT_GET_VOLUMESTATUS send;
            	  // both replies carry the volume in bs[6].
            	  case 0x08:
            	  case 0x09:
            		  setSysVolume(AckCmdValue);
            		  break;
            	  // Track-name reply to 0x06, sent in fragments: the low 7 bits of bs[6] are the
            	  // fragment number and bit 0x80 marks the last one. Fragment 0 carries the total
            	  // name length at bs[9..10] and name bytes from bs[11]; later fragments carry
            	  // their byte offset at bs[7..8] and bytes from bs[9]. Name bytes stop before the
            	  // two checksum bytes and the end byte, and each fragment that carries bytes is
            	  // acknowledged.
            	  case 0x06:
            		  {
            			  int Index = getByteInByteArray(bs,6);
            			  // A fragment 0 allocates a new buffer, replacing any name or list entry
            			  // still being assembled.
            			  if((Index & 0x7f)==0)
                		  {
            				  int MusicNameLen = getIntInByteArray(bs,9);
            				  if(MusicNameLen!=-1)
            				  {
            					 Musicname = new byte[MusicNameLen];
                		    		if(bs.length-3>10)
                    		    	{
                    		    		int cur=11;
                    		    		while(cur<bs.length-3 && cur-11<Musicname.length)
                    		    		{
                    		    			Musicname[cur-11] = bs[cur++];
                    		    	    }
                    		    		SPP_ACK(0x06,0x55,null);
                    		    		Log.i(tag,"歌曲名称包0:"+new String(myUtils.bytesToHexTextWithLength(Musicname,Musicname.length)));
                    		        }
            				  }
                		  }
                		  else if(Musicname!=null)
                		  {
                			  // Later fragments are ignored unless a fragment 0 created the buffer
                			  // and their offset lies inside it; bytes past the declared length
                			  // are cut off.
                			  int MusicNameIndex = getIntInByteArray(bs,7);
                			  if(MusicNameIndex!=-1 && MusicNameIndex<Musicname.length)
                			  {
                				  if(bs.length-3>8)
    		    		    	  {
    		    		    			int cur=9;
    		    		    			while(cur<bs.length-3 && MusicNameIndex+cur-9<Musicname.length)
    		    		    			{
    		    		    				Musicname[MusicNameIndex+cur-9] = bs[cur++];
    		    		    	        }
    		    		    			SPP_ACK(0x06,0x55,null);
    		    		    			Log.i(tag,"歌曲名称包"+(Index & 0x7f)+":"+new String(myUtils.bytesToHexTextWithLength(Musicname,Musicname.length)));
    		    		    	  }
                			  }
                		  }
                		  
            			  // On the last fragment the collected bytes are converted with
            			  // unicodeLE_To_utf_8, decoded as UTF-8, stored as the current title and
            			  // broadcast; clearing Musicname then makes stray follow-up fragments
            			  // fall through.
            			  if((Index & 0x80)==0x80 && Musicname!=null)
                		  {
                			  byte[] mychinese = myUtils.unicodeLE_To_utf_8(Musicname,Musicname.length);
            				  String str=null;
            				  try {
            					  str = new String(mychinese,0,mychinese.length,"UTF-8");
            				  } catch (UnsupportedEncodingException e1) {
            					  e1.printStackTrace();
            				  }
            				  ((MainApplication)getApplication()).setCurTitle(str);
            				  Intent intentf = new Intent();
                              intentf.setAction(SEND_BT_STATUS);
                              intentf.putExtra("status_change_code", MainApplication.music_title_change);
                              sendBroadcast(intentf);
            				  Log.i(tag,"当前播放歌曲:"+str);
            				  Musicname =null;
                		  }
            		  }
            		  break;
            	  // Playlist reply to 0x07, fragmented like the track name, except that fragment 0
            	  // also carries the entry's track number at bs[7..8]. Each completed entry is
            	  // added to Musiclist and announced with playlist_change.
            	  case 0x07:
            		  {
            			  int Index = getByteInByteArray(bs,6);
            			  if((Index & 0x7f)==0)
                		  {
            				  playlistnum = getIntInByteArray(bs,7);
            				  int MusicNameLen = getIntInByteArray(bs,9);
            				  if(MusicNameLen!=-1)
            				  {
            					 Musicname = new byte[MusicNameLen];
                		    		if(bs.length-3>10)
                    		    	{
                    		    		int cur=11;
                    		    		while(cur<bs.length-3 && cur-11<Musicname.length)
                    		    		{
                    		    			Musicname[cur-11] = bs[cur++];
                    		    	    }
                    		    		SPP_ACK(0x07,0x55,null);
                    		    		Log.i(tag,"歌曲列表包0:"+new String(myUtils.bytesToHexTextWithLength(Musicname,Musicname.length)));
                    		        }
            				  }
                		  }
                		  else if(Musicname!=null)
                		  {
                			  int MusicNameIndex = getIntInByteArray(bs,7);
                			  if(MusicNameIndex!=-1 && MusicNameIndex<Musicname.length)
                			  {
                				  if(bs.length-3>8)
    		    		    	  {
    		    		    			int cur=9;
    		    		    			while(cur<bs.length-3 && MusicNameIndex+cur-9<Musicname.length)
    		    		    			{
    		    		    				Musicname[MusicNameIndex+cur-9] = bs[cur++];
    		    		    	        }
    		    		    			SPP_ACK(0x07,0x55,null);
    		    		    			Log.i(tag,"歌曲列表包"+(Index & 0x7f)+":"+new String(myUtils.bytesToHexTextWithLength(Musicname,Musicname.length)));
    		    		    	  }
                			  }
                		  }
                		  
            			  if((Index & 0x80)==0x80 && Musicname!=null)
                		  {
                			  byte[] mychinese = myUtils.unicodeLE_To_utf_8(Musicname,Musicname.length);
            				  String str=null;
            				  try {
            					  str = new String(mychinese,0,mychinese.length,"UTF-8");
            				  } catch (UnsupportedEncodingException e1) {
            					  e1.printStackTrace();
            				  }
            				  
            				  // Prefixes the entry with its number as five zero-padded digits.
            				  // Example: playlistnum 42 gives 00042; the -1 of a short fragment 0
            				  // gives 00000.
            				  String m = "";
            				  byte[] number = new byte[5];
            				  if(playlistnum >= 0 && playlistnum < 65536)
            				  {
                				  number[0] = (byte) ((playlistnum%100000)/10000 + 48);
                				  number[1] = (byte) ((playlistnum%10000)/1000 + 48);
                				  number[2] = (byte) ((playlistnum%1000)/100 + 48);
                				  number[3] = (byte) ((playlistnum%100)/10 + 48);
                				  number[4] = (byte) (playlistnum%10 + 48);
            				  }
            				  else
            				  {
            					  number[0] = (byte) ('0');
                				  number[1] = (byte) ('0');
                				  number[2] = (byte) ('0');
                				  number[3] = (byte) ('0');
                				  number[4] = (byte) ('0');
            				  }
            				  m = new String(number);
            				  Musicname=null;
            				  Musiclist.add(m + str);
	    					  Log.i(tag,"播放列表+: "+ Musiclist.size()+" "+m+"."+str);
	    					  Intent intentf = new Intent();
                              intentf.setAction(SEND_BT_STATUS);
                              intentf.putExtra("status_change_code", MainApplication.playlist_change);
                              sendBroadcast(intentf);
                		  }
            		  }
            		  break;
            	  // Replies to BT_GET_PLAYSTATUS (0x0b), BT_GET_EQSTATUS (0x0d) and
            	  // BT_GET_PLAYMODE (0x0f); the value in bs[6] goes to the matching setter.
            	  case 0x0b:
            	      setSysPlayStatus(AckCmdValue);
            	      break;
            	  case 0x0d:
            		  setSysEQMode(AckCmdValue);
            	      break;
            	  case 0x0f:
    		    	  setSysPlayMode(AckCmdValue);
    		    	  break;
            	  // Reply to BT_GET_SYS_MODE (0x13): SYS_MODE applies the mode and schedules the
            	  // follow-up queries.
            	  case 0x13://模式
            		  SYS_MODE(AckCmdValue);
            		  break;
            	  // Current-frequency reply to 0x27: low part in bs[6], high part in bs[7],
            	  // combined as high*100+low and range-checked by setSysFreq.
            	  case 0x27:
            		  {
            			  int freqhi = getByteInByteArray(bs,7);
            			  int freqlo = AckCmdValue;
            			  int freq = freqhi*100+freqlo;
            			  setSysFreq(freq);
            		  }
            		  break;
            	  // Search status: a non-zero bs[6] means searching; 0 means done, with the
            	  // frequency low part in bs[7] and high part in bs[8]. radio_search_change is
            	  // broadcast either way.
            	  case 0x2a:
            		  {
            			  if(AckCmdValue!=0x00)
            			  {
            				  ((MainApplication)getApplication()).setRadio_search_status(true);
            			  }
            			  else
            			  {
            				  ((MainApplication)getApplication()).setRadio_search_status(false);
            				  int freqlo = getByteInByteArray(bs,7);
            				  int freqhi = getByteInByteArray(bs,8);
            				  int freq = freqlo + freqhi*100;
            				  System.out.println("freq:"+freq);
            				  setSysFreq(freq);
            			  }
            			  Intent intentf = new Intent();
    		              intentf.setAction(SEND_BT_STATUS);
    		              intentf.putExtra("status_change_code", MainApplication.radio_search_change);
    		              
    		              sendBroadcast(intentf);
            		  }
            		  break;
            	  // One station of the list requested with 0x2b: index at bs[11], frequency low
            	  // part at bs[12] and high part at bs[13]. A valid station becomes an entry such
            	  // as 002:0981 for index 2 and 981, and every station, valid or not, is
            	  // acknowledged.
            	  case 0x2b:
            		  {
            			  int index = getByteInByteArray(bs,11);
            			  int freqlo = getByteInByteArray(bs,12);
            			  int freqhi = getByteInByteArray(bs,13);
            			  int freq = freqhi*100+freqlo;
            			  
            			  if(freq>=875 && freq<=1080)
            			  {
            				  String mon = "";
            				  byte[] number = new byte[8];
            				  number[0] = (byte) ((index%1000)/100 + 48);
            				  number[1] = (byte) ((index%100)/10 + 48);
            				  number[2] = (byte) (index%10 + 48);
            				  number[3] = (byte)(':');
            				  number[4] = (byte) ((freq%10000)/1000 + 48);
            				  number[5] = (byte) ((freq%1000)/100 + 48);
            				  number[6] = (byte) ((freq%100)/10 + 48);
            				  number[7] = (byte) (freq%10 + 48);
            				  
            				  mon = new String(number);
            				  // Index 0 begins a fresh list.
            				  if(index==0)
      	  		   						Radiolist.clear();
            				  Radiolist.add(mon);
            				  Intent intentf = new Intent();
  	        		              intentf.setAction(SEND_BT_STATUS);
  	        		              intentf.putExtra("status_change_code", MainApplication.freqlist_change);
  	        		              sendBroadcast(intentf);
            			  }
            			  
            			  SPP_ACK(0x2b,0x55,null);
            		  }
            		  break;
            	  // Light replies carry the dimmer level in bs[6]; setDimmer ignores -1. Cases
            	  // without braces share one scope, hence the separate Intent variable names.
            	  case SPP_LIGHT_TURN_ON_OFF:
            		  setDimmer(AckCmdValue);
            		  Intent intentf1 = new Intent();
	                      intentf1.setAction(SEND_BT_STATUS);
	                      intentf1.putExtra("status_change_code", MainApplication.light_change);
	                      sendBroadcast(intentf1);
            		  break;
            	  case SPP_LIGHT_CURRENT_LEVEL:
            	  case SPP_LIGHT_ADJUST_LEVEL:
            		  setDimmer(AckCmdValue);
            		  Intent intentf = new Intent();
                      intentf.setAction(SEND_BT_STATUS);
                      intentf.putExtra("status_change_code", MainApplication.light_change);
                      sendBroadcast(intentf);
            		  break;
            	  // Alarm reply: bytes from bs[6] are copied into alarms in place. Frames of
            	  // 25..29 bytes give 18 alarm bytes, 30 bytes give 23, and 31 or more give all
            	  // 24; shorter frames are ignored.
            	  case SPP_GET_ALARM:
            	  case SPP_ALARM_ADJUST:
            		  {
            			 if(bs.length>24)
            			 {
            				 int counts = 18;
            				 if(bs.length>30)
            				 {
            					 counts=24;
            				 }
            				 else if(bs.length>29)
            				 {
            					 counts=23;
            				 }
            				 
            				 for(int i=0;i<counts;i++)
            					 alarms[i] = bs[i+6];
            				 Intent intentf2 = new Intent();
	                         intentf2.setAction(SEND_BT_STATUS);
	                         intentf2.putExtra("status_change_code", MainApplication.alarm_change);
	                         sendBroadcast(intentf2);
            			 }
            		  }
            		  break;
            	  // Colour reply: red in bs[6], green in bs[7], blue in bs[8], packed by Color.rgb
            	  // into a local that hides the field until setColor stores it.
            	  case SPP_COLOR_ADJUST:
            	  case SPP_COLOR_CURRENT_LEVEL:
            	  {
            		  int green = getByteInByteArray(bs,7);
            		  int blue = getByteInByteArray(bs,8);
            		  int color = Color.rgb(AckCmdValue, green, blue);
            		  setColor(color);
            		  Intent intentf2 = new Intent();
                      intentf2.setAction(SEND_BT_STATUS);
                      intentf2.putExtra("status_change_code", MainApplication.color_change);
                      sendBroadcast(intentf2);
            	  }
            		  break;
            	  // Aroma replies: bs[6] is the power byte, bs[7] autoKey and bs[8..9] the
            	  // little-endian time, packed into curTime as described at AROMA_LEVEL_FLAG.
            	  case SPP_AROMA_GET:
            	  case SPP_AROMA_SET:
            	  case SPP_AROMA_ADJUST:
            	  {
            		  int autoKey = getByteInByteArray(bs,7);
            		  int low = getByteInByteArray(bs,8);
            		  int hi = getByteInByteArray(bs,9);
            		  int value = low + hi*256;
            		  if(autoKey!=0)
            		  {
            			  value = value | AROMA_LEVEL_FLAG;
            		  }
            		  if(AckCmdValue!=0)
            		  {
            			  value = value | AROMA_POWER_FLAG;
            		  }
            		  
            		  setCurTime(value);
            		  
            		  Intent intentf3 = new Intent();
            		  intentf3.setAction(SEND_BT_STATUS);
            		  intentf3.putExtra("status_change_code", MainApplication.aroma_change);
            		  sendBroadcast(intentf3);
            		  
            	  }
            		  break;
            	  // Passes bs[6..10] unchanged as the byte-array extra value; a shorter frame ends
            	  // parsing here.
            	  case SPP_AROMA_ALARM_GET:
            		  {
            			  if(bs.length<11)
            				  return;
	    		    		  
	    		    		  byte[] ver = new byte[5];
	    		    		  ver[0] = bs[6];
	    		    		  ver[1] = bs[7];
	    		    		  ver[2] = bs[8];
	    		    		  ver[3] = bs[9];
	    		    		  ver[4] = bs[10];
	    		    		  
	    		    		  
	    		    		  Intent intentf3 = new Intent();
		        		      intentf3.setAction(SEND_BT_STATUS);
		        		      intentf3.putExtra("status_change_code", MainApplication.aroma_alarm_get_ack);
		        		      intentf3.putExtra("value",ver);
		        		      sendBroadcast(intentf3);
            		  }
            		  break;
            	  // Only the acknowledgement itself is broadcast, with no value.
            	  case SPP_AROMA_ALARM_SET:
            		  {
            			  Intent intentf3 = new Intent();
	        		    	  intentf3.setAction(SEND_BT_STATUS);
	        		    	  intentf3.putExtra("status_change_code", MainApplication.aroma_alarm_set_ack);
	        				  sendBroadcast(intentf3);
            		  }
            		  break;
	    		  // Stores the model the device reports, which the send gate compares with 0x1b.
	    		  case SPP_GET_MODEL:
	    			  sp_model = AckCmdValue;
	    			  break;
            	  }
            	  break;
              // Commands the device sends on its own: each below is acknowledged with SPP_ACK
              // before being applied, and its value sits at bs[4] instead of bs[6]. Command 5
              // carries a mode and runs SYS_MODE just like a 0x13 reply.
              case 5:  //模式
            	  SPP_ACK(0x05,0x55,null);
            	  SYS_MODE(getByteInByteArray(bs,4));
            	  break;
              case 0x08:
            	  SPP_ACK(0x08,0x55,null);
            	  setSysVolume(getByteInByteArray(bs,4));
            	  break;
              case 0x0a:
            	  SPP_ACK(0x0a,0x55,null);
            	  setSysPlayStatus(getByteInByteArray(bs,4));
            	  break;
              case 0x0c:
            	  SPP_ACK(0x0c,0x55,null);
            	  setSysEQMode(getByteInByteArray(bs,4));
            	  break;
              case 0x0e:
            	  SPP_ACK(0x0e,0x55,null);
            	  setSysPlayMode(getByteInByteArray(bs,4));
            	  break;
              case 0x14:
            	  SPP_ACK(0x14,0x55,null);
            	  Log.i(tag,"Receive PlayList OK");
            	  break;
              // A card-inserted notice empties the playlist and marks it as not fully received.
              case 0x15:
            	  SPP_ACK(0x15,0x55,null);
            	  Log.i(tag,"TF Card Insert");
            	  Musiclist.clear();
            	  ((MainApplication)getApplication()).setPlaylist_send_over(false);
            	  break;
              // Unsolicited light and colour updates are applied without an acknowledgement; the
              // colour bytes sit at bs[4..6].
              case SPP_LIGHT_CURRENT_LEVEL:
              {
            	  setDimmer(getByteInByteArray(bs,4));
            	  Intent intentf = new Intent();
                  intentf.setAction(SEND_BT_STATUS);
                  intentf.putExtra("status_change_code", MainApplication.light_change);
                  sendBroadcast(intentf);
              }
            	  break;
              case SPP_COLOR_CURRENT_LEVEL:
	    	  {
	    		  int red = getByteInByteArray(bs,4);
	    		  int green = getByteInByteArray(bs,5);
	    		  int color = Color.rgb(red, green, getByteInByteArray(bs,6));
	    		  setColor(color);
	    		  Intent intentf2 = new Intent();
                  intentf2.setAction(SEND_BT_STATUS);
                  intentf2.putExtra("status_change_code", MainApplication.color_change);
                  sendBroadcast(intentf2);
	    	  }
	    	  break;
		      // Unsolicited aroma update: power at bs[4], autoKey at bs[5], time at bs[6..7];
		      // broadcast as aroma_set rather than aroma_change.
		      case SPP_AROMA_SET:
          		  {
          			  int power = getByteInByteArray(bs,4);
          			  int autoKey = getByteInByteArray(bs,5);
    		    	  int low = getByteInByteArray(bs,6);
	    		      int hi = getByteInByteArray(bs,7);
	    		      int value = low + hi*256;
	    		      if (autoKey!=0)
	    		      {
	    			      value = value | AROMA_LEVEL_FLAG;
	    		      }
	    		      if(power!=0)
	    		      {
	    			      value = value | AROMA_POWER_FLAG;
	    		      }
	    		      setCurTime(value);
	    		  
	    		      Intent intentf3 = new Intent();
		              intentf3.setAction(SEND_BT_STATUS);
		              intentf3.putExtra("status_change_code", MainApplication.aroma_set);
		              sendBroadcast(intentf3);
          		  }
          		  break;
              default:break;
          }
          
      }
      
      
   /**
    * Sends the phone's local time as command 0x18 with eight data bytes: the year as two base-100
    * digits with the low pair first, then month, day of month, hour 0..23, minute, second and
    * weekday.
    */
   private void sendDate()
   {
	   Calendar   rightNow   =   Calendar.getInstance(); 
	   int year = rightNow.get(Calendar.YEAR);
	   // Calendar months count from 0, hence the +1.
	   int month = rightNow.get(Calendar.MONTH) + 1;
	   int date = rightNow.get(Calendar.DATE);
	   int hour = rightNow.get(Calendar.HOUR_OF_DAY);
	   int minute = rightNow.get(Calendar.MINUTE);
	   int second = rightNow.get(Calendar.SECOND);
	   // Calendar.DAY_OF_WEEK gives Sunday as 1, so subtracting 1 gives 0 for Sunday through 6 for
	   // Saturday.
	   int day_of_week = rightNow.get(Calendar.DAY_OF_WEEK)-1;
	   
	   byte[] sendBuf = new byte[8];
	   
	   sendBuf[0] = (byte)( (year%100) & 0xFF);
	   sendBuf[1] = (byte)( (year/100) & 0xFF);
	   sendBuf[2] = (byte)( (month) & 0xFF);
	   sendBuf[3] = (byte)( (date) & 0xFF);
	   sendBuf[4] = (byte)( (hour) & 0xFF);
	   sendBuf[5] = (byte)( (minute) & 0xFF);
	   sendBuf[6] = (byte)( (second) & 0xFF);
	   sendBuf[7] = (byte)( (day_of_week) & 0xFF);
	   
	   SPP_CMD(0x18,sendBuf);
	   
   }	   	  
	  
	  /**
	   * Broadcasts spp_status_change; receivers read the state back through getSppStatus. The int
	   * overload further down only stores a value and broadcasts nothing.
	   */
	  private void setSppStatus()
	  {
		 Intent intentf = new Intent();
		 intentf.setAction(SEND_BT_STATUS);
		 intentf.putExtra("status_change_code", MainApplication.spp_status_change);
		 sendBroadcast(intentf);
	  }
      
      /**
       * Assembly buffer shared by track-name (0x06) and playlist (0x07) fragments; null when
       * nothing is being collected.
       */
      byte[] Musicname = null;
      /**
       * Created in a field initializer, so it runs on the looper of the thread constructing the
       * service; the parsers it calls and the requests it sends run on that thread.
       */
      @SuppressLint("HandlerLeak")
  	private final Handler mHandler = new Handler() 
  	{
  	      @Override
  	      public void handleMessage(Message msg) 
  	      {
  	        switch (msg.what) 
  	        {
  	        
  	        // SPP_CMD codes here always go out framed, while the string sends are re-encoded by
  	        // sendMessageToBluetooth according to protocolVer.
  	        case MESSAGE_GET_MODEL:
  	        	SPP_CMD(SPP_GET_MODEL,null);  //获取当前模式
  	          break;
  	        case MESSAGE_SEND_OVER:
			   Intent intentf = new Intent();
			   intentf.setAction(SEND_BT_STATUS);
			   intentf.putExtra("status_change_code", MainApplication.spp_command_sendover);
			   sendBroadcast(intentf);
  	       	   break;
  	        // Posted 1 to 1.5 s after a profile connects; tries the SPP connect to myDevice.
  	        case MESSAGE_WAIT_CON_SPP:
  	        	checkconnect(myDevice);
  	          break;
  	        // Posted 1 s after a HELLO greeting, which had just set protocolVer to 1, so the clock
  	        // goes out as a framed 0x18 command.
  	        case MESSAGE_SEND_TIME:
  	        	sendDate();
  	          break;
  	        case MESSAGE_GET_NOW_PLAY_NAME:
	    		   sendMessageToBluetooth("ak0108");
	    	    break;
  	        case MESSAGE_GET_NOW_PLAY_FREQ:
  	        	SPP_CMD(0x27,null);  //获取当前频率
  	          break;
  	        case MESSAGE_GET_FREQ_LIST:
  	        	SPP_CMD(0x2b,null);  //获取当前频率列表
  	          break;
  	        case MESSAGE_GET_NOW_VOLUME:
  	        	sendMessageToBluetooth(GET_BLUETOOTH_VOLUME_CMD);
  	          break;
  	        case MESSAGE_GET_NOW_PLAY_MODE:
  	        	sendMessageToBluetooth(GET_BLUETOOTH_PLAY_MODE_CMD);
  	          break;    
  	        case MESSAGE_GET_NOW_PLAY_STATUS:
  	        	sendMessageToBluetooth(GET_BLUETOOTH_PLAY_STATUS_CMD);
  	          break;
  	        case MESSAGE_GET_EQ_STATUS:
  		    	sendMessageToBluetooth(GET_BLUETOOTH_EQ_STATUS_CMD);
  	          break;
  	        // Under protocol 1 this text becomes command 0x13, whose reply runs SYS_MODE and its
  	        // query sequence; under protocol 0 the text goes out as it is.
  	        case MESSAGE_GET_SPK_STATUS:
  	        	sendMessageToBluetooth(GET_BLUETOOTH_MODE_CMD);
  	          break;          
  	        case MESSAGE_STATE_CHANGE:
  	          if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
  	          switch (msg.arg1) 
  	          {
  	          // On connect the read counter restarts and the system-mode query is scheduled 1 s
  	          // later.
  	          case BluetoothChatService.STATE_CONNECTED:
  	        	  sppStatus = BluetoothChatService.STATE_CONNECTED;
	        	  packetct = 0;
  	              new java.util.Timer().schedule(
  		        			new java.util.TimerTask() {
  		        			    @Override
  		        			    public void run() {
  		        			        mHandler.sendEmptyMessage(MESSAGE_GET_SPK_STATUS);
  		        			    }
  		        			}, 
  		        			1000 
  		        	);
  	              if(D) Log.e(TAG,"已经连上SPP");
  	              break;
  	          case BluetoothChatService.STATE_CONNECTING:
  	        	  // Connecting clears waitGetMode, so the model check holds nothing back until a
  	        	  // new mode report sets it again.
  	        	  waitGetMode=false;
  	        	  sppStatus = BluetoothChatService.STATE_CONNECTING;
  	        	  if(D) Log.e(TAG,"正在连接SPP...");
  	        	  break;
  	          case BluetoothChatService.STATE_LISTEN:
  	          case BluetoothChatService.STATE_NONE:
  	              // Losing the link returns to the text protocol; the next HELLO greeting switches
  	              // back to framed messages.
  	              protocolVer=0;
  	              waitGetMode=false;
  	        	  sppStatus = BluetoothChatService.STATE_NONE;
  	        	  if(D) Log.e(TAG,"已经断开SPP连接");
  	              break;
  	          }
  	          // Every state message is broadcast, including states not listed above.
  	          setSppStatus();
  	          break;
  	        case MESSAGE_WRITE:
  	          byte[] writeBuf = (byte[]) msg.obj;
  	          String writeMessage = new String(writeBuf);
  	          if(D) Log.e(TAG,"发送数据:  "+writeMessage);
  	          break;
  	        case MESSAGE_READ:
  	        	
  	          // msg.arg1 gives the number of valid bytes in msg.obj, so only that many are copied.
  	          byte[] readrx = (byte[]) msg.obj;
  	          int readcnt = msg.arg1;
  	          byte[] readBufk = new byte[readcnt];
  	          if(readcnt!=0)
  	          {
  	        	  for(int i=0;i<readcnt;i++)
  	        		  readBufk[i]=readrx[i];
  	        	
  	        	  // Starts the reassembly timeout on the first read after the last complete
  	        	  // packet; later reads do not restart it.
  	        	  if(PacketDelay==0)
  	        		  PacketDelay = 4;
  	        	  if(D)
				      Log.e(TAG,mConnectedDeviceName+":"+"原始包"+packetct+":长度"+readcnt+": "+new String(myUtils.bytesToHexTextWithLength(readBufk,readcnt)));
				  packetct++;
  	        	  String readMessage = null;
	          
    			  try {
    				// The UTF-8 decode only feeds the log line below.
    				readMessage = new String(readBufk,0,readcnt,"UTF-8");
    				  
    			  } catch (UnsupportedEncodingException e1) {
    				
    				e1.printStackTrace();
    			  }  
				  if(D)
				     Log.e(TAG,"转换为:  "+readMessage);
    		    	  
    		    	// protocolVer picks the parser; under protocol 1 each read is handled on its
    		    	// own.
    		    	if(protocolVer==1)
    		    	{
    		    		protocolV1(readBufk);
    		    	}
    		    	else   //老协议：2字节长度头 + 数据
    		    	{
    		    		// Text protocol: each packet is a 2-byte big-endian length followed by
    		    		// that many payload bytes, and one read may hold part of a packet, one
    		    		// packet or several. Bytes left from earlier reads in readbytebuf are
    		    		// placed before the new ones.
    		    		byte[] readBuf;
    		    		if(readbytelength==0)
    		    		{
    		    			// With nothing pending, an empty read has nothing to parse.
    		    			if(readcnt==0)
    		    				break;
    		    			readBuf = new byte[readcnt];
    		    			int index1=0;
    		    			while(index1<readBuf.length)
    		    				readBuf[index1++] = readBufk[index1-1];
    		    		}
    		    		else
    		    		{
    		    			// Pending bytes come first, then the new read. Example: 00 06 61 62 63
    		    			// was stashed and 64 65 66 arrives, giving the 8-byte buffer 00 06 61
    		    			// 62 63 64 65 66.
    		    			readBuf = new byte[readbytelength+readcnt];
    		    			int index1=0;
    		    			while(index1<readbytelength)
    		    			{
    		    				readBuf[index1++] = readbytebuf[index1-1];
    		    			}
    		    			index1=0;
    		    			for(int i=readbytelength;i<readcnt+readbytelength;i++)
    		    				readBuf[i]=readBufk[index1++];
    		    		}
    		    		int packetlength;
    		    		while(true)
    		    		{
    		    			packetlength=0;
    		    			// A buffer under two bytes has no header, gets length 0 and is
    		    			// discarded by the check below.
    		    			if(readBuf.length>=2)
    		    				packetlength = ((readBuf[0]&0xFF)<<8 | (readBuf[1]&0xFF));
    		    			// A length under 3 or over 300 is not accepted as a packet, so all
    		    			// buffered bytes are dropped.
    		    			if(packetlength<3 || packetlength>readbytebuf.length)
    		    			{
    		    				readbytelength = 0;
    		    				break;
    		    			}
    		    					
    		    			// Incomplete: keep every byte, header included, for the next read. In
    		    			// the example the first 5 bytes were fewer than 6+2 and were stashed
    		    			// this way.
    		    			if(readBuf.length < packetlength+2)
    		    			{
    		    				readbytelength = readBuf.length;
    		    				int index1=0;
    		    				while(index1<readbytelength)
    		    				{
    		    					readbytebuf[index1]=readBuf[index1++];
    		    				}
    		    				break;
    		    			}
    		    			else
    		    			{
    		    				// The index1++ on the left runs before the right side reads
    		    				// index1+1, so readBuf2[i] = readBuf[i+2], the payload without its
    		    				// header; in the example that is 61 62 63 64 65 66.
    		    				byte[] readBuf2 = new byte[packetlength];
    		    				int index1=0;
    		    				while(index1<readBuf2.length)
    		    					readBuf2[index1++] = readBuf[index1+1];
    		    				
    		    				// Exactly one packet: nothing is left to keep.
    		    				if(readBuf.length == packetlength+2 )
    		    				{
    		    					readbytelength=0;
    		    					ReceiveCmdPro(readBuf2,readBuf2.length);
    		    					break;
    		    				}
    		    				else 
    		    				{
    		    					// More bytes follow: they are set aside, the packet is
    		    					// handled, and the loop reparses the rest as the next packet.
    		    					readbytelength = readBuf.length-(packetlength+2);
    		    					index1=packetlength+2;
    		    					int index2=0;
    		    					byte[] rest = new byte[readbytelength];
    		    					while(index2<readbytelength)
    		    					{
    		    						rest[index2++]=readBuf[index1++];
    		    					}
    		    					ReceiveCmdPro(readBuf2,readBuf2.length);
    		    					
    		    					readBuf = new byte[readbytelength];
    			    				int index3=0;
    			    				while(index3<readbytelength)
    			    					readBuf[index3++] = rest[index3-1];
    			    				continue;
    		    				}
    		    			}
    		    			
    		    		}
    		    		
    		    	}
  	          } //if(readcnt!=0)
  	          break;
  	        // Stores the name reported by the chat service and shows it in a short toast.
  	        case MESSAGE_DEVICE_NAME:
  	          // save the connected device's name
  	          mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
  	          String str11 = getString(R.string.Connected_to);
  	          Toast.makeText(getApplicationContext(), str11 + " " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
  	          break;
  	        case MESSAGE_TOAST:
  	        	// toast_index 0 and 1 select fixed string resources; any other value shows the
  	        	// TOAST text from the bundle.
  	        	int toast_index = msg.getData().getInt("toast_index");
  	        	if(toast_index==0)
  	        	{
  	        		Toast.makeText(getApplicationContext(),R.string.bluetooth_disconnect,Toast.LENGTH_SHORT).show();
  	        	}
  	        	else if(toast_index==1)
  	        	{
  	        		Toast.makeText(getApplicationContext(),R.string.bluetooth_donotconnect,Toast.LENGTH_SHORT).show();
  	        	}
  	        	else
  	        		Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),Toast.LENGTH_SHORT).show();
  	          
  	          break;
  	        }
  			
  	      }
  	};
  	
  	
  	/**
  	 * Handles one complete text-protocol payload. A first byte of 0x6e marks a checksummed
  	 * playlist line and 0x75 a line passed to unicodeEscapes_To_String; anything else is an ASCII
  	 * command matched on its first six bytes. At most one SEND_BT_STATUS broadcast goes out, at
  	 * the end.
  	 */
  	private void ReceiveCmdPro(byte[] readBuf,int readcnt)
  	{
  		
  		if(readcnt<1)
  			return;
  		int status_send_code=-1;
  		// A complete packet arrived, so the reassembly timeout stops.
  		PacketDelay = 0;
  		if(readBuf[0]==0x6e || readBuf[0]==0x75)
  		{
  			boolean error = true;
  			byte[] mysource = null;
  			String str11 = null;
      		if(readBuf[0]!=0x75)
      		{
      			if(readcnt<3)
          			return;
      			
      			// The checksum starts at 0x6e and adds big-endian 16-bit words from byte 1 while
      			// the loop index stays below readcnt-2; it must equal the final two bytes.
      			// Example: 7 bytes 6e a b c d s1 s2 add the words ab and cd, then compare with
      			// s1s2. An odd payload length leaves one byte after the loop, and the line counts
      			// as bad.
      			int count = 1;
      			int checksum = 0x6e;
      			while(count<readcnt-2)
      			{
      				checksum = (((readBuf[count]&0xFF)<<8 | (readBuf[count+1]&0xFF)) + checksum) & 0xffff;
      				count += 2;
      			}

      			if(readcnt-count==2)
      			{
      			   int chksum = ((readBuf[count]&0xFF)<<8 | (readBuf[count+1]&0xFF));
      			   if(checksum == chksum)
      			   {
      				   error=false;
      			   }
      			}
      			// The payload is bytes 1 through readcnt-3, converted with unicode_To_utf_8 before
      			// decoding.
      			byte[] codes = new byte[readcnt-3];
      			for(int i=1;i<readcnt-2;i++)
      			{
      				codes[i-1] = readBuf[i];
      			}
      			byte[] mychinese = myUtils.unicode_To_utf_8(codes,codes.length);
      			// A good line is answered with ak0115 and a bad one with ak0116, after which
      			// parsing stops.
      			if(error==false)
      			{
      				sendMessageToBluetooth("ak0115"); 
      				try {
      					str11 = new String(mychinese,0,mychinese.length,"UTF-8");
      				} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
      				status_send_code = MainApplication.playlist_change;
      			}
      			else
      			{
      				sendMessageToBluetooth("ak0116");
      				return;
      			}
      			
      		}
      		else
      		{
      			// 0x75 lines carry no checksum; the whole buffer, first byte included, goes to
      			// unicodeEscapes_To_String.
      			error = false;
      			mysource = new byte[readcnt];
      			for(int i=0;i<readcnt;i++)
      				mysource[i] = readBuf[i];
      			str11 = myUtils.unicodeEscapes_To_String(mysource);
      		}
  		    	
      		if(error==false)
      		{
      			// A line containing NPLAY is the current title with the first NPLAY removed; any
      			// other line becomes a playlist entry. From the 0x75 path a playlist entry gets no
      			// broadcast, since status_send_code is still -1.
      			if(str11.contains("NPLAY"))
      			{
      				String nowplay = str11.replaceFirst("NPLAY", "");
      				if(D) Log.e(TAG,"当前播放:"+nowplay);
      				((MainApplication)getApplication()).setCurTitle(nowplay);
      				status_send_code = MainApplication.music_title_change;
      			}
      			else
      			{
      				Musiclist.add(str11);
      			}
      		}
      		
  			
  		}
  		else
  		{
  		    String readMessage = null;
  			try {
  				readMessage = new String(readBuf,0,readcnt,"UTF-8");
  			} catch (UnsupportedEncodingException e1) {
  				e1.printStackTrace();
  			}
  			if(D) Log.e(TAG,mConnectedDeviceName+":  "+readMessage);
  			
  			byte[] cmd_bytes;
  			// Commands are matched on at most the first six bytes, so a shorter read is compared
  			// as it is.
  			if(readcnt<6)
  				cmd_bytes = new byte[readcnt];
  			else
  				cmd_bytes = new byte[6];
  			for(int i=0;i<cmd_bytes.length;i++)
  				cmd_bytes[i]=readBuf[i];
  			String cmd = new String(cmd_bytes); 
 
  			// equals needs exactly these six bytes, while the contains tests below also match a
  			// shorter code anywhere inside them.
  			if(cmd.equals("PY0000"))
  			{
  				((MainApplication)getApplication()).setPlay_status(false);
  				status_send_code = MainApplication.playstatus_change;
  			}
  			else if(cmd.contains("HELLO"))
  			{
  				// Upper-case greeting: switch to framed protocol 1, reply with the sync text, and
  				// send the clock after 1 s.
  				protocolVer=1;
  				sendMessageToBluetooth(SET_BLUETOOTH_SYNC_CMD);
  				new java.util.Timer().schedule(
 		        			new java.util.TimerTask() {
 		        			    @Override
 		        			    public void run() {
 		        			        mHandler.sendEmptyMessage(MESSAGE_SEND_TIME);
 		        			    }
 		        			}, 
 		        			1000 
 		        );
  			}
  			else if(cmd.contains("Hello"))
  			{
  				// Mixed-case greeting: use the text protocol and reply the same way, without
  				// sending the clock.
  				protocolVer=0;
  				sendMessageToBluetooth(SET_BLUETOOTH_SYNC_CMD);
  			}
  			else if(cmd.equals("PY0001"))
  			{
  				((MainApplication)getApplication()).setPlay_status(true);
  				status_send_code = MainApplication.playstatus_change;
  			}
  			else if(cmd.contains("VL00"))
  			{
  				// Volume digits are hex: readBuf[4] & 0xf is the high digit and readBuf[5] the low
  				// one. Example: VL000C gives 0*16 + (0x43-0x37) = 12.
  				if(readcnt<6)
  					return;
                byte low = readBuf[5];
                if (low>=0x41)
                    low -= 0x37;
                else
                    low -= 0x30;
                int MusicNumber = (readBuf[4] & 0xf)*16 + low;
               ((MainApplication)getApplication()).setCurVolume(MusicNumber);
               status_send_code = MainApplication.volumestatus_change;
  			}
  			else if(cmd.contains("EQ000"))
  			{
  				// The digit 0..5 in readBuf[5] is the EQ index; any other byte sets 0.
  				if(readcnt<6)
  					return;
  				int curEq=0;
  				if(readBuf[5] == 0x30)
  				{
  					curEq = 0;
  				}
  				else if(readBuf[5] == 0x31)
  				{
  					curEq = 1;
  				}
  				else if(readBuf[5] == 0x32)
  				{
  					curEq = 2;
  				}
  				else if(readBuf[5] == 0x33)
  				{
  					curEq = 3;
  				}
  				else if(readBuf[5] == 0x34)
  				{
  					curEq = 4;
  				}
  				else if(readBuf[5] == 0x35)
  				{
  					curEq = 5;
  				}
  				((MainApplication)getApplication()).setCurEq(curEq);
  				status_send_code = MainApplication.eq_change;
  			}
  			else if(cmd.contains("MD000"))
  			{
  				// Text mode codes differ from SYS_MODE's: 0 is BT, 1 AUX and 2 TF, and only TF
  				// schedules the status queries (volume 1.2 s, play mode 1.5 s, play status 1.8 s,
  				// EQ 2.5 s, name 2.8 s). Any MD000 report clears Musiclist and broadcasts
  				// modestatus_change.
  				if(readcnt<6)
  					return;
  				if(readBuf[5] == 0x30)
  				{
  					((MainApplication)getApplication()).setCurMode(MainApplication.CUR_MODE_BT);
  				}
  				else if(readBuf[5] == 0x31)
  				{
  					((MainApplication)getApplication()).setCurMode(MainApplication.CUR_MODE_AUX);
  				}
  				else if(readBuf[5] == 0x32)
  				{
  					new java.util.Timer().schedule(
    		        			new java.util.TimerTask() {
    		        			    @Override
    		        			    public void run() {
    		        			        mHandler.sendEmptyMessage(MESSAGE_GET_NOW_VOLUME);
    		        			    }
    		        			},
    		        			1200 
    		        	);	
    			  
    			  new java.util.Timer().schedule(
    		        			new java.util.TimerTask() {
    		        			    @Override
    		        			    public void run() {
    		        			        mHandler.sendEmptyMessage(MESSAGE_GET_NOW_PLAY_MODE);
    		        			    }
    		        			},
    		        			1500 
    		        	);	
    			  
    			  new java.util.Timer().schedule(
    		        			new java.util.TimerTask() {
    		        			    @Override
    		        			    public void run() {
    		        			        mHandler.sendEmptyMessage(MESSAGE_GET_NOW_PLAY_STATUS);
    		        			    }
    		        			},
    		        			1800 
    		        	);	
    			  
    			  new java.util.Timer().schedule(
    		        			new java.util.TimerTask() {
    		        			    @Override
    		        			    public void run() {
    		        			        mHandler.sendEmptyMessage(MESSAGE_GET_EQ_STATUS);
    		        			    }
    		        			},
    		        			2500 
    		        	);
    			  
    			  new java.util.Timer().schedule(
    		        			new java.util.TimerTask() {
    		        			    @Override
    		        			    public void run() {
    		        			       mHandler.sendEmptyMessage(MESSAGE_GET_NOW_PLAY_NAME);
    		        		        }
    		        			},
    		        			2800 
    		        	);
    			  
  					((MainApplication)getApplication()).setCurMode(MainApplication.CUR_MODE_TF);
  				}
  				Musiclist.clear();
  				status_send_code = MainApplication.modestatus_change;
  			}
  			else if(cmd.contains("XD0000"))
  			{
  				((MainApplication)getApplication()).setCurPlayMode(MainApplication.CUR_PLAY_MODE_ALL);
  				status_send_code = MainApplication.playmodestatus_change;
  			}
  			else if(cmd.contains("XD0001"))
  			{
  				((MainApplication)getApplication()).setCurPlayMode(MainApplication.CUR_PLAY_MODE_ONE);
  				status_send_code = MainApplication.playmodestatus_change;
  			}
  			else if(cmd.contains("XD0003"))
  			{
  				((MainApplication)getApplication()).setCurPlayMode(MainApplication.CUR_PLAY_MODE_SHUFFLE);
  				status_send_code = MainApplication.playmodestatus_change;
  			}
  			else if(cmd.contains("XD0002"))
  			{
  				((MainApplication)getApplication()).setCurPlayMode(MainApplication.CUR_PLAY_REPEAT_ALL);
  				status_send_code = MainApplication.playmodestatus_change;
  			}
  			else if(cmd.contains("TC0001"))
  			{
  				// TC0001 starts a new playlist transfer: the list empties and stays marked
  				// unfinished until LISTOK arrives.
  				Musiclist.clear();
  				((MainApplication)getApplication()).setPlaylist_send_over(false);
  				status_send_code = MainApplication.playlist_change;
  			}
  			else if(cmd.contains("LISTOK"))
  			{
  				((MainApplication)getApplication()).setPlaylist_send_over(true);
  				status_send_code = MainApplication.playlist_change;
  			}
  				
  		}
  		
  		// Sent once per payload, whichever branch set the code.
  		if(status_send_code != -1)
  		{
  			Intent intentf = new Intent();
  			intentf.setAction(SEND_BT_STATUS);
  			intentf.putExtra("status_change_code", status_send_code);
  			sendBroadcast(intentf);
  		}
  	}
	
	/**
	 * Sends one text command. Under protocol 0 the string's bytes are written as they are; under
	 * protocol 1 the string is matched against the known text commands and re-sent through
	 * SendCmdIndexToBT or SPP_CMD, and a string that matches none of them is not sent.
	 */
	private void sendMessageToBluetooth(String message) 
	{
		// Gate shared with the byte overload: nothing goes out unless SPP is connected, and while
		// waitGetMode is set with model 3 every message is dropped unless the device has reported
		// sp_model 0x1b.
		if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED || (waitGetMode && model==3 && sp_model!=0x1b) )
		{
			return;
		}
		// Check that there's actually something to send
		if (message.length() > 0) 
		{
			// Get the message bytes and tell the BluetoothChatService to write
			if(protocolVer==0)
			{
				byte[] send = message.getBytes();
				mChatService.write(send);
			}
			else
			{
				if(message.contains(SET_BLUETOOTH_SYNC_CMD))
				{
					sendMessageToBluetooth(message.getBytes());
				}
				else if(message.contains("ak0006"))
				{
					// Each contains test sees the whole string, so the fixed ak and XD codes are
					// tried before the looser SD, EQ and VL tests.
					SendCmdIndexToBT(BT_cmd_index.BT_NEXT);
				}
				else if(message.contains("ak0007"))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_PREV);
				}
				else if(message.contains("ak0005"))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_PLAY);
				}
				else if(message.contains("ak0084"))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_TURN_TO_LINEIN);
				}
				else if(message.contains("ak0081"))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_TURN_TO_BLUETOOTH);
				}
				else if(message.contains("ak0089"))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_TURN_TO_OFF);
				}
				else if(message.contains("ak0086"))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_TURN_TO_TF);
				}
				else if(message.contains("ak0083"))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_TURN_TO_REC);
				}
				else if(message.contains(GET_BLUETOOTH_EQ_STATUS_CMD))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_GET_EQSTATUS);
				}
				else if(message.contains(GET_BLUETOOTH_VOLUME_CMD))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_GET_VOLUMESTATUS);
				}
				else if(message.contains(GET_BLUETOOTH_PLAY_STATUS_CMD))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_GET_PLAYSTATUS);
				}
				else if(message.contains(GET_BLUETOOTH_PLAY_MODE_CMD))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_GET_PLAYMODE);
				}
				else if(message.contains(GET_BLUETOOTH_MODE_CMD))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_GET_SYS_MODE);
				}
				else if(message.contains("ak0108"))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_GET_PLAY_NAME);
				}
				else if(message.contains("ak0114"))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_GET_PLAYLIST);
				}
				else if(message.contains(GET_BLUETOOTH_PLAY_MODE_ALL))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_SET_PLAY_ALL);
				}
				else if(message.contains(GET_BLUETOOTH_PLAY_MODE_ONE))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_SET_PLAY_ONE);
				}
				else if(message.contains(GET_BLUETOOTH_PLAY_MODE_REPEAT_ALL))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_SET_PLAY_REPEATALL);
				}
				else if(message.contains(GET_BLUETOOTH_PLAY_MODE_SHUFFLE))
				{
					SendCmdIndexToBT(BT_cmd_index.BT_SET_PLAY_SHUFFLE);
				}
				else if(message.contains("SD"))
				{
					// SD with four hex digits at positions 2..5 selects a track: the digits form a
					// 16-bit number sent little-endian with command 0x11. Letters are converted by
					// subtracting 0x37, which matches upper-case A..F. Example: SD00A3 gives
					// 0x00A3 = 163, sent as data A3 00.
					byte[] num = message.getBytes();
					if(num.length>=6)
				    {
				    	if(num[2]>=0x41)
				    		num[2] -= (0x41 - 0x0A);
				    	else   
				    		num[2] -= 0x30;
				    	if(num[3]>=0x41)
				    		num[3] -= (0x41 - 0x0A);
				    	else  
				    		num[3] -= 0x30;
				    	if(num[4]>=0x41)
				    		num[4] -= (0x41 - 0x0A);
				    	else   
				    		num[4] -= 0x30;            
				    	if(num[5]>=0x41)
				    		num[5] -= (0x41 - 0x0A);
				    	else   
				    		num[5] -= 0x30;
			            int MusicNumber=0;
			            MusicNumber = (MusicNumber | (num[2]&0x0F)) << 4;
			            MusicNumber = (MusicNumber | (num[3]&0x0F)) << 4;
			            MusicNumber = (MusicNumber | (num[4]&0x0F)) << 4;
			            MusicNumber = (MusicNumber | (num[5]&0x0F));
			            Log.e(tag,"++++++++++++++++++++->:"+MusicNumber+":"+message);
			            byte[] cmdData = new byte[2];
		  				cmdData[0] = (byte) (MusicNumber&0xff);
		  				cmdData[1] = (byte) ((MusicNumber>>8)&0xff);
		  				
		  				SPP_CMD(0x11,cmdData);
				    }
				}
				else if(message.contains("EQ") && message.getBytes().length>=6)
				{
					// EQ takes the digit at position 5 and adds 4 to get the device code, the
					// inverse of setSysEQMode. Example: digit 2 sends 0x06 with command 0x0C.
					int MusicNumber = message.getBytes()[5] - 0x30 + 4;
					byte[] cmdData = new byte[1];
	  				cmdData[0] = (byte) (MusicNumber&0xff);
	  				SPP_CMD(0x0C,cmdData);
				}
				else if(message.contains("VL"))
				{
					// VL takes two hex digits at positions 4..5 as the volume byte sent with
					// command 8. Example: VL000C sends 0x0C.
					byte[] num = message.getBytes();
					if(num.length>=6)
				    {
				    	if(num[4]>=0x41)
				    		num[4] -= (0x41 - 0x0A);
				    	else   
				    		num[4] -= 0x30;
				    	if(num[5]>=0x41)
				    		num[5] -= (0x41 - 0x0A);
				    	else   
				    		num[5] -= 0x30;
			            int MusicNumber=0;
			            MusicNumber = (MusicNumber | (num[4]&0x0F)) << 4;
			            MusicNumber = (MusicNumber | (num[5]&0x0F));
			            byte[] cmdData = new byte[1];
		  				cmdData[0] = (byte) (MusicNumber&0xff);
		  				SPP_CMD(8,cmdData);
				    }
				}
				
			}
		}
	}
	
	
	/**
	 * Encodes a command name for the active protocol: under 1 as a framed SPP_CMD, under 0 as the
	 * matching text string. Protocol 1 sends 0x12 with 1, 0 or 2 for next, previous and play; 0x05
	 * with a mode byte for source changes; 0x0e with 0x04..0x07 for play modes; and the getters
	 * 0x06, 0x09, 0x0b, 0x0d, 0x0f and 0x13 with no data.
	 */
	private void SendCmdIndexToBT(BT_cmd_index cmd)
	{
		
		if(protocolVer==1)
		{
			byte[] cmdData;
			switch(cmd)
			{   
			case BT_NEXT:
				cmdData = new byte[1];
				cmdData[0] = 0x01;
				SPP_CMD(0x12,cmdData);
				break;
			case BT_PREV:
				cmdData = new byte[1];
				cmdData[0] = 0x00;
				SPP_CMD(0x12,cmdData); 
				break;
			case BT_PLAY:
				cmdData = new byte[1];
				cmdData[0] = 0x02;
				SPP_CMD(0x12,cmdData);
				break;
			// Mode bytes 0 to 3 here match SYS_MODE's numbering (2 line-in, 0 Bluetooth, 1 radio,
			// 3 TF); 5 and 9 are sent for BT_TURN_TO_REC and BT_TURN_TO_OFF.
			case BT_TURN_TO_LINEIN:
				cmdData = new byte[1];
				cmdData[0] = 0x02;
				SPP_CMD(0x05,cmdData); 
				break;
			case BT_TURN_TO_BLUETOOTH:
				cmdData = new byte[1];
				cmdData[0] = 0x00;
				SPP_CMD(0x05,cmdData); 
				break;
			case BT_TURN_TO_RADIO:
				cmdData = new byte[1];
				cmdData[0] = 0x01;
				SPP_CMD(0x05,cmdData); 
				break;
			case BT_TURN_TO_TF:
				cmdData = new byte[1];
				cmdData[0] = 0x03;
				SPP_CMD(0x05,cmdData); 
				break;
			case BT_TURN_TO_REC:
				cmdData = new byte[1];
				cmdData[0] = 0x05;
				SPP_CMD(0x05,cmdData); 
				break;
			case BT_GET_EQSTATUS:
				SPP_CMD(0x0d,null);
				break;
			case BT_GET_VOLUMESTATUS:
				SPP_CMD(0x09,null);
				break;
			case BT_GET_PLAYSTATUS:
				SPP_CMD(0x0b,null); 
				break;
			case BT_GET_PLAYMODE:
				SPP_CMD(0x0f,null);
				break;
			case BT_GET_SYS_MODE:
				SPP_CMD(0x13,null);
				break;
			case BT_GET_PLAY_NAME:
				SPP_CMD(0x06,null);
				break;
			case BT_GET_PLAYLIST:
				{
					// Sends four fixed data bytes; the OR with 0x80 makes them 01 00 FF FF.
					byte[] cmdData1 = new byte[4];
					cmdData1[0] = 0x01;
					cmdData1[1] = 0x00;
					cmdData1[2] = 0x7F;
					cmdData1[2] |= 0x80;
					cmdData1[3] = 0x7F;
					cmdData1[3] |= 0x80;
					SPP_CMD(0x07,cmdData1);
				}
				break;
			case BT_SET_PLAY_ALL:
				cmdData = new byte[1];
				cmdData[0] = 0x04;
				SPP_CMD(0x0e,cmdData);
				break;
			case BT_SET_PLAY_ONE:
				cmdData = new byte[1];
				cmdData[0] = 0x05;
				SPP_CMD(0x0e,cmdData);
				break;
			case BT_SET_PLAY_REPEATALL:
				cmdData = new byte[1];
				cmdData[0] = 0x06;
				SPP_CMD(0x0e,cmdData);
				break;
			case BT_SET_PLAY_SHUFFLE:
				cmdData = new byte[1];
				cmdData[0] = 0x07;
				SPP_CMD(0x0e,cmdData);
				break;
			case BT_TURN_TO_OFF:
				cmdData = new byte[1];
				cmdData[0] = 0x09;
				SPP_CMD(0x05,cmdData);
				break;
			}
		}
		else
		{
			// Protocol 0 goes through the String overload, which under protocol 0 writes the text
			// directly, so the two methods do not call each other in a loop.
			switch(cmd)
			{
			case BT_NEXT:
				sendMessageToBluetooth("ak0006");
				break;
			case BT_PREV:
				sendMessageToBluetooth("ak0007");
				break;
			case BT_PLAY:
				sendMessageToBluetooth("ak0005");
				break; 
			case BT_TURN_TO_LINEIN:
				sendMessageToBluetooth("ak0084");
				break;
			case BT_TURN_TO_BLUETOOTH:
				sendMessageToBluetooth("ak0081");
				break;
			case BT_TURN_TO_RADIO:
				sendMessageToBluetooth("ak0082");
				break;
			case BT_TURN_TO_TF:
				sendMessageToBluetooth("ak0086");
				break; 
			case BT_TURN_TO_REC:
				sendMessageToBluetooth("ak0083");
				break;
			case BT_GET_EQSTATUS:
				sendMessageToBluetooth(GET_BLUETOOTH_EQ_STATUS_CMD);
				break;
			case BT_GET_VOLUMESTATUS:
				sendMessageToBluetooth(GET_BLUETOOTH_VOLUME_CMD);
				break;
			case BT_GET_PLAYSTATUS:
				sendMessageToBluetooth(GET_BLUETOOTH_PLAY_STATUS_CMD);
				break; 
			case BT_GET_PLAYMODE:
				sendMessageToBluetooth(GET_BLUETOOTH_PLAY_MODE_CMD);
				break;
			case BT_GET_SYS_MODE:
				sendMessageToBluetooth(GET_BLUETOOTH_MODE_CMD);
				break;
			case BT_GET_PLAY_NAME:
				sendMessageToBluetooth("ak0108");
				break;
			case BT_GET_PLAYLIST:
				sendMessageToBluetooth("ak0114");
				break;
			case BT_SET_PLAY_ALL:
				sendMessageToBluetooth(GET_BLUETOOTH_PLAY_MODE_ALL);
				break;
			case BT_SET_PLAY_ONE:
				sendMessageToBluetooth(GET_BLUETOOTH_PLAY_MODE_ONE);
				break;
			case BT_SET_PLAY_REPEATALL:
				sendMessageToBluetooth(GET_BLUETOOTH_PLAY_MODE_REPEAT_ALL);
				break;
			case BT_SET_PLAY_SHUFFLE:
				sendMessageToBluetooth(GET_BLUETOOTH_PLAY_MODE_SHUFFLE);
				break;
			case BT_TURN_TO_OFF:
				sendMessageToBluetooth("ak0089");
				break;
			}
			
		}
	}
	
	/**
	 * Writes raw bytes after the same connection and waitGetMode checks as the String overload;
	 * SPP_CMD frames and the unframed sync reply both end here.
	 */
	private void sendMessageToBluetooth(byte[] send) 
	{
		if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED || (waitGetMode && model==3 && sp_model!=0x1b) )
		{
			return;
		}
		if (send.length > 0) 
		{
			mChatService.write(send);
			if(protocolVer==1)
			{
		          // For the log only, frames are unescaped back to readable form; a buffer that is
		          // not a frame gives null and is not logged.
		          byte[] st = ReceivePro(send);
		          if(st!=null)
		         Log.i(TAG,"发送数据包 ->去掉转义字符-->:\n"+new String(myUtils.bytesToHexTextWithLength(st, st.length)));
			}
		}
	}
	
	
	
	
	

	/**
	 * onCreate has already built mChatService, so this creates one only if the field is null, and
	 * does not start it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		 if(D)
			  Log.e(tag,"onStartConnand");
		
		if (mChatService == null)
			setupChat();
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setupChat() 
	{
		// Builds a chat service tied to mHandler without starting it; onCreate is where start is
		// called.
		mChatService = new BluetoothChatService(this, mHandler);
	}
	
	
	
	
  /**
   * Lets clients bound through onBind call getService and use the public getters and setters
   * directly on this instance.
   */
  public class LocalBinder extends Binder {
    public MainService getService() {
      return MainService.this;
    }
  }

/**
 * Returns a BluetoothChatService STATE_ value; receivers read it after a spp_status_change
 * broadcast.
 */
public int getSppStatus() {
	return sppStatus;
}

/**
 * Stores a value without broadcasting; checkconnect and later state messages overwrite it.
 */
public void setSppStatus(int sppStatus) {
	this.sppStatus = sppStatus;
}

public boolean isLight_status() {
	return light_status;
}

public void setLight_status(boolean light_status) {
	this.light_status = light_status;
}

public int getDimmer() {
	return dimmer;
}

/**
 * -1 is the missing-byte value from getByteInByteArray, so a short reply leaves the level
 * unchanged.
 */
public void setDimmer(int dimmer) {
	if(dimmer==-1)
		return;
	if(dimmer!=this.dimmer)
		this.dimmer = dimmer;
}

public int getColor() {
	return color;
}

public int getCurTime() {
	return curTime;
}

/**
 * Takes the packed aroma value with its flags, as built in protocolV1.
 */
public void setCurTime(int curTime) {
	this.curTime = curTime;
}

public void setColor(int color) {
	this.color = color;
}

/**
 * Returns the live array: later device replies change what the caller holds, and changes by the
 * caller change the service's table.
 */
public byte[] getAlarms() {
	return alarms;
}

/**
 * Keeps the caller's array itself, which later alarm replies then write into.
 */
public void setAlarms(byte[] alarms) {
	this.alarms = alarms;
}


  /**
   * Registered in onCreate for the actions in its filter and run on the main thread. The two
   * profile connection actions and SEND_CMD_TOBT do work; the other actions only log or do
   * nothing.
   */
  private final BroadcastReceiver mReceiverMain = new BroadcastReceiver()
  {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        final String action_change = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action_change))
        {
          // Devices found during discovery that are not bonded are logged with name and address.
          BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          String str=null;
          if (device.getBondState()!=BluetoothDevice.BOND_BONDED)
          {
              str=device.getName()+"\n" +device.getAddress();
              if(D)
                 Log.i(TAG, str);
          }
          if(D)
              Log.e(tag,"发现蓝牙设备");
        }
          else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action_change))
          {
              if(D)
                  Log.e(tag,"搜索蓝牙设备结束");
          }
          else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action_change))
          {
              if(D)
                  Log.e(tag,"蓝牙设备BOND_STATE_CHANGED");
          }
          else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action_change))
          {
              // 不做处理
          }else if(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action_change))
          {
              int status = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
              int prestatus = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, -1);
              if(D)
            	  Log.e(tag,"蓝牙设备状态改变："+prestatus+"->"+ status);
          }
          else if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action_change))
  		   	{
  			   	// A headset link that reaches STATE_CONNECTED sets the SPP target and tries the
  			   	// connect 1.5 s later; other states are ignored here.
  			   	int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
			   	if (state == BluetoothProfile.STATE_CONNECTED) 
			   	{
				   BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				   myDevice = device;
				   new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_WAIT_CON_SPP);
		        			    }
		        			}, 
		        			1500 
		        	);
			   	}
  		   	 }
          else if(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action_change))
  		   	{
  			   	// A2DP reaching STATE_CONNECTED is handled the same way as the headset.
  			   	int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
			   	if (state == BluetoothProfile.STATE_CONNECTED) 
			   	{
				   BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				   myDevice = device;
				   new java.util.Timer().schedule(
		        			new java.util.TimerTask() {
		        			    @Override
		        			    public void run() {
		        			        mHandler.sendEmptyMessage(MESSAGE_WAIT_CON_SPP);
		        			    }
		        			}, 
		        			1500 
		        	);
			   	}
  		   	 }
          else if(SEND_CMD_TOBT.equals(action_change))
          {
        	  // Three request forms, tried in order: an enum cmdIndex, an int cmd with an optional
        	  // byte-array cmdData sent as a framed command, or a text sendcmd passed to the
        	  // String overload.
        	  BT_cmd_index sendcmdindex = (BT_cmd_index) intent.getSerializableExtra("cmdIndex");
        	  if(sendcmdindex!=null)
        	  {
        		  System.out.println("cmdIndex:" + sendcmdindex);
        		  SendCmdIndexToBT(sendcmdindex);
        		  
        	  }
        	  else
        	  {
        		  int cmd = intent.getIntExtra("cmd", -1);
        		  // cmd 0x40 with one data byte is not forwarded: it sets model, and for model 3
        		  // with no device model known yet it sends SPP_GET_MODEL, clears waitGetMode and
        		  // sets it again 2 s later.
        		  if(cmd == 0x40)
        		  {
        			  byte[] cmdData = (byte[]) intent.getSerializableExtra("cmdData");
        			  if(cmdData!=null && cmdData.length==1)
        			  {
        				  model = (int)cmdData[0] & 0xff;
        				  
        				  if(model==3 && sp_model==0)
        				  {
        					  SPP_CMD(SPP_GET_MODEL,null);
        					  waitGetMode = false;
        					  new java.util.Timer().schedule(
        		        			new java.util.TimerTask() {
        		        			    @Override
        		        			    public void run() {
        		        			        waitGetMode = true;
        		        			    }
        		        			}, 
        		        			2000
        		        	  );
        				  }
        			  }
        		  }
        		  else if(cmd!=-1)
        		  {
        			  // Any other int cmd is framed as it is with cmdData, which may be null for a
        			  // command without data.
        			  byte[] cmdData = (byte[]) intent.getSerializableExtra("cmdData");
        			  SPP_CMD(cmd,cmdData);
        		  }
        		  else
        		  {
        			  String sendcmd = intent.getStringExtra("sendcmd");
	                  if(D)
	                     Log.e(tag,"收到信息：com.example.android.BluetoothChat:" + intent.getStringExtra("sendgcmd"));
	                  // Empty or missing text is not sent.
	                  if(sendcmd!=null && sendcmd.equals("")==false)
	                      sendMessageToBluetooth(sendcmd);
        		  }
        		  
        	  }
        	  
          }
      }
  };
	
	
	
}
