/*
 * Robolectric tests for the stop screen and the stops map. Each test opens ActivityStop through
 * open(), which loads a stop from MyDatabase and takes the activity through setup. It then waits
 * with rows() until the routes list has the expected row count and the update time is no longer
 * "-". Rows are read back through shown(), which builds a fresh row view. Tests that set the
 * static ApplicationController flags rely on tearDown to put them back. Tests that need a fixed
 * live answer call TestSupport.answerFixed before the screen is opened.
 */
package fenteza.transport.app.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.Marker;

import ioannina.mobile.transport.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import fenteza.transport.app.model.Arrivals;
import fenteza.transport.app.model.MasterLine;
import fenteza.transport.app.model.Routes;
import fenteza.transport.app.model.Stops;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.ui.activity.ActStopsMap;
import fenteza.transport.app.ui.activity.ActivityHome;
import fenteza.transport.app.ui.activity.ActivityReminderAdd;
import fenteza.transport.app.ui.activity.ActivityRouteDetail;
import fenteza.transport.app.ui.activity.ActivityStop;

/** The stop screen and the stops map. Stop 1 has routes 11, 12, 21, 22. */
@RunWith(RobolectricTestRunner.class)
public class StopTest {
    /**
     * Set by setUp before every test; used to build intents, open MyDatabase and read string
     * resources.
     */
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = TestSupport.startWithData();
    }

    @After
    public void tearDown() {
        // The three flags are static, so they outlive one test; two tests here change them, and
        // these lines put them back to false, true and true after every test.
        ApplicationController.isReminderEnabled = false;
        ApplicationController.isIOANNINA = true;
        ApplicationController.OnlyNextHourDepartures = true;
    }

    /**
     * The stop is read and the database closed before the activity is built, so the screen gets a
     * Stops object in the "Stop" extra. The controller is returned rather than the activity so a
     * test can pause it.
     */
    private ActivityController<ActivityStop> open(int stopId) {
        MyDatabase db = new MyDatabase(ctx);
        Intent intent = new Intent(ctx, ActivityStop.class).putExtra("Stop", db.getStop(stopId));
        db.close();
        return Robolectric.buildActivity(ActivityStop.class, intent).setup();
    }

    private static ListView list(ActivityStop a) {
        return a.findViewById(R.id.listView_routes);
    }

    private static String time(ActivityStop a) {
        return ((TextView) a.findViewById(R.id.arrivals_update_time)).getText().toString();
    }

    /**
     * True only once the adapter exists, holds exactly count rows and the update time has left
     * "-". The time can stay at "-", as the offline and failed-answer tests show, and then this
     * waits in vain and returns false.
     */
    private static boolean rows(ActivityStop a, int count) {
        return TestSupport.waitUntil(() -> list(a).getAdapter() != null && list(a).getCount() == count && !"-".equals(time(a)));
    }

    private static Routes route(ActivityStop a, int position) {
        return (Routes) list(a).getAdapter().getItem(position);
    }

    /** The text of a view of the row, "" when it is not shown ("shown" for a layout). */
    private static String shown(ActivityStop a, int position, int id) {
        // With a null convertView each call inflates a new row, so the result reflects the
        // adapter's current data and no earlier recycled view.
        View v = list(a).getAdapter().getView(position, null, list(a)).findViewById(id);
        return v.getVisibility() != View.VISIBLE ? "" : v instanceof TextView ? ((TextView) v).getText().toString() : "shown";
    }

    @Test
    public void aStopShowsItsLiveArrivalsPolledEvery20sUntilPaused() {
        ActivityController<ActivityStop> c = open(6);
        ActivityStop a = c.get();
        assertEquals("Bus Station", a.getActionBar().getTitle());
        assertEquals("No. 1006", a.getActionBar().getSubtitle());
        // Stop 6 is expected to list six routes.
        assertTrue(rows(a, 6));
        // The update time starts with an hour of one or two digits, then a colon and two minute
        // digits, such as "9:05" or "14:30".
        assertTrue(time(a).matches("\\d{1,2}:\\d\\d.*"));
        for (int i = 0; i < 6; i++) {
            int id = route(a, i).getROUTE_ID();
            TextView first = list(a).getAdapter().getView(i, null, list(a)).findViewById(R.id.first_arrival_time);
            // The first arrival is digits only and drawn larger than 20 pixels.
            assertTrue(first.getText().toString().matches("\\d+") && first.getTextSize() > 20);
            // Either empty or further minutes joined by ", ", such as "7, 12".
            assertTrue(shown(a, i, R.id.arrival_time).matches("(\\d+(, \\d+)*)?"));
            // 72 and 102 end here
            assertEquals(id == 72 || id == 102, !shown(a, i, R.id.notice_container).isEmpty());
        }
        TextView time = a.findViewById(R.id.arrivals_update_time);
        // Blanking the time and then idling past 20000 shows that a new poll writes it again.
        time.setText("");
        TestSupport.idleFor(20000);
        assertTrue(TestSupport.waitUntil(() -> time.length() > 0));
        // A condition that never holds makes waitUntil a plain one-second pause.
        TestSupport.waitUntil(() -> false, 1000);
        c.pause();
        time.setText("");
        // After the pause, 60000 covers three poll periods, yet the blanked time must stay empty.
        TestSupport.idleFor(60000);
        assertFalse(TestSupport.waitUntil(() -> time.length() > 0, 1500));
    }

    @Test
    public void theStarAddsAndRemovesTheFavorite() {
        ActivityStop a = open(1).get();
        assertTrue(TestSupport.waitUntil(() -> list(a).getAdapter() != null));
        assertTrue(shadowOf(a).clickMenuItem(R.id.add_fav));
        assertEquals(ctx.getString(R.string.favorites_added), ShadowToast.getTextOfLatestToast());
        MyDatabase db = new MyDatabase(ctx);
        // The star stores stop 1 as the first favourite.
        assertEquals(1, db.getFavoritesStops().get(0).getSTOP_ID());
        // a new screen reads the flag from the database
        ActivityStop again = open(1).get();
        assertTrue(TestSupport.waitUntil(() -> list(again).getAdapter() != null));
        assertTrue(shadowOf(again).clickMenuItem(R.id.add_fav));
        assertEquals(ctx.getString(R.string.favorites_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(db.getFavoritesStops().isEmpty());
        db.close();
    }

    @Test
    public void directionsOpenRoutePlanningAndStreetViewTurnsToTheStop() {
        ActivityStop a = open(1).get();
        a.findViewById(R.id.more35).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityHome.class.getName(), next.getComponent().getClassName());
        // Joined into one string so a failure shows both values: fragment index 4 and stop 1.
        assertEquals("4 1", next.getIntExtra("startAtFragment", 0) + " " + ((Stops) next.getParcelableExtra("stop")).getSTOP_ID());

        a.findViewById(R.id.enable_streetView).performClick();
        StreetViewPanorama p = ((StreetViewPanoramaFragment) a.getFragmentManager().findFragmentById(R.id.streetView))
                .getStreetViewPanorama();
        assertEquals("39.665,20.853 90.0", p.getPosition().latitude + "," + p.getPosition().longitude + " " + p.getPanoramaCamera().bearing);
    }

    /** Taps the first route, picks the sheet's item, checks the screen started and returns its intent. */
    private Intent pick(ActivityStop a, int item, Class<?> screen) {
        // Clicking position 0 opens the bottom sheet for the first route. The loop clicks the grid
        // entry whose menu id equals item. If none matches, nothing starts, and next is null when
        // the assertion below reads it.
        list(a).performItemClick(null, 0, 0);
        BottomSheet sheet = (BottomSheet) ShadowDialog.getLatestDialog();
        GridView grid = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((MenuItem) grid.getAdapter().getItem(i)).getItemId() == item) {
                grid.performItemClick(null, i, 0);
            }
        }
        // Lets the sheet's click run before the started activity is read.
        TestSupport.idleFor(100);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void theRouteSheetOpensTimetablesBusLocationsAndReminder() {
        // Turned on before the screen opens so the sheet's reminder item is used below; tearDown
        // turns it off.
        ApplicationController.isReminderEnabled = true;
        ActivityStop a = open(1).get();
        assertTrue(rows(a, 4));

        Routes r = route(a, 0);
        Intent timetables = pick(a, R.id.show_line_departs, ActivityRouteDetail.class);
        // at stop 1, lines 1 and 2 are masterlines 1 and 2
        assertEquals("showTimetables " + r.getLINE_ID(), timetables.getStringExtra("actionToTake") + " "
                + ((MasterLine) timetables.getParcelableExtra("showTimetables")).getId());

        Intent locations = pick(a, R.id.show_bus_locs, ActivityRouteDetail.class);
        // Expected: the action name, the first route's id, stop 1 and the vehicle code of that
        // route's first arrival.
        assertEquals("showBusLocations " + r.getROUTE_ID() + " 1 " + r.getRoute_Arrivals().get(0).getVeh_code(),
                locations.getStringExtra("actionToTake") + " "
                + ((Routes) locations.getParcelableExtra("Route")).getROUTE_ID() + " " + ((Stops) locations.getParcelableExtra("Stop")).getSTOP_ID()
                + " " + ((Arrivals) locations.getParcelableExtra("ArrivingBus")).getVeh_code());

        Intent reminder = pick(a, R.id.add_reminder, ActivityReminderAdd.class);
        assertEquals(r.getROUTE_ID() + " 1", ((Routes) reminder.getParcelableExtra("route")).getROUTE_ID() + " "
                + ((Stops) reminder.getParcelableExtra("Stop")).getSTOP_ID());
    }

    @Test
    public void theMapItemShowsTheStopOnTheMap() {
        ActivityStop a = open(1).get();
        shadowOf(a).clickMenuItem(R.id.map_view);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ActStopsMap.class.getName(), next.getComponent().getClassName());
        ActStopsMap screen = Robolectric.buildActivity(ActStopsMap.class, next).setup().get();
        List<Marker> markers = new ArrayList<>();
        ((MapView) screen.findViewById(R.id.map)).getMapAsync(m -> markers.addAll(m.getMarkers()));
        assertEquals(1, markers.size());
        assertEquals("Central Square 39.665", markers.get(0).getTitle() + " " + markers.get(0).getPosition().latitude);
    }

    @Test
    public void withoutNetworkTheOfflineCardShows() {
        // Taken offline before the screen opens.
        TestSupport.network(-1);
        ActivityStop a = open(1).get();
        assertTrue(TestSupport.visibleTexts(a.findViewById(R.id.card_container))
                .contains(ctx.getString(R.string.no_internet_fragment_home)));
        TestSupport.idleFor(1000);
        // Still "-" after a second, so no arrivals were shown.
        assertEquals("-", time(a));
    }

    @Test
    public void arrivalsAreMatchedByRouteSoonestFirstThenByDepartureUnreadableOnesIgnored() throws Exception {
        // Five arrivals: route 21 in 9, route 11 in 3, 7 and 12, and route 99, which is not at
        // stop 1, in 1.
        TestSupport.answerFixed(200, "[{'route_code':21,'veh_code':7,'btime2':9},{'route_code':11,'veh_code':5,'btime2':3},"
                + "{'route_code':11,'veh_code':6,'btime2':7},{'route_code':11,'veh_code':8,'btime2':12},"
                + "{'route_code':99,'veh_code':9,'btime2':1}]");
        ActivityStop a = open(1).get();
        assertTrue(rows(a, 4));
        // route 99 is not at the stop; 11 soonest; a single arrival shows no "then in"
        assertEquals("11 3 7, 12", route(a, 0).getROUTE_ID() + " " + shown(a, 0, R.id.first_arrival_time) + " " + shown(a, 0, R.id.arrival_time));
        // Route 21 has one arrival, so text1 is hidden and shown() gives "".
        assertEquals("21 9 ", route(a, 1).getROUTE_ID() + " " + shown(a, 1, R.id.first_arrival_time) + " " + shown(a, 1, R.id.text1));
        String first = shown(a, 2, R.id.next_departures);
        String second = shown(a, 3, R.id.next_departures);
        // Rows 2 and 3 have no live buses and list departures as zero-padded HH:mm. For such times
        // a string comparison matches time order, so first <= second means the earlier departure
        // comes first.
        assertTrue(first + " / " + second, first.matches("\\d\\d:\\d\\d, .*") && first.compareTo(second) <= 0);
        // an unreadable answer: every route once, with its departures; a failed one: "-"
        TestSupport.answerFixed(200, "not json");
        ActivityStop bad = open(1).get();
        assertTrue(rows(bad, 4));
        for (int i = 0; i < 4; i++) {
            assertTrue(shown(bad, i, R.id.next_departures).matches("\\d\\d:\\d\\d.*"));
        }
        // With status 500 the time is expected to stay "-" after the two-second pause.
        TestSupport.answerFixed(500, "not json");
        ActivityStop failed = open(1).get();
        TestSupport.waitUntil(() -> false, 2000);
        assertEquals("-", time(failed));
    }

    @Test
    public void otherRoutesShowDeparturesWithinTwoHoursWithTheirLineCode() throws Exception {
        // line 1 (routes 11, 12) leaves in 2.5 hours at the earliest; no live buses
        String later = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 150 * 60000));
        MyDatabase db = new MyDatabase(ctx);
        db.getWritableDatabase().execSQL("DELETE FROM SCHED_ENTRIES WHERE LINE_ID = 1 AND SDE_START1 < ?", new Object[] {later});
        db.close();
        TestSupport.answerFixed(200, "[]");
        ActivityStop a = open(6).get();
        // Stop 6 is expected to show four rows here, against six in the first test.
        assertTrue(rows(a, 4));
        TestSupport.waitUntil(() -> false, 1000);
        // After a further second the count must still be four.
        assertEquals(4, list(a).getCount());
        for (int i = 0; i < 4; i++) {
            // lines 7 and 10 share a timetable: the other line's departure in brackets
            String other = route(a, i).getLINE_ID() == 3 ? "(10)" : "(7)";
            String departures = shown(a, i, R.id.next_departures);
            // Two HH:mm times take 10 characters and ", " takes 2, so with "(10)" the length must
            // be 16. That allows exactly two departures and one bracketed code.
            assertTrue(departures, departures.matches("\\d\\d:\\d\\d.*, \\d\\d:\\d\\d.*")
                    && departures.contains(other) && departures.length() == 12 + other.length());
        }
    }

    @Test
    public void withBothListSwitchesOffEveryRouteKeepsItsPlaceAndOnlyItsOwnDepartures() throws Exception {
        ApplicationController.isIOANNINA = false;
        ApplicationController.OnlyNextHourDepartures = false;
        MyDatabase db = new MyDatabase(ctx);
        db.getWritableDatabase().execSQL("DELETE FROM SCHED_ENTRIES WHERE LINE_ID = ?", new Object[] {1});
        db.close();
        TestSupport.answerFixed(200, "[]");
        ActivityStop a = open(1).get();
        assertTrue(rows(a, 4));
        TestSupport.waitUntil(() -> false, 1000);
        String order = "";
        int line1 = -1, line2 = -1;
        for (int i = 0; i < 4; i++) {
            order += route(a, i).getROUTE_ID() + " ";
            if (route(a, i).getLINE_ID() == 1) line1 = i; else line2 = i;
        }
        // a row of line 2, with its departures, recycled for line 1, which has none today
        View row = list(a).getAdapter().getView(line2, null, list(a));
        assertTrue(((TextView) row.findViewById(R.id.next_departures)).length() > 0);
        // The row built for line2 is passed back as convertView for line1. Its departure text must
        // be emptied rather than left from the other line.
        row = list(a).getAdapter().getView(line1, row, list(a));
        assertEquals("", ((TextView) row.findViewById(R.id.next_departures)).getText().toString());
        // no departure times to sort by: the next poll lists the routes in the same order
        TextView time = a.findViewById(R.id.arrivals_update_time);
        time.setText("");
        // Passing one poll period; the reloaded list must keep the earlier route order.
        TestSupport.idleFor(20000);
        assertTrue(TestSupport.waitUntil(() -> time.length() > 0 && list(a).getCount() == 4));
        String again = "";
        for (int i = 0; i < 4; i++) {
            again += route(a, i).getROUTE_ID() + " ";
        }
        assertEquals(order, again);
    }
}
