/*
 * Runs the training screen: a Google map, a chronometer and buttons that move the screen through
 * nine integer states: none, ready to record, recording, drawing, selecting, selected, starting,
 * started and finished. Button handlers and dialog callbacks all go through setActivityState. It
 * runs the entry action for the new state, undoes the views of the old one, and only then stores
 * the new value in both activityState and state.currentState. Recording and timed runs are passed
 * to LocationService as "Action" extras. Every view flag is mirrored in MapActivityState so that
 * restoreState can rebuild the screen. When a run finishes, a statistics list is shown and the
 * circuit and its statistics are saved through Controller.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CheckPoint;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CheckPoints;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Chicken;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Circuit;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CircuitStatistics;
import be.ac.teltetia.lfsab1509.chickentrainer.train.GoogleMapManager;
import be.ac.teltetia.lfsab1509.chickentrainer.train.LocationService;
import be.ac.teltetia.lfsab1509.chickentrainer.train.LocationServiceConnection;
import be.ac.teltetia.lfsab1509.chickentrainer.train.MapActivityState;
import be.ac.teltetia.lfsab1509.chickentrainer.train.OneTimeLocationListener;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;

import java.lang.reflect.Method;

/**
 * Serves as the click listener for both list dialogs, the sport picker and the circuit picker. It
 * also serves as the tick listener of the on-screen chronometer, which drives the ghost display.
 */
