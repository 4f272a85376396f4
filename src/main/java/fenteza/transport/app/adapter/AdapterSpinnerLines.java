package fenteza.transport.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import fenteza.transport.app.model.Lines;

/**
 * Lines spinner: "CODE DESCR" per line, the placeholder (LINE_ID -1) shows its LINE_DESCR.
 * The row layout holds a TextView with id android.R.id.text1.
 */
public class AdapterSpinnerLines extends ArrayAdapter<Lines> {
    private int resource;

    public AdapterSpinnerLines(Context context, int resource, List<Lines> items) {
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
        Lines line = getItem(position);
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setText(line.getLINE_ID() == -1 ? line.getLINE_DESCR() : line.getLINE_CODE() + " " + line.getLINE_DESCR());
        return convertView;
    }
}
