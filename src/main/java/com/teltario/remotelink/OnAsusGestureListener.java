/*
 * Callback receiving one of the GESTURE_ constants plus a Bundle of extras; KEY_INTERVAL names an
 * extras key.
 */
package com.teltario.remotelink;

import android.os.Bundle;

public interface OnAsusGestureListener {

	public static String KEY_INTERVAL = "key_interval";
	public static final int GESTURE_SWIPE_LEFT = 0;
	public static final int GESTURE_SWIPE_RIGHT = 1;
	public static final int GESTURE_SINGLE_TAP_UP = 2;
	public static final int GESTURE_SINGLE_TAP_DOWN = 3;

	public void onGestureProcess(int gesture, Bundle extras);
}
