/*
 * Hosts the revolver screen, turns its gun events into sounds and drives the ads around it.
 * onCreate takes the shared FartRevolver from the Application, places a FartRevolverView in a
 * full-screen RelativeLayout and registers itself as the view's GunListener. It then starts house
 * ads and caches an ad to show after shots. If house ads fail to load or precache, an entry ad
 * loads instead on the UI thread. afterInit adds a banner sized from the app's ad dimensions, the
 * lifecycle methods forward to that banner, and onDestroy releases the ads, the audio and the
 * listener.
 */
package com.telbeno;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melvalor.AdController;
import com.melvalor.AdListener;
import com.jalvazo.houseads.HouseAds;
import com.jalvazo.houseads.PreLoadAdsEventsCallback;
import com.telbeno.ads.AdsView;
import com.telbeno.event.GunListener;
import com.telbeno.frevolverfreev.R;

public class FartRevolverActivity extends Activity implements GunListener {

	private FartRevolverView fartRevolverView;
	private FartRevolver fartRevolver;
	private AdsView adsView = null;
	private RelativeLayout rl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast succeeds only if the manifest names FartRevolver as the application class.
		fartRevolver = (FartRevolver) getApplication();

		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Remove notification bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The field is null on every new instance, so this branch runs on each create, including
		// after an orientation change.
		if (fartRevolverView == null) {
			rl = new RelativeLayout(this);
			fartRevolverView = new FartRevolverView(this, fartRevolver);
			fartRevolverView.addListener(this);
			rl.addView(fartRevolverView);

			setContentView(rl);
		}

		initHouseAds();
		initAfterShotAd();
	}

	private AdController entryAd;
	private void initEntryAd() {
		entryAd = new AdController(this, "408133652");
		entryAd.setLoadInBackground(true);
		entryAd.loadAd();
	}

	/**
	 * gunFire reads these flags: caching is true while a cache load is pending, and cached is true
	 * once an ad is ready to show.
	 */
	private boolean isAfterShotAdCaching = false;
	private boolean isAfterShotAdCached = false;
	private AdController afterShotAd;
	private void initAfterShotAd() {
		//load after shot ad (use show later)
		afterShotAd = new AdController(this, "622863218", new AdListener() {

			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailed() {
				isAfterShotAdCaching = false;
			}

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdClicked() {
			}

			@Override
			public void onAdCached() {
				isAfterShotAdCached = true;
				isAfterShotAdCaching = false;
			}
		});
		afterShotAd.loadAdToCache();
		isAfterShotAdCaching = true;
	}

	public void afterInit() {
		//init adView
		adsView = new AdsView(this);

		adsView.onCreate();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				Math.round(fartRevolver.getAdHeight()));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Pushes the banner to the right edge: on a 1080 px wide screen with a 640 px ad width,
		// the margin is 440 px.
		params.leftMargin = getResources().getDisplayMetrics().widthPixels - Math.round(fartRevolver.getAdWidth());
		rl.addView(adsView, params);
	}

	private HouseAds houseAds;
	private void initHouseAds() {
		//house add init
		houseAds = new HouseAds();
		// There are three outcomes: init fails and the entry ad loads; init succeeds but precache
		// fails and the entry ad loads; both succeed and the house ad shows.
		houseAds.init(this, new PreLoadAdsEventsCallback() {

			@Override
			public void loadingFailed() {
				// Posts to the UI thread so the AdController is created there, whatever thread
				// reports the failure.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						initEntryAd();
					}
				});
			}

			@Override
			public void adsLoaded() {
				houseAds.precacheAd(new PreLoadAdsEventsCallback() {

					@Override
					public void loadingFailed() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								initEntryAd();
							}
						});
					}

					@Override
					public void adsLoaded() {
						houseAds.showAd();
					}
				});
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The banner exists only after afterInit has run, so before that a resume skips the Play
		// Services check.
		if (adsView != null) {
			int response = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(getApplicationContext());
			if (response != ConnectionResult.SUCCESS) {
				GooglePlayServicesUtil.getErrorDialog(response, this, 1);
			}
			adsView.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		fartRevolver.dispatch();
		if (adsView != null) adsView.onDestroy();
		if (entryAd != null) entryAd.destroyAd();
		// afterShotAd is created in every onCreate, so it is non-null here.
		afterShotAd.destroyAd();
		if (fartRevolver.getAudioEngine() != null) fartRevolver.getAudioEngine().shutDown();
		fartRevolverView.removeListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		fartRevolver.dispatch();
		if (adsView != null) adsView.onPause();
	}

	@Override
	public void gunCocked() {

		fartRevolver.getAudioEngine().play(R.raw.gun_cock);
	}

	@Override
	public void gunUncocked() {
		fartRevolver.getAudioEngine().play(R.raw.gun_uncock);
	}

	@Override
	public void cilinderRotated() {
		fartRevolver.getAudioEngine().play(R.raw.spin_chamber);
	}

	@Override
	public void gunFiredEmptyUncocked() {
		fartRevolver.getAudioEngine().play(R.raw.gun_fire_empty_uncocked);
	}

	@Override
	public void gunFiredEmptyCocked() {
		fartRevolver.getAudioEngine().play(R.raw.gun_fire_empty);
	}

	@Override
	public void gunFire(Fart fart) {
		// NONE has no case, so it plays no sound.
		switch (fart)
		{
			case RED:
				fartRevolver.getAudioEngine().play(R.raw.big_fart_2);
				break;

			case GREEN:
				fartRevolver.getAudioEngine().play(R.raw.big_fart);
				break;

			case BLUE:
				fartRevolver.getAudioEngine().play(R.raw.big_fart_1);
				break;
		}

		//random ad show
		if (Math.random() < 0.1 && isAfterShotAdCached) {
			isAfterShotAdCached = false;
			afterShotAd.loadAd();
		} else if (!isAfterShotAdCached && !isAfterShotAdCaching) {
			isAfterShotAdCaching = true;
			afterShotAd.loadAdToCache();
		}
	}

	@Override
	public void gunReload() {
		fartRevolver.getAudioEngine().play(R.raw.gun_reload);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of back finishes the activity, not key repeats, and the event still
		// goes to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
