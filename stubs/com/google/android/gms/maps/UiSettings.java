/*
 * Stand-in for Google Maps' UiSettings (not served by any registry here). The stand-in map draws no
 * compass, zoom controls or location button, so only the gestures switch has an effect.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	boolean gestures = true;

	public void setCompassEnabled(boolean enabled) {}

	public void setZoomControlsEnabled(boolean enabled) {}

	public void setMyLocationButtonEnabled(boolean enabled) {}

	public void setTiltGesturesEnabled(boolean enabled) {}

	public void setRotateGesturesEnabled(boolean enabled) {}

	public void setAllGesturesEnabled(boolean enabled) {
		gestures = enabled;
	}
}
