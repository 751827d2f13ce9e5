/*
 * Plays a Bluetooth fight between the app and an OtherPhone on the far end of its socket, with
 * both sides speaking in Data messages keyed by the constants below. The helper brings the two
 * sides to a fight: the app waits as the server, and they trade CONNECTED, CHICKEN and
 * CHICKEN_RECEIVED. The tests then cover a fight to a win, a late START, a lost connection, a
 * device without Bluetooth, and two connection screens sharing Controller.connectionManager.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import be.ac.teltetia.lfsab1509.chickentrainer.connection.ConnectionDialogActivity;
import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Chicken;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoPlayerFightTest extends FightTestBase {
	/**
	 * These are the message keys the app puts in Data; keys 3 and 5 are not sent or awaited here.
	 */
	private static final int CONNECTED = 0, CHICKEN = 1, CHICKEN_RECEIVED = 2, LEFT = 4, PUNCH = 6, BLOCK = 7, END = 8, START = 9;


	/** Makes this phone visible, lets the other phone connect, and exchanges the chickens. */
	private OtherPhone connectAndExchangeChickens(String user) throws Exception {
		newAccount(user, "pass1", "Hen");
		addSensors();
		OtherPhone.allowBluetooth();
		// With Mode true, the app waits for the other phone as a Bluetooth server, which
		// connectToServer relies on.
		fight = start(FightActivity.class, new Intent().putExtra("Mode", true));
		AlertDialog connection = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(fight.getString(R.string.connectionDialog_connection), shadowOf(connection).getTitle().toString());
		tap(connection.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(fight.waitDialog.isShowing());

		// Each step waits on the other side. The app sends CONNECTED first, and its toast shows
		// only after the reply. The app then sends its chicken, receives the rival's, and confirms
		// with CHICKEN_RECEIVED, whose answer starts the fight.
		OtherPhone other = OtherPhone.connectToServer();
		other.expect(CONNECTED);
		other.send("Connected", CONNECTED);
		OtherPhone.await(() -> fight.getString(R.string.connectionDialog_connection).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(fight.isReady());
		Data mine = other.expect(CHICKEN);
		assertEquals("Hen", ((Chicken) mine.getObject()).getName());
		other.send(new Chicken("Rival", "zed", 1, 0, 1), CHICKEN);
		other.expect(CHICKEN_RECEIVED);
		other.send(null, CHICKEN_RECEIVED);
		OtherPhone.await(() -> fight.isFighting());
		assertEquals("Rival", opponent().getChicken().getName());
		return other;
	}

	@Test
	public void twoPhonesFightToTheEndAndTheWinnerGrows() throws Exception {
		OtherPhone other = connectAndExchangeChickens("yuri");
		int start = opponent().getX();
		// A LEFT message sets the rival moving; ten frames later its x has dropped.
		other.send(null, LEFT);
		OtherPhone.await(() -> opponent().isMoving());
		frames(10);
		assertTrue(opponent().getX() < start);
		other.send(true, BLOCK);
		OtherPhone.await(() -> fight.getFightManager().opponentIsBlock());
		other.send(false, BLOCK);
		// The single value in the PUNCH list, 150, becomes this chicken's life.
		other.send(new ArrayList<Integer>(Arrays.asList(150)), PUNCH);
		OtherPhone.await(() -> me().getCurrentLife() == 150);

		// Tilting walks this chicken for up to 400 frames until it stops. It then punches every 10
		// frames until the rival dies or 100 rounds pass.
		tilt(0.3f);
		for (int i = 0; i < 400 && me().isMoving(); i++)
			frames(1);
		tilt(0);
		for (int i = 0; i < 100 && !opponent().isDead(); i++) {
			frames(10);
			punch(false);
		}
		assertTrue(opponent().isDead());
		// The punches the app sent carry values under 200, and END carries 0. The win raises
		// statistics 0 and 2 to 15 and 11.
		assertTrue((Integer) ((ArrayList<?>) other.expect(PUNCH).getObject()).get(0) < 200);
		frames(1);
		assertEquals(0, ((ArrayList<?>) other.expect(END).getObject()).get(0));
		assertEquals(15, Controller.getChickenStatistics("yuri")[0]);
		assertEquals(11, Controller.getChickenStatistics("yuri")[2]);
		punch(false);
		waitForTheEnd();
		assertEquals(MyChickenActivity.class.getName(), shadowOf(fight).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLateStartSpinsNoThreadAndALostConnectionShowsItsDialog() throws Exception {
		OtherPhone other = connectAndExchangeChickens("zara");
		// With the latest dialog cancelled, a START that arrives after the fight has begun must
		// start no thread of any FightActivity inner class. This is checked on every live thread's
		// stack after a second of looper runs.
		ShadowDialog.getLatestDialog().cancel();
		other.send(null, START);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				assertFalse(frame.toString(), frame.getClassName().startsWith(FightActivity.class.getName() + "$"));

		// Closing the feeder ends the app's input stream, and the app then shows its
		// connection-lost dialog.
		other.hangUp();
		OtherPhone.await(() -> fight.connectionLostDialog.isShowing());
	}

	@Test
	public void withoutBluetoothTheConnectionScreenSaysSoAndCloses() throws InterruptedException {
		newAccount("abel", "pass1", "Hen");
		addSensors();
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ActivityController<FightActivity> screen = Robolectric.buildActivity(FightActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FightActivity.class).putExtra("Mode", true)).setup();
		fight = screen.get();
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(fight.getString(R.string.connectionDialog_noBluetoothOnThisDevice), ShadowToast.getTextOfLatestToast());
		assertTrue(fight.isFinishing());
		assertFalse(fight.connectionLostDialog.isShowing());
		screen.pause().stop().destroy();
		// The screen's reader thread looks at the connection every 500 ms: it sees it closed and ends.
		Thread.sleep(600);
	}

	@Test
	public void closingAnOlderConnectionScreenLeavesTheNewOnesConnection() {
		OtherPhone.allowBluetooth();
		ActivityController<ConnectionDialogActivity> older = Robolectric.buildActivity(ConnectionDialogActivity.class).setup();
		// Both screens set up a server connection. Destroying the older one must leave
		// Controller.connectionManager pointing at the same object as before.
		older.get().initConnectionActivity(true);
		Robolectric.buildActivity(ConnectionDialogActivity.class).setup().get().initConnectionActivity(true);
		Object manager = Controller.connectionManager;
		older.pause().stop().destroy();
		assertSame(manager, Controller.connectionManager);
	}
}
