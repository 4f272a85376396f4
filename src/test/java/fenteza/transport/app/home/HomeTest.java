/*
 * Robolectric tests that drive ActivityHome through its drawer, the home service list, the
 * favorites sliding panel, the search box, the changelog dialog, deep links and the back button.
 * Each test starts from the context set up in setUp. Then start() writes any favorite stops to the
 * database, builds the activity and waits until the search box has an adapter. The helpers let
 * queued work run before they read the fragment in R.id.container, and they flatten adapter rows
 * into joined text. Each check on a started activity takes the next intent from the shadow's
 * queue, so successive checks see successive launches.
 */
package fenteza.transport.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import ioannina.mobile.transport.R;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fenteza.transport.app.TestSupport;
import fenteza.transport.app.model.MasterLine;
import fenteza.transport.app.model.Routes;
import fenteza.transport.app.model.SearchResults;
import fenteza.transport.app.model.Stops;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.ui.activity.ActivityHome;
import fenteza.transport.app.ui.activity.ActivityRouteDetail;
import fenteza.transport.app.ui.activity.ActivityStop;
import fenteza.transport.app.ui.activity.GeneralActivity;
import fenteza.transport.app.ui.activity.SettingsActivity;
import fenteza.transport.app.ui.fragment.FragmentFavorites;
import fenteza.transport.app.ui.fragment.FragmentHome;
import fenteza.transport.app.ui.fragment.FragmentNearBy;
import fenteza.transport.app.ui.fragment.FragmentNewsList;
import fenteza.transport.app.ui.fragment.FragmentRoutingInput;
import fenteza.transport.app.ui.fragment.FragmentSearchStops;
import fenteza.transport.app.ui.fragment.FragmentSelectMasterLine;

