/*
 * Robolectric tests for the news screen: the list of titles and dates, the text shown for a tapped
 * item, cancelling a pending item request on back, and asking in the device language. setUp adds a
 * finished-request listener to the app's Volley queue before home is built, so every request the
 * screen sends, including canceled ones, lands in finished. request(url) polls that list for a
 * URL. tearDown restores the default locale that the Greek test changes.
 */
package fenteza.transport.app.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;

import ioannina.mobile.transport.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import fenteza.transport.app.TestSupport;
import fenteza.transport.app.network.volleyRequestSingletton;
import fenteza.transport.app.ui.activity.ActivityHome;
import fenteza.transport.app.ui.fragment.FragmentHome;

/** News. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Base of every news URL; a language segment such as en or el follows it.
     */
    private static final String NEWS = "http://transit-service.example/";
    /**
     * Captured when the test instance is created, before any test changes it, so tearDown can put
     * it back.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Synchronized because Volley reports requests from its own dispatch while the test thread
     * polls the list.
     */
    private final List<Request<?>> finished = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    private ActivityHome home;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.startWithData();
        // Registered before home is built, so the first list request is already recorded.
        volleyRequestSingletton.getInstance(app).getRequestQueue().addRequestFinishedListener(finished::add);
        home = Robolectric.buildActivity(ActivityHome.class).setup().get();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** The finished request for that URL, once there is one. */
    private Request<?> request(String url) {
        // Waits until a finished request with that exact URL shows up, then returns the first
        // match, or null if none ever arrives.
        TestSupport.waitUntil(() -> finished.stream().anyMatch(r -> r.getUrl().equals(url)));
        return finished.stream().filter(r -> r.getUrl().equals(url)).findFirst().orElse(null);
    }

    private List<String> rows() {
        ListView list = home.findViewById(R.id.news_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row reads "title | date", taken from the two standard text views of the row.
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    @Test
    public void newsListsTitlesAndDatesATapShowsTheTextAndLeavingCancels() {
        home.changeFragment(26);
        assertTrue(TestSupport.waitUntil(() -> rows().size() > 0));
        assertEquals(Arrays.asList("New weekend timetable | 2024-05-02", "Line 10 now serves Fountain | 2024-04-15",
                "Road works at Clock Tower | 2024-03-20"), rows());
        // The list request for language en has finished.
        assertTrue(request(NEWS + "en/api/getNewsList/?a=1") != null);

        ListView list = home.findViewById(R.id.news_list);
        TextView text = home.findViewById(R.id.news_text);
        // Position 1 opens the second item; its text is the title, the date, a blank line, then
        // the body.
        list.performItemClick(null, 1, 1);
        assertTrue(TestSupport.waitUntil(() -> text.getText().length() > 0));
        assertEquals("Line 10 now serves Fountain\n2024-04-15\n\nLine 10 runs from the Bus Station to North Hill via Old Market,"
                + " Fountain and Airport Road.", text.getText().toString());

        // back before the answer is handed over: the request is dropped and home shows again
        list.performItemClick(null, 0, 0);
        home.onBackPressed();
        // A canceled request still reaches the finished listener, which is how request() finds it
        // and can check isCanceled.
        assertTrue(request(NEWS + "en/api/getNews/3/?a=1").isCanceled());
        assertTrue(home.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentHome);
        // The text view still holds the earlier item, because the dropped answer never replaced
        // it.
        assertTrue(text.getText().toString().startsWith("Line 10"));
    }

    @Test
    public void inGreekTheNewsAreAskedInGreekAndAFailureSaysWhy() throws Exception {
        // Set before the screen opens, so the list request is built with the el segment.
        Locale.setDefault(new Locale("el", "GR"));
        // From here on requests cannot reach the server, so the list request fails.
        TestSupport.unreachable();
        home.changeFragment(26);
        assertTrue(request(NEWS + "el/api/getNewsList/?a=1") != null);
        assertTrue(TestSupport.waitUntil(() -> app.getString(R.string.no_internet).equals(ShadowToast.getTextOfLatestToast())));
        // After the failure no rows are shown.
        assertEquals(Collections.emptyList(), rows());
    }
}
