package com.telbeno;

import android.graphics.Bitmap;

import com.jalvazo.houseads.CrossPromote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * The app's start: launches FartRevolverActivity under Robolectric, its Android host here, on a phone's
 * screen, waits for the house ads' loader, saves the drawn screen as target/start.png and prints the
 * app's log. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Host.nameNetworks(RuntimeEnvironment.getApplication());
		FartRevolverActivity activity = Robolectric.buildActivity(FartRevolverActivity.class).setup().get();
		Host.draw(activity);
		Thread loader = ReflectionHelpers.getStaticField(CrossPromote.class, "loader");
		loader.join(30000);
		ShadowLooper.idleMainLooper();
		Bitmap screen = Host.draw(activity);
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Start: the screen is in target/start.png");
	}
}
