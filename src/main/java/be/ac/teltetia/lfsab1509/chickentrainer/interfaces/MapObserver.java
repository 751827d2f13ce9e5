package be.ac.teltetia.lfsab1509.chickentrainer.interfaces;

import android.location.Location;

/**
 * interface used to notify fragment of gps update
 */
public interface MapObserver {
	/**
	 * Called with each new GPS fix; loc holds the updated position.
	 */
	public void mapUpdate(Location loc);
}
