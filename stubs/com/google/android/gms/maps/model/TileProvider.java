/* Stand-in for Google Maps' TileProvider (not served by any registry here). */
package com.google.android.gms.maps.model;

public interface TileProvider {
	Tile NO_TILE = new Tile();

	Tile getTile(int x, int y, int zoom);
}
