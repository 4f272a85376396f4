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
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.List;

import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.MasterLine;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.ui.activity.ActivityHome;
import fenteza.transport.app.ui.activity.ActivityRouteDetail;

import utils.GoogleAnalyticsHelper;

/**
 * Drawer 2, 3 and 5: the masterlines; a tap opens ActivityRouteDetail with the section's action.
 */
public class FragmentSelectMasterLine extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_ACTION = "action";
    private String TAG = this.getClass().getSimpleName();
    public Menu menu;
    public ActivityHome parent;
    private ListView listView;
    private List<MasterLine> masterLines = new ArrayList<>();

    public static FragmentSelectMasterLine newInstance(int sectionNumber, String action) {
        FragmentSelectMasterLine fragment = new FragmentSelectMasterLine();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_ACTION, action);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentSelectMasterLine() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleAnalyticsHelper.sendScreenName(((ApplicationController) getActivity().getApplication()).getAppTracker(), "View~SelectMasterLine");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.list_select);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                startActivity(new Intent(getActivity(), ActivityRouteDetail.class)
                        .putExtra("actionToTake", getArguments().getString(ARG_ACTION))
                        .putExtra("showTimetables", masterLines.get(position)));
            }
        });
        new LoadDB().execute();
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
        List<String> names = new ArrayList<>();
        for (MasterLine ml : masterLines)
            names.add(ml.getCode() + " " + ml.getDescr());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.simple_list_item, names));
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
            masterLines = db.getMasterLines();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            db.close();
            Log.d(TAG, "masterlines " + masterLines.size());
            if (getActivity() != null) {
                parent.progressBar.progressiveStop();
                loadDataToList();
            }
        }
    }
}
