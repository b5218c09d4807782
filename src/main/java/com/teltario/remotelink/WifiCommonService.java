/*
 * Runs a server that the PC connects to and moves the state from none to listening to connected,
 * reporting each change, read and write to the activity's handler. An accept thread hands each
 * client to a connected thread, which appends incoming bytes to a shared queue that BT_receive
 * drains, waiting up to a timeout. Losing the PC restarts listening unless stop ran first; stop
 * closes both threads and the server, so the next start opens it anew. Subclasses change only the
 * socket hooks, as BluetoothCommonService does for RFCOMM.
 */
package com.teltario.remotelink;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * The phone's second channel over Wi-Fi: a TCP server that the PC connects back to, on the port
 * that WifiService announces in its discovery probe and its handshake. The presentation slide
 * sync sends and receives over it. State changes, reads and writes are reported to the
 * activity's handler.
 */
public class WifiCommonService implements NetworkCommonService {

	private static final boolean DEBUG = true;
	private static final String TAG = "@@@ WifiCommonService";

	// Message codes read by AsusMainActivity's handler
	public static final int MESSAGE_STATE_CHANGE = 161;
	public static final int MESSAGE_READ = 162;
	public static final int MESSAGE_WRITE = 163;
	public static final int MESSAGE_DEVICE_NAME = 164;
	public static final int MESSAGE_TOAST = 165;

	/**
	 * Total time one BT_receive call may wait, in milliseconds.
	 */
	private static final int READ_TIMEOUT = 20*1000;

	protected AsusMainActivity m_AsusMainActivity = null;
	private final Handler m_Handler;
	/**
	 * Volatile so getState, BT_isConnected and BT_receive can read it without the service lock.
	 */
	private volatile int m_State = STATE_NONE;
	private Closeable m_ServerSocket = null;
	private AcceptThread m_AcceptThread = null;
	private ConnectedThread m_ConnectedThread = null;
	// Bytes read from the PC and not yet taken by BT_receive
	private final ByteArrayOutputStream m_ReadQueue = new ByteArrayOutputStream();

	public WifiCommonService(AsusMainActivity activity, Handler handler) {
		m_AsusMainActivity = activity;
		m_Handler = handler;
	}

	/**
	 * The local port the PC connects back to; 0 while the server is not started.
	 */
	public synchronized int getPort() {
		// Before start, or when the server is not a TCP ServerSocket (the Bluetooth subclass),
		// there is no port to report.
		return (m_ServerSocket instanceof ServerSocket) ? ((ServerSocket)m_ServerSocket).getLocalPort() : 0;
	}

	protected Closeable openServer() throws IOException {
		// Port 0 lets the system pick a free port, so getPort is the only way to learn it.
		return new ServerSocket(0);
	}

	protected Closeable acceptClient(Closeable server) throws IOException {
		return ((ServerSocket)server).accept();
	}

	protected InputStream getInputStream(Closeable client) throws IOException {
		return ((Socket)client).getInputStream();
	}

	protected OutputStream getOutputStream(Closeable client) throws IOException {
		return ((Socket)client).getOutputStream();
	}

	protected String getRemoteName(Closeable client) {
		return ((Socket)client).getInetAddress().getHostAddress();
	}

