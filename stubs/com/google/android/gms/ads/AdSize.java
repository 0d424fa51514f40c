// Stand-in for the Google Mobile Ads AdSize (an ad service, not served as a jar): the one size the app asks for.
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
