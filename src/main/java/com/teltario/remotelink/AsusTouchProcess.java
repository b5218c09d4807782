/*
 * Turns Android touch events on the touchpad view into touch packets sent through AsusPacket, and
 * draws the touched points on that view. A session starts with TP_init, which needs touchpad mode
 * and the shared atomic lock and sends a status-0 header. TP_processEvent then sends status-1
 * packets while fingers are down, and on release sends a status-2 packet, ends the session and
 * releases the lock. TP_exit and TP_fakeScrolling send standalone release and scroll packets.
 * setSeekBarHeight should run before setTouchpadRect, because the seek bar height is added to the
 * rectangle only when the rectangle is set.
 */
package com.teltario.remotelink;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

public class AsusTouchProcess {
	private static final String TAG = "@@@ AsusTouchProcess";
	private static final boolean DEBUG = true;
	
	public static final int SCROLLING_UP = 1;
	public static final int SCROLLING_DOWN = -1;
	public static final float SCROLLING_DELTA_T = 0.01f;
	
	/**
	 * Compared with differences of MotionEvent.getEventTime(), so it is in milliseconds.
	 */
	public static final int TAPPING_THRESHOLD = 60;
	
	/**
	 * Events with more pointers are dropped whole, and a release clears this many point slots.
	 */
	public static final int MAX_TOUCH_POINT_NUM = 4;
	
	private static final int METRICS_SCALE = 1;
	
	private AsusMainActivity m_AsusMainActivity = null;
	private AsusBluetoothService m_BTservice = null;
	private AsusPacket m_AsusPacket = null;
	
	private boolean m_bInitialized = false;
			
	private TouchpadView m_TouchpadView = null;
	/**
	 * Kept in raw view coordinates, with the seek bar height added to its bottom.
	 */
	private Rect m_rctTouchpad = new Rect(0, 0, 0, 0);

	/**
	 * Set by the first sample that falls outside the touchpad during a session, so that sample is
	 * sent as a key-up and the session is then closed with TP_exit.
	 */
	private boolean m_bOutBoundary = false;
	private boolean m_bIsActionDown = false;
	private boolean m_bIsOnButton = false;
	private boolean m_bIsOneFinger = false;
	private long m_timestamp = 0L;
	/**
	 * Last position sent, reused by the button, tap and exit packets.
	 */
	private int m_iLastX = 0;
	private int m_iLastY = 0;
	/**
	 * Point slot and pointer id of the finger pressing the physical button, replayed on release.
	 */
	private int m_iButtonIndex = 0;
	private int m_iButtonPointID = 0;
	/**
	 * Acquired in TP_init and released when a session ends.
	 */
	private AsusAtomicLock m_AtomicLock = null;
	private static final byte POINT_KEY_UP = 0;
	private static final byte POINT_KEY_DOWN = 1;
	private int m_iTouchpadHeight = 0;
	private int m_seekBarHeight = 0;

	// The touchpad view is taken from the main activity
	public AsusTouchProcess(Context ctx, AsusAtomicLock atomicLock) {
		m_AsusMainActivity = (AsusMainActivity) ctx;
		m_BTservice = m_AsusMainActivity.getBTservice();
		m_TouchpadView = m_AsusMainActivity.getTouchpadView();
		m_AsusPacket = new AsusPacket(0, m_AsusMainActivity);
		m_AtomicLock = atomicLock;
		if(DEBUG) Log.i(TAG, "+++ AsusTouchProcess() finished !");
	}    
		
