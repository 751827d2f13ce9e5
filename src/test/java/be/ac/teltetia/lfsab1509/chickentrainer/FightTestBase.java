package be.ac.teltetia.lfsab1509.chickentrainer;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.fight.ChickenDrawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part in a fight: its sensors, touches on the screen, and the frames. The host gives
 * the fight's SurfaceView no surface, so its drawing thread stops at once; each frame() paints one
 * as that thread would.
 */
public abstract class FightTestBase extends AppTest {
	FightActivity fight;

	static void addSensors() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	/** Tilts the phone: a sideways share of gravity of -1 to 1 along the screen's long side. */
	void tilt(float side) {
		SensorManager sensors = (SensorManager) fight.getSystemService(Context.SENSOR_SERVICE);
		Sensor magnetic = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(magnetic).setValues(new float[]{0, 20, -40}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[]{0, 9.8f * side, 9.8f * (float) Math.sqrt(1 - side * side)}).build());
	}

	void frames(int count) {
		for (int i = 0; i < count; i++)
			fight.getFightManager().paint();
		ShadowLooper.idleMainLooper();
	}

	void touch(int action, float x) {
		View screen = fight.findViewById(android.R.id.content);
		long now = SystemClock.uptimeMillis();
		((android.view.ViewGroup) screen).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
		ShadowLooper.idleMainLooper();
	}

	/** A touch on the half of the screen that faces the opponent. */
	void punch(boolean towardsLeft) {
		float x = towardsLeft ? 10 : Controller.resources.screenWidth - 10;
		touch(MotionEvent.ACTION_DOWN, x);
		touch(MotionEvent.ACTION_UP, x);
	}

	ChickenDrawable me() {
		return ReflectionHelpers.getField(fight.getFightManager(), "currentPlayer");
	}

	ChickenDrawable opponent() {
		return ReflectionHelpers.getField(fight.getFightManager(), "opponent");
	}

	Bitmap screen() {
		return ReflectionHelpers.getField(fight.getGraphics(), "buffer");
	}

	/** Waits, as the user does, for the three seconds after which the fight screen closes. */
	void waitForTheEnd() throws InterruptedException {
		for (int i = 0; i < 60 && !fight.isFinishing(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}
}
