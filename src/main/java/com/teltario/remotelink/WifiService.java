/*
 * Finds remote-control hosts on the local Wi-Fi network over UDP and keeps one TCP link to a
 * chosen host, behind the service interface the main activity drives. BT_init turns Wi-Fi on and
 * calls BT_discovery, which starts a UDP listener and a timer that sweeps the subnet with
 * announcement datagrams. Replies become WifiDevice entries through m_Receiver. BT_connect,
 * reached from connectDevice or BT_quick_connect, opens the socket on a worker thread, handshakes
 * in checkServerType and saves the quick-connect preferences. BT_send and BT_receive then move
 * bytes, while checkConnection and the monitor timer watch the link. Worker threads and the UI
 * share plain fields and hand UI work to ProcessHandler.
 */
package com.teltario.remotelink;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("NewApi")
public class WifiService implements AsusBluetoothService
{
	/**
	 * Set by checkIsHotspot; the broadcast timer also reads it to patch the subnet sweep address.
	 */
	public boolean				m_bIsHotspot 			= false;
	/**
	 * True only while sendPacket is inside write/flush; together with m_dStartTime it lets the
	 * monitor timer detect a write that has stalled.
	 */
	public boolean				m_bIsSending 			= false;
	/**
	 * Guards startMonitorTimer and stopMonitorTimer, so at most one monitor timer runs and cancel
	 * is called only on a started timer.
	 */
	public boolean				m_bIsTimerRunning 		= false;
	public double 				m_dStartTime;
	
	private boolean				m_bConnected 			= false;
	private boolean				m_bConnecting 			= false;
	private boolean				m_bRegistered 			= false;
	/**
	 * Whether Wi-Fi was already on when enableBT ran; BT_exit turns Wi-Fi off only when this is
	 * false, so a radio the user had switched on is left on.
	 */
	private boolean				m_bIsBTAlreadyOn 		= false;
	/**
	 * One-shot flag: when set, the next BT_send is posted through ProcessHandler instead of being
	 * written on the caller's thread, and the flag is then cleared.
	 */
	private boolean 			m_bSendPacketQueued		= false;
	/**
	 * Loop conditions for the two checkConnection threads; clearing them lets each thread leave
	 * its loop and close its socket.
	 */
	private boolean				m_bCheckConnectionIn	= true;
	private boolean				m_bCheckConnectionOut	= true;
	/**
	 * Written by the inbound check thread when an ACK datagram arrives and cleared by the outbound
	 * thread before each probe.
	 */
	private boolean				m_bServerACK			= false;
	/**
	 * Set every 500 ms by the outbound check thread when no ACK arrived in that window; while
	 * true, BT_send drops outgoing data.
	 */
	private boolean				m_bPoorConnection 		= false;

	/**
	 * Six values filled in reverse order by saveLocalAddress from a colon-separated hex string.
	 */
	private int[]				m_iAddress				= new int[6];
	
	private AsusMainActivity	m_AsusMainActivity		= null;
	private WifiManager			m_BTadapter 			= null;
	private Socket				m_BTsocket 				= null;
	private OutputStream		m_OutStream 			= null;
	private InputStream			m_InStream 				= null;
	/**
	 * Discovered hosts in arrival order, unique by IP address; connectDevice uses the list index
	 * the activity shows, so this list and the activity's list must be appended together.
	 */
	private ArrayList<WifiDevice> m_BTdeviceList 	= new ArrayList<WifiDevice>();
	
	private Timer				m_MonitorTimer;
	private ProgressDialog		m_Process 				= null;
	/**
	 * Display name of the host being connected, used in the connecting dialog and the connected
	 * toast.
	 */
	private String				m_ConnectedDevice		= "";
	private ArrayAdapter<String> m_ArrayAdapter			= null;
	private AsusWearService		m_AsusWearService		= null;
	private static Lock			m_CommLock				= null;
	private int					m_ClickItem				= 0;
	
	private DatagramPacket		m_pPacket				= null;
	private DatagramSocket		m_sktListener 			= null;
	private DatagramSocket		m_sktBroadcaster 		= null;
	private DatagramSocket		m_sktCheckConnectionIn	= null;
	private DatagramSocket		m_sktCheckConnectionOut	= null;
	/**
	 * Repeats the subnet sweep every 3000 ms while discovery runs; BT_cancelDiscovery cancels it.
	 */
	private Timer				m_tBroadcastTimer 		= null;
	
	private static final boolean DEBUG 					= true;
	/**
	 * Constant switch: BT_init calls enableBT only when it is true.
	 */
	private static final boolean USING_BT_SETTING 		= true;
	/**
	 * Shown in the mismatch dialog and opened by WebSpan when the link is tapped.
	 */
	private static final String SERVER_LINK 			= "http://remotelink.example";
//---- key ----//
	private static final String KEY_DEVICE_NAME 		= "savedWifiName";
	private static final String KEY_DEVICE_ADDRESS 		= "savedWifiAddress";
	private static final String KEY_DEVICE_PORT 		= "savedWifiPort";
	private static final String KEY_DEVICE_AP_MAC		= "savedAPMac";
//--------------//
	
	private static final String TAG 					= "@@@ ASUSRWifiService";
	private static final String DIALOG_USER_INFO 		= "Exchange User Info";
	private static final String SERVER_LINK_HTML 		= "<a href=\"" + SERVER_LINK + "\">" + SERVER_LINK + "</a>";
	private static final String WIFI_TAG 				= "ASUSREMOTELINK";
	private static final String ACK_TAG 				= "ASUSREMOTE_ACK";

	/**
	 * Hosts announce themselves to this UDP port and checkConnection probes it. The subnet sweep
	 * is sent from DISCOVERY_PORT + 2. The listener in BT_discovery and the inbound check socket
	 * both bind this port, so only one of them can hold it at a time.
	 */
	private static final int DISCOVERY_PORT 			= 11572;

	/**
	 * what codes for ProcessHandler messages; MSG_AVAILABLEDEVICE_ADD goes to m_Receiver instead.
	 */
	private static final int MSG_AVAILABLEDEVICE_ADD 	= 0x101;
	private static final int MSG_CONNECTED 				= 1;
	private static final int MSG_CONNECT_FAIL 			= 2;
	private static final int MSG_CONNECTING 			= 3;
	private static final int MSG_DISCONNECTED 			= 4;
	private static final int MSG_QUICK_CONNECT_FAIL 	= 5;
	private static final int MSG_QUICK_CONNECT_FAIL_SWITCH_AP = 6;
	private static final int MSG_BT_INIT_FAIL 			= 8;
	private static final int MSG_APP_EXIT 				= 9;
	private static final int MSG_MAIN_SCREEN 			= 10;
	private static final int MSG_NOT_SUPPORT			= 11;
	private static final int MSG_MISMATCH				= 12;
	private static final int MSG_LIMIT_ACCESS			= 13;
	private static final int MSG_SEND_PACKET			= 14;
	private static final int MSG_CHECK_CONNECTION		= 15;
	private static final int MSG_CLEAR_DEV_LIST			= 16;
	private static final int MSG_DISCONNECTED_BY_LAG	= 17;
	
	/**
	 * checkServerType returns SERVER_PORT_NUMBER on a version match or SERVER_MISMATCH otherwise;
	 * BT_connect treats any result other than SERVER_UNKNOW and SERVER_MISMATCH as success.
	 */
	private static final int SERVER_UNKNOW 				= 0;
	private static final int SERVER_SG 					= 1;
	
