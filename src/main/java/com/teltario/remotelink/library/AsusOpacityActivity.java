/*
 * Shows a dimmed full-screen activity. On creation it slides in, hides the status and action bars,
 * and sets the window brightness to 0 while keeping the screen on. Any touch, or a volume up or
 * down key, calls dismiss(). That hands the brightness back to the system and finishes with a
 * slide-out animation.
 */
package com.teltario.remotelink.library;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

public class AsusOpacityActivity extends Activity {
    int pendingFlag = 0;
    int savedState = 0;

    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.push_left_in, 0);
        super.onCreate(savedInstanceState);

        showStatusBar(false);
        showActionBar(false);
        setContentView(R.layout.opacity_activity_main);
        setScreenBrightness(0.0f);
    }

    public void finish() {
        super.finish();
        // overridePendingTransition must follow finish() directly to replace the default exit
        // transition; 0 means the activity being revealed gets no animation.
        overridePendingTransition(0, R.anim.push_left_out);
    }

    public boolean onTouchEvent(MotionEvent event) {
        Log.i("AsusOpacityActivity", "onTouchEvent()");
        dismiss();
        return super.onTouchEvent(event);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        Log.d("AsusOpacityActivity", "*** dispatchKeyEvent(), keyCode = " + keyCode + ", action = " + action);
        // the volume up and down keys close the screen
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            dismiss();
            // Returning true consumes the key, so the press does not change the volume. The action
            // is not checked, so both the down and the up event reach dismiss().
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void setScreenBrightness(float brightness) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The dimmed screen does not time out while shown.
        params.flags = (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | params.flags);
        params.screenBrightness = brightness;
        getWindow().setAttributes(params);
    }

    public void showStatusBar(boolean show) {
        boolean translucentSupported = (getResources().getIdentifier("windowTranslucentStatus", "attr", "android") != 0);
        if (!show) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // When hiding, the translucent-status flag is cleared on API 19 and later, or when the
            // framework exposes windowTranslucentStatus, so FLAG_FULLSCREEN alone governs the
            // status bar.
            if ((Build.VERSION.SDK_INT >= 19) || translucentSupported)
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if ((Build.VERSION.SDK_INT < 19) && !translucentSupported)
                getResources().getIdentifier("status_bar_height", "dimen", "android");
            else
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public void showActionBar(boolean show) {
        if (!show) {
            if (getActionBar() != null)
                getActionBar().hide();
        } else if (getActionBar() != null)
            getActionBar().show();
    }

    public void dismiss() {
        // -1 is the WindowManager value for no brightness override, so the window goes back to the
        // system brightness before closing.
        setScreenBrightness(-1.0f);
        finish();
    }
}
