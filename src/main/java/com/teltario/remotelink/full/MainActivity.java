/*
 * Runs a watch-side remote for a presentation: it sends path-only messages to every connected node
 * through the Wearable API, and shows the current page and a running presentation timer. A launch
 * takes one of two routes. With a page_info extra, the main screen is built on the first onResume.
 * Without it, the activity asks for page info, shows a progress dialog and waits up to 5 seconds
 * for "/start-activity" before offering to exit. Incoming messages arrive through a local
 * broadcast receiver that updates the page, starts or exits the screen, and on disconnect saves
 * the elapsed time so the next launch can offer to resume it.
 */
package com.teltario.remotelink.full;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.activity.WearableActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends WearableActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    /**
     * Only one prompt is shown at a time: promptDialog dismisses whatever this holds and replaces
     * it.
     */
    Dialog mDialog = null;
    private static final String TAG = "RemoteLinkMicroapp";

    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; every node lookup,
     * message send and data-item fetch goes through it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code passed to startResolutionForResult.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1000;
    /**
     * True while a connection resolution is in progress; onStart and onStop leave the client alone
     * meanwhile, and onConnected clears it.
     */
    private boolean mResolvingError = false;

    private LocalBroadcastManager mLocalBroadcastManager = null;
    private LocalBroadcastReceiver mLocalBroadcastReceiver;

    private Timer mClockTimer = null;
    /**
     * Five-second watchdog scheduled in onCreate for launches without page info; "/start-activity"
     * or the first "/disconnected" cancels and nulls it, and while it is non-null "/exit-activity"
     * is ignored.
     */
    private Timer mCheckTimer = null;
    private Chronometer mChronometer = null;
    /**
     * Set by the first "/disconnected" message and never cleared, so later ones are ignored for
     * this instance.
     */
    private boolean mDisconnected = false;
    private boolean mStartFromWear = false;
    /**
     * Launch state: LAUNCH_NONE, then LAUNCH_FROM_PHONE or LAUNCH_FROM_WEAR, then LAUNCH_DONE.
     * initMainScreen runs in onResume (or on "/start-activity" if already resumed) only while the
     * state is FROM_PHONE or FROM_WEAR, so it runs once per launch.
     */
    private int mLaunch = 0;
    public static final int LAUNCH_NONE = 0;
    public static final int LAUNCH_FROM_PHONE = 1;
    public static final int LAUNCH_FROM_WEAR = 2;
    public static final int LAUNCH_DONE = 3;
    /**
     * Holds the chronometer base in elapsedRealtime milliseconds while the timer runs; the first
     * disconnect overwrites it with the elapsed duration, e.g. base 1,000,000 and disconnect at
     * 1,300,000 leaves 300,000 (5 minutes).
     */
    private long mTimeInterval = 0;

    public static final String PREF_TIMER = "saveTimer";
    /**
     * The stored value is the elapsed presentation time in milliseconds at the last disconnect; 0
     * means there is nothing to resume, and initMainScreen resets it to 0 after offering to
     * resume.
     */
    public static final String KEY_TIMER_INTERVAL = "lastTimer";
    public static final String CHECK_TIMER = "checkTimer";
    private ProgressDialog mProgress = null;
    /**
     * Raw page message, e.g. "/page:3", from the launch intent or the first "/page:" broadcast;
     * only the text after "/page:" is displayed.
     */
    private String mPageInfo = null;

    //For check presentation.
    public static final int DIALOG_CHECK_PRESENTATION = 2;
    /**
     * Milliseconds to wait for "/start-activity" before prompting the user to exit.
     */
    public static final int TIMEOUT_CHECK_PRESENTATION = 5000;
    public static final int DIALOG_PLEASE_WAIT = 1;

    /**
     * Created in onCreate; each acquire passes a 1-second timeout, so the lock releases itself.
     */
    PowerManager.WakeLock mWakeLock = null;

    // Screen resolution, densityDpi.
    private int m_ScreenWidth = 0;
    private int m_ScreenHeight = 0;

    /**
     * The defaults match the 160 dpi baseline, where density is 1; initMainScreen overwrites them
     * from the display metrics.
     */
    private float m_fDensity = 1;
    private int m_iDensityDpi = 160;

    private AsusOnGestureListener mAsusOnGestureListener;

    private static final int PAGE_SIZE_MAX = 7;
    private static final int PAGE_SIZE_MED = 6;
    private static final int PAGE_SIZE_MIN = 5;

    /**
     * Static flag, true from onCreate through onResume and false from onPause on; the receiver
     * uses it to decide whether initMainScreen can run at once or must wait for onResume.
     */
    private static boolean isActivityRunning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");
        isActivityRunning = true;

        // Keeps the display on for the whole life of this window, while the wake lock below only
        // forces it on at launch.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        
        // Registers once per instance; the receiver stays registered until exitApp or onDestroy,
        // so messages still arrive while the activity is paused.
        if(mLocalBroadcastManager == null) {
            Log.e(TAG, "mLocalBroadcastManager getInstance()");
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
            mLocalBroadcastReceiver = new LocalBroadcastReceiver();
            IntentFilter dataintentFilter = new IntentFilter("com.example.android.wearable.datalayer.ACTION_DATA_CHANGED");
            dataintentFilter.addAction("com.example.android.wearable.datalayer.ACTION_RPC_RECEIVED");
            mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, dataintentFilter);
        }

        // Build a new GoogleApiClient for the Wearable API
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and ON_AFTER_RELEASE
        // delays dimming after the 1-second timeout ends.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
        mWakeLock.acquire(1000);

        // A launch from the phone carries the page string here; a null value marks a launch
        // started on the watch.
        mPageInfo = getIntent().getStringExtra("page_info");
        Log.i(TAG,"mPageInfo: " + mPageInfo);
        // Runs after setContentView so the title view can be found.
        resizePresentationTitle();
        if(mPageInfo == null) { // Launch MainActivity from Wear
            mStartFromWear = true;
            // Asks for the current page; the progress dialog covers the screen until a button in
            // the start or resume dialog dismisses it.
            sendMessageACK("/get-page-info");
            mProgress = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
            mProgress.setMessage(getString(R.string.app_name));
            mProgress.show();
            // If no "/start-activity" arrives within TIMEOUT_CHECK_PRESENTATION,
            // checkPresentationTask shows the check-presentation prompt; mLaunch stays LAUNCH_NONE
            // until that message arrives.
            mCheckTimer = new Timer();
            mCheckTimer.schedule(new checkPresentationTask(), TIMEOUT_CHECK_PRESENTATION);
        }
        else { //Launch MainActivity from mobile having /page:X string.
            // initMainScreen then runs in the upcoming onResume.
            mLaunch = LAUNCH_FROM_PHONE;
            Log.i(TAG, "onCreate() ...END");
        }
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart()");
        isActivityRunning = true;
        // Wakes the screen again for 1 second each time the activity becomes visible.
        mWakeLock.acquire(1000);

        super.onStart();

        // Skipped while a connection resolution is in progress.
        if (!mResolvingError) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();

        isActivityRunning = true;

        // Moving to LAUNCH_DONE before initMainScreen keeps later resumes from rebuilding the
        // screen and prompting again.
        if(mLaunch == LAUNCH_FROM_PHONE || mLaunch == LAUNCH_FROM_WEAR) {
            mLaunch = LAUNCH_DONE;
            initMainScreen();
        }

        //Just for onResume(STOP) to compute present time.
        if(mChronometer != null)
            mChronometer.start();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause()");
        isActivityRunning = false;

        //Just for onPause(STOP).
        if(mChronometer != null)
            mChronometer.stop();

        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop()");
        isActivityRunning = false;
        // Matches onStart: the client stays connected while a resolution is in progress.
        if (!mResolvingError) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.e(TAG, "onDestroy()");
        isActivityRunning = false;

        mPageInfo = null;
        // Any later read of the "page_info" extra from this intent returns null.
        getIntent().removeExtra("page_info");

        if(mLocalBroadcastManager!=null)
            mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "onConnected()");
        mResolvingError = false;

        sendMessage("/connected");
        sendMessage("/connected");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "onConnectionSuspended()");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // This callback is important for handling errors that
        // may occur while attempting to connect with Google.
        Log.i(TAG, "onConnectionFailed(): " + result.getErrorCode());
        // The flag blocks a second resolution while one is already showing.
        if (!mResolvingError) {
            if (result.hasResolution()) {
                try {
                    mResolvingError = true;
                    // The flag is set before starting, so onStart and onStop stop touching the
                    // client until onConnected clears it.
                    result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    mGoogleApiClient.connect();
                }
            } else {
                // With no resolution nothing more is tried here; the next onStart connects again.
                mResolvingError = false;
            }
        }
    }

    /**
     * Builds the main screen once per launch: it picks the start or resume prompt, reads the
     * display metrics, attaches the touch listener, and sets up the chronometer and page text. It
     * is called only from onResume or the "/start-activity" handler, after mLaunch has moved to
     * LAUNCH_DONE.
     */
    private void initMainScreen() {
        Log.i(TAG, "initMainScreen()");
        long lastTimer = getPrivateData(KEY_TIMER_INTERVAL);
        // A stored value above 0 means the last session ended in a disconnect, so resuming is
        // offered; the value is reset to 0 at once so the offer appears only once.
        if(lastTimer > 0) {
            reconnectDialog(lastTimer);
            savePrivateData(KEY_TIMER_INTERVAL, 0);
        }
        else {
            startDialog();
        }

        // check screen resolution.
        m_ScreenWidth = this.getResources().getDisplayMetrics().widthPixels;
        m_ScreenHeight = this.getResources().getDisplayMetrics().heightPixels;
        m_fDensity = this.getResources().getDisplayMetrics().density;
        m_iDensityDpi = this.getResources().getDisplayMetrics().densityDpi;
        Log.w("ninepin", "onCreate: mDensity=" + m_fDensity + " (" + m_iDensityDpi + ")");
        Log.w("ninepin", "onCreate: Resolution in pixel=(" + m_ScreenWidth + "," + m_ScreenHeight + ")");

        // Every touch on the content view goes to the gesture listener built with this activity.
        mAsusOnGestureListener = new AsusOnGestureListener(this);
        View view = findViewById(android.R.id.content);
        view.setOnTouchListener(mAsusOnGestureListener);
        view.setBackgroundColor(Color.DKGRAY);

        //Just for OnResume(STOP) to compute present time.
        mChronometer = (Chronometer) findViewById(R.id.presentTime);
        // "%s" shows the chronometer's own elapsed text unchanged; the start or resume dialog sets
        // its base later.
        mChronometer.setFormat("%s");

        // Scale the page text size by the screen density.
        TextView textView = (TextView) findViewById(R.id.presentPage);

        float sourceTextSize = textView.getTextSize();
        Log.i(TAG,"sourceTextSize = "+sourceTextSize);
        // getTextSize returns pixels while setTextSize(float) takes scaled units, so dividing by
        // density keeps the size about the same: 40 px at density 2 becomes 20, which draws as 40
        // px again at font scale 1.
        textView.setTextSize(sourceTextSize/m_fDensity);

        if(mPageInfo != null) {
            // Takes everything after "/page:", e.g. "/page:12" gives "12"; 6 is the length of that
            // marker.
            String curPage_num = mPageInfo.substring(mPageInfo.indexOf("/page:") + new String("/page:").length());
            textView.setText(curPage_num);

            //Set Gradient
            int[] mColor = new int[]{Color.parseColor("#78c3ff"), Color.parseColor("#ffffff")};
            float[] position = new float[]{0,1};
            // Vertical gradient from y=0 to y=75 px, fading from the first colour at the top to
            // white; CLAMP keeps every row below 75 px white.
            LinearGradient lin_grad = new LinearGradient(0,0,0,75,mColor,position, Shader.TileMode.CLAMP);
            
            textView.getPaint().setShader(lin_grad);
        }
    }

    /**
     * Fire-and-forget send: results are only logged, and nothing is sent when no node is
     * connected.
     */
    public void sendMessage(String con) {
        Log.i(TAG, "Generating RPC: ");
        // The message goes to each of the connected nodes.
        sendToConnectedNodes(con,
                new ResultCallback<MessageApi.SendMessageResult>() {
                    @Override
                    public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                        if (!sendMessageResult.getStatus().isSuccess()) {
                            Log.i(TAG, "Failed to connect to Google Api Client with status: "
                                    + sendMessageResult.getStatus());
                        } else {
                            Log.i(TAG, "send Message success");
                        }
                    }
                }
        );
    }

    /**
     * Same path and callback handling as sendMessage; only the log line differs.
     */
    public void sendMessageACK(String con) {
        Log.i(TAG, "sendMessageACK(): ");
        sendToConnectedNodes(con,
                new ResultCallback<MessageApi.SendMessageResult>() {
                    @Override
                    public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                        if (!sendMessageResult.getStatus().isSuccess()) {
                            Log.i(TAG, "Failed to connect to Google Api Client with status: "
                                    + sendMessageResult.getStatus());
                        } else {
                            Log.i(TAG, "send Message success");
                        }
                    }
                });
    }

    /**
     * Asynchronous in two steps: the connected-node lookup returns first, then one message per
     * node goes out with only the path and no payload, each reporting to the same callback. With
     * zero nodes the loop does nothing and the callback never runs.
     */
    private void sendToConnectedNodes(final String path, final ResultCallback<MessageApi.SendMessageResult> callback) {
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult result) {
                        for (Node node : result.getNodes()) {
                            Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), path, null)
                                    .setResultCallback(callback);
                        }
                    }
                });
    }

    /**
     * Click handlers that take the clicked view and send "/ppt-prev" or "/ppt-next" to every
     * connected node.
     */
    public void pptPrev(View view) {
        sendMessage("/ppt-prev");
    }

    public void pptNext(View view) {
        sendMessage("/ppt-next");
    }

    public CharSequence getCurrentTime() {
        // "aa hh:mm" gives the AM/PM marker, then the 12-hour time, e.g. "PM 03:07".
        CharSequence s = DateFormat.format("aa hh:mm", (new Date()).getTime());
        return s;
    }

    /**
     * Shows a fullscreen, non-cancelable alert with a centred 18 dp title. With single there is
     * one OK button; otherwise Yes and No share the listener, which tells them apart by which.
     * Does nothing once the activity is finishing.
     */
    public void promptDialog(int resId_title, int resId_msg, DialogInterface.OnClickListener ListenerOK, boolean single) {
        if (!this.isFinishing()) {
            // Any earlier prompt is dismissed first, so a new prompt always replaces the old one.
            if (mDialog != null) {
                if (mDialog.isShowing())
                    mDialog.dismiss();
                mDialog = null;
            }

            AlertDialog.Builder alert=new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
            TextView mTV = new TextView(this);
            mTV.setText(resId_title);
            mTV.setTextColor(Color.BLACK);
            mTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            mTV.setGravity(Gravity.CENTER);
            alert.setCustomTitle(mTV);
            alert.setMessage(resId_msg);

            if (single == true)
                alert.setPositiveButton(R.string.BTN_OK, ListenerOK);
            else {
                alert.setPositiveButton(R.string.BTN_YES, ListenerOK);
                alert.setNegativeButton(R.string.BTN_NO, ListenerOK);
            }
            mDialog = alert.create();
            // Back and outside taps can't close it, so the user must pick a button.
            mDialog.setCancelable(false);
            mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            
            mDialog.show();
            
            // ***set the text size of Dialog
            TextView Msg_view = (TextView)mDialog.findViewById(android.R.id.message); 
            // The message and button views are looked up only after show(), and each lookup is
            // null-checked before its text is resized to 18 dp.
            if (mDialog.isShowing() && Msg_view != null)
                Msg_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            
            TextView btn_1_view = (TextView)mDialog.findViewById(android.R.id.button1); 
            if (mDialog.isShowing() && btn_1_view != null)
                btn_1_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                
            TextView btn_2_view = (TextView)mDialog.findViewById(android.R.id.button2); 
            if (mDialog.isShowing() && btn_2_view != null)
                btn_2_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }
    }

    /**
     * Unregisters the local receiver before finishing, so no further messages reach this instance.
     */
    public void exitApp() {
        Log.i(TAG, "exitApp()");
        if(mLocalBroadcastManager!=null)
            mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
        finish();
    }

    /**
     * Created on the main thread when the activity is constructed, so messages run on the UI
     * thread; only DIALOG_CHECK_PRESENTATION is handled and other codes are ignored.
     */
    private final Handler ProcessHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case DIALOG_CHECK_PRESENTATION:
                    DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i(TAG,"which = " + which);
                            // Exits on OK, the prompt's only button.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                exitApp();
                            }
                        }
                    };
                    promptDialog(R.string.PPT_DLG_TITLE, R.string.DLG_CHECK_PRESENTATION, OkClick, true);
                    break;
            }
        }
    };

    /**
     * Timer callbacks run on the timer's own thread, so the task moves to the UI thread before
     * posting to the handler that shows the dialog.
     */
    class checkPresentationTask extends TimerTask {
        public void run() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProcessHandler.sendEmptyMessage(DIALOG_CHECK_PRESENTATION);
                }
            });
        }
    }

    /**
     * Yes stamps the current elapsedRealtime as both the chronometer base and mTimeInterval, so
     * counting starts from 00:00, and hides the progress dialog; No exits.
     */
    public void startDialog() {
    	DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i(TAG,"which = " + which);
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mTimeInterval = SystemClock.elapsedRealtime();
                    mChronometer.setBase(mTimeInterval);
                    mChronometer.start();

                    if (mProgress != null)
                        mProgress.dismiss();
                }
                else {
                    exitApp();
                }
            }
        };
        promptDialog(R.string.PPT_DLG_TITLE, R.string.PPT_START_DLG_MSG, OkClick, false);
    }

    /**
     * Any button starts the chronometer. Yes restarts it from 00:00, while No sets the base
     * interval ms earlier so counting continues, e.g. an interval of 90,000 shows 01:30 at once.
     */
    public void reconnectDialog(final long interval) {
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                long mBaseTime = SystemClock.elapsedRealtime();

                Log.i(TAG,"which = " + which);
                Log.i(TAG,"interval = " + interval);

                if (which != DialogInterface.BUTTON_POSITIVE) {
                     mBaseTime = mBaseTime - interval;
                }
                mTimeInterval = mBaseTime;
                mChronometer.setBase(mTimeInterval);
                mChronometer.start();

                if (mProgress != null)
                    mProgress.dismiss();
            }
        };
        promptDialog(R.string.RESUME_DLG_TITLE, R.string.RESUME_DLG_MSG, OkClick, false);
    }

    public void savePrivateData(String key, long value) {
        SharedPreferences sharedPref = this.getSharedPreferences(PREF_TIMER, MODE_PRIVATE);
        SharedPreferences.Editor shardeditor = sharedPref.edit();

        shardeditor.putLong(key, value);
        // commit writes synchronously and returns only after the value is saved.
        shardeditor.commit();
    }

    /**
     * Returns 0 when the key was never written.
     */
    public long getPrivateData(String key) {
        SharedPreferences sharedPref = this.getSharedPreferences(PREF_TIMER, MODE_PRIVATE);
        return sharedPref.getLong(key, 0);
    }

    public void resizePresentationTitle(){
        Locale currentLocale = getResources().getConfiguration().locale;
        Log.i(TAG,"currentLocale = " + currentLocale);
        // Locale.JAPAN is ja_JP and equals compares language and country, so Japanese with another
        // region keeps the layout size; unit 1 is TypedValue.COMPLEX_UNIT_DIP, giving 20 dp.
        if(currentLocale.equals(Locale.JAPAN)) { //Run on Japan(Japanese)
            TextView pageView= (TextView)findViewById(R.id.presentTitle);
            if(pageView != null)
                pageView.setTextSize(1, 20);
        }
    }

    /**
     * Dispatches local broadcasts on the action string; RPC broadcasts carry the message path in
     * the "event" string extra, and it is matched by substring.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatch on the broadcast action.
            Log.i(TAG, "onReceive: " + intent);
            // Fetches the changed data item by the URI in the "event" extra; the lookup is
            // asynchronous and the result is wrapped in an Event.
            if ("com.example.android.wearable.datalayer.ACTION_DATA_CHANGED".equals(intent.getAction())) {

                Uri uriData = intent.getParcelableExtra("event");
                Wearable.DataApi.getDataItem(mGoogleApiClient, uriData).setResultCallback(
                        new ResultCallback<DataApi.DataItemResult>() {
                            @Override
                            public void onResult(DataApi.DataItemResult dataItemResult) {
                                new Event("DataItem Changed", dataItemResult.getDataItem().toString());
                            }
                        }
                );

            } else if ("com.example.android.wearable.datalayer.ACTION_DATA_DELETED".equals(intent.getAction())) {

                Uri uriData = intent.getParcelableExtra("event");
                Wearable.DataApi.getDataItem(mGoogleApiClient, uriData).setResultCallback(
                        new ResultCallback<DataApi.DataItemResult>() {
                            @Override
                            public void onResult(DataApi.DataItemResult dataItemResult) {
                                new Event("DataItem Deleted", dataItemResult.getDataItem().toString());
                            }
                        }
                );
            } else if ("com.example.android.wearable.datalayer.ACTION_RPC_RECEIVED".equals(intent.getAction())) {

                String eventMessage = intent.getStringExtra("event");
                Log.i(TAG, "eventMessage: " + eventMessage);

                // eventMessage must be non-null, since each branch calls contains on it.
                // "/disconnected" does not match the "/connected" test, because its slash is not
                // followed by "connected".
                if (eventMessage.contains("/start-activity")) { //For LAUNCH_FROM_WEAR.
                    // Only the first start in a launch counts: if the activity is resumed the
                    // screen is built now, otherwise onResume builds it because mLaunch is
                    // LAUNCH_FROM_WEAR.
                    if (mLaunch == LAUNCH_NONE) {
                        mLaunch = LAUNCH_FROM_WEAR;
                        if (isActivityRunning) {
                            mLaunch = LAUNCH_DONE;
                            initMainScreen();
                        }
                    }

                    // The watchdog is cancelled even on repeated starts, so once a start has
                    // arrived the check-presentation prompt can no longer fire.
                    if(mCheckTimer != null) {
                        mCheckTimer.cancel();
                        mCheckTimer.purge();
                        mCheckTimer = null;
                    }
                } else if(eventMessage.contains("/exit-activity")) {
                    // Exit requests are ignored while the 5-second check timer is pending.
                    if(mCheckTimer == null){
                        exitApp();
                    }

                } else if (eventMessage.contains("/page:")) {

                    // Keeps the first page message so initMainScreen can show it with the
                    // gradient; later pages only update the text.
                    if(mPageInfo == null)
                        mPageInfo = eventMessage;

                    TextView textView = (TextView) findViewById(R.id.presentPage);
                    // Same extraction as in initMainScreen: "xyz/page:4" shows "4".
                    String curPage_num = eventMessage.substring(eventMessage.indexOf("/page:") + new String("/page:").length());
                    textView.setText(curPage_num);
                } else if (eventMessage.contains("/connected")) {
                    // Nothing to do on "/connected".
                } else if (eventMessage.contains("/disconnected")) {
                    // Handled once per instance: cancels the watchdog, prompts the user to exit
                    // and stores how long the presentation ran.
                    if (MainActivity.this.mDisconnected == false) {
                        if(mCheckTimer != null) {
                            mCheckTimer.cancel();
                            mCheckTimer.purge();
                            mCheckTimer = null;
                        }

                        MainActivity.this.mDisconnected = true;

                        // BT disconnected .....
                        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i(TAG,"which = " + which);
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    exitApp();
                                }
                            }
                        };
                        promptDialog(R.string.BT_DLG_TITLE, R.string.BT_FAIL_DLG_MSG, OkClick, true);

                        // Turns the stored base into a duration, which initMainScreen reads on the
                        // next launch to offer resuming.
                        mTimeInterval = SystemClock.elapsedRealtime() - mTimeInterval;
                        Log.i(TAG,"mChronometer, mTimeInterval = "+ mTimeInterval +", SystemClock.elapsedRealtime() = "+ SystemClock.elapsedRealtime());
                        savePrivateData(KEY_TIMER_INTERVAL, mTimeInterval);
                    }
                }
            }
        }
    }

    private static class DataItemAdapter extends ArrayAdapter<Event> {

        private final Context mContext;

        public DataItemAdapter(Context context, int unusedResource) {
            super(context, unusedResource);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.two_line_list_item, null);
                convertView.setTag(holder);
                holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
                holder.text2 = (TextView) convertView.findViewById(android.R.id.text2);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Event event = getItem(position);
            holder.text1.setText(event.title);
            holder.text2.setText(event.text);
            return convertView;
        }

        private class ViewHolder {
            TextView text1;
            TextView text2;
        }
    }

    private class Event {
        String title;
        String text;

        public Event(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }
}
