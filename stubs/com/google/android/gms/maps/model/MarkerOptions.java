/* Stand-in for Google Maps' MarkerOptions (not served by any registry here). */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	/**
	 * These are never drawn; Google Maps shows them in an info window.
	 */
	String title, snippet;
	boolean draggable;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
