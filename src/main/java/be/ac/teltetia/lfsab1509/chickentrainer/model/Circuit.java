package be.ac.teltetia.lfsab1509.chickentrainer.model;

import android.location.Location;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Each point has one entry in circuitPointsTimes at the same index, and every add or remove must
 * keep them aligned. Times are in milliseconds; -1 or 0 means no time.
 */
public class Circuit extends ArrayList<LatLng> implements Serializable {
	private static final long serialVersionUID = 6791793905552905686L;
	private String circuitName;
	private CheckPoints checkpoints;
	private ArrayList<Long> circuitPointsTimes;
	
	private ArrayList<CircuitStatistics> history;
	
	/**
	 * Only this constructor creates checkpoints and circuitPointsTimes, and add needs both.
	 */
	public Circuit(){
		this("");
		checkpoints = new CheckPoints();
		circuitPointsTimes = new ArrayList<Long>();
	}
	
	public Circuit(String circuitName){
		setCircuitName(circuitName);
	}

	public void setCircuitName(String circuitName){
		this.circuitName = circuitName;
	}
	
	public String getCircuitName(){
		return circuitName;
	}
	
	/**
	 * Ajoute des points uniformément répartis le long du segment qui relie toAdd et le dernier point du circuit
	 * @param toAdd la prochaine Location du circuit
	 * @param timeStamp le timeStamp associé a toAdd en millisecondes
	 * @return true si les Location ont correctement été ajoutées au circuit
	 */
	public boolean add(Location toAdd, Long timeStamp){

		//si c'est le premier element du circuit, ou qu'on a déjà parcouru les CHECKPOINTS_DISTANCE mètres entre le dernier CheckPoint de la liste et les nouvelles coordonnées, on ajoute des CheckPoints
		toAdd.setAltitude(0);

		if (this.size() == 0){//le premier élément est un CheckPoint
			checkpoints.add(new CheckPoint(new LatLng(toAdd.getLatitude(), toAdd.getLongitude()), (long)0));
		}
		else {
			Location last = this.getLastLocation();
			float length = getLength(); //ne vaut 0 que quand il n'y a qu'un seul point ou pas de point (=> premier élément a la liste)
			float lengthLastToNew = toAdd.distanceTo(last);

			// With CHECKPOINTS_DISTANCE 100 and a path of 250 m, this gives 50, so a 180 m segment
			// gets checkpoints at 50 and 150 m along it. An exact multiple gives a full 100, not
			// 0, so no checkpoint repeats the last point.
			float biais = checkpoints.CHECKPOINTS_DISTANCE-(length%checkpoints.CHECKPOINTS_DISTANCE);//distance restante jusqu'au prochain CheckPoint
			for (int i=0;checkpoints.CHECKPOINTS_DISTANCE*i+biais<=lengthLastToNew;i++){
				// Interpolates linearly in degrees between the last point and the new one.
				double ratio = ((double)(biais+checkpoints.CHECKPOINTS_DISTANCE*i))/((double)(lengthLastToNew));
				double loclat, loclon;
				loclat = (1-ratio)*last.getLatitude()+ratio*toAdd.getLatitude();//formule pour calculer les latitudes des checkpoints géographiquement uniformes
				loclon = (1-ratio)*last.getLongitude()+ratio*toAdd.getLongitude();//formule pour calculer les longitudes des checkpoints géographiquement uniformes
				checkpoints.add(new CheckPoint(new LatLng(loclat, loclon), timeStamp));
				//ne l'ajoute que comme point intermédiaire si ce n'est pas le dernier point!
				if (checkpoints.CHECKPOINTS_DISTANCE*i+biais<lengthLastToNew){
					// A checkpoint landing exactly on toAdd is not inserted here, because toAdd
					// itself is appended at the end.
					super.add(new LatLng(loclat, loclon));
					circuitPointsTimes.add(timeStamp);
				} 
			}
		}

		//filtre 
		if (this.size()>=2){//si la taille est >= 2	
			//coupe les angles saillants
			Location beforeLast = this.getLocation(this.size()-2);
			Location last = this.getLastLocation();
			float beforeLastTolast = beforeLast.distanceTo(last);
			float lastToNew = last.distanceTo(toAdd);
			float beforeLastToNew = beforeLast.distanceTo(toAdd);
			// The law of cosines gives the angle at the last point. A zero-length side makes this
			// NaN or infinite, acos returns NaN, the test is false and the point is kept.
			double cosAngle = (Math.pow(beforeLastTolast, 2)+Math.pow(lastToNew, 2)-Math.pow(beforeLastToNew,2))/(2f*beforeLastTolast*lastToNew);
			boolean mustBeRemoved =  Math.acos(cosAngle)>2.792526803190927;//si l'angle entre les 3 derniers points est > 160 degrés
			// An angle near 180 degrees means the last point lies almost on the straight line. A
			// point that is the latest checkpoint is never removed.
			if (mustBeRemoved && !checkpoints.get(checkpoints.size()-1).pos.equals(new LatLng(last.getLatitude(),last.getLongitude()))){
				// The point and its time are removed together so both lists stay the same length.
				this.remove(this.size()-1);//=>dans ce cas on enlève l'élément du circuit
				circuitPointsTimes.remove(circuitPointsTimes.size()-1);
			}
		}

		return super.add(new LatLng(toAdd.getLatitude(), toAdd.getLongitude())) && circuitPointsTimes.add(timeStamp);//ajoute finalement le nouveau point

	}
	
