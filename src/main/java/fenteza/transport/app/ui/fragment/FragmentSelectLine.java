/*
 * Supplies FragmentSelectList with the query for all lines, an adapter for them and the extras for
 * a tapped line. The base class does the background load, the list and the click handling.
 */
package fenteza.transport.app.ui.fragment;

import android.content.Intent;
import android.widget.ListAdapter;

import ioannina.mobile.transport.R;

import java.util.List;

import fenteza.transport.app.adapter.AdapterSpinnerLines;
import fenteza.transport.app.model.Lines;
import fenteza.transport.app.model.MasterLine;
import fenteza.transport.app.model.data.MyDatabase;

/**
 * Drawer 2, 3 and 5 when ApplicationController.MasterLinesNotUsedForUI: the lines; a tap opens
 * ActivityRouteDetail with the section's action, the line and its masterline.
 */
public class FragmentSelectLine extends FragmentSelectList<Lines> {

    public static FragmentSelectLine newInstance(int sectionNumber, String action) {
        FragmentSelectLine fragment = new FragmentSelectLine();
        fragment.setArguments(arguments(sectionNumber, action));
        return fragment;
    }

    public FragmentSelectLine() {
    }

    @Override
    String screenName() {
        return "View~SelectLine";
    }

    @Override
    List<Lines> load(MyDatabase db) {
        return db.getLines();
    }

    @Override
    ListAdapter adapter(List<Lines> lines) {
        return new AdapterSpinnerLines(getActivity(), R.layout.simple_list_item, lines);
    }

    @Override
    Intent open(Intent routeDetail, Lines line) {
        // The masterline is looked up on the UI thread when the row is tapped, with a database
        // opened and closed just for this one query.
        MyDatabase db = new MyDatabase(getActivity().getApplicationContext());
        MasterLine ml = db.getMasterLine(line.getLINE_ID());
        db.close();
        return routeDetail.putExtra("actionToTake", getArguments().getString(ARG_ACTION))
                .putExtra("showSpecificLine", line)
                .putExtra("showTimetables", ml);
    }
}
