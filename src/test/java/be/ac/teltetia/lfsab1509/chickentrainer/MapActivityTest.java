/*
 * Robolectric tests drive the map screen through MapTestBase. openMap starts the activity and its
 * LocationService, fix() sends GPS fixes, tapMap and longPressMap press on the map fragment's
 * view, and chooseInDialog picks list items. The tests check the sport dialog, the map-type cycle
 * and clearing, drawing a circuit with checkpoints chosen by sport, saving it under a unique name,
 * and cancelling a drawing. Each test creates its own account first so that saved circuits and
 * images stay separate.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.widget.Button;
import android.widget.EditText;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Circuit;

import com.google.android.gms.maps.model.Polyline;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest extends MapTestBase {

	@Test
	public void sportDialogSetsTheSportAndItsImage() {
		newAccount("mina", "pass1", "Hen");
		openMap(new Intent());
		click(map, R.id.select_sport);
		// Item 2 sets selectedSport to 2, and the sport button's background becomes the bike
		// drawable.
		chooseInDialog(2);
		assertEquals(2, map.getState().selectedSport);
		Button sport = map.findViewById(R.id.select_sport);
		assertEquals(R.drawable.bike, shadowOf(sport.getBackground()).getCreatedFromResId());
	}

	@Test
	public void mapButtonCyclesTheMapTypesAndClearReturnsToNoCircuit() {
		newAccount("nina", "pass1", "Hen");
		openMap(new Intent());
		// Four presses go hybrid, terrain, normal and back to hybrid, so the cycle wraps after
		// three types.
		int[] expected = {GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID};
		for (int type : expected) {
			map.onMapButtonClick(null);
			assertEquals(type, googleMap().getMapType());
		}
		// A GPS fix comes before item 2 of the circuit dialog, which enables drawing; one tap then
		// adds one marker.
		fix(50.6, 4.6, 1);
		click(map, R.id.select_circuit);
		chooseInDialog(2);
		tapMap(100, 100);
		assertEquals(1, googleMap().markers.size());
		map.onClearMapClick(null);
		assertEquals(0, googleMap().markers.size());
		assertEquals(map.getString(R.string.none), ((Button) map.findViewById(R.id.select_circuit)).getText().toString());
	}

	/** Names the circuit in the save dialog and confirms. */
	static void nameCircuit(String name) {
		// The save dialog's custom view is the EditText that receives the name before the positive
		// button is tapped.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void drawnCircuitGetsCheckpointsBySportAndIsSavedWithItsImage() {
		newAccount("olga", "pass1", "Hen");
		// A circuit named "taken" already exists, so the first save attempt below has to be
		// refused.
		saveCircuit("taken", 40, android.graphics.Color.RED);
		openMap(new Intent());
		fix(50.6, 4.6, 1);
		click(map, R.id.select_sport);
		chooseInDialog(0);
		click(map, R.id.select_circuit);
		chooseInDialog(2);
		assertEquals(android.view.View.VISIBLE, map.findViewById(R.id.draw_ok_button).getVisibility());

		float[][] corners = {{50, 50}, {250, 50}, {250, 400}, {50, 400}};
		for (float[] corner : corners)
			tapMap(corner[0], corner[1]);
		assertEquals(4, googleMap().markers.size());
		// Tapping the same inside point twice leaves four markers and a four-point line.
		tapMap(150, 200);
		tapMap(150, 200);
		assertEquals(4, googleMap().markers.size());
		Polyline line = googleMap().polylines.get(0);
		assertEquals(4, line.getPoints().size());
		// The long press closes the loop: the line's fifth point equals its first.
		longPressMap(160, 300);
		assertEquals(line.getPoints().get(0), line.getPoints().get(4));

		click(map, R.id.draw_ok_button);
		Circuit drawn = map.getGoogleMapManager().getCurrentDrawnCircuit();
		// Sport 0 spaces checkpoints 250 apart. The count is ceil(length / 250) + 1; a length of
		// 1100 gives ceil(4.4) + 1 = 6 checkpoints and 6 markers.
		assertEquals(250, drawn.getCheckPoints().CHECKPOINTS_DISTANCE);
		int expected = (int) Math.ceil(drawn.getLength() / 250) + 1;
		assertEquals(expected, drawn.getCheckPoints().size());
		assertEquals(expected, googleMap().markers.size());
		assertEquals(android.view.View.VISIBLE, map.findViewById(R.id.save_button).getVisibility());
		// The save button must show without overlapping the circuit selector.
		Rect save = new Rect(), circuit = new Rect();
		map.findViewById(R.id.save_button).getGlobalVisibleRect(save);
		map.findViewById(R.id.select_circuit).getGlobalVisibleRect(circuit);
		assertFalse(Rect.intersects(save, circuit));

		// Saving under the used name shows the error toast and leaves the dialog open for a retry.
		// The second save adds "square" after "taken", writes olga/square.png and removes every
		// marker from the map.
		click(map, R.id.save_button);
		nameCircuit("taken");
		assertEquals(map.getString(R.string.error_new_circuit_name_used), ShadowToast.getTextOfLatestToast());
		click(map, R.id.save_button);
		nameCircuit("square");
		assertEquals(Arrays.asList("taken", "square"), Arrays.asList(Controller.getCircuitNames()));
		Circuit saved = Controller.getCircuit("square");
		assertEquals(drawn.getCheckPoints().size(), saved.getCheckPoints().size());
		// A length difference of up to 1 is allowed between the drawn circuit and the saved one.
		assertEquals(drawn.getLength(), saved.getLength(), 1);
		assertTrue(new File(Controller.imageFullDirectory + "olga/square.png").exists());
		assertEquals(0, googleMap().markers.size());
	}

	@Test
	public void cancelClearsTheDrawing() {
		newAccount("pia1", "pass1", "Hen");
		openMap(new Intent());
		fix(50.6, 4.6, 1);
		click(map, R.id.select_circuit);
		chooseInDialog(2);
		tapMap(50, 50);
		tapMap(250, 50);
		click(map, R.id.draw_cancel_button);
		assertEquals(0, googleMap().markers.size());
		assertEquals(0, googleMap().polylines.size());
		assertEquals(android.view.View.VISIBLE, map.findViewById(R.id.train_options).getVisibility());
	}
}
