package be.ac.teltetia.lfsab1509.chickentrainer.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Display;

import be.ac.teltetia.lfsab1509.chickentrainer.R;

/**
 * Class used for managing the sprites used in the game and their optimization.
 * Indeed, the picture thrown is sampled to have a correct size so that it doesn't use too much memory.
 * This class also permits to get various informations about the width, height, location, etc.
 * of graphical components on the corresponding canvas. It allows to precisely game 
 * these informations to be used in other Classes.
 * 
 * @see be.ac.teltetia.lfsab1509.chickentrainer.GameCore
 * @see android.graphics.Bitmap Bitmap
 */
public class ResourcesManager 
{
	/**
	 * Constants retrieved for accessing all the Chicken's pictures.
	 */
	public static final int MOVING_CHICKEN_RIGHT_1	  =  1003;
	/**
	 * These values are only keys for the switch in requestBitmapFromResources. They must stay
	 * distinct, and an unknown value yields a null bitmap.
	 */
	public static final int MOVING_CHICKEN_LEFT_1	  =  1007;
	public static final int NOT_MOVING_CHICKEN_RIGHT  =  1001;
	public static final int NOT_MOVING_CHICKEN_LEFT   =  1002;
	public static final int MOVING_CHICKEN_RIGHT_2    =  1004;
	public static final int MOVING_CHICKEN_LEFT_2     =  1008;
	public static final int MOVING_CHICKEN_RIGHT_3    =  1005;
	public static final int MOVING_CHICKEN_LEFT_3     =  1009;
	public static final int MOVING_CHICKEN_RIGHT_4    =  1006;
	public static final int MOVING_CHICKEN_LEFT_4     =  1010;
	public static final int PUNCH_CHICKEN_RIGHT_1	  =  1011;
	public static final int PUNCH_CHICKEN_LEFT_1	  =  1014;
	public static final int PUNCH_CHICKEN_RIGHT_2     =  1012;
	public static final int PUNCH_CHICKEN_LEFT_2      =  1015;
	public static final int PUNCH_CHICKEN_RIGHT_3     =  1013;
	public static final int PUNCH_CHICKEN_LEFT_3      =  1016;
	public static final int IMPACT_CHICKEN			  =  1017;
	public static final int MISS_CHICKEN_RIGHT_1	  =  1018;
	public static final int MISS_CHICKEN_LEFT_1		  =  1021;
	public static final int MISS_CHICKEN_RIGHT_2      =  1019;
	public static final int MISS_CHICKEN_LEFT_2       =  1022;
	public static final int MISS_CHICKEN_RIGHT_3      =  1020;
	public static final int MISS_CHICKEN_LEFT_3       =  1023;
	public static final int DEAD_CHICKEN_RIGHT		  =  1024;
	public static final int DEAD_CHICKEN_LEFT         =  1025;
	public static final int BLOCK_CHICKEN_RIGHT       =  1026;
	public static final int BLOCK_CHICKEN_LEFT        =  1027;
	public static final int SAND_BAG				  =  1028;
	
	/**
	 * Keys for the full-screen result images and the fight info banners. They have no numeric
	 * meaning beyond being distinct from the other constants.
	 */
	public static final int FIGHT_WIN_ENGLISH		  =  1090;
	public static final int FIGHT_WIN_FRENCH		  =  1094;
	public static final int FIGHT_LOSE_ENGLISH	 	  =  1098;
	public static final int FIGHT_LOSE_FRENCH		  =  1102;
	public static final int FIGHT_INFO				  =  1106;
	public static final int FIGHT_INFO_RIGHT		  =  1107;
	
	/**
	 * Contants of the images' size.
	 */
	public static final int CHICKEN_WIDTH_SPRITE  	  =  118;
	public static final int CHICKEN_HEIGHT_SPRITE 	  =  118;
	public static final int FIGHT_INFO_WIDTH_SPRITE   =  300;
	public static final int FIGHT_INFO_HEIGHT_SPRITE  =  150;
	
	/**
	 * Numbers of sprites in a line which columns defines the distance between chickens.
	 * The screen width is divided by this number to get the width of a chicken square.
	 */
	public static final int SQUARES_IN_LINE  		  =  5;
	
	/**
	 * Pixel sizes computed once in the constructor and read directly by other classes. They always
	 * describe a landscape screen.
	 */
	public int screenWidth;
	public int screenHeight;
	public int chickenWidth;
	public int chickenHeight;
	public int snapshotPreviewWidth;
	public int snapshotPreviewHeight;
	public int fightInfoWidth;
	public int fightInfoHeight;
	
