/*
 * When a drag on the hour wheel ends, copies its current index into
 * TimerInputActivity.selectedHour. The start of a drag is ignored.
 */
package com.allaria.doss2014.emoi20;

import com.allaria.doss2014.emoi20.WheelView.WheelView;

/**
 * 拖动结束时记下滚轮停在的小时
 */
public class HourWheelScrollListener implements WheelView.OnWheelScrollListener {
	private final TimerInputActivity activity;

	public HourWheelScrollListener(TimerInputActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScrollingStarted(WheelView wheel) {
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		activity.selectedHour = wheel.getCurrentItem();
	}
}
