/*
 * Holds the revolver state shared by the app's screens: a six-slot chamber, the current slot
 * index, the cocked and paint-clue flags, the audio engine and the ad size in pixels. The
 * constructor loads one GREEN round in slot 0 and leaves the other slots NONE. init must run with
 * an Activity context before getAudioEngine returns anything but null or the ad sizes return
 * anything but zero. trackPageView reports screen views to Google Analytics under a free or paid
 * path.
 */
package com.telbeno;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.TypedValue;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.telbeno.audio.AudioEngine;

/**
 * Application class, holds all settings and state of the components. The State is persistent on
 * orientation change.
 */
public class FartRevolver extends Application {

	public static final int CHAMBER_SIZE = 6;
	public static final boolean DEBUG = false;
	/**
	 * Each store flag becomes true whenever DEBUG is true.
	 */
	public static final boolean AMAZON_STORE = DEBUG || false;
	public static final boolean SLIDE_ME_STORE = DEBUG || false;
	public static final boolean SAMSUNG_STORE = DEBUG || false;
	public static final boolean FREE_VERSION = DEBUG || true;
	public static final boolean ADMOB_ONLY = DEBUG || false;

	//views references
	private Activity activity;
	private AudioEngine audioEngine = null;

	//state and setting
	private boolean paintClues = false;
	private boolean cocked = false;
	/**
	 * getChamber returns this array itself, so callers change the state held here directly.
	 */
	private final Fart[] chamber = new Fart[CHAMBER_SIZE];
	/**
	 * setPosition stores any value as given, so callers must keep it within 0 to CHAMBER_SIZE - 1
	 * before using it as a chamber index.
	 */
	private int position = 0;

	private float adHeight = 0;
	private float adWidth = 0;

	public FartRevolver() {
		//initialize the chamber
		chamber[0] = Fart.GREEN;
		for (int i = 1; i < chamber.length; i++) {
			chamber[i] = Fart.NONE;
		}
	}

	public void init(Context context) {
		// The cast throws ClassCastException unless context is an Activity.
		this.activity = (Activity) context;
		this.audioEngine = new AudioEngine(context);
		// Converts dp to pixels for the screen density: at density 2.0, 50 dp gives 100 px here
		// and 320 dp gives 640 px below.
		adHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
		adWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, context.getResources().getDisplayMetrics());

	}

	public void trackPageView(String name) {
		// Get tracker.
		Tracker t = EasyTracker.getInstance(this);
		// Set screen name.
		// Where path is a String representing the screen name.
		t.set("&cd", "/" + (FREE_VERSION ? "free" : "paid") + "/" + name);

		// Send a screen view.
		t.send(MapBuilder
				.createAppView()
				.build()
		);
	}

	public boolean dispatch() {
		return false;
	}

	public float getAdHeight() {
		return adHeight;
	}

	public float getAdWidth() {
		return adWidth;
	}

	public AudioEngine getAudioEngine() {
		return audioEngine;
	}

	public boolean isPaintClues() {
		return paintClues;
	}

	public void setPaintClues(boolean paintClues) {
		this.paintClues = paintClues;
	}

	public boolean isCocked() {
		return cocked;
	}

	public void setCocked(boolean cocked) {
		this.cocked = cocked;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public Fart[] getChamber() {
		return chamber;
	}
}
