/* Stand-in for Google Maps' CircleOptions (not served by any registry here). */
package com.google.android.gms.maps.model;

public final class CircleOptions {
	public LatLng center;
	double radius;
	public int fillColor, strokeColor;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}
}
