/*
 * A button drawn on a canvas: a slanted label, a translucent fill that shows the enabled, armed or
 * disabled state, and a rounded outline. Callers place it, test touches with contains, set armed
 * on and off, and call fireClickEvent. Listeners get buttonActivated when arming begins and
 * buttonPressed on a click while the button is enabled. initButton sets x, size and font size but
 * not y, which setY supplies.
 */
package com.telbeno.gui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;

import com.telbeno.gui.event.TetriButtonListener;

import java.util.ArrayList;
import java.util.List;

public class TetriButton {

	private String text;
	private float x, y;
	private float width, height;
	private boolean visible;
	private Paint paint = new Paint();
	private final RectF rectf = new RectF();
	private List<TetriButtonListener> listeners = new ArrayList<TetriButtonListener>();
	private boolean enabled = true;
	private boolean armed = false;
	private final Rect rect = new Rect();
	private float dx = 0;

	public TetriButton(String text) {
		this.visible = true;
		this.text = text;
		this.paint.setTextAlign(Align.CENTER);
		this.paint.setTextSkewX(-0.25f);
		this.paint.setAntiAlias(true);
		this.paint.setDither(true);
		this.paint.setSubpixelText(true);
	}

	public void addListener(TetriButtonListener listener) {
		// A listener already present by equals is not added again.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(TetriButtonListener listener) {
		listeners.remove(listener);
	}

	public void fireClickEvent() {
		// A disabled button drops the click without notifying any listener.
		if (!enabled) {
			return;
		}
		for (TetriButtonListener l : listeners) {
			l.buttonPressed();
		}
	}

	public void paint(Canvas canvas) {
		final int color = Color.rgb(200, 220, 255);
		paint.setColor(color);
		paint.setStyle(Style.STROKE);
		// The label is drawn first, so the fill laid down later covers it. dx moves it left of
		// center: dx 10 on a 200-wide button at x 0 puts its center at 90.
		canvas.drawText(text, x + width / 2 - dx, getTextYPos(),
				paint);

		rectf.set(x, y, (x + width), (y + height));

		paint.setStyle(Style.FILL);
		if (enabled) {
			if (armed) {
				paint.setColor(Color.argb(100, 255, 127, 0));
			} else {
				paint.setColor(Color.argb(50, 0, 0, 50));
			}
		} else {
			paint.setColor(Color.argb(150, 100, 100, 100));
		}
		// The corner radius is a twentieth of the width, for example 10 px for a width of 200.
		canvas.drawRoundRect(rectf, width / 20, width / 20, paint);
		 paint.setStyle(Style.STROKE);
		 paint.setColor(color);
		 canvas.drawRoundRect(rectf, width / 20, width / 20, paint);
	}

	public float getTextYPos() {
		this.paint.getTextBounds(text, 0, text.length(), rect);
		// The baseline centers the measured text height in the box, then raises it by height/15: y
		// 100, height 60 and text 30 tall give 100 + 60 - 15 - 4 = 141.
		return (y + height - (height - rect.height()) / 2) - height / 15;
	}

	public void initButton(float x, float width, float height, float fontSize) {
		this.setX(x);
		this.setWidth(width);
		this.setHeight(height);
		this.setSize(fontSize);
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setSize(float size) {
		this.paint.setTextSize(size);
	}

	public float getSize() {
		return this.paint.getTextSize();
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isArmed() {
		return armed;
	}

	public void setArmed(final boolean armed) {
		// buttonActivated fires only on the change from false to true, not when the button is
		// already armed and not on disarm.
		if (!this.armed && armed) {
			for (TetriButtonListener l : listeners) {
				l.buttonActivated();
			}
		}
		this.armed = armed;
	}

	public boolean contains(float x, float y) {
		// Points on the edges count as inside.
		return (this.x <= x) && (this.x + width >= x) && (this.y <= y)
				&& (this.y + height >= y);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public float getDx() {
		return dx;
	}

	public void setDx(float dx) {
		this.dx = dx;
	}

}
