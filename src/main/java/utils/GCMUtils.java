/*
 * Fetches a Google Cloud Messaging registration token for this app instance, tied to the sender ID
 * kept in string resources.
 */
package utils;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import ioannina.mobile.transport.R;

import java.io.IOException;

public class GCMUtils {
    public static String getToken(Context context) throws IOException {
        InstanceID instanceID = InstanceID.getInstance(context);
        // Can block on the network; an IOException passes straight to the caller.
        String    token      = instanceID.getToken(
                context.getString(R.string.gcm_defaultSenderId),
                "GCM",
                null);

        return token;
    }

}
