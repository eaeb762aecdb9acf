/*
 * Stores the minute wheel's new item index in TimerInputActivity.selectedMinute on every change,
 * including changes made in code through setCurrentItem.
 */
package com.allaria.doss2014.emoi20;

import com.allaria.doss2014.emoi20.WheelView.WheelView;

/**
 * 滚轮改变时记下所选的分钟
 */
public class MinuteWheelChangeListener implements WheelView.OnWheelChangedListener {
	private final TimerInputActivity activity;

	public MinuteWheelChangeListener(TimerInputActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		activity.selectedMinute = newValue;
	}
}
