/*
 * Shows one route on a map. onCreate reads the Routes parcel from the "Route" extra and asks the
 * MapView for its map. Once the map is ready, the LoadDB task reads the route's line points and
 * stops from MyDatabase off the main thread, and its onPostExecute draws them through
 * loadDataToMap. So map is set before any loading starts, and loadDataToMap runs only after both
 * lists have been filled.
 */
package fenteza.transport.app.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.List;

import fenteza.transport.app.model.RouteStop;
import fenteza.transport.app.model.Routes;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.ui.activity.base.BaseActivity;

import utils.GoogleAnalyticsHelper;

/**
 * The route of the "Route" extra on the map: its ROUTE_DETAIL points as a line and a marker per stop.
 */
public class ActRouteMap extends BaseActivity {

    private String TAG = this.getClass().getSimpleName();
    private Routes route;
    private GoogleMap map;
    private List<LatLng> routeDetail = new ArrayList<>();
    private List<RouteStop> routeStops = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
        GoogleAnalyticsHelper.sendScreenName(getmTracker(), "View~RouteMap");

        // The extra must be present, since route is used right away for the title and later for
        // its id.
        route = getIntent().getParcelableExtra("Route");
        setTitle(route.getROUTE_DESCR());

        ((MapView) findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // The id travels through the task as a string and is parsed back in
                // doInBackground. Starting the load only here means map is never null when
                // loadDataToMap runs.
                new LoadDB().execute(route.getROUTE_ID() + "");
            }
        });
    }

    public void loadDataToMap() {
        map.addPolyline(new PolylineOptions().addAll(routeDetail).color(getResources().getColor(R.color.project_color)));
        for (RouteStop rs : routeStops) {
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(rs.getStop().getSTOP_LAT(), rs.getStop().getSTOP_LNG()))
                    .title(rs.getStop().getSTOP_DESCR())
                    .snippet(rs.getStop().getSTOP_CODE()));
        }
        // The camera goes to the first line point at zoom 14, else to the first stop, and stays
        // where it is when both lists are empty.
        if (routeDetail.size() > 0)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(routeDetail.get(0), 14));
        else if (routeStops.size() > 0)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(routeStops.get(0).getStop().getSTOP_LAT(), routeStops.get(0).getStop().getSTOP_LNG()), 14));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class LoadDB extends AsyncTask<String, Void, String> {

        MyDatabase db;

        @Override
        protected void onPreExecute() {
            db = new MyDatabase(getApplicationContext());
        }

        @Override
        protected String doInBackground(String... params) {
            int routeId = Integer.parseInt(params[0]);
            routeDetail = db.getRouteDetail(routeId);
            routeStops = db.getRouteStop(routeId, -1);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // The database opened in onPreExecute is closed here, once the background reads are
            // done.
            db.close();
            Log.d(TAG, "route points " + routeDetail.size() + ", stops " + routeStops.size());
            // Drawing is skipped when the activity is already closing, for example after Up was
            // pressed during the load.
            if (!isFinishing())
                loadDataToMap();
        }
    }
}
