/*
 * The login screen checks the typed username with Controller, connects it with the typed password,
 * records the remember choice, and then replaces itself with the main menu. The static rememberMe
 * flag outlives each instance. The checkbox, a picked suggestion and the text watcher all set it:
 * every edit clears it, and an exact match with a remembered name sets it again. Sign-up runs
 * NewAccountActivity for a result, and RESULT_OK closes this screen too. Controller.currentUser is
 * dropped at the end of buildActivity, and on resume unless remember is on.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Toast;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;

public class LoginActivity extends AbstractCustomActivity implements AdapterView.OnItemClickListener, TextWatcher {

	public static final String UNKNOWN_USER_ERROR = "Unknown user !";
	public static final String WRONG_PASSWORD_ERROR = "Wrong password !";
	/**
	 * Static, so the choice survives when this activity is destroyed and rebuilt, and every
	 * LoginActivity instance shares it.
	 */
	private static boolean rememberMe = false;

	@Override
	public void buildActivity(Bundle savedInstanceState) {
		setContentView(R.layout.activity_login);

		registerLanguageButton((Button) findViewById(R.id.loginlanguagebutton));
		registerSongButton((Button) findViewById(R.id.loginsongbutton));

		// A view is looked up only while its field is still null, so a rebuild on the same
		// instance keeps its existing references.
		if (passwordField == null)
			passwordField = (EditText) findViewById(R.id.loginpasswordfield);

		if (rememberMeBox == null) {
			rememberMeBox = (CheckBox) findViewById(R.id.rememberMeBox);
		}

		if (usernameField == null) {
			usernameField = (AutoCompleteTextView) findViewById(R.id.loginusernamefield);
			// The listeners are added only together with the first lookup, so the same instance
			// never registers them twice.
			usernameField.setOnItemClickListener(this);
			usernameField.addTextChangedListener(this);
		}

		if (signInButton == null)
			signInButton = (Button) findViewById(R.id.signbutton);

		if (loginInButton == null)
			loginInButton = (Button) findViewById(R.id.registerbutton);

		// The adapter comes first, so that afterTextChanged finds the name that displayCurrentUser
		// writes and ticks the box again.
		updateRememberUsersAdapter();

		// Display check user button status according to rememberMe
		if (rememberMe)
			displayCurrentUser();

		// The remembered user has already been shown by this point, so only the name stays in the
		// field; a fresh logIn is needed to get a user again.
		Controller.currentUser = null;
	}

	// Display current user
	private void displayCurrentUser() {
		if (Controller.currentUser != null) {
			usernameField.setText(Controller.currentUser.getUsername());
			rememberMeBox.setChecked(rememberMe);
		}
	}

	// Display error on usernameField
	private void displayUsernameFieldError(String error) {
		usernameField.setError(error);
		usernameField.requestFocus();
	}

	// Display error on passwordField
	private void displayPasswordFieldError(String error) {
		passwordField.setError(error);
		passwordField.requestFocus();
	}

	// Updating adapter of user's dropdownlist
	private void updateRememberUsersAdapter() {
		usernameField.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, Controller.getRememberUsers()));
	}

	// Updates/inserts current user with its remember state
	private void updateUser(String username, String password) {
		// Controller.updateUser answers with three states: null is an error shown as a toast, true
		// gives a toast only when Controller.debugging is set, and false stays silent.
		Boolean b = Controller.updateUser(username, password, rememberMe);

		if (b == null)
			Toast.makeText(this, R.string.error_update_user, Toast.LENGTH_SHORT).show();
		else
			if (Controller.debugging && b)
				Toast.makeText(this, "User Updated", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		// Back on this screen, the logged-in user is kept only when remember is ticked, so a later
		// buildActivity can show it.
		super.onResume();
		// Book-keeping
		if (!rememberMe)
			Controller.currentUser = null;
	}

	// Button pressed handlers
	// ---------------------------------------------------------------------------------------

	public void onLogClick(View view) {
		String username = getUsername();
		String password = getPassword();

		logIn(username, password);
	}

	public void onSignClick(View view) {
		Intent i = new Intent(this, NewAccountActivity.class);
		// EXIT_REQUEST_CODE is matched in onActivityResult. RESULT_OK means the new account is
		// already logged in, so this screen closes.
		startActivityForResult(i, EXIT_REQUEST_CODE);
	}

	// Checkbox listener
	// ---------------------------------------------------------------------------------------

	public void rememberStateChanged(View view) {
		// The checkbox is the only source of this value here; it is read again when updateUser
		// runs during a login.
		rememberMe = rememberMeBox.isChecked();
	}

	// Handlers
	// ---------------------------------------------------------------------------------------

	// Building and launching mainMenu if username in db && password identical
	private void logIn(String username, String password) {
		// A null from either Controller check shows no message and does nothing. A false sets an
		// error on the matching field. Only two true answers lead to updateUser and the main menu.
		Boolean result = Controller.isExistingUser(username);

		if (result != null) {
			if (result) {
				Boolean connect = Controller.connectUser(username, password);

				if (connect != null) {
					if (connect) {

						updateUser(username, password);
						Intent i = new Intent(this, MainActivity.class);
						// finish() comes after the start so that Back from the main menu does not
						// come back to this screen.
						i.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
						startActivity(i);
						finish();

					} else {
						displayPasswordFieldError(WRONG_PASSWORD_ERROR);
					}
				}
			} else {
				displayUsernameFieldError(UNKNOWN_USER_ERROR);
			}
		}
	}

	// IHM Getters
	// ---------------------------------------------------------------------------------------

	// UsernameField's getter
	public String getUsername() {
		return usernameField.getText().toString();
	}

	// PasswordField's getter
	public String getPassword() {
		return passwordField.getText().toString();
	}

	// IHM Attributes
	// ---------------------------------------------------------------------------------------

	private EditText passwordField;
	private AutoCompleteTextView usernameField;
	private Button signInButton;
	private Button loginInButton;
	private CheckBox rememberMeBox;

	@Override
	public void performLandscapeConfigurationMode() {}

	@Override
	public void performPortraitConfigurationMode() {}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful sign-up closes login; a cancelled one, or any other request code,
		// leaves it open.
		if (requestCode == EXIT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Picking a suggestion ticks remember, because every entry in the list is a remembered
		// user.
		rememberMeBox.setChecked(true);
		rememberMe = true;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Compares the whole field text with each adapter entry using equals, so a match is exact
		// and case-sensitive: with "Bob" in the list, typing "bob" leaves remember unticked.
		AutoCompleteTextView loginUserNameField = (AutoCompleteTextView) findViewById(R.id.loginusernamefield);
		ListAdapter adapter = loginUserNameField.getAdapter();

		for (int i = 0; adapter != null && i < adapter.getCount(); i++ )
			if (adapter.getItem(i).equals(s.toString())) {
				rememberMeBox.setChecked(true);
				rememberMe = true;
				return;
			}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// For each edit this runs before afterTextChanged, so remember is cleared first and only
		// afterTextChanged can tick it again.
		rememberMeBox.setChecked(false);
		rememberMe = false;

	}

	public void fireLanguagePerformed() {
		// Both language events reload the same string resources, so each field and button shows
		// the text for the current language.
		usernameField.setHint(R.string.usernamefield);
		passwordField.setHint(R.string.passwordfield);
		rememberMeBox.setHint(R.string.remembermefield);
		signInButton.setHint(R.string.signIn);
		loginInButton.setHint(R.string.logIn);
	}

	@Override
	public void frenchLanguageEvent() {
		fireLanguagePerformed();
	}

	@Override
	public void englishLanguageEvent() {
		fireLanguagePerformed();
	}

	@Override
	public void resume() {}

	@Override
	public void pause() {}

	@Override
	public void freeResources() {}

	@Override
	public void allocResources() {}
}
