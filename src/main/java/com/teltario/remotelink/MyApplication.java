/*
 * Application subclass that sends analytics event and screen-view hits and works out a country
 * code. Each send first checks that Google Play services report SUCCESS and otherwise drops the
 * hit. Trackers are created lazily and cached per TrackerName behind synchronized getters.
 * getCountryISO tries the mobile network, then the SIM, then geocodes the last known
 * network-provider location, and always returns a non-null string.
 */
package com.teltario.remotelink;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MyApplication extends Application {

	// The following line should be changed to include the correct property id.
	private static final String PROPERTY_ID = "UA-00000000-0";
	private static final String TAG = "AsusAnalytics";
	public static int GENERAL_TRACKER = 0;

	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	/**
	 * Keyed by TrackerName; each entry is created on first request and reused afterwards, and
	 * every key gets a tracker for the same PROPERTY_ID.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	synchronized Tracker getTracker() {
		return getTracker(TrackerName.APP_TRACKER);
	}

	/**
	 * Synchronized so two threads asking for a missing key cannot both create and store a tracker;
	 * advertising ID collection is switched on once, at creation.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = analytics.newTracker(PROPERTY_ID);
			mTrackers.put(trackerId, t);
			t.enableAdvertisingIdCollection(true);

		}
		return mTrackers.get(trackerId);
	}

	/**
	 * Hits are discarded, not queued, when Play services are unavailable; all events go to the
	 * APP_TRACKER entry.
	 */
	public void trackerSendEventData(String category, String action, String label) {
		if (isGoogleServiceAvailable()){
			Tracker t = getTracker();
			t.send(new HitBuilders.EventBuilder().setCategory(category)
					.setAction(action).setLabel(label).build());
		}
	}

	public void trackerSendScreenName(String screenName) {
		if (isGoogleServiceAvailable()){
			Tracker t = getTracker();
			// The screen name stays set on the shared tracker, so later event hits from
			// trackerSendEventData carry it too.
			t.setScreenName(screenName);
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	public boolean isGoogleServiceAvailable(){
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status == ConnectionResult.SUCCESS) {
			return true;
		}
		return false;
	}

	public String getCountryISO() {
		String countryCode = "";

		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		Log.i(TAG, "enter getCountryISO()");
		if (telManager != null) {
			// Network
			if (telManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_EDGE) {
				// The network country is skipped on an EDGE network, which leaves the SIM country
				// as the next source.
				countryCode = telManager.getNetworkCountryIso();
			}
			// Sim
			if (countryCode == null || countryCode.isEmpty()) {
				countryCode = telManager.getSimCountryIso();
			}
		}

		// Reached when both telephony sources are null or empty, or no TelephonyManager exists;
		// falls back to geocoding a location.
		if (countryCode == null || countryCode.isEmpty()) {
			// 取得座標國別
			// 取得目前位置的經緯度
			LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				LocationProvider networkProvider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
				Location location;

				Log.i(TAG, "getCountryISO(), networkProvider.getName() = " + networkProvider.getName());

				if (networkProvider != null) {
					// Is location service ready?
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						// Returns empty only when both fine and coarse location are denied; either
						// one granted is enough to continue.
						return "";
					}
					// Go to ask location service for last known data.
					location = locationManager.getLastKnownLocation(networkProvider.getName());
					if (location != null) {
						// Ask google geocoder for Country ISO.
				        Geocoder gcd;
						gcd = new Geocoder(this, Locale.getDefault());

						// Fetch at most 1 address
				        List<Address> addresses;
						try {
							// Blocking geocoder lookup limited to one result; an IOException is
							// printed and leaves countryCode empty.
							addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
							if (addresses.size() > 0)
								countryCode = addresses.get(0).getCountryCode();
						} catch (IOException e) {
							e.printStackTrace();
						}

						if (countryCode != null && !countryCode.equals("")) {
							countryCode.toLowerCase(Locale.US);
						}
					}
				}
			}
			else{
				Log.i(TAG, "getCountryISO(), LocationManager.NETWORK_PROVIDER no service");
			}
		}
		// Address.getCountryCode can return null, so this keeps the result non-null for callers.
		if (countryCode == null) {
			countryCode = "";
		}

		return countryCode;
	}
}
