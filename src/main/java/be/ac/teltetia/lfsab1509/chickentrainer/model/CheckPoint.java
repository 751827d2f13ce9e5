package be.ac.teltetia.lfsab1509.chickentrainer.model;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

/**
 * 
 * Check point model.
 * 
 */
public class CheckPoint implements TileProvider{

	/**
	 * The position of the checkpoint.
	 */
	public LatLng pos;
	
	/**
	 * When the next checkpoint or finish point was reached
	 * in regards to this one.
	 */
	public long timeStamp;
	/**
	 * Time at which this point was actually crossed; -1 is shown as "(Unreached)". The
	 * position-only constructor leaves it at 0.
	 */
	public long checkTimeStamp;
	
	/**
	 * Is this check point crossed.
	 */
	public boolean isChecked;
	
	/**
	 * Create a check point with a given position.
	 * @param position	The position of this check point.
	 */
	public CheckPoint(LatLng position){
		// -1 means "no reference time": the string form is "N/A", the time change counts as zero
		// and CheckPoints.checkNext returns null.
		timeStamp	= -1;
		isChecked	= false;
		pos			= position;
	}
	
	/**
	 * Create a check point with a given position and timestamp.
	 * 
	 * @param position	The position of this check point.
	 * @param time		The checkpoint timestamp.
	 */
	public CheckPoint(LatLng position, Long time){
		pos				= position;
		timeStamp		= time;
		checkTimeStamp	= time;
	}
	
	/**
	 * Get this checkpoint timestamp as a formatted string.
	 * 
	 * @return	timestamp as a formatted string.
	 */
	public String getTimeStampString(){
		if(timeStamp == -1){
			return "N/A";
		}else{
			return Circuit.timeStampToString(timeStamp);
		}
	}
	
	/**
	 * Get this checkpoint check timestamp as a formatted string.
	 * 
	 * @return	check timestamp as a formatted string.
	 */
	public String getCheckTimeStampString(){
		if(checkTimeStamp == -1){
			return "(Unreached)";
		}else{
			return Circuit.timeStampToString(checkTimeStamp);
		}
	}
	
	/**
	 * Get the time change at this checkpoint.
	 * 
	 * @return	time change as a formatted string.
	 */
	public String getTimeChange(){
		if(isChecked){
			String change	= "";		
			// Positive means later than the reference. E.g. timeStamp 60000 and checkTimeStamp
			// 65000 give 5000, shown with a "+".
			long intChange	= timeStamp == -1 ? 0 : checkTimeStamp - timeStamp;
			
			change	= Circuit.timeStampToString(intChange);
			
			// Only a change whose formatted text has no minus sign gets a "+" prefix.
			if(!change.contains("-")){
				change	= "+" + change;
			}
			
			return getCheckTimeStampString() + "(" + change + ")";
		}else{
			return getTimeStampString() + "(Unreached)";
		}
	}
	
	@Override
	/**
	 * Parse this checkpoint to string.
	 * 
	 * @return	checkpoint as a string.
	 */
	public String toString(){
		// Format "(lat:lon,timeStamp)". convertStringToCheckPoint parses exactly this, and
		// CheckPoints uses ";", "[" and "]" around it.
		String result	= "";
		
		result += "(";
		result += pos.latitude;
		result += ":";
		result += pos.longitude;
		result += ",";
		result += timeStamp;
		result += ")";
		
		return result;
	}
	
	/**
	 * Convert string into checkpoint object
	 * 
	 * @param s		Source string
	 * @return		The converted checkpoint object.
	 */
	public static CheckPoint convertStringToCheckPoint(String s){
		CheckPoint point	= null;
		
		s	= s.replace("(", "");
		s	= s.replace(")", "");
		
		String[] pointString	= s.split(",");
		
		String[] latLngString	= pointString[0].split(":");
		
		// Coordinates are parsed as float, so a round trip keeps only about 7 significant digits.
		LatLng pos				= new LatLng(Float.valueOf(latLngString[0]), Float.valueOf(latLngString[1]));
		
		Long timeStamp			= Long.valueOf(pointString[1]);
		
		// The two-argument constructor sets checkTimeStamp equal to timeStamp and leaves isChecked
		// false.
		point					= new CheckPoint(pos, timeStamp);
		
		return point;
	}

	@Override
	public Tile getTile(int x, int y, int zoom) {
		
		Tile result	= null;
		
		// n is the number of tiles per side at this zoom. x maps linearly to longitude and y maps
		// through the inverse Mercator formula. E.g. at zoom 1 (n = 2), x = 1 gives lon_min 0 and
		// lon_max 180.
		double n = Math.pow(2, zoom);
		
		double lon_min = x / n * 360.0 - 180.0;
		double lat_rad = Math.atan(Math.sinh(Math.PI * (1 - 2 * (y+1) / n)));
		double lat_min = 180.0 * lat_rad / Math.PI;

		double lon_max = (x+1) / n * 360.0 - 180.0;
		double lat_rad_max = Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n)));
		double lat_max = 180.0 * lat_rad_max / Math.PI;
		
		boolean isIn	= true;
		
		if(pos.latitude < lat_min
			|| pos.latitude > lat_max
			|| pos.longitude < lon_min
			|| pos.longitude > lon_max)
			isIn	= false;
		
		Log.w("CheckPointTileProvider", "Tile calculated: " +
						 "\nlat-min:" + lat_min +
						 "\nlat-max:" + lat_max +
						 "\nlat:"		+ pos.latitude +
						 "\nlon-min:" + lon_min +
						 "\nlon-max:" + lon_max +
						 "\nlon:"		+ pos.longitude +
						 "\nisIn:"	+ isIn);
		
		if(isIn){
			result	= NO_TILE;
		}else{
			result	= NO_TILE;
		}
				
		return result;
	}
}
