/*
 * Shows a home screen with a menu of services and a sliding panel of favorite stops, and keeps
 * live arrival times for those stops. Each time the panel expands, a background task reads the
 * favorites from the local database into the shared stops list, then loadDataToList binds them to
 * the panel list and starts mArrivalTimesChecker. That runnable sends one HTTP request per stop
 * and schedules itself again on mHandler every 30 seconds. Each response reorders that stop's
 * routes and refreshes the shared adapter. Collapsing the panel or pausing the fragment removes
 * the pending run, and stops must be loaded before the runnable runs, since it iterates them.
 */
package fenteza.transport.app.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.google.android.gms.analytics.HitBuilders;
import com.paging.listview.PagingListView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import ioannina.mobile.transport.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import fenteza.transport.app.adapter.AdapterListViewStops;
import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.Arrivals;
import fenteza.transport.app.model.Routes;
import fenteza.transport.app.model.Stops;
import fenteza.transport.app.model.data.LocalPrefs;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.network.volleyRequestSingletton;
import fenteza.transport.app.ui.activity.ActivityHome;
import fenteza.transport.app.ui.activity.ActivityStop;

import utils.GoogleAnalyticsHelper;
import utils.MyUtils;

public class FragmentHome extends Fragment {
    /**
     * Key for the section number that newInstance stores and onAttach reads and passes to the
     * activity.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private PagingListView ListViewFavoriteStops;
    private String TAG = this.getClass().getSimpleName();
    /**
     * Points to the most recently started favorites task; startAsyncTask is the only writer.
     */
    private WeakReference<AsyncDbFavorites> asyncDbFavorites;
    private TypedArray ListIcons;        // Array of Services Icons
    private String[] ListNames;            // Array of Services Names
    private String[] ListDescs;            // Array of Services Descriptions
    /**
     * Null until the first database load; doInBackground replaces it, and loadDataToList and
     * mArrivalTimesChecker read it on the main thread.
     */
    private List<Stops> stops;                // Favorite Stops
    private AdapterListViewStops AdapterListViewFavoriteStops;
    public Menu menu;
    private Button favorites_button;                            // favorites
    public SlidingUpPanelLayout favoritesSlidingLayer;
    public ActivityHome parent;
    private View rootView;
    private ListView ListViewMenu;                // Menu of services
    /**
     * Built with the fragment, so it posts to the looper of the constructing thread; it carries
     * only the repeating mArrivalTimesChecker runs.
     */
    private Handler mHandler = new Handler();
    private int requestCount = 0;

    /**
     * Fragments should be built here, because onAttach calls getInt on getArguments(), which is
     * null for an instance with no arguments set.
     */
    public static FragmentHome newInstance(int sectionNumber) {
        FragmentHome fragment = new FragmentHome();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentHome() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps stops, mHandler and the adapter across activity recreation,
        // which is why onAttach sets parent again.
        setRetainInstance(true);
        parent = ((ActivityHome) getActivity());

        GoogleAnalyticsHelper.sendScreenName(((ApplicationController) getActivity().getApplication()).getAppTracker(), "View~Home");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because setup looks up every list and panel view inside it.
        rootView = inflater.inflate(R.layout.fragment_home, container,
                false);

        setup();
        return rootView;
    }

    private void startNewAsyncTask() {

    }

    private void startAsyncTask() {
        // An AsyncTask instance can execute only once, so every reload builds a new task.
        AsyncDbFavorites asyncTask = new AsyncDbFavorites(this);
        asyncDbFavorites = new WeakReference<>(asyncTask);
        asyncTask.execute();

    }

    /**
     * Runs from onCreateView each time the view is created, so the menu adapter and panel listener
     * are bound to the freshly inflated views.
     */
    public void setup() {
        // Start Progress Bar
        parent.progressBar.progressiveStart();
        parent.progressBar.progressiveStop();

        // Load Services list
        Resources res = getActivity().getResources();
        // The icon, name and description arrays are read by the same row position; the adapter
        // counts rows from the names, so the other two arrays need at least as many entries.
        ListIcons = res.obtainTypedArray(R.array.service_info_img);
        ListNames = res.getStringArray(R.array.service_info);
        ListDescs = res.getStringArray(R.array.service_info_desc);
        ListViewMenu = (ListView) rootView.findViewById(R.id.PageList);
        ListViewFavoriteStops = (PagingListView) rootView.findViewById(R.id.favorites_listStops);
        favoritesSlidingLayer = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);

