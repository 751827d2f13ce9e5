/*
 * Pairs a bitmap with how many consecutive getCurrentBitmap calls ChickenAnimation keeps it
 * current.
 */
package be.ac.teltetia.lfsab1509.chickentrainer.fight;

import android.graphics.Bitmap;

public class AnimationFrame {

    /**
     * Ticks the frame stays current; 1 advances every call, while 0 or less never matches the
     * counter, so the frame never advances.
     */
    private int refreshCounter;
    private Bitmap bitmap;

    public AnimationFrame(Bitmap bitmap, int refreshCounter) {
        setRefreshCounter(refreshCounter);
        setBitmap(bitmap);
    }

    /**
     * Getters Setters       *
     */

    public int getRefreshCounter() {
        return refreshCounter;
    }

    public void setRefreshCounter(int refreshCounter) {
        this.refreshCounter = refreshCounter;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

}
