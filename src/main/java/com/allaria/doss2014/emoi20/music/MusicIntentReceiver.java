/*
 * Turns media-button broadcasts into MusicService intents. Only the key-down half of each press is
 * used, and the key code chooses the toggle, pause, stop, next or previous action.
 */
package com.allaria.doss2014.emoi20.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * 线控/媒体按键，转成MusicService的动作
 */
public class MusicIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
			return;
		KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
		// Ignoring ACTION_UP stops one press from sending the command twice; unknown key codes
		// return at the default case.
		if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN)
			return;
		String action;
		switch (keyEvent.getKeyCode()) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			action = MusicService.ACTION_TOGGLE_PLAYBACK;
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			action = MusicService.ACTION_PAUSE;
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			action = MusicService.ACTION_STOP;
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			action = MusicService.ACTION_SKIP;
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			action = MusicService.ACTION_REWIND;
			break;
		default:
			return;
		}
		// setPackage limits the action intent to this app, so only this app's service receives it.
		context.startService(new Intent(action).setPackage(context.getPackageName()));
	}
}
