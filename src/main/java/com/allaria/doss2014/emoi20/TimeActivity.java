/*
 * Shows hour and minute wheels, plus an AM/PM wheel on 12-hour devices, preset from the packed
 * "time" extra. When done is pressed it broadcasts the chosen time in 24-hour form on the
 * send_message action. onCreate reads the system 12/24 setting before wheelSet runs, because
 * wheelSet and onClick both branch on is24Hour. wheelSet turns the stored 24-hour hour into a
 * 12-hour wheel position plus AM/PM, and onClick reverses that mapping.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.allaria.doss2014.emoi20.WheelView.ArrayWheelAdapter;
import com.allaria.doss2014.emoi20.WheelView.NumericWheelAdapter;
import com.allaria.doss2014.emoi20.WheelView.WheelView;

/**
 * Picks an hour and minute, then broadcasts them with MESSAGE_SET_TIME and the caller's index; it never
 * returns a result to the caller.
 */
public class TimeActivity extends Activity implements View.OnClickListener {
	private TextView done,cancel;
	/**
	 * Hour in 0..23 as decoded from the extra; onClick overwrites it with the chosen hour before
	 * broadcasting.
	 */
	private int hour =0;
	private int minute = 0;
	private WheelView hour_set = null,minute_set = null,am_pm_set=null;
	private boolean is24Hour =false;
	/**
	 * -1 when the starting intent has no index; it is passed back unchanged in the broadcast.
	 */
	private int index = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.enter_time);
		hour_set = (WheelView)findViewById(R.id.hour_set);
		minute_set = (WheelView)findViewById(R.id.minute_set);
		am_pm_set = (WheelView)findViewById(R.id.am_pm_set);
		done = (TextView)findViewById(R.id.done);
		cancel = (TextView)findViewById(R.id.cancel);
		
		done.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
		String strTimeFormat = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);
		// Any other value, including a missing setting, selects the 12-hour layout.
		if("24".equals(strTimeFormat)){
			is24Hour =true;
		}else{
			is24Hour =false;
		}
		
		// hour in the high byte, minute in the low byte
		int Time = getIntent().getIntExtra("time", 0);
		index = getIntent().getIntExtra("index", -1);
		// For a time extra of 0x0E1E this gives hour 14 and minute 30; a missing extra gives
		// 00:00.
		hour = (Time&0xff00)/256;
		minute = Time&0xff;
		
		if(is24Hour){
			am_pm_set.setVisibility(View.GONE);
		}
		
		wheelSet();
	}
	private void wheelSet(){
		Resources res = getResources();
		boolean isAm = true;
		hour_set.setCyclic(true);
		if(is24Hour){
			NumericWheelAdapter temp = new NumericWheelAdapter(0,23);
			hour_set.setAdapter(temp);
			hour_set.setCurrentItem(hour);
		}else{
			// Maps 0..23 to 1..12 plus AM/PM: 0 becomes 12 AM, 12 stays 12 PM, and 14 becomes 2
			// PM.
			int hour1 = hour;
			if(hour1 >12){
				hour1 -= 12;
				isAm = false;
			}else if(hour1 ==12){
				isAm = false;
			}
			
			if(hour1 ==0) hour1 = 12;
			
			NumericWheelAdapter temp = new NumericWheelAdapter(1,12);
			hour_set.setAdapter(temp);
			// Wheel item k shows k+1, so 2 PM selects item 1.
			hour_set.setCurrentItem(hour1-1);
		}
		hour_set.setLabel(":");
		hour_set.TEXT_SIZE = res.getDimensionPixelSize(R.dimen.WheelView_title_size);
		
		// Item index equals the minute, so the decoded minute is used directly as the position.
		NumericWheelAdapter temp1 = new NumericWheelAdapter(0,59,"%02d");
		minute_set.setAdapter(temp1);
		minute_set.setCyclic(true);
		minute_set.setCurrentItem(minute);
		minute_set.TEXT_SIZE = res.getDimensionPixelSize(R.dimen.WheelView_title_size);	
		
		String [] mgender = {"AM", "PM"};
		ArrayWheelAdapter  mArrayWheelAdapter = new ArrayWheelAdapter<String>( mgender , 3);
		am_pm_set.setAdapter(mArrayWheelAdapter);
		am_pm_set.setCyclic(false);
		// Item 0 is AM and item 1 is PM.
		am_pm_set.setCurrentItem(isAm?0:1);		
		am_pm_set.TEXT_SIZE = res.getDimensionPixelSize(R.dimen.WheelView_alarmset_a_size);	
	}
	@Override
	public void onDestroy(){
		
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id) {
			case R.id.done:
				// In 24-hour mode the item index is already the hour.
				hour = hour_set.getCurrentItem();
				
				if(!is24Hour){
					// wheel items 0..11 show 1..12
					if(hour == 11){
						hour=0;
					}else hour++;
					
					// PM is added after the 12-to-0 step, so 12 PM gives 12, 12 AM gives 0, and
					// item 1 with PM gives 14.
					int am_pm = am_pm_set.getCurrentItem();
					if(am_pm!=0){
						hour+=12;
					}
				}
				
				minute = minute_set.getCurrentItem();
				
				Intent intent = new Intent();
				intent.setAction("com.allaria.doss2014.emoi20.action.send_message");
				intent.putExtra("cmd", MainService.MESSAGE_SET_TIME);
				intent.putExtra("hour",hour);
				intent.putExtra("minute", minute);
				intent.putExtra("index", index);
				sendBroadcast(intent);
				TimeActivity.this.finish();
				break;
			case R.id.cancel:
				TimeActivity.this.finish();
				break;
			default:
				break;
		}
	}
	
	
}
