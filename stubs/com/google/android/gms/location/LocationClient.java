/*
 * Stand-in for Google Play services' LocationClient (not served by any registry here). It hands on
 * to android.location.LocationManager's GPS provider.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {
	private final LocationManager locationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private boolean connected;
	private android.location.LocationListener updates;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	/**
	 * In this stub, connect marks the client connected and calls onConnected at once with a null
	 * hint. The real LocationClient returns at once and connects in the background.
	 */
	public void connect() {
		connected = true;
		callbacks.onConnected(null);
	}

	public boolean isConnected() {
		return connected;
	}

	public Location getLastLocation() {
		return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval,
				request.smallestDisplacement, updates = new android.location.LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						listener.onLocationChanged(location);
					}
				});
	}

	public void removeLocationUpdates(LocationListener listener) {
		if (updates != null)
			locationManager.removeUpdates(updates);
	}
}
