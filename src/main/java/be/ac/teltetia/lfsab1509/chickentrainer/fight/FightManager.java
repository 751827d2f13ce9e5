package be.ac.teltetia.lfsab1509.chickentrainer.fight;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import be.ac.teltetia.lfsab1509.chickentrainer.FightActivity;
import be.ac.teltetia.lfsab1509.chickentrainer.R;
import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Chicken;
import be.ac.teltetia.lfsab1509.chickentrainer.model.SandBag;
import be.ac.teltetia.lfsab1509.chickentrainer.util.Graphics;
import be.ac.teltetia.lfsab1509.chickentrainer.util.ResourcesManager;

import java.util.ArrayList;

/**
 * Fight manager (ie it manages everything related to the fight part of the app) <br>
 * 
 * Change the appearance of the fight
 * 
 */
public class FightManager {

	/** Color of the background */
	public static final int BACKGROUND_COLOR 				= 0xffffff00; // Yellow
	/** Color of the current player cursor */
	public static final int CURRENT_PLAYER_CURSOR_COLOR 	= 0xff0000ff; // Blue
	/** Color of the enemy cursor */
	public static final int OPPONENT_PLAYER_CURSOR_COLOR 	= 0xffff0000; // Red

	/** The current player i.e. ourself */
	private ChickenDrawable currentPlayer;
	/** The opponent player */
	private ChickenDrawable opponent;
	/** The fight information (name and avatar image) */
	private Bitmap info;
	/** The fight activity */
	private FightActivity game;
	/** Distance to hit in the middle of the sandbag */
	private int centerHitDistance;
	/** Hitbox range if the two circles intersect */
	public int hitDetectionRange;
	
	/** The Music played during the fight */
	private MediaPlayer fightSong;
	/** The sound effect played during the fight */
	private SoundPool soundEffects;
	/**
	 * Stream ID returned by the last SoundPool.play call; 0 if that play failed.
	 */
	int sE_ID;
	/** The current poing impact sound ID */
	int poingSoundID;
	/** The sound of a punch that missed*/
	int missSoundID; 
	/** The sounds */
	private int[] poingsSoundIDs;
	

	/** 
	 * The fight manager constructor <br>
	 * sets the currentPlayer to the current user's chicken and the enemy to the chicken's opponent,
	 * or to a punching ball if the chicken has no opponent
	 *  
	 * @param game
	 * 			Fight Activity
	 * @param AsRight
	 * 			current player position i.e. places the current player on the right if true, on the left otherwise
	 */
	public FightManager(FightActivity game, boolean AsRight) {
		
		this.game = game;

		// Initialize the current player
		Chicken me = Controller.currentUser.getChicken();
		// Built before the opponent because both placement methods link the two drawables to each
		// other.
		currentPlayer = new ChickenDrawable(me, CURRENT_PLAYER_CURSOR_COLOR);
			
		// Initialize the opponent 
		if (me.getOpponent() == null) {
			// The sandbag is stored on the user's chicken, so it stays as that chicken's opponent
			// after this fight.
			me.setOpponent(new SandBag("Punching Ball"));
		} 
		opponent = new ChickenDrawable(me.getOpponent(), OPPONENT_PLAYER_CURSOR_COLOR);
		
		// Now place the chickens according to the chosen side
		if (AsRight) {
			// Placement runs only after both drawables exist, since each side calls setOpponent on
			// the other.
			initAsRightPlayer();
		} else {
			initAsLeftPlayer();
		}

		// For example, a chicken width of 100 gives 116.
		centerHitDistance = Controller.resources.chickenWidth+16;
		
		// Truncated to an int. A width of 100 gives 40; a width of 2 gives 0, so only centers that
		// coincide count as a hit.
		hitDetectionRange = (int) (0.4f * Controller.resources.chickenWidth);
				
		// Gets the info bar
		info = Controller.resources.requestBitmapFromResources(game.getResources(), (AsRight) ? ResourcesManager.FIGHT_INFO_RIGHT : ResourcesManager.FIGHT_INFO);
	
	}
	