        favoritesSlidingLayer.setOnClickListener(null);
        favoritesSlidingLayer.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelExpanded(View panel) {
                Log.d(TAG, "onPanelExpanded");
                parent.toggleSearch(true);
                parent.setSubTitle(getString(R.string.favorites));
                startAsyncTask();
                GoogleAnalyticsHelper.sendScreenName(((ApplicationController) getActivity().getApplication()).getAppTracker(), "View~FavoritesSlideFromHome");

            }

            @Override
            public void onPanelCollapsed(View panel) {
                Log.d(TAG, "onPanelCollapsed");
                parent.setSubTitle(getString(R.string.home));
                // Only the scheduled next run is removed; requests already in the Volley queue
                // still complete and update the adapter.
                mHandler.removeCallbacks(mArrivalTimesChecker);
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

        // Set Adapter For Menu
        ListViewMenu.setAdapter(new FraServicesInfoAdapter(getActivity().getApplicationContext(),
                R.layout.rowlist_home_menu_item, ListNames,
                ListIcons, ListDescs));

        ListViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

                SuperCardToast.cancelAllSuperCardToasts();

                // GoogleAnalytics
                parent.getmTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Navigation")
                        .setAction("HomeScreen")
                        .build());

                // Recorded in local preferences before the section switch below.
                LocalPrefs.setService_selected_from_dashboard(true, getActivity());

