/*
 * Robolectric tests of the circuits screen: a pager of circuit snapshots with a title, a row of
 * five preview tiles, two arrows, and use, history and delete buttons. openWithThreeCircuits saves
 * lake, park and hill with red, green and blue snapshots, so pages can be identified by a pixel's
 * colour. A tile is read by its slot in the preview container: slot 2 holds the current circuit,
 * and slots 1 and 3, then 0 and 4, hold the circuits one and two places away.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.ac.teltetia.lfsab1509.chickentrainer.circuits.CircuitSnapshotView;
import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CircuitStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircuitsActivityTest extends AppTest {

	/**
	 * They are saved in this order, which is also the pager's order.
	 */
	private static final String[] NAMES = {"lake", "park", "hill"};
	private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

	private CircuitsActivity openWithThreeCircuits() {
		newAccount("jack", "pass1", "Hen");
		for (int i = 0; i < NAMES.length; i++)
			saveCircuit(NAMES[i], 50 + i, COLORS[i]);
		return start(CircuitsActivity.class);
	}

	private static CircuitSnapshotView preview(Activity activity, int slot) {
		return (CircuitSnapshotView) ((LinearLayout) activity.findViewById(R.id.snapshotpreviewcontainer)).getChildAt(slot);
	}

	/**
	 * A ViewPager keeps neighbouring pages as children too, so the page is picked by its left edge
	 * at current item times pager width. Pixel (5, 5) lies inside the snapshot.
	 */
	private static int pagePixel(CircuitsActivity circuits) {
		ViewPager pager = circuits.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getCurrentItem() * pager.getWidth())
				return ((BitmapDrawable) ((ImageView) page).getDrawable()).getBitmap().getPixel(5, 5);
		}
		throw new AssertionError("no page at the current item");
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.snapshotcircuitname)).getText().toString();
	}

	@Test
	public void withoutCircuitsOnlyTheEmptyMessageShows() {
		newAccount("kate", "pass1", "Hen");
		CircuitsActivity circuits = start(CircuitsActivity.class);
		// With no circuits the controls are INVISIBLE rather than GONE.
		assertEquals(View.VISIBLE, circuits.findViewById(R.id.snapshotemptymsg).getVisibility());
		for (int id : new int[]{R.id.pager, R.id.circuituse, R.id.circuitdelete, R.id.showhistory, R.id.snapshotcircuitname})
			assertEquals(View.INVISIBLE, circuits.findViewById(id).getVisibility());
		// Tile slot 2, which would hold the current circuit, is hidden as well.
		assertEquals(View.INVISIBLE, preview(circuits, 2).getVisibility());
	}

	@Test
	public void pagesShowEachCircuitWithTitlePreviewsAndArrows() {
		CircuitsActivity circuits = openWithThreeCircuits();
		assertEquals("lake", title(circuits));
		assertEquals(Color.RED, pagePixel(circuits));
		// No circuit comes before lake, so slot 1 is hidden.
		assertEquals(View.INVISIBLE, preview(circuits, 1).getVisibility());
		// The frame colour is not taken from the snapshot: slot 3 shows park, whose snapshot is
		// green, inside a blue frame.
		assertEquals(Color.RED, ((ColorDrawable) preview(circuits, 2).getBackground()).getColor());
		assertEquals(Color.BLUE, ((ColorDrawable) preview(circuits, 3).getBackground()).getColor());
		assertEquals("park", preview(circuits, 3).getContentDescription());
		// With three circuits every one fits in slots 0 to 4 around any current one, so neither
		// arrow shows.
		assertEquals(View.INVISIBLE, circuits.findViewById(R.id.snapshotpreviewleftarrow).getVisibility());
		assertEquals(View.INVISIBLE, circuits.findViewById(R.id.snapshotpreviewrightarrow).getVisibility());

		// Tapping a tile moves the pager to its circuit. Slot 4 is two places after lake, which is
		// hill.
		tap(preview(circuits, 4));
		assertEquals("hill", title(circuits));
		assertEquals(Color.BLUE, pagePixel(circuits));
		assertEquals("park", preview(circuits, 1).getContentDescription());
		assertEquals(View.INVISIBLE, preview(circuits, 3).getVisibility());

		((ViewPager) circuits.findViewById(R.id.pager)).setCurrentItem(1);
		// Once the looper runs the page-change callback, a direct page change updates the title
		// too.
		ShadowLooper.idleMainLooper();
		assertEquals("park", title(circuits));
	}

	@Test
	public void arrowsShowOnlyWhereMoreCircuitsLieBeyond() {
		newAccount("lena", "pass1", "Hen");
		// From c0, slots 3 and 4 reach only c1 and c2, so c3 to c6 lie beyond and the right arrow
		// shows.
		for (int i = 0; i < 7; i++)
			saveCircuit("c" + i, 40 + i, Color.GRAY);
		CircuitsActivity circuits = start(CircuitsActivity.class);
		assertEquals(View.VISIBLE, circuits.findViewById(R.id.snapshotpreviewrightarrow).getVisibility());
		assertEquals(View.INVISIBLE, circuits.findViewById(R.id.snapshotpreviewleftarrow).getVisibility());
		((ViewPager) circuits.findViewById(R.id.pager)).setCurrentItem(5);
		// At item 5 the tiles reach c3 to c6. c0 to c2 lie beyond on the left and nothing lies
		// beyond on the right.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, circuits.findViewById(R.id.snapshotpreviewleftarrow).getVisibility());
		assertEquals(View.INVISIBLE, circuits.findViewById(R.id.snapshotpreviewrightarrow).getVisibility());
	}

	@Test
	public void useOpensTheMapFromTheMenuAndHandsTheNameBackToTheMap() {
		CircuitsActivity fromMenu = openWithThreeCircuits();
		tap(preview(fromMenu, 3));
		click(fromMenu, R.id.circuituse);
		// When opened from the menu, use starts the map with park's name and the selected-circuit
		// state.
		Intent map = shadowOf(fromMenu).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("park", map.getStringExtra("CircuitName"));
		assertEquals(MapActivity.ACTIVITY_STATE_CIRCUIT_SELECTED, map.getIntExtra("Circuit", -1));

		// When opened with calledFrom set to CALLEDFROMTRAIN, use instead returns the current
		// name, lake, as a result and finishes.
		CircuitsActivity fromMap = start(CircuitsActivity.class, new Intent().putExtra("calledFrom", CircuitsActivity.CALLEDFROMTRAIN));
		click(fromMap, R.id.circuituse);
		assertEquals(Activity.RESULT_OK, shadowOf(fromMap).getResultCode());
		assertEquals("lake", shadowOf(fromMap).getResultIntent().getStringExtra("Circuit"));
		assertTrue(fromMap.isFinishing());
	}

	@Test
	public void showHistoryOpensThatCircuitsRuns() {
		CircuitsActivity circuits = openWithThreeCircuits();
		tap(preview(circuits, 3));
		click(circuits, R.id.showhistory);
		Intent history = shadowOf(circuits).getNextStartedActivity();
		assertEquals(CircuitHistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("park", history.getStringExtra("Circuit"));
	}

	@Test
	public void deleteAsksThenRemovesCircuitStatisticsAndImage() {
		CircuitsActivity circuits = openWithThreeCircuits();
		CircuitStatistics run = new CircuitStatistics();
		run.reachedLength = 600;
		// A run is stored for park so that the test can show deletion removing its statistics.
		Controller.databaseAccess.saveCircuitStatistics("jack", "park", new Date(), run);
		tap(preview(circuits, 3));
		click(circuits, R.id.circuitdelete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button cancels, and all three circuits remain.
		tap(confirm.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(3, Controller.getCircuitNames().length);

		click(circuits, R.id.circuitdelete);
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertArrayEquals(new String[]{"lake", "hill"}, Controller.getCircuitNames());
		assertEquals(0, Controller.getCircuitStatistics("park").size());
		// For the deleted name, getCircuitImage returns a bitmap 500 wide rather than the saved
		// 40-wide snapshot.
		assertEquals(500, Controller.getCircuitImage("park").getWidth());
		// After park is deleted, the screen shows lake.
		assertEquals("lake", title(circuits));

		// Two more confirmed deletions remove lake and hill, and the empty message appears.
		click(circuits, R.id.circuitdelete);
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		click(circuits, R.id.circuitdelete);
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(0, Controller.getCircuitNames().length);
		assertEquals(View.VISIBLE, circuits.findViewById(R.id.snapshotemptymsg).getVisibility());
	}
}
