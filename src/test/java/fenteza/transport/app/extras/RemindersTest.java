/*
 * Robolectric tests for push registration, adding and deleting a reminder, the server-failure
 * paths, and the settings and general screens. Screens are mostly opened from the intents that the
 * previous screen started: stop, then bottom sheet, then ActivityReminderAdd, then the home
 * drawer, then ActivityReminders. start and open record each controller in opened. tearDown uses
 * that list to unregister any activity still on the default EventBus, so it cannot react to a
 * later test's events. tearDown also resets the static ApplicationController flags the tests
 * switch on.
 */
package fenteza.transport.app.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cocosw.bottomsheet.BottomSheet;

import de.greenrobot.event.EventBus;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fenteza.transport.app.TestSupport;
import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.Routes;
import fenteza.transport.app.model.data.LocalPrefs;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.services.RegistrationIntentService;
import fenteza.transport.app.ui.activity.ActivityHome;
import fenteza.transport.app.ui.activity.ActivityReminderAdd;
import fenteza.transport.app.ui.activity.ActivityReminders;
import fenteza.transport.app.ui.activity.ActivityStop;
import fenteza.transport.app.ui.activity.GeneralActivity;
import fenteza.transport.app.ui.activity.SettingsActivity;

import utils.GCMUtils;

/** Reminders, push registration, settings and general. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private Application app;
    /**
     * Every controller built through start, kept so tearDown can reach its activity.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestSupport.startWithData();
    }

    @After
    public void tearDown() {
        // These flags are static and outlive a test, so each test that sets one relies on this
        // reset.
        ApplicationController.GCMENabled = false;
        ApplicationController.isReminderEnabled = false;
        // activities left started here must not answer the next test's events
        for (ActivityController<?> a : opened) {
            // Only activities still registered are unregistered.
            if (EventBus.getDefault().isRegistered(a.get())) {
                EventBus.getDefault().unregister(a.get());
            }
        }
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // Fails fast if the previous screen started a different activity than the one the test
        // expects next.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its views and listeners
        // exist when the test touches them.
        ActivityController<T> a = Robolectric.buildActivity(type, intent).setup();
        opened.add(a);
        return a;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return start(type, intent).get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The rows of the reminders list, each "title | detail". */
    private static List<String> rows(ActivityReminders a) {
        ListView list = a.findViewById(R.id.reminders_list);
        List<String> rows = new ArrayList<>();
        // Unlike the other row readers, this one expects the list view to exist and only tolerates
        // a missing adapter.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    @Test
    public void onStartTheAppRegistersForPushAndKeepsTheToken() throws Exception {
        // Push support is switched on before home is built, because home starts registration
        // during startup.
        ApplicationController.GCMENabled = true;
        // Adds an installed package with this name to the shadow package manager before home
        // starts.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // Home started RegistrationIntentService during startup, and its intent is reused to run
        // the service.
        Intent started = shadowOf(home).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());

        // Runs the service with the same intent, with flags 0 and start id 1.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        assertTrue(TestSupport.waitUntil(() -> LocalPrefs.getGCMToken(app).length() > 0));
        // The stored token must equal what GCMUtils reports for the app.
        assertEquals(GCMUtils.getToken(app), LocalPrefs.getGCMToken(app));
    }

    @Test
    public void aReminderAddedFromTheStopIsListedAndDeleted() {
        // Reminders are switched on and a device token is stored before any screen opens.
        ApplicationController.isReminderEnabled = true;
        LocalPrefs.setGCMToken("device-1", app);
        // ActivityStop: tap route 11's row, then "add reminder" on its sheet
        MyDatabase db = new MyDatabase(app);
        // Stop 1 is read from the database and passed as the "Stop" extra, and the database is
        // closed straight after.
        ActivityStop stop = open(ActivityStop.class, new Intent(app, ActivityStop.class).putExtra("Stop", db.getStop(1)));
        db.close();
        ListView routes = stop.findViewById(R.id.listView_routes);
        assertTrue(TestSupport.waitUntil(() -> routes.getAdapter() != null && routes.getCount() > 0));
        // Clicks the row whose route id is 11; the loop keeps going over the rest of the rows.
        for (int i = 0; i < routes.getCount(); i++) {
            if (((Routes) routes.getItemAtPosition(i)).getROUTE_ID() == 11) {
                routes.performItemClick(null, i, i);
            }
        }
        // The latest dialog is the route's bottom sheet, and its grid holds the menu items.
        GridView sheet = ((BottomSheet) ShadowDialog.getLatestDialog()).findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < sheet.getCount(); i++) {
            if (((MenuItem) sheet.getItemAtPosition(i)).getItemId() == R.id.add_reminder) {
                sheet.performItemClick(null, i, i);
            }
        }
        // Lets the sheet's click start ActivityReminderAdd before its intent is taken.
        TestSupport.idleFor(100);
        ActivityReminderAdd add = open(ActivityReminderAdd.class, shadowOf(stop).getNextStartedActivity());

        assertEquals("1 - University - Castle Gate", text(add, R.id.reminder_route));
        assertEquals("Central Square", text(add, R.id.reminder_stop));
        LinearLayout days = add.findViewById(R.id.reminder_days);
        List<String> dayNames = new ArrayList<>();
        for (int i = 0; i < days.getChildCount(); i++) {
            dayNames.add(((CheckBox) days.getChildAt(i)).getText().toString());
        }
        // Seven day boxes in this order, so index 1 is Monday, 2 Tuesday and 3 Wednesday.
        assertEquals(Arrays.asList("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"), dayNames);
        add.findViewById(R.id.reminder_save).performClick();
        // Saving with no day checked shows a toast and leaves the screen open.
        assertEquals(app.getString(R.string.reminder_no_day), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        ((CheckBox) days.getChildAt(1)).setChecked(true);
        ((CheckBox) days.getChildAt(3)).setChecked(true);
        // The reminder is set for 07:30; spinner index 1 later shows as "10 min before" in the
        // list row.
        TimePicker time = add.findViewById(R.id.reminder_time);
        time.setHour(7);
        time.setMinute(30);
        ((Spinner) add.findViewById(R.id.reminder_minutes_before)).setSelection(1);
        add.findViewById(R.id.reminder_save).performClick();
        // A successful save finishes the screen.
        assertTrue(TestSupport.waitUntil(add::isFinishing));
        assertEquals(app.getString(R.string.reminder_saved), ShadowToast.getTextOfLatestToast());

        // with reminders on, the drawer lists a Reminders row before Settings; each row opens its own screen
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        ListView drawer = (ListView) home.getmNavigationDrawerFragment().getView();
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            labels.add(drawer.getAdapter().getItem(i));
        }
        // From index 7 on, the drawer reads Reminders, Settings, General.
        assertEquals(Arrays.asList("Reminders", "Settings", "General"), labels.subList(7, labels.size()));
        // Positions come from indexOf, so the clicks follow the labels rather than fixed indexes.
        drawer.performItemClick(null, labels.indexOf("Settings"), 0);
        open(SettingsActivity.class, shadowOf(home).getNextStartedActivity());
        drawer.performItemClick(null, labels.indexOf("Reminders"), 0);
        ActivityReminders list = open(ActivityReminders.class, shadowOf(home).getNextStartedActivity());
        assertTrue(TestSupport.waitUntil(() -> rows(list).size() > 0));
        // A row reads route and stop, then the checked days with the time and the lead time, as in
        // "Monday, Wednesday 07:30, 10 min before".
        assertEquals(Arrays.asList("1 - Central Square | Monday, Wednesday 07:30, 10 min before"), rows(list));

        ((ListView) list.findViewById(R.id.reminders_list)).performItemClick(null, 0, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.reminders_delete_question), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitUntil(() -> rows(list).isEmpty()));
        assertEquals(app.getString(R.string.reminders_deleted), ShadowToast.getTextOfLatestToast());
        // With no rows left, the list shows the empty message.
        assertEquals(app.getString(R.string.reminders_empty), text(list, R.id.reminders_message));
        // the server forgot it too: this device's list is empty when asked again
        ActivityReminders again = open(ActivityReminders.class, new Intent(app, ActivityReminders.class));
        assertTrue(TestSupport.waitUntil(() -> text(again, R.id.reminders_message).equals(app.getString(R.string.reminders_empty))));
        assertTrue(rows(again).isEmpty());
    }

    @Test
    public void whenTheServerCannotBeReachedTheRemindersSaySoAndTheNewOneStaysOpen() throws Exception {
        // Made unreachable before the list opens, so its first load already fails.
        TestSupport.unreachable();
        ActivityController<ActivityReminders> list = start(ActivityReminders.class, new Intent(app, ActivityReminders.class));
        assertTrue(TestSupport.waitUntil(() -> app.getString(R.string.somethingwentworng).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(rows(list.get()).isEmpty());
        // The failed list is paused and stopped before the next screen is used.
        list.pause().stop();

        // Cleared so the next wait needs a new error toast, not the one the list already showed.
        ShadowToast.reset();
        MyDatabase db = new MyDatabase(app);
        // The add screen is opened directly, with stop 1 and the first route returned by
        // getRoute(-1, 11).
        Intent intent = new Intent(app, ActivityReminderAdd.class).putExtra("Stop", db.getStop(1))
                .putExtra("route", db.getRoute(-1, 11).get(0));
        db.close();
        ActivityReminderAdd add = open(ActivityReminderAdd.class, intent);
        ((CheckBox) ((LinearLayout) add.findViewById(R.id.reminder_days)).getChildAt(2)).setChecked(true);
        add.findViewById(R.id.reminder_save).performClick();
        assertTrue(TestSupport.waitUntil(() -> app.getString(R.string.somethingwentworng).equals(ShadowToast.getTextOfLatestToast())));
        // When the save fails, the add screen stays open instead of finishing.
        assertFalse(add.isFinishing());
    }

    @Test
    public void settingsShowTheNotificationsSwitchAndGeneralTheNameAndVersion() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // changeFragment(7) starts SettingsActivity, and its intent is used to open it.
        home.changeFragment(7);
        SettingsActivity settings = open(SettingsActivity.class, shadowOf(home).getNextStartedActivity());
        // The preferences are found through the fragment added under TAG_SETTINGS.
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag(SettingsActivity.TAG_SETTINGS);
        CheckBoxPreference notifications = (CheckBoxPreference) f.findPreference("notifications_enabled");
        assertEquals(app.getString(R.string.settings_notifications_title), notifications.getTitle().toString());
        // Notifications are on by default, and the stored flag agrees.
        assertTrue(notifications.isChecked());
        assertTrue(LocalPrefs.getGCMEnabled(app));
        ListView prefs = f.getView().findViewById(android.R.id.list);
        // Row 0 is the notifications checkbox; clicking it turns off both the box and the stored
        // flag.
        prefs.performItemClick(prefs.getAdapter().getView(0, null, prefs), 0, 0);
        assertFalse(notifications.isChecked());
        assertFalse(LocalPrefs.getGCMEnabled(app));

        home.changeFragment(8);
        // changeFragment(8) starts GeneralActivity, which shows the app name and version.
        GeneralActivity general = open(GeneralActivity.class, shadowOf(home).getNextStartedActivity());
        assertEquals("City Bus", text(general, R.id.general_app_name));
        assertEquals("Version 1.0", text(general, R.id.general_version));
    }
}
