/*
 * When a drag on the minute wheel ends, copies its current index into
 * TimerInputActivity.selectedMinute. The start of a drag is ignored.
 */
package com.allaria.doss2014.emoi20;

import com.allaria.doss2014.emoi20.WheelView.WheelView;

/**
 * 拖动结束时记下滚轮停在的分钟
 */
public class MinuteWheelScrollListener implements WheelView.OnWheelScrollListener {
	private final TimerInputActivity activity;

	public MinuteWheelScrollListener(TimerInputActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScrollingStarted(WheelView wheel) {
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		activity.selectedMinute = wheel.getCurrentItem();
	}
}
