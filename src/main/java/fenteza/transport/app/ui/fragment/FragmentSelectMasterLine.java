/*
 * Supplies FragmentSelectList with all masterlines, shows each as its code and description, and
 * passes a tapped masterline under "showTimetables" along with the section's action.
 */
package fenteza.transport.app.ui.fragment;

import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.List;

import fenteza.transport.app.model.MasterLine;
import fenteza.transport.app.model.data.MyDatabase;

/**
 * Drawer 2, 3 and 5: the masterlines; a tap opens ActivityRouteDetail with the section's action.
 */
public class FragmentSelectMasterLine extends FragmentSelectList<MasterLine> {

    public static FragmentSelectMasterLine newInstance(int sectionNumber, String action) {
        FragmentSelectMasterLine fragment = new FragmentSelectMasterLine();
        fragment.setArguments(arguments(sectionNumber, action));
        return fragment;
    }

    public FragmentSelectMasterLine() {
    }

    @Override
    String screenName() {
        return "View~SelectMasterLine";
    }

    @Override
    List<MasterLine> load(MyDatabase db) {
        return db.getMasterLines();
    }

    @Override
    ListAdapter adapter(List<MasterLine> masterLines) {
        // Row text is the code, a space, then the description, e.g. code 12 with description
        // Center gives "12 Center". Rows keep the load order, so a tap maps back to the same
        // masterline.
        List<String> names = new ArrayList<>();
        for (MasterLine ml : masterLines)
            names.add(ml.getCode() + " " + ml.getDescr());
        return new ArrayAdapter<>(getActivity(), R.layout.simple_list_item, names);
    }

    @Override
    Intent open(Intent routeDetail, MasterLine masterLine) {
        return routeDetail.putExtra("actionToTake", getArguments().getString(ARG_ACTION))
                .putExtra("showTimetables", masterLine);
    }
}
