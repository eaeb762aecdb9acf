/*
 * Handles a tap in the device list: stops discovery on the activity's adapter, then starts pairing
 * with the tapped device unless it is already bonded.
 */
package com.allaria.doss2014.emoi20;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;

/**
 * 点击设备：停止搜索，未配对的设备开始配对
 */
public class BluetoothDeviceClickListener implements AdapterView.OnItemClickListener {
	private final BluetoothActivity activity;

	public BluetoothDeviceClickListener(BluetoothActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.bluetoothAdapter.cancelDiscovery();
		BluetoothDevice device = (BluetoothDevice) activity.discoveredDevices.get(position);
		// Bonded devices are left as they are; nothing here opens a serial connection.
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			device.createBond();
		}
	}
}
