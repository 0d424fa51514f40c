package com.telbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telbeno.ads.AdsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FartRevolverActivityTest {

	private ActivityController<FartRevolverActivity> controller;
	private FartRevolverActivity activity;
	private FartRevolver app;
	private ViewGroup root;

	@Before
	public void launch() {
		Host.nameNetworks(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(FartRevolverActivity.class).setup();
		activity = controller.get();
		app = (FartRevolver) activity.getApplication();
		root = (ViewGroup) activity.findViewById(android.R.id.content);
		root = (ViewGroup) root.getChildAt(0);
	}

	@Test
	public void firstDrawInitialisesTheGameAndAddsTheBanner() {
		assertNull(app.getAudioEngine());
		assertEquals(1, root.getChildCount());

		Host.draw(activity);

		assertNotNull(app.getAudioEngine());
		assertEquals(100f, app.getAdHeight(), 0.01f);
		assertEquals(640f, app.getAdWidth(), 0.01f);
		assertTrue(root.getChildAt(0) instanceof FartRevolverView);
		assertTrue(root.getChildAt(1) instanceof AdsView);
		RelativeLayout.LayoutParams banner = (RelativeLayout.LayoutParams) root.getChildAt(1).getLayoutParams();
		assertEquals(100, banner.height);
		assertEquals(720 - 640, banner.leftMargin);
	}
}
