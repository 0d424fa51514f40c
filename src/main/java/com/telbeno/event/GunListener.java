/*
 * Callbacks a revolver sends for reloading, cocking, firing with a fart type, empty shots,
 * cylinder rotation and uncocking.
 */
package com.telbeno.event;

import com.telbeno.Fart;

public interface GunListener {
	public void gunReload();
	public void gunCocked();
	public void gunFire(Fart fartType);
	public void gunFiredEmptyCocked();
	public void gunFiredEmptyUncocked();
	public void cilinderRotated();
	public void gunUncocked();
}
