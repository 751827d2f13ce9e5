/*
 * Forwards a single GPS fix from the platform LocationManager to a Play services LocationListener.
 * Registration happens in the constructor, so listening starts as soon as the object exists and
 * continues until the first fix arrives or cancel() is called.
 */
package be.ac.teltetia.lfsab1509.chickentrainer.train;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationListener;

/**
 * Hands the first GPS fix to the listener once, then stops listening. cancel() stops listening
 * before that.
 */
public class OneTimeLocationListener implements android.location.LocationListener {
	private final LocationManager locationManager;
	private final LocationListener listener;

	public OneTimeLocationListener(Context context, LocationListener listener) {
		this.listener = listener;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A minimum time and distance of zero ask for every GPS update, although only the first
		// one is forwarded.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Updates are removed before the fix is handed on, so the listener gets at most this one
		// fix from this object.
		cancel();
		listener.onLocationChanged(location);
	}

	public void cancel() {
		locationManager.removeUpdates(this);
	}
}
