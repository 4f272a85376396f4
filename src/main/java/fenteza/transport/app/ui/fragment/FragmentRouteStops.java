/*
 * Shows one line's routes and the stops of the chosen route on a page of ActivityRouteDetail's
 * pager, and fetches that route's timetable from a web API into a sliding panel. Control runs in a
 * chain: fetchData fills the lines, loadDataToList binds them and picks a line, and the line
 * listener runs LoadRoutes. Picking a route runs LoadRouteStops, which ends in
 * loadRouteStopsToList, and expanding the panel then calls web_getSchedules. Each database task
 * opens MyDatabase on the main thread, queries in the background and closes it in onPostExecute.
 * The static searchItem, masterline and isRouteDetails are written by newInstance and shared by
 * every instance.
 */
package fenteza.transport.app.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import fenteza.transport.app.adapter.AdapterListViewRouteStops;
import fenteza.transport.app.adapter.AdapterScheds;
import fenteza.transport.app.adapter.AdapterSpinnerLines;
import fenteza.transport.app.adapter.AdapterSpinnerRoutes;
import fenteza.transport.app.adapter.AdapterSpinnerShcedulesCats;
import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.Lines;
import fenteza.transport.app.model.MasterLine;
import fenteza.transport.app.model.RouteStop;
import fenteza.transport.app.model.Routes;
import fenteza.transport.app.model.Schedules;
import fenteza.transport.app.model.SchedulesCats;
import fenteza.transport.app.model.SearchResults;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.network.Api;
import fenteza.transport.app.network.volleyRequestSingletton;
import fenteza.transport.app.ui.activity.ActRouteMap;
import fenteza.transport.app.ui.activity.ActivityRouteDetail;
import fenteza.transport.app.ui.activity.ActivityStop;

import utils.GoogleAnalyticsHelper;
import utils.MyUtils;

public class FragmentRouteStops extends Fragment {

    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Static, so each newInstance call overwrites it for all instances. It is set to null after
     * its route has been looked up once in the routes spinner, so a search result drives the
     * selection only once.
     */
    private static SearchResults searchItem;
    /**
     * Read by LoadLines to load the lines and handed to every AdapterScheds built for the
     * timetable.
     */
    static MasterLine masterline;
    private String TAG = this.getClass().getSimpleName();
    public Menu menu;
    public SlidingUpPanelLayout timetablesSlidingLayer;
    /**
     * Only when true can loadRouteStopsToList give the timetable panel a visible handle.
     */
    static boolean isRouteDetails;
    /**
     * Set true each time stops are bound and cleared when a schedules request starts, so expanding
     * the panel again for the same route sends no new request. A failed request sets it back to
     * true so the next expansion retries.
     */
    boolean isSelectedRouteChanged = false;
    View rootView;
    private ActivityRouteDetail parent;
    private Spinner linesSpinner, routesSpinner;
    private ListView stopsListView, list_toScheds;
    private AdapterSpinnerLines linesAdapter;
    private AdapterSpinnerRoutes routesAdapter;
    private AdapterListViewRouteStops routeStopsAdapter;
    private AdapterScheds adapterScheds;
    private List<Schedules> list_schedules;
    private StringRequest schedulesRequest;
    /**
     * Set to true when setUserVisibleHint arrives after the view exists, whatever the visibility
     * value, and to false when it arrives before. onCreateView loads eagerly only while it is
     * false.
     */
    private boolean isViewShown = false;

    public Routes getSelectedRoute() {
        return selectedRoute;
    }

    public void setSelectedRoute(Routes selectedRoute) {
        this.selectedRoute = selectedRoute;
    }

    /**
     * Null until a real route is picked, and null again after the placeholder route is picked.
     * Both the map item and web_getSchedules read it.
     */
    private Routes selectedRoute;
    private Spinner spinner_cats;

    /**
     * Only the section number goes into the arguments Bundle. The other three values go into
     * static fields, so the values from the last call apply to every fragment.
     */
    public static FragmentRouteStops newInstance(int sectionNumber, SearchResults si, boolean isRouteDet, MasterLine ml) {
        FragmentRouteStops fragment = new FragmentRouteStops();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        searchItem = si;
        masterline = ml;
        isRouteDetails = isRouteDet;
        return fragment;
    }

