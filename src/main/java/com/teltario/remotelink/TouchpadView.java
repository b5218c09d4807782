/*
 * Provides the touchpad control screen of a remote-control app as a custom view. It lays a
 * touchpad layout over the activity with four finger-glow images, a zoom seek bar, mode buttons
 * and an on-screen keyboard, and passes touch events to m_TouchProcess. Zoom changes leave as
 * control packets, typed text leaves as keyboard packets, and raw bytes go out through BT_send.
 * onAttachedToWindow must run first: it builds the touch processor, the packets and the layout. A
 * global-layout listener then sizes the touchpad rectangle once the inner layout has a height.
 * m_AtomicLock is shared by the zoom bar, the button callbacks and the touch processor.
 */
package com.teltario.remotelink;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.provider.MediaStore.Images.ImageColumns;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself with each TouchImageView so button presses arrive in onCtrlCallbackEvent keyed
 * by view id. It reports the touchpad size as shorts from m_rctTouchpad.
 */
public class TouchpadView extends GeneralView implements CallbackEvent {
	
	/**
	 * In finger-glow mode, glow images up to m_iTouchNum are shown and mode-button presses only
	 * reset the other buttons. DRAW_TOUCHPAD hides the glows and allows mode switching.
	 */
	public static final int DRAW_TOUCHPAD_FINGER_GLOW = 0;
	public static final int DRAW_TOUCHPAD             = 1;
	
	/**
	 * Guards the one-time setup in onAttachedToWindow; resetParameters clears it so the next
	 * attach rebuilds everything.
	 */
	private boolean  mInit                                  = false;
	/**
	 * setTouchPoint indexes this array directly, so a point index must be 0 to 3.
	 */
	public static final int[]   mFingerRids                 = { R.id.imageViewTouchpadFinger1, R.id.imageViewTouchpadFinger2, R.id.imageViewTouchpadFinger3, R.id.imageViewTouchpadFinger4 };
	private   AsusMainActivity mContext                     = null;

	private ProgressDialog mPleaseWaitDlg                   = null;

	/**
	 * Action bar size in pixels, resolved once in initUnsaved; zero means it has not been resolved
	 * yet.
	 */
	private int    mPreservedBeforeInnerLayoutHeight        = 0;
	/**
	 * Lets the anonymous listeners below pass this view to the packet objects, because inside them
	 * `this` is the inner class.
	 */
	private TouchpadView mThis                              = this;
	/**
	 * Toggled by menu item 18; drawMenuItem reads it to pick the hide or show icon.
	 */
	private boolean m_bIsShowing_ZoomBar                    = true;
	/**
	 * Inflated once and reused; null makes the next initUnsaved inflate again and reapply the
	 * navigation-bar shifts.
	 */
	private RelativeLayout mTouchpadLayout                  = null;
	/**
	 * Set on ACTION_DOWN and cleared on up or cancel.
	 */
	private boolean mFingerTraced                           = false;
	
	private AsusTouchProcess m_TouchProcess  = null;
	/**
	 * Recomputed by updateTouchpadRect and handed to m_TouchProcess; its bottom edge is also the
	 * bottom of the click-button band.
	 */
	private Rect m_rctTouchpad               = new Rect( 0, 0, 0, 0 );
	private int m_iDrawingFlag               = DRAW_TOUCHPAD;
	/**
	 * Number of glow images shown in finger-glow mode, counted from index 0.
	 */
	private int m_iTouchNum                  = 0;

	private AsusPacket m_PacketControl       = null;
	private AsusPacket m_PacketPassword      = null;
	private AsusPacket m_PacketLaunchCMD     = null;
	private AsusPacket m_PacketLaunchIcon    = null;
	private AsusPacket m_PacketKeyboard      = null;

	private AsusBluetoothService m_BTservice = null;
	
	/**
	 * Mirrors the seek bar: progress 0 to 4 maps to 100 to 300 percent in steps of 50.
	 */
	private int m_iZoomPercent      = 100;
	private SeekBar m_ZoomSeekBar   = null;
	/**
	 * exitDialog labels the negative button OK and the positive one Cancel, so Lbtn is the choice
	 * that leaves the touchpad.
	 */
	private int  Lbtn               = DialogInterface.BUTTON_NEGATIVE;
	private int  Rbtn               = DialogInterface.BUTTON_POSITIVE;

	
	private boolean mLauncherSynced = false;
	private ArrayList<String> mLauncherItems                = new ArrayList<String>();
	/**
	 * Keyed by the same key that putImgHashItem stores in Globals.SPEC_INFO.
	 */
	private HashMap<Integer, ImageObject> mImgHash          = new HashMap<Integer, ImageObject>();
	
	/**
	 * The same lock object is given to m_TouchProcess. The zoom listener and onCtrlCallbackEvent
	 * skip their work when they cannot acquire it.
	 */
	private AsusAtomicLock m_AtomicLock                     = new AsusAtomicLock();
	private AsusWearService m_AsusWearService               = null;
	
	
	/**
	 * True while a volume key is held. Touches then only hide the glows, and button callbacks are
	 * ignored.
	 */
	private boolean m_bFakeScrolling              			= false;
	private boolean m_bShowVoiceInput                    = false;
	/**
	 * Counts volume-key down events since the last release; it picks which repeats send a scroll
	 * and how far.
	 */
	private int m_iScrollingCount                   		= 0;
	/**
	 * Computed on the first zoom-bar toggle and kept after that; 0 means not computed yet.
	 */
	private int m_iSeekbarHeight                            = 0;

	// what == 0: redraw request; what == 0xFFFF00: menu item (in arg1) to process
	private Handler ProcessHandler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			super.handleMessage( msg );
			int result = msg.what;
			int arg = msg.arg1;
			int arg2 = msg.arg2;
			switch ( result ) {
				case 0:
					updateDrawView();
					break;
				case 0xFFFF00:
					processMenuItem( arg );
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Stored value is "hide" or "show"; initUnsaved replays a hidden bar on the first inflate.
	 */
	public static final String KEY_ZOOMBAR                 = "zoombar";
	
    public static final int SCROLLING_DATA_COUNT_MAX       = 10;
    /**
     * Five seek bar positions, 0 to 4, which give 100, 150, 200, 250 and 300 percent.
     */
    public static final int ZOOM_SEEK_BAR_MAX = 4;
	/**
	 * The context must be the main activity, because it is cast without a check. Only this
	 * constructor fetches the wear service.
	 */
	public TouchpadView( Context context ) {
		super( context );
		mContext = (AsusMainActivity)context;
		m_AsusWearService = mContext.getAsusWearService();
		setFocusable( true );
	}

	public TouchpadView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		mContext = (AsusMainActivity)context;
		setFocusable( true );
	}

