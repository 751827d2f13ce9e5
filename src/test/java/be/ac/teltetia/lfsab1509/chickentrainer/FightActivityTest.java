/*
 * Robolectric tests run a fight against the punching ball or a chosen opponent, using
 * FightTestBase's sensor tilts, touches and hand-painted frames. The fight manager's private
 * chickens and sound pool are read by reflection. Each test first creates an account and registers
 * the accelerometer and magnetic sensors, then starts the activity with "Mode" false, and only
 * after that tilts or touches. The tests check the first frame's drawing, movement and stopping,
 * punch range and facing, blocking, the punching ball's refill, and the stats raised after a win.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.fight.FightManager;
import be.ac.teltetia.lfsab1509.chickentrainer.fight.Map;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Chicken;
import be.ac.teltetia.lfsab1509.chickentrainer.util.ResourcesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FightActivityTest extends FightTestBase {

	/**
	 * The sensors are added before start() so they already exist when the activity is created, and
	 * tilt() later reaches the listeners through them; "Mode" false is what the menu's negative
	 * fight choice sends.
	 */
	private void startAlone(String user) {
		newAccount(user, "pass1", "Hen");
		addSensors();
		fight = start(FightActivity.class, new Intent().putExtra("Mode", false));
	}

	/**
	 * Robolectric's SoundPool shadow records every resource played, so this stays true once the
	 * miss sound has played at any point in the fight.
	 */
	private boolean missPlayed() {
		android.media.SoundPool effects = ReflectionHelpers.getField(fight.getFightManager(), "soundEffects");
		return shadowOf(effects).wasResourcePlayed(R.raw.miss);
	}

	/** Tilts left until the chicken stands still against the punching ball. */
	private void walkToTheBall() {
		// A tilt of -0.3 puts 30% of gravity along the long side towards the left; the loop ends
		// once the chicken stops, or after 400 frames if it never does.
		tilt(-0.3f);
		for (int i = 0; i < 400 && me().isMoving(); i++)
			frames(1);
		// Levelling the phone stops any further push, so later frames do not move the chicken.
		tilt(0);
	}

	@Test
	public void aloneAgainstThePunchingBallTiltMovesAndTouchesPunchOrBlock() throws Exception {
		startAlone("ugo1");
		// The content view's first child is the Map, the same view that touch() dispatches events
		// to.
		assertTrue(((android.view.ViewGroup) fight.findViewById(android.R.id.content)).getChildAt(0) instanceof Map);
		assertEquals("Punching Ball", opponent().getChicken().getName());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				fight.getPackageManager().getActivityInfo(fight.getComponentName(), 0).screenOrientation);
		// The drawing thread never runs here, so the screen buffer holds nothing until a frame is
		// painted by hand.
		frames(1);
		assertEquals(FightManager.BACKGROUND_COLOR, screen().getPixel(screen().getWidth() / 2, screen().getHeight() / 2));
		// The sample is taken at the middle of the top strip, which is fightInfoHeight tall, so it
		// must differ from the plain background.
		int bannerCenter = screen().getPixel(Controller.resources.screenWidth / 2, Controller.resources.fightInfoHeight / 2);
		assertTrue(bannerCenter != FightManager.BACKGROUND_COLOR);
		Bitmap sprite = Controller.resources.requestBitmapFromResources(fight.getResources(), ResourcesManager.MOVING_CHICKEN_RIGHT_1);
		assertTrue(sprite.getWidth() + " px is sampled below the chicken's size", sprite.getWidth() >= Controller.resources.chickenWidth);

		int start = me().getX();
		// The chicken is still at its start position, out of reach of the ball, so the punch only
		// plays the miss sound and the ball's life stays at 400.
		punch(true);
		assertTrue(missPlayed());
		assertEquals(400, opponent().getCurrentLife());

		tilt(-0.3f);
		frames(20);
		assertTrue(me().getX() < start);
		tilt(0);
		// Two frames let the chicken come to rest; the five frames after that must leave x
		// unchanged.
		frames(2);
		int stopped = me().getX();
		frames(5);
		assertEquals(stopped, me().getX());

		walkToTheBall();
		frames(10);
		punch(true);
		assertTrue(opponent().getCurrentLife() < 400);

		// A touch on the right edge is on the half away from the ball, which lies to the left. It
		// holds a block while pressed and releases it on ACTION_UP.
		touch(MotionEvent.ACTION_DOWN, Controller.resources.screenWidth - 10);
		assertTrue(fight.getFightManager().currentPlayerIsBlock());
		touch(MotionEvent.ACTION_UP, Controller.resources.screenWidth - 10);
		assertFalse(fight.getFightManager().currentPlayerIsBlock());

		// Back does not finish the activity at once; waitForTheEnd polls for up to 60 × 100 ms.
		fight.onBackPressed();
		assertFalse(fight.isFinishing());
		waitForTheEnd();
		assertTrue(fight.isFinishing());
	}

	@Test
	public void hitsNeedRangeAndFacingAndBlocksTakeATenth() {
		startAlone("vera");
		walkToTheBall();
		frames(10);
		// Facing right turns the chicken's back to the ball, so even within range the punch takes
		// no life.
		me().turnRight();
		punch(true);
		assertEquals(400, opponent().getCurrentLife());

		me().turnLeft();
		// While the opponent blocks, a direct punch may take at most 1 of the 400 life points.
		fight.getFightManager().blockOpponent(true);
		fight.getFightManager().punchCurrentPlayer();
		assertTrue(opponent().getCurrentLife() >= 399);
		fight.getFightManager().blockOpponent(false);
	}

	@Test
	public void thePunchingBallRefillsInsteadOfDying() {
		startAlone("wade");
		walkToTheBall();
		int lowest = 400;
		// The loop runs while life keeps falling and stops on the first rise, which is the refill,
		// or after 200 punches.
		for (int i = 0; i < 200 && opponent().getCurrentLife() <= lowest; i++) {
			lowest = opponent().getCurrentLife();
			frames(10);
			fight.getFightManager().punchCurrentPlayer();
		}
		// A lowest value under 20 proves the ball came near zero before it went back to 400
		// instead of dying.
		assertTrue(lowest < 20);
		assertEquals(400, opponent().getCurrentLife());
		assertFalse(opponent().isDead());
	}

	@Test
	public void beatingAChickenEndsTheFightAndRaisesStrengthAndSpeed() throws InterruptedException {
		newAccount("xena", "pass1", "Hen");
		addSensors();
		Controller.currentUser.getChicken().setOpponent(new Chicken("Weakling", "other", 1, 0, 1));
		// A French phone's locale carries its country.
		Controller.updateLanguage(Locale.FRANCE);
		fight = start(FightActivity.class, new Intent().putExtra("Mode", false));
		// The win bitmap is chosen when the fight starts, so the French locale has to be set
		// before start().
		Bitmap won = ReflectionHelpers.getField(me(), "endWinFight");
		assertTrue(won.sameAs(Controller.resources.requestBitmapFromResources(fight.getResources(), ResourcesManager.FIGHT_WIN_FRENCH)));
		walkToTheBall();
		for (int i = 0; i < 100 && !opponent().isDead(); i++) {
			frames(10);
			fight.getFightManager().punchCurrentPlayer();
		}
		assertTrue(opponent().isDead());
		frames(1);
		// One frame after the death is enough for the stored statistics to show strength 15 and
		// index 2 at 11.
		assertEquals(15, Controller.getChickenStatistics("xena")[0]);
		assertEquals(11, Controller.getChickenStatistics("xena")[2]);
		punch(true);
		waitForTheEnd();
		// The screen started at the end carries the strength from before the fight, 10; given that
		// intent, MyChickenActivity shows 15 with +5 (15 − 10).
		Intent chicken = shadowOf(fight).getNextStartedActivity();
		assertEquals(10, chicken.getIntExtra("formerStrength", -1));
		assertEquals("15(+5)   ", ((android.widget.TextView) start(MyChickenActivity.class, chicken).findViewById(R.id.textstat1)).getText().toString());
	}
}
