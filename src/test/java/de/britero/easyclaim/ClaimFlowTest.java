/*
 * Drives MainActivity under Robolectric against the local ClaimsServer that the test support
 * points the app at. Each test starts on the photos step, reached by typing a claim number, email
 * and mileage. The first test sends a complete claim and follows it through polling, the server's
 * assessment, the estimation, the cash payout decision and the claim detail. The second covers the
 * missing-pictures dialog and an upload that the server rejects. Event registrations are undone in
 * tearDown through pause and freshEventBus, so no test sees another test's subscribers.
 */
package de.britero.easyclaim;

import static de.britero.easyclaim.TestSupport.click;
import static de.britero.easyclaim.TestSupport.confirmDialog;
import static de.britero.easyclaim.TestSupport.jpeg;
import static de.britero.easyclaim.TestSupport.screen;
import static de.britero.easyclaim.TestSupport.text;
import static de.britero.easyclaim.TestSupport.type;
import static de.britero.easyclaim.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.util.SparseArray;

import de.britero.easyclaim.activity.MainActivity;
import de.britero.easyclaim.backend.TransactionDecision;
import de.britero.easyclaim.backend.TransactionState;
import de.britero.easyclaim.fragment.ClaimDetailFragment;
import de.britero.easyclaim.fragment.EstimationFragment;
import de.britero.easyclaim.fragment.PhotosOverviewFragment;
import de.britero.easyclaim.fragment.WaitingFragment;
import de.britero.easyclaim.server.ClaimsServer;
import de.greenrobot.event.EventBus;
import de.greenrobot.utils.FileUtils;

