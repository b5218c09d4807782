/*
 * Runs the presentation-control screen: it inflates its own layout into the hosting activity,
 * wires the on-screen buttons, gallery and drawing canvas, and sends slide, spotlight and
 * highlight commands to the host through packet objects and the Bluetooth service. Control
 * callbacks from the child views all arrive in onCtrlCallbackEvent, while slide-sync and note-sync
 * progress arrives as messages through sendMessage and is handled on the handler's thread. A
 * control lock serializes commands, and several paths deliberately keep it held until a later
 * callback or handler message releases it. The screen has three modes (switch, gallery, painting),
 * and switchPptMode maps the current one onto view visibility. onAttachedToWindow must run before
 * any packet, dialog or handler path is used, because it creates those objects.
 */
package com.teltario.remotelink.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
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

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

@SuppressLint("NewApi")
public class PptView extends GeneralView implements CallbackEvent {

	private static int Lbtn = (-2);

	/**
	 * Hash table to cache the status and image filenames of all touch images
	 */
	private HashMap<Integer, ImageObject> mImgHash = new HashMap<Integer, ImageObject>();

	/**
	 * Hosting activity; both constructors cast the given Context to it, so this view can only be
	 * created inside that activity type.
	 */
	private AsusMainActivity mContext;

	/**
	 * Used to store the current PptView instance
	 */
	private PptView mThis = this;

	/**
	 * Flag for initialization
	 */
	private boolean mInit = false;

	/**
	 * Created in onAttachedToWindow and not cancelable, so the user cannot interact while slides
	 * sync; handler messages 1, 2 and 3 and the refresh menu item call it and therefore need
	 * initialization first.
	 */
	private ProgressDialog mPleaseWaitDlg = null;

	// set to 0 initially, resolved once from the theme's action bar size
	private int mPreservedBeforeInnerLayoutHeight = 0;

	/**
	 * Taken from the activity in onAttachedToWindow; BT_send and pptSwitchPage use it directly, so
	 * it is null until then.
	 */
	private AsusBluetoothService m_BTservice = null;
	private AsusPacket m_PacketControl = null;
	private RelativeLayout mPptLayout = null;
	// 0: switch, 1: gallery, 2: painting
	private int mPptMode = 0;
	private AsusSensorProcess m_SensorProcess = null;

	/**
	 * The total number of slides
	 */
	private int mPptTotalPages = 0;

	/**
	 * The count of synchronized slides from host
	 */
	private int mSyncCount = 0;

	/**
	 * The text string of the speech note in current slide
	 */
	private String mPptNote = "";

	/**
	 * (Page, note) (HashMap)
	 */
	private HashMap<Integer, String> mNoteHash = new HashMap<Integer, String>();

	/**
	 * Rebuilt whenever a slide sync ends with pages; setPptImageView reads slide file paths from
	 * it by gallery position, and it stays null until the first successful sync.
	 */
	private GalleryAdapter mGalleryAdapterPpt = null;

	/**
	 * Each packet object is built in onAttachedToWindow with its own type number and stays null
	 * before that; setSpotlightPacket and resetParameters check for null for this reason.
	 */
	private AsusPacket m_PacketHighlightInfo = null;
	private AsusPacket m_PacketHighlightDraw = null;
	private AsusPacket m_PacketSpotlight = null;
	private AsusPacket m_PacketSyncSlide = null;

	/**
	 * Held between a lightpen release being accepted and its spotlight-off packet being sent, so
	 * only one release can pass while the control lock is still held by the press.
	 */
	private AsusAtomicLock m_LightpenLock = new AsusAtomicLock("lightpen");
	/**
	 * Serializes commands to the host; some paths return without releasing it, and the handler's
	 * SYNC_SLIDE_END and NOTES_END cases or a later callback release it instead.
	 */
	private AsusAtomicLock m_ControlLock = new AsusAtomicLock("control");

	/**
	 * Reused four-byte reply buffer for pptSwitchPage; it is zeroed before every read, so a short
	 * reply leaves zeros.
	 */
	byte[] m_byRead = new byte[4];
	Message m_msg = new Message();
	private int m_iCurrentPage = -1;

	/**
	 * Bound to the thread that creates the view, so worker threads can change views through
	 * sendMessage; arg1 carries the per-message value such as a page number or slide total.
	 */
	private Handler ProcessHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int iMessage = msg.what;
			int iUI = msg.arg1;
			int iCtrlId = msg.arg2;

