/*
 * Shows the track list held by MainApplication, lets the user ask the device for a fresh list, and
 * starts playback of a picked track. Each entry is a five-character track number followed by the
 * title. The list view shows only titles, while curMusicList keeps the full entries at matching
 * positions so that a clicked position can recover its number. The number is sent as four hex
 * digits in an "SD" command on the BluetoothChat action. send_status broadcasts carrying
 * playlist_change rebuild both lists.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class play_listActivity extends Activity {
	private static String TAG = "DOSS_play_listActivity";
	private static String tag = TAG;
	/**
	 * When true, onDestroy writes a log line.
	 */
	private boolean D = true;
	private ListView myListView;
	private Button getplaylist,play_setting_back_button;
	
	/**
	 * List obtained from the application; it is fetched again on each rebuild.
	 */
	ArrayList<String> curBufMusicList = null;
	/**
	 * Full entries in the same order as the adapter, so adapter positions index into this list.
	 */
	ArrayList<String> curMusicList = null;
	
	private ArrayAdapter<String> mMusicArrayAdapter = null;
	
	//for receiver
	private final BroadcastReceiver mReceiverMain = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if("com.allaria.doss2014.emoi20.action.send_status".equals(action)){
				int cmd_code = intent.getIntExtra("status_change_code", -1);
				switch (cmd_code) {
					// playlist updated
					case MainApplication.playlist_change:
						
						// Both lists are emptied before refilling, so a repeated change never
						// duplicates entries.
						mMusicArrayAdapter.clear();
						curMusicList.clear();
						
						curBufMusicList = ((MainApplication)getApplication()).getMyMusiclist();
						
						if(!curBufMusicList.isEmpty()){
							  for(int i=0;i<curBufMusicList.size();i++){
								  String str = curBufMusicList.get(i);
								  // An entry shorter than five characters makes substring throw
								  // StringIndexOutOfBoundsException.
								  mMusicArrayAdapter.add(str.substring(5));
								  curMusicList.add(str);
							  }
						  }
						break;
		
					default:
		
						break;
				}
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playlist);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.allaria.doss2014.emoi20.action.send_status");
		registerReceiver(mReceiverMain, intentFilter);
		
		curMusicList = new ArrayList<String>();
		
		
		mMusicArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
						  
		mMusicArrayAdapter.clear();
		curBufMusicList = ((MainApplication)getApplication()).getMyMusiclist();
		curMusicList.clear();
		
		// entries start with a 5-digit track number followed by the title
		if(!curBufMusicList.isEmpty()){
			  for(int i=0;i<curBufMusicList.size();i++){
				  String str = curBufMusicList.get(i);
				  mMusicArrayAdapter.add(str.substring(5));
				  curMusicList.add(str);
			  }
		  }

		 myListView = (ListView) findViewById(R.id.playlist);
		 myListView.setAdapter(mMusicArrayAdapter);
		 myListView.setOnItemClickListener(LtemClick);
		 
		 
		 setResult(Activity.RESULT_CANCELED);
		 
		 getplaylist = (Button) findViewById(R.id.getplaylist);
		 getplaylist.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                	// The request goes out only while the application reports that the playlist
                	// sending is not over; the buffered list is cleared as well.
                	if(!((MainApplication)getApplication()).isPlaylist_send_over()) {
                		Intent intent = new Intent();
                		intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");
                		intent.putExtra("sendcmd", "ak0114");
                		sendBroadcast(intent);
                		if(curBufMusicList != null) curBufMusicList.clear();
                	}
                }
            });
       play_setting_back_button =(Button)findViewById(R.id.play_list_back_button);
       play_setting_back_button.setOnClickListener(new View.OnClickListener(){
    	   public void onClick(View v)
           {
    		   finish();
       	   }
       });
	}
	@Override
	public void onDestroy(){
		
		super.onDestroy();
		if(D) Log.e(tag, "onDestroy");
		unregisterReceiver(mReceiverMain);
	}

	private AdapterView.OnItemClickListener LtemClick =

	  new AdapterView.OnItemClickListener(){
	   @Override
	   public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

		String str = curMusicList.get(position);
		// The first five characters hold the track number; a non-digit among them counts as 0.
		str = str.substring(0, 5);
		
		byte [] counts = str.getBytes();
		
		for(int i = 0 ; i < 5 ;i++){
			if((counts[i]>='0')&&(counts[i]<='9')) counts[i] -='0';
			else counts[i] = 0;
		}
		
		// For "00123" the digits give 0*10000+0*1000+1*100+2*10+3 = 123.
		int musicIndex =  counts[0]*10000+counts[1]*1000+counts[2]*100+counts[3]*10+counts[4];
		
		// 123 is 0x007B, so the command becomes "SD007B".
		byte [] bytes = IntToHex(musicIndex);
		
		String cmd = "SD"+(new String(bytes));
		Intent intent = new Intent();
		intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");
		intent.putExtra("sendcmd", cmd);
		sendBroadcast(intent);	  
		
		play_listActivity.this.finish();
	   }
	   
	  };
	  // four uppercase hex digits as ASCII bytes
	  private static byte[] IntToHex(int musicIndex){
		  // Nibbles are taken from high to low and only the low 16 bits are encoded, so 70000
		  // (0x11170) gives "1170".
		  byte [] bytes = {(byte)((musicIndex >>> 12)&F),(byte)((musicIndex >>> 8)&F),(byte)((musicIndex >>> 4)&F),(byte)(musicIndex&F)};
			
		  
		  // Nibbles 10..15 map to 'A'..'F' by adding Alpha-10 and 0..9 map to '0'..'9' by adding
		  // Digit; for example, 11 becomes 0x42, 'B'.
		  if (bytes[0] > 9)
		      bytes[0] += Alpha - 10;
		  else
		      bytes[0] += Digit;
		    if (bytes[1] > 9)
		      bytes[1] += Alpha - 10;
		    else
		      bytes[1] += Digit;
		    if (bytes[2] > 9)
		      bytes[2] += Alpha - 10;
		    else
		      bytes[2] += Digit;
		    if (bytes[3] > 9)
		      bytes[3] += Alpha - 10;
		    else
		      bytes[3] += Digit;
			
		  return bytes;
	  }
	  
	/**
	 * F masks one nibble; Digit and Alpha are the ASCII codes of '0' and 'A'.
	 */
	private static final int F = 0xF;
	private static final int Digit = 0x30;
	private static final int Alpha = 0x41;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The volume keys are consumed so that they do nothing on this screen.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
