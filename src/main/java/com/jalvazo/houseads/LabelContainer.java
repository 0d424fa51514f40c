/*
 * Holds one language's label strings used by the ad dialogs.
 */
package com.jalvazo.houseads;

// Additional language information
public class LabelContainer {
	public String language;
	public String free;
	public String freeAppsAndGames;
	public String download;
}