	@Override
	public synchronized void setState(int state) {
		if (DEBUG) Log.d(TAG, "setState() " + m_State + " -> " + state);
		m_State = state;
		// arg1 carries the new state; arg2 is unused (-1).
		m_Handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	@Override
	public int getState() {
		return m_State;
	}

	/**
	 * Opens the server and listens for the PC.
	 */
	@Override
	public synchronized void start() {
		if (DEBUG) Log.d(TAG, "start()");
		// Ends any current link first, so a start always leaves at most the new listener.
		if (m_ConnectedThread != null) {
			m_ConnectedThread.cancel();
			m_ConnectedThread = null;
		}
		// A server still open from an earlier start is reused, so the port stays the same after a
		// lost link.
		if (m_ServerSocket == null) {
			try {
				m_ServerSocket = openServer();
			} catch (IOException e) {
				Log.e(TAG, "start(): listen failed", e);
				// An open failure shows the connect-failed toast and stops, leaving the state
				// STATE_NONE.
				connectionFailed();
				return;
			}
		}
		// The state is set before the accept thread exists, because that thread takes a client
		// only while listening or connecting.
		setState(STATE_LISTEN);
		// Only one accept thread runs per server; after a lost link the existing one keeps
		// accepting.
		if (m_AcceptThread == null) {
			m_AcceptThread = new CommonAcceptThread();
			m_AcceptThread.start();
		}
	}

	private synchronized void connected(Closeable client) throws IOException {
		if (DEBUG) Log.d(TAG, "connected()");
		synchronized (m_ReadQueue) {
			// Bytes left over from an earlier link are discarded so BT_receive sees only the new
			// PC's data.
			m_ReadQueue.reset();
		}
		m_ConnectedThread = new CommonConnectedThread(client);
		m_ConnectedThread.start();

		// The device name is queued before the state change, so the handler learns who connected
		// before it sees STATE_CONNECTED.
		Message msg = m_Handler.obtainMessage(MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", getRemoteName(client));
		msg.setData(bundle);
		m_Handler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	@Override
	public synchronized void stop() {
		if (DEBUG) Log.d(TAG, "stop()");
		if (m_ConnectedThread != null) {
			// cancel marks the thread as cancelled, so its ending does not call connectionLost and
			// restart listening.
			m_ConnectedThread.cancel();
			m_ConnectedThread = null;
		}
		if (m_AcceptThread != null) {
			// Closing the server makes the blocked accept throw, which ends the accept thread.
			m_AcceptThread.cancel();
			m_AcceptThread = null;
		}
		// Forgetting the server makes the next start open a new one, normally on a new port.
		m_ServerSocket = null;
		setState(STATE_NONE);
		// Wakes any BT_receive waiting for data; it sees the state is no longer connected and
		// returns what is queued.
		synchronized (m_ReadQueue) {
			m_ReadQueue.notifyAll();
		}
	}

	@Override
	public void write(byte[] out) {
		ConnectedThread r;
		// Only the thread reference is taken under the lock; the write itself runs outside it, so
		// a slow socket does not block the other synchronized methods. While not connected the
		// data is dropped.
		synchronized (this) {
			if (m_State != STATE_CONNECTED || m_ConnectedThread == null) return;
			r = m_ConnectedThread;
		}
		r.write(out);
	}

	private void sendToast(int resId) {
		Message msg = m_Handler.obtainMessage(MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString("toast", m_AsusMainActivity.getString(resId));
		msg.setData(bundle);
		m_Handler.sendMessage(msg);
	}

	@Override
	public void connectionFailed() {
		sendToast(R.string.BLUETOOTH_CONNECT_FAIL);
		stop();
	}

	/**
	 * The PC dropped the link: listen again, so that it can connect back.
	 */
	@Override
	public void connectionLost() {
		sendToast(R.string.BLUETOOTH_DISCONNECTED);
		synchronized (this) {
			// The ending connected thread is only forgotten, not cancelled, since it is the one
			// calling here.
			m_ConnectedThread = null;
			// STATE_NONE means stop already ran, so the loss is not followed by a new listen.
			if (m_State == STATE_NONE) return;
		}
		start();
	}

	private class CommonAcceptThread extends AcceptThread {
		/**
		 * Captured when start creates the thread, so a later stop that clears m_ServerSocket does
		 * not change what this thread accepts on.
		 */
		private final Closeable mmServer = m_ServerSocket;

		@Override
		public void run() {
			if (DEBUG) Log.d(TAG, "BEGIN AcceptThread " + this);
			// Keeps accepting after a link is made, so later clients can be refused or taken once
			// the state is back to listening.
			while (true) {
				Closeable client;
				try {
					client = acceptClient(mmServer);
				} catch (IOException e) {
					Log.i(TAG, "AcceptThread ends: " + e);
					break;
				}
				synchronized (WifiCommonService.this) {
					try {
						// A PC that connects again while the old link is still connected is closed
						// at once.
						if (m_State == STATE_LISTEN || m_State == STATE_CONNECTING) {
							connected(client);
						} else {
							// Not ready or already connected: refuse this one.
							client.close();
						}
					} catch (IOException e) {
						Log.e(TAG, "AcceptThread: connection setup failed", e);
					}
				}
			}
		}

		@Override
		public void cancel() {
			try {
				mmServer.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of server failed", e);
			}
		}
	}

	private class CommonConnectedThread extends ConnectedThread {
		private final Closeable mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private final byte[] mmBuffer = new byte[1024];
		private int mmBytes = 0;
		private volatile boolean mmCanceled = false;

		public CommonConnectedThread(Closeable socket) throws IOException {
			mmSocket = socket;
			mmInStream = getInputStream(socket);
			mmOutStream = getOutputStream(socket);
		}

		@Override
		public void run() {
			try {
				while (true) {
					// A negative count means the PC closed its side; that ends the loop like an
					// IOException does.
					int bytes = mmInStream.read(mmBuffer);
					if (bytes < 0) break;
					synchronized (m_ReadQueue) {
						mmBytes = bytes;
						m_ReadQueue.write(mmBuffer, 0, bytes);
						m_ReadQueue.notifyAll();
					}
					// The handler gets a copy because mmBuffer is overwritten by the next read.
					m_Handler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(mmBuffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				Log.i(TAG, "ConnectedThread: " + e);
			}
			// Only an end not caused by cancel counts as a lost link and restarts listening.
			if (!mmCanceled) connectionLost();
		}

		@Override
		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
				// The written array itself, not a copy, goes to the handler. A failed write is
				// only logged and leaves the state unchanged.
				m_Handler.obtainMessage(MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		@Override
		public void cancel() {
			mmCanceled = true;
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}

		@Override
		public byte[] getReadBuffer() {
			return mmBuffer;
		}

		@Override
		public int getReadBytes() {
			return mmBytes;
		}
	}

	@Override
	public void BT_send(byte[] data) {
		write(data);
	}

	@Override
	public int BT_receive(byte[] data) {
		return BT_receive(data, 0, data.length);
	}

	/**
	 * Waits up to 20 s for length bytes; returns how many were put into data from dstPos on.
	 */
	@Override
	public int BT_receive(byte[] data, int dstPos, int length) {
		// The deadline is set once, so wakeups for partial data do not extend the total wait past
		// 20 s.
		long deadline = System.currentTimeMillis() + READ_TIMEOUT;
		synchronized (m_ReadQueue) {
			// The wait ends when length bytes are queued, the link leaves STATE_CONNECTED, the
			// deadline passes or the thread is interrupted.
			while (m_ReadQueue.size() < length && getState() == STATE_CONNECTED) {
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0) break;
				try {
					m_ReadQueue.wait(wait);
				} catch (InterruptedException e) {
					break;
				}
			}
			byte[] queued = m_ReadQueue.toByteArray();
			// Example: 10 bytes queued and length 4 gives n = 4; the other 6 stay queued. After a
			// timeout with only 3 queued, n = 3.
			int n = Math.min(length, queued.length);
			System.arraycopy(queued, 0, data, dstPos, n);
			m_ReadQueue.reset();
			// Leftover bytes go back into the emptied queue in order, so the next call reads them
			// first.
			m_ReadQueue.write(queued, n, queued.length - n);
			return n;
		}
	}

	@Override
	public void emptyReadBuffer() {
		synchronized (m_ReadQueue) {
			// Pending bytes are discarded without waking waiters.
			m_ReadQueue.reset();
		}
	}

	@Override
	public boolean BT_isConnected() {
		return getState() == STATE_CONNECTED;
	}

	@Override
	public void BT_exit(boolean bBT) {
		// bBT is ignored; both transports end the same way.
		stop();
	}

	// The rest of the transport contract belongs to the main link.
	@Override
	public void BT_init() {
		// Opens the server and starts listening for the PC.
		start();
	}

	@Override
	public boolean BT_cancelDiscovery() {
		return true;
	}

	@Override
	public void BT_quick_connect() {
	}

	@Override
	public String getDeviceName() {
		return "";
	}

	@Override
	public boolean connectDevice(int item) {
		return false;
	}

	@Override
	public void clearDeviceList() {
	}

	@Override
	public int[] getAddress() {
		// A fresh six-element array, since this channel has no device list.
		return new int[6];
	}

	@Override
	public void setConnectingFlag(boolean isConnecting) {
	}

	@Override
	public boolean getConnectingFlag() {
		return false;
	}

	@Override
	public ArrayAdapter<String> getArrayAdapter() {
		return null;
	}

	@Override
	public void setSendPacketQueued(boolean queued) {
	}

	@Override
	public void onMaigicFunctionProcess(String msg) {
	}
}
