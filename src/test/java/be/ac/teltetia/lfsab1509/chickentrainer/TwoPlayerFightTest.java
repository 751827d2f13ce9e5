package be.ac.teltetia.lfsab1509.chickentrainer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Chicken;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoPlayerFightTest extends FightTestBase {
	private static final int CONNECTED = 0, CHICKEN = 1, CHICKEN_RECEIVED = 2, LEFT = 4, PUNCH = 6, BLOCK = 7, END = 8;

	/** Makes this phone visible, lets the other phone connect, and exchanges the chickens. */
	private OtherPhone connectAndExchangeChickens(String user) throws Exception {
		newAccount(user, "pass1", "Hen");
		addSensors();
		OtherPhone.allowBluetooth();
		fight = start(FightActivity.class, new Intent().putExtra("Mode", true));
		AlertDialog connection = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(fight.getString(R.string.connectionDialog_connection), shadowOf(connection).getTitle().toString());
		tap(connection.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(fight.waitDialog.isShowing());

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
		other.send(null, LEFT);
		OtherPhone.await(() -> opponent().isMoving());
		frames(10);
		assertTrue(opponent().getX() < start);
		other.send(true, BLOCK);
		OtherPhone.await(() -> fight.getFightManager().opponentIsBlock());
		other.send(false, BLOCK);
		other.send(new ArrayList<Integer>(Arrays.asList(150)), PUNCH);
		OtherPhone.await(() -> me().getCurrentLife() == 150);

		tilt(0.3f);
		for (int i = 0; i < 400 && me().isMoving(); i++)
			frames(1);
		tilt(0);
		for (int i = 0; i < 100 && !opponent().isDead(); i++) {
			frames(10);
			punch(false);
		}
		assertTrue(opponent().isDead());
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
	public void aLostConnectionShowsItsDialog() throws Exception {
		OtherPhone other = connectAndExchangeChickens("zara");
		other.hangUp();
		OtherPhone.await(() -> fight.connectionLostDialog.isShowing());
	}
}
