/*
 * Shows a banner that rotates between a MobFox view (child 0) and an AdMob view (child 1), asking
 * MobFox first and falling back to AdMob when MobFox finds no ad. A background looper thread
 * receives REFRESH_AD messages and asks MobFox for its next ad. AdMob's load results queue that
 * message again after REFRESH_INTERVAL. The hosting activity calls onCreate first, since onPause
 * uses mobfoxView without a null check, then onResume, onPause and onDestroy. Listener callbacks
 * switch the displayed child on the UI thread.
 */
package com.telbeno.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdsView extends ViewFlipper implements AdListener {

	private final String TAG = "ADS";
	private static boolean ENABLE_LOG = false;

	/**
	 * 30 000 ms between the refresh ticks that ask MobFox for a new ad.
	 */
	private static final long REFRESH_INTERVAL = 30 * 1000;
	/**
	 * Message code (what) for the refresh handler; the handler ignores any other code.
	 */
	private static final int REFRESH_AD = 101;

	private com.adsdk.sdk.banner.AdView mobfoxView;
	private AdView adMobView;
	private AdRequest adMobRequest;
	private final Activity activity;

	private Thread refreshThread;
	/**
	 * Set by the refresh thread: refreshHandler and refreshLooper stay null until that thread has
	 * prepared its looper, so every caller checks refreshHandler for null first.
	 */
	private Handler refreshHandler;
	private Looper refreshLooper;

	private static final String MOBFOX_PUBLISHER_ID = "YOUR_MOBFOX_PUBLISHER_ID";
	private static final String ADMOB_AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";

	public AdsView(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	protected void onDetachedFromWindow() {
		// An IllegalArgumentException from the superclass detach is caught here, and the flipper's
		// auto-flipping is stopped instead of letting the exception propagate.
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			stopFlipping();
		}
	}

	public AdRequest buildAdMobRequest() {
		return new AdRequest.Builder().build();
	}

	public void onCreate() {

		boolean includeLocation = true;
		boolean useAnimation = true;

		// start ad requests from MobFox
		mobfoxView = new com.adsdk.sdk.banner.AdView(activity,
				"http://my.mobfox.com/request.php", MOBFOX_PUBLISHER_ID,
				includeLocation, useAnimation);
		mobfoxView.setAdListener(this);

		adMobView = new AdView(activity);
		adMobView.setAdUnitId(ADMOB_AD_UNIT_ID);
		adMobView.setAdSize(AdSize.BANNER);
		adMobView.setAdListener(admobAdListener);
		adMobRequest = buildAdMobRequest();

		// Child order fixes the indexes used later: 0 is MobFox and 1 is AdMob, and these are the
		// values adLoadSucceeded and onAdLoaded pass to setDisplayedChild.
		addView(mobfoxView);
		addView(adMobView);

		if (useAnimation) {
			// The incoming view slides up over 1000 ms, from one of its own heights below its slot
			// (Y delta 1.0) to rest (0.0).
			Animation inAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			inAnimation.setDuration(1000);

			// The outgoing view slides from rest up by one of its own heights (Y delta 0.0 to
			// -1.0) over 1000 ms, so both views move upward together.
			Animation outAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f);
			outAnimation.setDuration(1000);

			setInAnimation(inAnimation);
			setOutAnimation(outAnimation);
			setAnimateFirstView(true);
		}

		setDisplayedChild(0);

		/*
		 * Thread for periodically requesting a new ad after {@value
		 * REFRESH_INTERVAL}
		 */
		refreshThread = new Thread() {
			@Override
			public void run() {
				if (ENABLE_LOG)
					Log.i(TAG, "Refresh Thread started");
				// Looper.prepare must run before myLooper and the Handler, which bind to this
				// thread's queue; Looper.loop then blocks until onDestroy calls quit.
				Looper.prepare();
				refreshLooper = Looper.myLooper();
				refreshHandler = new Handler(refreshLooper) {
					// The first REFRESH_AD this handler receives loads nothing and only queues
					// another one REFRESH_AD later; every later one calls loadNextAd on this
					// background thread.
					private boolean first = true;

					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case REFRESH_AD:
							if (ENABLE_LOG)
								Log.i(TAG, "Refresh Ad message received. Requesting ad from MobFox");
							if (first) {
								first = false;
								refreshHandler.sendEmptyMessageDelayed(
										REFRESH_AD, REFRESH_INTERVAL);
							} else
								mobfoxView.loadNextAd();
							break;
						default:
							break;
						}
					}
				};
				Looper.loop();
				if (ENABLE_LOG)
					Log.i(TAG, "Refresh Thread stopped");
			}
		};
		refreshThread.start();

	}

	public void onPause() {
		// Dropping the queued ticks stops refreshing while the activity is paused.
		if (refreshHandler != null)
			refreshHandler.removeMessages(REFRESH_AD);
		if (adMobView != null)
			adMobView.pause();
		mobfoxView.pause();

		if (ENABLE_LOG)
			Log.i(TAG, "OnPause");
	}

	public void onResume() {
		// Pending ticks are removed first, so a resume does not leave an old delayed tick next to
		// the new one. Right after start, this immediate tick is the skipped first one; after that
		// it triggers a load at once.
		if (refreshHandler != null) {
			refreshHandler.removeMessages(REFRESH_AD);
			if (ENABLE_LOG)
				Log.i(TAG, "send refresh request 5");
			refreshHandler.sendEmptyMessage(REFRESH_AD);
		}
		if (adMobView != null)
			adMobView.resume();

		if (ENABLE_LOG)
			Log.i(TAG, "OnResume");
	}

	public void onDestroy() {
		// Quitting the looper ends Looper.loop so the refresh thread's run method returns; nulling
		// both fields makes the null checks elsewhere skip rescheduling from then on.
		if (refreshLooper != null) {
			refreshLooper.quit();
			refreshLooper = null;
			refreshHandler = null;
		}

		if (adMobView != null) {
			adMobView.destroy();
		}

		if (ENABLE_LOG)
			Log.i(TAG, "Activity destroyed");
	}

	/**
	 * On a MobFox success this switches to child 0 on the UI thread when AdMob is showing; no
	 * refresh is queued here.
	 */
	public void adLoadSucceeded(final Ad ad) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (AdsView.this.getCurrentView() != mobfoxView) {
					AdsView.this.setDisplayedChild(0);
				}
			}
		});
		if (ENABLE_LOG)
			Log.i(TAG, "New ad loaded from MobFox");
	}

	/**
	 * When MobFox finds nothing, this asks AdMob for an ad on the UI thread, using the request
	 * built in onCreate; AdMob's listener then queues the next refresh on both success and
	 * failure.
	 */
	public void noAdFound() {

		if (ENABLE_LOG)
			Log.i(TAG, "No ad Found from MobFox." + " Falling back to adMob");

		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adMobView.loadAd(adMobRequest);
				}
			});
		} catch (Exception e) {
			// If posting to the UI thread throws, no AdMob load starts, so the refresh is queued
			// here instead.
			if (refreshHandler != null) {
				if (ENABLE_LOG)
					Log.i(TAG, "send refresh request 4");
				refreshHandler.sendEmptyMessageDelayed(REFRESH_AD,
						REFRESH_INTERVAL);
			}
		}
	}

	public void adClicked() {
	}

	public void adShown(Ad ad, boolean succeeded) {
	}

	public void adClosed(Ad ad, boolean completed) {
	}

	/**
	 * AdMob callbacks: both load success and failure queue the next MobFox refresh
	 * REFRESH_INTERVAL later, which keeps the rotation going after a fallback.
	 */
	private final com.google.android.gms.ads.AdListener admobAdListener = new com.google.android.gms.ads.AdListener() {
		@Override
		public void onAdClosed() {
			// Code to be executed when the user is about to return
			// to the app after tapping on an ad.
			super.onAdClosed();
			
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			// Code to be executed when an ad request fails.
			
			super.onAdFailedToLoad(errorCode);
			if (refreshHandler != null) {
				if (ENABLE_LOG)
					Log.i(TAG, "send refresh request 1");
				refreshHandler.sendEmptyMessageDelayed(REFRESH_AD,
						REFRESH_INTERVAL);
			}

			if (ENABLE_LOG)
				Log.i(TAG, "Fail to received ad from Admob."
						+ " Waiting 30000 milliseconds.");
		}

		@Override
		public void onAdLeftApplication() {
			// Code to be executed when the user has left the app.
			
			super.onAdLeftApplication();
		}

		@Override
		public void onAdLoaded() {
			// Code to be executed when an ad finishes loading.
			super.onAdLoaded();

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (AdsView.this.getCurrentView() != adMobView) {
						AdsView.this.setDisplayedChild(1);
					}
				}
			});

			if (refreshHandler != null) {
				if (ENABLE_LOG)
					Log.i(TAG, "send refresh request 2");
				refreshHandler.sendEmptyMessageDelayed(REFRESH_AD,
						REFRESH_INTERVAL);
			}

			if (ENABLE_LOG)
				Log.i(TAG, "Received ad from Admob. "
						+ "Requesting new ad from MobFox in " + REFRESH_INTERVAL
						+ " milliseconds.");
		}

		@Override
		public void onAdOpened() {
			// Code to be executed when an ad opens an overlay that
			// covers the screen.
			super.onAdOpened();
		}
	};

}
