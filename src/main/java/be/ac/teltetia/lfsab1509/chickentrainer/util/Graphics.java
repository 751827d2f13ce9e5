package be.ac.teltetia.lfsab1509.chickentrainer.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Class used principally to display all the useful things on the canvas inside the SurfaceView.
 * 
 * @see {@link Bitmap}
 * @see {@link BlocksGrid}
 * @see {@link ChickenSquare}
 * @see {@link SurfaceViewRunnable}
 */
public class Graphics 
{
	private Canvas canvas;
	private Bitmap buffer;
	
	/**
	 * Creates a new instance associated to a buffer. The {@link #buffer} is drawn 
	 * on the {@link android.view.SurfaceHolder} thanks to
	 * {@link android.view.SurfaceHolder#unlockCanvasAndPost(Canvas) unlockCanvasAndPost(Canvas)}.
	 * @param buffer the buffer used to prepare every frame.
	 * @see {@link Bitmap}
	 * @see {@link android.view.SurfaceHolder}
	 */
	public Graphics(Bitmap buffer)
	{
		this.buffer = buffer;
		// Every draw method below writes into buffer through this canvas; nothing reaches the
		// screen until the caller posts the buffer.
		canvas = new Canvas(this.buffer);
	}
	
	/**
	 * Draws the given {@link Bitmap} in a square defined formed by the rect of the given coordinates
	 * and height and width. Therefore, the {@link Bitmap} becomes centered.
	 * @param bitmap the bitmap to draw.
	 * @param x horizontal coordinate of the top-left of the square of the picture.
	 * @param y vertical coordinate of the top-left of the square of the picture.
	 * @param width the width of the square in which {@link Bitmap} will be drawn.
	 * @param height the height of the square in which {@link Bitmap} will be drawn.
	 */
	public void drawBitmap(Bitmap bitmap, int x, int y, int width, int height)
	{
		if(bitmap != null)
		{
			// Centres the bitmap in the box. For example, box width 100 and bitmap width 60 give x
			// + 20. A bitmap larger than the box gets a negative offset and overflows equally on
			// both sides.
			canvas.drawBitmap(bitmap, ((width - bitmap.getWidth())/2) + x, ((height - bitmap.getHeight())/2) + y, null);
		}
	}
	
	/**
	 * Draw the {@link Bitmap} at the given position.
	 * @param bitmap
	 * @param x
	 * @param y
	 */
	public void drawBitmap(Bitmap bitmap, int x, int y)
	{
		if(bitmap != null)
		{
			canvas.drawBitmap(bitmap, x, y, null);
		}
	}
	
	/**
	 * Draws the colour of the background of the canvas presented in the SurfaceView.
	 * @param color the colour to apply to the canvas.
	 */
	public void drawBackgroundColor(int color)
	{
		canvas.drawColor(color);
	}
	
	/**
	 * Draws the cursor which is a triangle.
	 * Here, we draw an inverted triangle. The triangle represents the hands of the player when they 
	 * do a fight. It represents also the place where the impacts hit the player.
	 * @param color the color of the cursor defined by {@link android.graphics.Color Color}.
	 * @param x the horizontal coordinate of the top-left of the square in which the cursor will be put (must be inferior to screenWidth).
	 * @param y the vertical coordinate of the top-left of the square in which the cursor will be put (must be inferior to screenHeight).
	 * @param width the width of the square (must be > 0).
	 * @param height the height of the square (must be > 0).
	 * @see Color
	 * @see DisplayMetrics
	 */
	public void drawCursor(int color, int x, int y, int width, int height)
	{
		// Initialization of variables
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		// The apex sits at the horizontal middle and on the bottom edge of the box, so the
		// triangle points down.
		int xCenter = x + width/2;
		int yCenter = y + height;
		
		// Drawing of the triangle
		Path path = new Path();
		// The half-width of the base is height, not width/2. For example, height 20 spans xCenter
		// - 20 to xCenter + 20 whatever width is. The last lineTo returns to the start and closes
		// the shape.
		path.moveTo(xCenter + height, y);
		path.lineTo(xCenter, yCenter);
		path.lineTo(xCenter - height, y);
		path.lineTo(xCenter + height, y);
		canvas.drawPath(path, paint);
	}
	
