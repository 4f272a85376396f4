package fenteza.transport.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests and StartApp: the server stand-in on loopback (started here unless
 * -Dstub.port names a running one), the JVM proxy setting that points the app's hosts at it,
 * and a wait that runs the main looper while Volley and AsyncTask work in the background.
 */
public final class TestSupport {
    private static Object server;

    private TestSupport() {
    }

    /** The server stand-in (stubs/server, unnamed package) is reached by reflection. */
    public static synchronized void startServer() throws Exception {
        int port = Integer.getInteger("stub.port", 0);
        if (port == 0) {
            Class<?> stub = Class.forName("StubServer");
            if (server == null) {
                server = stub.getMethod("start", int.class, Path.class).invoke(null, 0, Paths.get("stubs/data"));
            }
            port = (Integer) stub.getMethod("port").invoke(server);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
    }

    /**
     * Puts the JVM's default time zone where the local time is about midday, so that tests see
     * buses and departures whenever they run (the app and the stand-in both read the local time).
     */
    public static void midday() {
        int minutes = (int) ((System.currentTimeMillis() / 60000) % (24 * 60));
        int offset = 12 * 60 - minutes;
        if (offset < -12 * 60) {
            offset += 24 * 60;
        }
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:%02d", offset / 60, Math.abs(offset % 60))));
    }

    /** Runs the main looper until the condition holds or 20 s pass; returns the condition. */
    public static boolean waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Moves the main looper's clock on, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts of the visible TextViews under root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