	/**
	 * initialize the current player in left of opponent
	 */
	public void initAsLeftPlayer() {
		// Set up the current player coordinates :

		// the x-component the horizontal location
		currentPlayer.setX(0);
		// the y-component the vertical location
		currentPlayer.setY(Controller.resources.screenHeight-Controller.resources.chickenHeight);	
		// Turns the chicken to the right
		currentPlayer.turnRight();
		// Sets the currentPlayer's enemy (which is the opponent)
		currentPlayer.setOpponent(opponent);

		// Set up the opponent's player coordinates :
		
		// Places the x-component width of the screen minus the width of the bitmap
		opponent.setX(Controller.resources.screenWidth-Controller.resources.chickenWidth);
		// Places the y-component around the bottom minus the height. 
		// If the y-coordinate is equal to the height of the screen minus the height of a chicken,
		// it will be at the bottom of the screen.
		opponent.setY(Controller.resources.screenHeight-Controller.resources.chickenHeight);		
		// Turns the chicken to the left
		opponent.turnLeft();		
		// Sets the opponent's enemy (which is the currentPlayer)
		opponent.setOpponent(currentPlayer);
	}
	
	/**
	 * initialize the current player in right of opponent
	 */
	public void initAsRightPlayer() {
		// Set up the opponent's player coordinates :

		// the x-component the horizontal location
		opponent.setX(0);
		// the y-component the vertical location
		opponent.setY(Controller.resources.screenHeight-Controller.resources.chickenHeight);	
		// Turns the chicken to the right
		opponent.turnRight();
		// Sets the opponent's enemy (which is the currentPlayer)
		opponent.setOpponent(currentPlayer);

		// Set up the current player coordinates :
		
		// Places the x-component width of the screen minus the width of the bitmap
		currentPlayer.setX(Controller.resources.screenWidth-Controller.resources.chickenWidth);
		// Places the y-component around the bottom minus the height. 
		// If the y-coordinate is equal to the height of the screen minus the height of a chicken,
		// it will be at the bottom of the screen.
		currentPlayer.setY(Controller.resources.screenHeight-Controller.resources.chickenHeight);		
		// Turns the chicken to the left
		currentPlayer.turnLeft();		
		// Sets the currentPlayer's enemy (which is the opponent)
		currentPlayer.setOpponent(opponent);
	}
	

	/**
	 * To avoid synchronisation problems, only use this class's method turnLeft(ChickenDrawable chicken) <br>
	 * 
	 * @param chicken
	 *            Directly use turnLeft() in ChickenDrawable class
	 */
	public void turnLeft(ChickenDrawable chicken) {
		chicken.turnLeft();
	}

	/**
	 * Actual current player turning chicken cursor on left
	 */
	public void turnLeftCurrentPlayer() {
		turnLeft(currentPlayer);
	}

	/**
	 * Opponent current player turning chicken cursor on left
	 */
	public void turnLeftOpponent() {
		turnLeft(opponent);
	}

	/**
	 * To avoid synchronisation problems, only use this class's method turnRight(ChickenDrawable chicken) <br>
	 * 
	 * @param chicken
	 *            Directly use turnRight() in ChickenDrawable class
	 */
	public void turnRight(ChickenDrawable chicken) {
		chicken.turnRight();
	}

	public void turnRightCurrentPlayer() {
		turnRight(currentPlayer);
	}

	public void turnRightOpponent() {
		turnRight(opponent);
	}

	/**
	 * To avoid synchronisation problems, only use this class's method punch(ChickenDrawable chicken) <br>
	 * 
	 * @param chicken
	 *            Directly use punch() in ChickenDrawable class
	 */
	public void punch(ChickenDrawable chicken) {
		chicken.punch();
	}

	/**
	 * Sets whether the chicken is blocking
	 */
	public void block(ChickenDrawable chicken, boolean b) {
		chicken.setBlock(b);
	}

	/**
	 * The punch animation starts before the hit test. Only these wrappers run hit detection;
	 * punch(ChickenDrawable) alone never damages.
	 */
	public void punchCurrentPlayer() {
		punch(currentPlayer);
		hitbox(currentPlayer, opponent);
	}

	public void punchOpponent() {
		punch(opponent);
		hitbox(opponent, currentPlayer);
	}

