/*
 * Robolectric tests for the nearby-stops list and the stop search in ActivityHome, each read back
 * through the list views as "name distance" strings. setUp loads the test data, puts a simulated
 * GPS fix near Central Square and only then builds home, so the fix already exists when the
 * activity starts. rows turns adapter rows into strings, and waitRows polls until there is at
 * least one. assertClosestFirst parses the trailing metres to check ordering, and
 * assertTapOpensStop clicks the first row and checks the ActivityStop intent it starts. The
 * geocoder is replaced by ShadowCityGeocoder so address search has answers.
 */
package fenteza.transport.app.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fenteza.transport.app.TestSupport;
import fenteza.transport.app.model.SearchResults;
import fenteza.transport.app.model.Stops;
import fenteza.transport.app.ui.activity.ActivityHome;
import fenteza.transport.app.ui.activity.ActivityStop;

/** Nearby stops and search stops. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    /**
     * Passed both to grantPermissions and to onRequestPermissionsResult, so the shadow's grant
     * state and the callback name the same permission.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    private Application app;
    private ActivityHome home;

    @Before
    public void setUp() throws Exception {
        // The returned Application is used for the location service, permission grants and string
        // lookups below.
        app = TestSupport.startWithData();
        // the phone stands by Central Square
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The expected distances, such as 14 m to Central Square and 201 m to Library, are
        // measured from this point.
        here.setLatitude(39.6651);
        here.setLongitude(20.8531);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the fix is simulated, so the fix arrives on a provider
        // reported as on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        // Built after the fix is in place; building it earlier would start the screen with no
        // location to measure from.
        home = Robolectric.buildActivity(ActivityHome.class).setup().get();
    }

    /** Each row's stop name and distance text ("" when hidden), read from the row views. */
    private List<String> rows(int listId) {
        ListView list = home.findViewById(listId);
        List<String> rows = new ArrayList<>();
        // A missing list or adapter gives an empty result instead of an exception, which lets
        // waitRows keep polling while the screen loads.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each index, so rows never
            // share views.
            View row = list.getAdapter().getView(i, null, list);
            TextView distance = row.findViewById(R.id.stop_distance);
            // A hidden distance still leaves the separating space, so the picked stop in the
            // search test reads "Clock Tower " with a trailing blank.
            rows.add(((TextView) row.findViewById(R.id.stop_name)).getText() + " "
                    + (distance.getVisibility() == View.VISIBLE ? distance.getText() : ""));
        }
        return rows;
    }

    private List<String> waitRows(int listId) {
        // The boolean from waitUntil is ignored here; if rows never arrive, the caller's
        // assertions on the empty list fail instead.
        TestSupport.waitUntil(() -> rows(listId).size() > 0);
        return rows(listId);
    }

    /** The rows from index first on have growing distances. */
    private static void assertClosestFirst(List<String> rows, int first) {
        // Each row is compared with the one before it, starting after first; first = 1 skips a
        // leading row that has no distance.
        for (int i = first + 1; i < rows.size(); i++) {
            // Uses <=, so two stops at the same distance pass in either order.
            assertTrue(rows.get(i - 1) + " before " + rows.get(i), metres(rows.get(i - 1)) <= metres(rows.get(i)));
        }
    }

    private static int metres(String row) {
        // Keeps only the digits before the final " m", for example "Library 201 m" gives 201. A
        // row without that tail comes back unchanged and parseInt throws, which is why callers
        // skip such a row.
        return Integer.parseInt(row.replaceAll(".* (\\d+) m$", "$1"));
    }

    private void assertTapOpensStop(int listId, int stopId) {
        ListView list = home.findViewById(listId);
        // A click on position 0 with no view is enough to reach the list's item-click listener.
        list.performItemClick(null, 0, 0);
        // getNextStartedActivity removes the intent it returns, so each call sees only the
        // activities started since the last one.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityStop.class.getName(), next.getComponent().getClassName());
        // The stop must travel as a Stops parcelable under the "Stop" extra; its STOP_ID is
        // compared with the expected id.
        assertEquals(stopId, ((Stops) next.getParcelableExtra("Stop")).getSTOP_ID());
    }

    @Test
    public void nearbyListsTheClosestStopsFirstWithTheirDistance() {
        // Granted before the screen opens, so this path never reaches the permission request
        // tested below.
        shadowOf(app).grantPermissions(LOCATION);
        home.changeFragment(1);
        List<String> rows = waitRows(R.id.nearby_list);
        assertEquals(Arrays.asList("Central Square 14 m", "Library 201 m", "Clock Tower 323 m"), rows.subList(0, 3));
        assertEquals(16, rows.size());
        assertClosestFirst(rows, 0);
        // The first row, Central Square, is stop 1.
        assertTapOpensStop(R.id.nearby_list, 1);
    }

    @Test
    public void withoutThePermissionNearbyAsksThenSaysWhyAndListsNothingUntilGranted() {
        home.changeFragment(1);
        // Gives the screen time to issue its permission request before the request code is
        // checked.
        TestSupport.idleFor(100);
        // The nearby screen asks with request code 456, and both callbacks below reuse that code.
        assertEquals(456, shadowOf(home).getLastRequestedPermission().requestCode);
        // Calls the result callback directly to simulate the user denying access.
        home.onRequestPermissionsResult(456, LOCATION, new int[] {PackageManager.PERMISSION_DENIED});
        TextView message = home.findViewById(R.id.nearby_message);
        assertTrue(message.isShown());
        assertEquals(app.getString(R.string.location_needed), message.getText().toString());
        // While permission is denied, the list has no adapter at all.
        assertNull(((ListView) home.findViewById(R.id.nearby_list)).getAdapter());
        // granted later from the same request
        shadowOf(app).grantPermissions(LOCATION);
        home.onRequestPermissionsResult(456, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Central Square 14 m", waitRows(R.id.nearby_list).get(0));
        // Once rows load, the permission message is hidden again.
        assertFalse(message.isShown());
    }

    /** Robolectric has no geocoder service: this one answers the search box with the test's addresses. */
    @Implements(Geocoder.class)
    public static class ShadowCityGeocoder {
        /**
         * Static because Robolectric creates the shadow instances itself; tests assign it before
         * searching.
         */
        static List<Address> found = new ArrayList<>();

        /**
         * Replaces the listener form of getFromLocationName. It hands the listener the prepared
         * list at once, ignoring the name, the limit and the bounding box, so any filtering by
         * bounds happens in the app.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, double lowLat, double lowLng, double upLat,
                double upLng, Geocoder.GeocodeListener listener) {
            listener.onGeocode(found);
        }
    }

    /**
     * Builds an Address whose first address line and coordinates are all the search needs here.
     */
    private static Address address(String line, double lat, double lng) {
        Address a = new Address(Locale.ENGLISH);
        a.setAddressLine(0, line);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    private void search(String text) {
        // The search box is only used after home has loaded its search results; assertTrue fails
        // the test if they never come.
        assertTrue(TestSupport.waitUntil(() -> home.getSearchResults() != null && home.getSearchResults().size() > 0));
        // Tapping the search icon opens the search box before text is typed.
        home.findViewById(R.id.search_icon).performClick();
        home.searchBox.setText(text);
        // Waits for the suggestions for the typed text to be filled in.
        TestSupport.waitUntil(() -> home.searchBox.getAdapter().getCount() > 0);
    }

    @Test
    @Config(shadows = ShadowCityGeocoder.class)
    public void searchStopsListsThePickedStopFirstOrTheStopsNearAnAddressInTheCity() {
        // a stop picked in the search box: that stop first, then the ones around it
        search("Clock Tower");
        assertEquals("Clock Tower", ((SearchResults) home.searchBox.getAdapter().getItem(0)).getKeyword());
        // Calls the box's item-click listener directly for the first suggestion, with no parent
        // view or row view.
        home.searchBox.getOnItemClickListener().onItemClick(null, null, 0, 0);
        List<String> rows = waitRows(R.id.search_stops_list);
        // The picked stop comes first with its distance hidden, then the other stops ordered by
        // distance from it, 293 m and 325 m.
        assertEquals(Arrays.asList("Clock Tower ", "Old Market 293 m", "Central Square 325 m"), rows.subList(0, 3));
        // Ordering is checked from index 1 because the first row has no metres to parse.
        assertClosestFirst(rows, 1);

        // the geocoder's addresses: the one outside the city's bounds is left out; the other
        // (type 3) lists the stops near it
        ShadowCityGeocoder.found = Arrays.asList(address("Far Street 1, Athens", 37.98, 23.72),
                address("Castle Gate Street 3", 39.6701, 20.8591));
        // Reopens the search box after the previous pick closed the search.
        home.toggleSearch(true);
        search("Gate Street");
        // The shadow returned two addresses, but only the one inside the city's bounds becomes a
        // suggestion.
        assertEquals(1, home.searchBox.getAdapter().getCount());
        SearchResults found = (SearchResults) home.searchBox.getAdapter().getItem(0);
        // An address suggestion uses the address line as its keyword and has type 3.
        assertEquals("Castle Gate Street 3 3", found.getKeyword() + " " + found.getType());
        home.searchBox.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The list still shows the Clock Tower results at first, so the wait also requires the
        // first row to change.
        TestSupport.waitUntil(() -> rows(R.id.search_stops_list).size() > 0
                && !rows(R.id.search_stops_list).get(0).startsWith("Clock Tower"));
        rows = rows(R.id.search_stops_list);
        assertEquals(Arrays.asList("Castle Gate 14 m", "Lakeside 407 m"), rows.subList(0, 2));
        assertClosestFirst(rows, 0);
        // Castle Gate, the closest stop to the address, is stop 4.
        assertTapOpensStop(R.id.search_stops_list, 4);
    }
}
