/*
 * Shows one bus stop, passed in as a "Stop" parcelable, with the routes that serve it, their live
 * arrivals polled from a web API and, for routes without arrivals, scheduled departures from the
 * local database. Control passes in a chain: onCreate starts loadStop, which reloads the stop and
 * calls loadDataToView; that starts AsyncDbRoutes to load the routes; getStops then shows them and
 * starts the 20-second arrivals poll. Each arrivals response reorders the routes and hands those
 * without arrivals to loadSchedulesForNotArriving. The routes and routesNotArrivingGlobal lists
 * are shared by the response handler, the background tasks and setupAdapter, which rebuilds the
 * list at each stage. The screen also toggles the stop as a favorite, opens a map or Street View,
 * and offers per-route actions in a bottom sheet.
 */
package fenteza.transport.app.ui.activity;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cocosw.bottomsheet.BottomSheet;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import fenteza.transport.app.adapter.AdapterRoutes;
import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.Arrivals;
import fenteza.transport.app.model.Lines;
import fenteza.transport.app.model.MasterLine;
import fenteza.transport.app.model.Routes;
import fenteza.transport.app.model.Schedules;
import fenteza.transport.app.model.Stops;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.network.volleyRequestSingletton;
import fenteza.transport.app.ui.activity.base.BaseActivity;

import utils.GoogleAnalyticsHelper;
import utils.MyUtils;

public class ActivityStop extends BaseActivity {
    private String TAG = getClass().getSimpleName();
    Stops stop;
    /**
     * Null until AsyncDbRoutes assigns the routes from the database; each arrivals response
     * replaces it with a reordered list, and setupAdapter may append routesNotArrivingGlobal to
     * it.
     */
    List<Routes> routes;
    List<Routes> arrivingRoutes;
    /**
     * Null until createStreetView first gets a panorama; once it is set, later calls return at
     * once.
     */
    private StreetViewPanorama mPanorama;
    StreetViewPanoramaFragment m_StreetViewFragment;
    ApplicationController myApp;
    TextView routesTime;
    Button route_here;
    MyUtils myUtils;
    Button start_street_view;
    /**
     * Created while the activity is constructed on the main thread, so the arrivals poll it
     * reposts runs on that thread.
     */
    Handler mHandler = new Handler();
    /**
     * Null until onCreateOptionsMenu has run; setIsFavorite does nothing before then.
     */
    MenuItem menuStar;
    /**
     * Routes with no live arrival in the latest response; the schedule task fills in their
     * departures, and setupAdapter appends them to routes when
     * NextHourDeparturesAtStopOrderdByTime is set.
     */
    List<Routes> routesNotArrivingGlobal;
    private AdapterRoutes adapterRoutes;
    private ListView routesListView;
    /**
     * Database handle for the whole activity, used by AsyncDbRoutes and the bottom-sheet actions
     * and closed in onDestroy; loadStop and the schedule task each open their own.
     */
    MyDatabase db;
    SmoothProgressBar progressBar;
    RippleView more35;
    RippleView more36;


