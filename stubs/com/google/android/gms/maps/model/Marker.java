/* Stand-in for Google Maps' Marker (not served by any registry here): a marker the map keeps until removed. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> owner;
	private final MarkerOptions options;
	private boolean visible = true;

	public Marker(List<Marker> owner, MarkerOptions options) {
		this.owner = owner;
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public void setPosition(LatLng position) {
		options.position = position;
	}

	public String getTitle() {
		return options.title;
	}

	public boolean isDraggable() {
		return options.draggable;
	}

	public android.graphics.Bitmap getIcon() {
		return options.icon == null ? null : options.icon.bitmap;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		owner.remove(this);
	}
}
