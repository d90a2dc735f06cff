/*
 * Lets the user enter a claim number. The field is pre-filled from the arguments and prepared by
 * the branding's text watcher from BrandingManager. On continue, the text must pass both
 * Validation checks before the host activity gets onContinue; otherwise an error dialog is shown.
 * The host, bound as StartFragmentListener in onAttach, also gets the free call button press. In
 * onPause it receives the current text through onSave.
 */
package de.britero.easyclaim.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.britero.easyclaim.R;
import de.britero.easyclaim.branding.BrandingManager;
import de.britero.easyclaim.text.ClaimNumberTextWatcher;
import de.britero.easyclaim.validation.Validation;

public class ClaimNumberFragment extends Fragment implements View.OnClickListener {
  /**
   * Bundle key for the optional starting claim number.
   */
  public static final String ARG_CLAIM_NUMBER = "claim-number";

  private StartFragmentListener listener;
  /**
   * Kept from onCreateView so that onPause and onClick can read the current text.
   */
  private EditText claimNumberEditText;

  //----------------------------------------------------------------------------------------------

  public ClaimNumberFragment() {
    // Required empty public constructor
  }

  //----------------------------------------------------------------------------------------------

  /**
   * Factory method to create a new instance of fragment.
   */
  public static ClaimNumberFragment newInstance(String claimNumberOrNull) {
    ClaimNumberFragment fragment = new ClaimNumberFragment();

    Bundle args = new Bundle();
    // May be null; onCreateView then skips moving the cursor.
    args.putString(ARG_CLAIM_NUMBER, claimNumberOrNull);
    fragment.setArguments(args);

    return fragment;
  }

  //----------------------------------------------------------------------------------------------

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_claim_number, container, false);

    // set listeners
    root.findViewById(R.id.button_call).setOnClickListener(this);
    root.findViewById(R.id.button_continue).setOnClickListener(this);

    // get views
    claimNumberEditText = (EditText) root.findViewById(R.id.editText_claimNumber);

    // pre-fill claim number
    String number = getArguments().getString(ARG_CLAIM_NUMBER);
    claimNumberEditText.setText(number);

    // cursor to end of input
    if (number != null) {
      // Only done for a non-null number, because length() would fail on null; it puts the cursor
      // after the last pre-filled character.
      claimNumberEditText.setSelection(number.length());
    }

    // prepare input for claim number
    ClaimNumberTextWatcher claimNumberTextWatcher = BrandingManager.getInstance(getActivity()).getClaimNumberTextWatcher();
    // Uses the watcher shared through the BrandingManager singleton, so how the field is prepared
    // depends on the installed package's branding.
    claimNumberTextWatcher.prepareInput(claimNumberEditText);

    return root;
  }

  //----------------------------------------------------------------------------------------------

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      listener = (StartFragmentListener) activity;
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
  public void onPause() {
    // Reports the current text, valid or not, before the pause completes; needs both the listener
    // and the EditText from onCreateView to be set.
    listener.onSave(ClaimNumberFragment.this, claimNumberEditText.getText().toString());

    super.onPause();
  }

  //----------------------------------------------------------------------------------------------

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.button_continue:
        String claimNumber = claimNumberEditText.getText().toString();

        // Both checks must pass; && skips the format check when the first check fails.
        if (Validation.isClaimNumberValid(getActivity(), claimNumber) && Validation.isClaimNumberFormatValid(getActivity(), claimNumber)) {
          listener.onContinue(ClaimNumberFragment.this, claimNumber);
        } else {
          // Stays on this screen, and the listener is not called.
          MessageDialogFragment.show(getActivity(), R.string.error, R.string.claim_number_not_valid);
        }
        break;
      case R.id.button_call:
        listener.onFreeCall(this);
        break;
    }
  }

  //----------------------------------------------------------------------------------------------

  public interface StartFragmentListener {
    void onContinue(ClaimNumberFragment claimNumberFragment, String claimNumber);

    void onFreeCall(ClaimNumberFragment claimNumberFragment);

    void onSave(ClaimNumberFragment claimNumberFragment, String claimNumber);
  }
}
