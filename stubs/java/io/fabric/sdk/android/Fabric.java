// Stand-in for Fabric (io.fabric.sdk.android, not served), written from its callers.
// Starting kits only logs; nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            Log.i("Fabric", "started with " + kits.length + " kit(s); stand-in, nothing is reported");
        }
        return singleton;
    }
}
