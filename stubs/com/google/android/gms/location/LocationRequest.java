/*
 * Stand-in for Google Play services' LocationRequest (not served by any registry here): LocationClient
 * hands its fastest interval and smallest displacement to LocationManager's GPS provider, which has
 * no other settings.
 */
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	long fastestInterval;
	float smallestDisplacement;

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}
}
