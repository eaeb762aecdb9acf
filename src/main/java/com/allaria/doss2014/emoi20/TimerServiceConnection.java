/*
 * Binding callback that stores MusicService in the static TimerActivity.musicService and asks the
 * activity to redraw at once, so the remaining time shows as soon as the service is reachable. The
 * field is cleared on disconnect.
 */
package com.allaria.doss2014.emoi20;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.allaria.doss2014.emoi20.music.MusicService;

/**
 * 睡眠定时界面与MusicService的连接：连上后显示剩余时间
 */
public class TimerServiceConnection implements ServiceConnection {
	private final TimerActivity activity;

	public TimerServiceConnection(TimerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		TimerActivity.musicService = ((MusicService.LocalBinder) service).getService();
		activity.updateDisplay();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		TimerActivity.musicService = null;
	}
}
