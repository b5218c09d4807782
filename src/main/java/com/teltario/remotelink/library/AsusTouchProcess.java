/*
 * Turns Android multitouch events on an on-screen touchpad area into packets passed to
 * AsusPacket's buildAndSendPacket, and has TouchpadView draw the touches and left/right buttons. A
 * session starts when a first finger lands inside the touchpad rectangle. TP_init takes the shared
 * AsusAtomicLock and sends a status-0 header. TP_processEvent then sends status-1 packets for each
 * event, and on release a status-2 packet that ends the session and frees the lock. TP_exit ends
 * the session early when a touch leaves the area, and setTouchpadRect must be called first because
 * every bounds check and header size uses that rectangle.
 */
package com.teltario.remotelink.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

public class AsusTouchProcess
{

	private static final String TAG = "@@@ AsusTouchProcess";
	private static final boolean DEBUG = true;

	/**
	 * Events with more pointers than this are dropped entirely, and a release clears and reports
	 * this many point slots.
	 */
	public static final int MAX_TOUCH_POINT_NUM = 5;
	private static final byte POINT_KEY_UP = 0;
	private static final byte POINT_KEY_DOWN = 1;

	/**
	 * In milliseconds: TP_processTapping counts a down-up pair shorter than this as a tap.
	 */
	public static final int TAPPING_THRESHOLD = 60;
	/**
	 * Applied after the coordinate is truncated to int; at 1 coordinates pass through unchanged.
	 */
	private static final int METRICS_SCALE = 1;

	private AsusMainActivity m_AsusMainActivity = null;
	private AsusBluetoothService m_BTservice = null;
	private AsusPacket m_AsusPacket = null;
	private boolean m_bInitialized = false;
	private TouchpadView m_TouchpadView = null;
	/**
	 * Touchpad area in view coordinates, including the button strip at its bottom. It stays empty
	 * until setTouchpadRect, and an empty Rect contains no point, so no session can start before
	 * it is set.
	 */
	private Rect m_rctTouchpad = new Rect(0, 0, 0, 0);
	/**
	 * Set once a point of the current session has left the area. It suppresses further data and
	 * makes TP_processEvent call TP_exit after its next send.
	 */
	private boolean m_bOutBoundary = false;
	private boolean m_bIsActionDown = false;
	/**
	 * True when the session's first finger went down below getTPButtonTop. Later points need this
	 * flag to press the left or right button.
	 */
	private boolean m_bIsOnButton = false;
	/**
	 * True from ACTION_DOWN until any further finger lands; a session that ends still one-finger
	 * gets the tap emulation.
	 */
	private boolean m_bIsOneFinger = false;
	private long m_timestamp = 0;
	/**
	 * Last reported position, used as the coordinates of emulated button presses, emulated taps
	 * and the exit packet.
	 */
	private int m_iLastX = 0;
	private int m_iLastY = 0;
	/**
	 * Slot index and pointer id of the last touch on the button strip, reused to emulate the
	 * button press on release.
	 */
	private int m_iButtonIndex = 0;
	private int m_iButtonPointID = 0;
	/**
	 * Held from a successful TP_init until TP_exit or a sent status-2 packet releases it.
	 */
	private AsusAtomicLock m_AtomicLock = null;
	private boolean m_bIsTestMode = false;

	/**
	 * The constructor of AsusTouchProcess class.
	 * @param context
	 */
	public AsusTouchProcess(Context context, AsusAtomicLock AtomicLock)
	{
		// The context must be an AsusMainActivity, or the cast throws ClassCastException; it
		// supplies the Bluetooth service, the touchpad view and the mode flags.
		m_AsusMainActivity = (AsusMainActivity) context;
		m_BTservice = m_AsusMainActivity.getBTservice();
		m_TouchpadView = m_AsusMainActivity.getTouchpadView();
		m_AsusPacket = new AsusPacket(0, m_AsusMainActivity);
		m_AtomicLock = AtomicLock;
		m_bIsTestMode = m_AsusMainActivity.isTestMode();

		if (DEBUG) Log.i(TAG, "+++ AsusTouchProcess() finished !");
	}

