/*
 * Stores the hour wheel's new item index in TimerInputActivity.selectedHour on every change,
 * including changes made in code through setCurrentItem.
 */
package com.allaria.doss2014.emoi20;

import com.allaria.doss2014.emoi20.WheelView.WheelView;

/**
 * 滚轮改变时记下所选的小时
 */
public class HourWheelChangeListener implements WheelView.OnWheelChangedListener {
	private final TimerInputActivity activity;

	public HourWheelChangeListener(TimerInputActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		activity.selectedHour = newValue;
	}
}
