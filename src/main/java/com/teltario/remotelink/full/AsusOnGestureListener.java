/*
 * Turns vertical flings on a view into slide navigation on MainActivity. onTouch passes each event
 * to a GestureDetector, and its inner listener sorts flings by direction. An upward fling calls
 * pptNext and a downward fling calls pptPrev. Horizontal swipes and double taps are only logged.
 */
package com.teltario.remotelink.full;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class AsusOnGestureListener implements View.OnTouchListener {

    private static final String TAG = "AsusOnGestureListener";

    /**
     * The constructor casts its Context to MainActivity, so passing any other Context throws
     * ClassCastException.
     */
    private MainActivity mContext;

    private final GestureDetector mGestureDetector;
    /**
     * Both thresholds use a strict greater-than: a fling must travel over 100 px vertically and
     * move faster than 100 px/s vertically.
     */
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    public AsusOnGestureListener(Context ctx) {
        Log.i(TAG, "AsusOnGestureListener()");
        mContext = (MainActivity)ctx;
        mGestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    public void onSwipeLeft() {
        Log.i(TAG, "onSwipeLeft()");
    }

    public void onSwipeRight() {
        Log.i(TAG, "onSwipeRight()");
    }

    public void onSwipeUp() {
        Log.i(TAG, "onSwipeUp()");
        mContext.pptNext(null);
    }

    public void onSwipeDown() {
        Log.i(TAG, "onSwipeDown()");
        mContext.pptPrev(null);
    }

    /**
     * Returning false leaves the event unconsumed, so the view's own touch handling still runs and
     * the detector only observes.
     */
    public boolean onTouch(View v, MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return false;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            // Screen Y grows downward. For example, e1.y=400 and e2.y=250 with a small diffX give
            // diffY=-150; at velocityY=800 this calls onSwipeUp, which goes to the next slide.
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // Only vertical swipes are handled
            if (Math.abs(diffY) > Math.abs(diffX)) {
                // When |diffY| equals |diffX|, as in a 45-degree fling, the check above already
                // rejected the fling and it returns false.
                if (Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    Log.i(TAG, "Math.abs(distanceY) = " + Math.abs(diffY) + ", Math.abs(velocityY) = " + Math.abs(velocityY));
                    if (diffY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                    result = true;
                }
            }
            return result;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i(TAG, "onDoubleTap()");
            return false;
        }
    }
}
