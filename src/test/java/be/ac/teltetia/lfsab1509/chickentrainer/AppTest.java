package be.ac.teltetia.lfsab1509.chickentrainer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.widget.EditText;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CheckPoint;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Circuit;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each Robolectric test has a new application, while the app keeps its state in static fields:
 * they are cleared here, and the host is told the app's sounds, as a device knows its media.
 */
public abstract class AppTest {

	@Before
	public void newApplication() {
		// A phone's external storage stays where it is, and Controller keeps its path
		// from its first use on.
		ShadowEnvironment.setExternalStorageDirectory(EXTERNAL_STORAGE.toPath());
		deleteTree(EXTERNAL_STORAGE);
		Controller.applicationContext = null;
		if (Controller.databaseAccess != null)
			Controller.databaseAccess.database.close();
		Controller.databaseAccess = null;
		Controller.backgroundSound = null;
		Controller.resources = null;
		Controller.currentUser = null;
		Controller.connectionManager = null;
		Controller.isSongOn = true;
		Locale.setDefault(Locale.ENGLISH);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static final File EXTERNAL_STORAGE = new File("target/external-storage").getAbsoluteFile();

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		file.delete();
	}

	static <T extends Activity> T start(Class<T> activity) {
		return start(activity, new Intent());
	}

	static <T extends Activity> T start(Class<T> activity, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activity,
				intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), activity));
		return controller.setup().get();
	}

	/** The activity that the given one started last, brought up as the host would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
		return start(expected, intent);
	}

	static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	static void click(Activity activity, int view) {
		activity.findViewById(view).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void tap(View view) {
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Saves, as the map does, a circuit of three fixes heading north from the given latitude, a
	 * minute apart and about 330 m from each other, ending on a checkpoint at two minutes, with a
	 * snapshot of the given colour.
	 */
	static Circuit saveCircuit(String name, double latitude, int color) {
		Circuit circuit = new Circuit();
		for (int i = 0; i < 3; i++) {
			Location fix = new Location("gps");
			fix.setLatitude(latitude + i * 0.003);
			fix.setLongitude(4.6);
			circuit.add(fix, i * 60000L);
		}
		circuit.getCheckPoints().add(new CheckPoint(circuit.getLast(), 120000L));
		circuit.setCircuitName(name);
		org.junit.Assert.assertTrue(Controller.saveCircuit(circuit));
		Bitmap snapshot = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		snapshot.eraseColor(color);
		Controller.saveCircuitImage(name, snapshot);
		return circuit;
	}

	/** Makes an account through the account screen and returns the main menu it opens. */
	static MainActivity newAccount(String name, String password, String chicken) {
		NewAccountActivity account = start(NewAccountActivity.class);
		createAccount(account, name, password, password, chicken);
		return next(account, MainActivity.class);
	}

	/** Fills the account form and presses create. */
	static void createAccount(NewAccountActivity account, String name, String password, String repeated, String chicken) {
		type(account, R.id.accountfield, name);
		type(account, R.id.accountpasswordfield, password);
		type(account, R.id.accountrepeatpasswordfield, repeated);
		type(account, R.id.accountchickennamefield, chicken);
		click(account, R.id.newaccountcreate);
	}
}
