package fenteza.transport.app.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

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
            mRequestQueue = Volley.newRequestQueue(mCtx);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public void cancel(Object tag) {
        if (tag != null) {
            getRequestQueue().cancelAll(tag);
        }
    }
}
