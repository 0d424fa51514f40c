// Stand-in for Google Play services' GooglePlayServicesUtil (not served as a jar): Play services are not on
// this host, and it says so.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	private static final int SERVICE_MISSING = 1;

	public static int isGooglePlayServicesAvailable(Context context) {
		return SERVICE_MISSING;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (error " + errorCode + ")").create();
	}
}