                // Rows 0 to 4 open sections 1 to 5, and the sixth row (position 5) opens section
                // 26; any other position only sends the analytics event and sets the flag.
                if (position == 0) {
                    parent.changeFragment(1);
                } else if (position == 1) {
                    parent.changeFragment(2);
                } else if (position == 2) {
                    parent.changeFragment(3);
                } else if (position == 3) {
                    parent.changeFragment(4);
                } else if (position == 4) {
                    parent.changeFragment(5);
                } else if (position == 5) {
                    parent.changeFragment(26);
                }
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set on every attach: a retained instance is attached again to the activity that
        // replaces the old one after a rotation.
        parent = (ActivityHome) activity;
        // Hands the section number from newInstance's arguments to the activity on each attach.
        parent.onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        getActivity().getMenuInflater().inflate(R.menu.fragmenthome, menu);
        MyUtils.fillColorMenu(menu, getActivity().getResources().getColor(R.color.project_color));
        // Keeps the menu that was just inflated and tinted with the project color.
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs stops to be non-null; it is called from onPostExecute after the database read, and it
     * does nothing while the fragment is detached.
     */
    public void loadDataToList() {
        if (getActivity() != null) {
            AdapterListViewFavoriteStops = new AdapterListViewStops(getActivity().getApplicationContext(),
                    R.layout.rowlist_favorite_stop, stops, null, null);

            // With no favorites, the progress bar is stopped and the subtitle reports that none
            // were found; the empty list is still bound below.
            if (stops.size() == 0) {
                parent.progressBar.progressiveStop();
                parent.setSubTitle(getResources().getString(R.string.favorites_not_found));
            }
            ListViewFavoriteStops.setAdapter(AdapterListViewFavoriteStops);


            ListViewFavoriteStops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View rowView, int position, long id) {
                    Log.d(TAG, "onItemClick");
                    Stops st = (Stops) adapterView.getItemAtPosition(position);
                    // The route and line lists are replaced with empty ones before the stop goes
                    // into the intent, so the polled arrival data is not passed to ActivityStop.
                    st.setArrivingRoutes(new ArrayList<Routes>());
                    st.setLines(new ArrayList<>());
                    startActivity(new Intent(getActivity(), ActivityStop.class).putExtra("Stop", st));
                }
            });
            // All favorites come from one query, so paging is switched off.
            ListViewFavoriteStops.setHasMoreItems(false);

            // Polling starts only when a network is available, and any pending run is removed
            // first so that a single 30-second loop is scheduled.
            if (MyUtils.getInstance(getActivity()).isNetworkAvailable(getActivity())) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(mArrivalTimesChecker);
                }
                mArrivalTimesChecker.run();
            }
        }
    }

    /**
     * An expanded or anchored favorites panel is collapsed first; only when it is already
     * collapsed does back finish the activity.
     */
    public void onMyBackPressed() {

        SuperCardToast.cancelAllSuperCardToasts();
        if (favoritesSlidingLayer != null && (favoritesSlidingLayer.isPanelExpanded() || favoritesSlidingLayer.isPanelAnchored())){
            favoritesSlidingLayer.collapsePanel();
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the 30-second loop while the fragment is not visible.
        mHandler.removeCallbacks(mArrivalTimesChecker);
    }

    @Override
    public void onResume() {
        // An expanded panel reloads favorites, and already loaded stops restart polling at once;
        // when that reload finishes, loadDataToList removes the pending run before starting the
        // loop again.
        if (favoritesSlidingLayer != null && favoritesSlidingLayer.isPanelExpanded()){
            startAsyncTask();
        }
        if (mArrivalTimesChecker != null && stops != null){
            mArrivalTimesChecker.run();
        }
        parent.progressBar.progressiveStart();
        parent.progressBar.progressiveStop();
        super.onResume();
    }

    /**
     * As an inner class it reads and writes the fragment's fields directly; the weak reference is
     * used only to check that the fragment is still referenced when results arrive.
     */
    private class AsyncDbFavorites extends AsyncTask<Object, String, String> {
        private MyDatabase db;
        private WeakReference<FragmentHome> fragmentWeakRef;


        private AsyncDbFavorites(FragmentHome fragmentHome) {
            this.fragmentWeakRef = new WeakReference<FragmentHome>(fragmentHome);
        }
        @Override
        protected void onPreExecute() {
            // Without an attached activity no database is opened, and doInBackground then leaves
            // stops unchanged.
            if (getActivity() != null) {
                db = new MyDatabase(getActivity().getApplicationContext());
            }
            parent.progressBar.progressiveStart();
        }

        @Override
        protected String doInBackground(Object... objects) {
            if (isCancelled()){
                cancel(true);
            }
            Log.d(TAG, "doInBackground");
            if (db != null) {
                // Runs off the main thread; AsyncTask makes this write visible to onPostExecute on
                // the main thread.
                stops = db.getFavoritesStops();
            }
            return "Executed";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // Binds the list only while the fragment is still referenced.
            if (fragmentWeakRef.get() != null){
                parent.progressBar.progressiveStop();
                loadDataToList();
            }
        }

        @Override
        protected void onCancelled(String s) {
            // Closes the database opened in onPreExecute when the task is cancelled.
            if (db != null) db.close();
            if (fragmentWeakRef.get() != null){
                parent.progressBar.progressiveStop();
            }
        }
    }

    // Menu Adapter
    private class FraServicesInfoAdapter extends ArrayAdapter<String> {

        /**
         * Parallel arrays read by row position: names, descriptions and icons.
         */
        String[] mStrings;
        String[] mStringsDescription;
        TypedArray mIcons;
        int mViewResourceId;
        LayoutInflater mInflater;

        public FraServicesInfoAdapter(Context ctx, int viewResourceId,
                                      String[] strings, TypedArray icons, String[] stringsdesc) {
            super(ctx, viewResourceId, strings);
            mInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mStrings = strings;
            mIcons = icons;
            mStringsDescription = stringsdesc;
            mViewResourceId = viewResourceId;
        }

        @Override
        public int getCount() {
            // The row count comes from the names array alone.
            return mStrings.length;
        }

        @Override
        public String getItem(int position) {
            return mStrings[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated for each call; convertView is not reused.
            View view = mInflater.inflate(mViewResourceId, null);

            ImageView iv = (ImageView) view.findViewById(R.id.item_img);
            iv.setImageDrawable(mIcons.getDrawable(position));
            // SRC_ATOP paints the project color only where the icon is opaque, so the icon's shape
            // takes that color.
            iv.setColorFilter(getResources().getColor(R.color.project_color), PorterDuff.Mode.SRC_ATOP);

            TextView tv = (TextView) view.findViewById(R.id.item_name);
            tv.setText(mStrings[position]);

            TextView tv2 = (TextView) view.findViewById(R.id.item_name_desc);
            tv2.setText(mStringsDescription[position]);

            return view;
        }
    }

    /**
     * Sends one arrivals request per favorite stop and schedules itself again 30000 ms later. With
     * 4 favorites that makes 4 requests every 30 seconds, and an empty list still keeps
     * rescheduling; stops must be non-null when it runs.
     */
    Runnable mArrivalTimesChecker = new Runnable() {
        @Override
        public void run() {
            for (Stops s : stops){
                getArrivngRoutes(s);
            }
            mHandler.postDelayed(mArrivalTimesChecker, 1000 * 30);
        }
    };

    /**
     * Each route's arrivals are cleared before the request is sent, so the rows show no arrivals
     * until this stop's response is handled.
     */
    public void getArrivngRoutes(final Stops s){
        Log.d(TAG, "getArrivngRoutes");
        requestCount++;

        String url = "http://transit-api.example/el/api/getStopArrivals/" + s.getSTOP_ID() + "/?a=1";
        Log.d(TAG, url);
        Log.d(TAG, "start");

        for (Routes r : s.getArrivingRoutes()) {
            r.setRoute_Arrivals(new ArrayList<Arrivals>());
        }

        StringRequest req = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        try {
                            JSONArray array = new JSONArray(res);
                            JSONObject obj;

                            // Each JSON object is added as an arrival (vehicle code, btime2) to
                            // the first route whose id equals its route_code; objects with an
                            // unknown route_code are dropped.
                            for (int v = 0; v < array.length(); v++) {
                                obj = array.getJSONObject(v);
                                int route_code = obj.getInt("route_code");

                                for (Routes r : s.getArrivingRoutes()) {
                                    if (r.getROUTE_ID() == route_code) {
                                        r.getRoute_Arrivals().add(new Arrivals(obj.getInt("veh_code"), obj.getInt("btime2")));
                                        break;
                                    }
                                }
                            }
                            // Sorts by the Routes natural ordering before routes are split into
                            // those with at least one arrival and those with none.
                            Collections.sort(s.getArrivingRoutes());

                            ArrayList<Routes> routesNotArriving = new ArrayList<Routes>();
                            ArrayList<Routes> routesArriving = new ArrayList<Routes>();
                            for (Routes r : s.getArrivingRoutes()){
                                if (r.getRoute_Arrivals().size() < 1){
                                    routesNotArriving.add(r);
                                } else {
                                    routesArriving.add(r);
                                }
                            }

                            // Routes with arrivals go in reverse of the sorted order, followed by
                            // routes without arrivals in sorted order. Example: sorted [A (2
                            // arrivals), B (none), C (1 arrival)] becomes [C, A, B].
                            s.setArrivingRoutes(new ArrayList<Routes>());
                            for (int v = routesArriving.size() - 1; v >= 0; v--) {
                                s.getArrivingRoutes().add(routesArriving.get(v));
                            }
                            for (int v = 0; v < routesNotArriving.size(); v++) {
                                s.getArrivingRoutes().add(routesNotArriving.get(v));
                            }

                            // The adapter's rows hold these same Stops objects, so notifying is
                            // enough to show the new order and arrivals.
                            AdapterListViewFavoriteStops.notifyDataSetChanged();
                            Log.d("My App", res);
                        } catch (Throwable t) {
                            Log.e("My App", "Could not parse malformed JSON: \"" + res + "\"");
                            AdapterListViewFavoriteStops.notifyDataSetChanged();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "That didn't work!" + error.toString());
            }
        });
        // Adding request to request queue
        req.setTag(Thread.currentThread().getStackTrace()[1].getMethodName());

        // Needs the fragment to be attached, since the queue is reached through getActivity();
        // Volley delivers the listeners above on the main thread.
        volleyRequestSingletton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(req);
    }
}
