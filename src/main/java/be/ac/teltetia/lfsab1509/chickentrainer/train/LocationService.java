/*
 * Runs as an Android service that collects position fixes from both the platform LocationManager
 * (GPS and network providers) and a Play services LocationClient, and feeds each accepted fix to a
 * CircuitRecorder that either records a new circuit or follows a stored one. Commands arrive as
 * the "Action" string extra in onStartCommand, while binding from MapActivity copies its
 * MapActivityState and starts location updates. While following, a non-null result from mapUpdate
 * makes the service compare the runner's interpolated checkpoint time with that of a ghost
 * replaying the stored circuit, and the gap is spoken through a SoundPool on a background thread.
 * A finish that happens while unbound is written into the stored MapActivityState and returned on
 * Restore.
 */
package be.ac.teltetia.lfsab1509.chickentrainer.train;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import be.ac.teltetia.lfsab1509.chickentrainer.MapActivity;
import be.ac.teltetia.lfsab1509.chickentrainer.R;
import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CheckPoint;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CheckPoints;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Circuit;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import java.util.Locale;

public class LocationService extends Service implements LocationListener, 
														com.google.android.gms.location.LocationListener,
														GooglePlayServicesClient.ConnectionCallbacks,
														GooglePlayServicesClient.OnConnectionFailedListener,
														AudioManager.OnAudioFocusChangeListener {
	
	/* 
	 * This service contains the CircuitRecorder, which is used to 
	 * record or check existing circuits with current location. 
	 */
	
	public static boolean isRunning = false; 
	
	/* Parameters */
	public static final String LOCATION_SERVICE_ACTION = "Action";
	/**
	 * Values compared against the LOCATION_SERVICE_ACTION extra in onStartCommand; any other value
	 * is ignored but still returns START_STICKY.
	 */
	public static final String LOCATION_SERVICE_ACTION_START = "Start";
	public static final String LOCATION_SERVICE_ACTION_STOP = "Stop";
	public static final String LOCATION_SERVICE_ACTION_RESTORE = "Restore";
	public static final String LOCATION_SERVICE_ACTION_RECORD = "Record";
	public static final String LOCATION_SERVICE_ACTION_STOP_RECORD = "Stop recording";
	
	
	/**
	 * Shared by the platform requests and the fused LocationRequest: GPS and the fused fastest
	 * interval use 1 s, network and the fused interval use 10 s, and GPS and fused updates need 10
	 * m of movement.
	 */
	public static final long MIN_TIME_BW_UPDATES = 1000; // 1 sec
	public static final long TIME_BW_UPDATES = 1000*10; // 10 sec
    public static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    
    /* Classes that must be visible */
    private LocationClient locationClient;
    private LocationManager locationManager;
    
    /* state booleans */
    private boolean isGpsEnabled;
    /**
     * True only when the network provider and Wi-Fi are both enabled, per
     * updateLocationProviderStates; onProviderEnabled sets it without checking Wi-Fi.
     */
    private boolean isNetworkEnabled; 
    /**
     * Set by onBind and onRebind and cleared by onUnbind; in onLocationChanged every MapActivity
     * call is guarded by it.
     */
    private boolean boundState = false;
    
    /* circuit recorder */
    private CircuitRecorder circuitRecorder; 
    
    /**
     * Last fix accepted by onLocationChanged, or the fused last location taken in startCircuit;
     * read when recording starts, on rebind and by getPersonCalculatedTime.
     */
    private Location lastKnownLocation;
    
    /* Map Activity State */
    private MapActivityState mapActivityState;
    
    /* sound part */
    private SoundPool timeVoices;
    private static int NBR_OF_LANGUAGES = 2;
    private int[] verbVoice_ID;
    private int[] andVoice_ID;
    /**
     * Rows are the unit index passed to sayDelayWithUnit (0 hours, 1 minutes, 2 seconds); columns
     * 0 and 1 are the English singular and plural clips, column 2 the French one.
     */
    private int[][] unitsID;
    // [][0] = hour; [][1] = hours; [][2] = hour(french only) ...
    // add stuff in initTimeVoice to do so
    
    /* Existence Methods */ 
    
	public void start() { 
		// Called from onBind, so location updates begin when MapActivity binds.
		requireLocationProviderUpdates();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		if (Controller.debugging)
			Toast.makeText(getApplicationContext(), "LocationService created", Toast.LENGTH_SHORT).show();
		
		// Created once per service instance, so recording or following state survives unbinding
		// and rebinding.
		circuitRecorder = new CircuitRecorder();
		
		initTimeVoices();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (Controller.debugging)
			Toast.makeText(getApplicationContext(), "LocationService destroyed", Toast.LENGTH_SHORT).show();
		
		stop();
		// The SoundPool is released after the location updates are removed.
		timeVoices.release();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system passes a null intent when it recreates a sticky service, and in that case the
		// service is not kept sticky again.
		if (intent == null) return START_NOT_STICKY;
		
		String action = intent.getStringExtra(LOCATION_SERVICE_ACTION);
		if (action != null) {
			if (action.equals(LOCATION_SERVICE_ACTION_START)) {
				if (Controller.debugging)
					Toast.makeText(this, "Action start", Toast.LENGTH_SHORT).show();
				startCircuit();
			} else if (action.equals(LOCATION_SERVICE_ACTION_RECORD)) {
				if (Controller.debugging)
					Toast.makeText(this, "Starting record", Toast.LENGTH_SHORT).show();
				startRecording();
			} else if (action.equals(LOCATION_SERVICE_ACTION_STOP)) {
				if (Controller.debugging)
					Toast.makeText(this, "Action stop", Toast.LENGTH_SHORT).show();
				stopCircuit();
			} else if (action.equals(LOCATION_SERVICE_ACTION_STOP_RECORD)) {
				if (Controller.debugging)
					Toast.makeText(this, "Stopping record", Toast.LENGTH_SHORT).show();
				stopRecording();
			} else if (action.equals(LOCATION_SERVICE_ACTION_RESTORE)) {
				// Pushes the stored snapshot back only if one has been stored and the activity
				// exists.
				if (mapActivityState != null && MapActivity.getInstance() != null)
					MapActivity.getInstance().restoreState(mapActivityState);
			}
		}
		// START_STICKY asks the system to recreate the service if it is killed while running.
		return START_STICKY;
	}
	
	/* Boundary Methods */ 
	
	public void updateLocationManager() {
		// Both objects are created lazily, so repeated calls neither replace nor reconnect them.
		if (locationManager == null)
			locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
		if (locationClient == null) {
			locationClient = new LocationClient(this, this, this);
			// Connecting is asynchronous; fused updates are only requested later, in onConnected.
			locationClient.connect();
		}
	}
	
	public void updateLocationProviderStates() {
		isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
						   && wifiManager.isWifiEnabled();
	}
	
	private void refresh() {
		updateLocationManager();
		updateLocationProviderStates();
	}
	
	public boolean isLocationSystemEnabled() {
		return isGpsEnabled || isNetworkEnabled;
	}

	/**
	 * If neither provider is usable, the settings alert is shown only when the activity is bound;
	 * otherwise this service is registered for network fixes every 10 s with no distance filter
	 * and for GPS fixes every 1 s and 10 m.
	 */
	public void requireLocationProviderUpdates() { 
		refresh();
		if (!isLocationSystemEnabled())
			showSettingsAlert();
		else {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TIME_BW_UPDATES,
					0, this);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
					MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
		}
	}
	
	private void showSettingsAlert() {
		MapActivity activity = MapActivity.getInstance();
		if (activity != null && boundState)
			activity.showSettingsAlert();
	}
	
	public void stop() {
		// The null checks let onDestroy call this even if updates were never requested.
		if (locationManager != null)
			locationManager.removeUpdates(this);
		if (locationClient != null)
			locationClient.removeLocationUpdates(this);
	}
	
	/* Service Methods */
	
	private void startRecording() {
		// Relies on mapActivityState, which onBind or onUnbind sets, for the chosen sport.
		circuitRecorder.startRecording(mapActivityState.selectedSport);
		// Seeds the new recording with the last fix only if it came from GPS or is accurate to
		// under 25 m; for example, a 40 m network fix is skipped.
		if (lastKnownLocation != null &&
			(lastKnownLocation.getProvider().equals(LocationManager.GPS_PROVIDER) ||
			lastKnownLocation.getAccuracy() < 25)) // If GPS or NETWORK pos pretty accurate (below 25m) then update map
			circuitRecorder.mapUpdate(lastKnownLocation);
		Notification n = ChickenNotification.newNotification(getApplicationContext(), "Recording");
		// Recording and following use the same notification id, so only one foreground
		// notification exists.
		startForeground(2957829, n);
		isRunning = true;
	}
	
	private void stopRecording() {
		Circuit finished = circuitRecorder.stopRecording();
		if (boundState) {
			// An empty or zero-length circuit is not shown. The activity goes back to
			// NOT_SELECTED instead of FINISHED.
			if (finished != null && finished.size() != 0 && finished.getLength() > 0) { 
				MapActivity mActivity = MapActivity.getInstance();
				mActivity.getGoogleMapManager().lookUpAtCircuit(finished);
				mActivity.setActivityState(MapActivity.ACTIVITY_STATE_CIRCUIT_FINISHED);
			} else {
				MapActivity mActivity = MapActivity.getInstance();
				mActivity.setActivityState(MapActivity.ACTIVITY_STATE_CIRCUIT_NOT_SELECTED);
			}
		}
		stopForeground(true);
		isRunning = false;
	}
	
	private void startCircuit() {
		// Because the client connects asynchronously, an unconnected client leaves the previous
		// lastKnownLocation in place.
		if (locationClient.isConnected())
			lastKnownLocation = locationClient.getLastLocation();
		
		// Follows whatever circuit the map currently draws, so MapActivity must exist when the
		// Start action arrives.
		GoogleMapManager gmm = MapActivity.getInstance().getGoogleMapManager();
		Circuit c = gmm.getCurrentDrawnCircuit();
		circuitRecorder.startFollowing(c);
		gmm.lookUpAtMyLocation();
		Notification n = ChickenNotification.newNotification(getApplicationContext(), "Circuit in progress");
		startForeground(2957829, n);
		isRunning = true;
	}
	
	private void stopCircuit() {
		// When unbound, the recorder is left as it is and only the foreground notification and
		// isRunning are cleared.
		if (boundState) {
			circuitRecorder.stopFollowing();
			MapActivity.getInstance().setActivityState(MapActivity.ACTIVITY_STATE_CIRCUIT_SELECTED);
		}
		stopForeground(true);
		isRunning = false;
	}
	
	/* Binder Methods */ 
	
	@Override
	public IBinder onBind(Intent intent) {
		// Marks the service bound, copies the activity's current state and starts location
		// updates; no binder is returned.
		boundState = true;
		
		mapActivityState = MapActivity.getInstance().getState();
		start();
		
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		boundState = false;
		mapActivityState = MapActivity.getInstance().getState();
		// Returning true makes the system call onRebind rather than onBind for the next client.
		return true;
	}
	
	@Override
	public void onRebind(Intent intent) {
		boundState = true;
		// A circuit that finished while unbound is closed here, ending following and the
		// foreground notification.
		if (circuitRecorder.hasFinishedFollowing()) {
			circuitRecorder.stopFollowing();
			stopForeground(true);
		}
		MapActivity.getInstance().getGoogleMapManager().lookUpAtLocation(lastKnownLocation);
	}

	/* Location Listeners */ 
	
	@Override
	public void onLocationChanged(Location location) {
		// Rejects only network fixes that arrive while GPS has given a fix in the last 2 minutes;
		// for example, a network fix 30 s after a GPS fix is dropped, but one 3 minutes after is
		// kept, and any non-network fix is kept.
		if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null ||
			System.currentTimeMillis() - locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getTime() >= 2*60*1000 ||
			location.getProvider() == null || !location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
			// Update lastKnownLocation if no location fetched by GPS for last 2min or if not updated by network
			lastKnownLocation = location;
			if (circuitRecorder.isRecording()) {
				circuitRecorder.mapUpdate(location);
				if (boundState) {
					MapActivity.getInstance().getGoogleMapManager().lookUpAtLocation(location);
				}
			} else if (circuitRecorder.isFollowing()) {
				// The true and false branches differ only in the late flag, which is the opposite
				// of the returned value; nothing is spoken after the last checkpoint is checked,
				// and a missing gap counts as 0.
				Boolean b = circuitRecorder.mapUpdate(location);
				if (b != null && b == true) {
					if (circuitRecorder.currentCircuit.getCheckPoints().checkedTo < circuitRecorder.currentCircuit.getCheckPoints().size()) {
						Long ghostAdvance = getGhostAdvance();
						ghostAdvance = (ghostAdvance == null)?(long)0:ghostAdvance;
						// Splits the milliseconds into whole minutes and leftover seconds; for
						// example, 125000 gives 2 min and 5 s, and -125000 gives -2 and -5 because
						// Java's % keeps the sign.
						long ghostAdvanceMin = ghostAdvance/1000/60;
						long ghostAdvanceSecTens = ghostAdvance/1000%60/10;
						long ghostAdvanceSec = ghostAdvance/1000%60%10;
						sayGhostAdvanceInBackground(!b, ghostAdvanceMin, ghostAdvanceSecTens*10+ghostAdvanceSec);
					}
				} else if (b != null && b == false) {
					if (circuitRecorder.currentCircuit.getCheckPoints().checkedTo < circuitRecorder.currentCircuit.getCheckPoints().size()) {
						Long ghostAdvance = getGhostAdvance();
						ghostAdvance = (ghostAdvance == null)?(long)0:ghostAdvance;
						long ghostAdvanceMin = ghostAdvance/1000/60;
						long ghostAdvanceSecTens = ghostAdvance/1000%60/10;
						long ghostAdvanceSec = ghostAdvance/1000%60%10;
						sayGhostAdvanceInBackground(!b, ghostAdvanceMin, ghostAdvanceSecTens*10+ghostAdvanceSec);
					}
				}
				if (boundState) {
					MapActivity.getInstance().getGoogleMapManager().lookUpAtLocation(location);
				}
				// While bound, the finish is applied at once; otherwise it is stored in
				// mapActivityState, the same object later sent back by the Restore action.
				if (circuitRecorder.hasFinishedFollowing()) {
					if (boundState) {
						MapActivity.getInstance().changeChronometerState();
						circuitRecorder.stopFollowing();
						stopForeground(true);
					} else { // not bound: store the finished state so it is restored later
						mapActivityState.currentState = MapActivity.ACTIVITY_STATE_CIRCUIT_FINISHED;
						mapActivityState.saveButtonVisible = true;
						mapActivityState.finishTimeStamp = circuitRecorder.getFinishTimeStamp();
					}
					if (Controller.debugging)
						Toast.makeText(getApplicationContext(), "Circuit finished", Toast.LENGTH_SHORT).show();
				}
			} else if (boundState) {
				MapActivity.getInstance().getGoogleMapManager().lookUpAtLocation(location);
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// These flags follow provider toggles so that isLocationSystemEnabled sees changes without
		// calling refresh.
		if (provider.equals(LocationManager.GPS_PROVIDER)) isGpsEnabled = false;
		else if (provider.equals(LocationManager.NETWORK_PROVIDER)) isNetworkEnabled = false;
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) isGpsEnabled = true;
		else if (provider.equals(LocationManager.NETWORK_PROVIDER)) isNetworkEnabled = true;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
        // not implemented for the moment...
	}
	
	/* Google Play services callbacks */
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// not implemented...
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Fused updates use high accuracy, arriving about every 10 s but no faster than every 1 s,
		// and only after 10 m of movement; they reach the same onLocationChanged.
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setFastestInterval(MIN_TIME_BW_UPDATES);
		locationRequest.setInterval(TIME_BW_UPDATES);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setSmallestDisplacement(MIN_DISTANCE_CHANGE_FOR_UPDATES);
		locationClient.requestLocationUpdates(locationRequest, this);
	}

	@Override
	public void onDisconnected() {
		// not implemented...
	}
	
	/* Sound Methods */
	
	public void initTimeVoices() {
		// At most 6 streams can play at once, all on the music stream.
		timeVoices = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
		
		// definition of NBR_OF_LANGUAGES, unitsID, verbVoice_ID and andVoice_ID required
		if (timeVoices == null) {
			timeVoices = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
		}
		verbVoice_ID = new int[NBR_OF_LANGUAGES];
		andVoice_ID = new int[NBR_OF_LANGUAGES];
		
		unitsID = new int[][]{
				{R.raw.hour, R.raw.hours, R.raw.heure_s}, 
				{R.raw.minute_en, R.raw.minutes_en, R.raw.minute_s}, 
				{R.raw.second_en, R.raw.seconds_en, R.raw.seconde_s}};

		// Index 0 holds the English clips and 1 the French ones, matching the language index
		// chosen in sayGhostAdvance; load returns ids immediately, and those ids are played later.
		int lang = 0;
		
		verbVoice_ID[lang] = timeVoices.load(Controller.applicationContext, R.raw.you_are, 1);
		andVoice_ID[lang] = timeVoices.load(Controller.applicationContext, R.raw.and, 1);
		
		lang++;
		
		verbVoice_ID[lang] = timeVoices.load(Controller.applicationContext, R.raw.vous_avez, 1);
		andVoice_ID[lang] = timeVoices.load(Controller.applicationContext, R.raw.et, 1);
		
		// add stuff for more languages
	}

	/**
	 * Speaks the gap on a thread of its own, since the phrase plays with pauses and the main
	 * thread delivers the fixes.
	 */
	private void sayGhostAdvanceInBackground(final boolean late, final long ghostAdvanceMin, final long ghostAdvanceSec) {
		// A new thread per call keeps the sleeps in letSomeTime off the thread that delivers
		// fixes.
		new Thread() {
			@Override
			public void run() {
				sayGhostAdvance(late, ghostAdvanceMin, ghostAdvanceSec);
			}
		}.start();
	}

	public void sayGhostAdvance(boolean late, long ghostAdvanceMin, long ghostAdvanceSec) {
		Locale defaultLocale = Controller.applicationContext.getResources().getConfiguration().locale;
		// Only the language counts, so en_US gives 0 as well. Every other language uses the French
		// voices.
		int language = defaultLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())?0:1; // index for the arrays defined above
		
		// The whole phrase plays with blocking sleeps, so it runs through sayGhostAdvanceInBackground.
		letSomeTime(0, verbVoice_ID[language]);
		// A negative gap gives negative minutes and seconds from the split in onLocationChanged,
		// so both are made positive, and direction is carried only by late.
		if (ghostAdvanceMin < 0) ghostAdvanceMin *= -1;
		if (ghostAdvanceSec < 0) ghostAdvanceSec *= -1;
		// The minutes are split again into hours and minutes; for example, 75 min speaks 1 hour in
		// the singular and then 15 minutes in the plural.
		if (ghostAdvanceMin/60 != 0) {
			if (ghostAdvanceMin/60 == 1) {
				sayDelayWithUnit(language, 0, false, ghostAdvanceMin/60);
			} else {
				sayDelayWithUnit(language, 0, true, ghostAdvanceMin/60);
			}
		}
		if (ghostAdvanceMin%60 != 0) { // minutes
			if (ghostAdvanceMin%60 == 1) {
				sayDelayWithUnit(language, 1, false, ghostAdvanceMin%60);
			} else {
				sayDelayWithUnit(language, 1, true, ghostAdvanceMin%60);
			}
		}
		if (ghostAdvanceSec != 0) {
			if (ghostAdvanceSec == 1) {
				sayDelayWithUnit(language, 2, false, ghostAdvanceSec);
			} else {
				sayDelayWithUnit(language, 2, true, ghostAdvanceSec);
			}
		}
		// The late or early clip is loaded on demand, played 600 ms later and then unloaded, while
		// the verb clip stays loaded for the service's lifetime.
		int lateID;
		if (language == 0) {
			if (late)
				lateID = timeVoices.load(Controller.applicationContext, R.raw.late, 1);
			else 
				lateID = timeVoices.load(Controller.applicationContext, R.raw.early, 1);
		} else {
			if (late)
				lateID = timeVoices.load(Controller.applicationContext, R.raw.de_retard, 1);
			else 
				lateID = timeVoices.load(Controller.applicationContext, R.raw.d_avance, 1);
		}

		letSomeTime(600, lateID);
		timeVoices.unload(lateID);
	}

	private void sayDelayWithUnit(int language, int unit, boolean plurial, long number) {
		// The number clip comes from Controller.getVoiceFileNumber for the value and the current
		// locale; the cast to int relies on the value fitting.
		int numberID = timeVoices.load(Controller.applicationContext,
				Controller.getVoiceFileNumber((int) number,
						Controller.applicationContext.getResources().getConfiguration().locale),
				1);
		int unitVoiceID;
		if (language == 0) {
			unitVoiceID = timeVoices.load(Controller.applicationContext,
					unitsID[unit][(plurial?1:0)], 1);
		} else { // if language == 1 => French
			// For French, column language+1 is always 2, so the plural flag does not change the
			// unit clip.
			unitVoiceID = timeVoices.load(Controller.applicationContext,
					unitsID[unit][(language+1)], 1);
		}
		// Plays the number, then the unit after 900 ms, and then "and" after hours and minutes
		// only; the number and unit clips are unloaded afterwards, but the shared "and" clip is
		// kept.
		letSomeTime(600, numberID);
		letSomeTime(900, unitVoiceID); // hours not plurial in French
		if (unit < 2) // not for seconds
			letSomeTime(600, andVoice_ID[language]);
		timeVoices.unload(numberID);
		timeVoices.unload(unitVoiceID);
	}

	/**
	 * Sleeps for the given delay and then plays the clip once at full volume on both channels,
	 * with priority 1 and normal rate; an interrupt is only printed, and the clip still plays.
	 */
	private void letSomeTime(long time, int soundID) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		timeVoices.play(soundID, 1.0f, 1.0f, 1, 0, 1.0f);
	}

	/* Audio focus listener methods */
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		// Not required
		
	}
	
	/* Getters */
	
	public Long getGhostAdvance() {
		Long person = getPersonCalculatedTime();
		Long ghost = getGhostCalculatedTime();
		// Subtracts the person's time from the ghost's, both measured on the same checkpoint
		// scale, and gives null when either is unknown.
		return ((person != null) && (ghost != null))?(ghost - person):null;
	}
	
	public Long getPersonCalculatedTime() {
		// Needs checkedTo to be at least 1 and below the number of checkpoints, since it reads
		// checkpoints checkedTo-1 and checkedTo.
		CheckPoints cp = circuitRecorder.currentCircuit.getCheckPoints();
		CheckPoint cp1 = cp.get(cp.checkedTo-1);
		Location cp1loc = new Location(LocationManager.GPS_PROVIDER);
		cp1loc.setLatitude(cp1.pos.latitude);
		cp1loc.setLongitude(cp1.pos.longitude);
		CheckPoint cp2 = cp.get(cp.checkedTo);
		Location cp2loc = new Location(LocationManager.GPS_PROVIDER);
		cp2loc.setLatitude(cp2.pos.latitude);
		cp2loc.setLongitude(cp2.pos.longitude);
		long timeBetweenCP = cp2.timeStamp - cp1.timeStamp;
		/* rule of proportion */
		float base = cp1loc.distanceTo(cp2loc); // in meters
		Location persLocation = lastKnownLocation;
		float persDist = persLocation.distanceTo(cp1loc);
		float persDist2 = persLocation.distanceTo(cp2loc);
		// Uses the law of cosines to get the angle at cp1, then projects the fix onto the segment;
		// for example, base 100 m, d1 60 m and d2 80 m give cos 0.6, a 36 m projection and a ratio
		// of 0.36.
		double persAngle = Math.acos((Math.pow(persDist, 2) + Math.pow(base, 2) - Math.pow(persDist2, 2))/(2*persDist*base));
		// When acos yields NaN, for example when the fix is on cp1 and the division is 0/0, the
		// raw distance is used instead of the projection.
		float personRatio = (float) ((Double.isNaN(persAngle))?persDist:(persDist*Math.cos(persAngle)))/base;
		// The ratio scales the recorded time between the two checkpoints and is added to cp1's
		// check timestamp; for example, a ratio of 0.36 over 50 s adds 18 s.
		long personTime = (long) (timeBetweenCP*personRatio)+cp1.checkTimeStamp;
		return personTime;
	}
	
	public Long getGhostCalculatedTime() {
		CheckPoints cp = circuitRecorder.currentCircuit.getCheckPoints();
		int i;
		// Finds the checkpoint whose interval holds the time elapsed since the start; if the
		// elapsed time is past the last checkpoint, i ends equal to size and the method returns
		// null.
		for (i=1; i<cp.size(); i++) {
			long elapsedTime = (System.currentTimeMillis() - circuitRecorder.getStartTime());
			if (cp.get(i-1).timeStamp <= elapsedTime && elapsedTime < cp.get(i).timeStamp)
				break;
		}
		if (i<cp.size()) {
			Location ghostLocation = new Location(LocationManager.GPS_PROVIDER);
			int j;
			for (j=1; j<circuitRecorder.currentCircuit.size(); j++) {
				long elapsedTime = (System.currentTimeMillis() - circuitRecorder.getStartTime());
				// Finds the pair of recorded points whose timestamps bracket the elapsed time and
				// places the ghost between them linearly; for example, points at 10000 and 14000
				// ms with 11000 ms elapsed give a ratio of 0.25.
				if (circuitRecorder.currentCircuit.getTimeStamps().get(j-1) <= elapsedTime &&
							elapsedTime < circuitRecorder.currentCircuit.getTimeStamps().get(j)) {
					Location loc1 = circuitRecorder.currentCircuit.getLocation(j-1);
					Location loc2 = circuitRecorder.currentCircuit.getLocation(j);
					Long time1 = circuitRecorder.currentCircuit.getTimeStamps().get(j-1);
					Long time2 = circuitRecorder.currentCircuit.getTimeStamps().get(j);
					float ratio = (float) (elapsedTime - time1) / (time2 - time1);
					ghostLocation.setLatitude((1-ratio)*loc1.getLatitude() + ratio*loc2.getLatitude());
					ghostLocation.setLongitude((1-ratio)*loc1.getLongitude() + ratio*loc2.getLongitude());
					break;
				}
			}
			if (j<circuitRecorder.currentCircuit.size()) {
				CheckPoint cp1 = cp.get(i-1);
				Location cp1loc = new Location(LocationManager.GPS_PROVIDER);
				cp1loc.setLatitude(cp1.pos.latitude);
				cp1loc.setLongitude(cp1.pos.longitude);
				CheckPoint cp2 = cp.get(i);
				Location cp2loc = new Location(LocationManager.GPS_PROVIDER);
				cp2loc.setLatitude(cp2.pos.latitude);
				cp2loc.setLongitude(cp2.pos.longitude);
				long timeBetweenCP = cp2.timeStamp - cp1.timeStamp;
				float ghostRatio;
				/* rule of proportion */
				float base = cp1loc.distanceTo(cp2loc); // in meters
				float ghostDist = ghostLocation.distanceTo(cp1loc);
				float ghostDist2 = ghostLocation.distanceTo(cp2loc);
				// Projects the ghost onto the checkpoint segment in the same way as
				// getPersonCalculatedTime, so both times can be compared.
				double ghostAngle = Math.acos((Math.pow(ghostDist, 2) + Math.pow(base, 2) - Math.pow(ghostDist2, 2))/(2*ghostDist*base));
				ghostRatio = (float) ((Double.isNaN(ghostAngle))?ghostDist:(ghostDist*Math.cos(ghostAngle)))/base;
				return (long) (timeBetweenCP*ghostRatio)+cp1.checkTimeStamp;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
}
