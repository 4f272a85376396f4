/*
 * Wraps Google Analytics hits on a given Tracker: a screen view after setting the screen name, or
 * an event with category, action and label. A null tracker makes either call return without
 * sending anything.
 */
package utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsHelper {

    public static void sendScreenName(Tracker tracker, String screenName) {
        if (tracker == null)
            return;
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void trackEvent(Tracker tracker, String category, String action, String label) {
        if (tracker == null)
            return;
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
