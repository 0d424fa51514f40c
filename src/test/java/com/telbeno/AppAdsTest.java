/*
 * Launches FartRevolverActivity under Robolectric and checks which ads it starts by itself.
 * cacheHouseAds sets the isFirstRun preference and leaves an ads.json and the sample images in the
 * files dir before launch. launch joins CrossPromote's loader thread and idles the main looper, so
 * any house-ad dialog is already showing when the test looks. Which ad ran is told from the latest
 * dialog and by counting LBAdController log lines.
 */
package com.telbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.jalvazo.houseads.CrossPromote;
import com.telbeno.frevolverfreev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The ads the app runs by itself from its start: house ads, the entry ad and the after-shot ad.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppAdsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** Leaves the house ads a cached ads.json with the images of its ads, as an earlier launch would. */
	private void cacheHouseAds(boolean firstRun, String json) throws Exception {
		// commit writes the flag synchronously, before the launch that reads it.
		app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", firstRun)
				.commit();
		Files.write(new File(app.getFilesDir(), "ads.json").toPath(), json.getBytes("ISO-8859-1"));
		// Copies every sample image, so each ad's image is already in the files dir.
		for (File image : new File("stubs/www/promo/Images").listFiles()) {
			Files.copy(image.toPath(), new File(app.getFilesDir(), image.getName()).toPath());
		}
	}

	private static String sample() throws Exception {
		return new String(Files.readAllBytes(new File("stubs/www/promo/ads.json").toPath()), "ISO-8859-1");
	}

	/** Launches the app and waits for its house ads' loader. */
	private ActivityController<FartRevolverActivity> launch() throws Exception {
		Host.nameNetworks(app);
		ActivityController<FartRevolverActivity> controller = Robolectric.buildActivity(FartRevolverActivity.class)
				.setup();
		((Thread) ReflectionHelpers.getStaticField(CrossPromote.class, "loader")).join();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	@Test
	public void aLaterLaunchShowsTheHouseAd() throws Exception {
		cacheHouseAds(false, sample());
		launch();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String name = ((TextView) dialog.findViewById(R.id.txtName)).getText().toString();
		assertTrue(name, List.of("Balloon Pop", "Chess Puzzles", "Sky Jump").contains(name));
		// No entry ad is loaded when the house ad shows.
		assertEquals(0, Host.logged("LBAdController", "loadAd 408133652 in background"));
	}

	@Test
	public void theFirstRunGetsTheEntryAdInstead() throws Exception {
		cacheHouseAds(true, sample());
		ActivityController<FartRevolverActivity> controller = launch();

		assertEquals(null, ShadowDialog.getLatestDialog());
		// The entry ad loads once in the background and is destroyed along with the activity.
		assertEquals(1, Host.logged("LBAdController", "loadAd 408133652 in background"));
		controller.pause().stop().destroy();
		assertEquals(1, Host.logged("LBAdController", "destroyAd 408133652"));
	}

	@Test
	public void aFailedPrecacheGetsTheEntryAdInstead() throws Exception {
		// Every package name becomes ../outside, so the ads' images can't be precached and the
		// entry ad runs instead.
		cacheHouseAds(false, sample().replaceAll("com\\.example\\.\\w+", "../outside"));
		launch();

		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals(1, Host.logged("LBAdController", "loadAd 408133652 in background"));
	}

	@Test
	public void theAfterShotAdIsCachedThenShownOneShotInTen() throws Exception {
		FartRevolverActivity activity = launch().get();
		Host.draw(activity);
		activity.gunFire(Fart.GREEN);
		// The first shot only caches the after-shot ad.
		assertEquals(1, Host.logged("LBAdController", "loadAdToCache 622863218"));

		int shows = 0;
		for (int shot = 0; shot < 300; shot++) {
			ShadowLooper.idleMainLooper();
			activity.gunFire(Fart.GREEN);
			// A new loadAd line means this shot showed the ad.
			if (Host.logged("LBAdController", "loadAd 622863218") > shows) {
				shows++;
				int caching = Host.logged("LBAdController", "loadAdToCache 622863218");
				// The shot after a show caches the next ad once, and the shot after that doesn't
				// cache again.
				activity.gunFire(Fart.GREEN);
				assertEquals(caching + 1, Host.logged("LBAdController", "loadAdToCache 622863218"));
				activity.gunFire(Fart.GREEN);
				assertEquals(caching + 1, Host.logged("LBAdController", "loadAdToCache 622863218"));
			}
		}
		// 300 shots at one show in ten give about 30 shows; the bounds leave room for the
		// randomness.
		assertTrue("shows: " + shows, shows > 5 && shows < 60);
	}
}
