package be.ac.teltetia.lfsab1509.chickentrainer.model;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CircuitTest {

	/** Zigzags north, about 116 m a point, and ends on a checkpoint as a loaded circuit does. */
	private static Circuit zigzag(boolean timed) {
		Circuit circuit = new Circuit();
		for (int i = 0; i < 12; i++) {
			Location fix = new Location("gps");
			fix.setLatitude(50.6 + i * 0.001);
			fix.setLongitude(4.6 + (i % 2) * 0.0005);
			circuit.add(fix, timed ? i * 20000L : -1);
		}
		circuit.getCheckPoints().add(new CheckPoint(circuit.getLast(), timed ? 220000L : -1));
		return circuit;
	}

	private static float lengthTo(Circuit circuit, int point) {
		float length = 0;
		for (int i = 1; i <= point; i++)
			length += circuit.getLocation(i - 1).distanceTo(circuit.getLocation(i));
		return length;
	}

	@Test
	public void aNewBestRunRescalesEveryPointTime() {
		// A recorded circuit run twice as fast: every point's time halves.
		Circuit recorded = zigzag(true);
		ArrayList<Long> before = new ArrayList<Long>(recorded.getTimeStamps());
		for (CheckPoint cp : new ArrayList<CheckPoint>(recorded.getCheckPoints()))
			recorded.getCheckPoints().checkNext(cp.timeStamp / 2);
		recorded.recalculateTimeStamps();
		for (int i = 0; i < recorded.size(); i++)
			assertEquals("point " + i, before.get(i) / 2, recorded.getTimeStamps().get(i), 2);

		// A drawn circuit has no times: a steady 5 m/s run gives each point its distance over 5 m/s,
		// on the last stretch after the last-but-one checkpoint too.
		Circuit drawn = zigzag(false);
		CheckPoints checkPoints = drawn.getCheckPoints();
		for (int k = 0; k < checkPoints.size(); k++)
			checkPoints.checkNext(k < checkPoints.size() - 1 ? k * 100000L : (long) (drawn.getLength() * 200));
		drawn.recalculateTimeStamps();
		for (int i = 0; i < drawn.size(); i++)
			assertEquals("point " + i, lengthTo(drawn, i) * 200, drawn.getTimeStamps().get(i), 300);
	}
}
