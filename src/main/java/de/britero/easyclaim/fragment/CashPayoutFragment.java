/*
 * Shows a cash payout amount, passed in as a string argument, and reports a press of the confirm
 * button to the hosting activity. newInstance puts the amount into the arguments bundle, and
 * onCreateView reads it back into the amount text view. onAttach binds the activity as
 * CashPayoutFragmentListener, and onDetach clears it again.
 */
package de.britero.easyclaim.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.britero.easyclaim.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CashPayoutFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CashPayoutFragment extends Fragment implements View.OnClickListener {
  /**
   * Bundle key for the amount; the string is shown as given, without any number formatting.
   */
  public static final String ARG_AMOUNT = "sum";

  /**
   * Host activity; non-null only between onAttach and onDetach.
   */
  private CashPayoutFragmentListener listener;

  //----------------------------------------------------------------------------------------------

  public CashPayoutFragment() {
    // Required empty public constructor
  }

  //----------------------------------------------------------------------------------------------

  /**
   * Factory method to create a new instance of fragment.
   */
  public static CashPayoutFragment newInstance(String cashPayoutAmount) {
    CashPayoutFragment fragment = new CashPayoutFragment();
    Bundle args = new Bundle();
    args.putString(ARG_AMOUNT, cashPayoutAmount);
    fragment.setArguments(args);

    return fragment;
  }

  //----------------------------------------------------------------------------------------------

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_cash_payout, container, false);

    root.findViewById(R.id.button_confirm).setOnClickListener(this);
    TextView amountTextView = (TextView) root.findViewById(R.id.textView_amount);
    // Needs the arguments set by newInstance; a fragment built only through the empty constructor
    // has no arguments, and this line would then throw.
    String amount = getArguments().getString(ARG_AMOUNT);
    amountTextView.setText(amount);

    return root;
  }

  //----------------------------------------------------------------------------------------------

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // A host that does not implement the listener fails right here at attach time, before any
      // click can reach it.
      listener = (CashPayoutFragmentListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement EstimationFragmentListener");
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
    // Only the confirm button has this fragment as its click listener, so any other id falls
    // through and is ignored.
    switch (view.getId()) {
      case R.id.button_confirm:
        listener.onCashPayoutConfirmed(this);
        break;
    }
  }

  //----------------------------------------------------------------------------------------------

  public interface CashPayoutFragmentListener {
    void onCashPayoutConfirmed(CashPayoutFragment fragment);
  }
}
