// Stand-in for Google Analytics v3's Tracker (an analytics service, not served as a jar): it sends nothing
// anywhere and writes each hit to the log instead.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	static final String LOG_TAG = "GAV3";

	private final String trackingId;
	private final Map<String, String> fields = new HashMap<String, String>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	/**
	 * Logs the hit: the fields set on this tracker, overridden by those of the sent map.
	 */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		Log.i(LOG_TAG, "hit " + trackingId + " " + hit);
	}
}
