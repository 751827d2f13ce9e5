/*
 * Robolectric tests cover the main menu and the screens it opens, the language and music buttons,
 * the chicken's stats and their change, the run history table, and the info panels. Each test
 * builds its state through AppTest's helpers: newAccount logs in a fresh user, start opens a
 * screen, and click or tap press views. Data for the stats and history tests is written straight
 * into the database before the screen is started. Started activities are checked through the
 * intents they were given.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CircuitStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTest {

	/**
	 * The tap goes to the parent of the animation view, not to the animation itself.
	 */
	private static void clickMenuItem(MainActivity main, int anim) {
		tap((android.view.View) main.findViewById(anim).getParent());
	}

	@Test
	public void eachMenuButtonOpensItsScreenAndTheAnimationsRun() {
		MainActivity main = newAccount("erin", "pass1", "Hen");
		assertTrue(((AnimationDrawable) main.findViewById(R.id.menufightanim).getBackground()).isRunning());
		assertTrue(((AnimationDrawable) main.findViewById(R.id.menulogoutanim).getBackground()).isRunning());
		assertTrue(((AnimationDrawable) main.findViewById(R.id.menutraininganim).getBackground()).isRunning());

		clickMenuItem(main, R.id.menumychickenanim);
		next(main, MyChickenActivity.class);
		clickMenuItem(main, R.id.menutraininganim);
		// Training and sharing are checked only by the class of the started intent, without
		// starting those screens.
		assertEquals(MapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		clickMenuItem(main, R.id.menucircuitsanim);
		next(main, CircuitsActivity.class);
		clickMenuItem(main, R.id.menushareanim);
		assertEquals(CircuitSharingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(main, R.id.maininfobutton);
		next(main, InfoActivity.class);

		clickMenuItem(main, R.id.menufightanim);
		// The fight dialog's negative button starts the fight with "Mode" false and its positive
		// button with true. Each read defaults to the opposite value, so a missing extra fails the
		// assertion.
		AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
		tap(modes.getButton(DialogInterface.BUTTON_NEGATIVE));
		Intent fight = shadowOf(main).getNextStartedActivity();
		assertEquals(FightActivity.class.getName(), fight.getComponent().getClassName());
		assertFalse(fight.getBooleanExtra("Mode", true));
		tap(modes.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("Mode", false));

		// Logging out opens the login screen and also finishes the menu.
		clickMenuItem(main, R.id.menulogoutanim);
		next(main, LoginActivity.class);
		assertTrue(main.isFinishing());
	}

	@Test
	public void languageButtonSwitchesEveryScreenAndMusicButtonSwitchesTheSound() {
		LoginActivity login = start(LoginActivity.class);
		// One press switches the login screen to French hints and to the French button image.
		click(login, R.id.loginlanguagebutton);
		assertEquals("Mot de passe", ((EditText) login.findViewById(R.id.loginpasswordfield)).getHint().toString());
		assertEquals(R.drawable.frenchbutton, shadowOf(login.findViewById(R.id.loginlanguagebutton).getBackground()).getCreatedFromResId());

		// The account created after the switch shows French menu text, so the language carries
		// over to later screens.
		MainActivity main = newAccount("fred", "pass1", "Hen");
		assertEquals(R.drawable.menufightfrenchtext, shadowOf(((ImageView) main.findViewById(R.id.menufighttext)).getDrawable()).getCreatedFromResId());
		InfoActivity info = start(InfoActivity.class);
		assertEquals(main.getString(R.string.project_information), ((TextView) info.findViewById(R.id.info_text1)).getHint().toString());
		// The French text puts a space before the colon and the English one does not; after the
		// switch, the already open info screen updates in place and a newly started login screen
		// shows English.
		assertTrue(((TextView) info.findViewById(R.id.info_text1)).getHint().toString().startsWith("ChickenTrainer :"));
		click(info, R.id.infolanguagebutton);
		assertEquals("Password", ((EditText) start(LoginActivity.class).findViewById(R.id.loginpasswordfield)).getHint().toString());
		assertTrue(((TextView) info.findViewById(R.id.info_text1)).getHint().toString().startsWith("ChickenTrainer:"));

		// Music plays from login on; each press of the song button toggles it and swaps the button
		// image.
		assertTrue(Controller.backgroundSound.isPlaying());
		click(main, R.id.mainsongbutton);
		assertFalse(Controller.backgroundSound.isPlaying());
		assertEquals(R.drawable.songoff, shadowOf(main.findViewById(R.id.mainsongbutton).getBackground()).getCreatedFromResId());
		click(main, R.id.mainsongbutton);
		assertTrue(Controller.backgroundSound.isPlaying());
	}

	@Test
	public void myChickenShowsStatsAndTheirChangeAndOpensTheHistory() {
		newAccount("gina", "pass1", "Hen");
		MyChickenActivity chicken = start(MyChickenActivity.class);
		// With no "formerStrength" extra, the strength shows as the bare value followed by three
		// spaces.
		assertEquals("10   ", ((TextView) chicken.findViewById(R.id.textstat1)).getText().toString());
		click(chicken, R.id.historybutton);
		next(chicken, CircuitHistoryActivity.class);

		Controller.databaseAccess.updateChicken("gina", 12, 10, 10);
		// After the database update, the current user's chicken is cleared; the next screen then
		// shows 12.
		Controller.currentUser.setChicken(null);
		MyChickenActivity evolved = start(MyChickenActivity.class, new Intent().putExtra("formerStrength", 10));
		// Worked example: a former strength of 10 and a strength of 12 give "12(+2)", and an
		// evolution dialog appears.
		assertEquals("12(+2)   ", ((TextView) evolved.findViewById(R.id.textstat1)).getText().toString());
		assertEquals(evolved.getString(R.string.chicken_evolution), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void historyShowsARowPerRunForAllOrOneCircuit() {
		newAccount("hank", "pass1", "Hen");
		for (String circuit : new String[]{"lake", "park"}) {
			// One finished run is saved per circuit. The whole history has one row more than there
			// are runs (3 rows for 2 runs), and the "lake" filter gives 2.
			CircuitStatistics run = new CircuitStatistics();
			run.reachedLength = 1500;
			run.newTime = 600000;
			run.newAverageSpeed = 9f;
			run.sport = 1;
			run.finished = true;
			Controller.databaseAccess.saveCircuitStatistics("hank", circuit, new Date(), run);
		}
		TableLayout all = start(CircuitHistoryActivity.class).findViewById(R.id.historycontainer);
		assertEquals(3, all.getChildCount());
		TableLayout lake = start(CircuitHistoryActivity.class, new Intent().putExtra("Circuit", "lake")).findViewById(R.id.historycontainer);
		assertEquals(2, lake.getChildCount());
		TableRow row = (TableRow) lake.getChildAt(1);
		// Columns of a run row: 1 is the circuit, 3 the sport (1 shows as Jogging), 4 the length
		// (1500 shows as 1,500km) and 5 the time (600000 ms shows as 10:00.000).
		assertEquals("lake", ((TextView) row.getChildAt(1)).getText().toString());
		assertEquals("Jogging", ((TextView) row.getChildAt(3)).getText().toString());
		assertEquals("1,500km", ((TextView) row.getChildAt(4)).getText().toString());
		assertEquals("10:00.000", ((TextView) row.getChildAt(5)).getText().toString());
	}

	@Test
	public void infoShowsTheDefaultChickenAndFightPanels() {
		newAccount("iris", "pass1", "Hen");
		InfoActivity info = start(InfoActivity.class);
		TextView text4 = info.findViewById(R.id.info_text4);
		// The fourth text stays hidden until the chicken panel is opened, and the fight panel
		// hides it again.
		assertEquals(android.view.View.INVISIBLE, text4.getVisibility());
		assertEquals(info.getString(R.string.licence_information), ((TextView) info.findViewById(R.id.info_text2)).getHint().toString());

		tap((android.view.View) info.findViewById(R.id.infomychickenanim).getParent());
		assertEquals(R.drawable.strengthicon, shadowOf(((ImageView) info.findViewById(R.id.info_image1)).getDrawable()).getCreatedFromResId());
		assertEquals(android.view.View.VISIBLE, text4.getVisibility());

		tap((android.view.View) info.findViewById(R.id.infofightanim).getParent());
		assertEquals(R.drawable.pivoter, shadowOf(((ImageView) info.findViewById(R.id.info_image1)).getDrawable()).getCreatedFromResId());
		assertEquals(info.getString(R.string.block_information), ((TextView) info.findViewById(R.id.info_text3)).getHint().toString());
		assertEquals(android.view.View.INVISIBLE, text4.getVisibility());
	}
}
