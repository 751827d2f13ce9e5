/*
 * Finds the launcher activity through the package manager's launch intent, loads its class by name
 * and starts it in Robolectric. It then draws the window's decor view into a bitmap and writes it
 * as a PNG. The configured qualifiers fix the screen at 360 by 640 dp at xhdpi.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: Robolectric is the app's host, so this launches the manifest's launcher activity in it
 * and writes its window to target/start/screen.png. Not part of the test run:
 * mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTest {

	@Test
	public void start() throws IOException {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = start(launcher(launch), launch);
		File png = new File("target/start/screen.png");
		// mkdirs creates target/start on the first run; without that folder, opening the file
		// stream fails.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 is ignored.
			screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + activity.getClass().getSimpleName() + "; its screen is in " + png.getAbsolutePath());
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> launcher(Intent launch) {
		try {
			return (Class<Activity>) Class.forName(launch.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static Bitmap screenshot(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the activity must already be laid
		// out. A zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		return bitmap;
	}
}
