/*
 * The account creation form holds an account name, a password, its repeat and a chicken name.
 * onCreateClick clears old errors and runs every field check. Only if none fails does signIn check
 * that the name is free, insert the user and connect it. Success opens the main menu and ends with
 * RESULT_OK. Each failure sets an error on its field or shows a toast.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;

/**
 * Account creation screen, started by login with EXIT_REQUEST_CODE. RESULT_OK tells login to close
 * itself.
 */
public class NewAccountActivity extends AbstractCustomActivity {

	/**
	 * Lengths are compared with <, so four characters pass and three are rejected.
	 */
	public static final int MINIMUM_PASSWORD_SIZE = 4;
	public static final int MINIMUM_ACCOUNT_SIZE = 4;
	public static final String PASSWORD_SIZE_ERROR = "Password too short !";
	public static final String USERNAME_SIZE_ERROR = "Username too short !";
	public static final String PASSWORD_MATCH_ERROR = "Passwords have to be the same !";
	public static final String CHICKEN_ERROR = "Find a name for your Chicken !";
	public static final String UNAVAILABLE_USER_ERROR = "Username unavailable !";

	@Override
	public void buildActivity(Bundle savedInstanceState) {
		setContentView(R.layout.activity_new_account);

		if (accountField == null)
			accountField = (EditText) findViewById(R.id.accountfield);

		if (passwordField == null)
			passwordField = (EditText) findViewById(R.id.accountpasswordfield);

		if (repeatPasswordField == null)
			repeatPasswordField = (EditText) findViewById(R.id.accountrepeatpasswordfield);

		if (chickenNameField == null)
			chickenNameField = (EditText) findViewById(R.id.accountchickennamefield);

		if (cancelButton == null)
			cancelButton = (Button) findViewById(R.id.newaccountcancel);

		if (createButton == null)
			createButton = (Button) findViewById(R.id.newaccountcreate);
	}

	// Handlers
	// ---------------------------------------------------------------------------------------

	@Override
	public void performLandscapeConfigurationMode() {}

	@Override
	public void performPortraitConfigurationMode() {}

	// IHM Getters
	// ---------------------------------------------------------------------------------------

	// UsernameField's getter
	public String getAccountName() {
		return accountField.getText().toString();
	}

	// PasswordField's getter
	public String getPassword() {
		return passwordField.getText().toString();
	}

	// RepeatPasswordField's getter
	public String getRepeatPassword() {
		return repeatPasswordField.getText().toString();
	}

	// ChickennameField's getter
	public String getChickenName() {
		return chickenNameField.getText().toString();
	}

	// Check current fields size
	private boolean checkFieldSize() {
		// Returns true when a check fails. All four checks always run, so every bad field gets its
		// error, and focus ends on the last failing one: a short name plus mismatched passwords
		// leaves focus on the repeat field.
		boolean result = false;

		if (getAccountName().length() < MINIMUM_ACCOUNT_SIZE) {
			displayAccountFieldError(USERNAME_SIZE_ERROR);
			result = true;
		}

		if (getPassword().length() < MINIMUM_PASSWORD_SIZE) {
			displayPasswordFieldError(PASSWORD_SIZE_ERROR);
			result = true;
		}

		// Only an empty chicken name is rejected; a name made of spaces passes.
		if (getChickenName().length() == 0) {
			displayChickenFieldError(CHICKEN_ERROR);
			result = true;
		}

		if (!getRepeatPassword().equals(getPassword())) {
			displayRepeatPasswordFieldError(PASSWORD_MATCH_ERROR);
			result = true;
		}
		return result;
	}

	// Handlers
	// ---------------------------------------------------------------------------------------

	// Display error on AccountNameField
	private void displayAccountFieldError(String error) {
		accountField.setError(error);
		accountField.requestFocus();
	}

	// Display error on PasswordField
	private void displayPasswordFieldError(String error) {
		passwordField.setError(error);
		passwordField.requestFocus();
	}

	// Display error on RepeatPasswordField
	private void displayRepeatPasswordFieldError(String error) {
		repeatPasswordField.setError(error);
		repeatPasswordField.requestFocus();
	}

	// Display error on ChickenNameField
	private void displayChickenFieldError(String error) {
		chickenNameField.setError(error);
		chickenNameField.requestFocus();
	}

	// Building and launching mainMenu if username is unique && password identical
	private void signIn(String username, String password, String repeatedPassword, String chickenName) {
		// A null answer shows no message and creates nothing.
		Boolean result = Controller.databaseAccess.isExistingUser(username);

		if (result != null)
			if (result)
				displayAccountFieldError(UNAVAILABLE_USER_ERROR);
			else
				if (repeatedPassword.equals(password)) {
					// insertUser answers with three states: null shows an error toast, false does
					// nothing, and true goes on to connect the new user.
					Boolean b = Controller.insertUser(username, password, chickenName);

					if (b == null)
						Toast.makeText(this, R.string.error_create_user, Toast.LENGTH_SHORT).show();
					else
						if (b) {

							b = Controller.connectUser(username, password);

							if (b == null)
								Toast.makeText(this, R.string.error_connect_user, Toast.LENGTH_SHORT).show();
							else
								if (b) { // User registered and connected
									Intent i = new Intent(this, MainActivity.class);
									// setResult must come before finish() so LoginActivity
									// receives RESULT_OK and closes itself.
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
									startActivity(i);
									setResult(Activity.RESULT_OK);
									finishActivity(EXIT_REQUEST_CODE);
									finish();
								}
						}
				} else
					displayRepeatPasswordFieldError(PASSWORD_MATCH_ERROR);
	}

	public void onCancelClick(View view) {
		clearErrors();
		// RESULT_CANCELED leaves the login screen open.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void onCreateClick(View view) {
		clearErrors();

		if (!checkFieldSize()) // valid fields until here
			signIn(getAccountName(), getPassword(), getRepeatPassword(), getChickenName());
	}

	/**
	 * Passing null to setError removes the error indicator that an earlier attempt left on each
	 * field.
	 */
	private void clearErrors() {
		accountField.setError(null);
		passwordField.setError(null);
		repeatPasswordField.setError(null);
		chickenNameField.setError(null);
	}

	// Attributes
	// ---------------------------------------------------------------------------------------

	private EditText accountField;
	private EditText passwordField;
	private EditText repeatPasswordField;
	private EditText chickenNameField;
	private Button cancelButton;
	private Button createButton;

	// Configuration Change
	// ---------------------------------------------------------------------------------------

	public void fireLanguagePerformed() {
		// Both language events reload these same hint resources.
		accountField.setHint(R.string.accountfield);
		passwordField.setHint(R.string.newpasswordfield);
		repeatPasswordField.setHint(R.string.confirmpasswordfield);
		chickenNameField.setHint(R.string.chickennamefield);
		cancelButton.setHint(R.string.cancel);
		createButton.setHint(R.string.create);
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
