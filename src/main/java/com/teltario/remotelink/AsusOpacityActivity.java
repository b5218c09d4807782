/*
 * Shows a full-screen page with no status or action bar and sets the window brightness to 0 while
 * keeping the screen on, so the display goes as dark as the window allows. Any touch or volume key
 * calls exit, which hands brightness back to the system setting and finishes. onCreate and finish
 * supply the matching slide-in and slide-out transitions.
 */
package com.teltario.remotelink;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class AsusOpacityActivity extends Activity {
	int mBrightness = 0;
	int mBrightnessMode = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the slide-in applies to this activity's entry.
        overridePendingTransition( R.anim.push_left_in, 0);
        super.onCreate(savedInstanceState);
        showStatusBar(false);
    	showActionBar(false);
        setContentView(R.layout.opacity_activity_main);
        
        setBrightness(0);
    }
    
    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish to replace the default exit animation.
        overridePendingTransition( 0, R.anim.push_left_out);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	Log.i("AsusOpacityActivity", "onTouchEvent()");
    	// The first touch of any kind leaves the screen.
    	exit();
        return super.onTouchEvent(event);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        boolean bRet = false;
        Log.d("AsusOpacityActivity", "*** dispatchKeyEvent(), keyCode = " + keyCode + ", action = " + action);
		        // Volume keys exit and are consumed on both the down and the up event, since the
		        // action is not checked; other keys go to the normal dispatch.
		        switch (keyCode) {
	            case KeyEvent.KEYCODE_VOLUME_UP:
	            case KeyEvent.KEYCODE_VOLUME_DOWN:
	            	exit();
	            	bRet = true;
	            	break; // consume volume keys
	            default:
	                bRet = super.dispatchKeyEvent(event);
		        }
        return bRet;
    }
    
    public void setBrightness (float fAlpha) {
    	final WindowManager.LayoutParams params = getWindow().getAttributes();
		params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// Ranges from 0 to 1, where 0 is darkest; BRIGHTNESS_OVERRIDE_NONE, a negative value,
		// returns control to the user setting.
		params.screenBrightness = fAlpha;

		getWindow().setAttributes(params);
    }
    
	public void showStatusBar( boolean bShow ) {
    	boolean bTintManagerAvailable = false;
        boolean bTransEnabled = false;
        
        // getIdentifier returns 0 when the platform has no such attribute.
        if (getResources().getIdentifier("windowTranslucentStatus", "attr", "android") != 0) {
        	bTintManagerAvailable = true;
        }
        
        if (!bShow) {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        	// Hiding clears translucent status on API 19 and later or where the attribute exists;
        	// showing adds it back under the same test.
        	if (Build.VERSION.SDK_INT >= 19 || bTintManagerAvailable) {
        		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        	}
        }
        else {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	if (Build.VERSION.SDK_INT >= 19 || bTintManagerAvailable) {
        		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        		bTransEnabled = true;
        	}

        	if (!bTransEnabled) {
        		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        	}
        } 
    }
    
    public void showActionBar( boolean bShow ) {
    	if (!bShow) {
            // getActionBar is null when the theme has no action bar.
            if (getActionBar() != null)
            	getActionBar().hide();
        } else {
            if (getActionBar() != null)
            	getActionBar().show();
        }
    }
    
    public void showNavigationBar( boolean bShow ) {
    	final View decorView = getWindow().getDecorView();
    	final int uiOptions = decorView.getSystemUiVisibility();

        // Hiding replaces all other system UI flags with the hide-navigation one; passing true
        // leaves the bar as it is.
        if (!bShow)
        	decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
    
    public void exit() {
    	// Restores the user's brightness before leaving.
    	setBrightness (WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    	this.finish();
	}
}
