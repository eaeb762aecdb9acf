/*
 * Runnable that only calls TimerActivity.updateDisplay; it never reschedules itself.
 */
package com.allaria.doss2014.emoi20;

/**
 * 定时显示的刷新
 */
public class TimerTickRunnable implements Runnable {
	private final TimerActivity activity;

	public TimerTickRunnable(TimerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.updateDisplay();
	}
}
