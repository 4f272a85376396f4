package fenteza.transport.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import fenteza.transport.app.model.SchedulesCats;

/**
 * Timetable category spinner: sdc_des in text1 (used with android.R.layout.simple_list_item_2).
 */
public class AdapterSpinnerShcedulesCats extends ArrayAdapter<SchedulesCats> {
    private int resource;

    public AdapterSpinnerShcedulesCats(Context context, int resource, List<SchedulesCats> items) {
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
        text.setText(getItem(position).getSdc_des());
        return convertView;
    }
}
