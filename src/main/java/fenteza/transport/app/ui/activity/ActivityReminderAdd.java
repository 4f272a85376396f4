/*
 * Lets the user set up a weekly arrival reminder for one route and stop, both taken from the
 * intent extras. The screen builds a checkbox for each weekday, a 24-hour time picker and a
 * spinner of lead times. saveReminder collects these into an ArrivalReminder and hands it to
 * Api.addReminder. The outcome comes back as an ArrivalReminderSentEvents on the EventBus, which
 * this activity receives only between onStart and onStop.
 */
package fenteza.transport.app.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import fenteza.transport.app.events.ArrivalReminderSentEvents;
import fenteza.transport.app.model.ArrivalReminder;
import fenteza.transport.app.model.Routes;
import fenteza.transport.app.model.Stops;
import fenteza.transport.app.model.data.LocalPrefs;
import fenteza.transport.app.network.Api;
import fenteza.transport.app.ui.activity.base.BaseActivity;

import utils.DateUtils;

public class ActivityReminderAdd extends BaseActivity {
    /**
     * These are lead times in minutes. The spinner lists them in this order, so a spinner position
     * indexes straight into this array.
     */
    public static final int[] MINUTES_BEFORE = {5, 10, 15, 20};
    private Routes route;
    private Stops stop;
    private List<CheckBox> dayBoxes = new ArrayList<>();
    private TimePicker timePicker;
    private Spinner minutesBefore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_add);
        route = getIntent().getExtras().getParcelable("route");
        stop = getIntent().getExtras().getParcelable("Stop");

        ((TextView) findViewById(R.id.reminder_route)).setText(route.getLINE_CODE() + " - " + route.getROUTE_DESCR());
        ((TextView) findViewById(R.id.reminder_stop)).setText(stop.getSTOP_DESCR());

        // One box per day, tagged with its Calendar.DAY_OF_WEEK number (1 Sunday .. 7 Saturday).
        LinearLayout days = (LinearLayout) findViewById(R.id.reminder_days);
        for (int day = 1; day <= 7; day++) {
            CheckBox box = new CheckBox(this);
            box.setText(DateUtils.getDayName(day, this));
            box.setTag(day);
            days.addView(box);
            dayBoxes.add(box);
        }

        timePicker = (TimePicker) findViewById(R.id.reminder_time);
        timePicker.setIs24HourView(true);

        List<String> minutes = new ArrayList<>();
        for (int m : MINUTES_BEFORE) {
            // Each label formats one value into the reminder_minutes_before string, for example 15
            // for the third entry.
            minutes.add(getString(R.string.reminder_minutes_before, m));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, minutes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        minutesBefore = (Spinner) findViewById(R.id.reminder_minutes_before);
        minutesBefore.setAdapter(adapter);

        Button save = (Button) findViewById(R.id.reminder_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveReminder();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void saveReminder() {
        ArrayList<Integer> days = new ArrayList<>();
        for (CheckBox box : dayBoxes) {
            if (box.isChecked()) {
                // The tag holds the autoboxed day number set in onCreate, so checking Monday and
                // Wednesday gives days [2, 4].
                days.add((Integer) box.getTag());
            }
        }
        // Without a day nothing is built or sent. The user is told and stays on the screen.
        if (days.size() == 0) {
            Toast.makeText(this, R.string.reminder_no_day, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrivalReminder rem = new ArrivalReminder();
        // A new random UUID is made on every save, so each press of Save gets its own identifier.
        rem.setReminder_unique(UUID.randomUUID().toString());
        // This is the push token stored by RegistrationIntentService. The reminder carries it
        // together with the platform name.
        rem.setPntoken(LocalPrefs.getGCMToken(this));
        rem.setPlatform("android");
        rem.setStop(stop);
        rem.setRoute(route);
        rem.setDay(days);
        rem.setHour(timePicker.getCurrentHour());
        rem.setMinute(timePicker.getCurrentMinute());
        // Spinner position 2 maps to MINUTES_BEFORE[2], which gives 15.
        rem.setMinutes_before(MINUTES_BEFORE[minutesBefore.getSelectedItemPosition()]);
        Api.addReminder(rem, this);
    }

    public void onEventMainThread(ArrivalReminderSentEvents e) {
        // Only the answer to addReminder is meant here.
        if (e.getReminders() != null || e.getIsDeletedEvent() != null) return;
        // A returned reminder means the save succeeded, so the user is told and the screen closes.
        // Otherwise an error toast is shown and the form stays open for another try.
        if (e.getReminder() != null) {
            Toast.makeText(this, R.string.reminder_saved, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, R.string.somethingwentworng, Toast.LENGTH_LONG).show();
        }
    }
}