import java.text.DateFormat;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * A claim sent to the stand-in server, assessed there and decided (jobs 9, 10, 13, 14).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClaimFlowTest {
    /**
     * Begins with the PDF header; the test compares the downloaded report byte for byte against
     * this value.
     */
    private static final byte[] REPORT = "%PDF-1.4 assessment".getBytes();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ClaimManager claimManager;

    /** Counts the status checks that found no result yet. */
    public static class StatusChecks {
        /**
         * Written by the event delivery thread and read by the test thread through waitFor, so the
         * update has to be visible across threads.
         */
        public volatile int withoutResult;

        public void onEvent(Events.TransactionInfoEvent event) {
            if (event.info == null) {
                // Only checks that found no result are counted; a delivered result is left to the
                // activity.
                withoutResult++;
            }
        }
    }

    @BeforeClass
    public static void pointAppAtServer() {
        TestSupport.pointAppAtServer();
    }

    @Before
    public void toPhotosStep() {
        claimManager = App.get().getClaimManager();
        // setup runs create, start and resume, so the activity is registered on the EventBus and
        // shows the claim number step.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        type(activity, R.id.editText_claimNumber, "2015.11.05.00288.7");
        click(activity, R.id.button_continue);
        type(activity, R.id.editText_email, "max@example.com");
        type(activity, R.id.editText_mileage, "45000");
        // The second continue confirms email and mileage and leads to the photos step that both
        // tests start from.
        click(activity, R.id.button_continue);
    }

    @After
    public void tearDown() {
        // Pausing unregisters the activity from the EventBus and stops its polling before the bus
        // is replaced.
        controller.pause().stop().destroy();
        TestSupport.freshEventBus();
    }

    @Test
    public void claimGoesFromTheClaimNumberToTheClaimDetail() throws Exception {
        // photos as the camera leaves them, and a spin series as SpinPhotoActivity hands it over
        for (int photo = 1; photo <= 3; photo++) {
            FileUtils.writeBytes(claimManager.getPhotoFile(photo), jpeg(Color.GRAY));
        }
        SparseArray<byte[]> shots = new SparseArray<>();
        for (int shot = 0; shot < 6; shot++) {
            // Keys 0, 8, 16, 24, 32 and 40 are expected to be uploaded as SpinImage_0 to
            // SpinImage_40.
            shots.put(shot * 8, jpeg(Color.BLUE));
        }
        claimManager.setSpinShots(shots);
        // The registration id is uploaded as the notification token, so the claim is only sent
        // once it exists.
        waitFor(() -> App.get().getGcmHelper().getRegistrationId() != null);
        StatusChecks statusChecks = new StatusChecks();
        // Registered before submitting so that no early status check is missed.
        EventBus.getDefault().register(statusChecks);

        click(activity, R.id.button_submit);
        waitFor(() -> screen(activity) instanceof WaitingFragment);
        String transactionId = claimManager.getClaimDetails().getTransactionId();
        ClaimsServer.Claim onServer = TestSupport.server().getClaim(transactionId);
        assertEquals("2015.11.05.00288.7", onServer.fields.get("damagenumber"));
        assertEquals("max@example.com", onServer.fields.get("email"));
        assertEquals("45000", onServer.fields.get("mileage"));
        assertEquals(App.get().getGcmHelper().getRegistrationId(), onServer.fields.get("notificationtoken"));
        for (String picture : new String[] {"Image_01", "Image_02", "Image_03", "SpinImage_0", "SpinImage_40"}) {
            assertTrue(picture, onServer.pictures.containsKey(picture));
        }
        // Three photos plus six spin shots make nine pictures, with nothing extra.
        assertEquals(3 + 6, onServer.pictures.size());
        assertArrayEquals(shots.get(8), onServer.pictures.get("SpinImage_8"));
        assertNotNull(claimManager.getClaimDetails().getSendDate());
        // The ClaimSentEvent handler schedules this alarm when the claim is sent.
        assertNotNull("hourly alarm", shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        // not assessed yet: the waiting screen stays
        waitFor(() -> statusChecks.withoutResult > 0);
        // Unregistered so that checks later in this test do not reach the counter.
        EventBus.getDefault().unregister(statusChecks);
        assertTrue(screen(activity) instanceof WaitingFragment);

        TestSupport.server().assess(transactionId, TransactionState.FINISHED, "1.200,00", REPORT);
        // Advances the main looper's clock by one polling interval so that the reposted status
        // check runs and finds the assessment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EasyClaimConstants.CHECK_TIME));
        waitFor(() -> screen(activity) instanceof EstimationFragment);
        // The amount text has the euro sign appended to the assessed amount.
        assertEquals("1.200,00 €", text(activity, R.id.textView_amount));
        assertArrayEquals(REPORT, FileUtils.readAllBytes(claimManager.getReportFile()));

        click(activity, R.id.button_takeCache);
        assertEquals("1.200,00 €", text(activity, R.id.textView_amount));
        // Confirming sends the FICTIVE decision; the successful reply makes the activity choose
        // again, and with a decision set the claim detail is shown.
        click(activity, R.id.button_confirm);
        waitFor(() -> screen(activity) instanceof ClaimDetailFragment);
        assertEquals(TransactionDecision.FICTIVE, onServer.decision);
        assertEquals("2015.11.05.00288.7", text(activity, R.id.textView_claimNumber));
        assertEquals("1.200,00 €", text(activity, R.id.textView_claimAmount));
        // The send date is shown with a short date and a medium time.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(claimManager.getClaimDetails().getSendDate()),
                text(activity, R.id.textView_sendDateTime));
        assertEquals(activity.getString(R.string.status_decision_payout), text(activity, R.id.textView_status));
        assertEquals("45000", text(activity, R.id.textView_mileage));
    }

    @Test
    public void failedUploadReEnablesSubmitAndSaysSo() throws Exception {
        click(activity, R.id.button_submit);
        // With no photos written, submitting only brings up the missing-pictures message.
        assertEquals(activity.getString(R.string.pictures_missing), confirmDialog());

        // A single photo is enough here to pass the pictures check, so the request reaches the
        // server.
        FileUtils.writeBytes(claimManager.getPhotoFile(2), jpeg(Color.GRAY));
        // without mileage the server answers 400
        claimManager.setMileage(null);
        click(activity, R.id.button_submit);
        // The button is still read-only while the upload runs; it is enabled again once the
        // failure dialog has been shown.
        assertFalse(activity.findViewById(R.id.button_submit).isEnabled());
        assertEquals(activity.getString(R.string.claim_not_sent), confirmDialog());
        assertTrue(activity.findViewById(R.id.button_submit).isEnabled());
        assertTrue(screen(activity) instanceof PhotosOverviewFragment);
        // The rejected upload leaves no transaction id, so the claim stays unsent and the photos
        // step remains.
        assertNull(claimManager.getClaimDetails().getTransactionId());
    }
}
