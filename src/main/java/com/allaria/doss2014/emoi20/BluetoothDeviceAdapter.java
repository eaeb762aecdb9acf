/*
 * Adapter that shows BluetoothActivity's discoveredDevices list as rows of plain TextViews, each
 * with the device name and address on two lines.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 蓝牙设备列表：每行两行文字，设备名称和地址
 */
public class BluetoothDeviceAdapter extends BaseAdapter {
	private final BluetoothActivity activity;
	private final Application application;

	public BluetoothDeviceAdapter(Activity activity, Application application) {
		// The cast throws ClassCastException unless the activity is a BluetoothActivity.
		this.activity = (BluetoothActivity) activity;
		this.application = application;
	}

	@Override
	public int getCount() {
		return activity.discoveredDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return activity.discoveredDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, and only its padding (in raw pixels) and its text are
		// reset.
		TextView view = convertView != null ? (TextView) convertView : new TextView(application);
		view.setPadding(16, 16, 16, 16);
		BluetoothDevice device = (BluetoothDevice) getItem(position);
		view.setText(device.getName() + "\n" + device.getAddress());
		return view;
	}
}
