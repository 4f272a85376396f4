/*
 * Lists the stops closest to the device's last known location, read from the local database on a
 * background task. onStart either requests the fine location permission or loads at once; after a
 * permission answer the host calls asyncdbload or notasyncdbload. A load reads the location,
 * passes its coordinates and 20 to getStopsNear, and then loadDataToList shows the stops or a
 * message. One message view serves for a missing location, a denied permission and an empty
 * result.
 */
package fenteza.transport.app.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.List;

import fenteza.transport.app.adapter.AdapterListViewStops;
import fenteza.transport.app.model.Stops;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.ui.activity.ActivityHome;
import fenteza.transport.app.ui.activity.ActivityStop;

public class FragmentNearBy extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    public Menu menu;
    /**
     * Set in onAttach; the cast there means only an ActivityHome can host this fragment, and any
     * other host throws ClassCastException.
     */
    public ActivityHome parent;
    private ListView listViewStops;
    private TextView message;
    /**
     * Starts empty; replaced by the background query or emptied by showMessage.
     */
    private List<Stops> stops = new ArrayList<>();
    /**
     * Saved so the background query and the adapter use the same location.
     */
    private Location location;

    public static FragmentNearBy newInstance(int sectionNumber) {
        FragmentNearBy fragment = new FragmentNearBy();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentNearBy() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parent = (ActivityHome) activity;
        parent.onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nearby, container, false);
        listViewStops = (ListView) rootView.findViewById(R.id.nearby_list);
        message = (TextView) rootView.findViewById(R.id.nearby_message);
        listViewStops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Stops st = (Stops) adapterView.getItemAtPosition(position);
                startActivity(new Intent(getActivity(), ActivityStop.class).putExtra("Stop", st));
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The answer comes back through ActivityHome.onRequestPermissionsResult (456).
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 456);
        } else {
            asyncdbload();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.menu = menu;
    }

    /**
     * Location permission granted: lists the stops closest to the last known location.
     */
    public void asyncdbload() {
        // The host can call this after a permission answer, when the view may not exist yet or the
        // fragment is detached; then it does nothing.
        if (getActivity() == null || listViewStops == null) return;
        location = FragmentRoutingInput.getLastLocation(getActivity());
        // With no last known location it stops here with a message instead of querying.
        if (location == null) {
            showMessage(R.string.nearby_no_location);
            return;
        }
        new LoadNearStops().execute();
    }

    /**
     * Location permission denied: nothing to list.
     */
    public void notasyncdbload() {
        if (getActivity() == null || listViewStops == null) return;
        showMessage(R.string.location_needed);
    }

    private void showMessage(int resId) {
        stops = new ArrayList<>();
        // Clearing the adapter removes any earlier stops, so only the message is shown.
        listViewStops.setAdapter(null);
        message.setText(resId);
        message.setVisibility(View.VISIBLE);
    }

    private void loadDataToList() {
        // An empty result shows the no-stops message instead of an empty list.
        if (stops.size() == 0) {
            showMessage(R.string.nearby_no_stops);
            return;
        }
        message.setVisibility(View.GONE);
        listViewStops.setAdapter(new AdapterListViewStops(getActivity().getApplicationContext(),
                R.layout.rowlist_favorite_stop, stops, location, null));
    }

    /**
     * An inner class, not static: it reads location and writes stops on the fragment directly, and
     * uses parent for the progress bar.
     */
    private class LoadNearStops extends AsyncTask<String, Void, String> {

        MyDatabase db;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the query, so the bar starts before the work.
            parent.progressBar.progressiveStart();
            db = new MyDatabase(getActivity().getApplicationContext());
        }

        @Override
        protected String doInBackground(String... params) {
            // The result is assigned to the fragment's field on the background thread and read by
            // loadDataToList in onPostExecute.
            stops = db.getStopsNear(location.getLatitude(), location.getLongitude(), 20);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Closed before the activity check, so the database is released even if the fragment
            // has left.
            db.close();
            // Once the fragment has no activity, nothing is drawn.
            if (getActivity() != null) {
                parent.progressBar.progressiveStop();
                loadDataToList();
            }
        }

        @Override
        protected void onCancelled(String s) {
            // On cancel the database is closed and the bar stopped; the list stays as it was.
            super.onCancelled(s);
            db.close();
            parent.progressBar.progressiveStop();
        }
    }
}