	// Parameter: iEvent -> 0:down, 1:up, 2:move
	public void TP_processEvent(MotionEvent event) {
		// Each pointer is turned into one point slot of m_AsusPacket, then a single packet is sent
		// for the whole event.
		int iPointCount = event.getPointerCount();
		int iEvent = event.getActionMasked();
		boolean bProcessData = true;
		byte byKeyStatus = POINT_KEY_UP;
		// 1 marks an ordinary update and 2 marks a release; TP_init uses 0.
		byte byPacketStatus = 1;
		int iPhysicalButton = 0; // default is touch-pointer
		
		// Stays 0 unless some pointer is inside the touchpad, so nothing is drawn for outside
		// touches.
		int iDrawPointCount = 0;

		if(iPointCount <= MAX_TOUCH_POINT_NUM) {
			// reset background of LR-BUTTONS
			m_TouchpadView.setLRButtons(R.id.imageViewTouchpadLeftBtn, true);
			m_TouchpadView.setLRButtons(R.id.imageViewTouchpadRightBtn, true);

			for (int i = 0; i < event.getPointerCount(); i++) {
				int iPointID = event.getPointerId(i);
				// setTouchPoint() uses the raw gesture coordinates
				int iX = ((int)event.getX(i)) * METRICS_SCALE;
				// Y is made relative to the touchpad top; for example, raw y 500 with top 200
				// gives 300. Bounds checks add the top back.
				int iY = ((int)event.getY(i)) * METRICS_SCALE - m_rctTouchpad.top;
				float fPressure = event.getPressure(i);
				float fSize = event.getSize(i);

				switch (iEvent) {
	                case MotionEvent.ACTION_DOWN:
	                	if(DEBUG) Log.i(TAG, "--- MotionEvent.ACTION_DOWN");
	                	// A session starts only when the first finger lands inside the touchpad.
	                	// If TP_init fails (wrong mode or lock busy), m_bInitialized stays false
	                	// and the gesture is never sent.
	                	if(m_rctTouchpad.contains(iX, iY + m_rctTouchpad.top + m_seekBarHeight)) {
		                	TP_init();

                            if(iY + m_rctTouchpad.top > m_TouchpadView.getTPButtonTop()) { // processing PHYSICAL button data
                                m_bIsOnButton = true;
                            }
	                	}
                        // Set on every first touch and cleared by a second finger. At release it
                        // chooses the tap packets and the final point count.
                        m_bIsOneFinger = true;
                        byKeyStatus = POINT_KEY_DOWN;
	                    break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if(DEBUG) Log.i(TAG, "--- MotionEvent.ACTION_UP or MotionEvent.ACTION_CANCEL");
						m_bIsOnButton = false;
						byKeyStatus = POINT_KEY_UP;
						// CANCEL is folded into UP so the release handling below treats both
						// alike.
						iEvent = MotionEvent.ACTION_UP;
						break;
					case MotionEvent.ACTION_MOVE:
						if(DEBUG) Log.i(TAG, "--- MotionEvent.ACTION_MOVE: [" + iPointID + "] (" + iX + ", " + iY + ")");
						byKeyStatus = POINT_KEY_DOWN;
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						if(iPointID == event.getActionIndex()) {
							if(DEBUG) Log.i(TAG, "--- MotionEvent.ACTION_POINTER_DOWN: index = " + event.getActionIndex());
						}
						m_bIsOneFinger = false;
						byKeyStatus = POINT_KEY_DOWN;
						break;
					case MotionEvent.ACTION_POINTER_UP:
						// Only the lifted pointer is reported up; the others stay down in the same
						// packet.
						if(i == event.getActionIndex()) {
							if(DEBUG) Log.i(TAG, "--- MotionEvent.ACTION_POINTER_UP: index = " + event.getActionIndex());
							byKeyStatus = POINT_KEY_UP;
						} else {
							byKeyStatus = POINT_KEY_DOWN;
						}
						break;
					default:
						if(DEBUG) Log.i(TAG, "--- no processing, iEvent = " + iEvent);
						// Once cleared, this flag stays false for the rest of the event, so no
						// later pointer and no final packet are sent.
						bProcessData = false;
				}
				if(m_bInitialized && bProcessData) {
					if(m_TouchpadView != null) {
						if(m_rctTouchpad.contains(iX,iY + m_rctTouchpad.top + m_seekBarHeight)) {
							iDrawPointCount = iPointCount;
							if(byKeyStatus == POINT_KEY_DOWN) {
								Log.i(TAG, "--- getTPButtonTop() = " + m_TouchpadView.getTPButtonTop() + ", iY = " + iY);
								// The view gets the raw Y back, because it draws in view
								// coordinates.
								m_TouchpadView.setTouchPoint(i, iX, m_rctTouchpad.top + iY); // setTouchPoint() uses the raw gesture coordinates

								m_TouchpadView.setDrawMode(0);
	                            if(m_bIsOnButton && (iY + m_rctTouchpad.top > m_TouchpadView.getTPButtonTop())) {
		                            if(DEBUG) Log.i(TAG, "--- POINT_KEY_DOWN: on the button area, iPointID = " + iPointID + ", iY = " + iY);
                                                            
		                            if(m_TouchpadView.isOnLeftButton(iX, iY + m_rctTouchpad.top))
		                            	m_TouchpadView.setLRButtons(R.id.imageViewTouchpadLeftBtn, false);
		                            else if(m_TouchpadView.isOnRightButton(iX, iY + m_rctTouchpad.top))
			                        	m_TouchpadView.setLRButtons(R.id.imageViewTouchpadRightBtn, false);
		                            
	                            	m_iButtonIndex = i;
	                                m_iButtonPointID = iPointID;
	                                // A button touch reports the button bottom as its Y instead of
	                                // the finger's Y.
	                                iY = m_TouchpadView.getTPButtonBottom();
	                                iPhysicalButton = 1;
	                            }
	                            m_iLastX = iX;
	                            m_iLastY = iY;
							} else if(byKeyStatus == POINT_KEY_UP) {
								// iDrawPointCount was just set to the full pointer count, so more
								// than one means fingers remain and drawing continues with one
								// fewer.
								if(iDrawPointCount > 1) {
									iDrawPointCount -= 1;
									m_TouchpadView.setDrawMode(0);
								} else
									m_TouchpadView.setDrawMode(1);
								
								if(iY + m_rctTouchpad.top > m_TouchpadView.getTPButtonTop()) {
									iY = m_TouchpadView.getTPButtonBottom();
									iPhysicalButton = 1;
								}
							}
						} else {
							if(DEBUG) Log.i(TAG, "*** OUT OF TOUCHPAD AREA: Touch=(" + iX + "," + iY +")");
							if(DEBUG) Log.i(TAG, "*** OUT OF TOUCHPAD AREA: Bound=(" + 
									m_rctTouchpad.left + "," + m_rctTouchpad.top + "," + m_rctTouchpad.right + "," + m_rctTouchpad.bottom +")");
							// Only the first outside sample is sent, as a key-up unless it is the
							// initial down. Later outside samples are dropped.
							if(!m_bOutBoundary) {
								m_bOutBoundary = true;
								byKeyStatus = POINT_KEY_UP;
								if (iEvent == MotionEvent.ACTION_DOWN)
									bProcessData = false;
							} else
								bProcessData = false;
							m_TouchpadView.setDrawMode(1);
						}
					}
					// All four slots are set up before the current pointer is written back, so
					// stale fingers from earlier events are released.
					if(iEvent == MotionEvent.ACTION_UP) {
						if(DEBUG) Log.i(TAG, "MotionEvent, clear all finger states");
						for(int j = 0; j < MAX_TOUCH_POINT_NUM; j++)
							m_AsusPacket.setPointData(j, (byte)(j+1), POINT_KEY_UP, 0, 0, (byte)0); // clear all finger status
						m_bOutBoundary = false;
					}
					if(event.getPointerCount() == 1) {
						m_iLastX = iX;
						m_iLastY = iY;
					}
					// Tag ids are pointer id plus one. Casting pressure to byte truncates it, so
					// any pressure below 1.0 becomes 0.
					m_AsusPacket.setPointData(i, (byte)(iPointID+1), byKeyStatus, iX, iY, (byte)fPressure);
					if(DEBUG) Log.i(TAG, "setPointData(): iPointCount = " + event.getPointerCount() + ", pointID = " + iPointID 
							+ ", tagID = " + (iPointID + 1) + ", status = " + byKeyStatus + ", rawX = " + iX + ", rawY = " + iY +
							", m_iPhysicalButton = " + iPhysicalButton);
				}
			}
			m_TouchpadView.setTouchPointNum(iDrawPointCount);
			if(DEBUG) Log.i(TAG, "iDrawPointCount = " + iDrawPointCount);

			if(m_bInitialized && bProcessData) {
				if(iEvent == MotionEvent.ACTION_UP) {
					// The button finger is sent once as down (status 1, button flag 1) and then
					// reset to up, so the final status-2 packet carries the release.
					if(iPhysicalButton == 1) { // PHYSICAL BUTTON
						m_AsusPacket.setPointData(m_iButtonIndex, (byte)(m_iButtonPointID+1), (byte)1, m_iLastX, m_iLastY, (byte)0);
						if(m_AsusPacket.setHeaderData((byte)0, (byte)1, m_AsusPacket.getPacketLen(), 
								(short)m_rctTouchpad.width(), (short)(m_rctTouchpad.height() + m_rctTouchpad.top), (byte)0)) {
							m_AsusPacket.setTouchData(event.getPointerCount(), 1);
							m_AsusPacket.buildAndSendPacket(0, 0);
						}
						m_AsusPacket.setPointData(m_iButtonIndex, (byte)(m_iButtonPointID+1), (byte)0, m_iLastX, m_iLastY, (byte)0);
					} else if(m_bIsOneFinger) { // TAPPING
						m_iButtonIndex = 0;
						m_iButtonPointID = event.getPointerId(0);
						for(int i = 0; i < 6; i++) {
							if(DEBUG) Log.i(TAG, "*** TAPPING START: packet(" + i + ")");
							m_AsusPacket.setPointData(m_iButtonIndex, (byte)(m_iButtonPointID+1), (byte)1, m_iLastX, m_iLastY, (byte)0);
							if(m_AsusPacket.setHeaderData((byte)0, (byte)1, m_AsusPacket.getPacketLen(), 
									(short)m_rctTouchpad.width(), (short)(m_rctTouchpad.height() + m_rctTouchpad.top), (byte)0)) {
								m_AsusPacket.setTouchData(event.getPointerCount(), 0);
								m_AsusPacket.buildAndSendPacket(0, 0);
							}
						}
						if(DEBUG) Log.i(TAG, "*** TAPPING END");
						m_AsusPacket.setPointData(m_iButtonIndex, (byte)(m_iButtonPointID+1), (byte)0, m_iLastX, m_iLastY, (byte)0);
					}
                    // A single-finger gesture sends one slot; otherwise all four cleared slots are
                    // sent.
                    if (m_bIsOneFinger) {
                    		iPointCount = 1;
                    } else {
                    		iPointCount = MAX_TOUCH_POINT_NUM;
                    }
                    iPhysicalButton = 0;
                    byPacketStatus = 2;
					// The session ends here, so the next ACTION_DOWN must call TP_init again.
					m_bInitialized = false;
					if(DEBUG) Log.i(TAG, "*** TP_exit() !!!");
				}
				// Sending, the out-of-bounds exit and the lock release all happen only when
				// setHeaderData accepts the header.
				if(m_AsusPacket.setHeaderData((byte)0, byPacketStatus, m_AsusPacket.getPacketLen(), 
						(short)m_rctTouchpad.width(), (short)(m_rctTouchpad.height() + m_rctTouchpad.top), (byte)0)) {
					m_AsusPacket.setTouchData(iPointCount, iPhysicalButton);
					m_AsusPacket.buildAndSendPacket(0, 0);
					if(m_bOutBoundary)
						TP_exit();
					if(DEBUG) {
						Log.i(TAG, "*** iPhysicalButton = " + iPhysicalButton);
						Log.i(TAG, "*** send touch data packet !!! (m_bOutBoundary = " + m_bOutBoundary + ")");
					}
					if(byPacketStatus == 2) {
						// finger released: release the atomic lock
						m_AtomicLock.releaseAtomicLock();
					}
				}
			}
		}
	}
	
