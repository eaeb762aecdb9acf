/*
 * Binding callback that stores the bound MainService in the static NatureMainActivity.mainService
 * and clears it on disconnect. The activity passed to the constructor is not kept.
 */
package com.allaria.doss2014.emoi20;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 自然声音界面与MainService的连接
 */
public class NatureMainServiceConnection implements ServiceConnection {
	public NatureMainServiceConnection(NatureMainActivity activity) {
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		NatureMainActivity.mainService = ((MainService.LocalBinder) service).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		NatureMainActivity.mainService = null;
	}
}
