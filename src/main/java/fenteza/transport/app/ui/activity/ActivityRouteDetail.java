/*
 * Hosts a two-page pager for one line and reads its title and starting page from intent extras.
 * The actionToTake extra picks the start page: "showBusLocations" opens page 0, any other value,
 * including none, opens page 1. "showTimetables" also sets the flag that is handed to the stops
 * page together with the master line. The pager, preselected route, line and progress bar are
 * public fields, so other classes can read them.
 */
package fenteza.transport.app.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import ioannina.mobile.transport.R;

import fenteza.transport.app.model.Lines;
import fenteza.transport.app.model.MasterLine;
import fenteza.transport.app.model.Routes;
import fenteza.transport.app.ui.activity.base.BaseActivity;
import fenteza.transport.app.ui.fragment.FragmentRouteLocMap;
import fenteza.transport.app.ui.fragment.FragmentRouteStops;

import utils.GoogleAnalyticsHelper;

/**
 * Pager of a line: page 0 the bus locations of the preselected route, page 1 the route stops
 * (with the timetable panel for the "showTimetables" action).
 */
public class ActivityRouteDetail extends BaseActivity {

    private String TAG = this.getClass().getSimpleName();
    public ViewPager pager;
    public Routes preselected;
    public Lines line;
    public SmoothProgressBar progressBar;
    private MasterLine masterline;
    private boolean isTimetables;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_detail);
        // The action bar can be absent, depending on the theme, so it is checked before enabling
        // up navigation.
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        GoogleAnalyticsHelper.sendScreenName(getmTracker(), "View~RouteDetail");

        String action = getIntent().getStringExtra("actionToTake");
        Log.d(TAG, "actionToTake " + action);
        masterline = getIntent().getParcelableExtra("showTimetables");
        line = getIntent().getParcelableExtra("showSpecificLine");
        preselected = getIntent().getParcelableExtra("Route");
        isTimetables = "showTimetables".equals(action);
        // Title priority: the master line's code and description, else the line's; with neither
        // extra the default title stays.
        if (masterline != null)
            setTitle(masterline.getCode() + " " + masterline.getDescr());
        else if (line != null)
            setTitle(line.getLINE_CODE() + " " + line.getLINE_DESCR());

        progressBar = (SmoothProgressBar) findViewById(R.id.progress_bar);
        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter reads isTimetables and masterline when it builds the stops page, so both are
        // set above before it is created.
        pager.setAdapter(new RouteDetailPagerAdapter(getSupportFragmentManager()));
        pager.setCurrentItem("showBusLocations".equals(action) ? 0 : 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen and returns to whatever lies below it on the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class RouteDetailPagerAdapter extends FragmentPagerAdapter {

        RouteDetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when a page is first needed and keeps the fragment
         * afterwards.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position == 0)
                fragment = new FragmentRouteLocMap();
            else
                fragment = FragmentRouteStops.newInstance(2, null, isTimetables, masterline);
            // Each page contributes its own menu items.
            fragment.setHasOptionsMenu(true);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed count matching the two branches of getItem.
            return 2;
        }
    }
}
