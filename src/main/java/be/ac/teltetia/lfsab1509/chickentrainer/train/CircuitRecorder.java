package be.ac.teltetia.lfsab1509.chickentrainer.train;

import android.location.Location;

import be.ac.teltetia.lfsab1509.chickentrainer.model.CheckPoint;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CheckPoints;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Circuit;

/**
 * Records a new circuit from GPS fixes, or follows a circuit and checks its checkpoints as the
 * runner reaches them. Times are in milliseconds from the start to the moment each fix was taken.
 */
public class CircuitRecorder {
	/** A fix closer than this to the next checkpoint checks it, as close as joining the start. */
	public static final float CHECKPOINT_REACHED_DISTANCE = 50;

	public Circuit currentCircuit;
	private boolean recording;
	private boolean following;
	private long startTime;
	private long finishTimeStamp;

	/**
	 * @param sport 0 power walk, 1 jogging, 2 bike: sets the distance between checkpoints.
	 */
	public void startRecording(int sport) {
		currentCircuit = new Circuit();
		currentCircuit.getCheckPoints().CHECKPOINTS_DISTANCE = (sport == 0) ? CheckPoints.POWER_WALK_CHECKPOINTS_DISTANCE
				: (sport == 1) ? CheckPoints.JOGGING_CHECKPOINTS_DISTANCE : CheckPoints.BIKE_CHECKPOINTS_DISTANCE;
		startTime = System.currentTimeMillis();
		recording = true;
	}

	/**
	 * Ends the recording with a checkpoint on the last point. The recording run itself reached
	 * every checkpoint, so each is checked at its own time.
	 */
	public Circuit stopRecording() {
		recording = false;
		finishTimeStamp = System.currentTimeMillis() - startTime;
		Circuit recorded = currentCircuit;
		if (recorded != null && recorded.size() > 0) {
			CheckPoints cp = recorded.getCheckPoints();
			cp.add(new CheckPoint(recorded.getLast(), recorded.getTimeStamps().get(recorded.size() - 1)));
			for (CheckPoint point : cp)
				cp.checkNext(point.timeStamp);
		}
		return recorded;
	}

	public void startFollowing(Circuit circuit) {
		currentCircuit = circuit;
		startTime = System.currentTimeMillis();
		following = true;
	}

	public void stopFollowing() {
		following = false;
	}

	/**
	 * @return while following, what CheckPoints.checkNext said of a checkpoint reached by this fix
	 *         (true in time, false late, null without a time to beat); null otherwise.
	 */
	public Boolean mapUpdate(Location location) {
		// A fix taken before the start counts at the start.
		long time = Math.max(0, location.getTime() - startTime);
		if (recording) {
			currentCircuit.add(location, time);
		} else if (following && !hasFinishedFollowing()) {
			CheckPoints cp = currentCircuit.getCheckPoints();
			Location next = new Location(location);
			next.setLatitude(cp.getNextCheckPoint().pos.latitude);
			next.setLongitude(cp.getNextCheckPoint().pos.longitude);
			if (location.distanceTo(next) < CHECKPOINT_REACHED_DISTANCE) {
				Boolean inTime = cp.checkNext(time);
				if (hasFinishedFollowing())
					finishTimeStamp = time;
				return inTime;
			}
		}
		return null;
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isFollowing() {
		return following;
	}

	public boolean hasFinishedFollowing() {
		return following && currentCircuit.getCheckPoints().checkedTo == currentCircuit.getCheckPoints().size();
	}

	public long getFinishTimeStamp() {
		return finishTimeStamp;
	}

	public long getStartTime() {
		return startTime;
	}
}