    /**
     * Each run sends one arrivals request and reposts itself 20000 ms (20 s) later, so the chain
     * goes on until onPause removes the pending post.
     */
    Runnable mArrivalTimesChecker = new Runnable() {
        @Override
        public void run() {
            getArrivngRoutes(stop.getSTOP_ID());
            mHandler.postDelayed(mArrivalTimesChecker, 20000);
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop);
        myApp = ApplicationController.getInstance(getApplicationContext());
        db = new MyDatabase(getApplicationContext());
        myUtils = new MyUtils();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        routesListView = (ListView) findViewById(R.id.listView_routes);

        progressBar = (SmoothProgressBar) findViewById(R.id.progress_bar);
        progressBar.progressiveStop();

        routesTime = (TextView) findViewById(R.id.arrivals_update_time);
        more35 = (RippleView) findViewById(R.id.more35);
        more36 = (RippleView) findViewById(R.id.more36);

        route_here = (Button) findViewById(R.id.find_directions);

        // getCompoundDrawables returns the left, top, right and bottom slots, with null where a
        // slot has no drawable, so only the drawables present get the project colour.
        final int highlightColor = getResources().getColor(R.color.project_color);
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
        for (Drawable dr : route_here.getCompoundDrawables()) {
            if (dr != null) {
                dr.setColorFilter(colorFilter);
            }
        }


        arrivingRoutes = new ArrayList<>();
        // The caller must put a Stops parcelable under "Stop". Its fields title the action bar at
        // once, while loadStop reloads the full row from the database.
        stop = getIntent().getExtras().getParcelable("Stop");

        actionBar.setTitle(stop.getSTOP_DESCR());
        actionBar.setSubtitle("No. " + stop.getSTOP_CODE());

        // Starts the load chain: loadStop, then loadDataToView, then AsyncDbRoutes, then getStops.
        loadStop loadS = new loadStop();
        loadS.execute();



        // The panorama is hidden and fully transparent here so createStreetView can fade it in.
        // The fragment must be in the layout, since getView is used without a check.
        m_StreetViewFragment = (StreetViewPanoramaFragment) getFragmentManager().findFragmentById(R.id.streetView);
        m_StreetViewFragment.getView().setVisibility(View.GONE);
        m_StreetViewFragment.getView().setAlpha(0);
        start_street_view = (Button) findViewById(R.id.enable_streetView);
        start_street_view.setVisibility(View.GONE);
        start_street_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createStreetView();
            }
        });

        GoogleAnalyticsHelper.trackEvent(((ApplicationController) getApplication()).getAppTracker(), "Stop", "View", stop.getSTOP_CODE() + ":" + stop.getSTOP_DESCR());
        // The button stays visible until createStreetView gets a panorama and hides it.
        start_street_view.setVisibility(View.VISIBLE);


        // Does the same as the Street View button.
        more36.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createStreetView();
            }
        });

        // Opens the home screen at fragment index 4, with this stop passed as an extra.
        more35.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent routing_intent = new Intent(getApplicationContext(), ActivityHome.class);
                routing_intent.putExtra("startAtFragment", 4);
                routing_intent.putExtra("stop", stop);
                startActivity(routing_intent);
            }
        });

        // When offline, shows a notice for 600000 ms (ten minutes) that can be swiped away;
        // getStops also skips the arrivals poll in that case.
        if (MyUtils.getInstance(this).isNetworkAvailable(this) == false) {
            SuperCardToast superCardToast = new SuperCardToast(this, SuperToast.Type.BUTTON);
            superCardToast.setDuration(600000);
            superCardToast.setSwipeToDismiss(true);
            superCardToast.setText(getResources().getString(R.string.no_internet_fragment_home));
            superCardToast.setButtonIcon(SuperToast.Icon.Dark.EXIT, "");
            superCardToast.show();
        }

    }

    /**
     * Runs after loadStop and again from onResume if onPause cancelled the route load. The task is
     * kept in a field so onPause can cancel it.
     */
    private void loadDataToView() {
        setIsFavorite(stop.isFavorite());
        asyncDbRoutes = new AsyncDbRoutes();
        asyncDbRoutes.execute(String.valueOf(stop.getSTOP_ID()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loadStop and the schedule task open their own handles; only the shared one is closed
        // here.
        db.close();
    }

    /**
     * Before the menu exists this returns at once; onCreateOptionsMenu calls it again, so the star
     * is tinted in either order. A colour resource that resolves to 0 skips the tint.
     */
    public void setIsFavorite(boolean isFavorite) {
        if (menuStar == null)
            return;
        int highlightColor = 0;
        if (isFavorite) {
            highlightColor = getResources().getColor(R.color.project_color);
        } else {
            highlightColor = getResources().getColor(R.color.demoextra_card_weather_city_color);
        }
        if (highlightColor != 0) {
            final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
            if (menuStar.getIcon() != null)
                menuStar.getIcon().setColorFilter(colorFilter);
        }

    }


    /**
     * Runs on the first tap of either Street View control; later taps return once mPanorama is
     * set.
     */
    private void createStreetView() {
        if (mPanorama != null || m_StreetViewFragment == null) {
            return;
        }
        // This can return null when the panorama is not ready; mPanorama then stays null, so a
        // later tap tries again.
        mPanorama = m_StreetViewFragment.getStreetViewPanorama();

        if (mPanorama != null) {

            start_street_view.setVisibility(View.GONE);
            m_StreetViewFragment.getView().setVisibility(View.VISIBLE);
            m_StreetViewFragment.getView().animate().alpha(1);


            // Copies the current camera and replaces only its bearing with the stop's heading; a
            // duration of 0 makes the move immediate.
            StreetViewPanoramaCamera.Builder m = new StreetViewPanoramaCamera.Builder(mPanorama.getPanoramaCamera());
            if (stop.getHeading() != (m.bearing)) {
                m.bearing = (float) stop.getHeading();
            }
            mPanorama.animateTo(m.build(), 0);


            // Looks for panorama imagery within 50 metres of the stop's coordinates.
            mPanorama.setPosition(new LatLng(stop.getSTOP_LAT(), stop.getSTOP_LNG()), 50);
            mPanorama.setStreetNamesEnabled(true);
        }

    }

    /**
     * Rebuilds the adapter from routes on every call; train_time decides whether the header shows
     * the current time (true) or "-" (false).
     */
    public void setupAdapter(boolean train_time) {
        List<Routes> modified_routesNotArrivingGlobal = new ArrayList<Routes>();
        // Appends into routes itself, not into a copy. With the flag set, the arrivals handler
        // keeps routes without arrivals out of routes and empties this list before its own calls,
        // so they join only when the schedule task finishes.
        if (ApplicationController.NextHourDeparturesAtStopOrderdByTime && routesNotArrivingGlobal != null) {
            for (int i = 0; i < routesNotArrivingGlobal.size(); i++) {
                routes.add(routesNotArrivingGlobal.get(i));
            }
        }

        if (ApplicationController.isIOANNINA){
            for (Routes r : routes){
                // && binds tighter than ||, so a route is kept if it has at least one scheduled
                // departure or at least one live arrival. A route whose departures were cleared by
                // the two-hour window and that has no arrival is dropped.
                if (r.getNEXT_DEPARTURES() != null && r.getNEXT_DEPARTURES().size()>0 || (r.getRoute_Arrivals() != null && r.getRoute_Arrivals().size()>0)){
                    modified_routesNotArrivingGlobal.add(r);
                }
            }
        } else {
            // Shares the routes list itself rather than a filtered copy.
            modified_routesNotArrivingGlobal = routes;
        }

        adapterRoutes = new AdapterRoutes(getApplicationContext(), R.layout.rowlist_stops, modified_routesNotArrivingGlobal, stop);
        // The scroll position is read before the adapter is replaced and restored afterwards, so a
        // refresh every 20 s does not jump the list to the top.
        int scrollPosition = routesListView.getFirstVisiblePosition();
        routesListView.setAdapter(adapterRoutes);

        // The menu without the reminder entry is used when reminders are disabled.
        int menu_xml = R.menu.activity_stop_routes_action_list;
        if (ApplicationController.isReminderEnabled == false) {
            menu_xml = R.menu.activity_stop_routes_action_list_no_reminder;
        }
        final int finalMenu_xml = menu_xml;
        routesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The route is read from the adapter that is current when an option is picked,
                // which a poll may have rebuilt since the sheet opened.
                new BottomSheet.Builder(ActivityStop.this).title(null).sheet(finalMenu_xml).listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Routes rt = adapterRoutes.getItem(position);
                        switch (which) {
                            case R.id.add_reminder: {
                                // Clears the departures on the route object that the list also
                                // shows, before the route is passed on.
                                rt.setNEXT_DEPARTURES(null);

                                // Each action is posted 1 ms later on the main thread, so it runs
                                // after the sheet's click callback returns.
                                Handler h = new Handler();
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        GoogleAnalyticsHelper.trackEvent(((ApplicationController) ActivityStop.this.getApplication()).getAppTracker(), "Stop", "RouteSelection", "AddReminder");
                                        // The shared handle is closed before leaving; onDestroy
                                        // closes it again.
                                        db.close();
                                        Intent myIntent = new Intent(ActivityStop.this, ActivityReminderAdd.class);
                                        myIntent.putExtra("route", rt).putExtra("Stop", stop);
                                        startActivity(myIntent);
                                    }
                                }, 1);

                                break;
                            }
                            case R.id.show_line_departs: {
                                Handler h_schedule = new Handler();
                                h_schedule.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        GoogleAnalyticsHelper.trackEvent(((ApplicationController) ActivityStop.this.getApplication()).getAppTracker(), "Stop", "RouteSelection", "Timetables");

                                        Intent myIntent = new Intent(ActivityStop.this, ActivityRouteDetail.class);

                                        // The master line is found by LINE_ID, and the Lines row
                                        // only when MasterLinesNotUsedForUI is set; otherwise
                                        // "showSpecificLine" is null. With no master line the user
                                        // gets an error toast and stays on this screen.
                                        MasterLine ml = db.getMasterLine(rt.getLINE_ID());
                                        Lines lin = null;
                                        if (ApplicationController.MasterLinesNotUsedForUI) {
                                            lin = db.getLine(rt.getLINE_ID());
                                        }
                                        if (ml == null) {
                                            Toast.makeText(ActivityStop.this, R.string.somethingwentworng, Toast.LENGTH_SHORT).show();
                                        } else {
                                            db.close();
                                            myIntent.putExtra("showTimetables", ml)
                                                    .putExtra("actionToTake", "showTimetables")
                                                    .putExtra("showSpecificLine", lin);

                                            startActivity(myIntent);
                                        }


                                    }
                                }, 1);

                                break;
                            }

                            case R.id.show_bus_locs: {
                                Handler h_bus_locations_ = new Handler();
                                h_bus_locations_.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        GoogleAnalyticsHelper.trackEvent(((ApplicationController) ActivityStop.this.getApplication()).getAppTracker(), "Stop", "RouteSelection", "BusLocation");
                                        // "ArrivingBus" is the route's first live arrival, or null
                                        // when it has none.
                                        Arrivals arr = null;
                                        if (rt != null && rt.getRoute_Arrivals() != null && rt.getRoute_Arrivals().size() > 0) {
                                            arr = rt.getRoute_Arrivals().get(0);
                                        }
                                        rt.setNEXT_DEPARTURES(null);
                                        MasterLine ml = db.getMasterLine(rt.getLINE_ID());
                                        Lines lin = null;
                                        if (ApplicationController.MasterLinesNotUsedForUI) {
                                            lin = db.getLine(rt.getLINE_ID());
                                        }
                                        if (ml == null) {
                                            Toast.makeText(ActivityStop.this, R.string.somethingwentworng, Toast.LENGTH_SHORT).show();
                                            Log.d(TAG, "cannot get line_id(int) for " + String.valueOf(rt.getLINE_ID()));
                                        } else {
                                            db.close();
                                            // Opens the detail screen at fragment index 2 as a new
                                            // task, with skipHome set.
                                            startActivity(new Intent(ActivityStop.this, ActivityRouteDetail.class).putExtra("actionToTake", "showBusLocations")
                                                    .putExtra("Route", rt)
                                                    .putExtra("Stop", stop)
                                                    .putExtra("ArrivingBus", arr)
                                                    .putExtra("startAtFragment", 2)
                                                    .putExtra("showSpecificLine", lin)
                                                    .putExtra("showTimetables", ml)
                                                    .putExtra("skipHome", true)
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                        }
                                    }
                                }, 1);
                                break;
                            }
                        }
                    }
                }).show();
            }
        });
        // Restores the row read before setAdapter.
        routesListView.setSelectionFromTop(scrollPosition, 0);
        // True only when arrival or schedule data has just been applied, so "-" marks a list built
        // from the database alone.
        if (train_time)
            routesTime.setText(myUtils.getCurDateAsSystem(getApplication()));
        else
            routesTime.setText("-");
    }

    AsyncDbRoutes asyncDbRoutes;

    /**
     * Only the route load is cancelled; loadStop and the schedule task keep running.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Removes any pending callbacks from the task queue
        mHandler.removeCallbacks(mArrivalTimesChecker);
        if (asyncDbRoutes != null) {
            asyncDbRoutes.cancel(true);
        }


    }

    @Override
    public void onResume() {
        // Restarts polling once routes are loaded, or restarts a route load that onPause
        // cancelled.
        super.onResume();
        // routes is null until AsyncDbRoutes finishes, so the resume right after creation skips
        // polling. getStops starts it in that case, and a load that onPause cancelled starts again.
        if (mArrivalTimesChecker != null && routes != null && stop != null) {
            mArrivalTimesChecker.run();
        } else if (asyncDbRoutes != null && asyncDbRoutes.isCancelled()) {
            loadDataToView();
        }
    }

    /**
     * Called once the routes are loaded: the list first shows the database routes with "-" as its
     * time, and polling starts only when the network is available.
     */
    public void getStops() {
        setupAdapter(false);
        if (MyUtils.getInstance(this).isNetworkAvailable(this)) {
            mArrivalTimesChecker.run();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activitystop, menu);
        menuStar = menu.findItem(R.id.add_fav);
        // Tints the menu with the project colour; the star's favorite tint is then applied on top
        // of it.
        MyUtils.fillColorMenu(menu, getResources().getColor(R.color.project_color));
        setIsFavorite(stop.isFavorite());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Toggles the favorite row of type 1 for this stop id. The local flag and the star change
        // only when the database call reports success.
        if (id == R.id.add_fav) {
            if (stop.isFavorite()) {
                if (db.deleteFavorite(1, stop.getSTOP_ID())) {
                    Toast.makeText(this, R.string.favorites_deleted, Toast.LENGTH_SHORT).show();
                    stop.setFavorite(false);
                    setIsFavorite(false);
                } else {
                    Toast.makeText(this, R.string.somethingwentworng, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (db.insertFavorite(1, stop.getSTOP_ID())) {
                    stop.setFavorite(true);
                    setIsFavorite(true);
                    Toast.makeText(this, R.string.favorites_added, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.somethingwentworng, Toast.LENGTH_SHORT).show();
                }
            }
            // Returns here, so the add_fav icon skips the shared tint below; all other ids fall
            // through to it and to super.
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == cn.pedant.SweetAlert.R.id.home) {
            startActivity(new Intent(getApplicationContext(), ActivityHome.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));

        } else if (id == R.id.map_view) {
            // Empties the arriving routes and lines on this activity's own stop object before
            // sending it, as a one-item list, to the map.
            ArrayList<Stops> stops = new ArrayList<Stops>();
            stop.setArrivingRoutes(new ArrayList<Routes>());

            stop.setLines(new ArrayList<Lines>());
            stops.add(stop);
            startActivity(new Intent(this, ActStopsMap.class).putExtra("Stops", stops));
        }

        // Tints the selected item's icon, if it has one, with the project colour.
        final int highlightColor = getResources().getColor(R.color.project_color);
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
        if (item.getIcon() != null)
            item.getIcon().setColorFilter(colorFilter);

        return super.onOptionsItemSelected(item);
    }

    /**
     * routes must be non-null here, since its arrivals are cleared first so that each response
     * rebuilds them from scratch. Volley delivers both callbacks on the main thread.
     */
    public void getArrivngRoutes(int stopId) {
        progressBar.progressiveStart();
        for (Routes r : routes) {
            r.setRoute_Arrivals(new ArrayList<Arrivals>());
        }

        String url = "http://buses.example/el/api/getStopArrivals/" + stopId + "/?a=1";

        Log.d(TAG, "Request is: " + url);
        // Request a string response from the provided URL.
        StringRequest req = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        Log.d(TAG, "Response is: " + res);
                        Log.d(TAG, "end");
                        List<Routes> routesNotArriving = new ArrayList<>();
                        routesNotArrivingGlobal = new ArrayList<>();

                        try {
                            // The response is a JSON array of objects with route_code, veh_code
                            // and btime2. For example, {"route_code":12,"veh_code":5,"btime2":3}
                            // adds Arrivals(5, 3) to every route whose ROUTE_ID is 12; entries
                            // matching no route are ignored, and several entries for one route all
                            // accumulate.
                            JSONArray array = new JSONArray(res);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                int route_code = obj.getInt("route_code");
                                for (Routes r : routes) {
                                    if (r.getROUTE_ID() == route_code) {
                                        r.getRoute_Arrivals().add(new Arrivals(obj.getInt("veh_code"), obj.getInt("btime2")));
                                    }
                                }
                            }
                            // Sorts by the natural order of Routes, then splits arriving from not
                            // arriving; the arriving ones are copied back in reverse, so sorted A,
                            // B, C becomes C, B, A.
                            Collections.sort(routes);
                            List<Routes> routesArriving = new ArrayList<>();
                            for (Routes r : routes) {
                                if (r.getRoute_Arrivals().size() < 1) {
                                    routesNotArriving.add(r);
                                } else {
                                    routesArriving.add(r);
                                }
                            }
                            routes = new ArrayList<Routes>();
                            for (int i = routesArriving.size() - 1; i >= 0; --i)
                                routes.add(routesArriving.get(i));
                            // Order the routes without arrivals by line code.
                            Comparator<Routes> comp = new Comparator<Routes>() {
                                @Override
                                public int compare(final Routes a, final Routes b) {
                                    return a.getLINE_CODE().compareTo(b.getLINE_CODE());
                                }
                            };
                            // Without the flag, routes without arrivals are sorted by line code
                            // and appended now; with it, they stay out of routes until
                            // setupAdapter appends them in departure-time order.
                            if (ApplicationController.NextHourDeparturesAtStopOrderdByTime == false)
                                Collections.sort(routesNotArriving, comp);
                            if (ApplicationController.NextHourDeparturesAtStopOrderdByTime == false)
                                for (int i = 0; i < routesNotArriving.size(); i++) {
                                    routes.add(routesNotArriving.get(i));
                                }

                            // The header now shows the current time.
                            setupAdapter(true);
                            progressBar.progressiveStart();
                            progressBar.progressiveStop();
                        } catch (Throwable t) {
                            // Any failure while reading the response, such as bad JSON or a
                            // missing key, treats the routes as not arriving, and the adapter
                            // shows "-" instead of a time until their schedules are loaded.
                            routesNotArriving.addAll(routes);
                            // setupAdapter appends them again from routesNotArrivingGlobal
                            if (ApplicationController.NextHourDeparturesAtStopOrderdByTime)
                                routes = new ArrayList<Routes>();
                            progressBar.progressiveStart();
                            progressBar.progressiveStop();
                            setupAdapter(false);
                        } finally {
                            // Runs after success and after failure; the schedule task starts only
                            // when at least one route lacks arrivals.
                            if (routesNotArriving.size() > 0) {
                                routesNotArrivingGlobal = routesNotArriving;
                                loadSchedulesForNotArriving task = new loadSchedulesForNotArriving();
                                task.setTag(0);
                                task.execute();
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the list and header stay as they were; the next poll is still
                        // scheduled, because the runnable reposts itself whatever the response.
                        Log.d(TAG, "That didn't work!" + error.toString());
                        progressBar.progressiveStart();
                        progressBar.progressiveStop();
                    }
                });
        // Tags the request with a method name read from the current stack trace.
        req.setTag(Thread.currentThread().getStackTrace()[1].getMethodName());
        volleyRequestSingletton.getInstance(getApplicationContext()).addToRequestQueue(req);
    }


    /**
     * Fills routesNotArrivingGlobal with scheduled departures on a worker thread, optionally keeps
     * only those within the next two hours, and redraws the list when done.
     */
    public class loadSchedulesForNotArriving extends AsyncTask<String, Void, String> {
        /**
         * Opened in onPreExecute on the main thread and closed in onPostExecute or onCancelled.
         */
        MyDatabase db;
        int tag;

        public int getTag() {
            return tag;
        }

        public void setTag(int tag) {
            this.tag = tag;
        }

        @Override
        protected String doInBackground(String... params) {
            Date now = new Date();
            for (Routes item : routesNotArrivingGlobal) {
                // The first schedule returned is taken as the next departure.
                item.setNEXT_DEPARTURES(db.getSchedules(item.getMASTERLINE_ID(), item.getROUTE_TYPE(), item.getLINE_ID()));

                // The time of the next departure, used to sort the routes by the
                // hour and minute of their next departure.
                Schedules it = null;
                if (item.getNEXT_DEPARTURES().size() > 0) {
                    it = item.getNEXT_DEPARTURES().get(0);
                }
                // The first start time, parsed from "HH:MM", is set on today's date. For example,
                // at 14:00:00 a 15:30 start gives diff = 5400 and is kept; 16:05 gives 7500 and
                // 13:50 gives -600, and both clear the departures.
                if (ApplicationController.OnlyNextHourDepartures && it != null) {
                    Calendar cal = Calendar.getInstance();
                    int hour = Integer.parseInt(it.getSde_start1().split(":")[0]);
                    int min = Integer.parseInt(it.getSde_start1().split(":")[1]);
                    cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), hour, min, 0);
                    // next_departure is set even when the window then clears the departures, so
                    // the sort below still uses it.
                    item.next_departure = cal.getTime();
                    long diff = (cal.getTimeInMillis() / 1000) - (now.getTime() / 1000);
                    // 7202 s is two hours and two seconds.
                    if (diff < 0 || diff > 7202) {
                        item.setNEXT_DEPARTURES(null);
                    } else {
                        Log.d(TAG, "");
                    }
                }
            }

            // Routes with arrivals come first, the rest are ordered by the time of
            // their next departure, routes without one last.
            Comparator<Routes> comp_date = new Comparator<Routes>() {
                @Override
                public int compare(final Routes a, final Routes b) {
                    // Have arrivals
                    int res = 0;
                    if (a.getRoute_Arrivals().size() > 0 && b.getRoute_Arrivals().size() == 0) {
                        res = -1;
                    } else if (a.getRoute_Arrivals().size() == 0 && b.getRoute_Arrivals().size() > 0) {
                        res = 1;
                    } else if (a.next_departure != null && b.next_departure != null) {
                        // a before b
                        if (a.next_departure.before(b.next_departure)) {
                            res = -1;
                        }
                        // a after b
                        else if (a.next_departure.after(b.next_departure)) {
                            res = 1;
                        }
                        // b == a
                        else
                            res = 0;

                    } else if (a.next_departure != null) {
                        res = -1;
                    } else if (b.next_departure != null) {
                        res = 1;
                    }


                    return res;
                }
            };

            // The sorted order holds when setupAdapter appends this list to routes.
            if (ApplicationController.NextHourDeparturesAtStopOrderdByTime) {
                Collections.sort(routesNotArrivingGlobal, comp_date);
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if (db != null) {
                db.close();
            }
            // Redraws with the departures now attached to the routes.
            setupAdapter(true);
        }

        @Override
        protected void onPreExecute() {
            db = new MyDatabase(getApplicationContext());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Reloads the stop row on a worker thread using its own database handle, then hands control to
     * loadDataToView.
     */
    private class loadStop extends AsyncTask<Object, String, String> {

        private MyDatabase db;
        Location location;

        @Override
        protected void onPreExecute() {
            db = new MyDatabase(getApplicationContext());
            progressBar.progressiveStart();

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(Object... params) {

            if (this.isCancelled()) {
                this.cancel(true);
            }
            Log.d(TAG, "doInBackground");
            if (db != null) {
                // Reload the stop from the database.
                stop = db.getStop(stop.getSTOP_ID());

            }
            return "Executed";
        }


        @Override
        protected void onPostExecute(String result) {
            if (db != null) {
                db.close();
            }

            // loadDataToView runs only on completion, so a cancelled reload never loads the
            // routes.
            progressBar.progressiveStop();
            loadDataToView();
        }


        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(String s) {
            // Closes the handle and stops the bar; the route load is not started.
            if (db != null) {
                db.close();
            }
            progressBar.progressiveStop();
        }
    }

    /**
     * Loads the routes for a stop id on a worker thread, using the activity's shared database
     * handle, then calls getStops.
     */
    private class AsyncDbRoutes extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // The stop id arrives as a string and is parsed back to an int.
            int stopId = Integer.parseInt(params[0]);
            if (db != null) {
                // Get the routes serving the stop.
                routes = db.getRoutes(stopId);
            }
            return "Executed";
        }


        @Override
        protected void onPostExecute(String result) {
            // Shows the routes and starts polling.
            getStops();

            progressBar.progressiveStart();
            progressBar.progressiveStop();
        }

        @Override
        protected void onPreExecute() {
            progressBar.progressiveStart();

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            // Starts and then stops the bar, ending its loading state after a cancelled load.
            progressBar.progressiveStart();
            progressBar.progressiveStop();
        }
    }

}
