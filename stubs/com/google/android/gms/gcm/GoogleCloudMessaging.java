/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which no registry serves: register()
 * hands out a new registration id for this app, or fails with SERVICE_NOT_AVAILABLE while the
 * device has no network, and getMessageType() reads a push intent as GCM delivers it (action
 * com.google.android.c2dm.intent.RECEIVE, optional extra "message_type").
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        // The id is made locally here, unlike GCM, whose register() gets it from Google's servers.
        return context.getPackageName() + ":" + senderIds[0] + ":" + UUID.randomUUID();
    }

    /** Null for an intent that is no push message. */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
