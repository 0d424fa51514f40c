/*
 * Names the raw audio resources the game plays and lists them, so AudioEngine can preload each one
 * and key its clips by these resource ids.
 */
package com.telbeno.audio;

import com.telbeno.frevolverfreev.R;

public class GameSounds {

	public static final int MENU_CHANGE_SOUND = R.raw.menu_change;
	public static final int MENU_SELECT_SOUND = R.raw.menu_select;

	public static final int GUN_COCK = R.raw.gun_cock;
	public static final int GUN_FIRE_RED_FART = R.raw.big_fart_2;
	public static final int GUN_FIRE_GREEN_FART = R.raw.big_fart;
	public static final int GUN_FIRE_BLUE_FART = R.raw.big_fart_1;
	public static final int GUN_FIRE_EMPTY_UNCOCKED = R.raw.gun_fire_empty_uncocked;
	public static final int GUN_FIRE_EMPTY = R.raw.gun_fire_empty;
	public static final int GUN_UNCOCK = R.raw.gun_uncock;
	public static final int GUN_SPIN_CHAMBER = R.raw.spin_chamber;
	public static final int GUN_RELOAD = R.raw.gun_reload;

	/**
	 * Returns a new array of all eleven constants on each call; a constant added above must also
	 * be added here, or AudioEngine never loads it.
	 */
	public static int[] getAllSounds() {
		return new int[] { MENU_CHANGE_SOUND, MENU_SELECT_SOUND, GUN_COCK,
				GUN_FIRE_RED_FART, GUN_FIRE_GREEN_FART, GUN_FIRE_BLUE_FART,
				GUN_FIRE_EMPTY_UNCOCKED, GUN_FIRE_EMPTY, GUN_UNCOCK,
				GUN_SPIN_CHAMBER, GUN_RELOAD };
	}

}
