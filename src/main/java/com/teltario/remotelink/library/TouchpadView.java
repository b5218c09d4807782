/*
 * Runs the touchpad screen of the remote control. On its first attach to a window it takes the
 * Bluetooth service from the hosting activity, builds the touch processor and the packet builders,
 * and lays the touchpad overlay over the activity. Once the inner layout has a height, it works
 * out the touchpad rectangle. Each touch event goes to m_TouchProcess, and afterwards the finger
 * glow images are shown or hidden from m_iDrawingFlag and m_iTouchNum, which the public setters
 * update. Control panel presses reach onCtrlCallbackEvent and switch mode, and zoom seek bar
 * changes send a control packet. The button, seek bar and touch processor paths all share
 * m_AtomicLock.
 */
package com.teltario.remotelink.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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
 * Implements CallbackEvent so the control panel TouchImageViews, which get this view in their init
 * calls, can report presses to onCtrlCallbackEvent.
 */
public class TouchpadView extends GeneralView implements CallbackEvent
{
	/**
	 * Both constructors cast the Context to the hosting activity type, so inflating this view with
	 * any other Context throws ClassCastException.
	 */
	private AsusMainActivity mContext;
	/**
	 * One ImageObject per resource id, filled by putImgHashItem; a second put for the same id
	 * replaces the earlier object.
	 */
	private HashMap<Integer, ImageObject>  mImgHash = new HashMap<Integer, ImageObject>();
	/**
	 * Lets the anonymous seek bar listener pass this view to setControlInfoPacket, since "this"
	 * inside the listener means the listener itself.
	 */
	private TouchpadView mThis = this;
    /**
     * Value 0 serves twice: as the drawing flag under which finger images show, and as the
     * ProcessHandler message code that triggers a redraw.
     */
    public static final int 		DRAW_TOUCHPAD_FINGER_GLOW = 0;
    public static final int 		DRAW_TOUCHPAD = 1;
    /**
     * Set once by the first onAttachedToWindow and not cleared by resetParameters, so later
     * attaches skip the one-time setup.
     */
    private boolean         mInit = false;
    /**
     * Seek bar progress 0..4 maps to zoom percent progress * 50 + 100, giving 100% to 300% in
     * steps of 50.
     */
    public static final int        ZOOM_SEEK_BAR_MAX = 4;
    /**
     * Up to five finger glow images; index i is shown while at least i + 1 touches are counted.
     */
    public static final int[]      mFingerRids = { R.id.imageViewTouchpadFinger1, R.id.imageViewTouchpadFinger2,
            R.id.imageViewTouchpadFinger3, R.id.imageViewTouchpadFinger4, R.id.imageViewTouchpadFinger5 };
    /**
     * Built once in onAttachedToWindow as an indeterminate dialog that the user cannot cancel.
     */
    private ProgressDialog 	mPleaseWaitDlg = null;
    
    /**
     * Action bar size in pixels. 0 means not resolved yet, so initUnsaved tries the theme lookup
     * again on every call until it succeeds.
     */
    private int             mPreservedBeforeInnerLayoutHeight = 0;
    /**
     * The inflated overlay, reused across initUnsaved calls. Null makes the next call inflate a
     * new one and apply the navigation bar offsets again; resetParameters sets it back to null.
     */
    private RelativeLayout  mTouchpadLayout = null;
    /**
     * True from ACTION_DOWN until an up, pointer-up or cancel action has been handed to the touch
     * processor.
     */
    private boolean         mFingerTraced = false;
    
    /**
     * setFocusable lets the view take focus as well as touches.
     */
    public TouchpadView( Context c )
    {	
        super( c );
        
        mContext = (AsusMainActivity) c;
        setFocusable( true );
    }
    public TouchpadView( Context c, AttributeSet a )
    {
        super( c, a );
        
        mContext = (AsusMainActivity) c;
        setFocusable( true );
    }
    
    public void processMenuItem( int i )
    {
    	Log.w( "ninepin", "processMenuItem(): item = " + i );
    }
    