    public FragmentRouteStops() {
    }

    /**
     * One-shot target. The routes listener sets it back to null after scanning for a match, so
     * later selections are the user's own.
     */
    Routes preselectedRoute;
    /**
     * Makes sure fetchData runs once, whether onCreateView or setUserVisibleHint gets there first.
     */
    private boolean alreadyLoaded = false;
    private List<Lines> lines = new ArrayList<Lines>();
    private List<Routes> routes = new ArrayList<Routes>();
    /**
     * Replaced wholesale by LoadRouteStops on a background thread and by initStops. Adapters are
     * built over whichever list is current.
     */
    private List<RouteStop> RouteStops = new ArrayList<RouteStop>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Log.d(TAG, "onCreate");
        GoogleAnalyticsHelper.sendScreenName(((ApplicationController) getActivity().getApplication()).getAppTracker(), "View~RouteStops");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreateView");

        // The fragment assumes its host is ActivityRouteDetail and uses its pager, progressBar,
        // line and preselected fields throughout.
        parent = (ActivityRouteDetail) getActivity();

        /**
         * Inflate layout and setup Views.
         */
        rootView = inflater.inflate(R.layout.fragment_route1, container, false);

        /**
         * Set Up lines Spinner, ListView etc
         */
        setupFields();


        if (savedInstanceState == null) {
            Log.d(TAG, "savedInstanceState is null");
        }

