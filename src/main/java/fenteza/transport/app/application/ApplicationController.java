package fenteza.transport.app.application;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import ioannina.mobile.transport.R;

import java.util.HashMap;

import fenteza.transport.app.model.data.LocalPrefs;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * This class extends the Application class of Android and is used to provide
 * a centralized place to access the resources of the application throughout
 * its activities.
 */
public class ApplicationController extends Application {

    /**
     * Log or request TAG
     */
    public final String TAG = this.getClass().getSimpleName();

    /**
     * These are global static switches. The adapters read isOASTH, isOASA and
     * MasterLinesNotUsedForUI on every row, so changing them alters how line codes are shown.
     */
    public static boolean isRoutesMetavashEpistrofh = false;
    public static boolean isOASTH = false;
    public static boolean isOASA = true;
    public static final String WebServer = "http://city-bus.example";
    public static boolean isIOANNINA = true;
    public static final boolean directionsEnabled = true;
    public static final boolean directionsEsavl = true;
    public static boolean isReminderEnabled = false;
    public static boolean GCMENabled = false;
    public static boolean OnlyNextHourDepartures = true;
    public static boolean NextHourDeparturesAtStopOrderdByTime = true;
    public static final String DATABASE_NAME = "data2.db";
    public static boolean MasterLinesNotUsedForUI = false;

    /**
     * Database version, the version of the application database.
     * It is used to upgrade the database according to existing version in user's database
     */
    public static final int DATABASE_VERSION = 7;

    //LOCAL DATABASE TABLES
    public static final String getStops = "getStopsD";
    public static final String getLines = "getLinesD";
    public static final String getRoutes = "getRoutesD";
    public static final String getRouteStops = "getRouteStopsD";
    public static final String getMasterlines = "getMasterlines";
    public static final String getMasterlinesDetails = "getMasterlinesDetails";
    public static final String getRoute_Detail = "getRoute_DetailD";
    public static final String getSched_line_cats = "getSched_line_cats";
    public static final String getSched_Cats = "getSched_Cats";
    public static final String getSched_entries = "getSched_entries";
    public static final String getSched_series = "getSched_series";

    /**
     * User local preferences storage object
     */
    public LocalPrefs localPrefs;
    /**
     * Request Queue for Volley
     */
    private RequestQueue mRequestQueue;
    /**
     * First Install flag
     */
    private boolean firstInstall;
    /**
     * Application Context retrieved in Singleton
     */
    private static Context mContext;

    private static ApplicationController sInstance;

    public enum TrackerName {
        APP_TRACKER
    }

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();
    /**
     * Android creates the Application through this no-argument constructor before calling
     * onCreate.
     */
    public ApplicationController() {}

    /**
     * This writes the static mContext, replacing the value that getContext returns.
     */
    public ApplicationController(Context mContext)
    {
        this.mContext=mContext;
    }

    /**
     * Synchronized so concurrent callers cannot both create a tracker and write to the
     * unsynchronized HashMap.
     */
    synchronized public Tracker getAppTracker() {
        return getTracker(TrackerName.APP_TRACKER);
    }

    private Tracker getTracker(TrackerName trackerId)
    {
        // The tracker is created once per id and cached. Any id other than APP_TRACKER caches
        // null. Auto activity reports are enabled only on that first creation.
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.enableAutoActivityReports(this);
            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            } else {
                t=null;
            }
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }


    /**
     * The running application, set in onCreate. Only a call before that builds an instance with
     * new, on the application context so an activity is not retained.
     */
    public static ApplicationController getInstance(Context ctx) {

        if(sInstance == null)
        {
            sInstance = new ApplicationController(ctx.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Font to be used throughout the application
     */
    public String font = "fonts/Arimo-Regular.ttf";

    @Override
    public void onCreate() {
        super.onCreate();
        // mContext is set first so getContext works for everything started below. Before onCreate
        // it is null unless getInstance was called.
        mContext = this;
        sInstance = this;
        final Crashlytics crashlytics = new Crashlytics.Builder()
                .disabled(false)
                .build();
        // Starts Crashlytics service
        Fabric.with(this, crashlytics);
        // The default font must be registered before any activity inflates views, so it is done
        // here in onCreate.
        CalligraphyConfig.initDefault(font, R.attr.fontPath);
    }

    public static Context getContext()
    {
        return mContext;
    }
}