	public boolean add(Location toAdd){
		return add(toAdd,(long)-1);
	}

	/**
	 * Routes plain list adds through the filtering add. Internal code uses super.add to avoid
	 * recursion.
	 */
	@Override
	public boolean add(LatLng ll){
		Location l = new Location("gps");
		l.setLatitude(ll.latitude);
		l.setLongitude(ll.longitude);
		return add(l);
	}

	/**
	 * Renvoie la dernière coordonnées du circuit
	 * @return les coordonnées de la dernière LatLng du circuit, ou null si le circuit est vide
	 */
	public LatLng getLast(){
		return size()==0?null:this.get(this.size()-1);
	}
	
	/**
	 * Renvoie la dernière coordonnées du circuit
	 * @return les coordonnées de la derniere Location du circuit, ou null si le circuit est vide
	 */
	public Location getLastLocation(){
		return getLocation(this.size()-1);
	}
	
	/**
	 * Renvoie la position i du circuit
	 * @return les coordonnées du point correspondant à la position i du circuit, ou null si le circuit est vide
	 */
	public Location getLocation(int i){
		Location l;
		
		// The result is null only for an empty circuit. A bad index on a non-empty circuit throws
		// IndexOutOfBoundsException.
		if (size()==0) l=null;
		else{
			l = new Location("gps");
			LatLng ll=this.get(i);
			l.setLatitude(ll.latitude);
			l.setLongitude(ll.longitude);
		}
		
		return l;
	}

	/**
	 * renvoie la longueur du circuit
	 * @return la longueur du circuit, en mètres
	 */
	public float getLength(){
		float length=0;
		int i=1;
		while (i<size()){
			length += this.getLocation(i).distanceTo(this.getLocation(i-1));
			i++;
		}
		return length;
	}
	
	public void setCheckPoints(CheckPoints cp){
		checkpoints = cp;
	}
	
	public CheckPoints getCheckPoints(){
		return checkpoints;
	}
	
	public ArrayList<Long> getTimeStamps(){
		return circuitPointsTimes;
	}
	
