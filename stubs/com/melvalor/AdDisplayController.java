// Stand-in for the ad SDK's AdDisplayController: it reads the screen's orientation and logs its changes.
package com.melvalor;

import android.content.Context;

public class AdDisplayController {

	private final Context context;

	public AdDisplayController(Context context) {
		this.context = context;
	}

	public int getOrientation() {
		return context.getResources().getConfiguration().orientation;
	}

	public void onOrientationChanged(int orientation) {
		AdLog.d("LBAdController", "orientation changed to " + orientation);
	}
}
