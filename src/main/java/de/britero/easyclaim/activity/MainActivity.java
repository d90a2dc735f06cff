/*
 * Runs the claim workflow in one container and picks the fragment to show from the claim's state:
 * whether there is a transaction id, whether there is transaction info, and whether a user
 * decision exists. Each fragment reports back through its listener interface. Input steps move
 * forward with onContinueWorkflow and back with onBackPressed, both through nextStep. Result
 * screens open sub-screens. Claim manager events reach the onEventMainThread handlers only between
 * onResume and onPause, and most of them call showFittingScreen again. showFragment is the single
 * place that stops the status polling and clears currentStep and subScreen, so any caller that
 * needs one of them set must set it after that call.
 */
package de.britero.easyclaim.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import de.britero.easyclaim.App;
import de.britero.easyclaim.ClaimDetails;
import de.britero.easyclaim.ClaimManager;
import de.britero.easyclaim.EasyClaimConstants;
import de.britero.easyclaim.Events;
import de.britero.easyclaim.R;
import de.britero.easyclaim.alarm.AlarmUtil;
import de.britero.easyclaim.backend.TransactionDecision;
import de.britero.easyclaim.backend.TransactionInfo;
import de.britero.easyclaim.backend.TransactionState;
import de.britero.easyclaim.branding.BrandingManager;
import de.britero.easyclaim.fragment.CashPayoutFragment;
import de.britero.easyclaim.fragment.ClaimDetailFragment;
import de.britero.easyclaim.fragment.ClaimNumberFragment;
import de.britero.easyclaim.fragment.EmailMileageFragment;
import de.britero.easyclaim.fragment.EstimationFragment;
import de.britero.easyclaim.fragment.MessageDialogFragment;
import de.britero.easyclaim.fragment.PhotosOverviewFragment;
import de.britero.easyclaim.fragment.RepairFragment;
import de.britero.easyclaim.fragment.VinNumberFragment;
import de.britero.easyclaim.fragment.WaitingFragment;
import de.greenrobot.MyLog;
import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.ThrowableFailureEvent;

import java.io.File;
import java.io.IOException;

/**
 * Hosts the claim workflow: shows one step fragment at a time, the one that fits the claim in
 * the ClaimManager, and carries out what the fragments report.
 */
