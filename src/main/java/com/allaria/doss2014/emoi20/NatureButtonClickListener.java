/*
 * One click handler shared by the nature screen's buttons. It compares the clicked view with the
 * activity's fields and turns each button into a MusicService command sent through
 * NatureMainActivity helpers, or opens TimerActivity for the timer button.
 */
package com.allaria.doss2014.emoi20;

import android.content.Intent;
import android.view.View;

import com.allaria.doss2014.emoi20.music.MusicService;

/**
 * 四个声音图标播放对应的声音；播放、上一个、下一个控制MusicService；定时按钮打开睡眠定时
 */
public class NatureButtonClickListener implements View.OnClickListener {
	private final NatureMainActivity activity;

	public NatureButtonClickListener(NatureMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		MusicService service = NatureMainActivity.musicService;
		// Sound ids 0 to 3 follow the bird, water, sea and rain order of MusicService's nature
		// table.
		if (v == activity.birdImage) {
			NatureMainActivity.startMusicActionWithId(activity, MusicService.ACTION_PLAY_NATURE, 0);
		} else if (v == activity.waterImage) {
			NatureMainActivity.startMusicActionWithId(activity, MusicService.ACTION_PLAY_NATURE, 1);
		} else if (v == activity.seaImage) {
			NatureMainActivity.startMusicActionWithId(activity, MusicService.ACTION_PLAY_NATURE, 2);
		} else if (v == activity.rainImage) {
			NatureMainActivity.startMusicActionWithId(activity, MusicService.ACTION_PLAY_NATURE, 3);
		} else if (v == activity.playButton) {
			// There are three cases. A nature sound that is playing gets paused. A bound service
			// playing phone music (isActive false) starts nature sound 0. Anything else, including
			// a service not yet bound, sends a toggle.
			if (service != null && service.isActive() && service.isPlaying())
				NatureMainActivity.startMusicAction(activity, MusicService.ACTION_PAUSE);
			else if (service != null && !service.isActive())
				NatureMainActivity.startMusicActionWithId(activity, MusicService.ACTION_PLAY_NATURE, 0);
			else
				NatureMainActivity.startMusicAction(activity, MusicService.ACTION_TOGGLE_PLAYBACK);
		} else if (v == activity.prevButton) {
			NatureMainActivity.startMusicAction(activity, MusicService.ACTION_REWIND);
		} else if (v == activity.nextButton) {
			NatureMainActivity.startMusicAction(activity, MusicService.ACTION_SKIP);
		} else if (v == activity.timerButton) {
			activity.startActivity(new Intent(activity, TimerActivity.class));
		}
	}
}
