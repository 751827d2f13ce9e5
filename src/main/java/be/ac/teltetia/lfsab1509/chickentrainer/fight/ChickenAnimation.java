/*
 * Plays a list of AnimationFrame objects frame by frame, with each getCurrentBitmap call counting
 * as one tick. start and stop set the running flag and rewind to the first frame; while stopped,
 * getCurrentBitmap returns null. A oneshot animation stops itself after one full pass.
 */
package be.ac.teltetia.lfsab1509.chickentrainer.fight;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ChickenAnimation extends ArrayList<AnimationFrame> {

    private int index;
    private int refreshCounter;
    private boolean oneshot;
    private boolean isRunning;

    public ChickenAnimation() {
        setOneshot(false);
    }

    /* *********************
	 * Fonctions publiques *
	 ***********************/

    public void reset() {
        index = 0;
        refreshCounter = 0;
    }

    public void start() {
        setRunning(true);
        reset();
    }

    public void stop() {
        setRunning(false);
        reset();
    }

    public Bitmap getCurrentBitmap() {
        if (!isRunning) {
            return null;
        } else {
            AnimationFrame frame = this.get(index);
            // With a frame counter of 3, the calls at counter 0, 1 and 2 return this bitmap, and
            // the third call also moves index to the next frame.
            if (refreshCounter == frame.getRefreshCounter() - 1) {
                refreshCounter = 0;
                index = (index + 1) % size();
                // Index wrapping back to 0 marks the end of one pass.
                if (oneshot & index == 0) {
                    stop();
                }
            } else {
                refreshCounter++;
            }
            return frame.getBitmap();
        }
    }

    /* ***********************
	 * Getters et setters    *
	 *************************/

    public boolean isOneshot() {
        return oneshot;
    }

    public void setOneshot(boolean oneshot) {
        this.oneshot = oneshot;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    /**
     * Empties the list and recycles each bitmap, so the frames cannot be drawn afterwards.
     */
    public void recycle() {
        // Walk backwards so removals don't skip frames
        for (int i = size() - 1; i >= 0; i--){
            AnimationFrame frame = remove(i);
            frame.getBitmap().recycle();
        }
    }


}
