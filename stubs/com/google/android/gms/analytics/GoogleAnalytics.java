// Stand-in for Google Analytics' client (com.google.android.gms.analytics.GoogleAnalytics). It
// makes trackers and keeps its dispatch settings; the hits go to the stand-in server in Tracker.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private int mLocalDispatchPeriod;
    private boolean mDryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void setLocalDispatchPeriod(int seconds) {
        mLocalDispatchPeriod = seconds;
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }
}
