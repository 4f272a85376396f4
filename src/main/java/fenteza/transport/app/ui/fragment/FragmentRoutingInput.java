/*
 * Lets the user pick a destination among the stored stops and lists the legs of a trip to it. The
 * start is either the stop in the host intent's "stop" extra or the device's last known location.
 * onStart either loads at once or asks for location permission. Loading sets start, then reads all
 * stops once on a background task into the destination spinner, whose first entry is a
 * placeholder. findDirections builds an EsavlDirectionsRequest from start and the chosen stop,
 * queues it with Volley, and shows each returned leg as a line of text in legsList.
 */
package fenteza.transport.app.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import fenteza.transport.app.model.EsavlDirectionsRequest;
import fenteza.transport.app.model.Stops;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.network.Api;
import fenteza.transport.app.network.VolleyErrorHelper;
import fenteza.transport.app.network.volleyRequestSingletton;
import fenteza.transport.app.ui.activity.ActivityHome;

public class FragmentRoutingInput extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private String TAG = this.getClass().getSimpleName();
    public Menu menu;
    public ActivityHome parent;
    private TextView startText;
    private Spinner destinationSpinner;
    private ListView legsList;
    /**
     * Filled by LoadStops on a worker thread. Spinner position p maps to stops.get(p - 1) because
     * position 0 is the placeholder.
     */
    private List<Stops> stops = new ArrayList<>();
    /**
     * The trip origin. It is null when there is neither a stop extra nor a last known location,
     * and then findDirections refuses to run.
     */
    private Location start;

    public static FragmentRoutingInput newInstance(int sectionNumber) {
        FragmentRoutingInput fragment = new FragmentRoutingInput();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentRoutingInput() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast means this fragment can only attach to an ActivityHome, whose progress bar
        // every request here drives.
        parent = (ActivityHome) activity;
        parent.onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_routing_input, container, false);
        startText = (TextView) rootView.findViewById(R.id.routing_start);
        destinationSpinner = (Spinner) rootView.findViewById(R.id.routing_destination);
        legsList = (ListView) rootView.findViewById(R.id.routing_legs);
        Button find = (Button) rootView.findViewById(R.id.routing_find);
        find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findDirections();
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A stop passed by ActivityStop is the start, so the location is not needed then.
        if (getStopExtra() != null
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            asyncdbload();
        } else {
            // Neither load method runs on this path, so start and the start text stay as they were
            // until asyncdbload or notasyncdbload is called.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 457);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.menu = menu;
    }

    /**
     * Location permission granted: the start is the stop passed in, else the last known location.
     */
    public void asyncdbload() {
        // Guards against a call after detaching, since getStopExtra and the string lookups need
        // the activity.
        if (getActivity() == null) return;
        Stops stop = getStopExtra();
        if (stop != null) {
            setStartFromStop(stop);
        } else {
            // This is a cached fix from getLastLocation and nothing asks for a fresh one, so it
            // may be old.
            start = getLastLocation(getActivity());
            startText.setText(start != null ? R.string.routing_start_location : R.string.routing_no_location);
        }
        loadStops();
    }

    /**
     * Location permission denied: only a stop passed in can be the start.
     */
    public void notasyncdbload() {
        if (getActivity() == null) return;
        Stops stop = getStopExtra();
        if (stop != null) {
            setStartFromStop(stop);
        } else {
            // Clears any start set on an earlier pass, so findDirections cannot use a fix obtained
            // before permission was denied.
            start = null;
            startText.setText(R.string.location_needed);
        }
        loadStops();
    }

    private void loadStops() {
        // The destinations are read once per view, so a restart keeps the chosen one.
        if (destinationSpinner.getAdapter() == null) {
            new LoadStops().execute();
        }
    }

    private void setStartFromStop(Stops stop) {
        // The provider string is only a label. Only latitude and longitude are set, the same way
        // findDirections builds the end point.
        start = new Location("stop");
        start.setLatitude(stop.getSTOP_LAT());
        start.setLongitude(stop.getSTOP_LNG());
        startText.setText(getString(R.string.routing_start_stop, stop.getSTOP_DESCR()));
    }

    private Stops getStopExtra() {
        // Reads the host activity's intent. The result is null when the intent has no extras or no
        // "stop" key.
        Bundle b = getActivity().getIntent().getExtras();
        return b != null ? b.getParcelable("stop") : null;
    }

    /**
     * Returns the cached GPS fix, or else the cached network fix, or else null. SecurityException
     * covers a missing permission and IllegalArgumentException a provider the device lacks. Both
     * are logged and give null instead of a crash.
     */
    static Location getLastLocation(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.d("getLastLocation", e.toString());
        }
        return location;
    }

    private void loadStopsToSpinner() {
        List<String> names = new ArrayList<>();
        // The placeholder at position 0 shifts every stop down by one, and findDirections undoes
        // this with position - 1.
        names.add(getString(R.string.routing_choose_destination));
        for (Stops s : stops) {
            names.add(s.getSTOP_DESCR());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner.setAdapter(adapter);
    }

    public void findDirections() {
        int position = destinationSpinner.getSelectedItemPosition();
        if (start == null) {
            Toast.makeText(getActivity(), R.string.routing_no_start, Toast.LENGTH_SHORT).show();
            return;
        }
        // Rejects the placeholder at 0 and -1 when nothing is selected. With 5 stops, positions 1
        // to 5 map to stops 0 to 4, and any other position is refused.
        if (position < 1 || position > stops.size()) {
            Toast.makeText(getActivity(), R.string.routing_no_destination, Toast.LENGTH_SHORT).show();
            return;
        }
        Stops destination = stops.get(position - 1);
        Location end = new Location("stop");
        end.setLatitude(destination.getSTOP_LAT());
        end.setLongitude(destination.getSTOP_LNG());

        // The type, method and walking limit are fixed for every search, and only start and end
        // vary.
        EsavlDirectionsRequest edr = new EsavlDirectionsRequest();
        edr.setPtype("1");
        edr.setMethod("fastest");
        edr.setMaxwalk(1000);
        edr.setStart(start);
        edr.setEnd(end);

        parent.progressBar.progressiveStart();
        // Clears the old legs so that a failed request does not leave the previous trip on screen.
        legsList.setAdapter(null);
        StringRequest req = new StringRequest(Api.getEsavlDirections(edr), new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {
                if (getActivity() == null) return;
                parent.progressBar.progressiveStop();
                List<String> legs = new ArrayList<>();
                try {
                    // Expects an object with a "legs" array. Each leg needs "from", "to" and an
                    // integer "minutes", and bus legs also need "line". Any mode other than "bus"
                    // is shown as a walk.
                    JSONArray array = new JSONObject(res).getJSONArray("legs");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject leg = array.getJSONObject(i);
                        if ("bus".equals(leg.getString("mode"))) {
                            legs.add(getString(R.string.routing_leg_bus, leg.getString("line"),
                                    leg.getString("from"), leg.getString("to"), leg.getInt("minutes")));
                        } else {
                            legs.add(getString(R.string.routing_leg_walk,
                                    leg.getString("from"), leg.getString("to"), leg.getInt("minutes")));
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Could not parse malformed JSON: \"" + res + "\"");
                    Toast.makeText(getActivity(), R.string.somethingwentworng, Toast.LENGTH_SHORT).show();
                }
                // Runs after the catch, so on a parse error the legs read before the bad one are
                // still listed. An empty list clears the view.
                legsList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, legs));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "That didn't work!" + error.toString());
                if (getActivity() == null) return;
                parent.progressBar.progressiveStop();
                Toast.makeText(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()), Toast.LENGTH_LONG).show();
            }
        });
        req.setTag(Thread.currentThread().getStackTrace()[1].getMethodName());
        volleyRequestSingletton.getInstance(getActivity()).addToRequestQueue(req);
    }

    /**
     * Reads every stop on a worker thread. The database is opened in onPreExecute and closed in
     * both onPostExecute and onCancelled.
     */
    private class LoadStops extends AsyncTask<String, Void, String> {

        MyDatabase db;

        @Override
        protected void onPreExecute() {
            parent.progressBar.progressiveStart();
            db = new MyDatabase(getActivity().getApplicationContext());
        }

        @Override
        protected String doInBackground(String... params) {
            // Replaces the list on the worker thread. The UI reads it only in onPostExecute, after
            // this returns.
            stops = db.getStops();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            db.close();
            // If the fragment was detached in the meantime, the stops stay loaded but the spinner
            // is left unfilled.
            if (getActivity() != null) {
                parent.progressBar.progressiveStop();
                loadStopsToSpinner();
            }
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            db.close();
            parent.progressBar.progressiveStop();
        }
    }
}
