/*
 * Shows the screen that waits for a claim result, with a review button and a hidden set of demo
 * controls. Tapping the logo cross-fades between an info text and the demo buttons. The demo
 * buttons either ask the claim manager to query the backend or build a transaction result locally.
 * That result is attached to the current claim details, empty required fields are filled, a report
 * is attempted, the claim is saved, and a TransactionInfoEvent is posted on the default EventBus.
 * The host activity must implement WaitingFragmentListener, which receives review clicks.
 */
package de.britero.easyclaim.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.britero.easyclaim.App;
import de.britero.easyclaim.ClaimDetails;
import de.britero.easyclaim.ClaimManager;
import de.britero.easyclaim.Events;
import de.britero.easyclaim.R;
import de.britero.easyclaim.backend.TransactionInfo;
import de.britero.easyclaim.backend.TransactionState;
import de.greenrobot.MyLog;
import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Activities that contain this fragment must implement the
 * {@link de.britero.easyclaim.fragment.WaitingFragment.WaitingFragmentListener} interface
 * to handle interaction events.
 * Use the {@link de.britero.easyclaim.fragment.WaitingFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class WaitingFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so review clicks reach the host only while the
     * fragment is attached.
     */
    private WaitingFragmentListener listener;
    private LinearLayout demoButtonsLayout;
    private TextView infoText;
    /**
     * Length in milliseconds of each fade; both views use it, so a fade-in and a fade-out run in
     * step.
     */
    private long crossfadeAnimationDuration = 200;

    public static WaitingFragment newInstance(){
        WaitingFragment fragment = new WaitingFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_waiting, container, false);
        // The logo shows the demo buttons, which set a demo result.
        root.findViewById(R.id.button_review).setOnClickListener(this);
        root.findViewById(R.id.waiting_fragment_logo).setOnClickListener(this);
        root.findViewById(R.id.waiting_fragment_btn_demo_statusscheck).setOnClickListener(this);
        root.findViewById(R.id.waiting_fragment_btn_demo_ok).setOnClickListener(this);
        root.findViewById(R.id.waiting_fragment_btn_demo_totaldmg).setOnClickListener(this);
        // Kept for the logo toggle, which fades these buttons against the info text.
        demoButtonsLayout = (LinearLayout) root.findViewById(R.id.waiting_fragment_demo_buttons_layout);
        infoText = (TextView) root.findViewById(R.id.waiting_fragment_info_text);
        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the host doesn't implement WaitingFragmentListener, rather
            // than at the first review click.
            listener = (WaitingFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_review:
                listener.onReviewClaim(this);
                break;
            case R.id.waiting_fragment_logo:
                // The info text's visibility is the toggle state: if it is showing, the demo
                // buttons fade in and it fades out; otherwise the reverse happens.
                if(infoText.getVisibility() == View.VISIBLE){
                    fadeInView(demoButtonsLayout);
                    fadeOutView(infoText);
                } else {
                    fadeInView(infoText);
                    fadeOutView(demoButtonsLayout);
                }
                break;
            case R.id.waiting_fragment_btn_demo_statusscheck:
                // Only starts the check; the result comes back asynchronously through the claim
                // manager, not to this method.
                App.get().getClaimManager().checkTransactionStatusWithBackendAsync();
                break;
            case R.id.waiting_fragment_btn_demo_ok:
                setTransaction(TransactionState.FINISHED);
                break;
            case R.id.waiting_fragment_btn_demo_totaldmg:
                setTransaction(TransactionState.TOTAL_DAMAGE);
                break;
        }
    }

    /**
     * The view is shown transparent first, so its alpha fade is seen.
     */
    private void fadeInView(final View view){
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.animate()
            .alpha(1)
            .setDuration(crossfadeAnimationDuration)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                }
            });
    }

    /**
     * Animates alpha to 0 and only then sets GONE, so the view keeps its place in the layout while
     * fading and gives up its space at the end.
     */
    private void fadeOutView(final View view){
        view.animate()
            .alpha(0)
            .setDuration(crossfadeAnimationDuration)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                }
            });
    }

    private void setTransaction(TransactionState state){
        // Fixed amount passed to TransactionInfo as text, written with a dot for thousands and a
        // comma for decimals.
        String claimSum = "1.931,48";
        byte[] pdf = null;
        try {
            // Loads the bundled PDF into memory. If opening fails, the exception is printed and
            // pdf stays null, so the TransactionInfo is built without a document.
            InputStream inputStream = getActivity().getAssets().open("EasyClaimDemo.pdf");
            int size = inputStream.available();
            pdf = new byte[size];
            inputStream.read(pdf);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        TransactionInfo info = new TransactionInfo(claimSum, pdf, state);
        ClaimManager cm = App.get().getClaimManager();
        ClaimDetails claimDetails = cm.getClaimDetails();
        claimDetails.setTransactionInfo(info);
        // Marks the claim as sent at the moment this result is created.
        claimDetails.setSendDate(new Date());

        // demo: fill missing mandatory fields...
        if(claimDetails.getMileage() == null){
            cm.setMileage(0);
        }
        if(claimDetails.getEmail() == null){
            cm.setEmail("");
        }

        // Report creation is attempted, but a failure is only logged, so the claim is still saved
        // and the event still posted.
        try {
            cm.getReportFile();
        } catch(Exception ex){
            MyLog.e("Can't create report file from data", ex);
        }

        cm.save();

        // Posted last, so the claim is already saved when subscribers receive the event.
        EventBus.getDefault().post(new Events.TransactionInfoEvent(info));
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface WaitingFragmentListener {
        /**
         * Called with this fragment when the review button is pressed.
         */
        void onReviewClaim(WaitingFragment fragment);
    }

}
