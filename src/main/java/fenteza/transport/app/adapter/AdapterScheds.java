/*
 * Fills one list row per schedule entry with its start time and colors the row by whether the
 * entry is the next departure. The entry's line id is added in parentheses when it differs from
 * the line being viewed. The row layout is inflated once and reused through a ViewHolder kept in
 * the view's tag, and the shared holder field is overwritten on each getView call.
 */
package fenteza.transport.app.adapter;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.R;

import java.util.List;

import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.Lines;
import fenteza.transport.app.model.MasterLine;
import fenteza.transport.app.model.Schedules;
import fenteza.transport.app.model.SearchResults;
import fenteza.transport.app.model.data.MyDatabase;

import utils.MyUtils;

public class AdapterScheds extends ArrayAdapter<Schedules> {
    private String TAG = this.getClass().getSimpleName();
    MyDatabase db = null;
    Context context;
    int resource;
    Location location;
    MyUtils utils = new MyUtils();
    String response;
    List<Schedules> items;
    ViewHolder holder = null;
    SearchResults searchResults;
    MasterLine masterLine;
    Lines selectedline;

    public AdapterScheds(final Context context, int resource, List<Schedules> items, MasterLine masterline, Lines line) {
        super(context, resource, items);
        this.resource = resource;
        this.context = context;
        this.masterLine = masterline;
        this.items = items;
        db = new MyDatabase(context.getApplicationContext());

        selectedline = line;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder field is shared across calls, so it is reset here and then taken from the
        // current row's view before use.
        holder = null;

        if (convertView == null) {

            //set a reference to a view layout
            LayoutInflater inflater;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, null, true);

            holder = new ViewHolder();

            //bind the ids of each text view in the listview item
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.subtitle = (TextView) convertView.findViewById(ioannina.mobile.transport.R.id.subtitle);

            // save the holder data within the view
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String line="";
        // append the schedule's line code when it differs from the shown line
        try {
            // A leading 0 is dropped when both the isOASTH and isOASA flags are off, so "012" is
            // compared as "12".
            String masterlinecode = masterLine.getCode();
            if (!ApplicationController.isOASTH && (masterlinecode != null && masterlinecode.startsWith("0")) && !ApplicationController.isOASA)
                masterlinecode = masterlinecode.substring(1, masterlinecode.length());
            // Picks the code that the schedule's line id is compared with: the selected line's
            // code when master lines are not used for the UI, and the master line's code
            // otherwise.
            if (ApplicationController.MasterLinesNotUsedForUI) {
                if (selectedline.getLINE_CODE().compareTo(items.get(position).getLine_id_gr()) != 0)
                    line = " (" + items.get(position).getLine_id_gr() + ")";
            } else {
                if (masterlinecode.compareTo(items.get(position).getLine_id_gr()) != 0)
                    line = " (" + items.get(position).getLine_id_gr() + ")";
            }
        } catch (Exception ex) {}
        holder.title.setText(items.get(position).getSde_start1()+line);
        // Entries flagged as next get the project color and all others get l_blue; the color is
        // set on every call so a recycled row does not keep the previous one.
        if (items.get(position).isNext()) {
            holder.title.setTextColor(context.getResources().getColor(ioannina.mobile.transport.R.color.project_color));
        } else {
            holder.title.setTextColor(context.getResources().getColor(ioannina.mobile.transport.R.color.l_blue));
        }

        return convertView;
    }

    class ViewHolder {
        public TextView title;
        public TextView subtitle;
        public RelativeLayout relativeLayout;
    }
}
