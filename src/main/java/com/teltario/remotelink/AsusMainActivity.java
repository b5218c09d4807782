/*
 * Hosts the remote-control screens (main menu, touchpad, presentation, media, power control,
 * tutorial, user settings) as views it swaps in, and routes keys, back presses, menu items and
 * activity results to the view for the current mode number. It owns a Wi-Fi and a Bluetooth
 * transport pair, makes one active from a saved preference or switchConnMode, and takes their
 * reports on processHandler. Settings are strings in one shared-preference file, where an empty
 * string means unset. onCreate must run first, because it builds the views and transports that
 * later callbacks use without null checks. The class also handles runtime permissions, a
 * power-saving dim timer, rating prompts and ad gating.
 */
package com.teltario.remotelink;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class AsusMainActivity extends Activity{
	
	private static final String TAG = "@@@ AsusMainActivity";
	private static final boolean DEBUG = true;

	
	private int m_CurrentMode = 0;	// Current function mode
	/**
	 * Holds the mode that setCurrentMode replaced on its latest real change; setLastFunctionView
	 * reopens the view from this value.
	 */
	private int m_LastFunctionMode = 0;
	
	/**
	 * Active transport, pointing at either p_Wifiservice or p_BTservice; setMainScreenView and
	 * switchConnMode swap it together with m_NetworkCommService, and getConnMode derives 256 or
	 * 512 from its runtime class.
	 */
	private AsusBluetoothService m_BTservice = null;		// Current BT service
	private NetworkCommonService m_NetworkCommService = null;

	/**
	 * Both transport pairs are built once, lazily, in setMainScreenView and kept for the
	 * activity's life; terminateRelatedProcess shuts down all four whichever pair is active.
	 */
	private BluetoothCommonService p_BTCommService = null;
	private WifiCommonService p_WifiCommService = null;
	private BluetoothService p_BTservice = null;
	private WifiService 	 p_Wifiservice = null;

	private MainMenuView m_MainMenuView = null;
	private TouchpadView m_TouchpadView = null;
	private PptView m_PptView = null;
	private MediaView m_MediaView = null;
	private AsusBillingActivity m_BillingManager = null;
	private PowerControlView m_PowerControlView = null;
	private TutorialView m_TutorialView = null;
	private AsusFileTransfer m_FileTransfer = null;
	private UserSettingView m_UserSettingView = null;
	private AsusSensorProcess m_SensorProcess = null;
	private AsusWearService m_AsusWearService = null;
	private AdmobHolder m_AdmobHolder = null;

	private int m_ScreenWidth = 0;
	private int m_ScreenHeight = 0;
	
	private Vibrator m_Vibrator = null;
	
	/**
	 * Screen size relative to the FULL_HD_WIDTH by FULL_HD_HEIGHT reference; both stay 1 until a
	 * ScreenInfo is constructed, which overwrites them.
	 */
	private float m_fRatioX = 1;
	private float m_fRatioY = 1;
	
	/**
	 * Pixel heights filled by detectNavigationBar and showStatusBar; 0 means there is no bar to
	 * allow for.
	 */
	private int m_iNavigationBarHeight = 0;
	private int m_iStatusBarHeight = 0;
	public int m_iActionBarHeight = 0;
	private float m_fDensity = 1.0f;	// the logical density of the display
	private int m_iDensityDpi = 160;	// the screen density expressed as dots-per-inch (DPI)
	
	private Dialog m_dlgLogin = null;
	
	private DeviceInfo m_DeviceInfo = null;
	
	private boolean bIsFullVersion = false;
	private int m_VersionCode = 0;
	private String m_VersionName = "";

	private AlertDialog mDialogScreenDimTimeout = null;
	private Timer mScreenDimTimer = null;
	/**
	 * Power-saving delays, indexed in step with mScreenDimStringItems, which has one extra last
	 * entry for never.
	 */
	private long[] mScreenDimValueItems = {15, 30, 60};  // seconds
	private CharSequence[] mScreenDimStringItems;
	/**
	 * Index of the chosen power-saving option; the default equals the array length, 3, which
	 * selects the never entry and schedules no timer.
	 */
	private int mScreenDimTimeout = mScreenDimValueItems.length;

	/**
	 * Set by setMainScreenView to true when the jumpNewFeature preference is unset.
	 */
	private boolean bNeedUpdateServer = false;
	
	/**
	 * Reference size that ScreenInfo divides the real display size by to get m_fRatioX and
	 * m_fRatioY.
	 */
	public static final int FULL_HD_WIDTH = 480;
	public static final int FULL_HD_HEIGHT = 800;

	// File transfer mode define
	public static final int MODE_FILE_TRANSFER = 5;	
	/**
	 * Mode numbers used beside the Globals constants; onBackPressed and onActivityResult switch on
	 * them together with modes 0 to 3, 10 and 11.
	 */
	public static final int MODE_USERSETTING = 6;	

	/**
	 * Codes handled by processHandler; MSG_DISCONNECT returns to the main menu through
	 * setMainMenuView(true, true), so it counts as a disconnect.
	 */
	public static final int MSG_DISCONNECT = 13;		
	private static final int MSG_ACTIVITY_START = 0;
	private static final int MSG_ACTIVITY_STOP = 1;

	public boolean hasAdMob = false;

	private AsusService.MyBinder mBinder;
	private static final String NOTIFICATION_TAG_PPT = "#remote:ppt";
	private static final String NOTIFICATION_TAG = "#remote:";

	/**
	 * Shared-preference keys; every value goes through savePrivateData as a string, and
	 * getPrivateData returning an empty string means the key was never written.
	 */
	private static final String PREF_KEY_SHOW_ABOUT = "about_dialog";
	private static final String PREF_KEY_SHOW_TUTORIAL = "first_time_opening";
	private static final String PREF_KEY_SCREEN_DIM_TIMEOUT = "screen_dim_timeout";
	private static final String PREF_KEY_COUNTRY_CODE = "country_code";
	private static final String PREF_KEY_CHECK_PERMISSIONS = "check_permissions";
	/**
	 * True only when onCreate found no tutorial flag and showed the tutorial.
	 */
	private boolean bIsFirstTimeOpening = false;

	/**
	 * Request codes for requestPermissions; with the no-ask code, onRequestPermissionsResult sends
	 * a denial to the settings dialog instead of closing the app.
	 */
	private static final int PERMISSION_REQUEST_PERMISSIONS = 1;
	private static final int PERMISSION_REQUEST_PERMISSIONS_NO_ASK = 2;

	/*********************************************
	 *	Communicates with the main thread and other threads
	 *********************************************/
	@SuppressLint("HandlerLeak") private Handler processHandler = new Handler() {
		// Runs on the thread whose looper was current when the handler was built, the main thread
		// for an activity field, so cases here may touch views and show toasts. Codes 0, 1 and 13
		// come from this activity; 161 to 165 come from the Wi-Fi and Bluetooth common services,
		// which get this handler in setMainScreenView.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int ID = msg.what;
			switch (ID) {
			case MSG_ACTIVITY_START:
				// Posted from onStart, so the wear link reconnects each time the activity becomes
				// visible.
				if (m_AsusWearService != null)
					m_AsusWearService.startConnect();
				break;

			case MSG_ACTIVITY_STOP:
				// Posted from onStop: the exit notice goes out before stopConnect closes the link,
				// and the sensor fuse timer stops while the activity is hidden; onResume restarts
				// it.
				if ( m_AsusWearService != null && m_AsusWearService.isSupportWear())
					m_AsusWearService.sendMessage("/exit-activity", 1000);

				if (m_AsusWearService != null)
					m_AsusWearService.stopConnect();

				if (m_SensorProcess != null)
					m_SensorProcess.stopFuseTimer();
				break;	
				
			case MSG_DISCONNECT:
				setMainMenuView(true, true);
				break;

			// Message types sent from the CommonService Handler
			case 161: // state change
				// arg1 carries the service state: 3 connected, 2 connecting, 1 and 0 idle.
				// startBTServer and sendMessage(String) check the same 0 and 3; here the state is
				// only logged.
				switch (msg.arg1) {
				case 3:
					if(DEBUG) Log.d(TAG, "MESSAGE_STATE_CHANGE: STATE_CONNECTED");
					break;
				case 2:
					if(DEBUG) Log.d(TAG, "MESSAGE_STATE_CHANGE: STATE_CONNECTING");
					break;
				case 1:
				case 0:
					if(DEBUG) Log.d(TAG, "MESSAGE_STATE_CHANGE: STATE_LISTEN or STATE_NONE");
                    break;
				}
				break;

			case 163: // write
				// obj is the whole buffer that was written, decoded with the platform default
				// charset.
				byte[] writeBuf = (byte[]) msg.obj;
				// construct a string from the buffer
				String writeMessage = new String(writeBuf);
				if(DEBUG) Log.d(TAG, "writeMessage: " + writeMessage);
				break;

			case 162: // read
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessage = null;
				try {
					// arg1 is the count of valid bytes, so only that prefix of the buffer is
					// decoded; if decoding throws, readMessage stays null and is only logged.
					readMessage = new String(readBuf, 0, msg.arg1, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if(DEBUG) Log.d(TAG, "readMessage: " + readMessage);
				break;

			case 164: // device name
				msg.getData().getString("device_name");
				break;

			case 165: // toast
				// Shows the text the service placed in the message bundle under the toast key.
				Toast.makeText(AsusMainActivity.this, msg.getData().getString("toast"),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * The binder is cast to AsusService.MyBinder, so this connection only fits that service; its
	 * task starts as soon as the connection is made, and a disconnect is only logged and leaves
	 * mBinder set.
	 */
	private ServiceConnection connection = new ServiceConnection() 
	{
		public void onServiceDisconnected(ComponentName className) 
		{
			Log.e(TAG, "*** onServiceDisconnected()");
		}
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			Log.e(TAG, "*** onServiceConnected()");
			mBinder = (AsusService.MyBinder) service;
			mBinder.executeTask();
		}
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(DEBUG) Log.i(TAG, "+++ onCreate() start!");

		{
			mScreenDimStringItems= new String[]{ "15 " + this.getString(R.string.UNIT_SECONDS),
					"30 " + this.getString(R.string.UNIT_SECONDS),
					"60 " + this.getString(R.string.UNIT_SECONDS),
					this.getString(R.string.MESSAGE_NEVER) };
			// The index was saved as a decimal string by startScreenDimTimer; an empty value keeps
			// the default of never, and a saved value also sends one tracker event per launch.
			String strScreenDimTimeout = getPrivateData(PREF_KEY_SCREEN_DIM_TIMEOUT);
			if(strScreenDimTimeout.isEmpty() == false){
				mScreenDimTimeout = Integer.valueOf(strScreenDimTimeout);
				trackerSendEventData("Settings", "Power Saving", "Enable");
			}
		}
		
		// Keeps the display awake while the activity is shown; dimming is left to the app's own
		// power-saving timer.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The height read here is what detectNavigationBar compares with the real display height
		// to infer a navigation bar, so it must be set first.
		m_ScreenWidth = getResources().getDisplayMetrics().widthPixels;
		m_ScreenHeight = getResources().getDisplayMetrics().heightPixels;

		m_fDensity = getResources().getDisplayMetrics().density;
		m_iDensityDpi = getResources().getDisplayMetrics().densityDpi;
		Log.w("RemoteDbg", "onCreate: mDensity=" + m_fDensity +
				" (" + m_iDensityDpi + ")");
		Log.w("RemoteDbg", "onCreate: Resolution in pixel=(" +
				m_ScreenWidth + "," + m_ScreenHeight + ")");
		// Pixels divided by density give dp, e.g. 1080 px at density 3.0 is 360 dp.
		Log.w("RemoteDbg", "onCreate: Resolution in dp=(" +
				(m_ScreenWidth / m_fDensity) + "," +
				(m_ScreenHeight / m_fDensity) + ")");

		m_Vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		m_AsusWearService = new AsusWearService(this);
		m_DeviceInfo = new DeviceInfo();
		m_PowerControlView = new PowerControlView(this);
		m_TouchpadView = new TouchpadView(this);
		m_PptView = new PptView(this);
		m_MediaView = new MediaView(this);
		m_TutorialView = new TutorialView(this);
		m_UserSettingView = new UserSettingView(this);
		// Billing is set up only when isGoogleServiceAvailable() is true; otherwise
		// m_BillingManager stays null, getIsAdRemoved reports false, ads stay on and power saving
		// stays off.
		if (isGoogleServiceAvailable())
			m_BillingManager = new AsusBillingActivity(this);

		// The bars are configured before setMainScreenView installs the main menu, and
		// setMainScreenView needs the views built above.
		detectNavigationBar();
		showStatusBar(true);
		showActionBar(true);
		setMainScreenView();
		
        // Any package name containing full marks the full version.
        bIsFullVersion = getApplicationContext().getPackageName().contains("full");
		try {
			PackageInfo tPackageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			m_VersionCode =  tPackageInfo.versionCode;
			m_VersionName =  tPackageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if(m_AsusWearService != null)
			m_AsusWearService.startConnect();

        // First launch is detected by the tutorial key being unset: the tutorial is shown and the
        // current version recorded, so the about dialog is not also shown. On later launches the
        // about dialog appears once whenever the recorded version name differs from the installed
        // one, for example after an update.
        String bFirstTimeOpening = getPrivateData(PREF_KEY_SHOW_TUTORIAL);
        String strAbout = getPrivateData(PREF_KEY_SHOW_ABOUT);
        if(bFirstTimeOpening.isEmpty()){
            savePrivateData(PREF_KEY_SHOW_TUTORIAL, "false");
            savePrivateData(PREF_KEY_SHOW_ABOUT, m_VersionName);
            setTutorialView();
            bIsFirstTimeOpening = true;
        } else if(strAbout.equals(m_VersionName) == false) {
            savePrivateData(PREF_KEY_SHOW_ABOUT, m_VersionName);
            new AboutDialog(this).show();
        }

		// Created last; setMainMenuView and the lifecycle callbacks use it, and onDestroy calls it
		// without a null check.
		m_AdmobHolder = new AdmobHolder(this);
		if(DEBUG) {
			Log.i(TAG, "+++ onCreate() finished !"); 
			
			Log.i(TAG, isASUSUnit() ? "It's ASUS unit !" : "Not ASUS unit !"); 
			Log.i(TAG, "*** isFullVersion() = " + isFullVersion()); 
			Log.i(TAG, "m_VersionCode = " + m_VersionCode); 
			Log.i(TAG, "m_VersionName = " + m_VersionName); 
		}
	}
	
	public boolean isFirstTimeOpening() {
		return bIsFirstTimeOpening;
	}

	/**
	 * Runtime permissions exist only from API 23 (M); on older releases nothing is requested here.
	 */
	public void checkPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissions = {
					Manifest.permission.GET_ACCOUNTS,
					Manifest.permission.ACCESS_COARSE_LOCATION,
			};
			permissionCheck(permissions);
		}
	}

	/**
	 *      A displayed description to the user that an app wants to use a particular
	 *      group of permissions based on a user-related task.
	 */
	public void showPermissionDialog() {
		// Whenever the dialog is dismissed, by OK or otherwise, the app details settings page
		// opens in a new task and this activity shuts down, so the grant has to be made there
		// before relaunching.
		AlertDialog.Builder	alertDialog = new AlertDialog.Builder(this);

			alertDialog.setTitle(R.string.NOTICE_PERMISSION_NOASK_TITLE);
			alertDialog.setMessage(R.string.NOTICE_PERMISSION_NOASK_CONTENT);

		alertDialog.setPositiveButton(android.R.string.ok, null);

		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				Intent intent = new Intent(
						Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.fromParts("package", getPackageName(), null));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				terminateAll();

			}
		});
		alertDialog.show();
	}

	/**
	 * A callback to obtain the results for each permission's request. Any number
	 * of permissions can be requested together.
	 *
	 * @param requestCode The request code passed in requestPermissions was
	 *  original request code.
	 * @param permissions An list of the permissions requested, so that each
	 *      result in your grantResults corresponds to the permission in
	 * 		these strings.
	 *
	 * @param grantResults The result for each permission's grant. If a
	 *    permission is grant, the result is PERMISSION_GRANT, or
	 * 	    PERMISSION_DENIED.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i(TAG, "grantResults.length = "+grantResults.length);
		Log.i(TAG, "permissions.length = "+permissions.length);
		// An empty result means the request was interrupted, so the whole check runs again.
		if(grantResults.length <= 0){
			checkPermissions();
			return;
		}

		switch (requestCode) {
			case PERMISSION_REQUEST_PERMISSIONS: {
				// A normal request closes the app on any denied non-empty entry; entries blanked
				// by permissionCheck were already granted and are skipped.
				for (int i = 0; i < permissions.length; i++) {
					Log.i(TAG, "grantResults[" + i + "] = " + grantResults[i]);
					if(permissions[i].isEmpty() == false && grantResults[i] != PackageManager.PERMISSION_GRANTED){
						terminateAll();
					}
				}
				break;
			}
			case PERMISSION_REQUEST_PERMISSIONS_NO_ASK: {
				// For a no-ask request a denial opens the settings dialog instead of closing
				// directly.
				for (int i = 0; i < permissions.length; i++) {
					Log.i(TAG, "grantResults[" + i + "] = " + grantResults[i]);
					if (permissions[i].isEmpty() == false && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						showPermissionDialog();
					}
				}
				break;
			}
		}
	}

	/**
	 *  Determine whether you have been granted a particular permission.
	 */
	@TargetApi(23)
	void permissionCheck(String[] permissions) {
		// iNoAsk counts missing permissions for which the system will no longer show a rationale;
		// iAsk counts those it will, and every missing one when no earlier request has been
		// recorded.
		boolean bAllCheck = true;
		int iNoAsk = 0;
        int iAsk = 0;
		String[] strTmpPermissions = new String[permissions.length];
		// Non-empty once any check has found a missing grant. Before the first request the system
		// reports no rationale, just as after a permanent denial, so this flag tells the two cases
		// apart.
		String strKeyPermissions = getPrivateData(PREF_KEY_CHECK_PERMISSIONS);
		// A copy is edited so granted entries can be blanked without changing the caller's array.
		System.arraycopy(permissions, 0, strTmpPermissions, 0, permissions.length);
		Log.i(TAG, "permissions.length = "+permissions.length);
		for(int i = 0; i < strTmpPermissions.length; i++){
			if (checkSelfPermission(strTmpPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
				bAllCheck = false;
				Log.i(TAG, "shouldShowRequestPermissionRationale["+i+"] = "+shouldShowRequestPermissionRationale(permissions[i]));
				if(strKeyPermissions.isEmpty() == false) {
					if(shouldShowRequestPermissionRationale(permissions[i]) == false)
						iNoAsk++;
                    else
                        iAsk++;
				} else {
                    savePrivateData(PREF_KEY_CHECK_PERMISSIONS, "true");
                    iAsk++;
                }
			} else {
				// Granted permissions become empty strings; the request below still passes the
				// array at full length, and onRequestPermissionsResult skips empty entries.
				strTmpPermissions[i] = "";
			}
		}
		if(bAllCheck == false) {
            // The settings dialog appears at once only when every listed permission is missing
            // with no rationale. Example with two permissions, one granted and one permanently
            // denied: iNoAsk is 1, not 2, and iAsk is 0, so the request goes out with the no-ask
            // code and a denial then opens the settings dialog.
            if(iNoAsk == strTmpPermissions.length){
                showPermissionDialog();
            } else {
				requestPermissions(strTmpPermissions,
						(iAsk == 0) ? PERMISSION_REQUEST_PERMISSIONS_NO_ASK : PERMISSION_REQUEST_PERMISSIONS);
            }
		}
	}

	/**
	 * Returns false, so every ad and tracking check that combines it with getIsAdRemoved depends
	 * on the ad-removal state alone.
	 */
	public boolean isASUSUnit(){
		return false;
	}
	
	// Retrieves screen details from the display metrics
	private class ScreenInfo{
		int iDpi;	 // 160dpi, 240, 320...
		int iHeight;
		int iWidth;
		
		/**
		 * Besides filling its own fields, construction overwrites the activity's m_fRatioX and
		 * m_fRatioY: a 1080 by 1920 display gives 1080/480 = 2.25 and 1920/800 = 2.4.
		 */
		ScreenInfo(){
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE); 
			manager.getDefaultDisplay().getMetrics(dm);
			iDpi = dm.densityDpi;
			iHeight = dm.heightPixels;
			iWidth = dm.widthPixels;
			
			m_fRatioX = (float)iWidth / (float)FULL_HD_WIDTH;
			m_fRatioY = (float)iHeight / (float)FULL_HD_HEIGHT;
			if(DEBUG) Log.i(TAG, "Screen info: iWidth = "+iWidth+", iHeight = "+iHeight 
					+ ", m_fRatioX = "+m_fRatioX+", m_fRatioY = "+m_fRatioY);
		}
	}
	
	/**
	 * Snapshot of Build properties taken when onCreate builds it; getDeviceModel returns model and
	 * getBuildId returns display.
	 */
	private class DeviceInfo{
		// Android system information
		public final String model = Build.MODEL;
		public final String manufacturer = Build.MANUFACTURER;
		public final String board = Build.BOARD;
		public final String brand = Build.BRAND;
		public final String device = Build.DEVICE;
		public final String display = Build.DISPLAY;
		public final String hardware = Build.HARDWARE;
		public final String host = Build.HOST;
		public final String id = Build.ID;
		public final String product = Build.PRODUCT;
		
		DeviceInfo(){
			if(DEBUG) Log.i(TAG, "*** model: " + model + ", manufacturer: " + manufacturer 
					+ ", board: " + board + ", brand: " + brand + ", device: " + device 
					+ ", display: " + display + ", hardware: " + hardware + ", host: " + host 
					+ ", id: " + id + ", product: " + product);
		}
	}
		
	/**
	 * Infers a navigation bar by comparing the real display height with the usable height read in
	 * onCreate. Example: real 1920, usable 1794, bar dimension 126: 1920 - 1794 + 1 = 127 >= 126,
	 * so 126 is kept; with no bar the gap plus one is 1 and the height resets to 0. The +1 lets a
	 * gap one pixel smaller than the bar dimension still count.
	 */
	private void detectNavigationBar(){
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getRealSize(size);
		Log.w("RemoteDbg", "detectNavigationBar: Real display size in pixel=(" +
				size.x + "," + size.y + ")");
		
		Resources resources = getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		// When the platform defines no such dimension, the height keeps its previous value, 0 on
		// first use.
		if (resourceId > 0) {
			m_iNavigationBarHeight = resources.getDimensionPixelSize(resourceId);
			Log.w("RemoteDbg", "detectNavigationBar: navigation_bar_height=" + m_iNavigationBarHeight);
			
			if(m_iNavigationBarHeight > 0 &&
					(size.y - m_ScreenHeight + 1) >= m_iNavigationBarHeight){
				Log.w("RemoteDbg", "detectNavigationBar: This device has a navigation bar!");
			}else{
				m_iNavigationBarHeight = 0;
				Log.w("RemoteDbg", "detectNavigationBar: m_iNavigationBarHeight=0");
			}
		}
	}
	
	/**
	 * Does nothing unless detectNavigationBar found a bar; with this flag alone the system shows
	 * the bar again on the next user interaction.
	 */
	public void hideNavigationBar(){
		if(m_iNavigationBarHeight == 0){
			// Assume no navigation bar exists
		}else{
			View decorView = getWindow().getDecorView();
			
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	    	decorView.setSystemUiVisibility(uiOptions);
			
		}
	}
	
	/**
	 * bTranslucentStatus is true whenever the platform declares the translucent-status attribute.
	 * Hiding sets full screen and drops translucency. Showing clears full screen and then either
	 * records the real status-bar height, only below API 19 without the attribute, or makes the
	 * bar translucent with a height of 0, since content then extends under it.
	 */
	public void showStatusBar(boolean show){
		boolean bTranslucentStatus = true;
		int resourceId = getResources().
				getIdentifier("windowTranslucentStatus", "attr", "android");
		if(resourceId == 0)
			bTranslucentStatus = false;
		else
			bTranslucentStatus = true;
		
		if(show == false){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if(Build.VERSION.SDK_INT >= 19 || bTranslucentStatus)
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			m_iStatusBarHeight = 0;
		}else{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if(Build.VERSION.SDK_INT < 19 && !bTranslucentStatus ){
				resourceId = getResources().
						getIdentifier("status_bar_height", "dimen", "android");
				if(resourceId > 0)
					m_iStatusBarHeight = getResources().getDimensionPixelSize(resourceId);
			}else{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				m_iStatusBarHeight = 0;
			}
		}
		Log.w("RemoteDbg", "showStatusBar: m_iStatusBarHeight=" +
				m_iStatusBarHeight + ", show = " + show);
	}
	
	/**
	 * Both branches leave m_iActionBarHeight at 0; getActionBar can be null for themes without an
	 * action bar, hence the null checks.
	 */
	public void showActionBar(boolean show){
		if(show == false){
			if(getActionBar() != null)
				getActionBar().hide();
			m_iActionBarHeight = 0;
		}else{
			if(getActionBar() != null)
				getActionBar().show();
			m_iActionBarHeight = 0;
		}
		Log.w("RemoteDbg", "showActionBar: m_iActionBarHeight=" + m_iActionBarHeight);
	}

	/**
	 * Each service and view is built only when null, so repeated calls reuse them. The saved
	 * selectWifi preference picks the active pair: unset or 1 selects Wi-Fi, anything else
	 * Bluetooth. The common services get processHandler so their state and data messages arrive
	 * there.
	 */
	public void setMainScreenView(){
		if(p_BTservice == null)
			p_BTservice = new BluetoothService(this);
		if(p_Wifiservice == null)
			p_Wifiservice = new WifiService(this);
		if(p_BTCommService == null)
			p_BTCommService = new BluetoothCommonService(this, processHandler);
		if(p_WifiCommService == null)
			p_WifiCommService = new WifiCommonService(this, processHandler);

		String usedWifiLast = getPrivateData("selectWifi");
		if(usedWifiLast == "" || usedWifiLast.equalsIgnoreCase("1"))
		{
			m_BTservice = p_Wifiservice;
			m_NetworkCommService = p_WifiCommService;
		}
		else
		{
			m_BTservice = p_BTservice;
			m_NetworkCommService = p_BTCommService;
		}

		if(m_MainMenuView == null)
			m_MainMenuView = new MainMenuView(this);

		// disable the bt connection if device doesn't support Bluetooth
		if(p_BTservice.BTExists() == false)
			m_MainMenuView.disableBTConnection();

		if(m_SensorProcess == null)
			m_SensorProcess = new AsusSensorProcess(this);
			
		// An unset jumpNewFeature preference marks that the server update is needed;
		// getUpdateServerFlag exposes the result.
		if(getPrivateData("jumpNewFeature") == "")
			setUpdateServerFlag(true);
		else
			setUpdateServerFlag(false);
		
		setMyContentView(m_MainMenuView);
	}

	/**
	 * 256 selects the Wi-Fi pair and 512 the Bluetooth pair, matching getConnMode; any other value
	 * keeps the current pair but still refreshes quick connect. The checkbox is hidden when the
	 * active service has no remembered device name, and getQCIsHooked receives the mode either
	 * way.
	 */
	public void switchConnMode(int mode){
		Log.w("RemoteDbg", "switchConnMode(), mode = " + mode);
		if(mode == 256) // Wi-Fi
		{
			m_BTservice = p_Wifiservice;
			m_NetworkCommService = p_WifiCommService;
		}
		else if(mode == 512) // Bluetooth
		{
			m_BTservice = p_BTservice;
			m_NetworkCommService = p_BTCommService;
		}

		//add for quick connect
		if(m_BTservice.getDeviceName().isEmpty()==true)
		{
			((CheckBox)findViewById(R.id.checkMainMenuQC)).setVisibility(View.INVISIBLE);
			m_MainMenuView.getQCIsHooked(mode);
		}
		else
		{
			((CheckBox)findViewById(R.id.checkMainMenuQC)).setVisibility(View.VISIBLE);
			m_MainMenuView.getQCIsHooked(mode);
		}
	}

	/**
	 * Derives the mode from the active service's class: 512 for BluetoothService, 256 for anything
	 * else.
	 */
	public int getConnMode(){
		if(m_BTservice instanceof BluetoothService)
		{
			return 512;
		}
		else
		{
			return 256;
		}
		
	}
	
	/**
	 * Width is 85% of the stored screen width, e.g. 1080 px gives 918; the height follows the
	 * content.
	 */
	private void initLoginDlg(){
		m_dlgLogin = new Dialog(this);
		m_dlgLogin.setContentView(R.layout.dialog_login);
		Window dialogWindow = m_dlgLogin.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = (int)(getScreenWidth()*0.85);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.x = 0;
		lp.y = 0;
		
		Button button = (Button)m_dlgLogin.findViewById(R.id.dialogLoginButtonLogin);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AsusPacket packetPassword = new AsusPacket(6, AsusMainActivity.this);
				String strUser = ((EditText)m_dlgLogin.findViewById(R.id.dialogLoginEditTextName)).getText().toString();
				String strPsw = ((EditText)m_dlgLogin.findViewById(R.id.dialogLoginEditTextPsw)).getText().toString();
				Log.w("RemoteDbg", "menu_login: onLoginClicked, strUser=" + strUser);
				// The login button cancels the dialog first, then encodes the user name and
				// password with the active service's address and hands the bytes to a type-6
				// packet.
				m_dlgLogin.cancel();
				byte[] data = LogonPswEncoder.encode(m_BTservice.getAddress(), strUser, strPsw);
				packetPassword.setPasswordPacket(data);
			}
		});
		Button button1 = (Button)m_dlgLogin.findViewById(R.id.dialogLoginButtonCancel);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.w("RemoteDbg", "menu_login: onCancelClicked");
				m_dlgLogin.cancel();
			}
		});
	}

	/**
	 * Status bar hidden, action bar shown; updateCountryCode refreshes the stored country in the
	 * background, which ifSellingIAP later reads to decide on the remove-ads item.
	 */
	public void setTouchpadView(){
		showStatusBar(false);
		showActionBar(true);
		setCurrentMode(Globals.CTRL_MODE_TOUCHPAD);
		setMyContentView(m_TouchpadView);
		m_TouchpadView.updateCtrlPanel();
		invalidateOptionsMenu();
		updateCountryCode();
	}
	
	/**
	 * Ignored while the main menu is current, so this view is entered only from another mode.
	 */
	public void setPptView(){
		if(getCurrentMode() != Globals.CTRL_MODE_MAINMENU){
			showStatusBar(false);
			showActionBar(true);
			setCurrentMode(Globals.CTRL_MODE_PPT);
			setMyContentView(m_PptView);
			m_PptView.updateCtrlPanel();
		}
	}
	
	public void setMediaView(){
		showStatusBar(false);
		showActionBar(true);
		setCurrentMode(Globals.CTRL_MODE_MEDIA);
		setMyContentView(m_MediaView);
		m_MediaView.updateCtrlPanel();
	}
	
	public void setPowerControlView(){
		showStatusBar(false);
		showActionBar(true);
		setCurrentMode(Globals.CTRL_MODE_POWCONTROL);
		setMyContentView(m_PowerControlView);
		m_PowerControlView.updateCtrlPanel();
	}
	
	/**
	 * Shown on first launch from onCreate; setMyContentView tracks no screen name for it.
	 */
	public void setTutorialView(){
		showStatusBar(true);
		showActionBar(false);
		setCurrentMode(Globals.CTRL_MODE_TUTORIAL);
		setMyContentView(m_TutorialView);
	}
	
	/**
	 * Content is set before the mode changes here; MODE_USERSETTING then routes back presses and
	 * activity results to this view.
	 */
	public void setUserSettingView(){
		showStatusBar(true);
		showActionBar(false);
		setMyContentView(m_UserSettingView);
		setCurrentMode(MODE_USERSETTING);
	}
	
	public void setLastFunctionView(){
		// Only modes 1 to 4 and power control (mode 11) are restored.
		switch(m_LastFunctionMode){
		// Because setCurrentMode stores the replaced mode, leaving the user-setting screen can
		// reopen the control view that was open before it; a remembered main menu or other mode
		// does nothing.
		case 1:
			setTouchpadView();
			break;
		case 2:
			setPptView();
			break;
		case 3:
			setMediaView();
			break;
		case 4:
		// Mode 4 is shown with the power control view, same as 11.
		case 11:
			setPowerControlView();
			break;
		}			
	}
	
	/**
	 * Full reset that counts as a disconnect.
	 */
	public void setMainMenuView(){
		setMainMenuView(true, true);
	}
	
	/**
	 * Reset without counting as a disconnect, so neither the rating prompt nor the interstitial is
	 * considered.
	 */
	public void setMainMenuView(boolean reset){
		setMainMenuView(reset, false);
	}
	
	/**
	 * reset stops media reading and all transport threads without exiting, and clears every view's
	 * state and the device list; isDisconnected also drives the rating prompt and interstitial.
	 * The menu is installed with setContentView directly, so unlike setMyContentView no screen
	 * name is tracked here.
	 */
	public void setMainMenuView(boolean reset, boolean isDisconnected){
		if(reset){
			m_MediaView.setMediaReadThread(false);
			terminateRelatedProcess(false);
		}
		
		showStatusBar(true);
		showActionBar(true);
		setCurrentMode(Globals.CTRL_MODE_MAINMENU);
		if(reset){
			m_PptView.clearPptDir();
			m_MainMenuView.resetParameters();
			m_TouchpadView.resetParameters();
			m_PptView.resetParameters();
			m_MediaView.resetParameters();
			m_MediaView.dismissWaitDlg();
			m_PowerControlView.resetParameters();
			p_BTservice.clearDeviceList();
		}
		
		// Ask for rating the app once it has been used a few times
		if(reset && isDisconnected && isGoogleServiceAvailable()){
			// Disconnect counter: at 0 or 1 it is incremented; above 1 the prompt is raised if
			// more than 24 hours passed since modifieddate, which also resets the counter. From a
			// fresh install it saves 1, then 2, then at 2 the unset date counts as 0, so the
			// prompt shows, the counter returns to 0 and the current time is saved. Negative
			// stored counts are never incremented.
			int iUsageTimes = 0;

			String sUsageTimes = getPrivateData("usagetimes");
			String sModifiedDate = getPrivateData("modifieddate");

			if(sUsageTimes != "")
				iUsageTimes = Integer.parseInt(sUsageTimes);

			long lModifiedDate = 0;
			if(sModifiedDate != "")
				lModifiedDate = Long.parseLong(sModifiedDate);

			if(iUsageTimes > 1){
				long current = new Date().getTime();
				// 86400 * 1000 = 86,400,000 ms fits in an int before the long comparison.
				if ((current - lModifiedDate) > (86400 * 1000)) { // Been 24 hours
					m_MainMenuView.bAskRating = true;
					savePrivateData("usagetimes", String.valueOf(0)); // reset count
					savePrivateData("modifieddate", String.valueOf(current));
				}
			}else if(iUsageTimes > -1){
				savePrivateData("usagetimes", String.valueOf(iUsageTimes+1));
			}

		}

        // The interstitial is prepared only on a disconnect reset with ads still shown and no
        // rating prompt pending, so the two are never raised on the same return to the menu.
        Log.w("AdDbg", "before initAdMobInterstitial()");
		// Init AdMob interstitial ad
		if(	getIsAdRemoved() == false &&
			isASUSUnit() == false && 
			reset && isDisconnected == true &&
			m_MainMenuView.bAskRating == false)
			m_AdmobHolder.initAdMobInterstitial();
		
		// The dim countdown does not run on the main menu; onResume and onPrepareOptionsMenu also
		// skip or stop it there.
		stopScreenDimTimer();
		setContentView(m_MainMenuView);
	}
	
	public void addDeviceToList(String info){
		m_MainMenuView.addDeviceToList(info);
	}
	
	public AsusBluetoothService getBTservice(){
		return m_BTservice;
	}
	public NetworkCommonService getCommonService() {
		return m_NetworkCommService;
	}
	public MainMenuView getDrawView(){
		return m_MainMenuView;
	}
	public TouchpadView getTouchpadView(){
		return m_TouchpadView;
	}
	public PptView getPptView(){
		return m_PptView;
	}
	public MediaView getMediaView(){
		return m_MediaView;
	}
	public PowerControlView getPowerControlView(){
		return m_PowerControlView;
	}
	public TutorialView getTutorialView(){
		return m_TutorialView;
	}
	public UserSettingView getUserSettingView(){
		return m_UserSettingView;
	}
	public AsusSensorProcess getSensorProcess(){
		return m_SensorProcess;
	}
	public AsusWearService getAsusWearService(){
		return m_AsusWearService;
	}
	/**
	 * Setting the current mode again changes nothing, so m_LastFunctionMode keeps the mode from
	 * before the last real change; a real change also rebuilds the action-bar menu.
	 */
	public void setCurrentMode(int currentMode){
		if(currentMode != m_CurrentMode){
			m_LastFunctionMode = m_CurrentMode;
			m_CurrentMode = currentMode;
			updateActionBarMenu();
		}
	}
	public int getCurrentMode(){
		return m_CurrentMode;
	}
	public int getLastMode(){
		return m_LastFunctionMode;
	}
	public int getScreenWidth(){
		return m_ScreenWidth;
	}
	public int getScreenHeight(){
		return m_ScreenHeight;
	}
	public float getRatioX() {
		return m_fRatioX;
	}
	public float getRatioY() {
		return m_fRatioY;
	}
	public int getNavigationBarHeight() {
		return m_iNavigationBarHeight;
	}
	public int getStatusBarHeight() {
		return m_iStatusBarHeight;
	}
	public int getActionBarHeight() {
		return m_iActionBarHeight;
	}	
	public float getDensity(){
		return m_fDensity;
	}
	
	// Close related threads
	public void terminateRelatedProcess(boolean bExit){

		// Both pairs are shut down, not only the active one; bExit is passed through: false from
		// setMainMenuView, true from terminateAll and onDestroy.
		if(p_Wifiservice != null)
			p_Wifiservice.BT_exit(bExit);

		if(p_BTservice != null)
			p_BTservice.BT_exit(bExit);

		if(p_WifiCommService != null)
			p_WifiCommService.BT_exit(bExit);

		if(p_BTCommService != null)
			p_BTCommService.BT_exit(bExit);

	}

	
	/**
	 * Stops the wear link, shuts all transports with exit set, then finishes; onDestroy later
	 * repeats the shutdown and ends the process.
	 */
	public void terminateAll(){
		if(DEBUG) Log.i(TAG, "terminateAll()");
		
		if(m_AsusWearService != null)
			m_AsusWearService.stopConnect();

		terminateRelatedProcess(true);
		finish();
	}
	
	public void	setVibrator(int iMilliseconds){
		m_Vibrator.vibrate(iMilliseconds);
	}

	/**
	 * Returns null when the file cannot be opened, after printing the stack trace, so callers must
	 * check before writing. iMode goes to openFileOutput unchanged, e.g. Context.MODE_PRIVATE or
	 * MODE_APPEND.
	 */
	public FileOutputStream createPrivateWriteFile(String strFileName, int iMode){
		FileOutputStream fos = null;
		try {
			fos = openFileOutput(strFileName, iMode);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if(DEBUG) Log.i(TAG, "createPrivateWriteFile() failed !"); 
		}
		return fos;
	}
	
	/**
	 * Returns null when the file cannot be opened from the app's private storage.
	 */
	public FileInputStream createPrivateReadFile(String strFileName){
		FileInputStream fis = null;
		try {
			fis = openFileInput(strFileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if(DEBUG) Log.i(TAG, "createPrivateReadFile() failed !"); 
		}
		return fis;
	}
	
	/**
	 * Returns false if close throws an IOException; the stream passed in must not be null.
	 */
	public boolean closePrivateFile(FileOutputStream fos){
		boolean bRet = false;
		try {
			fos.close();
			bRet = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	public boolean closePrivateFile(FileInputStream fis){
		boolean bRet = false;
		try {
			fis.close();
			bRet = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bRet;
	}
		
	/**
	 * Writes cnt bytes starting at startPos; returns true only when the write finished without an
	 * IOException.
	 */
	public boolean writePrivateData(FileOutputStream fos, byte[] data, int startPos, int cnt){
		boolean bRet = false;
		try {
			fos.write(data, startPos, cnt);
			bRet = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Returns the byte count of a single read call, -1 at end of stream and also -1 on
	 * IOException, so callers cannot tell those two apart.
	 */
	public int readPrivateData(FileInputStream fis, byte[] data){
		int iRead = -1;
		try {
			iRead = fis.read(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return iRead;
	}
	
	public void updateActionBarMenu(){
		invalidateOptionsMenu();
	}
	
	/**
	 * Keys go first to the view for the current control mode (1, 2, 3 or 11). Only when that view
	 * declines does the default dispatch run, and its result is discarded, so true comes back only
	 * for keys a view consumed; in other modes ret stays false.
	 */
	@Override 
    public boolean dispatchKeyEvent(KeyEvent event){
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		boolean ret = false;
		Log.e(TAG, "*** dispatchKeyEvent(), keyCode = " + keyCode + ", action = " + action);  
		switch(getCurrentMode())
		{
		case 1:
			ret = m_TouchpadView.processKeyEvent(event);
	        break;
		case 2:
			ret = m_PptView.processKeyEvent(event);
	        break;
		case 3:
			ret = m_MediaView.processKeyEvent(event);
	        break;
		case 11:
			ret = m_PowerControlView.processKeyEvent(event);
	        break;
		}		
		if(ret == false)
			super.dispatchKeyEvent(event);
		return ret;
	} 
     
    /**
     * super is never called, so the default finish does not happen; each mode's view decides, and
     * on the main menu (mode 0) the whole app shuts down through terminateAll.
     */
    @Override   
    public void onBackPressed() {  
    	Log.e(TAG, "*** onBackPressed()");  
    	switch(getCurrentMode())
		{
		case 1:
			m_TouchpadView.onBackPressed();
	        break;
		case 2:
			m_PptView.onBackPressed();
			break;
		case 3:
			m_MediaView.onBackPressed();
			break;
		case 11:
			m_PowerControlView.onBackPressed();
			break;
		case 0:
			terminateAll();
	        break;
		case MODE_FILE_TRANSFER:
			m_FileTransfer.onBackPressed();
	        break;
		case MODE_USERSETTING:
			m_UserSettingView.onBackPressed();
	        break;
		case 10:
			m_TutorialView.onBackPressed();
			break;
		default:
			break;
		}
    }  


	/**
	 * Posted rather than handled inline, so wear reconnection runs on a later turn of the main
	 * loop, after onStart returns.
	 */
	@Override
	public void onStart() {
        Log.e(TAG, "*** onStart()");
		super.onStart();
		processHandler.sendEmptyMessage(MSG_ACTIVITY_START);
	}

	/**
	 * Refreshes purchases, clears a connecting flag left from before the pause, restarts the
	 * sensor fuse timer stopped in onStop, and starts the dim countdown everywhere but the main
	 * menu. m_BTservice was set by setMainScreenView in onCreate.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "*** onResume()");
		if(m_BillingManager != null)
			m_BillingManager.queryItems();
		
		if(m_BTservice.getConnectingFlag())
			m_BTservice.setConnectingFlag(false);	

		if(m_SensorProcess != null)
			m_SensorProcess.startFuseTimer();
		
		// Start power saving timer
		if(getCurrentMode() != Globals.CTRL_MODE_MAINMENU)
			startScreenDimTimer(mScreenDimTimeout);
		
		if(m_AdmobHolder != null)
			m_AdmobHolder.onResume();
	}
	
	/**
	 * The dim timer stops before the pause so it cannot open the opacity screen while the app is
	 * in the background; onResume starts it again.
	 */
	@Override
	public void onPause() {
        Log.e(TAG, "*** onPause()");
		stopScreenDimTimer();
		if(m_AdmobHolder != null)
			m_AdmobHolder.onPause();
		super.onPause();
	}

	/**
	 * Sent before super, so the wear exit notice and the timer stop are queued as the activity
	 * stops.
	 */
	@Override
	public void onStop() {
        Log.e(TAG, "*** onStop()");
		processHandler.sendEmptyMessage(MSG_ACTIVITY_STOP);
		super.onStop();
	}

	/**
	 * Stops the worker threads, all transports, the active common service, the wear link and the
	 * ads, then ends the whole process with System.exit(0).
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
        Log.e(TAG, "*** onDestroy()");

		// Stop all the sub-threads
		if(m_PptView != null){
			m_PptView.dismissWaitDlg();
			m_PptView.stopWorkThread();
		}
		
		if(m_SensorProcess != null){
			m_SensorProcess.stopFuseTimer();
			m_SensorProcess.stopWorkThread();
		}
							
		terminateRelatedProcess(true);
		if(m_NetworkCommService != null)
			m_NetworkCommService.stop();
		if(m_AsusWearService != null)
			m_AsusWearService.stopConnect();

		m_AdmobHolder.onDestroy();

		System.exit(0);
	}
	
	/**
	 * The billing helper gets first claim on every result; only results it does not handle reach
	 * the view for the current mode.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Pass on the activity result to the helper for handling
		if (m_BillingManager != null && m_BillingManager.getIabHelper() != null &&
		    m_BillingManager.handleActivityResult(requestCode, resultCode, data)){
			// Handled by the billing helper
		}else{         
			super.onActivityResult(requestCode, resultCode, data);
			switch(getCurrentMode())
			{
	        case 1:
	        	m_TouchpadView.onRequestReceived(requestCode, resultCode, data);
	            break;          
			case 2:
				m_PptView.onRequestReceived(requestCode, resultCode, data);
				break;
			case 3:
				m_MediaView.onRequestReceived(requestCode, resultCode, data);
				break;
			case 11:
				m_PowerControlView.onRequestReceived(requestCode, resultCode, data);
	            break;
			case MODE_USERSETTING:
				m_UserSettingView.onRequestReceived(requestCode, resultCode, data);
				break;
			}
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(DEBUG) Log.i(TAG, "*** onCreateOptionsMenu()");
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Sets the icon and forces the item into the action bar rather than the overflow.
	 */
	public void addActionButton(MenuItem item, int resId){
		item.setIcon(resId);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	/**
	 * Runs each time the menu is invalidated, e.g. after setCurrentMode. The dim countdown
	 * restarts here and then stops again for the main menu, so it keeps running only in control
	 * modes. The current view rebuilds the menu from scratch after the action bar's title and home
	 * options are cleared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(DEBUG) Log.i(TAG, "*** onPrepareOptionsMenu(): mode = " + getCurrentMode());
		
		resetScreenDimTimer();
		
		menu.clear();	
		getActionBar().setDisplayOptions(0);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		switch(getCurrentMode()){
		case 1:
	        m_TouchpadView.drawMenuItem(menu);
			break;
		case 2:
			m_PptView.drawMenuItem(menu);
			break;
		case 3:
			m_MediaView.drawMenuItem(menu);
			break;
		case 11:
			m_PowerControlView.drawMenuItem(menu);
			break;		
		case 0:
			m_MainMenuView.drawMenuItem(menu);
			stopScreenDimTimer();
			break;
		}
				
		return super.onPrepareOptionsMenu(menu);
	}

	
	/**
	 * Uses reflection on the platform's internal MenuBuilder to show icons in the overflow menu.
	 * The class is matched by simple name; a missing method is only logged, and any other
	 * reflection failure is rethrown as a RuntimeException.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {   
		if(featureId == Window.FEATURE_ACTION_BAR && menu != null){   
			if(menu.getClass().getSimpleName().equals("MenuBuilder")){   
				try{   
					Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);   
					m.setAccessible(true);   
					m.invoke(menu, true);   
				}catch(NoSuchMethodException e){   
					Log.e(TAG, "onMenuOpened", e);   
				}catch(Exception e){   
					throw new RuntimeException(e);   
				}   
			}   
		}   
		return super.onMenuOpened(featureId, menu);   
	} 
	

	/**
	 * Wraps the pair into a Message, with what set to iItemID and arg1 to iMode, and hands it to
	 * the current control view. On the main menu only iMode reaches processMenuItem, and other
	 * modes drop the call. onOptionsItemSelected passes the fixed code 0xFFFF00 first and the menu
	 * item id second.
	 */
	public void sendMessage(int iItemID, int iMode) {
		Message msg  = new Message();
		msg.what = iItemID;
		msg.arg1 = iMode; 
		if(m_CurrentMode == 1)
		{
			m_TouchpadView.sendMessage(msg);
			
		}
		else if(m_CurrentMode == 2)
		{
			m_PptView.sendMessage(msg);
		}
		else if(m_CurrentMode == 3)
		{
			m_MediaView.sendMessage(msg);
		}
		else if(m_CurrentMode == 11)
		{
			m_PowerControlView.sendMessage(msg);
		}
		else if(m_CurrentMode == 0)
		{
			m_MainMenuView.processMenuItem(iMode);
		}
	}
	
	/**
	 * Every selection restarts the dim countdown. The ids match those added by drawCommonMenuItem;
	 * unknown ids go to the current view through sendMessage, and super still decides the returned
	 * value.
	 */
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		int iItemID = item.getItemId();
		if(DEBUG) Log.i(TAG, "*** onOptionsItemSelected(): " + iItemID);

		resetScreenDimTimer();

		switch( iItemID ){
		// Disconnect always goes through the touchpad view's exit dialog, whatever the current
		// mode.
		case 1: // Disconnect
			trackerSendEventData("Menu", "Disconnect", "Click");
			m_TouchpadView.exitDialog();
			break;
		case 13: // Rate
			trackerSendEventData("Menu", "Rate it now", "Click");
			try {
				// When no activity can open the store page, only a warning is logged.
				startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id="+ getPackageName())));
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, "No activity to open the store page", e);
			}
			break;
		case 14: // Remove ads
		{
			trackerSendEventData("Menu", "Remove ads", "Click");
			if(m_BillingManager != null)
				m_BillingManager.onRemoveAdButtonClicked();
			break;
		}
		case 15: // Power saving
		{
			trackerSendEventData("Menu", "Power saving mode", "Click");
			promptPowerSavingDialog();
			break;
		}	
		case 16: // Share
		{
			trackerSendEventData("Menu", "Share", "Click");
			Intent intent=new Intent("android.intent.action.SEND");
			intent.setType("text/plain"); //set format
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
					R.string.app_name));
			intent.putExtra(Intent.EXTRA_TEXT,
					getResources().getString(R.string.TUTORIAL_CONTENT1)
							+ "\n\nhttps://play.google.com/store/apps/details?id="
							+ getPackageName());
			startActivity(Intent.createChooser(intent, getTitle())); 
			break;
		}
		case 18: // Zoom bar
			// The icon is set from the zoom bar's visibility at the time of the tap, then the item
			// is forwarded to the current view; with no zoom view on screen nothing happens.
			View v = findViewById(R.id.imageViewZoom);
			if(v != null){
				if(v.getVisibility() == View.VISIBLE){
					item.setIcon(R.drawable.ic_action_show_zoombar);
				}else{
					item.setIcon(R.drawable.ic_action_hide_zoombar);
				}
				sendMessage(0xFFFF00, iItemID);
			}
			break;
		case 25: // Recommendations
			trackerSendEventData("Menu", "Recommendations", "Click");
			startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")));
			break;
		default:
			sendMessage(0xFFFF00, iItemID);
			break;
		}
		
		return super.onOptionsItemSelected(item); 
	}

	public boolean isGyroAvailable(){
		return m_SensorProcess.isGyroAvailable();
	}
	
	public String getDeviceModel(){
		return m_DeviceInfo.model;
	}

	public String getBuildId(){
		return m_DeviceInfo.display;
	}
	
	public boolean isFullVersion(){
		return bIsFullVersion;
	}
	public int getVersionNumber(){
		return m_VersionCode;
	}
	public String getVersionName(){
		return m_VersionName;
	}
	
	public void trackerSendScreenName(String name){
		// If it's not asus unit nor ad removed, append ":WithAd" to the name.
		if(getIsAdRemoved() == false && isASUSUnit() == false){
			name += ":WithAd";
		}
		((MyApplication)getApplication()).trackerSendScreenName(name);
	}
	
	public void trackerSendEventData(String category, String action, String label){
		((MyApplication)getApplication()).trackerSendEventData(category, action, label);
	}
	
	/**
	 * commit writes synchronously on the calling thread; updateCountryCode reaches here from a
	 * worker thread.
	 */
	public void savePrivateData(String key, String info){
		SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_user_setting), Context.MODE_PRIVATE);
		SharedPreferences.Editor shardeditor = sharedPref.edit(); 
		shardeditor.putString(key, info);
		shardeditor.commit();
	}
	
	/**
	 * Returns the empty string for any key never written, which is how callers detect unset
	 * preferences.
	 */
	public String getPrivateData(String key){
		SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_user_setting), Context.MODE_PRIVATE);
		return sharedPref.getString(key, "");
	}

	// Open authorizing dialog unless the user has already allowed it
	public void checkUserAuthorized(){
		// The dialog appears unless true was stored. Allowing with the box unchecked stores false,
		// so it appears again next time; denying stores the box state and exits the process. It
		// cannot be cancelled, so a choice is required.
		String isAuthorized = getPrivateData("isAuthorized");
		if(isAuthorized == "" || Boolean.parseBoolean(isAuthorized) == false){
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.DLG_AUTHORIZING_CONTENT).setTitle(R.string.DLG_AUTHORIZING_TITLE);

			final CheckBox cb = new CheckBox(this);
			cb.setText(R.string.DLG_BTN_REMEMBER); 
			builder.setView(cb);

			builder.setPositiveButton(R.string.DLG_BTN_ALLOW, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	savePrivateData("isAuthorized", String.valueOf(cb.isChecked()));
			   }
			});
			builder.setNegativeButton(R.string.DLG_BTN_DENY, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	savePrivateData("isAuthorized", String.valueOf(cb.isChecked()));
					finish();
					System.exit(0);
			    }
			});

			AlertDialog dialog = builder.create();
			dialog.setCancelable(false);
			dialog.show();
		}
	}
	
	public void setUpdateServerFlag(boolean flag){
		bNeedUpdateServer = flag;
	}
	
	public boolean getUpdateServerFlag(){
		return bNeedUpdateServer;
	}

	/**
	 * Clears the four control views, then reapplies the current mode to the touchpad through
	 * switchCtrlMode.
	 */
	public void resetAllPages(){
		m_TouchpadView.resetParameters();
		m_PptView.resetParameters();
		m_MediaView.resetParameters();
		m_PowerControlView.resetParameters();
		m_TouchpadView.switchCtrlMode(m_CurrentMode,true);
	}

	/**
	 * Without a billing manager, ads count as not removed.
	 */
	public boolean getIsAdRemoved(){
		return (m_BillingManager != null) ? m_BillingManager.getIsAdRemoved() : false;
	}

	/**
	 * The first argument says whether a banner is wanted; the second is the screen width in dp,
	 * e.g. 1080 px at density 3.0 gives 360.
	 */
	public boolean loadAdMobBanner(){
		return m_AdmobHolder.loadAdMobBanner(getIsAdRemoved() == false && isASUSUnit() == false,
				(float)m_ScreenWidth / m_fDensity);
	}

	public int getAdHeight(){
		m_AdmobHolder.getAdHeight();
		return 0;
	}

	public boolean enableAdMob(boolean enable){
		Log.w("AdDbg", "enable: " + enable);
		hasAdMob = enable;
		return hasAdMob;
	}
	
	/**
	 * Restarts the countdown with the current choice; menu use and view touches call it, so
	 * activity keeps postponing the dim screen.
	 */
	public synchronized void resetScreenDimTimer(){
		startScreenDimTimer(mScreenDimTimeout);
	}

	/**
	 * Runs on the Timer's own thread once the delay passes and opens the opacity activity over
	 * this one.
	 */
	class screenDimTimeoutTask extends TimerTask {
		public void run() {
			startActivity(new Intent(AsusMainActivity.this, AsusOpacityActivity.class));
		}
	}

	/**
	 * Cancelling drops any pending task; the null marks that no countdown is running.
	 */
	public synchronized void stopScreenDimTimer(){
		if(mScreenDimTimer != null){
			Log.w(TAG, "stopScreenDimTimer()");
			mScreenDimTimer.cancel();
			mScreenDimTimer.purge();
			mScreenDimTimer = null;
		}
	}

	/**
	 * Power saving works only once ads are removed; otherwise nothing is scheduled and the choice
	 * is not saved. An index below the last label schedules one task, e.g. which = 1 gives 30 *
	 * 1000 = 30,000 ms; the last index, 3, means never and only stops the old timer. The index is
	 * then kept and saved for the next launch.
	 */
	public synchronized void startScreenDimTimer(int which){
		if(getIsAdRemoved()){
			stopScreenDimTimer();
			if(which < mScreenDimStringItems.length - 1){
				Log.w(TAG, "startScreenDimTimer()");
				mScreenDimTimer = new Timer();
				mScreenDimTimer.schedule(new screenDimTimeoutTask(),
						mScreenDimValueItems[which] * 1000);
			}
			mScreenDimTimeout = which;
			savePrivateData(PREF_KEY_SCREEN_DIM_TIMEOUT, String.valueOf(mScreenDimTimeout));
		}
	}

	/**
	 * The list preselects the current choice; picking one applies it at once and closes the dialog
	 * through mDialogScreenDimTimeout.
	 */
	public void promptPowerSavingDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.DLG_POWERSAVING_TITLE);
		builder.setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    }
		});
		builder.setSingleChoiceItems(mScreenDimStringItems, mScreenDimTimeout,
			    new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	startScreenDimTimer(item);
	    		mDialogScreenDimTimeout.dismiss();
	        }
	    });

		mDialogScreenDimTimeout = builder.create();
		mDialogScreenDimTimeout.show();
	}

	/**
	 * Any touch on a view restarts the dim countdown.
	 */
	public void onViewsTouch(int type) {
		Log.i(TAG, "onViewsTouch()");
		resetScreenDimTimer();
	}

	public boolean isGoogleServiceAvailable(){
		return ((MyApplication)getApplication()).isGoogleServiceAvailable();
	}

	/**
	 * Tracks a screen name, with the ad suffix from trackerSendScreenName, for the main menu and
	 * the four control views; the tutorial and user-setting views are shown without tracking.
	 */
	public void setMyContentView(View view){
		if(view == m_MainMenuView){  // Main menu
			trackerSendScreenName("[MainMenu mode]");
		}else if(view == m_MediaView){
			trackerSendScreenName("[Media mode]");
		}else if(view == m_PowerControlView){
			trackerSendScreenName("[PowerControl mode]");
		}else if(view == m_PptView){
			trackerSendScreenName("[PPT mode]");
		}else if(view == m_TouchpadView) {
			trackerSendScreenName("[TouchPad mode]");
		}
		
		setContentView(view);
	}
	
	/**
	 * The item ids here are the ones onOptionsItemSelected switches on. Power saving is offered
	 * only when ads are removed, matching startScreenDimTimer; rate and recommendations need
	 * isGoogleServiceAvailable(); remove ads needs ads still shown and a stored country in
	 * ifSellingIAP's list.
	 */
	public void drawCommonMenuItem(Menu menu){
		menu.add(0, 1, 0, R.string.MENU_DISCONNECT)
			.setIcon(R.drawable.ic_action_hardware_phonelink_off);
		if(getIsAdRemoved()) {
			menu.add(0, 15, 0, R.string.MENU_POWERSAVING)
					.setIcon(R.drawable.ic_action_device_battery_std);
		}
		if(isGoogleServiceAvailable()) {
			menu.add(0, 13, 0, R.string.DLG_BTN_RATE)
					.setIcon(R.drawable.ic_action_toggle_star);
			menu.add(0, 25, 0, R.string.MENU_RECOMMENDED)
					.setIcon(R.drawable.ic_action_action_shop);
		}
		menu.add(0, 16, 0, R.string.MENU_SHARE)
		.setIcon(R.drawable.ic_action_social_share);
		if(getIsAdRemoved() == false && ifSellingIAP()){
			menu.add(0, 14, 0, getResources().getString(R.string.MENU_REMOVEADS))
			.setIcon(R.drawable.ic_action_av_not_interested);
		}
	}
	
	/**
	 * True only for an active network that reports itself connected; no active network gives
	 * false.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected())
			return true;
		else 
			return false;
	}

	/**
	 * Starts the common service only from state 0, so a listening, connecting or connected service
	 * is left alone.
	 */
	public void startBTServer(){
		if (m_NetworkCommService != null && m_NetworkCommService.getState() == 0)
			// Start the Bluetooth related service
			m_NetworkCommService.start();
	}
	
	/**
	 * Shows a toast and sends nothing unless the service state is 3, the connected state logged by
	 * processHandler; empty strings are skipped, and text is encoded with the platform default
	 * charset.
	 */
	private void sendMessage(String strMsg) {
		if (m_NetworkCommService.getState() != 3) {
			Toast.makeText(this, "No device connected !!", Toast.LENGTH_SHORT).show();
			return;
		}

		// Check that there's actually something to send
		if(strMsg.length() > 0) {
			// Get the message bytes and tell the BluetoothService to write
			byte [] send = strMsg.getBytes();
			m_NetworkCommService.write(send);
		}
	}

	public void stopPptSyncThread(){
		m_PptView.stopPptSyncThread();
	}

	/**
	 * Compares the saved country code with a fixed list of lowercase two-letter codes; the match
	 * is case sensitive, and an unset code, as before updateCountryCode has stored one, gives
	 * false.
	 */
	public boolean ifSellingIAP(){
		boolean bRet = false;
		String countryCode = getPrivateData(PREF_KEY_COUNTRY_CODE);
		Log.w("RemoteDbg", "ifSellingIAP(), countryCode = " + countryCode);

		if(countryCode.equals("tw"))
			bRet = true;
		else if(countryCode.equals("id"))
			bRet = true;
		else if(countryCode.equals("my"))
			bRet = true;
		else if(countryCode.equals("vn"))
			bRet = true;
		else if(countryCode.equals("th"))
			bRet = true;
		else if(countryCode.equals("ph"))
			bRet = true;				
		else if(countryCode.equals("it"))
			bRet = true;	
		else if(countryCode.equals("fr"))
			bRet = true;
		else if(countryCode.equals("es"))
			bRet = true;
		else if(countryCode.equals("pt"))
			bRet = true;
		else if(countryCode.equals("cz"))
			bRet = true;
		else if(countryCode.equals("sk"))
			bRet = true;
		else if(countryCode.equals("pl"))
			bRet = true;
		else if(countryCode.equals("ro"))
			bRet = true;
		else if(countryCode.equals("hu"))
			bRet = true;
		else if(countryCode.equals("ru"))
			bRet = true;
		else if(countryCode.equals("hk"))
			bRet = true;
		else if(countryCode.equals("sg"))
			bRet = true;
		else if(countryCode.equals("kr"))
			bRet = true;
		else if(countryCode.equals("at"))
			bRet = true;
		else if(countryCode.equals("be"))
			bRet = true;
		else if(countryCode.equals("bg"))
			bRet = true;
		else if(countryCode.equals("hr"))
			bRet = true;
		else if(countryCode.equals("cy"))
			bRet = true;
		else if(countryCode.equals("dk"))
			bRet = true;
		else if(countryCode.equals("ee"))
			bRet = true;
		else if(countryCode.equals("fi"))
			bRet = true;
		else if(countryCode.equals("de"))
			bRet = true;
		else if(countryCode.equals("gr"))
			bRet = true;
		else if(countryCode.equals("ie"))
			bRet = true;
		else if(countryCode.equals("lv"))
			bRet = true;
		else if(countryCode.equals("lt"))
			bRet = true;
		else if(countryCode.equals("lu"))
			bRet = true;
		else if(countryCode.equals("mt"))
			bRet = true;
		else if(countryCode.equals("nl"))
			bRet = true;
		else if(countryCode.equals("si"))
			bRet = true;
		else if(countryCode.equals("se"))
			bRet = true;
		else if(countryCode.equals("gb"))
			bRet = true;
	
		return bRet;
	}
	
	/**
	 * An empty result is returned but not saved, so a stored code survives a failed lookup.
	 */
	public String getCountryISO(){
		String countryCode = ((MyApplication)getApplication()).getCountryISO();
		if(countryCode.isEmpty() == false)
			savePrivateData(PREF_KEY_COUNTRY_CODE, countryCode);

		return countryCode;
	}

	public WifiCommonService getWifiCommonService()
	{
		return p_WifiCommService;
	}

	/**
	 * Each call runs the lookup on a new thread, and only while ads are shown; ifSellingIAP gets
	 * the result through the saved preference.
	 */
	public void updateCountryCode(){
		if(getIsAdRemoved() == false && isASUSUnit() == false){
			new Thread(){
				@Override
				public void run() {
					getCountryISO();
				}
			}.start();
		}
	}
}
