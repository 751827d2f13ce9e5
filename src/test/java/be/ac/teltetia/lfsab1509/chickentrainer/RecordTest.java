/*
 * Drives the map screen through recording a circuit, with MapTestBase feeding GPS fixes and
 * clicks. One test records a run about 890 m north, stops it and saves the result under a name,
 * checking its checkpoints, markers and statistics. The other turns the GPS provider off to reach
 * its error dialog, then starts and stops with no fix to reach the empty-recording dialog.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Circuit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordTest extends MapTestBase {

	/**
	 * Item 1 of the dialog that the select_circuit button opens is the recording choice here.
	 */
	private void chooseRecord() {
		click(map, R.id.select_circuit);
		chooseInDialog(1);
	}

	@Test
	public void recordingFollowsEachFixAndStopShowsTheCircuitToSave() {
		newAccount("quinn", "pass1", "Hen");
		openMap(new Intent());
		chooseRecord();
		AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.waiting_for_gps), shadowOf(waiting).getTitle().toString());
		fix(50.6, 4.6, 1);
		assertFalse(waiting.isShowing());
		assertEquals(map.getString(R.string.ready), ShadowToast.getTextOfLatestToast());

		// Each chrono click reaches the recording service only once the pending service intents
		// are delivered, so every click here is followed by deliverServiceIntents.
		click(map, R.id.chrono_button);
		deliverServiceIntents();
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		// Eight fixes 0.001 degree of latitude apart cover about 890 m. With 500 m spacing that
		// gives 890 / 500 = 1 checkpoint, plus the start and the end, so three in all. Eight steps
		// of 30 put the end near 240 s.
		for (int i = 1; i <= 8; i++)
			fix(50.6 + i * 0.001, 4.6, 30);
		click(map, R.id.chrono_button);
		deliverServiceIntents();

		Circuit recorded = map.getGoogleMapManager().getCurrentDrawnCircuit();
		assertEquals(500, recorded.getCheckPoints().CHECKPOINTS_DISTANCE);
		assertEquals(3, recorded.getCheckPoints().size());
		assertEquals(240000, recorded.getCheckPoints().get(2).timeStamp, 2000);
		assertEquals(3, googleMap().markers.size());
		assertEquals(View.VISIBLE, map.findViewById(R.id.save_button).getVisibility());

		AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You finished !!", shadowOf(summary).getTitle().toString());
		// After the summary's neutral button, nameCircuit stores the drawn circuit as north. The
		// saved copy keeps the recorded length within 1 m and keeps its checkpoint times.
		tap(summary.getButton(DialogInterface.BUTTON_NEUTRAL));
		MapActivityTest.nameCircuit("north");
		Circuit saved = Controller.getCircuit("north");
		assertEquals(recorded.getLength(), saved.getLength(), 1);
		assertTrue(saved.getCheckPoints().get(1).timeStamp > 0);
		assertEquals(1, Controller.getCircuitStatistics("north").size());
	}

	@Test
	public void gpsOffAsksForSettingsAndNothingRecordedSaysSo() {
		newAccount("rosa", "pass1", "Hen");
		openMap(new Intent());
		LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The GPS error dialog appears as soon as recording is chosen. Starting and stopping with
		// the provider back on but no fix in between gives the nothing-recorded dialog.
		chooseRecord();
		assertEquals(map.getString(R.string.gpsRecordError), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(map, R.id.chrono_button);
		deliverServiceIntents();
		click(map, R.id.chrono_button);
		deliverServiceIntents();
		assertEquals(map.getString(R.string.nothingrecorded), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
