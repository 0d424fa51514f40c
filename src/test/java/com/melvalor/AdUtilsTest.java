/*
 * Covers AdUtils' helpers for committing a preferences editor, turning bytes into hex, escaping
 * non-ASCII text, reading a stream to a string and reading a bundle value.
 */
package com.melvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {

	@Test
	public void applyCommitsTheEditor() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ads", Context.MODE_PRIVATE);
		AdUtils.apply(prefs.edit().putString("key", "value"));
		// Read straight after apply, so the edit must already be visible through the same
		// preferences.
		assertEquals("value", prefs.getString("key", null));
	}

	@Test
	public void bytesBecomeHexAndHighBytesAreEscaped() {
		assertEquals("0f", AdUtils.byteToHex((byte) 0x0f));
		// 0xab is negative as a Java byte; it must still give two lowercase digits, not a
		// sign-extended string.
		assertEquals("ab", AdUtils.byteToHex((byte) 0xab));
		String escape = AdDefines.c("");
		// é is the UTF-8 bytes c3 a9, each written after an escape, while the ASCII characters
		// pass through unchanged.
		assertEquals("caf" + escape + "c3" + escape + "a9!", AdUtils.convert("caf\u00e9!"));
	}

	@Test
	public void streamsAreReadToTheEndAndClosed() {
		final boolean[] closed = { false };
		ByteArrayInputStream in = new ByteArrayInputStream("one\ntwo\n".getBytes()) {
			@Override
			public void close() throws IOException {
				closed[0] = true;
			}
		};
		String end = AdJSInterface.c("");
		assertEquals("one" + end + "two" + end, AdUtils.convertStreamToString(in));
		// The stream must be closed once it has been read to the end.
		assertTrue(closed[0]);

		Bundle bundle = new Bundle();
		bundle.putString("url", "http://ads.example/");
		assertEquals("http://ads.example/", AdUtils.getData("url", bundle));
	}
}