	public void blockCurrentPlayer(boolean b) {
		block(currentPlayer, b);
	}

	public void blockOpponent(boolean b) {
		block(opponent, b);
	}

	/**
	 * To avoid synchronisation problems, only use this class's method move(ChickenDrawable chicken) <br>
	 * 
	 * @param chicken
	 *            Directly use move() in ChickenDrawable class
	 */
	public void move(ChickenDrawable chicken) {
		chicken.move();
	}

	public void moveCurrentPlayer() {
		move(currentPlayer);
	}

	public void moveOpponent() {
		move(opponent);
	}

	/**
	 * To avoid synchronisation problems, only use this class's method stopMove(ChickenDrawable chicken) <br>
	 * 
	 * @param chicken
	 *            Directly use stopMove() in ChickenDrawable class
	 */
	public void stopMove(ChickenDrawable chicken) {
		chicken.stopMove();
	}

	public void stopMoveCurrentPlayer() {
		stopMove(currentPlayer);
	}

	public void stopMoveOpponent() {
		stopMove(opponent);
	}
	
	/**
	 * Starts an impact between the attacker and the defender
	 * Life is a positive integer
	 *
	 * @param attacker
	 *            The chicken currently attacking
	 * @param defender
	 *            The chicken currently defending
	 */
	public void startImpact(ChickenDrawable attacker, ChickenDrawable defender) {		
		
		// When impact() returns false, nothing else happens: no sound, no damage and no new sound
		// pick.
		if (defender.impact()) {
			if (Controller.isSongOn) {
				// Requires initFightSounds to have run first, since soundEffects is created there.
				// Full volume on both sides, priority 1, no loop, played at rate 0.8.
				sE_ID = soundEffects.play(poingSoundID, 1, 1, 1, 0, (float) 0.8);
			}
			
			if (defender.isBlocking()) {
				// If the defender is blocking removes only part of the life of the opponent
				int lifeDamages = attacker.getChicken().attackPoints() / 10; // Divides the life removed by 10
				// Life is not clamped here and may drop below zero.
				defender.setCurrentLife(defender.getCurrentLife() - lifeDamages);
			} else {
				// Removes the life according to the attacker's attack points
				defender.setCurrentLife(defender.getCurrentLife() - attacker.getChicken().attackPoints());
			}

			// If the defender died by this attack 
			if (defender.isDead()) {
				// Sets the winner as the attacker 
				if (Controller.currentUser.getChicken() == attacker.getChicken()) {
					// The winner is checked by reference against the user's chicken. Stats are
					// updated only when the local chicken lands the final hit.
					attacker.youWin();
					attacker.getChicken().updateStrength();
					attacker.getChicken().updateSpeedFight();		
				} else {
					// With two fighters, this defender is the local player. The attacker gets no
					// youWin call here.
					defender.youLose();
				}
			}
			// New Poing Sound
			if (Controller.isSongOn) {
				// The next hit's sound is chosen after this one plays, so the first hit uses the
				// pick made in initFightSounds.
				poingSoundID = randomSoundEffect();
			}		
		}
	}
	
	/**
	 * Starts a miss impact between the attacker and the defender
	 *
	 * @param attacker
	 *            The chicken currently attacking
	 */
	public void startMiss(ChickenDrawable attacker) {

		if (Controller.isSongOn) {
			// Played at normal rate 1, unlike the slowed impact sound.
			sE_ID = soundEffects.play(missSoundID, 1, 1, 1, 0, 1);	
		}
		
		attacker.miss();
	}
	
