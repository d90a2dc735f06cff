/*
 * Collects an e-mail address and a mileage, pre-filled from optional arguments, and hands them to
 * the host activity. On continue, the e-mail is checked first, and then the mileage text is parsed
 * and checked. The first failure shows an error dialog and stops; success calls onContinue with
 * the parsed mileage. onPause passes both raw strings to onSave, so input that has not been
 * validated also reaches the host. The host is bound as EmailMileageFragmentListener in onAttach
 * and cleared in onDetach.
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
import de.britero.easyclaim.validation.Validation;

public class EmailMileageFragment extends Fragment implements View.OnClickListener {
  public static final String ARG_EMAIL = "email";
  public static final String ARG_MILEAGE = "mileage";

  private EmailMileageFragmentListener listener;

  /**
   * Both are set in onCreateView and read later by onPause and onClick.
   */
  private EditText emailEditText;
  private EditText mileageEditText;

  //----------------------------------------------------------------------------------------------

  public EmailMileageFragment() {
    // Required empty public constructor
  }

  //----------------------------------------------------------------------------------------------

  /**
   * Factory method to create a new instance of fragment.
   */
  public static EmailMileageFragment newInstance(String emailOrNull, String mileageOrNull) {
    EmailMileageFragment fragment = new EmailMileageFragment();

    Bundle args = new Bundle();
    args.putString(ARG_EMAIL, emailOrNull);
    args.putString(ARG_MILEAGE, mileageOrNull);
    // Either value may be null; the matching field is then filled with whatever the bundle returns
    // for that key.
    fragment.setArguments(args);

    return fragment;
  }

  //----------------------------------------------------------------------------------------------

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_email_mileage, container, false);

    // set listeners
    root.findViewById(R.id.button_continue).setOnClickListener(this);

    // get views
    emailEditText = (EditText) root.findViewById(R.id.editText_email);
    mileageEditText = (EditText) root.findViewById(R.id.editText_mileage);

    // pre-fill
    emailEditText.setText(getArguments().getString(ARG_EMAIL));
    mileageEditText.setText(getArguments().getString(ARG_MILEAGE));

    return root;
  }

  //----------------------------------------------------------------------------------------------

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      listener = (EmailMileageFragmentListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement EmailMileageFragmentListener");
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
    // Sends the raw text, neither parsed nor validated, before super.onPause runs.
    listener.onSave(this, emailEditText.getText().toString(), mileageEditText.getText().toString());

    super.onPause();
  }

  //----------------------------------------------------------------------------------------------

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.button_continue:
        final String email = emailEditText.getText().toString();

        if (!Validation.isEmailValid(email)) {
          MessageDialogFragment.show(getActivity(), R.string.error, R.string.email_not_valid);
          // The break leaves the switch, so the mileage is never looked at after an e-mail fails
          // the check.
          break;
        }

        final String mileageString = mileageEditText.getText().toString();
        Integer mileage;

        // Text that is not a number or is out of int range becomes 0; e.g. "12a", "99999999999"
        // and "" all give 0.
        try {
          mileage = Integer.parseInt(mileageString);
        } catch (NumberFormatException e) {
          mileage = 0;
        }

        // Empty text is rejected before the validator is called; other text that could not be
        // parsed reaches isMileageValid as 0, so whether it passes depends on that check.
        if (mileageString.equals("") || !Validation.isMileageValid(mileage)) {
          MessageDialogFragment.show(getActivity(), R.string.error, R.string.mileage_not_valid);
          break;
        }

        // Passes the parsed Integer, while onSave gets the raw string.
        listener.onContinue(EmailMileageFragment.this, email, mileage);
        break;
    }
  }

  //----------------------------------------------------------------------------------------------

  public interface EmailMileageFragmentListener {
    void onContinue(EmailMileageFragment emailMileageFragment, String email, Integer mileage);

    void onSave(EmailMileageFragment emailMileageFragment, String email, String mileage);
  }
}
