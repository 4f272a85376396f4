package fenteza.transport.app.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

import fenteza.transport.app.model.data.LocalPrefs;

import utils.GCMUtils;

/**
 * Gets this device's push token off the main thread and keeps it in the preferences, where the
 * reminder screens read it.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = GCMUtils.getToken(this);
            LocalPrefs.setGCMToken(token, this);
            Log.d(TAG, "GCM Registration Token: " + token);
        } catch (IOException e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }
}