	/**
	 * Permet de recalculer les timestamps des points du circuit
	 **/
	public void recalculateTimeStamps(){
		// Runs only once every checkpoint has been reached and there is more than one checkpoint.
		if (checkpoints.size()>1 && checkpoints.checkedTo>=checkpoints.size()){
			if (checkpoints.get(checkpoints.size()-1).timeStamp!=checkpoints.get(checkpoints.size()-1).checkTimeStamp){
				
				// With no earlier reference times, the new check times become the reference.
				if (checkpoints.get(checkpoints.size()-1).timeStamp<=0){
					for (CheckPoint cp : checkpoints)
						cp.timeStamp = cp.checkTimeStamp;
				}
				
				float length = 0;//longueur parcourue
				ArrayList<Long> newTimes=new ArrayList<Long>();
				
				//ajoute le timeStamp de départ
				newTimes.add((long) 0);
				for (int i=1;i<size();i++){
					Location lastloc =  getLocation(i-1);
					Location newloc =  getLocation(i);
					length+=lastloc.distanceTo(newloc);
					
					Long lastTime = circuitPointsTimes.get(i-1);
					Long time = circuitPointsTimes.get(i);
					if (time!=-1 && time!=0){//le point possede un timeStamp, cad un point avec un timestamp initial
						// (int) applies to length before dividing, so 230 m with a distance of 100
						// selects checkpoints 2 and 3.
						CheckPoint lastCheckPoint = checkpoints.get((int)length/checkpoints.CHECKPOINTS_DISTANCE);
						CheckPoint nextCheckPoint = checkpoints.get((int)length/checkpoints.CHECKPOINTS_DISTANCE+1);
						long previousTimeBetweenCP = nextCheckPoint.timeStamp-lastCheckPoint.timeStamp;
						long newTimeBetweenCP = nextCheckPoint.checkTimeStamp-lastCheckPoint.checkTimeStamp;
						// With an old interval of 20000 ms and a new one of 15000 ms, the ratio is
						// 0.75, so a 4000 ms gap becomes 3000 ms. An old interval of 0 ms keeps the gaps.
						float ratio = previousTimeBetweenCP==0?1:(float)newTimeBetweenCP/(float)previousTimeBetweenCP;
						long previousTimeBetweenPoints = time-lastTime;
						long newTimeBetweenPoints = (long) (previousTimeBetweenPoints*ratio);
						long newTime = newTimes.get(i-1)+newTimeBetweenPoints;
						newTimes.add(newTime);
					}
					else{//le point N'A PAS de timeStamp.
						//on se place soit sur le checkpoint précédent, soit sur le suivant
						CheckPoint lastCheckPoint = checkpoints.get((int)length/checkpoints.CHECKPOINTS_DISTANCE);
						CheckPoint nextCheckPoint = checkpoints.get((int)length/checkpoints.CHECKPOINTS_DISTANCE+1);
						long newTimeBetweenCP;
						
						if ((int)length/checkpoints.CHECKPOINTS_DISTANCE+1 == checkpoints.size()-1){//on se trouve entre l'avant dernier checkPoint et la fin : on les repartit uniformément
							newTimeBetweenCP = nextCheckPoint.checkTimeStamp-lastCheckPoint.checkTimeStamp;
							float ratio = (length%checkpoints.CHECKPOINTS_DISTANCE)/(getLength()-length+length%checkpoints.CHECKPOINTS_DISTANCE);
							long newTime = (long) (lastCheckPoint.checkTimeStamp+newTimeBetweenCP*ratio);
							newTimes.add(newTime);
						}
						else{//dans le cas normal, on interpole entre le checkpoint précédent et suivant
							int dist = (int) (length%checkpoints.CHECKPOINTS_DISTANCE);
							float ratio = (float)dist/(float)checkpoints.CHECKPOINTS_DISTANCE;
							
							newTimeBetweenCP = nextCheckPoint.checkTimeStamp-lastCheckPoint.checkTimeStamp;
							long newTime = (long) (lastCheckPoint.checkTimeStamp+newTimeBetweenCP*ratio);
							newTimes.add(newTime);
						}
					}
				}
				// The results are kept only if the final time is positive; otherwise times and
				// checkpoints are left unchanged.
				if (newTimes.get(newTimes.size()-1)>0){
					circuitPointsTimes = newTimes;
					for (CheckPoint cp: checkpoints)
						cp.timeStamp = cp.checkTimeStamp;
				}
			}//sinon, le set est toujours a jour, pas besoin de le recalculer
		}
	}

	public void resetCheckPoints(){
		CheckPoints cp = getCheckPoints();
		cp.reset();
	}
	
	
	public void putCheckPointsTimeStamp(CheckPoints newCP){
		for (int i=0;i<newCP.size() && i<checkpoints.size();i++){
				checkpoints.get(i).timeStamp=newCP.get(i).timeStamp;
		}	
	}
	
	public void putTimeStamp(int i, long time){
		circuitPointsTimes.set(i, time);
	}

	public CircuitStatistics getStatistics(){
		CircuitStatistics cs = new CircuitStatistics();
		cs.circuit = getCircuitName();
		cs.finished = checkpoints.checkedTo==checkpoints.size();
		cs.length = (int) getLength();
		// With checkedTo 3 and a distance of 100, the reached length is 200 m.
		cs.reachedLength = cs.finished?cs.length:(checkpoints.checkedTo-1)*checkpoints.CHECKPOINTS_DISTANCE;
		cs.lastTime = checkpoints.get(checkpoints.size()-1).timeStamp;
		cs.newTime = checkpoints.checkedTo==0?0:checkpoints.get(checkpoints.checkedTo-1).checkTimeStamp;
		// Converts metres and milliseconds to km/h: 5000 m in 1800000 ms gives 10.
		cs.averageSpeed = cs.lastTime==-1?-1:cs.length/1000f/(cs.lastTime/(1000f*60f*60f));
		// Truncates to two decimals, so 12.349 becomes 12.34.
		cs.averageSpeed = ((int)(cs.averageSpeed*100))/100f;
		cs.newAverageSpeed = cs.reachedLength/1000f/(cs.newTime/(1000f*60f*60f));
		cs.newAverageSpeed = cs.reachedLength==0?0:((int)(cs.newAverageSpeed*100))/100f;
		// A NaN speed is reported as -1.
		if (Float.isNaN(cs.newAverageSpeed)) cs.newAverageSpeed=-1;
		return cs;
	}
	
