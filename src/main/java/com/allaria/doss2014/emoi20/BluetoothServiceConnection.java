/*
 * Binding callback that stores the MainService instance in BluetoothActivity.mainService when
 * bound and clears it on disconnect, so the activity must check for null.
 */
package com.allaria.doss2014.emoi20;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 蓝牙界面与MainService的连接
 */
public class BluetoothServiceConnection implements ServiceConnection {
	private final BluetoothActivity activity;

	public BluetoothServiceConnection(BluetoothActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast assumes MainService returns its LocalBinder from onBind.
		activity.mainService = ((MainService.LocalBinder) service).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.mainService = null;
	}
}