	/**
	 * Handles the action-bar ids that drawMenuItem adds: 8 is voice input, 19 toggles the keyboard
	 * and 18 toggles the zoom bar. Any other id is ignored. It is called directly or through
	 * ProcessHandler with what 0xFFFF00.
	 */
	public void processMenuItem( int item )
	{
		Log.w( "ninepin", "processMenuItem(): item = " + item );
		switch ( item )
		{
			case 8 :
			{
				// Request code 1 matches the branch in onRequestReceived that appends the first
				// recognised phrase to the input box.
				Intent intent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
				try {
					mContext.startActivityForResult( intent, 1 );
				} catch ( ActivityNotFoundException e ) {
					Toast.makeText( mContext, "Opps! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT ).show();
				}
			}
			break;
			case 19 :
			{
				RelativeLayout keyboard = (RelativeLayout)mContext.findViewById( R.id.touchpad_keyboardLayout );
				if ( keyboard != null )
				{
				    if ( keyboard.getVisibility() == View.VISIBLE )
				    {
				    	Log.w( "ninepin", "Globals.MENU_TOUCHPAD_KEYBOARD, VISIBLE" );        	
				    	InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				    	// The keyboard layout is hidden only once the input method reports back.
				    	// The receiver has no handler, so echoToKeyboard moves the visibility
				    	// change onto the UI thread.
				    	imm.hideSoftInputFromWindow(getWindowToken(), 0, new ResultReceiver(null) {
			                @Override 
			           		protected void onReceiveResult(int resultCode, Bundle resultData) {
			                	echoToKeyboard( View.GONE );
			                }        	
				    	} );
			        }
			        else		{
			        	Log.w( "ninepin", "Globals.MENU_TOUCHPAD_KEYBOARD, INVISIBLE" );        	        	
			        	// The layout is made visible before focusing the box so the soft keyboard
			        	// has a shown target. invalidateOptionsMenu lets drawMenuItem add the
			        	// voice item, which it offers only while the keyboard is visible.
			        	keyboard.setVisibility( View.VISIBLE );
			        	
			        	EditText inputbox = (EditText) mContext.findViewById( R.id.touchpad_keyboard_inputbox );
				        if ( inputbox != null ) {
					        inputbox.requestFocus();
				                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				                imm.showSoftInput( inputbox, 0 );
				        }
			           	mContext.invalidateOptionsMenu();
			        } 
			        
				}
			    mContext.trackerSendEventData("Menu", "Keyboard:Launch", "Click");
			}
			break;
			case 18 :
			    // The flag is flipped first, so the branch below reads the new state: false means
			    // the bar is being hidden.
			    m_bIsShowing_ZoomBar = !m_bIsShowing_ZoomBar;

				View v              = (View) mContext.findViewById( R.id.imageViewZoom );
				ImageView target    = (ImageView)mContext.findViewById( R.id.imageViewTouchpadArea );
				View ctrlV          = (View) mContext.findViewById( R.id.imageViewCpLine );
				
	            ImageView lbutton   = (ImageView) mContext.findViewById( R.id.imageViewTouchpadLeftBtn );
	            ImageView rbutton   = (ImageView) mContext.findViewById( R.id.imageViewTouchpadRightBtn );
	            
	            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) target.getLayoutParams();
				RelativeLayout.LayoutParams ctrlV_params = (RelativeLayout.LayoutParams) ctrlV.getLayoutParams();
				RelativeLayout.LayoutParams lbtn_params = (RelativeLayout.LayoutParams) lbutton.getLayoutParams();
				
				// Gap below the buttons minus the gap between the pad area and the buttons. For
				// example, ctrl top 900, button top 700, button height 100, area top 100 and area
				// height 580 give 900 - 1400 - 100 + 100 + 580 = 80.
				if ( 0 == m_iSeekbarHeight  ) {
				    m_iSeekbarHeight = ctrlV_params.topMargin - lbtn_params.topMargin * 2 - lbtn_params.height + 
                                       params.topMargin + params.height;
				}
				            
			    // Hiding grows the pad area by m_iSeekbarHeight and moves both click buttons down
			    // by the same amount. Showing subtracts the same amount, so any number of paired
			    // toggles leaves the margins where they started.
			    if ( m_bIsShowing_ZoomBar == false )
				{
					params.height = params.height + m_iSeekbarHeight;
                    RelativeLayout.MarginLayoutParams marginParams = (RelativeLayout.MarginLayoutParams) lbutton.getLayoutParams();  
                    marginParams.topMargin = marginParams.topMargin + m_iSeekbarHeight;
                    RelativeLayout.MarginLayoutParams marginParams1 = (RelativeLayout.MarginLayoutParams) rbutton.getLayoutParams();  
                    marginParams1.topMargin = marginParams1.topMargin + m_iSeekbarHeight;  
					v.setVisibility( View.GONE );
					((View) mContext.findViewById( R.id.seekBarZoom )).setVisibility( View.GONE );
					((View) mContext.findViewById( R.id.textViewZoomRatio )).setVisibility( View.GONE );
					mContext.trackerSendEventData("Menu", "ZoomBar:Off", "Click");
					// Persisted so the next first inflate in initUnsaved calls processMenuItem(18)
					// again and restores the hidden state.
					mContext.savePrivateData( KEY_ZOOMBAR, "hide" );
				}
				else
				{
					v.setVisibility( View.VISIBLE );
					((View) mContext.findViewById( R.id.seekBarZoom )).setVisibility( View.VISIBLE );
					((View) mContext.findViewById( R.id.textViewZoomRatio )).setVisibility( View.VISIBLE );
					params.height = params.height - m_iSeekbarHeight;

					RelativeLayout.MarginLayoutParams marginParams = (RelativeLayout.MarginLayoutParams) lbutton.getLayoutParams();  
				      marginParams.topMargin = marginParams.topMargin - m_iSeekbarHeight;  
					  RelativeLayout.MarginLayoutParams marginParams1 = (RelativeLayout.MarginLayoutParams) rbutton.getLayoutParams();  
					  marginParams1.topMargin = marginParams1.topMargin - m_iSeekbarHeight;  
					mContext.trackerSendEventData("Menu", "ZoomBar:On", "Click");
					mContext.savePrivateData( KEY_ZOOMBAR, "show" );
				}
				// Recomputes the rectangle from the changed margins and the new zoom-bar
				// visibility so m_TouchProcess follows the resized area.
				updateTouchpadRect();
				break;
            default :
                break;
		}
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
       
        if ( mInit == false )
        {
            Log.w("ninepin", "onAttachedToWindow: Initialize");            
            
            m_BTservice = mContext.getBTservice();
            
            // The touch processor gets the same lock as this view, so its work and the button and
            // zoom handling exclude each other.
            m_TouchProcess = new AsusTouchProcess( mContext, m_AtomicLock );
            
            // Separate packet objects carry control (zoom), launch commands, launch icons and
            // keyboard text; each is built with its own type code.
            m_PacketControl = new AsusPacket( 3, mContext );
            m_PacketLaunchCMD = new AsusPacket( 8,  mContext );
            m_PacketLaunchIcon = new AsusPacket( 9, mContext );
            m_PacketKeyboard = new AsusPacket( 4, mContext );
            
            mPleaseWaitDlg = new ProgressDialog( mContext );
            mPleaseWaitDlg.setTitle( "" );
            mPleaseWaitDlg.setMessage("Please wait..." );
            mPleaseWaitDlg.setIndeterminate(true);
            mPleaseWaitDlg.setCancelable(false);        
           
    		// The vertical offset passed is status bar plus action bar height, the same amount
    		// onTouchEvent adds to y.
    		ImageObject.init( mContext.getRatioX(),
    		                  mContext.getRatioY(), 0, mContext.getStatusBarHeight() + mContext.getActionBarHeight() );
    		
            // The layout must exist before the listener below looks up tpInnerLayout.
            initUnsaved();
            
            RelativeLayout innerlayout = (RelativeLayout) mContext.findViewById( R.id.tpInnerLayout );
            // Sizes cannot be read until the inner layout has been measured. The listener waits
            // for a non-zero height, computes the rectangle once, then removes itself.
            innerlayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                         public void onGlobalLayout() {
                        RelativeLayout innerlayout = (RelativeLayout) mContext.findViewById( R.id.tpInnerLayout );
                            if (innerlayout!= null && innerlayout.getHeight() != 0)
                            {
                                 updateTouchpadRect();
                                 innerlayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                             }
                        }
            });
            
