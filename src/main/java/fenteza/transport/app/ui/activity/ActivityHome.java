/*
 * Runs the app's home screen, which does three jobs: it swaps the main content fragment for each
 * navigation-drawer position, runs an action-bar search box with autocomplete suggestions, and
 * refreshes local database tables from a web service. At startup, AsyncDbSearchResults loads the
 * searchable keywords. AsyncWebUpdateData then reads the local version rows and calls updateData,
 * which fetches the server's versions. compareLocalVersionsWithWeb queues one download per changed
 * table, and each downloaded body is written by an AsyncDBUpdateData task. numberOfItemsToUpdate
 * counts unfinished downloads; every success, error or cancel decrements it and calls
 * ckeckUpdateProcess, which finishes the update once the count reaches zero. The fields
 * selectedFragment, searchResult and isSearching are shared by drawer handling, search and back
 * navigation.
 */
package fenteza.transport.app.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuIcon;
import com.crashlytics.android.Crashlytics;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.google.android.gms.analytics.HitBuilders;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import ioannina.mobile.transport.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.MasterLine;
import fenteza.transport.app.model.SearchResults;
import fenteza.transport.app.model.UVersions;
import fenteza.transport.app.model.data.LocalPrefs;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.network.volleyRequestSingletton;
import fenteza.transport.app.services.RegistrationIntentService;
import fenteza.transport.app.ui.activity.base.BaseActivity;
import fenteza.transport.app.ui.fragment.FragmentAbout;
import fenteza.transport.app.ui.fragment.FragmentFavorites;
import fenteza.transport.app.ui.fragment.FragmentHome;
import fenteza.transport.app.ui.fragment.FragmentNearBy;
import fenteza.transport.app.ui.fragment.FragmentNewsList;
import fenteza.transport.app.ui.fragment.FragmentRoute;
import fenteza.transport.app.ui.fragment.FragmentRouteLocMap;
import fenteza.transport.app.ui.fragment.FragmentRoutingInput;
import fenteza.transport.app.ui.fragment.FragmentSearchStops;
import fenteza.transport.app.ui.fragment.FragmentSelectLine;
import fenteza.transport.app.ui.fragment.FragmentSelectList;
import fenteza.transport.app.ui.fragment.FragmentSelectMasterLine;
import fenteza.transport.app.ui.fragment.NavigationDrawerFragment;
import fenteza.transport.app.ui.views.ClearableAutoCompleteTextView;

import utils.GZipRequest;
import utils.GoogleAnalyticsHelper;
import utils.GooglePlayUtils;
import utils.MyUtils;

