/*
 * Keeps one Google Analytics Tracker per TrackerId, created for PROPERTY_ID on first request and
 * reused after that; getDefaultTracker() is the APP_TRACKER case.
 */
package com.teltario.remotelink.library;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MyApplication extends Application {
	static public int activeCount = 0;

    // The following line should be changed to include the correct property id.
    private static final String PROPERTY_ID = "UA-00000000-0";

    HashMap trackers = new HashMap();

    synchronized Tracker getDefaultTracker() {
        return getTracker(TrackerId.APP_TRACKER);
    }

    /**
     * Both accessors synchronize on the application, so two threads asking for the same id cannot
     * create two trackers.
     */
    synchronized Tracker getTracker(TrackerId trackerId) {

        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = analytics.newTracker(PROPERTY_ID);
            trackers.put(trackerId, t);
            // Advertising ID collection is switched on once, when the tracker is created.
            t.enableAdvertisingIdCollection(true);
        }
        return(Tracker)trackers.get(trackerId);
    }

}
