/*
 * Stand-in for the Google Analytics tracker: each hit it is sent goes to the log with the
 * current screen name.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final int configResId;
    private String screenName;

    /**
     * Config resource is never loaded.
     */
    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i("Analytics", "tracker " + configResId + " screen " + screenName + " hit " + params);
    }
}
