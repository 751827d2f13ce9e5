package be.ac.teltetia.lfsab1509.chickentrainer;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import be.ac.teltetia.lfsab1509.chickentrainer.train.LocationService;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen with its LocationService run as the host would run them: the service is created
 * and bound when the activity binds it, every intent the activity starts it with is delivered, and
 * GPS fixes come through the host's LocationManager.
 */
public abstract class MapTestBase extends AppTest {
	MapActivity map;
	/** The time the GPS gives its fixes: the host's clock does not move the wall clock. */
	long gpsTime = System.currentTimeMillis();
	ServiceController<LocationService> service;

	@Before
	public void newMap() {
		MapActivity.isCloseEnough = false;
		LocationService.isRunning = false;
	}

	MapActivity openMap(Intent intent) {
		map = start(MapActivity.class, intent);
		service = Robolectric.buildService(LocationService.class).create();
		service.get().onBind(new Intent());
		deliverServiceIntents();
		return map;
	}

	/** Hands the service each intent the activity started it with, in order. */
	void deliverServiceIntents() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			service.withIntent(intent).startCommand(0, 1);
		ShadowLooper.idleMainLooper();
	}

	/** A GPS fix at this place, some seconds after the previous one. */
	void fix(double latitude, double longitude, int secondsLater) {
		ShadowLooper.idleMainLooper(secondsLater, TimeUnit.SECONDS);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		gpsTime += secondsLater * 1000L;
		location.setTime(gpsTime);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
				.simulateLocation(location);
		ShadowLooper.idleMainLooper();
		deliverServiceIntents();
	}

	/** Picks an item in the list dialog on screen. */
	static void chooseInDialog(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	View mapView() {
		return map.getFragmentManager().findFragmentById(R.id.map).getView();
	}

	GoogleMap googleMap() {
		return ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	void touch(float x, float y, long pressMillis) {
		View view = mapView();
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(pressMillis, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	void tapMap(float x, float y) {
		touch(x, y, 50);
	}

	void longPressMap(float x, float y) {
		touch(x, y, 1000);
	}
}
