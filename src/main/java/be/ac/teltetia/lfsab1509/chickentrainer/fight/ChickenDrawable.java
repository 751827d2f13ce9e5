/*
 * Holds one fighter's on-screen state in a fight, with position, facing, life, blocking and death,
 * and turns it into drawing calls each frame. The constructor measures the layout from the chicken
 * sprite size, loads the still, dead and block sprites (a SandBag uses its single sprite for all
 * of them), and then builds the walk, punch, impact and miss animations. Game code triggers
 * actions through move, punch, impact, miss, setBlock and the turn methods, and these only start
 * or stop animations. paint draws the sprites, name, life bar and cursor, then steps the position
 * while the walk animation runs, stopping at the screen edges or when it would run into the
 * opponent set by setOpponent. recycle frees every bitmap at the end.
 */
package be.ac.teltetia.lfsab1509.chickentrainer.fight;

import android.graphics.Bitmap;
import android.graphics.Color;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Chicken;
import be.ac.teltetia.lfsab1509.chickentrainer.model.SandBag;
import be.ac.teltetia.lfsab1509.chickentrainer.util.Graphics;
import be.ac.teltetia.lfsab1509.chickentrainer.util.ResourcesManager;

import java.util.Locale;

public class ChickenDrawable {
	/**
	 * The two orientation values are only compared against orientation for equality. A new
	 * instance has orientation 0, which matches neither, so until turnLeft, turnRight or
	 * setOrientation runs, move, punch and miss return false and no still sprite is drawn.
	 */
	public static final int RIGHT_ORIENTATION = 123456;
	public static final int LEFT_ORIENTATION = 654321;
	public static final int LIFE_COLOR = Color.GREEN;
	public static final int LOST_LIFE_COLOR = Color.RED;
	public static final int LIFE_TEXT_COLOR = Color.BLACK;
	
	private int x;
	private int y;
	private int orientation;
	private int chickenPlayerColor;
	private int currentLife;
	private ChickenAnimation movingChickenRightAnimation;
	private ChickenAnimation movingChickenLeftAnimation;
	private ChickenAnimation punchChickenRightAnimation;
	private ChickenAnimation punchChickenLeftAnimation;
	private ChickenAnimation impactChickenAnimation;
	private ChickenAnimation missChickenRightAnimation;
	private ChickenAnimation missChickenLeftAnimation;
	private Bitmap endWinFight;
	private Bitmap endLoseFight;
	private Chicken chicken;
	/**
	 * Public, but setDead and setCurrentLife are what keep it in step with the animations and the
	 * life value.
	 */
	public boolean isDead;
	private Bitmap drawableName;
	private Bitmap notMovingChickenLeft;
	private Bitmap notMovingChickenRight;
	private Bitmap deadChickenLeft;
	private Bitmap deadChickenRight;
	private ChickenDrawable opponent;
	private Bitmap blockChickenRight;
	private Bitmap blockChickenLeft;
	public boolean isBlocking;
	public boolean endWin;
	public boolean endLose;
	private Locale current;
	
	public int lifeTextSize;
	/**
	 * Horizontal step applied once per paint call while walking. For example, a chicken width of
	 * 90 and a speedFight of 0.1 give 9 pixels.
	 */
	public int pixelsPerRefreshMove;
	public int lifeBarHeight;
	public int cursorHeight;
	public int nameBitmapHeight;
	public int verticalMargin;
	/**
	 * Horizontal inset used both to narrow the life bar and to define the part of the opponent
	 * this chicken may not walk into, for example 30 for a width of 90.
	 */
	public int pixelsSuperposition;
	