    /**
     * The packet builders and the touch processor must exist before initUnsaved wires up the
     * buttons and seek bar whose callbacks use them. The touch processor gets the same lock object
     * as this view, so its work and the button and zoom handlers exclude each other.
     */
    protected void onAttachedToWindow()
    {
    	super.onAttachedToWindow();
    	if ( !mInit )
    	{
    		Log.w( "ninepin", "onAttachedToWindow: Initialize" );
    		
    		m_BTservice = mContext.getBTservice();
    		m_TouchProcess = new AsusTouchProcess( mContext, m_AtomicLock );
    		m_PacketControl = new AsusPacket( 3, mContext );
    		m_PacketLaunchCMD = new AsusPacket( 8, mContext );
    		m_PacketLaunchIcon = new AsusPacket( 9, mContext );
    		
    	    mPleaseWaitDlg = new ProgressDialog( mContext );
    	    mPleaseWaitDlg.setTitle( "" );
    	    mPleaseWaitDlg.setMessage( "Please wait..." );
    	    mPleaseWaitDlg.setIndeterminate( true );
    	    mPleaseWaitDlg.setCancelable( false );
    		
    	    // The vertical offset passed here is the status bar height plus the action bar height,
    	    // the same offset onTouchEvent adds to event y.
    	    ImageObject.init( mContext.getRatioX(), mContext.getRatioY(), 0, mContext.getStatusBarHeight() + mContext.getActionBarHeight() );
            initUnsaved();
            
            // Wait until the inner layout has a height before computing the touchpad rectangle
            RelativeLayout innerlayout = ( RelativeLayout ) mContext.findViewById( R.id.tpInnerLayout );
            // A global layout pass can fire before the inner layout is measured. A zero height
            // just waits for the next pass; the first non-zero height computes the rectangle once,
            // and the listener then removes itself so later passes don't compute it again.
            innerlayout.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    RelativeLayout innerlayout = ( RelativeLayout ) mContext.findViewById( R.id.tpInnerLayout );
                    if ( innerlayout != null && innerlayout.getHeight() != 0 )
                    {
                        updateTouchpadRect();
                        innerlayout.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                    }
                }
            });
            
            mInit = true;
    	}
	}
    
    /**
     * After setup, a visible window with no inner layout found means the overlay is no longer in
     * the activity's view hierarchy. It is added again and ImageObject is set up again. No layout
     * listener is registered here, so m_rctTouchpad keeps its earlier value.
     */
    protected void onWindowVisibilityChanged( int visibility )
    {
        super.onWindowVisibilityChanged( visibility );
        
        if ( visibility == View.VISIBLE && mInit )
        {
            Log.w( "ninepin", "onWindowVisibilityChanged: Check if innerlayout is null" );
            RelativeLayout innerlayout = ( RelativeLayout ) mContext.findViewById( R.id.tpInnerLayout );
            if ( innerlayout == null )
            {
                Log.w( "ninepin", "onWindowVisibilityChanged: Call initUnsaved" );
                initUnsaved();
                ImageObject.init( mContext.getRatioX(), mContext.getRatioY(), 0, mContext.getStatusBarHeight() + mContext.getActionBarHeight() );
                invalidate();
            }
        }
    }
    
    /**
     * Adds the overlay to the activity on every call and rebinds the buttons and seek bar to it.
     * The navigation bar offsets are applied only when the layout was freshly inflated, because a
     * reused layout already carries them. With navHeight 96 and a top margin of 1500, the first
     * call gives 1404, and a reused layout stays at 1404 instead of dropping to 1308.
     */
    void initUnsaved()
    {
        boolean firstTimeAdded = false;
        
        if ( mTouchpadLayout == null )
        {
            firstTimeAdded = true;
            mTouchpadLayout = ( RelativeLayout ) mContext.getLayoutInflater().inflate( R.layout.layout_touchpad, null );
        }
        // Runs on every call, including when the same layout object is being reused.
        mContext.addContentView( mTouchpadLayout, new ViewGroup.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
        // The fingers stay hidden until onTouchEvent finds glow mode with enough touches.
        for ( int i = 0; i < mFingerRids.length; i++ ) // Hide them initially
        {
            ImageView finger = ( ImageView ) mContext.findViewById( mFingerRids[ i ] );
            finger.setVisibility( View.INVISIBLE );
        }
        initZoomSeekBar();
        
        int navHeight = mContext.getNavigationBarHeight();
        if ( firstTimeAdded )
        {
            ImageView cpLine = ( ImageView ) mContext.findViewById( R.id.imageViewCpLine );
            LayoutParams params = ( LayoutParams ) cpLine.getLayoutParams();
            params.topMargin -= navHeight;
            cpLine.setLayoutParams( params );
            
            ImageView zoomImage = ( ImageView ) mContext.findViewById( R.id.imageViewZoom );
            params = ( LayoutParams ) zoomImage.getLayoutParams();
            params.topMargin -= navHeight;
            zoomImage.setLayoutParams( params );
            
            SeekBar seekBar = ( SeekBar ) mContext.findViewById( R.id.seekBarZoom );
            params = ( LayoutParams ) seekBar.getLayoutParams();
            params.topMargin -= navHeight;
            seekBar.setLayoutParams( params );
            
            ImageView touchpadLeft = ( ImageView ) mContext.findViewById( R.id.imageViewTouchpadLeftBtn );
            params = ( LayoutParams ) touchpadLeft.getLayoutParams();
            params.topMargin -= navHeight;
            touchpadLeft.setLayoutParams( params );
            
            ImageView touchpadRight = ( ImageView ) mContext.findViewById( R.id.imageViewTouchpadRightBtn );
            params = ( LayoutParams ) touchpadRight.getLayoutParams();
            params.topMargin -= navHeight;
            touchpadRight.setLayoutParams( params );
            
            ImageView touchpadArea = ( ImageView ) mContext.findViewById( R.id.imageViewTouchpadArea );
            params = ( LayoutParams ) touchpadArea.getLayoutParams();
            // The touchpad area shrinks in height, where the other controls move up, so its bottom
            // edge moves up with them.
            params.height -= navHeight;
            touchpadArea.setLayoutParams( params );
            
            ImageView ivCursor = ( ImageView ) mContext.findViewById( R.id.imageViewTouchpadCursorIcon );
            params = ( LayoutParams ) ivCursor.getLayoutParams();
            // The cursor icon moves up by only half the bar height; with navHeight 96 it moves 48
            // pixels.
            params.topMargin -= navHeight / 2;
            ivCursor.setLayoutParams( params );
        }
        
        // State 2 is the state onCtrlCallbackEvent treats as selected. The touchpad button is
        // forced into it because this view is the touchpad mode.
        TouchImageView tpButton = ( TouchImageView ) mContext.findViewById( R.id.imageViewCpTouchpad );
        tpButton.init( this, R.id.imageViewCpTouchpad, 5,
                R.drawable.btn_tpmode_off, R.drawable.btn_tpmode_off, R.drawable.btn_tpmode_on, 
                0
            );
        tpButton.setButtonState( 2 );
        if ( firstTimeAdded )
        {
            LayoutParams params = ( LayoutParams ) tpButton.getLayoutParams();
            params.topMargin -= navHeight;
            tpButton.setLayoutParams( params );
        }
        
        TouchImageView pptButton = ( TouchImageView ) mContext.findViewById( R.id.imageViewCpPpt );
        pptButton.init( this, R.id.imageViewCpPpt, 5,
                R.drawable.btn_pptmode_off, R.drawable.btn_pptmode_off, R.drawable.btn_pptmode_on, 
                0
            );
        if ( firstTimeAdded )
        {
            LayoutParams params = ( LayoutParams ) pptButton.getLayoutParams();
            params.topMargin -= navHeight;
            pptButton.setLayoutParams( params );
        }
        
        TouchImageView mediaButton = ( TouchImageView ) mContext.findViewById( R.id.imageViewCpMedia );
        mediaButton.init( this, R.id.imageViewCpMedia, 5,
                R.drawable.btn_mediamode_off, R.drawable.btn_mediamode_off, R.drawable.btn_mediamode_on, 
                0
            );
        if ( firstTimeAdded )
        {
            LayoutParams params = ( LayoutParams ) mediaButton.getLayoutParams();
            params.topMargin -= navHeight;
            mediaButton.setLayoutParams( params );
        }
        
        TouchImageView keyboardButton = ( TouchImageView ) mContext.findViewById( R.id.imageViewCpKeyboard );
        keyboardButton.init( this, R.id.imageViewCpKeyboard, 5,
                R.drawable.btn_keyboard_off, R.drawable.btn_keyboard_off, R.drawable.btn_keyboard_on, 
                0
            );
        if ( firstTimeAdded )
        {
            LayoutParams params = ( LayoutParams ) keyboardButton.getLayoutParams();
            params.topMargin -= navHeight;
            keyboardButton.setLayoutParams( params );
        }
        
        // The action bar size is resolved from the theme once. complexToDimensionPixelSize turns
        // the dimension into pixels; 56dp at density 3.0 gives 168.
        if ( mPreservedBeforeInnerLayoutHeight == 0 )
        {
            TypedValue tv = new TypedValue();
            if ( mContext.getTheme().resolveAttribute( android.R.attr.actionBarSize, tv, true ) )
            {
                mPreservedBeforeInnerLayoutHeight = TypedValue.complexToDimensionPixelSize( tv.data, getResources().getDisplayMetrics() );
            }
        }
        // Only a resolved size is applied; otherwise the spacer keeps its layout height.
        if ( mPreservedBeforeInnerLayoutHeight != 0 )
        {
            LinearLayout preserved = ( LinearLayout ) mContext.findViewById( R.id.preservedBeforeInnerLayout );
            LayoutParams paramsRelative = ( LayoutParams ) preserved.getLayoutParams();
            paramsRelative.height = mPreservedBeforeInnerLayoutHeight;
            preserved.setLayoutParams( paramsRelative );
            
            Log.w( "ninepin", "initUnsaved: The height of preservedBeforeInnerLayout is " + paramsRelative.height );
        }
        
    }

	/**
	 * Each draw paints the background and records mode 1 (touchpad) in the activity, which
	 * onCtrlCallbackEvent checks before it handles any button.
	 */
	protected void onDraw( Canvas canvas )
    {
        canvas.drawColor( Color.rgb( 46, 56, 74 ) );
        mContext.setCurrentMode( 1 );
    }
    
    /**
     * Hands every event to the touch processor first, then updates the finger images from the flag
     * and count that processing left behind. Returns true so this view receives the rest of the
     * gesture.
     */
    @SuppressLint("NewApi")
	public boolean onTouchEvent( MotionEvent event )
    {
        boolean invalidateFlag = false;
        int x, y;
        
        int iAction = event.getAction();
        int iPointerCount = event.getPointerCount();
        
        if ( iAction == MotionEvent.ACTION_DOWN )
        {
            mFingerTraced = true;
        }
        
        if ( mFingerTraced )
        {
            x = ( int ) event.getX( 0 );
            y = ( int ) event.getY( 0 ) + mContext.getStatusBarHeight() + mContext.getActionBarHeight();
        }
        
        if ( invalidateFlag )
        {
            this.invalidate();
        }

        // Must run before the finger loop, which reads m_iDrawingFlag and m_iTouchNum as this
        // processing leaves them.
        m_TouchProcess.TP_processEvent( event );
        
        // With glow mode and m_iTouchNum 2, fingers 0 and 1 are shown and 2 to 4 are hidden.
        // Outside glow mode all are hidden. A missing image means the overlay isn't in the
        // hierarchy, so the loop stops.
        for ( int i = 0; i < mFingerRids.length; i++ )
        {
            ImageView finger = ( ImageView ) mContext.findViewById( mFingerRids[ i ]  );
            if ( finger == null )
            {
                break;
            }
            if ( m_iDrawingFlag == DRAW_TOUCHPAD_FINGER_GLOW && i < m_iTouchNum )
            {
                finger.setVisibility( View.VISIBLE );
            }
            else
            {
                finger.setVisibility( View.INVISIBLE );
            }
        }
        
        // Cleared only after processing, so the touch processor has already seen the ending
        // action.
        if ( iAction == MotionEvent.ACTION_UP || iAction == MotionEvent.ACTION_POINTER_UP || iAction == MotionEvent.ACTION_CANCEL )
        {
            mFingerTraced = false;
        }

        return true;
    }
    
    /**
     * Ends any touch processing before a mode switch, and returns true so the switch always goes
     * ahead.
     */
    public boolean prePacketProcess( int rid )
    {
        exitTouchProcess();
        return true;
    }
    
    public boolean postPacketProcess()
    {
        
        return true;
    }

    /**
     * Acts only while the activity is in mode 1. While finger glow is showing, a press doesn't
     * switch modes; instead the other three mode buttons are put back to state 0. Otherwise, under
     * the lock, a button in state 2 switches to its mode. If the lock is busy, the press does
     * nothing and the button keeps whatever state it took.
     */
    public void onCtrlCallbackEvent( int rid )
    {
        TouchImageView obj = ( TouchImageView )mContext.findViewById( rid );
        if ( obj != null )
        {
            int state = obj.getState();
            
            Message myMessage = new Message();

            if ( mContext.getCurrentMode() == 1 )
            {   
                
                if ( m_iDrawingFlag == DRAW_TOUCHPAD_FINGER_GLOW )
                {   
                    TouchImageView pptObj = ( TouchImageView )mContext.findViewById( R.id.imageViewCpPpt );
                    pptObj.setButtonState( 0 );
                    TouchImageView mediaObj = ( TouchImageView )mContext.findViewById( R.id.imageViewCpMedia );
                    mediaObj.setButtonState( 0 );
                    TouchImageView keyboardObj = ( TouchImageView )mContext.findViewById( R.id.imageViewCpKeyboard );
                    keyboardObj.setButtonState( 0 );
                }
                else
                {
                    Log.w( "ninepin", "onCtrlCallbackEvent: TouchpadView, rid = " + rid + ", state = " + state );
                    
                    // Short-circuit order matters: prePacketProcess runs only after the lock is
                    // taken, and the lock is released only inside this block, that is, only when
                    // this call took it.
                    if ( m_AtomicLock.acquireAtomicLock() && prePacketProcess( rid ) )
                    {
                        if ( rid == R.id.imageViewCpTouchpad )
                        {
                            // Already in touchpad mode; nothing to switch
                        }
                        else if ( rid == R.id.imageViewCpPpt )
                        {
                            // Mode numbers match switchCtrlMode: 2 presentation, 3 media, 4
                            // keyboard.
                            if ( state == 2 )
                            {
                                switchCtrlMode( 2, true );
                            }
                        }
                        else if ( rid == R.id.imageViewCpMedia )
                        {
                            if ( state == 2 )
                            {
                                switchCtrlMode( 3, true );
                            }
                        }
                        else if ( rid == R.id.imageViewCpKeyboard )
                        {
                            if ( state == 2 )
                            {
                                switchCtrlMode( 4, true );
                            }
                        }
                        postPacketProcess();

                        m_AtomicLock.releaseAtomicLock();
                    }
                }
            }
        }
    }
    
    /**
     * Stores the spec globally under rid before building the ImageObject for the same id.
     */
    public void putImgHashItem( int rid, ImageSpec spec )
    {
        Globals.SPEC_INFO.put( rid, spec );
        ImageObject obj = new ImageObject( this, rid );
        mImgHash.put( rid, obj );
    }
    
    public void updateCtrlPanel()
    {
        // Do nothing
    }
    
    /**
     * With updateIcon false the view is replaced at once. With true the mode number is recorded
     * first, and the replacement is posted to a Handler on the calling thread's looper. It then
     * runs only after the current callback returns, so onCtrlCallbackEvent releases the lock
     * before the view changes. Unknown modes are ignored.
     */
    void switchCtrlMode( int mode, boolean updateIcon )
    {
        switch ( mode )
        {
            case 1:
                if ( !updateIcon )
                {
                    mContext.setTouchpadView();
                }
                else
                {
                    mContext.setCurrentMode( 1 );
                    new Handler().post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mContext.setTouchpadView();
                        }
                    });
                }
                break;
            case 3:
                if ( !updateIcon )
                {
                    mContext.setMediaView();
                }
                else
                {
                    mContext.setCurrentMode( 3 );
                    new Handler().post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mContext.setMediaView();
                        }
                    });
                }
                break;
            case 4:
                if ( !updateIcon )
                {
                    mContext.setKeyboardView();
                }
                else
                {
                    mContext.setCurrentMode( 4 );
                    new Handler().post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mContext.setKeyboardView();
                        }
                    });
                }
                break;
            case 2:
                if ( !updateIcon )
                {
                    mContext.setPptView();
                }
                else
                {
                    mContext.setCurrentMode( 2 );
                    new Handler().post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mContext.setPptView();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * The rectangle spans the full screen width. Its top is the touchpad area's y minus its x, and
     * its bottom is the bottom of the left button. With the area at x 24, y 300 and the button at
     * y 1800 with height 200, it becomes (0, 276, width, 2000). The touch processor gets the
     * rectangle before TP_init and TP_exit run.
     */
    @SuppressLint("NewApi")
    private void updateTouchpadRect()
    {        
        ImageView leftBtn = ( ImageView ) mContext.findViewById( R.id.imageViewTouchpadLeftBtn );
        ImageView tpArea = ( ImageView ) mContext.findViewById( R.id.imageViewTouchpadArea );
        
        Log.w( "ninepin", "updateTouchpadRect: leftBtn.x=" + leftBtn.getX() + ", leftBtn.y=" + leftBtn.getY() + ", leftBtn.w=" + leftBtn.getWidth() + ", leftBtn.h=" + leftBtn.getHeight() );
        Log.w( "ninepin", "updateTouchpadRect: tpArea.x=" + tpArea.getX() + ", tpArea.y=" + tpArea.getY() + ", tpArea.w=" + tpArea.getWidth() + ", tpArea.h=" + tpArea.getHeight() );
        int x = 0;
        int y = ( int ) ( tpArea.getY() - tpArea.getX() );
        int w = mContext.getScreenWidth();
        int h = ( getTPButtonTop() + leftBtn.getHeight() ) - y;
        m_rctTouchpad.set( x, y, x + w, y + h );
        m_TouchProcess.setTouchpadRect( m_rctTouchpad );
        
        // For debugging
        Log.w( "ninepin", "updateTouchpadRect: m_rctTouchpad=(" + m_rctTouchpad.left + "," + m_rctTouchpad.top + "," + m_rctTouchpad.right + "," + m_rctTouchpad.bottom + ")" );
        
        m_TouchProcess.TP_init();
        m_TouchProcess.TP_exit();
    }
    
    /**
     * Narrowed to short, so the value is exact only up to 32767 pixels. Both getters return 0
     * until updateTouchpadRect has run.
     */
    public short getTouchpadWidth()
    {
        return ( short ) m_rctTouchpad.width();
    }
    
    public short getTouchpadHeight()
    {
        return ( short ) m_rctTouchpad.height();
    }
    
    /**
     * getY includes any translation and is relative to the button's parent.
     */
    @SuppressLint("NewApi")
    public int getTPButtonTop()
    {
        ImageView imageView = ( ImageView ) mContext.findViewById( R.id.imageViewTouchpadLeftBtn );
        return ( int ) imageView.getY();
    }
    
    /**
     * Equal to the left button's bottom edge as computed by updateTouchpadRect, and 0 before that
     * runs.
     */
    public int getTPButtonBottom()
    {
        return m_rctTouchpad.bottom;
    }
    
    /**
     * Uses layout bounds in parent coordinates without translation, so x and y must be given in
     * the same parent space. The right-button check below works the same way.
     */
    public boolean isOnLeftButton( int x, int y )
    {
        ImageView imageView = ( ImageView ) mContext.findViewById( R.id.imageViewTouchpadLeftBtn );
        Rect rct = new Rect( imageView.getLeft(), imageView.getTop(), imageView.getRight(), imageView.getBottom() );
        boolean ret = rct.contains( x, y );
        Log.w( "ninepin", "isOnLeftButton: rct=(" + rct.left + "," + rct.top + "," + rct.right + "," + rct.bottom + "), ret=" + ret );
        return ret;
    }
    
    public boolean isOnRightButton( int x, int y )
    {
        ImageView imageView = ( ImageView ) mContext.findViewById( R.id.imageViewTouchpadRightBtn );
        Rect rct = new Rect( imageView.getLeft(), imageView.getTop(), imageView.getRight(), imageView.getBottom() );
        boolean ret = rct.contains( x, y );
        Log.w( "ninepin", "isOnRightButton: rct=(" + rct.left + "," + rct.top + "," + rct.right + "," + rct.bottom + "), ret=" + ret );
        return ret;
    }
    
    /**
     * Switches the chosen button between its normal and clicked image. A button not in the
     * hierarchy is skipped.
     */
    public void setLRButtons( boolean isLeft, boolean isNormal )
    {
        int iButton = ( isLeft ? R.id.imageViewTouchpadLeftBtn : R.id.imageViewTouchpadRightBtn );
        ImageView imageView = ( ImageView ) mContext.findViewById( iButton );
        if ( imageView != null )
        {
            if ( isNormal )
            {
                imageView.setImageResource( R.drawable.btn_tpclick_normal );
            }
            else
            {
                imageView.setImageResource( R.drawable.btn_tpclick_click );
            }
        }
    }
    
    public void setDrawMode( int flag )
    {
        m_iDrawingFlag = flag;
    }
    
    public void setTouchPointNum( int num )
    {
        m_iTouchNum = num;
    }
    
    /**
     * Centres the glow image on (x, y) through its margins; x 500 with width 120 gives leftMargin
     * 440. index must be 0..4, or the array access throws ArrayIndexOutOfBoundsException.
     */
    public void setTouchPoint( int index, int x, int y )
    {
        ImageView finger = ( ImageView ) mContext.findViewById( mFingerRids[ index ]  );
        LayoutParams params = ( RelativeLayout.LayoutParams )finger.getLayoutParams( );
        params.leftMargin = x - ( finger.getWidth() / 2 );
        params.topMargin = y - ( finger.getHeight() / 2 );
        finger.setLayoutParams( params );
    }
    
    public void updateDrawView()
    {
        this.invalidate();
    }
    
    public void exitTouchProcess()
    {
    	m_TouchProcess.TP_exit();
    }
    
    /**
     * m_BTservice is set only in onAttachedToWindow, so calls before the first attach hit a null
     * field.
     */
    public void BT_send( byte[] btBuf )
    {
    	m_BTservice.BT_send( btBuf );
    }
    
    /**
     * A resultCode of -1 is Activity.RESULT_OK; anything else is ignored. For request 0, the
     * chosen item's file path is read from the media DATA column. If the query throws, the image
     * stream is decoded instead and saved as a PNG in a RemoteLink folder under external storage,
     * named after the URI's last path segment plus ".png".
     */
    public void onRequestReceived ( int requestCode, int resultCode, Intent intent )
	{
		if ( resultCode == -1 )
		{
			switch( requestCode )
			{
				case 0:
					Uri uriItem = intent.getData();
					Log.w( "ninepin", "onRequestReceived: Uri=" + uriItem );
					
					try
					{
						Cursor cursor = mContext.getContentResolver().query( uriItem, null, null, null, null );
						if ( cursor != null )
						{
							cursor.moveToFirst();
							int idx = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
							String physicalPath = cursor.getString( idx );
							Log.w( "ninepin", "onRequestReceived: physicalPath=" + physicalPath );
							
							File file = new File( physicalPath );
						}
						else
						{
							Toast.makeText( mContext, "This item cannot be resolved!", Toast.LENGTH_SHORT ).show();
						}
					}
					catch ( Exception e )
					{
						BitmapFactory.Options opt = new BitmapFactory.Options();
						
						try
						{
							InputStream is = mContext.getContentResolver().openInputStream( uriItem );
							Bitmap bmp = BitmapFactory.decodeStream( is, null, opt );
							is.close();
							if ( bmp == null )
							{
								Toast.makeText( mContext, "This item cannot be decoded!", Toast.LENGTH_SHORT ).show();
								// This break leaves the switch, so an image that can't be decoded
								// is never written.
								break;
							}
							
							String extendPath = Environment.getExternalStorageDirectory().toString() + "/" + "RemoteLink";
							File dir = new File( extendPath );
							// mkdirs creates any missing parent folders and does nothing when the
							// folder already exists.
							dir.mkdirs();
							
							File file = new File( extendPath, uriItem.getLastPathSegment() + ".png" );
							FileOutputStream os = new FileOutputStream( file );
							bmp.compress( Bitmap.CompressFormat.PNG, 80, os );
							
							os.flush();
							os.close();
						}
						catch ( FileNotFoundException fileException )
						{
							fileException.printStackTrace();
							Toast.makeText( mContext, "File not found!", Toast.LENGTH_SHORT ).show();
						}
						catch ( IOException ioException )
						{
							ioException.printStackTrace();
							Toast.makeText( mContext, "Failed to open input/output stream!", Toast.LENGTH_SHORT ).show();
						}
					}
					break;
				default:
					break;
			}
		}
	}
    
    /**
     * Both buttons share one listener. Only Lbtn, the negative button labelled with BTN_OK,
     * returns to the main menu, and not in test mode. The positive button only closes the dialog.
     */
    @SuppressLint("NewApi")
    public void exitDialog()
    {
        // Do something when the customized button is pressed
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
                if ( which == Lbtn )
                {
                    if ( !mContext.isTestMode() )
                    {
                    	mContext.setMainMenuView();
                    }
                }
            }
        };
        
        AlertDialog.Builder builder;
        Dialog alertDialog;
        
        builder = new AlertDialog.Builder ( mContext );
        builder.setTitle( R.string.TOUCHPAD_DIALOG_TITLE );
        builder.setMessage( R.string.TOUCHPAD_DIALOG_MSG );
        builder.setPositiveButton( R.string.BTN_CANCEL, OkClick );
        builder.setNegativeButton( R.string.BTN_OK, OkClick );

        
        alertDialog = builder.create();
        alertDialog.setCancelable( true );
        alertDialog.show();
    }
    
    public void onBackPressed()
    {
        exitDialog();
    }
    
    /**
     * Stores the percent that the seek bar restore path reads back, then shows it as text, for
     * example "150%".
     */
    public void updateZoomText( int percent )
    {
        m_iZoomPercent = percent;
        TextView textview = ( TextView ) mContext.findViewById( R.id.textViewZoomRatio );
        textview.setText( m_iZoomPercent + "%" );
    }
    
    public void syncShortcutWithHost()
    {
    	m_PacketLaunchCMD.setLaunchThread();
    }
    
    /**
     * The Handler was created during field initialisation, so messages are handled on the thread
     * that built this view.
     */
    public void sendMessage( Message msg )
    {
        ProcessHandler.sendMessage( msg );
    }
    
    public int getZoomPercent()
    {
        return m_iZoomPercent;
    }
    
    /**
     * Called from each initUnsaved, so m_ZoomSeekBar always points at the seek bar of the overlay
     * now in place.
     */
    public void initZoomSeekBar()
    {
        m_ZoomSeekBar = ( SeekBar ) mContext.findViewById( R.id.seekBarZoom );
        m_ZoomSeekBar.setMax( ZOOM_SEEK_BAR_MAX );
        m_ZoomSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {   
            @Override
            public void onStopTrackingTouch( SeekBar seekBar )
            {
                Log.w( "ninepin", "initZoomSeekBar(), onStopTrackingTouch(): " + seekBar.getProgress() );
            }
            
            @Override
            public void onStartTrackingTouch( SeekBar seekBar )
            {
                Log.w( "ninepin", "initZoomSeekBar(), onStartTrackingTouch()" );
            }
            
            // Calls to setProgress from the restore paths also raise this callback with fromUser
            // false. fromUser isn't checked, so those calls go through the same lock and packet
            // path.
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
            {
                Log.w( "ninepin", "initZoomSeekBar(), onProgressChanged(): " + progress );
                if ( m_AtomicLock.acquireAtomicLock() )
                {
                    // On success, progress 2 shows 200%. On failure or a busy lock, the bar is set
                    // back from the stored percent, so 150% gives progress (150 - 100) / 50 = 1.
                    if ( !m_PacketControl.setControlInfoPacket( mThis, ( byte )1, ( short )20, progress ) )
                    {
                        Log.w( "ninepin", "onProgressChanged: Failed to setControlInfoPacket" );
                        // Restore the progress on the seek bar
                        m_ZoomSeekBar.setProgress( ( m_iZoomPercent - 100 ) / 50 );
                    }
                    else
                    {
                        updateZoomText( progress * 50 + 100 );
                    }
                    m_AtomicLock.releaseAtomicLock();
                }
                else
                {
                    Log.w( "ninepin", "onProgressChanged: Restore progress if m_ZoomSeekBar is locked" );
                    m_ZoomSeekBar.setProgress( ( m_iZoomPercent - 100 ) / 50 );
                }
            }
        });
    }
    
    /**
     * Releases the lock unconditionally so a lock left held doesn't block the next session.
     * Clearing mTouchpadLayout makes the next initUnsaved inflate again and apply the navigation
     * bar offsets again.
     */
    public void resetParameters()
    {
        setDrawMode( DRAW_TOUCHPAD );
        
        m_iZoomPercent = 100;
        
        m_AtomicLock.releaseAtomicLock();
        
        mTouchpadLayout = null;
    }
    
    /**
     * Adds one menu item with id 1.
     */
    public void drawMenuItem( Menu menu )
    {
        menu.add( 0, 1, 0, R.string.MENU_DISCONNECT ); 
    }
    
    /**
     * Written by setDrawMode and read by onTouchEvent and onCtrlCallbackEvent. It starts out as
     * DRAW_TOUCHPAD, so no glow shows before the touch processor changes it.
     */
    private int								m_iDrawingFlag = DRAW_TOUCHPAD;
    private AsusTouchProcess 				m_TouchProcess = null;
    /**
     * All zeros until updateTouchpadRect runs after the first non-zero layout height.
     */
    private Rect			 				m_rctTouchpad = new Rect( 0, 0, 0, 0 );
    /**
     * Number of glowing fingers, set through setTouchPointNum and compared with each finger index
     * in onTouchEvent.
     */
    private int		         				m_iTouchNum = 0;
    
    /**
     * Kept equal to progress * 50 + 100 by the seek bar, and read back to restore it when a change
     * fails.
     */
    private int                     		m_iZoomPercent = 100;
	private SeekBar 						m_ZoomSeekBar = null;

	private AsusBluetoothService 			m_BTservice = null;
	private AsusPacket						m_PacketControl = null;
	private AsusPacket						m_PacketPassword = null;
    private AsusPacket                      m_PacketLaunchCMD = null;
    private AsusPacket                      m_PacketLaunchIcon = null;
    
    /**
     * Lbtn is the negative dialog button, the only one exitDialog acts on.
     */
    private int 							Lbtn = DialogInterface.BUTTON_NEGATIVE;
    private int								Rbtn = DialogInterface.BUTTON_POSITIVE;
    private boolean                         mLauncherSynced = false;
    private ArrayList<String>               mLauncherItems = new ArrayList<String>();
    
    /**
     * Shared with the touch processor through its constructor, and taken by the button and zoom
     * handlers before they send anything.
     */
    private AsusAtomicLock					m_AtomicLock = new AsusAtomicLock();
    /**
     * Message code DRAW_TOUCHPAD_FINGER_GLOW triggers a redraw, and the other code it knows passes
     * arg1 to processMenuItem. Any other code is ignored.
     */
    private Handler ProcessHandler = new Handler()
    {
        public void handleMessage( Message msg )
        {
            super.handleMessage( msg );
            
            int What = msg.what;
            int Arg1 = msg.arg1;
            int Arg2 = msg.arg2;
            
            switch ( What )
            {
                case DRAW_TOUCHPAD_FINGER_GLOW:
                    updateDrawView();
                    break;
                case 16776960:
                    processMenuItem( Arg1 );
                    break;
                default:
                    break;
            }
        }
    };
}
