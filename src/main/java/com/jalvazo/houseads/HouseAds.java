/*
 * Wraps CrossPromote for one activity, to be driven in the order init, precacheAd, showAd, and
 * records each step's outcome in boolean flags the caller can poll. Each internal callback updates
 * the flags and then forwards to the caller's optional callback. init skips loading when an ad was
 * already shown today unless debug is set, so setDebug must come before init to matter. Results
 * arrive asynchronously, so the flags change after the calls return.
 */
package com.jalvazo.houseads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class HouseAds {

	private static final String LOG_TAG = "HouseAds";
	
	// Grab resources from here
	private static final String[] URLS = {"http://www.promo.example/promo"};
	
	/**
	 * Set by init from the given context; precacheAd and showAd use it, so init must run first.
	 */
	private Activity activity;
	
	private boolean debug = false;
	private boolean isInitialized = false;
	private boolean isInitalizationFailed = false;
	private boolean isAdPrecached = false;
	private boolean isAdPrecachingFailed = false;
	private boolean isAdVisible = false;
	private boolean isShowAdFailed = false;

	public HouseAds() {
		super();
	}

	public void init(Context context) {
		init(context, null);
	}

	public void init(Context context, final PreLoadAdsEventsCallback callback) {
		// Once loading has succeeded, later calls are ignored; after a failure init may be called
		// again.
		if (!isInitialized) {
			// A context that is not an Activity makes this cast throw ClassCastException.
			this.activity = (Activity)context;
			Log.d(LOG_TAG, "preload Ad");
			
			// Skip loading if the ad was already shown today, unless in debug mode
			boolean canContinue = true;
			
			if (!debug) {
				// Outside debug mode, an ad already shown today ends init here with a failure
				// instead of loading.
				canContinue = !CrossPromote.isAlreadyShowedToday();
			}
			
			if (canContinue) {
				// The loaded or failed result updates the flags, then goes to the caller.
				CrossPromote.preLoadAds(activity, URLS, debug, new PreLoadAdsEventsCallback() { 		
					@Override
					public void adsLoaded() {
						Log.d(LOG_TAG, "Initiliazed!");
						isInitialized = true;
						isInitalizationFailed = false;
						if (callback != null) {
							callback.adsLoaded();
						}
					}
		
					@Override
					public void loadingFailed() {
						Log.d(LOG_TAG, "Initialization failed!");
						isInitialized = false;
						isInitalizationFailed = true;
						if (callback != null) {
							callback.loadingFailed();
						}
					}
				});	
			}
			else {
				Log.d(LOG_TAG, "Ad already shown today!");
				// Reported as a failed initialization, and the caller's loadingFailed is called
				// directly.
				isInitialized = false;
				isInitalizationFailed = true;
				if (callback != null) {
					callback.loadingFailed();
				}				
			}
		} // if
	}  // init

	public void precacheAd() {
		precacheAd(null);
	}

	public void precacheAd(final PreLoadAdsEventsCallback callback) {
		// Only the first ad, index 0, is precached; on a download its callbacks run on a worker
		// thread.
		if (!isAdPrecached) {
			CrossPromote.precacheIndexAd(activity, 0, new PreLoadAdsEventsCallback() {
				@Override
				public void adsLoaded() {
					Log.d(LOG_TAG, "Ad precached!");
					isAdPrecached = true;
					isAdPrecachingFailed = false;
					if (callback != null) {
						callback.adsLoaded();
					}				
				}
				
				@Override
				public void loadingFailed() {
					Log.d(LOG_TAG, "Caching Ad failed!");
					isAdPrecached = false;
					isAdPrecachingFailed = true;
					if (callback != null) {
						callback.loadingFailed();
					}
				}
			});
		}
	}

	public void showAd() {
		// Runs on the UI thread because the dialog must be built there; this method returns before
		// the result, so isAdVisible and isShowAdFailed update later.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (CrossPromote.showAd(activity, new ShowAdEventsCallback() {
					@Override
					public void downloadClicked() {
						Log.d(LOG_TAG, "Download clicked!");
						// Both download and close mark the ad as no longer visible.
						isAdVisible = false;
					}
					
					@Override
					public void closeClicked() {
						Log.d(LOG_TAG, "Close clicked!");
						isAdVisible = false;
					}
				})) {
					Log.d(LOG_TAG, "Modal Showed!");
					isAdVisible = true;
					isShowAdFailed = false;
				}
				else {
					Log.d(LOG_TAG, "Ad not loaded or no more ads available for today!");
					isAdVisible = false;
					isShowAdFailed = true;
				} 
			}
		});
	} // showAd

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	public boolean isInitalizationFailed() {
		return isInitalizationFailed;
	}

	public boolean isAdPrecached() {
		return isAdPrecached;
	}

	public boolean isAdPrecachingFailed() {
		return isAdPrecachingFailed;
	}

	public boolean isAdVisible() {
		return isAdVisible;
	}

	public boolean isShowAdFailed() {
		return isShowAdFailed;
	}
}
