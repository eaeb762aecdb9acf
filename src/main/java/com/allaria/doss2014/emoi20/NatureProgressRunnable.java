/*
 * Self-rescheduling task that writes MusicService's position and duration into the progress and
 * total-time texts every 250 ms. It stops rescheduling once the service is unbound or is no longer
 * on a nature sound.
 */
package com.allaria.doss2014.emoi20;

import com.allaria.doss2014.emoi20.music.MusicService;
import com.allaria.doss2014.emoi20.myutils.ConvertNum;

/**
 * 播放自然声音时每250毫秒更新播放进度和总时间
 */
public class NatureProgressRunnable implements Runnable {
	private final NatureMainActivity activity;

	public NatureProgressRunnable(NatureMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		MusicService service = NatureMainActivity.musicService;
		if (service != null && service.isActive()) {
			activity.progressText.setText(ConvertNum.milliToSecs(service.getPosition()));
			activity.totalTimeText.setText(ConvertNum.milliToSecs(service.getDuration()));
			NatureMainActivity.handler.postDelayed(this, 250);
		}
	}
}
