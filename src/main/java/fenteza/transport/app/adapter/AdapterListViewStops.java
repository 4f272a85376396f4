/*
 * Builds one row per stop showing its name, its formatted code, an optional distance in metres and
 * one line per arriving route with that route's live arrival times. The reference point for the
 * distance is fixed when the adapter is created. getView asks getDistance for every row, so one
 * adapter can show distances it measures itself or the distances already stored in each stop, for
 * example by getStopsNear.
 */
package fenteza.transport.app.adapter;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ioannina.mobile.transport.R;

import java.util.List;

import fenteza.transport.app.model.Arrivals;
import fenteza.transport.app.model.Routes;
import fenteza.transport.app.model.SearchResults;
import fenteza.transport.app.model.Stops;

/**
 * Rows of stops: name, code, distance and the arriving routes with their live minutes.
 * The distance is measured from location when given, else from origin (a picked stop or
 * address) when given, else it is the stop's own distance when set.
 */
public class AdapterListViewStops extends ArrayAdapter<Stops> {
    /**
     * Taken from the system service at construction and reused for every inflation.
     */
    private LayoutInflater mInflater;
    private int resource;
    /**
     * May be null; when it is set it takes precedence over origin in getDistance.
     */
    private Location location;
    private SearchResults origin;

    public AdapterListViewStops(Context context, int resource, List<Stops> stops, Location location, SearchResults origin) {
        super(context, resource, stops);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        this.location = location;
        this.origin = origin;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.stop_name);
            holder.code = (TextView) convertView.findViewById(R.id.stop_code);
            holder.distance = (TextView) convertView.findViewById(R.id.stop_distance);
            holder.routes = (TextView) convertView.findViewById(R.id.stop_routes);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Stops stop = getItem(position);
        holder.name.setText(stop.getSTOP_DESCR());
        holder.code.setText(getContext().getString(R.string.home_stop_code, stop.getSTOP_CODE()));

        // A result of 0 or less hides the distance; that covers a stop with no reference point and
        // no stored distance, and a stop at exactly the reference point.
        double distance = getDistance(stop);
        if (distance > 0) {
            // The metres are rounded to a whole number before they fill the home_distance_m
            // format, e.g. 123.6 becomes 124.
            holder.distance.setText(getContext().getString(R.string.home_distance_m, Math.round(distance)));
            holder.distance.setVisibility(View.VISIBLE);
        } else {
            holder.distance.setVisibility(View.GONE);
        }

        // Each route gets its own line: its LINE_CODE, then two spaces before the first formatted
        // arrival and a comma before each later one, e.g. arrivals of 3 and 9 minutes give the
        // code, two spaces, the 3-minute text, a comma and the 9-minute text.
        StringBuilder sb = new StringBuilder();
        if (stop.getArrivingRoutes() != null) {
            for (Routes r : stop.getArrivingRoutes()) {
                // The newline goes before every route but the first, so the text never starts with
                // a blank line.
                if (sb.length() > 0) sb.append('\n');
                sb.append(r.getLINE_CODE());
                if (r.getRoute_Arrivals() != null) {
                    for (int i = 0; i < r.getRoute_Arrivals().size(); i++) {
                        Arrivals a = r.getRoute_Arrivals().get(i);
                        sb.append(i == 0 ? "  " : ", ");
                        sb.append(getContext().getString(R.string.home_minutes, a.getBTime2()));
                    }
                }
            }
        }
        holder.routes.setText(sb.toString());
        // A stop without arriving routes leaves the text empty, and the view is then removed from
        // the layout.
        holder.routes.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Metres from the reference point to the stop, or 0 when there is none.
     */
    double getDistance(Stops stop) {
        // Location.distanceBetween writes the distance in metres into the first element of this
        // array.
        float[] results = new float[1];
        if (location != null) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    stop.getSTOP_LAT(), stop.getSTOP_LNG(), results);
            return results[0];
        } else if (origin != null) {
            Location.distanceBetween(origin.getLat(), origin.getLng(),
                    stop.getSTOP_LAT(), stop.getSTOP_LNG(), results);
            return results[0];
        }
        // With no reference point the stored distance is returned unchanged; a freshly created
        // Stops holds 0 here.
        return stop.getDistance();
    }

    static class ViewHolder {
        TextView name;
        TextView code;
        TextView distance;
        TextView routes;
    }
}
