/*
 * Handles two kinds of broadcast for the nature screen. The send_status action carries a
 * status_change_code: a volume change reloads the volume bar when restoreVolume is set and
 * re-enables key repeat, and a mode change away from Bluetooth sets RESULT_OK on hostActivity and
 * finishes the screen. Any other action refreshes the icons and progress, but only once
 * MusicService is bound.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 播放状态和音箱状态：播放变化时更新图标和进度；音箱音量变化时同步音量条；离开蓝牙模式时关闭界面
 */
public class NaturePlayReceiver extends BroadcastReceiver {
	private final NatureMainActivity activity;

	public NaturePlayReceiver(NatureMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.allaria.doss2014.emoi20.action.send_status".equals(action)) {
			int code = intent.getIntExtra("status_change_code", -1);
			if (code == MainApplication.volumestatus_change) {
				if (activity.restoreVolume)
					activity.loadVolume();
				NatureMainActivity.enableKeyRepeat(activity);
			} else if (code == MainApplication.modestatus_change && ((MainApplication) activity.getApplication()).getCurMode() != MainApplication.CUR_MODE_BT) {
				activity.hostActivity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		} else if (NatureMainActivity.musicService != null) {
			NatureMainActivity.updateNatureIcons(activity);
			NatureMainActivity.refreshProgressUpdates(activity);
		}
	}
}
