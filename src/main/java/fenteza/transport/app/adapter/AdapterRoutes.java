/*
 * Builds one list row per route shown at a given stop, inflating the row layout once and reusing
 * it through a ViewHolder kept in the view's tag. When a route has live arrivals, getView shows
 * the first arrival on its own and the rest as a comma-separated list, plus a notice when this
 * stop is the route's last stop. Otherwise it hides those views and shows up to two scheduled next
 * departures. Each call rewrites every view's text or visibility, so a recycled row carries
 * nothing over from the route it showed before.
 */
package fenteza.transport.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fenteza.transport.app.model.Arrivals;
import fenteza.transport.app.model.Routes;
import fenteza.transport.app.model.Schedules;
import fenteza.transport.app.model.Stops;

/**
 * Rows are read from the list given to the constructor, and the same list reference is handed to
 * the ArrayAdapter superclass, so getCount and getItem follow its current contents.
 */
public class AdapterRoutes extends ArrayAdapter<Routes> {
    private LayoutInflater mInflater;
    private List<Routes> values;
    private Context context;
    /**
     * The stop this list belongs to; getView compares it with each route's last stop to decide
     * whether to show the notice.
     */
    private Stops ownerStop;
    /**
     * Layout inflated for each new row; it must contain every id looked up in getView, or the
     * holder fields are left null.
     */
    int textViewResourceId;

    public AdapterRoutes(Context context, int textViewResourceId, List<Routes> values, Stops stop) {
        super(context, textViewResourceId, values);
        this.context = context;
        this.values = values;
        this.ownerStop = stop;
        this.textViewResourceId = textViewResourceId;
        this.mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Routes getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids change if the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        final Routes rt = values.get(position);

        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(textViewResourceId, null);

            holder = new ViewHolder();
            holder.arrival_time = (TextView) view.findViewById(R.id.arrival_time);
            holder.first_arrival_time = (TextView) view.findViewById(R.id.first_arrival_time);
            holder.line_desc = (TextView) view.findViewById(R.id.line_desc);
            holder.line_number = (TextView) view.findViewById(R.id.line_number);
            holder.text1 = (TextView) view.findViewById(R.id.text1);
            holder.text3 = (TextView) view.findViewById(R.id.text3);
            holder.min = (TextView) view.findViewById(R.id.min);
            holder.notice_container = (LinearLayout) view.findViewById(R.id.notice_container);
            holder.next_departures = (TextView) view.findViewById(R.id.next_departures);
            holder.next_departures_label = (TextView) view.findViewById(R.id.next_departures_label);

            view.setTag(holder);
        } else {
            // get holder back...much faster than inflate
            holder = (ViewHolder) view.getTag();
        }

