// Stand-in for the ad SDK's AdController (an ad service): it shows no ad. Each request goes to the log and,
// with a listener, is answered later on the main thread, as the SDK's callbacks are: loadAdToCache with
// onAdCached, loadAd with onAdLoaded.
package com.melvalor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdController {

	private static final String LOG_TAG = "LBAdController";

	private final String sectionId;
	private final AdListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean loadInBackground = false;

	public AdController(Context context, String sectionId) {
		this(context, sectionId, null);
	}

	public AdController(Context context, String sectionId, AdListener listener) {
		this.sectionId = sectionId;
		this.listener = listener;
	}

	public void setLoadInBackground(boolean loadInBackground) {
		this.loadInBackground = loadInBackground;
	}

	public void loadAd() {
		AdLog.d(LOG_TAG, "loadAd " + sectionId + (loadInBackground ? " in background" : ""));
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onAdLoaded();
				}
			});
		}
	}

	public void loadAdToCache() {
		AdLog.d(LOG_TAG, "loadAdToCache " + sectionId);
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onAdCached();
				}
			});
		}
	}

	public void destroyAd() {
		AdLog.d(LOG_TAG, "destroyAd " + sectionId);
		handler.removeCallbacksAndMessages(null);
	}

	public void audioAdRetrieved(int result) {
		AdLog.d(LOG_TAG, "audioAdRetrieved " + result);
	}
}
