/*
 * Edits a time that arrives in the "time" extra packed as hour*256 + minute. It uses hour and
 * minute wheels, plus an AM/PM wheel when the system setting is 12-hour. In 12-hour mode the 0..23
 * hour becomes a 1..12 wheel item plus an AM/PM item when the screen opens, and is converted back
 * when done is pressed. The result goes out as a send_message broadcast rather than as an activity
 * result.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.allaria.doss2014.emoi20.WheelView.ArrayWheelAdapter;
import com.allaria.doss2014.emoi20.WheelView.NumericWheelAdapter;
import com.allaria.doss2014.emoi20.WheelView.WheelView;

/**
 * Picks an hour and minute and broadcasts them as MESSAGE_SET_TIME together with the index it was started
 * with.
 */
public class TimeSetActivity extends Activity implements View.OnClickListener
{
	private int hour = 0;
	private int minute = 0;
	private WheelView hourWheel = null;
	private WheelView minuteWheel = null;
	private WheelView ampmWheel = null;
	private boolean is24Hour = false;
	private int index = 0;
	
   	@Override
    public void onClick(View v) {
		switch(v.getId()){
		case R.id.done:
			hour = hourWheel.getCurrentItem();
			if(!is24Hour){
				// Converts the 12-hour item back to an hour. Item 11 shows 12 and maps to 0, and
				// other items add one. PM then adds 12, so 12 AM gives 0 and 12 PM gives 12.
				hour = hour==11?0:hour+1;
				hour = ampmWheel.getCurrentItem()==0?hour:hour+12;
			}
			minute = minuteWheel.getCurrentItem();
			Intent intent = new Intent(); 
			intent.setAction("com.allaria.doss2014.emoi20.action.send_message"); 
			intent.putExtra("cmd", MainService.MESSAGE_SET_TIME);
			intent.putExtra("hour", hour);
			intent.putExtra("minute", minute);
			intent.putExtra("index", index);
			sendBroadcast(intent);
		
		// The done case has no break, so after broadcasting it falls into this case and the
		// activity closes.
		case R.id.cancel:
			this.finish();
			break;
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.enter_time);

        hourWheel = (WheelView) findViewById(R.id.hour_set);
        minuteWheel = (WheelView) findViewById(R.id.minute_set);
        ampmWheel = (WheelView) findViewById(R.id.am_pm_set);
		this.findViewById(R.id.done).setOnClickListener(this);
		this.findViewById(R.id.cancel).setOnClickListener(this);
		
		// Only the value "24" selects 24-hour mode. Any other or missing value gives 12-hour
		// wheels.
		is24Hour = "24".equals(android.provider.Settings.System.getString(getContentResolver(),
                android.provider.Settings.System.TIME_12_24));
        
        
        int tim = this.getIntent().getIntExtra("time", 0x0);
        // -1 when the caller sent no index. It is passed back unchanged in the broadcast.
        this.index = this.getIntent().getIntExtra("index", -1);
        // Takes the high byte as the hour and the low byte as the minute. For example, 3614
        // (0x0E1E) gives 14 and 30.
        hour = (tim&0xff00)/256;
        minute = tim&0x00ff;
        
        if (is24Hour) {
			ampmWheel.setVisibility(View.GONE);
		} 
        
        Resources r = getResources();
        int curHours = 0;
        
        // AMPM 1 means AM and 0 means PM, the reverse of the AM/PM wheel's item order.
        int AMPM = 1;
        
        hourWheel.setCyclic(true);
        if(is24Hour){
        	hourWheel.setAdapter(new NumericWheelAdapter(0, 23));
        	hourWheel.setCurrentItem(hour);
        }else{
        	// For 14:30, curHours is 2 and AMPM is 0, so the hour wheel shows item 1 and the AM/PM
        	// wheel item 1. Hour 0 shows as 12 AM.
        	curHours = hour >= 12 ? hour - 12 : hour;
        	AMPM = hour >= 12 ? 0 : 1;
        	curHours = curHours==0?12:curHours;
        	hourWheel.setAdapter(new NumericWheelAdapter(1, 12));
        	hourWheel.setCurrentItem(curHours-1);
        }
        hourWheel.setLabel(":");
        hourWheel.TEXT_SIZE = r.getDimensionPixelSize(R.dimen.WheelView_title_size);

        minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        minuteWheel.setCyclic(true);
        minuteWheel.setCurrentItem(minute);
        minuteWheel.TEXT_SIZE = r.getDimensionPixelSize(R.dimen.WheelView_title_size);
        
        String[] ampm = {"AM", "PM"};
        ampmWheel.setAdapter(new ArrayWheelAdapter<String>(ampm, 3));
        ampmWheel.setCyclic(false);
        ampmWheel.setCurrentItem((AMPM==1)?0:1);
        ampmWheel.TEXT_SIZE = r.getDimensionPixelSize(R.dimen.WheelView_alarmset_a_size);
    }
    
    
    @Override
   	public void onDestroy()
   	{
       	super.onDestroy();
   	}
    

}
