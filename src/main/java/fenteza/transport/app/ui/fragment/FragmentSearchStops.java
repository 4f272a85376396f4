/*
 * Lists the stops that match a picked search result and opens ActivityStop for a tapped stop. With
 * a search result, LoadSearchStops queries the database on a background task and then calls
 * loadDataToList. Without one, loadDataToList runs at once on the initially empty stops and shows
 * the message view. A stop result gives the stop itself followed by the stops near it, and an
 * address result gives the stops near its coordinates.
 */
package fenteza.transport.app.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import fenteza.transport.app.model.SearchResults;
import fenteza.transport.app.model.Stops;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.ui.activity.ActivityHome;
import fenteza.transport.app.ui.activity.ActivityStop;

public class FragmentSearchStops extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    public Menu menu;
    public ActivityHome parent;
    /**
     * This is not a fragment argument and is set only by newInstance. A fragment re-created by the
     * system has none, so it shows the empty message.
     */
    private SearchResults searchResult;
    private ListView listViewStops;
    private TextView message;
    private List<Stops> stops = new ArrayList<>();

    /**
     * searchResult is the picked search result: a stop (type 0) or a geocoded address (type 3).
     */
    public static FragmentSearchStops newInstance(int sectionNumber, SearchResults searchResult) {
        FragmentSearchStops fragment = new FragmentSearchStops();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        fragment.searchResult = searchResult;
        return fragment;
    }

    public FragmentSearchStops() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parent = (ActivityHome) activity;
        parent.onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_stops, container, false);
        listViewStops = (ListView) rootView.findViewById(R.id.search_stops_list);
        message = (TextView) rootView.findViewById(R.id.search_stops_message);
        listViewStops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Stops st = (Stops) adapterView.getItemAtPosition(position);
                // The tapped row goes to ActivityStop as the "Stop" extra.
                startActivity(new Intent(getActivity(), ActivityStop.class).putExtra("Stop", st));
            }
        });
        if (searchResult != null) {
            new LoadSearchStops().execute();
        } else {
            loadDataToList();
        }
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.menu = menu;
    }

    private void loadDataToList() {
        // An empty result, an unhandled type or no search result at all ends here: the list is
        // cleared and the message is shown.
        if (stops.size() == 0) {
            message.setVisibility(View.VISIBLE);
            listViewStops.setAdapter(null);
            return;
        }
        message.setVisibility(View.GONE);
        listViewStops.setAdapter(new AdapterListViewStops(getActivity().getApplicationContext(),
                R.layout.rowlist_favorite_stop, stops, null, searchResult));
    }

    private class LoadSearchStops extends AsyncTask<String, Void, String> {

        MyDatabase db;
        SearchResults item;

        @Override
        protected void onPreExecute() {
            parent.progressBar.progressiveStart();
            db = new MyDatabase(getActivity().getApplicationContext());
            // Read once when the task starts, so the background query works on the result that was
            // present then.
            item = searchResult;
        }

        @Override
        protected String doInBackground(String... params) {
            List<Stops> result = new ArrayList<>();
            // Only types 0 and 3 produce stops. Any other type leaves the list empty.
            if (item.getType() == 0) {
                // The picked stop first, then the stops around it.
                Stops picked = db.getStop(item.getItemId());
                // A stop id that is not found gives an empty list instead of neighbours of
                // nothing.
                if (picked != null) {
                    result.add(picked);
                    for (Stops s : db.getStopsNear(picked.getSTOP_LAT(), picked.getSTOP_LNG(), 21)) {
                        // Filters the picked stop out by id so it is not listed a second time
                        // below itself.
                        if (s.getSTOP_ID() != picked.getSTOP_ID()) {
                            result.add(s);
                        }
                    }
                }
            } else if (item.getType() == 3) {
                result = db.getStopsNear(item.getLat(), item.getLng(), 20);
            }
            // Assigned on the worker thread. loadDataToList reads it only after onPostExecute.
            stops = result;
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            db.close();
            if (getActivity() != null) {
                parent.progressBar.progressiveStop();
                loadDataToList();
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