public class MapActivity extends AbstractCustomActivity
					  implements DialogInterface.OnClickListener, OnChronometerTickListener {

	/**
	 * Stored in dialogState so that the shared onClick can tell which list dialog sent a click.
	 */
	public static final int SPORT_DIALOG     = 0;
	public static final int CIRCUIT_DIALOG   = 1;

	/** Constants of the activity states */  
	public static final int ACTIVITY_STATE_CIRCUIT_NOT_SELECTED         = 0;
	/**
	 * Flows seen here: READY_TO_RECORD becomes RECORDING when the chronometer starts. SELECTED or
	 * FINISHED leads to STARTING, then STARTED, then FINISHED when the chronometer stops. DRAWING
	 * and SELECTING both end in SELECTED.
	 */
	public static final int ACTIVITY_STATE_CIRCUIT_READY_TO_RECORD      = 1;
	public static final int ACTIVITY_STATE_CIRCUIT_RECORDING            = 2;
	public static final int ACTIVITY_STATE_CIRCUIT_DRAWING              = 3;
	public static final int ACTIVITY_STATE_CIRCUIT_SELECTING            = 4;
	public static final int ACTIVITY_STATE_CIRCUIT_SELECTED             = 5;
	public static final int ACTIVITY_STATE_CIRCUIT_STARTING             = 6;
	public static final int ACTIVITY_STATE_CIRCUIT_STARTED              = 7;
	public static final int ACTIVITY_STATE_CIRCUIT_FINISHED             = 8;

	/**
	 * Read only by onStartStopClick. While it is false and Controller.debugging is off, pressing
	 * start in the STARTING state shows a toast and does not start the chronometer.
	 */
	public static boolean isCloseEnough = false;

	/**
	 * Set in buildActivity. lockActivity and releaseActivity do nothing while it is still null.
	 */
	private static MapActivity instance;

	/**
	 * Request code of the circuit picker launched from the SELECTING state; onActivityResult
	 * matches on it.
	 */
	private static final int REQUEST_CIRCUIT = 1257;

	/**
	 * Holds everything restoreState needs to redraw the screen. restoreState replaces the whole
	 * object, so other code must not keep a reference to an old instance.
	 */
	private MapActivityState state;

	/**
	 * Usually changed through setActivityState. onActivityResult, the global-layout listener,
	 * onBackPressed and restoreState also assign it directly, which skips entry actions.
	 */
	private int activityState = ACTIVITY_STATE_CIRCUIT_NOT_SELECTED;
	/**
	 * Stops a second sport dialog from opening; the dialog's dismiss listener clears it.
	 */
	private boolean sportDialog;

	private LocationServiceConnection locationServiceConnection;

	/**
	 * -1 means no list dialog is open. Otherwise it holds SPORT_DIALOG or CIRCUIT_DIALOG.
	 */
	private int dialogState = -1;
	/**
	 * Guard for the circuit list dialog, cleared by that dialog's dismiss listener.
	 */
	private boolean circuitDialog;
	private GoogleMapManager gmapManager;
	/**
	 * Built once on first use and then reused. Each later show attaches a fresh one-shot location
	 * listener and a new cancel listener.
	 */
	private AlertDialog waitingGPSDialog;
	/**
	 * Created lazily by showSettingsAlert and shown again only when it is not already on screen.
	 */
	private AlertDialog settingsDialog;

	public static MapActivity getInstance(){
		return instance;
	}

	/**
	 * Static entry so that code without a reference to the activity can show the loading dialog
	 * and lock the screen.
	 */
	public static void lockActivity(){
		if(instance!=null){
			instance.showLoadingDialogAndLock();
		}
	}

	/**
	 * Counterpart of lockActivity, with the same null guard.
	 */
	public static void releaseActivity(){
		if(instance!=null){
			instance.hideLoadingDialogAndUnlock();
		}
	}
	
	/**
	 * Empty lifecycle hook required by AbstractCustomActivity.
	 */
	@Override
	public void allocResources() {
		
	}

	/**
	 * Order matters here. The window feature must be requested before setContentView. Views are
	 * looked up only after the layout is set. state must exist before updateExtraFromIntent reads
	 * state.selectedSport. gmapManager must exist before any state change that touches the map.
	 */
	@Override
	public void buildActivity(Bundle savedInstanceState) {
		// When the activity is recreated from a saved bundle, the "User" string is handed to
		// Controller.restoreUser before any view is built.
		if(savedInstanceState!=null){
			String user = savedInstanceState.getString("User");
			Controller.restoreUser(user);
		}
		// Android accepts requestWindowFeature only before content is added, so this must precede
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_map);
		
		Chronometer chrono = (Chronometer) findViewById(R.id.chronometer);
		chrono.setOnChronometerTickListener(this);
		
		//On each init we force a change to the main orientation
		Configuration c = this.getResources().getConfiguration();
		// onConfigurationChanged here only forwards to the superclass.
		onConfigurationChanged(c);
		
		instance = this;
		
		// A new state starts every screen with default flags; restoreState may replace it later.
		state = new MapActivityState();
		
		updateGoogleMapManager();		
		updateExtraFromIntent();
		
		// Connects to the location service last, once the map manager and views are ready.
		initLocationServices();
	}
	
	@Override
	public void frenchLanguageEvent() { }
	
	@Override
	public void englishLanguageEvent() { }

	/**
	 * The connection object is created once and reused when onRestart calls this again. The same
	 * "Restore" intent is both bound and started. A started service keeps running after onStop
	 * unbinds, until stopService is called.
	 */
	private void initLocationServices() {
		if (locationServiceConnection == null)
			locationServiceConnection = new LocationServiceConnection();
		Intent intent = new Intent(this, LocationService.class);
		intent.putExtra("Action", "Restore");
		bindService(intent, locationServiceConnection, BIND_AUTO_CREATE);
		startService(intent);
	}
	
	/**
	 * Creates the map wrapper only on the first call, so it and its map setup survive later calls.
	 */
	private void updateGoogleMapManager() {
		if (gmapManager == null) 
			gmapManager = new GoogleMapManager(this, createCurrentMap());
	}

	/**
	 * Intent extras apply only when LocationService.isRunning is false; otherwise they are
	 * ignored. A "Circuit" extra equal to ACTIVITY_STATE_CIRCUIT_SELECTED (5) loads the named
	 * circuit once layout completes. A missing "Sport" extra keeps the current selectedSport.
	 */
	private void updateExtraFromIntent() {
		if (!LocationService.isRunning) {
			Intent intent = getIntent();
			if (intent.getIntExtra("Circuit", -1) == ACTIVITY_STATE_CIRCUIT_SELECTED) 
				waitForGlobalLayoutToShowCircuit(intent.getStringExtra("CircuitName"));
			setSportImage(intent.getIntExtra("Sport", state.selectedSport));
		}
	}

	/**
	 * An index within sport_name_list shows the matching image, or shows the name as text when the
	 * image array is shorter. Out-of-range indexes, such as -1, leave the button unchanged but are
	 * still stored in selectedSport.
	 */
	public void setSportImage(int sportActivityIndex) {
		TypedArray nameArray  = getResources().obtainTypedArray(R.array.sport_name_list);
		TypedArray imageArray = getResources().obtainTypedArray(R.array.sport_image_list);
		Button sportButton = (Button)findViewById(R.id.select_sport);
		if ((sportActivityIndex > -1) & (sportActivityIndex < nameArray.length())) {
			if (sportActivityIndex < imageArray.length()) {
				sportButton.setText("");
				sportButton.setBackgroundResource(imageArray.getResourceId(sportActivityIndex, -1));
			} else {
				sportButton.setText(nameArray.getString(sportActivityIndex));
			}
		}
		state.selectedSport = sportActivityIndex;
		// TypedArrays obtained from resources must be recycled after use.
		nameArray.recycle();
		imageArray.recycle();
	}

	/**
	 * Sets up the map from the layout's MapFragment: my-location layer and button on, buildings,
	 * indoor and traffic off, compass, tilt and rotate gestures on. It then picks a chronometer
	 * text colour that contrasts with the current map type.
	 */
	private GoogleMap createCurrentMap() {
		GoogleMap map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		map.setMyLocationEnabled(true);
		map.setBuildingsEnabled(false);
		map.setIndoorEnabled(false);
		map.setTrafficEnabled(false);
		UiSettings uiSettings = map.getUiSettings();
		uiSettings.setCompassEnabled(true);
		uiSettings.setTiltGesturesEnabled(true);
		uiSettings.setRotateGesturesEnabled(true);
		uiSettings.setMyLocationButtonEnabled(true);
		Chronometer chrono = (Chronometer) findViewById(R.id.chronometer);
		if (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID)
			chrono.setTextColor(Color.WHITE);
		else
			chrono.setTextColor(Color.BLACK);
		return map;
	}

	/**
	 * From SELECTED or FINISHED, the first press only enters STARTING, which asks the user to
	 * reach the start point. In STARTING, the chronometer starts only when isCloseEnough is true
	 * or debugging is on. In every other state, the press toggles the chronometer.
	 */
	public void onStartStopClick(View view) {
		if (activityState == ACTIVITY_STATE_CIRCUIT_SELECTED
				|| activityState == ACTIVITY_STATE_CIRCUIT_FINISHED) {
			setActivityState(ACTIVITY_STATE_CIRCUIT_STARTING);
		} else {
			if (activityState == ACTIVITY_STATE_CIRCUIT_STARTING) {
				if (!isCloseEnough && !Controller.debugging) {
					Toast.makeText(this, R.string.begin, Toast.LENGTH_SHORT).show();
				} else {
					changeChronometerState();
				}
			} else {
				changeChronometerState();
			}
		}
	}

	/**
	 * When stopping, a recording sends "Stop recording" to the service, and a timed run moves to
	 * FINISHED. When starting, the base is reset to now. READY_TO_RECORD becomes RECORDING and
	 * STARTING becomes STARTED. Any other state except SELECTED clears the map. The save button is
	 * hidden in every start case.
	 */
	public void changeChronometerState() {
		Chronometer chrono = (Chronometer)findViewById(R.id.chronometer);
		Button chronoButton = (Button)findViewById(R.id.chrono_button);
		if (state.isChronoRunning) {
			chrono.stop();
			chronoButton.setBackgroundResource(R.drawable.play);
			findViewById(R.id.train_options).setVisibility(View.VISIBLE);
			if (activityState == ACTIVITY_STATE_CIRCUIT_RECORDING) {
				Intent intent = new Intent(this, LocationService.class);
				intent.putExtra("Action", "Stop recording");
				startService(intent);
			} else if (activityState == ACTIVITY_STATE_CIRCUIT_STARTED)
				setActivityState(ACTIVITY_STATE_CIRCUIT_FINISHED);			
		} else {
			// The base is kept in state so that restoreState can resume the same elapsed time.
			state.chronoBaseTime = SystemClock.elapsedRealtime();
			chrono.setBase(state.chronoBaseTime);
			chrono.start();
			chronoButton.setBackgroundResource(R.drawable.stop3);
			findViewById(R.id.train_options).setVisibility(View.GONE);

			gmapManager.lookUpAtMyLocation();
			state.isDisplayingCircuit = false;
			if (activityState == ACTIVITY_STATE_CIRCUIT_READY_TO_RECORD) 
				setActivityState(ACTIVITY_STATE_CIRCUIT_RECORDING);
			else if (activityState == ACTIVITY_STATE_CIRCUIT_STARTING) 
				setActivityState(ACTIVITY_STATE_CIRCUIT_STARTED);
			else if (activityState != ACTIVITY_STATE_CIRCUIT_SELECTED) 
				gmapManager.clearMap();
			findViewById(R.id.save_button).setVisibility(View.GONE);
			state.saveButtonVisible = false;
		}
		// The flag flips only after the branch, so state changes made above still see the old
		// running value.
		state.isChronoRunning = (state.isChronoRunning) ? false : true;
	}

	/**
	 * The dismiss listener recomputes dialogState from both guards. Example: if a circuit dialog
	 * is still open, dialogState becomes CIRCUIT_DIALOG rather than -1, so its clicks keep routing
	 * correctly.
	 */
	public void onSelectSportClick(View view) {
		if (!sportDialog) {
			sportDialog = true;
			dialogState = SPORT_DIALOG;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Sport:")
			.setItems(R.array.sport_name_list, this)
			.setNegativeButton(R.string.cancel, this);
			Dialog dialog = builder.create();
			dialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					MapActivity.this.sportDialog = false;
					MapActivity.this.dialogState =
							!MapActivity.this.sportDialog ? 
									(MapActivity.this.circuitDialog) ? 
											CIRCUIT_DIALOG : -1
											: SPORT_DIALOG;
				}
			});
			dialog.show();
		}
	}

	/**
	 * While the chronometer runs, the user must confirm first. The circuit dialog's handler then
	 * stops the chronometer after the state change.
	 */
	public void onSelectCircuitClick(View view) {
		if (state.isChronoRunning) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.chrono_running_error)
			.setNegativeButton(R.string.no, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setPositiveButton(R.string.yes, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showCircuitDialog();
				}
			});
			builder.create().show();
		} else 
			showCircuitDialog();
	}

	/**
	 * The list items map by position in actionCircuitDialogEventPerformed: 0 none, 1 record, 2
	 * draw, 3 pick a saved circuit. Cancel arrives as BUTTON_NEGATIVE and changes nothing.
	 */
	private void showCircuitDialog() {
		if (!circuitDialog) {
			circuitDialog = true;
			dialogState = CIRCUIT_DIALOG;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
			.setTitle("Circuit:")
			.setItems(R.array.sport_route_list, this)
			.setNegativeButton(R.string.cancel, this);
			Dialog dialog = builder.create();
			dialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					MapActivity.this.circuitDialog = false;
					MapActivity.this.dialogState =
							!MapActivity.this.sportDialog ? 
									(MapActivity.this.circuitDialog) ? 
											CIRCUIT_DIALOG : -1
											: SPORT_DIALOG;
				}
			});
			dialog.show();
		}
	}

	/**
	 * -1 is ignored. Each entry action except STARTING is guarded by activityState != its state,
	 * so re-entering the current state does nothing. During the cleanup block activityState still
	 * holds the old state, and the else-if chain undoes only that state's views. The new value is
	 * stored last.
	 */
	public void setActivityState(int newActivityState) {
		int previousActivityState = activityState;
		if (newActivityState != -1) {
			switch (newActivityState) {
			case ACTIVITY_STATE_CIRCUIT_NOT_SELECTED:
				actionNotSelectedActivityState();
				break;
			case ACTIVITY_STATE_CIRCUIT_READY_TO_RECORD:
				actionReadyToRecordActivityState();
				break;
			case ACTIVITY_STATE_CIRCUIT_RECORDING:
				actionRecordingActivityState();
				break;
			case ACTIVITY_STATE_CIRCUIT_DRAWING:
				actionDrawingActivityState();
				break;
			case ACTIVITY_STATE_CIRCUIT_SELECTING:
				actionSelectingActivityState();
				break;
			case ACTIVITY_STATE_CIRCUIT_SELECTED:
				actionSelectedActivityState();
				break;
			case ACTIVITY_STATE_CIRCUIT_STARTING:
				actionStartingActivityState();
				break;
			case ACTIVITY_STATE_CIRCUIT_STARTED:
				actionStartedActivityState();
				break;
			case ACTIVITY_STATE_CIRCUIT_FINISHED:
				actionFinishedActivityState();
				break;
			}
			// Only one leaving branch runs, chosen by the state being left.
			if (activityState == ACTIVITY_STATE_CIRCUIT_SELECTED && 
					newActivityState != ACTIVITY_STATE_CIRCUIT_SELECTED) {
				findViewById(R.id.save_button).setVisibility(View.GONE);
				state.saveButtonVisible = false;
			} else if (activityState == ACTIVITY_STATE_CIRCUIT_DRAWING &&
					newActivityState != ACTIVITY_STATE_CIRCUIT_DRAWING) {
				findViewById(R.id.train_options).setVisibility(View.VISIBLE);
				findViewById(R.id.draw_ok_button).setVisibility(View.GONE);
				state.okDrawButtonVisible = false;
				findViewById(R.id.draw_cancel_button).setVisibility(View.GONE);
				state.cancelDrawButtonVisible = false;
				findViewById(R.id.chrono_button).setEnabled(true);
				state.chronoButtonEnabled = true;
				findViewById(R.id.chrono_button).setVisibility(View.VISIBLE);
				findViewById(R.id.chronometer).setVisibility(View.VISIBLE);
			} else if ((activityState == ACTIVITY_STATE_CIRCUIT_STARTED) &&
							newActivityState != ACTIVITY_STATE_CIRCUIT_STARTED) {
				state.ghostAdvanceVisibile = false;
				findViewById(R.id.ghostAdvanceText).setVisibility(View.GONE);
			} else if(activityState == ACTIVITY_STATE_CIRCUIT_FINISHED &&
					newActivityState != ACTIVITY_STATE_CIRCUIT_FINISHED){
				findViewById(R.id.chrono_button).setVisibility(View.VISIBLE);
				findViewById(R.id.chronometer).setVisibility(View.VISIBLE);
			}
			
			if(newActivityState == ACTIVITY_STATE_CIRCUIT_NOT_SELECTED){
				findViewById(R.id.save_button).setVisibility(View.GONE);
				state.saveButtonVisible = false;
			}
			// Example: pressing OK on an empty drawing calls this with SELECTED from DRAWING.
			// getCurrentDrawnCircuit returns null or an empty circuit, so the recursive call
			// stores NOT_SELECTED instead. If the entry action already switched to NOT_SELECTED,
			// that recursive call is a no-op apart from storing the value again.
			if (newActivityState == ACTIVITY_STATE_CIRCUIT_SELECTED 
					&& (previousActivityState == ACTIVITY_STATE_CIRCUIT_DRAWING 
							|| previousActivityState == ACTIVITY_STATE_CIRCUIT_RECORDING)) {
				Circuit c = gmapManager.getCurrentDrawnCircuit();
				if (c != null && c.size() != 0) {
					state.currentState = newActivityState;
					activityState = newActivityState;
				} else
					setActivityState(ACTIVITY_STATE_CIRCUIT_NOT_SELECTED);
			} else {
				state.currentState = newActivityState;
				activityState = newActivityState;
			}
		}
	}

	/**
	 * Resets the map and camera, and sets the circuit button back to its "none" text and default
	 * background. When the state left is RECORDING, it also tells the user that nothing was
	 * recorded.
	 */
	private void actionNotSelectedActivityState() {
		if (activityState != ACTIVITY_STATE_CIRCUIT_NOT_SELECTED) {
			gmapManager.clearMap();
			state.isDisplayingCircuit = false;
			state.drawnCircuit = null;
			gmapManager.lookUpAtMyLocation();
			Button butt = (Button)findViewById(R.id.select_circuit);
			state.circuitButtonDisplayedDrawable = R.drawable.apptheme_btn_default_holo_light;
			butt.setBackgroundResource(R.drawable.apptheme_btn_default_holo_light);
			state.circuitButtonDisplayedText = getResources().getString(R.string.none);
			butt.setText(R.string.none);
			state.circuitButtonDisplayingText = true;
			if(activityState == ACTIVITY_STATE_CIRCUIT_RECORDING){
				new Builder(this)
				.setTitle(R.string.nothingrecorded)
				.setMessage(R.string.nothingrecordedmessage)
				.setPositiveButton(R.string.ok, new OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
				})
				.create()
				.show();
			}
		}
	}

	/**
	 * Clears any circuit, shows the stop drawable with no text on the circuit button, and opens
	 * the waiting-for-GPS dialog. If the GPS provider is off, a second dialog offers the location
	 * settings. Cancelling that dialog or pressing its cancel button returns to NOT_SELECTED.
	 */
	private void actionReadyToRecordActivityState() {
		if (activityState != ACTIVITY_STATE_CIRCUIT_READY_TO_RECORD) {
			gmapManager.clearMap();
			state.isDisplayingCircuit = false;
			state.drawnCircuit = null;
			Button butt = (Button)findViewById(R.id.select_circuit);
			state.circuitButtonDisplayedDrawable = R.drawable.stop;
			butt.setBackgroundResource(R.drawable.stop);
			state.circuitButtonDisplayedText = getResources().getString(R.string.rien);
			butt.setText(R.string.rien);
			state.circuitButtonDisplayingText = false;
			LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
			waitForGPSConnection();
			if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setNegativeButton(R.string.cancel, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MapActivity.this.setActivityState(MapActivity.ACTIVITY_STATE_CIRCUIT_NOT_SELECTED);
						dialog.dismiss();
					}
				})
				.setOnCancelListener(new Dialog.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						MapActivity.this.setActivityState(MapActivity.ACTIVITY_STATE_CIRCUIT_NOT_SELECTED);
					}
				})
				.setPositiveButton(R.string.settings, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				}).setTitle(R.string.gpsRecordError).create().show();
			}
		}
	}

	/**
	 * A dialog that is already showing is left alone. Otherwise a new one-shot listener is
	 * attached. The first fix shows a "ready" toast and dismisses the dialog. dismiss() does not
	 * fire OnCancelListener, so a fix keeps READY_TO_RECORD. The cancel button calls cancel(),
	 * which runs the listener that cancels location updates and returns to NOT_SELECTED.
	 */
	private void waitForGPSConnection() {
		if (waitingGPSDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.waiting_for_gps);
			builder.setNegativeButton(R.string.cancel, new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.setIcon(android.R.drawable.ic_menu_compass);
			waitingGPSDialog = builder.create();
			// The anonymous listener needs a final local to dismiss the dialog.
			final AlertDialog dialog = waitingGPSDialog;
			LocationListener locationListener = new LocationListener() {
				
				@Override
				public void onLocationChanged(Location location) {
					Toast.makeText(MapActivity.this.getApplicationContext(), 
							R.string.ready, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			};
			final OneTimeLocationListener oneTimeListener = new OneTimeLocationListener(
						getApplicationContext(), locationListener);
			
			waitingGPSDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					oneTimeListener.cancel();
					MapActivity.this.setActivityState(ACTIVITY_STATE_CIRCUIT_NOT_SELECTED);
					dialog.dismiss();
				}
			});
			waitingGPSDialog.show();
			
		} else if (!waitingGPSDialog.isShowing()) {
			final AlertDialog dialog = waitingGPSDialog;
			LocationListener locationListener = new LocationListener() {
				
				@Override
				public void onLocationChanged(Location location) {
					Toast.makeText(MapActivity.this.getApplicationContext(), 
							R.string.ready, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			};
			final OneTimeLocationListener oneTimeListener = new OneTimeLocationListener(
						getApplicationContext(), locationListener);
			
			waitingGPSDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					oneTimeListener.cancel();
					MapActivity.this.setActivityState(ACTIVITY_STATE_CIRCUIT_NOT_SELECTED);
					dialog.dismiss();
				}
			});
			waitingGPSDialog.show();
		}
	}

	/**
	 * Tells the service to begin recording and passes the selected sport index.
	 */
	private void actionRecordingActivityState() {
		if (activityState != ACTIVITY_STATE_CIRCUIT_RECORDING) {
			Intent intent = new Intent(this, LocationService.class);
			intent.putExtra("Action", "Record");
			intent.putExtra("Sport", state.selectedSport);
			startService(intent);
		}
	}

	/**
	 * Switches to drawing: clears the map, starts circuit drawing, labels the circuit button
	 * "draw" and shows OK and Cancel. The chronometer and its button are disabled and hidden. A
	 * running chronometer is stopped here directly, so the flag is reset without calling
	 * changeChronometerState.
	 */
	private void actionDrawingActivityState() {
		if (activityState != ACTIVITY_STATE_CIRCUIT_DRAWING) {
			gmapManager.clearMap();
			gmapManager.startDrawingCircuit();
			Button b = (Button)findViewById(R.id.select_circuit);
			state.circuitButtonDisplayedDrawable = R.drawable.apptheme_btn_default_holo_light;
			b.setBackgroundResource(R.drawable.apptheme_btn_default_holo_light);
			state.circuitButtonDisplayedText = getResources().getString(R.string.draw);
			b.setText(R.string.draw);
			state.circuitButtonDisplayingText = true;
			findViewById(R.id.train_options).setVisibility(View.GONE);
			findViewById(R.id.draw_ok_button).setVisibility(View.VISIBLE);
			findViewById(R.id.draw_cancel_button).setVisibility(View.VISIBLE);
			Button chronoButton = (Button)findViewById(R.id.chrono_button);
			chronoButton.setEnabled(false);
			state.chronoButtonEnabled = false;
			if (state.isChronoRunning) {
				Chronometer chrono = (Chronometer)findViewById(R.id.chronometer);
				chrono.stop();
				state.isChronoRunning = false;
				chronoButton.setBackgroundResource(R.drawable.play);
				findViewById(R.id.train_options).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.chrono_button).setVisibility(View.GONE);
			findViewById(R.id.chronometer).setVisibility(View.GONE);
		}
	}



	/**
	 * Clears the map and opens CircuitsActivity. The chosen circuit comes back through
	 * onActivityResult under REQUEST_CIRCUIT.
	 */
	private void actionSelectingActivityState() {
		if (activityState != ACTIVITY_STATE_CIRCUIT_SELECTING){
			gmapManager.clearMap();
			
			Intent intent= new Intent(this,CircuitsActivity.class);
			intent.putExtra("calledFrom", CircuitsActivity.CALLEDFROMTRAIN);
			startActivityForResult(intent, REQUEST_CIRCUIT);
		}
	}

	/**
	 * The circuit comes from the state being left. From DRAWING, drawing stops and the circuit is
	 * tagged with the selected sport. From RECORDING, the map's recorded circuit is used. From
	 * SELECTING, the circuit is looked up by the name already written on the circuit button. In
	 * every case a running chronometer is stopped afterwards.
	 */
	private void actionSelectedActivityState() {
		if (activityState != ACTIVITY_STATE_CIRCUIT_SELECTED) {
			Circuit c = null;
			if (activityState == ACTIVITY_STATE_CIRCUIT_DRAWING) {
				c = gmapManager.stopDrawingCircuit(state.selectedSport);
				// Camera moves are wrapped in the loading lock so that input is blocked while the
				// map zooms to the circuit.
				showLoadingDialogAndLock();
				gmapManager.lookUpAtCircuit(c);
				hideLoadingDialogAndUnlock();
				state.isDisplayingCircuit = true;
				state.drawnCircuit = c;
				findViewById(R.id.save_button).setVisibility(View.VISIBLE);
				state.saveButtonVisible = true;
			} else if (activityState == ACTIVITY_STATE_CIRCUIT_RECORDING) {
					c = gmapManager.getCurrentDrawnCircuit();
					showLoadingDialogAndLock();
					gmapManager.focusOnDrawnCircuit();
					hideLoadingDialogAndUnlock();
					state.isDisplayingCircuit = true;
					state.drawnCircuit = c;
					if (c != null && c.size() > 0) {
						findViewById(R.id.save_button).setVisibility(View.VISIBLE);
						state.saveButtonVisible = true;
					} else
						setActivityState(ACTIVITY_STATE_CIRCUIT_NOT_SELECTED);
			} else if (activityState == ACTIVITY_STATE_CIRCUIT_SELECTING) {
				Button circuitButton = (Button)findViewById(R.id.select_circuit);
				// Relies on the caller having written the circuit name on the button first, as
				// onActivityResult and the global-layout listener do.
				c = Controller.getCircuit(circuitButton.getText().toString());
				
				state.circuitButtonDisplayingText = true;
				state.circuitButtonDisplayedText = circuitButton.getText().toString();
				state.circuitButtonDisplayedDrawable = R.drawable.apptheme_btn_default_holo_light;
				showLoadingDialogAndLock();
				gmapManager.lookUpAtCircuit(c);
				hideLoadingDialogAndUnlock();
				state.isDisplayingCircuit = true;
				state.drawnCircuit = c;
			}
			if (state.isChronoRunning) {
				Button chronoButton = (Button)findViewById(R.id.chrono_button);
				Chronometer chrono = (Chronometer)findViewById(R.id.chronometer);
				chrono.stop();
				state.isChronoRunning = false;
				chronoButton.setBackgroundResource(R.drawable.play);
				findViewById(R.id.train_options).setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Has no re-entry guard, so the prompt appears on every call. It is not cancelable, and OK
	 * asks the map manager to join the drawn circuit. With no circuit, nothing is shown, but the
	 * state still becomes STARTING.
	 */
	private void actionStartingActivityState() {
		Circuit c = gmapManager.getCurrentDrawnCircuit();
		if (c != null && c.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
			.setTitle(R.string.join)
			.setMessage(R.string.startpoint)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
					gmapManager.joinDrawnCircuit();
				}
			}).setCancelable(false);
			builder.create().show();
		}

	}

	/**
	 * Sends "Start" to the service and shows the ghost advance text that onChronometerTick fills
	 * in.
	 */
	private void actionStartedActivityState() {
		if (activityState != ACTIVITY_STATE_CIRCUIT_STARTED) {
			Intent intent = new Intent(this, LocationService.class);
			intent.putExtra("Action", "Start");
			startService(intent);
			findViewById(R.id.ghostAdvanceText).setVisibility(View.VISIBLE);
			state.ghostAdvanceVisibile = true;
		}
	}

	/**
	 * A recording with no points shows a "nothing recorded" dialog and returns before any
	 * statistics are built. setActivityState still stores FINISHED afterwards. A timed run shows
	 * the save button and sends "Stop" to the service. The statistics are then stored in the
	 * circuit's history and listed in a non-cancelable dialog.
	 */
	private void actionFinishedActivityState() {
		if(activityState != ACTIVITY_STATE_CIRCUIT_FINISHED){
			final Circuit c = gmapManager.getCurrentDrawnCircuit();
			if(activityState == ACTIVITY_STATE_CIRCUIT_RECORDING){
				/*The user stopped the chronometer while recording.
				 * We need to check if he actually recorded something. */
				showLoadingDialogAndLock();
				gmapManager.lookUpAtCircuit(c);
				hideLoadingDialogAndUnlock();
				state.isDisplayingCircuit = true;
				state.drawnCircuit = c;
				if(c!= null && c.size() > 0){
					findViewById(R.id.save_button).setVisibility(View.VISIBLE);
					state.saveButtonVisible = true;
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder
					.setTitle(R.string.nothingrecorded)
					.setMessage(R.string.nothingrecordedmessage)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.dismiss();
						}} 
					).create().show();
					return;
				}
			}else if(activityState == ACTIVITY_STATE_CIRCUIT_STARTED){
				findViewById(R.id.save_button).setVisibility(View.VISIBLE);
				state.saveButtonVisible = true;
				Intent intent = new Intent(this, LocationService.class);
				intent.putExtra("Action", "Stop");
				startService(intent);
			}
			// The sport is set before the statistics go into the circuit's history, so the history
			// entry carries it.
			final CircuitStatistics cs = c.getStatistics();
			cs.sport = state.selectedSport;
			c.addStatisticsToHistory(cs);
			CheckPoints cp = c.getCheckPoints();
			int size = cp.size();
			// Two header lines for a finished run, or three when "Reached Length" is added, plus
			// one line per checkpoint. Example: a finished run with 4 checkpoints needs 6 entries.
			String[] list = new String[(cs.finished?2:3)+size];
			int listIndex = 0;
			if(!cs.finished){
				list[listIndex++] = "Reached Length :"+Circuit.lengthToString(
						cs.reachedLength);
			}
			list[listIndex++] = "Last Average speed:"+ (cs.averageSpeed==-1? 
					"N/A":(cs.averageSpeed + "km/h"));
			list[listIndex++] = "New Average speed:"+ (cs.newAverageSpeed==-1? 
					"N/A":(cs.newAverageSpeed + "km/h"));
			for(CheckPoint cpoint: cp){
				// startIndex is the header count, 2 or 3, so listIndex - startIndex is the
				// checkpoint's position. Example with 4 checkpoints after 2 headers: index 2 is
				// "Starting point", index 5 is "End point", and index 3 shows 1 ×
				// CHECKPOINTS_DISTANCE.
				int startIndex = 0;
				if(cs.finished){
					startIndex+= 2;
				}else{
					startIndex += 3;
				}
				if(listIndex == startIndex){
					list[listIndex] = "Starting point";
				}else if(listIndex == startIndex+(cp.size()-1)){
					list[listIndex] = "End point :" + cpoint.getTimeChange();
				}else{
					String length = Circuit.lengthToString(c.getCheckPoints().CHECKPOINTS_DISTANCE*(listIndex-startIndex));
					// Recorded circuits list each checkpoint's timestamp; timed runs list its time
					// change instead.
					String s = (activityState == ACTIVITY_STATE_CIRCUIT_RECORDING)? 

							cpoint.getTimeStampString()
							:cpoint.getTimeChange();
					list[listIndex] = length + "km "+"checkpoint"+": "
							+ s;
				}
				listIndex++;
			}
			ListView listView = new ListView(this);
			ArrayAdapter<String> adapter =new ArrayAdapter<String>(this,R.layout.circuitfinisheddialoglistview,list); 
			listView.setAdapter(adapter);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(cs.finished?"You finished !!":"You did not reached the end !");
			builder.setNeutralButton(R.string.ok, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A finished run is saved as the new best when it beats lastTime or when no
					// previous time exists (lastTime <= 0). Example: lastTime 120000 and newTime
					// 110000 gives true.
					saveCircuit(c, cs,cs.finished && (cs.lastTime>cs.newTime || cs.lastTime<=0));
					dialog.dismiss();
				}

			})
			.setView(listView)
			.setCancelable(false);
			builder.create().show();
			// The chronometer stays hidden until the state leaves FINISHED; the cleanup in
			// setActivityState shows it again.
			findViewById(R.id.chrono_button).setVisibility(View.GONE);
			findViewById(R.id.chronometer).setVisibility(View.GONE);
		}
	}

	/**
	 * Cycles the map type through the manager and keeps the chronometer text readable: white on
	 * hybrid, black otherwise.
	 */
	public void onMapButtonClick(View view) {
		int mapType = gmapManager.switchMapType();
		Chronometer chrono = (Chronometer) findViewById(R.id.chronometer);
		if (mapType == GoogleMap.MAP_TYPE_HYBRID)
			chrono.setTextColor(Color.WHITE);
		else if (mapType == GoogleMap.MAP_TYPE_NORMAL)
			chrono.setTextColor(Color.BLACK);
		else
			chrono.setTextColor(Color.BLACK);
	}

	public void onClearMapClick(View view) {
		setActivityState(ACTIVITY_STATE_CIRCUIT_NOT_SELECTED);
	}

	/**
	 * Leaving DRAWING for SELECTED stops the drawing, or falls back to NOT_SELECTED when nothing
	 * was drawn.
	 */
	public void onOkDrawCircuitClick(View view) {
		setActivityState(ACTIVITY_STATE_CIRCUIT_SELECTED);
	}

	public void onCancelDrawCircuitClick(View view) {
		setActivityState(ACTIVITY_STATE_CIRCUIT_NOT_SELECTED);
	}

	/**
	 * A drawn or recorded circuit is saved with its current statistics and is never marked as
	 * best.
	 */
	public void onSaveDrawnCircuitClick(View view) {
		Circuit c = gmapManager.getCurrentDrawnCircuit();
		saveCircuit(c, c.getStatistics(),false);
	}

	/**
	 * The chicken's stats are read before saving so that showChickenEvolution can compare them
	 * afterwards. A null or empty circuit does nothing. An unnamed circuit first asks for a name
	 * and is inserted as new. A named one is updated, with timestamps recalculated only when
	 * saveAsBest is set. Every successful save returns to NOT_SELECTED.
	 */
	public void saveCircuit(final Circuit c, final CircuitStatistics cs,final boolean saveAsBest) {
		Chicken chicken = Controller.currentUser.getChicken();
		final int formerStrength = chicken.getStrength();
		final int formerSpeed = chicken.getSpeed();
		final int formerStamina = chicken.getStamina();
		if (c != null && c.size() != 0) {
			if (c.getCircuitName().length() == 0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.namecircuit);
				alert.setMessage(R.string.namecircuit2);
				// Set an EditText view to get user input 
				final EditText input = new EditText(this);
				input.setHint("Circuit name");
				input.setSingleLine();
				alert.setView(input);
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString(); 
						// A null reply means the database lookup failed. A taken name is refused.
						// In both cases the prompt closes, since AlertDialog buttons dismiss it,
						// and the state does not change.
						Boolean nameTaken = Controller.isExistingCircuit(value);
						if(nameTaken == null)
							Toast.makeText(MapActivity.this, R.string.error_database, Toast.LENGTH_SHORT).show();
						else if(nameTaken)
							Toast.makeText(MapActivity.this, R.string.error_new_circuit_name_used, Toast.LENGTH_SHORT).show();
						else {
							c.setCircuitName(value);
							if(Controller.saveCircuitStatistics(c.getCircuitName(),cs)){
								showChickenEvolution(formerStamina,
													formerStrength, formerSpeed);
							}
							// Timestamps are recalculated before the new circuit is written, so
							// the stored copy carries them.
							c.recalculateTimeStamps();
							if(Controller.saveCircuit(c)) {
								gmapManager.saveSnapshot();
								setActivityState(ACTIVITY_STATE_CIRCUIT_NOT_SELECTED);
							} else
								Toast.makeText(MapActivity.this, "Error saving circuit", Toast.LENGTH_SHORT).show();
						}
					}
				});
				// Cancelling the name prompt, by button or by back, discards the circuit by
				// returning to NOT_SELECTED.
				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						MapActivity.this.setActivityState(ACTIVITY_STATE_CIRCUIT_NOT_SELECTED);
						dialog.dismiss();
					}
				});
				alert.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						MapActivity.this.setActivityState(
								ACTIVITY_STATE_CIRCUIT_NOT_SELECTED);
					}
				});
				alert.show();
			} else {
				if(Controller.saveCircuitStatistics(c.getCircuitName(),cs)){
					Toast.makeText(getApplicationContext(), R.string.statsave, Toast.LENGTH_SHORT).show();
					showChickenEvolution(formerStamina, formerStrength, 
														formerSpeed);
				}
				if(saveAsBest){
					c.recalculateTimeStamps();
				}
				if (Controller.updateCircuit(c)) {
					Toast.makeText(this, R.string.circuitsave, Toast.LENGTH_SHORT).show();
					setActivityState(ACTIVITY_STATE_CIRCUIT_NOT_SELECTED);
				} else {
					Toast.makeText(this, R.string.errorcircuitsave, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Does nothing unless speed, strength or stamina changed during the save. It spins until
	 * isLocked() reports false, then opens MyChickenActivity with the former stamina and speed as
	 * extras.
	 */
	private void showChickenEvolution(int formerStamina, int formerStrength,int formerSpeed) {
		if (!(formerSpeed != Controller.currentUser.getChicken().getSpeed() 
				|| formerStrength != Controller.currentUser.getChicken().getStrength() 
				|| formerStamina != Controller.currentUser.getChicken().getStamina())) {
			return;
		}
		while(isLocked());
		Intent intent = new Intent(this, MyChickenActivity.class);
		intent.putExtra("formerStamina", formerStamina);
		intent.putExtra("formerSpeed", formerSpeed);
		startActivity(intent);
	}
	
	/**
	 * Both buttons dismiss through the field, because the dialog is built once and kept. The
	 * positive button also opens the system settings screen.
	 */
	public void showSettingsAlert(){
		if(settingsDialog==null){
			Builder builder = new Builder(this);
			builder
			.setTitle(R.string.locationservice)
			.setMessage(R.string.locationservice2)
			.setNegativeButton(R.string.cancel, new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MapActivity.this.settingsDialog.dismiss();
						}
					})
			.setPositiveButton(R.string.settings, new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MapActivity.this.settingsDialog.dismiss();
							Intent intent = new Intent(Settings.ACTION_SETTINGS);
							startActivity(intent);
						}
					});
			settingsDialog = builder.create();
		}
		if(!settingsDialog.isShowing()){
			settingsDialog.show();
		}
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	/**
	 * Only forwards to the superclass; buildActivity calls it once during setup.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void performLandscapeConfigurationMode() {
		
	}

	@Override
	public void performPortraitConfigurationMode() {
		
	}

	@Override
	public void freeResources() {
		
	}

	/**
	 * Routes the click by dialogState, set when the sport or circuit dialog opened. The dialog is
	 * dismissed in every case, including negative-button clicks.
	 */
	@Override
	public void onClick(DialogInterface dialog,int which) {
		if (dialogState == SPORT_DIALOG)
			actionSportDialogEventPerformed(which);
		else if (dialogState == CIRCUIT_DIALOG) 
			actionCircuitDialogEventPerformed(which);
		dialog.dismiss();

	}

	/**
	 * which is the position in sport_name_list, or BUTTON_NEGATIVE for cancel, which is skipped.
	 */
	private void actionSportDialogEventPerformed(int which) {
		if(which != DialogInterface.BUTTON_NEGATIVE)
			setSportImage(which);
	}

	/**
	 * After the new state is applied, a chronometer that is still running is stopped. DRAWING and
	 * SELECTED already stop it themselves, so this matters for none, record and select.
	 */
	private void actionCircuitDialogEventPerformed(int which) {
		if(which != DialogInterface.BUTTON_NEGATIVE){
			switch (which) {
			case 0:
				setActivityState(ACTIVITY_STATE_CIRCUIT_NOT_SELECTED);
				break;
			case 1:
				setActivityState(ACTIVITY_STATE_CIRCUIT_READY_TO_RECORD);
				break;
			case 2:
				setActivityState(ACTIVITY_STATE_CIRCUIT_DRAWING);
				break;
			case 3:
				setActivityState(ACTIVITY_STATE_CIRCUIT_SELECTING);
				break;
			}
			if(this.state.isChronoRunning){
				changeChronometerState();
			}
		}
	}

	/**
	 * Rebinds the service that onStop unbound, reattaches the tick listener that onStop removed,
	 * and resumes the map snapshot.
	 */
	@Override
	public void onRestart(){
		super.onRestart();
		initLocationServices();
		Chronometer chrono = (Chronometer) findViewById(R.id.chronometer);
		chrono.setOnChronometerTickListener(this);
		gmapManager.resumeSnapshot();
	}
	
	/**
	 * The service is stopped only when the chronometer is idle. A running recording or run keeps
	 * it alive while the screen is hidden. The tick listener is detached so the ghost display does
	 * not update while stopped.
	 */
	@Override
	public void onStop(){
		super.onStop();
		unbindService(locationServiceConnection);
		Chronometer chrono = (Chronometer) findViewById(R.id.chronometer);
		chrono.setOnChronometerTickListener(null);
		if(!state.isChronoRunning){
			Intent intent = new Intent(this, LocationService.class);
			stopService(intent);
		}
		gmapManager.pauseSnapshot();
	}

	public GoogleMapManager getGoogleMapManager() {
		return gmapManager;
	}
	
	/**
	 * Three cases. DRAWING, READY_TO_RECORD and SELECTING are re-entered through setActivityState,
	 * so their entry actions run again. FINISHED rebuilds the finished screen and freezes the
	 * chronometer at finishTimeStamp. Any other state is assigned directly, with no entry action,
	 * and its views are replayed from the saved flags.
	 */
	public void restoreState(MapActivityState state){
		this.state = state;
		if(state.selectedSport != -1){
			setSportImage(state.selectedSport);
		}
		if(state.currentState == ACTIVITY_STATE_CIRCUIT_DRAWING || 
				state.currentState == ACTIVITY_STATE_CIRCUIT_READY_TO_RECORD || 
				state.currentState == ACTIVITY_STATE_CIRCUIT_SELECTING){
			setActivityState(state.currentState);
		}else{
			if(state.currentState == ACTIVITY_STATE_CIRCUIT_FINISHED){
				findViewById(R.id.save_button).setVisibility(View.VISIBLE);
				if(state.drawnCircuit!=null){
					gmapManager.drawCircuit(state.drawnCircuit, state.isDisplayingCircuit);
				}
				if(state.circuitButtonDisplayingText){
					Button selectButton = (Button)findViewById(R.id.select_circuit);
					selectButton.setText(state.circuitButtonDisplayedText);
					selectButton.setBackgroundResource(state.circuitButtonDisplayedDrawable);
				}else{
					Button selectButton = (Button)findViewById(R.id.select_circuit);
					selectButton.setText("");
					selectButton.setBackgroundResource(state.circuitButtonDisplayedDrawable);
				}
				Button chronoButton = (Button)findViewById(R.id.chrono_button);
				 chronoButton.setEnabled(true);
				Chronometer chrono = (Chronometer)findViewById(R.id.chronometer);
				chronoButton.setBackgroundResource(R.drawable.play);
				findViewById(R.id.train_options).setVisibility(View.VISIBLE);
				// Setting the base to now - finishTimeStamp, then start() and stop(), refreshes
				// the display so that it shows finishTimeStamp elapsed and stays frozen there.
				chrono.setBase(SystemClock.elapsedRealtime()-state.finishTimeStamp);
				chrono.start();
				chrono.stop();
				setActivityState(ACTIVITY_STATE_CIRCUIT_FINISHED);
			}else{
				// Assigned without setActivityState, so no service intent or dialog is sent again
				// for the restored state.
				this.activityState = state.currentState;
				 if(state.cancelDrawButtonVisible){
					 findViewById(R.id.draw_cancel_button).setVisibility(View.VISIBLE);
				 }
				 if(state.okDrawButtonVisible){
					 findViewById(R.id.draw_ok_button).setVisibility(View.VISIBLE);
				 }
				 if(state.saveButtonVisible){
					 findViewById(R.id.save_button).setVisibility(View.VISIBLE);
				 }
				 if(state.circuitButtonDisplayingText){
					 Button selectButton = (Button)findViewById(R.id.select_circuit);
					 selectButton.setText(state.circuitButtonDisplayedText);
					 selectButton.setBackgroundResource(state.circuitButtonDisplayedDrawable);
				 }else{
					 Button selectButton = (Button)findViewById(R.id.select_circuit);
					 selectButton.setText("");
					 selectButton.setBackgroundResource(state.circuitButtonDisplayedDrawable);
				 }
				 Button chronoButton = (Button)findViewById(R.id.chrono_button);
				 if(state.chronoButtonEnabled){
					 chronoButton.setEnabled(true);
				 }else{
					 chronoButton.setEnabled(false);
				 }
				 Chronometer chrono = (Chronometer)findViewById(R.id.chronometer);
				 if(state.isChronoRunning){
					 chronoButton.setBackgroundResource(R.drawable.stop3);
					 findViewById(R.id.train_options).setVisibility(View.GONE);
					 // Reusing the saved base keeps the elapsed time continuous across the
					 // restore.
					 chrono.setBase(state.chronoBaseTime);
					 chrono.start();
				 }else{
					 chronoButton.setBackgroundResource(R.drawable.play);
					 chrono.stop();
					 findViewById(R.id.train_options).setVisibility(View.VISIBLE);
				 }
				 findViewById(R.id.ghostAdvanceText).setVisibility(
						 state.ghostAdvanceVisibile?View.VISIBLE:View.GONE);
				 if(state.drawnCircuit!=null){
					 gmapManager.drawCircuit(state.drawnCircuit, state.isDisplayingCircuit);
				 }
				}
		}
		if(Controller.debugging){
			Toast.makeText(this, "Restored", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * In DRAWING, SELECTED or STARTING, while the circuit button reads "Draw" or the "none" text,
	 * leaving asks for confirmation. Otherwise back behaves normally.
	 */
	@Override
	public void onBackPressed(){
		Button b = (Button)findViewById(R.id.select_circuit);
		String s = b.getText().toString();
		if((activityState == ACTIVITY_STATE_CIRCUIT_DRAWING || 
				activityState == ACTIVITY_STATE_CIRCUIT_SELECTED ||
				activityState == ACTIVITY_STATE_CIRCUIT_STARTING)
				&& (s.equals("Draw") || s.equals(getString(R.string.none))))
		 {
			try {
				// Method.invoke uses dynamic dispatch, so this call re-enters this override.
				// Setting activityState to NOT_SELECTED first makes that second call take the
				// plain super.onBackPressed() branch.
				final Method backMethod = this.getClass().getSuperclass()
						.getMethod("onBackPressed");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder
				.setTitle("Attention:")
				.setMessage(R.string.caution)
				.setNegativeButton(R.string.cancel, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.leave, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						try {
							MapActivity.this.activityState = 
									ACTIVITY_STATE_CIRCUIT_NOT_SELECTED;
							backMethod.invoke(MapActivity.this);
						} catch (Exception e) {e.printStackTrace();}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				return;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		} else {
			super.onBackPressed();
		}
	}

	public MapActivityState getState() {
		return state;
	}

	/**
	 * Runs only while the chronometer runs in STARTED. The ghost is moved to the elapsed
	 * milliseconds, and the advance is shown as m:ss.mmm with its sign. Example: 83456 gives 1
	 * minute, digits 2 and 3, then 4, 5, 6, so "1:23.456".
	 */
	@Override
	public void onChronometerTick(Chronometer chronometer) {
		if(state.isChronoRunning && state.currentState == ACTIVITY_STATE_CIRCUIT_STARTED){
			gmapManager.refreshGhost(SystemClock.elapsedRealtime()-
					chronometer.getBase());
			Long ghostAdvance = gmapManager.getGhostAdvance();
			// A missing advance is treated as zero, which shows "0:00.000" in green.
			ghostAdvance = (ghostAdvance!=null)? ghostAdvance:0; 
			long minute_tens_of_seconds = ghostAdvance/1000/60;
			long tens_of_second_seconds = ghostAdvance/1000%60/10;
			long seconds = (ghostAdvance/1000)%60%10;
			long hundredsOfseconds = (ghostAdvance%1000)/100;
			long tensOfSeconds = (ghostAdvance%100)/10;
			long cents = ghostAdvance%10;
			String timeStamp = 
					minute_tens_of_seconds+":"+
							tens_of_second_seconds+seconds+"."+hundredsOfseconds+tensOfSeconds+cents;
			// Java division and remainder keep the sign, so -83456 gives "-1:-2-3.-4-5-6".
			// Removing every "-" and adding one prefix yields "-1:23.456".
			timeStamp = (ghostAdvance<0l?"-":"")+timeStamp.replace("-","");
			TextView ghostAdvanceTextView = (TextView)findViewById(R.id.ghostAdvanceText);
			ghostAdvanceTextView.setText(timeStamp);
			if(ghostAdvance<0){
				ghostAdvanceTextView.setTextColor(Color.RED);
			}else{
				ghostAdvanceTextView.setTextColor(Color.GREEN);
			}
		}
	}
	
	/**
	 * On RESULT_OK the chosen name is written to the button. activityState is then forced to
	 * SELECTING so that actionSelectedActivityState takes its SELECTING branch and reads the name
	 * back. Any other result returns to NOT_SELECTED.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CIRCUIT) {
			if (resultCode == RESULT_OK) {
				try {
					final Button circuitButton = (Button)findViewById(R.id.select_circuit);
					circuitButton.setText(data.getStringExtra("Circuit"));
					state.circuitButtonDisplayedDrawable = R.drawable.apptheme_btn_default_holo_light;
					state.circuitButtonDisplayedText = data.getStringExtra("Circuit");
					state.circuitButtonDisplayingText = true;
					circuitButton.setBackgroundResource(state.circuitButtonDisplayedDrawable);
					activityState = ACTIVITY_STATE_CIRCUIT_SELECTING;
					setActivityState(ACTIVITY_STATE_CIRCUIT_SELECTED);
				} catch (Exception e) {
					// Any exception while applying the result defers the same steps until the next
					// global layout pass.
					waitForGlobalLayoutToShowCircuit(data.getStringExtra("Circuit"));
				}
				
			} else {
				setActivityState(ACTIVITY_STATE_CIRCUIT_NOT_SELECTED);
			}
			
		}
	}
	
	/**
	 * Waits for the next layout of the chronometer view, removes the listener so it runs once,
	 * then repeats the onActivityResult steps. actionSelectedActivityState copies the button text
	 * into state, so it is not set here. invalidate() asks for a redraw so that a layout pass
	 * follows.
	 */
	private void waitForGlobalLayoutToShowCircuit(final String circuitName) {
		final View marker = findViewById(R.id.chronometer);
		OnGlobalLayoutListener listener = new OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				// The API 16 rename of the listener removal method is chosen at run time; older
				// versions use the deprecated name.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					marker.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					marker.getViewTreeObserver().removeGlobalOnLayoutListener(this);				
				Button circuitButton = (Button)findViewById(R.id.select_circuit);
				circuitButton.setText(circuitName);
				state.circuitButtonDisplayedDrawable = R.drawable.apptheme_btn_default_holo_light;
				circuitButton.setBackgroundResource(state.circuitButtonDisplayedDrawable);
				activityState = ACTIVITY_STATE_CIRCUIT_SELECTING;
				setActivityState(ACTIVITY_STATE_CIRCUIT_SELECTED);
			}
		};
		marker.getViewTreeObserver().addOnGlobalLayoutListener(listener);
		marker.invalidate();
	}
}
