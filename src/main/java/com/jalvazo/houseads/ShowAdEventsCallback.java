/*
 * Receives taps on a shown ad's download and close controls.
 */
package com.jalvazo.houseads;

public interface ShowAdEventsCallback {
	public abstract void downloadClicked();

	public abstract void closeClicked();
}