	/**
	 * this methods detects if the punch hit the opponent.
	 * 
	 * @param attacker : 
	 * 			the ChickenDrawable who just attacked
	 * @param defender :
	 * 			the ChickenDrawable who need to check
	 */
	private void hitbox(ChickenDrawable attacker, ChickenDrawable defender) {
		
		// the attacker must face the defender :
		if ((attacker.getOrientation() == ChickenDrawable.RIGHT_ORIENTATION && attacker.getX() < defender.getX()) ||
			(attacker.getOrientation() == ChickenDrawable.LEFT_ORIENTATION && attacker.getX() > defender.getX())) {

			// if the chicken is not the corpse of a dead man
			if (!defender.isDead()) {

				// checks the distance between the center of the two chickens
				int attackerCenterX = (attacker.getX() + Controller.resources.chickenWidth) / 2;
				// Example with width 100: x=0 gives 50 and x=300 gives 200. Both fighters use the
				// same formula.
				int attackerCenterY = (attacker.getY() + Controller.resources.chickenHeight) / 2;
	
				int defenderCenterX = (defender.getX() + Controller.resources.chickenWidth) / 2;
				int defenderCenterY = (defender.getY() + Controller.resources.chickenHeight) / 2;
	
				// Euclidean distance between the two computed centers, rounded to the nearest int.
				int dist = (int) Math.round(Math.sqrt(Math.pow(attackerCenterX-defenderCenterX, 2) + Math.pow(attackerCenterY-defenderCenterY, 2)));
	
				// Inclusive: a distance equal to the range still hits.
				if (dist <= hitDetectionRange) {
					// if the distance between the chickens is under detection range => hit
					startImpact(attacker, defender);
				} else {
					startMiss(attacker);
				}
	
			} else {
				// Punching an already dead defender counts as a miss and plays the miss sound.
				startMiss(attacker);
			}
		} else {
			// Facing away, any other orientation value, or an equal x all count as a miss, because
			// the comparisons are strict.
			startMiss(attacker);
		}
	}
	
	/**
	 * method paint
	 */
	public void paint() {
		
		Graphics g = game.getGraphics(); // To draw on the canvas
		ResourcesManager res = Controller.resources; // For the graphical resources
		
		// Paints the background of the canvas
		g.drawBackgroundColor(BACKGROUND_COLOR);
		
		// Paint the info at the top of the screen (avatar and names)
		g.drawBitmap(info, (res.screenWidth-res.fightInfoWidth)/2, 0, res.fightInfoWidth, res.fightInfoHeight);
		
		// Call the paint method of the ChickenDrawable
		opponent.paint(g); //Paints the opponent first in order to be behind
		// Drawn after the opponent so it appears on top where they overlap.
		currentPlayer.paint(g);
		
		// Gets the chickens's statistics at the end of the game 
		if (opponent.isDead() || currentPlayer.isDead()) {
			// Starts the end of fight activity i.e. show the results of the battle
			game.endGame(Controller.databaseAccess.getChickenStatistics(Controller.currentUser.getUsername()));
		}
	}

	
	/** Getters and Setters */
	
	/**
	 * @return the centerHitDistance
	 */
	public int getCenterHitDistance() {
		return centerHitDistance;
	}

	/**
	 * @param centerHitDistance the centerHitDistance to set
	 */
	public void setCenterHitDistance(int centerHitDistance) {
		this.centerHitDistance = centerHitDistance;
	}

	
	/** All about music and sound effects */
	
	/**
	 * The methods to initialize all fight sounds' effects and music
	 */
	public void initFightSounds() {
		// Loads the fight activity song
		fightSong = MediaPlayer.create(game, R.raw.fightsong);
	    // Looping the sound
		fightSong.setLooping(true);
	    // Chose the volume
		fightSong.setVolume((float) 0.6, (float) 0.6);
		// Starts the fight song
		startFightSong();
		
		// Constructs the sound effects of this fight (i.e. the punch)
		soundEffects = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		// Initialize the list of poingsSoundID
		poingsSoundIDs = initPoingsSoundIDs();
		// Picks the first poing sound effect to have an initial value (because later you need the ID of your chosen poing sound effect)
		poingSoundID = randomSoundEffect();
		
		// Loads the miss sound effect
		missSoundID = soundEffects.load(game, R.raw.miss, 1);
	}
	
