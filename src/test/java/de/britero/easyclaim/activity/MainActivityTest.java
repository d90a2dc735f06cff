/*
 * Drives MainActivity under Robolectric through the claim steps and checks which fragment shows,
 * what the ClaimManager holds and what reaches the ClaimsServer. Tests seed state in one of two
 * ways. They either write a ClaimDetails JSON straight into temp storage under PREF_CLAIM_DATA, or
 * they type into the screens and press continue. Then they start the activity, which picks its
 * first screen from that state. Every controller from start is kept so tearDown can take it down,
 * and restart destroys the latest one and starts another to mimic leaving and reopening the app.
 */
package de.britero.easyclaim.activity;

import static de.britero.easyclaim.TestSupport.click;
import static de.britero.easyclaim.TestSupport.confirmDialog;
import static de.britero.easyclaim.TestSupport.screen;
import static de.britero.easyclaim.TestSupport.text;
import static de.britero.easyclaim.TestSupport.type;
import static de.britero.easyclaim.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import de.britero.easyclaim.App;
import de.britero.easyclaim.ClaimDetails;
import de.britero.easyclaim.ClaimManager;
import de.britero.easyclaim.EasyClaimConstants;
import de.britero.easyclaim.R;
import de.britero.easyclaim.TestSupport;
import de.britero.easyclaim.backend.EasyClaimBackend;
import de.britero.easyclaim.backend.TransactionDecision;
import de.britero.easyclaim.backend.TransactionInfo;
import de.britero.easyclaim.backend.TransactionState;
import de.britero.easyclaim.backend.UploadParams;
import de.britero.easyclaim.fragment.ClaimDetailFragment;
import de.britero.easyclaim.fragment.ClaimNumberFragment;
import de.britero.easyclaim.fragment.EmailMileageFragment;
import de.britero.easyclaim.fragment.EstimationFragment;
import de.britero.easyclaim.fragment.PhotosOverviewFragment;
import de.britero.easyclaim.fragment.RepairFragment;
import de.britero.easyclaim.fragment.VinNumberFragment;
import de.britero.easyclaim.fragment.WaitingFragment;
import de.britero.easyclaim.server.ClaimsServer;
import de.greenrobot.utils.FileUtils;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
 * The claim workflow as a user goes through it on MainActivity, jobs 1 to 5 and 11 to 15.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * This number passes the app's check; the same digits ending in 4 instead of 7 are rejected.
     */
    private static final String CLAIM_NUMBER = "2015.11.05.00288.7";

    /**
     * Every activity started in a test, in start order; restart pops the last one so it is not
     * destroyed twice.
     */
    private final List<ActivityController<MainActivity>> running = new ArrayList<>();
    private ClaimManager claimManager;

    /**
     * Runs before Robolectric builds the App, so the App reads the server URL this sets.
     */
    @BeforeClass
    public static void pointAppAtServer() {
        TestSupport.pointAppAtServer();
    }

    @Before
    public void setUp() {
        claimManager = App.get().getClaimManager();
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : running) {
            // Each activity goes through pause, stop and destroy so none outlives its test.
            controller.pause().stop().destroy();
        }
        // Done after the activities are gone, so the next test's App builds its own bus.
        TestSupport.freshEventBus();
    }

    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        running.add(controller);
        return controller.get();
    }

    /** Leaves the app and starts it again. */
    private MainActivity restart() {
        // Removing the controller here keeps tearDown from running destroy on it a second time.
        running.remove(running.size() - 1).pause().stop().destroy();
        return start();
    }

    private void save(ClaimDetails claim) throws Exception {
        // This bypasses ClaimManager and writes the JSON directly. commit writes synchronously, so
        // the activity started next already sees this claim.
        claimManager.getTempStorage().edit()
                .putString(EasyClaimConstants.PREF_CLAIM_DATA, claim.toJson().toString()).commit();
    }

    /**
     * A sent claim with a send date and transaction id but no transaction info; on start this
     * opens WaitingFragment, as the first test shows.
     */
    private static ClaimDetails sentClaim(String transactionId) {
        ClaimDetails claim = new ClaimDetails();
        claim.setClaimNumber(CLAIM_NUMBER);
        claim.setEmail("max@example.com");
        claim.setMileage(45000);
        claim.setSendDate(new Date());
        claim.setTransactionId(transactionId);
        return claim;
    }

    /** A claim that the stand-in server holds, assessed as FINISHED with the demo report. */
    private String assessedClaimOnServer() throws Exception {
        // The upload goes through the real backend to the server, so the returned id names a claim
        // the server knows.
        UploadParams params = new UploadParams();
        params.setClaimNumber(CLAIM_NUMBER);
        params.setEmail("max@example.com");
        params.setMileage(45000);
        String transactionId = EasyClaimBackend.create(App.get()).uploadData(params, null);
        // Marking the claim FINISHED with amount and report lets the decision that the repair test
        // posts land on an assessed claim.
        TestSupport.server().assess(transactionId, TransactionState.FINISHED, "1.200,00", demoReport());
        return transactionId;
    }

    private static byte[] demoReport() throws Exception {
        // The report bytes come from the app's own asset, so tests can compare them with files the
        // app writes.
        try (InputStream in = App.get().getAssets().open("EasyClaimDemo.pdf")) {
            return in.readAllBytes();
        }
    }

    private MainActivity startAtEstimation(String transactionId) throws Exception {
        ClaimDetails claim = sentClaim(transactionId);
        // A FINISHED transaction with a report and no user decision makes the start screen
        // EstimationFragment.
        claim.setTransactionInfo(new TransactionInfo("1.200,00", demoReport(), TransactionState.FINISHED));
        save(claim);
        return start();
    }

    @Test
    public void startShowsTheScreenThatFitsTheSavedClaim() throws Exception {
        // With nothing saved the app opens on the claim number step. Each later step saves a
        // richer claim and restarts: no info leads to waiting, FINISHED to estimation, a user
        // decision to the detail screen, and TOTAL_DAMAGE to the detail screen even without a
        // decision.
        assertTrue(screen(start()) instanceof ClaimNumberFragment);

        ClaimDetails claim = sentClaim("unknown-id");
        save(claim);
        assertTrue(screen(restart()) instanceof WaitingFragment);

        claim.setTransactionInfo(new TransactionInfo("1200", null, TransactionState.FINISHED));
        save(claim);
        MainActivity activity = restart();
        assertTrue(screen(activity) instanceof EstimationFragment);
        // The amount is shown as stored plus a euro sign, for example "1200" becomes "1200 €",
        // with no reformatting of the number.
        assertEquals("1200 €", text(activity, R.id.textView_amount));

        claim.setUserDecision(TransactionDecision.FICTIVE);
        save(claim);
        assertTrue(screen(restart()) instanceof ClaimDetailFragment);

        claim.setUserDecision(null);
        claim.setTransactionInfo(new TransactionInfo("", null, TransactionState.TOTAL_DAMAGE));
        save(claim);
        assertTrue(screen(restart()) instanceof ClaimDetailFragment);
    }

    @Test
    public void claimNumberIsFormattedCheckedAndStored() throws Exception {
        MainActivity activity = start();
        // Typing 14 digits inserts dots after groups of 4, 2, 2 and 5 digits: "20151105002884"
        // becomes "2015.11.05.00288.4". The last digit 4 then fails the check.
        type(activity, R.id.editText_claimNumber, "20151105002884");
        assertEquals("2015.11.05.00288.4", text(activity, R.id.editText_claimNumber));
        click(activity, R.id.button_continue);
        assertEquals(activity.getString(R.string.claim_number_not_valid), confirmDialog());
        assertTrue(screen(activity) instanceof ClaimNumberFragment);

        type(activity, R.id.editText_claimNumber, "20151105002887");
        click(activity, R.id.button_continue);
        assertEquals(CLAIM_NUMBER, claimManager.getClaimDetails().getClaimNumber());
        // Pressing continue with a valid number both stores it and marks the claim as started.
        assertTrue(claimManager.getClaimDetails().isStarted());
        assertTrue(screen(activity) instanceof EmailMileageFragment);
    }

    @Test
    public void typedInputSurvivesLeavingTheApp() {
        MainActivity activity = start();
        // Partial input is formatted as typed, "2015110" becoming "2015.11.0", and survives the
        // restart unsubmitted.
        type(activity, R.id.editText_claimNumber, "2015110");
        activity = restart();
        assertEquals("2015.11.0", text(activity, R.id.editText_claimNumber));

        type(activity, R.id.editText_claimNumber, CLAIM_NUMBER);
        click(activity, R.id.button_continue);
        type(activity, R.id.editText_email, "max@exam");
        type(activity, R.id.editText_mileage, "450");
        // After the restart the app opens on the claim number step again, so continue must be
        // pressed to reach the email and mileage typed before.
        activity = restart();
        assertEquals(CLAIM_NUMBER, text(activity, R.id.editText_claimNumber));
        click(activity, R.id.button_continue);
        assertEquals("max@exam", text(activity, R.id.editText_email));
        assertEquals("450", text(activity, R.id.editText_mileage));
    }

    @Test
    public void callButtonDialsTheOfficeOfTheClaim() {
        // The number is set before start so the call button has a claim to dial for.
        claimManager.setClaimNumber(CLAIM_NUMBER);
        MainActivity activity = start();
        click(activity, R.id.button_call);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer with the number filled in; it places no call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:01000005-200"), dial.getData());
    }

    @Test
    public void vinIsCheckedCleanedAndStored() throws Exception {
        MainActivity activity = start();
        // commitNow puts the VIN step in place at once, before the test types into its field.
        activity.getFragmentManager().beginTransaction()
                .replace(R.id.container, VinNumberFragment.newInstance(null)).commitNow();
        // A 16-character VIN is refused and nothing is stored.
        type(activity, R.id.editText_vinNumber, "WVWZZZ1KZ6W00000");
        click(activity, R.id.button_continue);
        assertEquals(activity.getString(R.string.validate_vin_failed), confirmDialog());
        assertNull(claimManager.getClaimDetails().getVin());

        type(activity, R.id.editText_vinNumber, "WVWZZZ1KZ6WO0000I");
        click(activity, R.id.button_continue);
        assertEquals("WVWZZZ1KZ6W000001", claimManager.getClaimDetails().getVin());
        assertTrue(screen(activity) instanceof EmailMileageFragment);
    }

    @Test
    public void emailAndMileageAreCheckedAndStoredAndBackGoesToThePreviousStep() throws Exception {
        MainActivity activity = start();
        type(activity, R.id.editText_claimNumber, CLAIM_NUMBER);
        click(activity, R.id.button_continue);

        // An email with no dot after the @ part is refused.
        type(activity, R.id.editText_email, "max@example");
        type(activity, R.id.editText_mileage, "45000");
        click(activity, R.id.button_continue);
        assertEquals(activity.getString(R.string.email_not_valid), confirmDialog());

        type(activity, R.id.editText_email, "max@example.com");
        // An empty, a zero and a non-numeric mileage are each refused. badMileage is the assertion
        // message, so a failure names the case.
        for (String badMileage : new String[] {"", "0", "many"}) {
            type(activity, R.id.editText_mileage, badMileage);
            click(activity, R.id.button_continue);
            assertEquals(badMileage, activity.getString(R.string.mileage_not_valid), confirmDialog());
        }

        type(activity, R.id.editText_mileage, "45000");
        click(activity, R.id.button_continue);
        assertEquals("max@example.com", claimManager.getClaimDetails().getEmail());
        assertEquals(Integer.valueOf(45000), claimManager.getClaimDetails().getMileage());
        assertTrue(screen(activity) instanceof PhotosOverviewFragment);

        // Back walks the steps in reverse: photos, then email and mileage, then claim number.
        activity.onBackPressed();
        assertTrue(screen(activity) instanceof EmailMileageFragment);
        activity.onBackPressed();
        assertTrue(screen(activity) instanceof ClaimNumberFragment);
    }

    @Test
    public void logoOnTheWaitingScreenShowsDemoResults() throws Exception {
        save(sentClaim("unknown-id"));
        MainActivity activity = start();
        View demoButtons = activity.findViewById(R.id.waiting_fragment_demo_buttons_layout);
        assertEquals(View.GONE, demoButtons.getVisibility());
        click(activity, R.id.waiting_fragment_logo);
        // Advancing the looper clock 300 ms runs work posted with a delay after the logo tap;
        // without it the demo buttons would still be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, demoButtons.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.waiting_fragment_info_text).getVisibility());

        click(activity, R.id.waiting_fragment_btn_demo_ok);
        assertTrue(screen(activity) instanceof EstimationFragment);
        // The OK demo result shows a fixed amount and writes the app's demo report to the report
        // file.
        assertEquals("1.931,48 €", text(activity, R.id.textView_amount));
        assertArrayEquals(demoReport(), FileUtils.readAllBytes(claimManager.getReportFile()));

        // Clearing the transaction info and saving sends the next start back to the waiting screen
        // for the second demo.
        claimManager.getClaimDetails().setTransactionInfo(null);
        claimManager.save();
        activity = restart();
        click(activity, R.id.waiting_fragment_logo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The total damage demo skips estimation and opens the detail screen.
        click(activity, R.id.waiting_fragment_btn_demo_totaldmg);
        assertTrue(screen(activity) instanceof ClaimDetailFragment);
        assertEquals(TransactionState.TOTAL_DAMAGE, claimManager.getClaimDetails().getTransactionInfo().getState());
    }

    @Test
    public void reviewShowsThePhotosReadOnlyAndBackReturns() throws Exception {
        save(sentClaim("unknown-id"));
        MainActivity activity = start();
        // From the waiting screen the photos are shown again with submit disabled, so a sent claim
        // cannot be resent.
        click(activity, R.id.button_review);
        assertTrue(screen(activity) instanceof PhotosOverviewFragment);
        assertFalse(activity.findViewById(R.id.button_submit).isEnabled());
        activity.onBackPressed();
        assertTrue(screen(activity) instanceof WaitingFragment);
    }

    @Test
    public void repairCallIsPostedAsDecisionAndDialed() throws Exception {
        // The claim must exist on the server, otherwise the decision post is refused as in
        // refusedDecisionSaysSo.
        String transactionId = assessedClaimOnServer();
        MainActivity activity = startAtEstimation(transactionId);
        click(activity, R.id.button_assignRepair);
        assertTrue(screen(activity) instanceof RepairFragment);
        click(activity, R.id.button_call);
        // The call button on the repair screen dials the same number as the claim number screen.
        assertEquals(Uri.parse("tel:01000005-200"), shadowOf(activity).getNextStartedActivity().getData());

        // This holds the server's record of the claim, whose decision field is read once the
        // screen has changed.
        ClaimsServer.Claim onServer = TestSupport.server().getClaim(transactionId);
        // The decision is posted in the background; the detail screen appears only after the
        // server accepts it, and it then holds DIRECT_CALL.
        waitFor(() -> screen(activity) instanceof ClaimDetailFragment);
        assertEquals(TransactionDecision.DIRECT_CALL, onServer.decision);
        assertEquals(activity.getString(R.string.status_decision_repair), text(activity, R.id.textView_status));
    }

    @Test
    public void refusedDecisionSaysSo() throws Exception {
        // "unknown-id" is not on the server, so the callback decision is refused. The app shows a
        // dialog, stays on the repair step and stores no decision.
        MainActivity activity = startAtEstimation("unknown-id");
        click(activity, R.id.button_assignRepair);
        click(activity, R.id.button_callback);
        assertEquals(activity.getString(R.string.decision_not_sent), confirmDialog());
        assertTrue(screen(activity) instanceof RepairFragment);
        assertNull(claimManager.getClaimDetails().getUserDecision());
    }

    @Test
    public void reportIsHandedToAPdfViewer() throws Exception {
        MainActivity activity = startAtEstimation("unknown-id");
        click(activity, R.id.button_examination);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer receives a file whose bytes equal the report, not the bytes themselves.
        assertArrayEquals(demoReport(), FileUtils.readAllBytes(new java.io.File(view.getData().getPath())));

        // With checkActivities on, startActivity fails when no activity handles the intent, which
        // stands for a device without a PDF viewer.
        shadowOf(App.get()).checkActivities(true);
        click(activity, R.id.button_examination);
        assertEquals(activity.getString(R.string.no_pdf_viewer), confirmDialog());
    }

    @Test
    public void missingReportSaysSo() throws Exception {
        ClaimDetails claim = sentClaim("unknown-id");
        // FINISHED with a null report still opens estimation, but the report button can only show
        // a message.
        claim.setTransactionInfo(new TransactionInfo("1200", null, TransactionState.FINISHED));
        save(claim);
        MainActivity activity = start();
        click(activity, R.id.button_examination);
        assertEquals(activity.getString(R.string.report_not_available), confirmDialog());
    }
}
