/*
 * Picks a time of 0 to 6 hours and 0 to 59 minutes on two cyclic wheels. It starts from the "time"
 * extra, packed as hour*256 + minute, and returns the choice to the caller as an activity result.
 * Wheel change and scroll listeners come from the helper classes created in onCreate.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.allaria.doss2014.emoi20.WheelView.NumericWheelAdapter;
import com.allaria.doss2014.emoi20.WheelView.WheelView;

public class TimerInputActivity extends Activity implements View.OnClickListener
{
	private Button backButton = null;
	private WheelView hourWheel;
	WheelView minuteWheel;
	int selectedHour;
	int selectedMinute;

	@Override
	public void onClick(View v) {
    	if(v.equals(backButton)){
			this.finish();
    	}
    	else
    	{
	    	switch(v.getId())
			{
				case R.id.done:
					selectedHour = hourWheel.getCurrentItem();
					selectedMinute = minuteWheel.getCurrentItem();
					Intent intent = new Intent();
					// For example, 2 hours 15 minutes is returned as 527 with result code 1, the
					// code TimerActivity accepts.
					intent.putExtra("time", selectedHour*256+selectedMinute);
	            	setResult(1, intent);
					this.finish();
					break;
				case R.id.cancel:
					intent = new Intent();
	            	// Returns -1 with no time extra. TimerActivity only reads results with code 1,
	            	// so its timer is left unchanged.
	            	setResult(-1, intent);
					this.finish();
					break;
			}
    	}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.enter_time);
		
		this.findViewById(R.id.done).setOnClickListener(this);
		this.findViewById(R.id.cancel).setOnClickListener(this);
		hourWheel = (WheelView) findViewById(R.id.hour_set);
        minuteWheel = (WheelView) findViewById(R.id.minute_set);
        int tim = this.getIntent().getIntExtra("time", 0x0);
        // Takes the high byte as the hour and the low byte as the minute. For example, 286 gives 1
        // and 30.
        selectedHour = (tim&0xff00)/256;
        selectedMinute = tim&0x00ff;
        hourWheel.setCyclic(true);
    	hourWheel.setAdapter(new NumericWheelAdapter(0, 6));
    	// The current item is used directly as the value, matching how onClick reads both wheels
    	// back.
    	hourWheel.setCurrentItem(selectedHour);
    	hourWheel.setLabel(":");
    	hourWheel.TEXT_SIZE = this.getResources().getDimensionPixelSize(R.dimen.WheelView_title_size);

        minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        minuteWheel.setCyclic(true);
        minuteWheel.setCurrentItem(selectedMinute);
        minuteWheel.TEXT_SIZE = this.getResources().getDimensionPixelSize(R.dimen.WheelView_title_size);

        
        hourWheel.addChangingListener(new HourWheelChangeListener(this));
        hourWheel.addScrollingListener(new HourWheelScrollListener(this));
        minuteWheel.addChangingListener(new MinuteWheelChangeListener(this));
        minuteWheel.addScrollingListener(new MinuteWheelScrollListener(this));
	}

	
	
	@Override
	public void onDestroy() {
		super.onDestroy();

	}

}
