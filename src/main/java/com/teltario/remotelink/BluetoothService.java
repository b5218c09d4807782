/*
 * Manages the phone side of a Bluetooth RFCOMM link to a remote server. It turns the adapter on,
 * collects discovered devices into a list, connects to a chosen or remembered device and runs a
 * small handshake before handing control to the main activity. Blocking work (waiting for the
 * adapter, bonding, socket connect, handshake reads) runs on worker threads, which report back by
 * posting MSG_* codes to ProcessHandler; the handler does every toast, dialog and view change.
 * Calls are expected in this order: BT_init, which starts discovery, then connectDevice or
 * BT_quick_connect, then BT_send and BT_receive while connected, and BT_exit to tear down.
 */
package com.teltario.remotelink;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothService implements AsusBluetoothService {
	/**
	 * Being true, it enables the user-info exchange on connect and the pairing toast, since both
	 * are gated on it.
	 */
	private static final boolean DEBUG = true;
	private static final String TAG = "@@@ BluetoothService";
	/**
	 * Being true, it makes BT_connect open the system Bluetooth settings screen when the chosen
	 * device is not yet bonded.
	 */
	private static final boolean USING_BT_SETTING = true;

	// define Bluetooth service id
	private static final UUID OBEXObjectPushService =
		UUID.fromString("00001106-0000-1000-8000-00805F9B34FB");
	/**
	 * Service record UUID for the data socket in BT_connect; the server side must listen on the
	 * same UUID for the connect to succeed.
	 */
	private static final UUID SerialPortProfile =
		UUID.fromString("9E136BBA-E887-4872-BA8F-6822BE084666");

	private static final int SERVER_PORT_NUMBER	= 1;
	/**
	 * Appended as plain text to the mismatch dialog and opened by WebSpan when tapped.
	 */
	private static final String SERVER_LINK = "http://www.vendor-site.example";
	private static final String SERVER_LINK_HTML = "<a href=\"http://www.vendor-site.example\">" + SERVER_LINK + "</a>";
	/**
	 * Private-data keys for the last device that completed the handshake. BT_connect writes them;
	 * quick connect, the discovery receiver and getDeviceName read them.
	 */
	private static final String KEY_DEVICE_NAME = "savedBTName";
	private static final String KEY_DEVICE_ADDRESS = "savedBTAddress";

	// message definition
	private static final int MSG_CONNECTED		 = 1;
	/**
	 * Codes that worker threads post to ProcessHandler, so only the handler's thread touches
	 * views, dialogs and toasts.
	 */
	private static final int MSG_CONNECT_FAIL	 = 2;
	private static final int MSG_CONNECTING		 = 3;
	private static final int MSG_DISCONNECTED	 = 4;
	private static final int MSG_QUICK_CONNECT_FAIL = 5;
	private static final int MSG_PAIRING_FAIL	 = 6;
	private static final int MSG_PAIRING		 = 7;
	private static final int MSG_BT_INIT_FAIL	 = 8;
	private static final int MSG_APP_EXIT		 = 9;
	private static final int MSG_MAIN_SCREEN	 = 10;
	private static final int MSG_NOT_SUPPORT	 = 11;
	private static final int MSG_MISMATCH		 = 12;
	private static final int MSG_LIMIT_ACCESS	 = 13;
	private static final int MSG_CLEAR_DEV_LIST	 = 14;
	private static final int MSG_DISCONNECTED_BY_LAG = 15;

	// server type definition
	private static final int SERVER_UNKNOW = 0;
	/**
	 * Results of checkServerType. BT_connect stops on SERVER_UNKNOW or SERVER_MISMATCH and goes on
	 * only with SERVER_SG.
	 */
	private static final int SERVER_SG = 1;
	private static final int SERVER_MISMATCH = 2;
	private static final int SERVER_LOGIN = 3;

	/**
	 * Must equal the 16-bit code the server sends during the handshake, or the link is reported as
	 * a mismatch.
	 */
	private static final int SERVER_VERSION_CODE	= 12;
	private static final String DIALOG_USER_INFO = "Exchange User Info";

	// for ASUS unit code
	private static final byte IS_ASUS_UNIT = (byte) 0xB1;
	/**
	 * checkServerType sends one of these two bytes first after connecting.
	 */
	private static final byte NOT_ASUS_UNIT = (byte) 0xB2;

	// send monitor: a write that takes too long is treated as a lost link
	private Timer m_MonitorTimer;
	/**
	 * Wall-clock start of the current write in milliseconds, read from the monitor timer's thread.
	 */
	public double m_dStartTime;
	/**
	 * True only while BT_send is inside write and flush; the monitor timer uses it to spot a
	 * stalled write.
	 */
	public boolean m_bIsSending = false;
	/**
	 * Guards start and stop so that at most one monitor Timer exists at a time.
	 */
	public boolean m_bIsTimerRunning = false;

	/**
	 * Set only by the handler on MSG_CONNECTED and cleared on disconnect or BT_exit;
	 * BT_isConnected reports it.
	 */
	private boolean m_bConnected = false;
	/**
	 * Set at the start of BT_connect and cleared when its worker ends or through
	 * setConnectingFlag. It blocks a second concurrent connect, and clearing it ends the worker's
	 * bond-wait loop early.
	 */
	private boolean m_bConnecting = false;
	/**
	 * Records that m_Receiver was registered, so BT_exit unregisters it at most once.
	 */
	private boolean m_bRegistered = false;
	/**
	 * Adapter state captured at construction, so BT_exit only switches Bluetooth off when it was
	 * off to begin with.
	 */
	private boolean m_bIsBTAlreadyOn = false;
	/**
	 * Local MAC bytes, filled last byte first by saveLocalAddress and handed out by getAddress.
	 */
	private int[] m_iAddress = new int[6];

	private AsusMainActivity m_AsusMainActivity = null;
	private BluetoothAdapter m_BTadapter   = null;
	private BluetoothSocket m_BTsocket	 = null;
	private OutputStream m_OutStream   = null;
	private InputStream  m_InStream	= null;
	/**
	 * Discovered devices, appended together with the activity's name list, so a list position
	 * chosen by the user indexes this list.
	 */
	private ArrayList<BluetoothDevice> m_BTdeviceList = new ArrayList<BluetoothDevice>();

	/**
	 * Shared by BT_connect, BT_quick_connect and the handler. A non-null dialog is reused by
	 * BT_connect. The connect worker and the MSG_CONNECT_FAIL handler dismiss it and set it back
	 * to null.
	 */
	private ProgressDialog m_Process = null;
	/**
	 * Display name of the device being connected, used in the connecting, pairing and connected
	 * toasts.
	 */
	private String m_ConnectedDevice = "";

	private BluetoothA2dp m_BluetoothA2dp = null;
	private BluetoothHeadset m_BluetoothHeadset = null;

	private ArrayAdapter<String> m_ArrayAdapter = null;
	private SharedPreferences mSharedPref = null;

	private AsusWearService m_AsusWearService = null;

	/**
	 * Clamped list index chosen in checkIsDevicePaired and used later by the unpaired dialog's OK
	 * button.
	 */
	private int m_ClickItem = 0;

	/**
	 * True when no default adapter existed at construction; BTExists reports its inverse.
	 */
	private boolean m_noBTChips = false;

	/**
	 * The context is cast to the main activity, so it must be one. A missing adapter on hardware
	 * without Bluetooth is recorded instead of thrown.
	 */
	public BluetoothService(Context aContext) {
		m_AsusMainActivity = (AsusMainActivity) aContext;
		m_ArrayAdapter = new ArrayAdapter<String>(m_AsusMainActivity,
												  android.R.layout.simple_list_item_1);
		m_AsusWearService = m_AsusMainActivity.getAsusWearService();

		mSharedPref = m_AsusMainActivity.getSharedPreferences(
			m_AsusMainActivity.getString(R.string.preference_user_setting),
			Context.MODE_PRIVATE);

		m_BTadapter = BluetoothAdapter.getDefaultAdapter();

		if (m_BTadapter == null) {
			m_noBTChips = true;
		} else {
			m_bIsBTAlreadyOn = m_BTadapter.isEnabled();
		}

		Log.i(TAG, "+++ AsusBluetoothService() finished !");
	}

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that builds this
	 * service. Worker threads post codes here so toasts, dialogs and view switches all run on that
	 * thread.
	 */
	private Handler ProcessHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_CONNECTED :
				// Must be set before startMonitorTimer, which only starts when m_bConnected is
				// already true.
				m_bConnected = true;

				m_AsusMainActivity.startBTServer();

				Toast.makeText(m_AsusMainActivity,
							   m_AsusMainActivity.getString(R.string.BLUETOOTH_CONNECT_TO) + " " + m_ConnectedDevice,
							   Toast.LENGTH_SHORT).show();

				// save selectWifi to '0'
				m_AsusMainActivity.savePrivateData("selectWifi", "0");
				startMonitorTimer();
				m_AsusMainActivity.setVibrator(100);
				m_AsusMainActivity.setTouchpadView();

				// exchange user info
				if (DEBUG) {
					exchangeUserInfo();
				}

				m_AsusMainActivity.trackerSendEventData("Bluetooth", "Connection", "Successful");
				break;
			case MSG_CONNECT_FAIL :
				Toast.makeText(m_AsusMainActivity,
							   m_AsusMainActivity.getString(R.string.BLUETOOTH_CONNECT_FAIL),
							   Toast.LENGTH_LONG).show();
				// Discovery stops and both device lists are cleared, so the user has to scan again
				// before choosing another device.
				BT_cancelDiscovery();
				clearDeviceList();

				if (m_Process != null) {
					m_Process.dismiss();
					m_Process = null;
				}

				m_AsusMainActivity.trackerSendEventData("Bluetooth", "Connection", "Failed");
				break;
			case MSG_CONNECTING :
				BluetoothDevice aDevice = (BluetoothDevice) msg.obj;
				BT_connect(aDevice);
				break;
			// No break: the lag toast falls through into the normal disconnect handling below.
			case MSG_DISCONNECTED_BY_LAG:
				Toast.makeText(m_AsusMainActivity, R.string.NOTICE_DISCONNECTED_BY_LAG, Toast.LENGTH_LONG).show();
			case MSG_DISCONNECTED :
				// The guard makes the switch back to the main menu happen once, even when several
				// disconnect messages arrive.
				if (m_bConnected) {
					m_bConnected = false;
					m_AsusMainActivity.setMainMenuView();
				}
				break;
			case MSG_QUICK_CONNECT_FAIL :
				Toast.makeText(m_AsusMainActivity,
							   R.string.BLUETOOTH_QUICK_CONNECT_FAIL,
							   Toast.LENGTH_LONG).show();
				break;
			case MSG_PAIRING_FAIL :
				Toast.makeText(m_AsusMainActivity,
							   R.string.BLUETOOTH_PAIR_FAIL,
							   Toast.LENGTH_LONG).show();
				// Clears only the displayed names; m_BTdeviceList keeps its entries.
				m_ArrayAdapter.clear();
				break;
			case MSG_PAIRING :
				if (DEBUG) {
					Toast.makeText(m_AsusMainActivity,
								   m_AsusMainActivity.getString(R.string.BLUETOOTH_PAIRING) + " " + m_ConnectedDevice,
								   Toast.LENGTH_LONG).show();
				}
				break;
			case MSG_BT_INIT_FAIL :
				Toast.makeText(m_AsusMainActivity,
							   R.string.BLUETOOTH_ENABLE_FAIL,
							   Toast.LENGTH_SHORT).show();
				break;
			case MSG_APP_EXIT :
				m_AsusMainActivity.terminateAll();
				break;
			case MSG_MAIN_SCREEN :
				m_AsusMainActivity.setMainMenuView();
				break;
			case MSG_NOT_SUPPORT :
				// Related processes are stopped before the dialog appears. The mismatch case below
				// also passes true to append the server link.
				m_AsusMainActivity.terminateRelatedProcess(false);

				promptDialog(R.string.BLUETOOTH_DIALOG_TITLE_NOT_SUPPORT,
							 R.string.BLUETOOTH_DIALOG_MSG_NOT_SUPPORT);
				break;
			case MSG_MISMATCH :
				m_AsusMainActivity.terminateRelatedProcess(false);

				promptDialog(R.string.BLUETOOTH_DIALOG_TITLE_MISMATCH,
							 R.string.BLUETOOTH_DIALOG_MSG_MISMATCH,
							 true);
				break;
			case MSG_LIMIT_ACCESS :
				promptDialog(R.string.BLUETOOTH_DIALOG_TITLE_NOT_SUPPORT,
							 R.string.BLUETOOTH_DIALOG_LIMIT_ACCESS);
				break;
			case MSG_CLEAR_DEV_LIST:
				m_BTdeviceList.clear();
				m_ArrayAdapter.clear();
				break;
			default :
				break;
			}
		}
	};

	/**
	 * Runs the handshake on a connected socket and blocks the calling worker. After a one-second
	 * pause it sends one unit byte, reads one reply byte into the same buffer, then reads a
	 * two-byte version code. Only an exact version match leads to a control packet and a 32-byte
	 * read of a NUL-terminated version string, giving SERVER_SG; any other code gives
	 * SERVER_MISMATCH.
	 */
	private int checkServerType() {
		int serverType = SERVER_UNKNOW;
		byte[] byData = new byte[1], byVersion = new byte[2];
		byte[] byDetailedVersion = new byte[32];
		// Up to 300 polls of 10 ms each, about three seconds, to learn the unit flag from a paired
		// wearable.
		int countDown = 300;

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// The local answer comes first; the polling loop only runs while the byte still says not a
		// unit.
		byData[0] = m_AsusMainActivity.isASUSUnit() ? IS_ASUS_UNIT : NOT_ASUS_UNIT;

		while (byData[0] == NOT_ASUS_UNIT && countDown-- > 0) {
			if (m_AsusWearService != null
				&& m_AsusWearService.isSupportWear()) {
				// Each pass re-sends the query and then rereads the private-data flag below.
				m_AsusWearService.sendMessage("/is-asus:");
			}

			// check again
			String isASUS = m_AsusMainActivity.getPrivateData("is-asus");

			if (isASUS.contentEquals("true")) {
				Log.e(TAG, "***Android Wear: is ASUS unit !");
				// The flag is reset once consumed, so a later handshake does not reuse a stale
				// answer.
				m_AsusMainActivity.savePrivateData("is-asus", "false");
				byData[0] = IS_ASUS_UNIT;
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Send and receive share the one-byte buffer, so the server's reply overwrites the unit
		// byte before it is logged.
		BT_send(byData);
		BT_receive(byData, false);
		Log.e(TAG, "byData[0] = " + byData[0]);
		m_AsusMainActivity.enableAdMob(true);

		// Little-endian version code: bytes 0x0C, 0x00 give 12, which matches SERVER_VERSION_CODE;
		// bytes 0x8A, 0x01 give 0x8A | 0x0100 = 394.
		BT_receive(byVersion, false);
		// Because byte is signed, the value 0x8a would be converted to the int
		// value 0xffffff8a. So we need to add " & 0xff" to avoid the problem.
		int ServerVerCode = (byVersion[0] & 0xFF) | (((int) byVersion[1] << 8) & 0xFF00);

		if (DEBUG) {
			Log.e(TAG, "*** Server version code = " + ServerVerCode + ", SERVER_VERSION_CODE = " + SERVER_VERSION_CODE);
		}

		if (SERVER_VERSION_CODE != ServerVerCode) {
			serverType = SERVER_MISMATCH;
		} else {
			// Requests the detailed version string before reading it; the command and item values
			// go to the packet builder unchanged.
			sendServerControlPacket((byte) 3, (short) 40);
			BT_receive(byDetailedVersion, false);

			String tmpStr = new String(byDetailedVersion);
			// Keeps the text up to the first NUL byte in the 32-byte buffer, decoded with the
			// platform default charset; the string is only logged.
			String detailedVersion = tmpStr.substring(0, tmpStr.indexOf((char)0));

			if (DEBUG) {
				Log.e(TAG, "*** Server detailed version = " + detailedVersion);
			}

			serverType = SERVER_SG;
		}

		return serverType;
	}

	/**
	 * Called by the handler on MSG_CONNECTED. It refreshes the saved Name from the device accounts
	 * and falls back to a localized default when none is saved. It then sets a user-info packet
	 * from the name's bytes in the platform default charset.
	 */
	private void exchangeUserInfo() {
		new AsusFileTransfer(m_AsusMainActivity);
		AsusPacket aPacket = new AsusPacket(2, m_AsusMainActivity);
		String filePath = m_AsusMainActivity.getCacheDir().toString() + "/RemoteLink/profile.png";
		new File(filePath);

		// collecting user info
		SharedPreferences pref = m_AsusMainActivity.getSharedPreferences(
			m_AsusMainActivity.getString(R.string.preference_user_setting), Context.MODE_PRIVATE);

		// get google account info
		getGoogleAccount();

		String userName = pref.getString("Name", "");

		if (userName.equals("")) {
			userName = m_AsusMainActivity.getString(R.string.BLUETOOTH_DEFAULT_USER_NAME);
		}

		Log.e(TAG, "userName: " + userName);
		aPacket.setUserInfoPacket((byte) 0, (byte) 0, userName.getBytes());
	}

	/**
	 * Starts a session. With no adapter it shows a toast and finishes the activity; otherwise it
	 * asks for Bluetooth to be enabled and starts discovery once it is on. Enabling is
	 * asynchronous, so while the adapter is still off a worker polls up to 500 times at 10 ms,
	 * about five seconds, before posting MSG_BT_INIT_FAIL.
	 */
	@Override
	public void BT_init() {
		Log.e(TAG, "enter BT_init()");

		if (m_BTadapter == null) {
			m_BTadapter = BluetoothAdapter.getDefaultAdapter();
		}

		if (m_BTadapter == null) {
			Toast.makeText(m_AsusMainActivity,
						   R.string.BLUETOOTH_NOT_AVAILABLE,
						   Toast.LENGTH_LONG).show();
			m_AsusMainActivity.finish();
		} else {
			enableBT();

			if (!m_BTadapter.isEnabled()) {
				// wait for the adapter to come up before discovering
				new Thread() {
					@Override
					public void run() {
						int tryNum = 500;

						m_BTadapter.enable();

						while (!m_BTadapter.isEnabled() && tryNum-- > 0) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						if (m_BTadapter.isEnabled()) {
							BT_discovery();
						} else {
							ProcessHandler.sendEmptyMessage(MSG_BT_INIT_FAIL);
						}
					}
				}.start();
			} else {
				BT_discovery();
			}

			// A separate worker starts the wearable link, waits for the adapter in the same way
			// and then sends the same query that checkServerType repeats.
			new Thread() {
				@Override
				public void run() {
					if (m_AsusWearService != null
						&& m_AsusWearService.isSupportWear()) {
						m_AsusWearService.startConnect();
						int tryNum = 500;

						while (!m_BTadapter.isEnabled() && tryNum-- > 0) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						Log.e(TAG, "android wear: send message, m_BTadapter.isEnabled() = " + m_BTadapter.isEnabled());
						m_AsusWearService.sendMessage("/is-asus:");
					}
				}
			}.start();
		}
	}

	/**
	 * Tears down in order: streams before the socket, then profile proxies, discovery, the monitor
	 * timer and the connecting flag. bForce only matters when Bluetooth was off at construction;
	 * in that case the adapter is switched off again. The receiver is unregistered in its own try,
	 * so a failure there does not skip the connected-state reset or the wearable notice.
	 */
	@Override
	public void BT_exit(boolean bForce) {
		Log.e(TAG, "enter BT_exit()");

		try {
			if (m_OutStream != null) {
				m_OutStream.close();
				m_OutStream = null;
			}

			if (m_InStream != null) {
				m_InStream.close();
				m_InStream = null;
			}

			if (m_BTsocket != null) {
				m_BTsocket.close();
				m_BTsocket = null;
			}

			if (m_BTadapter != null) {
				m_BTadapter.closeProfileProxy(BluetoothProfile.A2DP,
											  m_BluetoothA2dp);
				m_BTadapter.closeProfileProxy(BluetoothProfile.HEADSET,
											  m_BluetoothHeadset);

				m_BTadapter.cancelDiscovery();
				if (!m_bIsBTAlreadyOn && bForce) {
					m_BTadapter.disable(); // shutdown Bluetooth
				}
			}

			stopMonitorTimer();
			// Clearing the flag also ends the bond-wait loop of a BT_connect worker that is still
			// polling.
			setConnectingFlag(false);
		} catch (IOException e) {
			Log.e(TAG, "BT_exit() failed ...", e);
		}

		try {
			if (m_bRegistered) {
				m_AsusMainActivity.unregisterReceiver(m_Receiver);
				m_bRegistered = false;
			}
		} catch (IllegalArgumentException e1) {
			Log.e(TAG, "unregisterReceiver() ...", e1);
		}

		if (m_bConnected) {
			m_bConnected = false;
			Toast.makeText(m_AsusMainActivity,
						   R.string.BLUETOOTH_DISCONNECTED,
						   Toast.LENGTH_SHORT).show();
		}

		if (m_AsusWearService != null
			&& m_AsusWearService.isSupportWear()) {
			m_AsusWearService.sendMessage("/disconnected");
		}
	}

	/**
	 * Looks up the createRfcommSocket(int) method by reflection, opens a socket on channel 1,
	 * connects it and closes it again. It returns true only when the connect succeeded, and false
	 * on any lookup, invocation or connect failure. No socket is kept.
	 */
	public boolean createRfcommSocketViaReflection(BluetoothDevice aDevice) {
		Method m = null;
		BluetoothSocket tmp1 = null;
		boolean ret = false;

		try {
			m = aDevice.getClass().getMethod("createRfcommSocket",
											 new Class[] {int.class});
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
			Log.e(TAG, "createRfcommSocketViaReflection: FAIL");
			return false;
		}

		try {
			tmp1 = (BluetoothSocket) m.invoke(aDevice, 1);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.e(TAG, "createRfcommSocketViaReflection: FAIL");
			return false;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Log.e(TAG, "createRfcommSocketViaReflection: FAIL");
			return false;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			Log.e(TAG, "createRfcommSocketViaReflection: FAIL");
			return false;
		}

		try {
			tmp1.connect();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "createRfcommSocketViaReflection: FAIL");
			return false;
		}

		try {
			tmp1.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		ret = true;
		Log.e(TAG, "createRfcommSocketViaReflection: " + (ret ? "SUCCESS" : "FAIL"));
		return ret;
	}

	/**
	 * Connects a socket to the object push service UUID and closes it at once. It returns false
	 * when creating, connecting or closing fails, and true otherwise; no socket is kept.
	 */
	public boolean pairingWithDefaultService(BluetoothDevice aDevice) {
		BluetoothSocket tmp = null;

		Log.e(TAG, "enter pairingWithDefaultService()");

		try {
			tmp = aDevice.
				  createRfcommSocketToServiceRecord(OBEXObjectPushService);
		} catch (IOException e1) {
			Log.e(TAG, "createRfcommSocketToServiceRecord failed");
			e1.printStackTrace();
			return false;
		}

		// Discovery is cancelled first because an ongoing scan slows down RFCOMM connects.
		m_BTadapter.cancelDiscovery();

		try {
			Log.e(TAG, "BT_connect(): pairing with " + aDevice.getName());
			tmp.connect();
		} catch (IOException e) {
			Log.e(TAG, "connect() failed");
			e.printStackTrace();
			return false;
		}

		try {
			tmp.close();
		} catch (IOException e) {
			Log.e(TAG, "close() failed");
			e.printStackTrace();
			return false;
		}

		Log.e(TAG, "successful !");
		return true;
	}

	/**
	 * Entry point for connecting to one device. On the calling thread it refuses while another
	 * connect runs, posts MSG_CONNECT_FAIL for a null device, picks a display name and shows or
	 * updates the progress dialog. A worker thread then waits for bonding, connects the data
	 * socket with one retry, opens the streams, runs checkServerType and posts the outcome to
	 * ProcessHandler.
	 */
	public void BT_connect(final BluetoothDevice aDevice) {
		if (m_bConnecting) {
			Toast.makeText(m_AsusMainActivity,
						   R.string.BLUETOOTH_WAIT_CONNECTING,
						   Toast.LENGTH_SHORT).show();
		} else if (aDevice == null) {
			ProcessHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
		} else {
			String msg    = "";
			String device_name  = null;

			m_bConnecting = true;

			// The name falls back to the MAC address and then to a fixed label, so the toasts
			// always have text.
			device_name = aDevice.getName();

			if (device_name == null) {
				device_name = aDevice.getAddress();
			}

			if (device_name == null) {
				device_name = "Unnamed Device";
			}

			if (!device_name.isEmpty()) {
				if ((m_ConnectedDevice.isEmpty()) || (!m_ConnectedDevice.equals(device_name))) {
					m_ConnectedDevice = String.copyValueOf(device_name.toCharArray());
				}
			}

			msg += m_AsusMainActivity.getString(R.string.BLUETOOTH_CONNECTING_TO) + " " + m_ConnectedDevice;

			// An existing dialog, such as the one BT_quick_connect shows, is reused with the new
			// text.
			if (m_Process == null) {
				m_Process = ProgressDialog.show(m_AsusMainActivity, "", msg, false);
			} else {
				m_Process.setMessage(msg);
			}

			new Thread() {
				// One retry: after the first failure iRetry-- sees 1 and the loop runs again;
				// after the second it sees 0 <= 0 and stops. At most two connect attempts are
				// made.
				int iRetry = 1;
				boolean bRet = true;

				@Override
				public void run() {
					Log.e(TAG, "enter BT_connect()");

					// An unbonded device sends the user to the system settings screen to pair
					// manually.
					if (aDevice.getBondState() == BluetoothDevice.BOND_NONE) {
						ProcessHandler.sendEmptyMessage(MSG_PAIRING);

						// goto BT set-up
						if (USING_BT_SETTING) {
							m_AsusMainActivity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
						}
					}

					// check pairing status
					while (m_bConnecting && aDevice.getBondState() != aDevice.BOND_BONDED) {
						try {
							Log.e(TAG, "getBondState(): " + aDevice.getBondState());
							sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}

					if (aDevice.getBondState() == aDevice.BOND_BONDED) {
						Log.e(TAG, "*** getBondState() = " + aDevice.getBondState());

						m_BTadapter.cancelDiscovery();

						while(true) {
							bRet = true;

							try {
								Log.e(TAG, "BT_connect(): connect to " + aDevice.getName() + ", iRetry = " + iRetry);
								m_BTsocket = aDevice.createRfcommSocketToServiceRecord(SerialPortProfile);
								m_BTsocket.connect();

								Log.e(TAG, "BT_connect(): BT connection established, data transfer link open.");
							} catch (IOException e) {
								// handle IOException
								if (e.getMessage().contains("Broken Pipe")) {
									ProcessHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
									bRet = false;
									break;
								}

								try {
									Log.e(TAG, "connect failed: " + e.getMessage());
									if (m_BTsocket != null) {
										m_BTsocket.close();
										m_BTsocket = null;
									}
								} catch (IOException e2) {
									Log.e(TAG, "BT_connect(): Unable to close socket during connection failure.", e2);
								}

								Log.e(TAG, "BT_connect(): Unable to connect socket.", e);
								bRet = false;

								// restart the adapter before retrying
								while (m_BTadapter.isEnabled()) {
									m_BTadapter.disable();
									doSleep(50);
								}

								while (!m_BTadapter.isEnabled()) {
									m_BTadapter.enable();
									doSleep(50);
								}
							}

							try {
								// Every attempt, successful or not, is followed by a 1.5 s pause
								// before the retry check.
								sleep(1500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (bRet || iRetry-- <= 0) {
								break;
							}
						}

						// Labelled block: each break linkSetup skips the rest of the setup and
						// falls through to the shared cleanup at the end of the worker.
						linkSetup: {
							if (!bRet) {
								ProcessHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
								break linkSetup;
							}

							try {
								// Any problems creating socket mean the connection
								// has been lost.
								m_OutStream = m_BTsocket.getOutputStream();
								m_InStream	= m_BTsocket.getInputStream();

								// get profile proxy
								BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
									@Override
									public void onServiceConnected(int profile, BluetoothProfile proxy) {
										if (profile == BluetoothProfile.A2DP) {
											m_BluetoothA2dp = (BluetoothA2dp) proxy;
											Log.i(TAG, "m_BluetoothA2dp.getConnectionState(): "
												  + m_BluetoothA2dp.getConnectionState(aDevice));
										} else if (profile == BluetoothProfile.HEADSET) {
											m_BluetoothHeadset = (BluetoothHeadset) proxy;
											m_BluetoothHeadset.stopVoiceRecognition(aDevice);
											Log.i(TAG, "m_BluetoothHeadset.getConnectionState(): "
												  + m_BluetoothHeadset.getConnectionState(aDevice));
										}
									}

									@Override
									public void onServiceDisconnected(int profile) {}
								};

								m_BTadapter.getProfileProxy(m_AsusMainActivity,
															profileListener,
															BluetoothProfile.A2DP);
								m_BTadapter.getProfileProxy(m_AsusMainActivity,
															profileListener,
															BluetoothProfile.HEADSET);
							} catch (IOException e) {
								Log.e(TAG, "BT_connect(): Output/Input stream creation failed.", e);
								ProcessHandler.sendEmptyMessage(MSG_CONNECT_FAIL);

								// close streams and socket
								try {
									if (m_OutStream != null)
										m_OutStream.close();
									if (m_InStream != null)
										m_InStream.close();
									m_BTsocket.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}

								m_OutStream = null;
								m_InStream  = null;
								m_BTsocket	= null;

								break linkSetup;
							}

							Log.i(TAG, "BT_connect(): local MAC = " + m_BTadapter.getAddress());
							Log.i(TAG, "BT_connect(): remote MAC = " + aDevice.getAddress());
							Log.i(TAG, "BT_connect(): remote name = " + aDevice.getName());

							// Blocks this worker for at least a second while the handshake runs.
							int serverType = checkServerType();
							Log.e(TAG, "serverType = " + serverType);

							if (serverType == SERVER_UNKNOW) {
								ProcessHandler.sendEmptyMessage(MSG_NOT_SUPPORT);
								break linkSetup;
							} else if (serverType == SERVER_MISMATCH) {
								ProcessHandler.sendEmptyMessage(MSG_MISMATCH);
								break linkSetup;
							}

							// The local address, plus the remote address and name used by quick
							// connect, are saved only after a supported server has answered.
							saveLocalAddress(m_BTadapter.getAddress());

							m_AsusMainActivity.savePrivateData(KEY_DEVICE_ADDRESS, aDevice.getAddress());
							m_AsusMainActivity.savePrivateData(KEY_DEVICE_NAME, aDevice.getName());
							ProcessHandler.sendEmptyMessage(MSG_CONNECTED);
						}
					} else { // not bonded
						Log.e(TAG, "BOND_NONE !! Not paired ...");
						ProcessHandler.sendEmptyMessage(MSG_PAIRING_FAIL);
					}

					// Runs on every path out of the worker, success or failure, so the list is
					// cleared and a new connect is allowed again.
					clearDeviceList();
					m_bConnecting = false;
					// m_Process is dismissed here unless the handler already dismissed it on a
					// failed connect.
					ProgressDialog process = m_Process;
					m_Process = null;
					if (process != null) {
						process.dismiss();
					}
				}
			}.start();

			// Also clears the list from the calling side right away, before the worker finishes.
			clearDeviceList();
		}
	}

	/**
	 * Registers m_Receiver for found-device broadcasts and starts a scan; results arrive later
	 * through the receiver. The list clear is posted, so it happens on the handler's thread after
	 * this method returns.
	 */
	public void BT_discovery() {
		// Register the BroadcastReceiver
		Log.i(TAG, "BT_discovery(): getState() = " + m_BTadapter.getState());
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		m_AsusMainActivity.registerReceiver(m_Receiver, filter);
		clearDeviceList();

		boolean discoveryRet = m_BTadapter.startDiscovery();
		Log.i(TAG, "startDiscovery(): " + discoveryRet);

		m_bRegistered = true;

		if (m_AsusWearService != null
			&& m_AsusWearService.isSupportWear()) {
			m_AsusWearService.sendMessage("/is-asus:");
		}
	}

	/**
	 * Ignores devices without a name, and skips any address already in m_BTdeviceList. A new
	 * device is appended to the activity's list and to m_BTdeviceList together, which keeps their
	 * positions aligned. When its name equals the saved device name, the quick-connect button is
	 * shown.
	 */
	private final BroadcastReceiver m_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean bDuplicated = false;
			String savedDevice = m_AsusMainActivity.getPrivateData(KEY_DEVICE_NAME);

			// When discovery finds a device
			Log.e(TAG, "action: " + action);

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if (device != null && null != device.getName() )
				{
					Log.e(TAG, "device found: " + device.getName());

					// Check duplicated adddress
					for (int i = 0; i < m_BTdeviceList.size(); i++) {
						if (m_BTdeviceList.get(i).getAddress().equals(device.getAddress()))
						{
							bDuplicated = true;
							break;
						}
					}

					// add device into list
					if (!bDuplicated) {
						m_AsusMainActivity.addDeviceToList(device.getName());
						m_BTdeviceList.add(device);

						// The saved device is matched by name, not by address.
						if (savedDevice.equals(device.getName())) {
							m_AsusMainActivity.getDrawView().showQuickConnectBtn();
						}
					}
				}
			}
		}
	};

	/**
	 * Logs each service UUID reported in a UUID broadcast; it changes no state.
	 */
	private final BroadcastReceiver m_ReceiverUUID = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_UUID.equals(action)) {
				//Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);

				if (uuidExtra != null) {
					Log.e(TAG, "uuidExtra.length = " + uuidExtra.length);
					for (int i = 0; i < uuidExtra.length; i++) {
							Log.e(TAG, "UUID[" + i + "]: " + uuidExtra[i].toString());
					}
				}
			}
		}
	};

	/**
	 * A cancelled Timer cannot be reused, which is why startMonitorTimer always creates a new one.
	 */
	public void stopMonitorTimer() {
		if (m_bIsTimerRunning) {
			m_MonitorTimer.cancel();
			m_MonitorTimer.purge();
			m_bIsTimerRunning = false;
		}
	}

	/**
	 * Starts once per connection, and only after m_bConnected is set. Every second, after a
	 * one-second delay, it checks whether a write has run for 1500 ms or more. A write started at
	 * t = 200 ms that is still blocked is caught at the 2000 ms tick, 1800 ms in, and
	 * MSG_DISCONNECTED_BY_LAG is posted.
	 */
	public void startMonitorTimer() {
		if (!m_bIsTimerRunning && m_bConnected) {
			m_MonitorTimer = new Timer();

			m_MonitorTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if(m_bIsSending) {
						if((System.currentTimeMillis() - m_dStartTime) >= 1500) {
							ProcessHandler.sendEmptyMessage(MSG_DISCONNECTED_BY_LAG);
						}
					}
				}
			}, 1000, 1000);
			m_bIsTimerRunning = true;
		}
	}

	/**
	 * Writes and flushes the whole buffer on the caller's thread, stamping the start time so the
	 * monitor timer can detect a stall. A missing stream is only logged; an IOException is
	 * reported as MSG_DISCONNECTED_BY_LAG.
	 */
	@Override
	public void BT_send(byte[] byData) {
		boolean error = false;
		Log.i(TAG, "BT_send()");

		try {
			if (m_OutStream != null) {
				m_bIsSending = true;
				m_dStartTime = System.currentTimeMillis();
				m_OutStream.write(byData);
				m_OutStream.flush();
				m_bIsSending = false;
			} else {
				Log.e(TAG, "BT_send(): m_OutStream is null !!");
			}
		} catch (IOException e) {
			Log.e(TAG, "BT_send(): Exception during write.", e);
			m_bIsSending = false;
			error = true;
		}

		if (error) {
			ProcessHandler.sendEmptyMessage(MSG_DISCONNECTED_BY_LAG);
		}
	}

	/**
	 * Does one blocking read into byData and returns the count, which can be smaller than the
	 * buffer length; it is -1 at end of stream. It returns 0 when there is no stream or the read
	 * throws. With bWithFlushBuffer set, bytes already waiting after the read are discarded.
	 */
	public int BT_receive(byte[] byData, boolean bWithFlushBuffer) {
		int iReadLen = 0;

		Log.i(TAG, "BT_receive()");

		try {
			if (m_InStream != null) {
				iReadLen = m_InStream.read(byData);
				Log.i(TAG, "iReadLen = " + iReadLen);

				if (bWithFlushBuffer) {
					emptyReadBuffer();
				}
			} else {
				Log.e(TAG, "BT_receive(): m_InStream is null !!");
			}
		} catch (IOException e) {
			Log.e(TAG, "BT_receive(): Exception during read.", e);
		}

		return iReadLen;
	}


	@Override
	public int BT_receive(byte[] byData, int dwBytes, int dwDestOffset)
	{
		return 0;
	}

	@Override
	public int BT_receive(byte[] byData) {
		return BT_receive(byData, false);
	}

	@Override
	public boolean BT_isConnected() {
		return m_bConnected;
	}

	@Override
	public boolean BT_cancelDiscovery() {
		if (m_BTadapter != null) {
			return m_BTadapter.cancelDiscovery();
		} else {
			return false;
		}
	}

	/**
	 * Reconnects to the saved device address without discovery. A worker waits up to 500 × 10 ms
	 * for the adapter, resolves the device and posts MSG_CONNECTING. BT_connect then runs on the
	 * handler's thread and reuses the progress dialog shown here.
	 */
	@Override
	public void BT_quick_connect() {
		m_Process = ProgressDialog.show(m_AsusMainActivity, "", m_AsusMainActivity.getString(R.string.BLUETOOTH_CONNECTING_TO), false);

		new Thread() {
			@Override
			public void run() {
				String macAddress = m_AsusMainActivity.getPrivateData(KEY_DEVICE_ADDRESS);
				BluetoothDevice device = null;
				int tryNum = 500;

				// An empty saved address fails at once.
				if (macAddress.isEmpty()) {
					m_Process.dismiss();
					ProcessHandler.sendEmptyMessage(MSG_QUICK_CONNECT_FAIL);
					return;
				} else {
					Log.e(TAG, "BT_quick_connect(): MAC = " + macAddress);

					// Waits only while the adapter is both off and in SCAN_MODE_NONE; the check
					// after the loop decides by scan mode alone.
					while (!m_BTadapter.isEnabled() && m_BTadapter.getScanMode() == BluetoothAdapter.SCAN_MODE_NONE && tryNum-- > 0) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if (m_BTadapter.getScanMode() == BluetoothAdapter.SCAN_MODE_NONE) {
						m_Process.dismiss();
						ProcessHandler.sendEmptyMessage(MSG_QUICK_CONNECT_FAIL);
						return;
					} else {
						device = m_BTadapter.getRemoteDevice(macAddress);
					}
				}

				Log.e(TAG, "BT_quick_connect(): device.getName() =  " + device.getName());
				Log.e(TAG, "BT_quick_connect(): m_BTadapter.getScanMode() =  " + m_BTadapter.getScanMode());

				ProcessHandler.sendMessage(ProcessHandler.obtainMessage(MSG_CONNECTING, device));
			}
		}.start();
	}

	/**
	 * Accepts file names that start with remotelinksetup in any letter case, e.g.
	 * RemoteLinkSetup.zip.
	 */
	class DownloadFilter implements FilenameFilter {
		public boolean isRemoteLink(String fName) {
			boolean ret = false;
			Log.i(TAG, "DownloadFilter(): " + fName);

			if (fName.toLowerCase().startsWith("remotelinksetup")) {
				Log.i(TAG, "*** is RemoteLinkSetup.zip");
				ret = true;
			}

			return ret;
		}

		@Override
		public boolean accept(File dir, String filename) {
			return isRemoteLink(filename);
		}
	}

	@Override
	public String getDeviceName() {
		return m_AsusMainActivity.getPrivateData(KEY_DEVICE_NAME);
	}

	/**
	 * Clamps position into m_BTdeviceList: 7 with five devices becomes 4, and -2 becomes 0. The
	 * list must be non-empty. It then looks for a bonded device with the same name, matching by
	 * name only. When none matches, a non-cancelable dialog appears, and its OK button still calls
	 * BT_connect on the clamped device.
	 */
	public boolean checkIsDevicePaired (int position) {
		boolean result = false;

		Set<BluetoothDevice> pairedDevices = m_BTadapter.getBondedDevices();

		if (position >= m_BTdeviceList.size()) {
			m_ClickItem = m_BTdeviceList.size() - 1;
		} else if (position < 0) {
			m_ClickItem = 0;
		} else {
			m_ClickItem = position;
		}

		// check if the selected device was in paired list
		String deviceName = m_BTdeviceList.get(m_ClickItem).getName();

		if (pairedDevices != null) {
			if ((deviceName != null) && (pairedDevices.size() > 0)) {
				// There are paired devices. Compare the name of each
				// paired device.
				for (BluetoothDevice aDevice : pairedDevices) {
					String paired_name = aDevice.getName();

					if (paired_name != null && paired_name.equals(deviceName)) {
						Log.e(TAG, "checkIsDevicePaired(): the target device was in paired list!");
						result = true;
						break;
					}
				}
			}
		}

		if (!result) {
			// pop up dialog to hint user to switch setting page
			AlertDialog.Builder builder = new AlertDialog.Builder(m_AsusMainActivity);

			builder.setTitle(R.string.BLUETOOTH_DIALOG_TITLE_UNPAIRED);
			builder.setMessage(R.string.BLUETOOTH_DIALOG_UNPAIRED);
			builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					BT_connect(m_BTdeviceList.get(m_ClickItem));
				}
			});

			AlertDialog dialog = builder.create();
			dialog.setCancelable(false);
			dialog.show();
		}

		return result;
	}

	/**
	 * Connects directly and returns true only when the device is already paired. Otherwise it
	 * returns false and leaves the connect to the dialog that checkIsDevicePaired shows.
	 */
	@Override
	public boolean connectDevice(int position) {
		boolean result = false;

		if (checkIsDevicePaired(position)) {
			// the selected device is already paired, connect to it directly
			BT_connect(m_BTdeviceList.get(position));
			result = true;
		}

		return result;
	}

	/**
	 * Posts the clear instead of doing it now, so both lists change only on the handler's thread
	 * and after any messages already queued.
	 */
	@Override
	public void clearDeviceList() {
		ProcessHandler.sendEmptyMessage(MSG_CLEAR_DEV_LIST);
	}

	/**
	 * Parses a colon-separated hex MAC into m_iAddress, last byte first. For example,
	 * 00:11:22:33:44:55 yields {0x55, 0x44, 0x33, 0x22, 0x11, 0x00}, i.e. {85, 68, 51, 34, 17, 0}.
	 * A null input leaves the array unchanged.
	 */
	public void saveLocalAddress(String strMAC) {
		if (strMAC != null) {
			String[] saAdd = strMAC.split(":");

			// store the address bytes in reverse order
			for (int i = 0; i < saAdd.length; i++) {
				m_iAddress[saAdd.length - i - 1] = Integer.valueOf(saAdd[i], 16);
			}
		}
	}

	/**
	 * Returns the field itself, so callers see later updates from saveLocalAddress.
	 */
	@Override
	public int[] getAddress() {
		return m_iAddress;
	}

	@Override
	public void setConnectingFlag(boolean bFlag) {
		m_bConnecting = bFlag;
	}

	@Override
	public boolean getConnectingFlag() {
		return m_bConnecting;
	}

	/**
	 * Returns true when the adapter is already on or absent. Otherwise it returns whether the
	 * enable request was accepted, which does not mean the adapter is on yet.
	 */
	public boolean enableBT() {
		boolean bRet = true;

		if (m_BTadapter == null) {
			m_BTadapter = BluetoothAdapter.getDefaultAdapter();
		}

		if (m_BTadapter != null && !m_BTadapter.isEnabled()) {
			Toast.makeText(m_AsusMainActivity, R.string.BLUETOOTH_ENABLE, Toast.LENGTH_SHORT).show();
			bRet = m_BTadapter.enable();
		}

		return bRet;
	}

	@Override
	public ArrayAdapter<String> getArrayAdapter() {
		return m_ArrayAdapter;
	}

	/**
	 * Discards bytes already buffered, one per read, until available reports none; bytes still in
	 * transit are not waited for. m_InStream must be set.
	 */
	@Override
	public void emptyReadBuffer() {
		byte[] tmp = new byte[1];

		try {
			while (m_InStream.available() > 0) {
				m_InStream.read(tmp);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * commit writes synchronously before returning.
	 */
	private void putStringPreference(String key, String value) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Stores the part before the @ of the first account of type com.google as the Name preference
	 * that exchangeUserInfo reads. With no such account the preference keeps its old value.
	 */
	public void getGoogleAccount() {
		AccountManager am = AccountManager.get(m_AsusMainActivity);
		Account[] accounts = am.getAccounts();

		for (Account account : accounts) {
			Log.w("devlog", "account=" + account.name + "(" + account.type + ")");

			if (account.type.equals("com.google")) {
				String mUserName = account.name.substring(0, account.name.indexOf("@"));
				putStringPreference("Name", mUserName);
				break;
			}
		}
	}

	public void promptDialog(int aTitle, int aMsg) {
		promptDialog(aTitle, aMsg, false);
	}

	/**
	 * Shows a non-cancelable dialog whose single OK button just closes it. With bURL, SERVER_LINK
	 * is appended to the message. After show, the message view's URL spans are replaced by
	 * WebSpan, so a tap opens the link through an intent.
	 */
	public void promptDialog(int aTitle, int aMsg, boolean bURL) {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_AsusMainActivity);

		android.content.DialogInterface.OnClickListener OkClick = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		builder.setTitle(aTitle);

		if (bURL) {
			String tmpStr = m_AsusMainActivity.getString(aMsg);

			builder.setMessage(tmpStr + "\n\n" + SERVER_LINK);
		} else {
			builder.setMessage(aMsg);
		}

		builder.setNegativeButton(R.string.BTN_OK, OkClick);

		Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();

		if (bURL) {
			// The message view only exists after show, which is why this step comes after it.
			TextView textView = (TextView) dialog.findViewById(android.R.id.message);
			textView.setAutoLinkMask(Linkify.WEB_URLS);

			String text = textView.getText().toString();
			Spanned spannedText = Html.fromHtml(SERVER_LINK_HTML);

			// String.replace uses the Spanned's plain text, so the view gets plain text and its
			// link comes from the auto-link mask.
			text = text.replace(SERVER_LINK, spannedText);
			textView.setText(text);

			CharSequence sequence = textView.getText();

			// replace the URL spans with clickable spans that open the link
			if (sequence instanceof Spannable) {
				int end = sequence.length();
				Spannable spannable = (Spannable) textView.getText();
				URLSpan[] urlSpans = spannable.getSpans(0, end, URLSpan.class);
				SpannableStringBuilder ssBuilder = new SpannableStringBuilder(sequence);

				// All spans are removed from the copy first, so only the WebSpan ranges remain.
				ssBuilder.clearSpans();

				for (URLSpan urlSpan : urlSpans) {
					WebSpan myspan = new WebSpan(urlSpan.getURL());

					ssBuilder.setSpan(myspan,
									  spannable.getSpanStart(urlSpan),
									  spannable.getSpanEnd(urlSpan),
									  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				textView.setText(ssBuilder);
			}
		}
	}

	/**
	 * Opens SERVER_LINK in a viewing activity when tapped, and ignores taps while a monkey test
	 * drives the device.
	 */
	private class WebSpan extends ClickableSpan {
		private String mSpan;

		WebSpan(String span) {
			mSpan = span;
		}

		@Override
		public void onClick(View widget) {
			if (!ActivityManager.isUserAMonkey()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);

				intent.setData(Uri.parse(SERVER_LINK));
				m_AsusMainActivity.startActivity(intent);
			}
		}
	}

	/**
	 * Sleep helper that logs and swallows interruption; the adapter restart loops in BT_connect
	 * use it.
	 */
	private void doSleep(long dwMillis) {
		try {
			Thread.sleep(dwMillis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the input contains the fixed key phrase, it sets a private-data flag to true and
	 * confirms with a toast; any other input is only logged.
	 */
	@Override
	public void onMaigicFunctionProcess(String strInput) {
		Log.w("devlog", "bluetooth: onMaigicFunctionProcess");

		if (strInput.contains("asushit:asusnolimit")) {
			m_AsusMainActivity.savePrivateData("asusnolimit", "true");
			Toast.makeText(m_AsusMainActivity, "magic key: no limit to your device!", Toast.LENGTH_LONG).show();
		}
	}

	public boolean BTExists()
	{
		return(!m_noBTChips);
	}

	@Override
	public void setSendPacketQueued(boolean bFlag) {
	}

	/**
	 * Builds a control packet from the command and item. checkServerType calls it before reading
	 * the detailed version reply.
	 */
	private void sendServerControlPacket(byte aCmd, short aItem) {
		AsusPacket packet = new AsusPacket(3, m_AsusMainActivity);
		packet.setControlInfoPacket(null, aCmd, aItem);
	}
}
