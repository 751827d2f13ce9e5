/* Stand-in for Google Maps' Tile (not served by any registry here). */
package com.google.android.gms.maps.model;

public final class Tile {
}
