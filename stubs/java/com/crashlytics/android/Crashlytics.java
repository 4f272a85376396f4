// Stand-in for Crashlytics (com.crashlytics.android, not served), written from its callers.
// Crash reporting only goes to android.util.Log; nothing is sent.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    private final boolean disabled;

    private Crashlytics(boolean disabled) {
        this.disabled = disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(disabled);
        }
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public static void log(int priority, String tag, String msg) {
        // Callers pass priorities outside Log's range (e.g. 66); those are logged as INFO.
        int p = priority >= Log.VERBOSE && priority <= Log.ASSERT ? priority : Log.INFO;
        Log.println(p, tag, msg);
    }
}
