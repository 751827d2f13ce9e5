/*
 * Runs a saved circuit on the map screen against its stored times and checks what the runner sees
 * and hears. runSavedCircuit saves a circuit, opens it as the circuits screen does, walks through
 * the start and sends fixes past each checkpoint. The tests then look for the spoken gap among the
 * sounds played by the service's SoundPool: in English by default, or in French after the login
 * screen's language button.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CheckPoints;
import be.ac.teltetia.lfsab1509.chickentrainer.train.CheckPointIconFactory;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunCircuitTest extends MapTestBase {

	/**
	 * Looks up the raw resources named by the language followed by 1 to 59, such as en1, and
	 * reports whether any of them was played. A name with no resource gives identifier 0.
	 */
	private boolean saidANumber(String language) {
		ShadowSoundPool pool = shadowOf(soundPool());
		for (int n = 1; n <= 59; n++)
			if (pool.wasResourcePlayed(map.getResources().getIdentifier(language + n, "raw", map.getPackageName())))
				return true;
		return false;
	}

	/** Waits up to this many tenths of a second for one of the samples: the gap is spoken on a thread of its own. */
	private boolean played(int tenths, int... samples) throws InterruptedException {
		// The samples are checked before each 100 ms sleep. So tenths 0 checks once without
		// waiting, and tenths 100 allows about 10 s.
		for (int wait = 0; ; wait++, Thread.sleep(100)) {
			for (int sample : samples)
				if (shadowOf(soundPool()).wasResourcePlayed(sample))
					return true;
			if (wait >= tenths)
				return false;
		}
	}

	/**
	 * The service's SoundPool is read from its private timeVoices field.
	 */
	private android.media.SoundPool soundPool() {
		return org.robolectric.util.ReflectionHelpers.getField(service.get(), "timeVoices");
	}

	/**
	 * Reads the icon's pixel two from the left edge at half its height and compares it with the
	 * checked colour.
	 */
	private static boolean isGreen(Marker marker) {
		return marker.getIcon().getPixel(2, marker.getIcon().getHeight() / 2) == CheckPointIconFactory.CHECKED_COLOR;
	}

	/** Opens the map with a saved circuit, as the circuits screen does, and runs it to its end. */
	private void runSavedCircuit(String user) throws InterruptedException {
		newAccount(user, "pass1", "Hen");
		saveCircuit("north", 50.6, Color.RED);
		openMap(new Intent().putExtra("Circuit", MapActivity.ACTIVITY_STATE_CIRCUIT_SELECTED).putExtra("CircuitName", "north"));
		assertEquals("north", ((Button) map.findViewById(R.id.select_circuit)).getText().toString());
		assertEquals(3, googleMap().markers.size());
		// The system hands back the phone's locale, with its country, as after a configuration change.
		Controller.updateLanguage(Locale.FRENCH.equals(Locale.getDefault()) ? Locale.FRANCE : Locale.UK);

		// The first fix lies about 1.1 km south of the latitude given to saveCircuit. After the
		// dialog's positive button, the chrono button shows the begin toast. Only the fix on 50.6
		// sets isCloseEnough, before the click that starts the run.
		fix(50.59, 4.6, 1);
		click(map, R.id.chrono_button);
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		click(map, R.id.chrono_button);
		assertEquals(map.getString(R.string.begin), ShadowToast.getTextOfLatestToast());
		fix(50.6, 4.6, 1);
		assertTrue(MapActivity.isCloseEnough);
		click(map, R.id.chrono_button);
		deliverServiceIntents();

		fix(50.6001, 4.6, 2);
		// played(0, ...) checks once, at once: no gap sample has played during the fix itself. The
		// gap is spoken only after 30 s of the main looper's posted work.
		assertFalse("the fix waited for the spoken gap", played(0, R.raw.early, R.raw.late, R.raw.d_avance, R.raw.de_retard));
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, map.findViewById(R.id.ghostAdvanceText).getVisibility());
		TextView advance = map.findViewById(R.id.ghostAdvanceText);
		assertTrue(advance.getText().toString().matches("-?\\d+:\\d\\d\\.\\d{3}"));
		// The gap reads as minutes:seconds.milliseconds with an optional sign; a leading minus
		// shows red, anything else green.
		assertEquals(advance.getText().toString().startsWith("-") ? Color.RED : Color.GREEN, advance.getCurrentTextColor());
		// 0.0045 degree is about 500 m north of 50.6, so checkedTo reaches 2 and two markers,
		// counted by icon colour, turn green.
		fix(50.6045, 4.6, 28);
		CheckPoints checkPoints = map.getGoogleMapManager().getCurrentDrawnCircuit().getCheckPoints();
		assertEquals(2, checkPoints.checkedTo);
		int green = 0;
		for (Marker marker : googleMap().markers)
			if (marker.getIcon() != null && isGreen(marker))
				green++;
		assertEquals(2, green);
		// The fix at 50.606 brings checkedTo to 3, matching the three markers.
		fix(50.606, 4.6, 40);
		assertEquals(3, checkPoints.checkedTo);
	}

	@Test
	public void runningASavedCircuitChecksEachCheckpointAndFinishesWithItsSummary() throws InterruptedException {
		runSavedCircuit("sam1");
		assertTrue(played(100, R.raw.early, R.raw.late));
		assertTrue(saidANumber("en"));
		assertFalse(saidANumber("fr"));
		AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You finished !!", shadowOf(summary).getTitle().toString());

		tap(summary.getButton(DialogInterface.BUTTON_NEUTRAL));
		assertEquals(1, Controller.getCircuitStatistics("north").size());
		// After this run, index 2 of the chicken statistics is 16, and the chicken screen shows it
		// as 16 with a gain of 6.
		assertEquals(16, Controller.getChickenStatistics("sam1")[2]);
		Intent chicken = shadowOf(map).getNextStartedActivity();
		assertEquals(MyChickenActivity.class.getName(), chicken.getComponent().getClassName());
		assertEquals("16(+6)   ", ((TextView) start(MyChickenActivity.class, chicken).findViewById(R.id.textstat3)).getText().toString());
		long best = Controller.getCircuit("north").getCheckPoints().get(2).timeStamp;
		assertTrue(best + " is a best time", best < 120000);
	}

	@Test
	public void theGapIsSpokenInFrenchWhenTheAppIsInFrench() throws InterruptedException {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.loginlanguagebutton);
		runSavedCircuit("tom1");
		assertTrue(played(100, R.raw.d_avance, R.raw.de_retard));
		assertTrue(saidANumber("fr"));
		assertFalse(saidANumber("en"));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
