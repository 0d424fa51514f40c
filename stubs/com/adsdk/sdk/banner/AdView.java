// Stand-in for the MobFox banner SDK's AdView (an ad service, not served as a jar): an empty banner view that
// has no ad to give, so every load answers noAdFound.
package com.adsdk.sdk.banner;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.adsdk.sdk.AdListener;

public class AdView extends View {

	private static final String LOG_TAG = "MobFox";

	private final String publisherId;
	private AdListener adListener;

	public AdView(Context context, String requestURL, String publisherId, boolean includeLocation,
			boolean animation) {
		super(context);
		this.publisherId = publisherId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadNextAd() {
		Log.i(LOG_TAG, "loadNextAd " + publisherId);
		if (adListener != null) {
			adListener.noAdFound();
		}
	}

	public void pause() {
		Log.i(LOG_TAG, "pause");
	}
}
