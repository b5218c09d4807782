/*
 * Manages an RFCOMM link from the phone to one remote device. It turns the adapter on, runs
 * discovery that fills a device list through a broadcast receiver, and then connects to a chosen
 * or saved device on a worker thread. The worker checks the peer with a one-byte handshake and a
 * two-byte version code, then reports each outcome as a message to a Handler, which updates the
 * activity on the handler's thread. BT_send and BT_receive share the socket's streams under one
 * lock. Shared preferences keep the last matched address and name so BT_quick_connect can
 * reconnect, and BT_exit releases streams, socket, profile proxies and the discovery receiver.
 */
package com.teltario.remotelink.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// This class may be called by UI or Event thread,
// use Handler to solve UI synchronizing problem !!

public
@SuppressLint("NewApi") class AsusBluetoothService 
{
	private static final String TAG = "@@@ AsusBluetoothService";
    private static final boolean DEBUG = true;

	// For Bluetooth communication
	private static final UUID SerialPortProfile = UUID.fromString("9E136BBA-E887-4872-BA8F-6822BE084666");
	/**
	 * Used only by pairingWithDefaultService, which opens a socket to this service and closes it
	 * again at once.
	 */
	private static final UUID OBEXObjectPushService = UUID.fromString("00001106-0000-1000-8000-00805F9B34FB");
	/**
	 * Preference keys written only after a handshake matches; BT_quick_connect reads the address
	 * and getDeviceName reads the name.
	 */
	private static final String KEY_DEVICE_ADDRESS = "savedAddress";
	private static final String KEY_DEVICE_NAME = "savedName";
	private static final String DIALOG_USER_INFO = "Exchange User Info";
	/**
	 * First handshake byte sent by checkServerType; which of the two is sent depends on the
	 * activity's unit check.
	 */
	private static final byte IS_ASUS_UNIT = (byte) 0xB1;
	private static final byte NOT_ASUS_UNIT = (byte) 0xB2;
	/**
	 * Message codes for ProcessHandler; worker threads post these so that toasts, dialogs and view
	 * changes run on the handler's thread.
	 */
	private static final int MSG_CONNECTED = 0x01;
	private static final int MSG_CONNECT_FAIL = 0x02;
	private static final int MSG_CONNECTING = 0x03;
	private static final int MSG_DISCONNECTED = 0x04;
	private static final int MSG_QUICK_CONNECT_FAIL = 0x05;
	private static final int MSG_PAIRING_FAIL = 0x06;
	private static final int MSG_PAIRING = 0x07;
	private static final int MSG_BT_INIT_FAIL = 0x08;
	private static final int MSG_APP_EXIT = 0x09;
	private static final int MSG_MAIN_SCREEN = 0x0A;
	private static final int MSG_NOT_SUPPORT = 0x0B;
	private static final int MSG_MISMATCH = 0x0C;
	private static final int MSG_LIMIT_ACCESS = 0x0D;
	/**
	 * Its value doubles as SERVER_SG, the result code checkServerType returns for a peer whose
	 * version matches.
	 */
	private static final int SERVER_PORT_NUMBER = 0x01;
	private static final boolean USING_BT_SETTING = true;
	
	/**
	 * Result codes of checkServerType; BT_connect maps each to a different handler message.
	 */
	private static final int SERVER_UNKNOW = 0;
	private static final int SERVER_SG = SERVER_PORT_NUMBER;
	
	private static final int SERVER_MISMATCH = 0x02;
	private static final int SERVER_LOGIN = 0x03;
	/**
	 * The peer must report exactly this version code; any other value, higher or lower, yields
	 * SERVER_MISMATCH.
	 */
	private static final int SERVER_VERSION_CODE = 9;
	
	/**
	 * Static lock, re-created by each constructor, that serializes BT_send and BT_receive; a
	 * receive blocked in read() holds it, so a send from another thread waits until that read
	 * returns.
	 */
	private static Lock m_CommLock = null;
	private static boolean bReadBack = false;
	
	/**
	 * Set and cleared only by the handler, so it turns true once MSG_CONNECTED has been handled,
	 * not when the socket connects.
	 */
	private boolean m_bConnected = false;
	/**
	 * Guard against overlapping connects: set by BT_connect and cleared when its worker ends or
	 * through setConnectingFlag; clearing it also ends the worker's wait for bonding.
	 */
	private boolean m_bConnecting = false;
	private boolean m_bRegistered = false;
	/**
	 * Six octets of the local adapter address, stored last octet first by saveLocalAddress.
	 */
	private int[] m_iAddress = new int[6];
	
	private AsusMainActivity m_AsusMainActivity = null;
	private BluetoothAdapter m_BTadapter = null;
	private BluetoothSocket m_BTsocket = null;
	private OutputStream m_OutStream = null;
	private InputStream m_InStream = null;	
	/**
	 * Devices found by discovery, in the same order their names were handed to the activity, so a
	 * list position picked there indexes this list.
	 */
	private ArrayList<BluetoothDevice> m_BTdeviceList = new ArrayList<BluetoothDevice>();
	private ProgressDialog m_Process = null;
	/**
	 * Label shown in toasts and the progress dialog: the device name, or its address when the name
	 * is null.
	 */
	private String m_ConnectedDevice = null;
	private BluetoothA2dp m_BluetoothA2dp = null;
	private BluetoothHeadset m_BluetoothHeadset = null;
	private ArrayAdapter<String> m_ArrayAdapter = null;	
	private SharedPreferences mSharedPref;
	
