/*
 * Shows the power-control panel inside the host activity and turns taps on its five power buttons
 * into control packets sent over Bluetooth. The first attach to the window gets the Bluetooth
 * service and creates the packet sender, then builds the panel through initUnsaved. initUnsaved
 * runs again whenever the panel's inner layout is missing from the activity. A power tap first
 * opens a confirmation dialog, and its positive button passes the remembered id to
 * onCtrlCallbackEvent. That call sends the command and starts a thread that repeats a request
 * while the link stays up. The mode buttons are TouchImageViews that call back into the same
 * method to switch to the touchpad, PPT or media views.
 */
package com.teltario.remotelink;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class PowerControlView extends GeneralView implements CallbackEvent{
	
	/**
	 * Host activity; the constructor casts the given context to it, so this view can only be
	 * created from that activity.
	 */
	private AsusMainActivity mContext = null;
	private AsusPacket m_PacketControl = null;
	private RelativeLayout mLayout = null;
	/**
	 * Action-bar height in pixels, resolved once from the theme; 0 means not resolved yet, and
	 * then the spacer keeps its layout height.
	 */
	private int mPreservedBeforeInnerLayoutHeight = 0;

	/**
	 * Set after the first onAttachedToWindow; resetParameters clears it so the next attach
	 * rebuilds everything.
	 */
	private boolean mInit = false;
	private AsusBluetoothService m_BTservice = null;
	/**
	 * Static so the dialog's positive-button listener can read the id stored by ComfirmAction; the
	 * most recently opened dialog's id wins, across all instances.
	 */
	private static int m_iLastClickedButton = 0;
	
	/**
	 * Created with the no-argument constructor, so messages from sendMessage are handled on the
	 * thread that built this view.
	 */
	private Handler ProcessHandler  = new Handler(){ 
	    public void handleMessage(Message msg) 
	    {     
	       super.handleMessage(msg);    	
	       int res = msg.what;
	       int param1 = msg.arg1;
	       int param2 = msg.arg2;
	     }
	};
	
	public PowerControlView(Context context) {
		super(context);
		mContext = (AsusMainActivity)context;
	}

	//CustomCtrlView的內部按鈕所發出回呼事件的處理API
	public void onCtrlCallbackEvent(int rid){		
		// Looked up in the activity, so the id must belong to a view in its current content; the
		// mode check passes while onDraw keeps setting the power-control mode.
		View PointV = mContext.findViewById(rid);
		//11 = power control mode
		if (PointV != null && mContext.getCurrentMode() == Globals.CTRL_MODE_POWCONTROL) {
			// The mode buttons are type 5, so state 2 is reached by a release inside the button or
			// seen on a press while it is already on; only then is the mode switched, deferred
			// until this touch handling returns.
			if (PointV instanceof TouchImageView) {
				TouchImageView tiv = (TouchImageView) PointV;
				int iState = tiv.getState();
				Message msg = new Message();

				if (rid==R.id.imageViewCpTouchpad){
					if(iState==2){
						switchCtrlMode(1, true);
					}
				}else if(rid==R.id.imageViewCpPpt){
					if(iState==2){
						switchCtrlMode(2, true);
					}
				}else if(rid==R.id.imageViewCpMedia){
					if(iState==2){
						switchCtrlMode(3, true);
					}
				}
			} else {
				// Views that are not TouchImageViews arrive here; each of the five power ids sends
				// a tracker event and one control packet with its own fixed command code.
				if(rid == R.id.powcontrolSleep){
					mContext.trackerSendEventData("Function", "Sleep", "Click");
					m_PacketControl.setControlInfoPacket(null,(byte)2,(short)35);
				}else if(rid == R.id.powcontrolHibernate){
					mContext.trackerSendEventData("Function", "Hibernate", "Click");
					m_PacketControl.setControlInfoPacket(null,(byte)2,(short)36);
				}else if(rid == R.id.powcontrolLogoff){
					mContext.trackerSendEventData("Function", "Logoff", "Click");
					m_PacketControl.setControlInfoPacket(null,(byte)2,(short)39);
				}else if(rid == R.id.powcontrolRestart){
					mContext.trackerSendEventData("Function", "Restart", "Click");
					m_PacketControl.setControlInfoPacket(null,(byte)2,(short)38);
				}else if(rid == R.id.powcontrolShutdown){
					mContext.trackerSendEventData("Function", "Shutdown", "Click");
					m_PacketControl.setControlInfoPacket(null,(byte)2,(short)37);
				}
				
				// Up to 15 request packets follow. The delay grows by count*20 ms after each send:
				// 200, 220, 260, 320, 400 ms and so on, about 14.2 s over 15 rounds. The do-while
				// sends at least once and stops early once the service reports the link
				// disconnected.
				Thread monitorThread = new Thread(new Runnable() {
					int MaxRequestTimes = 15;
					
					@Override
					public void run() {
						int millisecond = 200;
						int count = 0;
						do{
							sleep(millisecond);
							//Send a request packet, with a growing delay, while still connected
							m_PacketControl.setControlInfoPacket(null, (byte)3,(short)42);
							count++;
							millisecond+=(count*20);
						
						}while(count < MaxRequestTimes && m_BTservice.BT_isConnected());
					}
				});
				monitorThread.start();
			}
		}
	}

	/**
	 * Interruption is caught and only printed, so an interrupted sleep just ends early and the
	 * polling loop carries on.
	 */
	private void sleep(int milli)  {
		try {
			Thread.sleep(milli);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Creates the service reference and packet sender that onCtrlCallbackEvent and its polling
		// thread use; the top margin offsets ImageObject by the status bar and action bar heights.
		if (!mInit) {
			Log.w("ninepin", "onAttachedToWindow: Initialize");
			m_BTservice = mContext.getBTservice();
		    m_PacketControl = new AsusPacket(3, mContext);
		    
			int leftMargin = 0;
			int topMargin = mContext.getStatusBarHeight() + mContext.getActionBarHeight();
			ImageObject.init(mContext.getRatioX(), mContext.getRatioY(), leftMargin, topMargin);
			initUnsaved();
			mInit = true;
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// If the view is shown again after init and the activity no longer holds
		// controlInnerLayout, the panel is rebuilt; initUnsaved re-adds the already inflated
		// mLayout because it is still set.
		if (visibility==VISIBLE && mInit) {
			Log.w("ninepin", "onWindowVisibilityChanged: Check if innerlayout is null");
			RelativeLayout innerlayout = (RelativeLayout)mContext.findViewById(R.id.controlInnerLayout);
			if (innerlayout==null) {
				Log.w("ninepin", "onWindowVisibilityChanged: Call initUnsaved");
				initUnsaved();
				int leftMargin = 0;
				int topMargin = mContext.getStatusBarHeight() + mContext.getActionBarHeight();
				ImageObject.init(mContext.getRatioX(), mContext.getRatioY(), leftMargin, topMargin);				
				invalidate();
			}
		}
	}

	/**
	 * Opens a confirmation dialog for a power button; nothing is sent until its positive button is
	 * pressed.
	 */
	private void ComfirmAction(int rid) {
		m_iLastClickedButton = rid;		//Callback 時使用
		AlertDialog.Builder reLink2RemoteDlg = new AlertDialog.Builder(mContext);
		reLink2RemoteDlg.setMessage(R.string.POWERCON_NOTIFICATION_RECHECK);
		
		reLink2RemoteDlg.setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		int posbtn_string_id = 0;

		if(rid == R.id.powcontrolSleep){
			posbtn_string_id = R.string.POWERCON_SLEEP;
		}else if(rid == R.id.powcontrolHibernate){
			posbtn_string_id = R.string.POWERCON_HIBERNATE;
		}else if(rid == R.id.powcontrolLogoff){
			posbtn_string_id = R.string.POWERCON_LOGOFF;
		}else if(rid == R.id.powcontrolRestart){
			posbtn_string_id = R.string.POWERCON_RESTART;
		}else if(rid == R.id.powcontrolShutdown){
			posbtn_string_id = R.string.POWERCON_SHUTDOWN;
		}
		
		reLink2RemoteDlg.setPositiveButton(posbtn_string_id,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							//Send Command to PC Server
							int rid = m_iLastClickedButton;
							// Reads the static id rather than a captured one, so the send goes
							// through onCtrlCallbackEvent, including its power-control mode check.
							onCtrlCallbackEvent(rid);
							dialog.dismiss();
					}
				});

		Dialog dlg = reLink2RemoteDlg.create();
		dlg.show();
	}
	
	private void initPowerControlButton(){
		//Set Listener
		OnClickListener pcListener = new OnClickListener() {
			public void onClick(View v) {
				ComfirmAction(v.getId());
			}
		};
		
		PowerControlButton sleepButton = (PowerControlButton) mContext.findViewById(R.id.powcontrolSleep);
		sleepButton.setOnClickListener(pcListener);
		
		PowerControlButton hibernateButton = (PowerControlButton) mContext.findViewById(R.id.powcontrolHibernate);
		hibernateButton.setOnClickListener(pcListener);
		
		PowerControlButton logoffButton = (PowerControlButton) mContext.findViewById(R.id.powcontrolLogoff);
		logoffButton.setOnClickListener(pcListener);
		
		PowerControlButton restartButton = (PowerControlButton) mContext.findViewById(R.id.powcontrolRestart);
		restartButton.setOnClickListener(pcListener);
		
		PowerControlButton shutdownButton = (PowerControlButton) mContext.findViewById(R.id.powcontrolShutdown);
		shutdownButton.setOnClickListener(pcListener);
	}
	
	/**
	 * Builds or rebuilds the panel. The layout is inflated only while mLayout is null but is added
	 * to the activity on every call; firstTimeAdded gates the steps that must not repeat on the
	 * reused layout.
	 */
	void initUnsaved() {
		boolean firstTimeAdded = false;
		if (mLayout == null) {
			firstTimeAdded = true;
			mLayout = (RelativeLayout)mContext.getLayoutInflater().inflate(R.layout.layout_power_control, null);
		}	
	
		//Add the power control layout to mContext's layout
		mContext.addContentView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Upward shift for the bottom line and the mode buttons: the navigation bar height, plus
		// the ad height when a banner is loaded.
		int nBannerFix = mContext.getNavigationBarHeight();
		if(mContext.loadAdMobBanner()){
			nBannerFix += mContext.getAdHeight();
		}
		
		//Shift the imageViewCpLine up by the navigation bar (and banner) height
		if (firstTimeAdded) {
			// Margins are reduced only after a fresh inflation; repeating this on the reused
			// layout would shift the views up again on each rebuild.
			ImageView imageView = (ImageView)mContext.findViewById(R.id.imageViewCpLine);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
			params.topMargin -= nBannerFix;
			imageView.setLayoutParams(params);
		}
		
		//Initialize the TouchpadMode Button
		TouchImageView touchImageView = (TouchImageView)mContext.findViewById(R.id.imageViewCpTouchpad);

		// Every mode button is type 5 and uses the off image for both its normal and pressed
		// states, so a press shows no change until release turns it on.
		touchImageView.init(this, R.id.imageViewCpTouchpad, 5, R.drawable.btn_tpmode_off, R.drawable.btn_tpmode_off, R.drawable.btn_tpmode_on, 0);
		if (firstTimeAdded) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)touchImageView.getLayoutParams();
			params.topMargin -= nBannerFix;
			touchImageView.setLayoutParams(params);
		}
		
		//Initialize the PPT Button
		TouchImageView pptImageView = (TouchImageView)mContext.findViewById(R.id.imageViewCpPpt);

		pptImageView.init(this, R.id.imageViewCpPpt, 5, R.drawable.btn_pptmode_off, R.drawable.btn_pptmode_off, R.drawable.btn_pptmode_on, 0);
		if (firstTimeAdded) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pptImageView.getLayoutParams();
			params.topMargin -= nBannerFix;
			pptImageView.setLayoutParams(params);
		}
		
		//Initialize the MediaControl Button
		TouchImageView mediaItemageView = (TouchImageView)mContext.findViewById(R.id.imageViewCpMedia);

		mediaItemageView.init(this, R.id.imageViewCpMedia, 5, R.drawable.btn_mediamode_off, R.drawable.btn_mediamode_off, R.drawable.btn_mediamode_on, 0);
		if (firstTimeAdded) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mediaItemageView.getLayoutParams();
			params.topMargin -= nBannerFix;
			mediaItemageView.setLayoutParams(params);
		}
		
		//Initialize the PowerControl Button
		TouchImageView powControlImageView = (TouchImageView)mContext.findViewById(R.id.imageViewCpPowControl);

		powControlImageView.init(this, R.id.imageViewCpPowControl, 5, R.drawable.btn_pcmode_off, R.drawable.btn_pcmode_off, R.drawable.btn_pcmode_on, 0);
		// Marks the current mode: this button shows its on image, and since it is in state 2, a
		// press on it reaches onCtrlCallbackEvent, which has no branch for this id.
		powControlImageView.setButtonState(2);
		if (firstTimeAdded) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)powControlImageView.getLayoutParams();
			params.topMargin -= nBannerFix;
			powControlImageView.setLayoutParams(params);
		}
				
		//Adjust the PreservedBeforeInnerLayout
		if (mPreservedBeforeInnerLayoutHeight==0) {
			//Calculate the height of the ActionBar	
			TypedValue tv = new TypedValue();
			// complexToDimensionPixelSize turns the theme's actionBarSize into pixels; if the
			// attribute does not resolve, the value stays 0.
			if (mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				mPreservedBeforeInnerLayoutHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			}
		}
		// Applied on every call, including rebuilds, and before the panel calculation below, which
		// reads this height.
		if (mPreservedBeforeInnerLayoutHeight!=0) {
			LinearLayout preserved = (LinearLayout)mContext.findViewById(R.id.preservedBeforeInnerLayout);
			RelativeLayout.LayoutParams paramsRelative = (RelativeLayout.LayoutParams)preserved.getLayoutParams();
			paramsRelative.height = mPreservedBeforeInnerLayoutHeight;
			preserved.setLayoutParams(paramsRelative);
			Log.w("ninepin", "initUnsaved: The height of preservedBeforeInnerLayout is " + paramsRelative.height);
		}
		
		//Calculate the height of the power control panel
		if (firstTimeAdded) {
			// Only when the panel is not laid out yet: its height becomes the gap from the
			// spacer's bottom to the shifted line. Example: a line topMargin of 1100, a spacer
			// topMargin of 0 and a spacer height of 112 give 988 px.
			ScrollView panel = (ScrollView)mLayout.findViewById(R.id.powconPanel);
			if (panel.getHeight()==0) {
				ViewGroup.LayoutParams params = panel.getLayoutParams();
				View top = mContext.findViewById(R.id.preservedBeforeInnerLayout);
				View bottom = mContext.findViewById(R.id.imageViewCpLine);
				params.height = ((RelativeLayout.LayoutParams)bottom.getLayoutParams()).topMargin - ((RelativeLayout.LayoutParams)top.getLayoutParams()).topMargin - top.getLayoutParams().height;
			}
			// Listeners are set only after a fresh inflation; later calls reuse the same button
			// views.
			initPowerControlButton();
		}
	}
	
	public boolean processKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		
		// Returns false for every event, so no key is consumed here.
		return false;
	}
	
	public void onRequestReceived(int request, int resultCode, Intent data) {
		
	}
	
	protected void onDraw(Canvas canvas) {
		//draw background
		canvas.drawColor(Color.rgb(0x2e, 0x38, 0x4a));
		// Setting the mode on each draw keeps onCtrlCallbackEvent's mode check passing while this
		// panel is on screen.
		mContext.setCurrentMode(Globals.CTRL_MODE_POWCONTROL);		
	}
	
	public void sendMessage(Message msg) {
        ProcessHandler.sendMessage(msg);
    }
	
	public void drawMenuItem(Menu menu) {
		mContext.drawCommonMenuItem(menu);
	}
	
	public void onBackPressed() {
		// Back switches to the touchpad view right away, without deferral.
		switchCtrlMode(1, false);
	}
	
	public void updateCtrlPanel(){
		// Refreshes the service reference that the polling loop checks for a connection.
		m_BTservice = mContext.getBTservice();
	}
	
	public void resetParameters() {
		// The next attach then re-inflates the layout and treats it as freshly added.
		mLayout = null;
		mInit = false;
	}
	
	//1 = touchpad, 2 = PPT, 3 = media, 11 = power control
	void switchCtrlMode(int mode, boolean postpone) {
		// With postpone, the current mode changes at once, so further callbacks fail the
		// power-control check, and the view switch is posted to run after the current touch
		// handling returns.
		switch (mode) {
		case 1:
			mContext.trackerSendEventData("ControlPanel", "TouchPad Mode:Switch", "Click");
			if (!postpone) {
				mContext.setTouchpadView();
			}else {
				mContext.setCurrentMode(Globals.CTRL_MODE_TOUCHPAD);
				new Handler().post(new Runnable() {
					public void run() {
						mContext.setTouchpadView();
					}
				});
			}
			break;
		case 2:
			mContext.trackerSendEventData("ControlPanel", "PPT Mode:Switch", "Click");
			if (!postpone) {
				mContext.setPptView();
			}else {
				mContext.setCurrentMode(Globals.CTRL_MODE_PPT);
				new Handler().post(new Runnable() {
					public void run() {
						mContext.setPptView();
					}
				});
			}
			break;
		case 3:
			mContext.trackerSendEventData("ControlPanel", "Media Mode:Switch", "Click");
			if (!postpone) {
				mContext.setMediaView();
			}else {
				mContext.setCurrentMode(Globals.CTRL_MODE_MEDIA);
				new Handler().post(new Runnable() {
					public void run() {
						mContext.setMediaView();
					}
				});
			}
			break;
		case 11:
			mContext.trackerSendEventData("ControlPanel", "PowerControl Mode:Switch", "Click");
			if (!postpone) {
				mContext.setPowerControlView();
			}else {
				mContext.setCurrentMode(Globals.CTRL_MODE_POWCONTROL);
				// runOnUiThread runs the switch immediately when called on the UI thread, so this
				// case is not deferred there.
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						mContext.setPowerControlView();
					}
				});
			}
			break;
		}
	}
}
