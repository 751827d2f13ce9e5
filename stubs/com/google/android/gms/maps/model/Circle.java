/* Stand-in for Google Maps' Circle (not served by any registry here): a circle the map keeps. */
package com.google.android.gms.maps.model;

public final class Circle {
	public final CircleOptions options;

	public Circle(CircleOptions options) {
		this.options = options;
	}
}