	//Public interface entry of this class
	public boolean TP_exit() {
		return TP_exit(true);
	}
	
	/**
	 * Sends a status-2 packet with slot 0 (tag 1) up at the last position and one point. State is
	 * cleared only if the header is accepted, and the result says whether the packet went out.
	 * Passing false keeps the atomic lock held.
	 */
	public boolean TP_exit(boolean release) {
		boolean bRet = false;
		if(DEBUG) Log.i(TAG, "*** TP_exit() !!!");
		if(m_AsusPacket.setHeaderData((byte)0, (byte)2, m_AsusPacket.getPacketLen(), 
				(short)m_rctTouchpad.width(), (short)(m_rctTouchpad.height() + m_rctTouchpad.top), (byte)0)) {
			m_AsusPacket.setPointData(0, (byte)1, POINT_KEY_UP, m_iLastX, m_iLastY, (byte)0);
			m_AsusPacket.setTouchData(1, 0);
			m_AsusPacket.buildAndSendPacket(0, 0);
			m_bOutBoundary = false;
			m_bInitialized = false;
			bRet = true;
			if(release){
				m_AtomicLock.releaseAtomicLock();		
			}
			if(DEBUG) Log.i(TAG, "*** send TP_exit() packet !!!");
		}
		return bRet;
	}
	
