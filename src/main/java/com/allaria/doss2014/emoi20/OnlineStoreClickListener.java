/*
 * Opens the store page in a browser through ACTION_VIEW, using STORE_ZH when the activity reports
 * a Chinese locale and STORE otherwise.
 */
package com.allaria.doss2014.emoi20;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * 信息界面上的网店：按手机语言打开中文或英文网店（地址是占位的示例域名）
 */
public class OnlineStoreClickListener implements View.OnClickListener {
	static final String STORE = "https://store.example.com/";
	static final String STORE_ZH = "https://store.example.com/zh/";
	private final EMoiInformationActivity activity;

	public OnlineStoreClickListener(EMoiInformationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		String address = EMoiInformationActivity.isChineseLocale(activity) ? STORE_ZH : STORE;
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
	}
}