/** Drawer and home menu, favorites panel, search, changelog, deep link, back, favorites. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Context from TestSupport.startWithData; helpers use it to open MyDatabase and resolve
     * strings and arrays.
     */
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Reset before every test, so favorites inserted by one test do not depend on another.
        ctx = TestSupport.startWithData();
    }

    /**
     * Each favorite stop id is inserted with 1 as the first argument, and the database is closed
     * before the activity is built so the activity sees the rows when it is created; no ids means
     * no favorites.
     */
    private ActivityHome start(Intent intent, int... favoriteStops) {
        MyDatabase db = new MyDatabase(ctx);
        for (int id : favoriteStops) {
            db.insertFavorite(1, id);
        }
        db.close();
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class, intent).setup().get();
        // Later helpers call searchBox.getAdapter().getCount() and getItem, which would fail on a
        // null adapter, so the adapter's arrival is asserted here.
        assertTrue(TestSupport.waitUntil(() -> home.searchBox.getAdapter() != null));
        return home;
    }

    private static Fragment shown(ActivityHome home) {
        // Lets queued work run for a short while first, so a fragment swap caused by a tap has
        // taken effect before the container is queried.
        TestSupport.idleFor(10);
        return home.getFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(ActivityHome home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, int position) {
        // No row view is passed and the id equals the position, so listeners see position and id
        // as the same value.
        list.performItemClick(null, position, position);
    }

    private static ListView drawer(ActivityHome home) {
        // The navigation drawer fragment's root view is the ListView whose rows are the left menu.
        return (ListView) home.getmNavigationDrawerFragment().getView();
    }

    private static String row(ListView list, int i) {
        // Builds a fresh row view and joins its visible texts with single spaces; a service row
        // reads "name description" (see the services loop).
        return String.join(" ", TestSupport.visibleTexts(list.getAdapter().getView(i, null, list)));
    }

    /** Runs the looper and the view's scroll animation (panel, drawer) until done. */
    private static boolean settle(View view, BooleanSupplier done) {
        // At most 300 rounds of 16 ms, about 4.8 s; the final check is returned so the caller can
        // assert it.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            TestSupport.idleFor(16);
            // computeScroll advances the view's scroller one step; without it the panel or drawer
            // would not reach its end state.
            view.computeScroll();
        }
        return done.getAsBoolean();
    }

    private static void expandFavorites(ActivityHome home) {
        SlidingUpPanelLayout panel = ((FragmentHome) shown(home)).favoritesSlidingLayer;
        panel.expandPanel();
        assertTrue(settle(panel, panel::isPanelExpanded));
    }

    /** The activity started last, checked to be of the given class. */
    private static Intent started(ActivityHome home, Class<?> activity) {
        // getNextStartedActivity removes the intent from the shadow's queue; if nothing was
        // started it is null and the next line throws.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static int stopOpened(ActivityHome home) {
        // Activities showing a stop receive it as the "Stop" parcelable, so the returned id
        // identifies which stop the tap opened.
        return ((Stops) started(home, ActivityStop.class).getParcelableExtra("Stop")).getSTOP_ID();
    }

    private static String listed(ActivityHome home) {
        // Produces the keywords each followed by '|', e.g. "Castle Gate|1 University - Castle
        // Gate|"; an empty adapter yields "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < home.searchBox.getAdapter().getCount(); i++) {
            sb.append(((SearchResults) home.searchBox.getAdapter().getItem(i)).getKeyword()).append('|');
        }
        return sb.toString();
    }

    /** Types into the search box; the drop-down must come to list the expected keywords ("a|b|"). */
    private static void type(ActivityHome home, String text, String expected) {
        home.searchBox.setText(text);
        // The wait's result is not asserted; the assertEquals below reports the typed text and the
        // actual listing if they never match.
        TestSupport.waitUntil(() -> listed(home).equals(expected));
        assertEquals(text, expected, listed(home));
    }

    /** Taps row i of the search box's drop-down. */
    private static void pick(ActivityHome home, int i) throws Exception {
        home.searchBox.showDropDown();
        // The drop-down's ListView is reached through AutoCompleteTextView's private mPopup field,
        // read by reflection.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView list = ((ListPopupWindow) popup.get(home.searchBox)).getListView();
        // A real row view is passed so the click behaves as a tap on that built row.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void drawerAndServicesOpenEverySectionWithItsTitle() {
        ActivityHome home = start(null);
        // On a plain start, drawer position 0 (home) is checked and the subtitle reads the home
        // string.
        assertEquals(0, drawer(home).getCheckedItemPosition());
        assertEquals(ctx.getString(R.string.home), text(home, R.id.subTitle));
        String[] menu = ctx.getResources().getStringArray(R.array.left_menu);
        // Index i is the fragment expected for drawer position i; positions 2, 3 and 5 all open
        // FragmentSelectMasterLine.
        Class<?>[] sections = {FragmentHome.class, FragmentNearBy.class, FragmentSelectMasterLine.class,
                FragmentSelectMasterLine.class, FragmentRoutingInput.class, FragmentSelectMasterLine.class, FragmentFavorites.class};
        // Walks from position 6 down to 0; position 0's title is the fixed "City Bus", every other
        // position's title is its menu entry.
        for (int i = sections.length - 1; i >= 0; i--) {
            tap(drawer(home), i);
            assertEquals(menu[i], sections[i], shown(home).getClass());
            assertEquals(i == 0 ? "City Bus" : menu[i], text(home, R.id.title));
        }
        // Positions 7 and 8 start SettingsActivity and GeneralActivity instead of swapping
        // fragments.
        tap(drawer(home), 7);
        started(home, SettingsActivity.class);
        tap(drawer(home), 8);
        started(home, GeneralActivity.class);

        String[] services = ctx.getResources().getStringArray(R.array.service_info);
        String[] descriptions = ctx.getResources().getStringArray(R.array.service_info_desc);
        for (int i = 0; i < services.length; i++) { // services 0-4 open drawer sections 1-5, 5 the news
            // Each service tap replaces the home fragment, so every round goes back to home first.
            tap(drawer(home), 0);
            assertTrue(shown(home) instanceof FragmentHome);
            ListView list = home.findViewById(R.id.PageList);
            assertEquals(services[i] + " " + descriptions[i], row(list, i));
            tap(list, i);
            // For example, service 2 opens drawer section 3 (FragmentSelectMasterLine, titled
            // menu[3]); service 5 opens the news list, titled left_menu26.
            assertEquals(services[i], i < 5 ? sections[i + 1] : FragmentNewsList.class, shown(home).getClass());
            assertEquals(i < 5 ? menu[i + 1] : ctx.getString(R.string.left_menu26), text(home, R.id.title));
        }
    }

    @Test
    public void favoritesPanelShowsLiveArrivalsRefreshedEvery30sAndOpensTheStop() {
        // Stop 1 is stored as a favorite before the activity starts.
        ActivityHome home = start(null, 1);
        expandFavorites(home);
        assertEquals(ctx.getString(R.string.favorites), text(home, R.id.subTitle));
        ListView list = home.findViewById(R.id.favorites_listStops);
        assertTrue(TestSupport.waitUntil(() -> list.getAdapter() != null && row(list, 0).contains(" min")));
        // (?s) lets '.' match line breaks; the row must read "Central Square Code: 1001", a
        // number, two spaces, a number and " min".
        assertTrue(row(list, 0), row(list, 0).matches("(?s)Central Square Code: 1001 \\d+  \\d+ min.*"));
        // drop the shown minutes: only the next refresh, 30 s on, brings them back
        for (Routes r : ((Stops) list.getAdapter().getItem(0)).getArrivingRoutes()) {
            // Clearing the arrivals in the adapter's own Stops object removes the minutes without
            // any new data arriving.
            r.getRoute_Arrivals().clear();
        }
        // After 29 s the minutes must still be absent; one more second reaches the 30 s refresh,
        // which brings them back.
        TestSupport.idleFor(29000);
        assertFalse(row(list, 0).contains(" min"));
        TestSupport.idleFor(1000);
        assertTrue(TestSupport.waitUntil(() -> row(list, 0).contains(" min")));

        tap(list, 0);
        assertEquals(1, stopOpened(home));
    }

    @Test
    public void searchListsMatchesRecordsRecentsAndOpensStopsOrLines() throws Exception {
        TestSupport.network(-1); // offline: no geocoder (under Robolectric it waits 15 s and finds nothing)
        ActivityHome home = start(null);
        // The search icon shows the search box and hides the title.
        home.findViewById(R.id.search_icon).performClick();
        assertEquals(View.VISIBLE, home.searchBox.getVisibility());
        assertFalse(home.findViewById(R.id.title).isShown());
        // "castle" matches one stop and one line.
        type(home, "castle", "Castle Gate|1 University - Castle Gate|");
        Spanned first = (Spanned) ((TextView) home.searchBox.getAdapter().getView(0, null, null).findViewById(R.id.title)).getText();
        BackgroundColorSpan span = first.getSpans(0, first.length(), BackgroundColorSpan.class)[0];
        // The background span marks only the matched part of the title, keeping the title's own
        // capitals ("Castle").
        assertEquals("Castle", first.subSequence(first.getSpanStart(span), first.getSpanEnd(span)).toString());

        // Row 0 is a stop result, so picking it opens FragmentSearchStops titled left_menu25.
        pick(home, 0);
        assertTrue(TestSupport.waitUntil(() -> shown(home) instanceof FragmentSearchStops));
        assertEquals(ctx.getString(R.string.left_menu25), text(home, R.id.title));
        ListView stops = home.findViewById(R.id.search_stops_list);
        assertTrue(TestSupport.waitUntil(() -> stops.getAdapter() != null));
        assertTrue(row(stops, 0), row(stops, 0).startsWith("Castle Gate Code: 1004"));

        home.findViewById(R.id.search_icon).performClick();
        // empty: the recent searches; one or two letters: nothing; one or two digits: lines only
        type(home, "", "Castle Gate|");
        type(home, "ai", "");
        type(home, "1", "1 University - Castle Gate|10 Bus Station - North Hill via Fountain|");
        type(home, "7", "7 Bus Station - North Hill|");
        // Row 0 of "7" is a line result; picking it starts ActivityRouteDetail with the timetables
        // action for masterline "7/10", and the search box is hidden again.
        pick(home, 0);
        assertTrue(TestSupport.waitUntil(() -> {
            TestSupport.idleFor(5);
            return shadowOf(home).peekNextStartedActivity() != null;
        }));
        Intent intent = started(home, ActivityRouteDetail.class);
        assertEquals("showTimetables", intent.getStringExtra("actionToTake"));
        assertEquals("7/10", ((MasterLine) intent.getParcelableExtra("showTimetables")).getCode());
        assertEquals(View.GONE, home.searchBox.getVisibility());

        home.findViewById(R.id.search_icon).performClick();
        // The recent searches list the newest first: the line just picked, then the stop picked
        // earlier.
        type(home, "", "7 Bus Station - North Hill|Castle Gate|");
        // A touch-up at the box's right edge (x = width − 1) closes the search and brings the
        // title back.
        home.searchBox.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, home.searchBox.getWidth() - 1, 1, 0));
        assertEquals(View.GONE, home.searchBox.getVisibility());
        assertTrue(home.findViewById(R.id.title).isShown());
    }

    @Test
    public void changelogOnceDeepLinkToRoutePlanningAndBackOrder() {
        // The /bestroute path opens route planning, drawer section 4, as the first screen.
        ActivityHome home = start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://city-bus.example/bestroute")));
        assertTrue(shown(home) instanceof FragmentRoutingInput);
        assertEquals(ctx.getResources().getStringArray(R.array.left_menu)[4], text(home, R.id.title));
        // On a first start the changelog is shown as a DialogFragment tagged "dialog", with cl_1_0
        // as its message.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals(ctx.getString(R.string.cl_1_0), shadowOf(dialog).getMessage().toString());
        // The positive button stores the acknowledgement that the later start() in this test
        // relies on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The home menu item opens the drawer; the search is then opened on top of it.
        shadowOf(home).clickMenuItem(android.R.id.home);
        assertTrue(settle(home.drawerLayout, () -> home.getmNavigationDrawerFragment().isDrawerOpen()));
        home.findViewById(R.id.search_icon).performClick();
        // Back unwinds one layer per press: the open drawer first, then the search box, then the
        // section goes back to home, and only then does the activity finish.
        home.onBackPressed();
        assertTrue(settle(home.drawerLayout, () -> !home.getmNavigationDrawerFragment().isDrawerOpen()));
        assertEquals(View.VISIBLE, home.searchBox.getVisibility());
        home.onBackPressed();
        assertEquals(View.GONE, home.searchBox.getVisibility());
        assertTrue(shown(home) instanceof FragmentRoutingInput);
        home.onBackPressed();
        assertTrue(shown(home) instanceof FragmentHome);
        assertEquals(ctx.getString(R.string.home), text(home, R.id.subTitle));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
        // "got it" was stored: the next start shows no changelog
        assertNull(start(null).getFragmentManager().findFragmentByTag("dialog"));
        // a link with no path stays on home
        assertTrue(shown(start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://city-bus.example")))) instanceof FragmentHome);
    }

    @Test
    public void favoritesSectionAndPanelWithAndWithoutFavorites() {
        // Starting with no favorites.
        ActivityHome home = start(null);
        expandFavorites(home);
        // The expanded panel's subtitle switches to favorites_not_found once the empty list is
        // known.
        assertTrue(TestSupport.waitUntil(() -> ctx.getString(R.string.favorites_not_found).equals(text(home, R.id.subTitle))));
        tap(drawer(home), 6);
        assertTrue(TestSupport.waitUntil(() -> shown(home) instanceof FragmentFavorites
                && home.findViewById(R.id.favorites_empty).isShown()));

        // A second activity with stops 1 and 3 as favorites; row 1 is stop 3, Lakeside, code 1003.
        ActivityHome again = start(null, 1, 3);
        tap(drawer(again), 6);
        assertTrue(shown(again) instanceof FragmentFavorites);
        ListView list = again.findViewById(R.id.favorites_list);
        assertTrue(TestSupport.waitUntil(() -> list.getAdapter() != null));
        assertFalse(again.findViewById(R.id.favorites_empty).isShown());
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(row(list, 1), row(list, 1).startsWith("Lakeside Code: 1003 1"));
        tap(list, 1);
        assertEquals(3, stopOpened(again));

        // after a rotation the kept home fragment works on the new screen
        ActivityController<ActivityHome> c = Robolectric.buildActivity(ActivityHome.class).setup();
        // recreate() rebuilds the activity as a configuration change does, so the fragment
        // instance kept from the first screen must attach to the new one.
        c.recreate();
        ActivityHome turned = c.get();
        expandFavorites(turned);
        assertTrue(TestSupport.waitUntil(() -> ctx.getString(R.string.favorites).equals(text(turned, R.id.subTitle))));
    }
}