	public boolean TP_isInit() {
		return m_bInitialized;
	}
	
	/**
	 * Returns true whenever the lock is taken in touchpad mode. m_bInitialized is set only if the
	 * header is also accepted and the type-99 init packet is sent.
	 */
	public boolean TP_init() {
		boolean bResult = false;
		if(m_AsusMainActivity.getCurrentMode() == Globals.CTRL_MODE_TOUCHPAD){
			if (m_AtomicLock.acquireAtomicLock()){
				if(DEBUG) Log.i(TAG, "*** TP_init() !!!");
				if(m_AsusPacket.setHeaderData((byte)0, (byte)0, m_AsusPacket.getPacketLen(), (short)m_rctTouchpad.width(), (short)(m_rctTouchpad.height() + m_rctTouchpad.top), (byte)0)) {
					m_AsusPacket.buildAndSendPacket(99, 0);
					m_bInitialized = true;
					m_iTouchpadHeight = (m_rctTouchpad.height() + m_rctTouchpad.top);
					if(DEBUG) Log.i(TAG, "*** send TP_init() packet !!!\t, m_iTouchpadHeight = " + m_iTouchpadHeight);
				}
				bResult = true;
			}
		}
		return bResult;
	}

    /**
     * getAction() is not masked here, so only single-pointer DOWN and UP match. For example, a
     * down at 1000 ms and an up at 1045 ms gives 45 < 60, which is a tap.
     */
    public boolean TP_processTapping(MotionEvent event) {
        boolean isTapping = false;
        int iPointCount = event.getPointerCount();
        int iEvent = event.getAction();

        // Multi-pointer events leave the tap state unchanged.
        if(iPointCount == 1) { // this version does NOT support multi-finger tapping
            if(iEvent == MotionEvent.ACTION_DOWN) {
                if(DEBUG) Log.i(TAG, "event.getEventTime(DOWN) = " + event.getEventTime());
                m_timestamp = event.getEventTime();
                m_bIsActionDown = true;
            }
            else if(iEvent == MotionEvent.ACTION_UP) {
                if(DEBUG) Log.i(TAG, "event.getEventTime(UP) = " + event.getEventTime());
                if(DEBUG) Log.i(TAG, "event.getEventTime(INTERVAL) = " + (event.getEventTime() - m_timestamp));
                if(m_bIsActionDown) {
                    if((event.getEventTime() - m_timestamp) < TAPPING_THRESHOLD) {
                        isTapping = true;
                    }
                }
            }
            else
                m_bIsActionDown = false;
        }
        return isTapping;
    }
    
