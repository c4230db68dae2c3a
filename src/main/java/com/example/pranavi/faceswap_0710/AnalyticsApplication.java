/*
 * Creates the Tracker on the first call and returns that same object on every later call.
 */
package com.example.pranavi.faceswap_0710;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application that hands every screen the same analytics Tracker.
 */
public class AnalyticsApplication extends Application {

    private Tracker mTracker;

    /**
     * synchronized, so two threads calling at once cannot each create a Tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-XXXXXXXX-X");
        }
        return mTracker;
    }
}
