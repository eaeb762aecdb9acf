/*
 * Binding callback for MusicService: stores it in the static NatureMainActivity.musicService and
 * posts the activity's stateUpdater once, so the icons and progress match what the service is
 * already playing.
 */
package com.allaria.doss2014.emoi20;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.allaria.doss2014.emoi20.music.MusicService;

/**
 * 自然声音界面与MusicService的连接：连上后显示当前声音和播放状态
 */
public class NatureMusicConnection implements ServiceConnection {
	private final NatureMainActivity activity;

	public NatureMusicConnection(NatureMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		NatureMainActivity.musicService = ((MusicService.LocalBinder) service).getService();
		// It is posted rather than run here, so the update happens on the handler's thread after
		// this callback returns.
		NatureMainActivity.handler.post(activity.stateUpdater);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		NatureMainActivity.musicService = null;
	}
}
