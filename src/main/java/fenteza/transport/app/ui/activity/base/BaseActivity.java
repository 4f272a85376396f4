package fenteza.transport.app.ui.activity.base;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.analytics.Tracker;

import fenteza.transport.app.application.ApplicationController;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of the app's activities: the Calligraphy context applies the default font, and
 * getmTracker gives the application's analytics tracker.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    public Tracker getmTracker() {
        return ((ApplicationController) getApplication()).getAppTracker();
    }
}
