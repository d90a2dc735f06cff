/*
 * Shows an estimated amount that arrives as a string argument and forwards taps on its four
 * buttons to the hosting activity. newInstance stores the amount in the arguments, and
 * onCreateView reads it back and wires each button to this fragment's onClick. onAttach binds the
 * host as EstimationFragmentListener, and onClick calls the matching method on it with this
 * fragment.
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

public class EstimationFragment extends Fragment implements View.OnClickListener {

	/**
	 * The host activity, set in onAttach and cleared in onDetach, so clicks are only forwarded
	 * while the fragment is attached.
	 */
	private EstimationFragmentListener listener;

	public static final String ARG_AMOUNT = "amount";

	public interface EstimationFragmentListener {
		void onReviewClaim(EstimationFragment fragment);
		void onAssignRepair(EstimationFragment fragment);
		void onTakeCash(EstimationFragment fragment);
		void onExaminationResult(EstimationFragment fragment);

	}

	public EstimationFragment() {
		// Required empty public constructor
	}

	/**
	 * Keeping the amount in the arguments means it is still there when the system recreates the
	 * fragment through the empty constructor.
	 */
	public static EstimationFragment newInstance(String amount) {
		EstimationFragment fragment = new EstimationFragment();
		Bundle args = new Bundle();
		args.putString(ARG_AMOUNT, amount);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_estimation, container, false);
		root.findViewById(R.id.button_review).setOnClickListener(this);
		View button;
		button = root.findViewById(R.id.button_assignRepair);
		button.setOnClickListener(this);
		button = root.findViewById(R.id.button_takeCache);
		button.setOnClickListener(this);
		button = root.findViewById(R.id.button_examination);
		button.setOnClickListener(this);

		TextView amountTextView = (TextView) root.findViewById(R.id.textView_amount);
		// If the amount argument is missing, the view shows the literal "no value".
		amountTextView.setText(getArguments().getString(ARG_AMOUNT, "no value"));
		return root;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with the host's description, so a host without the
			// interface fails at attach time rather than on the first click.
			listener = (EstimationFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement EstimationFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.button_examination:
			listener.onExaminationResult(this);
			break;
		case R.id.button_assignRepair:
			listener.onAssignRepair(this);
			break;
		case R.id.button_takeCache:
			listener.onTakeCash(this);
			break;
		case R.id.button_review:
			listener.onReviewClaim(this);
			break;
		}

	}

}
