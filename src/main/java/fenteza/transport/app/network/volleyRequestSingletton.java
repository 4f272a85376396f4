/*
 * Keeps one Volley request queue for the whole app. getInstance creates the holder on the first
 * call and returns that same holder after, whatever context later calls pass. getRequestQueue
 * builds the queue lazily, and addToRequestQueue and cancel both go through it, so any of them may
 * be called first.
 */
package fenteza.transport.app.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * One Volley RequestQueue for the whole application.
 */
public class volleyRequestSingletton {

    private static volleyRequestSingletton mInstance;
    private final Context mCtx;
    private RequestQueue mRequestQueue;

    private volleyRequestSingletton(Context context) {
        mCtx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized volleyRequestSingletton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new volleyRequestSingletton(context);
        }
        return mInstance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built from HurlStack directly: Volley.newRequestQueue also names the Apache HTTP
            // client, which this platform no longer ships.
            mRequestQueue = new RequestQueue(new DiskBasedCache(new File(mCtx.getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            // Without start() the cache and network dispatchers never run, and added requests
            // would sit in the queue.
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public void cancel(Object tag) {
        // A null tag is ignored rather than passed to cancelAll.
        if (tag != null) {
            getRequestQueue().cancelAll(tag);
        }
    }
}