	/**
	 * The context must be the main activity itself; any other context fails the cast below with a
	 * ClassCastException.
	 */
	public AsusBluetoothService(Context context)
	{		
		m_AsusMainActivity = (AsusMainActivity)context;
		m_ArrayAdapter = new ArrayAdapter<String>(m_AsusMainActivity, R.layout.bt_custom_list);
		// Replaces the shared static lock, so every instance created afterwards locks the same new
		// object.
		m_CommLock = new ReentrantLock();
		
		enableBT();
		mSharedPref = m_AsusMainActivity.getSharedPreferences(
				m_AsusMainActivity.getString(R.string.preference_user_setting),
				Context.MODE_PRIVATE);
		
		if(DEBUG)
			Log.i(TAG, "+++ AsusBluetoothService() finished !");
	}
	
	/**
	 * Runs on the connect worker once the streams are open and blocks on each read. It waits one
	 * second, sends one byte, and reads a one-byte reply; a zero reply means SERVER_UNKNOW. Any
	 * other reply is followed by a two-byte version code that decides between SERVER_MISMATCH and
	 * SERVER_SG.
	 */
	private int checkServerType()
	{
		int iResult=SERVER_UNKNOW;
		byte[] byData = new byte[1];

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byData[0] = (byte)(m_AsusMainActivity.isASUSUnit()? IS_ASUS_UNIT : NOT_ASUS_UNIT);
		BT_send(byData);
		BT_receive(byData);
		
		if(byData[0] == 0)
		{
			Log.e(TAG, "*** Both sides are not ASUS devices !!");
			iResult = SERVER_UNKNOW;
		}
		else
		{
			int ServerVerCode;
			byte[] byVersion = new byte[2];
			
			// second, to check software version
			BT_receive(byVersion);
			// Little-endian: the low byte comes first. Bytes 0x09, 0x00 give 9, a match; 0x0A,
			// 0x01 give 0x010A = 266, a mismatch. The masks drop sign extension, so byte 0xFF adds
			// 255 rather than -1.
			ServerVerCode = (byVersion[0] & 0xFF) | ((byVersion[1] << 8) & 0xFF00);			
			
			Log.e(TAG, "*** Server version code = " + ServerVerCode + ", SERVER_VERSION_CODE = " + SERVER_VERSION_CODE);
			if(SERVER_VERSION_CODE != ServerVerCode)
			{
				iResult = SERVER_MISMATCH;
			}
			else
				iResult = SERVER_SG;
		}

		return iResult;
	}
	
	//--------------------------------------------------------------------------
	private void exchangeUserInfo()
	{
		// here exchanges user information
		AsusFileTransfer mFileTransfer = new AsusFileTransfer(m_AsusMainActivity);
		// Called from the handler on MSG_CONNECTED. It builds a user-info packet from the stored
		// display name.
		AsusPacket mPacket = new AsusPacket(2, m_AsusMainActivity);
		String picPath = Environment.getExternalStorageDirectory().toString() + "/" + 
						 "RemoteLink" + "/profile.png";
		File file = new File(picPath);		
		
		String userName;
		SharedPreferences sharedPref = m_AsusMainActivity.getSharedPreferences(
				 	   m_AsusMainActivity.getString(R.string.preference_user_setting),  
				 	   Context.MODE_PRIVATE);
		// Runs before the read below because it may overwrite the "Name" preference with the
		// account-derived name, which the next line then picks up.
		getGoogleAccount();
		userName = sharedPref.getString("Name", "");
		// An empty or absent name falls back to the default name string.
		if(userName.equals(""))
			userName = m_AsusMainActivity.getString(R.string.BLUETOOTH_DEFAULT_USER_NAME);
		
		Log.e(TAG, "userName: "+userName);
		// The name is encoded with the platform's default charset; both leading arguments are
		// zero.
		mPacket.setUserInfoPacket((byte) 0, (byte) 0, userName.getBytes());
	}

