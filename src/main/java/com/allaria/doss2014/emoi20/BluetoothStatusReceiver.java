/*
 * Receiver for BluetoothActivity: a found device is appended to discoveredDevices unless it is
 * already there, and every broadcast received then redraws the list.
 */
package com.allaria.doss2014.emoi20;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 搜索到的设备加入列表（只加一次）；其他广播只刷新列表
 */
public class BluetoothStatusReceiver extends BroadcastReceiver {
	private final BluetoothActivity activity;

	public BluetoothStatusReceiver(BluetoothActivity activity) {
		this.activity = activity;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onReceive(Context context, Intent intent) {
		if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// contains() uses BluetoothDevice equality, which compares addresses, so repeated
			// discovery results for one device add a single row.
			if (device != null && !activity.discoveredDevices.contains(device)) {
				activity.discoveredDevices.add(device);
			}
		}
		// The adapter may not exist yet when an early broadcast arrives.
		if (activity.deviceAdapter != null) {
			activity.deviceAdapter.notifyDataSetChanged();
		}
	}
}
