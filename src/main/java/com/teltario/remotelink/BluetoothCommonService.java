/*
 * Reuses all of WifiCommonService's accept, read, write and reconnect logic and swaps only the
 * five socket hooks for an RFCOMM server socket that the PC connects to.
 */
package com.teltario.remotelink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The phone's second channel over Bluetooth: the same service as WifiCommonService, over an
 * RFCOMM server socket that the PC connects back to.
 */
public class BluetoothCommonService extends WifiCommonService {

	private static final String NAME = "RemoteLinkCommon";
	private static final UUID SerialPortProfile =
		UUID.fromString("9E136BBA-E887-4872-BA8F-6822BE084666");

	public BluetoothCommonService(AsusMainActivity activity, Handler handler) {
		super(activity, handler);
	}

	@Override
	protected Closeable openServer() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			throw new IOException("Bluetooth is not supported");
		return adapter.listenUsingRfcommWithServiceRecord(NAME, SerialPortProfile);
	}

	@Override
	protected Closeable acceptClient(Closeable server) throws IOException {
		// The cast holds because openServer returned a BluetoothServerSocket; since that is no
		// ServerSocket, getPort answers 0 for this channel.
		return ((BluetoothServerSocket)server).accept();
	}

	@Override
	protected InputStream getInputStream(Closeable client) throws IOException {
		return ((BluetoothSocket)client).getInputStream();
	}

	@Override
	protected OutputStream getOutputStream(Closeable client) throws IOException {
		return ((BluetoothSocket)client).getOutputStream();
	}

	@Override
	protected String getRemoteName(Closeable client) {
		// The PC's Bluetooth address, not its display name, is what goes out as the device name.
		return ((BluetoothSocket)client).getRemoteDevice().getAddress();
	}
}
