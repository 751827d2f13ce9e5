/*
 * Draws recorded circuits on a Google map and moves the camera to follow the user while they join
 * and then follow a circuit. It also moves a ghost marker along the circuit's timestamps and
 * captures a snapshot image of a circuit. The mode flags displayingCircuit, joiningCircuit and
 * followingCircuit decide what lookUpAtLocation does with each new location. The marker list
 * currentDrawnCircuitCheckPoints and the counter checkedTo keep the checkpoint icons in line with
 * the model. A snapshot runs saveSnapshot, then fireSnapshot, then onMapLoaded (called by the map
 * or by a timeout thread), then onSnapshotReady, which saves the image, restores the UI and clears
 * the map.
 */
package be.ac.teltetia.lfsab1509.chickentrainer.train;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.widget.Toast;

import be.ac.teltetia.lfsab1509.chickentrainer.MapActivity;
import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CheckPoint;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CheckPoints;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Circuit;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * Registers itself as the camera listener in the constructor, as the map-loaded callback in
 * fireSnapshot, and as the snapshot callback in onMapLoaded.
 */
public class GoogleMapManager implements GoogleMap.SnapshotReadyCallback, GoogleMap.OnMapLoadedCallback, GoogleMap.OnCameraChangeListener{

	public static final int CIRCLE_FIRST_MARKER_COLOR = Color.BLUE;
	public static final int CIRCLE_SECOND_MARKER_COLOR = Color.GREEN;
	public static final int CIRCLE_MARKER_COLOR = Color.YELLOW;
	public static final int CIRCLE_MARKER_STROKE_COLOR = Color.TRANSPARENT;
	/**
	 * Passed to CircleOptions.radius, which takes metres, so each recorded position is drawn as a
	 * dot with a 3 m radius.
	 */
	public static final double CIRCLE_MARKER_RADIUS = 3.0;
	public static final int MIN_DISTANCE_BETWEEN_CIRCUIT_POSITION = 5;

	/**
	 * Padding in screen pixels around the bounds used by every newLatLngBounds camera update here.
	 */
	public static final int MAP_PIXELS_PADDING = 70;

	public static final int DEFAULT_POLYLINE_COLOR = Color.BLUE;
	public static final int DEFAULT_POLYLINE_WIDTH = 2;

	/**
	 * Each value is subtracted from the map's maximum zoom. With a maximum of 21, the moving zoom
	 * is 17 and the still zoom is 18, so the view is wider while the user has a speed.
	 */
	public static final int DEFAULT_MOVING_ZOOM_BACK = 4;
	public static final int DEFAULT_NOT_MOVING_ZOOM_BACK = 3;

	private Circuit currentDrawnCircuit;
	/**
	 * Index i holds the marker for checkpoint i, because drawCircuit adds them in checkpoint
	 * order. refreshCheckPoints and onCameraChange rely on that order.
	 */
	private ArrayList<Marker> currentDrawnCircuitCheckPoints;
	private NewCircuitDrawer circuitDrawer;
	/**
	 * Removed and re-added on each refreshGhost call.
	 */
	private Marker ghost;
	
	/**
	 * Last interpolated ghost position, read by getGhostAdvance.
	 */
	private LatLng lastGhostPosition;
	/**
	 * Updated by every non-null lookUpAtLocation call, even when the camera is not moved.
	 */
	private Location lastKnownLocation;
	
	/**
	 * True from fireSnapshot until onMapLoaded. The timeout thread checks it so it does not take a
	 * second snapshot.
	 */
	private boolean isWaitingforMap;
	/**
	 * While true, lookUpAtLocation leaves the camera alone and clearMap does nothing.
	 */
	public boolean isWaitingforSnapshot;
	/**
	 * While true, the snapshot timeout counter stops advancing.
	 */
	private boolean waitingForMapPaused;
	
