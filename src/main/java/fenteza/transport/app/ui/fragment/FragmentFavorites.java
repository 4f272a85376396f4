/*
 * Loads the favorite stops from the local database on a background task and shows them in a list,
 * with an empty notice when there are none. onCreateView starts the task. Its onPreExecute opens
 * the database and starts the host's progress bar, doInBackground reads the favorites, and
 * onPostExecute closes the database, stops the bar and hands the list to loadDataToList. The task
 * holds the fragment only weakly and the fragment holds the task weakly; onDestroyView cancels a
 * running load.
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
import android.widget.ListView;
import android.widget.TextView;

import ioannina.mobile.transport.R;

import java.lang.ref.WeakReference;
import java.util.List;

import fenteza.transport.app.adapter.AdapterListViewStops;
import fenteza.transport.app.model.Stops;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.ui.activity.ActivityHome;
import fenteza.transport.app.ui.activity.ActivityStop;

/**
 * Drawer section 6: the favorite stops. A tap opens the stop.
 */
public class FragmentFavorites extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String TAG = "FragmentFavorites";
    /**
     * Weak so this field does not keep a finished task alive; it is used only to cancel the task.
     */
    private WeakReference<AsyncDbFavorites> asyncDbFavorites;
    private ListView listViewStops;
    private TextView emptyText;
    /**
     * Null until the task delivers; loadDataToList does nothing while it is null.
     */
    private List<Stops> stops;
    public Menu menu;

    public static FragmentFavorites newInstance(int sectionNumber) {
        FragmentFavorites fragment = new FragmentFavorites();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentFavorites() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an ActivityHome host is told the section number; other hosts are skipped.
        if (activity instanceof ActivityHome) {
            ((ActivityHome) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        listViewStops = (ListView) rootView.findViewById(R.id.favorites_list);
        emptyText = (TextView) rootView.findViewById(R.id.favorites_empty);
        listViewStops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View rowView, int position, long id) {
                Stops st = (Stops) adapterView.getItemAtPosition(position);
                startActivity(new Intent(getActivity(), ActivityStop.class).putExtra("Stop", st));
            }
        });

        // Runs on each view creation, so returning to this section reloads the favorites from the
        // database.
        AsyncDbFavorites asyncTask = new AsyncDbFavorites(this);
        asyncDbFavorites = new WeakReference<>(asyncTask);
        asyncTask.execute();
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The prepared menu is kept in a public field so other classes can reach it.
        this.menu = menu;
    }

    public void loadDataToList() {
        // Guards against a result that lands after detach, and against a call made before any data
        // exists.
        if (getActivity() == null || stops == null) {
            return;
        }
        listViewStops.setAdapter(new AdapterListViewStops(getActivity(),
                R.layout.rowlist_favorite_stop, stops, null, null));
        // The empty notice shows only for an empty result.
        emptyText.setVisibility(stops.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(true) can also interrupt the background read; AsyncTask then calls onCancelled
        // instead of onPostExecute, and that closes the database.
        if (asyncDbFavorites != null && asyncDbFavorites.get() != null) {
            asyncDbFavorites.get().cancel(true);
        }
    }

    /**
     * Static, so it keeps no implicit reference to the fragment and reaches it only through the
     * weak reference.
     */
    private static class AsyncDbFavorites extends AsyncTask<Object, String, List<Stops>> {
        private WeakReference<FragmentFavorites> fragmentWeakRef;
        private MyDatabase db;

        private AsyncDbFavorites(FragmentFavorites fragment) {
            this.fragmentWeakRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            FragmentFavorites fragment = fragmentWeakRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                // The application context outlives the activity, so the open database does not
                // hold on to the activity.
                db = new MyDatabase(fragment.getActivity().getApplicationContext());
                if (fragment.getActivity() instanceof ActivityHome) {
                    ((ActivityHome) fragment.getActivity()).progressBar.progressiveStart();
                }
            }
        }

        @Override
        protected List<Stops> doInBackground(Object... objects) {
            Log.d(TAG, "doInBackground");
            // If onPreExecute found no activity, db stays null and the result is null, which
            // loadDataToList ignores.
            return db != null ? db.getFavoritesStops() : null;
        }

        @Override
        protected void onPostExecute(List<Stops> result) {
            // Closed here on the main thread once the read is done, whether or not the fragment is
            // still around.
            if (db != null) db.close();
            FragmentFavorites fragment = fragmentWeakRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                if (fragment.getActivity() instanceof ActivityHome) {
                    ((ActivityHome) fragment.getActivity()).progressBar.progressiveStop();
                }
                fragment.stops = result;
                fragment.loadDataToList();
            }
        }

        @Override
        protected void onCancelled(List<Stops> result) {
            // On cancel the database is closed, and the fragment and the bar are not touched.
            if (db != null) db.close();
        }
    }
}