public class ActivityHome extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Key in the activity-private preferences that records whether the user has ever opened the
     * drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Set from the package versionName in showChangeLogDialog. It is static so that the static
     * MyAlertDialogFragment can build the same "changeLog" + version preference key when the user
     * confirms the change log.
     */
    static String version;
    /**
     * Set by the enable-Wi-Fi button of UpdateDialogFragment. When the user returns, onResume sees
     * it, reruns startCheckForUpdate once and clears it.
     */
    static boolean needTocheckForUpdate = false;
    /**
     * Handles to the per-table write tasks, kept so CancelUpdatingProcess can cancel each one. A
     * field is overwritten each time a new download for its table arrives.
     */
    AsyncDBUpdateData SchedCatsAsyncDB;
    AsyncDBUpdateData SchedEntriesAsyncDB;
    AsyncDBUpdateData SchedLineCatsAsyncDB;
    AsyncDBUpdateData SchedMasterlinesAsyncDB;
    AsyncDBUpdateData SchedMasterlinesDetailsAsyncDB;
    /**
     * Title and subtitle views inside the custom action-bar layout inflated by setupActionSearch.
     * They stay null until then, which is why every setter checks for null first.
     */
    private TextView actionBarSubTitle;
    private TextView actionBarTitle;
    /**
     * Weak references to the most recently started search-load task and version-check task; each
     * start replaces the reference.
     */
    public WeakReference<AsyncDbSearchResults> asyncDbSearchResults;
    public WeakReference<AsyncWebUpdateData> asyncWebUpdateData;
    /**
     * Corners of a geographic box, read from float dimension resources in onCreate. The suggestion
     * filter uses it to bound Geocoder lookups and to drop any address outside it.
     */
    public double boundLeftDownLat;
    public double boundLeftDownLng;
    public double boundRightUpLat;
    public double boundRightUpLng;
    /**
     * Whole days since the epoch, from integer division by 86400000 ms; for example, 172800000 ms
     * gives day 2. It is compared with the stored "LUTime" to tell whether today's update already
     * finished. CancelUpdatingProcess sets it to -1.
     */
    long currentDayAsLong;
    /**
     * Indeterminate wait dialog from showPleaseWaitDialog. ckeckUpdateProcess dismisses it once
     * all downloads are done.
     */
    MaterialDialog dialog;
    public DrawerLayout drawerLayout;
    /**
     * Line-list fragments cached per purpose: 1 for bus locations, 2 for route stops, 3 for
     * timetables. The master-line variants below are used instead when MasterLinesNotUsedForUI is
     * false. Each is created once and reused on later selections.
     */
    private FragmentSelectLine fragmentLine1;
    private FragmentSelectLine fragmentLine2;
    private FragmentSelectLine fragmentLine3;
    private FragmentSelectMasterLine fragmentSelectMasterLine1;
    private FragmentSelectMasterLine fragmentSelectMasterLine2;
    private FragmentSelectMasterLine fragmentSelectMasterLine3;
    /**
     * The remaining content fragments are recreated on every selection. toggleMenu and
     * onBackPressed read whichever one matches selectedFragment.
     */
    private FragmentAbout fragment_about;
    private FragmentFavorites fragment_favorites;
    private FragmentHome fragment_home;
    private FragmentNearBy fragment_nearby;
    private FragmentNewsList fragment_newslist;
    private FragmentRoute fragment_route;
    private FragmentRoute fragment_routeinfo;
    private FragmentRouteLocMap fragment_routelocmap;
    private FragmentRoutingInput fragment_routing_input;
    private FragmentSearchStops fragment_search_stops;

    /**
     * Maintained by the drawer listener. It sets the direction of the burger/arrow animation and
     * decides what back does first.
     */
    private boolean isDrawerOpened;
    /**
     * Drawer item titles taken from the drawer fragment. For positions below 20, the array index
     * equals the drawer position.
     */
    public String[] left_menu;
    AsyncDBUpdateData linesAsyncDB;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Used to store the last screen title. For use in
     * {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    /**
     * Loaded in onCreate and set once, the first time the drawer opens, so the preference write
     * happens only once.
     */
    private boolean mUserLearnedDrawer;
    public MaterialMenuIcon materialMenu;
    /**
     * The menu most recently passed to onCreateOptionsMenu.
     */
    public android.view.Menu menu;
    public ApplicationController myApp;
    public MyUtils myUtils;
    public SmoothProgressBar progressBar;
    /**
     * Recent searches, shown as suggestions when the box is empty. It is refilled by
     * AsyncDbSearchResults and after each selection by AsyncDbInsertSearchResults.
     */
    public ArrayList<SearchResults> recentSearchResults;
    AsyncDBUpdateData routeDetailsAsyncDB;
    AsyncDBUpdateData routeStopsAsyncDB;
    AsyncDBUpdateData routesAsyncDB;
    AsyncDBUpdateData schedseriesAsyncDB;
    /**
     * Autocomplete field in the custom action bar. It is hidden until the search icon is tapped
     * and gets its adapter only when AsyncDbSearchResults finishes.
     */
    public ClearableAutoCompleteTextView searchBox;
    /**
     * Item chosen in search and waiting to be shown. onNavigationDrawerItemSelected passes it to
     * route info (position 5) or search stops (position 25), then resets it to null, so each
     * choice is used once.
     */
    public SearchResults searchResult;
    /**
     * Every searchable keyword loaded from the database. The suggestion filter scans it and
     * AsyncDbInsertSearchResults matches selections against it.
     */
    ArrayList<SearchResults> searchResults;
    AsyncDBUpdateData stopsAsyncDB;
    private String TAG = getClass().getSimpleName();
    /**
     * Raw drawer position now shown, or -1 before the first selection. It stores the unshifted
     * position, not posit, so comparisons with 5, 6, 25 and 26 elsewhere use drawer positions.
     */
    private int selectedFragment = -1;
    /**
     * Scratch value reused by onCreate to read each float dimension resource.
     */
    public TypedValue outValue = new TypedValue();
    /**
     * True during the first version comparison. The first changed table clears it and restarts the
     * whole check, so the wait dialog and downloads belong only to the second pass. A failed or
     * unparsable version request also clears it.
     */
    private boolean checkIfNeedToFetchUpdateInitial = true;
    /**
     * Cleared on the first drawer selection.
     */
    boolean firstLoad = true;
    //********************************FRAGMENTS***********************************************
    int FRAGMENT_HONE = 0;
    /**
     * Drawer positions, after the reminder shift, that the code compares against; FRAGMENT_HONE
     * above is home at 0.
     */
    int FRAGMENT_NEARBY = 1;
    int FRAGMENT_SELECTMASTERLINE_BUS_LOCATION = 2;
    int FRAGMENT_SELECTMASTERLINE_BUS_ROUTE_STOPS = 3;
    /**
     * True while the search box replaces the title. The first back press then closes the search
     * instead of navigating.
     */
    boolean isSearching = false;
    /**
     * Number of table downloads not yet finished. It goes up once per table queued in
     * compareLocalVersionsWithWeb and down once per request error, finished write or cancelled
     * write. At zero, ckeckUpdateProcess ends the update.
     */
    int numberOfItemsToUpdate = 0;
    /**
     * Incremented by AsyncDBUpdateData when a table write reports failure.
     */
    int numberOfItemsFailedToUpdate = 0;
    /**
     * Limits the mobile-data prompt from compareLocalVersionsWithWeb to one showing per activity
     * instance.
     */
    boolean updateDialogFragmentOpened = false;

    public ArrayList<SearchResults> getSearchResults() {
        return searchResults;
    }

    public void setSearchResults(ArrayList<SearchResults> searchResults) {
        this.searchResults = searchResults;
    }

    public ArrayList<SearchResults> getRecentSearchResults() {
        return recentSearchResults;
    }

    public void setRecentSearchResults(ArrayList<SearchResults> recentSearchResults) {
        this.recentSearchResults = recentSearchResults;
    }

    public NavigationDrawerFragment getmNavigationDrawerFragment() {
        return mNavigationDrawerFragment;
    }

    /**
     * Routes permission results by request code: 456 goes to the near-by fragment and 457 to the
     * routing-input fragment. If the first entry is granted, the fragment's asyncdbload runs;
     * otherwise its notasyncdbload runs. Each fragment may never have been created, hence the null
     * checks. Any other request code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 456:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(fragment_nearby != null) {
                        fragment_nearby.asyncdbload();
                    }

                } else {
                    if(fragment_nearby != null) {
                        fragment_nearby.notasyncdbload();
                    }
                }
                return;
            case 457:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(fragment_routing_input != null) {
                        fragment_routing_input.asyncdbload();
                    }

                } else {
                    if(fragment_routing_input != null) {
                        fragment_routing_input.notasyncdbload();
                    }
                }
                return;
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getFragmentManager();

        // Closes any open search before switching. This restores the outgoing fragment's menu
        // items, clears the text and hides the keyboard.
        toggleSearch(true);

        ApplicationController application = (ApplicationController) getApplication();

        // With reminders disabled, the drawer lacks the reminders entry. Positions from 7 upward,
        // except 25 and 26 which are addressed directly, are shifted by one: tapping position 7
        // gives posit 8 and opens settings, and position 8 gives posit 9.
        int posit = position;
        if (!ApplicationController.isReminderEnabled && position >= 7 && position != 26 && position != 25) {
            posit += 1;
        }

        // Sends a drawer-navigation analytics event only for non-home items not opened from the
        // dashboard. The dashboard flag is then cleared so later taps count again.
        if (posit != FRAGMENT_HONE && !LocalPrefs.isService_selected_from_dashboard(getApplicationContext())) {
            application.getAppTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Navigation")
                    .setAction("Drawer")
                    .build());
        }
        LocalPrefs.setService_selected_from_dashboard(false,getApplicationContext());
        firstLoad = false;
        // Reselecting the item already shown does not reload it when no search result is pending.
        // It only collapses the home favorites panel if that panel is expanded, and then still
        // refreshes the title below.
        if(selectedFragment == position && searchResult == null ){
            if (fragment_home == null || !fragment_home.favoritesSlidingLayer.isPanelExpanded()) {
                return;
            }
            fragment_home.favoritesSlidingLayer.collapsePanel();
        }else {
            // Home replaces the container without a back-stack entry. Every other fragment branch
            // adds an entry named after the raw position.
            if (posit == FRAGMENT_HONE) {
                // The section number passed is position + 1 here, but posit + 1 in several
                // branches below. The two differ only when the reminder shift applies.
                fragment_home = FragmentHome.newInstance(position + 1);
                fragment_home.setHasOptionsMenu(true);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment_home)
                        .commit();
            } else if (posit == FRAGMENT_NEARBY) {
                fragment_nearby = FragmentNearBy.newInstance(posit + 1);
                fragment_nearby.setHasOptionsMenu(true);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment_nearby)
                        .addToBackStack(String.valueOf(position))
                        .commit();
            } else if (posit == FRAGMENT_SELECTMASTERLINE_BUS_LOCATION) {
                // The MasterLinesNotUsedForUI flag picks the plain line list or the master-line
                // list. The chosen fragment is created once and reused, so returning to it keeps
                // the same instance.
                if (ApplicationController.MasterLinesNotUsedForUI) {
                    if (fragmentLine1 == null) {
                        fragmentLine1 = FragmentSelectLine.newInstance(posit + 1, "showBusLocations");
                        fragmentLine1.setHasOptionsMenu(true);
                    }
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragmentLine1)
                            .addToBackStack(String.valueOf(position))
                            .commit();
                } else {
                    if (fragmentSelectMasterLine1 == null) {
                        fragmentSelectMasterLine1 = FragmentSelectMasterLine.newInstance(posit + 1, "showBusLocations");
                        fragmentSelectMasterLine1.setHasOptionsMenu(true);
                    }
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragmentSelectMasterLine1)
                            .addToBackStack(String.valueOf(position))
                            .commit();
                }
            } else if (posit == FRAGMENT_SELECTMASTERLINE_BUS_ROUTE_STOPS) {
                if (ApplicationController.MasterLinesNotUsedForUI) {
                    if (fragmentLine2 == null) {
                        fragmentLine2 = FragmentSelectLine.newInstance(posit + 1, "showRouteStops");
                        fragmentLine2.setHasOptionsMenu(true);
                    }
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragmentLine2)
                            .addToBackStack(String.valueOf(position))
                            .commit();
                } else {
                    if (fragmentSelectMasterLine2 == null) {
                        fragmentSelectMasterLine2 = FragmentSelectMasterLine.newInstance(posit + 1, "showRouteStops");
                        fragmentSelectMasterLine2.setHasOptionsMenu(true);
                    }
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragmentSelectMasterLine2)
                            .addToBackStack(String.valueOf(position))
                            .commit();
                }
            } else if (posit == 5) {
                // If a search result is waiting, position 5 opens route information for it
                // directly. Otherwise it shows the timetable line list.
                if (searchResult != null) {
                    fragment_routeinfo = FragmentRoute.newInstance(posit + 1, searchResult, true);
                    fragment_routeinfo.setHasOptionsMenu(true);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment_routeinfo)
                            .addToBackStack(String.valueOf(position))
                            .commit();
                } else if (ApplicationController.MasterLinesNotUsedForUI) {
                    if (fragmentLine3 == null) {
                        fragmentLine3 = FragmentSelectLine.newInstance(posit + 1, "showTimetables");
                        fragmentLine3.setHasOptionsMenu(true);
                    }
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragmentLine3)
                            .addToBackStack(String.valueOf(position))
                            .commit();
                } else {
                    if (fragmentSelectMasterLine3 == null) {
                        fragmentSelectMasterLine3 = FragmentSelectMasterLine.newInstance(posit + 1, "showTimetables");
                        fragmentSelectMasterLine3.setHasOptionsMenu(true);
                    }
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragmentSelectMasterLine3)
                            .addToBackStack(String.valueOf(position))
                            .commit();
                }
            } else if (posit == 25) {
                // Receives searchResult, which is null when the user opened this position from the
                // drawer rather than from a search.
                fragment_search_stops = FragmentSearchStops.newInstance(posit + 1, searchResult);
                fragment_search_stops.setHasOptionsMenu(true);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment_search_stops)
                        .addToBackStack(String.valueOf(position))
                        .commit();
            } else if (posit == 6) {
                fragment_favorites = FragmentFavorites.newInstance(posit + 1);
                fragment_favorites.setHasOptionsMenu(true);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment_favorites)
                        .addToBackStack(String.valueOf(position))
                        .commit();
            }
            else if (posit == 7) {

                // Reminders need a connection. Without one, a swipe-dismissable card toast appears
                // and home is selected instead, and the return skips the title and state updates
                // below.
                if (!MyUtils.getInstance(this).isNetworkAvailable(this)) {
                    SuperCardToast superCardToast = new SuperCardToast(this, SuperToast.Type.BUTTON);
                    // 600000 ms keeps the card up for ten minutes unless the user swipes it away.
                    superCardToast.setDuration(600000);
                    superCardToast.setSwipeToDismiss(true);
                    superCardToast.setText(getResources().getString(R.string.no_internet));
                    superCardToast.setButtonIcon(SuperToast.Icon.Dark.EXIT, "");
                    superCardToast.show();
                    changeFragment(FRAGMENT_HONE);
                    return;
                }

                // Positions 7, 8 and 9 start separate activities, but selectedFragment and the
                // title below still change to the tapped position.
                Intent myIntent = new Intent(this, ActivityReminders.class);
                startActivity(myIntent);
            } else if (posit == 8) {
                Intent myIntent = new Intent(this, SettingsActivity.class);
                startActivity(myIntent);
            } else if (posit == 9) {
                Intent myIntent = new Intent(this, GeneralActivity.class);
                startActivity(myIntent);
            } else if (posit == 26) {
                fragment_newslist = FragmentNewsList.newInstance(position + 1);
                fragment_newslist.setHasOptionsMenu(true);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment_newslist)
                        .addToBackStack(String.valueOf(position))
                        .commit();
            } else if (posit == 4) {
                fragment_routing_input = FragmentRoutingInput.newInstance(position + 1);
                fragment_routing_input.setHasOptionsMenu(true);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment_routing_input)
                        .addToBackStack(String.valueOf(position))
                        .commit();
            } else {
                // Any posit with no branch only shows a short not-implemented toast.
                Toast.makeText(this, R.string.not_implemented_yet, Toast.LENGTH_SHORT).show();
            }
        }
        // Titles for positions below 20 come from the drawer array. Higher positions use a string
        // resource named "left_menu" plus the position, so position 26 reads left_menu26.
        if (left_menu != null) {
            if (position < 20) {
                mTitle = left_menu[position];
            } else {
                mTitle = getResources().getString(getResources().getIdentifier("left_menu" + String.valueOf(position), "string", getPackageName()));
            }
        }
        // The pending search result is consumed here whatever branch ran, so a later plain drawer
        // tap does not reuse it.
        searchResult = null;
        selectedFragment = position;
        restoreActionBar();
    }

    /**
     * Takes a 0-based drawer position. It asks the drawer fragment to select that item, then sets
     * mTitle through onSectionAttached with the 1-based number.
     */
    public void changeFragment(int number) {
        getmNavigationDrawerFragment().selectItem(number);
        onSectionAttached(number + 1);
    }

    /**
     * Takes a 1-based number. Below 20 it reads left_menu[number - 1], fetching the drawer
     * fragment and its menu array first if they are not yet held. At 20 or more it reads the
     * resource "left_menu" + (number - 1); changeFragment(25) passes 26 and reads left_menu25. Any
     * failure, such as an index of -1 for number 0, is logged to Crashlytics and leaves mTitle
     * unchanged.
     */
    public void onSectionAttached(int number) {

        try {
            if (mNavigationDrawerFragment == null) {
                mNavigationDrawerFragment = (NavigationDrawerFragment)
                        getFragmentManager().findFragmentById(R.id.navigation_drawer);
            }
            if (number < 20) {
                if (left_menu == null) {
                    left_menu = mNavigationDrawerFragment.left_menu;
                    if(left_menu == null){
                        mNavigationDrawerFragment.assignLeftMenu();
                        left_menu = mNavigationDrawerFragment.left_menu;
                    }
                }
                mTitle = left_menu[number - 1];
            } else {
                mTitle = getResources().getString(getResources().getIdentifier("left_menu" + String.valueOf(number - 1), "string", getPackageName()));
            }
        }catch (Exception e){
            Crashlytics.logException(e);
        }
    }

    /**
     * Shows mTitle and clears the subtitle. A start immediately followed by a progressive stop
     * lets the progress bar play out and wind down. On home, the title and subtitle are overridden
     * with the app name and the home label.
     */
    public void restoreActionBar() {
        if (actionBarTitle != null) {
            actionBarTitle.setText(mTitle);
        }

        if (actionBarSubTitle != null) {
            actionBarSubTitle.setText(null);
        }

        if (progressBar != null) {
            progressBar.progressiveStart();
            progressBar.progressiveStop();
        }
        if (selectedFragment == FRAGMENT_HONE) {
            if (actionBarTitle != null) {
                actionBarTitle.setText(R.string.app_name);
            }
            if (actionBarSubTitle != null) {
                actionBarSubTitle.setText(R.string.home);
            }
            if (progressBar != null) {
            }

        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Burger/arrow icon in the project colour, later driven by the drawer listener.
        materialMenu = new MaterialMenuIcon(this, getResources().getColor(R.color.project_color), MaterialMenuDrawable.Stroke.THIN);

        // Integer division truncates toward zero, so every moment of one UTC day gives the same
        // number.
        currentDayAsLong = (System.currentTimeMillis() / (1000 * 60 * 60 * 24));
        myApp = ApplicationController.getInstance(getApplicationContext());


        // Each dimension is resolved into the shared outValue and read as a float before the next
        // call overwrites it.
        getResources().getValue(R.dimen.boundLeftDownLng, outValue, true);
        boundLeftDownLng = outValue.getFloat();
        getResources().getValue(R.dimen.boundLeftDownLat, outValue, true);
        boundLeftDownLat = outValue.getFloat();
        getResources().getValue(R.dimen.boundRightUpLat, outValue, true);
        boundRightUpLat = outValue.getFloat();
        getResources().getValue(R.dimen.boundRightUpLng, outValue, true);
        boundRightUpLng = outValue.getFloat();

        mUserLearnedDrawer = getPreferences(MODE_PRIVATE).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // The drawer fragment is declared in the layout, so it can be found right after
        // setContentView. Its left_menu array is copied for titles.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();
        left_menu = mNavigationDrawerFragment.left_menu;
        myUtils = new MyUtils();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Starts with the drawer closed, so isDrawerOpened's initial false matches the view.
        drawerLayout.closeDrawers();
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Maps the slide fraction onto the icon animation. While opening, the offset runs
                // 0 to 1 (burger to arrow). While closing from open, 2 - slideOffset runs 1 to 2;
                // for example, slideOffset 0.25 gives 1.75.
                materialMenu.setTransformationOffset(
                        MaterialMenuDrawable.AnimationState.BURGER_ARROW,
                        isDrawerOpened ? 2 - slideOffset : slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                isDrawerOpened = true;
                super.onDrawerOpened(drawerView);

                // Mark that the user has learned how to use the drawer navigation.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = getPreferences(MODE_PRIVATE);
                    Log.d("learned", "learned");
                    // Saved asynchronously; mUserLearnedDrawer is already true, so this block runs
                    // once per install.
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
                // Rebuilds the options menu so onCreateOptionsMenu can see the drawer is now open
                // and defer to the superclass.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                isDrawerOpened = false;
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // When the drawer settles, the icon snaps to the final burger or arrow state, so a
                // partial offset from an interrupted slide does not remain.
                if (newState == DrawerLayout.STATE_IDLE) {
                    if (isDrawerOpened) {
                        materialMenu.setState(MaterialMenuDrawable.IconState.ARROW);
                    } else {
                        materialMenu.setState(MaterialMenuDrawable.IconState.BURGER);
                    }
                }
            }
        });

        progressBar = (SmoothProgressBar) findViewById(R.id.progress_bar);
        progressBar.setProgressiveStartActivated(false);


        Integer numberOfTimesMessageShown = getPreferences(MODE_PRIVATE).getInt("numberOfTimesMessageShown", 0);
        if (numberOfTimesMessageShown < 2) {
        }


        // On the first launch of a new app version, the stored update-check value is reset through
        // LocalPrefs and the version is marked as opened, so this runs once per version.
        if (!LocalPrefs.isFirstOpenAtCurrentVersion(this)) {
            LocalPrefs.setLongCheckForUpdateNUll(getApplicationContext());
            LocalPrefs.setFirstOpenAtCurrentVersion(true, this);
        }

        // The search-load task started here sets the search adapter in onPostExecute. That runs on
        // the main thread after onCreate returns, so setupActionSearch on the next line has
        // already assigned searchBox by then.
        startCheckForUpdate();
        setupActionSearch();

        showChangeLogDialog();

        // Open the fragment passed in the extras
        Bundle b = getIntent().getExtras();
        // getInt returns 0 when the key is absent, so 0 means "no request". Home, which is
        // position 0, therefore cannot be requested this way.
        if (b != null && b.getInt("startAtFragment") != 0) {
            changeFragment(b.getInt("startAtFragment"));
        }

        // A link whose first path segment is "bestroute" opens position 4, the routing-input
        // fragment.
        Uri data = getIntent().getData();

        if (data != null && !data.getPathSegments().isEmpty()) {
            if (data.getPathSegments().get(0).compareTo("bestroute") == 0) {
                changeFragment(4);
            }
        }

        // Push registration runs only when ApplicationController.GCMENabled is set; the current
        // notification preference is logged either way.
        if (ApplicationController.GCMENabled)
            registerGCM();
        Log.d(TAG, "enabled notifications: " + LocalPrefs.getGCMEnabled(this));

    }



    //For GCM
    private void registerGCM() {


        // Check device for Play Services APK.
        if (GooglePlayUtils.checkPlayServices(this)) {
            // Start IntentService to register this application with GCM

            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);

        }
    }


    /**
     * Always reloads the search keywords first. With a connection it then starts the version
     * check: on Wi-Fi it passes updateNow = true, so changed tables download directly; on mobile
     * data it passes false, so the user is asked first through UpdateDialogFragment. Without a
     * connection, nothing further happens.
     */
    public void startCheckForUpdate() {
        AsyncDbSearchResults asyncTask = new AsyncDbSearchResults(ActivityHome.this);
        asyncDbSearchResults = new WeakReference<>(asyncTask);
        asyncTask.execute();

        if (!needToCheckforUpdate()) {

        }

        if (MyUtils.getInstance(this).isNetworkAvailable(this)) {
            // if connection is wifi
            if (!MyUtils.getInstance(this).isMobileInternet(this)) {
                //update Now
                startUpdateProc(true);
            }
            // if connection is cellular
            else {
                startUpdateProc(false);
            }
        }
    }

    /**
     * Returns true when the stored "LUTime" day differs from today. A missing key reads -1, which
     * never matches. For example, stored 19000 with today 19001 gives true.
     */
    private boolean needToCheckforUpdate() {
        boolean result = false;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        long LUTime = prefs.getLong("LUTime", -1);
        if (LUTime != currentDayAsLong) result = true;
        return result;
    }

    /**
     * Stores currentDayAsLong as "LUTime" in the default preferences. ckeckUpdateProcess calls it
     * when all downloads finish, and CancelUpdatingProcess calls it with -1.
     */
    private void setLongCheckForUpdate() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LUTime", currentDayAsLong);
        editor.apply();
    }

    /**
     * The wait dialog appears only in the second pass with updateNow. The silent first pass, and a
     * mobile-data pass, show nothing. AsyncWebUpdateData then reads the local versions and hands
     * them to updateData.
     */
    public void startUpdateProc(boolean updateNow) {

        if (!checkIfNeedToFetchUpdateInitial) {
            if (updateNow) {
                showPleaseWaitDialog();
            }
        }

        AsyncWebUpdateData asyncTask = new AsyncWebUpdateData(ActivityHome.this, updateNow);
        asyncWebUpdateData = new WeakReference<>(asyncTask);
        asyncTask.execute();
    }

    private void showPleaseWaitDialog() {
        // Handles the confirmation that appears when the wait dialog is cancelled. The positive
        // button reopens the wait dialog if downloads remain outstanding. The negative button
        // cancels every request and write through CancelUpdatingProcess.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (numberOfItemsToUpdate != 0
                                ) {
                            showPleaseWaitDialog();
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        CancelUpdatingProcess();
                        break;
                }
            }
        };
        // Kept in a field so ckeckUpdateProcess can dismiss it. Reopening replaces the field with
        // the new dialog.
        dialog = new MaterialDialog.Builder(this)
                .title(R.string.updatingdata)
                .content(R.string.itmaketakelong)
                .progress(true, 0)
                .show();
        // Cancelling, for example with back, does not stop the update by itself; it only brings up
        // the confirmation above.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogCanceled) {
                new AlertDialog.Builder(ActivityHome.this)
                        .setMessage(R.string.cancel_update)
                        .setPositiveButton(android.R.string.yes, dialogClickListener)
                        .setNegativeButton(android.R.string.no, dialogClickListener).show();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Restores the burger/arrow state after the drawer and saved state are in place.
        materialMenu.syncState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the icon state so onPostCreate can restore it after recreation.
        materialMenu.onSaveInstanceState(outState);
    }


    /**
     * Shows a change-log dialog once per app version. It looks up a string resource named "cl_"
     * plus versionName. If there is none (id 0), nothing appears and no flag is stored, so the
     * lookup repeats on every launch. The "changeLog" + version flag is set only when the user
     * taps "got it" in MyAlertDialogFragment; cancelling shows it again next launch.
     */
    void showChangeLogDialog() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        version = info.versionName;
        if (!prefs.getBoolean("changeLog" + version, false)) {
            int resId = getResources().getIdentifier("cl_" + version, "string", getPackageName());
            // Stops any running progress animation before the dialog may appear.
            progressBar.progressiveStop();
            DialogFragment newFragment;
            if (resId != 0) {
                newFragment = MyAlertDialogFragment.newInstance(R.string.changelog, resId);
                newFragment.show(getFragmentManager(), "dialog");
            }


        }


    }


    //*************************ACTION BAR************************


    private void setupActionSearch() {
        // Replaces the action-bar content with a custom view holding the title, subtitle, search
        // icon and search box, and assigns those fields here. The icon opens the search, the clear
        // button closes it, and picking a suggestion records it through
        // AsyncDbInsertSearchResults.
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_USE_LOGO |
                        ActionBar.DISPLAY_SHOW_HOME |
                        ActionBar.DISPLAY_HOME_AS_UP |
                        ActionBar.DISPLAY_SHOW_CUSTOM
        );
        View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar_search, null);
        ImageView searchIcon = (ImageView) v.findViewById(R.id.search_icon);
        actionBarTitle = (TextView) v.findViewById(R.id.title);
        actionBarSubTitle = (TextView) v.findViewById(R.id.subTitle);
        searchBox = (ClearableAutoCompleteTextView) v.findViewById(R.id.search_box);
        AutofitHelper.create(searchBox);
        // Hidden until the search icon is tapped; toggleSearch later switches it between VISIBLE
        // and GONE.
        searchBox.setVisibility(View.INVISIBLE);


        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSearch(false);
            }
        });
        searchBox.setOnClearListener(new ClearableAutoCompleteTextView.OnClearListener() {
            @Override
            public void onClear() {
                toggleSearch(true);
            }
        });
        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Dismisses any card toasts, such as the no-connection notice, before handling the
                // choice.
                SuperCardToast.cancelAllSuperCardToasts();
                final SearchResults item = (SearchResults) searchBox.getAdapter().getItem(position);

                // Reports the chosen keyword together with the text the user had typed.
                GoogleAnalyticsHelper.trackEvent(((ApplicationController) getApplication()).getAppTracker(), "Search"
                        , "item", "itemSelected:" + item.getKeyword() + "-stringTyped:" + searchBox.getEditableText().toString());


                // Puts the full keyword into the box. That text is passed to the task, where a
                // non-empty value makes it look the item up again in searchResults.
                searchBox.setText(item.getKeyword());
                AsyncDbInsertSearchResults asyncTask = new AsyncDbInsertSearchResults(ActivityHome.this, item, searchBox.getText().toString());
                asyncTask.execute();
            }
        });
