package be.ac.teltetia.lfsab1509.chickentrainer.train;

import android.os.SystemClock;

import be.ac.teltetia.lfsab1509.chickentrainer.MapActivity;
import be.ac.teltetia.lfsab1509.chickentrainer.R;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Circuit;

/**
 * Plain snapshot of MapActivity's UI. The service stores it on bind and unbind, sets currentState
 * ACTIVITY_STATE_CIRCUIT_FINISHED when a circuit ends while unbound, and returns it on Restore.
 */
public class MapActivityState {

	/* Parameters that may depend on activity/control states */
	
	public int currentState = MapActivity.ACTIVITY_STATE_CIRCUIT_NOT_SELECTED;
	public boolean isDisplayingCircuit = false;
	public Circuit drawnCircuit = null;
	public boolean saveButtonVisible = false;
	public boolean okDrawButtonVisible = false;
	public boolean cancelDrawButtonVisible = false;
	public boolean chronoButtonEnabled = true;
	public boolean circuitButtonDisplayingText = true;
	public String circuitButtonDisplayedText = "None";
	public int circuitButtonDisplayedDrawable = R.drawable.apptheme_btn_default_holo_light;
	public int selectedSport = 1;
	public boolean isChronoRunning = false;
	public long chronoBaseTime = SystemClock.elapsedRealtime();
	public long finishTimeStamp;
	public boolean ghostAdvanceVisibile = false;
	
}
