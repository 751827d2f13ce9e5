/*
 * Robolectric tests of circuit sharing over Bluetooth with OtherPhone as the peer. Native graphics
 * mode keeps real pixel values so that images can be checked by colour. connectBySearching goes
 * through the search dialogs until the peer is found and picked, then waits for the connection
 * toast. The tests then check that a ticked circuit leaves as a list of name, positions,
 * checkpoints and Base64 PNG, and that received circuits are listed once and saved with their
 * image when ticked.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CheckPoints;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Circuit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.FrameworkTabSpec.class})
public class CircuitSharingTest extends AppTest {
	// The message kinds exchanged with OtherPhone: 0 for the connection exchange and 1 for a
	// circuit.
	private static final int CONNECTED = 0, CIRCUIT = 1;

	private CircuitSharingActivity sharing;

	/** Searches from this phone, finds the other one and picks it. */
	private OtherPhone connectBySearching() throws Exception {
		OtherPhone.allowBluetooth();
		sharing = start(CircuitSharingActivity.class);
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		// The same device is announced three times across the two dialogs. The receiver's set
		// keeps only one entry, so the choose list ends up with a single item.
		sharing.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, OtherPhone.DEVICE));
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		sharing.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, OtherPhone.DEVICE));
		sharing.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, OtherPhone.DEVICE));
		// Idling runs the queued broadcasts and adapter updates before the dialog is read.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, choose.getListView().getAdapter().getCount());
		// The device name appears in the list rather than its address, because getName is not null
		// here.
		assertEquals("Rival phone", choose.getListView().getAdapter().getItem(0));
		// The picked position is matched to the device at that place in the set's insertion order.
		shadowOf(choose).clickOnItem(0);

		OtherPhone other = OtherPhone.acceptClient();
		other.expect(CONNECTED);
		other.send("Connected", CONNECTED);
		// await keeps checking until the latest toast shows the connection message, and only then
		// is the activity ready.
		OtherPhone.await(() -> sharing.getString(R.string.connectionDialog_connection).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(sharing.isReady());
		return other;
	}

	// Builds a message as a peer would send it. The circuit is saved only so that it can be turned
	// into strings, then deleted so the receiving side starts without it. The image is a 30 by 30
	// magenta PNG encoded in Base64.
	private static ArrayList<String> circuitMessage(String name, double latitude) {
		Circuit circuit = saveCircuit(name, latitude, Color.MAGENTA);
		Controller.deleteCircuit(name);
		Bitmap image = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.MAGENTA);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		return new ArrayList<String>(Arrays.asList(name, Circuit.convertPositionsToString(circuit),
				CheckPoints.convertCheckPointsToString(circuit.getCheckPoints()), Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)));
	}

	@Test
	public void sendsTheTickedCircuitsWithTheirImage() throws Exception {
		newAccount("abel", "pass1", "Hen");
		// Red and green snapshots let the test tell from the sent image's colour which circuit it
		// came from.
		saveCircuit("lake", 50, Color.RED);
		saveCircuit("park", 51, Color.GREEN);
		OtherPhone other = connectBySearching();
		ListView mine = sharing.findViewById(R.id.send_Circuits_ListView);
		assertEquals(2, mine.getCount());
		// Only the second row, park, is ticked, so lake must not be sent.
		mine.setItemChecked(1, true);
		click(sharing, R.id.send_Circuits_Button);

		// expect returns the next message of kind CIRCUIT. Its object is the list of four strings.
		ArrayList<?> sent = (ArrayList<?>) other.expect(CIRCUIT).getObject();
		assertEquals("park", sent.get(0));
		// The checkpoints survive the trip through strings with the same count.
		assertEquals(Controller.getCircuit("park").getCheckPoints().size(),
				CheckPoints.convertStringToCheckPoints((String) sent.get(2)).size());
		byte[] png = Base64.decode((String) sent.get(3), Base64.DEFAULT);
		// The decoded pixel is green, which shows that park's stored snapshot was the image sent.
		assertEquals(Color.GREEN, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(3, 3));
		assertEquals("park sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void receivedCircuitsAreListedOnceAndTheTickedOnesSaved() throws Exception {
		newAccount("bert", "pass1", "Hen");
		ArrayList<String> river = circuitMessage("river", 52);
		ArrayList<String> hill = circuitMessage("hill", 53);
		OtherPhone other = connectBySearching();
		other.send(river, CIRCUIT);
		// river is sent twice so the test can check that duplicates collapse into one row: three
		// messages give two rows.
		other.send(river, CIRCUIT);
		other.send(hill, CIRCUIT);
		ListView received = sharing.findViewById(R.id.save_Circuits_ListView);
		OtherPhone.await(() -> received.getCount() == 2);
		assertEquals("river", received.getAdapter().getItem(0));

		received.setItemChecked(0, true);
		// Saving keeps only the ticked rows. It also empties the received list and adds the saved
		// circuit to the send list.
		click(sharing, R.id.save_Circuits_Button);
		assertEquals(Arrays.asList("river"), Arrays.asList(Controller.getCircuitNames()));
		assertEquals(0, received.getCount());
		assertEquals(1, ((ListView) sharing.findViewById(R.id.send_Circuits_ListView)).getCount());
		// The received image becomes the saved circuit's snapshot.
		assertEquals(Color.MAGENTA, Controller.getCircuitImage("river").getPixel(3, 3));

		CircuitsActivity circuits = start(CircuitsActivity.class);
		assertEquals("river", ((TextView) circuits.findViewById(R.id.snapshotcircuitname)).getText().toString());
		// The length comes from the received positions. Two legs of about 330 m give more than
		// 600.
		assertTrue(Controller.getCircuit("river").getLength() > 600);
	}
}
