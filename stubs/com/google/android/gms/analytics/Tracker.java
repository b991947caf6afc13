// Stand-in for Google Analytics' tracker (not served here): it keeps the fields it is given and
// logs, under the tag "GoogleAnalytics", each hit it would send, its own fields with the hit's.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final Map<String, String> fields = new TreeMap<String, String>();

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /**
     * Ignored here, unlike the library, which turns advertising-id collection on or off.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new TreeMap<String, String>(fields);
        sent.putAll(hit);
        Log.i("GoogleAnalytics", sent.toString());
    }
}
