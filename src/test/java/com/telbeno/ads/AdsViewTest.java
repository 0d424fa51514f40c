/*
 * Drives AdsView inside a launched FartRevolverActivity and checks which network it asks and which
 * child it shows, by counting the log lines the stub views write. The stub MobFox view answers
 * every load with noAdFound and the stub AdMob view answers with onAdLoaded, so the counts depend
 * only on how AdsView switches. The setup waits for the view's refreshHandler field to be set.
 * mobfoxLoadsAfter then advances the main looper's clock and polls the log, because those loads
 * come from another thread.
 */
package com.telbeno.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.adsdk.sdk.Ad;
import com.google.android.gms.ads.AdListener;
import com.telbeno.FartRevolverActivity;
import com.telbeno.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsViewTest {

	private ActivityController<FartRevolverActivity> controller;
	private AdsView adsView;

	@Before
	public void launch() throws Exception {
		Host.nameNetworks(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(FartRevolverActivity.class).setup();
		Host.draw(controller.get());
		ViewGroup content = (ViewGroup) controller.get().findViewById(android.R.id.content);
		// AdsView is the second child of the content's first child, so this cast fails if the
		// layout moves it.
		adsView = (AdsView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
		// Polls up to 200 times at 5 ms, about one second, and goes on even if the field is still
		// null.
		for (int i = 0; i < 200 && ReflectionHelpers.getField(adsView, "refreshHandler") == null; i++) {
			Thread.sleep(5);
		}
	}

	/**
	 * Gives the refresh thread time to take its messages, lets the seconds pass, waits for the expected count
	 * of MobFox loads, lets the main thread act on them, and counts them.
	 */
	private int mobfoxLoadsAfter(int seconds, int expected) throws InterruptedException {
		Thread.sleep(50);
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
		// Waits at most 40 × 50 ms; a short count is returned, not thrown, so the caller's assert
		// reports it.
		for (int i = 0; i < 40 && Host.logged("MobFox", "loadNextAd") < expected; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(50);
		ShadowLooper.idleMainLooper();
		return Host.logged("MobFox", "loadNextAd");
	}

	@Test
	public void eachNetworksAdShowsItsOwnChild() {
		assertTrue(adsView.getChildAt(0) instanceof com.adsdk.sdk.banner.AdView);
		assertTrue(adsView.getChildAt(1) instanceof com.google.android.gms.ads.AdView);
		assertEquals(0, adsView.getDisplayedChild());

		adsView.noAdFound();
		ShadowLooper.idleMainLooper();
		assertEquals(1, Host.logged("AdMob", "loadAd"));
		assertEquals(1, adsView.getDisplayedChild());

		adsView.adLoadSucceeded(new Ad());
		ShadowLooper.idleMainLooper();
		assertEquals(0, adsView.getDisplayedChild());
	}

	@Test
	public void mobFoxIsAskedAgainAfterAdMobLoadsOrFails() throws Exception {
		controller.pause().resume();
		assertEquals(0, mobfoxLoadsAfter(0, 0));
		assertEquals(1, mobfoxLoadsAfter(30, 1));
		assertEquals(1, adsView.getDisplayedChild());

		controller.pause();
		// Two pauses: one from pause().resume() above and this one.
		assertEquals(2, Host.logged("MobFox", "pause"));
		assertEquals(2, Host.logged("AdMob", "pause"));
		// While paused, thirty more seconds bring no new MobFox load.
		assertEquals(1, mobfoxLoadsAfter(30, 2));

		AdListener admob = ReflectionHelpers.getField(adsView, "admobAdListener");
		admob.onAdFailedToLoad(3);
		assertEquals(2, mobfoxLoadsAfter(30, 2));

		controller.resume();
		// Resuming asks MobFox at once, without advancing the clock.
		assertEquals(3, mobfoxLoadsAfter(0, 3));

		controller.pause().stop().destroy();
		assertEquals(1, Host.logged("AdMob", "destroy"));
		Thread refresh = ReflectionHelpers.getField(adsView, "refreshThread");
		// After destroy, the refresh thread must end within two seconds.
		refresh.join(2000);
		assertFalse(refresh.isAlive());
	}
}
