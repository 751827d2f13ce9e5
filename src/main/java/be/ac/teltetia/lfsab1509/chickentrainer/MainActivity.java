/*
 * The main menu shows who is logged in and sends each menu button to its screen. On language
 * events it swaps the menu label images, and on resume and pause it starts and stops three frame
 * animations. The username goes into the saved instance state, so a recreated menu restores the
 * user through Controller, and if that fails it logs out back to login. Fight first asks for a
 * mode in a dialog, then starts FightActivity with a boolean "Mode" extra.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;

@SuppressWarnings("deprecation")
public class MainActivity extends AbstractCustomActivity {

	@Override
	public void buildActivity(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);

		registerLanguageButton((Button) findViewById(R.id.mainlanguagebutton));
		registerSongButton((Button) findViewById(R.id.mainsongbutton));

		if (infoField == null) {
			infoField = (TextView) findViewById(R.id.mainmenuinfo);
		}

		if (menuItemFightText == null) {
			menuItemFightText = (ImageView) findViewById(R.id.menufighttext);
		}

		if (menuItemFightAnimContainer == null) {
			menuItemFightAnimContainer = (ImageView) findViewById(R.id.menufightanim);
		}

		if (menuItemLogOutText == null) {
			menuItemLogOutText = (ImageView) findViewById(R.id.menulogouttext);
		}

		if (menuItemLogOutAnimContainer == null) {
			menuItemLogOutAnimContainer = (ImageView) findViewById(R.id.menulogoutanim);
		}

		if (menuItemTrainingText == null) {
			menuItemTrainingText = (ImageView) findViewById(R.id.menutrainingtext);
		}

		if (menuItemTrainingAnimContainer == null) {
			menuItemTrainingAnimContainer = (ImageView) findViewById(R.id.menutraininganim);
		}

		if (menuItemMyChickenText == null) {
			menuItemMyChickenText = (ImageView) findViewById(R.id.menumychickentext);
		}

		if (menuItemMyChickenAnimContainer == null) {
			menuItemMyChickenAnimContainer = (ImageView) findViewById(R.id.menumychickenanim);
		}

		if (menuItemCircuitsText == null) {
			menuItemCircuitsText = (ImageView) findViewById(R.id.menucircuitstext);
		}

		if (menuItemCircuitsAnimContainer == null) {
			menuItemCircuitsAnimContainer = (ImageView) findViewById(R.id.menucircuitsanim);
		}

		if (menuItemShareText == null) {
			menuItemShareText = (ImageView) findViewById(R.id.menusharetext);
		}

		if (menuItemShareAnimContainer == null) {
			menuItemShareAnimContainer = (ImageView) findViewById(R.id.menushareanim);
		}

		// ------------------------------------------------
		if (savedInstanceState != null) {
			// The "Username" key has to match the one written in onSaveInstanceState.
			String username = savedInstanceState.getString("Username");

			// If restoreUser returns false, the menu goes back to login rather than showing a name
			// it could not restore.
			if (Controller.restoreUser(username)) {
				infoField.setText("Logged in as: " + username);
			} else {
				logOut();
			}
		} else
			infoField.setText("Logged in as: " + Controller.currentUser.getUsername());
	}

	// Keeping track of currentUser
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves only the username; the rest of the user is loaded again by Controller.restoreUser
		// on recreation.
		outState.putString("Username", Controller.currentUser.getUsername());
	}

	// Button pressed handlers
	// ---------------------------------------------------------------------------------------

	public void onChickenClick(View view) {
		Intent i = new Intent(this, MyChickenActivity.class);
		// REORDER_TO_FRONT brings a running instance of the screen forward instead of stacking a
		// new copy.
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}

	public void onTrainClick(View view) {
		// The background sound is paused before the map screen opens.
		Controller.backgroundSound.pause();
		Intent i = new Intent(this, MapActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}

	public void onManageCircuitClick(View view) {
		Intent i = new Intent(this, CircuitsActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// variable from which the activity is called.
		i.putExtra("calledFrom", CircuitsActivity.CALLEDFROMMAIN);
		startActivity(i);
	}

	public void onFightClick(View view) {

		// The intent is built here but started only from one of the dialog buttons, after that
		// button has added the Mode extra.
		Intent i = new Intent(this, FightActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Alert dialog
		chooseFightModeDialog = new AlertDialog.Builder(MainActivity.this);
		initChooseFightModeDialog(chooseFightModeDialog, i);
		chooseFightModeDialog.show();
	}

	public void onConnectionClick(View view) {
		Intent i = new Intent(this, CircuitSharingActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}

	public void onLogoutClick(View view) {
		logOut();
	}

	public void onInfoClick(View view) {
		Intent i = new Intent(this, InfoActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}

	// Handlers
	// ---------------------------------------------------------------------------------------

	public void logOut() {
		Intent i = new Intent(this, LoginActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a LoginActivity that is already in the task and removes
		// everything above it. LoginActivity.onResume then drops the current user unless remember
		// is ticked.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(i);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back moves the whole task to the background instead of finishing the menu, so the
		// logged-in state stays in place.
		moveTaskToBack(false);
	}

	// IHM Attributes
	// ---------------------------------------------------------------------------------------

	private TextView infoField;

	private ImageView menuItemFightText;
	private ImageView menuItemFightAnimContainer;

	private ImageView menuItemLogOutText;
	private ImageView menuItemLogOutAnimContainer;

	private ImageView menuItemTrainingText;
	private ImageView menuItemTrainingAnimContainer;

	private ImageView menuItemMyChickenText;
	private ImageView menuItemMyChickenAnimContainer;

	private ImageView menuItemCircuitsText;
	private ImageView menuItemCircuitsAnimContainer;

	private ImageView menuItemShareText;
	private ImageView menuItemShareAnimContainer;

	private AlertDialog.Builder chooseFightModeDialog;

	// Configuration Change Handlers
	// ---------------------------------------------------------------------------------------

	@Override
	public void performLandscapeConfigurationMode() {}

	@Override
	public void performPortraitConfigurationMode() {}

	@Override
	public void frenchLanguageEvent() {
		menuItemFightText.setImageResource(R.drawable.menufightfrenchtext);
		menuItemLogOutText.setImageResource(R.drawable.menulogoutfrenchtext);
		menuItemTrainingText.setImageResource(R.drawable.menutrainingfrenchtext);
		menuItemMyChickenText.setImageResource(R.drawable.menumychickenfrenchtext);
		menuItemCircuitsText.setImageResource(R.drawable.menucircuitsfrenchtext);
		menuItemShareText.setImageResource(R.drawable.menusharefrenchtext);
	}

	@Override
	public void englishLanguageEvent() {
		menuItemFightText.setImageResource(R.drawable.menufightenglishtext);
		menuItemLogOutText.setImageResource(R.drawable.menulogoutenglishtext);
		menuItemTrainingText.setImageResource(R.drawable.menutrainingenglishtext);
		menuItemMyChickenText.setImageResource(R.drawable.menumychickenenglishtext);
		menuItemCircuitsText.setImageResource(R.drawable.menucircuitsenglishtext);
		menuItemShareText.setImageResource(R.drawable.menushareenglishtext);
	}

	/**
	 * Only the fight, log-out and training containers are animated. Each background must be an
	 * AnimationDrawable, or the cast throws.
	 */
	@Override
	public void resume() {
		((AnimationDrawable) this.menuItemFightAnimContainer.getBackground()).start();
		((AnimationDrawable) this.menuItemLogOutAnimContainer.getBackground()).start();
		((AnimationDrawable) this.menuItemTrainingAnimContainer.getBackground()).start();
	}

	@Override
	public void pause() {
		((AnimationDrawable) this.menuItemFightAnimContainer.getBackground()).stop();
		((AnimationDrawable) this.menuItemLogOutAnimContainer.getBackground()).stop();
		((AnimationDrawable) this.menuItemTrainingAnimContainer.getBackground()).stop();
	}

	@Override
	public void freeResources() {}

	@Override
	public void allocResources() {}

	/**
	 * The intent is final so both button listeners can capture it. The button labelled by
	 * chooseFightModeDialog_Two sets Mode to true, and the one labelled by
	 * chooseFightModeDialog_One sets it to false.
	 */
	public void initChooseFightModeDialog(AlertDialog.Builder chooseFightModeDialog, final Intent i) {

		chooseFightModeDialog.setTitle(getResources().getString(R.string.chooseFightModeDialog_Mode));
		chooseFightModeDialog.setCancelable(true); // back normal behavior
		chooseFightModeDialog.setOnKeyListener(
				/* back action */
				new DialogInterface.OnKeyListener() {

					// Returns true for every key, so the dialog consumes all key events; only Back
					// does anything, which is to dismiss it.
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK)
							dialog.dismiss();
						return true;
					}
				});
		chooseFightModeDialog.setPositiveButton(
				getResources().getString(R.string.chooseFightModeDialog_Two),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						i.putExtra("Mode", true);
						startActivity(i);
					}
				});
		chooseFightModeDialog.setNegativeButton(
				getResources().getString(R.string.chooseFightModeDialog_One),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						i.putExtra("Mode", false);
						startActivity(i);
					}
				});
	}
}
