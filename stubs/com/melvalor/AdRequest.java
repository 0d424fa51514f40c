// Stand-in for the ad SDK's AdRequest, of which the app calls only c(""), the SDK's hiding of its own strings:
// this decodes nothing and hands the argument back as it is.
package com.melvalor;

public class AdRequest {

	public static String c(String s) {
		return s;
	}
}
