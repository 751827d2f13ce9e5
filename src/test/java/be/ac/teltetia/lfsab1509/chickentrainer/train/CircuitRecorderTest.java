/*
 * Feeds a CircuitRecorder fixes straight north at 4.6 east and checks what it builds or reports.
 * Recording turns fixes into a circuit whose checkpoint spacing follows the sport. Following
 * replays a recorded circuit and reports each checkpoint as reached ahead of or behind its stored
 * time.
 */
package be.ac.teltetia.lfsab1509.chickentrainer.train;

import android.location.Location;

import be.ac.teltetia.lfsab1509.chickentrainer.model.CheckPoint;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Circuit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CircuitRecorderTest {

	private static Location fix(CircuitRecorder recorder, double latitude, long secondsAfterStart) {
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(4.6);
		// Fix times count from the recorder's start time, so they only make sense after
		// startRecording or startFollowing.
		location.setTime(recorder.getStartTime() + secondsAfterStart * 1000);
		return location;
	}

	/** Records fixes 0.001 degree (about 111 m) apart, a minute each, and stops. */
	private static Circuit record(int sport, int fixes) {
		CircuitRecorder recorder = new CircuitRecorder();
		recorder.startRecording(sport);
		for (int i = 0; i < fixes; i++)
			recorder.mapUpdate(fix(recorder, 50 + i * 0.001, i * 60));
		assertTrue(recorder.isRecording());
		Circuit circuit = recorder.stopRecording();
		assertFalse(recorder.isRecording());
		return circuit;
	}

	@Test
	public void checkpointsFollowTheSportAndTheRecordingEndsOnOne() {
		int[] distances = {250, 500, 1000};
		for (int sport = 0; sport < 3; sport++) {
			Circuit circuit = record(sport, 11);
			assertEquals(distances[sport], circuit.getCheckPoints().CHECKPOINTS_DISTANCE);
			// Eleven fixes make ten gaps of about 111 m, some 1112 m in all. For sport 1, 1112 /
			// 500 gives 2 checkpoints, plus the start and the end, so 4 in all. The end takes the
			// last fix's 600 s.
			int expected = (int) (circuit.getLength() / distances[sport]) + 2;
			assertEquals(expected, circuit.getCheckPoints().size());
			CheckPoint end = circuit.getCheckPoints().get(expected - 1);
			assertEquals(circuit.getLast(), end.pos);
			assertEquals(600000, end.timeStamp);
			assertTrue(circuit.getStatistics().finished);
		}
		assertEquals(0, record(1, 0).size());
	}

	@Test
	public void aFixTakenBeforeTheStartCountsAtTheStart() {
		CircuitRecorder recorder = new CircuitRecorder();
		recorder.startRecording(1);
		// A fix taken 20 s before the start is stored at time 0, not at a negative time.
		recorder.mapUpdate(fix(recorder, 50, -20));
		recorder.mapUpdate(fix(recorder, 50.001, 60));
		Circuit circuit = recorder.stopRecording();
		assertEquals(0, (long) circuit.getTimeStamps().get(0));
		assertEquals(60000, (long) circuit.getTimeStamps().get(1));
	}

	@Test
	public void followingChecksTheNextCheckpointInTimeOrLateUntilTheEnd() {
		Circuit circuit = record(1, 11);
		circuit.resetCheckPoints();
		CircuitRecorder recorder = new CircuitRecorder();
		recorder.startFollowing(circuit);
		assertTrue(recorder.isFollowing());

		// mapUpdate gives null for a fix on no checkpoint, false when a checkpoint is reached
		// after its stored time, and true when it is reached before. Here the start at 5 s is late
		// and the second checkpoint is 20 s early. A fix 0.0002 degree (about 22 m) past that
		// checkpoint still counts.
		assertNull(recorder.mapUpdate(fix(recorder, 50.002, 10)));
		assertFalse(recorder.mapUpdate(fix(recorder, 50, 5)));
		double second = circuit.getCheckPoints().get(1).pos.latitude;
		long ghost = circuit.getCheckPoints().get(1).timeStamp / 1000;
		assertTrue(recorder.mapUpdate(fix(recorder, second + 0.0002, ghost - 20)));
		assertFalse(recorder.hasFinishedFollowing());
		long late = 0;
		for (int i = 2; i < circuit.getCheckPoints().size(); i++) {
			ghost = circuit.getCheckPoints().get(i).timeStamp / 1000;
			late = ghost + 30;
			assertFalse(recorder.mapUpdate(fix(recorder, circuit.getCheckPoints().get(i).pos.latitude, late)));
		}
		assertTrue(recorder.hasFinishedFollowing());
		assertEquals(late * 1000, recorder.getFinishTimeStamp());
		// After the end, fixes give null, and stopFollowing clears the finished state.
		assertNull(recorder.mapUpdate(fix(recorder, 50.01, late + 10)));
		recorder.stopFollowing();
		assertFalse(recorder.hasFinishedFollowing());
	}
}
