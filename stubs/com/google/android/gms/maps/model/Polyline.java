/* Stand-in for Google Maps' Polyline (not served by any registry here): a line the map keeps until removed. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<Polyline> owner;
	public final PolylineOptions options;

	public Polyline(List<Polyline> owner, PolylineOptions options) {
		this.owner = owner;
		this.options = options;
	}

	/** A copy, as the real one gives: changes show only through setPoints. */
	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(options.points);
	}

	public void setPoints(List<LatLng> points) {
		options.points.clear();
		options.points.addAll(points);
	}

	public void remove() {
		owner.remove(this);
	}
}