        /**
         * Only on first creation pref
         */
        if (!isViewShown && parent.pager.getCurrentItem() == 1) {

            fetchData();
            alreadyLoaded = true;
        }


        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // getView is non-null only after onCreateView has returned, so a hint that comes before
        // creation only resets isViewShown.
        if (this.getView() != null) {
            isViewShown = true;

            if (!alreadyLoaded) {

                fetchData();
                alreadyLoaded = true;


            } else {
                // On coming back to this page, if another page changed the parent's preselected
                // route, the lines are rebound so the selection follows. For example, with route
                // 12 shown and preselected 15, loadDataToList selects 15's line, and the routes
                // listener then selects 15.
                if (parent.preselected != null && isVisibleToUser) {
                    Routes selected = (Routes) routesSpinner.getSelectedItem();
                    if (selected != null) {
                        if (selected.getROUTE_ID() != parent.preselected.getROUTE_ID()) {
                            preselectedRoute = parent.preselected;
                            loadDataToList();
                        }
                    }
                }
            }
        } else {
            isViewShown = false;
        }
    }

    public void fetchData() {


        // In this mode the lines list is just the parent's line and is bound right away, with no
        // database read. Otherwise LoadLines reads the masterline's lines in the background.
        if (ApplicationController.MasterLinesNotUsedForUI) {
            lines = new ArrayList<>();
            lines.add(parent.line);
            loadDataToList();
        } else {
            new LoadLines().execute("");
        }
    }

    public void setupFields() {
        linesSpinner = (Spinner) rootView.findViewById(R.id.spinner_lines);
        routesSpinner = (Spinner) rootView.findViewById(R.id.spinner_directions);
        stopsListView = (ListView) rootView.findViewById(R.id.listView_stops);
        list_toScheds = (ListView) rootView.findViewById(R.id.list_toScheds);
        spinner_cats = (Spinner) rootView.findViewById(R.id.spinner_cats);

        // This adapter is not bound to linesSpinner here. loadDataToList builds and binds a new
        // one over the current lines list.
        linesAdapter = new AdapterSpinnerLines(getActivity().getApplicationContext(), R.layout.custom_spinner_item, lines);

        initLines();

        spinner_cats.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The category comes from the spinner's own adapter, and a null item is ignored.
                SchedulesCats category = (SchedulesCats) adapterView.getAdapter().getItem(position);
                if (category != null)
                    bindOnlyCategorizedSheds(category);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {

            }
        });
        linesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Reads the linesAdapter field, which loadDataToList sets to the same adapter it
                // binds to the spinner.
                Lines line = linesAdapter.getItem(position);


                // The old stops are cleared before the routes change, so the list never shows
                // stops of another line.
                initStops();
                // A line with ID -1 reads no database: it binds an empty routes list instead.
                if (line.getLINE_ID() == -1) {
                    initRoutes();
                    loadRoutesToList();
                } else {
                    new LoadRoutes().execute(line.getLINE_ID() + "");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {

            }
        });

        /**
         * Save the Route in parent's Preselected object
         */
        routesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                Routes route = routesAdapter.getItem(position);

                /**
                 * This condition is for preselect route
                 */
                if (preselectedRoute != null) {
                    for (int i = 0; i < routesSpinner.getAdapter().getCount(); i++) {

                        Routes l = (Routes) routesSpinner.getAdapter().getItem(i);
                        if (l.getROUTE_ID() == preselectedRoute.getROUTE_ID()) {

                            routesSpinner.setSelection(i);

                            break;
                        }
                    }
                    preselectedRoute = null;

                } else {
                    /**
                     * This condition is for the route of a search result
                     */
                    if (searchItem != null) {
                        // Same scan for the search result's route code. searchItem is set to null
                        // whether or not a match was found.
                        for (int i = 0; i < routesSpinner.getAdapter().getCount(); i++) {

                            Routes l = (Routes) routesSpinner.getAdapter().getItem(i);
                            if (l.getROUTE_ID() == searchItem.getRoute_Code()) {

                                routesSpinner.setSelection(i);
                                break;

                            }
                        }
                        searchItem = null;
                    }

                    /**
                     * Placeholder entry selected: clear the stops
                     */
                    else {
                        // The entry with ROUTE_ID -1 clears the stops, leaves selectedRoute null
                        // and hides the timetable handle, as loadRouteStopsToList does with no route. The
                        // map menu item then treats it as no route chosen, and an expanded panel
                        // fetches no schedules. The routes stay: the spinner still offers them.
                        if (route.getROUTE_ID() == -1) {
                            initStops();
                            selectedRoute = null;
                            isSelectedRouteChanged = false;
                            timetablesSlidingLayer.setPanelHeight(0);
                            return;
                        }
                    }
                }
                /**
                 * Selected Route Global
                 */
                selectedRoute = route;
                // Stored on the parent so that other pages, and setUserVisibleHint on return, can
                // restore this route.
                parent.preselected = route;

                System.out.println(route.getROUTE_DESCR());

                // The ID is passed as text and parsed back to int in doInBackground.
                new LoadRouteStops().execute(route.getROUTE_ID() + "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {

            }
        });

        /**
         * Click event for every individual row
         */
        stopsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                RouteStop st = (RouteStop) adapterView.getItemAtPosition(position);

                // Opens the stop screen with the tapped row's stop under the "Stop" extra.
                startActivity(new Intent(getActivity(), ActivityStop.class).putExtra("Stop", st.getStop()));
            }

        });

        timetablesSlidingLayer = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        timetablesSlidingLayer.setOnClickListener(null);

        timetablesSlidingLayer.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelExpanded(View panel) {
                Log.d(TAG, "onPanelExpanded");
                // Each expansion calls this, but a request is sent only while
                // isSelectedRouteChanged is true.
                web_getSchedules();

            }

            @Override
            public void onPanelCollapsed(View panel) {
                Log.d(TAG, "onPanelCollapsed");
            }

            @Override
            public void onPanelAnchored(View panel) {
                Log.d(TAG, "onPanelAnchored");

            }

            @Override
            public void onPanelHidden(View panel) {
                Log.d(TAG, "onPanelHidden");
            }
        });
    }

    /**
     * Filters the last fetched list_schedules by category code and binds a fresh AdapterScheds. It
     * runs only after a successful fetch has given spinner_cats an adapter, so list_schedules is
     * set by then.
     */
    private void bindOnlyCategorizedSheds(SchedulesCats category) {
        List<Schedules> onlyCategorized = new ArrayList<>();
        for (Schedules item : list_schedules) {
            if (item.getSdc_code() == category.getSdc_code())
                onlyCategorized.add(item);
        }
        adapterScheds = new AdapterScheds(getActivity().getApplicationContext(), R.layout.row_scheds, onlyCategorized, masterline, parent.line);
        list_toScheds.setAdapter(adapterScheds);
    }

    public void web_getSchedules() {
        // The flag is cleared before the request goes out, so expanding again while it is in
        // flight does not send a second one.
        if (isSelectedRouteChanged) {
            isSelectedRouteChanged = false;
            // A new list for every request. The response listener appends parsed rows to it, and
            // the category code reads it.
            list_schedules = new ArrayList<>();
            if (adapterScheds != null)
                adapterScheds.clear();

            // Each path through setupNewAdapter calls progressiveStop, so this start is always
            // matched.
            parent.progressBar.progressiveStart();

            String lang;
            if (MyUtils.isNotGreek())
                lang = "en";
            else
                lang = "el";
            String url = Api.getSchedules(lang, selectedRoute.getROUTE_ID(), 1, "null");
            StringRequest req = new StringRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String res) {

                    Log.d(TAG, "Response is: " + res);
                    Log.d(TAG, "end");
                    try {
                        JSONArray array = new JSONArray(res);
                        // %tR formats the current time as zero-padded 24-hour "HH:MM", so plain
                        // string comparison orders times. For example, "10:05".compareTo("09:45")
                        // is positive.
                        String now = String.format("%tR", System.currentTimeMillis());
                        boolean nextSet = false;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            Schedules temp = new Schedules();
                            temp.setLine_id_gr(obj.getString("line_id_gr"));
                            temp.setLine_code(obj.getInt("line_code"));
                            temp.setSdc_code(obj.getInt("sdc_code"));
                            temp.setSdc_des(obj.getString("sdc_desc"));
                            temp.setCd(obj.getInt("cd"));
                            temp.setSde_start1(obj.getString("sde_start1"));
                            // The rows come in time order: the first one at or after now (HH:MM) is the next departure.
                            temp.setNext(!nextSet && temp.getCd() == 1 && temp.getSde_start1().compareTo(now) >= 0);
                            // Once one row is flagged, nextSet stays true, so at most one row is
                            // marked. At 09:45 with cd=1 rows 09:30, 10:05 and 10:40, only 10:05
                            // is marked.
                            nextSet |= temp.isNext();

                            list_schedules.add(temp);
                        }
                        setupNewAdapter(true);
                    } catch (Throwable t) {
                        setupNewAdapter(false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "That didn't work!" + error.toString());
                    setupNewAdapter(false);

                }
            });
            req.setTag(Thread.currentThread().getStackTrace()[1].getMethodName());//Set a tag to cancel request later
            // Kept so onDestroy can cancel it. The tag is not used for that.
            schedulesRequest = req;
            volleyRequestSingletton.getInstance(getActivity()).addToRequestQueue(req);
        }
    }

    private void setupNewAdapter(boolean result) {
        if (result) {
            // Expands the panel to show the data. The flag is already false, so any expansion
            // callback does not fetch again.
            timetablesSlidingLayer.expandPanel();
            // Categories come from the fetched rows. Binding a non-empty adapter selects its first
            // entry, and the category listener then binds that category's timetable.
            spinner_cats.setAdapter(new AdapterSpinnerShcedulesCats(getActivity().getApplicationContext(), android.R.layout.simple_list_item_2, getCatsFromScheds(list_schedules)));

            parent.progressBar.progressiveStop();

        } else {
            // Re-arms the fetch so the next panel expansion retries the same route.
            isSelectedRouteChanged = true;
            somethingWentWrong();
            parent.progressBar.progressiveStop();

        }
    }

    /**
     * Builds the distinct categories from the list_schedules field in first-seen order, with a
     * linear search of the result for each row. Codes 1,1,2,1 give [1,2], and each entry takes its
     * description and cd from the first row with that code.
     */
    public List<SchedulesCats> getCatsFromScheds(List<Schedules> scheds) {
        List<SchedulesCats> res = new ArrayList<>();

        for (Schedules item : list_schedules) {
            boolean alreadyInserted = false;
            for (SchedulesCats item_cats : res) {
                if (item_cats.getSdc_code() == item.getSdc_code()) {
                    alreadyInserted = true;
                    break;
                }
            }
            if (!alreadyInserted) {
                res.add(new SchedulesCats(item.getSdc_code(), item.getSdc_des(), item.getCd()));
            }
        }
        return res;
    }

    public void somethingWentWrong() {
        Toast.makeText(getActivity(), R.string.somethingwentworng, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replacing the list does not touch routesAdapter. Callers bind the new list through
     * loadRoutesToList.
     */
    public void initRoutes() {
        // Also stops the shared progress bar, as every init method here does.
        parent.progressBar.progressiveStop();

        routes = new ArrayList<>();
    }

    public void initLines() {
        parent.progressBar.progressiveStop();
    }

    public void initStops() {
        // A fresh empty list and adapter are bound at once, so the stops on screen vanish before
        // any new query finishes.
        RouteStops = new ArrayList<>();
        routeStopsAdapter = new AdapterListViewRouteStops(getActivity().getApplicationContext(), R.layout.row_routestops, RouteStops);
        stopsListView.setAdapter(routeStopsAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A schedules reply that comes after this would find no activity.
        if (schedulesRequest != null)
            schedulesRequest.cancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes any "select a route" crouton shown from the map menu item, so it does not
        // outlive the view.
        Crouton.cancelAllCroutons();
    }

    @Override
    public void onPause() {

        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");


        parent.progressBar.progressiveStart();
        parent.progressBar.progressiveStop();
    }

    public void loadDataToList() {
        // Builds a new adapter over the current lines list. Binding it makes the lines spinner
        // report a selection, which starts loading routes.
        linesAdapter = new AdapterSpinnerLines(getActivity().getApplicationContext(), R.layout.simple_list_item, lines);
        initLines();

        linesSpinner.setAdapter(linesAdapter);

        /**
         * Preselected Route @preselectedRoute is taken from the parent's preselected route
         */
        if (parent.preselected != null) {
            // The parent's choice overrides any earlier preselectedRoute.
            preselectedRoute = parent.preselected;

        }
        if (preselectedRoute != null) {
            // Picks the line that holds the preselected route and returns on the first match. That
            // selection leads to LoadRoutes, and the routes listener then finishes the
            // preselection. If no line matches, the spinner keeps its default selection.
            for (int i = 0; i < linesSpinner.getAdapter().getCount(); i++) {

                Lines l = (Lines) linesSpinner.getAdapter().getItem(i);

                if (l.getLINE_ID() == preselectedRoute.getLINE_ID()) {

                    linesSpinner.setSelection(i);

                    return;
                }
            }
        } else if (searchItem != null) {
            for (int i = 0; i < linesSpinner.getAdapter().getCount(); i++) {

                Lines l = (Lines) linesSpinner.getAdapter().getItem(i);

                if (l.getLINE_ID() == searchItem.getLine_Code()) {

                    linesSpinner.setSelection(i);
                    return;
                }
            }
        } else {
            // With neither a preselection nor a search result and exactly two lines, the second
            // entry (index 1) is selected.
            if (lines.size() == 2 && linesSpinner.getAdapter().getCount() > 1)
                linesSpinner.setSelection(1, true);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // onPrepareOptionsMenu runs each time the menu is prepared, so the base menu is inflated
        // only when its map item is not already present.
        if (menu.findItem(R.id.map_view) == null)
            getActivity().getMenuInflater().inflate(R.menu.base, menu);

        MyUtils.fillColorMenu(menu, getActivity().getResources().getColor(R.color.project_color));

        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.map_view) {

            // The map opens only for a real route. Before any pick, or after the placeholder, a
            // crouton asks the user to choose one.
            if (selectedRoute != null)
                startActivity(new Intent(getActivity(), ActRouteMap.class).putExtra("Route", selectedRoute));
            else {
                /**
                 * No route selected yet
                 */
                Configuration croutonConfiguration = new Configuration.Builder()
                        .setDuration(1500)
                        .build();

                // The crouton lasts 1500 ms, with white text on red, 70 high and centred
                // horizontally.
                Style style = new Style.Builder().setBackgroundColorValue(0xFFFF0000).setGravity(Gravity.CENTER_HORIZONTAL).setConfiguration(croutonConfiguration).setHeight(70).setTextColorValue(0xFFFFFFFF).build();

                Crouton.makeText(getActivity(), R.string.please_select_a_route,
                        style).show();
            }
        }
        // The superclass result is returned even when the map item was handled here.
        return super.onOptionsItemSelected(item);
    }

    public void loadRoutesToList() {

        routesAdapter = new AdapterSpinnerRoutes(getActivity().getApplicationContext(), R.layout.simple_list_item, routes);

        routesSpinner.setAdapter(routesAdapter);
    }

    public void loadRouteStopsToList() {

        routeStopsAdapter = new AdapterListViewRouteStops(getActivity().getApplicationContext(), R.layout.row_routestops, RouteStops);

        stopsListView.setAdapter(routeStopsAdapter);
        // New stops mean a new route, so the next panel expansion must fetch that route's
        // schedules.
        isSelectedRouteChanged = true;

        // The handle shows, at height 100, only in route-details mode with routes loaded and a
        // route chosen. Otherwise the handle is hidden by a height of 0.
        if (isRouteDetails && routes.size() > 0 && selectedRoute != null)
            timetablesSlidingLayer.setPanelHeight(100);
        else
            timetablesSlidingLayer.setPanelHeight(0);

    }

    /**
     * Loads the selected route's stops from the local database into RouteStops. If the activity is
     * gone by onPostExecute, the database is still closed but nothing is bound.
     */
    private class LoadRouteStops extends AsyncTask<String, Void, String> {

        MyDatabase db;

        @Override
        protected void onPreExecute() {


            parent.progressBar.progressiveStart();
            db = new MyDatabase(getActivity().getApplicationContext());
        }

        @Override
        protected String doInBackground(String... params) {
            RouteStops = db.getRouteStop(Integer.parseInt(params[0]), -1);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Closed first, before the activity check, so the database is released even when the
            // fragment has been detached.
            db.close();

            if (getActivity() != null) {
                parent.progressBar.progressiveStop();

                loadRouteStopsToList();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onCancelled(String s) {

            super.onCancelled(s);
            parent.progressBar.progressiveStop();
        }
    }

    /**
     * Loads the routes of one line from the local database, then binds them with loadRoutesToList
     * when the activity still exists.
     */
    private class LoadRoutes extends AsyncTask<String, Void, String> {

        MyDatabase db;

        @Override
        protected void onPreExecute() {
            // In single-line mode only the parent's line exists, so the lines spinner is hidden.
            if (ApplicationController.MasterLinesNotUsedForUI)
                linesSpinner.setVisibility(View.GONE);
            parent.progressBar.progressiveStart();
            db = new MyDatabase(getActivity().getApplicationContext());
        }

        @Override
        protected String doInBackground(String... params) {
            // routes is replaced off the main thread. loadRoutesToList then binds it to a new
            // adapter in onPostExecute.
            routes = db.getRoute(Integer.parseInt(params[0]), -1);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            db.close();
            if (getActivity() != null) {
                parent.progressBar.progressiveStop();

                loadRoutesToList();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onCancelled(String s) {

            super.onCancelled(s);
            parent.progressBar.progressiveStop();
        }
    }

    /**
     * Loads the masterline's lines from the local database and then runs loadDataToList. If
     * masterline is null, the current lines list is kept as it is.
     */
    private class LoadLines extends AsyncTask<String, Void, String> {

        MyDatabase db;

        @Override
        protected void onPreExecute() {
            parent.progressBar.progressiveStart();
            db = new MyDatabase(getActivity().getApplicationContext());
        }

        @Override
        protected String doInBackground(String... params) {


            if (db != null) {
                if (masterline != null)
                    lines = db.getLines(masterline);

            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if (db != null)
                db.close();

            // parent is null until onCreateView runs, so the check keeps the progress bar call
            // from failing.
            if (parent != null)
                parent.progressBar.progressiveStop();

            if (getActivity() != null) {
                loadDataToList();

            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onCancelled(String s) {

            super.onCancelled(s);
            if (parent != null)
                parent.progressBar.progressiveStop();
        }
    }
}