	/**
	 * The single marker byte that checkServerType sends first; it is NOT_ASUS_UNIT unless the
	 * activity or the wear service reports otherwise.
	 */
	private static final byte IS_ASUS_UNIT 				= (byte)0xB1;
	private static final byte NOT_ASUS_UNIT 			= (byte)0xB2;
	
	private static final int SERVER_PORT_NUMBER 		= 1;
	/**
	 * Must equal the two-byte version the host sends during the handshake, or the connection is
	 * reported as a mismatch.
	 */
	private static final int SERVER_VERSION_CODE 		= 12;
	private static final int SERVER_MISMATCH 			= 2;
	private static final int SERVER_LOGIN 				= 3;
	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that builds this service. Worker threads post here so that toasts, dialogs and view switches
	 * run on that thread.
	 */
	private Handler ProcessHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			int msgId = msg.what;
			byte[] data;
			
			switch(msgId)
			{
			// m_bConnected is set only after exchangeUserInfo returns, so BT_isConnected stays
			// false during that exchange.
			case MSG_CONNECTED:
				Toast.makeText(m_AsusMainActivity, m_AsusMainActivity.getString(R.string.BLUETOOTH_CONNECT_TO)+" " + m_ConnectedDevice
	            				, Toast.LENGTH_SHORT).show();
				
				m_AsusMainActivity.savePrivateData("selectWifi", "1");
				m_AsusMainActivity.setVibrator(100);
				m_AsusMainActivity.setTouchpadView();
				exchangeUserInfo();
				m_bConnected = true;
				m_AsusMainActivity.trackerSendEventData("WiFi", "Connection", "Successful");
				break;
           
			// Falls through to MSG_DISCONNECTED after the toast, so a lag disconnect shows the
			// notice and then returns to the main menu when a link was up.
			case MSG_DISCONNECTED_BY_LAG:
				Toast.makeText(m_AsusMainActivity, R.string.NOTICE_DISCONNECTED_BY_LAG, Toast.LENGTH_LONG).show();
			case MSG_DISCONNECTED:
				if (m_bConnected == true) {
					m_bConnected = false;
					m_AsusMainActivity.setMainMenuView();
				}
				break;
				
            // Also stops discovery and empties the list, so the user must search again after a
            // failed attempt.
            case MSG_CONNECT_FAIL:
            	Toast.makeText(m_AsusMainActivity, m_AsusMainActivity.getString(R.string.BLUETOOTH_CONNECT_FAIL),
		        		Toast.LENGTH_LONG).show();
            	BT_cancelDiscovery();
            	clearDeviceList();
            	m_AsusMainActivity.trackerSendEventData("WiFi", "Connection", "Failed");
 				break;
 				
            case MSG_BT_INIT_FAIL:
            	Toast.makeText(m_AsusMainActivity, R.string.WIFI_ENABLE_FAIL,
		        		Toast.LENGTH_SHORT).show();
            	break;
            	
            // Lets a worker thread start a connection on this handler's thread, where BT_connect
            // can show its toast and progress dialog.
            case MSG_CONNECTING:
               	WifiDevice device = (WifiDevice)msg.obj;

               	BT_connect(device);
            	break;
            	
            case MSG_QUICK_CONNECT_FAIL:
            	Toast.makeText(m_AsusMainActivity, R.string.BLUETOOTH_QUICK_CONNECT_FAIL,
		        		Toast.LENGTH_LONG).show();
            	break;
            
            case MSG_QUICK_CONNECT_FAIL_SWITCH_AP:
            	Toast.makeText(m_AsusMainActivity, R.string.WIFI_AP_CHANGED, Toast.LENGTH_LONG).show();
            	break;
            	
            case MSG_APP_EXIT:
            	m_AsusMainActivity.terminateAll();
            	break;
            	
            case MSG_MAIN_SCREEN:
            	m_AsusMainActivity.setMainMenuView();
            	break;
            
            case MSG_NOT_SUPPORT:
            	m_AsusMainActivity.terminateRelatedProcess(false);
            	promptDialog(R.string.BLUETOOTH_DIALOG_TITLE_NOT_SUPPORT, R.string.BLUETOOTH_DIALOG_MSG_NOT_SUPPORT, false);
            	break;
            	
            case MSG_MISMATCH:
            	m_AsusMainActivity.terminateRelatedProcess(false);
            	promptDialog(R.string.BLUETOOTH_DIALOG_TITLE_MISMATCH, R.string.BLUETOOTH_DIALOG_MSG_MISMATCH, true);
            	break;
            	
            case MSG_LIMIT_ACCESS:
            	promptDialog(R.string.BLUETOOTH_DIALOG_TITLE_NOT_SUPPORT, R.string.BLUETOOTH_DIALOG_LIMIT_ACCESS, false);
            	break;
            	
            // Queued sends from BT_send are written here, on the handler's thread, in posting
            // order.
            case MSG_SEND_PACKET:
            	data = (byte[])msg.obj;
            	sendPacket(data);
            	break;
            	
            // Both lists are emptied together so connectDevice indices stay aligned with what the
            // adapter shows.
            case MSG_CLEAR_DEV_LIST:
            	m_BTdeviceList.clear();
            	m_ArrayAdapter.clear();
            	break;
            
			default:
				break;        	
			}
		}
	};
	
	/**
	 * Receives discovery results from the listener thread, so the device list and the activity's
	 * list change only on the handler's thread.
	 */
	private final Handler m_Receiver = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int cmd = msg.what;
			boolean bDuplicate = false;
			String savedDevice = getPrivateData(KEY_DEVICE_NAME);
			
			switch (cmd)
			{
				case MSG_AVAILABLEDEVICE_ADD:
					WifiDevice cTmp = (WifiDevice) msg.obj;
					
					// Duplicates are matched by IP address only, so a host that announces a new
					// name or port keeps its first entry.
					for (int i = 0; i < m_BTdeviceList.size(); i++) {
						
						if (m_BTdeviceList.get(i).IPAddress.equals(cTmp.IPAddress)) {
							bDuplicate = true;
							break;
						}
					}
					
					if (!bDuplicate) {
						
						m_AsusMainActivity.addDeviceToList(cTmp.Name);
						m_BTdeviceList.add(cTmp);
						
						// A host whose name equals the saved quick-connect name shows the
						// quick-connect button as soon as it is discovered.
						if (savedDevice.equals(cTmp.Name))
							m_AsusMainActivity.getDrawView().showQuickConnectBtn();
					}
					break;
			}
		}
	};
	
	/**
	 * The context must be the main activity, because it is cast directly. The wear service is
	 * taken from the activity once, here, and may be null.
	 */
	public WifiService(Context context)
	{
		m_AsusMainActivity = (AsusMainActivity) context;
        m_ArrayAdapter = new ArrayAdapter<String>(m_AsusMainActivity, android.R.layout.simple_list_item_1);
        m_CommLock = new ReentrantLock();
        m_AsusWearService = m_AsusMainActivity.getAsusWearService();
		mSharedPref = m_AsusMainActivity.getSharedPreferences(m_AsusMainActivity.getString(R.string.preference_user_setting), Context.MODE_PRIVATE);

		if (DEBUG)
			Log.i(TAG, "+++ AsusWifiService() finished !");
	}
	
	/**
	 * Handshake on a newly opened socket. It waits 1 s, sends one marker byte and reads one reply
	 * byte into the same array, then reads a two-byte version. On a match it sends the port of the
	 * activity's common service as decimal ASCII text. Every read goes through BT_receive, which
	 * waits up to 20 s each time.
	 */
	private int checkServerType()
	{
		int ret;
		byte[] BTdata = new byte[1];
		byte[] BTdata_Ver = new byte[2];
		byte delaytime = 10; 
		
		int read_timeout = 300;
		
		try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
		
		// When the activity does not report the marker case, the loop below polls the wear service
		// up to 300 times, 10 ms apart, for about 3 s, before the byte is sent.
		BTdata[0] = m_AsusMainActivity.isASUSUnit() ? IS_ASUS_UNIT : NOT_ASUS_UNIT;
        while(BTdata[0] == NOT_ASUS_UNIT && read_timeout-- > 0)
        {        	
        	if ( (m_AsusWearService != null) && m_AsusWearService.isSupportWear())
        	{
        		m_AsusWearService.sendMessage("/is-asus:");
        	}
        	// handler response
        	if (m_AsusMainActivity.getPrivateData("is-asus").contentEquals("true"))
        	{
        		Log.e(TAG, "***Android Wear: is ASUS unit !");
        		m_AsusMainActivity.savePrivateData("is-asus", "false");
        		BTdata[0] = IS_ASUS_UNIT;
        	}
        	
			try { Thread.sleep(delaytime); } catch (InterruptedException e) { e.printStackTrace(); }
        }
        
        BT_send(BTdata);
        // The reply byte overwrites BTdata[0]; it is only logged, never compared.
        BT_receive(BTdata);
        Log.e(TAG, "byData[0] = " + BTdata[0]);
        
        m_AsusMainActivity.enableAdMob(true);
        
        BT_receive(BTdata_Ver);
		// Little-endian, with each byte masked to avoid sign extension: bytes 0x0C, 0x00 give 0x0C
		// | 0x0000 = 12, which matches SERVER_VERSION_CODE.
		int ServerVerCode = (BTdata_Ver[0] & 0x000000FF) | ((BTdata_Ver[1] << 8) & 0x0000FF00);
        Log.e(TAG, "*** Server version code = " + ServerVerCode + ", SERVER_VERSION_CODE = " + SERVER_VERSION_CODE);

        if (SERVER_VERSION_CODE != ServerVerCode) {
        	ret = SERVER_MISMATCH;
        } else {
        	int port = m_AsusMainActivity.getWifiCommonService().getPort();
        	// Written with sendPacket directly, so neither the queued flag nor m_bPoorConnection
        	// affects it.
        	sendPacket(String.valueOf(port).getBytes());
        	ret = SERVER_PORT_NUMBER;
        }
        
        return ret;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void exchangeUserInfo(){
		AsusFileTransfer transfer = new AsusFileTransfer(m_AsusMainActivity);
		AsusPacket prof_packet = new AsusPacket(2, m_AsusMainActivity);
		String save_path = m_AsusMainActivity.getCacheDir().toString() + "/RemoteLink/profile.png";
		File dstFile = new File(save_path);

		SharedPreferences sharedPref = m_AsusMainActivity.getSharedPreferences(m_AsusMainActivity.getString(R.string.preference_user_setting), Context.MODE_PRIVATE);
		getGoogleAccount();
		String userName = sharedPref.getString("Name", "");
		if(userName.equals("")){
			userName = m_AsusMainActivity.getString(R.string.BLUETOOTH_DEFAULT_USER_NAME);
		}
		Log.e(TAG, "userName: " + userName);
		prof_packet.setUserInfoPacket((byte)0, (byte)0, userName.getBytes());
	}

    /**
     * Same preference file as savePrivateData, opened once in the constructor; putStringPreference
     * writes through it.
     */
    private SharedPreferences mSharedPref;
	/**
	 * Calls WifiManager's isWifiApEnabled through reflection, because the method is looked up by
	 * name at run time. Any failure, including a missing method, counts as no hotspot. Needs
	 * m_BTadapter set first, which enableBT does.
	 */
	public boolean checkIsHotspot()
	{
		   try
		   {
		    Method method = m_BTadapter.getClass().getDeclaredMethod("isWifiApEnabled");
		    method.setAccessible(true);
		    m_bIsHotspot = (Boolean) method.invoke(m_BTadapter);
		   }
		   catch (Throwable ignored)
		   {
			  m_bIsHotspot = false;
		   }
		   
		   return m_bIsHotspot;
	}
	
	/**
	 * Enables Wi-Fi and starts discovery. When Wi-Fi is off and no hotspot is running, a thread
	 * turns it on and polls up to 500 times at 10 ms, about 5 s, before discovering or posting
	 * MSG_BT_INIT_FAIL.
	 */
	@Override
	public void BT_init()
	{
		if (DEBUG)
			Log.e(TAG, "enter BT_init(Wifi)");
		if (USING_BT_SETTING)
			enableBT();
		    
		if (!m_BTadapter.isWifiEnabled() && !checkIsHotspot())
		{
			new Thread()
			{
				public void run()
				{
					int iRetry = 500;
					
					m_BTadapter.setWifiEnabled(true);
					while (!m_BTadapter.isWifiEnabled() && iRetry-- > 0)
					{
						try {
				            sleep(10);
				        } catch (InterruptedException e) {
				            e.printStackTrace();
				        }
					}
					
					if (m_BTadapter.isWifiEnabled())
						BT_discovery();
					else
						ProcessHandler.sendEmptyMessage(MSG_BT_INIT_FAIL);
				}
			}.start();
		}
		else
			BT_discovery();

		// android wear thread
        new Thread() {
            // Wear thread: exits at once when there is no wear support. Otherwise it waits up to
            // about 5 s for Wi-Fi, then sends the marker query whether or not Wi-Fi came up.
            public void run() {
            	if ( (m_AsusWearService != null) && m_AsusWearService.isSupportWear())
				{
            		m_AsusWearService.startConnect();
				}
            	else
            		return;
            	
            	int count = 500;
            	while(!m_BTadapter.isWifiEnabled() && count-->0){
            		try {
			            sleep(10);
			        } catch (InterruptedException e) {
			            e.printStackTrace();
			        }
            	}
            	Log.e(TAG, "android wear: send message, m_BTadapter.isEnabled() = " + m_BTadapter.isWifiEnabled());
            	m_AsusWearService.sendMessage("/is-asus:");
            }
        }.start();    
	}

	/**
	 * Closes the output stream, then the input stream, then the socket, and stops connection
	 * checking. An IOException skips the remaining closes and the reset of the connecting flag,
	 * but the flag resets, the toast and the wear notice below still run.
	 */
	@Override
	public void BT_exit(boolean bBT)
	{
		if (DEBUG)
			Log.e(TAG, "enter BT_exit()");
		
		try {
			if (m_OutStream != null)
			{
				m_OutStream.close();
				m_OutStream = null;
			}
			if (m_InStream != null)
			{
				m_InStream.close();
				m_InStream = null;
			}
			if (m_BTsocket != null)
			{
				m_BTsocket.close();
				m_BTsocket = null;
			}

            if (m_BTadapter != null) {
                cancelCheckConnection();
                // Wi-Fi is switched off only when the caller asks for it and enableBT found it
                // off.
                if (!m_bIsBTAlreadyOn && bBT)
                    m_BTadapter.setWifiEnabled(false);
            }
			
			setConnectingFlag(false);
			
		} catch (IOException ioe)
		{
			Log.e(TAG, "BT_exit() failed ...", ioe);
		}
		
		if (m_bRegistered)
			m_bRegistered = false;
		
		if (m_bCheckConnectionIn)
			m_bCheckConnectionIn = false;
		
		if (m_bCheckConnectionOut)
			m_bCheckConnectionOut = false;
		
		setSendPacketQueued(false);
		
		if (m_bConnected) {
		    m_bConnected = false;
	            Toast.makeText(m_AsusMainActivity, R.string.BLUETOOTH_DISCONNECTED,
	                    Toast.LENGTH_SHORT).show();
		}
		
		if ( (m_AsusWearService != null) && m_AsusWearService.isSupportWear())
		{
			m_AsusWearService.sendMessage("/disconnected");
		}
		
		return;
	}

	/**
	 * Calls createRfcommSocket(1) on the Bluetooth device through reflection, connects, then
	 * closes at once as a probe. It returns true only when the lookup, the invoke and connect all
	 * succeed; a failed close is only logged.
	 */
	public boolean createRfcommSocketViaReflection(BluetoothDevice device){
		boolean ret = true;
        Method m;
        BluetoothSocket tmpSocket = null;
        
		try {
	        m = device.getClass().getMethod("createRfcommSocket",  new Class[] { int.class });
			try {
		        Object[] connectParams = new Object[1];
		        connectParams[0] = 1;
				tmpSocket = (BluetoothSocket) m.invoke(device, connectParams);
				try {
					tmpSocket.connect();
					try {
						tmpSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
					ret = false;
				}
		        
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				ret = false;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				ret = false;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				ret = false;
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			ret = false;
		}
		
		Log.e(TAG, "createRfcommSocketViaReflection: " + (ret ? "SUCCESS":"FAIL"));
		return ret;
	}

	/**
	 * Quick-connect data are bound to the network they were saved on: BT_connect stores the SSID
	 * under KEY_DEVICE_AP_MAC. When the stored value differs from the current SSID, ignoring case,
	 * all four quick-connect keys are blanked.
	 */
	public void checkQCexpired() {
		if (m_BTadapter != null) {
			
			WifiInfo info = m_BTadapter.getConnectionInfo();
			String savedAPMac = getPrivateData(KEY_DEVICE_AP_MAC); 
			
			if (savedAPMac != "" && !savedAPMac.equalsIgnoreCase(info.getSSID())) {
				
				savePrivateData(KEY_DEVICE_AP_MAC, "");
				savePrivateData(KEY_DEVICE_ADDRESS, "");
				savePrivateData(KEY_DEVICE_PORT, "");
				savePrivateData(KEY_DEVICE_NAME, "");
			}
		}
	}
	
	/**
	 * Must run on a thread with a looper, because it shows a toast and a ProgressDialog. A second
	 * call while m_bConnecting is true only shows a toast; a null device posts MSG_CONNECT_FAIL.
	 * The socket work runs on its own thread, which always clears m_bConnecting and dismisses the
	 * dialog at the end.
	 */
	public void BT_connect(final WifiDevice device)
	{
		if (m_bConnecting)
		{
			Toast.makeText(m_AsusMainActivity, R.string.BLUETOOTH_WAIT_CONNECTING, Toast.LENGTH_SHORT).show();
			return;
		}
		else if (device == null)
		{
			ProcessHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
			return;
		}
		else
			m_bConnecting = true;
		
		if (m_ConnectedDevice.isEmpty() || !m_ConnectedDevice.equals(device.Name))
			m_ConnectedDevice = String.copyValueOf(device.Name.toCharArray());
		
		String msg = m_AsusMainActivity.getString(R.string.BLUETOOTH_CONNECTING_TO)+" "+m_ConnectedDevice;
		
		// Reuses an open progress dialog by changing its text instead of stacking a second one.
		if (m_Process == null)
			m_Process = ProgressDialog.show(m_AsusMainActivity, "", msg, false);
		else
			m_Process.setMessage(msg);
		
		
    	new Thread()
    	{
    		// The loop below runs the body once and repeats while it fails and iRetry-- > 0: the
    		// first failure sees 1 > 0 and retries, the second sees 0 > 0 and stops. That gives at
    		// most two attempts, each followed by a 500 ms sleep.
    		int iRetry = 1;
    		boolean bRet = true;
    		
    		public void run()
    		{
    			if (DEBUG)
    				Log.e(TAG, "enter BT_connect()");
    			
    			// Discovery sockets are closed before connecting, which also keeps the sweep from
    			// running during the handshake.
    			BT_cancelDiscovery();
    			do {
					bRet = true;
					try {
						Log.e(TAG, "BT_connect(): connect to "+device.Name+", iRetry = " + iRetry);
						m_BTsocket = new Socket();
						// 12 s connect timeout. The 60 s read timeout below bounds blocking reads,
						// while BT_receive's own 20 s poll never blocks on empty input.
						m_BTsocket.connect(device.getSocketAddr(), 12000);
						m_BTsocket.setSoTimeout(60000);
						m_BTsocket.setSendBufferSize(1024*1024);
						m_BTsocket.setReceiveBufferSize(1024*1024);
						Log.e(TAG, "BT_connect(): getSendBufferSize = " + m_BTsocket.getSendBufferSize() + ", getReceiveBufferSize = " + m_BTsocket.getReceiveBufferSize());
						m_BTsocket.setKeepAlive(true);
						if (!m_BTsocket.getTcpNoDelay())
							m_BTsocket.setTcpNoDelay(true);
						
	   	    					
						Log.e(TAG, "BT_connect(): BT connection established, data transfer link open.");
	   	        		
					} catch (IOException e)
					{
						Log.e(TAG, "BT_connect(): Unable to connect socket.");
						bRet = false;
					}
					
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
   				
   				} while(!bRet && iRetry-- > 0);
    			
    			if (!bRet)		// connect failed
    			{
    				ProcessHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
    			}
    			else
    			{
			 		try {
    	        		m_OutStream = m_BTsocket.getOutputStream();
    	        		m_InStream = m_BTsocket.getInputStream();
    	        	} catch (IOException e)
    	        	{
    	        		Log.e(TAG, "BT_connect(): Output/Input stream creation failed.", e);
    	   	        	ProcessHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
    	   	        	
    	        		try{
    		        		// The streams may still be null here, so each is checked before
    		        		// it is closed.
    		        		if (m_OutStream != null)
    		        			m_OutStream.close();
    		        		if (m_InStream != null)
    		        			m_InStream.close();
    				    	m_BTsocket.close();
    	        		}catch (IOException ec) { ec.printStackTrace(); }
    	        		m_OutStream = null;
    	        		m_InStream = null;
    	   	        	m_BTsocket = null;
    	   	        	
    	   	        	bRet = false;
    	        	}

			 		// bRet is false here when stream creation failed; then the handshake is
			 		// skipped and MSG_CONNECT_FAIL has already been posted.
			 		if (bRet)
			 		{
			 			// check which kind of server answered
			 			int serverType = checkServerType();
			 			Log.e(TAG, "serverType = " + serverType);
			 			if (serverType == SERVER_UNKNOW) {
			 				ProcessHandler.sendEmptyMessage(MSG_NOT_SUPPORT);
			 			} else if (serverType == SERVER_MISMATCH) {
			 				ProcessHandler.sendEmptyMessage(MSG_MISMATCH);
			 			} else {
			 				// Only after a version match are the SSID, host address, port and name
			 				// saved for BT_quick_connect and checkQCexpired.
			 				WifiInfo connectionInfo = m_BTadapter.getConnectionInfo();
			 				savePrivateData(KEY_DEVICE_AP_MAC, connectionInfo.getSSID());
			 				savePrivateData(KEY_DEVICE_ADDRESS, device.IPAddress.getHostAddress());
			 				savePrivateData(KEY_DEVICE_PORT, Integer.toString(device.Port));
			 				savePrivateData(KEY_DEVICE_NAME, device.Name);
			 				ProcessHandler.sendEmptyMessage(MSG_CONNECTED);
			 			}
			 		}
    	        }
    			
    			// Posts a list clear. BT_connect posts one too right after starting this thread,
    			// so the list is emptied both before and after the attempt.
    			clearDeviceList(); // empty message
    			m_bConnecting = false;
    	        m_Process.dismiss();
    	        m_Process = null;
    		}
    	}.start();
		
		clearDeviceList();
    }

	/**
	 * Sets m_bRegistered, stops connection checking, which frees DISCOVERY_PORT, and starts the
	 * activity's server. It then starts a listener thread, only when no listener socket exists,
	 * and a thread that schedules the subnet sweep.
	 */
	public void BT_discovery()
	{
		m_bRegistered = true;
		cancelCheckConnection();
		m_AsusMainActivity.startBTServer();

	    if (m_sktListener == null) {
	    	new Thread(new Runnable() {
	    		
		    	@Override
		    	public void run()
		    	{
	            	byte[] cBuf = new byte[1024];
	            	DatagramPacket cData = new DatagramPacket(cBuf, cBuf.length);
	            	
					try {
						// A failed bind, for example while the port is still held, ends the thread
						// quietly and no hosts will be found.
						m_sktListener = new DatagramSocket(DISCOVERY_PORT);
					} catch (SocketException e1) {
						e1.printStackTrace();
						return;
					}
	            	
	            	clearDeviceList();
	            	
	       			// BT_cancelDiscovery clears m_bRegistered and closes this socket; the blocked
	       			// receive then throws, the exception is caught, and the loop sees the cleared
	       			// flag.
	       			while (m_bRegistered)
	       			{
	       				try
	       				{	
	       					m_sktListener.receive(cData);
	       					
	       					if (cData.getLength() > 0)
	       					{
	       						String msg = new String(cBuf, 0, cData.getLength());
	       						
	       						Log.w("WifiDebug", "receive(): from = " + cData.getAddress() + " msg = " + msg);
	       				        	       				         			
	       		    			if (msg.contains(WIFI_TAG))
	       		    			{
	       		    				// Expected form is tag, port, name, e.g.
	       		    				// "<WIFI_TAG>,8000,Office-PC" gives port 8000 and name
	       		    				// Office-PC. The tag may appear anywhere in the text, and
	       		    				// extra fields after the name are ignored. Fewer than three
	       		    				// fields or a port that parsePort rejects drops the datagram.
	       		    				String[] pcinfo = msg.split(",");
	       		    				
	       		    				if (pcinfo.length > 2)
	       		    				{
	       		    					int port = parsePort(pcinfo[1]);
	       		    					if (port >= 0)
	       		    						m_Receiver.sendMessage(m_Receiver.obtainMessage(MSG_AVAILABLEDEVICE_ADD, new WifiDevice(pcinfo[2], cData.getAddress(), port)));
	       		    				}
	       		    			}
	
	       					}
	    				}catch (IOException e)
	    				{
	    					e.printStackTrace();
	    				}

	            	}//while
	       	        

    				if (m_sktListener != null)
    				{
           				m_sktListener.close();
        	        	m_sktListener = null;
    				}
		    	} //run()
	    	}).start();
	    }
	       
	    
	    if (DEBUG)
			Log.i(TAG, "Wifi_Discovery");
        
	    new Thread(new Runnable(){
			@Override
			public void run() {

		    	if (m_sktBroadcaster == null) {
		    		try {
						// The sweep is sent from a fixed local port, DISCOVERY_PORT + 2, so a
						// second bind while one exists fails and the thread returns without a
						// timer.
						m_sktBroadcaster = new DatagramSocket(DISCOVERY_PORT + 2);
					} catch (SocketException e1) {
						e1.printStackTrace();
						return;
					}
		    	}
		    	
				m_tBroadcastTimer = new Timer();
				m_tBroadcastTimer.schedule(new TimerTask()
				{
					public void run()
	        		{
	        			try
	        			{
		        			// Any connection mode other than 256 clears m_bRegistered, which stops
		        			// this sweep and the listener loop.
		        			if (m_AsusMainActivity.getConnMode() != 256)
						    			m_bRegistered = false;
	        				else
	        				{
	        					// DhcpInfo holds addresses with the first octet in the low byte,
	        					// so the loop further down takes quads[0] from bits 0 to 7.
	        					DhcpInfo dhcp = m_BTadapter.getDhcpInfo();
	        					int broadcast = dhcp.ipAddress;
	        					int netMask = dhcp.netmask;
	        					
	        					// check hotspot
	        					if (checkIsHotspot())
	        					{	        						
	        						broadcast = dhcp.serverAddress;
	        						netMask = 0x00FFFFFF;
	        					}
	    	        			
	    	        			if (netMask == 0)
	    	        				netMask = 0x00FFFFFF;
	    	        			    	        		
	    	        			broadcast = broadcast & netMask | ~netMask;
	    	        			byte[] quads = new byte[4];
	    	        			for (int k = 0; k < 4; k++)
	    	        				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
	    	        			
	    	        			// When the hotspot flag is set, the third octet is replaced with
	    	        			// 43 before the sweep.
	    	        			if (m_bIsHotspot)
	    	        				quads[2] = 43;
	
	    	        			if (m_bRegistered)
	    	        			{
	    	        				String sMsg = WIFI_TAG + "," + ((WifiCommonService)m_AsusMainActivity.getCommonService()).getPort();
	    		        			byte[] bMsg = sMsg.getBytes();
	    		        			
	    	        				// Sends to every host .1 through .254 of the /24, twice per
	    	        				// tick, with 3 ms between datagrams: 508 sends take about 1.5
	    	        				// s of each 3000 ms period. A cleared m_bRegistered or a
	    	        				// closed socket stops the sweep early.
	    	        				for (int t = 0; t < 2 && m_bRegistered; t++)
	    	        				for (int i = 1; i < 255 && m_bRegistered; i++)
	    		        			{
	    		        				quads[3] = (byte) (i & 0xFF);
	    		        				
	    		        				if (m_sktBroadcaster == null) {
	    		        					m_bRegistered = false;
	    		        					break;
	    		        				}
	    		        				
	    		        				m_sktBroadcaster.send(new DatagramPacket(bMsg, bMsg.length, InetAddress.getByAddress(quads), DISCOVERY_PORT));
	    		        				Thread.sleep(3);
	    		        			}
	    	        				
	    	        			}
	        				} // getConnMode()
	    	        			
	        			}catch (IOException e)
	        			{
	        				e.printStackTrace();
	        			} catch (InterruptedException e) {
	        				e.printStackTrace();
						}
	        		}//run
	        	}, 0, 3000);
			}
	    }).start();

	}

	/**
	 * Accepts trimmed decimal text in 0 to 65535 and returns -1 for anything else. For example "
	 * 8000 " gives 8000, "70000" gives -1 and "abc" gives -1.
	 */
	private static int parsePort(String value) {
		try {
			int port = Integer.parseInt(value.trim());
			return (port >= 0 && port <= 0xFFFF) ? port : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Writes and flushes on the calling thread. A missing stream or a write error drops every
	 * queued MSG_SEND_PACKET and posts MSG_DISCONNECTED_BY_LAG.
	 */
	public void sendPacket(byte[] data) {
		
		boolean disconnected = false;
		if (m_BTsocket != null)
		Log.w("WifiDebug", "Socket: " + 
		m_BTsocket.isClosed() + " " +
		m_BTsocket.isConnected() + " " +
		m_BTsocket.isBound() + " " + 
		m_BTsocket.isOutputShutdown() + " " + 
		m_BTsocket.isInputShutdown());
		try {
			if (m_OutStream != null){
				// The flag and the start time are set before write, so a write that blocks for
				// 1500 ms or more is caught by the monitor timer.
				m_bIsSending = true;
				m_dStartTime = (double)System.currentTimeMillis();
				m_OutStream.write(data);
				m_OutStream.flush();	// send immediately
				m_bIsSending = false;
				Log.i(TAG, "BT_send(): write()");
			}else{
				Log.e(TAG, "BT_send(): m_OutStream is null !!");
				disconnected = true;
			}
        } catch (IOException e)
        {
            Log.e(TAG, "BT_send(): Exception during write.", e);
            m_bIsSending = false;
            disconnected = true;
        }
		
        if (disconnected) {
    		// flush all pending messages
    		ProcessHandler.removeMessages(MSG_SEND_PACKET);
        	ProcessHandler.sendEmptyMessage(MSG_DISCONNECTED_BY_LAG);
    	}
	}
	
	
	/**
	 * Routing: while m_bPoorConnection is set the data are dropped with only a log line; with the
	 * queued flag set they go through ProcessHandler; otherwise they are written at once.
	 */
	@Override
	public void BT_send(byte[] data) {
		
		if (m_bPoorConnection) {
			Log.i(TAG, "BT_send(), m_bPoorConnection is true!");
		} else if (m_bSendPacketQueued) {
			Log.i(TAG, "BT_send(), send MSG_SEND_PACKET");
			// Copied because the caller may reuse its buffer before ProcessHandler runs the queued
			// send.
			byte[] tmpData = data.clone(); 
			Message msg = Message.obtain();
			msg.what = MSG_SEND_PACKET;
			msg.obj = tmpData;
			ProcessHandler.sendMessage(msg);
			setSendPacketQueued(false);
		} else {
			sendPacket(data);
		}
	}
	
	@Override
	public void setSendPacketQueued(boolean queued){
		Log.i(TAG, "setSendPacketQueued: " + queued);
		m_bSendPacketQueued = queued;
	}
	
	/**
	 * Fills data from the TCP stream within 20 s and returns the count, -1 at end of stream, or 0
	 * on failure. Failure, or a missing stream, posts MSG_DISCONNECTED_BY_LAG. With bEmpty, any
	 * bytes left after the read are drained.
	 */
	public int BT_receive(byte[] data, boolean bEmpty)
	{
		boolean disconnected = false;
		int iReadLen = 0;
		
		Log.i(TAG, "BT_receive()");
		try {
			if (m_InStream != null)
			{
				// Read with timeout, return if specific length of data receiving.
				iReadLen = readInputStreamWithTimeout(m_InStream, data, 20*1000);
				Log.i(TAG, "iReadLen = " + iReadLen);
				if (bEmpty)
					emptyReadBuffer();
			} else {
				Log.e(TAG, "BT_receive(): m_InStream is null !!");
				disconnected = true;
			}
        } catch(IOException e) {
            Log.e(TAG, "BT_receive(): Exception during read.", e);
            disconnected = true;
        }
		
    	if (disconnected) {
    		ProcessHandler.sendEmptyMessage(MSG_DISCONNECTED_BY_LAG);
    	}
        
		return iReadLen;
	}

    /**
     * Polls available() in a tight loop until b is full, the stream ends or the deadline passes.
     * read with a zero length returns 0 at once, so the loop never blocks on an empty stream.
     */
    public static int readInputStreamWithTimeout(InputStream is, byte[] b, int timeoutMillis) throws IOException {
         int bufferOffset = 0;
         
         boolean isReadAny = false;
         
         long maxTimeMillis = System.currentTimeMillis() + timeoutMillis;
         while (System.currentTimeMillis() < maxTimeMillis && bufferOffset < b.length) {
        	 int readLength = java.lang.Math.min(is.available(), b.length-bufferOffset);
        	//we can't read more than the length of the remaining space in the array we pass to the read method so we need the min of these
        	 int readResult = is.read(b, bufferOffset, readLength);
        	 Log.w(TAG, "readLen = " + readResult);
        	 // End of stream returns -1 even after a partial read; since bufferOffset is then
        	 // nonzero, no exception is thrown.
        	 if (readResult == -1) {
        		 bufferOffset = -1;
        		 break; // Reach end of stream
        	 }
        	 if (readResult != 0) {
        		 isReadAny = true;
        	 }
        	 
        	 bufferOffset += readResult;
        	 
         }
         // Only a timeout with no byte received throws. For example, asking for 2 bytes and
         // getting 1 before the deadline returns 1.
         if ( (!isReadAny && (bufferOffset == 0)) ) {
        	 throw new IOException("Never receive data during " + timeoutMillis + " ms.");
         }
         return bufferOffset;
    }

    /**
     * Cancel and purge stop the timer thread and drop its task, and the flag lets
     * startMonitorTimer create a fresh Timer later.
     */
    public void stopMonitorTimer()
    {
    	if (m_bIsTimerRunning)
    	{
    		m_MonitorTimer.cancel();
    		m_MonitorTimer.purge();
    		m_bIsTimerRunning = false;
    	}
    }
    
    /**
     * Starts only while connected and when no timer runs. It checks once a second, after a first 1
     * s delay. For example, a write that started at t = 10000 ms and is still running at a tick at
     * t = 11600 ms is 1600 ms old, at least 1500, so the socket is closed and a lag disconnect is
     * posted.
     */
    public void startMonitorTimer()
    {
    	if ((m_bIsTimerRunning == false) && m_bConnected)
    	{
	        m_MonitorTimer = new Timer();
	        m_MonitorTimer.scheduleAtFixedRate(new TimerTask()
	        {
	        	@Override
	        	public void run()
	        	{
	        		if (WifiService.this.m_bIsSending)
	        		{
		        		double dNow = (double)System.currentTimeMillis();
	        			if ((dNow - WifiService.this.m_dStartTime) >= 1500)
	        			{
	        				try {
								WifiService.this.m_BTsocket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
	        				ProcessHandler.sendEmptyMessage(MSG_DISCONNECTED_BY_LAG);
	        			}
	        		} // m_bIsSending
	        	} // run()
	        }, 1000, 1000);
	        m_bIsTimerRunning = true;
    	}
    }
    
	/**
	 * Equivalent to BT_receive(data, false): no drain after the read.
	 */
	@Override
	public int BT_receive(byte[] data) {
		return BT_receive(data, false);
	}

	/**
	 * Reflects m_bConnected, which becomes true only on ProcessHandler's thread after
	 * MSG_CONNECTED.
	 */
	@Override
	public boolean BT_isConnected() {
		return m_bConnected;
	}
	
	/**
	 * Clearing m_bRegistered first ends the listener loop and the sweep; the socket closes then
	 * unblock any thread waiting in receive or send.
	 */
	@Override
    public boolean BT_cancelDiscovery()
    {
    	m_bRegistered = false;
    	
		if (m_sktListener != null) {
			// Only closed: it was never connected, and on a Java host disconnect() waits for the
			// blocked receive() of the listener thread.
			m_sktListener.close();
			m_sktListener = null;
		}
		
		if (m_tBroadcastTimer != null) {
			m_tBroadcastTimer.cancel();
			m_tBroadcastTimer.purge();
			m_tBroadcastTimer = null;
		}
        	
		if (m_sktBroadcaster != null) {
			m_sktBroadcaster.disconnect();
			m_sktBroadcaster.close();
			m_sktBroadcaster = null;
		}

		return true;
    }

	/**
	 * Rebuilds a WifiDevice from the saved quick-connect keys and hands it to BT_connect. A blank
	 * saved address posts MSG_QUICK_CONNECT_FAIL, and Wi-Fi gets up to 50 polls of 10 ms, about
	 * 0.5 s, to come on.
	 */
	@Override
	public void BT_quick_connect()
	{
		String savedDevice = getPrivateData(KEY_DEVICE_NAME);
		String savedAddress = getPrivateData(KEY_DEVICE_ADDRESS);
		
		if (savedAddress.equals("")) {
			ProcessHandler.sendEmptyMessage(MSG_QUICK_CONNECT_FAIL );
			return ;
		}
		
		int savedPort = Integer.parseInt(getPrivateData(KEY_DEVICE_PORT));
		int iRetry = 50;
		
		while (!m_BTadapter.isWifiEnabled() && iRetry-- > 0)
		{
			try {
	            	Thread.sleep(10);
	        } catch (InterruptedException e) {
		            e.printStackTrace();
		    }
		}
	    
	    try {
			// The saved address was stored with getHostAddress, so getByName receives a literal
			// address.
			WifiDevice device = new WifiDevice(savedDevice, InetAddress.getByName(savedAddress), savedPort);

			BT_connect(device);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			ProcessHandler.sendEmptyMessage(MSG_QUICK_CONNECT_FAIL);
		}
	}

	/**
	 * Runs checkQCexpired first, so the name is blank when the saved network differs from the
	 * current one.
	 */
	@Override
	public String getDeviceName() {
		
		checkQCexpired();
		
		return getPrivateData(KEY_DEVICE_NAME);
	}

	/**
	 * item indexes m_BTdeviceList in the order the activity lists devices. An index at or past the
	 * list size is ignored, and the result is true either way.
	 */
	@Override
	public boolean connectDevice(int item)
	{
		if (item < m_BTdeviceList.size())
			BT_connect(m_BTdeviceList.get(item));
		
		return true;
	}

	/**
	 * Posts the clear instead of doing it, so the lists change only on ProcessHandler's thread.
	 */
	@Override
	public void clearDeviceList() {		
		ProcessHandler.sendEmptyMessage(MSG_CLEAR_DEV_LIST);
	}
    
	/**
	 * commit writes synchronously, so a following getPrivateData sees the new value.
	 */
	public void savePrivateData(String key,String value){
	    SharedPreferences sharedPref = m_AsusMainActivity.getSharedPreferences(m_AsusMainActivity.getString(R.string.preference_user_setting), Context.MODE_PRIVATE);
	    SharedPreferences.Editor shardeditor = sharedPref.edit();
	    shardeditor.putString(key, value);
	    shardeditor.commit();
	}
	
	/**
	 * A missing key reads as the empty string, which callers treat as "not saved".
	 */
	public String getPrivateData(String key){
	    SharedPreferences sharedPref = m_AsusMainActivity.getSharedPreferences(m_AsusMainActivity.getString(R.string.preference_user_setting), Context.MODE_PRIVATE);
		return sharedPref.getString(key, "");
	}
    
	/**
	 * Reverses the order of the hex parts: "01:02:03:04:05:06" gives m_iAddress = {6, 5, 4, 3, 2,
	 * 1}.
	 */
	public void saveLocalAddress(String address){

		String[] add = address.split(":");
		for(int i = 0; i < add.length; i++){
			m_iAddress[add.length-i-1] = Integer.valueOf(add[i], 16);
		}
	}
	
	@Override
	public int[] getAddress()
	{
		// Returns null; m_iAddress is not passed out through this call.
		return null;
	}
	
	/**
	 * One discovered or saved host; equality for the discovery list is decided by IPAddress alone
	 * in m_Receiver.
	 */
	public class WifiDevice
	{
		public String Name;
		public InetAddress IPAddress;
		public int Port;
		/**
		 * Creation time in epoch milliseconds.
		 */
		public long Timestamp;
		
		public WifiDevice(String name, InetAddress addr, int port)
		{
			Name = name;
			IPAddress = addr;
			Port = port;
			Timestamp = System.currentTimeMillis();
		}
		
		public String getName()
		{
			return Name;
		}
		
		/**
		 * Builds a new socket address from the current IPAddress and Port on each call.
		 */
		public InetSocketAddress getSocketAddr()
		{
			return new InetSocketAddress(IPAddress, Port);
		}
	}

	/**
	 * Accepts files whose name starts with "remotelinksetup", ignoring case; the directory is not
	 * examined.
	 */
	class DownloadFilter implements FilenameFilter {

		public boolean isRemoteLink(String filename) {
			if (DEBUG)
				Log.i(TAG, "DownloadFilter(): " + filename);

			boolean isMatched = false;

			if ( filename.toLowerCase().startsWith("remotelinksetup") ) {
				if (DEBUG)
					Log.i(TAG, "*** is RemoteLinkSetup.zip");

				isMatched = true;
			}
			
			return isMatched;
		}

		public boolean accept(File dir, String filename){
			return isRemoteLink(filename);

		}
	}

	@Override
	public void setConnectingFlag(boolean isConnecting)
	{
		m_bConnecting = isConnecting;		
	}

	@Override
	public boolean getConnectingFlag(){
		return m_bConnecting;
	}
	
	/**
	 * Fetches WifiManager on first use and records whether Wi-Fi was on. It turns Wi-Fi on only
	 * when it is off and no hotspot runs, and returns the result of that call, otherwise true.
	 */
	public boolean enableBT()
	{
		boolean bRet = true;
		
		if (m_BTadapter == null)
			m_BTadapter = (WifiManager)m_AsusMainActivity.getSystemService(Context.WIFI_SERVICE);
		if (m_BTadapter != null)
		{
			m_bIsBTAlreadyOn = m_BTadapter.isWifiEnabled();
			if (!m_bIsBTAlreadyOn && !checkIsHotspot())
			{
				Toast.makeText(m_AsusMainActivity, R.string.WIFI_ENABLE,
		        		Toast.LENGTH_SHORT).show();
				bRet = m_BTadapter.setWifiEnabled(true);
			}
		}
	
		return bRet;
	}

	@Override
	public ArrayAdapter<String> getArrayAdapter()
	{
		return m_ArrayAdapter;
	}

	/**
	 * Reads and discards one byte at a time until available() reports zero; bytes that arrive
	 * later are not touched.
	 */
	@Override
	public void emptyReadBuffer()
	{
		byte[] buffer = new byte[1];
		
		try {
			while(m_InStream.available() > 0)
			{
				m_InStream.read(buffer);
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private void putStringPreference(String key, String value) {		
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void getGoogleAccount() {
	
		AccountManager am = AccountManager.get(m_AsusMainActivity);
		Account[] accounts = am.getAccounts();
	
		for (Account account : accounts) {
	
			Log.w("AccountDebug", "account=" + account.name + "(" + account.type + ")");
	
			if (account.type.equals("com.google")) {
				String mUserName = account.name.substring(0, account.name.indexOf("@"));

				putStringPreference("Name", mUserName);

				break;
			}
		}

	}

	/**
	 * The dialog cannot be cancelled, so the OK button, whose listener does nothing and relies on
	 * the button's default dismiss, is the way out. With bIncludeURL the server link is appended
	 * and made clickable through WebSpan.
	 */
	public void promptDialog(int title, int message, boolean bIncludeURL)
	{	
		AlertDialog.Builder builder = new AlertDialog.Builder(m_AsusMainActivity);
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				
			}
		};
		
		builder.setTitle(title);
		if(bIncludeURL)
		{
			String tmpStr = m_AsusMainActivity.getString(message);
			builder.setMessage(tmpStr + "\n\n" + SERVER_LINK);
		}
		else
		{
			builder.setMessage(message);
		}
		builder.setNegativeButton(R.string.BTN_OK, OkClick);
		Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
		
		// add a click listener to the dialog body
		if(bIncludeURL)
		{
			// The message view exists only after show(), so the link handling comes after it.
			TextView textView = (TextView) dialog.findViewById(android.R.id.message);  
			
			// With this mask set, the setText call below makes TextView linkify web URLs; those
			// URLSpan objects are collected afterwards.
			textView.setAutoLinkMask(Linkify.WEB_URLS);  
			String text = textView.getText().toString();
		        
			Spanned spanned = Html.fromHtml(SERVER_LINK_HTML);    
		
			text = text.replace(SERVER_LINK, spanned);
			textView.setText(text);
		
			CharSequence sequence = textView.getText();
			if (sequence instanceof Spannable) {
				int end = sequence.length();
				Spannable sp = (Spannable) textView.getText();
				URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				// The old URLSpans are cleared and each is replaced by a WebSpan over the same
				// range, so taps go to WebSpan.onClick.
				SpannableStringBuilder style=new SpannableStringBuilder(sequence);
				style.clearSpans();//should clear old spans
				for(URLSpan url : urls){
					WebSpan mySpan=new WebSpan(url.getURL());
					style.setSpan(mySpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				textView.setText(style);  
			}
		}
	}	
	
	/**
	 * Clickable span that opens SERVER_LINK with an ACTION_VIEW intent; mSpan is stored but
	 * onClick opens the constant link.
	 */
	private class WebSpan extends ClickableSpan{
		
				private String mSpan;
		
				WebSpan(String span){
					mSpan=span;
				}
		
				@Override
				public void onClick(View widget) {
			        // Skipped while the monkey test tool drives the UI, so automated runs do not
			        // launch a browser.
			        if (!ActivityManager.isUserAMonkey()) {
			            Intent link = new Intent(Intent.ACTION_VIEW);
			            link.setData(Uri.parse(SERVER_LINK));
			            m_AsusMainActivity.startActivity(link);
			        }
					
				}
		
			}
	
	/**
	 * When the message contains the fixed key string, a "true" flag is stored through the activity
	 * and a toast is shown; other messages are ignored.
	 */
	@Override
	public void onMaigicFunctionProcess(String msg) {
		if (msg.contains("asushit:asusnolimit")) {
			m_AsusMainActivity.savePrivateData("asusnolimit", "true");
			Toast.makeText(m_AsusMainActivity, "magic key: no limit to your device!", Toast.LENGTH_LONG).show(); 
		}
	}

	/**
	 * Starts two threads. One binds DISCOVERY_PORT and sets m_bServerACK whenever a datagram
	 * containing ACK_TAG arrives. The other broadcasts ACK_TAG every 500 ms and sets
	 * m_bPoorConnection when no ACK was seen in that window. The bind fails while the discovery
	 * listener holds the port.
	 */
	public void checkConnection() {
		
		m_bCheckConnectionIn = true;
		m_bCheckConnectionOut = true;
		
		new Thread(new Runnable()
    	{
	    	@Override
	    	public void run()
	    	{
            	byte[] cBuf = new byte[1024];
            	DatagramPacket packet = new DatagramPacket(cBuf, cBuf.length);
            	
				try {
					m_sktCheckConnectionIn = new DatagramSocket(DISCOVERY_PORT);
				} catch (SocketException e1) {
					Log.w("WifiDebug", "socket fail");
					e1.printStackTrace();
					return;
				}
				
       			while (m_bCheckConnectionIn)
       			{
       				try {	
       					Log.w("WifiDebug", "m_sktCheckConnectionIn.receive() ");
       						
       					m_sktCheckConnectionIn.receive(packet);
       					
       					if (packet.getLength() > 0)
       					{	
       						Log.w("WifiDebug", "packet.getAddress().getCanonicalHostName() = " + packet.getAddress().getHostName());
       						
	       						String msg = new String(cBuf, 0, packet.getLength());
	       						Log.w("WifiDebug", "msg = " + msg);
	       						// check keyword
	       						if (msg.contains(ACK_TAG)) {
	       							m_bServerACK = true;
	       						}
       					}
    				}catch (IOException e)
    				{
    					e.printStackTrace();
    				}

            	} // while (m_bCheckConnectionIn)
       	        
            	if (m_sktCheckConnectionIn != null)
				{
       				m_sktCheckConnectionIn.close();
    	        	m_sktCheckConnectionIn = null;
				}
	    	} //run()
    	}).start();
		
    	new Thread(new Runnable()
    	{
	    	@Override
	    	public void run()
	    	{
				DhcpInfo dhcp = m_BTadapter.getDhcpInfo();
				
				int broadcast = dhcp.ipAddress;
    			int netMask = dhcp.netmask;
    			
    			// Same broadcast math as the discovery sweep, but with no hotspot or zero-mask
    			// handling, and the .255 address is used as is.
    			broadcast = broadcast & netMask | ~netMask;
    			
    			byte[] quads = new byte[4];
    			
    			for (int k = 0; k < 4; k++) {
    				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
    			}
    			
    			DatagramPacket packetOut = null;
    			
				try {
					// ACK_TAG is ASCII, so its character count equals its byte count.
					packetOut = new DatagramPacket(ACK_TAG.getBytes(), ACK_TAG.length(), InetAddress.getByAddress(quads), DISCOVERY_PORT);
				} catch (UnknownHostException e2) {
					e2.printStackTrace();
				}
    			
				try {
					// An unbound socket with broadcast enabled, which sending to the subnet
					// broadcast address requires.
					m_sktCheckConnectionOut = new DatagramSocket();
					m_sktCheckConnectionOut.setBroadcast(true);
				} catch (SocketException e1) {
					e1.printStackTrace();
					return;
				}
				
       			while (m_bCheckConnectionOut)
       			{
       				try {	
       					Log.w("WifiDebug", "m_sktCheckConnectionOut.send() ");
       					// Cleared before each probe so that only an ACK received during the
       					// following 500 ms sleep counts.
       					m_bServerACK = false;
       					m_sktCheckConnectionOut.send(packetOut);
       					Thread.sleep(500);
       					m_bPoorConnection = !m_bServerACK;
       						
    				}catch (IOException e)
    				{
    					e.printStackTrace();
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}

            	} // while (m_bCheckConnectionOut)
       	        
            	if (m_sktCheckConnectionOut != null)
				{
       				m_sktCheckConnectionOut.close();
    	        	m_sktCheckConnectionOut = null;
				}
	    	} //run()
    	}).start();
    		
	}
	
	/**
	 * Clears both loop flags, then closes the sockets so a thread blocked in receive wakes with an
	 * exception and exits. This also frees DISCOVERY_PORT for the discovery listener.
	 */
	public void cancelCheckConnection() {
		
		m_bCheckConnectionIn = false;
		m_bCheckConnectionOut = false;
		
		if (m_sktCheckConnectionIn != null) {
			m_sktCheckConnectionIn.close();
			m_sktCheckConnectionIn = null;
		}
		
		if (m_sktCheckConnectionOut != null) {
			m_sktCheckConnectionOut.close();
			m_sktCheckConnectionOut = null;
		}
	}

	/**
	 * Builds a packet object with kind 3 and passes the mode and value to setControlInfoPacket
	 * with a null first argument.
	 */
	private void sendServerControlPacket(byte mode,short value){
		new AsusPacket(3, m_AsusMainActivity).setControlInfoPacket(null, mode, value);
	}
	/**
	 * Returns 0 without reading, whatever the offset or length.
	 */
	@Override
	public int BT_receive(byte[] data, int dstPos, int length) {
		return 0;
	}
}//class
