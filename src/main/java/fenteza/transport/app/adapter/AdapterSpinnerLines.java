package fenteza.transport.app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import fenteza.transport.app.model.Lines;

/**
 * Lines spinner: "CODE DESCR" per line, the placeholder (LINE_ID -1) its LINE_DESCR, as Lines.toString gives them.
 * The row layout holds a TextView with id android.R.id.text1.
 */
public class AdapterSpinnerLines extends ArrayAdapter<Lines> {

    public AdapterSpinnerLines(Context context, int resource, List<Lines> items) {
        super(context, resource, android.R.id.text1, items);
    }
}
