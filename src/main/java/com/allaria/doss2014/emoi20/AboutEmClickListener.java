/*
 * Click handler for the information screen that starts AboutActivity, using the activity it was
 * built with as both the context and the launcher.
 */
package com.allaria.doss2014.emoi20;

import android.content.Intent;
import android.view.View;

/**
 * 信息界面上的“关于”：打开关于界面
 */
public class AboutEmClickListener implements View.OnClickListener {
	private final EMoiInformationActivity activity;

	public AboutEmClickListener(EMoiInformationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(activity, AboutActivity.class));
	}
}
