package com.teltario.remotelink;

import android.util.Log;

/**
 * Stand-in for the ad service: there is no ad network here, so no banner or interstitial is ever
 * loaded or shown, and the banner takes no room.
 */
public class AdmobHolder {

	/**
	 * Every method below only logs or returns a fixed answer; nothing here reaches an ad network.
	 */
	private static final String TAG = "AdDbg";

	public AdmobHolder(AsusMainActivity activity) {
	}

	public void initAdMobInterstitial() {
		Log.i(TAG, "initAdMobInterstitial(): no ad network");
	}

	/**
	 * Returns whether a banner was loaded: never, here.
	 */
	public boolean loadAdMobBanner(boolean showAds, float screenWidthDp) {
		return false;
	}

	public int getAdHeight() {
		// Zero, so any room reserved for the banner comes to nothing.
		return 0;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
