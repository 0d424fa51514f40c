// Stand-in for the ad SDK's AdEncryption, of which the app calls only k(""), the SDK's hiding of its own
// strings: this decodes nothing and hands the argument back as it is.
package com.melvalor;

public class AdEncryption {

	public static String k(String s) {
		return s;
	}
}
