/*
 * Robolectric tests for route planning in ActivityHome. setUp records the URL of each finished
 * Volley request in urls, so tests can check both what was asked and that nothing was asked. The
 * first test starts from the stop screen, whose button starts home with that stop as the start.
 * The second test walks through a denied location permission, a granted location with no
 * destination, and an unreachable server, checking the toast each time.
 */
package fenteza.transport.app.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import fenteza.transport.app.TestSupport;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.network.volleyRequestSingletton;
import fenteza.transport.app.ui.activity.ActivityHome;
import fenteza.transport.app.ui.activity.ActivityStop;

/** Route planning. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    private Application app;
    /**
     * Synchronized because Volley adds to it from its own dispatch while the test reads it.
     */
    private final List<String> urls = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        app = TestSupport.startWithData();
        volleyRequestSingletton.getInstance(app).getRequestQueue().addRequestFinishedListener(r -> urls.add(r.getUrl()));
    }

    private static String text(ActivityHome home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Chooses the destination stop by name once the stops are listed. */
    private static void choose(ActivityHome home, String name) {
        Spinner destination = home.findViewById(R.id.routing_destination);
        // Waits until the destination spinner has its stop names before searching them.
        assertTrue(TestSupport.waitUntil(() -> destination.getAdapter() != null));
        for (int i = 0; i < destination.getCount(); i++) {
            // Each spinner item is compared with the name as a string; if names repeat, the last
            // match stays selected.
            if (name.equals(destination.getItemAtPosition(i))) {
                destination.setSelection(i);
            }
        }
    }

    private static List<String> legs(ActivityHome home) {
        ListView list = home.findViewById(R.id.routing_legs);
        List<String> legs = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // The legs adapter holds plain strings, one per leg.
            legs.add((String) list.getAdapter().getItem(i));
        }
        return legs;
    }

    @Test
    public void fromTheStopScreenToAChosenStopShowsTheLegs() {
        MyDatabase db = new MyDatabase(app);
        Intent open = new Intent(app, ActivityStop.class).putExtra("Stop", db.getStop(1));
        db.close();
        ActivityStop stop = Robolectric.buildActivity(ActivityStop.class, open).setup().get();
        // This button on the stop screen starts home for route planning, and that intent is
        // captured next.
        stop.findViewById(R.id.more35).performClick();
        // Home is built from the stop screen's intent, so it opens with Central Square as the
        // start.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class, shadowOf(stop).getNextStartedActivity()).setup().get();

        assertEquals("Stop: Central Square", text(home, R.id.routing_start));
        choose(home, "Bus Station");
        home.findViewById(R.id.routing_find).performClick();
        assertTrue(TestSupport.waitUntil(() -> legs(home).size() > 0));
        // Three legs: walk to the stop, ride bus 1, walk from the arrival stop.
        assertEquals(Arrays.asList("Walk from start to Central Square, 0 min", "Bus 1 from Central Square to Bus Station, 2 min",
                "Walk from Bus Station to destination, 0 min"), legs(home));
        // ptype, method, maxwalk, then longitude before latitude for the start and the end
        assertTrue(urls.toString(), urls.contains(
                "http://transit-service.example/en/api/getEsavlDirections/1/fastest/1000/20.853/39.665/20.847/39.662/?a=1"));
    }

    @Test
    public void aMissingStartOrDestinationIsRefusedAndAFailedRequestSaysWhy() throws Exception {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // changeFragment(4) opens route planning, and the idle time lets it ask for location with
        // request code 457.
        home.changeFragment(4);
        TestSupport.idleFor(100);
        assertEquals(457, shadowOf(home).getLastRequestedPermission().requestCode);
        home.onRequestPermissionsResult(457, LOCATION, new int[] {PackageManager.PERMISSION_DENIED});
        // After denial, the start field shows the location-needed text instead of a place.
        assertEquals(app.getString(R.string.location_needed), text(home, R.id.routing_start));
        choose(home, "Bus Station");
        home.findViewById(R.id.routing_find).performClick();
        // With no start the search is refused at once with a toast, and nothing is sent.
        assertEquals(app.getString(R.string.routing_no_start), ShadowToast.getTextOfLatestToast());

        // granted, with a known location: the start is the location, the destination is missing
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The same fix as in the nearby tests, put in place before the grant so the screen finds a
        // location when told.
        here.setLatitude(39.6651);
        here.setLongitude(20.8531);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        shadowOf(app).grantPermissions(LOCATION);
        home.onRequestPermissionsResult(457, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED});
        // With the location known, the start field shows the location-start text.
        assertEquals(app.getString(R.string.routing_start_location), text(home, R.id.routing_start));
        ((Spinner) home.findViewById(R.id.routing_destination)).setSelection(0);
        home.findViewById(R.id.routing_find).performClick();
        assertEquals(app.getString(R.string.routing_no_destination), ShadowToast.getTextOfLatestToast());
        // Neither refused search sent a directions request.
        assertTrue(urls.stream().noneMatch(u -> u.contains("getEsavlDirections")));

        // the server cannot be reached
        TestSupport.unreachable();
        choose(home, "Bus Station");
        home.findViewById(R.id.routing_find).performClick();
        assertTrue(TestSupport.waitUntil(() -> app.getString(R.string.no_internet).equals(ShadowToast.getTextOfLatestToast())));
        // A failed search leaves the legs list empty.
        assertEquals(Collections.emptyList(), legs(home));
    }
}
