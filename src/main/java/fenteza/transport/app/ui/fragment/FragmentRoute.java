package fenteza.transport.app.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.List;

import fenteza.transport.app.adapter.AdapterSpinnerRoutes;
import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.Lines;
import fenteza.transport.app.model.MasterLine;
import fenteza.transport.app.model.Routes;
import fenteza.transport.app.model.SearchResults;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.ui.activity.ActivityHome;
import fenteza.transport.app.ui.activity.ActivityRouteDetail;

import utils.GoogleAnalyticsHelper;

/**
 * The searched line's directions (drawer 5 with a pending search result); a tap opens its
 * timetables in ActivityRouteDetail with the direction preselected.
 */
public class FragmentRoute extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private String TAG = this.getClass().getSimpleName();
    public Menu menu;
    public ActivityHome parent;
    private SearchResults searchResult;
    private boolean isRouteInfo;
    private ListView listView;
    private List<Routes> routes = new ArrayList<>();
    private MasterLine masterline;
    private Lines line;

    public static FragmentRoute newInstance(int sectionNumber, SearchResults sr, boolean isRouteInfo) {
        FragmentRoute fragment = new FragmentRoute();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        fragment.searchResult = sr;
        fragment.isRouteInfo = isRouteInfo;
        return fragment;
    }

    public FragmentRoute() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The search result is not a fragment argument, so the instance is kept across re-creation.
        setRetainInstance(true);
        GoogleAnalyticsHelper.sendScreenName(((ApplicationController) getActivity().getApplication()).getAppTracker(), "View~Route");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.list_select);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                startActivity(new Intent(getActivity(), ActivityRouteDetail.class)
                        .putExtra("actionToTake", isRouteInfo ? "showTimetables" : "showRouteStops")
                        .putExtra("showTimetables", masterline)
                        .putExtra("showSpecificLine", line)
                        .putExtra("Route", routes.get(position)));
            }
        });
        new LoadDB().execute(searchResult.getLine_Code() + "");
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parent = (ActivityHome) activity;
        parent.onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.menu = menu;
    }

    public void loadDataToList() {
        listView.setAdapter(new AdapterSpinnerRoutes(getActivity(), R.layout.simple_list_item, routes));
    }

    private class LoadDB extends AsyncTask<String, Void, String> {
        MyDatabase db;

        @Override
        protected void onPreExecute() {
            parent.progressBar.progressiveStart();
            db = new MyDatabase(getActivity().getApplicationContext());
        }

        @Override
        protected String doInBackground(String... params) {
            int lineId = Integer.parseInt(params[0]);
            routes = new ArrayList<>();
            // getRoute(lineId, -1) puts the "choose" placeholder first, which is left out here.
            for (Routes r : db.getRoute(lineId, -1)) {
                if (r.getROUTE_ID() != -1)
                    routes.add(r);
            }
            masterline = db.getMasterLine(lineId);
            line = db.getLine(lineId);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            db.close();
            Log.d(TAG, "routes " + routes.size());
            if (getActivity() != null) {
                parent.progressBar.progressiveStop();
                loadDataToList();
            }
        }
    }
}
