/*
 * Keeps one RFCOMM serial link to the speaker using three kinds of worker thread: an accept thread
 * waits for incoming connections, a connect thread dials out, and a connected thread reads and
 * writes the open socket. State changes, the remote device name, received bytes, written bytes and
 * failure toasts all go to the Handler given at construction, tagged with MainService message
 * codes. Methods that swap threads are synchronized on the service instance, and the worker
 * threads lock the same instance before they touch the thread fields. After a failed connect or a
 * dropped link, failed() calls start(), so the service goes back to listening.
 */
package com.allaria.doss2014.emoi20;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 与音箱之间的SPP串口连接：监听、连接、读写，状态和数据都通过Handler交给MainService。
 */
public class BluetoothChatService {

	private static final String TAG = "DOSS_BluetoothChatService";
	private static final String NAME = "BluetoothChat";
	// 标准串口服务UUID
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;       // 未连接
	public static final int STATE_LISTEN = 1;     // 正在监听
	public static final int STATE_CONNECTING = 2; // 正在连接
	public static final int STATE_CONNECTED = 3;  // 已经连接

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Current STATE_* value. Outside the constructor it is written only through setState, so every
	 * change also reaches the Handler.
	 */
	private int mState;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		// arg1 carries the new state; arg2 is unused and set to -1.
		mHandler.obtainMessage(MainService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * 开始监听音箱发起的串口连接
	 */
	public synchronized void start() {
		// Any outgoing attempt or open link is closed first. An existing accept thread is kept
		// rather than opening a second server socket.
		cancelConnect();
		cancelConnected();
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/**
	 * 连接到指定设备。音箱只提供一种SPP服务，secure 不影响所用的RFCOMM连接。
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		// Only a pending outgoing attempt is cancelled here. The accept thread, if one exists,
		// keeps listening while the new attempt runs.
		if (mState == STATE_CONNECTING) {
			cancelConnect();
		}
		cancelConnected();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * Called by ConnectThread on success or by AcceptThread with an accepted socket. It drops the
	 * connect thread reference, closes any previous link and the server socket, then starts
	 * reading. The device name is posted before STATE_CONNECTED, so the Handler receives the name
	 * first.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		mConnectThread = null;
		cancelConnected();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(MainService.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(MainService.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelConnect();
		cancelConnected();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		setState(STATE_NONE);
	}

	/**
	 * The thread reference is taken under the lock but the write happens outside it, so a slow
	 * socket write does not hold up state changes. Bytes are silently dropped when not connected.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void cancelConnect() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}

	private void cancelConnected() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	// toast_index 1: 连接失败, 0: 连接断开；之后重新监听
	private void failed(int toastIndex) {
		Message msg = mHandler.obtainMessage(MainService.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putInt("toast_index", toastIndex);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// Going back to listening also sends STATE_LISTEN to the Handler.
		start();
	}

	private class AcceptThread extends Thread {
		private BluetoothServerSocket mServerSocket;

		public AcceptThread() {
			try {
				// If listening fails, the server socket stays null and run() exits at once.
				mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "listen() failed", e);
			}
		}

		public void run() {
			BluetoothSocket socket;
			// accept() blocks. Closing the server socket through cancel() makes it throw, which
			// ends the loop.
			while (mState != STATE_CONNECTED && mServerSocket != null) {
				try {
					socket = mServerSocket.accept();
				} catch (IOException e) {
					break;
				}
				if (socket != null) {
					synchronized (BluetoothChatService.this) {
						// A socket that arrives while already connected or stopped is closed
						// instead of replacing the current link.
						if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
							connected(socket, socket.getRemoteDevice());
						} else {
							try {
								socket.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}
		}

		public void cancel() {
			try {
				if (mServerSocket != null)
					mServerSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket;

		public ConnectThread(BluetoothDevice device) {
			mDevice = device;
			try {
				mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "create() failed", e);
			}
		}

		public void run() {
			// Discovery is cancelled first because an ongoing discovery slows down a connection
			// attempt.
			mAdapter.cancelDiscovery();
			try {
				mSocket.connect();
			} catch (Exception e) {
				cancel();
				// If connect(), start() or stop() has replaced or cancelled this attempt, the
				// field no longer points here and the failure is ignored. This way a stale thread
				// cannot restart listening.
				synchronized (BluetoothChatService.this) {
					if (mConnectThread != this)
						return;
					mConnectThread = null;
				}
				failed(1);
				return;
			}
			connected(mSocket, mDevice);
		}

		public void cancel() {
			try {
				if (mSocket != null)
					mSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private InputStream mInStream;
		private OutputStream mOutStream;
		/**
		 * Set by cancel() before it closes the socket, so the read failure this causes is not
		 * reported as a lost link.
		 */
		private volatile boolean canceled = false;

		public ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
			try {
				mInStream = socket.getInputStream();
				mOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "sockets not created", e);
			}
		}

		public void run() {
			// Each read copies only the bytes received into a new array, so the Handler keeps data
			// the next read cannot overwrite. For example, a 7-byte read posts a 7-byte array with
			// arg1 = 7.
			byte[] buffer = new byte[1024];
			while (true) {
				int bytes;
				try {
					bytes = mInStream.read(buffer);
				} catch (IOException e) {
					bytes = -1;
				}
				// A negative count means end of stream or an IOException. Only an unexpected loss
				// clears the field and calls failed(0).
				if (bytes < 0) {
					if (!canceled) {
						synchronized (BluetoothChatService.this) {
							mConnectedThread = null;
						}
						failed(0);
					}
					break;
				}
				byte[] data = new byte[bytes];
				System.arraycopy(buffer, 0, data, 0, bytes);
				mHandler.obtainMessage(MainService.MESSAGE_READ, bytes, -1, data).sendToTarget();
			}
		}

		public void write(byte[] buffer) {
			try {
				mOutStream.write(buffer);
				// The same array passed in is posted as MESSAGE_WRITE after sending, without
				// copying.
				mHandler.obtainMessage(MainService.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "write() failed", e);
			}
		}

		public void cancel() {
			canceled = true;
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
