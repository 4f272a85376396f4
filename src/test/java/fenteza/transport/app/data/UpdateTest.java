/*
 * Runs ActivityHome and the EsavlUpdater service against the local server that TestSupport starts,
 * and judges downloads by the database's version rows. A table counts as downloaded once its
 * LASTUPDATE is non-zero. Downloads run off the main thread, so checks poll through
 * TestSupport.waitUntil, which also runs the main looper, instead of asserting at once. The
 * network type set in each test picks the path taken: on Wi-Fi the start downloads behind a
 * MaterialDialog, and on mobile data an UpdateDialogFragment asks first. Each test begins from
 * setUp, so none inherits another's server or data.
 */
package fenteza.transport.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import ioannina.mobile.transport.R;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import fenteza.transport.app.TestSupport;
import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.UVersions;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.network.VolleyErrorHelper;
import fenteza.transport.app.services.EsavlUpdater;
import fenteza.transport.app.ui.activity.ActivityHome;

/** Start, data update, background update, error messages. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Opens and closes a new MyDatabase on each call, so calling it from a polling loop leaves no
     * handle behind.
     */
    private List<UVersions> versions() {
        MyDatabase db = new MyDatabase(ctx);
        List<UVersions> list = db.getUVersions();
        db.close();
        return list;
    }

    /**
     * Fails the test when no row matches, instead of returning 0, which would read as "not
     * downloaded yet".
     */
    private long version(String table) {
        for (UVersions v : versions()) {
            if (v.getDescr().equals(table)) {
                return v.getLASTUPDATE();
            }
        }
        throw new AssertionError("no version for " + table);
    }

    private boolean allUpdated() {
        for (UVersions v : versions()) {
            // SCHED_LINE_CATS may stay at 0 without failing the check; with no version rows at
            // all, the loop does not run and the result is true.
            if (!v.getDescr().equals("SCHED_LINE_CATS") && v.getLASTUPDATE() == 0) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void startShowsTitleSearchIconDrawerAndServices() {
        // setup drives the activity through create, start, resume and visible, so its views are
        // laid out for the asserts.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        assertEquals("City Bus", ((TextView) home.findViewById(R.id.title)).getText().toString());
        assertEquals(ctx.getString(R.string.home), ((TextView) home.findViewById(R.id.subTitle)).getText().toString());
        assertTrue(home.findViewById(R.id.search_icon).isShown());
        // The drawer's menu array is expected to hold nine rows on this start.
        assertEquals(9, home.getmNavigationDrawerFragment().left_menu.length);
        ListView services = home.findViewById(R.id.PageList);
        assertEquals(6, services.getAdapter().getCount());
        // the controller handed out is the running application, usable as a context
        assertEquals("City Bus", ApplicationController.getInstance(home).getString(R.string.app_name));
    }

    @Test
    public void firstStartOnWifiDownloadsEveryTableOnceWithPleaseWait() throws Exception {
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        Robolectric.buildActivity(ActivityHome.class).setup();
        // The first dialog to appear on Wi-Fi must be the MaterialDialog that the download shows.
        assertTrue(TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog));
        assertTrue(TestSupport.waitUntil(this::allUpdated));
        // The dialog must close on its own once every table is in.
        assertTrue(TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        MyDatabase db = new MyDatabase(ctx);
        // The counts are those of the data the local server answers with.
        assertEquals(16, db.getStops().size());
        assertEquals(4, db.getLines().size());
        // a second check finds nothing to download: a local change stays
        db.getWritableDatabase().execSQL("UPDATE STOPS SET STOP_DESCR = 'changed here' WHERE STOP_ID = 1");
        long stops = version("STOPS");
        // reset forgets earlier dialogs, so getLatestDialog below can only return one that the
        // second start showed.
        ShadowDialog.reset();
        ActivityHome second = Robolectric.buildActivity(ActivityHome.class).setup().get();
        TestSupport.waitUntil(() -> second.getSearchResults() != null && second.getSearchResults().size() > 0);
        // Two more seconds of looper time leave room for a late download to show before the
        // asserts.
        TestSupport.idleFor(2000);
        assertEquals("changed here", db.getStop(1).getSTOP_DESCR());
        // An unchanged STOPS version confirms that the second start skipped that table.
        assertEquals(stops, version("STOPS"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        db.close();
    }

    @Test
    public void onMobileDataTheUpdateDialogAsksFirst() throws Exception {
        // Keeps the server's port before unreachable() repoints the proxy, so it can be restored.
        int port = Integer.getInteger("http.proxyPort");
        TestSupport.network(ConnectivityManager.TYPE_MOBILE);
        ActivityController<ActivityHome> c = Robolectric.buildActivity(ActivityHome.class).setup();
        assertTrue(TestSupport.waitUntil(() -> c.get().getFragmentManager().findFragmentByTag("dialog") != null));
        // While the dialog asks, nothing may be downloaded.
        assertFalse(allUpdated());
        // the screen turns while the dialog asks (the new screen's own check fails), then the download is chosen
        TestSupport.unreachable();
        // recreate destroys and rebuilds the activity as a screen turn would, and the dialog
        // fragment comes back with the new activity.
        c.recreate();
        // A condition that never holds makes waitUntil simply run the looper for one second,
        // giving the new activity's failing check time to finish.
        TestSupport.waitUntil(() -> false, 1000);
        TestSupport.useServer(port);
        ActivityHome home = c.get();
        DialogFragment ask = null;
        // Keeps the last UpdateDialogFragment found among the restored fragments.
        for (android.app.Fragment f : home.getFragmentManager().getFragments()) {
            ask = f instanceof ActivityHome.UpdateDialogFragment ? (DialogFragment) f : ask;
        }
        AlertDialog dialog = (AlertDialog) ask.getDialog();
        // The restored dialog must still show the R.string.chargecost message.
        assertEquals(ctx.getString(R.string.chargecost), shadowOf(dialog).getMessage().toString());
        // Pressing the positive button chooses the download.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitUntil(this::allUpdated));
        // the turned screen took the download: its search knows the stops
        assertTrue(TestSupport.waitUntil(() -> home.getSearchResults() != null && home.getSearchResults().size() > 0));
    }

    /** Starts the background tasks held back so far, each on a thread of its own. */
    private static void runHeld(List<Runnable> held) {
        // Starts from a copy of the list, so the loop walks a fixed snapshot while other threads
        // may still add to held.
        for (Runnable task : new ArrayList<>(held)) {
            new Thread(task).start();
        }
        held.clear();
    }

    @Test
    public void cancellingThePleaseWaitDialogStopsTheDownloads() throws Exception {
        // background tasks are held, so the test can cancel while the version check is under
        // way and its answer still waits on the main looper
        List<Runnable> held = Collections.synchronizedList(new ArrayList<>());
        // Each AsyncTask execution is added to held instead of running, so the test decides when
        // each one starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        Robolectric.buildActivity(ActivityHome.class).setup();
        // Releases what the start queued, then waits for the please-wait dialog before releasing
        // what got queued since.
        runHeld(held);
        assertTrue(TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog));
        runHeld(held);
        // A real second of sleep lets the released threads work while the main looper stays still.
        Thread.sleep(1000);
        MaterialDialog wait = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Calls the dialog's cancel listener directly, as cancelling the dialog would.
        shadowOf(wait).getOnCancelListener().onCancel(wait);
        // Cancelling must first ask for confirmation, in an AlertDialog with
        // R.string.cancel_update as its message.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.cancel_update), shadowOf(ask).getMessage().toString());
        // The negative button's listener is held in a Message inside the dialog's private
        // controller; it is reached by reflection and called without pressing a button.
        Field alert = AlertDialog.class.getDeclaredField("mAlert");
        alert.setAccessible(true);
        Object controller = alert.get(ask);
        Field no = controller.getClass().getDeclaredField("mButtonNegativeMessage");
        no.setAccessible(true);
        ((DialogInterface.OnClickListener) ((Message) no.get(controller)).obj).onClick(ask, DialogInterface.BUTTON_NEGATIVE);
        // The negative answer confirms the cancel, and the R.string.cancelled_update toast must
        // show.
        assertEquals(ctx.getString(R.string.cancelled_update), ShadowToast.getTextOfLatestToast());
        // For 1.5 s, each poll releases whatever got queued and runs the looper; the condition
        // never holds, so the full time passes.
        TestSupport.waitUntil(() -> {
            runHeld(held);
            return false;
        }, 1500);
        // No version row may have been set by the end.
        assertFalse(versions().stream().anyMatch(v -> v.getLASTUPDATE() != 0));
    }

    @Test
    public void aBadTableAnswerLeavesThatTableOutOfDate() throws Exception {
        // Copies the server's data into a temporary folder, so one file can be replaced without
        // touching stubs/data.
        Path data = Files.createTempDirectory("stubdata");
        try (java.util.stream.Stream<Path> files = Files.list(Paths.get("stubs/data"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, data.resolve(f.getFileName()));
            }
        }
        // lines.json becomes a single object carrying only LINE_CODE, an answer the test expects
        // the app to refuse for LINES.
        Files.write(data.resolve("lines.json"), "[{\"LINE_CODE\":\"1\"}]".getBytes(StandardCharsets.UTF_8));
        // A second server over the changed folder; the finally block stops it even when an assert
        // fails.
        Object server = TestSupport.startServer(data);
        try {
            TestSupport.useServer((Integer) server.getClass().getMethod("port").invoke(server));
            TestSupport.network(ConnectivityManager.TYPE_WIFI);
            Robolectric.buildActivity(ActivityHome.class).setup();
            // The other tables must still get their versions, so one bad answer does not hold back
            // the rest.
            assertTrue(TestSupport.waitUntil(() -> version("STOPS") != 0 && version("SCHED_ENTRIES") != 0));
            TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(0, version("LINES"));
            MyDatabase db = new MyDatabase(ctx);
            // LINES must be empty, with no partial rows kept.
            assertEquals(Collections.emptyList(), db.getLines());
            db.close();
            // the updater service tries that table again, keeps it out of date and stops
            ServiceController<EsavlUpdater> service = Robolectric.buildService(EsavlUpdater.class).create().startCommand(0, 1);
            assertTrue(TestSupport.waitUntil(() -> shadowOf(service.get()).isStoppedBySelf()));
            // The retry by the service leaves the version at 0 as well.
            assertEquals(0, version("LINES"));
        } finally {
            server.getClass().getMethod("stop").invoke(server);
        }
    }

    @Test
    public void theUpdaterServiceUpdatesTheTablesAndStopsItself() {
        // startCommand takes the flags and the start id: no flags, start id 1.
        ServiceController<EsavlUpdater> service = Robolectric.buildService(EsavlUpdater.class).create().startCommand(0, 1);
        assertTrue(TestSupport.waitUntil(() -> allUpdated() && shadowOf(service.get()).isStoppedBySelf()));
        // Checked by name, because allUpdated also passes when there are no version rows at all.
        assertNotEquals(0, version("ROUTE DETAIL"));
        // nothing changed since: the next start stops at once
        ServiceController<EsavlUpdater> again = Robolectric.buildService(EsavlUpdater.class).create().startCommand(0, 2);
        assertTrue(TestSupport.waitUntil(() -> shadowOf(again.get()).isStoppedBySelf()));
    }

    @Test
    public void errorMessagesFollowTheErrorKind() {
        // Timeouts and server errors whose body is empty read as the server being down, and no
        // connection reads as no internet. A server error whose JSON has an "error" field shows
        // that text, while other server errors and any other VolleyError give the generic error.
        assertEquals(ctx.getString(R.string.generic_server_down), VolleyErrorHelper.getMessage(new TimeoutError(), ctx));
        assertEquals(ctx.getString(R.string.no_internet), VolleyErrorHelper.getMessage(new NoConnectionError(), ctx));
        // The remaining arguments are notModified false, a network time of 0 and no headers.
        NetworkResponse notFound = new NetworkResponse(404, "{\"error\":\"No such stop\"}".getBytes(StandardCharsets.UTF_8),
                false, 0, Collections.emptyList());
        assertEquals("No such stop", VolleyErrorHelper.getMessage(new ServerError(notFound), ctx));
        NetworkResponse noText = new NetworkResponse(422, "{}".getBytes(StandardCharsets.UTF_8), false, 0, Collections.emptyList());
        assertEquals(ctx.getString(R.string.generic_error), VolleyErrorHelper.getMessage(new ServerError(noText), ctx));
        // Status 503 with an empty body must read as the server being down, not as the generic
        // error.
        NetworkResponse down = new NetworkResponse(503, new byte[0], false, 0, Collections.emptyList());
        assertEquals(ctx.getString(R.string.generic_server_down), VolleyErrorHelper.getMessage(new ServerError(down), ctx));
        assertEquals(ctx.getString(R.string.generic_error), VolleyErrorHelper.getMessage(new VolleyError("x"), ctx));
    }
}
