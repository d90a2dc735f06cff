package de.britero.easyclaim.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.britero.easyclaim.EasyClaimConstants;
import de.greenrobot.MyLog;

/**
 * Handles all interactions with Google Cloud Messaging.
 *
 */
public class GcmHelper {
	/**
	 * Registration ID and app version are persisted here so they survive restarts.
	 */
	private final SharedPreferences preferences;
	private final Context context;
	private GoogleCloudMessaging gcm;
	private volatile String registrationId;

	public GcmHelper(Context context, SharedPreferences preferences) {
		this.context = context;
		this.preferences = preferences;
		// Passing null shows no install dialog; without Play Services gcm stays null and nothing
		// is registered.
		if (checkPlayServices(null)) {
			gcm = GoogleCloudMessaging.getInstance(context);
			registrationId = getStoredRegistrationId();
			if (registrationId == null || registrationId.isEmpty()) {
				// Registers again when nothing is stored or when the app version changed.
				registerInBackground(0);
			}
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK, and show a dialog if not.
	 * 
	 * @param activity an activity to get result from the install dialog.
	 * @return <code>true</code> if play services available, <code>false</code> otherwise.
	 */
	public boolean checkPlayServices(Activity activity) {
		boolean available = true;
		int missingGoogleServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (missingGoogleServices != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(missingGoogleServices)) {
				if (activity != null) {
					// The activity receives the dialog's result under this request code.
					GooglePlayServicesUtil.getErrorDialog(missingGoogleServices, activity, EasyClaimConstants.PLAY_SERVICES_RESOLUTION_REQUEST)
				.show();
				}
				MyLog.w("Push unsupported on this device, but can be installed");
			} else {
				MyLog.w("Push unsupported on this device");
			}
			available = false;
		}
		return available;
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		final int appVersion = getAppVersion();
		MyLog.i("Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(EasyClaimConstants.PROPERTY_REG_ID, regId);
		// The version is saved with the ID so a later app update invalidates it.
		editor.putInt(EasyClaimConstants.PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 * 
	 * @return registration ID, or empty string if there is no existing registration ID.
	 */
	private String getStoredRegistrationId() {
		String registrationId = preferences.getString(EasyClaimConstants.PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			MyLog.i("Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = preferences.getInt(EasyClaimConstants.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion();
		if (registeredVersion != currentVersion) {
			MyLog.i("App version changed - resetting regId");
			return "";
		}
		return registrationId;
	}

	// retries with a growing delay until registration succeeds
	private void registerInBackground(final int waitSeconds) {
		// Each failure schedules another attempt: 0 s, then 15, 30, 60 s and so on, doubling
		// without limit. waitSeconds*1000 overflows int above about 2.1 million seconds.
		new AsyncTask<Void, Void, Exception>() {

			@Override
			protected Exception doInBackground(Void... params) {
				try {
					if (waitSeconds > 0) {
						MyLog.d("Waiting " + waitSeconds + "s before trying to register at GCM");
						Thread.sleep(waitSeconds * 1000);
					}
					// Runs on a background thread; registrationId is volatile, so
					// getRegistrationId sees the new value.
					registrationId = gcm.register(EasyClaimConstants.GCM_SENDER_ID);
					MyLog.i("Device registered, GCM registration ID=" + registrationId);
					storeRegistrationId(context, registrationId);
					return null;
				} catch (Exception ex) {
					MyLog.w("Could not init GCM registration", ex);
							return ex;
				}
			}

			@Override
			protected void onPostExecute(Exception ex) {
				if (ex != null) {
					final int retryDelay;
					if (waitSeconds == 0) {
						retryDelay = 15;
					} else {
						retryDelay = waitSeconds * 2;
					}
					registerInBackground(retryDelay);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
	}

	/**
	 * Convenience: Gets the version of the application. This is used to de-register older version
	 * registration IDs that aren't valid any more.
	 * 
	 * @return application's {@code versionCode}.
	 */
	private int getAppVersion() {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			MyLog.e("Could not get package name: ", e);
			// Returns 0 if the package lookup fails, which any stored version other than 0 will
			// not match.
			return 0;
		}
	}

	public String getRegistrationId() {
		return registrationId;
	}
}
