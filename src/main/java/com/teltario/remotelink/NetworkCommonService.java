package com.teltario.remotelink;

/**
 * Connection service contract whose state is one of the STATE_ constants below.
 */
public interface NetworkCommonService extends AsusBluetoothService {

	/**
	 * Constant that indicates the current connection state
	 */
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming
												// connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing
													// connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote
													// device

	public void start();

	public void stop();

	public int getState();

	/*
	 * Abstract Methods to write outgoing data
	 */
	public void write(byte[] out);

	/*
	 * Abstract Functions to set connection State
	 */
	public void setState(int state);

	public void connectionFailed();

	public void connectionLost();

	/*
	 * Abstract methods for Connection Thread
	 */
	abstract class AcceptThread extends Thread {
		public abstract void cancel();

		@Override
		public abstract void run();
	}

	abstract class ConnectThread extends Thread {
		public abstract void cancel();

		@Override
		public abstract void run();
	}

	abstract class ConnectedThread extends Thread {
		public abstract void write(byte[] buffer);

		public abstract void cancel();

		@Override
		public abstract void run();

		/**
		 * Paired with getReadBytes, which gives how many bytes of this buffer hold the last read.
		 */
		public abstract byte[] getReadBuffer();

		public abstract int getReadBytes();

	}
}
