// Stand-in for Google Analytics (not served here): hands out trackers that log the hits they would
// send. It reads no tracker configuration.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        // A new instance on each call, unlike the library's single instance.
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker();
        tracker.set("&tid", trackingId);
        return tracker;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