	//--------------------------------------------------------------------------	
	//
	//	Bluetooth functions -- start
	//	
	/*
	 *  Initial Bluetooth on phone
	 */
	public void BT_init()
	{
		// Looks up the adapter only if enableBT has not already stored it. With no adapter the
		// activity is finished. A disabled adapter is switched on in a background thread, and
		// discovery starts once it reports enabled.
		if(m_BTadapter == null)
			m_BTadapter = BluetoothAdapter.getDefaultAdapter();
		
		// If the adapter is null, then it doesn't support Bluetooth
		if (m_BTadapter == null) 
		{
		    Toast.makeText(m_AsusMainActivity, R.string.BLUETOOTH_NOT_AVAILABLE, Toast.LENGTH_LONG).show();
		    m_AsusMainActivity.finish();
		} 
		else if (!m_BTadapter.isEnabled()) 
		{
        	// Force to open Bluetooth silently !!
        	new Thread()
        	{
        		public void run()
        		{
        			// 500 polls of 10 ms each, so the thread waits at most about five seconds for
        			// the adapter to come on.
        			int iRetry=500;
        			
        			m_BTadapter.enable();
        			while((!m_BTadapter.isEnabled()) && (iRetry-- > 0))
        			{
        				try {
							sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
        			}
        			// On success discovery starts from this background thread; on failure the
        			// toast is posted to the handler instead of shown here.
        			if(m_BTadapter.isEnabled()) // enable successfully ?
        				BT_discovery();
        			else
        				ProcessHandler.sendEmptyMessage(MSG_BT_INIT_FAIL);
        		}
        	}.start();
		}
		else
		{
			BT_discovery(); // no need to enable Bluetooth and start scan directly
		}
	}
	
	/*
	 *  Call this function whenever to exit application !!
	 */
	public void BT_exit(boolean disable)
    {
    	// Closes the output stream, input stream and socket in that order, nulling each so later
    	// sends and receives only log. It then closes both profile proxies, cancels discovery, and
    	// disables the adapter only when asked.
    	Log.e(TAG, "enter BT_exit()");
    	
		try 
		{
            if (m_OutStream != null) 
            {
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
            
			if(m_BTadapter != null)
			{
				m_BTadapter.closeProfileProxy(BluetoothProfile.A2DP, m_BluetoothA2dp);
				m_BTadapter.closeProfileProxy(BluetoothProfile.HEADSET, m_BluetoothHeadset);
				m_BTadapter.cancelDiscovery();
				
				if(disable)
					m_BTadapter.disable();	
			}
			
            // An IOException from any close above skips the rest of this block, this flag reset
            // included; the receiver cleanup below still runs.
            setConnectingFlag(false);            
        } 
		catch (IOException e1) 
		{
            Log.e(TAG, "BT_exit() failed ...", e1);
        }
		
		try
		{
		    // m_bRegistered is set by BT_discovery; unregistering a receiver that is not
		    // registered throws IllegalArgumentException, which is caught and logged.
		    if(m_bRegistered)
		    {
		    	m_AsusMainActivity.unregisterReceiver(m_Receiver);
		    	m_bRegistered = false;
		    }
		}
		catch(IllegalArgumentException  e2)
		{
			Log.e(TAG, "unregisterReceiver() ...", e2);
		}
		
		Toast.makeText(m_AsusMainActivity, R.string.BLUETOOTH_DISCONNECTED, Toast.LENGTH_SHORT).show();
    }
	
    /**
     * Looks up the device class's createRfcommSocket(int) through reflection, calls it with
     * channel 1, connects, and closes the socket at once. It returns true only when connect()
     * succeeded; a failure in close() still counts as success. Every earlier failure breaks out of
     * the labelled block with ret still false.
     */
    public boolean createRfcommSocketViaReflection(final BluetoothDevice device) 
    {
        boolean ret = false;

        attempt:
        {
            final Method m;
            BluetoothSocket tmp;

            try {
                m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                break attempt;
            }

            try {
                tmp = (BluetoothSocket) m.invoke(device, 1);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                break attempt;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                break attempt;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                break attempt;
            }

            try {
                tmp.connect();
            } catch (IOException e) {
                e.printStackTrace();
                break attempt;
            }

            try {
                tmp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            ret = true;
        }

        Log.e(TAG, "createRfcommSocketViaReflection: " + (ret ? "SUCCESS" : "FAIL"));
        return ret;    
    }
    
    /**
     * Opens a socket to the service UUID, connects, and closes it again; the call blocks in
     * connect(). It returns true only if create, connect and close all succeed, so unlike the
     * reflection variant a close failure returns false.
     */
    public boolean pairingWithDefaultService(final BluetoothDevice device) 
    {
        boolean ret = false;
        BluetoothSocket tmp = null;
        
        Log.e(TAG, "enter pairingWithDefaultService()");
        try 
        {
            tmp = device.createRfcommSocketToServiceRecord(OBEXObjectPushService);
        } 
        catch (IOException e1) 
        {
            Log.e(TAG, "createRfcommSocketToServiceRecord failed");
            e1.printStackTrace();
            return ret;
        }

        // Discovery is cancelled before connect() because an active scan slows connection
        // attempts.
        m_BTadapter.cancelDiscovery();        
        // Make a connection to the BluetoothSocket
        try 
        {
            // This is a blocking call and will only return on a
            // successful connection or an exception
            Log.e(TAG, "BT_connect(): pairing with " + device.getName());    
            tmp.connect(); 
        } 
        catch (IOException e1) 
        {
            Log.e(TAG, "connect() failed");
            e1.printStackTrace();
            return ret;
        }              
        try 
        {
            tmp.close();                    
        } 
        catch (IOException e1) 
        {
            Log.e(TAG, "close() failed");
            e1.printStackTrace();
            return ret;
        }
        
        Log.e(TAG, "successful !");
        ret = true;
        return ret;
    }
    
	/*
     * Start a thread to initiate a connection to a remote device.
     * @param device The BluetoothDevice to connect
     */
    public void BT_connect(final BluetoothDevice device)
    {
    	// if BT is connecting, block this action
    	if(m_bConnecting)
    		Toast.makeText(m_AsusMainActivity, R.string.BLUETOOTH_WAIT_CONNECTING, Toast.LENGTH_SHORT).show();
    	else
    	{    	
    		// A null device posts a failure without setting the connecting flag, so a later call
    		// is not blocked.
    		if(device == null)
    			ProcessHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
    		else
    		{
    			// Set on the caller's thread before the worker starts, so a second BT_connect is
    			// rejected with a toast until the worker clears it.
    			m_bConnecting = true;
    			    			
    			// The label is replaced only when the name differs; a null name falls back to the
    			// address. Example: name null and address 00:11:22:33:44:55 makes the label the
    			// address.
    			if(m_ConnectedDevice==null || !m_ConnectedDevice.equals(device.getName()))
    				m_ConnectedDevice = (device.getName() != null) ? new String(device.getName().toCharArray()) : device.getAddress();
    			
    			// start Process Dialog when connecting
    			m_Process = ProgressDialog.show(m_AsusMainActivity, "", 
    											m_AsusMainActivity.getString(R.string.BLUETOOTH_CONNECTING_TO) + " " + m_ConnectedDevice, false);
    			
    			// iRetry = 1 allows two attempts: after a first failure the test 1 > 0 passes and
    			// leaves 0; after a second failure 0 > 0 ends the loop.
    			new Thread(){
    				int iRetry=1;
    				boolean bRet=true;
    				
    				public void run()
    				{
    					if(DEBUG)
    						Log.e(TAG, "enter BT_connect()");
    					
    					// For an unbonded device the user is shown the system Bluetooth settings
    					// to pair, while this thread waits below.
    					if(device.getBondState() == BluetoothDevice.BOND_NONE)
    					{
    						// try to pair again
    						ProcessHandler.sendEmptyMessage(MSG_PAIRING);    						
    						m_AsusMainActivity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    					}
    					
    					// to check if getBondState() == BluetoothDevice.BOND_BONDED ?
    					while(m_bConnecting && (device.getBondState()!=BluetoothDevice.BOND_BONDED))
    					{
    						// Polls every 100 ms with no time limit until the device is bonded or
    						// m_bConnecting is cleared through setConnectingFlag(false).
    						try 
    						{
								if(DEBUG)
									Log.e(TAG, "getBondState(): " + device.getBondState());
								sleep(100);
							} 
    						catch (InterruptedException e) 
    						{
								e.printStackTrace();
							} 
    					}
    					
    					// Reached either bonded or after the wait was cancelled; a cancelled wait
    					// falls through to MSG_PAIRING_FAIL.
    					if(device.getBondState() == BluetoothDevice.BOND_BONDED)
    					{
    						Log.e(TAG, "*** getBondState() = " + device.getBondState());
    						// Discovery is cancelled again here because it may have been running
    						// while the user paired.
    						m_BTadapter.cancelDiscovery();
    						
                	        // Get the BluetoothSocket for a connection with the given BluetoothDevice
                    		do
                	        {
                	            try 
                	            {
                					// Reset on every pass so that a failed first attempt does not
                					// mark a later success as failed.
                					bRet = true;
                	    			Log.e(TAG, "BT_connect(): connect to " + device.getName() + ", iRetry = " + iRetry);
                	                m_BTsocket = device.createRfcommSocketToServiceRecord(SerialPortProfile);
                	        		
                	        		// Make a connection to the BluetoothSocket
                	            	// This is a blocking call and will only return on a successful connection or an
                	        		// exception
                	            	m_BTsocket.connect();
                	            	                
        			                Log.e(TAG, "BT_connect(): BT connection established, data transfer link open.");
                	            } 
	        		        	catch (IOException e2) 
                	            {
                	                Log.e(TAG, "connect failed: " + e2.getMessage());	
                	                try 
                	                {
    									// A failed socket is closed and nulled before the retry
    									// creates a fresh one.
    									m_BTsocket.close();
    									m_BTsocket = null;
    								} 
                	                catch (IOException e21) 
                	                {
    									Log.e(TAG, "BT_connect(): Unable to close socket during connection failure.", e21);   								
    								}                	                
                	                Log.e(TAG, "BT_connect(): Unable to connect socket.", e2);                	                
                	                bRet = false;
                	            }
                				// The 500 ms pause follows every attempt, so even a first-try
                				// success adds half a second before the streams are opened.
                				try {
        							sleep(500);
        						} catch (InterruptedException e) {
        							e.printStackTrace();
        						}
	        		        } while( !bRet && (iRetry-- > 0) );
    	    				
                    		// Failure is reported here, and the shared cleanup at the end still
                    		// runs.
                    		if(!bRet)	// not connected			
	        					ProcessHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
	        				else
	        				streams:
	        				{
	        					// If stream creation fails, the streams and socket are closed and
	        					// nulled and the labelled block is left, which skips the profile
	        					// proxies and the handshake.
	        					try
		        		        {
	        						m_OutStream = m_BTsocket.getOutputStream();
	        						m_InStream = m_BTsocket.getInputStream();	        						
	        		        } 
		        		        catch (IOException e2) 
		        		        {
		        		            Log.e(TAG, "BT_connect(): Output/Input stream creation failed.", e2);
		        		            ProcessHandler.sendEmptyMessage(MSG_CONNECT_FAIL);
		        		            try
		        		            {
		        		            	m_OutStream.close();	   
		        		            	m_InStream.close();	  
		        		            	m_BTsocket.close();	            	
		        		            } 
		        		            catch (IOException e)
		        		            {
									e.printStackTrace();
		        		            }
		        		            m_OutStream = null;
		        		            m_InStream = null;
		        		            m_BTsocket = null;
		        					break streams;
		        		        }
	        					
	        					// get A2DP and headset profile proxies
	        					BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
	        			            // Proxies arrive asynchronously after getProfileProxy returns;
	        			            // they are stored so BT_exit can close them. For the headset
	        			            // profile, voice recognition on this device is stopped.
	        			            public void onServiceConnected(int profile, BluetoothProfile proxy) 
	        			            {
	        			            	if (profile == BluetoothProfile.A2DP) {
	        			            		m_BluetoothA2dp = (BluetoothA2dp) proxy;
	        			            		Log.i(TAG, "m_BluetoothA2dp.getConnectionState(): " + m_BluetoothA2dp.getConnectionState(device));
	        			            	}
	        			            	else if(profile == BluetoothProfile.HEADSET) {
	        			            		m_BluetoothHeadset = (BluetoothHeadset) proxy;
	        			            		m_BluetoothHeadset.stopVoiceRecognition(device);
	        			            		
	        			            		Log.i(TAG, "m_BluetoothHeadset.getConnectionState(): " + m_BluetoothHeadset.getConnectionState(device));
	        			            	}
	        			            }
	        			            public void onServiceDisconnected(int profile) {}	        			            
	        			        };
	        			        
	        			        // Both requests share one listener, which tells the profiles apart
	        			        // by the profile argument.
	        			        m_BTadapter.getProfileProxy(m_AsusMainActivity, profileListener, BluetoothProfile.A2DP);
	        			        m_BTadapter.getProfileProxy(m_AsusMainActivity, profileListener, BluetoothProfile.HEADSET);
	        					Log.i(TAG, "BT_connect(): local MAC = " + m_BTadapter.getAddress());
	        					Log.i(TAG, "BT_connect(): remote MAC = " + device.getAddress());
	        					Log.i(TAG, "BT_connect(): remote name = " + device.getName());
	        						        						        					
	        					// The handshake runs right after the proxy requests, without
	        					// waiting for them to bind.
	        					int serverType = checkServerType();
	        					Log.e(TAG, "serverType = " + serverType);
	        					// Nothing is saved unless the peer matches, so quick connect only
	        					// ever reuses a device that passed the handshake.
	        					if(serverType == SERVER_UNKNOW)
	        						ProcessHandler.sendEmptyMessage(MSG_NOT_SUPPORT);
	        					else if(serverType == SERVER_MISMATCH)
	        						ProcessHandler.sendEmptyMessage(MSG_MISMATCH);
	        					else // matched
	        					{							
	        						// The local address goes into m_iAddress; the remote address
	        						// and name are persisted for BT_quick_connect and
	        						// getDeviceName.
	        						saveLocalAddress(m_BTadapter.getAddress());
			        		    	savePrivateData(KEY_DEVICE_ADDRESS, device.getAddress());
			        		    	savePrivateData(KEY_DEVICE_NAME, device.getName());	        	    				        		    		   
		        					ProcessHandler.sendEmptyMessage(MSG_CONNECTED);		        					
	        					}
	        				}
    					} // if(getBondState == BOND_BONDED)
    					else
    					{
    						Log.e(TAG, "BOND_NONE !! Not paired ...");
    						ProcessHandler.sendEmptyMessage(MSG_PAIRING_FAIL);
    					}
    					    
    					// Runs after every outcome: the found-device list is emptied, the connect
    					// guard is released and the progress dialog is closed.
    					clearDeviceList();
    					
    					// cancel protection period for reconnecting in a short time
    					m_bConnecting = false;
    					m_Process.dismiss();
    				}
    			}.start();    			
    			// Clears the list on the caller's thread right after the worker starts; the worker
    			// holds its own reference to device, so the attempt is unaffected.
    			clearDeviceList();
    		}
    	}    	
    }
    
	/*
	 *  Using Bluetooth functions to start device discovery
	 */	
    public void BT_discovery()
    {
    	// Registers the receiver for found-device broadcasts on each call and marks it registered
    	// even when startDiscovery returns false.
    	Log.i(TAG, "BT_discovery(): getState() = " + m_BTadapter.getState());
    	
    	// Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        m_AsusMainActivity.registerReceiver(m_Receiver, filter); // unregistered in BT_exit()
        
        boolean bRet = m_BTadapter.startDiscovery();
        
        Log.i(TAG, "startDiscovery(): " + bRet);
        m_bRegistered = true;
    }
    
    /*
     *  Using Bluetooth functions to send data
     */
    public void BT_send(byte[] data)
    {
    	// Writes and flushes the whole array while holding the shared lock. A null stream only
    	// logs; an IOException posts MSG_DISCONNECTED, and the post is made after the lock is
    	// released.
    	boolean bDisconnected = false;
    	
    	if(m_CommLock != null)
    		m_CommLock.lock();
    		
    	if(DEBUG)
    		Log.i(TAG, "BT_send()");
    	
        try 
        {
            if (m_OutStream != null)
            {
            	m_OutStream.write(data);
            	m_OutStream.flush();
            }
            else
            	Log.e(TAG, "BT_send(): m_OutStream is null !!");
        } 
        catch (IOException e) 
        {
        	// Bluetooth connection has been lost
            Log.e(TAG, "BT_send(): Exception during write.", e);
            bDisconnected = true;
        }
                
        if(m_CommLock != null)
        	m_CommLock.unlock();  
        
        if(bDisconnected)
			ProcessHandler.sendEmptyMessage(MSG_DISCONNECTED);
    }
    
    /*
     *  Using Bluetooth functions to receive data
     */
    public int BT_receive(byte[] data, boolean empty)
    {
    	// Returns the count from a single read() call, which may be fewer than data.length, -1 at
    	// end of stream, or 0 when the stream is null or the read throws. A read error only logs
    	// and, unlike BT_send, posts no disconnect.
    	int iReadLen=0;
    	
    	if(m_CommLock != null)
    		m_CommLock.lock();
    	    	
    	if(DEBUG)
    		Log.i(TAG, "BT_receive()");
    	
        try 
        {
            if (m_InStream != null)
            {
            	iReadLen = m_InStream.read(data);
				Log.i(TAG, "iReadLen = " + iReadLen);
				// With empty set, any bytes already buffered beyond this read are discarded while
				// the lock is still held.
				if(empty)
					emptyReadBuffer();
            }
            else
            	Log.e(TAG, "BT_receive(): m_InStream is null !!");
        } 
        catch (IOException e) 
        {
            Log.e(TAG, "BT_receive(): Exception during read.", e);
        }
        
        if(m_CommLock != null)
        	m_CommLock.unlock();        
        return iReadLen;
    }
    public int BT_receive(byte[] data)
    {
    	return BT_receive(data,false);
    }
    
    /**
     * Reflects the handler's flag, not the socket state.
     */
    public boolean BT_isConnected()
    {
    	return m_bConnected;
    }
    
    public boolean BT_cancelDiscovery()
    {
    	boolean bRet=false;
    	if(m_BTadapter != null)
    		bRet = m_BTadapter.cancelDiscovery();
    	return bRet;
    }
    
    /**
     * Reconnects to the address saved after the last matched handshake; an empty value, meaning
     * never saved, posts MSG_QUICK_CONNECT_FAIL.
     */
    public void BT_quick_connect()
    {
    	String savedAddress = getPrivateData(KEY_DEVICE_ADDRESS);
    	if( !savedAddress.equals("") )
    	{
    		if(DEBUG)
    			Log.e(TAG, "BT_quick_connect(): MAC = " + savedAddress);
    		
    		int iRetry=500;
    		// Waits at most about 5 seconds, 500 polls of 10 ms, for the adapter to turn on,
    		// blocking the calling thread the whole time.
    		while( !m_BTadapter.isEnabled() && (iRetry-- > 0) )
    		{
    			try 
    			{
					Thread.sleep(10);
				} 
    			catch (InterruptedException e1) 
    			{
					e1.printStackTrace();
				}
    		}
    		// Still off after the wait: report failure rather than try a connect on a disabled
    		// adapter.
    		if( !m_BTadapter.isEnabled() )
    		{
    			ProcessHandler.sendEmptyMessage(MSG_QUICK_CONNECT_FAIL);
    			return;
    		}
    		// The saved value came from getAddress(), so it has the format getRemoteDevice
    		// expects.
    		BluetoothDevice device = m_BTadapter.getRemoteDevice(savedAddress);		
    		BT_connect(device);
    	}
    	else
    		ProcessHandler.sendEmptyMessage(MSG_QUICK_CONNECT_FAIL);
    }
    
    /**
     * Returns "" when no device has been saved.
     */
    public String getDeviceName()
    {
    	return getPrivateData(KEY_DEVICE_NAME);
    }
    
    /**
     * Checks by name whether the chosen entry is bonded. An index past the end is clamped to the
     * last entry, so with three entries item 5 checks entry 2. Two devices sharing a name both
     * count as paired. When no match is found it shows a dialog and returns false at once; the
     * dialog's OK then calls BT_connect with the entry at item.
     */
    public boolean checkIsDevicePaired(final int item)
    {
    	boolean bRet=false;
        Set<BluetoothDevice> pairedDevices = m_BTadapter.getBondedDevices();
        int iItem=item;
        if(item>=m_BTdeviceList.size())
        	iItem = m_BTdeviceList.size()-1;
        
        String name, targetDevice=m_BTdeviceList.get(iItem).getName();
        
    	if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                name = device.getName();
                if(name.equals(targetDevice)){
                    Log.e(TAG, "checkIsDevicePaired(): the target device was in paired list!");
                	bRet=true;
                	break;
                }
            }
        }
        if(!bRet)
        {
        	// create popup dialog
    		AlertDialog.Builder builder = new AlertDialog.Builder(m_AsusMainActivity);
    		builder.setTitle(R.string.BLUETOOTH_DIALOG_TITLE_UNPAIRED);
    		builder.setMessage(R.string.BLUETOOTH_DIALOG_UNPAIRED);
    		builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int which) 
    			{
    				dialog.dismiss();
    				BT_connect(m_BTdeviceList.get(item));
    			}
    		});
    		AlertDialog dialog = builder.create();
    		dialog.setCancelable(false);
    		dialog.show();
        }
        
        return bRet;
    }
	
    /**
     * Connects only when checkIsDevicePaired finds a match; otherwise that method's dialog starts
     * the connection on OK, and this returns false.
     */
    public boolean connectDevice(final int item)
    {
    	boolean bRet=false;
		
    	if(checkIsDevicePaired(item))
    	{
    		BT_connect(m_BTdeviceList.get(item));
    		bRet = true;
    	}
    	
    	return bRet;
    }
    
    /**
     * Empties only the device objects; the names already given to the activity are not touched
     * here.
     */
    public void clearDeviceList()
    {
    	m_BTdeviceList.clear();
    }
    
    /**
     * Writes to the same preference file that mSharedPref opens; commit() writes synchronously and
     * its result is ignored.
     */
    public void savePrivateData(String key, String value)
    {
		SharedPreferences sharedPref = m_AsusMainActivity.getSharedPreferences(
					   m_AsusMainActivity.getString(R.string.preference_user_setting),  
					   Context.MODE_PRIVATE);
		SharedPreferences.Editor shardeditor=sharedPref.edit();
		shardeditor.putString(key, value);
		shardeditor.commit();
    }
    
    /**
     * Returns "" for a missing key, which callers test for instead of null.
     */
    public String getPrivateData(String key)
    {
		SharedPreferences sharedPref = m_AsusMainActivity.getSharedPreferences(
				 	   m_AsusMainActivity.getString(R.string.preference_user_setting),  
				 	   Context.MODE_PRIVATE);
		
		return sharedPref.getString( key, "");
    }
    
    /**
     * Parses each hex octet and stores them reversed: "00:11:22:33:44:55" gives {0x55, 0x44, 0x33,
     * 0x22, 0x11, 0x00}.
     */
    public void saveLocalAddress(String address)
    {
    	String[] add = address.split(":");  
    	for(int i=0; i<add.length; i++)
    		m_iAddress[add.length-i-1] = Integer.valueOf( add[i], 16 );
    }
    
    /**
     * Returns the field array itself, so the caller sees later updates and its own changes reach
     * this object.
     */
    public int[] getAddress()
    {
    	return m_iAddress;
    }
    
    /**
     * Passing false also ends the bond-wait loop of a running BT_connect worker.
     */
    public void setConnectingFlag(boolean flag)
    {
    	m_bConnecting = flag;
    }
    
    public boolean getConnectingFlag()
    {
    	return m_bConnecting; 
    }
    
    /**
     * Returns true when no adapter exists or it is already on, so true does not promise a usable
     * adapter; false only when enable() refuses. enable() is asynchronous, so the adapter may
     * still be off when this returns.
     */
    public boolean enableBT()
    {
    	boolean bRet=true;
    	
    	if(m_BTadapter == null)
			m_BTadapter = BluetoothAdapter.getDefaultAdapter();
		
    	if(m_BTadapter != null)
    		if(!m_BTadapter.isEnabled())
    		{
    			Toast.makeText(m_AsusMainActivity, R.string.BLUETOOTH_ENABLE, Toast.LENGTH_SHORT).show();    			
        		bRet = m_BTadapter.enable();
    		}
    	
    	return bRet;
    }
    
    public ArrayAdapter<String> getArrayAdapter()
    {
    	return m_ArrayAdapter;
    }
    
    public void setReadBack(boolean readBack)
    {
    	bReadBack = readBack;
    }
    
    /**
     * Drains one byte at a time while available() reports data; only bytes that have already
     * arrived are dropped, later ones stay in the stream.
     */
    public void emptyReadBuffer()
    {
    	byte[] buffer = new byte[1];
		try
		{
			while( m_InStream.available() > 0 )
			{
				m_InStream.read(buffer);
			}
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
    }
	//
	//	Bluetooth functions -- end
	//
	//--------------------------------------------------------------------------
    
	//--------------------------------------------------------------------------    
    // The BroadcastReceiver that listens for discovered devices
    private final BroadcastReceiver m_Receiver = new BroadcastReceiver() 
    {
        // Ignores devices with a null name and skips any address already listed. New devices go to
        // the activity and to m_BTdeviceList in the same order, keeping list positions aligned for
        // connectDevice.
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent                	
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);                	
                
                if(device != null && device.getName() != null ) 
                {
                	Log.e(TAG, "device found: " + device.getName());
                	boolean bDuplicated=false;
                	for(int i=0; i<m_BTdeviceList.size(); i++)
			        	if(m_BTdeviceList.get(i).getAddress().equals(device.getAddress()))
			        	{
			        		bDuplicated = true;
			        		break;
			        	}
                	if(!bDuplicated)
                	{
                		m_AsusMainActivity.addDeviceToList(device.getName());
                		m_BTdeviceList.add(device);
                	}
                }
            }
        }
    };
    
    /**
     * Logs each service UUID delivered with a UUID broadcast; nothing is stored.
     */
    private final BroadcastReceiver m_ReceiverUUID = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();            
            if (BluetoothDevice.ACTION_UUID.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);                
                if(uuidExtra != null)
                {
                	Log.e(TAG, "uuidExtra.length = " + uuidExtra.length);
                	for(int i = 0; i < uuidExtra.length; i++){
                		Log.e(TAG, "UUID[" + i + "]: " + uuidExtra[i].toString());
                	}
                }
            }
        }
    };

	//--------------------------------------------------------------------------
		
	public void getGoogleAccount() {
	    // Stores the part before '@' of the first account whose type matches as the "Name"
	    // preference; a name of the form user@domain stores "user". With no matching account the
	    // preference is left as it was.
	    AccountManager am = AccountManager.get(m_AsusMainActivity);
	    Account[] accounts = am.getAccounts();
	    for (Account account: accounts) {
	        Log.w("AccountDebug", "account="+account.name + "(" + account.type + ")");
	        if (account.type.equals("com.google")) { // Check possibilities for the account.
	        	String mUserName=account.name;
	        	mUserName = mUserName.substring(0, mUserName.indexOf("@"));
	        	putStringPreference("Name", mUserName);
	            break;
	        }
	    }
	}
	
    /**
     * Uses the preference file opened in the constructor, the same one savePrivateData and
     * getPrivateData open.
     */
    private void putStringPreference(String key, String value) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(key, value);
		editor.commit();
    }	

    //--------------------------------------------------------------------------
	private Handler ProcessHandler = new Handler(){
		// Created while the constructor runs, so with no Looper argument it binds to the
		// constructing thread; the object must therefore be built on the main thread for these
		// cases to run there.
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			final int what = msg.what;
			switch(what){
			// Marks the link connected, vibrates, switches to the touchpad view and then builds
			// the user-info packet.
			case MSG_CONNECTED:
				Toast.makeText(m_AsusMainActivity, m_AsusMainActivity.getString(R.string.BLUETOOTH_CONNECT_TO)+" "+m_ConnectedDevice,
				   			   Toast.LENGTH_SHORT).show();	
	        	m_bConnected = true;	        	
	        	
	        	m_AsusMainActivity.setVibrator(100);
				// launch handheld-Touchpad
	        	m_AsusMainActivity.setTouchpadView();
	        	
	        	// confirm user information to the other here !!
	        	exchangeUserInfo();
				break;
				
			// Cancels any scan and clears both the device list and the adapter's entries, so the
			// next search starts empty.
			case MSG_CONNECT_FAIL:
				Toast.makeText(m_AsusMainActivity, 
							   m_AsusMainActivity.getString(R.string.BLUETOOTH_CONNECT_FAIL), 
							   Toast.LENGTH_LONG).show();
				BT_cancelDiscovery();
				clearDeviceList();
				m_ArrayAdapter.clear();	// clear search list entries content
				break;
				
			// Posted by BT_send after a write error; returns the activity to the main menu.
			case MSG_DISCONNECTED:
				m_bConnected = false;
				m_AsusMainActivity.setMainMenuView();
				break;
				
			case MSG_QUICK_CONNECT_FAIL:
				Toast.makeText(m_AsusMainActivity, 
						   	   R.string.BLUETOOTH_QUICK_CONNECT_FAIL, 
						   	   Toast.LENGTH_LONG).show();
				break;
				
			case MSG_PAIRING_FAIL:
				Toast.makeText(m_AsusMainActivity, 
						   	   R.string.BLUETOOTH_PAIR_FAIL, 
						   	   Toast.LENGTH_LONG).show();
				break;
				
			case MSG_PAIRING:
				Toast.makeText(m_AsusMainActivity,
    						   m_AsusMainActivity.getString(R.string.BLUETOOTH_PAIRING) + " " + m_ConnectedDevice, 
    						   Toast.LENGTH_LONG).show();
				break;
				
			case MSG_BT_INIT_FAIL:
				Toast.makeText(m_AsusMainActivity, 
						   	   R.string.BLUETOOTH_ENABLE_FAIL, 
						   	   Toast.LENGTH_SHORT).show();
				break;
				
			case MSG_APP_EXIT:
				m_AsusMainActivity.terminateAll();
				break;
				
			case MSG_MAIN_SCREEN:
				m_AsusMainActivity.setMainMenuView();
				break;
				
			case MSG_NOT_SUPPORT:
				promptDialog(R.string.BLUETOOTH_DIALOG_TITLE_NOT_SUPPORT, R.string.BLUETOOTH_DIALOG_MSG_NOT_SUPPORT);
				break;
				
			// Related processes are stopped before the mismatch dialog is shown.
			case MSG_MISMATCH:
				m_AsusMainActivity.terminateRelatedProcess(false);
				promptDialog(R.string.BLUETOOTH_DIALOG_TITLE_MISMATCH, R.string.BLUETOOTH_DIALOG_MSG_MISMATCH);
				break;
				
			case MSG_LIMIT_ACCESS:
				promptDialog(R.string.BLUETOOTH_DIALOG_TITLE_NOT_SUPPORT, R.string.BLUETOOTH_DIALOG_LIMIT_ACCESS);
				break;
			}
		}
	};
	
	/**
	 * Shows a dialog that cannot be cancelled with back or an outside touch; its only button is
	 * the negative one labelled OK, and its empty listener leaves closing to the button's default
	 * dismissal.
	 */
	public void promptDialog(int titleId, int messageId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(m_AsusMainActivity);
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
			}
		};
		
		builder.setTitle(titleId);
		builder.setMessage(messageId);
		builder.setNegativeButton(R.string.BTN_OK, OkClick);		
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

}
