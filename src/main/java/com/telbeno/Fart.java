/*
 * Lists what a chamber slot can hold: nothing, or one of three colored loads.
 */
package com.telbeno;

public enum Fart {

	NONE,
	RED,
	GREEN,
	BLUE

}
