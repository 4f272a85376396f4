/*
 * Robolectric tests of choosing a line from the home drawer or a search result, and of
 * ActivityRouteDetail: its line and direction spinners, its stop list, the timetable sliding
 * panel, the bus-location map and the route map. open() builds the route screen from database
 * masterlines and routes, using the same extras a tap in the line list produces. Helpers read row
 * texts from list adapters, the text of a spinner's selected item, and the next started intent.
 * The GoogleMap is captured through getMapAsync. TestSupport.answerFixed sets the reply the server
 * gives, and TestSupport.asked is read as the list of requested paths. tearDown resets the static
 * MasterLinesNotUsedForUI flag, which one test changes.
 */
package fenteza.transport.app.routes;

import static fenteza.transport.app.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import fenteza.transport.app.TestSupport;
import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.Arrivals;
import fenteza.transport.app.model.Lines;
import fenteza.transport.app.model.MasterLine;
import fenteza.transport.app.model.Routes;
import fenteza.transport.app.model.SchedulesCats;
import fenteza.transport.app.model.SearchResults;
import fenteza.transport.app.model.Stops;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.ui.activity.ActRouteMap;
import fenteza.transport.app.ui.activity.ActivityHome;
import fenteza.transport.app.ui.activity.ActivityRouteDetail;
import fenteza.transport.app.ui.activity.ActivityStop;
import fenteza.transport.app.ui.fragment.FragmentRouteLocMap;
import fenteza.transport.app.ui.fragment.FragmentRouteStops;

