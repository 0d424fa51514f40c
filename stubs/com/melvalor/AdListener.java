// Stand-in for the ad SDK's AdListener: the callbacks an AdController answers with.
package com.melvalor;

public interface AdListener {

	public void onAdLoaded();

	public void onAdFailed();

	public void onAdClosed();

	public void onAdClicked();

	public void onAdCached();
}
