/*
 * Stand-in for the wearable support library's WearableActivity, which no registry here serves.
 * The watch's MainActivity uses only what an Activity has, so this is a plain Activity.
 */
package android.support.wearable.activity;

import android.app.Activity;

/**
 * Unlike the wearable library's class, this has no ambient-mode methods such as setAmbientEnabled.
 */
public class WearableActivity extends Activity {
}
