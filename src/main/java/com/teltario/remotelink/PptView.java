/*
 * Drives the slide-presentation screen of the remote control: it mirrors slide images and speech
 * notes fetched from the host, sends page switches, spotlight and highlight-drawing packets, and
 * forwards the current page to a connected wearable. Work that reaches the host goes through
 * AsusPacket objects built in onAttachedToWindow, and every control action first takes
 * m_ControlLock so that only one control exchange is in flight. Replies and sync progress come
 * back as messages: UiHandler applies them on the UI thread, hPageSwitcher applies page reports,
 * and BackgroundHandler runs reconnects and resyncs off the UI thread. mPptMode (0 no slides, 1
 * browsing, 2 painting) decides which views switchPptMode shows and which menu drawMenuItem
 * builds.
 */
package com.teltario.remotelink;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.wearable.MessageEvent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Screen controller for the presentation mode; it is also the callback target for control buttons
 * (onCtrlCallbackEvent), wearable messages (onMessageReceived), swipe gestures (onGestureProcess)
 * and key events (processKeyEvent).
 */
@SuppressLint("NewApi")
public class PptView extends GeneralView implements CallbackEvent, OnAsusWearServiceListener, OnAsusGestureListener,
		OnKeyboardViewListener {
	/**
	 * Used as the what of hPageSwitcher messages; that handler reads only arg1 and arg2, so the
	 * value itself is never checked.
	 */
	private static final int PPTSWITCHPAGE = 1;
	/**
	 * Upper bound on reconnect attempts; with the 1000 ms spacing used by the reconnect path, the
	 * screen gives up after about ten seconds without a connection.
	 */
	private static final int RECONNECT_COUNT = 10;
	/**
	 * Message codes handled by BackgroundHandler.handleMessage; they only need to be distinct from
	 * each other.
	 */
	private static final int WORKTHREAD_EXIT = 1;
	private static final int WORKTHREAD_PREPARE_SLIDE = 2;
	private static final int WORKTHREAD_I_AM_READY = 3;
	private static final int WORKTHREAD_RECONNECT_SECOND_SOCKET = 4;
	private static final int WORKTHREAD_RESYNC = 5;
	/**
	 * Passed as the extra argument of the page-info requests in getSlideInfo, so the host can tell
	 * whether the request came from the phone menu or from the watch.
	 */
	private static int LAUNCH_FROM_PHONE = 0;
	private static int LAUNCH_FROM_WEAR = 1;

	// States and Mode
	private HashMap<Integer, ImageObject> mImgHash = new HashMap<Integer, ImageObject>();
	/**
	 * Kept so the anonymous gallery listener can pass this view as the packet callback, because
	 * inside the listener this would mean the listener.
	 */
	private PptView mThis = this;
	private boolean mInit = false;
	private ProgressDialog mPleaseWaitDlg = null;
	/**
	 * Matches DialogInterface.BUTTON_NEGATIVE, which is the which value delivered to the OK button
	 * of syncPptDialog since it is registered as the negative button.
	 */
	private static int negativeButton = -2;
	private AsusMainActivity mContext;
	private int mPreservedBeforeInnerLayoutHeight = 0;
	private AsusBluetoothService m_BTservice = null;
	private AsusPacket m_PacketControl = null;
	/**
	 * Volatile because the receiver threads started by pptSwitchPage and getSlideInfo clear it
	 * while another thread reads it; while true, pptSwitchPage refuses to start a second page
	 * switch.
	 */
	private volatile boolean m_bWaiting = false;
	// Set by the small prev/next buttons in painting mode: the note is synced once the host
	// reports the new page.
	private boolean mSyncNoteOnPageSwitch = false;
	/**
	 * Timestamp of the last accepted launch, fullscreen or refresh menu click; the three items
	 * share it, so a click on one also debounces the others.
	 */
	private boolean m_bIsMenuShowing = false;
	private boolean m_IsFullscreen = false;
	private long mb_preventMultiClick = 0;
	private AsusGestureListener mAsusGestureListener;
	private RelativeLayout mPptLayout = null;
	// 0: no slides, 1: browsing, 2: painting
	private int mPptMode = 0;
	/**
	 * Not read anywhere in this view; it is only fetched from the activity during first
	 * attachment.
	 */
	private AsusSensorProcess m_SensorProcess = null;

	// For Ppt
	private int mPptCurrentPage = 0;
	/**
	 * 1-based page number reported by the host, while gallery positions are 0-based; page 3
	 * corresponds to gallery position 2, which is why calls pass mPptCurrentPage - 1.
	 */
	private int mPptTotalPages = 0;
	/**
	 * Number of slide images received so far in the current sync; a resumed sync starts at
	 * mSyncCount + 1, and setPptImageView blanks positions beyond it.
	 */
	private int mSyncCount = 0;
	/**
	 * Reset to 0 when the host reports a lost connection and counted up by the reconnect loop
	 * until RECONNECT_COUNT.
	 */
	private int mReconnectCount = 0;
	/**
	 * Accumulates note chunks between the notes-start and notes-end messages; it is reset at start
	 * so chunks of an earlier page never leak in.
	 */
	private String mPptNote = "";
	/**
	 * Notes cache keyed by 0-based gallery position; syncSpeechNote answers from it without asking
	 * the host, and a full UI refresh replaces it with an empty map.
	 */
	private HashMap<Integer, String> mNoteHash = new HashMap<Integer, String>();
	private GalleryAdapter mGalleryAdapterPpt = null;
	private AsusPacket m_PacketHighlightInfo = null;
	private AsusPacket m_PacketHighlightDraw = null;
	private AsusPacket m_PacketSpotlight = null;
	private AsusPacket m_PacketSyncSlide = null;
	/**
	 * Serializes spotlight release: it is taken only when the lightpen button is released while
	 * m_ControlLock is still held by the press.
	 */
	private AsusAtomicLock m_LightpenLock = new AsusAtomicLock("lightpen");
	/**
	 * Held for the duration of one control exchange with the host; when acquireAtomicLock returns
	 * false the caller drops its action instead of queueing it.
	 */
	private AsusAtomicLock m_ControlLock = new AsusAtomicLock("control");

	// Companion app offered on the market
	private final static String APP_PRESENTATIONLINK = "com.teltario.presentationlink";
	private final static String KEY_GO_SHOPPING_PRESENTATIONLINK = "key_shop_presentationlink";

	/**
	 * Four-byte receive buffer shared by pptSwitchPage and getSlideInfo; both zero it before
	 * starting a receiver thread, and the m_bWaiting guard keeps page switches from overlapping.
	 */
	byte[] m_byRead = new byte[4];
	Message m_msg = new Message();

    private int m_iCurrentPage = -1;
	private final static String NOTIFICATION_FILE_OPEN = "fileopen";
	private final static String NOTIFICATION_FILE_CLOSE = "fileclose";
	private final static String NOTIFICATION_FULLSCREEN = "fullscreen";
	private AsusWearService m_AsusWearService = null;

	/**
	 * False while a slide sync is running; the refresh menu item starts a new sync only when this
	 * is true and otherwise schedules a resync.
	 */
	private boolean mIsSyncSlideEnd = true;

	// background task handler
	private BackgroundHandler mBackgroundHandler = null;

	/**
	 * Monitor that setSyncPptObj notifies when a sync finishes with no slides or the UI is
	 * refreshed; other code can wait on it through getSyncPptObj.
	 */
	private Object mSyncPptObj = new Object();
	private Object mReSyncObj = new Object();
	/**
	 * Guarded by mReSyncObj; set when the host reports the end code -1, so waitReSyncObj can tell
	 * a real end from a timeout slice.
	 */
	private boolean mReSyncDone = false;

	// Applies the page reported by the host on the UI thread
	private final Handler hPageSwitcher = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 is the 1-based page the host reported, so a report of 0 becomes position -1 in
			// updateSlide, which treats it as no slide being shown.
			int pos = msg.arg1;
			int action = msg.arg2;
			mPptCurrentPage = pos;
			updateSlide(pos - 1, action);
			// Only a switch started by the small prev/next buttons in painting mode asks for
			// notes, and only if the lock is free; a switch from any other source leaves the flag
			// untouched.
			if (mSyncNoteOnPageSwitch && mPptMode == 2 && m_ControlLock.acquireAtomicLock()) {
				mSyncNoteOnPageSwitch = false;
				// A cache hit sets the text at once, so the lock is released here; on a miss the
				// lock stays held until the notes-end message releases it.
				if (syncSpeechNote(pos - 1)) {
					m_ControlLock.releaseAtomicLock();
				}
			}
		}
	};

	/**
	 * Runs every result and progress report on the UI thread; workers and packet threads post to
	 * it through sendMessage or obtainMessage, with the case number in what and details in arg1
	 * and arg2.
	 */
	private Handler UiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int result = msg.what;
			int arg = msg.arg1;
			int arg2 = msg.arg2;
			switch (result) {
			case 0: // redraw
				updateDrawView();
				break;
			case 1: // slide sync started
				Log.w("ninepin", "MSG_SYNC_SLIDE_START: total=" + arg);
				mPptTotalPages = arg;
				// A host with no open presentation reports 0 pages: the screen goes back to mode 0
				// and shows the dialog only when switchPptMode found the views, since it returns
				// false before the layout exists.
				if (mPptTotalPages == 0) {
					mPptMode = 0;
					mIsSyncSlideEnd = true;
					if (switchPptMode()) {
						syncPptDialog();
						dismissWaitDlg();
					}
					// Wakes a waiter on mSyncPptObj even when the views were missing, so a waiting
					// sync never blocks on an empty presentation.
					setSyncPptObj();
				} else {
					// The gallery is built later, when BackgroundHandler posts the refresh message
					// 65298 after telling the watch about the new deck.
					mBackgroundHandler.prepareSlide(0);
				}
				break;
			case 3: // one slide image received
				Log.w("ninepin", "MSG_SYNC_SLIDE_PROCESS: ppt" + arg + ".jpg OK");
				setPptImageView(mPptCurrentPage - 1);
				if (mGalleryAdapterPpt != null) {
					mGalleryAdapterPpt.notifyDataSetChanged();
				}
				// mSyncCount rises by one per message instead of jumping to arg; with mSyncCount 2
				// and arg 5 it becomes 3.
				if (arg > mSyncCount) {
					mSyncCount++;
				}
				break;
			case 2: // slide sync ended

				Log.w("ninepin", "MSG_SYNC_SLIDE_END, page index = " + arg);
				// A positive arg ends the sync normally; -2 starts reconnect attempts with the
				// dialog after 1000 ms, and -1 wakes the resync worker blocked in waitReSyncObj.
				if (arg > 0) {
					mSyncCount = 0;
					mIsSyncSlideEnd = true;
					setPptImageView(mPptCurrentPage - 1);
					dismissWaitDlg();
				} else {
					if (arg == -2) {
						mReconnectCount = 0;
						mBackgroundHandler
								.reconnectSecondSocket(1, 1000);
						dismissWaitDlg();
					} else if (arg == -1) {
						setReSyncObj();
					}
				}
				break;
			case 65293: // notes sync started
				mPptNote = "";
				break;
			case 65294: // notes chunk received
				String notes = msg.getData().getString("song");
				mPptNote += notes;
				break;
			case 65295: // notes sync ended
				Log.w("ninepin", "MSG_SYNC_PPT_NOTES_END: mPptNote="+mPptNote);
				// Replaces each carriage return by a line feed so TextView breaks lines on them;
				// "a\r\nb" becomes "a\n\nb".
				mPptNote = mPptNote.replaceAll("[\\r]", "\n");
				TextView textView = (TextView) mContext
						.findViewById(R.id.textViewPptNote);
				if (textView != null) {
					textView.setText(mPptNote);
					textView.scrollTo(0, 0);
				}
				
				Gallery gallery = (Gallery) mContext
						.findViewById(R.id.galleryPpt); 
				// The note is cached under the gallery's current selection, not under the page
				// that was requested, so a selection change during the transfer stores it under
				// the new position.
				mNoteHash.put(gallery.getSelectedItemPosition(), mPptNote);
				
				// Ends the lock held since processMenuItem item 10 or hPageSwitcher started a
				// notes transfer that missed the cache.
				m_ControlLock.releaseAtomicLock();
				break;
			case 65296: // start the wear presentation
				final int launchFrom = arg;
				// startWearPptMode may busy-wait in getSlideInfo for host replies, so it runs on
				// its own thread to keep this handler from stalling the UI.
				new Thread(new Runnable() {
					public void run() {
						startWearPptMode(launchFrom);
					}
				}).start();
				break;
			case 65299: // reset preview
				ImageView imageView = (ImageView) mContext
						.findViewById(R.id.imageViewPpt);
				if (imageView != null) {
					imageView.setImageBitmap(null);
					imageView.setBackgroundColor(Color.LTGRAY); 
				}
				break;
			case 65300: // reset painting
				if (mPptMode == 2) {
					CanvasImageView canvasImageView = (CanvasImageView) mContext
							.findViewById(R.id.imageViewPptPainting);
					if (canvasImageView != null) {
						Log.w("ninepin", "canvasImageView.getParent() = "
								+ canvasImageView.getParent());
						canvasImageView.setImageBitmap(null);
						canvasImageView.clearCanvas();
					}
				}
				break;

			// Falls into the refresh case, so after returning to the main menu the PPT state is
			// still reset to browsing with an empty notes cache.
			case 6: // reconnect failed, back to the main menu
				((AsusMainActivity) mContext).setMainMenuView();
				// fall through
			case 65298: // refresh UI
				// updatePptGallery builds the adapter from mPptTotalPages, so this case needs the
				// total set by an earlier page-info request.
				updatePptGallery(mPptCurrentPage - 1);
				mPptMode = 1;
				switchPptMode();

				// A new deck invalidates every cached note, because the keys are plain positions.
				mNoteHash = new HashMap<Integer, String>();
				setSyncPptObj();
				dismissWaitDlg();
				break;

			case 65297:
				dismissWaitDlg();
				break;

			case 65301: // reconnecting
				// Reuses the wait dialog created in onAttachedToWindow, so this message needs the
				// view to have been attached once.
				mPleaseWaitDlg.setMessage(getResources().getString(
								R.string.PPT_CONNECTION_RECONNECT)
						+ "...");
				mPleaseWaitDlg.show();
				break;
			case 16776960:
				// Lets threads other than the UI thread run a menu item here by posting its id in
				// arg1.
				processMenuItem(arg);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Registers with the wearable service when the activity has one and starts the background
	 * HandlerThread at once, so BackgroundHandler exists before any sync message can arrive.
	 */
	public PptView(Context context) {
		super(context);
		mContext = (AsusMainActivity) context;
		m_AsusWearService = mContext.getAsusWearService();
		if (m_AsusWearService != null) {
			m_AsusWearService.setOnWearServiceListener(this);
		}
		mAsusGestureListener = new AsusGestureListener(mContext, this);
		setFocusable(true);
		startWorkThread();
	}

	/**
	 * Safe to call before the dialog exists or when it is already hidden; several end paths call
	 * it unconditionally.
	 */
	public void dismissWaitDlg() {
		if (mPleaseWaitDlg != null && mPleaseWaitDlg.isShowing()) {
			mPleaseWaitDlg.dismiss();
		}
	}

	@SuppressWarnings("deprecation")
	public void processMenuItem(int item) {
		processMenuItem(item, null);
	}
	
	/**
	 * Maps action-bar and internal item ids to host commands. The ids match those added in
	 * drawMenuItem, plus 10, 11, 12 and android.R.id.home, which other callers and the up button
	 * use.
	 */
	public void processMenuItem(int item, Object arg) {
		// Every branch must release m_ControlLock itself, or later controls stay blocked. Cases
		// 10/11 release it only in some paths and otherwise
		// leave it held until the speech-note sync ends with message 65295.
		if (!m_ControlLock.acquireAtomicLock()) {
			return;
		}

		Log.w("ninepin", "processMenuItem(): item = " + item);

		switch (item) {
		// Clicks within 2000 ms of the last accepted menu click are dropped; after a click at 1000
		// ms, one at 2500 ms is ignored and one at 3100 ms is accepted.
		case 3: // launch PowerPoint
			long time = System.currentTimeMillis();
			if (time - mb_preventMultiClick < 2000) {
				m_ControlLock.releaseAtomicLock();
				return;
			}
			mb_preventMultiClick = time;
			mContext.trackerSendEventData("Menu", "PowerPoint:Launch", "Click");
			m_PacketControl.setControlInfoPacket(this, (byte) 0,
					(short) 22);
			m_ControlLock.releaseAtomicLock();
			break;
		case 2: // fullscreen
			// Posts message 666 to the background handler before the debounce check, so it goes
			// out even when the click itself is dropped.
			Message msgx = mBackgroundHandler.obtainMessage(666);
			mBackgroundHandler.sendMessageDelayedWithLog(msgx, 0);

			time = System.currentTimeMillis();
			if (time - mb_preventMultiClick < 1000) {
				m_ControlLock.releaseAtomicLock();
				return;
			}
			mb_preventMultiClick = time;
			mContext.trackerSendEventData("Menu", "Fullscreen:toggle", "Click");
			m_PacketControl.setControlInfoPacket(this, (byte) 0,
					(short) 2);
			m_ControlLock.releaseAtomicLock();

			// After the toggle, the watch is told about the deck through message 65296, which
			// reads page info on a separate thread.
			Message msg = new Message();
			msg.what = 65296;
			msg.arg1 = LAUNCH_FROM_PHONE;
			sendMessage(msg);

			return;
		case 4: // refresh slides

			// The lock is released before the sync starts because the sync runs on its own thread
			// and reports back through UiHandler, not through this lock.
			time = System.currentTimeMillis();
			if (time - mb_preventMultiClick < 2000) {
				m_ControlLock.releaseAtomicLock();
				return;
			}
			mb_preventMultiClick = time;
			mContext.trackerSendEventData("Menu", "PowerPoint:Refresh images", "Click");
			m_ControlLock.releaseAtomicLock();

			if (!mContext.getCommonService().BT_isConnected()) {
				Toast.makeText(mContext, R.string.BLUETOOTH_DISCONNECTED,
						Toast.LENGTH_SHORT).show();
				// With no link the packet is built with a null callback, so no view is notified of
				// its result.
				m_PacketControl.setControlInfoPacket(null, (byte) 3,
						(short) 42);
			} else {
				mPleaseWaitDlg.setMessage(mContext
						.getString(R.string.PPT_SLIDE_SYNC) + "...");
				mPleaseWaitDlg.show();
				// When no sync is running, one is started after the last received slide, so a
				// refresh after 4 images asks from slide 5; arg, when given, is passed as the file
				// name bytes.
				if (mIsSyncSlideEnd) {
					mIsSyncSlideEnd = false;
					syncSlideWithHost(mSyncCount + 1, (byte[]) arg, 1);
				} else {
					Log.e("@@@ Sync", "mIsSyncSlideEnd=" +mIsSyncSlideEnd);
					// A sync in progress must be stopped first; the resync worker waits for it to
					// end and then starts over from slide 1 after 500 ms.
					mBackgroundHandler.reSync(500);
				}
			}
			return;
		case 11:
		case android.R.id.home: {
			CanvasImageView canvasImageView = (CanvasImageView) mContext
					.findViewById(R.id.imageViewPptPainting);
			// Clears the local canvas and sends the same highlight-info code 3 as the clear
			// button, so strokes are erased on the host as well before the mode toggles.
			canvasImageView.clearCanvas();
			m_PacketHighlightInfo.setPptHighlightInfoPacket(
					(byte) 3, canvasImageView
							.getPaintingColorBgr(), canvasImageView.getWidth(),
					canvasImageView.getHeight());
		}
			// fall through: the painting mode is toggled as well
		case 10:
			// Entering painting announces the canvas size and pen colour to the host, then loads
			// the notes for the current page.
			if (mPptMode == 1) {
				CanvasImageView canvasImageView = (CanvasImageView) mContext
						.findViewById(R.id.imageViewPptPainting);
				canvasImageView.clearCanvas();

				Log.w("ninepin",
						"MENU_PPT_PAINTING: Entering PPT_PAINTING_MODE, Canvas size=("
								+ canvasImageView.getWidth() + ","
								+ canvasImageView.getHeight() + ")");
				m_PacketHighlightInfo.setPptHighlightInfoPacket(
						(byte) 0, canvasImageView
								.getPaintingColorBgr(), canvasImageView
								.getWidth(), canvasImageView.getHeight());

				// On a cache miss the lock stays held until the notes-end message, so further
				// controls are ignored until the notes arrive.
				if (syncSpeechNote(mPptCurrentPage - 1)) { 
					m_ControlLock.releaseAtomicLock();
				}

				// Mode changes after the notes request so switchPptMode shows the notes view in
				// the same pass.
				mPptMode = 2;
				switchPptMode();
			} else if (mPptMode == 2) {
				Log.w("ninepin", "MENU_PPT_PAINTING: Leaving PPT_PAINTING_MODE");
				CanvasImageView canvasImageView = (CanvasImageView) mContext
						.findViewById(R.id.imageViewPptPainting);
				m_PacketHighlightInfo.setPptHighlightInfoPacket(
						(byte) 1, canvasImageView
								.getPaintingColorBgr(), canvasImageView
								.getWidth(), canvasImageView.getHeight());

				mPptMode = 1;
				switchPptMode();

				m_ControlLock.releaseAtomicLock();
			} else if (mPptMode == 0) {
				m_ControlLock.releaseAtomicLock();
			}
            break;
		case 24: // go to the market
			try {
                // Opens the store listing of the companion app; without a store app the toast is
                // shown instead.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                		Uri.parse("market://details?id=" + APP_PRESENTATIONLINK)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(mContext, "You need a market app.", Toast.LENGTH_SHORT).show();
            }
			// The flag is stored even if no store app opened, and invalidateOptionsMenu rebuilds
			// the menu, so drawMenuItem stops showing item 24.
			mContext.savePrivateData(KEY_GO_SHOPPING_PRESENTATIONLINK, "true");
			m_ControlLock.releaseAtomicLock();
			mContext.invalidateOptionsMenu();
			
			break;
		case 12: // sync all slides
			mPleaseWaitDlg.setMessage(mContext
					.getString(R.string.PPT_SLIDE_SYNC) + "...");
			mPleaseWaitDlg.show();
			syncSpecSlideWithHost();
			m_ControlLock.releaseAtomicLock();
			return;
		}

	}

	/**
	 * First attachment only: creates the packet objects, the wait dialog and the image scale
	 * factors, then builds the layout; later attachments rely on onWindowVisibilityChanged to
	 * rebuild views.
	 */
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mInit) {
			Log.w("ninepin", "onAttachedToWindow: Initialize");
			m_BTservice = mContext.getBTservice();
			m_SensorProcess = mContext.getSensorProcess();

			// Each AsusPacket gets its own packet type number, so highlight, spotlight, sync and
			// control traffic use separate objects and cannot overwrite each other's state.
			m_PacketControl = new AsusPacket(3, mContext);
			m_PacketHighlightInfo = new AsusPacket(16, mContext);
			m_PacketHighlightDraw = new AsusPacket(17, mContext);
			m_PacketSpotlight = new AsusPacket(5, mContext);
			m_PacketSyncSlide = new AsusPacket(10, mContext);

			mPleaseWaitDlg = new ProgressDialog(mContext);
			mPleaseWaitDlg.setTitle("");
			mPleaseWaitDlg.setMessage("Please wait...");
			mPleaseWaitDlg.setIndeterminate(true);
			mPleaseWaitDlg.setCancelable(false);
			mPleaseWaitDlg
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							((AsusMainActivity) mContext).setPptView();
						}
					});

			// Scales image specs by the activity ratios and offsets them by the status bar plus
			// action bar height, since the layout starts below both.
			ImageObject.init(mContext.getRatioX(), mContext.getRatioY(), 0,
					mContext.getStatusBarHeight()
							+ mContext.getActionBarHeight());
			initUnsaved();
			mInit = true;
		}
	}

	/**
	 * When the window becomes visible again and the PPT layout is no longer in the activity, the
	 * layout is rebuilt and the image scaling recomputed before redrawing.
	 */
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE && mInit) {
			Log.w("ninepin",
					"onWindowVisibilityChanged: Check if innerlayout is null");
			RelativeLayout innerlayout = (RelativeLayout) mContext
					.findViewById(R.id.pptInnerLayout);
			if (innerlayout == null) {
				Log.w("ninepin",
						"onWindowVisibilityChanged: Call initUnsaved");
				initUnsaved();
				ImageObject
						.init(mContext.getRatioX(), mContext.getRatioY(), 0,
								mContext.getStatusBarHeight()
										+ mContext.getActionBarHeight());
				invalidate();
			}
		}
	}
	
	/**
	 * Adds the presentation layout to the activity and wires its controls. It can run several
	 * times: the layout is inflated only while mPptLayout is null, and position tweaks run only on
	 * that first add so margins are not shrunk twice.
	 */
	void initUnsaved() {
		Log.w("ninepin", "initUnsaved()");
		boolean firstTimeAdded = false;
		if (mPptLayout == null) {
			firstTimeAdded = true;
			mPptLayout = (RelativeLayout) mContext.getLayoutInflater().inflate(
					R.layout.layout_ppt, null);
		}
		// Added again on every call; after the activity replaced its content, this puts the saved
		// layout back.
		mContext.addContentView(mPptLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Gallery gallery = (Gallery) mContext
				.findViewById(R.id.galleryPpt);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Log.w("ninepin", "galleryPpt: onItemClick, position="+position);
				// Page 1 in the host corresponds to gallery position 0, so a tap on position 4
				// sends page 5.
				mPptCurrentPage = position + 1;// mPptCurrentPage store PPT page
												// index from 1 to the maximum,
												// and position of Gallery item
												// starts with 0.
				setPptImageView(position);

				TextView textView = (TextView) mContext
						.findViewById(R.id.textViewPptPage);
				textView.setText((position + 1) + "/" + mPptTotalPages);

				// The tap always moves the local preview, but the host and watch are told only
				// when no other control exchange holds the lock.
				if (m_ControlLock.acquireAtomicLock()) { 
					m_PacketControl.setControlInfoPacket(mThis,//page switch
							(byte) 0, (short) 23,
							position + 1);
					m_ControlLock.releaseAtomicLock();
					updatePageToWear(position);
				}
			}
		});

		ImageView imageViewPpt = (ImageView) mContext
				.findViewById(R.id.imageViewPpt);
		imageViewPpt.setBackgroundColor(Color.LTGRAY);
		imageViewPpt.setVisibility(View.VISIBLE);
		imageViewPpt.setOnTouchListener(mAsusGestureListener);

		TextView textView = (TextView) mContext
				.findViewById(R.id.textViewPptTip);
		textView.setClickable(true);
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				processMenuItem(4);
			}
		});

		TextView textView1 = (TextView) mContext
				.findViewById(R.id.textViewPptNote);
		textView1.setMovementMethod(new ScrollingMovementMethod());

		// Height to lift the bottom controls by: navigation bar plus ad banner when shown; with 48
		// px and a 50 px banner, each margin below shrinks by 98 px.
		int navHeight = mContext.getNavigationBarHeight();
		if (mContext.loadAdMobBanner()) {
			navHeight += mContext.getAdHeight();
		}
		// Only on the first add, because the layout params are kept in the reused layout and a
		// second pass would move the views again.
		if (firstTimeAdded) {
			ImageView imageView = (ImageView) mContext
					.findViewById(R.id.imageViewCpLine);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
					.getLayoutParams();
			params.topMargin -= navHeight;
			imageView.setLayoutParams(params);
			TextView textView2 = (TextView) mContext
					.findViewById(R.id.textViewPptNote);
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) textView2
					.getLayoutParams();
			params1.height -= navHeight;
			textView2.setLayoutParams(params1);
		}
		
		CanvasImageView canvasImageView = (CanvasImageView) mContext
				.findViewById(R.id.imageViewPptPainting);
		canvasImageView.init(this, R.id.imageViewPptPainting);
		canvasImageView.setBackgroundColor(Color.LTGRAY);

		// The lightpen button is set up only on devices with a gyroscope; otherwise the view keeps
		// its layout defaults.
		if (mContext.isGyroAvailable()) {
			TouchImageView lightpenView = (TouchImageView) mContext.findViewById(R.id.imageViewPptLightpen);
			lightpenView.init(this, R.id.imageViewPptLightpen,
					7,
					R.drawable.btn_lightpen_normal,
					R.drawable.btn_lightpen_click, 0, 0);
		}

		TouchImageView touchImageView = (TouchImageView) mContext
				.findViewById(R.id.imageViewPptPrev);
		touchImageView
				.init(this, R.id.imageViewPptPrev,
						1,
						R.drawable.btn_pptswitch_prev_normal,
						R.drawable.btn_pptswitch_prev_click, 0, 0);
		if (firstTimeAdded) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView
				.getLayoutParams();
		params.topMargin -= navHeight;
		touchImageView.setLayoutParams(params);
		}

		TouchImageView touchImageView1 = (TouchImageView) mContext
				.findViewById(R.id.imageViewPptNext);
		touchImageView1
				.init(this, R.id.imageViewPptNext,
						1,
						R.drawable.btn_pptswitch_next_normal,
						R.drawable.btn_pptswitch_next_click, 0, 0);
		if (firstTimeAdded) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView1
					.getLayoutParams();
			params.topMargin -= navHeight;
			touchImageView1.setLayoutParams(params);
		}

		TouchImageView touchImageView2 = (TouchImageView) mContext
				.findViewById(R.id.imageViewCpTouchpad);
		touchImageView2.init(this, R.id.imageViewCpTouchpad,
				5,
				R.drawable.btn_tpmode_off, R.drawable.btn_tpmode_off,
				R.drawable.btn_tpmode_on, 0);
		if (firstTimeAdded) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView2
					.getLayoutParams();
			params.topMargin -= navHeight;
			touchImageView2.setLayoutParams(params);
		}

		TouchImageView touchImageView3 = (TouchImageView) mContext
				.findViewById(R.id.imageViewCpPpt);
		touchImageView3.init(this, R.id.imageViewCpPpt,
				5,
				R.drawable.btn_pptmode_off, R.drawable.btn_pptmode_off,
				R.drawable.btn_pptmode_on, 0);
		// Marks the PPT mode button as selected, since this screen is the PPT mode.
		touchImageView3.setButtonState(2);
		if (firstTimeAdded) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView3
					.getLayoutParams();
			params.topMargin -= navHeight;
			touchImageView3.setLayoutParams(params);
		}

		TouchImageView touchImageView4 = (TouchImageView) mContext
				.findViewById(R.id.imageViewCpMedia);
		touchImageView4
				.init(this, R.id.imageViewCpMedia,
						5,
						R.drawable.btn_mediamode_off,
						R.drawable.btn_mediamode_off,
						R.drawable.btn_mediamode_on, 0);
		if (firstTimeAdded) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView4
					.getLayoutParams();
			params.topMargin -= navHeight;
			touchImageView4.setLayoutParams(params);
		}

		TouchImageView touchImageView5 = (TouchImageView) mContext
				.findViewById(R.id.imageViewCpPowControl);
		touchImageView5
				.init(this, R.id.imageViewCpPowControl,
						5,
						R.drawable.btn_pcmode_off, R.drawable.btn_pcmode_off,
						R.drawable.btn_pcmode_on, 0);
		if (firstTimeAdded) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView5
					.getLayoutParams();
			params.topMargin -= navHeight;
			touchImageView5.setLayoutParams(params);
		}
		
		// Make preservedBeforeInnerLayout as tall as the action bar
		if (mPreservedBeforeInnerLayoutHeight == 0) {
			TypedValue tv = new TypedValue();
			if (mContext.getTheme().resolveAttribute(
					android.R.attr.actionBarSize, tv, true))
				mPreservedBeforeInnerLayoutHeight = TypedValue
						.complexToDimensionPixelSize(tv.data, getResources()
								.getDisplayMetrics());
		}
		if (mPreservedBeforeInnerLayoutHeight != 0) {
			LinearLayout preserved = (LinearLayout) mContext
					.findViewById(R.id.preservedBeforeInnerLayout);
			RelativeLayout.LayoutParams paramsRelative = (RelativeLayout.LayoutParams) preserved
					.getLayoutParams();
			paramsRelative.height = mPreservedBeforeInnerLayoutHeight;
			preserved.setLayoutParams(paramsRelative);
			
			Log.w("ninepin", "initUnsaved: The height of preservedBeforeInnerLayout is "+paramsRelative.height);
		}
		
		// A fresh layout starts with the visibility of mode 0 so the tip is shown until slides
		// arrive.
		if (mPptMode == 0) {
			switchPptMode();
		}
		// Resumes an interrupted sync after the last received slide when the view is rebuilt
		// mid-sync and no sync thread is alive.
		if (!mIsSyncSlideEnd && !m_PacketSyncSlide.isPptSyncThreadRunning()) {
			syncSlideWithHost(mSyncCount + 1, 0);
		}
	}

	protected void onDraw(Canvas canvas) {
		// Fills the background and marks the activity as being in PPT mode on every draw;
		// BackgroundHandler drops most work unless this mode is set.
		canvas.drawColor(Color.rgb(46, 56, 74));
		mContext.setCurrentMode(Globals.CTRL_MODE_PPT);
	}

	/**
	 * Consumes every touch on the view itself; controls inside the layout get their own events.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	public boolean prePacketProcess(int rid) {
		return true;
	}

    public boolean postPacketProcess() {
		return true;
	}

	/**
	 * Called by CustomCtrlView controls when their state changes. Each event needs the control
	 * lock, with two exceptions that let an action finish while its own earlier event still holds
	 * the lock.
	 */
	public void onCtrlCallbackEvent(int rid) {
		CustomCtrlView obj = (CustomCtrlView) mContext.findViewById(rid);
		if (obj != null) {
			int state = obj.getState();
			boolean bReleaseControlLock = true;
			boolean bReleaseLightpenLock = false;
			if (mContext.getCurrentMode() == Globals.CTRL_MODE_PPT) {
				Log.w("ninepin", "onCtrlCallbackEvent: PptView, rid = " + rid
						+ ", state = " + state);
				// Passes if the lock is free, or for painting states 2 and 1 that follow a state 0
				// which kept the lock, or for a lightpen state 0 outside painting that takes the
				// lightpen lock because the press kept the control lock.
				if (m_ControlLock.acquireAtomicLock()
						|| (mPptMode == 2 && rid == R.id.imageViewPptPainting 
								&& (state == 2 || state == 1))
						|| (mPptMode != 2
								&& rid == R.id.imageViewPptLightpen
								&& state == 0 && m_LightpenLock
									.acquireAtomicLock())) {
					if (!prePacketProcess(rid)) {
						Log.w("ninepin",
								"onCtrlCallbackEvent: prePacketProcess returned false");
						return;
					}					
					if (rid == R.id.imageViewCpTouchpad) {
						if (state == 2) {
							switchCtrlMode(1, true);
						}
					} else if (rid == R.id.imageViewCpPpt) {
						// Already in PPT mode
					} else if (rid == R.id.imageViewCpMedia) {
						if (state == 2) {
							switchCtrlMode(3, true);
						}
					} else if (rid == R.id.imageViewCpPowControl) {
						if (state == 2) {
							switchCtrlMode(11, true);
						}
					} else if (rid == R.id.imageViewPptLightpen) {
						if (state == 0) {
							// The lightpen release turns the spotlight off and frees both the
							// control lock held since the press and the lightpen lock.
							m_PacketSpotlight.setSpotlightPacket(this, false,
									true);
							
							bReleaseLightpenLock = true;
						} else if (state == 1) {
							// State 1 keeps the control lock held so other controls are ignored
							// until the lightpen button is released.
							m_PacketSpotlight.setSpotlightPacket(this, true,
									true); // spotlight stays on until the
											// button is released
							bReleaseControlLock = false;							
						}
					} else if (rid == R.id.imageViewPptPrev || rid == R.id.imageViewPptPrevSmall) {
						if (state == 0) {
							// Page switch code 4 steps back and 5 steps forward; the same codes
							// come from volume keys, gestures and the watch.
							pptSwitchPage((short) 4);
							if (rid == R.id.imageViewPptPrevSmall) {
								CanvasImageView canvasImageView = (CanvasImageView) mContext
										.findViewById(R.id.imageViewPptPainting);
								canvasImageView.clearCanvas();
								// The host answers the switch on another thread, so the note is
								// synced by hPageSwitcher for the page it reports.
								mSyncNoteOnPageSwitch = true;
							}
						}
					} else if (rid == R.id.imageViewPptNext || rid == R.id.imageViewPptNextSmall) {
						if (state == 0) {
							pptSwitchPage((short) 5);
							if (rid == R.id.imageViewPptNextSmall) {
								CanvasImageView canvasImageView = (CanvasImageView) mContext
										.findViewById(R.id.imageViewPptPainting);
								canvasImageView.clearCanvas();
								mSyncNoteOnPageSwitch = true;
							}
						}
					} else if (rid == R.id.imageViewPptPaintingRed || rid == R.id.imageViewPptPaintingBlack ||
							rid == R.id.imageViewPptPaintingYellow || rid == R.id.imageViewPptPaintingGreen ||
							rid == R.id.imageViewPptPaintingBlue) {
						CanvasImageView canvasImageView = (CanvasImageView) mContext
								.findViewById(R.id.imageViewPptPainting);
						int newColor = Color.RED;
						if (rid == R.id.imageViewPptPaintingBlack) {
							newColor = Color.BLACK;
						}
						if (rid == R.id.imageViewPptPaintingYellow) {
							newColor = Color.YELLOW;
						}
						if (rid == R.id.imageViewPptPaintingGreen) {
							newColor = Color.GREEN;
						}
						if (rid == R.id.imageViewPptPaintingBlue) {
							newColor = Color.BLUE;
						}
						// Tapping the colour already in use does nothing; otherwise the tapped
						// button gets state 2, the others 0, and the host gets the new colour.
						if (newColor != canvasImageView.getPaintingColor()) {
							TouchImageView touchImageView = (TouchImageView) mContext
									.findViewById(R.id.imageViewPptPaintingRed);
							touchImageView.setButtonState(rid == R.id.imageViewPptPaintingRed ? 2 : 0);
							TouchImageView touchImageView1 = (TouchImageView) mContext
									.findViewById(R.id.imageViewPptPaintingBlack);
							touchImageView1.setButtonState(rid == R.id.imageViewPptPaintingBlack ? 2 : 0);
							TouchImageView touchImageView2 = (TouchImageView) mContext
									.findViewById(R.id.imageViewPptPaintingYellow);
							touchImageView2.setButtonState(rid == R.id.imageViewPptPaintingYellow ? 2 : 0);
							TouchImageView touchImageView3 = (TouchImageView) mContext
									.findViewById(R.id.imageViewPptPaintingGreen);
							touchImageView3.setButtonState(rid == R.id.imageViewPptPaintingGreen ? 2 : 0);
							TouchImageView touchImageView4 = (TouchImageView) mContext
									.findViewById(R.id.imageViewPptPaintingBlue);
							touchImageView4.setButtonState(rid == R.id.imageViewPptPaintingBlue ? 2 : 0);
							
							canvasImageView.setPaintingColor(newColor);
							m_PacketHighlightInfo
									.setPptHighlightInfoPacket(
											(byte) 0,
											canvasImageView
													.getPaintingColorBgr(),
											canvasImageView.getWidth(),
											canvasImageView.getHeight());
						}
					} else if (rid == R.id.imageViewPptPaintingClear) {
						CanvasImageView canvasImageView = (CanvasImageView) mContext
								.findViewById(R.id.imageViewPptPainting);
						canvasImageView.clearCanvas();
						m_PacketHighlightInfo
							.setPptHighlightInfoPacket(
								(byte) 3,
								canvasImageView.getPaintingColorBgr(),
								canvasImageView.getWidth(),
								canvasImageView.getHeight());
					} else if (rid == R.id.imageViewPptPainting) {
						// State 0 enables highlight drawing and keeps the lock, state 2 sends
						// another point under that lock, and state 1 disables drawing and lets the
						// lock go.
						int action = ((CanvasImageView) obj).getState();
						Point pos = ((CanvasImageView) obj).getLastPaintingPos();
						Log.w("ninepin", "onCtrlCallbackEvent: imageViewPptPainting, action="+action+", pos=("+pos.x+","+pos.y+")");
						if (action == 0) {
							m_PacketHighlightDraw.enablePptHighlightDraw(true,
									pos.x, pos.y);
							bReleaseControlLock = false;
						} else if (action == 2) {
							m_PacketHighlightDraw.setPptHighlightDrawPacket(
									pos.x, pos.y, 0);
							bReleaseControlLock = false;
						} else if (action == 1) {
							m_PacketHighlightDraw.enablePptHighlightDraw(false,
									pos.x, pos.y);
							bReleaseControlLock = true;
						}
					}
					
					// Lock release comes last so the packets above go out while other controls are
					// still blocked.
					postPacketProcess();
					if (bReleaseControlLock) {
						m_ControlLock.releaseAtomicLock();
					}
					if (bReleaseLightpenLock) {
						m_LightpenLock.releaseAtomicLock();
					}
				}
			}
		}
	}

	/**
	 * Registers the image spec globally and creates the drawable object for it in this view's own
	 * table under the same key.
	 */
	public void putImgHashItem(int key, ImageSpec spec) {
		Globals.SPEC_INFO.put(key, spec);
		ImageObject item = new ImageObject(this, key);
		mImgHash.put(key, item);
	}

	public void updateCtrlPanel() {
		Log.w("ninepin", "ppt, updateCtrlPanel()");
		m_BTservice = mContext.getBTservice();
	}	

	/**
	 * Leaves PPT mode for the mode given. The spotlight is always switched off first, and a sync
	 * in progress is stopped only when going to media mode.
	 */
	void switchCtrlMode(int mode, boolean postpone) {
		Log.w("walton", "switchCtrlMode(), mode = " + mode);
		boolean	bExitPpt = true;

		m_PacketSpotlight.setSpotlightPacket(this, false, true);

		// Only mode 3 stops a running slide sync; touchpad and power modes leave it running.
		if (mode == 3) {
			if (!mIsSyncSlideEnd) {
				m_PacketSyncSlide.stopPptSyncThread(true);
			}
		}
		switch (mode) {
		case 1: // touchpad
			mContext.trackerSendEventData("ControlPanel", "TouchPad Mode:Switch", "Click");
			if (!postpone) {
				mContext.setTouchpadView();
			} else {
				// With postpone, the mode is set at once and the view swap is posted so the
				// current touch callback finishes on the old view first.
				mContext.setCurrentMode(Globals.CTRL_MODE_TOUCHPAD);
				new Handler().post(new Runnable() {
					public void run() {
						mContext.setTouchpadView();
					}
				});
			}
			break;
		case 3: // media
			mContext.trackerSendEventData("ControlPanel", "Media Mode:Switch", "Click");
			mContext.getMediaView().setLastTimeOnPptView(System.currentTimeMillis()); 
			if (!postpone) {
				mContext.setMediaView();
			} else {
				mContext.setCurrentMode(Globals.CTRL_MODE_MEDIA);
				new Handler().post(new Runnable() {
					public void run() {
						mContext.setMediaView();
					}
				});
			}
			break;
		case 11: // power control
			mContext.trackerSendEventData("ControlPanel", "PowerControl Mode:Switch", "Click");
			if (!postpone) {
				mContext.setPowerControlView();
			} else {
				mContext.setCurrentMode(Globals.CTRL_MODE_POWCONTROL);
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						mContext.setPowerControlView();
					}
				});
			}
			break;
		default: break;
		}
		// bExitPpt is never cleared, so every call tells a connected watch to close its
		// presentation screen.
		if (bExitPpt && m_AsusWearService != null && m_AsusWearService.isConnectedToWear()) {
			m_AsusWearService.sendMessage("/exit-activity");
		}
	}

	/**
	 * Shows the slide at position in the gallery, creating the adapter on first use with one item
	 * per page and the gallery's height. Returns false while there are no pages or the gallery is
	 * not in the layout.
	 */
	private boolean updatePptGallery(int position) {
		boolean z = false;
		if (mPptTotalPages > 0) {
			Gallery gallery = (Gallery) mContext.findViewById(R.id.galleryPpt);
			if (gallery != null) {
				if (mGalleryAdapterPpt == null) {
					mGalleryAdapterPpt = new GalleryAdapter(mContext,
							mPptTotalPages, gallery.getHeight());
					gallery.setAdapter(mGalleryAdapterPpt);
				}
				// Negative positions become 0, so a current page of 0 selects the first slide.
				if (position < 0) {
					position = 0;
				}
				gallery.setSelection(position);
				setPptImageView(position);

				TextView textView = (TextView) mContext
						.findViewById(R.id.textViewPptPage);
				textView.setText((position + 1) + "/" + mPptTotalPages);
				z = true;
			}
		}
		return z;
	}

	/**
	 * Loads the slide image for a 0-based position into both the preview and the painting canvas,
	 * scaled to the preview's current size.
	 */
	void setPptImageView(int position) {
		try {
			ImageView imageView = (ImageView) mContext.findViewById(R.id.imageViewPpt);
			CanvasImageView canvasImageView = (CanvasImageView) mContext.findViewById(R.id.imageViewPptPainting);
			if (imageView != null) {
				int height = imageView.getHeight();
				int width = imageView.getWidth();
                // Positions past the received count are blanked gray; with 4 images received,
                // position 6 shows gray, and the canvas strokes are kept only in painting mode.
                if (mSyncCount > 0 && position > (mSyncCount)) {
					imageView.setImageBitmap(null);
					imageView.setBackgroundColor(Color.LTGRAY); 
					canvasImageView.setImageBitmap(null);
					canvasImageView.setBackgroundColor(Color.LTGRAY);
					if (mPptMode != 2) {
						canvasImageView.clearCanvas();
					}
				} else if (mGalleryAdapterPpt != null
						&& mGalleryAdapterPpt.getCount() > 0) {
					// Out-of-range positions are clamped: with 10 slides, position 12 shows slide
					// index 9 and -1 shows index 0.
					if (position >= mGalleryAdapterPpt.getCount()) {
						position = mGalleryAdapterPpt.getCount() - 1;
					} else if (position < 0) {
						position = 0;
					}
                    // An IOException from opening or closing the file is caught below, so a
                    // missing slide file leaves the previous image in place.
                    InputStream is = new FileInputStream(mGalleryAdapterPpt.get(position));
					Bitmap bmp = BitmapFactory.decodeStream(is);
					is.close();
					if (bmp != null) {
						Bitmap bmpScaled = Bitmap.createScaledBitmap(bmp,
								width, height, true);
						if (imageView != null) {
							imageView.setImageBitmap(bmpScaled);
						}
						if (canvasImageView != null) {
							canvasImageView.setImageBitmap(bmpScaled);
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void updateDrawView() {
		invalidate();
	}

	public void BT_send(byte[] data) {
		m_BTservice.BT_send(data);
	}

	public void onRequestReceived(int request, int result, Intent intent) {
	}

	/**
	 * Returns to touchpad mode immediately and frees the control lock unconditionally, so a lock
	 * held by an unfinished exchange does not carry into the next session.
	 */
	public void onBackPressed() {
		dismissWaitDlg();
		switchCtrlMode(1, false);
		m_ControlLock.releaseAtomicLock();
	}

	public void setSpotlightPacket(short offsetX, short offsetY) {
		if (m_PacketSpotlight != null) {
			m_PacketSpotlight.setSpotlightPacket(this, offsetX, offsetY);
		}
	}
	
    public void syncSlideWithHost(int startIndex, int fullscreen) {
    	syncSlideWithHost(startIndex, null, fullscreen);
    }

    /**
     * Starts the sync thread in the sync packet from startIndex; slides arrive as UiHandler
     * messages 1, 3 and 2.
     */
    public void syncSlideWithHost(int startIndex, byte[] fileName, int fullscreen) {
    	Log.e("ninepin", "syncSlideWithHost(), startIndex = "+startIndex+", fileName = "+fileName+", fullscreen = "+fullscreen);
    	m_PacketSyncSlide.setSyncSlideThread(this, -1, startIndex, fileName, fullscreen);
    }

    public void syncSpecSlideWithHost() {
    }

	public void sendMessage(Message msg) {
		UiHandler.sendMessage(msg);
	}

	/**
	 * Resets the screen for a new session: both locks are released, the layout is dropped so
	 * initUnsaved inflates a new one and reapplies its margins, and received slides are deleted.
	 */
	public void resetParameters() {
		mPptMode = 0;
		m_LightpenLock.releaseAtomicLock();
		m_ControlLock.releaseAtomicLock();
		if (m_PacketSyncSlide != null) {
			m_PacketSyncSlide.resetPptParam();
		}
		mPptLayout = null;
		mIsSyncSlideEnd = true;
		mSyncCount = 0;
		clearPptDir();
	}
	
	/**
	 * Sends a page step to the host and waits for its reply on a new thread, so the UI thread
	 * never blocks. While a reply is outstanding, further calls are ignored.
	 */
	public void pptSwitchPage(final short action) {
		Log.w("ninepin", "pptSwitchPage: mPptCurrentPage = " + mPptCurrentPage
				+ ", mPptTotalPages = " + mPptTotalPages);
		if (!m_bWaiting
				&& m_PacketControl != null
				&& m_PacketControl.setControlInfoPacket(this,
						(byte) 0, action)) {
			Arrays.fill(m_byRead, (byte) 0);
			m_bWaiting = true;
			// Wait for the host to report the new page
			new Thread(new Runnable() {
				public void run() {
					m_BTservice.BT_receive(m_byRead);
					// The host answers with the new 1-based page; hPageSwitcher applies it with
					// the action so a report of 0 can still be turned into a step.
					int position = m_PacketControl.getReadDataInt(m_byRead);
					hPageSwitcher.sendMessage(hPageSwitcher.obtainMessage(
							PPTSWITCHPAGE, position, action));
					m_bWaiting = false;
				}
			}).start();
		}
	}

	/**
	 * Swipe switching is off in painting mode, where touches draw on the canvas.
	 */
	public void gestureSwitchPage(final short gesture) {
		if (mPptMode != 2
				&& m_ControlLock.acquireAtomicLock()) {
			pptSwitchPage(gesture);
			m_ControlLock.releaseAtomicLock();
		}
	}

	public AsusPacket getPacketHighLightDraw() {
		return m_PacketHighlightDraw;
	}

	public AsusPacket getPacketHighLightInfo() {
		return m_PacketHighlightInfo;
	}

	public void clearPptDir() {
		clearPptDir(0);
	}

	/**
	 * Deletes slide files from startIndex on and drops the adapter, so the next updatePptGallery
	 * builds one from the current page count.
	 */
	public void clearPptDir(int startIndex) {
		if (mGalleryAdapterPpt != null) {
			mGalleryAdapterPpt.deleteAllPpts(startIndex);
			mGalleryAdapterPpt = null;
		}
		// Only a full clear blanks the preview; the painting canvas is reset in every case.
		if (startIndex == 0) {
			UiHandler.obtainMessage(65299)
					.sendToTarget();
		}
		UiHandler.obtainMessage(65300).sendToTarget();
	}
	
	/**
	 * Shows the notes for a 0-based page. It returns true on a cache hit; on a miss it asks the
	 * host for page + 1 and returns false, and the caller then keeps the control lock until the
	 * notes arrive.
	 */
	private boolean syncSpeechNote(int page) {
		String cache = mNoteHash.get(page);
		boolean z = false;
		if(cache != null) {
			Log.w("ninepin", "syncSpeechNote: Cached found");
			TextView textView = (TextView) mContext.findViewById(R.id.textViewPptNote);
			textView.setText(cache);
			z = true;
		} else {
			Log.w("ninepin", "syncSpeechNote: setSyncPptNotesThread");
			m_PacketControl.setSyncPptNotesThread(this, page+1);
		}
		return z;
	}

	/**
	 * Sets visibility for the current mode: navigation buttons in modes 0 and 1, the tip only in
	 * 0, gallery and page counter only in 1, canvas, colour buttons and notes only in 2. Returns
	 * false when the layout is not present.
	 */
	public boolean switchPptMode() {
		boolean z = true;
		int visibility = ((mPptMode == 1) || (mPptMode == 0)) ? View.VISIBLE
				: View.INVISIBLE;
		TouchImageView touchImageView = (TouchImageView) mContext
				.findViewById(R.id.imageViewPptLightpen);
		if (touchImageView == null) {
			z = false;
		} else {
			touchImageView.setVisibility(visibility);

			TouchImageView touchImageView1 = (TouchImageView) mContext
					.findViewById(R.id.imageViewPptPrev);
			touchImageView1.setVisibility(visibility);

			TouchImageView touchImageView2 = (TouchImageView) mContext
					.findViewById(R.id.imageViewPptNext);
			touchImageView2.setVisibility(visibility);
			
			visibility = ((mPptMode == 0) ?
					View.VISIBLE : View.INVISIBLE);
			
			TextView textView = (TextView) mContext
					.findViewById(R.id.textViewPptTip);
			textView.setVisibility(visibility);
			
			visibility = (mPptMode == 1) ? 
					View.VISIBLE : View.INVISIBLE;
					
			Gallery gallery = (Gallery) mContext
					.findViewById(R.id.galleryPpt);
			gallery.setVisibility(visibility);
			
			ImageView imageView = (ImageView) mContext.findViewById(R.id.imageViewPpt); 
			imageView.setVisibility(visibility);
						
			RelativeLayout layout = (RelativeLayout) mContext.findViewById(R.id.layoutPptPageBg);
			layout.setVisibility(visibility);
			
			TextView textView1 = (TextView) mContext.findViewById(R.id.textViewPptPage); 
			textView1.setVisibility(visibility);
			
			visibility = (mPptMode == 2) ? 
					View.VISIBLE : View.INVISIBLE;
			CanvasImageView canvasImageView = (CanvasImageView) mContext
					.findViewById(R.id.imageViewPptPainting);
			canvasImageView.setVisibility(visibility);
			TouchImageView touchImageView3 = (TouchImageView) mContext
					.findViewById(R.id.imageViewPptPaintingRed);
			touchImageView3.setVisibility(visibility);
			TouchImageView touchImageView4 = (TouchImageView) mContext
					.findViewById(R.id.imageViewPptPaintingBlack);
			touchImageView4.setVisibility(visibility);
			TouchImageView touchImageView5 = (TouchImageView) mContext
					.findViewById(R.id.imageViewPptPaintingYellow);
			touchImageView5.setVisibility(visibility);
			TouchImageView touchImageView6 = (TouchImageView) mContext
					.findViewById(R.id.imageViewPptPaintingGreen);
			touchImageView6.setVisibility(visibility);
			TouchImageView touchImageView7 = (TouchImageView) mContext
					.findViewById(R.id.imageViewPptPaintingBlue);
			touchImageView7.setVisibility(visibility);
			TouchImageView touchImageView8 = (TouchImageView) mContext
					.findViewById(R.id.imageViewPptPaintingClear);
			touchImageView8.setVisibility(visibility);

			TextView textView2 = (TextView) mContext.findViewById(R.id.textViewPptNote);
			textView2.setVisibility(visibility);		
			
			// Rebuilds the action bar menu, because drawMenuItem offers a different menu in
			// painting mode.
			mContext.invalidateOptionsMenu();
		}
		return z;
	}

	/**
	 * Applies a page report: moves the gallery, preview and counter to the 0-based position and
	 * forwards it to the watch. Position -1 means the host shows no slide.
	 */
	public void updateSlide(int position, int pageSwitch) {
		int i = -1;
		boolean bPptIsAvailable = true;

		Log.w("ninepin", "position = " + position);
		Gallery gallery = (Gallery) mContext.findViewById(R.id.galleryPpt);
		if (gallery == null) {
			Log.w("ninepin", "gallery is null !");
		} else {
			if (position == -1) {
				// The host reports no slide: step from the selected item
				 position = gallery.getSelectedItemPosition();
				  // The position is derived by stepping from the current selection: selection 3
				  // with action 5 gives 4, with any other action 2.
				  position += (pageSwitch ==
				  5) ? 1 : i;
				
                bPptIsAvailable = false;
                // The screen falls back to mode 0 and a connected watch is told to close, but the
                // derived position is still shown below if it exists.
                mPptMode = 0;
                switchPptMode();
                if (m_BTservice.BT_isConnected() && m_AsusWearService != null
			&& m_AsusWearService.isConnectedToWear()) {
	            m_AsusWearService.sendMessage("/exit-activity");
	           }
			}

			Log.w("ninepin", "gallery.getCount() = " + gallery.getCount()
					+ ", pos = " + position);

            if (position >= 0 && position < gallery.getCount()) {
                 gallery.setSelection(position);
                 setPptImageView(position);
                 TextView textView = (TextView) mContext.findViewById(R.id.textViewPptPage);
                 String strPage = (position + 1) + "/" + mPptTotalPages;
                 textView.setText(strPage);

                 if (bPptIsAvailable) {
                     updatePageToWear(position);
                  }
               } else if (bPptIsAvailable && mPptTotalPages > 0) {
					updatePageToWear(position);		
               } 
	  }
	}

	public void addActionButton(MenuItem item, int iconRes) {
        item.setIcon(iconRes);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	public void addActionButton(MenuItem item, String title) {
		item.setTitle(title);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	/**
	 * Mode 0 and 1 show the common items plus launch, fullscreen and refresh, whose ids 3, 2 and 4
	 * match processMenuItem; painting mode shows only the up arrow, which arrives as
	 * android.R.id.home.
	 */
	public void drawMenuItem(Menu menu) {
		if ((mPptMode == 1) || (mPptMode == 0)) {
			mContext.drawCommonMenuItem(menu);
			if (mContext.isGoogleServiceAvailable()) {
				// The store item is offered only with Google Play services available and until the
				// store flag has been saved as "true".
				if (!mContext.getPrivateData(KEY_GO_SHOPPING_PRESENTATIONLINK).equals("true")) {
					MenuItem defaultItem = menu.add(1, 24, Menu.NONE, null);
                    addActionButton(defaultItem, R.drawable.ic_action_content_add_circle_outline);
				}
			}
			addActionButton(menu.add(1, 3, Menu.NONE, R.string.PPT_MENU_LAUNCH),
                    R.drawable.icon_actionbar_ppt);
            addActionButton(menu.add(1, 2, Menu.NONE, R.string.PPT_MENU_FULLSCREEN),
                    R.drawable.icon_actionbar_fscn);
			addActionButton(menu.add(1, 4, Menu.NONE, R.string.PPT_MENU_REFRESH),
                    R.drawable.icon_actionbar_refresh);
		} else {
			mContext.getActionBar().setDisplayOptions(
					ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			mContext.getActionBar()
					.setDisplayHomeAsUpEnabled(true);
			mContext.getActionBar().setTitle("Drawing");
		}
	}

	/**
	 * Informs the user that the host reported no slides; the OK button only closes the dialog, and
	 * it cannot be dismissed any other way.
	 */
	public void syncPptDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				if (which == negativeButton) {
				}
			}
		};
		builder.setTitle(R.string.PPT_DIALOG_TITLE);
		builder.setMessage(R.string.PPT_DIALOG_MSG);
		builder.setNegativeButton(R.string.BTN_OK, OkClick);
		Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	public boolean processKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Acting only on ACTION_UP gives one page step per press, since a held key repeats
			// ACTION_DOWN events.
			if (action == KeyEvent.ACTION_UP) { // to avoid duplicated ACTION
				if (m_ControlLock.acquireAtomicLock()) {
					pptSwitchPage((short) 4);
					m_ControlLock.releaseAtomicLock();
				}
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_UP) { // to avoid duplicated ACTION
				if (m_ControlLock.acquireAtomicLock()) {
					pptSwitchPage((short) 5);
					m_ControlLock.releaseAtomicLock();
				}
			}
			break;
		// Other keys return false so the caller can handle them normally.
		default:
			ret = false;
		}
		return ret;
	}
	
	public void onMessageReceived(MessageEvent messageEvent) {
        Log.w("ninepin", "onMessageReceived(), messageEvent.getPath() = "
				+ messageEvent.getPath());
		// Wearable paths are compared without case; next and previous map to page codes 5 and 4
		// like the volume keys.
		if (messageEvent.getPath().equalsIgnoreCase("/ppt-next")) {
			if (m_ControlLock.acquireAtomicLock()) {
				pptSwitchPage((short) 5);
				m_ControlLock.releaseAtomicLock();
			}

		} else if (messageEvent.getPath().equalsIgnoreCase("/ppt-prev")) {
			if (m_ControlLock.acquireAtomicLock()) {
				pptSwitchPage((short) 4);
				m_ControlLock.releaseAtomicLock();
			}

		} else if (messageEvent.getPath().equalsIgnoreCase("/get-page-info")) {
			// Page info is only sent while this screen is active; message 65296 does the reading
			// on a separate thread.
			if (mContext.getCurrentMode() == Globals.CTRL_MODE_PPT) {
				Message msg = new Message();
				msg.what = 65296;
				msg.arg1 = LAUNCH_FROM_WEAR;
				sendMessage(msg);
			}
		} else if (messageEvent.getPath().equalsIgnoreCase("/is-asus:YES")) {
			mContext.savePrivateData("is-asus", "true");
		}
	}

	/**
	 * Reads the current deck's page info from the host and, if the watch is supported, opens or
	 * closes its presentation screen. If the control lock is busy, nothing is read or sent.
	 */
	public void startWearPptMode(int launchFrom) {
		Log.w("ninepin", "startWearPptMode()");
		if (m_ControlLock.acquireAtomicLock()) {
			String pageInfo = getPptPageInfo(launchFrom);// page info
			m_ControlLock.releaseAtomicLock();
			Log.w("ninepin", "getPptPageInfo: " + pageInfo
					+ ", mPptTotalPages = " + mPptTotalPages);
			if (m_AsusWearService != null
					&& m_AsusWearService.isSupportWear()) {
				Log.w("ninepin", "startWearPptMode(), sendMessage...");

				// With pages, the watch gets the page string such as "3/12" before the start
				// command; with none it is told to exit.
				if (mPptTotalPages > 0) {
					m_AsusWearService.sendMessage("/page:" + pageInfo);
					m_AsusWearService.sendMessage("/start-activity");
				} else {
					m_AsusWearService.sendMessage("/exit-activity");
				}
			}
		}
	}

	/**
	 * Sends "page/total" for a 0-based position; with 10 pages, position 0 sends "1/10" and
	 * position 10 is dropped as out of range.
	 */
	public void updatePageToWear(int position) {
		if (m_AsusWearService != null
				&& m_AsusWearService.isConnectedToWear()) {
			if (position + 1 > 0 && position + 1 <= mPptTotalPages) {
                String strPage = (position + 1) + "/" + mPptTotalPages;
				Log.w("ninepin", "MSG_PPT_PAGE + strPage = /page:" + strPage);
                m_AsusWearService.sendMessage("/page:" + strPage);
			}
		}
	}

	@Override
	public void onGestureProcess(int gestureType, Bundle data) {
		switch (gestureType) {
		// Gesture 0 steps forward and 1 steps back; other gestures are ignored.
		case 0:
			gestureSwitchPage((short) 5);
			break;
		case 1:
			gestureSwitchPage((short) 4);
			break;
		default:
			break;
		}
	}

	public void onMaigicFunctionProcess(String str) {
		Log.w("ninepin", "ppt mode: onMaigicFunctionProcess");
		// Saves the painting-mode flag in private data when the text contains the trigger string;
		// nothing in this view reads the flag.
		if(str.contains("asushit:pptpaintmode")) {
			mContext.savePrivateData("pptpaintmode", "true");
			Toast.makeText(mContext, "magic key: enable PPT paint mode!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the host for the page count and, only when it is positive, for the current page, then
	 * stores both as the screen's state; with 12 pages on page 3 it returns "3/12", with no deck
	 * "0/0".
	 */
	public String getPptPageInfo(int launchFrom) {
		int pageNum = getSlideInfo((short) 33, launchFrom);
		int curPage = 0;

		Log.w("ninepin", "getPptPageInfo(), pageNum = " + pageNum);
		if (pageNum > 0) {
			curPage = getSlideInfo((short) 34,
					launchFrom);
			Log.w("ninepin", "getPptPageInfo(), curPage = " + curPage);
		}

		mPptTotalPages = pageNum;
		mPptCurrentPage = curPage;

        return new String(mPptCurrentPage + "/" + mPptTotalPages);
	}

	/**
	 * Sends one info request and blocks until a receiver thread fills the shared buffer. Returns 0
	 * when the request cannot be sent.
	 */
	public int getSlideInfo(final short infoItem, int launchFrom) {
		int infoData = 0;
		if (m_PacketControl.setControlInfoPacket(this, (byte) 0,
				infoItem, launchFrom)) {
			Arrays.fill(m_byRead, (byte) 0);
			m_bWaiting = true;
			new Thread(new Runnable() {
				public void run() {
					m_BTservice.BT_receive(m_byRead);
					m_bWaiting = false;
				}
			}).start();

			// Busy-waits on the calling thread until the receiver thread has filled m_byRead. If
			// BT_receive never returns, this loop never ends; when called from the UI thread, the
			// UI stalls for that long.
			while (m_bWaiting) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			infoData = m_PacketControl.getReadDataInt(m_byRead);
		}
		Log.w("ninepin", "getCurrentPageIndex(), infoData = " + infoData);
		return infoData;
	}

	/**
	 * The thread's looper backs BackgroundHandler; it lives until the handler's exit message quits
	 * the looper.
	 */
	private void startWorkThread() {
        HandlerThread busThread = new HandlerThread("BackgroundHandler");

        busThread.start();
        mBackgroundHandler = new BackgroundHandler(busThread.getLooper());
    }

	public void stopWorkThread() {
        mBackgroundHandler.exit();
    }

	/**
	 * Sent only if the control lock is free; otherwise the packet is dropped.
	 */
	private void sendServerControlPacket(byte topCtl, short controlId) {
		// Before sending anything, let's acquire the lock of control packet.
		if (m_ControlLock.acquireAtomicLock()) {
			m_PacketControl.setControlInfoPacket(this, topCtl, controlId);
			m_ControlLock.releaseAtomicLock();
		}
	}
	
	private void doSleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as the prepare-slide work message, run on the caller's thread.
	 */
	public void prepareSlide() {
		startWearPptMode(LAUNCH_FROM_PHONE);//for wear
		Message UImsg = UiHandler.obtainMessage(65298);
		UiHandler.sendMessage(UImsg);
	}
	
	/**
	 * notify wakes a single waiter; a waiter that starts waiting after this call is not woken by
	 * it.
	 */
	private void setSyncPptObj() {
		synchronized (mSyncPptObj) {
			Log.e("ninepin", "SyncSlideThread(), mSyncPptObj.notify()");
			mSyncPptObj.notify();
		}
	}
	
	public Object getSyncPptObj() {
		return mSyncPptObj;
	}

	private void setReSyncObj() {
		synchronized (mReSyncObj) {
			Log.e("ninepin", "setReSyncObj(), mReSyncObj.notify()");
			mReSyncDone = true;
			mReSyncObj.notify();
		}
	}
	
	/**
	 * Waits in 10 ms slices until the end message -1 arrives or the sync thread stops, then clears
	 * the flag for the next resync.
	 */
	private void waitReSyncObj() {
		synchronized (mReSyncObj) {
			try {
				Log.e("ninepin", "waitReSyncObj(), mReSyncObj.wait()");
				while (!mReSyncDone && m_PacketSyncSlide.isPptSyncThreadRunning()) {
					mReSyncObj.wait(10);
				}
				mReSyncDone = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

    public void stopPptSyncThread() {
		if (m_PacketSyncSlide != null) {
			m_PacketSyncSlide.stopPptSyncThread(true);
		}
    }

	public int getSyncCount() {
		return mSyncCount;
	}
	
	/**
	 * Runs reconnect, resync and readiness work away from the UI thread, reporting back through
	 * UiHandler.
	 */
	private final class BackgroundHandler extends Handler {
		private static final String TAG = "BackgroundHandler";
		public BackgroundHandler(Looper looper) {
			super(looper);
		}

		/**
		 * After the exit message is handled, mBackgroundHandler is null, so no later call may use
		 * it.
		 */
		public void exit() {
			Log.i(TAG, "mBackgroundHandler.exit()");
			Message msg = mBackgroundHandler.obtainMessage(WORKTHREAD_EXIT);
			mBackgroundHandler.sendMessage(msg);
		}

		public void prepareSlide(int delay) {
			Log.i(TAG, "mBackgroundHandler.prepareSlide()");
			Message msg = mBackgroundHandler
					.obtainMessage(WORKTHREAD_PREPARE_SLIDE);
            sendMessageDelayedWithLog(msg, delay);
		}

		/**
		 * Sleeps on a new thread and then calls dispatchMessage there, so handleMessage runs on
		 * that thread, not on the looper, and several delayed messages can run at the same time.
		 */
		public void sendMessageDelayedWithLog(final Message msg,
				final int delay) {
			Log.i(TAG, "mBackgroundHandler.sendMessageDelayed() msg= "
					+ msg.what + " has msg: " + hasMessages(msg.what));
			new Thread(new Runnable() {
				@Override
				public void run() {
					doSleep(delay);
					dispatchMessage(msg);
				}
			}).start();
			Log.i(TAG, "mBackgroundHandler.sendMessageDelayed() has msg: "
					+ hasMessages(msg.what));
		}

		public void startToReceiveUpdate() {
			Log.i(TAG, "mBackgroundHandler.startToReceiveUpdate()");
			Message msg = mBackgroundHandler
					.obtainMessage(WORKTHREAD_I_AM_READY);
			mBackgroundHandler.sendMessage(msg);
		}

		public void reconnectSecondSocket(int showDialog, int delay) {
			Log.i(TAG, "mBackgroundHandler.reconnectSecondSocket(), showDialog = " + showDialog);
			mBackgroundHandler.removeMessages(WORKTHREAD_RECONNECT_SECOND_SOCKET);
			Message msg = mBackgroundHandler.obtainMessage(
					WORKTHREAD_RECONNECT_SECOND_SOCKET, showDialog, -1);
			sendMessageDelayedWithLog(msg, delay);
		}
		
		public void reSync(int delay) {
			Log.i(TAG, "mBackgroundHandler.reSync()");
			mBackgroundHandler.removeMessages(WORKTHREAD_RESYNC);
			Message msg = mBackgroundHandler.obtainMessage(
					WORKTHREAD_RESYNC);
			sendMessageDelayedWithLog(msg, delay);
		}
		
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "mBackgroundHandler.getCurrentMode(), = "
					+ mContext.getCurrentMode());
			// Outside PPT mode only slide preparation still runs; before it, mode 2 matches no
			// case of switchCtrlMode, so only the spotlight-off packet and the watch exit message
			// are sent.
			if (mContext.getCurrentMode() != Globals.CTRL_MODE_PPT) {
				if (msg.what != WORKTHREAD_PREPARE_SLIDE) {
					return;
				}
				switchCtrlMode(2, true);
			}
			Log.i(TAG, "mBackgroundHandler.handleMessage(), msg.what = "
					+ msg.what);
			switch (msg.what) {
			case WORKTHREAD_EXIT:
				// Stops the looper and clears the field; later calls to the helper methods would
				// fail on the null handler.
				getLooper().quit();
				mBackgroundHandler.removeMessages(0, null);
				mBackgroundHandler = null;
				break;
			case WORKTHREAD_PREPARE_SLIDE:
                startWearPptMode(LAUNCH_FROM_PHONE); // for wear
				Message UImsg = UiHandler
						.obtainMessage(65298);
				UiHandler.sendMessage(UImsg);
				break;
			case WORKTHREAD_I_AM_READY:
				// Wait until both connections are up
				while (!mContext.getBTservice().BT_isConnected()
						|| mContext.getCommonService().getState() != 3) {
					Log.e("BackgroundHandler", "mBackgroundHandler.handleMessage(), WORKTHREAD_I_AM_READY !!");
					doSleep(10);
				}
				sendServerControlPacket((byte) 3,
						(short) 41);
				break;
			case WORKTHREAD_RECONNECT_SECOND_SOCKET:
				// Locks the handler so two delayed reconnect messages running on separate threads
				// do not count retries or start syncs at the same time.
				synchronized(this) {
					int showDialog = msg.arg1;
					// Retries only while this screen is shown and a sync is unfinished; a finished
					// sync or a mode change ends the retry loop.
					if (mContext.getCurrentMode() == Globals.CTRL_MODE_PPT && !mIsSyncSlideEnd) {
						if (!mContext.getCommonService().BT_isConnected()) {
							if (mReconnectCount < RECONNECT_COUNT) {
								mReconnectCount++;
								reconnectSecondSocket(showDialog,
										1000);
							} else {
								// BT connection retries fail, back to home
								UiHandler.obtainMessage(6)
										.sendToTarget();
							}
						} else {
							Log.e("BackgroundHandler",
									"m_PacketSyncSlide.isPptSyncThreadRunning() is true !!");
							// Waits for the old sync thread to end so two syncs never share the
							// sync packet.
							while (m_PacketSyncSlide
									.isPptSyncThreadRunning()) {
								Log.e("BackgroundHandler",
										"mBackgroundHandler.handleMessage(), WORKTHREAD_RECONNECT_SECOND_SOCKET !!");
								doSleep(10);
							}
							if (showDialog == 1) {
								UiHandler.obtainMessage(65301)
										.sendToTarget();
							} else {
								Toast.makeText(
										mContext,
										mContext.getString(R.string.PPT_SLIDE_SYNC)
												+ "...", Toast.LENGTH_SHORT)
										.show();
							}
							// Resumes after the last received slide; with 7 images received the
							// sync restarts at 8.
							syncSlideWithHost(mSyncCount + 1, 0);// Re
																	// sync
						}
					}
				}
				break;
			case WORKTHREAD_RESYNC:
				// Restart the slide sync while a previous one is still running
				Log.e("walton", "Globals.MENU_PPT_REFRESH, sync is in progress");
				synchronized (mReSyncObj) {
					mReSyncDone = false;
				}
				// The stop is requested before waiting, so the end message -1 or the thread's end
				// lets waitReSyncObj return.
				m_PacketSyncSlide.stopPptSyncThread(true);
				// Waits until the end message with arg -1 arrives or the sync thread is no
				// longer running.
				waitReSyncObj();
				m_PacketSyncSlide.resetPptParam();
				// Received slides are forgotten and the new sync starts from slide 1 with the
				// fullscreen argument set.
				mSyncCount = 0;
				syncSlideWithHost(mSyncCount + 1, 1);
				break;
			default:
				break;
			}
		}
	}
}
