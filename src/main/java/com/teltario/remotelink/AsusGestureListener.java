/*
 * Turns touch events on a view into callbacks on the listener, which must be a PptView because the
 * spotlight code casts it. A horizontal fling calls onGestureProcess with code 0 or 1, and each
 * press sends code 3 with the time since the previous press. A press also starts a spotlight:
 * onDown measures the view and enables the highlight, onTouch moves it on unconsumed moves, and
 * either a plain release in onTouch or a fling turns it off. mSpotLightOn and the measured size
 * are shared by these three paths.
 */
package com.teltario.remotelink;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class AsusGestureListener implements View.OnTouchListener {

	private static final int SWIPE_DISTANCE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;
	private static final String TAG = "AsusOnGestureListener";
	private final GestureDetector mGestureDetector;
	private OnAsusGestureListener mGestureListener;
	private Context mContext = null;
	private int mImgPttSizeX = 0;
	private int mImgPttSizeY = 0;

	/**
	 * Zero at start, so the first interval reported equals the first event's own down time.
	 */
	private long mLastDownTime = 0;
	private boolean mSpotLightOn = false;

	public AsusGestureListener(Context context, OnAsusGestureListener listener) {
		Log.i("AsusOnGestureListener", "AsusOnGestureListener()");
		mGestureListener = listener;
		mGestureDetector = new GestureDetector(context, new GestureListener());
		mContext = context;

	}

	public void onSwipeLeft() {
		Log.i("AsusOnGestureListener", "onSwipeLeft()");
		mGestureListener.onGestureProcess(0,null);

	}

	public void onSwipeRight() {
		Log.i("AsusOnGestureListener", "onSwipeRight()");
		mGestureListener.onGestureProcess(1,null);

	}
	
    /**
     * The detector sees every event first; moves it does not consume move the spotlight, and other
     * unconsumed events such as release or cancel end it with info type 4. A fling's release is
     * consumed by onFling, so this branch skips it. Returning true keeps the view receiving the
     * rest of the gesture.
     */
    public boolean onTouch(View v, MotionEvent ev) {
    	final int touch_x = (int)ev.getX();
		final int touch_y = (int)ev.getY();
		
		if (!mGestureDetector.onTouchEvent(ev) && (ev.getAction() != MotionEvent.ACTION_DOWN))
		{
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				//penType: spot 
				((PptView)mGestureListener).getPacketHighLightDraw().setPptHighlightDrawPacket(touch_x, touch_y, 0);
			}
			else {
				mSpotLightOn = false;
				((PptView)mGestureListener).getPacketHighLightDraw().enablePptHighlightDraw(false, touch_x, touch_y);
				((PptView)mGestureListener).getPacketHighLightInfo().setPptHighlightInfoPacket((byte) 4, 0xFF000000, mImgPttSizeX, mImgPttSizeY);
			}
		}
    	
		return true;
	}

	private final class GestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			Bundle data = new Bundle();
			// Example: presses at 5000 and 5300 ms report an interval of 300.
			long interval = e.getDownTime() - mLastDownTime;
			mLastDownTime = e.getDownTime();
			data.putLong("key_interval", interval);
			mGestureListener.onGestureProcess(3, data);
			
			// Only a press while the spotlight is off measures the image view; that size is reused
			// when the spotlight ends, and the context must be the main activity for the cast.
			if (!mSpotLightOn) {
				//respect penType: spot 
				View pptView = ((AsusMainActivity)mContext).findViewById(R.id.imageViewPpt);
				mImgPttSizeX = pptView.getWidth();
				mImgPttSizeY = pptView.getHeight();
				
				((PptView)mGestureListener).getPacketHighLightInfo().setPptHighlightInfoPacket((byte) 4, 0xFF000000, mImgPttSizeX, mImgPttSizeY);
				mSpotLightOn = true;
				((PptView)mGestureListener).getPacketHighLightDraw().enablePptHighlightDraw(true, (int)e.getX(), (int)e.getY());
			}
			Log.w("Snow", "penType: ");
			return true;
		} 

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float distanceX = e2.getX() - e1.getX();
			float distanceY = e2.getY() - e1.getY();
			Log.w("Snow", "onFling()");
			// A fling ends the spotlight and sends info type 1 instead of 4; returning true
			// consumes the fling.
			if (mSpotLightOn) {
				mSpotLightOn = false;
				((PptView)mGestureListener).getPacketHighLightDraw().enablePptHighlightDraw(false, (int)e2.getX(), (int)e2.getY());
				((PptView)mGestureListener).getPacketHighLightInfo().setPptHighlightInfoPacket((byte) 1, 0xFF000000, mImgPttSizeX, mImgPttSizeY);
			}
			// A sideways fling turns the page: to the left the next one, to the right the previous.
			if (Math.abs(distanceX) > Math.abs(distanceY)) {
				// Example: start x 400 and end x 150 with a 30-pixel vertical move give distanceX
				// -250, so onSwipeLeft sends code 0.
				if (distanceX < 0) onSwipeLeft(); else onSwipeRight();
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.i("AsusOnGestureListener", "onLongPress()");

		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.i("AsusOnGestureListener", "onDoubleTap()");
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.i("AsusOnGestureListener", "onSingleTapUp()");
			return false;
		}
		
		/**
		 * Clamps to the short range before rounding; 40000.7 becomes 32767 and -12.5 rounds to
		 * -12.
		 */
		private short float2short(float x)
		{
		    if (x < Short.MIN_VALUE)
		    {
		        return Short.MIN_VALUE;
		    }
		    else if (x > Short.MAX_VALUE)
		    {
		        return Short.MAX_VALUE;
		    }
		    else
		    {
		        return (short)Math.round(x);
		    }
		}
	}

}
