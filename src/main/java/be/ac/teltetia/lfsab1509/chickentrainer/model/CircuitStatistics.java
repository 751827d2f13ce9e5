/*
 * Plain record of one run on a circuit, filled by Circuit.getStatistics, with times in
 * milliseconds and lengths in metres.
 */
package be.ac.teltetia.lfsab1509.chickentrainer.model;

import java.util.Date;

public class CircuitStatistics {
		public String circuit;
		public int length;
		public int reachedLength;
		public long lastTime;
		public long newTime;
		public float averageSpeed; //en km/h
		public float newAverageSpeed; //en km/h
		public int sport;
	
		public Date date;
		
		public boolean finished;
}