			switch (iMessage) {
			case 0: { // MSG_DRAWVIEW
				updateDrawView();
				break;
			}

			case 3: { // MSG_SYNC_SLIDE_PROCESS
				Log.w("ninepin", "MSG_SYNC_SLIDE_PROCESS: ppt" + iUI + ".jpg OK");
				// One increment per received slide; the dialog shows e.g. "(4/12)" after the
				// fourth of twelve.
				mSyncCount += 1;
				mPleaseWaitDlg.setMessage(mContext.getString(R.string.PPT_SLIDE_SYNC) + "... (" + mSyncCount + "/"
						+ mPptTotalPages + ")");
				break;
			}

			case 1: { // MSG_SYNC_SLIDE_START
				Log.w("ninepin", "MSG_SYNC_SLIDE_START: total=" + iUI);
				mPptTotalPages = iUI;
				mSyncCount = 0;

				// With no slides on the host the screen drops back to switch mode and tells the
				// user through syncPptDialog instead of showing progress.
				if (mPptTotalPages == 0) {
					mPptMode = 0;
					switchPptMode();
					syncPptDialog();
				} else {
					mPleaseWaitDlg.setMessage(mContext.getString(R.string.PPT_SLIDE_SYNC) + "... (0/" + mPptTotalPages
							+ ")");
				}
				break;
			}

			case 2: { // MSG_SYNC_SLIDE_END
				Log.w("ninepin", "MSG_SYNC_SLIDE_END");
				// arg1 is a 1-based page while the gallery is 0-based; e.g. arg1 3 selects
				// position 2, and arg1 0 gives -1, which updatePptGallery maps to position 0.
				if (updatePptGallery(iUI - 1)) {
					mPptMode = 1;
					switchPptMode();
					// Cached speech notes belong to the previous slide set, so the cache is
					// emptied once the gallery is rebuilt.
					mNoteHash = new HashMap<Integer, String>();
				}
				// Releases the lock that the refresh menu item acquired and left held for the
				// whole sync.
				m_ControlLock.releaseAtomicLock();
				mPleaseWaitDlg.dismiss();
				break;
			}

			case 65293: { // MSG_SYNC_PPT_NOTES_START
				mPptNote = "";
				break;
			}

			case 65294: { // MSG_SYNC_PPT_NOTES_PROCESS
				// Notes arrive in chunks under the bundle key "song" and are appended in arrival
				// order until the end message.
				String notes = msg.getData().getString("song");
				mPptNote += notes;
				break;
			}

			case 65295: { // MSG_SYNC_PPT_NOTES_END
				Log.w("ninepin", "MSG_SYNC_PPT_NOTES_END: mPptNote=" + mPptNote);
				// Carriage returns become newlines, so "a\r\nb" becomes "a\n\nb" in the note view.
				mPptNote = mPptNote.replaceAll("[\\r]", "\n");
				TextView textView = (TextView) mContext.findViewById(R.id.textViewPptNote);
				textView.setText(mPptNote);
				textView.scrollTo(0, 0); // force scroll to top...
				Gallery gallery = (Gallery) mContext.findViewById(R.id.galleryPpt);
				// The note is cached under the gallery position selected when the notes end, so
				// the selection must not have changed since the request was made.
				mNoteHash.put(gallery.getSelectedItemPosition(), mPptNote);
				// Releases the lock left held by the caller when syncSpeechNote had to start a
				// fetch.
				m_ControlLock.releaseAtomicLock();
				break;
			}

			case 16776960: { // menu item
				// Menu selections are routed through the handler with the item id in arg1.
				processMenuItem(iUI);
				break;
			}

			default: {
				break;
			}
			}
		}
	};

	public PptView(Context context) {
		super(context);
		mContext = (AsusMainActivity) context;
		setFocusable(true);
	}

	public PptView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = (AsusMainActivity) context;
		setFocusable(true);
	}

	/**
	 * Every item first takes the control lock and is dropped silently if it is busy. Full screen
	 * and launch send one control code and release the lock at once. Refresh keeps the lock until
	 * the SYNC_SLIDE_END message. Entering painting mode keeps it only when the slide's note has
	 * to be fetched from the host.
	 */
	public void processMenuItem(int item) {
		if (!m_ControlLock.acquireAtomicLock())
			return;
		Log.w("ninepin", "processMenuItem(): item = " + item);

		switch (item) {
		case Menu.FIRST + 1: // full screen
		{
			m_PacketControl.setControlInfoPacket(this, (byte) 0, (short) 2);
			m_ControlLock.releaseAtomicLock();
			break;
		}

		case Menu.FIRST + 2: // launch
		{
			m_PacketControl.setControlInfoPacket(this, (byte) 0, (short) 22);
			m_ControlLock.releaseAtomicLock();
			break;
		}

		case Menu.FIRST + 3: // refresh
		{
			Log.w("ninepin", "*** aquireAtomicLock(): slides");
			Log.w("ninepin", "getCurrentMode() = " + m_PacketSyncSlide.getCurrentMode());

			// The dialog is shown before the sync starts so that progress messages always find it
			// visible; the lock stays held.
			mPleaseWaitDlg.setMessage(mContext.getString(R.string.PPT_SLIDE_SYNC) + "...");
			mPleaseWaitDlg.show();
			syncSlideWithHost();
			break;
		}

		// Handle item selection
		case Menu.FIRST + 9: { // MENU_PPT_PAINTING
			// Only gallery mode can enter painting: the canvas is cleared and the host gets
			// highlight kind 0 with the current color in BGR order and the canvas size.
			if (mPptMode == 1) {
				CanvasImageView canvasImageView = (CanvasImageView) mContext.findViewById(R.id.imageViewPptPainting);
				canvasImageView.clearCanvas();
				Log.w("ninepin", "MENU_PPT_PAINTING: Entering PPT_PAINTING_MODE, Canvas size=(" + canvasImageView.getWidth()
						+ "," + canvasImageView.getHeight() + ")");
				m_PacketHighlightInfo.setPptHighlightInfoPacket((byte) 0,
						canvasImageView.getPaintingColorBgr(), canvasImageView.getWidth(), canvasImageView.getHeight());

				// Show the speech note of the selected slide
				Gallery gallery = (Gallery) mContext.findViewById(R.id.galleryPpt);
				if (syncSpeechNote(gallery.getSelectedItemPosition()))
					m_ControlLock.releaseAtomicLock();

				mPptMode = 2;
				switchPptMode();
			} else if (mPptMode == 2) {
				Log.w("ninepin", "MENU_PPT_PAINTING: Leaving PPT_PAINTING_MODE");
				CanvasImageView canvasImageView = (CanvasImageView) mContext.findViewById(R.id.imageViewPptPainting);
				// Kind 1 tells the host painting ends; the color and size are sent in the same
				// format as on entry.
				m_PacketHighlightInfo.setPptHighlightInfoPacket((byte) 1,
						canvasImageView.getPaintingColorBgr(), canvasImageView.getWidth(), canvasImageView.getHeight());

				mPptMode = 1;
				switchPptMode();
				m_ControlLock.releaseAtomicLock();
			} else if (mPptMode == 0) {
				m_ControlLock.releaseAtomicLock();
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * One-time setup guarded by mInit: it fetches shared services, creates the packet objects and
	 * the wait dialog, sets the ImageObject scale and a vertical offset of status bar plus action
	 * bar height, then builds the layout.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mInit) {
			Log.w("ninepin", "onAttachedToWindow: Initialize");
			m_BTservice = mContext.getBTservice();
			m_SensorProcess = mContext.getSensorProcess();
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

			ImageObject.init(mContext.getRatioX(), mContext.getRatioY(), 0, mContext.getStatusBarHeight()
					+ mContext.getActionBarHeight());
			initUnsaved();

			mInit = true;
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// When the activity content has been replaced and this view's inner layout is gone, the
		// layout is added again and the ImageObject offsets are recomputed.
		if (visibility == View.VISIBLE && mInit) {
			Log.w("ninepin", "onWindowVisibilityChanged: Check if innerlayout is null");

			RelativeLayout innerlayout = (RelativeLayout) mContext.findViewById(R.id.pptInnerLayout);
			if (innerlayout == null) {
				Log.w("ninepin", "onWindowVisibilityChanged: Call initUnsaved");
				initUnsaved();
				ImageObject.init(mContext.getRatioX(), mContext.getRatioY(), 0, mContext.getStatusBarHeight()
						+ mContext.getActionBarHeight());
				invalidate();
			}
		}
	}

	/**
	 * Adds the screen layout to the activity every time it is called but inflates it only once per
	 * mPptLayout. firstTimeAdded gates the navigation bar margin shifts, so they are applied once
	 * to each inflated layout and not again when it is re-added. resetParameters clears
	 * mPptLayout, so the next call inflates and shifts a fresh copy.
	 */
	void initUnsaved() {
		boolean firstTimeAdded = false;
		if (mPptLayout == null) {
			firstTimeAdded = true;

			mPptLayout = (RelativeLayout) mContext.getLayoutInflater().inflate(R.layout.layout_ppt, null);
		}
		mContext.addContentView(mPptLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// galleryPpt
		Gallery gallery = (Gallery) mContext.findViewById(R.id.galleryPpt);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Log.w("ninepin", "galleryPpt: onItemClick, position=" + position);
				// The preview and page label update locally even when the lock is busy; the host
				// is told about the new page only if the lock can be taken.
				setPptImageView(position);

				TextView textView = (TextView) mContext.findViewById(R.id.textViewPptPage);
				textView.setText(String.valueOf(position + 1) + "/" + mPptTotalPages);

				if (m_ControlLock.acquireAtomicLock()) {
					// Control code 23 carries a 1-based page, e.g. gallery position 0 sends page
					// 1.
					m_PacketControl.setControlInfoPacket(mThis, (byte) 0, (short) 23, position + 1);
					m_ControlLock.releaseAtomicLock();
				}
			}
		});

		TextView textView;
		// textViewPptTip
		textView = (TextView) mContext.findViewById(R.id.textViewPptTip);
		textView.setClickable(true);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the tip text starts a slide refresh, the same as the refresh menu item.
				processMenuItem(Menu.FIRST + 3);
			}
		});

		// textViewPptNote
		{
			textView = (TextView) mContext.findViewById(R.id.textViewPptNote);
			textView.setMovementMethod(new ScrollingMovementMethod());
		}

		// offset Y coordinate due to the installation of a soft navbar
		int navHeight = mContext.getNavigationBarHeight();

		// Controls anchored near the bottom move up by the navigation bar height; with a 48-pixel
		// bar, topMargin drops by 48 and the note view height shrinks by 48.
		if (firstTimeAdded) {
			// imageViewCpLine
			ImageView imageView = (ImageView) mContext.findViewById(R.id.imageViewCpLine);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			params.topMargin -= navHeight;
			imageView.setLayoutParams(params);

			// textViewPptNote
			textView = (TextView) mContext.findViewById(R.id.textViewPptNote);
			params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
			params.height -= navHeight;
			textView.setLayoutParams(params);
		}

		// imageViewPptPainting
		CanvasImageView canvasImageView = (CanvasImageView) mContext.findViewById(R.id.imageViewPptPainting);
		canvasImageView.init(this, R.id.imageViewPptPainting);

		// imageViewPptLightpen
		if (mContext.isGyroAvailable()) {
			TouchImageView lightpenView = (TouchImageView) mContext.findViewById(R.id.imageViewPptLightpen);
			lightpenView.init(this, R.id.imageViewPptLightpen, 7,
					R.drawable.btn_lightpen_normal, R.drawable.btn_lightpen_click, 0, 0);
		}

		// imageViewPptPrev
		TouchImageView touchImageView;
		touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPrev);
		touchImageView.init(this, R.id.imageViewPptPrev, 1, R.drawable.btn_pptswitch_prev_normal,
				R.drawable.btn_pptswitch_prev_click, 0, 0);
		if (firstTimeAdded) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView.getLayoutParams();
			params.topMargin -= navHeight;
			touchImageView.setLayoutParams(params);
		}

		// imageViewPptNext
		touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewPptNext);
		touchImageView.init(this, R.id.imageViewPptNext, 1, R.drawable.btn_pptswitch_next_normal,
				R.drawable.btn_pptswitch_next_click, 0, 0);
		if (firstTimeAdded) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView.getLayoutParams();
			params.topMargin -= navHeight;
			touchImageView.setLayoutParams(params);
		}

		// imageViewPptPaintingRed
		TouchImageView paintingToolView;
		paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingRed);
		paintingToolView.init(this, R.id.imageViewPptPaintingRed, 5,
				R.drawable.ppt_painting_red_normal, R.drawable.ppt_painting_red_normal, R.drawable.ppt_painting_red_click,
				0);
		// The button for the canvas's current color starts in state 2, so the palette shows the
		// active color after re-inflation.
		if (canvasImageView.getPaintingColor() == Color.RED)
			paintingToolView.setButtonState(2);

		// imageViewPptPaintingBlack
		paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingBlack);
		paintingToolView.init(this, R.id.imageViewPptPaintingBlack, 5,
				R.drawable.ppt_painting_black_normal, R.drawable.ppt_painting_black_normal,
				R.drawable.ppt_painting_black_click, 0);
		if (canvasImageView.getPaintingColor() == Color.BLACK)
			paintingToolView.setButtonState(2);

		// imageViewPptPaintingWhite
		paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingWhite);
		paintingToolView.init(this, R.id.imageViewPptPaintingWhite, 5,
				R.drawable.ppt_painting_white_normal, R.drawable.ppt_painting_white_normal,
				R.drawable.ppt_painting_white_click, 0);
		if (canvasImageView.getPaintingColor() == Color.WHITE)
			paintingToolView.setButtonState(2);

		// imageViewPptPaintingYellow
		paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingYellow);
		paintingToolView.init(this, R.id.imageViewPptPaintingYellow, 5,
				R.drawable.ppt_painting_yellow_normal, R.drawable.ppt_painting_yellow_normal,
				R.drawable.ppt_painting_yellow_click, 0);
		if (canvasImageView.getPaintingColor() == Color.YELLOW)
			paintingToolView.setButtonState(2);

		// imageViewPptPaintingGreen
		paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingGreen);
		paintingToolView.init(this, R.id.imageViewPptPaintingGreen, 5,
				R.drawable.ppt_painting_green_normal, R.drawable.ppt_painting_green_normal,
				R.drawable.ppt_painting_green_click, 0);
		if (canvasImageView.getPaintingColor() == Color.GREEN)
			paintingToolView.setButtonState(2);

		// imageViewPptPaintingBlue
		paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingBlue);
		paintingToolView.init(this, R.id.imageViewPptPaintingBlue, 5,
				R.drawable.ppt_painting_blue_normal, R.drawable.ppt_painting_blue_normal,
				R.drawable.ppt_painting_blue_click, 0);
		if (canvasImageView.getPaintingColor() == Color.BLUE)
			paintingToolView.setButtonState(2);

		// imageViewPptPaintingClear
		touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingClear);
		touchImageView.init(this, R.id.imageViewPptPaintingClear, 1,
				R.drawable.ppt_painting_clear_normal, R.drawable.ppt_painting_clear_click, 0, 0);

		// imageViewPptPrevSmall
		touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPrevSmall);
		touchImageView.init(this, R.id.imageViewPptPrevSmall, 1,
				R.drawable.btn_pptswitch_prev_normal, R.drawable.btn_pptswitch_prev_click, 0, 0);
		if (firstTimeAdded) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView.getLayoutParams();
			// The small prev and next buttons shift by half the navigation bar height, e.g. 24
			// pixels for a 48-pixel bar.
			params.topMargin -= (navHeight / 2);
			touchImageView.setLayoutParams(params);
		}

		// imageViewPptNextSmall
		touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewPptNextSmall);
		touchImageView.init(this, R.id.imageViewPptNextSmall, 1,
				R.drawable.btn_pptswitch_next_normal, R.drawable.btn_pptswitch_next_click, 0, 0);
		if (firstTimeAdded) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView.getLayoutParams();
			params.topMargin -= (navHeight / 2);
			touchImageView.setLayoutParams(params);
		}

		// set imageViewCpTouchpad
		TouchImageView controlbarView;
		controlbarView = (TouchImageView) mContext.findViewById(R.id.imageViewCpTouchpad);
		controlbarView.init(this, R.id.imageViewCpTouchpad, 5,
				R.drawable.btn_tpmode_off, R.drawable.btn_tpmode_off, R.drawable.btn_tpmode_on, 0);
		if (firstTimeAdded) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlbarView.getLayoutParams();
			params.topMargin -= (navHeight);
			controlbarView.setLayoutParams(params);
		}

		// set imageViewCpPpt
		controlbarView = (TouchImageView) mContext.findViewById(R.id.imageViewCpPpt);
		controlbarView.init(this, R.id.imageViewCpPpt, 5, R.drawable.btn_pptmode_off,
				R.drawable.btn_pptmode_off, R.drawable.btn_pptmode_on, 0);
		// The PPT button of the control bar is set to state 2 because this screen is the active
		// mode.
		controlbarView.setButtonState(2);
		if (firstTimeAdded) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlbarView.getLayoutParams();
			params.topMargin -= (navHeight);
			controlbarView.setLayoutParams(params);
		}

		// set imageViewCpMedia
		controlbarView = (TouchImageView) mContext.findViewById(R.id.imageViewCpMedia);
		controlbarView.init(this, R.id.imageViewCpMedia, 5, R.drawable.btn_mediamode_off,
				R.drawable.btn_mediamode_off, R.drawable.btn_mediamode_on, 0);
		if (firstTimeAdded) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlbarView.getLayoutParams();
			params.topMargin -= (navHeight);
			controlbarView.setLayoutParams(params);
		}

		// set imageViewCpKeyboard
		controlbarView = (TouchImageView) mContext.findViewById(R.id.imageViewCpKeyboard);
		controlbarView.init(this, R.id.imageViewCpKeyboard, 5, R.drawable.btn_keyboard_off,
				R.drawable.btn_keyboard_off, R.drawable.btn_keyboard_on, 0);
		if (firstTimeAdded) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlbarView.getLayoutParams();
			params.topMargin -= (navHeight);
			controlbarView.setLayoutParams(params);
		}

		// The action bar height is resolved once and cached; if the theme attribute does not
		// resolve it stays 0, the spacer is left alone and the lookup repeats on the next call.
		if (mPreservedBeforeInnerLayoutHeight == 0) {
			// get the calculated actionBar height from Resource data
			TypedValue tv = new TypedValue();
			if (mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
				mPreservedBeforeInnerLayoutHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources()
						.getDisplayMetrics());
		}

		if (mPreservedBeforeInnerLayoutHeight != 0) {
			// preservedBeforeInnerLayout (according to actionbar size)
			LinearLayout preserved = (LinearLayout) mContext.findViewById(R.id.preservedBeforeInnerLayout);
			RelativeLayout.LayoutParams paramsRelative = (RelativeLayout.LayoutParams) preserved.getLayoutParams();
			paramsRelative.height = mPreservedBeforeInnerLayoutHeight;
			preserved.setLayoutParams(paramsRelative);
			Log.w("ninepin", "initUnsaved: The height of preservedBeforeInnerLayout is " + paramsRelative.height);
		}

		// Only switch mode reapplies visibility here; the other modes keep whatever visibility the
		// layout has until switchPptMode runs.
		if (mPptMode == 0)
			switchPptMode();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Fills the background and records mode 2 on every draw; onCtrlCallbackEvent ignores
		// controls unless this mode is current.
		canvas.drawColor(Color.rgb(46, 56, 74));

		// Mark the PPT view as the current mode
		mContext.setCurrentMode(2);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean refresh = false;
		int iGestureState = event.getAction();

		int x = (int) event.getX(0);
		int y = (int) event.getY(0) + mContext.getStatusBarHeight() + mContext.getActionBarHeight();

		if (refresh)
			invalidate();

		return true;
	}

	/**
	 * Hook checked before each control action; it always allows the action.
	 */
	public boolean prePacketProcess(int rid) {
		return true;
	}

	public boolean postPacketProcess() {
		return true;
	}

	/**
	 * Dispatches every child control event. A busy control lock normally blocks the event, with
	 * two exceptions: painting moves and lifts in painting mode, and a lightpen release that can
	 * take the lightpen lock. Example: a lightpen press (state 1) takes the control lock, sends
	 * spotlight on and keeps the lock; other buttons are then rejected; the release (state 0)
	 * fails to take the control lock, takes the lightpen lock, sends spotlight off and releases
	 * both locks.
	 */
	public void onCtrlCallbackEvent(int rid) {
		CustomCtrlView obj = (CustomCtrlView) mContext.findViewById(rid);

		if (obj != null) {
			int state = obj.getState();
			boolean bReleaseControlLock = true;
			boolean bReleaseLightpenLock = false;

			// After switchCtrlMode sets another mode, later callbacks from this screen's controls
			// stop here.
			if (mContext.getCurrentMode() == 2) {
				Log.w("ninepin", "onCtrlCallbackEvent: PptView, rid = " + rid + ", state = " + state);
			} else
				return;

			if (!m_ControlLock.acquireAtomicLock()) {
				if (mPptMode == 2) {
					// In painting mode a stroke's down event holds the lock, so only its move (2)
					// and up (1) events may pass while it is held.
					if (rid != R.id.imageViewPptPainting || !(state == 2 || state == 1))
						return;
				} else if (rid != R.id.imageViewPptLightpen || state != 0 || !m_LightpenLock.acquireAtomicLock())
					return;
			}

			if (!prePacketProcess(rid)) {
				Log.w("ninepin", "onCtrlCallbackEvent: prePacketProcess returned false");
				return;
			}

			if (rid == R.id.imageViewCpTouchpad) {
				// State 2 means the control bar button was selected; the switch is postponed so it
				// happens after this callback returns.
				if (state == 2)
					switchCtrlMode(1, true);
			} else if (rid == R.id.imageViewCpPpt) {
				// already in PPT mode
			} else if (rid == R.id.imageViewCpMedia) {
				if (state == 2)
					switchCtrlMode(3, true);
			} else if (rid == R.id.imageViewCpKeyboard) {
				if (state == 2)
					switchCtrlMode(4, true);
			} else if (rid == R.id.imageViewPptLightpen) {
				if (state == 0) {
					// Spotlight off on release; the lightpen lock is released at the end together
					// with the control lock.
					m_PacketSpotlight.setSpotlightPacket(this, false, true);
					bReleaseLightpenLock = true;
				} else if (state == 1) {
					m_PacketSpotlight.setSpotlightPacket(this, true, true);
					// Spotlight stays on while pressed, so the control lock is kept until the
					// release.
					bReleaseControlLock = false;
				}
			} else if (rid == R.id.imageViewPptPrev || (rid == R.id.imageViewPptPrevSmall)) {
				if (state == 0) {
					// Action 4 moves to the previous slide and 5 to the next; pptSwitchPage also
					// updates the gallery from the host's reply.
					pptSwitchPage((short) 4);

					// The small buttons appear only in painting mode, so the old drawing is
					// cleared and the new slide's note loaded; if that note must be fetched, the
					// lock stays held until the notes end.
					if (rid == R.id.imageViewPptPrevSmall) {
						CanvasImageView canvasImageView = (CanvasImageView) mContext
								.findViewById(R.id.imageViewPptPainting);
						canvasImageView.clearCanvas();

						Gallery gallery = (Gallery) mContext.findViewById(R.id.galleryPpt);
						if (!syncSpeechNote(gallery.getSelectedItemPosition()))
							bReleaseControlLock = false;
					}
				}
			} else if (rid == R.id.imageViewPptNext || (rid == R.id.imageViewPptNextSmall)) {
				if (state == 0) {
					pptSwitchPage((short) 5);

					if (rid == R.id.imageViewPptNextSmall) {
						CanvasImageView canvasImageView = (CanvasImageView) mContext
								.findViewById(R.id.imageViewPptPainting);
						canvasImageView.clearCanvas();

						Gallery gallery = (Gallery) mContext.findViewById(R.id.galleryPpt);
						if (!syncSpeechNote(gallery.getSelectedItemPosition()))
							bReleaseControlLock = false;
					}
				}
			} else if (rid == R.id.imageViewPptPaintingRed || rid == R.id.imageViewPptPaintingBlack
					|| rid == R.id.imageViewPptPaintingWhite || rid == R.id.imageViewPptPaintingYellow
					|| rid == R.id.imageViewPptPaintingGreen || rid == R.id.imageViewPptPaintingBlue) {
				CanvasImageView canvasImageView = (CanvasImageView) mContext.findViewById(R.id.imageViewPptPainting);
				// Red is the default, and each later matching test overrides it, so exactly one
				// color results from the tapped button.
				int newColor = Color.RED;
				if (rid == R.id.imageViewPptPaintingBlack)
					newColor = Color.BLACK;
				if (rid == R.id.imageViewPptPaintingWhite)
					newColor = Color.WHITE;
				if (rid == R.id.imageViewPptPaintingYellow)
					newColor = Color.YELLOW;
				if (rid == R.id.imageViewPptPaintingGreen)
					newColor = Color.GREEN;
				if (rid == R.id.imageViewPptPaintingBlue)
					newColor = Color.BLUE;

				// Tapping the active color does nothing; otherwise the buttons behave as radio
				// buttons and the host gets highlight kind 0 with the new color.
				if (newColor != canvasImageView.getPaintingColor()) {
					TouchImageView paintingToolView;
					paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingRed);
					paintingToolView.setButtonState(rid == R.id.imageViewPptPaintingRed ? 2 : 0);
					paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingBlack);
					paintingToolView.setButtonState(rid == R.id.imageViewPptPaintingBlack ? 2 : 0);
					paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingWhite);
					paintingToolView.setButtonState(rid == R.id.imageViewPptPaintingWhite ? 2 : 0);
					paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingYellow);
					paintingToolView.setButtonState(rid == R.id.imageViewPptPaintingYellow ? 2 : 0);
					paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingGreen);
					paintingToolView.setButtonState(rid == R.id.imageViewPptPaintingGreen ? 2 : 0);
					paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingBlue);
					paintingToolView.setButtonState(rid == R.id.imageViewPptPaintingBlue ? 2 : 0);

					canvasImageView.setPaintingColor(newColor);
					m_PacketHighlightInfo.setPptHighlightInfoPacket((byte) 0,
							canvasImageView.getPaintingColorBgr(), canvasImageView.getWidth(),
							canvasImageView.getHeight());
				}
			} else if (rid == R.id.imageViewPptPaintingClear) {
				CanvasImageView canvasImageView = (CanvasImageView) mContext.findViewById(R.id.imageViewPptPainting);
				canvasImageView.clearCanvas();
				// Kind 3 makes the host clear its highlight, matching the local clear of the
				// canvas.
				m_PacketHighlightInfo.setPptHighlightInfoPacket((byte) 3,
						canvasImageView.getPaintingColorBgr(), canvasImageView.getWidth(), canvasImageView.getHeight());
			} else if (rid == R.id.imageViewPptPainting) {
				int action = ((CanvasImageView) obj).getState();
				Point pos = ((CanvasImageView) obj).getLastPaintingPos();
				Log.w("ninepin", "onCtrlCallbackEvent: imageViewPptPainting, action=" + action + ", pos=(" + pos.x + ","
						+ pos.y + ")");

				// Down (0) starts a host stroke and move (2) extends it, both keeping the lock; up
				// (1) ends the stroke and lets the lock go.
				if (action == 0) {
					m_PacketHighlightDraw.enablePptHighlightDraw(true, pos.x, pos.y);
					bReleaseControlLock = false;
				} else if (action == 2) {
					m_PacketHighlightDraw.setPptHighlightDrawPacket(pos.x, pos.y);
					bReleaseControlLock = false;
				} else if (action == 1) {
					m_PacketHighlightDraw.enablePptHighlightDraw(false, pos.x, pos.y);
				}
			}

			postPacketProcess();
			if (bReleaseControlLock)
				m_ControlLock.releaseAtomicLock();
			if (bReleaseLightpenLock)
				m_LightpenLock.releaseAtomicLock();
		}
	}

	/**
	 * Registers the spec in the shared global table and keeps an ImageObject for the same key in
	 * this view's cache.
	 */
	public void putImgHashItem(int key, ImageSpec spec) {
		Globals.SPEC_INFO.put(key, spec);
		ImageObject item = new ImageObject(this, key);
		mImgHash.put(key, item);
	}

	public void updateCtrlPanel() {

	}

	/**
	 * Turns the spotlight off first so it does not stay on after leaving the screen. With
	 * postpone, the current mode changes at once, so further control callbacks stop dispatching,
	 * and the view swap is posted to run after the current callback returns; without postpone the
	 * swap happens immediately.
	 */
	void switchCtrlMode(int mode, boolean postpone) {
		m_PacketSpotlight.setSpotlightPacket(this, false, true);

		switch (mode) {
		case 1: { // touchpad
			if (!postpone)
				mContext.setTouchpadView();
			else {
				mContext.setCurrentMode(1);
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mContext.setTouchpadView();
					}
				});
			}
			break;
		}

		case 2: { // ppt
			if (!postpone)
				mContext.setPptView();
			else {
				mContext.setCurrentMode(2);
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mContext.setPptView();
					}
				});
			}
			break;
		}

		case 3: { // media
			if (!postpone)
				mContext.setMediaView();
			else {
				mContext.setCurrentMode(3);
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mContext.setMediaView();
					}
				});
			}
			break;
		}

		case 4: { // keyboard
			if (!postpone)
				mContext.setKeyboardView();
			else {
				mContext.setCurrentMode(4);
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mContext.setKeyboardView();
					}
				});
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Returns true only when slides exist and the gallery is present. A new adapter sized to the
	 * slide count and gallery height replaces the old one, then the given position is selected,
	 * previewed and labelled; -1 falls back to the first slide.
	 */
	private boolean updatePptGallery(int position) {
		boolean updated = false;

		if (mPptTotalPages > 0) {
			Gallery gallery = (Gallery) mContext.findViewById(R.id.galleryPpt);
			if (gallery != null) {
				mGalleryAdapterPpt = new GalleryAdapter(mContext, mPptTotalPages, gallery.getHeight());
				gallery.setAdapter(mGalleryAdapterPpt);
				if (position == -1)
					position = 0;
				gallery.setSelection(position);
				setPptImageView(position);

				TextView textView = (TextView) mContext.findViewById(R.id.textViewPptPage);
				textView.setText(String.valueOf(position + 1) + "/" + mPptTotalPages);

				updated = true;
			}
		}

		return updated;
	}

	/**
	 * Decodes the slide file for this position and scales it to a 4:3 box whose height is 212
	 * scaled by the activity's Y ratio; e.g. ratio 1.5 gives height 318 and width 424. The same
	 * bitmap feeds the gallery preview and the painting canvas, and a missing file only logs.
	 */
	void setPptImageView(int position) {
		InputStream is = null;
		try {
			is = new FileInputStream(mGalleryAdapterPpt.get(position));
			Bitmap bmp = BitmapFactory.decodeStream(is);

			int height = (int) (212 * mContext.getRatioY());
			int width = (int) (height / 0.75);
			Bitmap bmpScaled = Bitmap.createScaledBitmap(bmp, width, height, true);

			ImageView imageView = (ImageView) mContext.findViewById(R.id.imageViewPpt);
			imageView.setImageBitmap(bmpScaled);

			CanvasImageView canvasImageView = (CanvasImageView) mContext.findViewById(R.id.imageViewPptPainting);
			canvasImageView.setImageBitmap(bmpScaled);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void updateDrawView() {
		invalidate();
	}

	/**
	 * Sends raw bytes through the activity's Bluetooth service; packet objects given this view as
	 * their first argument can send through it.
	 */
	public void BT_send(byte[] data) {
		m_BTservice.BT_send(data);
	}

	public void onRequestReceived(int request, int result, Intent intent) {
	}

	/**
	 * Back goes straight to touchpad mode without postponing, and only when no command holds the
	 * lock.
	 */
	public void onBackPressed() {
		if (m_ControlLock.acquireAtomicLock()) {
			switchCtrlMode(1, false);
			m_ControlLock.releaseAtomicLock();
		}
	}

	/**
	 * Spotlight offsets are dropped before onAttachedToWindow has created the packet.
	 */
	public void setSpotlightPacket(short offsetX, short offsetY) {
		if (m_PacketSpotlight != null)
			m_PacketSpotlight.setSpotlightPacket(this, offsetX, offsetY);
	}

	/**
	 * Starts the slide-sync thread in the sync packet object; its progress comes back as handler
	 * messages 1, 3 and 2.
	 */
	public void syncSlideWithHost() {
		m_PacketSyncSlide.setSyncSlideThread(this);
	}

	public void sendMessage(Message msg) {
		ProcessHandler.sendMessage(msg);
	}

	/**
	 * Clears the mode and both locks and drops the inflated layout, so the next initUnsaved builds
	 * the screen from scratch.
	 */
	public void resetParameters() {
		mPptMode = 0;
		m_LightpenLock.releaseAtomicLock();
		m_ControlLock.releaseAtomicLock();
		if (m_PacketSyncSlide != null)
			m_PacketSyncSlide.resetPptParam();
		mPptLayout = null;
	}

	/**
	 * Sends the page command and, if sending succeeds, reads four bytes synchronously. The reply
	 * is read as a 1-based page; e.g. reply 5 selects position 4, and reply 0 gives -1, which
	 * updateSlide turns into a step from the current selection.
	 */
	public void pptSwitchPage(short action) {
		if (m_PacketControl.setControlInfoPacket(this, (byte) 0, action)) {
			Arrays.fill(m_byRead, (byte) 0);
			m_BTservice.BT_receive(m_byRead);
			updateSlide(m_PacketControl.getReadDataInt(m_byRead) - 1, action);
		}
	}

	public void processGesture(String gesture) {
		// Gestures are ignored while painting so a swipe cannot change slides under a drawing.
		if (mPptMode == 2)
			return;

		if (!m_ControlLock.acquireAtomicLock())
			return;

		if (gesture.equals("ppt_pre"))
			pptSwitchPage((short) 4);
		else if (gesture.equals("ppt_next"))
			pptSwitchPage((short) 5);

		m_ControlLock.releaseAtomicLock();
	}

	public void clearPptDir() {
		if (mGalleryAdapterPpt != null)
			mGalleryAdapterPpt.deleteAllPpts();
	}

	/**
	 * Returns true when the note came from the cache and is already shown. False means a fetch for
	 * the 1-based page was started, and the caller must keep the control lock held until the
	 * NOTES_END message releases it.
	 */
	private boolean syncSpeechNote(int page) {
		boolean synced = false;

		// Use the cached note if this page was synced before
		String cache = mNoteHash.get(page);
		if (cache != null) {
			Log.w("ninepin", "syncSpeechNote: Cached found");
			TextView textView = (TextView) mContext.findViewById(R.id.textViewPptNote);
			textView.setText(cache);
			synced = true;
		} else {
			Log.w("ninepin", "syncSpeechNote: setSyncPptNotesThread");
			m_PacketControl.setSyncPptNotesThread(this, page + 1);
		}

		return synced;
	}

	public void switchPptMode() {
		int visibility;

		// Lightpen and large prev and next buttons appear in switch and gallery modes, the tip
		// only in switch mode, and the gallery, preview and page label only in gallery mode.
		visibility = (mPptMode == 0 || mPptMode == 1) ? View.VISIBLE : View.INVISIBLE;
		TouchImageView lightpenView = (TouchImageView) mContext.findViewById(R.id.imageViewPptLightpen);
		lightpenView.setVisibility(visibility);
		TouchImageView ppttoolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPrev);
		ppttoolView.setVisibility(visibility);
		ppttoolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptNext);
		ppttoolView.setVisibility(visibility);

		visibility = (mPptMode == 0) ? View.VISIBLE : View.INVISIBLE;
		TextView textView = (TextView) mContext.findViewById(R.id.textViewPptTip);
		textView.setVisibility(visibility);

		visibility = (mPptMode == 1) ? View.VISIBLE : View.INVISIBLE;
		Gallery gallery = (Gallery) mContext.findViewById(R.id.galleryPpt);
		gallery.setVisibility(visibility);
		ImageView imageView = (ImageView) mContext.findViewById(R.id.imageViewPpt);
		imageView.setVisibility(visibility);
		RelativeLayout relativeLayout = (RelativeLayout) mContext.findViewById(R.id.layoutPptPageBg);
		relativeLayout.setVisibility(visibility);
		textView = (TextView) mContext.findViewById(R.id.textViewPptPage);
		textView.setVisibility(visibility);

		// Canvas, palette, clear button, note view and small prev and next buttons are shown only
		// in painting mode.
		visibility = (mPptMode == 2) ? View.VISIBLE : View.INVISIBLE;
		CanvasImageView canvasImageView = (CanvasImageView) mContext.findViewById(R.id.imageViewPptPainting);
		canvasImageView.setVisibility(visibility);
		TouchImageView paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingRed);
		paintingToolView.setVisibility(visibility);
		paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingBlack);
		paintingToolView.setVisibility(visibility);
		paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingWhite);
		paintingToolView.setVisibility(visibility);
		paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingYellow);
		paintingToolView.setVisibility(visibility);
		paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingGreen);
		paintingToolView.setVisibility(visibility);
		paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingBlue);
		paintingToolView.setVisibility(visibility);
		paintingToolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPaintingClear);
		paintingToolView.setVisibility(visibility);

		textView = (TextView) mContext.findViewById(R.id.textViewPptNote);
		textView.setVisibility(visibility);

		ppttoolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptPrevSmall);
		ppttoolView.setVisibility(visibility);
		ppttoolView = (TouchImageView) mContext.findViewById(R.id.imageViewPptNextSmall);
		ppttoolView.setVisibility(visibility);
	}

	/**
	 * A position of -1 means the host gave no page, so the code steps from the current selection:
	 * action 5 moves forward, any other action back. Out-of-range results are ignored; e.g. with
	 * 10 slides and index 9 selected, next gives 10 and nothing changes.
	 */
	public void updateSlide(int position, int pageSwitch) {
		Log.w("ninepin", "position = " + position);

		Gallery gallery = (Gallery) mContext.findViewById(R.id.galleryPpt);

		if (gallery != null) {
			if (position == -1) {
				position = gallery.getSelectedItemPosition();
				if (pageSwitch == 5) {
					position++;
				} else {
					position--;
				}
			}

			if (position >= 0 && position < gallery.getCount()) {
				gallery.setSelection(position);
				setPptImageView(position);
				TextView textView = (TextView) mContext.findViewById(R.id.textViewPptPage);
				textView.setText(String.valueOf(position + 1) + "/" + mPptTotalPages);
			}
		}
	}

	public void addActionButton(MenuItem item, int icon) {
		item.setIcon(icon);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	/**
	 * Disconnect sits in group 0; the other items are in group 1 and are always shown as action
	 * bar icons. Their ids match the cases handled in processMenuItem.
	 */
	public void drawMenuItem(Menu menu) {
		menu.add(0, Menu.FIRST, 0, R.string.MENU_DISCONNECT);
		MenuItem item;
		item = menu.add(1, Menu.FIRST + 2, 0, R.string.PPT_MENU_LAUNCH);
		addActionButton(item, R.drawable.icon_actionbar_ppt);
		item = menu.add(1, Menu.FIRST + 1, 0, R.string.PPT_MENU_FULLSCREEN);
		addActionButton(item, R.drawable.icon_actionbar_fscn);
		item = menu.add(1, Menu.FIRST + 3, 0, R.string.PPT_MENU_REFRESH);
		addActionButton(item, R.drawable.icon_actionbar_refresh);
	}

	/**
	 * Non-cancelable notice shown when the host reports zero slides; its button only dismisses it.
	 */
	public void syncPptDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		};

		builder.setTitle(R.string.PPT_DIALOG_TITLE);
		builder.setMessage(R.string.PPT_DIALOG_MSG);
		builder.setNegativeButton(R.string.BTN_OK, OkClick);

		Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}
}
