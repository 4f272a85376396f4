// Stand-in for Google Analytics (com.google.android.gms.analytics, not served), written from its callers.
// Trackers record their hits; nothing is sent.
package com.google.android.gms.analytics;

import android.app.Application;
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

    public void enableAutoActivityReports(Application application) {
        // Nothing to report to.
    }

    public Tracker newTracker(int xmlResId) {
        return new Tracker();
    }
}
