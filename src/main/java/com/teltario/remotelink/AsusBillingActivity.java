package com.teltario.remotelink;

import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the app store's billing: it answers unpaid. The "remove ads" item is never
 * bought, so the ads and the power saving behind that purchase stay as they are.
 */
public class AsusBillingActivity {

	private static final String TAG = "@@@ AsusBillingActivity";

	/**
	 * Nothing in this class sets it, so getIsAdRemoved always answers false.
	 */
	private boolean m_bIsAdRemoved = false;

	public AsusBillingActivity(AsusMainActivity activity) {
	}

	public void queryItems() {
		Log.i(TAG, "queryItems(): nothing purchased");
	}

	/**
	 * No billing helper runs here.
	 */
	public Object getIabHelper() {
		return null;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for every request code: this class handles no activity result.
		return false;
	}

	public void onRemoveAdButtonClicked() {
		Log.i(TAG, "onRemoveAdButtonClicked(): no store, nothing bought");
	}

	public boolean getIsAdRemoved() {
		return m_bIsAdRemoved;
	}
}