    public void setTouchpadRect(Rect rct) {
    	// add height of seekbar
    	rct.set(rct.left, rct.top, rct.right, rct.bottom + m_seekBarHeight);
    	
    	m_rctTouchpad.set(rct);
		if(DEBUG) Log.i(TAG, "setTouchpadRect(), left = " + m_rctTouchpad.left + ", top = " + m_rctTouchpad.top + ", right = " + m_rctTouchpad.right + ", bottom = " + m_rctTouchpad.bottom);
    }
    
    /**
     * Any running session is ended first, then a fresh one carries a single point at x 0 and y =
     * delta × direction (for example, delta 5 with SCROLLING_DOWN gives -5), with touch data (0,
     * 99).
     */
    public void TP_fakeScrolling(int direction, int delta) {
    	if(DEBUG) Log.i(TAG, "TP_fakeScrolling()");
    	int iX = 0; // x is fixed to 0 for scrolling
    	int iY = delta * direction;
    	
    	if(m_bInitialized)
    		TP_exit();
    	// Without the lock or touchpad mode, no scroll packet is sent.
    	if(!TP_init())
    		return;
		if(m_AsusPacket.setHeaderData((byte)0, (byte)1, m_AsusPacket.getPacketLen(), (short)m_rctTouchpad.width(), (short)(m_rctTouchpad.height() + m_rctTouchpad.top), (byte)0)) {
			m_AsusPacket.setPointData(0, (byte)1, POINT_KEY_DOWN, iX, iY, (byte)0);
			m_AsusPacket.setTouchData(0, 99);
			m_AsusPacket.buildAndSendPacket(0, 0);
		}
    	// Runs even when the scroll header was rejected, so the lock taken by TP_init is still
    	// released.
    	TP_exit();
    }

	/**
	 * Only stored here. It takes effect in later setTouchpadRect calls and in the containment
	 * checks of TP_processEvent.
	 */
	public void setSeekBarHeight(int height) {
		Log.w("tpdebug", "setSeekBarHeight(), height = " + height);
		m_seekBarHeight = height;
	}
}
