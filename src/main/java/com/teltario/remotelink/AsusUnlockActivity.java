package com.teltario.remotelink;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

/**
 * Wakes the screen and dismisses the keyguard, then closes itself at once.
 */
public class AsusUnlockActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("AsusUnlockActivity", "onCreate() !");
        super.onCreate(savedInstanceState);

        // AP、SA取得KeyguardManager
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        // AP、SA使用disableKeyguard来解锁
        KeyguardManager.KeyguardLock mKeyguardLock = keyguardManager.newKeyguardLock("MyKeyguardLock");
        // The keyguard lock is never re-enabled here, so the keyguard stays disabled after this
        // activity finishes.
        mKeyguardLock.disableKeyguard();

        // 获取电源管理器对象
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // ON_AFTER_RELEASE keeps the screen on a short while after release; this lock is
        // released right after it wakes the screen.
        PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK, "MyWakeLock");

        // 点亮屏幕
        mWakeLock.acquire();
        mWakeLock.release();

        finish();
	}
}