	public ChickenDrawable(Chicken chicken, int chickenPlayerColor) {
		this.chicken = chicken;
		endWin = false;
		endLose = false;
		
		current = Controller.applicationContext.getResources().getConfiguration().locale;
				
		// All vertical layout comes from the sprite height. With a height of 200 this gives a life
		// bar of 20, a cursor of 20, a name of 50 and a margin of 10.
		lifeBarHeight = (int) (Controller.resources.chickenHeight * 0.10f);
		cursorHeight = (int) (Controller.resources.chickenHeight * 0.10f);
		nameBitmapHeight = (int) (Controller.resources.chickenHeight * 0.25f);
		verticalMargin = (int) (Controller.resources.chickenHeight * 0.05f);
		pixelsPerRefreshMove = (int) (Controller.resources.chickenWidth * chicken.speedFight());
		pixelsSuperposition = Controller.resources.chickenWidth / 3; 
		
		setDead(false);
		
		// The text size is fitted to the string max/max, for example "100/100", so the text fits
		// as long as the current life has no more digits than the maximum.
		lifeTextSize = Graphics.getMaximumPossibleTextSize(String.valueOf(chicken.lifePoints()) + "/" + chicken.lifePoints(), Controller.resources.chickenWidth, lifeBarHeight);
		
		drawableName = ResourcesManager.createBitmapFromText(chicken.getName(), chickenPlayerColor, Controller.resources.chickenWidth, nameBitmapHeight);
		
		// Starting at full life also sets isDead from that value through setCurrentLife.
		setCurrentLife(chicken.lifePoints());
		
		setChickenPlayerColor(chickenPlayerColor);
		
		// A SandBag gets the same sandbag bitmap for the still, dead and block sprites, while the
		// animations built below always use chicken frames.
		notMovingChickenLeft = 
				Controller.resources.requestBitmapFromResources(
						Controller.applicationContext.getResources(),
							(chicken instanceof SandBag) ? ResourcesManager.SAND_BAG : ResourcesManager.NOT_MOVING_CHICKEN_LEFT);
		
		notMovingChickenRight = 
				Controller.resources.requestBitmapFromResources(
						Controller.applicationContext.getResources(),
							(chicken instanceof SandBag) ? ResourcesManager.SAND_BAG : ResourcesManager.NOT_MOVING_CHICKEN_RIGHT);
		
		deadChickenLeft = 
				Controller.resources.requestBitmapFromResources(
						Controller.applicationContext.getResources(),
							(chicken instanceof SandBag) ? ResourcesManager.SAND_BAG : ResourcesManager.DEAD_CHICKEN_LEFT);
		
		deadChickenRight = 
				Controller.resources.requestBitmapFromResources(
						Controller.applicationContext.getResources(),
							(chicken instanceof SandBag) ? ResourcesManager.SAND_BAG : ResourcesManager.DEAD_CHICKEN_RIGHT);
		
		blockChickenRight = 
				Controller.resources.requestBitmapFromResources(
						Controller.applicationContext.getResources(),
						(chicken instanceof SandBag) ? ResourcesManager.SAND_BAG : ResourcesManager.BLOCK_CHICKEN_RIGHT);
		
		blockChickenLeft = 
				Controller.resources.requestBitmapFromResources(
						Controller.applicationContext.getResources(),
							(chicken instanceof SandBag) ? ResourcesManager.SAND_BAG : ResourcesManager.BLOCK_CHICKEN_LEFT);
		
		createChickenAnimationFromResources();
	}
	
