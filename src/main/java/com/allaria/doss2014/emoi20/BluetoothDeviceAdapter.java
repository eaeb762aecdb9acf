package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 蓝牙设备列表：每行是设备名称和地址
 */
public class BluetoothDeviceAdapter extends BaseAdapter {
	private final BluetoothActivity activity;
	private final LayoutInflater inflater;

	public BluetoothDeviceAdapter(Activity activity, Application application) {
		this.activity = (BluetoothActivity) activity;
		this.inflater = LayoutInflater.from(application);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		BluetoothDevice device = (BluetoothDevice) getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(device.getName());
		((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress());
		return view;
	}
}
