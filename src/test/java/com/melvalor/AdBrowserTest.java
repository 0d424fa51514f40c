/*
 * Checks AdBrowser, an activity that loads the URL from EXTRA_URL in a web view under a toolbar.
 * The web view has id 101 and the toolbar id 100, whose children in order are back, forward,
 * refresh and close. Boolean extras hide the first three buttons; without those extras all four
 * show.
 */
package com.melvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdBrowserTest {

	private static final String URL = "http://ads.example/landing";

	private AdBrowser open(boolean showButtons) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdBrowser.class)
				.putExtra(AdBrowser.EXTRA_URL, URL);
		if (!showButtons) {
			intent.putExtra(AdBrowser.EXTRA_SHOW_BACK, false).putExtra(AdBrowser.EXTRA_SHOW_FORWARD, false)
					.putExtra(AdBrowser.EXTRA_SHOW_REFRESH, false);
		}
		// setup takes the activity through create, start and resume, so the web view has already
		// been asked to load the URL.
		return Robolectric.buildActivity(AdBrowser.class, intent).setup().get();
	}

	@Test
	public void loadsTheUrlAndItsButtonsDriveTheWebView() {
		AdBrowser browser = open(true);
		ShadowWebView web = shadowOf((WebView) browser.findViewById(101));
		ViewGroup toolbar = (ViewGroup) browser.findViewById(100);
		assertEquals(URL, web.getLastLoadedUrl());

		// Two history entries make back and forward possible, so those buttons act on the web view
		// instead of finishing.
		web.pushEntryToHistory(URL + "/1");
		web.pushEntryToHistory(URL + "/2");
		toolbar.getChildAt(0).performClick();
		assertEquals(1, web.getGoBackInvocations());
		toolbar.getChildAt(1).performClick();
		assertEquals(1, web.getGoForwardInvocations());
		toolbar.getChildAt(2).performClick();
		assertEquals(1, web.getReloadInvocations());
		assertFalse(browser.isFinishing());

		// With no history left, back finishes the activity instead.
		web.setCanGoBack(false);
		toolbar.getChildAt(0).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void closeFinishes() {
		AdBrowser browser = open(true);
		((ViewGroup) browser.findViewById(100)).getChildAt(3).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void extrasHideTheBackForwardAndRefreshButtons() {
		ViewGroup toolbar = (ViewGroup) open(false).findViewById(100);
		for (int i = 0; i < 3; i++) {
			assertEquals(View.GONE, toolbar.getChildAt(i).getVisibility());
		}
		assertEquals(View.VISIBLE, toolbar.getChildAt(3).getVisibility());
		// Without the extras, refresh stays visible, so the buttons show by default.
		assertEquals(View.VISIBLE, ((ViewGroup) open(true).findViewById(100)).getChildAt(2).getVisibility());
	}
}
