/*
 * Drives FartRevolverActivity the way a player would: it draws frames through Host.draw and taps
 * the gun's hit zones and drawn buttons at positions read from FartRevolverView's fields. It then
 * checks the shared FartRevolver state, the sounds played, pixel colours and tracker log lines.
 * launch finds the game view as the first child of the content root's first child, and the first
 * draw adds the banner AdsView beside it and creates the audio engine. For that reason the helpers
 * draw before they tap.
 */
package com.telbeno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telbeno.ads.AdsView;
import com.telbeno.frevolverfreev.R;
import com.telbeno.gui.TetriButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FartRevolverActivityTest {

	private ActivityController<FartRevolverActivity> controller;
	private FartRevolverActivity activity;
	private FartRevolver app;
	private ViewGroup root;
	private FartRevolverView view;

	@Before
	public void launch() {
		Host.nameNetworks(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(FartRevolverActivity.class).setup();
		activity = controller.get();
		app = (FartRevolver) activity.getApplication();
		root = (ViewGroup) activity.findViewById(android.R.id.content);
		root = (ViewGroup) root.getChildAt(0);
		view = (FartRevolverView) root.getChildAt(0);
	}

	/** Draws a frame, then taps the centre of the gun's hit zone that the view's field names. */
	private void tapZone(String zone) {
		Host.draw(activity);
		// The zone is a point given as fractions of the gun bitmap's size.
		PointF point = ReflectionHelpers.getField(view, zone);
		Bitmap gun = ReflectionHelpers.getStaticField(FartRevolverView.class, "GUN_COCKED");
		float dy = app.getAdHeight();
		// The gun is centred across the width and vertically in the area below the banner: at 1280
		// pixels high with a 100-pixel banner, y = (1180 - gun height) / 2 + 100.
		float x = (view.getWidth() - gun.getWidth()) / 2f;
		float y = ((view.getHeight() - dy - gun.getHeight()) / 2f) + dy;
		Host.tap(view, x + (point.x * gun.getWidth()), y + (point.y * gun.getWidth()));
	}

	/** Draws a frame, then taps the middle of the drawn button that the view's field names. */
	private TetriButton press(String button) {
		Host.draw(activity);
		TetriButton b = ReflectionHelpers.getField(view, button);
		// Taps the centre of the button's bounds.
		Host.tap(view, b.getX() + (b.getWidth() / 2), b.getY() + (b.getHeight() / 2));
		return b;
	}

	/** Whether the sound of that raw id was played since the last call. */
	private boolean played(int rawId) {
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(app.getAudioEngine(), "soundPool"));
		boolean played = pool.wasResourcePlayed(rawId);
		// Clearing after each check makes the next call see only the sounds played since this one.
		pool.clearPlayed();
		return played;
	}

	private int gunColour() {
		Bitmap frame = Host.draw(activity);
		// The centre pixel lies on the gun, so its colour shows whether the hammer is cocked.
		return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
	}

	@Test
	public void firstDrawInitialisesTheGameAndAddsTheBanner() {
		// Before any draw there is no audio engine and only the game view.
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
		// The 640-pixel banner sits at the right of the 720-pixel screen: leftMargin 720 - 640 =
		// 80.
		assertEquals(720 - 640, banner.leftMargin);
	}

	@Test
	public void cockZoneTogglesTheHammer() {
		tapZone("cockPoint");
		assertTrue(app.isCocked());
		assertTrue(played(R.raw.gun_cock));
		// Cocking turns the centre pixel orange; uncocking turns it back to grey.
		assertEquals(Color.rgb(0xe0, 0x80, 0x20), gunColour());
		assertTrue(Host.lastLogged("GAV3"), Host.lastLogged("GAV3").contains("&cd=/free/cock"));

		tapZone("cockPoint");
		assertFalse(app.isCocked());
		assertTrue(played(R.raw.gun_uncock));
		assertEquals(Color.rgb(0x90, 0x90, 0x98), gunColour());
	}

	@Test
	public void cylinderZoneSpinsToARandomChamber() {
		Set<Integer> positions = new HashSet<Integer>();
		// Thirty spins should land on more than one of the six chambers.
		for (int i = 0; i < 30; i++) {
			tapZone("cilinderPoint");
			assertTrue(played(R.raw.spin_chamber));
			positions.add(app.getPosition());
		}
		assertTrue(positions.toString(), positions.size() > 1 && positions.size() <= 6);
		for (int p : positions) {
			assertTrue(p >= 0 && p < 6);
		}
		assertTrue(Host.lastLogged("GAV3").contains("&cd=/free/spin"));
	}

	@Test
	public void triggerFiresTheRoundUnderTheHammer() throws Exception {
		tapZone("cockPoint");
		// Chamber 0 starts loaded, so the cocked trigger fires it with big_fart.
		tapZone("triggerPoint");

		assertTrue(played(R.raw.big_fart));
		assertEquals(Fart.NONE, app.getChamber()[0]);
		// Firing empties chamber 0, advances to chamber 1 and drops the hammer.
		assertEquals(1, app.getPosition());
		assertFalse(app.isCocked());
		assertTrue(Host.lastLogged("GAV3").contains("&cd=/free/shoot"));
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// Polled for up to a second, because the vibration isn't recorded yet when the tap
		// returns.
		for (int i = 0; i < 100 && shadowOf(vibrator).getMilliseconds() == 0; i++) {
			Thread.sleep(10);
		}
		assertEquals(900, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void eachColourHasItsSoundAndEmptyChambersClick() {
		// With green already in chamber 0, red and blue fill chambers 1 and 2, so three pulls fire
		// green, red and blue, each with its own sound; the trigger fires without cocking.
		press("loadRedButton");
		press("loadBlueButton");
		tapZone("triggerPoint");
		assertTrue(played(R.raw.big_fart));
		tapZone("triggerPoint");
		assertTrue(played(R.raw.big_fart_2));
		tapZone("triggerPoint");
		assertTrue(played(R.raw.big_fart_1));

		// Chamber 3 is empty: uncocked it plays one click, cocked it plays another and the hammer
		// drops.
		tapZone("triggerPoint");
		assertTrue(played(R.raw.gun_fire_empty_uncocked));
		tapZone("cockPoint");
		tapZone("triggerPoint");
		assertTrue(played(R.raw.gun_fire_empty));
		assertFalse(app.isCocked());

		// The sixth pull wraps the position from 5 back to 0.
		tapZone("triggerPoint");
		assertEquals(0, app.getPosition());
	}

	@Test
	public void loadButtonsFillTheLowestEmptyChamberUntilFull() {
		// Chamber 0 starts green, so five loads fill chambers 1 to 5 in the order pressed.
		press("loadRedButton");
		assertTrue(played(R.raw.gun_reload));
		press("loadBlueButton");
		press("loadGreenButton");
		press("loadRedButton");
		TetriButton green = press("loadGreenButton");
		assertArrayEquals(new Fart[] { Fart.GREEN, Fart.RED, Fart.BLUE, Fart.GREEN, Fart.RED, Fart.GREEN },
				app.getChamber());
		assertFalse(green.isEnabled());
		// Clears the reload sounds of the loads so far.
		played(R.raw.gun_reload);

		// A full cylinder ignores a load: no sound, and the last chamber keeps its green.
		press("loadBlueButton");
		assertFalse(played(R.raw.gun_reload));
		assertEquals(Fart.GREEN, app.getChamber()[5]);

		// Firing empties chamber 0, which re-enables loading, and the next load goes there.
		tapZone("triggerPoint");
		assertTrue(green.isEnabled());
		press("loadBlueButton");
		assertEquals(Fart.BLUE, app.getChamber()[0]);
	}

	@Test
	public void showCluesTogglesTheHints() {
		TetriButton clues = press("showCluesButton");
		assertTrue(app.isPaintClues());
		assertEquals("Hide Clues", clues.getText());
		assertTrue(played(R.raw.menu_select));

		press("showCluesButton");
		assertFalse(app.isPaintClues());
		assertEquals("Show Clues", clues.getText());
	}

	@Test
	public void giveFiveStarsOpensTheStoreWhereThereIsOne() throws Exception {
		// Only intents that some installed activity resolves are started, so with no store app
		// nothing opens.
		shadowOf(activity.getApplication()).checkActivities(true);
		press("giveFiveStarsButton");
		assertTrue(played(R.raw.menu_select));
		assertNull(shadowOf(activity).getNextStartedActivity());

		Host.openLinks(activity, "market");
		press("giveFiveStarsButton");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The store link names the app's own package.
		assertEquals("market://details?id=com.example.fartrevolver", intent.getDataString());
	}

	@Test
	public void backKeyFinishes() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lifecycleReportsToTheTrackerAndDestroyUnregisters() {
		// setup already reported the start; pause and stop report the stop.
		assertEquals("activityStart com.telbeno.FartRevolverActivity", Host.lastLogged("GAV3"));
		Host.draw(activity);
		controller.pause().stop();
		assertEquals("activityStop com.telbeno.FartRevolverActivity", Host.lastLogged("GAV3"));
		controller.destroy();
		// After destroy, a tap plays nothing.
		tapZone("cockPoint");
		assertFalse(played(R.raw.gun_cock));
		// PlayerBase's state 0 is released.
		assertEquals(0, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(app.getAudioEngine(), "soundPool"),
				"mState"));
	}
}
