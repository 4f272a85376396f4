/*
 * Fills each row of a route's stop list with the stop's position on the route, its description and
 * its code. Recycled row views are reused through a holder kept in the view's tag. Items are shown
 * in the order of the RouteStop list given at construction, and each item must carry a non-null
 * Stops.
 */
package fenteza.transport.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ioannina.mobile.transport.R;

import java.util.List;

import fenteza.transport.app.model.RouteStop;

/**
 * Stops of a route in order: order number, stop name and stop code (layout row_routestops).
 */
public class AdapterListViewRouteStops extends ArrayAdapter<RouteStop> {
    /**
     * Layout id inflated for new rows; it must contain rs_order, rs_stop_name and rs_stop_code.
     */
    private int resource;

    public AdapterListViewRouteStops(Context context, int resource, List<RouteStop> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view already has its holder in the tag, so findViewById runs only once per
        // inflated row.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.order = (TextView) convertView.findViewById(R.id.rs_order);
            holder.name = (TextView) convertView.findViewById(R.id.rs_stop_name);
            holder.code = (TextView) convertView.findViewById(R.id.rs_stop_code);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RouteStop item = getItem(position);
        // RS_ORDER is an int, so it goes through String.valueOf; passing the int itself would be
        // taken as a string resource id.
        holder.order.setText(String.valueOf(item.getRS_ORDER()));
        holder.name.setText(item.getStop().getSTOP_DESCR());
        holder.code.setText(item.getStop().getSTOP_CODE());
        return convertView;
    }

    static class ViewHolder {
        TextView order;
        TextView name;
        TextView code;
    }
}
