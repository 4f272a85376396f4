/*
 * Hosts the main screen of a transit app: drawer positions pick which fragment fills the container
 * or which activity opens, and an action-bar search box offers autocomplete. Creation reads a map
 * bounding box from resources, wires the drawer and its animated icon, and loads searchable items
 * and recent searches on a worker thread. It may also show a per-version changelog, jump to a
 * start position or register for push messages. Picking a search result saves it as recent in the
 * background, then opens stop search or a line's timetables. selectedFragment, searchResult and
 * isSearching are shared by the drawer callback, menu toggling and back handling.
 */
package fenteza.transport.app.ui.activity;

import android.app.ActionBar;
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

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuIcon;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.google.android.gms.analytics.HitBuilders;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import ioannina.mobile.transport.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitHelper;

import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.MasterLine;
import fenteza.transport.app.model.SearchResults;
import fenteza.transport.app.model.data.LocalPrefs;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.services.EsavlUpdater;
import fenteza.transport.app.services.RegistrationIntentService;
import fenteza.transport.app.ui.activity.base.BaseActivity;
import fenteza.transport.app.ui.fragment.FragmentFavorites;
import fenteza.transport.app.ui.fragment.FragmentHome;
import fenteza.transport.app.ui.fragment.FragmentNearBy;
import fenteza.transport.app.ui.fragment.FragmentNewsList;
import fenteza.transport.app.ui.fragment.FragmentRoute;
import fenteza.transport.app.ui.fragment.FragmentRoutingInput;
import fenteza.transport.app.ui.fragment.FragmentSearchStops;
import fenteza.transport.app.ui.fragment.FragmentSelectMasterLine;
import fenteza.transport.app.ui.fragment.NavigationDrawerFragment;
import fenteza.transport.app.ui.views.ClearableAutoCompleteTextView;

import utils.GoogleAnalyticsHelper;
import utils.GooglePlayUtils;
import utils.MyUtils;

