/* Stand-in for Google Maps' UiSettings (not served by any registry here): the switches the map keeps. */
package com.google.android.gms.maps;

public final class UiSettings {
	boolean compass, zoomControls, myLocationButton, tiltGestures, rotateGestures, gestures = true;

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGestures = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		gestures = enabled;
	}
}
