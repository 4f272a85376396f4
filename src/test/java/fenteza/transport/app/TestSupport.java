package fenteza.transport.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fenteza.transport.app.services.EsavlUpdater;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Shared by the tests and StartApp: the server stand-in on loopback (started here unless
 * -Dstub.port names a running one), the JVM proxy setting that points the app's hosts at it,
 * and a wait that runs the main looper while Volley and AsyncTask work in the background.
 */
public final class TestSupport {
    private static Object server;
    private static HttpServer fixed;
    private static volatile int fixedStatus;
    private static volatile String fixedBody;
    public static final List<String> asked = new CopyOnWriteArrayList<>();

    private TestSupport() {
    }

    /**
     * Points the app at the server stand-in (stubs/server, unnamed package, reached by
     * reflection) and clears the app's singletons, which would otherwise keep the previous
     * test's database and request queue.
     */
    public static synchronized void startServer() throws Exception {
        int port = Integer.getInteger("stub.port", 0);
        if (port == 0) {
            if (server == null) {
                server = startServer(Paths.get("stubs/data"));
            }
            port = (Integer) server.getClass().getMethod("port").invoke(server);
        }
        useServer(port);
        asked.clear();
        for (String singleton : new String[] {"fenteza.transport.app.model.data.MyDatabase.sInstance",
                "fenteza.transport.app.network.volleyRequestSingletton.mInstance", "utils.MyUtils.mInstance"}) {
            int dot = singleton.lastIndexOf('.');
            Field field = Class.forName(singleton.substring(0, dot)).getDeclaredField(singleton.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * From now on every request is answered with this status and body by a local server of
     * the tests' own; the paths asked are kept in asked.
     */
    public static synchronized void answerFixed(int status, String body) throws IOException {
        fixedStatus = status;
        fixedBody = body;
        if (fixed == null) {
            fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            fixed.createContext("/", exchange -> {
                asked.add(exchange.getRequestURI().getPath());
                byte[] bytes = fixedBody.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(fixedStatus, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            fixed.start();
        }
        useServer(fixed.getAddress().getPort());
    }

    /** Points the app at a closed loopback port: no server answers. */
    public static void unreachable() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            useServer(closed.getLocalPort());
        }
    }

    /** Starts another server stand-in on a data folder of the test's own; stop it with stop(). */
    public static Object startServer(Path dataDir) throws Exception {
        return Class.forName("StubServer").getMethod("start", int.class, Path.class).invoke(null, 0, dataDir);
    }

    public static void useServer(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
    }

    /**
     * The usual start of a screen test: midday, the server stand-in, Wi-Fi and the database
     * filled; returns the application.
     */
    public static Application startWithData() throws Exception {
        midday();
        startServer();
        network(ConnectivityManager.TYPE_WIFI);
        loadData();
        return RuntimeEnvironment.getApplication();
    }

    /** Fills the database from the server stand-in through the app's own updater service. */
    public static void loadData() {
        EsavlUpdater updater = Robolectric.buildService(EsavlUpdater.class).create().startCommand(0, 1).get();
        if (!waitUntil(() -> shadowOf(updater).isStoppedBySelf())) {
            throw new AssertionError("the data update did not finish");
        }
    }

    /** Sets the active network: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or -1 for none. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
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
        return waitUntil(condition, 20000);
    }

    public static boolean waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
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
