/*
 * Base activity that each screen extends: it makes the window fullscreen, restores the shared
 * static Controller state (context, database, media player, logged-in user), then calls the
 * subclass hooks in a fixed order. The subclass builds its views in buildActivity, may register a
 * language button and a song button, and receives callbacks for orientation and language changes.
 * Language and background-sound state live in Controller and are reapplied on every create and
 * resume, which keeps the button images in step with that shared state. A loading dialog that
 * cannot be cancelled also serves as a lock flag, read through isLocked.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.util.ResourcesManager;

import java.util.Locale;

/**
 * The Abstract Custom Activity provide all the boring things needed for launching the application
 */
public abstract class AbstractCustomActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Null until a subclass registers them; every use checks for null, so screens without these
	 * buttons still work.
	 */
	private Button languageButton, songButton;
	private AlertDialog loadingDialog;

    public static final int EXIT_REQUEST_CODE=999;

	public abstract void buildActivity(Bundle savedInstanceState) ;
	public abstract void allocResources();
	public abstract void freeResources();
	public abstract void resume();
	public abstract void pause();
	public abstract void performPortraitConfigurationMode();
	public abstract void performLandscapeConfigurationMode();
	public abstract void englishLanguageEvent();
	public abstract void frenchLanguageEvent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Hide title bar and go fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Restore application context
		Controller.restoreApplicationContext(this.getApplicationContext());
		// Controller must be restored before buildActivity, since subclasses read its static
		// fields while building their views.
		Controller.restoreDatabaseAccess();
		Controller.restoreMediaPlayer();

		// The "User" key matches the one written in onSaveInstanceState, so the logged-in user
		// survives the activity being recreated.
		if(savedInstanceState != null) {
			String user = savedInstanceState.getString("User");
			if(user != null) {
				Controller.restoreUser(user);
			}
		}

        buildActivity(savedInstanceState);
        // Runs after buildActivity so any buttons registered there get the right images, and
        // language events reach views that already exist.
        initDefaultLanguage();
        initDefaultSong();

        // Applies the current orientation once at start-up, because onConfigurationChanged is
        // otherwise called only on a later change.
        onConfigurationChanged(Controller.applicationContext.getResources().getConfiguration());
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if(Controller.currentUser != null) {
			savedInstanceState.putString("User", Controller.currentUser.getUsername());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	public void registerLanguageButton(Button languageButton) {
		this.languageButton = languageButton;
		// The shared ResourcesManager is created on the first registration and reused after that.
		initAppResources();
		languageButton.setOnClickListener(this);
	}

	public void registerSongButton(Button songButton) {
		this.songButton = songButton;
		initAppResources();
		songButton.setOnClickListener(this);
	}

	private void initAppResources() {
		if(Controller.resources == null) {
			Controller.resources = new ResourcesManager(getApplicationContext(), getWindowManager().getDefaultDisplay());
		}
	}

    public void showLoadingDialogAndLock() {
		// A new dialog is built only when none is showing, so repeated calls never stack dialogs;
		// setCancelable(false) stops the back button from dismissing it, which is what makes it
		// act as a lock.
		if(loadingDialog==null || !loadingDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.loading)
					.setCancelable(false);
			loadingDialog = builder.create();
			loadingDialog.show();
		}
	}

	public boolean isLocked() {
		// True exactly while the loading dialog is on screen; false before the first show and
		// after hideLoadingDialogAndUnlock.
		return loadingDialog != null && loadingDialog.isShowing();
	}

	public void hideLoadingDialogAndUnlock() {
		if(loadingDialog !=null) {
			loadingDialog.setCancelable(true);
			loadingDialog.hide();
			loadingDialog.dismiss();
			loadingDialog.cancel();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);

	    // Checks the orientation of the screen
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        performLandscapeConfigurationMode();
	    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
	        performPortraitConfigurationMode();
	    }
	}

	@Override
	public void onClick(View view) {
		// Compares identity with the registered buttons; clicks from any other view are ignored
		// here.
		if(view == languageButton) {
			switchDefaultLanguage();
		}
		else if(view == songButton) {
		
			switchDefaultSong();
		}
	}

	public void switchDefaultLanguage() {
		Locale current = Controller.applicationContext.getResources().getConfiguration().locale;
		// Toggles between exactly two languages: French goes to English, and any other locale, for
		// example German, goes to French.
		if(current.equals(Locale.FRENCH)) {
			Controller.updateLanguage(Locale.ENGLISH);
			englishLanguagePerformed();
		}
		else {
			Controller.updateLanguage(Locale.FRENCH);
			frenchLanguagePerformed();

		}
	}

	public void initDefaultLanguage() {
		
		Locale current = Controller.applicationContext.getResources().getConfiguration().locale;
		// Unlike switchDefaultLanguage, this keeps French when it is current and maps every other
		// locale to English.
		if(current.equals(Locale.FRENCH)) {
			Controller.updateLanguage(Locale.FRENCH);
			frenchLanguagePerformed();
		}
		else {
			Controller.updateLanguage(Locale.ENGLISH);
			englishLanguagePerformed();
		}
	}

	public void switchDefaultSong() {
		// Picks the action opposite to the current Controller.isSongOn flag; the flag itself is
		// not written here.
		if(Controller.isSongOn) {
    		songOffPerformed();
        }
        else {
    		songOnPerformed();
    	}

	}

	public void initDefaultSong() {
		
		if(Controller.isSongOn)
		{
			songOnPerformed();
		} else {
			songOffPerformed();
		}
	}

	@Override
	protected void onResume() { 
		super.onResume();
		allocResources();
		initDefaultLanguage();
		
		resume(); 
		
		// The map screen keeps the background sound paused; every other screen resumes it.
		if(this instanceof MapActivity) {
			Controller.pauseBackgroundSound();
		}
		else {
			Controller.resumeBackgroundSound();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Subclass resources are freed before its pause hook runs, the reverse of the order in
		// onResume.
		freeResources();
		Controller.pauseBackgroundSound();
		pause();
	}

	private void songOffPerformed() {
		if(songButton != null) {
			songButton.setBackgroundResource(R.drawable.songoff);
		}
		Controller.stopBackgroundSound();
	}

	private void songOnPerformed() {
		if(songButton != null) {
			songButton.setBackgroundResource(R.drawable.songon);
		}
		Controller.startBackgroundSound();
	}

	public void frenchLanguagePerformed() {
		if(languageButton != null) {
			languageButton.setBackgroundResource(R.drawable.frenchbutton);
		}
		// Also applies the locale itself, so this can be called directly without going through the
		// switch or init methods.
		Controller.updateLanguage(Locale.FRENCH);
		frenchLanguageEvent();
	}

	public void englishLanguagePerformed() {
		if(languageButton != null) {
			languageButton.setBackgroundResource(R.drawable.englishbutton);
		}
		Controller.updateLanguage(Locale.ENGLISH);
		englishLanguageEvent();
	}
}
