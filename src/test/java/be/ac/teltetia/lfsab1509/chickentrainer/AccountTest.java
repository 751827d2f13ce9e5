/*
 * Robolectric tests of account creation and login. Each test starts from the cleared state that
 * AppTest sets up and drives the real activities by typing into fields and clicking buttons. A
 * field's error is read with getError. The next screen is taken from the shadow's started-activity
 * queue and brought up from that same intent. Along the way the tests follow which user the login
 * screen remembers across logouts.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

	/**
	 * Returns the error the field currently shows, or null when it shows none.
	 */
	private static CharSequence error(android.app.Activity activity, int field) {
		return ((EditText) activity.findViewById(field)).getError();
	}

	@Test
	public void registerOpensAccountScreenAndAValidFormLogsTheNewUserIn() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.signbutton);
		NewAccountActivity account = next(login, NewAccountActivity.class);

		createAccount(account, "alice", "secret", "secret", "Ginger");

		MainActivity main = next(account, MainActivity.class);
		assertEquals("Logged in as: alice", ((TextView) main.findViewById(R.id.mainmenuinfo)).getText().toString());
		// A new account's chicken starts with all three statistics at 10.
		assertArrayEquals(new int[]{10, 10, 10}, Controller.getChickenStatistics("alice"));
		assertEquals("Ginger", Controller.currentUser.getChicken().getName());
		// The account screen finishes itself once the account exists, so going back does not
		// reopen the form.
		assertTrue(account.isFinishing());
	}

	@Test
	public void eachInvalidFieldShowsItsOwnError() {
		NewAccountActivity account = start(NewAccountActivity.class);
		// "bob" and "abc" have three characters, the repeated password differs and the chicken
		// name is empty. All four errors appear after a single press, not just the first one.
		createAccount(account, "bob", "abc", "abd", "");

		assertEquals(NewAccountActivity.USERNAME_SIZE_ERROR, error(account, R.id.accountfield));
		assertEquals(NewAccountActivity.PASSWORD_SIZE_ERROR, error(account, R.id.accountpasswordfield));
		assertEquals(NewAccountActivity.CHICKEN_ERROR, error(account, R.id.accountchickennamefield));
		assertEquals(NewAccountActivity.PASSWORD_MATCH_ERROR, error(account, R.id.accountrepeatpasswordfield));
		// While any error shows, no activity is started.
		assertNull(shadowOf(account).getNextStartedActivity());

		// Exactly four characters pass, and a fixed form loses its former errors.
		createAccount(account, "bobby", "abcd", "abcd", "Rex");
		assertNull(error(account, R.id.accountfield));
		next(account, MainActivity.class);
	}

	@Test
	public void aTakenUsernameIsRefused() {
		// newAccount goes through the account screen, so carol is already in the database when the
		// second form is sent.
		newAccount("carol", "pass1", "Hen");
		NewAccountActivity account = start(NewAccountActivity.class);
		createAccount(account, "carol", "other", "other", "Hen2");
		// The refusal lands on the username field even though every other field is valid.
		assertEquals(NewAccountActivity.UNAVAILABLE_USER_ERROR, error(account, R.id.accountfield));
		assertNull(shadowOf(account).getNextStartedActivity());
	}

	@Test
	public void loginChecksUserAndPasswordAndRemembersTheName() {
		newAccount("dave", "pass1", "Hen");
		newAccount("erin", "pass2", "Hen");
		LoginActivity login = start(LoginActivity.class);
		// "pass1" is dave's password, so the error here can only come from the unknown name.
		type(login, R.id.loginusernamefield, "nobody");
		type(login, R.id.loginpasswordfield, "pass1");
		click(login, R.id.registerbutton);
		assertEquals(LoginActivity.UNKNOWN_USER_ERROR, error(login, R.id.loginusernamefield));

		type(login, R.id.loginusernamefield, "dave");
		type(login, R.id.loginpasswordfield, "wrong");
		click(login, R.id.registerbutton);
		// A known name with a wrong password marks the password field instead of the name field.
		assertEquals(LoginActivity.WRONG_PASSWORD_ERROR, error(login, R.id.loginpasswordfield));
		assertNull(shadowOf(login).getNextStartedActivity());

		type(login, R.id.loginpasswordfield, "pass1");
		// The remember box is ticked before the successful login, and that is what keeps dave's
		// name for later.
		click(login, R.id.rememberMeBox);
		click(login, R.id.registerbutton);
		MainActivity main = next(login, MainActivity.class);
		assertTrue(login.isFinishing());

		// dave comes back ticked, signs in again without touching the box, and stays remembered.
		main.logOut();
		LoginActivity back = next(main, LoginActivity.class);
		assertTrue(((CheckBox) back.findViewById(R.id.rememberMeBox)).isChecked());
		type(back, R.id.loginpasswordfield, "pass1");
		click(back, R.id.registerbutton);
		MainActivity daveAgain = next(back, MainActivity.class);
		daveAgain.logOut();
		LoginActivity again = next(daveAgain, LoginActivity.class);
		AutoCompleteTextView name = again.findViewById(R.id.loginusernamefield);
		// The remembered name is filled in and also offered as the first autocomplete suggestion.
		assertEquals("dave", name.getText().toString());
		assertEquals("dave", name.getAdapter().getItem(0));
		CheckBox remember = again.findViewById(R.id.rememberMeBox);
		assertTrue(remember.isChecked());
		remember.setChecked(false);
		// The box follows the text in the name field. Changing the name away from the remembered
		// one unticks it, and typing the name back ticks it again.
		name.setText("dav");
		assertFalse(remember.isChecked());
		name.setText("dave");
		assertTrue(remember.isChecked());

		// Picking the suggestion: the dropdown hands the pick to the field's item listener.
		remember.setChecked(false);
		name.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertTrue(remember.isChecked());

		// The next user types her own name, which unticks the box, and is not remembered.
		type(again, R.id.loginusernamefield, "erin");
		type(again, R.id.loginpasswordfield, "pass2");
		click(again, R.id.registerbutton);
		MainActivity erin = next(again, MainActivity.class);
		erin.logOut();
		LoginActivity third = next(erin, LoginActivity.class);
		// After erin's unticked login, the suggestion list still holds exactly one name.
		assertEquals(1, ((AutoCompleteTextView) third.findViewById(R.id.loginusernamefield)).getAdapter().getCount());
	}
}