        // Live-arrival branch, taken only when the route has at least one arrival.
        if (rt.getRoute_Arrivals().size() > 0) {
            // Every arrival is filed under the row's own route id, so the map ends with a single
            // entry holding all arrivals in their original order.
            HashMap<Integer, List<Arrivals>> arrivingRoutesHash = new HashMap<>();
            for (Arrivals arr : rt.getRoute_Arrivals()){
                List<Arrivals> tmpList = arrivingRoutesHash.get(rt.getROUTE_ID());
                if(tmpList == null) {
                    tmpList = new ArrayList<>();
                }

                tmpList.add(arr);
                arrivingRoutesHash.put(rt.getROUTE_ID(), tmpList);
            }

            String txt = "";
            for (Integer routeId : arrivingRoutesHash.keySet()) {
                List<Arrivals> tmpList = arrivingRoutesHash.get(routeId);

                // cnt splits the list: index 0 fills first_arrival_time, and later entries are
                // appended to txt with a separator before all but the first of them. For arrival
                // times 3, 7 and 12 this gives first_arrival_time "3" and txt "7, 12".
                int cnt = 0;
                for(Arrivals arr : tmpList) {
                    if (cnt == 0) {
                        // first time arrival time
                        holder.first_arrival_time.setText(String.valueOf(arr.getBTime2()));
                    } else {
                        // remaining arrival times, comma separated
                        if (cnt != 1)
                            txt += ", ";
                        txt += arr.getBTime2();
                    }
                    cnt++;
                }
            }

            // An empty txt means there was only one arrival, so the extra-arrivals text and its
            // two labels are hidden.
            if (txt.compareTo("") == 0){
                holder.arrival_time.setVisibility(View.GONE);
                holder.text1.setVisibility(View.GONE);
                holder.text3.setVisibility(View.GONE);
            } else {
                holder.arrival_time.setVisibility(View.VISIBLE);
                holder.text1.setVisibility(View.VISIBLE);
                holder.text3.setVisibility(View.VISIBLE);
                holder.arrival_time.setText(txt);
                rt.next_departure = null;
            }

            // The notice shows only when the last entry in the route's stop list is this stop; the
            // stop list must be non-empty here, or get(size-1) throws.
            if (rt.getRoute_Stops().get(rt.getRoute_Stops().size()-1).getSTOP_ID() == ownerStop.getSTOP_ID())
                holder.notice_container.setVisibility(View.VISIBLE);
            else
                holder.notice_container.setVisibility(View.GONE);

            holder.first_arrival_time.setVisibility(View.VISIBLE);
            holder.min.setVisibility(View.VISIBLE);
            holder.next_departures.setVisibility(View.GONE);
            holder.next_departures_label.setVisibility(View.GONE);
        } else {
            // No arrivals: every arrival view is hidden and the scheduled departures are shown
            // instead.
            holder.arrival_time.setVisibility(View.GONE);
            holder.text1.setVisibility(View.GONE);
            holder.text3.setVisibility(View.GONE);
            holder.first_arrival_time.setVisibility(View.GONE);
            holder.min.setVisibility(View.GONE);
            holder.notice_container.setVisibility(View.GONE);
            holder.next_departures.setVisibility(View.VISIBLE);
            holder.next_departures_label.setVisibility(View.VISIBLE);
            String line="";
            // A recycled row must not keep the previous route's departures.
            holder.next_departures.setText("");

            // First scheduled departure; its line id is added in parentheses only when it is
            // present and differs from the route's line code.
            if (rt.getNEXT_DEPARTURES() != null && rt.getNEXT_DEPARTURES().size() > 0) {
                Schedules schd = rt.getNEXT_DEPARTURES().get(0);
                if (schd.getLine_id_gr() != null && rt.getLINE_CODE().compareTo(schd.getLine_id_gr()) != 0)
                    line = "("+schd.getLine_id_gr()+")";
                holder.next_departures.setText(schd.getSde_start1()+line);
            }
            // The second departure follows a comma, so starts 10:05 and 10:35, where only the
            // second has the different line id 12, read "10:05, 10:35(12)".
            if (rt.getNEXT_DEPARTURES() != null && rt.getNEXT_DEPARTURES().size() > 1) {
                // Cleared so the first departure's suffix is not carried onto the second.
                line = "";
                Schedules schd = rt.getNEXT_DEPARTURES().get(1);
                if (schd.getLine_id_gr() != null && rt.getLINE_CODE().compareTo(schd.getLine_id_gr()) != 0)
                    line = "("+schd.getLine_id_gr()+")";
                holder.next_departures.setText(holder.next_departures.getText() + ", " + schd.getSde_start1()+line);
            }
        }

        // Set after both branches, so every row, live or scheduled, shows its line and route
        // description.
        holder.line_number.setText(rt.getLINE_CODE()+": "+rt.getLINE_DESCR());
        holder.line_desc.setText(rt.getROUTE_DESCR());

        return view;
    }

    public static class ViewHolder {
        public TextView arrival_time;
        public TextView first_arrival_time;
        public TextView line_desc;
        public TextView line_number;
        public TextView notice_text;
        public TextView text1;
        public TextView text3;
        public TextView min;
        public LinearLayout notice_container;
        public TextView next_departures;
        public TextView next_departures_label;
    }

    /**
     * Maps route type 1 and route type 2 to their string resources; any other type gives an empty
     * string.
     */
    public String getRouteText(Routes route) {
        String val = "";
        if (route.getROUTE_TYPE() == 1)
            val = context.getApplicationContext().getResources().getString(R.string.metavash);
        else if (route.getROUTE_TYPE() == 2)
            val = context.getApplicationContext().getResources().getString(R.string.epistrofh);
        else if (route.getROUTE_TYPE() == 2)
            val = context.getApplicationContext().getResources().getString(R.string.epistrofh);
        return val;
    }

}
