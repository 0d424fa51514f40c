/*
 * Reports whether ad preloading produced ads to show or failed.
 */
package com.jalvazo.houseads;

public interface PreLoadAdsEventsCallback {
	public abstract void adsLoaded();

	public abstract void loadingFailed();
}