	/**
	 * Creates a ResourcesManager this way to retrieve proper sized application pictures.
	 * Firstly, retrieves the size of the screen.
	 * Then, from this information, compute the size of sprites in order to put that into 5 chickens.
	 * Also calculates the other resources pictures' size.
	 * @param context
	 * @param display
	 * @see {@link Display}
	 * @see {@link DisplayMetrics}
	 * @see ChickenSquare
	 */
	public ResourcesManager(Context context, Display display)
	{
		// Retrieves the geometry of the screen and reflects it on this class attributes
		DisplayMetrics metrics = new DisplayMetrics();
		
		display.getMetrics(metrics);

		// Forces landscape: screenWidth is always the larger side, whatever the current rotation.
		// Equal sides fall to the else branch with the same result.
		if(metrics.widthPixels > metrics.heightPixels)
		{
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
		}
		else
		{
			screenWidth = metrics.heightPixels;
			screenHeight = metrics.widthPixels;
		}
		
		// For example, a 1280x720 screen gives chickenWidth 256. The double division keeps the
		// ratio 256/118 from truncating to 2, so chickenHeight is 256 for the square sprite.
		chickenWidth = screenWidth/SQUARES_IN_LINE;
		chickenHeight = (int)((chickenWidth/(double)CHICKEN_WIDTH_SPRITE)*CHICKEN_HEIGHT_SPRITE);
		
		// The snapshot preview is based on the smallest screen dimension, with some space removed
		int screenTimeWidth = Math.min(screenWidth, screenHeight);
		// For example, a smaller side of 720 gives (720 - 140) / 5 - 20 = 96, and the preview is
		// square.
		snapshotPreviewWidth = (screenTimeWidth - 28*SQUARES_IN_LINE)/SQUARES_IN_LINE - 20;
		snapshotPreviewHeight = snapshotPreviewWidth;
		
		// Three chicken squares wide and half as tall, matching the 2:1 ratio of the 300x150
		// sprite. For example, 256 gives 768x384.
		fightInfoWidth = 3 * chickenWidth;
		fightInfoHeight = (int) (fightInfoWidth * 0.5f);
	}
	
	/**
	 * Retrieves the Bitmap from the resources and put them in an adequated size.
	 * The size is firstly retrieved by this class when it is created. It allows to make it properly.
	 * @param resource
	 * @param constant which represents one drawable available for creating the Bitmap.
	 * @return a sampled Bitmap for the associated constant. May be null.
	 * @see {@link Resources}
	 */
	public Bitmap requestBitmapFromResources(Resources resource, int constant)
	{
		// Declares all the variables
		Bitmap wantedBitmap = null;
		
		// Asks the VM to collect before a new bitmap is decoded. This is only a request.
		System.gc();
		
		// Switch on all possible resources
		switch (constant) 
		{
			
			// Chicken
			case MOVING_CHICKEN_RIGHT_1 :
			
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.movingchickenone, chickenWidth, chickenHeight);
				break;
				
			case MOVING_CHICKEN_LEFT_1 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.movingchickenone, chickenWidth, chickenHeight);
				wantedBitmap = horizontalFlipping(wantedBitmap);
				break;
				