	/**
	 * Initialize all sound IDs of punches sound effects
	 * 
	 * @return	an array which is filled with each one of the id of the media raw resource referenced before
	 */
	private int[] initPoingsSoundIDs() {
		// Instantiates an array with the media raw resource ids of poings sound effect which are in the res/raw folder
		int[] sounds = {R.raw.poing1, R.raw.poing2, R.raw.poing3, R.raw.poing4, R.raw.poing5, R.raw.poing6}; 
		
		// Initializes the result array {poingsSoundIDs}
		int[] result = new int[sounds.length];
		
		// Fills the result array by loading the poings sound effects from their raw resource id 
		for(int i = 0; i < sounds.length; i++) {
			// SoundPool.load returns a pool sound ID, not the raw resource ID. Loading is
			// asynchronous, so a play before it finishes may be silent.
			result[i] = soundEffects.load(game, sounds[i], 1);
		}
		
		// Returns the list of the ids of all poings sound effects
		return result;
	}
	
	/**
	 * This method returns a random poing sound effect ID which is in poingsSoundIDs
	 * i.e. depends of the probability of a random double (between 0 and 1) and the length of the poingsSoundIDs Array
	 * 
	 * @return	the poing sound ID chosen randomly
	 */
	private int randomSoundEffect() {
		// Math.random is in [0,1), so with 6 sounds the index is 0 to 5. initPoingsSoundIDs must
		// have run first.
		int index = (int) Math.floor(poingsSoundIDs.length*Math.random());
		return poingsSoundIDs[index];
	}
	/**
	 * This method starts the fight song if the controller's isSongOn property is true
	 */
	public void startFightSong() {
		if (Controller.isSongOn) {
			// The player is created in initFightSounds whether or not sound is on; it is only
			// started here when it is.
			fightSong.start();
		}
	}
	/**
	 * This method pauses the fight song if the controller's isSongOn property is true
	 */
	public void pauseFightSong() {
		if (Controller.isSongOn) {
			// Does nothing when sound is off; the same flag must hold when resuming with
			// startFightSong.
			fightSong.pause();
		}
	}
	/**
	 * This method call by the fight activity at his end, and so frees all resources loaded before
	 * (the information bitmap, and the chicken drawables)
	 * 
	 * The music must at the end of the fight be stopped and release the song player
	 */
	public void freeResources() {
		// After this call the drawables are recycled, so paint must no longer run.
		this.currentPlayer.recycle();
		this.opponent.recycle();
		
		// Only the info bitmap is null-checked; the drawables are assumed set by the constructor.
		if (info != null) info.recycle();
		
		if (Controller.isSongOn) {
			// Stop happens only if isSongOn is true at this moment; the players are released
			// either way.
			fightSong.stop();
		} 		
		fightSong.release();
		soundEffects.release();
	}

	
	/**
	 * @return
	 * 			a list holding the current life of the current player
	 */
	public ArrayList<Integer> getCurrentPlayerInformations() {
		// Single-element list: index 0 holds the current life. The setters read only index 0.
		ArrayList<Integer> infos = new ArrayList<Integer>();
		
		infos.add(currentPlayer.getCurrentLife());
		
		return infos;
	}
	
	public ArrayList<Integer> getOpponentInformations() {
		ArrayList<Integer> infos = new ArrayList<Integer>();
		
		infos.add(opponent.getCurrentLife());
		
		return infos;
	}
	
	public void setCurrentPlayerInformations(ArrayList<Integer> infos) {
		// infos must have at least one non-null element, or get/unboxing throws.
		currentPlayer.setCurrentLife(infos.get(0));
		
		// A life of 0 or less marks a loss, whether or not the chicken already lost.
		if (infos.get(0) <= 0) {
			currentPlayer.youLose();
		}
	}
	
	public void setOpponentInformations(ArrayList<Integer> infos) {
		// When the opponent's life is 0 or less, the local player is marked the winner; the
		// opponent itself gets no youLose call.
		if (opponent != null) {
			opponent.setCurrentLife(infos.get(0));
			
			if (infos.get(0) <= 0) {
				currentPlayer.youWin();
			}
		}
	}

	/**
	 * @return true if opponent is block
	 */
	public boolean opponentIsBlock() {
		// Used to report the opponent's guard state; delegates straight to the drawable.
		return opponent.isBlocking();
	}
	/**
	 * @return true if current player is block
	 */
	public boolean currentPlayerIsBlock() {
		return currentPlayer.isBlocking();
	}
}
