/*
 * Base for drawer screens that list database rows. Subclasses give the query, the adapter, the
 * extras for a tap and an analytics name. onAttach reports the section to ActivityHome, and
 * onCreate sends the screen name. onCreateView inflates the list and starts LoadDB, which runs
 * load on a worker thread and then sets the adapter. A tap passes items.get(position) to open, so
 * each adapter must show the rows in the order that load returned them.
 */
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
import android.widget.ListAdapter;
import android.widget.ListView;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.List;

import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.ui.activity.ActivityHome;
import fenteza.transport.app.ui.activity.ActivityRouteDetail;

import utils.GoogleAnalyticsHelper;

/**
 * A drawer section that lists rows read from the database; a tap opens ActivityRouteDetail.
 * FragmentSelectMasterLine, FragmentSelectLine and FragmentRoute say what is listed and what a
 * tap passes on.
 */
public abstract class FragmentSelectList<T> extends Fragment {
    static final String ARG_SECTION_NUMBER = "section_number";
    static final String ARG_ACTION = "action";
    private String TAG = this.getClass().getSimpleName();
    public Menu menu;
    public ActivityHome parent;
    private ListView listView;
    /**
     * Replaced as a whole by LoadDB. The list has no adapter until then, so no row can be tapped
     * before the load finishes.
     */
    private List<T> items = new ArrayList<>();

    /**
     * Each subclass's newInstance builds its arguments here. action may be null, as FragmentRoute
     * passes, since it never reads it.
     */
    static Bundle arguments(int sectionNumber, String action) {
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_ACTION, action);
        return args;
    }

    /** The analytics screen name. */
    abstract String screenName();

    /** The rows, read on a background thread. */
    abstract List<T> load(MyDatabase db);

    abstract ListAdapter adapter(List<T> items);

    /** The extras of ActivityRouteDetail for a tapped row. */
    abstract Intent open(Intent routeDetail, T item);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleAnalyticsHelper.sendScreenName(((ApplicationController) getActivity().getApplication()).getAppTracker(), screenName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.list_select);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row position indexes items directly, since the list has no header rows.
                startActivity(open(new Intent(getActivity(), ActivityRouteDetail.class), items.get(position)));
            }
        });
        new LoadDB().execute();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parent = (ActivityHome) activity;
        // The cast ties this to ActivityHome, whose progress bar LoadDB starts and stops.
        parent.onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.menu = menu;
    }

    public void loadDataToList() {
        listView.setAdapter(adapter(items));
    }

    private class LoadDB extends AsyncTask<Void, Void, String> {
        MyDatabase db;

        @Override
        protected void onPreExecute() {
            parent.progressBar.progressiveStart();
            db = new MyDatabase(getActivity().getApplicationContext());
        }

        @Override
        protected String doInBackground(Void... params) {
            // load runs off the UI thread, so subclasses may query there but must not touch views.
            // FragmentRoute also sets fields here that its open uses later.
            items = load(db);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            db.close();
            Log.d(TAG, "rows " + items.size());
            // A detached fragment skips the adapter, while the database has already been closed
            // either way.
            if (getActivity() != null) {
                parent.progressBar.progressiveStop();
                loadDataToList();
            }
        }
    }
}
