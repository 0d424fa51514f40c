/*
 * Exercises CrossPromote's house-ad flow against a local PromoServer. preLoadAds downloads and
 * parses ads.json on the loader thread, filters and orders the ads, precacheIndexAd fetches one
 * ad's image, and showAd opens the modal. Each test points preLoadAds at the server's /promo path
 * and joins CrossPromote.loader before asserting, because the results land on that thread. Both
 * callbacks append to one events list, so assertions read the order in which loads, failures and
 * clicks were reported. serve replaces the sample folder with a temporary one holding a generated
 * ads.json, and tearDown stops whichever server is current and restores the default locale.
 */
package com.jalvazo.houseads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbeno.Host;
import com.telbeno.frevolverfreev.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import promoserver.PromoServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HouseAdsTest {

	/**
	 * Served as the web root; its promo folder holds the sample ads.json, which has three ads and
	 * two label sets, and the Images folder that precache copies from.
	 */
	private static final File SAMPLE = new File("stubs/www");
	private static final String BALLOON = "com.example.balloonpop";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by both callbacks, so a test sees every report as one ordered list: a first non-debug
	 * run followed by a second one gives [loadingFailed, adsLoaded].
	 */
	private final List<String> events = new ArrayList<String>();
	private final PreLoadAdsEventsCallback preload = new PreLoadAdsEventsCallback() {
		@Override
		public void adsLoaded() {
			events.add("adsLoaded");
		}

		@Override
		public void loadingFailed() {
			events.add("loadingFailed");
		}
	};
	private final ShowAdEventsCallback show = new ShowAdEventsCallback() {
		@Override
		public void downloadClicked() {
			events.add("downloadClicked");
		}

		@Override
		public void closeClicked() {
			events.add("closeClicked");
		}
	};

	private Activity activity;
	private PromoServer server;
	/**
	 * Captured before any test changes it so tearDown can put it back; the language test sets
	 * Spanish and then French.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Host.nameNetworks(activity);
		// Port 0 is passed and the real port is read back through getPort, so urls() names the
		// current server, including after serve replaces it.
		server = new PromoServer(SAMPLE, 0);
	}

	@After
	public void tearDown() {
		// Stops the server serve left running, not only the sample one, since serve reassigns the
		// field.
		server.stop();
		Locale.setDefault(locale);
	}

	private String[] urls() {
		return new String[] { "http://127.0.0.1:" + server.getPort() + "/promo" };
	}

	/** Preloads from the server and waits for the loader, as the app's callback would. */
	private void preload(boolean debug) throws InterruptedException {
		// join blocks until the loader thread ends, so the events list and the loader's lists are
		// final when the test asserts.
		CrossPromote.preLoadAds(activity, urls(), debug, preload);
		CrossPromote.loader.join();
	}

	/** Serves a folder whose ads.json is the given one. */
	private void serve(String json) throws Exception {
		// Only one promo folder can be made per test, because TemporaryFolder.newFolder throws if
		// it already exists; precache adds Images under this same folder.
		server.stop();
		File promo = folder.newFolder("promo");
		// Written as ISO-8859-1 to match how the sample is read back as text in this class; the
		// ASCII JSON built here encodes the same either way.
		Files.write(new File(promo, "ads.json").toPath(), json.getBytes("ISO-8859-1"));
		server = new PromoServer(folder.getRoot(), 0);
	}

	/**
	 * Builds one ad with a single English description named N and described D; minWidth, minHeight
	 * and minAndroidVersion are the limits the loader checks against the device.
	 */
	private static String ad(String packageName, int minWidth, int minHeight, int minAndroidVersion) {
		return "{\"date\":\"2026-12-01\",\"packageName\":\"" + packageName + "\",\"shortCode\":\"" + packageName
				+ "\",\"minWidth\":" + minWidth + ",\"minHeight\":" + minHeight + ",\"minAndroidVersion\":"
				+ minAndroidVersion + ",\"descriptions\":[{\"language\":\"en\",\"name\":\"N\",\"description\":\"D\"}]}";
	}

	/**
	 * Wraps the ads in a document with tiers 50, 30 and 15 and one English label set whose free
	 * text is FREE.
	 */
	private static String json(String... ads) {
		return "{\"tier1\":50,\"tier2\":30,\"tier3\":15,\"labels\":[{\"language\":\"en\",\"free\":\"FREE\","
				+ "\"download\":\"Download\",\"freeAppsAndGames\":\"Apps\"}],\"ads\":[" + String.join(",", ads) + "]}";
	}

	/**
	 * Reads the loader's ordered list, which holds only the ads that survived filtering, as
	 * package names.
	 */
	private List<String> ordered() {
		List<String> names = new ArrayList<String>();
		for (AdContainer ad : CrossPromote.loader.orderedAds) {
			names.add(ad.packageName);
		}
		return names;
	}

	@Test
	public void preloadDownloadsParsesAndOrdersTheAds() throws Exception {
		preload(true);

		// Debug mode reports success on the very first run, unlike
		// firstRunReportsFailureUnlessDebug.
		assertEquals(List.of("adsLoaded"), events);
		// The downloaded ads.json is kept in the app's files dir byte for byte as served.
		assertArrayEquals(Files.readAllBytes(new File(SAMPLE, "promo/ads.json").toPath()),
				Files.readAllBytes(new File(activity.getFilesDir(), "ads.json").toPath()));
		assertEquals(50, CrossPromote.tier1);
		// The two label sets come from the sample, not from the json() helper's single one.
		assertEquals(2, CrossPromote.loader.labels.size());
		assertEquals(3, ordered().size());
		assertTrue(ordered().containsAll(List.of(BALLOON, "com.example.chesspuzzle", "com.example.skyjump")));
		assertTrue(CrossPromote.areAdsLoaded());
		assertTrue(CrossPromote.isAdAvailable());
	}

	@Test
	public void firstRunReportsFailureUnlessDebug() throws Exception {
		// The first non-debug run reports failure even though all three ads were parsed, as the
		// next assertion shows.
		preload(false);
		assertEquals(List.of("loadingFailed"), events);
		assertEquals(3, CrossPromote.loader.ads.size());

		// A second run in the same test reports success, so the first run leaves state that marks
		// later runs as not first.
		preload(false);
		assertEquals(List.of("loadingFailed", "adsLoaded"), events);
	}

	@Test
	public void adsTheDeviceCannotShowOrHasAreLeftOut() throws Exception {
		// The w360dp-h640dp xhdpi screen is 720 by 1280 pixels: wide and tall exceed it, new needs
		// Android 99, ok just fits at 720x1280 with Android 35, and installed has no limits.
		serve(json(ad("wide", 5000, 0, 0), ad("tall", 0, 5000, 0), ad("new", 0, 0, 99), ad("ok", 720, 1280, 35),
				ad("installed", 0, 0, 0)));
		PackageInfo installed = new PackageInfo();
		installed.packageName = "installed";
		// Registers installed with the package manager so the loader finds it already on the
		// device.
		shadowOf(activity.getPackageManager()).installPackage(installed);

		preload(true);

		// wide, tall and new are dropped, leaving ok and installed; installed stays in ads but is
		// kept out of the order and is reported by getInstalledApps.
		assertEquals(2, CrossPromote.loader.ads.size());
		assertEquals(List.of("ok"), ordered());
		assertEquals("installed", CrossPromote.loader.getInstalledApps());
	}

	@Test
	public void adsInATierThatNoRollReachesAreStillOrdered() throws Exception {
		// Tiers become 50, 30 and 20 and the ad's date moves into the past, so the single ad lands
		// in the tier that, as the test's name says, no roll reaches.
		serve(json(ad("old", 0, 0, 0)).replace("\"tier3\":15", "\"tier3\":20").replace("2026-12-01", "2020-01-01"));
		CrossPromote.preLoadAds(activity, urls(), true, preload);
		// A bounded join makes the test fail on the assertions instead of hanging if ordering
		// never finishes.
		CrossPromote.loader.join(10000);
		assertEquals(List.of("adsLoaded"), events);
		assertEquals(List.of("old"), ordered());
	}

	@Test
	public void aBadAdsJsonReportsFailure() throws Exception {
		// The only ad has nothing but a date that is not in the ads' date form; this must report
		// failure even in debug mode.
		serve("{\"tier1\":50,\"tier2\":30,\"tier3\":15,\"labels\":[],\"ads\":[{\"date\":\"yesterday\"}]}");
		preload(true);
		assertEquals(List.of("loadingFailed"), events);
		assertFalse(CrossPromote.areAdsLoaded());
	}

	@Test
	public void aCachedAdsJsonIsParsedFirstThenRefreshed() throws Exception {
		File cached = new File(activity.getFilesDir(), "ads.json");
		// Plants a cached ads.json with one ad, cached, before the preload, as an earlier run
		// would leave it.
		Files.write(cached.toPath(), json(ad("cached", 0, 0, 0)).getBytes("ISO-8859-1"));

		preload(true);

		// The order comes from the cached file, while the file itself is then overwritten by the
		// served copy.
		assertEquals(List.of("cached"), ordered());
		assertArrayEquals(Files.readAllBytes(new File(SAMPLE, "promo/ads.json").toPath()),
				Files.readAllBytes(cached.toPath()));
	}

	@Test
	public void aDownloadCutShortLeavesNoFileToBeTakenAsCurrent() throws Exception {
		File cached = new File(activity.getFilesDir(), "ads.json");
		Files.write(cached.toPath(), json(ad("cached", 0, 0, 0)).getBytes("ISO-8859-1"));
		// Announces 100 bytes of every file and sends 10, as a dropped connection does.
		final ServerSocket cut = new ServerSocket(0);
		// Serves until cut is closed: accept then throws, the catch ends the loop and the thread
		// exits.
		new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						Socket socket = cut.accept();
						BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						// Skips the request headers up to the blank line that ends them before
						// answering.
						while (!request.readLine().isEmpty()) {
						}
						socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes());
						socket.close();
					}
				} catch (IOException e) {
				}
			}
		}.start();

		CrossPromote.preLoadAds(activity, new String[] { "http://127.0.0.1:" + cut.getLocalPort() + "/promo" }, true,
				preload);
		CrossPromote.loader.join();

		// The cached ads still drive the order, the partial download leaves no ads.json behind,
		// and a fresh download from the same server returns false.
		assertEquals(List.of("cached"), ordered());
		assertFalse(cached.exists());
		assertFalse(CrossPromote.loader.downloadFile(CrossPromote.REMOTE_FILE_TYPE_JSON, "ads.json", "ads.json"));
		// Closing the socket also stops the serving thread through its pending accept.
		cut.close();
	}

	/** Preloads a server with BALLOON as the only ad, then precaches its image. */
	private void precache(boolean debug) throws Exception {
		// Renames the ad so the modal's name field can be checked against Balloon Pop.
		serve(json(ad(BALLOON, 0, 0, 0)).replace("\"N\"", "\"Balloon Pop\""));
		// Nests Images under the promo folder serve made, holding the one image the precache
		// downloads.
		File images = folder.newFolder("promo", "Images");
		Files.copy(new File(SAMPLE, "promo/Images/" + BALLOON + ".jpg").toPath(),
				new File(images, BALLOON + ".jpg").toPath());
		preload(debug);
		// Index 0 is the first ordered ad, here BALLOON; the precache reports through the same
		// callback as the preload.
		CrossPromote.precacheIndexAd(activity, 0, preload);
		// precacheIndexAd returns before it reports, so the test waits up to 500 × 10 ms, five
		// seconds, for a second event.
		for (int i = 0; i < 500 && events.size() < 2; i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void precacheFetchesTheFirstAdsImage() throws Exception {
		precache(true);
		// One adsLoaded comes from the preload and one from the image precache.
		assertEquals(List.of("adsLoaded", "adsLoaded"), events);
		assertArrayEquals(Files.readAllBytes(new File(SAMPLE, "promo/Images/" + BALLOON + ".jpg").toPath()),
				Files.readAllBytes(new File(activity.getFilesDir(), BALLOON + ".jpg").toPath()));
	}

	@Test
	public void showOpensTheModalOnceADayUnlessDebug() throws Exception {
		// Non-debug, so the once-a-day rule applies.
		precache(false);
		assertFalse(CrossPromote.isAlreadyShowedToday());

		assertTrue(CrossPromote.showAd(activity, show));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Balloon Pop", ((TextView) dialog.findViewById(R.id.txtName)).getText().toString());
		assertEquals("D", ((TextView) dialog.findViewById(R.id.txtDescription)).getText().toString());
		assertEquals("FREE", ((TextView) dialog.findViewById(R.id.txtFree)).getText().toString());
		// A width over 300 pixels shows that a decoded image was set on the view.
		assertTrue(((ImageView) dialog.findViewById(R.id.imgImage)).getDrawable().getIntrinsicWidth() > 300);
		assertTrue(CrossPromote.isAlreadyShowedToday());

		// The close button both dismisses the modal and reports closeClicked.
		dialog.findViewById(R.id.btnClose).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("closeClicked", events.get(events.size() - 1));

		// Same day, so showAd refuses; once resetLastDayAd clears the day, it shows again.
		assertFalse(CrossPromote.showAd(activity, show));
		CrossPromote.resetLastDayAd();
		assertTrue(CrossPromote.showAd(activity, show));
		dialog = ShadowDialog.getLatestDialog();
		// Back dismisses the modal and reports the same closeClicked as the close button.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		assertEquals("closeClicked", events.get(events.size() - 1));

		// A debug preload lets showAd open the modal although it was already shown today.
		preload(true);
		assertTrue(CrossPromote.showAd(activity, show));
		// After finish, showAd refuses even with the day reset and debug set by the last preload.
		CrossPromote.finish();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		CrossPromote.resetLastDayAd();
		assertFalse(CrossPromote.showAd(activity, show));
	}

	@Test
	public void theModalFitsTheScreenAfterARotation() throws Exception {
		precache(true);
		// Rotates the 720x1280 screen to 1280x720; the modal's image must shrink to fit it.
		RuntimeEnvironment.setQualifiers("+land");
		Activity landscape = Robolectric.buildActivity(Activity.class).setup().get();

		assertTrue(CrossPromote.showAd(landscape, show));

		ViewGroup.LayoutParams image = ShadowDialog.getLatestDialog().findViewById(R.id.imgImage).getLayoutParams();
		assertTrue(image.width + "x" + image.height, image.width <= 1280 && image.height <= 720);
	}

	@Test
	public void tappingTheImageOpensTheStoreAndIsTracked() throws Exception {
		precache(true);
		CrossPromote.showAd(activity, show);
		Dialog dialog = ShadowDialog.getLatestDialog();

		dialog.findViewById(R.id.imgImage).performClick();

		// The store link carries a URL-encoded referrer whose campaign is the app's package.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=" + BALLOON + "&referrer=utm_source%3DCrossPromoting%26utm_medium"
				+ "%3Dreferral%26utm_content%3DModal%26utm_campaign%3Dcom.telbeno.frevolverfreev",
				intent.getDataString());
		assertFalse(dialog.isShowing());
		assertEquals("downloadClicked", events.get(events.size() - 1));
		// The tap is also logged under GAV3 with the ad's package as ec and Download (Modal) as
		// ea.
		String hit = Host.lastLogged("GAV3");
		assertTrue(hit, hit.contains("&ec=" + BALLOON) && hit.contains("&ea=Download (Modal)"));
	}

	@Test
	public void theStoreFallsBackToTheWebWhereNoMarketAppAnswers() throws Exception {
		precache(true);
		CrossPromote.showAd(activity, show);
		// From here startActivity only starts intents that some installed activity resolves, so
		// the market link, with no handler, starts nothing.
		shadowOf(activity.getApplication()).checkActivities(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.imgImage).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Once an https handler exists, the next tap falls back to the web store page with a
		// referrer.
		Host.openLinks(activity, "https");

		ShadowDialog.getLatestDialog().findViewById(R.id.imgImage).performClick();

		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
				.startsWith("https://play.google.com/store/apps/details?id=" + BALLOON + "&referrer="));
	}

	@Test
	public void theModalSpeaksTheDeviceLanguageOrEnglish() throws Exception {
		// Raises the sample's other two ads to a minWidth of 5000, past the 720-pixel screen, so
		// BALLOON is the only ad left to show.
		serve(new String(Files.readAllBytes(new File(SAMPLE, "promo/ads.json").toPath()), "ISO-8859-1")
				.replace("\"cp\",\n      \"minWidth\": 320", "\"cp\",\n      \"minWidth\": 5000")
				.replace("\"minWidth\": 480", "\"minWidth\": 5000"));
		preload(true);
		assertEquals(List.of(BALLOON), ordered());

		// Spanish has its own name and free label in the sample.
		Locale.setDefault(new Locale("es"));
		CrossPromote.showAd(activity, show);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Revienta Globos", ((TextView) dialog.findViewById(R.id.txtName)).getText().toString());
		assertEquals("GRATIS", ((TextView) dialog.findViewById(R.id.txtFree)).getText().toString());

		// French gets the English texts.
		Locale.setDefault(Locale.FRENCH);
		CrossPromote.showAd(activity, show);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("Balloon Pop", ((TextView) dialog.findViewById(R.id.txtName)).getText().toString());
		assertEquals("FREE", ((TextView) dialog.findViewById(R.id.txtFree)).getText().toString());
	}
}
