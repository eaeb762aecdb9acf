/*
 * Seek bar listener that acts only when the user releases the bar, calling sendVolumeToBluetooth
 * and then applyVolume on the activity. Progress changes during the drag do nothing.
 */
package com.allaria.doss2014.emoi20;

import android.widget.SeekBar;

/**
 * 松开音量条时设置手机音量并发给音箱
 */
public class NatureVolumeListener implements SeekBar.OnSeekBarChangeListener {
	private final NatureMainActivity activity;

	public NatureVolumeListener(NatureMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		activity.sendVolumeToBluetooth();
		activity.applyVolume();
	}
}
