/*
 * Sends screen views and events through one lazily created Google Analytics tracker, built from
 * the application object and an XML configuration resource. Every public method goes through the
 * synchronized getter, so the single instance creates its tracker at most once.
 */
package com.downloader;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import downloader.smalltool.com.downloader.App;
import downloader.smalltool.com.downloader.R;

public class Analytics {
    private static volatile Analytics instance;
    private Tracker tracker;

    private Analytics() {
    }

    public static Analytics getInstance() {
        if (instance == null) {
            synchronized (Analytics.class) {
                if (instance == null) {
                    instance = new Analytics();
                }
            }
        }
        return instance;
    }

    private synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(App.instance);
            tracker = analytics.newTracker(R.xml.analytics);
        }
        return tracker;
    }

    /**
     * A null name is ignored; otherwise the name is set on the tracker itself, so it also stays
     * attached to later hits sent through it.
     */
    public void trackScreen(CharSequence name) {
        if (name == null) {
            return;
        }
        Tracker t = getTracker();
        t.setScreenName(name.toString());
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void trackScreenWithDimension(String value) {
        Tracker t = getTracker();
        // The value goes into custom dimension slot 1; no screen name is set here, so the hit
        // carries whatever trackScreen last set on the tracker.
        t.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, value).build());
    }

    public void trackEvent(String category, String action, String label, Long value) {
        Tracker t = getTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }
}
