// Stand-in for the Google Mobile Ads AdView (an ad service, not served as a jar): an empty banner view whose
// every load answers onAdLoaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	private static final String LOG_TAG = "AdMob";

	private String adUnitId;
	private AdSize adSize;
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		Log.i(LOG_TAG, "loadAd " + adUnitId);
		if (adListener != null) {
			adListener.onAdLoaded();
		}
	}

	public void pause() {
		Log.i(LOG_TAG, "pause");
	}

	public void resume() {
		Log.i(LOG_TAG, "resume");
	}

	public void destroy() {
		Log.i(LOG_TAG, "destroy");
	}
}
