package be.ac.teltetia.lfsab1509.chickentrainer.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Class representing the check point lists 
 * 
 */
public class CheckPoints extends ArrayList<CheckPoint>{
	
	/**
	 * Distances between check points in meters, one per activity type.
	 */
	public static final int BIKE_CHECKPOINTS_DISTANCE			= 1000;
	public static final int JOGGING_CHECKPOINTS_DISTANCE		= 500;
	public static final int POWER_WALK_CHECKPOINTS_DISTANCE		= 250;
	
	/**
	 * Default serial version id required for
	 * classes implementing Serializable.
	 */
	private static final long serialVersionUID = 918832742876311143L;

	/**
	 * Check points distance in meter.
	 */
	public int CHECKPOINTS_DISTANCE	= JOGGING_CHECKPOINTS_DISTANCE;
	
	/**
	 * Index of the tracking check point.
	 */
	public int checkedTo;
	
	/**
	 * Create a new array with no check points. 
	 */
	public CheckPoints(){
		// Index of the next point to reach; it equals size() once every point is checked.
		checkedTo	= 0;
	}
	
	/**
	 * Create a new check point from the given position and append it
	 * to the list.
	 * 
	 * @param e		The position to be converted to a check point and added.
	 */
	public boolean add(LatLng e){
		return super.add(new CheckPoint(e));
	}
	
	/**
	 * Get the next check point to be reached.
	 * 
	 * @return	the next check point to be reached.
	 */
	public CheckPoint getNextCheckPoint(){
		// Throws IndexOutOfBoundsException when checkedTo equals size(), including on an empty
		// list.
		return get(checkedTo);
	}
	
	/**
	 * Check the next check point and return 
	 * if it was reached in time.
	 * 
	 * @param timeStamp		The timestamp of the current position
	 * 
	 * @return				True if reach before timestamp.
	 * 						False if reach after timestamp.
	 * 						null if all check points are already checked or timestamp is -1.
	 */
	public Boolean checkNext(long timeStamp){
		Boolean isInTime	= null;
		
		// Once all points are checked, later calls change nothing and return null.
		if(checkedTo != size()){
			CheckPoint checkingPoint	= get(checkedTo);
			
			checkingPoint.isChecked		= true;
			checkingPoint.checkTimeStamp= timeStamp;
			
			// The index advances before the comparison, so a point without a reference time (-1)
			// is still consumed.
			checkedTo++;	
			
			// Reaching the point exactly at its reference time counts as in time.
			if(checkingPoint.checkTimeStamp <= checkingPoint.timeStamp 
							&& checkingPoint.timeStamp != -1)
				isInTime	= true;
			else if(checkingPoint.checkTimeStamp > checkingPoint.timeStamp 
							&& checkingPoint.timeStamp != -1)
				isInTime	= false;
		}
		
		return isInTime;
	}
	
	@Override
	/**
	 * Parse the list of check points to string.
	 * 
	 * @return	string representing the list of check points.
	 */
	public String toString(){
		String result	= "";
		
		if(size() == 0)
			return result;
		
		// Builds "[distance](lat:lon,ts);(lat:lon,ts)". The distance header precedes only the
		// first point, and an empty list gives "" with no header.
		for(int i = 0; i < size(); i++){
			if(result.length() > 0)
				result += ";";
			else
				result += "[" + this.CHECKPOINTS_DISTANCE + "]";
			
			result += get(i).toString();
		}
		
		return result;
	}
	
	/**
	 * Convert a CheckPoints list to string.
	 * 
	 * @param cp	CheckPoints list to be parsed.
	 * @return		The parsed CheckPoints list.
	 */
	public static String convertCheckPointsToString(CheckPoints cp){
		if(cp == null)
			return "";
		return cp.toString();
	}
	
	/**
	 * Convert string into CheckPoints list.
	 * 
	 * @param s		Source string.
	 * @return		The convert circuit check points.
	 */
	public static CheckPoints convertStringToCheckPoints(String s){
		// E.g. "[500](1.0:2.0,60000);(…)" splits into "500" and the point list. Input must hold
		// the header and at least one point.
		s	= s.replace("[", "");
		String[] parts	= s.split("]");
		
		String[] checkPointsString	= parts[1].split(";");
		
		CheckPoints cp				= new CheckPoints();
		
		cp.CHECKPOINTS_DISTANCE	= Integer.parseInt(parts[0]);
		
		for(int i = 0; i < checkPointsString.length; i++){		
			// The argument is a CheckPoint, so the inherited add is used and parsed timestamps are
			// kept.
			cp.add(CheckPoint.convertStringToCheckPoint(checkPointsString[i]));
		}
		
		return cp;
	}
	
	public void reset(){
		// Clears up to and including index checkedTo, which is the first unreached point.
		// Reference timestamps are kept.
		for(int i = 0; i < size() && i <= checkedTo; i++){
			CheckPoint cp		= get(i);
			
			cp.isChecked		= false;
			cp.checkTimeStamp	= 0;
		}
		
		checkedTo	= 0;
	}
}