	/**
	 * When true, location updates do not move the camera, so the user can look at a circuit or
	 * draw one.
	 */
	private boolean displayingCircuit = false;
	/**
	 * Number of checkpoint markers currently drawn as checked. refreshCheckPoints moves it toward
	 * the model's checkedTo.
	 */
	private int checkedTo = 0;
	/**
	 * Index of the timestamp segment where the ghost search starts. It lets each search skip
	 * segments the ghost has already passed.
	 */
	private int checkedToGhost = 0;
	private boolean joiningCircuit = false;
	private boolean followingCircuit = false;
	
	public Context context;
	private GoogleMap map;
	private int currentNotMovingMapZoom;
	private int currentMovingMapZoom;
	
	public GoogleMapManager(Context context, GoogleMap map){
		this.context = context;
		this.map = map;
		map.setOnCameraChangeListener(this);
		// The cast drops any fractional part of the maximum zoom.
		currentNotMovingMapZoom = (int) (map.getMaxZoomLevel() - DEFAULT_NOT_MOVING_ZOOM_BACK);
		currentMovingMapZoom = (int) (map.getMaxZoomLevel() - DEFAULT_MOVING_ZOOM_BACK);
		circuitDrawer = new NewCircuitDrawer(map);
		circuitDrawer.reset();
	}
	
	/**
	 * Clears displayingCircuit first, because lookUpAtLocation would otherwise not move the
	 * camera.
	 */
	public void lookUpAtMyLocation(){
		displayingCircuit = false;
		if (lastKnownLocation != null) {
			lookUpAtLocation(lastKnownLocation);
		}
	}
	
