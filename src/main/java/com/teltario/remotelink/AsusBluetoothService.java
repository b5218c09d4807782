package com.teltario.remotelink;

import android.widget.ArrayAdapter;

/**
 * Transport to the PC, over Bluetooth (BluetoothService) or Wi-Fi (WifiService); the second
 * channel (NetworkCommonService) speaks it too.
 */
public interface AsusBluetoothService {

	public void BT_init();

	public void BT_exit(boolean bBT);

	public void BT_send(byte[] data);

	/**
	 * Fills data from the link; returns the number of bytes read, 0 when nothing came.
	 */
	public int BT_receive(byte[] data);

	/**
	 * Reads up to length more bytes into data from dstPos on.
	 */
	public int BT_receive(byte[] data, int dstPos, int length);

	public boolean BT_isConnected();

	public boolean BT_cancelDiscovery();

	public void BT_quick_connect();

	public String getDeviceName();

	/**
	 * item is an index into the list in getArrayAdapter; index 0 is the first device listed.
	 */
	public boolean connectDevice(int item);

	public void clearDeviceList();

	/**
	 * The second channel returns six zeros here.
	 */
	public int[] getAddress();

	public void setConnectingFlag(boolean isConnecting);

	public boolean getConnectingFlag();

	public ArrayAdapter<String> getArrayAdapter();

	/**
	 * Drops bytes that were received but not yet taken by BT_receive.
	 */
	public void emptyReadBuffer();

	public void setSendPacketQueued(boolean queued);

	public void onMaigicFunctionProcess(String msg);
}
