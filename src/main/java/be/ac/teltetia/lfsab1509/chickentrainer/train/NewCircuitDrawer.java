/*
 * Lets the user draw a new circuit on a GoogleMap. In drawing mode, each map tap drops a draggable
 * marker and extends one blue polyline, and a long tap closes the loop by repeating the first
 * point. Tapping a marker removes it, and dragging a marker rebuilds the line from the marker
 * positions. The marker list and the polyline's points are kept in step, except that a closed loop
 * makes the line one point longer than the list, which the click and drag handlers test for.
 * getCircuit turns the finished polyline into a Circuit, and reset and restart clear the map and
 * switch drawing off or back on.
 */
package be.ac.teltetia.lfsab1509.chickentrainer.train;

import android.graphics.Color;
import android.location.Location;

import be.ac.teltetia.lfsab1509.chickentrainer.model.CheckPoint;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CheckPoints;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Circuit;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class NewCircuitDrawer implements GoogleMap.OnMapClickListener,
		GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener {

	private GoogleMap map;
	private Polyline line;
	/**
	 * Markers in tap order; index 0 is the start point that a closed loop repeats at the end of
	 * the polyline.
	 */
	private ArrayList<Marker> markerList;
	public final static int STATE_DRAWING=0;
	public final static int STATE_NOT_DRAWING=1;
	/**
	 * Only STATE_DRAWING lets the tap handlers change anything; the drag handlers do not check it.
	 */
	private int state = STATE_NOT_DRAWING;

	/**
	 * Registers itself for taps, long taps and marker taps and starts in drawing mode; the drag
	 * listener is set only once the first point is added.
	 */
	public NewCircuitDrawer(GoogleMap m) {
        markerList = new ArrayList<Marker>();
        this.map = m;
        map.setOnMapClickListener(this);
        map.setOnMapLongClickListener(this);
        map.setOnMarkerClickListener(this);
        state = STATE_DRAWING;
    }

    /**
     * Builds a Circuit from the polyline points in order, each as a Location with timestamp -1,
     * and returns null when nothing was drawn. selectedSport picks the checkpoint spacing: 0 gives
     * power walk, 1 jogging and any other value bike, so 1 yields JOGGING_CHECKPOINTS_DISTANCE.
     */
    public Circuit getCircuit(int selectedSport){
        Circuit c = new Circuit();
        c.getCheckPoints().CHECKPOINTS_DISTANCE = (selectedSport == 0) ? CheckPoints.POWER_WALK_CHECKPOINTS_DISTANCE
                : (selectedSport == 1) ? CheckPoints.JOGGING_CHECKPOINTS_DISTANCE : CheckPoints.BIKE_CHECKPOINTS_DISTANCE;
        long timestamp;
        if(line != null) {
            for (LatLng m : line.getPoints()) {
                Location l = new Location("gps");
                l.setLatitude(m.latitude);
                l.setLongitude(m.longitude);
                timestamp = -1;
                c.add(l, timestamp);
            }
            // Add one last point for the end line
            c.getCheckPoints().add(new CheckPoint(c.getLast()));
        } else {
            return null;
        }
        return c;
    }

	/**
	 * Clears the map like reset, then turns drawing back on so taps start a new circuit.
	 */
	public void restart() {
        this.reset();
        this.state = STATE_DRAWING;
    }

    /**
     * Removes every marker from the map and the list, drops the polyline so the next tap starts a
     * fresh one, and stops drawing.
     */
    public void reset() {
		int l = markerList.size();
		// The count is fixed before removal and index l-i-1 is always the current last element, so
		// no marker is skipped while the list shrinks.
		for(int i=0 ; i<l ; i++) {
			Marker m = markerList.get(l-i-1);
			m.remove();
			markerList.remove(m);
		}
		if (line != null) {
			line.remove();
			line = null;
		}
        state = STATE_NOT_DRAWING;
	}

	@Override
	public void onMapClick(LatLng point) {
        if(state == STATE_DRAWING) {
            MarkerOptions options = new MarkerOptions()
                    .draggable(true)
                    .position(point);
            // The snippet records the marker's index when it was added, e.g. the third marker gets
            // "2".
            markerList.add(map.addMarker(options.snippet("" + markerList.size())));
            map.setOnMarkerDragListener(this);
            // The first tap creates the polyline; later taps fetch its points, append the new one
            // and write them back with setPoints.
            if (line == null) {
                line = map.addPolyline(new PolylineOptions().add(point).color(Color.BLUE).width(2));
            } else {
                List<LatLng> points = line.getPoints();
                points.add(point);
                line.setPoints(points);
            }
        }
	}

    @Override
    public boolean onMarkerClick(Marker marker) {
        if(state == STATE_DRAWING) {
            List<LatLng> points = line.getPoints();
            int index = points.lastIndexOf(marker.getPosition());
            if (points.size() > markerList.size() && markerList.indexOf(marker) == 0) {
                points.remove(index);
            } else {
                markerList.remove(marker);
                marker.remove();
                points.remove(index);
            }
            line.setPoints(points);
        }
        return true;
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        ArrayList<LatLng> points = new ArrayList<>();
        for (Marker m : markerList) {
            points.add(m.getPosition());
        }
        if (line.getPoints().size() > markerList.size())
            points.add(markerList.get(0).getPosition());
        line.setPoints(points);
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {}

    @Override
    public void onMarkerDragStart(Marker marker) {
        ArrayList<LatLng> points = new ArrayList<>();
        for (Marker m : markerList) {
            points.add(m.getPosition());
        }
        if (line.getPoints().size() > markerList.size())
            points.add(markerList.get(0).getPosition());
        line.setPoints(points);
    }

    @Override
    public void onMapLongClick(LatLng point) {
        if(state == STATE_DRAWING) {
            if (line != null) {
                List<LatLng> points = line.getPoints();
                if(points.size()>0)
                    points.add(points.size(), points.get(0));
                line.setPoints(points);
            }
        }
	}
}
