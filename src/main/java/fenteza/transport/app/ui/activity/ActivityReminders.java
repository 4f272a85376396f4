/*
 * Lists the arrival reminders registered for this device's push token and lets the user delete
 * one. onStart subscribes to the event bus, shows a loading text and asks Api for the reminders.
 * Both the fetch and a delete answer later with an ArrivalReminderSentEvents, delivered on the
 * main thread to onEventMainThread, which updates the local list and redraws it. A tap on a row
 * asks for confirmation before the delete is sent. The reminders field is the shared state: it is
 * replaced on a full fetch and edited in place after a delete.
 */
package fenteza.transport.app.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.List;

import fenteza.transport.app.events.ArrivalReminderSentEvents;
import fenteza.transport.app.model.ArrivalReminder;
import fenteza.transport.app.model.data.LocalPrefs;
import fenteza.transport.app.network.Api;
import fenteza.transport.app.ui.activity.base.BaseActivity;

import utils.DateUtils;

public class ActivityReminders extends BaseActivity {
    private ListView remindersList;
    private TextView message;
    /**
     * Starts empty so the size check in showReminders never sees null; a full fetch replaces it
     * with a new ArrayList built from the event's list, so later removals change only this copy.
     */
    private List<ArrivalReminder> reminders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminders);
        remindersList = (ListView) findViewById(R.id.reminders_list);
        message = (TextView) findViewById(R.id.reminders_message);

        remindersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Final so the dialog's click listener can capture it; nothing is sent until the
                // user confirms.
                final ArrivalReminder reminder = (ArrivalReminder) adapterView.getItemAtPosition(position);
                new AlertDialog.Builder(ActivityReminders.this)
                        .setMessage(R.string.reminders_delete_question)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteReminder(reminder);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while shown: the add screen's events look like a failed delete here.
        EventBus.getDefault().register(this);
        // The loading text stays until the first event arrives; showReminders then swaps it for
        // the empty text or hides it.
        message.setText(R.string.reminders_loading);
        // The result is not returned here but arrives later as an event, which is why registration
        // comes first.
        Api.getReminders(LocalPrefs.getGCMToken(this), this);
    }

    @Override
    protected void onStop() {
        // Paired with the register call in onStart, so no event reaches a stopped activity.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void deleteReminder(ArrivalReminder reminder) {
        // Only sends the request; the list changes when the delete event comes back.
        Api.deleteReminders(reminder, this);
    }

    /**
     * Picks one of three cases from the event's contents: a non-null list means a fetch answer and
     * replaces the list; a single reminder with the deleted flag TRUE removes the matching id;
     * anything else shows an error. Each case ends by redrawing.
     */
    public void onEventMainThread(ArrivalReminderSentEvents e) {
        if (e.getReminders() != null) {
            reminders = new ArrayList<>(e.getReminders());
        } else if (e.getReminder() != null && Boolean.TRUE.equals(e.getIsDeletedEvent())) {
            for (int i = 0; i < reminders.size(); i++) {
                // The first reminder with the same id is removed and the loop stops; for example
                // ids 4, 7, 9 and an event id 7 leave 4, 9. If no id matches, the list stays as it
                // is but the toast still shows.
                if (reminders.get(i).getMobileapp_arrival_reminder_id() == e.getReminder().getMobileapp_arrival_reminder_id()) {
                    reminders.remove(i);
                    break;
                }
            }
            Toast.makeText(this, R.string.reminders_deleted, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.somethingwentworng, Toast.LENGTH_LONG).show();
        }
        // Redrawn on the error path too, so the loading text is replaced.
        showReminders();
    }

    /**
     * The message view doubles as the empty notice: its text is set to the empty string resource
     * on every call, then shown only when no reminders remain.
     */
    private void showReminders() {
        message.setText(R.string.reminders_empty);
        message.setVisibility(reminders.size() == 0 ? View.VISIBLE : View.GONE);
        // A new adapter on each call instead of notifying the old one; it wraps the same list
        // object.
        remindersList.setAdapter(new RemindersAdapter(this, reminders));
    }

    /**
     * Two-line rows: line code and stop description on top, days, time and minutes before below.
     */
    private class RemindersAdapter extends ArrayAdapter<ArrivalReminder> {

        public RemindersAdapter(Context ctx, List<ArrivalReminder> items) {
            super(ctx, android.R.layout.simple_list_item_2, android.R.id.text1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ArrivalReminder rem = getItem(position);
            // Day numbers become day names joined by a comma and space; for example two days give
            // "A, B", and an empty day list gives an empty string.
            String days = "";
            for (Integer day : rem.getDay()) {
                if (days.length() > 0) days += ", ";
                days += DateUtils.getDayName(day, getContext());
            }
            // A missing route or stop falls back to an empty string, so a row can read " - stop"
            // or "line - ".
            String line = rem.getRoute() != null ? rem.getRoute().getLINE_CODE() : "";
            String stop = rem.getStop() != null ? rem.getStop().getSTOP_DESCR() : "";
            ((TextView) view.findViewById(android.R.id.text1)).setText(line + " - " + stop);
            ((TextView) view.findViewById(android.R.id.text2)).setText(getContext().getString(R.string.reminders_row,
                    days, rem.getHour(), rem.getMinute(), rem.getMinutes_before()));
            return view;
        }
    }
}
