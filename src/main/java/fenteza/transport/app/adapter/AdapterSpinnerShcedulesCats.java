package fenteza.transport.app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import fenteza.transport.app.model.SchedulesCats;

/**
 * Timetable category spinner: each category's sdc_des, as SchedulesCats.toString gives it.
 * The row layout holds a TextView with id android.R.id.text1.
 */
public class AdapterSpinnerShcedulesCats extends ArrayAdapter<SchedulesCats> {

    public AdapterSpinnerShcedulesCats(Context context, int resource, List<SchedulesCats> items) {
        super(context, resource, android.R.id.text1, items);
    }
}
