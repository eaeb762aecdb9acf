/*
 * On a media eject broadcast, shows a toast, stops any bound MusicService, cancels the activity's
 * progress updates and sets the play icon again. Other actions are ignored.
 */
package com.allaria.doss2014.emoi20;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * 存储卡拔出时停止播放
 */
public class NatureMediaReceiver extends BroadcastReceiver {
	private final NatureMainActivity activity;

	public NatureMediaReceiver(NatureMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
			Toast.makeText(activity, R.string.nosdcard, Toast.LENGTH_SHORT).show();
			// The service may not be bound yet, so it is checked for null.
			if (NatureMainActivity.musicService != null)
				NatureMainActivity.musicService.stopPlaying();
			NatureMainActivity.handler.removeCallbacks(activity.progressUpdater);
			activity.playButton.setImageResource(R.drawable.play_ico1);
		}
	}
}
