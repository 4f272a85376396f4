package fenteza.transport.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.List;

import fenteza.transport.app.adapter.AdapterSpinnerRoutes;
import fenteza.transport.app.model.Lines;
import fenteza.transport.app.model.MasterLine;
import fenteza.transport.app.model.Routes;
import fenteza.transport.app.model.SearchResults;
import fenteza.transport.app.model.data.MyDatabase;

/**
 * The searched line's directions (drawer 5 with a pending search result); a tap opens its
 * timetables in ActivityRouteDetail with the direction preselected.
 */
public class FragmentRoute extends FragmentSelectList<Routes> {
    private SearchResults searchResult;
    private boolean isRouteInfo;
    private MasterLine masterline;
    private Lines line;

    public static FragmentRoute newInstance(int sectionNumber, SearchResults sr, boolean isRouteInfo) {
        FragmentRoute fragment = new FragmentRoute();
        fragment.setArguments(arguments(sectionNumber, null));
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
    }

    @Override
    String screenName() {
        return "View~Route";
    }

    @Override
    List<Routes> load(MyDatabase db) {
        int lineId = searchResult.getLine_Code();
        List<Routes> routes = new ArrayList<>();
        // getRoute(lineId, -1) puts the "choose" placeholder first, which is left out here.
        for (Routes r : db.getRoute(lineId, -1)) {
            if (r.getROUTE_ID() != -1)
                routes.add(r);
        }
        masterline = db.getMasterLine(lineId);
        line = db.getLine(lineId);
        return routes;
    }

    @Override
    ListAdapter adapter(List<Routes> routes) {
        return new AdapterSpinnerRoutes(getActivity(), R.layout.simple_list_item, routes);
    }

    @Override
    Intent open(Intent routeDetail, Routes route) {
        return routeDetail.putExtra("actionToTake", isRouteInfo ? "showTimetables" : "showRouteStops")
                .putExtra("showTimetables", masterline)
                .putExtra("showSpecificLine", line)
                .putExtra("Route", route);
    }
}
