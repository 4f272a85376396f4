package fenteza.transport.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import fenteza.transport.app.model.Routes;

/**
 * Directions spinner: ROUTE_DESCR per route (the placeholder's is its "choose" text).
 * The row layout holds a TextView with id android.R.id.text1.
 */
public class AdapterSpinnerRoutes extends ArrayAdapter<Routes> {
    private int resource;

    public AdapterSpinnerRoutes(Context context, int resource, List<Routes> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    private View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setText(getItem(position).getROUTE_DESCR());
        return convertView;
    }
}
