/*
 * Shows a single alert dialog with a title, a message and one neutral OK button, and can finish
 * the host activity when OK is pressed. The static show overloads turn resource ids into strings,
 * pack title and message into arguments and hand them to the generic show. The generic show
 * creates nothing if a fragment with the same tag already exists. onCreateDialog builds the dialog
 * from the arguments, and onSaveInstanceState keeps the finish flag across recreation.
 */
package de.britero.easyclaim.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

import de.britero.easyclaim.EasyClaimConstants;
import de.britero.easyclaim.R;

/**
 * You can specify the message and title as real strings or you can put them into your Android strings.xml and pass
 * those string resources.
 */
public class MessageDialogFragment extends DialogFragment {

	public static final String ARG_MESSAGE = "message";
	public static final String ARG_TITLE = "title";

	/**
	 * When true, pressing OK finishes the hosting activity. The caller sets it through
	 * setFinishActivity after show returns.
	 */
	private boolean finishActivity;

	protected 
	  static <T extends DialogFragment> T show(final Activity activity, final Class<T> dialogClass, 
			  final Bundle args, String tag) {
		// The dialog class is instantiated by reflection, so it needs a public no-argument
		// constructor, and any failure surfaces as a RuntimeException. A null tag falls back to
		// the class name, which allows only one dialog of each class at a time. A second call
		// returns null, so callers must check the result before using it, for example before
		// calling setFinishActivity.
		final FragmentManager fragmentManager = activity.getFragmentManager();
		final FragmentTransaction transaction = fragmentManager.beginTransaction();

		if (tag == null) {
			tag = dialogClass.getName();
		}
		Fragment prev = fragmentManager.findFragmentByTag(tag);
		if (prev == null) {
			transaction.addToBackStack(null);
			T diagFragment;
			try {
				diagFragment = dialogClass.newInstance();
				diagFragment.setArguments(args);
				diagFragment.show(transaction, tag);
				return diagFragment;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			// this will happen when there already a dialog with the given tag
			// no other dialog can exist
			return null;
		}
	}

	public static MessageDialogFragment show(Activity activity, String title, String message) {
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
	    return show(activity, MessageDialogFragment.class, args, null);
	}

	/**
	 * A null title resource gives a dialog whose title string is null.
	 */
	public static MessageDialogFragment show(Activity activity, Integer title, int message) {
		return show(activity, title != null ? activity.getString(title) : null, activity.getString(message));
	}

	public static MessageDialogFragment show(Activity activity, Integer title, String message) {
		return show(activity, title != null ? activity.getString(title) : null, message);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Restores a flag that was set before recreation. Without saved state, the field keeps the
		// value given through setFinishActivity.
		if (savedInstanceState != null) {
			finishActivity = savedInstanceState.getBoolean(EasyClaimConstants.STATE_FINISH_ACTIVITY, false);
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString(ARG_TITLE))
				.setMessage(args.getString(ARG_MESSAGE))
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (finishActivity) {
							getActivity().finish();
						}
					}
				})
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(EasyClaimConstants.STATE_FINISH_ACTIVITY, finishActivity);
	}

	public void setFinishActivity(boolean finishActivity) {
		this.finishActivity = finishActivity;
	}
}
