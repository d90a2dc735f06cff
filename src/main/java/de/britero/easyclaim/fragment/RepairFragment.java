/*
 * Shows two call buttons and forwards taps to the host activity, which onAttach requires to
 * implement RepairFragmentListener. onCreateView wires both buttons to onClick, which picks the
 * listener method by view id.
 */
package de.britero.easyclaim.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.britero.easyclaim.R;

public class RepairFragment extends Fragment implements View.OnClickListener {
	
	private RepairFragmentListener listener;
	
	public interface RepairFragmentListener {

		public void onFreeSupportCall(RepairFragment fragment);

		public void onCallbackService(RepairFragment fragment);

	}


	public RepairFragment() {
		// Required empty public constructor
	}
	
	/**
	 * Takes no arguments; the empty Bundle only gives getArguments a non-null value.
	 */
	public static RepairFragment newInstance() {
		RepairFragment fragment = new RepairFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.fragment_repair, container, false);
		root.findViewById(R.id.button_call).setOnClickListener(this);
		root.findViewById(R.id.button_callback).setOnClickListener(this);
		return root;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the interface fails here, with its own description in the message.
			listener = (RepairFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement RepairFragmentListener");
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_call:
			listener.onFreeSupportCall(this);
			break;
		case R.id.button_callback:
			listener.onCallbackService(this);
			break;
		}
		
	}


}
