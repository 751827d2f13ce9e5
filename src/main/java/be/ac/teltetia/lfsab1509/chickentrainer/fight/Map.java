package be.ac.teltetia.lfsab1509.chickentrainer.fight;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import be.ac.teltetia.lfsab1509.chickentrainer.FightActivity;

/**
 * The drawing map and the game loop <br>
 * 
 * Once the resume() method is invoked, it will basically repeat these steps<br>
 * 1) It will check if enough time elapsed for the next refresh<br>
 *
 * 2) It will call the fight manager's paint() method to draw the frame into the buffer<br>
 * <br>
 * 3) It will copy the buffer to the surface<br>
 * <br>
 * 3.1) locks the canvas<br>
 *
 * 3.2) draws the buffer<br>
 * <br>
 * 3.3) unlocks the canvas and posts it to the surface<br>
 *
 */
public class Map extends SurfaceView implements Runnable {
	
	/**
	 * 40 ms caps the loop at 25 refreshes per second.
	 */
	public static final int TIME_BETWEEN_TWO_REFRESH = 40; //milliseconds
	
	/** The parent activity */
	private FightActivity game;
	/** The surface */
	private SurfaceHolder holder;
	/** The updating, drawing thread */
	private Thread refreshThread;
	/** The buffer of the map where the bitmap is drawn */
	private Bitmap buffer;
	/** Boolean for the repetition of the repeating step */
	private volatile boolean isRunning;

	/**
	 * Map constructor
	 * 
	 * @param game
	 * @param buffer
	 */
	public Map(FightActivity game, Bitmap buffer) {
		
		super(game);
		this.buffer = buffer;
		this.game = game;
		// Starts stopped; only resume() turns the loop on.
		this.isRunning = false;	
		this.holder = getHolder();
	}

	/**
	 * Runs on refreshThread. It draws only while the surface is valid and otherwise spins without
	 * sleeping.
	 */
	@Override
	public void run() {
		// Sets the start time at the moment of the call of the run() method
		long startTime = System.nanoTime();
		// So as long as the map is still running i.e. is not pause
		while (isRunning) {
			// Only draws when the drawing surface is valid
			if(holder.getSurface().isValid()) {
				//Drawing canvas
				Canvas canvas;
				// Elapsed time in milliseconds since the last refresh
				float deltaTime = (System.nanoTime()-startTime)/1000000.0f;
				// Updates when the elapsed time is more than the TIME_BETWEEN_TWO_REFRESH between the two refreshes
				if (deltaTime > TIME_BETWEEN_TWO_REFRESH) {
					// If so, reset time
					startTime = System.nanoTime(); 
					
					// Update the map	
					game.getFightManager().paint();
					
					// Re-draws the map buffer
					Rect dst = new Rect();	//Destination rectangle
					// Locks the canvas in order to avoid any synchronisation problems
					canvas = holder.lockCanvas();	
					//Gets the drawing area of the canvas into dst
					canvas.getClipBounds(dst);
					//Draw the buffer map bitmap onto the dst
					canvas.drawBitmap(buffer, null, dst, null);

					// Unlocks and post the canvas 
					holder.unlockCanvasAndPost(canvas);	

					//Sleeps 40 ms after a refresh
					try {
						// Because startTime was reset before painting, the elapsed time already
						// exceeds 40 ms after this sleep. The next pass then refreshes at once, so
						// frames are about 40 ms plus the drawing time apart.
						Thread.sleep(TIME_BETWEEN_TWO_REFRESH);
					} catch (InterruptedException e) {
						
					}
					
				} else {
					// If not, sleeps for the remaining time before the next refresh
					try {
						// deltaTime is at most 40 here, so the sleep is 0 to 40 ms, truncated to
						// whole milliseconds.
						Thread.sleep((long) (TIME_BETWEEN_TWO_REFRESH - deltaTime));
					} catch (InterruptedException e) { /* Do Nothing  */}
				}

			}
		}
	}
	
	/**
	 * Starts the map refreshes
	 */
	public void resume() {
		// Set before the thread starts so the loop does not exit on its first check.
		isRunning = true;
		refreshThread = new Thread(this);
		refreshThread.start();
	}

	/**
	 *Stops the map refreshes
	 */
	public void pause() {
		isRunning = false;
		while(true) {
			try {
				// Retries until the thread has really ended; interrupts are swallowed. pause must
				// follow resume, since refreshThread is only set there.
				refreshThread.join();
				break;
			} catch (InterruptedException e) { /* Do Nothing  */}
		}
	}
}