// Set the layout for this ActionBar
        actionBar.setCustomView(v);


    }


    /**
     * Suggestion adapter that keeps its rows in mData instead of ArrayAdapter's own store, so
     * getCount, getItem and getView all read mData. The filter replaces mData on every publish.
     * Filtering reads the activity's searchResults and recentSearchResults.
     */
    public class AutoCompleteAdapter extends ArrayAdapter<SearchResults> implements Filterable {

        private LayoutInflater mInflater = null;
        private String searchString;
        Geocoder mGeocoder;
        List<Address> addressList;
        /**
         * Last non-null text the filter ran on.
         */
        private String prevSearchString = "";
        Context context;
        private List<SearchResults> mData = new ArrayList<>();


        public AutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mGeocoder = new Geocoder(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Guards against null because publishResults assigns results.values directly.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public SearchResults getItem(int index) {
            return mData.get(index);
        }

        @Override
        public Filter getFilter() {
            Filter myFilter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();

                    // filter the search results with the typed text; empty text shows the recent searches
                    if (constraint != null && constraint.toString().compareTo("") != 0) {
                        ArrayList<SearchResults> filteredList = new ArrayList<>();


                        // The trimmed text is kept in a field because getView uses it to highlight
                        // the match.
                        searchString = constraint.toString().trim();
                        try {
                            if (constraint.length() > 2) {
                                for (SearchResults sr : searchResults) {
                                    if (sr.getKeyword() != null && myUtils.contains(sr.getKeyword(), searchString))
                                        filteredList.add(sr);
                                }
                                if (MyUtils.getInstance(context).isNetworkAvailable(context)) {
                                    // Asks for at most 5 addresses bounded by the lower-left and
                                    // upper-right corners. It is a blocking lookup and runs on the
                                    // filter's worker thread.
                                    addressList = mGeocoder.getFromLocationName(searchString,
                                            5,
                                            boundLeftDownLat,
                                            boundLeftDownLng,
                                            boundRightUpLat,
                                            boundRightUpLng);
                                    for (Address ad : addressList) {

                                        // Keeps only addresses inside the box on both axes, edges
                                        // included; a latitude above boundRightUpLat or a
                                        // longitude below boundLeftDownLng drops the address.
                                        if (!(ad.getLatitude() < boundLeftDownLat || ad.getLatitude() > boundRightUpLat)) {
                                            if (!(ad.getLongitude() < boundLeftDownLng || ad.getLongitude() > boundRightUpLng)) {
                                                SearchResults sr = new SearchResults();
                                                sr.setKeyword(myUtils.createFormattedAddressFromAddress(ad));
                                                // Geocoded rows get type 3, item id -100 and an
                                                // empty subtitle. Type 3 shows the offline icon in
                                                // getView, skips the keyword lookup in
                                                // AsyncDbInsertSearchResults and opens position 25.
                                                sr.setType(3);
                                                sr.setObj(ad);
                                                sr.setLng(ad.getLongitude());
                                                sr.setLat(ad.getLatitude());
                                                sr.setItemId(-100);
                                                sr.setKeywordSubTitle("");


                                                filteredList.add(sr);

                                            }
                                        }
                                    }
                                }
                            } else {
                                if (myUtils.isNumeric(constraint.toString())) {
                                    for (SearchResults sr : searchResults) {
                                        if (sr.getType() == 2 && sr.getKeyword() != null && myUtils.contains(sr.getKeyword(), searchString))
                                            filteredList.add(sr);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any exception, such as a failed geocoder lookup, ends the scan;
                            // entries gathered before it are still returned.
                            Log.d("myException", e.getMessage());

                        }


                        // Assign the data to the FilterResults
                        filterResults.values = filteredList;
                        filterResults.count = filteredList.size();
                    } else {
                        ArrayList<SearchResults> filteredList = new ArrayList<>();
                        // Copies the recent list so mData never becomes the same list object that
                        // the background tasks reassign.
                        for (SearchResults rece : recentSearchResults) {
                            filteredList.add(rece);
                        }


                        // Assign the data to the FilterResults
                        filterResults.values = filteredList;
                        filterResults.count = filteredList.size();
                    }
                    if (constraint != null)
                        prevSearchString = constraint.toString();

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {


                    mData = (List<SearchResults>) results.values;

                    if (results.count > 0) {

                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();

                    }

                }
            };

            return myFilter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.search_item, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.img = (ImageView) convertView.findViewById(R.id.img);
                AutofitHelper.create(holder.title);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SearchResults item = mData.get(position);
            final String text = item.getKeyword();
            holder.title.setText(text);


            try {
                if (searchBox != null && searchBox.getText().toString().compareTo("") != 0) {
                    int startIndex = myUtils.containsIndex(text, searchString);
                    if (startIndex != -1) {
                        holder.spanText = Spannable.Factory.getInstance().newSpannable(text);
                        holder.spanText.setSpan(
                                new BackgroundColorSpan(getResources().getColor(R.color.yellow_light)),
                                startIndex,
                                startIndex + searchString.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(holder.spanText);
                    }
                }
            } catch (Exception e) {
            }

            // Icon by result type: 0 and 4 get the bus icon, 1 and 3 the offline icon, 2 the
            // route-path icon, and anything else a transparent image. All are tinted with the
            // project colour below.
            if (item.getType() == 0 || item.getType() == 4) {
                holder.img.setImageDrawable(getResources().getDrawable(R.drawable.ic__bus_icon04));
            } else if (item.getType() == 1 || item.getType() == 3) {
                holder.img.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_make_available_offline));
            } else if (item.getType() == 2) {
                holder.img.setImageDrawable(getResources().getDrawable(R.drawable.ic_route_path_bus13));
            } else {
                holder.img.setImageDrawable(getResources().getDrawable(R.drawable.transparent));
            }


            holder.img.setColorFilter(getResources().getColor(R.color.project_color));
            return convertView;
        }

        /**
         * Views cached on each row through setTag. spanText holds the last highlighted text.
         */
        public class ViewHolder {
            public Spannable spanText;
            public TextView title;
            public ImageView img;
        }
    }


// ********************************UPDATE DATA******************************

    @Override
    protected void onResume() {
        // Stops the progress-bar animation. If the user is returning from Wi-Fi settings opened by
        // the update prompt, it reruns the whole check once and clears the flag.
        super.onResume();
        progressBar.progressiveStop();
        if (needTocheckForUpdate) {
            startCheckForUpdate();
            needTocheckForUpdate = false;
            Log.d(TAG, "needTocheckForUpdate");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Keeps the menu reference. While the drawer is closed it returns true so the menu shows,
        // refreshing the home action bar on home. While the drawer is open it defers to the
        // superclass.
        this.menu = menu;
        if (!mNavigationDrawerFragment.isDrawerOpen()) {


            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.

            if (selectedFragment == FRAGMENT_HONE) {
                restoreActionBar();
            }
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Back is handled in this order: close an open drawer, then close an active search. Away from
     * home, it first gives the news list its own back hook and then returns to home. On home, it
     * hands back to the home fragment. Any exception is swallowed, so a failing step leaves the
     * screen as it was.
     */
    @Override
    public void onBackPressed() {

        try {
            SuperCardToast.cancelAllSuperCardToasts();
            // Resets the title, subtitle and progress bar before any branch runs.
            restoreActionBar();
            if (isDrawerOpened) {
                drawerLayout.closeDrawers();
            } else if (isSearching) {
                toggleSearch(true);
            } else if (selectedFragment != FRAGMENT_HONE) {
                if (selectedFragment == 26) {
                    if (fragment_newslist != null) {
                        fragment_newslist.onMyBackPressed();
                    }
                }
                changeFragment(FRAGMENT_HONE);
            } else if (selectedFragment == FRAGMENT_HONE) {
                if (fragment_home != null) {
                    fragment_home.onMyBackPressed();
                }
            } else
                finish();
        } catch (Exception e) {
        }
    }


    /**
     * With reset, closes the search: clears the text, hides the box and keyboard, shows the title
     * and icon, and closes the drawer. Without reset, opens it: hides the title and icon, shows
     * and focuses the box, and asks for the keyboard. The fragment's menu items are hidden while
     * searching. It does nothing before setupActionSearch has created searchBox.
     */
    public void toggleSearch(boolean reset) {
        if (searchBox != null) {
            toggleMenu(reset);


            ImageView searchIcon = (ImageView) findViewById(R.id.search_icon);

            // isSearching is the opposite of reset, so onBackPressed closes an open search first.
            isSearching = !reset;
            if (reset) {
                searchBox.setText("");
                searchBox.setVisibility(View.GONE);
                searchIcon.setVisibility(View.VISIBLE);
                actionBarTitle.setVisibility(View.VISIBLE);
                actionBarSubTitle.setVisibility(View.VISIBLE);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers();

                }
            } else {
                searchIcon.setVisibility(View.GONE);
                actionBarTitle.setVisibility(View.GONE);
                actionBarSubTitle.setVisibility(View.GONE);
                searchBox.setVisibility(View.VISIBLE);
                searchBox.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
                Handler handler = new Handler();
                // After 300 ms, opens the dropdown; with threshold 0 from AsyncDbSearchResults, an
                // empty box lists the recent searches. It also pulses the progress bar.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        searchBox.showDropDown();
                        progressBar.progressiveStart();
                        progressBar.progressiveStop();

                    }
                }, 300);


            }

        }
    }


    /**
     * Finds the menu of the fragment matching selectedFragment and sets every item's visibility to
     * reset, so items hide while searching and reappear when the search closes. Position 7 and
     * unmatched positions change nothing. Any failure, such as a fragment never created, is logged
     * to Crashlytics.
     */
    private void toggleMenu(boolean reset) {
        try {
            android.view.Menu fragment_menu = null;
            if (selectedFragment == FRAGMENT_HONE) {
                fragment_menu = fragment_home.menu;
            } else if (selectedFragment == FRAGMENT_NEARBY) {
                fragment_menu = fragment_nearby.menu;
            } else if (selectedFragment == FRAGMENT_SELECTMASTERLINE_BUS_LOCATION) {
                // Chooses the cached fragment of the same kind that onNavigationDrawerItemSelected
                // showed for this position.
                fragment_menu = (ApplicationController.MasterLinesNotUsedForUI ? fragmentLine1 : fragmentSelectMasterLine1).menu;
            } else if (selectedFragment == FRAGMENT_SELECTMASTERLINE_BUS_ROUTE_STOPS) {
                fragment_menu = (ApplicationController.MasterLinesNotUsedForUI ? fragmentLine2 : fragmentSelectMasterLine2).menu;
            } else if (selectedFragment == 5) {
                // the line list's menu; none while a search result waits to be shown
                FragmentSelectList lines = ApplicationController.MasterLinesNotUsedForUI ? fragmentLine3 : fragmentSelectMasterLine3;
                if (searchResult == null && lines != null) {
                    fragment_menu = lines.menu;
                }

            } else if (selectedFragment == 6) {
                fragment_menu = fragment_favorites.menu;
            } else if (selectedFragment == 7) {
            } else if (selectedFragment == 4) {
                fragment_menu = fragment_routing_input.menu;

            } else if (selectedFragment == 25) {
                fragment_menu = fragment_search_stops.menu;

            }  else if (selectedFragment == 26) {
                fragment_menu = fragment_newslist.menu;
            }
            if (fragment_menu != null) {
                for (int i = 0; i < fragment_menu.size(); i++) {
                    android.view.MenuItem item = fragment_menu.getItem(i);
                    item.setVisible(reset);
                }
            }
        }catch (Exception e){
         Crashlytics.logException(e);
        }
    }


    /**
     * Requests the server's version list. Each JSON object supplies UV_LASTUPDATELONG and
     * UV_DESCR, and the list goes to compareLocalVersionsWithWeb. A network error or an unparsable
     * response ends the first pass and calls ckeckUpdateProcess. With nothing outstanding, that
     * still stores today's stamp and reloads the search keywords.
     */
    private void updateData(boolean updateNow, final List<UVersions> localVersions) {

        String url = "http://city-transit.example" + "/el/api/getUVersions/?a=1";


        StringRequest req = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        try {

                            //Start JSON parsing

                            JSONArray array = new JSONArray(res);
                            List<UVersions> dataVersions = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {

                                JSONObject obj = array.getJSONObject(i);
                                UVersions temp = new UVersions();
                                temp.setLASTUPDATE(obj.getLong("UV_LASTUPDATELONG"));
                                temp.setDescr(obj.getString("UV_DESCR"));

                                dataVersions.add(temp);
                            }

                            Log.d(TAG, "got UVersions");

                            // Volley delivers this listener on the main thread, so the comparison
                            // and every counter change it makes happen there.
                            compareLocalVersionsWithWeb(dataVersions, updateNow, localVersions);

                        } catch (Throwable t) {
                            checkIfNeedToFetchUpdateInitial = false;
                            ckeckUpdateProcess();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        checkIfNeedToFetchUpdateInitial = false;
                        ckeckUpdateProcess();
                    }
                });
        // The tag lets CancelUpdatingProcess remove this request from the queue.
        req.setTag("updateData");
        volleyRequestSingletton.getInstance(getApplicationContext()).addToRequestQueue(req);
    }


    /**
     * Pairs local and server rows by description and acts on the first pair whose timestamps
     * differ. In the first pass it clears the flag, restarts the whole check and returns. With
     * updateNow it queues a download for every changed table, counting each. Otherwise it shows
     * the download prompt once and stops at the first change. If nothing differs, it returns
     * without touching the count, dialog or stored day.
     */
    private void compareLocalVersionsWithWeb(List<UVersions> webVersions, boolean updateNow, List<UVersions> localVersions) {
        for (UVersions localVersion : localVersions) {
            for (UVersions webVersion : webVersions) {
                if (localVersion.getDescr().compareTo(webVersion.getDescr()) == 0) {
                    if (localVersion.getLASTUPDATE() != webVersion.getLASTUPDATE()) {
                        if (checkIfNeedToFetchUpdateInitial) {
                            checkIfNeedToFetchUpdateInitial = false;
                            startCheckForUpdate();
                            return;
                        }
                        if (updateNow) {

                            String tableName = localVersion.getDescr();
                            if (tableName.compareTo("LINES") == 0) {
                                    Log.d(TAG, "need to update Lines");
                                    updateLines(webVersion);
                                    // Incrementing after queuing is fine because the request's
                                    // callbacks run later on this same main thread.
                                    numberOfItemsToUpdate++;
                            } else if (tableName.compareTo("STOPS") == 0) {
                                    Log.d(TAG, "need to update Stops");
                                    updateStops(webVersion);
                                    numberOfItemsToUpdate++;
                            } else if (tableName.compareTo("ROUTES") == 0) {
                                    Log.d(TAG, "need to update Routes");
                                    updateRoutes(webVersion);
                                    numberOfItemsToUpdate++;
                            } else if (tableName.compareTo("ROUTE STOPS") == 0) {
                                    Log.d(TAG, "need to update ROUTE STOPS");
                                    updateRouteStops(webVersion);
                                    numberOfItemsToUpdate++;
                            } else if (tableName.compareTo("ROUTE DETAIL") == 0) {
                                    Log.d(TAG, "need to update ROUTE DETAIL");
                                    updateRouteDetails(webVersion);
                                    numberOfItemsToUpdate++;
                            } else if (tableName.compareTo("MASTERLINES") == 0) {
                                    Log.d(TAG, "need to update " + tableName);
                                    updateMasterlines(webVersion);
                                    numberOfItemsToUpdate++;
                            } else if (tableName.compareTo("MASTERLINES_DETAIL") == 0) {
                                    Log.d(TAG, "need to update " + tableName);
                                    updateMasterlinesDetails(webVersion);
                                    numberOfItemsToUpdate++;
                            } else if (tableName.compareTo("SCHED_CATS") == 0) {
                                    Log.d(TAG, "need to update " + tableName);
                                    updateSchedCats(webVersion);
                                    numberOfItemsToUpdate++;
                            } else if (tableName.compareTo("SCHED_SERIES") == 0) {
                                    Log.d(TAG, "need to update " + tableName);
                                    updateSchedSeries(webVersion);
                                    numberOfItemsToUpdate++;

                                // the line categories are always refreshed together with the series
                                UVersions schedLineCats = new UVersions();
                                // This entry has no server counterpart. Its description routes the
                                // write task to the line-category table, and on success this fixed
                                // stamp is what updateUVersions receives.
                                schedLineCats.setDescr("SCHED_LINE_CATS");
                                schedLineCats.setLASTUPDATE(1111111111);
                                Log.d(TAG, "need to update SchedLineCats ");
                                updateSchedLineCats(schedLineCats);
                                numberOfItemsToUpdate++;
                            } else if (tableName.compareTo("SCHED_ENTRIES") == 0) {
                                    Log.d(TAG, "need to update " + tableName);
                                    updateSchedEntries(webVersion);
                                    numberOfItemsToUpdate++;
                            }

                            // Returns early while other downloads are outstanding. It reaches zero
                            // here only when the matched description is none of those listed, so
                            // nothing was queued.
                            ckeckUpdateProcess();
                        } else {

                            if (checkIfNeedToFetchUpdateInitial) {
                                checkIfNeedToFetchUpdateInitial = false;
                                startCheckForUpdate();
                                return;
                            }
                            // Both branches return, so at most one prompt appears and the rest of
                            // the tables are not examined.
                            if (!updateDialogFragmentOpened) {
                                updateDialogFragmentOpened = true;
                                DialogFragment newFragment = UpdateDialogFragment.newInstance(R.string.updatedata, R.string.chargecost, ActivityHome.this);
                                newFragment.show(getFragmentManager(), "dialog");
                                return;
                            }
                            return;
                        }


                    }


                }
            }
        }
    }


    /**
     * Downloads the route-detail table and hands the body to a write task, which decrements the
     * count when it ends. A request error decrements the count here instead. Either way,
     * ckeckUpdateProcess sees every queued table finish exactly once.
     */
    private void updateRouteDetails(final UVersions webVersion) {


        String url = "http://city-transit.example" + "/el/api/"
                + "getRoute_DetailD" + "/?a=1";
        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String res) {

                        routeDetailsAsyncDB = new AsyncDBUpdateData(ActivityHome.this, webVersion, res);
                        routeDetailsAsyncDB.execute();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        numberOfItemsToUpdate--;
                        ckeckUpdateProcess();
                    }
                });
        req.setTag("updateRouteDetails");
        Log.d(TAG, "RouteDetail request data");
        // Volley's policy waits 30000 ms, allows 1 retry, and grows the timeout by the multiplier,
        // so the retry waits 30000 + 30000 × 1.0 = 60000 ms before the error listener fires.
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));

        volleyRequestSingletton.getInstance(getApplicationContext()).addToRequestQueue(req);
    }


    /**
     * Downloads the routes table. The task is kept in routesAsyncDB and the request tagged
     * "updateRoutes", so CancelUpdatingProcess can stop either stage.
     */
    private void updateRoutes(final UVersions webVersion) {

        String url = "http://city-transit.example" + "/el/api/"
                + "getRoutesD" + "/?a=1";
        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String res) {
                        routesAsyncDB = new AsyncDBUpdateData(ActivityHome.this, webVersion, res);
                        routesAsyncDB.execute();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        numberOfItemsToUpdate--;
                        ckeckUpdateProcess();
                    }
                });
        req.setTag("updateRoutes");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        volleyRequestSingletton.getInstance(getApplicationContext()).addToRequestQueue(req);
    }


    /**
     * Downloads the route-stops table; it is counted and retried exactly like the other table
     * downloads.
     */
    private void updateRouteStops(final UVersions webVersion) {

        String url = "http://city-transit.example" + "/el/api/"
                + "getRouteStopsD" + "/?a=1";
        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String res) {

                        routeStopsAsyncDB = new AsyncDBUpdateData(ActivityHome.this, webVersion, res);
                        routeStopsAsyncDB.execute();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        numberOfItemsToUpdate--;
                        ckeckUpdateProcess();
                    }
                });
        req.setTag("updateRouteStops");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        volleyRequestSingletton.getInstance(getApplicationContext()).addToRequestQueue(req);
    }


    /**
     * Downloads the stops table. The write task reaches insertOrUpdateStops because the
     * description it carries is "STOPS".
     */
    private void updateStops(final UVersions webVersion) {

        String url = "http://city-transit.example" + "/el/api/"
                + "getStopsD" + "/?a=1";
        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String res) {

                        stopsAsyncDB = new AsyncDBUpdateData(ActivityHome.this, webVersion, res);
                        stopsAsyncDB.execute();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        numberOfItemsToUpdate--;
                        ckeckUpdateProcess();
                    }
                });
        req.setTag("updateStops");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        volleyRequestSingletton.getInstance(getApplicationContext()).addToRequestQueue(req);
    }

    /**
     * Downloads the lines table; the write task goes into linesAsyncDB for cancellation.
     */
    private void updateLines(final UVersions webVersion) {
        String url = "http://city-transit.example" + "/el/api/"
                + "getLinesD" + "/?a=1";

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String res) {

                        linesAsyncDB = new AsyncDBUpdateData(ActivityHome.this, webVersion, res);
                        linesAsyncDB.execute();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        numberOfItemsToUpdate--;
                        ckeckUpdateProcess();
                    }
                });
        req.setTag("updateLines");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        volleyRequestSingletton.getInstance(getApplicationContext()).addToRequestQueue(req);
    }


    /**
     * Downloads the schedule-series table. compareLocalVersionsWithWeb always queues the
     * line-category download alongside it.
     */
    private void updateSchedSeries(final UVersions webVersion) {
        String url = "http://city-transit.example" + "/el/api/"
                + "getSched_series" + "/?a=1";


        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String res) {

                        schedseriesAsyncDB = new AsyncDBUpdateData(ActivityHome.this, webVersion, res);
                        schedseriesAsyncDB.execute();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        numberOfItemsToUpdate--;
                        ckeckUpdateProcess();
                    }
                });
        req.setTag("updateSchedSeries");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        volleyRequestSingletton.getInstance(getApplicationContext()).addToRequestQueue(req);
    }


    /**
     * Downloads the schedule line categories. The UVersions passed in is the synthetic entry built
     * in compareLocalVersionsWithWeb, not a server row.
     */
    private void updateSchedLineCats(final UVersions webVersion) {
        String url = "http://city-transit.example" + "/el/api/"
                + "getSched_line_cats" + "/?a=1";

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String res) {

                        SchedLineCatsAsyncDB = new AsyncDBUpdateData(ActivityHome.this, webVersion, res);
                        SchedLineCatsAsyncDB.execute();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        numberOfItemsToUpdate--;
                        ckeckUpdateProcess();
                    }
                });
        req.setTag("updateSchedLineCats");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        volleyRequestSingletton.getInstance(getApplicationContext()).addToRequestQueue(req);
    }


    /**
     * Downloads the schedule entries; the request is tagged "updateSchedEntries" for cancellation.
     */
    private void updateSchedEntries(final UVersions webVersion) {
        String url = "http://city-transit.example" + "/el/api/"
                + "getSched_entries" + "/?a=1";


        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String res) {

                        SchedEntriesAsyncDB = new AsyncDBUpdateData(ActivityHome.this, webVersion, res);
                        SchedEntriesAsyncDB.execute();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        numberOfItemsToUpdate--;
                        ckeckUpdateProcess();
                    }
                });
        req.setTag("updateSchedEntries");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        volleyRequestSingletton.getInstance(getApplicationContext()).addToRequestQueue(req);
    }


    /**
     * Downloads the schedule categories; the write task goes into SchedCatsAsyncDB.
     */
    private void updateSchedCats(final UVersions webVersion) {
        String url = "http://city-transit.example" + "/el/api/"
                + "getSched_Cats" + "/?a=1";


        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String res) {

                        SchedCatsAsyncDB = new AsyncDBUpdateData(ActivityHome.this, webVersion, res);
                        SchedCatsAsyncDB.execute();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        numberOfItemsToUpdate--;
                        ckeckUpdateProcess();
                    }
                });
        req.setTag("updateSchedCats");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        volleyRequestSingletton.getInstance(getApplicationContext()).addToRequestQueue(req);
    }

    /**
     * Downloads the master-lines table; its write task is the one whose description is
     * "MASTERLINES".
     */
    private void updateMasterlines(final UVersions webVersion) {
        String url = "http://city-transit.example" + "/el/api/"
                + "getMasterlines" + "/?a=1";


        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String res) {

                        SchedMasterlinesAsyncDB = new AsyncDBUpdateData(ActivityHome.this, webVersion, res);
                        SchedMasterlinesAsyncDB.execute();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        numberOfItemsToUpdate--;
                        ckeckUpdateProcess();
                    }
                });
        req.setTag("updateMasterlines");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        volleyRequestSingletton.getInstance(getApplicationContext()).addToRequestQueue(req);
    }


    /**
     * Downloads the master-line details; it follows the same count and retry rules as every table
     * download.
     */
    private void updateMasterlinesDetails(final UVersions webVersion) {
        String url = "http://city-transit.example" + "/el/api/"
                + "getMasterlinesDetails" + "/?a=1";


        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String res) {

                        SchedMasterlinesDetailsAsyncDB = new AsyncDBUpdateData(ActivityHome.this, webVersion, res);
                        SchedMasterlinesDetailsAsyncDB.execute();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        numberOfItemsToUpdate--;
                        ckeckUpdateProcess();
                    }
                });
        req.setTag("updateMasterlinesDetails");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        volleyRequestSingletton.getInstance(getApplicationContext()).addToRequestQueue(req);
    }



    /**
     * Does nothing during the first pass. Once the count is zero, it stores today's day as the
     * last completed check, dismisses the wait dialog and reloads the search keywords, so
     * suggestions reflect the new tables.
     */
    private void ckeckUpdateProcess() {
        if (!checkIfNeedToFetchUpdateInitial) {

            if (numberOfItemsToUpdate == 0) {
                setLongCheckForUpdate();
                if(dialog != null) {
                    dialog.dismiss();
                }

                AsyncDbSearchResults asyncTask = new AsyncDbSearchResults(ActivityHome.this);
                asyncDbSearchResults = new WeakReference<>(asyncTask);
                asyncTask.execute();
            }
        }
    }

    /**
     * Removes every update request from the Volley queue by tag and interrupts every write task. A
     * write task whose cancel takes effect runs onCancelled, which decrements the count. A task
     * that has already finished is unaffected.
     */
    public void CancelUpdatingProcess() {


        volleyRequestSingletton.getInstance(getApplicationContext()).cancel("updateData");
        volleyRequestSingletton.getInstance(getApplicationContext()).cancel("updateLines");
        volleyRequestSingletton.getInstance(getApplicationContext()).cancel("updateStops");
        volleyRequestSingletton.getInstance(getApplicationContext()).cancel("updateRouteStops");
        volleyRequestSingletton.getInstance(getApplicationContext()).cancel("updateRoutes");
        volleyRequestSingletton.getInstance(getApplicationContext()).cancel("updateRouteDetails");
        volleyRequestSingletton.getInstance(getApplicationContext()).cancel("updateSchedSeries");
        volleyRequestSingletton.getInstance(getApplicationContext()).cancel("updateSchedLineCats");
        volleyRequestSingletton.getInstance(getApplicationContext()).cancel("updateSchedEntries");
        volleyRequestSingletton.getInstance(getApplicationContext()).cancel("updateSchedCats");
        volleyRequestSingletton.getInstance(getApplicationContext()).cancel("updateMasterlines");
        volleyRequestSingletton.getInstance(getApplicationContext()).cancel("updateMasterlinesDetails");


        if (linesAsyncDB != null)
            linesAsyncDB.cancel(true);
        if (routesAsyncDB != null)
            routesAsyncDB.cancel(true);
        if (stopsAsyncDB != null)
            stopsAsyncDB.cancel(true);
        if(routeStopsAsyncDB != null)
            routeStopsAsyncDB.cancel(true);
        if (routeDetailsAsyncDB != null)
            routeDetailsAsyncDB.cancel(true);
        if (SchedCatsAsyncDB != null)
            SchedCatsAsyncDB.cancel(true);
        if (SchedEntriesAsyncDB != null)
            SchedEntriesAsyncDB.cancel(true);
        if (SchedLineCatsAsyncDB != null)
            SchedLineCatsAsyncDB.cancel(true);
        if (SchedMasterlinesAsyncDB != null)
            SchedMasterlinesAsyncDB.cancel(true);
        if (SchedMasterlinesDetailsAsyncDB != null)
            SchedMasterlinesDetailsAsyncDB.cancel(true);
        if (schedseriesAsyncDB != null)
            schedseriesAsyncDB.cancel(true);

        Toast.makeText(ActivityHome.this, R.string.cancelled_update, Toast.LENGTH_SHORT).show();
        // Stores -1 as the last check day, so needToCheckforUpdate reports true afterwards.
        // currentDayAsLong stays -1 in this activity instance, so any later setLongCheckForUpdate
        // here also writes -1.
        currentDayAsLong = -1;
        setLongCheckForUpdate();

    }


    /**
     * An overload taking a String, distinct from Activity's own setTitle methods. It writes into
     * the custom action-bar title view, not the window title.
     */
    public void setTitle(String title) {

        if (actionBarTitle != null) {
            actionBarTitle.setText(title);
        }

    }

    /**
     * Writes into the custom subtitle view; the next restoreActionBar clears it again.
     */
    public void setSubTitle(String subTitle) {

        if (actionBarSubTitle != null) {
            actionBarSubTitle.setText(subTitle);
        }
    }

    /**
     * Change-log dialog whose title and message resource ids travel in the arguments bundle, so
     * the framework can recreate it from them. Only the "got it" button stores the "changeLog" +
     * version flag, using the static version set by showChangeLogDialog.
     */
    public static class MyAlertDialogFragment extends DialogFragment {

        public static MyAlertDialogFragment newInstance(int title, int message) {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putInt("message", message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");
            int message = getArguments().getInt("message");

            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.got_it,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
                                    editor.putBoolean("changeLog" + version, true);
                                    editor.apply();
                                }
                            }
                    )
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }
                    )

                    .create();
        }
    }


    /**
     * Mobile-data prompt. "Download now" calls startUpdateProc(true) on the activity; the
     * first-pass flag is already clear, so the wait dialog shows and tables download. "Enable
     * Wi-Fi" sets needTocheckForUpdate and opens the Wi-Fi settings, so onResume reruns the check.
     * Cancel does nothing.
     */
    public static class UpdateDialogFragment extends DialogFragment {
        /**
         * Set in newInstance and refreshed in onCreateDialog, so the button calls go to the
         * activity that currently hosts the dialog.
         */
        static ActivityHome act;

        public static UpdateDialogFragment newInstance(int title, int message, Activity activity) {
            UpdateDialogFragment frag = new UpdateDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putInt("message", message);
            frag.setArguments(args);
            act = (ActivityHome) activity;
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");
            int message = getArguments().getInt("message");
            // a dialog made again after a rotation works on the new activity
            act = (ActivityHome) getActivity();

            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.downloadnow,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    act.startUpdateProc(true);
                                }
                            }
                    )
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }
                    )
                    .setNeutralButton(R.string.enablewifi,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ActivityHome.needTocheckForUpdate = true;
                                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
                                }
                            }
                    )


                    .create();
        }
    }

    /**
     * Loads search data in three stages. onPreExecute, on the main thread, takes the shared
     * database instance and empties searchResults, so the filter sees an empty list meanwhile. The
     * background step reads the recent and full keyword lists. onPostExecute installs a fresh
     * adapter with threshold 0, so suggestions appear even for empty text.
     */
    private class AsyncDbSearchResults extends AsyncTask<Object, String, String> {


        private WeakReference<ActivityHome> activityWeakRef;
        ApplicationController appControl;
        private MyDatabase db;
        Context context;

        private AsyncDbSearchResults(ActivityHome activityHome) {
            this.activityWeakRef = new WeakReference<>(activityHome);
            appControl = ApplicationController.getInstance(getApplicationContext());
            context = activityHome;

        }


        @Override
        protected void onPreExecute() {
            db = MyDatabase.getInstance(context.getApplicationContext());
            searchResults = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Object... arg) {

            recentSearchResults = db.getSearchRecent();
            searchResults = db.getSearchResults();

            return "Executed";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            final AutoCompleteAdapter auto_adapter = new AutoCompleteAdapter(ActivityHome.this, android.R.id.text1);
            searchBox.setAdapter(auto_adapter);
            searchBox.setThreshold(0);
        }

        @Override
        protected void onCancelled(String result) {

            // The database is closed only if the task is cancelled.
            if (db != null) db.close();
        }

    }

    /**
     * Reads the local version rows in the background with its own MyDatabase instance and passes
     * them to updateData. updateData only queues a Volley request and returns, so onPostExecute
     * closes the database well before the comparison runs.
     */
    private class AsyncWebUpdateData extends AsyncTask<Object, String, String> {


        private WeakReference<ActivityHome> activityWeakRef;
        ApplicationController appControl;
        private MyDatabase db;
        Context context;
        Boolean updateNow;

        private AsyncWebUpdateData(ActivityHome activityHome, boolean updateNow) {
            this.activityWeakRef = new WeakReference<>(activityHome);
            appControl = ApplicationController.getInstance(getApplicationContext());
            this.updateNow = updateNow;
            context = activityHome;

        }


        @Override
        protected void onPreExecute() {
            db = new MyDatabase(getApplicationContext());
        }

        @Override
        protected String doInBackground(Object... arg) {
            List<UVersions> localVersions = db.getUVersions();
            ActivityHome.this.updateData(updateNow, localVersions);
            return "Executed";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {

            db.close();
        }


        @Override
        protected void onCancelled(String result) {

            if (db != null) db.close();
        }

    }


    /**
     * Records a chosen suggestion and navigates to it. In the background it saves the item as
     * recent, reloads the recent list and, for type 2, loads its master line. On the main thread
     * afterwards, types 0, 3 and 4 open position 25, type 2 opens the route-detail activity, and
     * any other type only stores searchResult.
     */
    private class AsyncDbInsertSearchResults extends AsyncTask<Object, String, String> {


        private WeakReference<ActivityHome> activityWeakRef;
        ApplicationController appControl;
        private MyDatabase db;
        Context context;
        SearchResults item;
        String SearchBoxText;
        MasterLine ml;


        private AsyncDbInsertSearchResults(ActivityHome activityHome, SearchResults item, String SearchBoxText) {
            this.activityWeakRef = new WeakReference<>(activityHome);
            appControl = ApplicationController.getInstance(activityHome);
            this.item = item;
            context = activityHome;
            this.SearchBoxText = SearchBoxText;

        }


        @Override
        protected void onPreExecute() {
            db = new MyDatabase(context.getApplicationContext());

        }

        @Override
        protected String doInBackground(Object... arg) {
            db.insertSearchRecent(item);
            recentSearchResults = db.getSearchRecent();
            if (item.getType() == 2)
                ml = db.getMasterLine(item.getLine_Code());
            return "Executed";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(final String result) {
            // If the box holds text and the item is not a geocoded address, the item is swapped
            // for the searchResults entry with the same keyword; with duplicates, the last one
            // wins.
            if (SearchBoxText != null && SearchBoxText.compareTo("") != 0 && item.getType() != 3) {
                for (SearchResults sr : searchResults) {
                    if (sr.getKeyword().compareTo(item.getKeyword()) == 0) {
                        item = sr;
                    }
                }
            }

            searchResult = item;
            if (!(item.getType() == 0 || item.getType() == 3
                    || item.getType() == 4)) {
                if (item.getType() == 2) {

                    // Closes the search before the activity starts, restoring menus and hiding the
                    // keyboard.
                    toggleSearch(true);

                    if (ml != null) {
                        Handler handler = new Handler();
                        // Posted with a 1 ms delay. It opens its own database to look up the line
                        // when MasterLinesNotUsedForUI is set, closes it, and starts the activity
                        // with the master line for timetables.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                MyDatabase db = new MyDatabase(ApplicationController.getContext());
                                Intent myIntent = new Intent(ActivityHome.this, ActivityRouteDetail.class);

                                myIntent.putExtra("showTimetables", ml).putExtra("actionToTake", "showTimetables");

                                if (ApplicationController.MasterLinesNotUsedForUI) {
                                    progressBar.progressiveStart();
                                    myIntent.putExtra("showSpecificLine", db.getLine(item.getLine_Code()));
                                    progressBar.progressiveStop();
                                }
                                db.close();

                                startActivity(myIntent);
                            }
                        }, 1);

                    } else {
                        // No master line was found for the chosen code, so only an error toast
                        // appears and nothing opens.
                        Toast.makeText(context, R.string.somethingwentworng, Toast.LENGTH_LONG).show();
                    }

                    // load route selection activity
                }
            } else {
                // Geocoded and stop-type results open the search-stops fragment, which receives
                // searchResult set just above.
                changeFragment(25);
            }


            if (db != null) db.close();

        }


        @Override
        protected void onCancelled(String result) {

            if (db != null) db.close();
        }

    }

    /**
     * Writes one downloaded table body, choosing the insert method by the version's description.
     * On success it records the new version through updateUVersions, so the next comparison treats
     * that table as current. On failure the version stays stale, and the table is downloaded again
     * on a later check.
     */
    private class AsyncDBUpdateData extends AsyncTask<Object, String, String> {

        UVersions version;
        String res;
        private WeakReference<ActivityHome> activityWeakRef;
        ApplicationController appControl;
        private MyDatabase db;
        Context context;

        private AsyncDBUpdateData(ActivityHome activityHome, UVersions version, String res) {
            this.activityWeakRef = new WeakReference<>(activityHome);
            appControl = ApplicationController.getInstance(getApplicationContext());
            this.version = version;
            this.res = res;
            this.context = activityHome;

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            db = new MyDatabase(getApplicationContext());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Reached when CancelUpdatingProcess cancels the task. Like onPostExecute, it closes
            // the database and decrements the count, so a cancelled table still counts as
            // finished.
            if (db != null) db.close();
            numberOfItemsToUpdate--;
            ckeckUpdateProcess();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (db != null) db.close();
            // Runs after both a successful and a failed write, and also after an exception caught
            // in doInBackground, so the count always comes back down.
            numberOfItemsToUpdate--;
            ckeckUpdateProcess();

        }

        @Override
        protected String doInBackground(Object... arg0) {


            try {

                String tableName = version.getDescr();
                // Starts as true, so an unknown description leaves it true and still records the
                // version.
                boolean succeed = true;
                if (tableName.compareTo("LINES") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateLines(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("STOPS") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateStops(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("ROUTES") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateRoutes(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("ROUTE STOPS") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateRouteStops(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("ROUTE DETAIL") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateRouteDetail(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("MASTERLINES") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateMASTERLINES(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("MASTERLINES_DETAIL") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateMASTERLINESDetails(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("SCHED_CATS") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateSchedCats(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("SCHED_SERIES") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateSchedSeries(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("SCHED_ENTRIES") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateSchedEntries(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("SCHED_LINE_CATS") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateSchedLineCats(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                }

                // A failed write is counted and logged to Crashlytics without the version being
                // stored.
                if (!succeed) {
                    numberOfItemsFailedToUpdate++;
                    Crashlytics.log(66, "UPDATE ERROR", "Failed to Update" + tableName);
                } else {
                    db.updateUVersions(version);
                }
            } catch (Exception e) {
                // Any exception during the write is only logged; the version is not recorded, so a
                // later check downloads the table again.
                Log.d(TAG, e.toString());
            }
            return "Executed";
        }


    }




}