			case NOT_MOVING_CHICKEN_RIGHT :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.notmovingchicken, chickenWidth, chickenHeight);
				break;
				
			case NOT_MOVING_CHICKEN_LEFT :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.notmovingchicken, chickenWidth, chickenHeight);
				wantedBitmap = horizontalFlipping(wantedBitmap);
				
				break;
			
			case MOVING_CHICKEN_RIGHT_2 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.movingchickentwo, chickenWidth, chickenHeight);
				break;
				
			case MOVING_CHICKEN_LEFT_2 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.movingchickentwo, chickenWidth, chickenHeight);
				wantedBitmap = horizontalFlipping(wantedBitmap);
				break;
				
			case MOVING_CHICKEN_RIGHT_3 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.movingchickenthree, chickenWidth, chickenHeight);
				break;
			
			case MOVING_CHICKEN_LEFT_3 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.movingchickenthree, chickenWidth, chickenHeight);
				wantedBitmap = horizontalFlipping(wantedBitmap);
				break;
				
			case MOVING_CHICKEN_RIGHT_4 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.movingchickenfour, chickenWidth, chickenHeight);
				break;
				
			case MOVING_CHICKEN_LEFT_4 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.movingchickenfour, chickenWidth, chickenHeight);
				wantedBitmap = horizontalFlipping(wantedBitmap);
				break;
				
			case PUNCH_CHICKEN_RIGHT_1 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.punchchickenone, chickenWidth, chickenHeight);
				break;
				
			case PUNCH_CHICKEN_LEFT_1 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.punchchickenone, chickenWidth, chickenHeight);
				wantedBitmap = horizontalFlipping(wantedBitmap);
				break;
				
			case PUNCH_CHICKEN_RIGHT_2 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.punchchickentwo, chickenWidth, chickenHeight);
				break;
				
			case PUNCH_CHICKEN_LEFT_2 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.punchchickentwo, chickenWidth, chickenHeight);
				wantedBitmap = horizontalFlipping(wantedBitmap);
				break;
				
			case PUNCH_CHICKEN_RIGHT_3 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.punchchickenthree, chickenWidth, chickenHeight);
				break;
				
			case PUNCH_CHICKEN_LEFT_3 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.punchchickenthree, chickenWidth, chickenHeight);
				wantedBitmap = horizontalFlipping(wantedBitmap);
				break;
				
			case IMPACT_CHICKEN :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.impactchicken, chickenWidth, chickenHeight);
				break;
			case MISS_CHICKEN_RIGHT_1 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.misschickenrightone, chickenWidth, chickenHeight);
				break;
				
			case MISS_CHICKEN_RIGHT_2 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.misschickenrighttwo, chickenWidth, chickenHeight);
				break;
				
			case MISS_CHICKEN_RIGHT_3 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.misschickenrightthree, chickenWidth, chickenHeight);
				break;
				
			case MISS_CHICKEN_LEFT_1 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.misschickenleftone, chickenWidth, chickenHeight);
				break;
				
			case MISS_CHICKEN_LEFT_2 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.misschickenlefttwo, chickenWidth, chickenHeight);
				break;
				
			case MISS_CHICKEN_LEFT_3 :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.misschickenleftthree, chickenWidth, chickenHeight);
				break;
				
			case DEAD_CHICKEN_RIGHT :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.deadchicken, chickenWidth, chickenHeight);
				break;
				
			case DEAD_CHICKEN_LEFT :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.deadchicken, chickenWidth, chickenHeight);
				wantedBitmap = horizontalFlipping(wantedBitmap);
				break;
				
			case BLOCK_CHICKEN_RIGHT :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.blockchicken, chickenWidth, chickenHeight);
				break;
				
			case BLOCK_CHICKEN_LEFT :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.blockchicken, chickenWidth, chickenHeight);
				wantedBitmap = horizontalFlipping(wantedBitmap);
				break;
				
			case SAND_BAG :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.sandbag, chickenWidth, chickenHeight);
				break;
				
			// Full-screen images are sampled against the whole landscape screen size.
			case FIGHT_WIN_ENGLISH :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.youwinenglish, screenWidth, screenHeight);
				break;
				
			case FIGHT_WIN_FRENCH :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.youwinfrench, screenWidth, screenHeight);
				break;
				
			case FIGHT_LOSE_ENGLISH :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.youloseenglish, screenWidth, screenHeight);
				break;
				
			case FIGHT_LOSE_FRENCH :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.youlosefrench, screenWidth, screenHeight);
				break;
			
			case FIGHT_INFO :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.fightinfo, fightInfoWidth, fightInfoHeight);
				break;
				
			case FIGHT_INFO_RIGHT :
				
				wantedBitmap = decodeSampledBitmapFromResource(resource, R.drawable.fightinforight, fightInfoWidth, fightInfoHeight);
				break;
		}
		
		return wantedBitmap;
	}
	
	/**
	 * Defines a new decoding of the {@link Resources} so that the {@link Bitmap} produced is 
	 * sampled down towards the requested width and height.
	 * @param resources
	 * @param resourceId the id of the picture currently used.
	 * @param reqWidth the new width.
	 * @param reqHeight the new height.
	 * @return the new {@link Bitmap} scaled to another size than the one defined at the compilation time.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources resources, int resourceId, int reqWidth, int reqHeight)
	{
	    // First decode with inJustDecodeBounds=true to check dimensions
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // The bounds-only pass fills outWidth and outHeight without allocating pixels, and it
	    // returns null. That is why its result is ignored.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(resources, resourceId, options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeResource(resources, resourceId, options);
	}
	
	/**
	 * Calculates the sampling size of the decoded image.
	 * This depends on the size of the picture and allows to calibrate perfectly it in view to 
	 * have a good and efficient consequence to the RAM.
	 * Depending on the size of the image, this sampling size appears to be different.
	 * @param options the options for decoding the image.
	 * @param reqWidth the desired width of the image.
	 * @param reqHeight the desired height of the image.
	 * @return the new size of the image.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    // 1 means no subsampling. Images already within the requested size keep it.
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) 
	    {
	        // Doubles the sample size while both doubled-sample dimensions stay at least as large as requested.
	        while((height / (inSampleSize * 2)) >= reqHeight && (width / (inSampleSize * 2)) >= reqWidth)
	        {
	        	inSampleSize *=2;
	        }
	    }

	    return inSampleSize;
	}
	
	/**
	 * Horizontally flipping the chosen original Bitmap and print this in the new Bitmap.
	 * @param image the image to flip.
	 * @return the flipped image.
	 */
	private Bitmap horizontalFlipping(Bitmap image)
	{
		Bitmap newImage;
		
		Matrix matrix = new Matrix();
		
		// Mirrors around the vertical axis. createBitmap applies the matrix and places the result
		// back at the origin. image must not be null.
		matrix.preScale(-1.0f, 1.0f);
		
		// Filtering is off because a pure mirror needs no resampling.
		newImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, false);
		
		return newImage;
	}
	
	/**
	 * Creates an image containing a text. The text is antialiased.
	 * @param text the text we want to use.
	 * @param textColor the color of the text.
	 * @param maximumWidth the maximum width for the text. Will be the width of the bitmap too.
	 * @param maximumHeight the maximum height for the text. Will be the height of the bitmap too.
	 * @return the bitmap reflecting the text with a maximum text size.
	 */
	public static Bitmap createBitmapFromText(String text, int textColor, int maximumWidth, int maximumHeight)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(textColor);
		Bitmap bitmap = null;
		
		// Simple pre-optimization check
		int maximumPossibleTextSize = Graphics.getMaximumPossibleTextSize(text, maximumWidth, maximumHeight);
		if(maximumPossibleTextSize > 0)
		{
			paint.setTextSize(maximumPossibleTextSize);
			
			int widthString = Math.round(paint.measureText(text) + 0.5f);
			int baseLine = (int) (-paint.ascent() + 0.5f);
			
			// The bitmap has exactly the requested size, with a fully transparent background
			// around the text.
			bitmap = Bitmap.createBitmap(maximumWidth, maximumHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The text is centred horizontally, and its top touches the top of the bitmap.
			canvas.drawText(text, (maximumWidth - widthString)/2, baseLine, paint);
		}
		
		return bitmap;
	}
	
	/**
	 * Gets the maximum witdh for the image so that it doesn't exceeds the maximumWidth.
	 * The maximum height for the image is the one already used in the original bitmap. The bitmap is not stored;
	 * its width and height are only saved in variables.
	 * @param maximumWidth the width of the rect where we want to put the image.
	 * @param maximumHeight the height of the rect where we want to put the image.
	 * @param bitmapWidth the width of the original bitmap.
	 * @param bitmapHeight the height of the original bitmap.
	 * @return the new width so that the image doesn't exceed the maximumWidth without changing its height.
	 */
	public static int getMaximumWidthIntoRect(int maximumWidth, int maximumHeight, int bitmapWidth, int bitmapHeight)
	{
		int finalWidth = maximumWidth;
		// Float division keeps the aspect ratio; integer division would truncate 400/300 to 1.
		float ratioBitmap = (float)bitmapWidth / bitmapHeight;
		int newBitmapWidth;
		
		if(bitmapWidth > maximumWidth)
		{
			// This is the width the bitmap would have at the full rect height. For example,
			// 400x200 in 300x100 gives 200. In 150x100 the 200 does not fit, so maximumWidth (150)
			// is kept.
			newBitmapWidth = (int)(ratioBitmap * maximumHeight);
			if(newBitmapWidth <= maximumWidth)
			{
				finalWidth = newBitmapWidth;
			}
		}
		// Careful: the image which didn't fill the width have n height superior to the one of the rect
		else if(bitmapHeight > maximumHeight)
		{
			// For example, 100x400 in 300x200 gives 0.25 * 200 = 50.
			finalWidth = (int)(ratioBitmap * maximumHeight);
		}
		// Here, the bitmap didn't exceed from the rect
		else
		{
			// The bitmap is scaled to the rect height, which can enlarge it. For example, 100x50
			// in 300x100 gives 200.
			newBitmapWidth = (int)(ratioBitmap * maximumHeight);
			if(newBitmapWidth <= maximumWidth)
			{
				finalWidth = newBitmapWidth;
			}
		}
		
		return finalWidth;
	}
}
