/*
 * Shows the VIN entry screen inside MainActivity. When the user presses continue, the number is
 * validated, a cleaned copy is stored in the claim manager, and the activity is told to move past
 * the VIN step. Whatever is typed is also written to temporary storage on every pause, so it
 * survives navigation away from the screen. The host must be a MainActivity, which onAttach
 * enforces before any click can reach this fragment.
 */
package de.britero.easyclaim.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.britero.easyclaim.App;
import de.britero.easyclaim.EasyClaimConstants;
import de.britero.easyclaim.R;
import de.britero.easyclaim.activity.MainActivity;
import de.britero.easyclaim.validation.VinValidator;

public class VinNumberFragment extends Fragment implements View.OnClickListener {

    /**
     * 'claim number' key
     */
    public static final String ARG_VIN_NUMBER = "claim-number";

    // Fragment instance
    public static VinNumberFragment newInstance(String vinNumber) {
        VinNumberFragment fragment = new VinNumberFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIN_NUMBER, vinNumber);
        fragment.setArguments(args);
        return fragment;
    }

    // activity which holds this fragment
    private MainActivity mainActivity;
    // input element
    private EditText vinNumberEditText;

    // mandatory constructor
    public VinNumberFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout attributes are not applied from the
        // container; removeAllViews below clears whatever the container still shows before this
        // view is returned.
        View view = inflater.inflate(R.layout.fragment_vin_number, null);

        view.findViewById(R.id.button_continue).setOnClickListener(this);
        vinNumberEditText = (EditText) view.findViewById(R.id.editText_vinNumber);

        container.removeAllViews();
        return view;
    }

    // fragment attach to application
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here at attach time lets onClick call onContinueWorkflow without further checks;
        // the rethrown exception names the offending activity.
        try {
            mainActivity = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must be of class MainActivity.");
        }
    }

    // fragment detach from application
    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    @Override
    public void onPause() {
        // Just preserve the user data while navigating
        SharedPreferences prefs = App.get().getClaimManager().getTempStorage();
        // commit() writes synchronously, so the text is stored before pausing completes; it is
        // saved whether or not it has been validated.
        prefs.edit()
                .putString(EasyClaimConstants.TEMP_PREF_VIN_NUMBER, vinNumberEditText.getText().toString())
                .commit();
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_continue:
                String vinNumber = vinNumberEditText.getText().toString();
                // An invalid VIN shows an error dialog and keeps the user on this screen; nothing
                // is stored and the workflow does not advance.
                if (!VinValidator.validateVin(vinNumber)) {
                    MessageDialogFragment.show(getActivity(), R.string.error, R.string.validate_vin_failed);
                    return;
                }
                App.get().getClaimManager().setVin(VinValidator.replaceInvalidCharacters(vinNumber));	// validated replaced input
                // Reached only after setVin, so the claim manager already holds the cleaned VIN
                // when the activity advances.
                mainActivity.onContinueWorkflow(MainActivity.WorkFlowSteps.VIN);
                break;
            default:
                break;
        }
    }

}
