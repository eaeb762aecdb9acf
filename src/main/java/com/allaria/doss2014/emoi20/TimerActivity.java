/*
 * Shows the timer time left in MusicService as hours, minutes and seconds, and lets the user clear
 * it or set a new one through TimerInputActivity. Times pass between the two activities packed as
 * hour*256 + minute. updateDisplay redraws from the service and reposts tickRunnable every 500 ms
 * while time remains. The binding made in onCreate is released in onDestroy, after the tick is
 * removed.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.allaria.doss2014.emoi20.music.MusicService;

public class TimerActivity extends Activity implements View.OnClickListener
{
	private Button backButton = null;
	private int hours = 0;
	private int minutes = 0;
	private int seconds = 0;
	
	static MusicService musicService = null;
	private TextView offButton;
	private TextView hourText;
	private TextView minuteText;
	private TextView secondText;
	final void updateDisplay()
	{
		// Without a service the time stays 0. For example, 3725 seconds shows as 1, 02 and 05.
		int time = 0;
		if (musicService != null)
			time = musicService.getRemainingSeconds();
		hours = time/3600;
		minutes = time%3600/60;
		seconds = time%60;
		hourText.setText(hours+"");
		if(minutes>9)
			minuteText.setText(minutes+"");
		else
			minuteText.setText("0"+minutes);
		if(seconds>9)
			secondText.setText(seconds+"");
		else
			secondText.setText("0"+seconds);
		// Any pending tick is removed before reposting, so at most one tick is queued.
		handler.removeCallbacks(tickRunnable);
		
		// The off button is enabled only while time remains.
		if (time > 0)
		{
			offButton.setEnabled(true);
			handler.postDelayed(tickRunnable, 500);
		}
		else
			offButton.setEnabled(false);
	}
	private ServiceConnection musicConnection = new TimerServiceConnection(this);
	
	 private Handler handler = new Handler();
	Runnable tickRunnable = new TimerTickRunnable(this);
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 200 is the request code used when starting TimerInputActivity, and only result code 1
		// carries a time.
		if (requestCode == 200)
		{
			if ((resultCode == 1)&&(data != null))
			{
				int result = data.getIntExtra("time", -1);
				// Unpacks hour*256 + minute. For example, 286 gives 1 hour and 30 minutes.
				hours = (result&0xff00)/256;
				minutes = result&0x00ff;
				if(musicService != null)
	        	{
					musicService.setTimer(hours,minutes);
	        	}
				updateDisplay();
				Log.e("tag", "time:"+result+" h:"+hours+" m:"+minutes);
			}
			else
			{
				Log.e("tag", "resultCode error"	);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(backButton)){
			this.finish();
		}else if(v.equals(offButton)){
			// Sets the service timer to 0 hours and 0 minutes, then redraws.
			hours = 0;
			minutes = 0;
			if(musicService != null)
        	{
				musicService.setTimer(hours,minutes);
        	}
			updateDisplay();
		}
		else if(v.getId() == R.id.enter_timer)
		{
			Intent setNewTime = new Intent(getApplicationContext(), TimerInputActivity.class);
			// hours and minutes hold the values from the last updateDisplay or result, so the
			// picker opens at the current time left with seconds dropped.
			int min = hours * 256 + minutes;
			setNewTime.putExtra("time", min);
			Log.e("tag", "time:"+min+" h:"+hours+" m:"+minutes);
			startActivityForResult(setNewTime, 200);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getApplicationContext().bindService(new Intent(this, MusicService.class), musicConnection, Context.BIND_AUTO_CREATE);
		
		setContentView(R.layout.timer);
		backButton = (Button)findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
	
		
		hourText = (TextView)findViewById(R.id.hour_set);
		minuteText = (TextView)findViewById(R.id.minute_set);
		secondText = (TextView)findViewById(R.id.second_set);
		offButton = (TextView)findViewById(R.id.off_button);
		
		this.findViewById(R.id.enter_timer).setOnClickListener(this);
		offButton.setOnClickListener(this);
        
		updateDisplay();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The tick is removed before unbinding so it does not run after the activity is destroyed.
		handler.removeCallbacks(tickRunnable);
		getApplicationContext().unbindService(musicConnection);
	}
}
