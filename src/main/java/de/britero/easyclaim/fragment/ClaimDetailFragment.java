/*
 * Shows a read-only summary of one claim: its number, damage amount, status, send time and
 * mileage. The data comes from the serialized ClaimDetails in the arguments. onCreate restores the
 * ClaimDetails before onCreateView fills the views, so it relies on that lifecycle order. The
 * amount, the status and the examination button depend on the claim's TransactionInfo and its
 * state. Button presses are passed on to the host activity through ClaimDetailFragmentListener,
 * which is bound in onAttach and cleared in onDetach.
 */
package de.britero.easyclaim.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.britero.easyclaim.ClaimDetails;
import de.britero.easyclaim.R;
import de.britero.easyclaim.backend.TransactionInfo;
import de.britero.easyclaim.backend.TransactionState;

import java.text.DateFormat;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ClaimDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ClaimDetailFragment extends Fragment implements View.OnClickListener {
  public static final String ARG_CLAIM_DETAILS = "claim-details";
  /**
   * Short date with medium time in the default locale; built once and shared by every instance.
   */
  private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

  /**
   * Filled in onCreate from the arguments; null before that.
   */
  ClaimDetails claimDetails;
  private ClaimDetailFragmentListener listener;

  //----------------------------------------------------------------------------------------------

  public ClaimDetailFragment() {
    // Required empty public constructor
  }

  //----------------------------------------------------------------------------------------------

  /**
   * Factory method to create a new instance of fragment.
   */
  public static ClaimDetailFragment newInstance(ClaimDetails claimDetails) {
    ClaimDetailFragment fragment = new ClaimDetailFragment();
    Bundle args = new Bundle();
    // Passed through the bundle as a Serializable, so ClaimDetails has to implement that
    // interface.
    args.putSerializable(ARG_CLAIM_DETAILS, claimDetails);
    fragment.setArguments(args);

    return fragment;
  }

  //----------------------------------------------------------------------------------------------

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    claimDetails = (ClaimDetails) getArguments().getSerializable(ARG_CLAIM_DETAILS);
  }

  //----------------------------------------------------------------------------------------------

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_claim_detail, container, false);

    // set listeners
    root.findViewById(R.id.button_call).setOnClickListener(this);
    root.findViewById(R.id.button_review_pictures).setOnClickListener(this);
    View examinationButton = root.findViewById(R.id.button_examination);
    examinationButton.setOnClickListener(this);
    Button resetClaimButton = (Button) root.findViewById(R.id.button_reset_claim);
    resetClaimButton.setVisibility(View.GONE); // Button is not visible on this screen

    // get views
    TextView claimNumberTextView = (TextView) root.findViewById(R.id.textView_claimNumber);
    TextView claimAmountTextView = (TextView) root.findViewById(R.id.textView_claimAmount);
    TextView sendDateTimeTextView = (TextView) root.findViewById(R.id.textView_sendDateTime);
    TextView statusTextView = (TextView) root.findViewById(R.id.textView_status);
    TextView mileageTextView = (TextView) root.findViewById(R.id.textView_mileage);

    // set values of textviews
    claimNumberTextView.setText(claimDetails.getClaimNumber());
    // Shows "-" unless there is a transaction whose state is FINISHED and whose damage sum is
    // non-empty; e.g. a FINISHED transaction with an empty sum still shows "-".
    String claimAmount = "-";
    TransactionInfo transactionInfo = claimDetails.getTransactionInfo();
    if (transactionInfo != null &&
        !TextUtils.isEmpty(transactionInfo.getDamageSumEuro()) &&
        transactionInfo.getState() == TransactionState.FINISHED) {
      claimAmount = transactionInfo.getDamageSumEuro();
    }
    claimAmountTextView.setText(claimAmount);

    // Defaults to the transferred status. A user decision changes it only when transaction info
    // exists: FICTIVE gives payout, and both call options give repair. A decision without
    // transaction info keeps the default.
    int statusRes = R.string.status_claim_transfered;
    if (transactionInfo != null && claimDetails.getUserDecision() != null) {
      switch (claimDetails.getUserDecision()) {
        case FICTIVE:
          statusRes = R.string.status_decision_payout;
          break;
        case DIRECT_CALL:
        case CALLBACK_SERVICE:
          statusRes = R.string.status_decision_repair;
          break;
      }
    }
    statusTextView.setText(statusRes);

    String dateTimeString = DATE_FORMAT.format(claimDetails.getSendDate());
    sendDateTimeTextView.setText(dateTimeString);

    mileageTextView.setText(claimDetails.getMileage().toString());

    // The examination button appears only for a FINISHED transaction, the same state that lets the
    // amount show.
    if (claimDetails.getTransactionInfo() != null &&
        claimDetails.getTransactionInfo().getState() != null &&
        claimDetails.getTransactionInfo().getState() == TransactionState.FINISHED) {
      examinationButton.setVisibility(View.VISIBLE);
    } else {
      examinationButton.setVisibility(View.GONE);
    }

    return root;
  }

  //----------------------------------------------------------------------------------------------

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // Fails at attach time with a clearer message when the host activity does not implement the
      // listener.
      listener = (ClaimDetailFragmentListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  //----------------------------------------------------------------------------------------------

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  //----------------------------------------------------------------------------------------------

  @Override
  public void onClick(View view) {
    // Picks the listener callback by view id and passes this fragment, so the host can tell which
    // fragment made the call.
    switch (view.getId()) {
      case R.id.button_review_pictures:
        listener.onReviewPictures(this);
        break;
      case R.id.button_examination:
        listener.onExaminationResult(this);
        break;
      case R.id.button_call:
        listener.onFreeCall(this);
        break;
      case R.id.button_reset_claim:
        listener.onResetClaim(this);
        break;
    }
  }

  //----------------------------------------------------------------------------------------------

  public interface ClaimDetailFragmentListener {
    void onReviewPictures(ClaimDetailFragment claimDetailFragment);

    void onExaminationResult(ClaimDetailFragment claimDetailFragment);

    void onFreeCall(ClaimDetailFragment claimDetailFragment);

    void onResetClaim(ClaimDetailFragment claimDetailFragment);
  }
}
