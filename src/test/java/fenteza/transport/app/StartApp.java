/*
 * Runs the app under Robolectric with native graphics, so drawing the window yields real pixels.
 * The local server and Wi-Fi are set before the activity is built, so its first start sees both.
 * The wait polls the database and the activity's search results while the main looper runs. Texts
 * and picture are taken from the same decor view once the wait ends.
 */
package fenteza.transport.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.ui.activity.ActivityHome;

/**
 * Not a test: the README's start command runs it. It starts the app from ActivityHome on Wi-Fi
 * against the server stand-in, waits for the first data download, then writes the visible texts
 * to target/screen-home.txt and a picture of the window to target/screen-home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        Context ctx = RuntimeEnvironment.getApplication();
        TestSupport.network(ConnectivityManager.TYPE_WIFI);

        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        TestSupport.waitUntil(() -> {
            // A fresh MyDatabase is opened and closed on each poll, so no handle stays open
            // between checks or after the wait.
            MyDatabase db = new MyDatabase(ctx);
            boolean loaded = db.getStops().size() > 0 && home.getSearchResults() != null
                    && home.getSearchResults().size() > 0;
            db.close();
            return loaded;
        });
        // One more second of looper time lets work posted after the data arrived run before the
        // screen is read.
        TestSupport.idleFor(1000);

        View root = home.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("Visible on ActivityHome:\n");
        for (String text : TestSupport.visibleTexts(root)) {
            out.append("  ").append(text).append('\n');
        }
        // target/ is resolved against the working directory of the test run.
        try (PrintWriter w = new PrintWriter("target/screen-home.txt", "UTF-8")) {
            w.print(out);
        }

        // A window that was never laid out has width or height 0, which createBitmap rejects; the
        // max with 1 keeps the call valid.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen-home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