/** Line selection, route stops and timetables, bus locations, route map. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    /**
     * Context from TestSupport.startWithData, used to open MyDatabase and resolve strings, colors
     * and expected texts.
     */
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = TestSupport.startWithData();
    }

    @After
    public void tearDown() {
        // The flag is static and one test sets it true; the reset keeps later tests listing
        // masterlines instead of lines.
        ApplicationController.MasterLinesNotUsedForUI = false;
    }

    /** ActivityRouteDetail as the app opens it: masterline ML_ID, and route ROUTE_ID when > 0. */
    private ActivityRouteDetail open(String action, int masterlineId, int routeId, Arrivals arriving) {
        MyDatabase db = new MyDatabase(ctx);
        // Masterline ids are taken as 1-based list positions: 3 picks index 2, the "7/10"
        // masterline. A routeId of 0 leaves the "Route" extra null, and arriving may be null.
        Intent intent = new Intent(ctx, ActivityRouteDetail.class).putExtra("actionToTake", action)
                .putExtra("showTimetables", db.getMasterLines().get(masterlineId - 1)).putExtra("ArrivingBus", arriving)
                .putExtra("Route", routeId > 0 ? db.getRoute(-1, routeId).get(0) : null);
        db.close();
        return Robolectric.buildActivity(ActivityRouteDetail.class, intent).setup().get();
    }

    private static <T> T page(ActivityRouteDetail a, Class<T> kind) {
        // Searches the support fragment manager's pages and returns the first fragment of the
        // given class, or null.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f)) {
                return kind.cast(f);
            }
        }
        return null;
    }

    private static List<String> rows(ListView list, int textId) {
        List<String> rows = new ArrayList<>();
        // A missing list or adapter counts as zero rows, so waitRows can poll before the view or
        // its data exist.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    private static List<String> waitRows(Activity a, int listId, int textId, int count) {
        // The wait is not asserted; the rows are read again and returned, so a count mismatch
        // shows up in the caller's assertEquals with the actual rows.
        waitUntil(() -> rows(a.findViewById(listId), textId).size() == count);
        return rows(a.findViewById(listId), textId);
    }

    private static List<String> stops(Activity a, int count) {
        return waitRows(a, R.id.listView_stops, R.id.rs_stop_name, count);
    }

    private static String shown(Activity a, int spinnerId) {
        View v = ((Spinner) a.findViewById(spinnerId)).getSelectedView();
        // Null until the spinner has laid out a selected view, which the tests use as a readiness
        // signal.
        return v == null ? null : ((TextView) v.findViewById(android.R.id.text1)).getText().toString();
    }

    private static Intent tap(Activity a, int listId, int position) {
        ((ListView) a.findViewById(listId)).performItemClick(null, position, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    private static GoogleMap map(View root) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) root.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static SlidingUpPanelLayout panel(ActivityRouteDetail a) {
        return page(a, FragmentRouteStops.class).timetablesSlidingLayer;
    }

    /** Slides the timetable panel open or shut, drawing frames until it settles. */
    private static void slidePanel(ActivityRouteDetail a, boolean open) {
        // Runs a fixed 60 frames of 16 ms without checking the panel's state; expandPanel or
        // collapsePanel must report that the slide started.
        SlidingUpPanelLayout panel = panel(a);
        assertTrue(open ? panel.expandPanel() : panel.collapsePanel());
        for (int frame = 0; frame < 60; frame++) {
            panel.computeScroll();
            TestSupport.idleFor(16);
        }
    }

    @Test
    public void drawerSectionsListTheMasterlinesOrLinesAndATapOpensTheRouteScreen() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        String[] actions = {"showBusLocations", "showRouteStops", "showTimetables"};
        for (int s = 0; s < 3; s++) {
            // Drawer positions 2, 3 and 5 are the three masterline sections; their actions are, in
            // order, bus locations, route stops and timetables.
            home.changeFragment(new int[] {2, 3, 5}[s]);
            assertEquals(Arrays.asList("1 University - Castle Gate", "2 Airport - Industrial Zone", "7/10 Bus Station - North Hill"),
                    waitRows(home, R.id.list_select, android.R.id.text1, 3));
            // Row 2 is "7/10", so every section passes masterline id 3 under the "showTimetables"
            // extra key.
            Intent next = tap(home, R.id.list_select, 2);
            assertEquals(ActivityRouteDetail.class.getName(), next.getComponent().getClassName());
            assertEquals(actions[s], next.getStringExtra("actionToTake"));
            assertEquals(3, ((MasterLine) next.getParcelableExtra("showTimetables")).getId());
        }
        ApplicationController.MasterLinesNotUsedForUI = true;
        home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        home.changeFragment(5);
        assertEquals("10 Bus Station - North Hill via Fountain", waitRows(home, R.id.list_select, android.R.id.text1, 4).get(3));
        Intent next = tap(home, R.id.list_select, 3);
        assertEquals("showTimetables", next.getStringExtra("actionToTake"));
        assertEquals(4, ((Lines) next.getParcelableExtra("showSpecificLine")).getLINE_ID());
    }

    @Test
    public void aSearchedLineShowsItsDirectionsAndATapOpensThatDirectionsTimetable() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // A search result of type 2 with line code 3 makes the timetable section list that line's
        // two directions.
        home.searchResult = new SearchResults();
        home.searchResult.setType(2);
        home.searchResult.setLine_Code(3);
        home.changeFragment(5);
        assertEquals(Arrays.asList("Bus Station - North Hill", "North Hill - Bus Station"),
                waitRows(home, R.id.list_select, android.R.id.text1, 2));
        Intent next = tap(home, R.id.list_select, 1);
        assertEquals("showTimetables", next.getStringExtra("actionToTake"));
        // Direction row 1 carries route 72, which the route screen preselects below.
        assertEquals(72, ((Routes) next.getParcelableExtra("Route")).getROUTE_ID());
        // the route screen opens on that line and direction (the preselected route)
        ActivityRouteDetail a = Robolectric.buildActivity(ActivityRouteDetail.class, next).setup().get();
        // The stops come in the reverse order of the other direction, from North Hill to Bus
        // Station.
        assertEquals(Arrays.asList("North Hill", "Castle Gate", "Clock Tower", "Old Market", "Bus Station"), stops(a, 5));
        assertEquals("7 Bus Station - North Hill", shown(a, R.id.spinner_lines));
        assertEquals("North Hill - Bus Station", shown(a, R.id.spinner_directions));
    }

    @Test
    public void routeStopsSelectTheOnlyLineListTheDirectionsStopsInOrderAndOpenStopAndMap() {
        // Masterline 1 has a single line, so it is selected at once while the direction spinner
        // keeps its placeholder.
        ActivityRouteDetail a = open("showRouteStops", 1, 0, null);
        waitUntil(() -> shown(a, R.id.spinner_directions) != null);
        assertEquals("1 University - Castle Gate", shown(a, R.id.spinner_lines));
        assertEquals(ctx.getString(R.string.data_choose_route), shown(a, R.id.spinner_directions));
        // no direction yet: no stops, and the map item asks for one
        assertEquals(0, stops(a, 0).size());
        // The map item with no direction selected shows please_select_a_route instead of opening
        // the map.
        shadowOf(a).clickMenuItem(R.id.map_view);
        assertTrue(waitUntil(() -> TestSupport.visibleTexts(a.getWindow().getDecorView())
                .contains(ctx.getString(R.string.please_select_a_route))));

        ((Spinner) a.findViewById(R.id.spinner_directions)).setSelection(1);
        assertEquals(Arrays.asList("University", "Hospital", "Bus Station", "Library", "Central Square", "Lakeside", "Castle Gate"),
                stops(a, 7));
        // In the route-stops mode the timetable panel handle stays at height 0 even after a
        // direction is chosen.
        assertEquals(0, panel(a).getPanelHeight());
        Intent stop = tap(a, R.id.listView_stops, 0);
        assertEquals(ActivityStop.class.getName(), stop.getComponent().getClassName());
        // The first stop, University, is stop 8.
        assertEquals(8, ((Stops) stop.getParcelableExtra("Stop")).getSTOP_ID());

        shadowOf(a).clickMenuItem(R.id.map_view);
        Intent mapIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(11, ((Routes) mapIntent.getParcelableExtra("Route")).getROUTE_ID());
        GoogleMap map = map(Robolectric.buildActivity(ActRouteMap.class, mapIntent).setup().get().getWindow().getDecorView());
        // One marker per stop (seven) and a 13-point route line, with the first marker titled
        // after the first stop.
        assertTrue(waitUntil(() -> map.getMarkers().size() == 7));
        assertEquals(13, map.getPolylines().get(0).getPoints().size());
        assertEquals("University", map.getMarkers().get(0).getTitle());
    }

    @Test
    public void timetablesOfADirectionComeByCategoryWithTheNextDepartureHighlighted() {
        // Masterline 3 has two lines, so the line spinner shows data_choose_line until one is
        // chosen.
        ActivityRouteDetail a = open("showTimetables", 3, 0, null);
        // two real lines: the placeholder stays until one is chosen; no panel handle before a direction
        waitUntil(() -> shown(a, R.id.spinner_lines) != null);
        assertEquals(ctx.getString(R.string.data_choose_line), shown(a, R.id.spinner_lines));
        ((Spinner) a.findViewById(R.id.spinner_lines)).setSelection(1);
        Spinner directions = a.findViewById(R.id.spinner_directions);
        // Three entries: the placeholder and the two directions.
        waitUntil(() -> directions.getAdapter() != null && directions.getAdapter().getCount() == 3);
        assertEquals(0, panel(a).getPanelHeight());
        directions.setSelection(2);
        stops(a, 5);
        // A chosen direction gives the panel a 100-pixel handle.
        assertEquals(100, panel(a).getPanelHeight());
        // the direction placeholder again empties the stops and hides the handle; the direction shows it again
        directions.setSelection(0);
        stops(a, 0);
        assertEquals(0, panel(a).getPanelHeight());
        // with no direction an opened panel asks for no timetable
        TestSupport.asked.clear();
        slidePanel(a, true);
        slidePanel(a, false);
        // No request was recorded while the panel opened and closed with no direction selected.
        assertEquals(0, TestSupport.asked.size());
        directions.setSelection(2);
        stops(a, 5);
        assertEquals(100, panel(a).getPanelHeight());

        // %tR gives zero-padded 24-hour "HH:MM", so string comparison orders times correctly.
        String before = String.format("%tR", System.currentTimeMillis());
        slidePanel(a, true);
        Spinner cats = a.findViewById(R.id.spinner_cats);
        assertTrue(waitUntil(() -> cats.getSelectedView() != null));
        assertEquals(2, cats.getAdapter().getCount());
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String today = day == Calendar.SATURDAY || day == Calendar.SUNDAY ? "Weekend" : "Weekdays";
        for (int c = 0; c < 2; c++) {
            cats.setSelection(c);
            String cat = ((SchedulesCats) cats.getAdapter().getItem(c)).getSdc_des();
            waitUntil(() -> cat.equals(shown(a, R.id.spinner_cats)));
            ListView list = a.findViewById(R.id.list_toScheds);
            List<String> times = rows(list, R.id.title);
            // Weekdays has 55 departures and Weekend 37.
            assertEquals(cat.equals("Weekdays") ? 55 : 37, times.size());
            List<Integer> marked = new ArrayList<>();
            for (int i = 0; i < times.size(); i++) {
                // line 7's departures under masterline 7/10: the line's code in brackets
                assertTrue(times.get(i), times.get(i).matches("\\d\\d:\\d\\d \\(7\\)"));
                if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getCurrentTextColor()
                        == ctx.getResources().getColor(R.color.project_color)) {
                    marked.add(i);
                }
            }
            // only today's first departure from now on is highlighted
            assertEquals(cat.equals(today) ? 1 : 0, marked.size());
            for (int i : marked) {
                // The marked time is not earlier than the start of the test, and the row before
                // it, if any, is earlier than now; this makes it the first upcoming departure.
                assertTrue(times.get(i).compareTo(before) >= 0
                        && (i == 0 || times.get(i - 1).compareTo(String.format("%tR", System.currentTimeMillis())) < 0));
            }
        }
    }

    @Test
    public void aFailedTimetableRequestSaysSoAndTheNextOpeningAsksAgain() throws Exception {
        ActivityRouteDetail a = open("showTimetables", 1, 11, null);
        stops(a, 7);
        // A 503 reply with an empty body to the timetable request must produce the
        // somethingwentworng toast.
        TestSupport.answerFixed(503, "");
        slidePanel(a, true);
        assertTrue(waitUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals(ctx.getString(R.string.somethingwentworng), ShadowToast.getTextOfLatestToast());
        // One weekday departure at 23:59; closing and reopening the panel must request it again
        // instead of keeping the failure.
        TestSupport.answerFixed(200, "[{'line_id_gr':'1','line_code':1,'sdc_code':1,'sdc_desc':'Weekdays','cd':1,'sde_start1':'23:59'}]");
        slidePanel(a, false);
        slidePanel(a, true);
        assertEquals(Arrays.asList("23:59"), waitRows(a, R.id.list_toScheds, R.id.title, 1));

        // the screen closes while the timetable is on its way: the late reply is dropped
        ActivityController<ActivityRouteDetail> c = Robolectric.buildActivity(ActivityRouteDetail.class, a.getIntent()).setup();
        stops(c.get(), 7);
        SlidingUpPanelLayout panel = panel(c.get());
        TestSupport.asked.clear();
        assertTrue(panel.expandPanel());
        // Slides only until the panel is expanded, so destroy follows right after the request is
        // made.
        for (int frame = 0; frame < 60 && !panel.isPanelExpanded(); frame++) {
            TestSupport.idleFor(16);
            panel.computeScroll();
        }
        c.destroy();
        // The condition is never true, so this only lets 1.5 s pass for the reply to reach the
        // destroyed screen.
        TestSupport.waitUntil(() -> false, 1500);
        // The test fails if getSchedules was never requested, or if the late reply to the
        // destroyed screen throws.
        assertTrue(TestSupport.asked.toString(), TestSupport.asked.stream().anyMatch(p -> p.contains("getSchedules")));
    }

    @Test
    public void busLocationsMarkEachBusTheArrivingOneApartAndSayWhenTheRequestFails() throws Exception {
        // Three buses at fixed positions, returned for the next bus-location request.
        TestSupport.answerFixed(200, "[{'veh_code':211,'lat':39.6,'lng':20.8},{'veh_code':212,'lat':39.7,'lng':20.8},{'veh_code':213,'lat':39.7,'lng':20.9}]");
        // Arrivals(212, 3) marks bus 212 as the arriving one; route 21 is preselected, and the
        // screen opens on pager page 0, the map.
        ActivityRouteDetail a = open("showBusLocations", 2, 21, new Arrivals(212, 3));
        assertEquals(0, a.pager.getCurrentItem());
        GoogleMap map = map(page(a, FragmentRouteLocMap.class).getView());
        assertTrue(waitUntil(() -> map.getMarkers().size() == 3));
        // Exactly one request, for the locations of route 21.
        assertEquals(Arrays.asList("/el/api/getBusLocation/21/"), TestSupport.asked);
        for (int i = 0; i < 3; i++) {
            Marker m = map.getMarkers().get(i);
            // Titles are formatted with vehicle codes 211 + i; bus 212 at index 1 uses the
            // arriving text and a green marker, the others azure.
            assertEquals(ctx.getString(i == 1 ? R.string.routes_arriving_bus : R.string.routes_bus, 211 + i), m.getTitle());
            assertEquals(i == 1 ? BitmapDescriptorFactory.HUE_GREEN : BitmapDescriptorFactory.HUE_AZURE, m.getIcon().getHue(), 0f);
        }
        // the stops page shows the same route; back on the map, a failed request says why
        a.pager.setCurrentItem(1, false);
        assertEquals("Airport", stops(a, 7).get(0));
        assertEquals("Airport - Industrial Zone", shown(a, R.id.spinner_directions));
        // On a 404, the toast shows the reply's "error" field text.
        TestSupport.answerFixed(404, "{\"error\":\"No such route\"}");
        a.pager.setCurrentItem(0, false);
        assertTrue(waitUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals("No such route", ShadowToast.getTextOfLatestToast());
    }
}
