/*
 * Lists Bluetooth devices and lets the user start or stop discovery. The list starts with the
 * devices already bonded to the adapter taken from MainApplication. onCreate binds MainService
 * through the application context and registers one receiver for both app status broadcasts and
 * discovery events. onDestroy releases both with the same objects. BluetoothDeviceAdapter supplies
 * the device rows and BluetoothDeviceClickListener handles taps on them. pageMode decides whether
 * the back key rebuilds the views or leaves the screen.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class BluetoothActivity extends Activity implements View.OnClickListener
{
	/**
	 * 0 is the default page. Any other value makes onBackPressed reset it to 0 and call initViews
	 * instead of leaving.
	 */
	private int pageMode = 0;
	private Button backButton;
	
	Button scanButton;
	private ListView deviceList;
	BluetoothDeviceAdapter deviceAdapter;
	
	private SharedPreferences preferences;

	/**
	 * Rebuilds the whole layout, so each call creates a new adapter and a new item click listener.
	 */
	private final void initViews()
	{
		setContentView(R.layout.bluetooth_activity);
		backButton = (Button)this.findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		
		deviceList = (ListView)findViewById(R.id.list);
		deviceAdapter = new BluetoothDeviceAdapter(this, this.getApplication());
		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener(new BluetoothDeviceClickListener(this));
		
		scanButton = (Button)this.findViewById(R.id.scan_button);
		scanButton.setOnClickListener(this);
	}

	
	
	@Override
    public void onBackPressed()
    {
    	if(pageMode!=0){
    		pageMode = 0;
    		initViews();
    	}else{
    		super.onBackPressed();
    	}
    }

	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_button:
				this.finish();
				break;
			case R.id.colorButton:
				pageMode = 1;
				initViews();
				break;
			// Toggles discovery: a running scan is cancelled, otherwise a new one is started.
			// Without an adapter nothing happens.
			case R.id.scan_button:
				if (bluetoothAdapter != null)
				{
					if (bluetoothAdapter.isDiscovering())
					{
						bluetoothAdapter.cancelDiscovery();
					}
					else
					{
						bluetoothAdapter.startDiscovery();
					}
				}
				break;
		}
	}
	
	ArrayList discoveredDevices = new ArrayList();
	BluetoothAdapter bluetoothAdapter = null;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Bound on the application context, so onDestroy must unbind through the same context with
		// the same connection object.
		getApplicationContext().bindService(new Intent(this, MainService.class), serviceConnection, Context.BIND_AUTO_CREATE);

		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.allaria.doss2014.emoi20.action.send_status");
		filter.addAction("com.allaria.doss2014.emoi20.action.send_light_status");
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		this.registerReceiver(statusReceiver, filter);
		
		// Starts as canceled, so the caller sees RESULT_CANCELED unless a later step sets another
		// result.
		setResult(Activity.RESULT_CANCELED);
		preferences = this.getSharedPreferences(MainActivity.preferenccesFileName, Context.MODE_MULTI_PROCESS);
		
		bluetoothAdapter = ((MainApplication)getApplication()).getmAdapter();
		// Seeds the list with the bonded devices before any discovery runs.
		discoveredDevices.addAll(bluetoothAdapter.getBondedDevices());
		bluetoothAdapter.getBondedDevices();
		
		initViews();
	}
	
	private final BroadcastReceiver statusReceiver = new BluetoothStatusReceiver(this);
	
	
	private ServiceConnection serviceConnection = new BluetoothServiceConnection(this);
	MainService mainService = null;
	
	@Override
	public void onDestroy()
	{
		
		// Releases the receiver and the binding made in onCreate. mainService is reset to null
		// once the binding is gone.
		unregisterReceiver(statusReceiver);
		getApplicationContext().unbindService(serviceConnection);
        mainService = null;
		super.onDestroy();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Volume keys are consumed and do nothing on this screen. Other keys get the default
		// handling.
		switch(keyCode )
		{
		case KeyEvent.KEYCODE_VOLUME_DOWN:return true;
		case KeyEvent.KEYCODE_VOLUME_UP:return true;
		default:return super.onKeyDown(keyCode, event);
		}
	}

	@Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
 	   	// Discovery is started again on every resume, so returning to this screen begins a new
 	   	// scan.
 	   	if (bluetoothAdapter != null)
		{
            bluetoothAdapter.startDiscovery();
		}
    }
}
