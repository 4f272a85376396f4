/*
 * Shows live bus positions on a map for the route that the hosting ActivityRouteDetail has
 * preselected. onCreateView takes the activity as its parent and starts the map. Once the map is
 * ready, and again each time the page becomes visible, web_getBusLocations asks the server for
 * that route's buses with a tagged request. The response replaces all markers and moves the
 * camera, and onDestroyView drops pending requests by the same tag. The parent supplies the pager,
 * the preselected route and the progress bar, so the host must be an ActivityRouteDetail.
 */
package fenteza.transport.app.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ioannina.mobile.transport.R;

import org.json.JSONArray;
import org.json.JSONObject;

import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.Arrivals;
import fenteza.transport.app.network.VolleyErrorHelper;
import fenteza.transport.app.network.volleyRequestSingletton;
import fenteza.transport.app.ui.activity.ActivityRouteDetail;

import utils.GoogleAnalyticsHelper;

/**
 * Page 0 of ActivityRouteDetail: the buses of the parent's preselected route on the map, the
 * arriving bus (extra "ArrivingBus") with its own marker hue and title.
 */
public class FragmentRouteLocMap extends Fragment {

    /**
     * Used both when the request is queued in web_getBusLocations and when it is cancelled in
     * onDestroyView, so the two must match.
     */
    private static final String REQUEST_TAG = "web_getBusLocations";
    private String TAG = this.getClass().getSimpleName();
    private ActivityRouteDetail parent;
    /**
     * Null until onMapReady runs; setUserVisibleHint checks it so that no fetch starts before
     * markers can be drawn.
     */
    private GoogleMap map;
    private View rootView;

    public FragmentRouteLocMap() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        GoogleAnalyticsHelper.sendScreenName(((ApplicationController) getActivity().getApplication()).getAppTracker(), "View~RouteLocMap");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = (ActivityRouteDetail) getActivity();
        rootView = inflater.inflate(R.layout.fragment_route_loc_map, container, false);

        MapView mapView = (MapView) rootView.findViewById(R.id.map);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // Fetches only when this page is the one showing; if another page is current,
                // setUserVisibleHint fetches once this page is shown.
                if (parent.pager.getCurrentItem() == 0)
                    web_getBusLocations();
            }
        });
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The route may have been chosen on the route stops page, so the buses are asked again
        // every time this page is shown.
        if (isVisibleToUser && getView() != null && map != null)
            web_getBusLocations();
    }

    public void web_getBusLocations() {
        // Without a preselected route there is no route id for the URL, so the user is asked to
        // pick one and no request is sent.
        if (parent.preselected == null) {
            Toast.makeText(getActivity(), R.string.please_select_a_route, Toast.LENGTH_SHORT).show();
            return;
        }
        parent.progressBar.progressiveStart();
        String url = "http://transit-api.example/el/api/getBusLocation/" + parent.preselected.getROUTE_ID() + "/?a=1";
        Log.d(TAG, url);
        StringRequest req = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {
                Log.d(TAG, "Response is: " + res);
                // A null activity means the fragment was detached while the request ran, and the
                // response is dropped.
                if (getActivity() == null)
                    return;
                parent.progressBar.progressiveStop();
                Arrivals arriving = getActivity().getIntent().getParcelableExtra("ArrivingBus");
                try {
                    // The body is parsed before the map is cleared, so a body that is not a JSON
                    // array keeps the old markers. An entry with a missing field partway through
                    // keeps the markers added before it.
                    JSONArray array = new JSONArray(res);
                    map.clear();
                    LatLng focus = null;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        int veh_code = obj.getInt("veh_code");
                        LatLng position = new LatLng(obj.getDouble("lat"), obj.getDouble("lng"));
                        MarkerOptions marker = new MarkerOptions().position(position);
                        // The arriving bus always takes the focus, and otherwise the first bus in
                        // the array does. For [bus 12, bus 7 arriving], focus is set to 12 and
                        // then replaced by 7. For [bus 7 arriving, bus 12], it stays on 7 because
                        // focus is no longer null.
                        if (arriving != null && arriving.getVeh_code() == veh_code) {
                            marker.title(getString(R.string.routes_arriving_bus, veh_code))
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                            focus = position;
                        } else {
                            marker.title(getString(R.string.routes_bus, veh_code))
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
                            if (focus == null)
                                focus = position;
                        }
                        map.addMarker(marker);
                    }
                    // An empty array clears the map and leaves the camera where it was.
                    if (focus != null)
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(focus, 14));
                } catch (Throwable t) {
                    Log.d(TAG, "parse failed " + t.toString());
                    Toast.makeText(getActivity(), R.string.somethingwentworng, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "That didn't work!" + error.toString());
                if (getActivity() == null)
                    return;
                parent.progressBar.progressiveStop();
                Toast.makeText(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()), Toast.LENGTH_LONG).show();
            }
        });
        req.setTag(REQUEST_TAG);
        volleyRequestSingletton.getInstance(getActivity()).addToRequestQueue(req);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending bus-location requests by the tag they were queued with, once this
        // fragment's view is gone.
        volleyRequestSingletton.getInstance(getActivity()).cancel(REQUEST_TAG);
    }
}
