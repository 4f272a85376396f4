/*
 * Finds Google Play services by asking the PackageManager for its package info. The lookup throws
 * NameNotFoundException when the package is absent, and that is logged at info level and turned
 * into false.
 */
package utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

public class GooglePlayUtils {

    private static final String TAG = "GooglePlayUtils";
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    // true when the Google Play services package is installed on the device
    public static boolean checkPlayServices(Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Google Play services not installed");
            return false;
        }
    }
}
