/*
 * One-shot refresh of the nature icons and progress updates. It then removes any further queued
 * copies of itself from the shared handler.
 */
package com.allaria.doss2014.emoi20;

/**
 * 刷新一次声音图标、播放按钮和进度更新
 */
public class NatureStateRunnable implements Runnable {
	private final NatureMainActivity activity;

	public NatureStateRunnable(NatureMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		NatureMainActivity.updateNatureIcons(activity);
		NatureMainActivity.refreshProgressUpdates(activity);
		NatureMainActivity.handler.removeCallbacks(this);
	}
}