	/**
	 * Each of the seven animations is rebuilt here from resource bitmaps, replacing any earlier
	 * instances, and the win and lose banners are picked by locale.
	 */
	public void createChickenAnimationFromResources() {
		// Eight-frame walk cycle: still, step 1, step 2, step 1, still, step 3, step 4, step 3.
		// The legs alternate around the still pose, which appears twice per loop.
		movingChickenRightAnimation = new ChickenAnimation();
		movingChickenRightAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.NOT_MOVING_CHICKEN_RIGHT), 1));
		movingChickenRightAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MOVING_CHICKEN_RIGHT_1), 1));
		movingChickenRightAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MOVING_CHICKEN_RIGHT_2), 1));
		movingChickenRightAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MOVING_CHICKEN_RIGHT_1), 1));
		
		movingChickenRightAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.NOT_MOVING_CHICKEN_RIGHT), 1));
		movingChickenRightAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MOVING_CHICKEN_RIGHT_3), 1));
		movingChickenRightAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MOVING_CHICKEN_RIGHT_4), 1));
		movingChickenRightAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MOVING_CHICKEN_RIGHT_3), 1));
		
		movingChickenLeftAnimation = new ChickenAnimation();
		movingChickenLeftAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.NOT_MOVING_CHICKEN_LEFT), 1));
		movingChickenLeftAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MOVING_CHICKEN_LEFT_1), 1));
		movingChickenLeftAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MOVING_CHICKEN_LEFT_2), 1));
		movingChickenLeftAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MOVING_CHICKEN_LEFT_1), 1));
		
		movingChickenLeftAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.NOT_MOVING_CHICKEN_LEFT), 1));
		movingChickenLeftAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MOVING_CHICKEN_LEFT_3), 1));
		movingChickenLeftAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MOVING_CHICKEN_LEFT_4), 1));
		movingChickenLeftAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MOVING_CHICKEN_LEFT_3), 1));
		
		// One-shot punch: wind-up frames 1, 2, 3 and then back to 2.
		punchChickenRightAnimation = new ChickenAnimation();
		punchChickenRightAnimation.setOneshot(true);
		
		punchChickenRightAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.PUNCH_CHICKEN_RIGHT_1), 1));
		punchChickenRightAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.PUNCH_CHICKEN_RIGHT_2), 1));
		punchChickenRightAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.PUNCH_CHICKEN_RIGHT_3), 1));
		punchChickenRightAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.PUNCH_CHICKEN_RIGHT_2), 1));
	
		punchChickenLeftAnimation = new ChickenAnimation();
		punchChickenLeftAnimation.setOneshot(true);
		
		punchChickenLeftAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.PUNCH_CHICKEN_LEFT_1), 1));
		punchChickenLeftAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.PUNCH_CHICKEN_LEFT_2), 1));
		punchChickenLeftAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.PUNCH_CHICKEN_LEFT_3), 1));
		punchChickenLeftAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.PUNCH_CHICKEN_LEFT_2), 1));
		
		impactChickenAnimation = new ChickenAnimation();
		impactChickenAnimation.setOneshot(true);
		
		// A single frame, with the second AnimationFrame argument set to 2 rather than the 1 used
		// by every other frame.
		impactChickenAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.IMPACT_CHICKEN), 2));
	
		missChickenRightAnimation = new ChickenAnimation();
		missChickenRightAnimation.setOneshot(true);
		
		missChickenRightAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MISS_CHICKEN_RIGHT_1), 1));
		missChickenRightAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MISS_CHICKEN_RIGHT_2), 1));
		missChickenRightAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MISS_CHICKEN_RIGHT_3), 1));
	
		missChickenLeftAnimation = new ChickenAnimation();
		missChickenLeftAnimation.setOneshot(true);
	
		missChickenLeftAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MISS_CHICKEN_LEFT_1), 1));
		missChickenLeftAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MISS_CHICKEN_LEFT_2), 1));
		missChickenLeftAnimation.add(new AnimationFrame(
				Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.MISS_CHICKEN_LEFT_3), 1));
		
		// Only the language counts, so fr, fr_FR and fr_BE all take this pair.
		if(current.getLanguage().equals(Locale.FRENCH.getLanguage())) {
			endWinFight  = Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.FIGHT_WIN_FRENCH);
			endLoseFight = Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.FIGHT_LOSE_FRENCH);   		
		}
		
		else {
			endWinFight = Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.FIGHT_WIN_ENGLISH);
			endLoseFight = Controller.resources.requestBitmapFromResources(Controller.applicationContext.getResources(), ResourcesManager.FIGHT_LOSE_ENGLISH);
		}
	}
	
	/**
	 * True while either walk animation runs, whatever the current orientation. paint uses it both
	 * to hide the still sprite and to decide whether to step forward.
	 */
	public boolean isMoving() {
		return movingChickenLeftAnimation.isRunning() || movingChickenRightAnimation.isRunning();
	}
	
	/**
	 * Starts the walk animation for the current facing. It returns true only when it started one,
	 * and false if the chicken is dead, the animation is already running or the orientation is
	 * unset. The position does not change here; paint moves it.
	 */
	public boolean move() {

		if(!isDead()) {
			if(orientation == LEFT_ORIENTATION) {
				if(!movingChickenLeftAnimation.isRunning()) {
					movingChickenLeftAnimation.start();
					return true;
				}
				
				return false;
			}
			
			if(orientation == RIGHT_ORIENTATION) {
				if(!movingChickenRightAnimation.isRunning()) {
					movingChickenRightAnimation.start();
				 	return true;
				}
				
				return false;
			}
		}

		return false;
	}
	
	/**
	 * Stops only the walk animation for the current facing. The turn methods stop both walk
	 * animations through breakAnimations.
	 */
	public void stopMove() {
		if (orientation == LEFT_ORIENTATION) {
			movingChickenLeftAnimation.stop();
		} else if (orientation == RIGHT_ORIENTATION ) {
			movingChickenRightAnimation.stop();
		}
	}
	
	/**
	 * Moves x by toMove in the facing direction without any bounds check. paint checks the screen
	 * edges and the opponent before calling it.
	 */
	public void forward(int toMove) {
		if(!isDead()) {
			if(orientation == LEFT_ORIENTATION) {
				x -= toMove;
			} else if(orientation == RIGHT_ORIENTATION) {
				x += toMove;
			}
		}
	}
	
	/**
	 * Stops the walk and punch animations only. The miss and impact animations keep running to
	 * their own end.
	 */
	public void breakAnimations() {
		movingChickenRightAnimation.stop();
		movingChickenLeftAnimation.stop();
		punchChickenRightAnimation.stop();
		punchChickenLeftAnimation.stop();
	}
	
	/**
	 * Turning has no effect on a dead chicken or when it already faces left. Otherwise the running
	 * walk or punch is cut so no frame from the old facing stays on screen.
	 */
	public void turnLeft() {
		if(orientation != LEFT_ORIENTATION && !isDead) {
			breakAnimations();
			orientation = LEFT_ORIENTATION;
		}
	}
	
	public void turnRight() {
		if(orientation != RIGHT_ORIENTATION && !isDead) {
			breakAnimations();
			orientation = RIGHT_ORIENTATION;
		}
	}
	
	/**
	 * Same pattern as move, for the one-shot punch of the current facing. It returns true only if
	 * a punch was started.
	 */
	public boolean punch() {
		if(!isDead()) {
			if(orientation == LEFT_ORIENTATION) {
				if(!punchChickenLeftAnimation.isRunning()) {
					punchChickenLeftAnimation.start();
					return true;
				}
				
				return false;
			}
			
			if(orientation == RIGHT_ORIENTATION) {
				if(!punchChickenRightAnimation.isRunning()) {
					punchChickenRightAnimation.start();
					return true;
				}
				
				return false;
			}
		}
		
		return false;		
	}
	
	/**
	 * Unlike punch, this does not depend on orientation, so it works even before the facing is
	 * set.
	 */
	public boolean impact() {
		if(!impactChickenAnimation.isRunning() && !isDead()) {
			impactChickenAnimation.start();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Starts the miss animation for the current facing. Unlike punch and impact it does not check
	 * isDead. It returns false if that miss is already running or the orientation is unset.
	 */
	public boolean miss() {
		if(orientation == LEFT_ORIENTATION) {
			if(!missChickenLeftAnimation.isRunning()) {
				missChickenLeftAnimation.start();
			} else {
				return false;
			}
		} else if (orientation == RIGHT_ORIENTATION){
			if(!missChickenRightAnimation.isRunning()) {
				missChickenRightAnimation.start();
			} else {
				return false;
			}
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Marks the chicken dead and cuts walking and punching, so paint shows only the dead sprite
	 * plus any miss or impact still running.
	 */
	public void dead() {
		isDead = true;
		breakAnimations();
	}
	
	/**
	 * Starting a block cuts any punch in progress so the two are not drawn together. Ending a
	 * block restarts nothing.
	 */
	public void setBlock(boolean isBlocking) {
		this.isBlocking = isBlocking;
		if (isBlocking) {
			punchChickenLeftAnimation.stop();
			punchChickenRightAnimation.stop();
		}
			
	}
	
	public boolean isBlocking() {
		return isBlocking;
	}
	
	public void youWin() {
		endWin = true;
	}
	
	public void youLose() {
		endLose = true;
	}
	
	/**
	 * Drawing order sets the layering: body sprite, then all action animations, then the block
	 * overlay, then the impact, then the full-screen banner, and finally the name, life bar and
	 * cursor above everything. The method also advances the position, so each paint call while
	 * walking is one movement step.
	 */
	public void paint(Graphics graphics) {	
		// The non-short-circuit & evaluates both calls, which only read state.
		if(!isMoving() & !isDead()) {
			if(orientation == LEFT_ORIENTATION)  {
				graphics.drawBitmap(notMovingChickenLeft, x, y, Controller.resources.chickenWidth, Controller.resources.chickenHeight);
			}
			else if(orientation == RIGHT_ORIENTATION) {
				graphics.drawBitmap(notMovingChickenRight, x, y, Controller.resources.chickenWidth, Controller.resources.chickenHeight);
			}
		}

		if(isDead()) {
			if(orientation == LEFT_ORIENTATION)  {
				graphics.drawBitmap(deadChickenLeft, x, y, Controller.resources.chickenWidth, Controller.resources.chickenHeight);
			}
			else if(orientation == RIGHT_ORIENTATION) {
				graphics.drawBitmap(deadChickenRight, x, y, Controller.resources.chickenWidth, Controller.resources.chickenHeight);
			}
		}
		
		// The current bitmap of every animation is drawn whether or not it is the active one. What
		// a stopped animation yields is decided by ChickenAnimation.
		graphics.drawBitmap(movingChickenRightAnimation.getCurrentBitmap(), x, y, Controller.resources.chickenWidth, Controller.resources.chickenHeight);			
		graphics.drawBitmap(movingChickenLeftAnimation.getCurrentBitmap(), x, y, Controller.resources.chickenWidth, Controller.resources.chickenHeight);			
		graphics.drawBitmap(punchChickenRightAnimation.getCurrentBitmap(), x, y, Controller.resources.chickenWidth, Controller.resources.chickenHeight);			
		graphics.drawBitmap(punchChickenLeftAnimation.getCurrentBitmap(), x, y, Controller.resources.chickenWidth, Controller.resources.chickenHeight);			
		graphics.drawBitmap(missChickenRightAnimation.getCurrentBitmap(), x, y, Controller.resources.chickenWidth, Controller.resources.chickenHeight);			
		graphics.drawBitmap(missChickenLeftAnimation.getCurrentBitmap(), x, y, Controller.resources.chickenWidth, Controller.resources.chickenHeight);
		
		// Any orientation other than left, including the unset 0, gets the right-facing block
		// sprite.
		if (isBlocking) {
			if	(orientation == LEFT_ORIENTATION) {
				graphics.drawBitmap(blockChickenLeft, x, y, Controller.resources.chickenWidth, Controller.resources.chickenHeight);
			}
			else { 
				graphics.drawBitmap(blockChickenRight, x, y, Controller.resources.chickenWidth, Controller.resources.chickenHeight);
			}	
		}
		
		graphics.drawBitmap(impactChickenAnimation.getCurrentBitmap(), x, y, Controller.resources.chickenWidth, Controller.resources.chickenHeight);
				
		// Win takes precedence over lose if both flags are set. The banner covers the whole
		// screen, but the labels drawn after it stay visible.
		if (endWin) {
			graphics.drawBitmap(endWinFight, 0, 0, Controller.resources.screenWidth, Controller.resources.screenHeight);
		}
		
		else if (endLose) {
			graphics.drawBitmap(endLoseFight, 0, 0, Controller.resources.screenWidth, Controller.resources.screenHeight);
		}
		
		// The labels stack upward from the sprite top y, each separated by one margin. With the
		// sizes from the example above, the name spans y-120 to y-70, the life bar y-60 to y-40
		// and the cursor y-30 to y-10, leaving a 10-pixel gap above the sprite.
		graphics.drawBitmap(drawableName, x, y - cursorHeight - lifeBarHeight - nameBitmapHeight - (3 * verticalMargin));
		// The bar is inset by about half the superposition on each side. With a width of 90 and a
		// superposition of 30 it starts at x+15 and is 59 pixels wide.
		graphics.drawLifeBar(chicken.lifePoints(), currentLife, LIFE_COLOR, LOST_LIFE_COLOR, LIFE_TEXT_COLOR, lifeTextSize, 
				x + (pixelsSuperposition + 1)/2, y - cursorHeight - lifeBarHeight - (2 * verticalMargin), Controller.resources.chickenWidth - pixelsSuperposition - 1, lifeBarHeight);
		graphics.drawCursor(chickenPlayerColor, x, y - cursorHeight - verticalMargin, Controller.resources.chickenWidth, cursorHeight);
		
		// Because & binds tighter than |, this reads as (facing right and the next step stays on
		// screen) or (facing left and the next step stays at x ≥ 0), and the whole is then
		// required to be walking. With a screen width of 800, a chicken width of 90 and a step of
		// 10, a right-facing chicken may step only while x ≤ 700. If the step is not possible, the
		// walk animation is stopped.
		if(((orientation == RIGHT_ORIENTATION ? true : false) & 
		   (x + pixelsPerRefreshMove <= Controller.resources.screenWidth - Controller.resources.chickenWidth ? true : false) |
		   (orientation == LEFT_ORIENTATION  ? true : false) & 
		   (x - pixelsPerRefreshMove >= 0 ? true : false)) &   
		   isMoving()) {
			if(opponent != null) {
				int expectedFutureX;
				switch(getOrientation()) {
					case ChickenDrawable.RIGHT_ORIENTATION:
						// The leading edge after one step is the right side of the sprite when
						// moving right and the left side when moving left.
						expectedFutureX = getX() + Controller.resources.chickenWidth + pixelsPerRefreshMove;
						break;
					case ChickenDrawable.LEFT_ORIENTATION:
						expectedFutureX = getX() - pixelsPerRefreshMove;
						break;
					default:
						return;
				}
				// The step is refused only if the leading edge would land strictly inside the
				// opponent's inner zone, which excludes its superposition margin on both sides.
				// For example, with a width of 90, a superposition of 30 and a step of 10, a
				// chicken facing right at x=120 reaches 220, inside (210, 240) for an opponent at
				// 180, so it stops. At x=100 it reaches 200 and keeps going.
				if(expectedFutureX > opponent.getX() + opponent.pixelsSuperposition &&
					expectedFutureX < opponent.getX() + Controller.resources.chickenWidth - opponent.pixelsSuperposition) {
					stopMove();
				} else {
					forward(pixelsPerRefreshMove);
				}
			} else {
				// Without an opponent, only the screen edges limit movement.
				forward(pixelsPerRefreshMove);
			}
		} else {
			stopMove();
		}
	}
	
	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getChickenPlayerColor() {
		return chickenPlayerColor;
	}

	public void setChickenPlayerColor(int chickenPlayerColor) {
		this.chickenPlayerColor = chickenPlayerColor;
	}

	public int getCurrentLife() {
		return currentLife;
	}

	/**
	 * The stored value is clamped at 0, but the death test uses the raw argument. A non-SandBag at
	 * 0 or below becomes dead. A SandBag is instead refilled to its maximum, for example a hit to
	 * -5 on a 50-point bag stores 0 and then 50, and stays alive. Any positive value clears
	 * isDead.
	 */
	public void setCurrentLife(int currentLife) {
		this.currentLife = currentLife >= 0 ? currentLife : 0;
		
		if(currentLife <= 0) {
			if (chicken instanceof SandBag) {
				setCurrentLife(chicken.lifePoints());
			}
			else {
				setDead(true);
			}
		} else {
			setDead(false);
		}
	}

	public Chicken getChicken() {
		return chicken;
	}

	public void setChicken(Chicken chicken) {
		this.chicken = chicken;
	}

	public boolean isDead() {
		return isDead;
	}

	/**
	 * Setting true also runs dead() to cut animations. Setting false only clears the flag and does
	 * not restart any animation.
	 */
	public void setDead(boolean isDead) {
		this.isDead = isDead;
		
		if (isDead) {
			dead();
		}
	}

	public ChickenDrawable getOpponent() {
		return opponent;
	}

	public void setOpponent(ChickenDrawable opponent) {
		this.opponent = opponent;
	}
	
	/**
	 * Releases every bitmap held by the animations and sprites, so this instance must not be
	 * painted afterwards. The constructor's bitmaps are not reloaded by
	 * createChickenAnimationFromResources, so calling that method alone does not make the instance
	 * paintable again.
	 */
	public void recycle() {
		movingChickenRightAnimation.recycle();
		movingChickenLeftAnimation.recycle();
		punchChickenRightAnimation.recycle();
		punchChickenLeftAnimation.recycle();
		impactChickenAnimation.recycle();
		missChickenRightAnimation.recycle();
		missChickenLeftAnimation.recycle();
		endWinFight.recycle();
		endLoseFight.recycle();
		drawableName.recycle();
		notMovingChickenLeft.recycle();
		notMovingChickenRight.recycle();
		deadChickenLeft.recycle();
		deadChickenRight.recycle();
		blockChickenRight.recycle();
		blockChickenLeft.recycle();
	}
}
