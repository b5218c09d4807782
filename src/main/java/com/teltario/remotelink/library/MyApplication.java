package com.teltario.remotelink.library;

import android.app.Application;

import com.google.android.gms.a.a_2;
import com.google.android.gms.a.g;

import java.util.HashMap;

public class MyApplication extends Application {
	static public int activeCount = 0;

    // The following line should be changed to include the correct property id.
    private static final String PROPERTY_ID = "UA-00000000-0";

    HashMap trackers = new HashMap();

    /**
     * Trackers are cached per id, so repeated calls return the same instance; synchronized keeps
     * two threads from creating it twice.
     */
    synchronized g getDefaultTracker() {
        return getTracker(TrackerId.APP_TRACKER);
    }

    synchronized g getTracker(TrackerId trackerId) {

        if (!trackers.containsKey(trackerId)) {

            a_2 analytics = a_2.a(this);
            g t = analytics.a(PROPERTY_ID);
            trackers.put(trackerId, t);
            // Set only on first creation; cached trackers are returned unchanged.
            t.a(true);
        }
        return(g)trackers.get(trackerId);
    }

}
