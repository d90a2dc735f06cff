/*
 * Tests the work done while the app is not in front. sentClaim uploads a claim to the server set
 * up by TestSupport.pointAppAtServer and saves only its transaction id in temp storage. Firing the
 * alarm makes the app restore that claim, re-arm the alarm, pull the server's assessment and post
 * a notification. The alarm stops re-arming once the state is FINISHED. The other tests cover
 * storing the GCM registration per app version, a failed registration whose retry wait leaves
 * AsyncTask free, the push broadcast that starts GcmIntentService, and a notification that is
 * shown only while MainActivity is paused.
 */
package de.britero.easyclaim.gcm;

import static de.britero.easyclaim.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import de.britero.easyclaim.App;
import de.britero.easyclaim.ClaimDetails;
import de.britero.easyclaim.ClaimManager;
import de.britero.easyclaim.EasyClaimConstants;
import de.britero.easyclaim.TestSupport;
import de.britero.easyclaim.activity.MainActivity;
import de.britero.easyclaim.alarm.AlarmUtil;
import de.britero.easyclaim.backend.EasyClaimBackend;
import de.britero.easyclaim.backend.TransactionState;
import de.britero.easyclaim.backend.UploadParams;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Waiting for the assessment without the app in front: the hourly alarm (job 16), push
 * registration and push (job 17) and the notification (job 10).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushAndAlarmTest {
    private App app;
    private ClaimManager claimManager;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    /**
     * Runs once for the class, before any setUp, so the App's backend already talks to the test
     * server when each test starts.
     */
    @BeforeClass
    public static void pointAppAtServer() {
        TestSupport.pointAppAtServer();
    }

    @Before
    public void setUp() {
        app = App.get();
        claimManager = app.getClaimManager();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        TestSupport.freshEventBus();
    }

    /** A claim sent to the stand-in server and saved, as the app leaves it before it is closed. */
    private String sentClaim() throws Exception {
        UploadParams params = new UploadParams();
        params.setClaimNumber("2015.11.05.00288.7");
        params.setEmail("max@example.com");
        params.setMileage(45000);
        String transactionId = EasyClaimBackend.create(app).uploadData(params, null);
        ClaimDetails claim = new ClaimDetails();
        claim.setTransactionId(transactionId);
        // commit() writes synchronously, so the claim JSON is in temp storage before the alarm
        // handler reads it; apply() would write it later.
        claimManager.getTempStorage().edit()
                .putString(EasyClaimConstants.PREF_CLAIM_DATA, claim.toJson().toString()).commit();
        return transactionId;
    }

    private void fireAlarm() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow's list, while
        // peekNextScheduledAlarm only looks. A non-null peek after firing therefore means the
        // handler set a new alarm. Idling runs what the broadcast posted to the main looper.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmRestoresTheClaimAndSyncsItUntilFinished() throws Exception {
        String transactionId = sentClaim();
        AlarmUtil.setAlarm(app);
        fireAlarm();
        // The first firing restores the claim from temp storage and re-arms the alarm, since no
        // assessment exists yet.
        assertEquals(transactionId, claimManager.getClaimDetails().getTransactionId());
        assertNotNull("re-armed", alarms.peekNextScheduledAlarm());

        // The server now reports FINISHED, and the next firing syncs that state in the background;
        // hence the waits for the transaction info and for one notification.
        TestSupport.server().assess(transactionId, TransactionState.FINISHED, "980", new byte[] {1});
        fireAlarm();
        waitFor(() -> claimManager.getClaimDetails().getTransactionInfo() != null);
        assertEquals(TransactionState.FINISHED, claimManager.getClaimDetails().getTransactionInfo().getState());
        waitFor(() -> notifications.getAllNotifications().size() == 1);

        fireAlarm();
        // A third firing with the claim FINISHED must leave no alarm behind.
        assertNull("not re-armed once FINISHED", alarms.peekNextScheduledAlarm());
    }

    @Test
    public void registrationIdIsStoredPerAppVersionAndSentAsToken() throws Exception {
        GcmHelper gcmHelper = app.getGcmHelper();
        SharedPreferences preferences = app.getSharedPreferences("easy-claim", 0);
        // Registration runs in the background when the app starts, so the test waits for the
        // version key. It then expects the stored id to match the helper's, the version to be 1,
        // and a new GcmHelper on the same preferences to return the stored id.
        waitFor(() -> preferences.contains(EasyClaimConstants.PROPERTY_APP_VERSION));
        assertEquals(gcmHelper.getRegistrationId(), preferences.getString(EasyClaimConstants.PROPERTY_REG_ID, null));
        assertEquals(1, preferences.getInt(EasyClaimConstants.PROPERTY_APP_VERSION, 0));
        assertEquals(gcmHelper.getRegistrationId(), new GcmHelper(app, preferences).getRegistrationId());
    }

    @Test
    public void failedRegistrationWaitsWithoutHoldingUpOtherTasks() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(connectivityManager);
        // With no active network, a GcmHelper on its own "offline" preferences fails to register
        // and logs a 15 s retry wait. The network is restored only after that log line appears.
        connectivity.setActiveNetworkInfo(null);
        new GcmHelper(app, app.getSharedPreferences("offline", 0));
        waitFor(() -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.equals("Waiting 15s before trying to register at GCM")));
        connectivity.setActiveNetworkInfo(network);

        CountDownLatch otherTask = new CountDownLatch(1);
        // AsyncTask.execute(Runnable) uses the serial default executor. If the retry wait occupied
        // it, this task would not run within 5 s.
        AsyncTask.execute(otherTask::countDown);
        assertTrue("another task runs while the retry waits", otherTask.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void pushSyncsTheClaimStatus() throws Exception {
        String transactionId = sentClaim();
        TestSupport.server().assess(transactionId, TransactionState.TOTAL_DAMAGE, "", new byte[] {1});

        // The broadcast carries the GCM receive action and the app's package as category, which
        // the receiver matches. Idling delivers it, and the shadow records the service start
        // instead of running the service.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), push.getComponent().getClassName());
        // The intent service is created and its onHandleIntent called directly on the test thread.
        // The state sync still finishes asynchronously, so the test waits for it.
        Robolectric.buildIntentService(GcmIntentService.class, push).create().get().onHandleIntent(push);

        waitFor(() -> claimManager.getClaimDetails().getTransactionInfo() != null);
        assertEquals(TransactionState.TOTAL_DAMAGE, claimManager.getClaimDetails().getTransactionInfo().getState());
    }

    @Test
    public void notificationOnlyWhenTheAppIsNotInFront() {
        // setup() leaves MainActivity resumed, and a notification sent then must be suppressed.
        // After pause() exactly one is posted.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AlarmUtil.sendNotification(app, "");
        assertTrue(notifications.getAllNotifications().isEmpty());

        main.pause();
        AlarmUtil.sendNotification(app, "");
        assertEquals(1, notifications.getAllNotifications().size());
        main.stop().destroy();
    }
}
