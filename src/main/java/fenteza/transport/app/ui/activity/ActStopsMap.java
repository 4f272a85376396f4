/*
 * Shows the stops passed in the "Stops" parcelable list extra as markers on a map. Markers are
 * added in the map-ready callback, each titled with the stop description and carrying the stop
 * code as its snippet, and the camera is centred at zoom 16 on the first stop.
 */
package fenteza.transport.app.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ioannina.mobile.transport.R;

import java.util.ArrayList;

import fenteza.transport.app.model.Stops;
import fenteza.transport.app.ui.activity.base.BaseActivity;

import utils.GoogleAnalyticsHelper;

/**
 * The stops of the "Stops" extra on the map, a marker each, the camera on the first.
 */
public class ActStopsMap extends BaseActivity {

    private ArrayList<Stops> stops;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
        GoogleAnalyticsHelper.sendScreenName(getmTracker(), "View~StopsMap");

        stops = getIntent().getParcelableArrayListExtra("Stops");

        ((MapView) findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // stops is filled in onCreate before the map is requested, so it is already set
                // when this callback runs.
                for (Stops s : stops) {
                    map.addMarker(new MarkerOptions()
                            .position(new LatLng(s.getSTOP_LAT(), s.getSTOP_LNG()))
                            .title(s.getSTOP_DESCR())
                            .snippet(s.getSTOP_CODE()));
                }
                // With an empty list the camera is not moved and the map keeps its default view.
                if (stops.size() > 0)
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(stops.get(0).getSTOP_LAT(), stops.get(0).getSTOP_LNG()), 16));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Up button just closes this screen, going back to whichever activity
        // started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