	/**
	 * Draws a life bar defined by 2 different rect. The first rect is the represents the life which
	 * remains to the chicken. The second rect represents the lost life.
	 * Then, print the life in text juxtaposed to the life rectangle.
	 * @param maximumLife the maximum life that the chicken can have.
	 * @param life the actual number of life of the chicken (must be inferior to maximumLife).
	 * @param lifeColor the color used for the remaining life rect.
	 * @param lostLifeColor the color used for the lost life rect.
	 * @param lifeTextColor the color used in the text for the life.
	 * @param lifeTextSize the size of the text for the life.
	 * @param x the horizontal coordinate of the top-left of the area where to draw the life bar (must be inferior to screenWidth).
	 * @param y the vertical coordinate of the top-left of the area where to draw the life bar (must be inferior to screenHeight).
	 * @param width the width of the area.
	 * @param height the height of the area.
	 */
	public void drawLifeBar(int maximumLife, int life, int lifeColor, int lostLifeColor, int lifeTextColor, int lifeTextSize, int x, int y, int width, int height)
	{
		// Nothing is drawn when life exceeds maximumLife, when maximumLife is not positive (this
		// also avoids dividing by zero), or when the text size is not positive.
		if(maximumLife >= life && maximumLife > 0 && lifeTextSize > 0)
		{
			// Initialization of the variables
			Paint paint = new Paint();
			float percentageLife = (float) life / maximumLife;
			// For example, width 200 and life 30/120 give 0.25, so 50 px of remaining life. The
			// cast truncates, and the lost-life rect takes the remainder, so the two rects always
			// cover exactly width.
			int widthRemainingLife = (int) (width * percentageLife);
			int widthLostLife = width - widthRemainingLife;
			Rect remainingLife = new Rect(x, y, x + widthRemainingLife, y + height);
			Rect lostLife = new Rect(x + widthRemainingLife, y, x + widthRemainingLife + widthLostLife, y + height);
			
			// Draw the rectangles
			paint.setColor(lifeColor);
			canvas.drawRect(remainingLife, paint);
			paint.setColor(lostLifeColor);
			canvas.drawRect(lostLife, paint);
			
			// Get coordinates for text describing the life ("life/maximumLife")
			// The text is right-aligned inside the space the longest possible text would take.
			String fractionOfLife = new StringBuilder().append(life).append("/").append(maximumLife).toString();
			paint.setTextSize(lifeTextSize);
			paint.setColor(lifeTextColor);
			int widthLifeText = Math.round(paint.measureText(fractionOfLife) + 0.5f);
			int widthMaximumLifeText = Math.round(paint.measureText(new StringBuilder().append(maximumLife).append("/").append(maximumLife).toString()) + 0.5f);
			// Putting the baseline at the ascent distance makes the top of the text touch y.
			int baseLine = (int) (-paint.ascent() + 0.5f);
			
			// Draw the text
			canvas.drawText(fractionOfLife, (width - widthMaximumLifeText)/2 + x + widthMaximumLifeText - widthLifeText, y + baseLine, paint);
		}
	}
	
	/**
	 * Method which retrieves the maximum size of the text in a defined area.
	 * This method can not retrieve the equivalent minimum size for the text, but it is designed
	 * to avoid performances pitfalls (for example, getting a text-size lower than 5).
	 * @param text the displayed text to use for retrieving the text-size.
	 * @param maximumWidth the maximum width of the text.
 	 * @param maximumHeight the maximum height of the text.
	 * @return the maximum text-size retrieved with all the given coordinates.
	 * @see {@link Paint}
	 * @see {@link String}
	 */
	public static int getMaximumPossibleTextSize(String text, int maximumWidth, int maximumHeight)
	{	
		// Stays 0 when either bound is not positive, and callers treat 0 as "no text fits".
		int maximumTextSize = 0;
		
		// Simple pre-optimization check
		if(maximumWidth > 0 && maximumHeight > 0)
		{
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			// 6 is a fairly small starting text size
			int currentTextSize = 6;
			int textWidth = 0;
			int textHeight = 0;
			
			// Algorithm that find the maximum possible text-size
			while(textWidth <= maximumWidth && textHeight <= maximumHeight)
			{
				paint.setTextSize(currentTextSize);
				textWidth = Math.round(paint.measureText(text) + 0.5f);
				float textAscent = (int) (-paint.ascent() + 0.5f);
				textHeight =(int) (paint.descent() + textAscent + 0.5f);
				currentTextSize++;
			}
			
			// The size that overflowed was currentTextSize - 1, so the last size that fitted is
			// one below it. For example, if 20 fits and 21 does not, the loop ends at 22 and 20 is
			// returned. For positive bounds the result is never below 5.
			maximumTextSize = currentTextSize - 2;
		}
		
		return maximumTextSize;
	}
}