public class ActivityHomeWithAlarm extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Key in the activity's private preferences. It is set true the first time the drawer is
     * opened by hand and read back at creation into mUserLearnedDrawer.
     */
    private final static String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Static so the changelog dialog's button handler can build the same "changeLog" + version
     * preference key that showChangeLogDialog checked; it is set there before the dialog is shown.
     */
    static String version;
    /**
     * Every searchable item loaded from the database; the autocomplete filter scans it for input
     * longer than two characters or for numeric input. It is set to an empty list on the UI thread
     * before the background load replaces it.
     */
    ArrayList<SearchResults> searchResults;
    /**
     * Corners of the bounding box, read from dimension resources at creation. They limit the
     * geocoder query and drop geocoded addresses that fall outside, e.g. one with a latitude below
     * boundLeftDownLat.
     */
    public double boundLeftDownLat;
    public double boundLeftDownLng;
    public double boundRightUpLat;
    public double boundRightUpLng;
    public Menu menu;
    public MaterialMenuIcon materialMenu;
    /**
     * Held weakly so this field alone does not keep a finished task reachable; the task itself
     * reaches the activity's fields directly as an inner class.
     */
    public WeakReference<AsyncDbSearchResults> asyncDbSearchResults;
    public SmoothProgressBar progressBar;
    public ApplicationController myApp;
    public String[] left_menu;
    //untuk custom search bar pada toolbar
    public ClearableAutoCompleteTextView searchBox;
    public MyUtils myUtils;
    public ArrayList<SearchResults> recentSearchResults;
    public DrawerLayout drawerLayout;
    /**
     * Item picked in the search box, set by AsyncDbInsertSearchResults before it switches screens.
     * The drawer callback passes it to the stop search or route fragment, lets a reselected
     * position through when it is non-null, and clears it at the end.
     */
    public SearchResults searchResult;
    public TypedValue outValue = new TypedValue();
    /**
     * Whole days since the Unix epoch: milliseconds divided by 86,400,000, e.g. 172,800,000 ms
     * gives day 2.
     */
    long currentDayAsLong;
    /**
     * True until the first drawer selection, so that selection sends no analytics event; every
     * later one does.
     */
    boolean firstLoad = true;
    /**
     * True while the search box replaces the title; onBackPressed then leaves search instead of
     * changing screen.
     */
    boolean isSearching = false;
    private TextView actionBarSubTitle;
    private TextView actionBarTitle;
    private FragmentNearBy fragment_nearby;
    private FragmentHome fragment_home;
    private FragmentSearchStops fragment_search_stops;
    private FragmentNewsList fragment_newslist;
    private FragmentRoute fragment_routeinfo;
    private FragmentSelectMasterLine fragmentSelectMasterLine;
    private FragmentFavorites fragment_favorites;
    private FragmentRoutingInput fragment_routing_input;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private String TAG = this.getClass().getSimpleName();
    /**
     * Raw drawer position of the current screen, before any reminder shift, and -1 until the first
     * selection. toggleMenu, restoreActionBar and onBackPressed branch on it.
     */
    private int selectedFragment = -1;
    private CharSequence mTitle;
    private boolean mUserLearnedDrawer;
    private boolean isDrawerOpened;

    public ArrayList<SearchResults> getSearchResults() {
        return searchResults;
    }

    public NavigationDrawerFragment getmNavigationDrawerFragment() {
        return mNavigationDrawerFragment;
    }


    /**
     * Maps a drawer position to a screen. Positions 0 to 6 and the non-drawer codes 25 and 26
     * replace the fragment in R.id.container; after the reminder shift, 7, 8 and 9 start
     * activities. Every fragment but home is added to a back stack entry named by the position.
     * Afterwards the title is taken from left_menu or a "left_menu" string resource, and the
     * action bar is refreshed.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getFragmentManager();
        // Leaves search mode first, so a screen change starts with the search box closed and the
        // previous screen's menu items visible again.
        toggleSearch(true);
        ApplicationController application = (ApplicationController) getApplication();
        if (!firstLoad) {
            application.getAppTracker().send(new HitBuilders.EventBuilder().setCategory("Navigation").setAction("Drawer").build());
        }
        firstLoad = false;
        // With reminders disabled, their drawer entry is absent, so every drawer position from 7 up
        // is shifted by one. For example, position 7 becomes 8 and opens settings, and 8 becomes 9.
        // Search stops (25) and news (26) are not drawer rows and keep their numbers.
        int posit = position;
        if (ApplicationController.isReminderEnabled == false && position >= 7 && position != 25 && position != 26)
            posit = position + 1;
        // Selecting the current position again is ignored unless a search result is pending. If
        // fragment_home exists and its favorites panel is expanded, the panel is collapsed and the
        // title refreshed; otherwise the method returns early. A pending searchResult falls
        // through so the new result is shown, e.g. picking a stop while already on code 25.
        if (selectedFragment == position && searchResult == null) {
            if (fragment_home != null)
                if (fragment_home.favoritesSlidingLayer.isPanelExpanded()) {
                    fragment_home.favoritesSlidingLayer.collapsePanel();
                } else
                    return;
            else
                return;

        } else {
            // Home is the root screen, so unlike the others it is not added to the back stack; its
            // fragment is given position + 1, which is 1 here.
            if (posit == 0) {
                fragment_home = FragmentHome.newInstance(position + 1);
                fragment_home.setHasOptionsMenu(true);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment_home)
                        .commit();
            } else if (posit == 1) {
                fragment_nearby = FragmentNearBy.newInstance(posit + 1);
                fragment_nearby.setHasOptionsMenu(true);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment_nearby)
                        .addToBackStack("" + position)
                        .commit();
            } else if (posit == 2) {
                fragmentSelectMasterLine = FragmentSelectMasterLine.newInstance(posit + 1,
                        "showBusLocations");
                fragmentSelectMasterLine.setHasOptionsMenu(true);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragmentSelectMasterLine)
                        .addToBackStack("" + position)
                        .commit();
            } else if (posit == 3) {
                fragmentSelectMasterLine = FragmentSelectMasterLine.newInstance(posit + 1,
                        "showRouteStops");
                fragmentSelectMasterLine.setHasOptionsMenu(true);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragmentSelectMasterLine)
                        .addToBackStack("" + position)
                        .commit();
            } else if (posit == 5) {
                // Position 5 shows the picked line's route directly when a search result is
                // pending; otherwise it opens line selection for timetables.
                if (searchResult != null) {
                    fragment_routeinfo = FragmentRoute.newInstance(posit + 1, searchResult, true);
                    fragment_routeinfo.setHasOptionsMenu(true);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment_routeinfo)
                            .addToBackStack("" + position)
                            .commit();
                } else {
                    fragmentSelectMasterLine = FragmentSelectMasterLine.newInstance(posit + 1,
                            "showTimetables");
                    fragmentSelectMasterLine.setHasOptionsMenu(true);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragmentSelectMasterLine)
                            .addToBackStack("" + position)
                            .commit();
                }
            } else if (posit == 25) {
                fragment_search_stops = FragmentSearchStops.newInstance(posit + 1, searchResult);
                fragment_search_stops.setHasOptionsMenu(true);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment_search_stops)
                        .addToBackStack("" + position)
                        .commit();
            } else if (posit == 6) {
                fragment_favorites = FragmentFavorites.newInstance(posit + 1);
                fragment_favorites.setHasOptionsMenu(true);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment_favorites)
                        .addToBackStack("" + position)
                        .commit();
            } else if (posit == 7) {
                // Reminders need network access. Without it, a dismissable card toast with a
                // 600,000 ms (ten minute) duration says so and the drawer is sent back to home.
                // The method then returns before the title and selection are updated for position
                // 7.
                if (!MyUtils.getInstance(this).isNetworkAvailable(this)) {
                    SuperCardToast superCardToast = new SuperCardToast(this, SuperToast.Type.BUTTON);
                    superCardToast.setDuration(600000);
                    superCardToast.setSwipeToDismiss(true);
                    superCardToast.setText(getResources().getString(R.string.no_internet));
                    superCardToast.setButtonIcon(SuperToast.Icon.Dark.EXIT, "");
                    superCardToast.show();
                    changeFragment(0);
                    return;
                }
                Intent myIntent = new Intent(this, ActivityReminders.class);
                startActivity(myIntent);
            } else if (posit == 8) {
                Intent myIntent = new Intent(this, SettingsActivity.class);
                startActivity(myIntent);
            } else if (posit == 9) {
                Intent myIntent = new Intent(this, GeneralActivity.class);
                startActivity(myIntent);
            } else if (posit == 26) {
                // News, like routing input at position 4, is created with the raw position + 1,
                // e.g. 27 for code 26. The other branches use posit + 1, which differs only when
                // the reminder shift applied.
                fragment_newslist = FragmentNewsList.newInstance(position + 1);
                fragment_newslist.setHasOptionsMenu(true);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment_newslist)
                        .addToBackStack("" + position)
                        .commit();
            } else if (posit == 4) {
                fragment_routing_input = FragmentRoutingInput.newInstance(position + 1);
                fragment_routing_input.setHasOptionsMenu(true);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment_routing_input)
                        .addToBackStack("" + position)
                        .commit();
            } else {
                Toast.makeText(this, R.string.not_implemented_yet, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * For static ids
         */
        if (left_menu != null) {
            // Positions below 20 index the drawer's own titles. Higher codes map to a string
            // resource looked up by name, e.g. "left_menu25" for 25. The raw position is used
            // here, not the shifted one.
            if (position < 20) {
                mTitle = left_menu[position];
            } else {
                String temp = "left_menu" + String.valueOf(position);
                mTitle = getResources().getString(getResources().getIdentifier(temp, "string", getPackageName()));
            }
        }
        // The pending result has been handed to the new screen, so it is dropped; a later
        // selection of the same position is then ignored again.
        searchResult = null;
        selectedFragment = position;
        restoreActionBar();
    }

    /**
     * Switches screen from code: asks the drawer to select the position, then sets mTitle via
     * onSectionAttached, which expects the position plus one. E.g. changeFragment(25) calls
     * onSectionAttached(26), which reads the resource "left_menu25".
     */
    public void changeFragment(int number) {
        getmNavigationDrawerFragment().selectItem(number);
        onSectionAttached(number + 1);
    }

    /**
     * Takes a 1-based number. Below 20 it sets mTitle from left_menu[number - 1], first loading
     * left_menu from the drawer fragment if needed; otherwise it uses the string resource
     * "left_menu" + (number - 1). It only sets mTitle; restoreActionBar displays it.
     */
    public void onSectionAttached(int number) {
        /**
         * For static ids
         */
        if (number < 20) {
            if (left_menu == null) {
                left_menu = mNavigationDrawerFragment.left_menu;
            }
            mTitle = left_menu[number - 1];
        } else {
            String temp = "left_menu" + String.valueOf(number - 1);
            mTitle = getResources().getString(getResources().getIdentifier(temp, "string", getPackageName()));
        }
    }

    /**
     * Shows mTitle in the custom action bar, clears the subtitle and briefly runs the progress
     * bar. On home (selectedFragment 0) the title and subtitle are replaced by the app name and
     * the home label. Each view is null until setupActionSearch or onCreate sets it, so each is
     * checked.
     */
    public void restoreActionBar() {
        if (actionBarTitle != null)
            actionBarTitle.setText(mTitle);
        if (actionBarSubTitle != null)
            actionBarSubTitle.setText(null);
        if (progressBar != null) {
            progressBar.progressiveStart();
            progressBar.progressiveStop();
        }
        if (selectedFragment == 0) {
            if (actionBarTitle != null)
                actionBarTitle.setText(R.string.app_name);
            if (actionBarSubTitle != null)
                actionBarSubTitle.setText(R.string.home);
            if (progressBar != null) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        materialMenu = new MaterialMenuIcon(this, getResources().getColor(R.color.project_color), MaterialMenuDrawable.Stroke.THIN);
        currentDayAsLong = System.currentTimeMillis() / 86400000L;
        myApp = ApplicationController.getInstance(getApplicationContext());
        /*
         * Values for boundaries
         */

        getResources().getValue(R.dimen.boundLeftDownLng, outValue, true);
        // outValue is reused for all four reads; each float is copied out before the next getValue
        // call overwrites it.
        boundLeftDownLng = outValue.getFloat();
        getResources().getValue(R.dimen.boundLeftDownLat, outValue, true);
        boundLeftDownLat = outValue.getFloat();
        getResources().getValue(R.dimen.boundRightUpLat, outValue, true);
        boundRightUpLat = outValue.getFloat();
        getResources().getValue(R.dimen.boundRightUpLng, outValue, true);
        boundRightUpLng = outValue.getFloat();

        // Restores whether the user has already opened the drawer by hand; the drawer listener
        // sets and persists it on the first manual open.
        mUserLearnedDrawer = getPreferences(MODE_PRIVATE).getBoolean(PREF_USER_LEARNED_DRAWER, false);
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();
        left_menu = mNavigationDrawerFragment.left_menu;
        // Set up the drawer.
        myUtils = new MyUtils();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                drawerLayout);
        drawerLayout.closeDrawers();
        drawerLayout.setDrawerListener(
                new DrawerLayout.SimpleDrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        // The offset runs from 0 to 1 while opening. Once the drawer is open,
                        // slideOffset falls from 1 to 0 while closing, so 2 - slideOffset climbs
                        // from 1 to 2, carrying the icon animation forward instead of replaying it
                        // backwards.
                        materialMenu.setTransformationOffset(MaterialMenuDrawable.AnimationState.BURGER_ARROW, isDrawerOpened ? 2 - slideOffset : slideOffset);
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        isDrawerOpened = true;
                        super.onDrawerOpened(drawerView);

                        if (!mUserLearnedDrawer) {
                            // The user manually opened the drawer; store this flag to prevent auto-showing
                            // the navigation drawer automatically in the future.
                            mUserLearnedDrawer = true;
                            SharedPreferences sp = getPreferences(MODE_PRIVATE);
                            Log.d("learned", "learned");
                            sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                        }

                        // Forces the onPrepareOptionsMenu method to be called and the animation to be played/reversed
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        isDrawerOpened = false;
                        super.onDrawerClosed(drawerView);
                        // Forces the onPrepareOptionsMenu method to be called and the animation to be played/reversed
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {
                        // When the drawer settles, the icon snaps to the end state that matches
                        // isDrawerOpened, so a partial slide offset does not leave it halfway.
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
        // On the first launch at the current version, LocalPrefs' update-check value is set with
        // setLongCheckForUpdateNUll, and the flag is stored so that this step runs once per
        // version.
        if (!LocalPrefs.isFirstOpenAtCurrentVersion(this)) {
            LocalPrefs.setLongCheckForUpdateNUll(getApplicationContext());
            LocalPrefs.setFirstOpenAtCurrentVersion(true, this);
        }
        // The search load starts before setupActionSearch creates searchBox. The task touches
        // searchBox only in onPostExecute on the UI thread, which cannot run until onCreate has
        // returned.
        startSearchInit();
        setupActionSearch();
        // showChangeLogDialog stops the progress bar, so it must run after progressBar has been
        // found.
        showChangeLogDialog();
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // A missing or zero "startAtFragment" extra leaves the activity on its default screen;
            // any other value is passed to changeFragment, e.g. 6 opens favorites.
            int start_frag = b.getInt("startAtFragment");
            if (start_frag != 0) {
                changeFragment(b.getInt("startAtFragment"));
            }
        }

        // Get the intent that started this activity
        Uri data = getIntent().getData();
        // A deep link whose first path segment is "bestroute" opens route planning (position 4).
        // One without a path stays on home.
        if (data != null && !data.getPathSegments().isEmpty()) {
            String textToSearch = data.getPathSegments().get(0);
            if (textToSearch.compareTo("bestroute") == 0) {
                changeFragment(4);
            }

        }
        // Push registration runs only when the app-wide GCMENabled flag is on, and registerGCM
        // further requires Google Play services.
        if (ApplicationController.GCMENabled) {
            registerGCM();
        }
        Log.d(TAG, "enabled notifications: " + String.valueOf(LocalPrefs.getGCMEnabled(this)));
    }

    /**
     * Starts EsavlUpdater only when LocalPrefs says a check is due and the network is available;
     * otherwise it does nothing.
     */
    private void initUpdate() {
        if (LocalPrefs.needToCheckforUpdate(getApplicationContext()) && MyUtils.getInstance(this).isNetworkAvailable(this)) {
            startService(new Intent(getApplicationContext(),
                    EsavlUpdater.class));
        }
    }

    private void registerGCM() {
        // google play services
        if (GooglePlayUtils.checkPlayServices(this)) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);

        }
    }

    /**
     * Creates and runs the task that loads the searchable items; only a weak reference to the task
     * is stored.
     */
    public void startSearchInit() {
        AsyncDbSearchResults asyncTask = new AsyncDbSearchResults(this);
        asyncDbSearchResults = new WeakReference<AsyncDbSearchResults>(asyncTask);
        asyncTask.execute();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Restores the menu icon's state after the activity's own restore has finished;
        // onSaveInstanceState stores it in the same bundle.
        materialMenu.syncState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        materialMenu.onSaveInstanceState(outState);
    }

    /**
     * Shows a changelog per app version until it is acknowledged. For versionName V it checks the
     * default preference "changeLogV" and looks up a string resource named "cl_V". A resource id
     * of 0 means no changelog exists for V, so no dialog appears. The key is written only by the
     * positive button, so cancelling shows the dialog again at the next launch.
     */
    void showChangeLogDialog() {
        PackageInfo pInfo = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this /* Activity context */);
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version = pInfo.versionName;
        Boolean isRegistered = prefs.getBoolean("changeLog" + version, false);
        if (!isRegistered) {
            int resId = getResources().getIdentifier("cl_" + version, "string", getPackageName());
            progressBar.progressiveStop();
            if (resId != 0) {
                DialogFragment newFragment = MyAlertDialogFragment.newInstance(
                        R.string.changelog, resId);
                newFragment.show(getFragmentManager(), "dialog");
            }
        }
    }

    /**
     * Replaces the action bar content with an inflated view that holds the title, subtitle, search
     * icon and search box. The box starts invisible: the icon opens search, clearing the box
     * closes it, and picking a suggestion saves and opens it in the background.
     */
    private void setupActionSearch() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(R.layout.actionbar_search, null);
        ImageView search_icon = (ImageView) v.findViewById(R.id.search_icon);
        actionBarTitle = (TextView) v.findViewById(R.id.title);
        actionBarSubTitle = (TextView) v.findViewById(R.id.subTitle);
        searchBox = (ClearableAutoCompleteTextView) v.findViewById(R.id.search_box);
        AutofitHelper.create(searchBox);
        searchBox.setVisibility(View.INVISIBLE);
        search_icon.setOnClickListener(new View.OnClickListener() {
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
        // Suggestion click: any card toast is dismissed and the pick is tracked with both the
        // chosen keyword and the typed text. The box is then set to the keyword before the insert
        // task is created, so the task receives that keyword as its search text.
        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SuperCardToast.cancelAllSuperCardToasts();
                SearchResults item = (SearchResults) searchBox.getAdapter().getItem(position);
                GoogleAnalyticsHelper.trackEvent(((ApplicationController) getApplication()).getAppTracker(), "Search", "item", "itemSelected:" + item.getKeyword() + "-stringTyped:" + searchBox.getEditableText().toString());
                searchBox.setText(item.getKeyword());
                AsyncDbInsertSearchResults asyncTask = new AsyncDbInsertSearchResults(ActivityHomeWithAlarm.this, item, searchBox.getText().toString());
                asyncTask.execute();
            }
        });

        actionBar.setCustomView(v);

    }

    /**
     * reset true leaves search: it clears and hides the box, restores the title, subtitle and
     * search icon, hides the keyboard and closes the drawer. reset false enters search and hides
     * the current screen's menu items. Nothing happens before setupActionSearch has created
     * searchBox.
     */
    public void toggleSearch(boolean reset) {
        if (searchBox != null) {
            toggleMenu(reset);
            ImageView search_icon = (ImageView) findViewById(R.id.search_icon);
            isSearching = !reset;
            if (reset) {
                searchBox.setText("");
                searchBox.setVisibility(View.GONE);
                search_icon.setVisibility(View.VISIBLE);
                actionBarTitle.setVisibility(View.VISIBLE);
                actionBarSubTitle.setVisibility(View.VISIBLE);
                InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                if (drawerLayout != null)
                    drawerLayout.closeDrawers();
            } else {
                search_icon.setVisibility(View.GONE);
                actionBarTitle.setVisibility(View.GONE);
                actionBarSubTitle.setVisibility(View.GONE);
                searchBox.setVisibility(View.VISIBLE);
                searchBox.requestFocus();
                InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
                // Runs on the UI thread 300 ms later, after the focus and keyboard requests; it
                // also needs progressBar, which is set in onCreate.
                Handler handler = new Handler();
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
     * Shows (reset true) or hides (reset false) every item of the current screen's fragment menu.
     * It expects the fragment field for selectedFragment to exist: 0, 1, 2, 3, 4, 6, 25 and 26
     * dereference it directly, and 5 uses line selection only when no search result is pending.
     * Other values, including -1, 7, 8 and 9, touch no menu.
     */
    private void toggleMenu(boolean reset) {
        android.view.Menu fragment_menu = null;
        if (selectedFragment == 0) {
            fragment_menu = fragment_home.menu;
        } else if (selectedFragment == 1) {
            fragment_menu = fragment_nearby.menu;
        } else if (selectedFragment == 2) {
            fragment_menu = fragmentSelectMasterLine.menu;
        } else if (selectedFragment == 3) {
            fragment_menu = fragmentSelectMasterLine.menu;
        } else if (selectedFragment == 5) {
            if (searchResult == null && fragmentSelectMasterLine != null) {
                fragment_menu = fragmentSelectMasterLine.menu;
            }
        } else if (selectedFragment == 6) {
            fragment_menu = fragment_favorites.menu;
        } else if (selectedFragment == 7) {
        } else if (selectedFragment == 4) {
            fragment_menu = fragment_routing_input.menu;
        } else if (selectedFragment == 25) {
            fragment_menu = fragment_search_stops.menu;
        } else if (selectedFragment == 26) {
            fragment_menu = fragment_newslist.menu;
        }
        if (fragment_menu != null) {
            for (int i = 0; i < fragment_menu.size(); ++i) {
                MenuItem mi = fragment_menu.getItem(i);
                mi.setVisible(reset);
            }
        }
    }


    public void setTitle(String title) {
        if (actionBarTitle != null) {
            actionBarTitle.setText(title);
        }
    }

    public void setSubTitle(String subTitle) {
        if (actionBarSubTitle != null)
            actionBarSubTitle.setText(subTitle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ends any progress animation whenever the activity returns to the foreground.
        progressBar.progressiveStop();
    }

    /**
     * Keeps the menu for later use. With the drawer closed, it returns true without inflating
     * anything here, leaving items to fragments that called setHasOptionsMenu; on home it also
     * refreshes the action bar. With the drawer open, it defers to the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        boolean returnFlag = false;
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            if (selectedFragment == 0)
                restoreActionBar();
            returnFlag = true;
        } else {
            returnFlag = super.onCreateOptionsMenu(menu);
        }
        return returnFlag;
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
     * Back is handled in priority order: close an open drawer, else leave search, else return to
     * home from any other screen (news first gets its own back hook), else let the home fragment
     * handle it. Card toasts are dismissed and the action bar refreshed before any of these.
     */
    @Override
    public void onBackPressed() {
        try {
            SuperCardToast.cancelAllSuperCardToasts();
            restoreActionBar();
            if (isDrawerOpened) {
                drawerLayout.closeDrawers();
            } else if (isSearching) {
                toggleSearch(true);
            } else if (selectedFragment != 0) {
                if (selectedFragment == 26 && fragment_newslist != null)
                    fragment_newslist.onMyBackPressed();
                changeFragment(0);
            } else if (selectedFragment == 0) {
                if (fragment_home != null)
                    fragment_home.onMyBackPressed();
            } else {
                finish();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Two-button dialog whose title and message are string resource ids passed as arguments, so a
     * recreated fragment rebuilds the same dialog.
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
                                    // Marks the changelog for the current version as seen, using
                                    // the same key that showChangeLogDialog reads; the cancel
                                    // button writes nothing.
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
     * Loads searchable items and recent searches off the UI thread, then attaches the autocomplete
     * adapter. As an inner class, it writes the activity's searchResults and recentSearchResults
     * directly.
     */
    private class AsyncDbSearchResults extends AsyncTask<Object, String, String> {
        private MyDatabase db;
        private WeakReference<ActivityHomeWithAlarm> activityWeakRef;
        ApplicationController appControl;
        Context context;

        private AsyncDbSearchResults(
                ActivityHomeWithAlarm activityHome) {
            activityWeakRef = new WeakReference<ActivityHomeWithAlarm>(
                    activityHome);
            appControl = ApplicationController.getInstance(ActivityHomeWithAlarm.this.getApplicationContext());
            this.context = activityHome;
        }

        @Override
        protected void onPreExecute() {

            // The database singleton is fetched and searchResults set to an empty list on the UI
            // thread, so a filter that runs before the load completes scans an empty list rather
            // than null.
            db = MyDatabase.getInstance(context.getApplicationContext());
            searchResults = new ArrayList<SearchResults>();
        }

        @Override
        protected String doInBackground(Object... params) {
            // Both lists are replaced from the worker thread; the filter and the insert task read
            // their contents later.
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
            // The adapter is attached only after the lists are loaded, so typing before then
            // produces no suggestions.
            AutoCompleteAdapter auto_adapter = new AutoCompleteAdapter(ActivityHomeWithAlarm.this, android.R.id.text1);
            searchBox.setAdapter(auto_adapter);
            searchBox.setThreshold(0);
        }

        @Override
        protected void onCancelled(String s) {
            if (db != null) {
                db.close();
            }
        }
    }

    public class AutoCompleteAdapter extends ArrayAdapter<SearchResults> implements Filterable {
        /**
         * This class make use of the viewholder pattern,
         * refer to it for furhter understanding.
         * http://developer.android.com/training/improving-layouts/smooth-scrolling.html
         */
        List<Address> addressList;
        Geocoder mGeocoder;
        private String searchString;
        private LayoutInflater mInflater = null;
        private String prevSearchString = "";
        private List<SearchResults> mData = new ArrayList<SearchResults>();
        Context context;

        public class ViewHolder {
            public TextView title;
            public ImageView img;
            public Spannable spanText;
        }

        public AutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mGeocoder = new Geocoder(context);
            this.context = context;
        }

        /**
         * Counts come from mData, which the filter replaces as a whole, not from ArrayAdapter's
         * own storage; getItem reads the same list.
         */
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        public SearchResults getItem(int index) {
            return mData.get(index);
        }

        /**
         * Builds a new Filter on each call. performFiltering runs on the filter's worker thread,
         * and publishResults runs back on the UI thread, where mData is swapped.
         */
        public Filter getFilter() {
            Filter myFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null && constraint.toString().compareTo("") != 0) {
                        ArrayList<SearchResults> filteredList = new ArrayList<SearchResults>();
                        // short input is only matched against line numbers
                        searchString = constraint.toString().trim();
                        try {
                            // The length test uses the untrimmed input, while matching uses the
                            // trimmed searchString. Example: "12" (2 characters, numeric) yields
                            // only line items (type 2) that myUtils.contains accepts. "abc" (3
                            // characters) is matched against every keyword and also geocoded. "ab"
                            // yields nothing.
                            if (constraint.length() > 2) {
                                for (SearchResults sr : searchResults) {
                                    if (sr.getKeyword() != null)
                                        if (myUtils.contains(sr.getKeyword(), searchString)) {
                                            filteredList.add(sr);
                                        }
                                }
                                // Geocoding is attempted only with a network connection and asks
                                // for at most 5 addresses within the bounding box.
                                if (MyUtils.getInstance(context).isNetworkAvailable(context)) {
                                    addressList = mGeocoder.getFromLocationName(searchString, 5, boundLeftDownLat, boundLeftDownLng, boundRightUpLat, boundRightUpLng);
                                    for (Address ad : addressList) {
                                        // Addresses outside the box are dropped again here: one
                                        // with a latitude above boundRightUpLat or a longitude
                                        // below boundLeftDownLng is skipped, while one exactly on
                                        // an edge is kept.
                                        if (!(ad.getLatitude() < boundLeftDownLat || ad.getLatitude() > boundRightUpLat || ad.getLongitude() < boundLeftDownLng || ad.getLongitude() > boundRightUpLng)) {
                                            SearchResults sr = new SearchResults();
                                            /*
                                             * search result built from a geocoded address
                                             * inside the boundaries
                                             */
                                            sr.setKeyword(myUtils.createFormattedAddressFromAddress(ad));
                                            // Geocoded results get type 3, item id -100 and an
                                            // empty subtitle. Type 3 later sends the pick to stop
                                            // search and keeps its own coordinates, because the
                                            // insert task does not swap it for a loaded entry with
                                            // the same keyword.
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
                            } else if (MyUtils.isNumeric(constraint.toString())) {
                                for (SearchResults sr : searchResults) {
                                    if (sr.getType() == 2 && sr.getKeyword() != null)
                                        if (myUtils.contains(sr.getKeyword(), searchString)) {
                                            filteredList.add(sr);
                                        }
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure, including one from the geocoder, is logged, and
                            // whatever was collected so far is still published.
                            Log.d("myException", ex.getMessage());
                        }
                        filterResults.values = filteredList;
                        filterResults.count = filteredList.size();
                    } else {
                        ArrayList<SearchResults> filteredList = new ArrayList<SearchResults>();
                        // Empty or null input lists every recent search, copied into a new list.
                        for (SearchResults rece : recentSearchResults) {
                            filteredList.add(rece);
                        }
                        filterResults.values = filteredList;
                        filterResults.count = filteredList.size();
                    }
                    if (constraint != null) {
                        prevSearchString = constraint.toString();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // A non-empty result redraws the list; zero results invalidate it, so the
                    // dropdown content is dropped.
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
            String text = item.getKeyword();
            holder.title.setText(text);
            try {
                // Highlighting applies only while the box has text. containsIndex gives the match
                // start, and the span covers searchString's length: for "Main Square" with a start
                // of 5 and a searchString of "Squ", characters 5 to 8 get the yellow background. A
                // start of -1 or any exception leaves the plain text set above.
                if (searchBox != null && searchBox.getText().toString().compareTo("") != 0) {
                    int startIndex = myUtils.containsIndex(text, searchString);
                    if (startIndex != -1) {
                        holder.spanText = Spannable.Factory.getInstance().
                                newSpannable(text);
                        holder.spanText.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.yellow_light)), startIndex, startIndex + searchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(holder.spanText);
                    }
                }

            } catch (Exception ex) {
            }

            // Icon by type: 0 and 4 share one icon, 1 and geocoded 3 share another, and 2 (lines)
            // gets a third. Any other type gets a transparent image, and all are tinted with the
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
    }

    /**
     * Saves a picked suggestion as a recent search on a worker thread and looks up the line for
     * type 2. It then opens the matching screen on the UI thread.
     */
    private class AsyncDbInsertSearchResults extends AsyncTask<Object, String, String> {
        private MyDatabase db;
        private WeakReference<ActivityHomeWithAlarm> activityWeakRef;
        ApplicationController appControl;
        SearchResults item;
        Context context;
        String SearchBoxText;
        MasterLine ml;

        private AsyncDbInsertSearchResults(ActivityHomeWithAlarm activityHome, SearchResults item, String SearchBoxText) {
            activityWeakRef = new WeakReference<ActivityHomeWithAlarm>(
                    activityHome);
            appControl = ApplicationController.getInstance(activityHome);
            this.item = item;
            this.context = activityHome;
            this.SearchBoxText = SearchBoxText;
        }

        @Override
        protected void onPreExecute() {

            // Unlike the loading task, this one opens its own MyDatabase instance, which it closes
            // at the end of onPostExecute or on cancel.
            db = new MyDatabase(this.context.getApplicationContext());
        }

        @Override
        protected String doInBackground(Object... params) {
            // The recent list is reloaded right after the insert, so the next empty-input filter
            // includes this pick.
            db.insertSearchRecent(item);
            recentSearchResults = db.getSearchRecent();
            // Only line items (type 2) need their MasterLine, fetched by line code; for other
            // types ml stays null.
            if (item.getType() == 2) {
                ml = db.getMasterLine(item.getLine_Code());
            }
            return "Executed";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // When search text was given and the item is not geocoded, it is replaced by the
            // loaded entry with an equal keyword (the last such entry if several match), so the
            // next screen receives the stored object.
            if (SearchBoxText != null) {
                if (SearchBoxText.compareTo("") != 0)
                    if (item.getType() != 3)
                        for (SearchResults sr : searchResults) {
                            if (sr.getKeyword().compareTo(item.getKeyword()) == 0) {
                                item = sr;
                            }
                        }
            }
            // Stored as the pending result, which the drawer callback hands to the next screen.
            searchResult = item;
            // Types 0, 3 and 4 open stop search (code 25). Type 2 leaves search mode and opens
            // route details with timetables, or shows an error toast when no line was loaded.
            // Other types only set searchResult.
            if (item.getType() == 0 || item.getType() == 3 || item.getType() == 4) {
                changeFragment(25);
            } else if (item.getType() == 2) {
                toggleSearch(true);
                if (ml != null) {
                    Intent myIntent = new Intent(ActivityHomeWithAlarm.this, ActivityRouteDetail.class);
                    myIntent.putExtra("showTimetables", ml).putExtra("actionToTake", "showTimetables");
                    startActivity(myIntent);
                } else {
                    Toast.makeText(context, R.string.somethingwentworng, Toast.LENGTH_LONG).show();
                }
            }
            // The task's own database connection is closed once the result has been used.
            if (db != null) {
                db.close();
            }
        }

        @Override
        protected void onCancelled(String s) {
            if (db != null) {
                db.close();
            }
        }
    }
}