	public void lookUpAtLocation(Location location){
		if(location != null){
			// Camera moves are skipped while a circuit is displayed or a snapshot is pending, but
			// the location is still stored below.
			if(!displayingCircuit && !isWaitingforSnapshot){
				if(joiningCircuit){
					// Joining mode needs currentDrawnCircuit to be set, which joinCircuit and
					// joinDrawnCircuit ensure.
					Location init = currentDrawnCircuit.getLocation(0);
					// Within 50 m of the start, the mode switches to following. The recursive call
					// then takes the else branch, which centres on the user and refreshes the
					// checkpoints.
					if (location.distanceTo(init) < 50) {
						followingCircuit = true;
						joiningCircuit = false;
						MapActivity.isCloseEnough = true;
						lookUpAtLocation(location);
						Toast.makeText(context, "You are now close enough, you can now start", Toast.LENGTH_SHORT).show();
					} else {
						// Show both the start of the circuit and the current position
						LatLng initPoint = new LatLng(init.getLatitude(), init.getLongitude());
						LatLng current = new LatLng(location.getLatitude(), location.getLongitude());
						LatLngBounds.Builder builder = new LatLngBounds.Builder();
						builder.include(initPoint);
						builder.include(current);
						LatLngBounds bounds = builder.build();
						LatLng center = bounds.getCenter();
						// The centre is halfway between the start and the user, so its distance
						// from the user is half their separation. A start 300 m away gives 150 m,
						// and both points are fitted on screen. A start 80 m away gives 40 m, and
						// the camera zooms on the midpoint instead.
						Location centerLocation = new Location(location);
						centerLocation.setLatitude(center.latitude);
						centerLocation.setLongitude(center.longitude);
						if (location.distanceTo(centerLocation) > 50) {
							map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, MAP_PIXELS_PADDING));
						} else {
							map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, currentNotMovingMapZoom));
						}
					}
				} else {
					if (location.hasSpeed()) {
						// Stops any running animation so the new camera target replaces it rather
						// than following it.
						map.stopAnimation();
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), currentMovingMapZoom));
					} else {
						map.stopAnimation();
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), currentNotMovingMapZoom));
					}
					// Only in following mode do the checkpoint markers track the model's checked
					// state.
					if (followingCircuit) {
						refreshCheckPoints();
					}
				}
			}
			lastKnownLocation = location;
		}
	}

	/**
	 * Center the UI on this circuit.
	 * @param circuit
	 */
	public void lookUpAtCircuit(Circuit circuit) {
		// A null or empty circuit resets the display state instead of drawing.
		if (circuit != null && circuit.size() != 0) {
			// Compares references, so the same circuit object is not redrawn and only the display
			// flag is set.
			if (currentDrawnCircuit != circuit) {
				currentDrawnCircuit = circuit;
				drawCircuit(circuit, true);
			}
			displayingCircuit = true;
			if (Controller.debugging) {
				// Display various information about the circuit :
				// number of points, length, number of checkPoints...
				int length_in_meter = (int) circuit.getLength();
				// Formats metres as kilometres, a comma and three zero-padded digits. 12345 gives
				// "12,345", 1050 gives "1,050" and 1005 gives "1,005".
				String length = (length_in_meter / 1000) + "," + 
				(length_in_meter%1000 < 100 ? "0" + (length_in_meter%100 < 10 ? "0" + length_in_meter%10 :  length_in_meter%100)  : length_in_meter%1000 );

				String message = "Circuit size:" + circuit.size() + "\n"
						+ "Length:" + length + "km\n" 
						+ "CheckPoints:" + circuit.getCheckPoints().size() + "\n"
						+ "Distance:" + circuit.getCheckPoints().CHECKPOINTS_DISTANCE;

				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		} else {
			currentDrawnCircuit = null;
			displayingCircuit = false;
		}
	}

	/**
	 * Draw a given circuit on the map display.
	 * @param circuit
	 */
	public void drawCircuit(Circuit circuit, boolean performZoom){
		// Clears every earlier overlay before the empty-circuit check, so an empty circuit leaves
		// a blank map.
		map.clear();
		if (circuit == null || circuit.size() == 0) {
			currentDrawnCircuit = null;
			displayingCircuit = false;
			return;
		}

		if (lastKnownLocation != null) map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude())));
		// Locks the activity while the zoom animation runs. onCameraChange releases the lock on
		// the next camera change, using the drawing flag.
		if (performZoom) {
			drawing = true;
			MapActivity.lockActivity();
		}

		// checkedTo is rebuilt below by counting the checkpoints that are flagged as checked.
		currentDrawnCircuitCheckPoints = new ArrayList<Marker>();
		checkedTo = 0;
		checkedToGhost = 0;

		currentDrawnCircuit = circuit;

		LatLngBounds.Builder bld = new LatLngBounds.Builder();
		PolylineOptions plo = new PolylineOptions()
		.width(DEFAULT_POLYLINE_WIDTH)
		.color(DEFAULT_POLYLINE_COLOR);

		LatLng ll;
		CircleOptions circleOptions;
		CheckPoints cp = circuit.getCheckPoints();

		//-------------------------
		// Render of the polyline
		//-------------------------
		for (int i = 0; i < circuit.size(); i++) {
			ll = circuit.get(i);
			plo.add(ll);

			// Add a circle on each position of the circuit
			circleOptions = new CircleOptions();
			circleOptions.center(ll);
			if (i == 0) {
				circleOptions.fillColor(CIRCLE_FIRST_MARKER_COLOR);
			} else {
				if (i == 1) {
					circleOptions.fillColor(CIRCLE_SECOND_MARKER_COLOR);
				} else {
					circleOptions.fillColor(CIRCLE_MARKER_COLOR);
				}
			}
			circleOptions.strokeColor(CIRCLE_MARKER_STROKE_COLOR);
			circleOptions.radius(CIRCLE_MARKER_RADIUS);
			map.addCircle(circleOptions);

			bld.include(ll);

			ArrayList<Long> ts = circuit.getTimeStamps();
			
			// In debug mode, show the time stamp of each intermediate position
			if(Controller.debugging && i<circuit.size()-1 && i>0){
			MarkerOptions mo = new MarkerOptions();
			mo.draggable(false);
			CheckPointIconFactory f = new CheckPointIconFactory(context);
			mo.position(ll);
			mo.icon(BitmapDescriptorFactory.fromBitmap(f.makeIcon(String.valueOf(ts.get(i)))));
			map.addMarker(mo);
			}

			// Add the checkpoint markers to the map
			if(i<cp.size()){
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(cp.get(i).pos);
				markerOptions.draggable(false);
				CheckPointIconFactory fac = new CheckPointIconFactory(context);
				if (cp.get(i).isChecked) {
					checkedTo++;
				}
				//title = checkpoint id (ie. checkpoint number) : [checkedTime/plannedTime]
				if (i==cp.size()-1){
					markerOptions.title("End:" + (cp.get(i).isChecked ? cp.get(i).getCheckTimeStampString() : cp.get(i).getTimeStampString()));
					markerOptions.icon(BitmapDescriptorFactory.fromBitmap(fac.makeArrivalIcon(cp.get(i))));
				} else {
					if (i==0) {
						markerOptions.title("Start");
						markerOptions.icon(BitmapDescriptorFactory.fromBitmap(fac.makeStartIcon(cp.get(i).isChecked)));
					} else {
						markerOptions.title("Checkpoint " + i + ":" + (cp.get(i).isChecked ? cp.get(i).getCheckTimeStampString() : cp.get(i).getTimeStampString()));
						markerOptions.icon(BitmapDescriptorFactory.fromBitmap(fac.makeCheckPointIcon(cp.get(i))));
					}
				}
				currentDrawnCircuitCheckPoints.add(map.addMarker(markerOptions));
			}
		}
		// Same marker building as in the loop above, for checkpoint indices at or past the number
		// of positions.
		for (int i = circuit.size(); i < cp.size(); i++) {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(cp.get(i).pos);
			markerOptions.draggable(false);
			CheckPointIconFactory fac = new CheckPointIconFactory(context);
			if (cp.get(i).isChecked) {
				checkedTo++;
			}
			//title = checkpoint id (ie. checkpoint number) : [checkedTime/plannedTime]
			if (i==cp.size()-1){
				markerOptions.title("End:" + (cp.get(i).isChecked ? cp.get(i).getCheckTimeStampString() : cp.get(i).getTimeStampString()));
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(fac.makeArrivalIcon(cp.get(i))));
			} else {
				if (i==0) {
					markerOptions.title("Start");
					markerOptions.icon(BitmapDescriptorFactory.fromBitmap(fac.makeStartIcon(cp.get(i).isChecked)));
				} else {
					markerOptions.title("Checkpoint " + i + ":" + (cp.get(i).isChecked ? cp.get(i).getCheckTimeStampString() : cp.get(i).getTimeStampString()));
					markerOptions.icon(BitmapDescriptorFactory.fromBitmap(fac.makeCheckPointIcon(cp.get(i))));
				}
			}
			currentDrawnCircuitCheckPoints.add(map.addMarker(markerOptions));
		}
		map.addPolyline(plo);

		if(performZoom){
			// We zoom in our out at the maximum
			LatLng averagePosition = bld.build().getCenter();
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(averagePosition, 0));
			// This bounds update frames every position within the padding. The zoom-0 animation
			// before it targets the same centre.
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(bld.build(), MAP_PIXELS_PADDING));
		}
	}

	/**
	 * Resets the checkpoints and redraws without the zoom animation. It then enters joining mode,
	 * so the next location frames both the user and the circuit start.
	 */
	public void joinCircuit(Circuit c){
		c.resetCheckPoints();
		drawCircuit(c, false);
		joiningCircuit = true;
		MapActivity.isCloseEnough = false;
		followingCircuit = false;
		displayingCircuit = false;
		if (lastKnownLocation != null) {
			lookUpAtLocation(lastKnownLocation);
		}
	}

	/**
	 * Rejoins the circuit already on the map without redrawing it. refreshCheckPoints turns
	 * markers that were checked before the reset back to unchecked, and the ghost restarts from
	 * timestamp 0 at segment 0.
	 */
	public void joinDrawnCircuit() {
		currentDrawnCircuit.resetCheckPoints();
		refreshCheckPoints();
		checkedToGhost = 0;
		refreshGhost(0);
		joiningCircuit = true;
		MapActivity.isCloseEnough = false;
		followingCircuit = false;
		displayingCircuit = false;
		if (lastKnownLocation != null) {
			lookUpAtLocation(lastKnownLocation);
		}
	}

	/**
	 * Markers are replaced rather than edited. Each changed checkpoint gets a new marker at the
	 * same position, and the old one is removed. If checkedTo is 1 and the model has 3, markers 1
	 * and 2 turn green with their check times and checkedTo becomes 3. The second loop reverts
	 * markers from the end, in orange, with their planned times.
	 */
	private void refreshCheckPoints() {
		MarkerOptions opt;
		String timeStampString;
		Marker m;
		CheckPoints cp = currentDrawnCircuit.getCheckPoints();
		while(checkedTo < cp.checkedTo){
			m = currentDrawnCircuitCheckPoints.get(checkedTo);
			opt = new MarkerOptions();
			opt.position(m.getPosition());
			opt.draggable(m.isDraggable());
			CheckPointIconFactory fac = new CheckPointIconFactory(context);
			fac.setIconColorGreen();
			if (checkedTo>0 && checkedTo < currentDrawnCircuitCheckPoints.size()-1) {
				// Keeps the title part before the first colon, such as "Checkpoint 2", and appends
				// the check time.
				timeStampString = m.getTitle().split(":")[0] + ":" + cp.get(checkedTo).getCheckTimeStampString();
				opt.icon(BitmapDescriptorFactory.fromBitmap(fac.makeCheckPointIcon(cp.get(checkedTo))));
				opt.title(timeStampString);
			} else {
				// Not an intermediate checkpoint: the last index becomes End, and otherwise index
				// 0 becomes Start.
				if (checkedTo == currentDrawnCircuit.getCheckPoints().size()-1) {
					opt.title("End: " + cp.get(checkedTo).getCheckTimeStampString());
					opt.icon(BitmapDescriptorFactory.fromBitmap(fac.makeArrivalIcon(cp.get(checkedTo).isChecked)));
				} else {
					opt.title("Start");
					opt.icon(BitmapDescriptorFactory.fromBitmap(fac.makeStartIcon(cp.get(checkedTo).isChecked)));
				}
			}
			currentDrawnCircuitCheckPoints.set(checkedTo, map.addMarker(opt));
			m.remove();
			checkedTo++;
		}
		while(checkedTo > cp.checkedTo) {
			m = currentDrawnCircuitCheckPoints.get(checkedTo-1);
			opt = new MarkerOptions();
			opt.position(m.getPosition());
			opt.draggable(m.isDraggable());
			CheckPointIconFactory fac = new CheckPointIconFactory(context);
			fac.setIconColorOrange();
			// checkedTo-1 is the index being reverted. When checkedTo equals the marker count,
			// that index is the End marker.
			if (checkedTo-1!=0 && checkedTo != currentDrawnCircuitCheckPoints.size()) {
				timeStampString = m.getTitle().split(":")[0] + ":" + cp.get(checkedTo-1).getTimeStampString();
				opt.icon(BitmapDescriptorFactory.fromBitmap(fac.makeCheckPointIcon(cp.get(checkedTo-1))));
				opt.title(timeStampString);
			} else {
				if (checkedTo-1==0) {
					opt.title("Start");
					opt.icon(BitmapDescriptorFactory.fromBitmap(fac.makeStartIcon(cp.get(checkedTo-1).isChecked)));
				} else {
					opt.title("End");
					opt.icon(BitmapDescriptorFactory.fromBitmap(fac.makeArrivalIcon(cp.get(checkedTo-1).isChecked)));
				}
			}
			currentDrawnCircuitCheckPoints.set(checkedTo-1, map.addMarker(opt));
			m.remove();
			checkedTo--;
		}
	}

	/**
	 * The old ghost is removed before the timestamp test. When the last timestamp is -1, the ghost
	 * is cleared and no new one is added.
	 */
	public void refreshGhost(long timeStamp) {
		if(currentDrawnCircuit != null){
		if (ghost != null) {
			ghost.remove();
		}
		ArrayList<Long> timeStamps = currentDrawnCircuit.getTimeStamps();
		if(timeStamps.get(timeStamps.size()-1) != -1){
			MarkerOptions mo = new MarkerOptions();
			mo.position(lastGhostPosition = getGhostPosition(timeStamp));
			mo.draggable(false);
			CheckPointIconFactory fac = new CheckPointIconFactory(context);
			mo.icon(fac.makeGhostIconBitmapDescriptor());
			ghost = map.addMarker(mo);
		}
	}
	}

	/**
	 * Searches from checkedToGhost for the segment whose timestamps enclose timeStamp, then
	 * interpolates latitude and longitude linearly. With timestamps 1000 and 3000 and a timeStamp
	 * of 1500, the ratio is 0.25, so the ghost sits a quarter of the way to the next point. The
	 * strict upper bound skips zero-length segments, which keeps the divisor non-zero.
	 */
	private LatLng getGhostPosition(long timeStamp) {
		LatLng LatLngAt;
		LatLng prev;
		LatLng next;
		ArrayList<Long> timeStamps = currentDrawnCircuit.getTimeStamps();
		for (int i = checkedToGhost; i < timeStamps.size()-1; i++) {
			long nextTimeStamp = timeStamps.get(i+1);
			long previousTimeStamp = timeStamps.get(i);
			boolean isBetween = timeStamp >= previousTimeStamp && timeStamp < nextTimeStamp;
			if (isBetween) {
				// Later searches start at this segment, so time should not move backwards without
				// checkedToGhost being reset.
				checkedToGhost = i;
				long prevToCurr = timeStamp - previousTimeStamp;
				long prevToNext = nextTimeStamp - previousTimeStamp;
				double ratio = (double)prevToCurr/(double)prevToNext;
				prev = currentDrawnCircuit.get(i);
				next = currentDrawnCircuit.get(i+1);
				LatLngAt = new LatLng(prev.latitude*(1-ratio)+next.latitude*ratio, prev.longitude*(1-ratio)+next.longitude*ratio);
				return LatLngAt;
			}
		}
		//if we did not find anything, it probably means that we are the last point
		if (timeStamps.get(timeStamps.size()-1) == -1) {
			//if the circuit is a ghost then its first point is the ghost
			LatLngAt = currentDrawnCircuit.get(0);
		} else {
			//if the circuit is not a ghost then this is its last point
			LatLngAt = currentDrawnCircuit.get(currentDrawnCircuit.size()-1);
		}
		return LatLngAt;
	}
	
	/**
	 * Returns null unless a ghost has been placed and the user is between checkpoints checkedTo-1
	 * and checkedTo. Otherwise it returns the user's expected time on that leg minus the ghost's,
	 * and a positive value means the user is further along.
	 */
	public Long getGhostAdvance(){
		if(lastGhostPosition!=null && checkedTo!=0 && checkedTo<currentDrawnCircuit.getCheckPoints().size()){
			CheckPoints cp = currentDrawnCircuit.getCheckPoints();
			CheckPoint cp1 = cp.get(checkedTo-1);
			Location cp1loc = new Location("gps");
			cp1loc.setLatitude(cp1.pos.latitude);
			cp1loc.setLongitude(cp1.pos.longitude);

			CheckPoint cp2 = cp.get(checkedTo);
			Location cp2loc = new Location("gps");
			cp2loc.setLatitude(cp2.pos.latitude);
			cp2loc.setLongitude(cp2.pos.longitude);

			long timeBetweenCP = cp2.timeStamp - cp1.timeStamp;
			float base = cp1loc.distanceTo(cp2loc);

			Location ghostLoc = new Location("gps");
			ghostLoc.setLatitude(lastGhostPosition.latitude);
			ghostLoc.setLongitude(lastGhostPosition.longitude);
			float ghostDist = ghostLoc.distanceTo(cp1loc);
			float ghostDist2 = ghostLoc.distanceTo(cp2loc);
			// The law of cosines gives the angle at the first checkpoint. Distance times its
			// cosine projects the ghost onto the segment between the checkpoints. If acos returns
			// NaN, for example when a distance is zero, the raw distance is used instead.
			double ghostAngle = Math.acos((Math.pow(ghostDist,2)+Math.pow(base,2)-Math.pow(ghostDist2,2))/(2*ghostDist*base));
			double ghostBase = Double.isNaN(ghostAngle)?ghostDist:ghostDist*Math.cos(ghostAngle);
			float ghostRatio = (float)(ghostBase)/base;
			// Converts the projected fraction into time on the leg. With a 200 m leg planned at
			// 60000, a ghost projected 50 m along gives 15000, and the int cast truncates the
			// result.
			int ghostTime = (int) (timeBetweenCP * ghostRatio);

			// lastKnownLocation is dereferenced directly, so a location must have been received
			// before this is called.
			Location persLocation = lastKnownLocation;
			float persDist = persLocation.distanceTo(cp1loc);
			float persDist2 = persLocation.distanceTo(cp2loc);
			double personAngle = Math.acos((Math.pow(persDist,2)+Math.pow(base,2)-Math.pow(persDist2,2))/(2*persDist*base));
			float personbase = (float) (Double.isNaN(personAngle)?persDist:persDist*Math.cos(personAngle));
			float personRatio = personbase/base;
			long personTime = (long) (timeBetweenCP * personRatio);

			return personTime - ghostTime;

		}
		return null;

	}

	
	/**
	 * We clear the marker of the map and reset all "screens" which were displaying old circuits
	 */
	public void clearMap() {
		// Leaves every mode and recentres on the user. While a snapshot is pending the call has no
		// effect, and onSnapshotReady clears the waiting flag before calling it.
		if(!isWaitingforSnapshot){
			circuitDrawer.reset();
			map.clear();
			displayingCircuit = false;
			currentDrawnCircuit = null;
			joiningCircuit = false;
			followingCircuit = false;
			MapActivity.isCloseEnough = false;
			lookUpAtMyLocation();

		}
	}

	/**
	 * Setting displayingCircuit stops location updates from moving the camera while the user
	 * draws.
	 */
	public void startDrawingCircuit() {
		circuitDrawer.restart();
		displayingCircuit = true;
	}

	/**
	 * Returns whatever the drawer built for the sport, then resets the drawer for the next
	 * drawing.
	 */
	public Circuit stopDrawingCircuit(int selectedSport) {
		displayingCircuit = false;
		Circuit c = null;
		if (circuitDrawer!=null) {
			c = circuitDrawer.getCircuit(selectedSport);
			circuitDrawer.reset();
		}
		return c;
	}

	public void cancelDrawingCircuit() {
		if (circuitDrawer!=null) {
			circuitDrawer.reset();
		}
		displayingCircuit = false;

	}

	/**
	 * @return the currentDrawnCircuit
	 */
	public Circuit getCurrentDrawnCircuit() {
		return currentDrawnCircuit;
	}
	
	/**
	 * Disables controls and gestures and removes the checkpoint and ghost markers, so the image
	 * shows only the polyline and the dots. The marker loop needs drawCircuit to have run at least
	 * once.
	 */
	public void saveSnapshot(){
		isWaitingforSnapshot = true;
		
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setAllGesturesEnabled(false);
		MapActivity.lockActivity();
		
		for(Marker m : currentDrawnCircuitCheckPoints){
			m.remove();
		}
		// The catch covers the case where no ghost marker was ever created.
		try{
			ghost.remove();
		}catch(Exception e){
			// there may be no ghost to remove
		}
		fireSnapshot();
		
	}
	
	/**
	 * Frames the whole circuit, hides the my-location layer and waits for the map to load before
	 * taking the snapshot.
	 */
	private void fireSnapshot(){
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		for (int i = 0; i < currentDrawnCircuit.size(); i++) {
			LatLng ll = currentDrawnCircuit.get(i);
			bounds.include(ll);
		}
		map.setMyLocationEnabled(false);
		map.setOnMapLoadedCallback(this);
		isWaitingforMap = true;
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), MAP_PIXELS_PADDING));
		
		// Take the snapshot anyway if the map did not report being loaded in time
		new Thread() {
			@Override
			public void run() {
				// The timeout is 100 ticks of 50 ms, about 5 s of unpaused time. Ticks do not
				// count while paused, and an interrupted sleep cancels its own tick.
				int i = 0;
				while (i < 100) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
							if(!waitingForMapPaused)
								i--;
					}
					if (!waitingForMapPaused) {
						i++;
					}
				}
				if (isWaitingforMap) {
					MapActivity.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again on the UI thread because the real onMapLoaded may have
							// run after the thread's check.
							if (isWaitingforMap)
								GoogleMapManager.this.onMapLoaded();
						}
					});
				}
			}
		}.start();
}
	
	
	/**
	 * Pauses the snapshot timeout counter until resumeSnapshot is called.
	 */
	public void pauseSnapshot() {
		
		waitingForMapPaused = true;
	}

	public void resumeSnapshot() {
		
		waitingForMapPaused = false;
	}


	

	/**
	 * Moves the camera without animation so the whole current circuit fits in view. It needs
	 * currentDrawnCircuit to be set.
	 */
	public void focusOnDrawnCircuit() {
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		for (int i = 0; i < currentDrawnCircuit.size(); i++) {
			LatLng ll = currentDrawnCircuit.get(i);
			bounds.include(ll);
		}
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), MAP_PIXELS_PADDING));
	}


	@Override
	public void onSnapshotReady(Bitmap bitmap) {
		if (currentDrawnCircuit != null) Controller.saveCircuitImage(currentDrawnCircuit.getCircuitName(), bitmap);
		isWaitingforSnapshot = false;
		map.getUiSettings().setCompassEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(true);
		map.getUiSettings().setAllGesturesEnabled(true);
		clearMap();
		map.setMyLocationEnabled(true);
		MapActivity.releaseActivity();
		bitmap.recycle();
	}
	

	@Override
	public void onMapLoaded() {
		isWaitingforMap = false;
		map.setOnMapLoadedCallback(null);
		map.snapshot(this);          	
	}
	
	/**
	 * Set by drawCircuit with zoom and cleared by onCameraChange, which pairs each lockActivity
	 * call with a releaseActivity call.
	 */
	private boolean drawing;

	@Override
	public void onCameraChange(CameraPosition arg0) {
		if(currentDrawnCircuitCheckPoints!=null){
			if(arg0.zoom <currentMovingMapZoom-2){
				for(int i = 0;i<currentDrawnCircuitCheckPoints.size();i++){
					Marker m = currentDrawnCircuitCheckPoints.get(i);
					if(!m.isVisible()){
						break;
					}
					m.setVisible(false);
				}
			}else{
				for(int i = 0;i<currentDrawnCircuitCheckPoints.size();i++){
					Marker m = currentDrawnCircuitCheckPoints.get(i);
					if(m.isVisible()){
						break;
					}
					m.setVisible(true);
				}
			}
		}
		if(drawing){
			MapActivity.releaseActivity();
			drawing = false;
		}
	}

	public int switchMapType() {
		int id;
		// Cycles the map type hybrid → terrain → normal → hybrid. Any other current type goes to
		// hybrid.
		if (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			id = GoogleMap.MAP_TYPE_TERRAIN;
		} else {
			if (map.getMapType() == GoogleMap.MAP_TYPE_TERRAIN) {
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				id = GoogleMap.MAP_TYPE_NORMAL;
			} else {
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				id = GoogleMap.MAP_TYPE_HYBRID;
			}
		}
		return id;
	}

}
