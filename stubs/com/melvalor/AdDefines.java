// Stand-in for the ad SDK's AdDefines, of which the app calls only c(""), the SDK's hiding of its own strings:
// this decodes nothing and hands the argument back as it is.
package com.melvalor;

public class AdDefines {

	public static String c(String s) {
		return s;
	}
}
