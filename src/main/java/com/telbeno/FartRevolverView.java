/*
 * Draws an interactive revolver game and turns touches into game actions on the chamber and
 * position held by the FartRevolver object. A tap inside one of three circular hot spots on the
 * gun image cocks or uncocks the gun, spins the cylinder or fires, and each action notifies the
 * registered GunListener objects. A shot with a loaded slot empties it and starts a short
 * background thread that shakes the gun and shows coloured smoke, writing offsets that onDraw
 * reads. Buttons drawn along the bottom load red, green or blue bullets; finger moves arm them and
 * lifting the finger clicks them. The first onDraw initialises the application and builds the
 * static scaled bitmaps, so taps on the gun are ignored until the view has been drawn once.
 */
package com.telbeno;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Vibrator;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.telbeno.event.GunListener;
import com.telbeno.frevolverfreev.R;
import com.telbeno.gui.TetriButton;
import com.telbeno.gui.event.TetriButtonListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FartRevolverView extends View {

	/**
	 * Static, so every instance of this view shares them; they are rebuilt in onDraw whenever the
	 * size changes or the background is still null.
	 */
	private static Bitmap	    BACKGROUND_IMG	 = null;
	private static Bitmap	    GUN_COCKED		 = null;
	private static Bitmap	    GUN_UNCOCKED	 = null;
	private static Bitmap	    FART_SMOKE_RED	 = null;
	private static Bitmap	    FART_SMOKE_GREEN = null;
	private static Bitmap	    FART_SMOKE_BLUE  = null;

	/**
	 * One paint is shared by all drawing; text size and colour are changed on it repeatedly, so
	 * each block sets what it needs before drawing.
	 */
	private final Paint	        paint		     = new Paint();
	private final Rect	        textBounds	     = new Rect();

	/**
	 * Set by onSizeChanged and cleared by onDraw once the bitmaps have been rebuilt for the new
	 * size.
	 */
	private boolean	            sizeChanged	     = false;
	private boolean	            appNotInitialized = true;

	private FartRevolver	    fartRevolver	 = null;

	/**
	 * Hot-spot radius as a fraction of the scaled gun width.
	 */
	private final float	        radius;

	/**
	 * Hot-spot centres. Both coordinates are fractions of the gun width, not height, and are
	 * offset from the gun's top-left corner.
	 */
	private final PointF	    cockPoint;
	private final PointF	    cilinderPoint;
	private final PointF	    triggerPoint;

	private final List<GunListener>	listeners;

	/**
	 * Animation offsets written by the smoke thread and read by onDraw; they are only used while
	 * farting is not NONE.
	 */
	private float	            fartx	 	     = 0;
	private float	            farty		     = 0;

	/**
	 * Colour of the shot being animated, or NONE when no animation runs.
	 */
	private Fart	            farting		     = Fart.NONE;

	private final TetriButton	loadRedButton	 = new TetriButton("Red");
	private final TetriButton	loadGreenButton	 = new TetriButton("Green");
	private final TetriButton	loadBlueButton	 = new TetriButton("Blue");
	private final TetriButton	showCluesButton	 = new TetriButton("Show Clues");
	private final TetriButton	giveFiveStarsButton	= new TetriButton("Give 5 Stars");

	private Vibrator	        vibrator		 = null;

	public FartRevolverView(final Context context, final FartRevolver fartRevolver) {
		super(context);

		radius = 0.1f;
		cockPoint = new PointF(0.7f, 0.1f);
		cilinderPoint = new PointF(0.44f, 0.16f);
		triggerPoint = new PointF(0.49f, 0.39f);

		listeners = new ArrayList<GunListener>();

		this.fartRevolver = fartRevolver;

		// Installs the touch listener that drives the hot spots and the buttons.
		createInteractionListeners();

		// start with one green bullet
		this.fartRevolver.getChamber()[0] = Fart.GREEN;

		// Used for a 900 ms vibration each time a loaded slot is fired.
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		// Each load button puts one bullet in the first empty slot and then disables all three
		// load buttons once every slot is filled; fire() enables them again.
		loadRedButton.addListener(new TetriButtonListener() {

			@Override
			public void buttonPressed() {

				reload(Fart.RED);

				loadRedButton.setEnabled(!isFull());
				loadGreenButton.setEnabled(!isFull());
				loadBlueButton.setEnabled(!isFull());

				postInvalidate();
			}

			@Override
			public void buttonActivated() {}
		});
		loadRedButton.setVisible(true);

		loadGreenButton.addListener(new TetriButtonListener() {

			@Override
			public void buttonPressed() {

				reload(Fart.GREEN);

				loadRedButton.setEnabled(!isFull());
				loadGreenButton.setEnabled(!isFull());
				loadBlueButton.setEnabled(!isFull());

				postInvalidate();
			}

			@Override
			public void buttonActivated() {}
		});
		loadGreenButton.setVisible(true);

		loadBlueButton.addListener(new TetriButtonListener() {

			@Override
			public void buttonPressed() {
				reload(Fart.BLUE);

				loadRedButton.setEnabled(!isFull());
				loadGreenButton.setEnabled(!isFull());
				loadBlueButton.setEnabled(!isFull());
				
				postInvalidate();
			}

			@Override
			public void buttonActivated() {}
		});
		loadBlueButton.setVisible(true);

		// Toggles whether onDraw overlays the hot-spot circles and their labels, and swaps the
		// button text to match.
		showCluesButton.addListener(new TetriButtonListener() {

			@Override
			public void buttonPressed() {

				FartRevolverView.this.fartRevolver.setPaintClues(!(FartRevolverView.this.fartRevolver.isPaintClues()));

				showCluesButton.setText(FartRevolverView.this.fartRevolver.isPaintClues() ? "Hide Clues" : "Show Clues");

				FartRevolverView.this.fartRevolver.getAudioEngine().play(R.raw.menu_select);

				postInvalidate();
			}

			@Override
			public void buttonActivated() {}
		});
		showCluesButton.setVisible(true);

		giveFiveStarsButton.addListener(new TetriButtonListener() {

			@Override
			public void buttonPressed() {
				FartRevolverView.this.fartRevolver.getAudioEngine().play(R.raw.menu_select);

				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.example.fartrevolver"));

				// The view intent is only started when some activity resolves it, so a device
				// without a matching store app does nothing instead of failing to start an
				// activity.
				if (isCallable(intent)) context.startActivity(intent);
			}

			@Override
			public void buttonActivated() {}
		});
		giveFiveStarsButton.setVisible(true);
		
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setSubpixelText(true);
	}

	private boolean checkSamsungStore() {
        final Intent intent = new Intent();
        intent.setData( Uri.parse( "samsungapps://ProductDetail/com.example.fartrevolver" ) );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
        return isCallable( intent );

    }
    
    /**
     * Asks the package manager for activities matching the intent with MATCH_DEFAULT_ONLY, and
     * returns true if it finds at least one.
     */
    private boolean isCallable( final Intent intent ) {
            final List< ResolveInfo > list = fartRevolver.getPackageManager().queryIntentActivities( intent,
                            PackageManager.MATCH_DEFAULT_ONLY );
            return list.size() > 0;

    }

	/**
	 * Fills the first empty slot and then tells the listeners. On a full chamber it does nothing,
	 * so getNextBulletSlot never returns -1 here.
	 */
	private void reload(final Fart fart) {
		if (!isFull()) {
			fartRevolver.getChamber()[getNextBulletSlot()] = fart;

			for (final GunListener l : listeners) {
				l.gunReload();
			}
		}
	}

	/**
	 * @return the next free slot, or -1 if the chamber is full
	 */
	private int getNextBulletSlot() {
		// Scans from slot 0, so bullets fill the lowest free index first regardless of the current
		// firing position.
		for (int i = 0; i < FartRevolver.CHAMBER_SIZE; i++) {
			if (Fart.NONE == fartRevolver.getChamber()[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True only when no slot holds NONE; it stops at the first empty slot it finds.
	 */
	private boolean isFull() {
		boolean isFull = true;
		for (final Fart f : fartRevolver.getChamber()) {
			if (Fart.NONE == f) {
				isFull = false;
				break;
			}
		}
		return isFull;
	}

	/**
	 * Counts the non-NONE slots for the "loaded/size" label drawn next to the load buttons.
	 */
	private int getBulletsCount() {
		int bulletsCnt = 0;
		for (final Fart f : fartRevolver.getChamber()) {
			if (Fart.NONE != f) {
				bulletsCnt++;
			}
		}
		return bulletsCnt;
	}

	private void createInteractionListeners() {

		// touch handling
		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent e) {

				// A press only hits the gun once onDraw has created the gun bitmaps. The gun
				// position repeats the layout used in onDraw: it is centred horizontally and
				// centred vertically in the area below the ad height dy.
				if ((null != GUN_UNCOCKED) && (null != GUN_COCKED) && (e.getAction() == MotionEvent.ACTION_DOWN)) {

					final float dy = fartRevolver.getAdHeight();

					final float x = (getWidth() - FartRevolverView.GUN_UNCOCKED.getWidth()) / 2f;
					final float y = ((getHeight() - dy - FartRevolverView.GUN_UNCOCKED.getHeight()) / 2f) + dy;

					// Hot spots scale with the gun width. For a 500 px wide gun, r is 50 px and
					// the cock spot sits 350 px right of and 50 px below the gun's corner.
					final float ds = GUN_COCKED.getWidth();
					final float r = ds * radius;
					// Checks run in the order cock, cylinder, trigger, so where two circles
					// overlap the earlier action wins.
					if (checkPoint(e.getX(), e.getY(), x + (cockPoint.x * ds), y + (cockPoint.y * ds), r)) {
						cock();
					} else if (checkPoint(e.getX(), e.getY(), x + (cilinderPoint.x * ds), y + (cilinderPoint.y * ds), r)) {
						spinChamber();
					} else if (checkPoint(e.getX(), e.getY(), x + (triggerPoint.x * ds), y + (triggerPoint.y * ds), r)) {
						fire();
					}
				} else if (MotionEvent.ACTION_MOVE == e.getAction()) {
					moved(e.getX(), e.getY());
				} else if (MotionEvent.ACTION_UP == e.getAction()) {
					released(e.getX(), e.getY());
				}
				// Returning true consumes the press, so this listener also receives the later MOVE
				// and UP events that arm and click the buttons.
				return true;
			}
		});
	}

	/**
	 * Arms only the buttons under the finger, which gives pressed-state feedback while dragging.
	 */
	private void moved(final float x, final float y) {
		loadRedButton.setArmed(loadRedButton.contains(x, y));
		loadGreenButton.setArmed(loadGreenButton.contains(x, y));
		loadBlueButton.setArmed(loadBlueButton.contains(x, y));
		showCluesButton.setArmed(showCluesButton.contains(x, y));
		giveFiveStarsButton.setArmed(giveFiveStarsButton.contains(x, y));

		invalidate();
	}

	/**
	 * Each button is disarmed first, and its click fires only if the finger is lifted inside its
	 * bounds.
	 */
	private void released(final float x, final float y) {
		loadRedButton.setArmed(false);
		if (loadRedButton.contains(x, y)) {
			loadRedButton.fireClickEvent();
		}
		loadGreenButton.setArmed(false);
		if (loadGreenButton.contains(x, y)) {
			loadGreenButton.fireClickEvent();
		}
		loadBlueButton.setArmed(false);
		if (loadBlueButton.contains(x, y)) {
			loadBlueButton.fireClickEvent();
		}
		showCluesButton.setArmed(false);
		if (showCluesButton.contains(x, y)) {
			showCluesButton.fireClickEvent();
		}
		giveFiveStarsButton.setArmed(false);
		if (giveFiveStarsButton.contains(x, y)) {
			giveFiveStarsButton.fireClickEvent();
		}
		invalidate();
	}

	/**
	 * Flips the cocked state and sends the matching listener event.
	 */
	private void cock() {
		fartRevolver.trackPageView("cock");

		if (fartRevolver.isCocked()) {
			fartRevolver.setCocked(false);
			for (final GunListener l : listeners) {
				l.gunUncocked();
			}
		} else {
			fartRevolver.setCocked(true);
			for (final GunListener l : listeners) {
				l.gunCocked();
			}
		}
		invalidate();
	}

	private void spinChamber() {
		fartRevolver.trackPageView("spin");

		// Uses a new Random on each spin and picks any index from 0 to CHAMBER_SIZE - 1 uniformly.
		fartRevolver.setPosition(new Random().nextInt(FartRevolver.CHAMBER_SIZE));
		for (final GunListener l : listeners) {
			l.cilinderRotated();
		}
		invalidate();
	}

	private void fire() {
		fartRevolver.trackPageView("shoot");

		// A loaded slot notifies gunFire with its colour, is emptied, and starts the animation. An
		// empty slot sends a different event depending on whether the gun was cocked.
		if (Fart.NONE != fartRevolver.getChamber()[fartRevolver.getPosition()]) {
			final Fart f = fartRevolver.getChamber()[fartRevolver.getPosition()];

			for (final GunListener l : listeners) {
				l.gunFire(f);
			}

			// unload the bullet
			fartRevolver.getChamber()[fartRevolver.getPosition()] = Fart.NONE;

			fart(f);

		} else {
			if (fartRevolver.isCocked()) {
				for (final GunListener l : listeners) {
					l.gunFiredEmptyCocked();
				}
			} else {
				for (final GunListener l : listeners) {
					l.gunFiredEmptyUncocked();
				}
			}

		}

		// A shot may have freed a slot, so the load buttons are enabled again even if nothing was
		// fired.
		loadRedButton.setEnabled(true);
		loadGreenButton.setEnabled(true);
		loadBlueButton.setEnabled(true);

		// Every pull of the trigger advances the cylinder one slot, and the last index wraps back
		// to 0. The hammer is then always left uncocked.
		fartRevolver.setPosition((fartRevolver.getPosition() + 1) % FartRevolver.CHAMBER_SIZE);
		fartRevolver.setCocked(false);
		invalidate();
	}

	/**
	 * Starts no new animation while farting is not NONE. The thread resets the offsets in finally,
	 * so the gun returns to rest even if the loop throws.
	 */
	private void fart(final Fart fart) {
		if (Fart.NONE == farting) {

			final Thread t = new Thread() {

				@Override
				public void run() {
					try {
						FartRevolverView.this.farting = fart;
						long start = System.currentTimeMillis();
						long now = start;
						// Over 900 ms, fartx grows linearly from 0 to one fifth of the gun width.
						// At 450 ms it is half of that width.
						final long dur = 900;
						
						FartRevolverView.this.vibrator.vibrate(dur);
						
						final float fxend = GUN_COCKED.getWidth() / 5f;
						final float maxdy = GUN_COCKED.getHeight() / 20f;
						while (now < (start + dur)) {
							FartRevolverView.this.fartx = (((float) (now - start)) / dur) * fxend;
							// The vertical offset is a fast sine wobble bounded by one twentieth
							// of the gun height, which gives the shaking effect.
							FartRevolverView.this.farty = FloatMath.sin((1800.0f * (((now - start) * 10.0f) / dur))) * maxdy;
							FartRevolverView.this.postInvalidate();
							try {
								// Redraws are requested about every 5 ms through postInvalidate,
								// because this runs off the UI thread.
								Thread.sleep(5);
							} catch (final InterruptedException e) {
								e.printStackTrace();
							}
							now = System.currentTimeMillis();
						}

					} finally {
						FartRevolverView.this.farting = Fart.NONE;
						FartRevolverView.this.fartx = 0f;
						FartRevolverView.this.farty = 0f;
						FartRevolverView.this.postInvalidate();
					}
				}
			};
			// As a daemon thread, the animation does not keep the process alive.
			t.setDaemon(true);
			t.setPriority(Thread.NORM_PRIORITY - 1);
			t.start();
		}
	}

	/**
	 * Tests a strict Euclidean distance, so a touch exactly on the circle's edge does not count.
	 */
	private boolean checkPoint(final float x1, final float y1, final float x2, final float y2, final float r) {
		return FloatMath.sqrt(((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2))) < r;
	}

	/**
	 * Ignores a listener that is already registered, so no event is delivered twice to the same
	 * listener.
	 */
	public void addListener(final GunListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(final GunListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Only sets a flag; the costly bitmap rescaling is deferred to the next onDraw.
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		sizeChanged = true;
	}

	@Override
	protected void onDraw(final Canvas c) {

		// On the first draw, the casts require that the application context is a FartRevolver and
		// the view's context is a FartRevolverActivity; otherwise a ClassCastException is thrown.
		if (appNotInitialized) {

			((FartRevolver) getContext().getApplicationContext()).init(getContext());

			appNotInitialized = false;
			((FartRevolverActivity) getContext()).afterInit();
		}
		
		final float dy = fartRevolver.getAdHeight();

		if (sizeChanged || (null == BACKGROUND_IMG)) {

			sizeChanged = false;

			final Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.bg_wood);
			// The background uses the larger ratio so that it covers the whole view, with any
			// overflow cropped at the right or bottom. A 540x800 image in a 1080x1920 view gets
			// max(2, 2.4) = 2.4 and is drawn at 1296x1920.
			final float scale = Math.max(getWidth() / ((float) b.getWidth()), getHeight() / ((float) b.getHeight()));

			BACKGROUND_IMG = Bitmap.createBitmap(getWidth(), getHeight(), Config.ARGB_8888);
			new Canvas(BACKGROUND_IMG).drawBitmap(Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * scale),
			        Math.round(b.getHeight() * scale), true), 0, 0, paint);

			final Bitmap gunCockedOrg = BitmapFactory.decodeResource(getResources(), R.drawable.gun_cocked);
			final Bitmap gunUncockedOrg = BitmapFactory.decodeResource(getResources(), R.drawable.gun_uncocked);
			final Bitmap fartSmokeRedOrg = BitmapFactory.decodeResource(getResources(), R.drawable.red_fart);
			final Bitmap fartSmokeGreenOrg = BitmapFactory.decodeResource(getResources(), R.drawable.green_fart);
			final Bitmap fartSmokeBlueOrg = BitmapFactory.decodeResource(getResources(), R.drawable.blue_fart);

			final float width = getWidth();
			final float height = getHeight()-dy;

			// The gun uses the smaller ratio so that it fits entirely inside the area below the ad
			// height.
			final float cw = width / gunCockedOrg.getWidth();
			final float ch = height / gunCockedOrg.getHeight();
			final float coeff = Math.min(cw, ch);
			int w = Math.round(gunCockedOrg.getWidth() * coeff);
			int h = Math.round(gunCockedOrg.getHeight() * coeff);
			GUN_COCKED = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			GUN_UNCOCKED = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			new Canvas(GUN_COCKED).drawBitmap(Bitmap.createScaledBitmap(gunCockedOrg, w, h, true), 0, 0, paint);
			new Canvas(GUN_UNCOCKED).drawBitmap(Bitmap.createScaledBitmap(gunUncockedOrg, w, h, true), 0, 0, paint);

			// All three smoke images take the green image's size times the same coeff, so they
			// keep their size relative to the gun.
			w = Math.round(fartSmokeGreenOrg.getWidth() * coeff);
			h = Math.round(fartSmokeGreenOrg.getHeight() * coeff);
			FART_SMOKE_GREEN = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			new Canvas(FART_SMOKE_GREEN).drawBitmap(Bitmap.createScaledBitmap(fartSmokeGreenOrg, w, h, true), 0, 0, paint);
			
			FART_SMOKE_BLUE = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			new Canvas(FART_SMOKE_BLUE).drawBitmap(Bitmap.createScaledBitmap(fartSmokeBlueOrg, w, h, true), 0, 0, paint);

			FART_SMOKE_RED = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			new Canvas(FART_SMOKE_RED).drawBitmap(Bitmap.createScaledBitmap(fartSmokeRedOrg, w, h, true), 0, 0, paint);
		}

		c.drawBitmap(BACKGROUND_IMG, 0, 0, paint);

		// When no animation runs, the gun is drawn at rest.
		final float fx = (Fart.NONE != farting) ? fartx : 0;
		final float fy = (Fart.NONE != farting) ? farty : 0;

		final float x = ((getWidth() - GUN_UNCOCKED.getWidth()) / 2f) + fx;
		final float y = (((getHeight() - dy - GUN_UNCOCKED.getHeight()) / 2f) + fy);

		// Translating by dy moves the gun below the ad area. This is why the y here omits the + dy
		// that the touch and clue code add.
		c.translate(0, dy);
		final Bitmap fartImg = (Fart.NONE == farting) ? null : ((Fart.GREEN == farting) ? FART_SMOKE_GREEN : ((Fart.RED == farting) ? FART_SMOKE_RED : FART_SMOKE_BLUE));
		if (fartImg != null) {
			// The smoke is drawn before the gun and mostly to its left, so the gun overlaps its
			// right edge.
			c.drawBitmap(fartImg, x - (fartImg.getWidth() * 0.96f),
					y - (fartImg.getHeight() * 0.26f), paint);
		}
		c.drawBitmap(fartRevolver.isCocked() ? GUN_COCKED : GUN_UNCOCKED, x, y, paint);
		c.translate(0, -dy);

		// Button sizes are fractions of the view width. On a 1080 px wide view, margin is 27, w is
		// 216 and h is 80.
		final float margin = getWidth() * 0.025f;
		final float w = getWidth() * 0.2f;
		final float h = w / 2.7f;

		{ // load buttons
			// Measures "Green" at size 10, then scales the font so the text spans 60% of w. If the
			// text is 30 px wide at size 10 and w is 216, scale is 4.32 and the size becomes 43.2.
			paint.setTextSize(10);
			paint.getTextBounds(loadGreenButton.getText(), 0, loadGreenButton.getText().length(), textBounds);
			final float scale = (0.6f * w) / textBounds.width();
			paint.setTextSize(10 * scale);
			paint.setColor(Color.rgb(0xff, 0xff, 0x00));
			// This first initButton only gives the green button a width, so bx can be computed
			// before the button is placed at its real position below.
			loadGreenButton.initButton(margin, w, h, 10 * scale);
			float bx = (margin * 0.5f) + (loadGreenButton.getWidth() * 0.7f);

			loadRedButton.initButton(bx, 0.6f * w, h, 10 * scale);
			loadRedButton.setDx((loadRedButton.getX()/20.0f));
			// All three load buttons sit on one row whose bottom is one margin above the bottom of
			// the view.
			loadRedButton.setY(getHeight() - margin - h);
			c.drawText("Load: ", margin * 1.5f, loadRedButton.getTextYPos(), paint);
			loadRedButton.paint(c);

			bx += loadRedButton.getWidth() + (loadGreenButton.getWidth() * 0.1f);
			loadGreenButton.initButton(bx, w, h, 10 * scale);
			loadGreenButton.setDx((loadGreenButton.getX()/70.0f));
			loadGreenButton.setY(getHeight() - margin - h);
			loadGreenButton.paint(c);

			bx += loadGreenButton.getWidth() * 1.1f;
			loadBlueButton.initButton(bx, w * 0.7f, h, 10 * scale);
			loadBlueButton.setDx((loadBlueButton.getX()/70.0f));
			loadBlueButton.setY(getHeight() - margin - h);
			loadBlueButton.paint(c);
			// The loaded/size counter is drawn just to the right of the blue button, on the same
			// text baseline.
			c.drawText((getBulletsCount() + "/" + FartRevolver.CHAMBER_SIZE), 1.05f * bx + loadBlueButton.getWidth(), loadGreenButton.getTextYPos(), paint);
		}

		// The two lower buttons are 1.5 times wider and 1.5 times shorter than the load buttons.
		// They are stacked above the load row with a margin between them.
		final float nw = w * 1.5f;
		final float nh = h / 1.5f;
		float ny = (loadRedButton.getY()) - (2f * nh) - (2f * margin);
		final float tsize = loadRedButton.getSize() / 1.5f;
		
		// give five stars button
		giveFiveStarsButton.initButton(margin, nw, nh, tsize);
		giveFiveStarsButton.setY(ny);
		if(giveFiveStarsButton.isVisible()) {
			giveFiveStarsButton.paint(c);
		}
		
		ny += giveFiveStarsButton.getHeight() + margin;
		
		// show/hide clues button
		showCluesButton.initButton(margin, nw, nh, tsize);
		showCluesButton.setY(ny);
		showCluesButton.paint(c);

		if (fartRevolver.isPaintClues()) {
			paintTouchCircles(c);
		}
	}

	/**
	 * Draws translucent yellow circles exactly where the touch hit-test looks, so the gun position
	 * calculation must stay in sync with the touch listener.
	 */
	private void paintTouchCircles(final Canvas c) {

		final float dy = fartRevolver.getAdHeight();

		final float x = (getWidth() - FartRevolverView.GUN_UNCOCKED.getWidth()) / 2f;
		final float y = ((getHeight() - dy - FartRevolverView.GUN_UNCOCKED.getHeight()) / 2f) + dy;

		final int orgColor = paint.getColor();
		paint.setColor(Color.argb(60, 255, 255, 0));

		final float ds = GUN_COCKED.getWidth();
		final float r = ds * radius;
		final float cockx = x + (cockPoint.x * ds);
		final float cocky = y + (cockPoint.y * ds);
		c.drawCircle(cockx, cocky, r, paint);

		final float cylx = x + (cilinderPoint.x * ds);
		final float cyly = y + (cilinderPoint.y * ds);
		c.drawCircle(cylx, cyly, r, paint);

		final float triggerx = x + (triggerPoint.x * ds);
		final float triggery = y + (triggerPoint.y * ds);
		c.drawCircle(triggerx, triggery, r, paint);

		paint.setTextSize(10);

		String spin = "tap to spin the cylinder";
		final String cock = "tap to cock / uncock the hammer";
		final String fire = "tap to fire the gun";

		paint.getTextBounds(cock, 0, cock.length(), textBounds);
		// The label font is scaled so the cock label spans half the gun width, and the other two
		// labels use the same size.
		final float scale = (0.5f * FartRevolverView.GUN_COCKED.getWidth()) / textBounds.width();
		paint.setTextSize(10 * scale);
		paint.setColor(Color.rgb(200, 255, 200));

		// Each label is measured before it is drawn, so its line can end just above the middle of
		// its text, 1.1 text heights above the baseline.
		paint.getTextBounds(spin, 0, spin.length(), textBounds);
		c.drawText(spin, x,
		        (FartRevolverView.GUN_COCKED.getHeight() / 2.5f) + y, paint);
		c.drawLine(cylx, cyly, x + (textBounds.width() / 2f),
		        ((FartRevolverView.GUN_COCKED.getHeight() / 2.5f) + y) - (textBounds.height() * 1.1f), paint);

		paint.getTextBounds(cock, 0, cock.length(), textBounds);
		c.drawText(cock, (FartRevolverView.GUN_COCKED.getWidth() + x) - textBounds.width(),
		        (FartRevolverView.GUN_COCKED.getHeight() / 2.3f) + y, paint);
		c.drawLine(cockx, cocky, (FartRevolverView.GUN_COCKED.getWidth() + x) - (textBounds.width() / 2f),
		        ((FartRevolverView.GUN_COCKED.getHeight() / 2.3f) + y) - (textBounds.height() * 1.1f), paint);

		paint.getTextBounds(fire, 0, fire.length(), textBounds);
		c.drawText(fire, x + ((FartRevolverView.GUN_COCKED.getWidth() - textBounds.width()) / 1.5f),
		        (FartRevolverView.GUN_COCKED.getHeight() / 1.2f) + y, paint);
		c.drawLine(triggerx, triggery, x + (((FartRevolverView.GUN_COCKED.getWidth() - textBounds.width()) / 1.5f))
		        + (textBounds.width() / 2f), ((FartRevolverView.GUN_COCKED.getHeight() / 1.2f) + y)
		        - (textBounds.height() * 1.1f), paint);

		// Restores the colour that onDraw left on the shared paint.
		paint.setColor(orgColor);
	}
}
