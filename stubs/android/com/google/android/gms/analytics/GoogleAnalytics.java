// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics): nothing is reported
// anywhere; its trackers keep what was sent in memory.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * configResId names the tracker's configuration resource (an xml resource).
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
