package fenteza.transport.app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import fenteza.transport.app.model.Routes;

/**
 * Directions spinner: ROUTE_DESCR per route (the placeholder's is its "choose" text), as Routes.toString gives it.
 * The row layout holds a TextView with id android.R.id.text1.
 */
public class AdapterSpinnerRoutes extends ArrayAdapter<Routes> {

    public AdapterSpinnerRoutes(Context context, int resource, List<Routes> items) {
        super(context, resource, android.R.id.text1, items);
    }
}
