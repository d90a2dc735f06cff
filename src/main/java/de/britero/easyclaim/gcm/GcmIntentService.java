package de.britero.easyclaim.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.britero.easyclaim.App;

/**
 * Handles the push messages that GcmHelper registered for: each one syncs the claim's status with
 * the backend.
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        // Names the service's worker thread.
        super("GcmIntentService");
    }

    /**
     * Asks the backend for the claim's status; the check itself runs on the claim manager's
     * worker thread.
     */
    public static void startSync() {
        // Returns at once.
        App.get().getClaimManager().checkTransactionStatusWithBackendAsync();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
        // Other GCM message types, such as send errors or deleted messages, trigger no sync.
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            // the push may arrive while no screen is alive, so the saved claim is loaded first
            App.get().getClaimManager().restore();
            startSync();
        }
        // Runs for every intent, not only messages, or the receiver's wake lock would stay held.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
