/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (play-services-base), for a
 * device whose Google Play services are present and current: every check answers SUCCESS.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * Always false here. The public class answers true for codes the user can fix, such as a
	 * missing or outdated install.
	 */
	public boolean isUserResolvableError(int errorCode) {
		return false;
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
	}

	public void showErrorNotification(Context context, int errorCode) {
		Log.w("GoogleApiAvailability", "Google Play services error " + errorCode);
	}
}