	/**
	 * Process multitouch pointer events and draw them on the screen let users know their touches.
	 * @param event
	 */
	public void TP_processEvent(MotionEvent event)
	{
		// Once an ignored action or an out-of-area point clears this, it stays cleared for the
		// remaining pointers of this event, so this event sends no packet.
		boolean bProcessData = true;
		byte byKeyStatus = POINT_KEY_UP;
		// Header status of this event's packet: 1 for ongoing touch data, switched to 2 on release
		// to end the session.
		byte byPacketStatus = 1;
		int iPhysicalButton = 0;

		int iPointCount = event.getPointerCount();
		int iDrawPointCount = iPointCount;
		int iEvent = event.getActionMasked();

		// Events with more than MAX_TOUCH_POINT_NUM pointers are neither drawn nor sent.
		if (iPointCount <= MAX_TOUCH_POINT_NUM)
		{
			// The first argument picks left (true) or right (false). Both buttons are set with
			// true here, and only a point found on a button below sets that one with false, so the
			// button display follows the current event.
			m_TouchpadView.setLRButtons(true, true);
			m_TouchpadView.setLRButtons(false, true);

			for(int i = 0; i < event.getPointerCount(); i++)
			{
				int iPointID = event.getPointerId(i);
				int iX = (int) event.getX(i) * METRICS_SCALE;
				// iY is made relative to the touchpad top, and the bounds checks add top back.
				// Example: with top 100, a raw y of 350 gives iY 250, while contains() is asked
				// about 350.
				int iY = (int) event.getY(i) * METRICS_SCALE - m_rctTouchpad.top;
				float fPressure = event.getPressure(i);
				float fSize = event.getSize(i);

				// process event types
				switch (iEvent)
				{
				// ACTION_DOWN falls through MOVE into POINTER_DOWN, so all three mark the point as
				// down; only a first finger inside the area also tries to start a session.
				case MotionEvent.ACTION_DOWN:
					if (DEBUG) Log.i(TAG, "--- MotionEvent.ACTION_DOWN");
					if (m_rctTouchpad.contains(iX, iY + m_rctTouchpad.top))
					{
						// If TP_init does not initialize (wrong mode or lock taken), nothing below
						// is drawn or sent for the rest of this touch.
						TP_init();
						if (iY + m_rctTouchpad.top > m_TouchpadView.getTPButtonTop())
						{
							m_bIsOnButton = true;
						}
					}
					m_bIsOneFinger = true;
				case MotionEvent.ACTION_MOVE:
					if (iEvent == MotionEvent.ACTION_MOVE && DEBUG)
						Log.i(TAG, "--- MotionEvent.ACTION_MOVE: [" + iPointID + "] (" + iX + ", " + iY + ")");
				case MotionEvent.ACTION_POINTER_DOWN:
					if (iEvent == MotionEvent.ACTION_POINTER_DOWN)
					{
						if (iPointID == event.getActionIndex())
							if (DEBUG) Log.i(TAG, "--- MotionEvent.ACTION_POINTER_DOWN: index = " + event.getActionIndex());
						// A second finger rules out the one-finger tap emulation on release.
						m_bIsOneFinger = false;
					}
					byKeyStatus = POINT_KEY_DOWN;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// getActionIndex names the lifted pointer; only that one is reported up, and
					// the others stay down.
					if (i == event.getActionIndex())
					{
						if (DEBUG) Log.i(TAG, "--- MotionEvent.ACTION_POINTER_UP: index = " + event.getActionIndex());
						byKeyStatus = POINT_KEY_UP;
					}
					else
					{
						byKeyStatus = POINT_KEY_DOWN;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (DEBUG) Log.i(TAG, "--- MotionEvent.ACTION_UP or MotionEvent.ACTION_CANCEL");
					m_bIsOnButton = false;
					byKeyStatus = POINT_KEY_UP;
					// CANCEL is folded into UP so that it also resets the slots and closes the
					// session below.
					iEvent = MotionEvent.ACTION_UP; // treat it as ACTION_UP
					break;
				// no processing
				default:
					if (DEBUG) Log.i(TAG, "--- no processing, iEvent = " + iEvent);
					bProcessData = false;
				}

				if (m_bInitialized && bProcessData)
				{
					// set up touch points/event here
					// and draw points on the screen
					if (m_TouchpadView != null)
					{
						if (m_rctTouchpad.contains(iX, iY + m_rctTouchpad.top))
						{
							// Touch point is within defined TOUCHPAD boundary + button region
							if (byKeyStatus == POINT_KEY_DOWN)
							{
								if (DEBUG) Log.i(TAG, "--- getTPButtonTop() = " + m_TouchpadView.getTPButtonTop() + ", iY = " + iY);
								// Drawing uses the absolute y, while packets use the relative iY.
								m_TouchpadView.setTouchPoint(i, iX, iY + m_rctTouchpad.top); // store essential touch points for displaying
								m_TouchpadView.setDrawMode(0); // draw current touch points on the screen
	
								// Check whether the touch point is in the button area
								if (m_bIsOnButton && iY + m_rctTouchpad.top > m_TouchpadView.getTPButtonTop())
								{
									// Touch point is within the button area
									if (DEBUG) Log.i(TAG, "--- POINT_KEY_DOWN: on the button area, iPointID = " + iPointID + ", iY = " + iY);
									if (m_TouchpadView.isOnLeftButton(iX, iY + m_rctTouchpad.top))
									{
										m_TouchpadView.setLRButtons(true, false);
									}
									else if (m_TouchpadView.isOnRightButton(iX, iY + m_rctTouchpad.top))
									{
										m_TouchpadView.setLRButtons(false, false);
									}
									m_iButtonIndex = i;
									m_iButtonPointID = iPointID;
									// A point on the button strip is reported at the strip's
									// bottom edge with the physical-button flag set, instead of at
									// its real y.
									iY = m_TouchpadView.getTPButtonBottom();
									iPhysicalButton = 1;
								}
	
								m_iLastX = iX;
								m_iLastY = iY;
							}
							else if (byKeyStatus == POINT_KEY_UP)
							{
								// Check the state of pointer up or pointer down
								if (iDrawPointCount > 1) // If there is at least one finger still on the screen
								{
									iDrawPointCount--;
									m_TouchpadView.setDrawMode(0); // draw current touch points on the screen
								}
								else // If all fingers leave the screen
								{
									m_TouchpadView.setDrawMode(1); // clean touch points on the screen
								}

								if (iY + m_rctTouchpad.top > m_TouchpadView.getTPButtonTop())
								{
									iY = m_TouchpadView.getTPButtonBottom();
									iPhysicalButton = 1;
								}
							}
						}
						else
						{
							// Touch point is not within defined TOUCHPAD boundary
							if (DEBUG) Log.i(TAG, "*** OUT OF TOUCHPAD AREA: Touch=(" + iX + "," + iY + ")");
							if (DEBUG) Log.i(TAG, "*** OUT OF TOUCHPAD AREA: Bound=(" +
									(m_rctTouchpad.left) + "," +
									(m_rctTouchpad.top) + "," +
									(m_rctTouchpad.right) + "," +
									(m_rctTouchpad.bottom) + ")");

							// Ignore the current event if out-of-boundary has been declared
							if (m_bOutBoundary == false)
							{
								m_bOutBoundary = true; // invalidate the movement outside the boundary
								byKeyStatus = POINT_KEY_UP;
								if (iEvent == MotionEvent.ACTION_DOWN)
								{
									bProcessData = false; // do not process any data to send
								}
							}
							else
							{
								bProcessData = false; // do not process any data to send
							}

							m_TouchpadView.setDrawMode(1); // clean touch points on the screen
						}
					}

					// prepare touch-data, build and send data packet
					if (iEvent == MotionEvent.ACTION_UP)
					{
						// On release every slot is first reset to key-up at (0,0) with tag j+1,
						// and slot i is overwritten below. The out-of-area flag is cleared because
						// the session ends here.
						for (int j = 0; j < MAX_TOUCH_POINT_NUM; j++)
						{
							m_AsusPacket.setPointData(j, (byte) (j + 1), (byte) 0, 0, 0, (byte) 0);
						}
						m_bOutBoundary = false;
					}

					// With a single pointer the last position follows every event, including the
					// release, so tap emulation uses the release point.
					if (event.getPointerCount() == 1)
					{
						m_iLastX = iX;
						m_iLastY = iY;
					}
					// The tag is the pointer id plus 1, so pointer 0 becomes tag 1; pressure is
					// truncated to a whole number.
					m_AsusPacket.setPointData(i, (byte) (iPointID + 1), byKeyStatus, iX, iY, (byte) fPressure);
					if (DEBUG) Log.i(TAG, "setPointData(): iPointCount = " + event.getPointerCount() +
							", pointID = " + iPointID +
							", tagID = " + (iPointID + 1) +
							", status = " + byKeyStatus +
							", rawX = " + iX +
							", rawY = " + iY +
							", m_iPhysicalButton = " + iPhysicalButton);
				}
			}

			m_TouchpadView.setTouchPointNum(iDrawPointCount);
			if (m_bInitialized && bProcessData)
			{
				if (iEvent == MotionEvent.ACTION_UP)
				{
					// A release after a button-strip touch first sends one extra packet with that
					// slot down and physical-button flag 1, then marks the slot up for the closing
					// packet.
					if (iPhysicalButton == 1)
					{
						m_AsusPacket.setPointData(m_iButtonIndex,
								(byte) (m_iButtonPointID + 1),
								(byte) POINT_KEY_DOWN,
								m_iLastX,
								m_iLastY,
								(byte) 0);
						// send one extra packet to emulate TP button press
						if (m_AsusPacket.setHeaderData((byte) 0,
								(byte) 1,
								m_AsusPacket.getPacketLen(),
								(short) m_rctTouchpad.width(),
								(short) (m_rctTouchpad.height() + m_rctTouchpad.top),
								(byte) 0))
						{
							m_AsusPacket.setTouchData(event.getPointerCount(), 1);
							m_AsusPacket.buildAndSendPacket(0, 0);
						}
						m_AsusPacket.setPointData(m_iButtonIndex,
								(byte) (m_iButtonPointID + 1),
								(byte) POINT_KEY_UP,
								m_iLastX,
								m_iLastY,
								(byte) 0);
					}
					else if (m_bIsOneFinger)
					{
						m_iButtonIndex = 0;
						m_iButtonPointID = event.getPointerId(0);
						// send six packets to emulate a tap
						for (int j = 0; j < 6; j++)
						{
							if (DEBUG) Log.i(TAG, "*** TAPPING START: packet(" + j + ")");
							m_AsusPacket.setPointData(m_iButtonIndex,
									(byte) (m_iButtonPointID + 1),
									(byte) POINT_KEY_DOWN,
									m_iLastX,
									m_iLastY,
									(byte) 0);
							if (m_AsusPacket.setHeaderData((byte) 0,
									(byte) 1,
									m_AsusPacket.getPacketLen(),
									(short) m_rctTouchpad.width(),
									(short) (m_rctTouchpad.height() + m_rctTouchpad.top),
									(byte) 0))
							{
								m_AsusPacket.setTouchData(event.getPointerCount(), 0);
								m_AsusPacket.buildAndSendPacket(0, 0);
							}
						}

						if (DEBUG) Log.i(TAG, "*** TAPPING END");

						m_AsusPacket.setPointData(m_iButtonIndex,
								(byte) (m_iButtonPointID + 1),
								(byte) POINT_KEY_UP,
								m_iLastX,
								m_iLastY,
								(byte) 0);
					}

					// The closing packet reports all five slots with status 2, and clearing
					// m_bInitialized means the next touch needs a new ACTION_DOWN inside the area.
					iPointCount = MAX_TOUCH_POINT_NUM;
					iPhysicalButton = 0;
					byPacketStatus = 2;
					m_bInitialized = false;
					if (DEBUG) Log.i(TAG, "*** TP_exit() !!!");
				}
				// build packet using setHeaderData() & setTouchData()
				if (m_AsusPacket.setHeaderData((byte) 0,
						byPacketStatus,
						m_AsusPacket.getPacketLen(),
						(short) m_rctTouchpad.width(),
						(short) (m_rctTouchpad.height() + m_rctTouchpad.top),
						(byte) 0))
				{
					m_AsusPacket.setTouchData(iPointCount, iPhysicalButton);
					m_AsusPacket.buildAndSendPacket(0, 0);
					// A point that left the area ends the session right after its key-up packet is
					// sent.
					if (m_bOutBoundary) {TP_exit();}
					if (DEBUG) Log.i(TAG, "*** iPhysicalButton = " + iPhysicalButton);
					if (DEBUG) Log.i(TAG, "*** send touch data packet !!! (m_bOutBoundary = " + m_bOutBoundary + ")");
					if (byPacketStatus == 2)
					{
						m_AtomicLock.releaseAtomicLock();
					}
				}
			}
		}
	}

	/**
	 * set variable m_bInitialized = false to terminate current TP service and send packet to LMedge
	 * @return {@link Boolean}
	 */
	public boolean TP_exit()
	{
		// Returns true only if the exit header is accepted; one key-up point at the last position
		// is then sent, the session flags are cleared and the lock is released. On false nothing
		// changes.
		boolean bRet = false;
		if (DEBUG) Log.i(TAG, "*** TP_exit() !!!");
		// send exit packet using setHeaderData()
		if (m_AsusPacket.setHeaderData((byte) 0,
				(byte) 2,
				m_AsusPacket.getPacketLen(),
				(short) m_rctTouchpad.width(),
				(short) (m_rctTouchpad.height() + m_rctTouchpad.top),
				(byte) 0))
		{
			m_AsusPacket.setPointData(0, (byte) 1, (byte) 0, m_iLastX, m_iLastY, (byte) 0);
			m_AsusPacket.setTouchData(1, 0);
			m_AsusPacket.buildAndSendPacket(0, 0);
			m_bOutBoundary = false;
			m_bInitialized = false;
			bRet = true;
			m_AtomicLock.releaseAtomicLock();
			if (DEBUG) Log.i(TAG, "*** send TP_exit() packet !!!");
		}

		return bRet;
	}

	/**
	 * Retrieve the state whether the touchpad is initiated.
	 * @return {@link Boolean} true / false
	 */
	public boolean TP_isInit()
	{
		return m_bInitialized;
	}

	/**
	 * Initiate touchpad service and send packet to LMedge
	 */
	public void TP_init()
	{
		// A session starts only in mode 1 and only when the shared lock can be taken; otherwise
		// m_bInitialized stays false and TP_processEvent sends nothing.
		if (m_AsusMainActivity.getCurrentMode() == 1)
		{
			if (m_AtomicLock.acquireAtomicLock())
			{
				if (DEBUG) Log.i(TAG, "*** TP_init() !!!");
				// send init packet using setHeaderData()
				if (m_AsusPacket.setHeaderData((byte) 0,
						(byte) 0,
						m_AsusPacket.getPacketLen(),
						(short) m_rctTouchpad.width(),
						(short) (m_rctTouchpad.height() + m_rctTouchpad.top),
						(byte) 0))
				{
					// The init packet carries header status 0 and no point data, and the session
					// counts as initialized only once it is sent.
					m_AsusPacket.buildAndSendPacket(99, 0);
					m_bInitialized = true;
					if (DEBUG) Log.i(TAG, "*** send TP_init() packet !!!\t, m_iTouchpadHeight = " +
							(short) (m_rctTouchpad.height() + m_rctTouchpad.top));
				}
			}
		}
	}

	/**
	 * Reports whether a single-finger press was released within TAPPING_THRESHOLD milliseconds
	 * with no other action in between. Example: a down at 1000 and an up at 1050 give 50 < 60, a
	 * tap; a MOVE between them hits default and clears m_bIsActionDown.
	 */
	public boolean TP_processTapping(MotionEvent event)
	{
		boolean bIsTapping = false;

		int iPointCount = event.getPointerCount();
		int iEvent = event.getAction();

		if (iPointCount == 1)
		{
			// process event types
			switch (iEvent)
			{
			case MotionEvent.ACTION_DOWN:
				if (DEBUG) Log.i(TAG, "event.getEventTime(DOWN) = " + event.getEventTime());
				m_timestamp = event.getEventTime();
				m_bIsActionDown = true;
				break;
			case MotionEvent.ACTION_UP:
				if (DEBUG) Log.i(TAG, "event.getEventTime(UP) = " + event.getEventTime());
				if (DEBUG) Log.i(TAG, "event.getEventTime(INTERVAL) = " + (event.getEventTime() - m_timestamp));
				if (m_bIsActionDown && event.getEventTime() - m_timestamp < TAPPING_THRESHOLD)
				{
					bIsTapping = true;
				}
				break;
			default:
				m_bIsActionDown = false;
			}
		}

		return bIsTapping;
	}

	public void setTouchpadRect(Rect rct)
	{
		// Rect.set copies the values, so later changes to rct do not affect the touchpad area.
		m_rctTouchpad.set(rct);
	}
}
