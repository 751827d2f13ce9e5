/*
 * Draws marker bitmaps as rounded rectangles sized to fit their label, for the start, the end,
 * each checkpoint and a ghost. A single mutable colour, changed by setIconColorGreen or
 * setIconColorOrange, fills every unchecked icon made after the change. Checked icons always use
 * CHECKED_COLOR, and the ghost always uses GHOST_COLOR.
 */
package be.ac.teltetia.lfsab1509.chickentrainer.train;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import be.ac.teltetia.lfsab1509.chickentrainer.model.CheckPoint;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Makes the map's marker icons: labelled bubbles in the colour chosen for the next icon (white
 * until green or orange is set), green once their checkpoint is checked.
 */
public class CheckPointIconFactory {
	public static final int DEFAULT_COLOR = Color.WHITE;
	public static final int CHECKED_COLOR = Color.rgb(60, 180, 75);
	public static final int ORANGE_COLOR = Color.rgb(245, 130, 48);
	public static final int GHOST_COLOR = Color.rgb(145, 30, 180);

	/**
	 * The display density, used to scale text size and padding from dp to pixels.
	 */
	private final float density;
	private int color = DEFAULT_COLOR;

	public CheckPointIconFactory(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	public void setIconColorGreen() {
		color = CHECKED_COLOR;
	}

	public void setIconColorOrange() {
		color = ORANGE_COLOR;
	}

	/** A bubble with the text, in the current colour. */
	public Bitmap makeIcon(String text) {
		return makeBubble(text, color);
	}

	public Bitmap makeStartIcon(boolean checked) {
		return makeBubble("Start", checked ? CHECKED_COLOR : color);
	}

	public Bitmap makeCheckPointIcon(CheckPoint checkPoint) {
		// A checked checkpoint shows the time at which it was checked, in green. An unchecked one
		// shows its recorded time in the current colour.
		return checkPoint.isChecked ? makeBubble(checkPoint.getCheckTimeStampString(), CHECKED_COLOR)
				: makeIcon(checkPoint.getTimeStampString());
	}

	public Bitmap makeArrivalIcon(CheckPoint checkPoint) {
		return makeArrivalIcon(checkPoint.isChecked);
	}

	public Bitmap makeArrivalIcon(boolean checked) {
		return makeBubble("End", checked ? CHECKED_COLOR : color);
	}

	public BitmapDescriptor makeGhostIconBitmapDescriptor() {
		// The ghost bubble is wrapped as a Maps BitmapDescriptor, while the other icons are
		// returned as plain bitmaps.
		return BitmapDescriptorFactory.fromBitmap(makeBubble("Ghost", GHOST_COLOR));
	}

	private Bitmap makeBubble(String text, int fill) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(14 * density);
		float pad = 6 * density;
		// Worked example: at density 2, pad is 12 px, so a label measuring 50 px gives a width of
		// (int)(50 + 24) + 1 = 75. The +1 makes up for the fraction the int cast drops.
		int width = (int) (paint.measureText(text) + 2 * pad) + 1;
		int height = (int) (paint.descent() - paint.ascent() + 2 * pad) + 1;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		paint.setColor(fill);
		canvas.drawRoundRect(new RectF(0, 0, width, height), pad, pad, paint);
		// Only the white default fill gets black text. Every other fill, including green, orange
		// and the ghost colour, gets white text.
		paint.setColor(fill == DEFAULT_COLOR ? Color.BLACK : Color.WHITE);
		// Because ascent is negative, placing the baseline at pad - ascent puts the top of the
		// text pad pixels below the top of the bubble.
		canvas.drawText(text, pad, pad - paint.ascent(), paint);
		return bitmap;
	}
}
