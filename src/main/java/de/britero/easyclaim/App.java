/*
 * Sets up app-wide state when the process starts. The Application publishes itself through get()
 * and opens the "easy-claim" and "temp-storage" preference files. It builds a GcmHelper on the
 * first file, and a ClaimManager on the second together with the backend and that helper. It then
 * cancels all of the app's notifications.
 */
package de.britero.easyclaim;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import de.britero.easyclaim.backend.Backend;
import de.britero.easyclaim.gcm.GcmHelper;
import de.greenrobot.MyLog;

public class App extends Application {
    private static App instance;

    private ClaimManager claimManager;
    private SharedPreferences preferences;

    private SharedPreferences tempStorage;
    private GcmHelper gcmHelper;


    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Until this runs, get() returns null.
        instance = this;
        MyLog.TAG = "EasyClaim";
        this.preferences = getSharedPreferences("easy-claim", 0);
        this.tempStorage = getSharedPreferences("temp-storage", 0);

        this.gcmHelper = new GcmHelper(this, preferences);
        Backend backend = Factory.createBackend(this);
        // Needs gcmHelper to be built first, because it is handed over here; otherwise null would
        // be passed.
        this.claimManager = new ClaimManager(this, backend, tempStorage, gcmHelper);

        // remove all potentially left-over notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public ClaimManager getClaimManager() {
        return claimManager;
    }

    public GcmHelper getGcmHelper() {
        return gcmHelper;
    }
}