public class MainActivity extends Activity implements ClaimNumberFragment.StartFragmentListener,
        EmailMileageFragment.EmailMileageFragmentListener, PhotosOverviewFragment.PhotosOverviewFragmentListener,
        WaitingFragment.WaitingFragmentListener, EstimationFragment.EstimationFragmentListener,
        RepairFragment.RepairFragmentListener, CashPayoutFragment.CashPayoutFragmentListener,
        ClaimDetailFragment.ClaimDetailFragmentListener {

    /**
     * The input steps in their order; VIN is skipped unless EasyClaimConstants.ENTER_VIN.
     */
    public enum WorkFlowSteps {
        /**
         * The declared order matters because nextStep moves by ordinal plus or minus one: going
         * back from EMAIL_MILEAGE reaches VIN, or CLAIM_NUMBER when VIN is switched off.
         */
        CLAIM_NUMBER, VIN, EMAIL_MILEAGE, PHOTOS
    }

    /**
     * The instance that is in front, or null; set and read on different threads.
     */
    private static volatile MainActivity foregroundActivity;

    /**
     * The app-wide manager from App; GcmIntentService works on the same instance, so claim details
     * and temp storage are shared with it.
     */
    private ClaimManager claimManager;
    /**
     * Created in onCreate on the main thread; every posting and removal of statusCheck goes
     * through it.
     */
    private Handler handler;

    /**
     * The input step shown, or null when the screen is no input step.
     */
    private WorkFlowSteps currentStep;

    /**
     * True while a screen opened from a result screen (review, repair, cash payout) is shown; Back
     * then returns to the screen that fits the claim.
     */
    private boolean subScreen;

    /**
     * Reposts itself after each run, so the polling continues until removeCallbacks is called in
     * showFragment, startStatusChecks or onPause.
     */
    private final Runnable statusCheck = new Runnable() {
        @Override
        public void run() {
            // When the manager says no check is due, the repost below still happens, so polling
            // resumes once a check becomes due.
            if (claimManager.isStatusShouldBeChecked()) {
                claimManager.checkTransactionStatusWithBackendAsync();
            }
            handler.postDelayed(this, EasyClaimConstants.CHECK_TIME);
        }
    };

    /**
     * Shows the screen that fits the claim if a MainActivity is in front. Safe to call from any
     * thread.
     *
     * @return false when no MainActivity is in front
     */
    public static boolean refreshIfInForeground() {
        // Read once into a local because onPause on the main thread may set the field to null
        // between the check and the use.
        final MainActivity activity = foregroundActivity;
        if (activity == null) {
            return false;
        }
        // showFittingScreen replaces fragments and touches the handler, so it must run on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showFittingScreen();
            }
        });
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        handler = new Handler();
        // The handler is assigned first and the claim restored before showFittingScreen, because
        // the screen choice reads the restored claim and showFragment uses the handler.
        claimManager = App.get().getClaimManager();
        claimManager.restore();
        showFittingScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The static field, the EventBus registration and the cleanup in onPause together mark the
        // window in which background events can refresh this screen.
        foregroundActivity = this;
        EventBus.getDefault().register(this);
        App.get().getGcmHelper().checkPlayServices(this);
        // onPause removed the polling, so it is restarted here only while the waiting screen is
        // showing; startStatusChecks removes any pending run first, so a chain already started by
        // onCreate is not doubled.
        if (getFragmentManager().findFragmentById(R.id.container) instanceof WaitingFragment) {
            startStatusChecks();
        }
    }

    @Override
    protected void onPause() {
        // Stops polling first, then event delivery, and only then clears the static field, so
        // nothing posts new work to a paused screen.
        handler.removeCallbacks(statusCheck);
        EventBus.getDefault().unregister(this);
        foregroundActivity = null;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // From an input step after the first, Back shows the previous step, for example PHOTOS to
        // EMAIL_MILEAGE; CLAIM_NUMBER is excluded so nextStep never indexes before the first
        // constant.
        if (currentStep != null && currentStep != WorkFlowSteps.CLAIM_NUMBER) {
            showStep(nextStep(currentStep, -1));
        } else if (subScreen) {
            showFittingScreen();
        } else {
            super.onBackPressed();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // screens

    /**
     * No transaction id: the input steps; sent without result: waiting; FINISHED without a
     * decision: the estimation; otherwise the claim detail.
     */
    private void showFittingScreen() {
        ClaimDetails claimDetails = claimManager.getClaimDetails();
        TransactionInfo info = claimDetails.getTransactionInfo();
        // An empty or null transaction id means nothing has been sent, so the first input step is
        // shown.
        if (TextUtils.isEmpty(claimDetails.getTransactionId())) {
            showStep(WorkFlowSteps.CLAIM_NUMBER);
        } else if (info == null) {
            showFragment(WaitingFragment.newInstance());
            // Must follow showFragment, which removes the polling callback as it switches screens.
            startStatusChecks();
        } else if (info.getState() == TransactionState.FINISHED && claimDetails.getUserDecision() == null) {
            showFragment(EstimationFragment.newInstance(info.getDamageSumEuro()));
        } else {
            showFragment(ClaimDetailFragment.newInstance(claimDetails));
        }
    }

    /**
     * Checks the status at once and then every CHECK_TIME, until another screen shows or the
     * activity pauses.
     */
    private void startStatusChecks() {
        // Removing before posting ensures only one polling chain runs, however often this is
        // called.
        handler.removeCallbacks(statusCheck);
        handler.post(statusCheck);
    }

    /**
     * The input step after (direction 1) or before (direction -1) the given one.
     */
    private static WorkFlowSteps nextStep(WorkFlowSteps step, int direction) {
        // With ENTER_VIN false, going forward from CLAIM_NUMBER lands on VIN (ordinal 1) and is
        // moved one more step to EMAIL_MILEAGE (ordinal 2).
        WorkFlowSteps next = WorkFlowSteps.values()[step.ordinal() + direction];
        if (next == WorkFlowSteps.VIN && !EasyClaimConstants.ENTER_VIN) {
            next = WorkFlowSteps.values()[next.ordinal() + direction];
        }
        return next;
    }

    /**
     * Input not yet confirmed (temp storage) wins over the claim's confirmed values.
     */
    private void showStep(WorkFlowSteps step) {
        // getString returns the temp value whenever the key exists, even if it is empty, and falls
        // back to the confirmed claim value only when the key is absent.
        SharedPreferences tempStorage = claimManager.getTempStorage();
        ClaimDetails claimDetails = claimManager.getClaimDetails();
        Fragment fragment;
        switch (step) {
            case CLAIM_NUMBER:
                fragment = ClaimNumberFragment.newInstance(
                        tempStorage.getString(EasyClaimConstants.TEMP_PREF_CLAIM_NUMBER, claimDetails.getClaimNumber()));
                break;
            case VIN:
                fragment = VinNumberFragment.newInstance(
                        tempStorage.getString(EasyClaimConstants.TEMP_PREF_VIN_NUMBER, claimDetails.getVin()));
                break;
            case EMAIL_MILEAGE:
                // The confirmed mileage is an Integer, so it is turned into text for the field, or
                // null when none has been set.
                Integer mileage = claimDetails.getMileage();
                fragment = EmailMileageFragment.newInstance(
                        tempStorage.getString(EasyClaimConstants.TEMP_PREF_EMAIL, claimDetails.getEmail()),
                        tempStorage.getString(EasyClaimConstants.TEMP_PREF_MILEAGE, mileage != null ? mileage.toString() : null));
                break;
            default:
                // PHOTOS is the only step left for the default branch; the input flow passes false
                // here, while the review sub-screens pass true.
                fragment = PhotosOverviewFragment.newInstance(false);
                break;
        }
        showFragment(fragment);
        // Set after showFragment because showFragment resets it to null.
        currentStep = step;
    }

    private void showFragment(Fragment fragment) {
        handler.removeCallbacks(statusCheck);
        currentStep = null;
        subScreen = false;
        // replace removes whatever fragment the container held, so only one screen is in it at any
        // time.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private void showSubScreen(Fragment fragment) {
        showFragment(fragment);
        // Set after showFragment because showFragment clears the flag.
        subScreen = true;
    }

    public void onContinueWorkflow(WorkFlowSteps step) {
        showStep(nextStep(step, 1));
    }

    // ---------------------------------------------------------------------------------------------
    // events of the claim manager, delivered while this activity is in front

    public void onEventMainThread(Events.ClaimSentEvent event) {
        // The alarm is scheduled once the claim is sent, and then the screen is chosen again for
        // the sent claim.
        AlarmUtil.setAlarm(this);
        showFittingScreen();
    }

    /**
     * Posted by the claim manager's executor when one of its tasks throws, e.g. a failed upload.
     */
    public void onEventMainThread(ThrowableFailureEvent event) {
        MyLog.e("Claim task failed", event.getThrowable());
        // Only a dialog is shown; the screen is left as it is, so the user can submit again.
        MessageDialogFragment.show(this, R.string.error, R.string.claim_not_sent);
    }

    /**
     * A null result means the claim is still being assessed.
     */
    public void onEventMainThread(Events.TransactionInfoEvent event) {
        // Polling keeps running, so the next check can bring a result.
        if (event.info != null) {
            showFittingScreen();
        }
    }

    public void onEventMainThread(Events.DecisionReplyEvent event) {
        // A failed reply leaves the current screen, so the user can choose a decision again.
        if (event.successful) {
            showFittingScreen();
        } else {
            MessageDialogFragment.show(this, R.string.error, R.string.decision_not_sent);
        }
    }

    public void onEventMainThread(Events.ClaimResetEvent event) {
        // showStep fills the first step from temp storage or the claim, whichever holds a value
        // after the reset.
        showStep(WorkFlowSteps.CLAIM_NUMBER);
    }

    // ---------------------------------------------------------------------------------------------
    // input steps

    @Override
    public void onContinue(ClaimNumberFragment claimNumberFragment, String claimNumber) {
        // The number is stored and registered with the branding before started() and before moving
        // on, so the next step sees the chosen claim.
        claimManager.setClaimNumber(claimNumber);
        BrandingManager.getInstance(this).registerClaimNumber(claimNumber);
        claimManager.started();
        onContinueWorkflow(WorkFlowSteps.CLAIM_NUMBER);
    }

    @Override
    public void onFreeCall(ClaimNumberFragment claimNumberFragment) {
        callInsurer();
    }

    @Override
    public void onSave(ClaimNumberFragment claimNumberFragment, String claimNumber) {
        // apply writes asynchronously; the saved text is what showStep shows if this step is
        // displayed again before it is confirmed.
        claimManager.getTempStorage().edit().putString(EasyClaimConstants.TEMP_PREF_CLAIM_NUMBER, claimNumber).apply();
    }

    @Override
    public void onContinue(EmailMileageFragment emailMileageFragment, String email, Integer mileage) {
        claimManager.setEmail(email);
        claimManager.setMileage(mileage);
        onContinueWorkflow(WorkFlowSteps.EMAIL_MILEAGE);
    }

    @Override
    public void onSave(EmailMileageFragment emailMileageFragment, String email, String mileage) {
        // Mileage is kept as raw text here, as typed, unlike the Integer that onContinue confirms.
        claimManager.getTempStorage().edit()
                .putString(EasyClaimConstants.TEMP_PREF_EMAIL, email)
                .putString(EasyClaimConstants.TEMP_PREF_MILEAGE, mileage)
                .apply();
    }

    @Override
    public void onSpinPhotoClicked(PhotosOverviewFragment fragment) {
        startActivity(SpinPhotoActivity.newIntent(this));
    }

    @Override
    public void onSubmit(PhotosOverviewFragment fragment) {
        // The button is made read-only before sending, so a second tap cannot send the claim twice
        // while the upload runs.
        fragment.setButtonReadOnly(true);
        claimManager.sendClaim();
    }

    // ---------------------------------------------------------------------------------------------
    // result screens

    @Override
    public void onReviewClaim(WaitingFragment fragment) {
        // This and the next two handlers open the same photo review as a sub-screen, so Back
        // returns to the screen that fits the claim.
        showSubScreen(PhotosOverviewFragment.newInstance(true));
    }

    @Override
    public void onReviewClaim(EstimationFragment fragment) {
        showSubScreen(PhotosOverviewFragment.newInstance(true));
    }

    @Override
    public void onReviewPictures(ClaimDetailFragment claimDetailFragment) {
        showSubScreen(PhotosOverviewFragment.newInstance(true));
    }

    @Override
    public void onAssignRepair(EstimationFragment fragment) {
        showSubScreen(RepairFragment.newInstance());
    }

    @Override
    public void onTakeCash(EstimationFragment fragment) {
        // Reached from the estimation screen, which is shown only when transaction info exists, so
        // getTransactionInfo is not null here.
        showSubScreen(CashPayoutFragment.newInstance(claimManager.getClaimDetails().getTransactionInfo().getDamageSumEuro()));
    }

    @Override
    public void onExaminationResult(EstimationFragment fragment) {
        openReport();
    }

    @Override
    public void onCashPayoutConfirmed(CashPayoutFragment fragment) {
        // The screen changes only when the DecisionReplyEvent arrives and is successful.
        claimManager.sendDecision(TransactionDecision.FICTIVE);
    }

    @Override
    public void onFreeSupportCall(RepairFragment fragment) {
        // The dialer opens right away and does not wait for the reply to the decision.
        claimManager.sendDecision(TransactionDecision.DIRECT_CALL);
        callInsurer();
    }

    @Override
    public void onCallbackService(RepairFragment fragment) {
        claimManager.sendDecision(TransactionDecision.CALLBACK_SERVICE);
    }

    @Override
    public void onExaminationResult(ClaimDetailFragment claimDetailFragment) {
        openReport();
    }

    @Override
    public void onFreeCall(ClaimDetailFragment claimDetailFragment) {
        callInsurer();
    }

    @Override
    public void onResetClaim(ClaimDetailFragment claimDetailFragment) {
        // No screen change is made here; the ClaimResetEvent handler shows the first step when
        // that event arrives.
        claimManager.startNewClaim();
    }

    // ---------------------------------------------------------------------------------------------

    private void callInsurer() {
        String claimNumber = claimManager.getClaimDetails().getClaimNumber();
        // The number to dial is chosen by the branding from the current claim number.
        String phoneNumber = BrandingManager.getInstance(this).getPhoneNumberManager().getPhoneNumber(claimNumber);
        // ACTION_DIAL only fills in the dialer; the user still places the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }

    /**
     * Hands the report to a PDF viewer; without one, offers the store page of the Adobe Reader.
     */
    private void openReport() {
        File reportFile = null;
        try {
            // An IOException is logged and treated the same as a missing report, which leads to
            // the error dialog below.
            reportFile = claimManager.getReportFile();
        } catch (IOException e) {
            MyLog.e("Can't write report file", e);
        }
        if (reportFile == null) {
            MessageDialogFragment.show(this, R.string.error, R.string.report_not_available);
            return;
        }
        try {
            // Any installed app that handles PDF can open the file.
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(reportFile), "application/pdf"));
        } catch (ActivityNotFoundException e) {
            try {
                // Falls back to the market: page for the ADOBE_READER_PACKAGE constant, and if no
                // store app handles that link, ends at the error dialog.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + EasyClaimConstants.ADOBE_READER_PACKAGE)));
            } catch (ActivityNotFoundException e2) {
                MessageDialogFragment.show(this, R.string.error, R.string.no_pdf_viewer);
            }
        }
    }
}
