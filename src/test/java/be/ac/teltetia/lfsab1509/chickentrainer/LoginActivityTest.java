/*
 * Starts LoginActivity from the package's launcher intent and checks that its fields, hints and
 * username suggestions are in place.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {

	@Test
	public void launcherOpensTheLoginScreenWithItsFields() {
		// The launch intent is resolved from the manifest, so the test fails if a different
		// activity becomes the launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		LoginActivity login = (LoginActivity) start(LoginActivity.class, launch);

		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		assertNotNull(login.findViewById(R.id.loginusernamefield));
		assertEquals("Password", ((EditText) login.findViewById(R.id.loginpasswordfield)).getHint().toString());
		assertEquals("Remember me", ((CheckBox) login.findViewById(R.id.rememberMeBox)).getHint().toString());
		assertEquals("Sign in", ((Button) login.findViewById(R.id.registerbutton)).getHint().toString());
		// An adapter on the username field means suggestions are ready when the screen opens.
		assertNotNull(((AutoCompleteTextView) login.findViewById(R.id.loginusernamefield)).getAdapter());
	}
}