	/**
	 * Loaded from Controller on the first call; the result may stay null.
	 */
	public ArrayList<CircuitStatistics> getHistory(){
		if (history==null)
			history = Controller.getCircuitStatistics(circuitName);
		return history;
	}
	
	public void addStatisticsToHistory(CircuitStatistics stat){
		if (history==null)
			history = Controller.getCircuitStatistics(circuitName);
		if (history!=null)
			history.add(stat);
	}
	
	@Override
	public String toString(){
		String s = "";
		for (int i=0;i<size();i++){
			LatLng l = get(i);
			long time = circuitPointsTimes.get(i);
			if (!s.equals(""))
				s+=";";
			s+="("+l.latitude+":"+l.longitude+","+time+")";
		}
		return s;
	}
	
	/**
	 * convertit chaque points du circuit donnés en String constitutée des coordonnées et de leurs timeStamp respectifs 
	 * dans le format (latitude:longitude,timeStamp)
	 * @param c
	 * @return la chaine de char contenant le String associé au circuit donné en argument
	 */
	public static String convertPositionsToString(Circuit c){
		return c==null?"":c.toString(); 
	}
	
	/**
	 * parse le string en entrée et le converti en un circuit
	 * @param s
	 * @return le circuit associé à s
	 */
	public static Circuit convertStringToPositions(String s, int cpDistance){
		Circuit c = new Circuit();
		// Must be set before any add, because add places checkpoints using this distance.
		c.checkpoints.CHECKPOINTS_DISTANCE = cpDistance;
		// An empty string still gives one empty field, which makes parseFloat throw.
		String[] posSplit = s.split(";");
		for (int i=0;i<posSplit.length;i++){//parcours tous les points du string
			String[] postime = posSplit[i].replace("(", "").replace(")", "").split(",");
			String[] pos = postime[0].split(":");
	    	Location l = new Location("gps");
	    	l.setLatitude(Float.parseFloat(pos[0]));
	    	l.setLongitude(Float.parseFloat(pos[1]));
	    	int length = (int)c.getLength();
			// Points go through the filtering add, so the result can hold fewer points than the
			// string.
			c.add(l,Long.parseLong(postime[1]));
			if ((int)c.getLength()/cpDistance > length/cpDistance)
				System.err.print(""+c.getLength());
		}
		LatLng last = c.getLast();
		if (last!=null)
			c.checkpoints.add(last);
		return c;
	}
	
public static String lengthToString(long length){
		// Metres to kilometres with three zero-padded decimals: 5007 gives "5,007".
		return length/1000+","+((length%1000)<100?("0"+((length%100)<10? ("0"+(length%10)):(length%100))):(length%1000));
	}

public static String timeStampToString(long timeStamp){
// 83456 ms gives "1:23.456".
long timeStampMin = (timeStamp/1000)/60;
long timeStampSecTens = (timeStamp/1000)%60/10;
long timeStampSec = ((timeStamp/1000)%60)%10;
long timeStampTensSec = (timeStamp%1000)/100;
long timeStampCentSec = (timeStamp%100)/10;
long timeStampMiliSec = (timeStamp%10);
	
String timeStampString = timeStampMin //minute
+ ":" 
+ timeStampSecTens //première dizaine de secondes
+ timeStampSec //unité de secondes
+ "."
+ timeStampTensSec //dixièmes de secondes
+ timeStampCentSec //centièmes de secondes
+ timeStampMiliSec; //milisecondes
	
	// For negative input each part carries its own '-'. All are stripped and one is prefixed:
	// -1500 gives "-0:01.500".
	if (timeStamp<0) timeStampString="-"+timeStampString.replace("-", "");
	return timeStampString;
}
	
}