            mInit = true;
            
        }
    }

    @Override
    protected void onWindowVisibilityChanged( int visibility ) {
        super.onWindowVisibilityChanged( visibility );
        
        // If the activity no longer contains the inner layout when the window becomes visible, the
        // kept layout is added again. mTouchpadLayout is not null, so initUnsaved does not inflate
        // or shift margins a second time.
        if ( visibility == View.VISIBLE && mInit == true )
        {
            Log.w( "ninepin", "onWindowVisibilityChanged: Check if innerlayout is null" );
            RelativeLayout innerlayout = (RelativeLayout) mContext.findViewById( R.id.tpInnerLayout );
            if ( innerlayout == null )
            {
            	Log.w( "ninepin", "onWindowVisibilityChanged: Call initUnsaved" );
                initUnsaved();
         		ImageObject.init( mContext.getRatioX(),
                        mContext.getRatioY(), 0, mContext.getStatusBarHeight() + mContext.getActionBarHeight() );
                invalidate();
            }
        }
    }

	/**
	 * Attaches the touchpad layout and hides the glows. It wires the zoom bar, the mode buttons
	 * and the keyboard box, and sizes the spacer above the inner layout. On a first inflate only,
	 * it moves the controls up to clear the navigation bar and ad.
	 */
	void initUnsaved()
	{
		int i;
		boolean firstTimeAdded = false;
		if ( null == mTouchpadLayout )
		{
		    firstTimeAdded = true;
			mTouchpadLayout = (RelativeLayout) mContext.getLayoutInflater().inflate( R.layout.layout_touchpad, null );
		}
		// Added on top of the activity's current content and filling it.
		mContext.addContentView( mTouchpadLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

		for ( i = 0; i < mFingerRids.length; i++ )
		{
			ImageView imageView = (ImageView) mContext.findViewById( mFingerRids[i] );
			imageView.setVisibility( View.INVISIBLE );
		}
		
	    initZoomSeekBar();
	    
	    // For example, a 96 px navigation bar plus a 150 px banner shifts the controls up by 246
	    // px.
	    int navHeight = mContext.getNavigationBarHeight();
	    if ( mContext.loadAdMobBanner() ) {
	        navHeight += mContext.getAdHeight();
	    }
	    // Margins live in the reused layout's params. Shifting them on every call would move the
	    // controls up again each time, so the shift is tied to the first inflate.
	    if ( firstTimeAdded )
	    {
    		ImageView imageView = (ImageView)mContext.findViewById( R.id.imageViewCpLine );
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
    		params.topMargin -= navHeight;
    		imageView.setLayoutParams(params);       

    		imageView = (ImageView)mContext.findViewById( R.id.imageViewZoom );
    		params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
    		params.topMargin -= navHeight;
    		imageView.setLayoutParams(params);

    		SeekBar seekBar = (SeekBar)mContext.findViewById( R.id.seekBarZoom );
    		params = (RelativeLayout.LayoutParams)seekBar.getLayoutParams();
    		params.topMargin -= navHeight;
    		seekBar.setLayoutParams(params);
    		
            TextView zoomRatio = (TextView)mContext.findViewById( R.id.textViewZoomRatio );
            params = (RelativeLayout.LayoutParams)zoomRatio.getLayoutParams();            
            params.topMargin -= navHeight;
            
    		imageView = (ImageView)mContext.findViewById( R.id.imageViewTouchpadLeftBtn );
    		params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
    		params.topMargin -= navHeight;
    		imageView.setLayoutParams(params); 
    		
    		imageView = (ImageView)mContext.findViewById( R.id.imageViewTouchpadRightBtn );
    		params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
    		params.topMargin -= navHeight;
    		imageView.setLayoutParams(params);
    		
    		imageView = (ImageView)mContext.findViewById( R.id.imageViewTouchpadArea );
    		params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
    		// The pad area shrinks by the full amount instead of moving, so its top edge stays put
    		// while its bottom clears the navigation bar.
    		params.height -= navHeight;
    		imageView.setLayoutParams(params);
    		
    		imageView = (ImageView)mContext.findViewById( R.id.imageViewTouchpadCursorIcon );
    		params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
    		// The cursor icon moves only half the shift.
    		params.topMargin -= navHeight / 2;
    		imageView.setLayoutParams(params);    		
	    }
        
		TouchImageView touchImageView = (TouchImageView)mContext.findViewById(R.id.imageViewCpTouchpad);
		touchImageView.init( this,R.id.imageViewCpTouchpad,5, R.drawable.btn_tpmode_off, R.drawable.btn_tpmode_off, R.drawable.btn_tpmode_on, 0);
		// State 2 marks the touchpad button as the active mode; onCtrlCallbackEvent treats state 2
		// on the other mode buttons as the press that switches modes.
		touchImageView.setButtonState(2);
		if ( firstTimeAdded )
		{
		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)touchImageView.getLayoutParams();
		    params.topMargin -= navHeight;
		    touchImageView.setLayoutParams(params);
		}
		
		touchImageView = (TouchImageView)mContext.findViewById(R.id.imageViewCpPpt);
		touchImageView.init( this,R.id.imageViewCpPpt,5, R.drawable.btn_pptmode_off, R.drawable.btn_pptmode_off, R.drawable.btn_pptmode_on, 0);
		if ( firstTimeAdded )
		{
		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)touchImageView.getLayoutParams();
		    params.topMargin -= navHeight;
		    touchImageView.setLayoutParams(params);
		}
		
		touchImageView = (TouchImageView)mContext.findViewById(R.id.imageViewCpMedia);
		touchImageView.init( this,R.id.imageViewCpMedia,5, R.drawable.btn_mediamode_off, R.drawable.btn_mediamode_off, R.drawable.btn_mediamode_on, 0);		
		if ( firstTimeAdded )
		{
		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)touchImageView.getLayoutParams();
		    params.topMargin -= navHeight;
		    touchImageView.setLayoutParams(params);
		}
		
		touchImageView = (TouchImageView)mContext.findViewById(R.id.imageViewCpPowControl);
		touchImageView.init( this,R.id.imageViewCpPowControl,5, R.drawable.btn_pcmode_off, R.drawable.btn_pcmode_off, R.drawable.btn_pcmode_on, 0);		
        if ( firstTimeAdded )
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)touchImageView.getLayoutParams();
            params.topMargin -= navHeight;
            touchImageView.setLayoutParams(params);
        }
		    		
		touchImageView = (TouchImageView)mContext.findViewById( R.id.touchpad_keyboard_submitbutton );
		// The send button; onCtrlCallbackEvent sends the box text when this id reports state 0.
		touchImageView.init( this, R.id.touchpad_keyboard_submitbutton, 1, R.drawable.btn_send_normal, R.drawable.btn_send_click, 0, 0 );		

		EditText editText = (EditText) mContext.findViewById( R.id.touchpad_keyboard_inputbox );
		// Returning true from onKeyDownProcess consumes the key, so the EditText does not also
		// handle it.
		editText.setOnKeyListener(new View.OnKeyListener() {
		   public boolean onKey( View v, int keyCode, KeyEvent event) {
			   return onKeyDownProcess( keyCode, event );
			}
		} );		
		
		editText.addTextChangedListener( new TextWatcher() {
			
			EditText editText = (EditText) mContext.findViewById( R.id.touchpad_keyboard_inputbox );
			byte[] byTextBuffer = editText.getText().toString().getBytes();
			
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count ) {
				Log.w( "walton", "onTextChanged(): " + s + ", count = " + count + ", start = " + start + ", before = " + before );
				
				// Matches only when the box holds nothing but one newly typed space. Clearing the
				// box fires onTextChanged again with count 0, which does not match, so there is no
				// loop.
				if ( count == 1 && s.toString().equals(" ") ) {
					Log.w("walton", "enter space !");
					editText.getText().clear();
					m_PacketKeyboard.setKeyboardInfoPacket(mThis, (byte)0, (short)1, byTextBuffer);
				}
				// Any edit, not only the space case, resets the screen dim timer.
				mContext.resetScreenDimTimer();
			}
		} );
		
		// If the theme does not define actionBarSize the value stays 0 and the spacer keeps its
		// layout height.
		if ( 0 == mPreservedBeforeInnerLayoutHeight )
        {
            TypedValue tv = new TypedValue();
            if ( mContext.getTheme().resolveAttribute( android.R.attr.actionBarSize, tv, true ) )
              mPreservedBeforeInnerLayoutHeight = TypedValue.complexToDimensionPixelSize( tv.data, getResources().getDisplayMetrics() );
        }
        if ( 0 != mPreservedBeforeInnerLayoutHeight ) {
            LinearLayout  preserved = (LinearLayout) mContext.findViewById(R.id.preservedBeforeInnerLayout);
            RelativeLayout.LayoutParams paramsRelative = (RelativeLayout.LayoutParams) preserved.getLayoutParams();           
            paramsRelative.height = mPreservedBeforeInnerLayoutHeight;
            preserved.setLayoutParams(paramsRelative);
            Log.w("ninepin", "initUnsaved: The height of preservedBeforeInnerLayout is "+paramsRelative.height) ;
        }
        
        // getPrivateData must not return null here, because equals is called on its result.
        if ( firstTimeAdded && mContext.getPrivateData( KEY_ZOOMBAR ).equals("hide") ) {
            processMenuItem( 18 );
        }
	}
	
	/**
	 * On key down, Enter with an empty box sends (0, 0) and consumes the key; Enter with text is
	 * left to the EditText. Delete with an empty box sends (0, 2) but is not consumed. Every Enter
	 * key-up is consumed.
	 */
	public boolean onKeyDownProcess( int keyCode, KeyEvent event )
	{
		EditText editText = (EditText) mContext.findViewById( R.id.touchpad_keyboard_inputbox );
		String strBuffer = editText.getText().toString();
		byte[] byTextBuffer = strBuffer.getBytes();
		boolean bRet = false;
		
		if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
			Log.w( "ninepin", "*** onKeyDownProcess(): keyCode = " + keyCode );
			switch ( keyCode ) {
			case KeyEvent.KEYCODE_ENTER:
				Log.w( "ninepin", "*** KEYCODE_ENTER, byTextBuffer.length = " + byTextBuffer.length );
				if ( byTextBuffer.length <= 0 ) {
					m_PacketKeyboard.setKeyboardInfoPacket( mThis, (byte) 0, (short) 0, byTextBuffer );
					bRet = true;
				}
				break;
			case KeyEvent.KEYCODE_DEL:
				if ( byTextBuffer.length == 0 ) {
				    m_PacketKeyboard.setKeyboardInfoPacket( mThis, (byte) 0, (short) 2, byTextBuffer );
				}
				break;
			default:
				break;
			}
		} else if ( event.getAction() == KeyEvent.ACTION_UP ) {
			switch ( keyCode ) {
			case KeyEvent.KEYCODE_ENTER:
				bRet = true;
				break;
			default:
				break;
			}
		}

		return( bRet );
	}

	
	@Override
	protected void onDraw( Canvas canvas ) {
		Log.w( "ninepin", "onDraw()" );
		// Each draw also marks touchpad as the current mode, which onTouchEvent and
		// onCtrlCallbackEvent check before acting.
		canvas.drawColor( Color.rgb( 46, 56, 74 ) );
		mContext.setCurrentMode( Globals.CTRL_MODE_TOUCHPAD );
	}	

	/**
	 * Always returns true so this view keeps receiving the rest of each gesture. It does nothing
	 * outside touchpad mode.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		boolean b = false;
		int action = event.getAction();		
		int pointNum = event.getPointerCount();
		
		if ( mContext.getCurrentMode() == Globals.CTRL_MODE_TOUCHPAD ) {
			
			// Any touch on the pad closes an open keyboard first.
			RelativeLayout keyboard = (RelativeLayout)mContext.findViewById( R.id.touchpad_keyboardLayout );
			if( null != keyboard ) {
				if( keyboard.getVisibility() == View.VISIBLE ) {
					InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(mContext.findViewById(R.id.touchpad_keyboard_inputbox).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					echoToKeyboard( View.GONE );
				}
			}
		    
			// While a volume key scroll is running, touches never reach m_TouchProcess, so the
			// scroll and a real gesture are not mixed.
			if ( m_bFakeScrolling )
            {
			    for ( int i = 0; i < mFingerRids.length; i++ ) {
	                ImageView imageView = (ImageView) mContext.findViewById( mFingerRids[i] );
	                if ( imageView == null ) {
	                    return true;
	                } else {
	                imageView.setVisibility( View.INVISIBLE );
	                }
	            }
			    return true;
            }
			 
			Log.w( "ninepin", "onTouchEvent()" );
			
			if ( action == MotionEvent.ACTION_DOWN ) {
				mFingerTraced = true;
			}
			
			if ( mFingerTraced ) {
				int x = (int) event.getX(0);
				int y = (int) event.getY(0) + mContext.getStatusBarHeight() + mContext.getActionBarHeight();						
			}
			
			if ( b == true )	{
				invalidate();
			}
			
			// Glow visibility below reads m_iDrawingFlag and m_iTouchNum after this event has been
			// processed.
			m_TouchProcess.TP_processEvent( event );
			
			int i = 0;
			ImageView imageView = null;
			for ( i = 0; i < mFingerRids.length; i++ ) {
				imageView = (ImageView) mContext.findViewById( mFingerRids[i] );
				if ( imageView == null ) break;
				// For example, with finger-glow mode and m_iTouchNum 2, images 0 and 1 are shown
				// and 2 and 3 are hidden. In DRAW_TOUCHPAD mode all four are hidden.
				if ( m_iDrawingFlag == DRAW_TOUCHPAD_FINGER_GLOW && i < m_iTouchNum )				{
					imageView.setVisibility( View.VISIBLE );
				}
				else {
					imageView.setVisibility( View.INVISIBLE );
				}
			}
			if ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL ) {
				mFingerTraced = false;
				invalidate();
			}            
		}
		return( true );
	}
	
	/**
	 * Ends any touch processing before a button's packet work. It always returns true, so the
	 * button branches always run.
	 */
	public boolean prePacketProcess( int rid ) {
		exitTouchProcess();
		return( true );
    }
    
	public boolean postPacketProcess() {
		return( true );        
    }
    
	@Override
	public void onCtrlCallbackEvent( int rid ) {
		Log.w( "ninepin", "onCtrlCallbackEvent" );	
		TouchImageView obj = (TouchImageView)mContext.findViewById( rid );
		if ( obj != null ) {
			int state = obj.getState();
			Message msg = new Message();
			if ( mContext.getCurrentMode() == Globals.CTRL_MODE_TOUCHPAD ) {
				// While fingers are on the pad, a mode button press only resets the other mode
				// buttons to state 0 instead of switching modes.
				if ( m_iDrawingFlag == DRAW_TOUCHPAD_FINGER_GLOW ) {
					TouchImageView imageViewTouchpadMouseBtn = (TouchImageView)mContext.findViewById( R.id.imageViewCpPpt );
					imageViewTouchpadMouseBtn.setButtonState(0);
					imageViewTouchpadMouseBtn = (TouchImageView)mContext.findViewById( R.id.imageViewCpMedia );
					imageViewTouchpadMouseBtn.setButtonState(0);
					imageViewTouchpadMouseBtn = (TouchImageView)mContext.findViewById( R.id.imageViewCpPowControl );
					imageViewTouchpadMouseBtn.setButtonState(0);
				}
				else {
				    Log.w( "ninepin", "onCtrlCallbackEvent: TouchpadView, rid = " + rid + ", state = " + state );
					if ( m_bFakeScrolling == false )
					{
						// If the lock is already held, by a zoom change for example, the press is
						// dropped; it is released after the packet work.
						if ( m_AtomicLock.acquireAtomicLock() )
						{
							if ( prePacketProcess(rid) ) {
								// The touchpad button needs no action because this view is already
								// the touchpad mode.
								if ( rid == R.id.imageViewCpTouchpad ) {
								}
								else if ( rid == R.id.imageViewCpPpt ) {
									if ( state == 2 )	{
                                        // Passing true sets the new current mode at once and
                                        // switches the view on a later turn of the message loop,
                                        // after this callback has returned.
                                        switchCtrlMode( 2, true );
									}
								}
								else if ( rid == R.id.imageViewCpMedia ) {
									if ( state == 2 )	{
                                        switchCtrlMode( 3, true );
									}
								}
								else if ( rid == R.id.imageViewCpPowControl ) {
                                    if ( state == 2 ) {
                                        switchCtrlMode( 11, true );
                                    }
                                }
								else if ( rid == R.id.touchpad_keyboard_submitbutton ) {
									Log.w( "ninepin", "onCtrlCallbackEvent: imageViewSend" );	
									if ( state == 0 ) {
										Log.w( "ninepin", "onCtrlCallbackEvent: imageViewSend" );
										EditText editText = (EditText) mContext.findViewById( R.id.touchpad_keyboard_inputbox );
										String textString = editText.getText().toString();
										String newString = "";
										// Newlines are sent as CRLF: "a\nb" goes out as "a\r\nb"
										// with flag byte 1, and the box is cleared. An empty box
										// sends (0, 0), the same as Enter on an empty box.
										if(textString.length()>0){
										    newString = textString.replace("\n", "\r\n");
											m_PacketKeyboard.setKeyboardInfoPacket( mThis, (byte) 1, (short) 0, newString.getBytes());
										    editText.getText().clear();
										}else{
										    m_PacketKeyboard.setKeyboardInfoPacket( mThis, (byte) 0, (short) 0, newString.getBytes() );										    
										}
									}
								}
								postPacketProcess();
								m_AtomicLock.releaseAtomicLock();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The key goes into both the global spec map and this view's hash; reusing a key replaces both
	 * entries.
	 */
	public void putImgHashItem( int key, ImageSpec spec ) {
		Globals.SPEC_INFO.put( key, spec );
		
		ImageObject item = new ImageObject( this, key );
		mImgHash.put( key, item );
	}
	
	/**
	 * Picks up the activity's current service so later BT_send calls use it.
	 */
	public void updateCtrlPanel() {
		m_BTservice = mContext.getBTservice();
	}

	/**
	 * With postpone false the activity's view setter runs immediately. With true the current mode
	 * is set first and the setter runs later.
	 */
	void switchCtrlMode( int mode, boolean postpone ) {
		switch ( mode )
		{
			case 1:
				mContext.trackerSendEventData("ControlPanel", "TouchPad Mode:Switch", "Click");
				
				if ( !postpone ) {
					mContext.setTouchpadView();
					break;
				}
				mContext.setCurrentMode( Globals.CTRL_MODE_TOUCHPAD );
				// new Handler() binds to the calling thread's looper, so this must be called on a
				// thread that has one, such as the UI thread.
				new Handler().post( new Runnable() {
					@Override
					public void run() {
						mContext.setTouchpadView();
					}
				} );
				break;
			case 2:
				mContext.trackerSendEventData("ControlPanel", "PPT Mode:Switch", "Click");
				
				if ( !postpone ) {
					mContext.setPptView();
					break;
				}
				mContext.setCurrentMode( Globals.CTRL_MODE_PPT );
				new Handler().post( new Runnable() {
					@Override
					public void run() {
						mContext.setPptView();
					}
				} );
				break;
			case 3:
				mContext.trackerSendEventData("ControlPanel", "Media Mode:Switch", "Click");
				
				if ( !postpone ) {
					mContext.setMediaView();
					break;
				}
				mContext.setCurrentMode( Globals.CTRL_MODE_MEDIA );
				new Handler().post( new Runnable() {
					@Override
					public void run() {
						mContext.setMediaView();
					}
				} );
				break;
			case 11:
			    mContext.trackerSendEventData("ControlPanel", "PowerControl Mode:Switch", "Click");
		        
			    if ( !postpone ) {
			        mContext.setPowerControlView();
			        break;
			    }
			    mContext.setCurrentMode( Globals.CTRL_MODE_POWCONTROL );
			    // runOnUiThread runs the switch at once when already on the UI thread, while the
			    // cases above always defer it.
			    mContext.runOnUiThread( new Runnable() {
			        @Override
			        public void run() {
			            mContext.setPowerControlView();
			        }
			    } );
		        break;
			default:
				break;
		}
	}
	
    /**
     * Builds the pad rectangle from layout margins and the screen width, and tells m_TouchProcess
     * the zoom-bar height, which is 0 when the bar is hidden.
     */
    @SuppressLint("NewApi")
    private void updateTouchpadRect() 
    {       	
    	View ctrlV          = (View) mContext.findViewById( R.id.imageViewCpLine );    	
    	View viewZoom       = (View) mContext.findViewById( R.id.imageViewZoom );
        ImageView leftBtn   = (ImageView) mContext.findViewById( R.id.imageViewTouchpadLeftBtn );
        ImageView tpArea    = (ImageView) mContext.findViewById( R.id.imageViewTouchpadArea );
        
        RelativeLayout.LayoutParams leftBtnParams = (RelativeLayout.LayoutParams) leftBtn.getLayoutParams();
        RelativeLayout.LayoutParams tpAreaParams = (RelativeLayout.LayoutParams) tpArea.getLayoutParams();
 
        int height = 0;
        int width = 0;
        int seekBarHeight = 0;
        int top = 0;
        int left = 0;
        
        Log.w("Snow", "updateTouchpadRect: leftBtn.x=" + leftBtnParams.leftMargin + ", leftBtn.y=" + leftBtnParams.topMargin
        		 + ", leftBtn.w=" + leftBtnParams.width + ", leftBtn.h=" + leftBtnParams.height);
        Log.w("Snow", "updateTouchpadRect: tpArea.x=" + tpAreaParams.leftMargin + ", tpArea.y=" + tpAreaParams.topMargin
       		 + ", tpArea.w=" + tpAreaParams.width + ", tpArea.h=" + tpAreaParams.height);

        // For example, area topMargin 120 and leftMargin 20 give top 100. A button topMargin 700
        // and height 100 then give height 700, so the rectangle is (0, 100, W, 800).
        top =  tpAreaParams.topMargin - tpAreaParams.leftMargin;
        width = mContext.getScreenWidth();
        
        height = leftBtnParams.topMargin + leftBtnParams.height - top;
        if( viewZoom.getVisibility() == View.VISIBLE ) {
        	// Same formula as m_iSeekbarHeight in processMenuItem, but using laid-out positions
        	// instead of margins.
        	seekBarHeight = ctrlV.getTop() - leftBtn.getTop()*2 - leftBtn.getHeight() + tpArea.getTop() + tpArea.getHeight();
        
        	m_TouchProcess.setSeekBarHeight( seekBarHeight );

        	Log.w( "walton", "viewZoom.getVisibility() is true, seekBarHeight = " + seekBarHeight );
        }
        else {
        	m_TouchProcess.setSeekBarHeight( 0 );
        }

        m_rctTouchpad.set( left, top, left + width, top + height );
        m_TouchProcess.setTouchpadRect( m_rctTouchpad );
        Log.w( "ninepin", "updateTouchpadRect: m_rctTouchpad=("+m_rctTouchpad.left+","+m_rctTouchpad.top+","+m_rctTouchpad.right+","+m_rctTouchpad.bottom+")" );        
        // Re-runs TP_init with the new rectangle, then TP_exit, the same call exitTouchProcess
        // makes.
        m_TouchProcess.TP_init();
        m_TouchProcess.TP_exit();
    }
    
    @Override
    public short getTouchpadWidth() {
    	// The cast to short holds for any width up to 32767 pixels.
    	return( (short) m_rctTouchpad.width() );
    }

    @Override
    public short getTouchpadHeight() {
    	return( (short) m_rctTouchpad.height() );
    }
	
	
	public int getTPButtonTop() {
	    ImageView leftBtn = (ImageView) mContext.findViewById( R.id.imageViewTouchpadLeftBtn );
	    RelativeLayout.LayoutParams leftBtnParams = (RelativeLayout.LayoutParams) leftBtn.getLayoutParams();
		return( leftBtnParams.topMargin );
	}
	
	/**
	 * Equals the left button's topMargin plus its height, so getTPButtonTop and this bound the
	 * click-button band.
	 */
	public int getTPButtonBottom() {
		return( m_rctTouchpad.bottom );
	}

	/**
	 * Uses laid-out bounds in parent coordinates; Rect.contains excludes the right and bottom
	 * edges.
	 */
	public boolean isOnLeftButton( int x, int y ) {
		ImageView imageView = (ImageView) mContext.findViewById( R.id.imageViewTouchpadLeftBtn );
		Rect rct = new Rect( imageView.getLeft(), imageView.getTop(), imageView.getRight(), imageView.getBottom() );
		boolean ret = rct.contains( x, y );
		Log.w( "ninepin", "isOnLeftButton: rct=("+rct.left+","+rct.top+","+rct.right+","+rct.bottom+"), ret="+ret );
		return( ret );
	}

    public boolean isOnRightButton( int x, int y ) {
        ImageView imageView = (ImageView) mContext.findViewById( R.id.imageViewTouchpadRightBtn );
        Rect rct = new Rect( imageView.getLeft(), imageView.getTop(), imageView.getRight(), imageView.getBottom() );
        boolean ret =  rct.contains( x, y );
        Log.w( "ninepin", "isOnRightButton: rct=("+rct.left+","+rct.top+","+rct.right+","+rct.bottom+"), ret="+ret );
        return( ret );
    }

	
	/**
	 * btn is a view id. normal picks the idle image, and false picks the pressed image.
	 */
	public void setLRButtons( int btn, boolean normal ) {
		ImageView imageView = (ImageView) mContext.findViewById( btn );
		if ( imageView != null ) {
			if ( normal ) {
				imageView.setImageResource( R.drawable.btn_tpclick_normal );
			}
			else {
				imageView.setImageResource( R.drawable.btn_tpclick_click );
			}
		}
	}
	
	public void setDrawMode( int mode ) {
		m_iDrawingFlag = mode;
	}
	
	public void setTouchPointNum( int num ) {
		m_iTouchNum = num;
	}
	
	/**
	 * Centres glow i on (x, y): a 60 px wide image at x 300 gets leftMargin 270. Before layout
	 * getWidth is 0, so the corner lands on the point instead.
	 */
	public void setTouchPoint( int i, int x, int y ) {
	  ImageView imageView = (ImageView) mContext.findViewById( mFingerRids[i] );
	  RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
	  layoutParams.leftMargin = x - (imageView.getWidth() / 2);
	  layoutParams.topMargin = y - (imageView.getHeight() / 2);
	  imageView.setLayoutParams(layoutParams);
	}
	
	public void updateDrawView() {
		invalidate();
	}
	
	public void exitTouchProcess() {
		m_TouchProcess.TP_exit();
	}

	/**
	 * Delegates to the service taken from the activity in onAttachedToWindow or updateCtrlPanel.
	 */
	public void BT_send( byte[] data ) {
		m_BTservice.BT_send( data );
	}
	
	/**
	 * Request 0 handles a picked image and request 1 handles speech results; only RESULT_OK is
	 * processed. For request 0, any exception while resolving the file path falls back to decoding
	 * the stream and saving a PNG copy.
	 */
	public void onRequestReceived( final int request, int result, Intent intent ) {
	    
	    switch ( result ) {
	    	case Activity.RESULT_OK:
	    	    if ( request == 0 ) {
    	    		Uri uriItem = intent.getData();
    	    		Log.w( "ninepin", "onRequestReceived: Uri=" + uriItem );    	    		
    	            try {    	    
    	            	Cursor cursor = mContext.getContentResolver().query( uriItem, null, null, null, null );
    	            	if( cursor != null ) {
        	                cursor.moveToFirst();        	
        	                int idx = cursor.getColumnIndex( ImageColumns.DATA );
        	                String physicalPath = cursor.getString( idx );
        	                Log.w( "ninepin", "onRequestReceived: physicalPath=" + physicalPath );
                            File physicalFile = new File( physicalPath );
                    	}
                    	else {
        	                Toast.makeText( mContext, "This item cannot be resolved!", Toast.LENGTH_SHORT).show();
        	            }
                    } catch ( Exception e ) {
                    	BitmapFactory.Options opt = new BitmapFactory.Options();
                    	try {
                        	InputStream is = mContext.getContentResolver().openInputStream( uriItem );
                        	Bitmap bmp = BitmapFactory.decodeStream( is, null, opt );
                        	is.close();
                        	if ( bmp == null ) {
                        		Toast.makeText( mContext, "This item cannot be decoded!", Toast.LENGTH_SHORT).show();
                        		// This break leaves the whole switch, skipping the save.
                        		break;
                        	}
            			    String privateDir = Environment.getExternalStorageDirectory().toString() + "/RemoteLink";
            			    new File( privateDir ).mkdirs();

            				// The copy is named after the URI's last path segment plus ".png" in a
            				// RemoteLink folder on external storage. PNG is lossless, so the
            				// quality value 80 has no effect.
            				File file = new File( privateDir, uriItem.getLastPathSegment() + ".png" );
            				FileOutputStream os = new FileOutputStream( file );
            				bmp.compress( Bitmap.CompressFormat.PNG, 80, os );
            				os.flush();
            				os.close();	        		
                    	}
                    		
                		catch( FileNotFoundException fe ) {
                			fe.printStackTrace();
                			Toast.makeText( mContext, "File not found!", Toast.LENGTH_SHORT ).show();
                		}
                    	catch ( IOException ie ) {
                			ie.printStackTrace();
                			Toast.makeText(mContext, "Failed to open input/output stream!", Toast.LENGTH_SHORT).show();
                		} 
                    }
    	    	}
	    	    else if( request == 1 ) {
	    	        // All phrases are logged, but only the first, the recogniser's top result, is
	    	        // appended.
	    	        ArrayList<String> textList = intent.getStringArrayListExtra( RecognizerIntent.EXTRA_RESULTS );
	    	        EditText inputbox = (EditText) mContext.findViewById( R.id.touchpad_keyboard_inputbox );
	    	        for(int i=0; i<textList.size(); i++){
	    	        	Log.w( "ninepin", "speech to text: " + textList.get( i ) + ", size = " + textList.size() );
	    	        }
	    	        inputbox.append( textList.get( 0 ) );
	    	    }
	    		break;
	    		
			default:
				break;
	   }
	}
	
	/**
	 * A cancelable confirmation dialog. Only the negative button, labelled OK, returns to the main
	 * menu; the positive Cancel button just closes it.
	 */
	@SuppressLint("NewApi")
	public void exitDialog() {

		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if ( which == Lbtn ) {
				    mContext.setMainMenuView();
				}
				else if ( which == Rbtn ) {
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
		builder.setTitle( R.string.TOUCHPAD_DIALOG_TITLE );
		builder.setMessage( R.string.TOUCHPAD_DIALOG_MSG );
		builder.setPositiveButton( R.string.BTN_CANCEL, OkClick );
		builder.setNegativeButton( R.string.BTN_OK, OkClick );
		Dialog dialog = builder.create();
		dialog.setCancelable( true );
		dialog.show();
	}
	
	public void onBackPressed() {
		exitDialog();
	}

	/**
	 * Stores the percent that getZoomPercent and the seek bar restore logic read, and shows it
	 * with a percent sign.
	 */
	public void updateZoomText( int percent ) {
	    m_iZoomPercent = percent;
		TextView textView = (TextView) mContext.findViewById( R.id.textViewZoomRatio );
		textView.setText( m_iZoomPercent + "%" );
	}

	public void syncShortcutWithHost() {
		m_PacketLaunchCMD.setLaunchThread();
	}

	/**
	 * The message is handled on the looper of the thread that constructed this view. what 0
	 * redraws and 0xFFFF00 runs a menu item.
	 */
	public void sendMessage( Message msg ) {
		ProcessHandler.sendMessage( msg );
	}

	public int getZoomPercent() {
	    return( m_iZoomPercent );
	}
  
	/**
	 * Each progress change sends a control packet while holding the lock. If the lock is busy or
	 * the send fails, the bar is set back from the stored percent: 200 percent gives (200 - 100) /
	 * 50 = 2. On success progress 3 shows 3 * 50 + 100 = 250 percent.
	 */
	public void initZoomSeekBar() {
		m_ZoomSeekBar = (SeekBar) mContext.findViewById( R.id.seekBarZoom );
	    m_ZoomSeekBar.setMax( ZOOM_SEEK_BAR_MAX );
		m_ZoomSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged ( SeekBar seekBar, int progress, boolean fromUser ) {
				Log.w( "ninepin", "initZoomSeekBar(), onProgressChanged(): " + progress );
				if ( m_AtomicLock.acquireAtomicLock() ) {
					if ( !m_PacketControl.setControlInfoPacket( mThis, (byte) 1, (short) 0x0014, progress) ) {
						Log.w( "ninepin", "onProgressChanged: Failed to setControlInfoPacket" );
						m_ZoomSeekBar.setProgress( ( m_iZoomPercent - 100 ) / 50 );
					}
					else {
					    updateZoomText( progress * 50 + 100 );
					}
					m_AtomicLock.releaseAtomicLock();
				}
				else {
					Log.w( "ninepin", "onProgressChanged: Restore progress if m_ZoomSeekBar is locked" );
					m_ZoomSeekBar.setProgress( ( m_iZoomPercent - 100 ) / 50 );
				}
			}

			public void onStartTrackingTouch ( SeekBar seekBar ) {
				Log.w( "ninepin", "initZoomSeekBar(), onStartTrackingTouch()" );
			}

			public void onStopTrackingTouch ( SeekBar seekBar ) {
				Log.w( "ninepin", "initZoomSeekBar(), onStopTrackingTouch(): " + seekBar.getProgress() );
			}
		} );		
	}
	
	/**
	 * Clearing mTouchpadLayout and mInit makes the next attach inflate a fresh layout, reapply the
	 * shifts and show the zoom bar. An open keyboard is closed and the menu refreshed.
	 */
	public void resetParameters() {
        setDrawMode( DRAW_TOUCHPAD );
        m_iZoomPercent = 100;
        m_AtomicLock.releaseAtomicLock();
        mTouchpadLayout = null;
        mInit = false;
        m_bIsShowing_ZoomBar = true;
        
        RelativeLayout keyboard = (RelativeLayout)mContext.findViewById( R.id.touchpad_keyboardLayout );
        if ( keyboard != null && keyboard.getVisibility() == View.VISIBLE )
        {
            keyboard.setVisibility( View.GONE );
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow( getWindowToken(), 0 );
            mContext.invalidateOptionsMenu();
        }
	}
	/**
	 * Shows the item as an always-visible action-bar icon.
	 */
	public void addActionButton( MenuItem item, int iconRes ){
		item.setIcon( iconRes );
		item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
	}	
	
    /**
     * Item ids match processMenuItem. Item 18 keeps the same title in both states and only its
     * icon changes. Voice item 8 appears only while the keyboard is visible and the speech service
     * is available.
     */
    public void drawMenuItem( Menu menu ) {
        mContext.drawCommonMenuItem( menu );
        
        if ( m_bIsShowing_ZoomBar == true ){
        	addActionButton( menu.add( 1, 18, Menu.NONE, R.string.PPT_MENU_LAUNCH ), R.drawable.ic_action_hide_zoombar );	
        }else{
        	addActionButton( menu.add( 1, 18, Menu.NONE, R.string.PPT_MENU_LAUNCH ), R.drawable.ic_action_show_zoombar );	
        }        
        
        addActionButton( menu.add( 1, 19, Menu.NONE, R.string.KEYBOARD_ACTIONBAR_TITLE ), R.drawable.ic_action_keyboard);        
        
    	RelativeLayout keyboard = (RelativeLayout)mContext.findViewById( R.id.touchpad_keyboardLayout );
    	if ( keyboard != null ) {
    	    if ( mContext.isGoogleServiceAvailable() && keyboard.getVisibility() == View.VISIBLE ) {
    		    addActionButton( menu.add( 1, 8, Menu.NONE, R.string.KEYBOARD_MENU_VOICE), R.drawable.icon_actionbar_voice );
    		}
    	}
    }
    
    /**
     * Consumes both volume keys and returns false for every other key. Holding a key scrolls: each
     * down event counts a repeat, and release ends the scroll and re-enables the touchpad button.
     * If the update-server flag is set, the first down only clears it and saves a preference.
     */
    public boolean processKeyEvent( KeyEvent event ) {
        boolean ret = true;
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        int scrollingInterval = 3;
        Log.w( "ninepin", "processKeyEvent(), keyCode = " + keyCode + ", action = " + action );
        switch ( keyCode ) {
        	case KeyEvent.KEYCODE_VOLUME_UP:
        	{
    	       if ( action == KeyEvent.ACTION_DOWN )
               {
                   if ( mContext.getUpdateServerFlag() == true ) {
                       mContext.setUpdateServerFlag( false );
                       mContext.savePrivateData( "jumpNewFeature", "1" );
                       break;
                   }
                  
            	   TouchImageView tiv = (TouchImageView)mContext.findViewById( R.id.imageViewCpTouchpad );
                   tiv.disableTouch( true );

                   m_bFakeScrolling = true;
                   
                   m_iScrollingCount++;
                   
                   // Every third repeat sends a scroll, and the step grows: counts 1, 4 and 7 send
                   // 10, 25 and 40.
                   if( m_iScrollingCount % scrollingInterval == 1 ) {
                       m_TouchProcess.TP_fakeScrolling( 1, ( m_iScrollingCount+1 ) * 10 / 2 );
                   }
               }
               else
               {
            	   m_TouchProcess.TP_exit();
            	   
            	   m_bFakeScrolling = false;
            	   m_iScrollingCount = 0;
            	   
            	   TouchImageView tiv = (TouchImageView)mContext.findViewById( R.id.imageViewCpTouchpad );
                   tiv.disableTouch( false );
               }
               break;
        	}
        	case KeyEvent.KEYCODE_VOLUME_DOWN:
        	{
        	   if ( action == KeyEvent.ACTION_DOWN )
               {
        	       if ( mContext.getUpdateServerFlag() == true )
               		{
        	    	   mContext.setUpdateServerFlag( false );
        	    	   mContext.savePrivateData( "jumpNewFeature", "1" );
            		   break;
               		}
        	       
        	       TouchImageView tiv = (TouchImageView)mContext.findViewById( R.id.imageViewCpTouchpad );
                   tiv.disableTouch( true );
                   
                   m_bFakeScrolling = true;
                   
                   m_iScrollingCount++;
                   
                   if( m_iScrollingCount % scrollingInterval == 1 ) {
                       // Same cadence as volume up but with direction -1.
                       m_TouchProcess.TP_fakeScrolling( -1, ( m_iScrollingCount+1 ) * 10 / 2 );
                   }
               }
               else
               {
            	   m_TouchProcess.TP_exit();
            	   
            	   m_bFakeScrolling = false;
            	   m_iScrollingCount = 0;
            	   
            	   TouchImageView tiv = (TouchImageView)mContext.findViewById( R.id.imageViewCpTouchpad );
                   tiv.disableTouch( false );
               }
        	   break;
        	}
        	
			default:
				ret = false;
				break;
		}
        
        return( ret );
    }
    
    /**
     * Resolves the string resource and shows it with the String overload.
     */
    public void promptDialog( int contentId ) {
        promptDialog( mContext.getResources().getString( contentId ) );
    }
    public void promptDialog( String message ) {
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {               
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
        // Volume keys are swallowed while the dialog is up, so they do not start a fake scroll.
        // The dialog is not cancelable, so only OK closes it.
        builder.setOnKeyListener( new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey( DialogInterface dialog,
                    int keyCode,
                    KeyEvent event) {
                if ((keyCode ==  KeyEvent.KEYCODE_VOLUME_UP)||(keyCode ==  KeyEvent.KEYCODE_VOLUME_DOWN)) {
                    return true; 
                }
                return false; 
            }
        });

        builder.setMessage( message );
        builder.setNegativeButton( R.string.BTN_OK, OkClick );
        Dialog dialog = builder.create();
        dialog.setCancelable(false);

        dialog.show();
    }
    
    /**
     * Always applied on the UI thread, because one caller runs on the input method's result
     * thread. The menu refresh adds or removes the voice item.
     */
    private void echoToKeyboard(final int visibility) {
        mContext.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                RelativeLayout keyboard = (RelativeLayout)mContext.findViewById( R.id.touchpad_keyboardLayout );
                keyboard.setVisibility( visibility );
                mContext.invalidateOptionsMenu();
            }
        } );
    }
}
