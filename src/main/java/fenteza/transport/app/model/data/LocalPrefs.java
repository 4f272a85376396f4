/*
 * Stores small app flags and values in the default shared preferences of the given Context, with
 * each setter paired to a getter on the same key. Every setter saves through apply(), which
 * updates the in-memory values at once and writes to disk in the background, so a getter called
 * right after sees the new value. The daily update check uses the "LUTime" key in three methods:
 * setLongCheckForUpdate stores today's day number, needToCheckforUpdate compares it with today,
 * and setLongCheckForUpdateNUll resets it so the next check comes back true.
 */
package fenteza.transport.app.model.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class LocalPrefs {
    /**
     * These key names are not final, so reassigning one changes the key used by both its setter
     * and its getter, and values stored under the old name are no longer read.
     */
    public static String GCMToken = "patras_bus_gcm_token";
    public static String GCMEnabled = "notifications_enabled";
    public static String last_updated_at = "last_updated_at";
    public static String service_selected_from_dashboard = "service_selected_from_dashboard";

    public static void setService_selected_from_dashboard(boolean prefs, Context ctx) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edt = mPrefs.edit();
        edt.putBoolean(service_selected_from_dashboard, prefs);
        edt.apply();
    }

    public static boolean isService_selected_from_dashboard(Context mContext) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to true, so this reads as selected until false has been stored.
        return mPrefs.getBoolean(service_selected_from_dashboard, true);
    }

    public static void setFirstInstall(boolean prefs, Context ctx) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edt = mPrefs.edit();
        edt.putBoolean("isFirstInstall", prefs);
        edt.apply();
    }
    public static boolean isFirstInstall(Context mContext) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to true until setFirstInstall stores false.
        return mPrefs.getBoolean("isFirstInstall", true);
    }

    public static void setFirstOpenAtCurrentVersion(boolean prefs, Context ctx) {
        SharedPreferences mPrefs;
        PackageInfo pInfo = null; mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);} catch (PackageManager.NameNotFoundException e) { e.printStackTrace();}
        SharedPreferences.Editor edt = mPrefs.edit();
        // The key joins "firstTimeExecuted" with the installed versionName, so each app version
        // gets its own flag; version "2.1", for example, uses the key "firstTimeExecuted2.1" and
        // leaves earlier versions' flags in place.
        edt.putBoolean("firstTimeExecuted"+ pInfo.versionName, prefs);
        edt.apply();
    }
    public static boolean isFirstOpenAtCurrentVersion(Context mContext){
        boolean firstTimeExecuted = false;
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        PackageInfo pInfo = null;
        try {pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);} catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}
        // Unlike isFirstInstall, this defaults to false, so it returns true only after the setter
        // has stored true for this same version.
        firstTimeExecuted = mPrefs.getBoolean("firstTimeExecuted"+ pInfo.versionName, false);
        return firstTimeExecuted;
    }

    public static void setLongCheckForUpdateNUll(Context ctx){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edt = mPrefs.edit();
        // A day number computed from a clock set after 1970 is never negative, so -1 never matches
        // today and the next needToCheckforUpdate returns true.
        edt.putLong("LUTime", -1);
        edt.apply();
    }

    public static void setGCMToken(String token,Context ctx) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edt = mPrefs.edit();
        edt.putString(GCMToken, token);
        edt.apply();
    }
    public static String getGCMToken(Context mContext){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returns an empty string when no token has been stored.
        return mPrefs.getString(GCMToken, "");
    }

    public static void setGCMEnabled(boolean token,Context ctx) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edt = mPrefs.edit();
        edt.putBoolean(GCMEnabled, token);
        edt.apply();
    }
    public static boolean getGCMEnabled(Context mContext){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mPrefs.getBoolean(GCMEnabled,true);
    }

    public static boolean needToCheckforUpdate(Context mContext){
        boolean needToCheck = false;
        // Whole days since the epoch, in UTC: 1000*60*60*24 = 86,400,000 ms, which fits in an int,
        // so a time of 172,800,000 ms gives day 2, and the value rolls over at UTC midnight rather
        // than local midnight.
        long currentDayAsLong = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Any mismatch counts, including the -1 default when nothing is stored, so a check is due
        // once per UTC day until setLongCheckForUpdate records today.
        if(mPrefs.getLong("LUTime", -1) != currentDayAsLong){
            needToCheck = true;
        }
        return needToCheck;
    }
    public static void setLongCheckForUpdate(Context ctx){
        long currentDayAsLong = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
        // The application context reaches the same default preferences file as the other methods.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        SharedPreferences.Editor edt = mPrefs.edit();
        edt.putLong("LUTime", currentDayAsLong);
        edt.apply();
    }
    public static void setLast_updated_at(long timestamp,Context ctx) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edt = mPrefs.edit();
        edt.putLong(last_updated_at, timestamp);
        edt.apply();
    }
    public static long getLast_updated_at(Context mContext){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returns 0 when no timestamp has been stored.
        return mPrefs.getLong(last_updated_at,0);
    }
}
