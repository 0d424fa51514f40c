package com.melvalor;

public interface AdAudioListener {
	
	// when the ad is clicked
	public void onAdClicked();
	
	// when the ad request has failed
	public void onAdFailed();

	// when the ad is cached
	public void onAdCached();
	
	public void onAdLoaded();
	public void onAdClosed();

	
	public void onAdProgress();
	public void onAdFinished();

}
