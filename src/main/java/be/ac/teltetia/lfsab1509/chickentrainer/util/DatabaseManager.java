/*
 * Wraps one SQLite database opened through DatabaseHelper and reads and writes its tables: users
 * with their chicken statistics, remember flag and maj time; circuits stored as serialized
 * position and checkpoint strings; per-session statistics; and voice file numbers. String
 * arguments are bound as ? parameters, and most queries wrap table and column names in QUOTE.
 * Dates are written and parsed with DEFAULT_SIMPLE_DATE_FORMAT, so text ordering in ORDER BY date
 * follows time order. Most methods catch every exception, print a message and return null, 0, -1,
 * "NULL" or an empty array, so callers must check these results.
 */
package be.ac.teltetia.lfsab1509.chickentrainer.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import be.ac.teltetia.lfsab1509.chickentrainer.database.DatabaseHelper;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CheckPoints;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Circuit;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CircuitStatistics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DatabaseManager {
	/**
	 * Fields run from year down to second with fixed widths, so stored dates sort as text in time
	 * order.
	 */
	public static final String DEFAULT_SIMPLE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String SEPARATOR = " ";
	/**
	 * Wrapped around table and column names in the SQL strings below.
	 */
	public static final String QUOTE = "\"";

	public SQLiteDatabase database;
	

	public DatabaseManager(Context context) {
		DatabaseHelper dbHelp = new DatabaseHelper(context);
	    // All methods, including inserts, updates and deletes, go through this one handle.
	    database = dbHelp.getReadableDatabase();
	    
	}

	/**
	 * Add a new User into the User Table
	 * @param username : username of the new user
	 * @param password	: pw associat to the username
	 * @param date	: creation date
	 * @param chickenName : name of the new user's chicken
	 * @return : true if the user has been inserted, false if it already exists
	 */

	public Boolean insertUser(String username,String password,Date date,String chickenName) {
		// Stays null if an exception is caught, so a null result means failure rather than an
		// existing user.
		Boolean bool = null;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_SIMPLE_DATE_FORMAT, Locale.getDefault());
			GregorianCalendar today = new GregorianCalendar();
			Date d = today.getTime();
			if (!isExistingUser(username)) {
				ContentValues values = new ContentValues();
				values.put("username", username);
				// Only the String.hashCode of the password is stored; connectUser and updateUser
				// hash the same way, so all three must change together.
				values.put("password", password.hashCode());
				values.put("date", simpleDateFormat.format(date));
				values.put("ChickenName", chickenName);
				values.put("remember", "false");

				///////////////************* Chicken Statistics *************///////////////
				int strength = 10;
				int stamina = 10;
				int speed = 10;
				// Every new chicken starts at 10 strength, stamina and speed.
				values.put("strength", strength);
				values.put("stamina", stamina);
				values.put("speed", speed);
				// maj gets the current time, while the date column takes the date passed in.
				values.put("maj", simpleDateFormat.format(d));
				/////////////////************* End of Chicken Statistics **************////////////
				database.insert("User_table", null, values);
				bool = true;
			}
			else
			{
				bool = false;
			}
		} catch (Exception e) {
			System.err.println("Error create user");
		}
		return bool;
	}

	/**
	 * Verify if the user has entered a valid username and password
	 * @param username :	username of the new user
	 * @param password :	pw associat to the username
	 * @return :	true if the user is valid, false if it not
	 */

	public Boolean connectUser(String username,String password) {
		Boolean bool = null;
		try {
			// Counts rows whose username matches and whose password column equals the hash as a
			// decimal string, e.g. a hash of -42 is sent as "-42"; no row gives false, an
			// exception gives null.
			String c ="SELECT "+ QUOTE + "username" + QUOTE + "," + QUOTE + "password" + QUOTE + " FROM "+ QUOTE + "User_table" + QUOTE + " WHERE " + QUOTE+ "username" + QUOTE + "=?" + " AND " + QUOTE + "password" + QUOTE + "=?";
			Cursor cursor = database.rawQuery(c, new String[]{String.valueOf(username), String.valueOf(password.hashCode())});
			int i = cursor.getCount();
			cursor.close();
			if(i==0)
				bool = false;
			else
				bool = true;
		}catch (Exception e) {
			System.err.println("Error connect user");
		}
		return bool;
    }

    /**
     * Update the password and the remember flag of an existing user
     * @param username	username of the user
     * @param password	new pw associat to the username
     * @param newRemember	whether the user must be remembered
     * @return : true if the user has been updated, false if it does not exist
     */

    public Boolean updateUser(String username,String password, boolean newRemember) {
        Boolean bool = null;
        try {
            // The password hash and the remember flag are rewritten together; remember is stored
            // as the text "true" or "false", which getRememberUsers matches.
            if(isExistingUser(username))
            {
                ContentValues values = new ContentValues();
                values.put("password",password.hashCode());
                values.put("remember",""+newRemember);
                database.update("User_table", values, QUOTE + "username" + QUOTE + "=?", new String[]{String.valueOf(username)});
                bool = true;
            }
            else
            {
                bool = false;
            }
        }catch (Exception e) {
            System.err.println("Error update user");
        }
        return bool;
    }

    /**
     * Update the statistics of the chicken of an existing user
     * @param username	username of the user
     * @param strength	new strength of the chicken
     * @param stamina	new stamina of the chicken
     * @param speed	new speed of the chicken
     * @return :	true if the chicken has been updated, false if the user does not exist
     */

    public Boolean updateChicken(String username, int strength, int stamina, int speed) {
        Boolean bool = null;
        try {
            // Overwrites all three statistics for that username; maj is not changed here,
            // upLastMaj does that.
            if(isExistingUser(username))
            {
                ContentValues values = new ContentValues();
                values.put("strength", strength);
                values.put("stamina", stamina);
                values.put("speed", speed);

                database.update("User_table", values, QUOTE + "username" + QUOTE + "=?", new String[]{String.valueOf(username)});
                bool = true;
            }
            else
            {
                bool = false;
            }
        }catch (Exception e) {
            System.err.println("Error update user");
        }
        return bool;
    }

	/**
	 * Verify if this username is in the database
	 * @param username	username of the user
	 * @return		true if the username exist in the table user, false if it not
	 */

	public Boolean isExistingUser(String username) {
		Boolean bool = null;
		try {
			// Existence is decided by the row count for the username; insertUser, updateUser,
			// updateChicken and upLastMaj call this before writing.
			String c = "SELECT " + QUOTE + "username" + QUOTE + " FROM " + QUOTE + "User_table" + QUOTE + " WHERE " + QUOTE + "username" + QUOTE + " = ?";
			Cursor cursor = database.rawQuery(c, new String[]{String.valueOf(username)});
			int i = cursor.getCount();
			cursor.close();
			if (i == 0) bool = false;
			else bool = true;
		} catch (Exception e) {
			System.err.println("Error existing user");
		}
		return bool;
	}

	/**
	 * 	Get all the users in the current database for which remember is true
	 *
	 * @return : String[] containing usernames of users for which remember is true
	 */

	public String[] getRememberUsers() {

		// Selects users whose remember text is "true" as written by updateUser.
		String query = "SELECT " + QUOTE + "username" + QUOTE + " FROM " + QUOTE + "User_table" + QUOTE + " WHERE " + QUOTE + "remember" + QUOTE + "=" + QUOTE + "true" + QUOTE;
		String[] usernamesRemember;
		try {
			Cursor cursor = database.rawQuery(query, null);
			// The array is sized from the row count and filled by cursor position, so row n goes
			// to index n; an exception returns an empty array rather than null.
			usernamesRemember = new String[cursor.getCount()];
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					int currentPos = cursor.getPosition();
					usernamesRemember[currentPos] = cursor.getString(cursor.getColumnIndex("username"));
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (Exception e) {
			System.err.println("Error get remember users");

			usernamesRemember = new String[0];

		}
		return usernamesRemember;
	}


	/**
	 *	Get the chickenStatistics
	 *
	 * @param username :	usersname of the current user
	 * @return :	array containing the statistics of the chicken
	 */

	public int[] getChickenStatistics(String username) {
		int[] stats;
		try {
			String c = "SELECT " + QUOTE + "strength" + QUOTE + " , " + QUOTE + "stamina" + QUOTE + " , " + QUOTE + "speed" + QUOTE + " FROM " + QUOTE + "User_table" + QUOTE + " WHERE " + QUOTE + "username" + QUOTE + "=?";
			Cursor cursor = database.rawQuery(c, new String[]{String.valueOf(username)});
			// Order is strength, stamina, speed. An unknown username leaves all three at 0, while
			// an exception returns an empty array, so callers should check the length.
			stats = new int[3];
			if (cursor.moveToFirst()) {
				stats[0] = cursor.getInt(cursor.getColumnIndex("strength"));
				stats[1] = cursor.getInt(cursor.getColumnIndex("stamina"));
				stats[2] = cursor.getInt(cursor.getColumnIndex("speed"));
			}
			cursor.close();
		} catch (Exception e) {
			System.err.println("Error get chicken statistics");
			stats = new int[0];
		}
		return stats;
	}

	/**
	 * Get the Chicken name
	 *
	 * @param username :	username of the current user
	 * @return the chickenName
	 */

	public String getChickenName(String username) {
		String chickenName;
		try {
			String c = "SELECT " + QUOTE + "ChickenName" + QUOTE + " FROM " + QUOTE + "User_table"
					+ QUOTE +" WHERE " + QUOTE + "username" + QUOTE + "=?";
			Cursor cursor = database.rawQuery(c, new String[]{String.valueOf(username)});
			// The text "NULL" is returned both for an unknown username and on error.
			chickenName = "NULL";
			if (cursor.moveToFirst())
				chickenName = cursor.getString(0);
			cursor.close();
		} catch (Exception e) {
			System.err.println("Error get chickenName");
			chickenName = "NULL";
		}
		return chickenName;
	}

	/**
	 * Verify if the circuitname exists in the database for the current user
	 *
	 * @param username :	username of the current user
	 * @param circuitname :	name of the current circuit
	 * @return :	true if a circuit exists in the database with the associated username and Circuitname, false if it not
	 */

	public Boolean isExistingCircuit(String username,String circuitname) {
		Boolean bool = null;
		try {
			// A circuit is identified by the pair of name and user, so two users may each own a
			// circuit with the same name.
			String c = "SELECT " + QUOTE +  "name" + QUOTE + " FROM " +
					QUOTE + "Circuit_table" + QUOTE + " WHERE " + QUOTE + "name" + QUOTE + " = ?" +
					" AND " + QUOTE + "user" + QUOTE + " = ?";
			Cursor cursor = database.rawQuery(c, new String[]{String.valueOf(circuitname), String.valueOf(username)});
			int i = cursor.getCount();
			cursor.close();
			if (i == 0) bool = false;
			else bool = true;
		} catch (Exception e) {
			System.err.println("Error existing circuit");
		}

		return bool;
	}

	/**
	 * Fetch a circuit in the database with a username and a Circuitname
	 *
	 * @param username :	username of the current user
	 * @param circuitname :	name of the current circuit
	 * @return :	the circuit of the database
	 */

	public Circuit getCircuit(String username,String circuitname) {

		String query = "SELECT " + QUOTE + "circuit" + QUOTE + " , " + QUOTE + "checkpoints" + QUOTE + " FROM " +
				QUOTE + "Circuit_table" + QUOTE + " WHERE " + QUOTE + "name" + QUOTE + " = ?" +
				" AND " + QUOTE + "user" + QUOTE + " = ?";
        Circuit circuit;
		try {
			Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(circuitname), String.valueOf(username)});
			int i = cursor.getCount();
			// The result is null when the pair is not found or on any error.
			if (i == 0) {
				cursor.close();
                circuit = null;
			} else {
				cursor.moveToFirst();
				int CircuitIndex = cursor.getColumnIndex("circuit");
				String result = cursor.getString(CircuitIndex);
				int cpIndex = cursor.getColumnIndex("checkpoints");
				String cpString = cursor.getString(cpIndex);
				// Checkpoints are parsed first because their CHECKPOINTS_DISTANCE is needed to
				// rebuild the positions; their timestamps are then copied onto the circuit.
				CheckPoints cp = CheckPoints.convertStringToCheckPoints(cpString);
				circuit = Circuit.convertStringToPositions(result, cp.CHECKPOINTS_DISTANCE);
				circuit.setCircuitName(circuitname);
				circuit.putCheckPointsTimeStamp(cp);
				cursor.close();
			}
		} catch (Exception e) {
			System.err.println("Error existing circuit");
            circuit = null;
		}
		return circuit;
	}

	/**
	 *	Save the current circuit in the database
	 *
	 * @param username	: 	    username of the current user
	 * @param circuitname	:   name of the current circuit
	 * @param date : 	        date of the current circuit
	 * @param circuit	:	    circuit to save in the database
	 * @return	:	            true if the circuit has been saved correctly, false if it not
	 */

	public Boolean saveCircuit(String username, String circuitname, Date date,
							   Circuit circuit) {
		Boolean bool = null;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_SIMPLE_DATE_FORMAT, Locale.getDefault());

			// Refuses to overwrite: an existing name for this user gives false and nothing is
			// written; updateCircuit handles that case.
			if (!isExistingCircuit(username, circuitname)) {
				ContentValues values = new ContentValues();
				values.put("name", circuitname);
				values.put("user", username);
				// The (long) cast drops any fractional part of the length before storage.
				values.put("Length", (long) circuit.getLength());
				values.put("datetime", simpleDateFormat.format(date));
				values.put("circuit", Circuit.convertPositionsToString(circuit));
				values.put("checkpoints", CheckPoints.convertCheckPointsToString(circuit.getCheckPoints()));
				// insert returns -1 on failure, which maps to false.
				bool = (database.insert("Circuit_table",null,values) == -1) ? false : true;
			}
			else
			{
				bool = false;
			}

		} catch (Exception e) {
			System.err.println("Error update circuit");
		}
		return bool;
	}

    /**
     * Update the circuit to the given one in the data_base
     */
    public Boolean updateCircuit(String username, String circuitname, Date date,
                                 Circuit circuit) {
        Boolean bool = null;
        try {
            // Only Length, circuit and checkpoints are replaced; the row keeps its name, user and
            // datetime.
            if (isExistingCircuit(username, circuitname)) {
                ContentValues values = new ContentValues();
                values.put("Length", (long) circuit.getLength());
                values.put("circuit", Circuit.convertPositionsToString(circuit));
                values.put("checkpoints", CheckPoints.convertCheckPointsToString(circuit.getCheckPoints()));
                bool = (database.update("Circuit_table", values,
                        QUOTE + "user" + QUOTE + "=?" + " AND "
                        + QUOTE + "name" + QUOTE + "=?",
                        new String[]{String.valueOf(username), String.valueOf(circuitname)}) == -1)?false:true;
            }
            else
            {
                bool = false;
            }

        } catch (Exception e) {
            System.err.println("Error update circuit");
        }
        return bool;
    }
	
	public Boolean saveCircuitStatistics(String username, String circuitname, Date date,
										 CircuitStatistics stat){
		Boolean b = null;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_SIMPLE_DATE_FORMAT, Locale.getDefault());
            // Sessions with no distance covered are not stored, e.g. reachedLength 0 returns false
            // with no row added.
            if(stat.reachedLength<=0){
                b = false;
            } else {
                ContentValues values = new ContentValues();
                values.put("user", username);
                values.put("circuit", circuitname);
                values.put("sport", stat.sport);
                values.put("date", simpleDateFormat.format(date));
                // finished is stored as the text "true" or "false", which the readers turn back
                // with Boolean.parseBoolean.
                values.put("finished", "" + stat.finished);
                values.put("avg_speed", stat.newAverageSpeed);
                values.put("length", stat.reachedLength);
                values.put("time", stat.newTime);
                b = (database.insert("Statistics_table", null, values) == -1) ? false : true;
            }
		}catch (Exception e){
			System.err.println("Error saving circuit statistics");
		}
		return b;
	}
	
	public ArrayList<CircuitStatistics> getCircuitStatistics(String username, String circuitname){
		ArrayList<CircuitStatistics> result;
		try {
			// Returns every session for this user and circuit, with no ordering requested.
			String query = "SELECT "  + QUOTE + "sport" + QUOTE + " , " + QUOTE + "date" + QUOTE + " , " +
					QUOTE + "length" + QUOTE + " , " + QUOTE + "time" + QUOTE + " , " +
					QUOTE + "avg_speed" + QUOTE + " , " + QUOTE + "finished" + QUOTE + " FROM " + QUOTE + "Statistics_table" + QUOTE + " WHERE "
					+ QUOTE + "user" + QUOTE + " = ?" + " AND "
					+ " " + QUOTE + "circuit" + QUOTE + "=?";
			Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(username), String.valueOf(circuitname)});
			result = new ArrayList<CircuitStatistics>();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_SIMPLE_DATE_FORMAT, Locale.getDefault());
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					CircuitStatistics cs = new CircuitStatistics();
					// A date that fails to parse throws out of the loop into the outer catch, so
					// the whole list becomes null; getHistory instead leaves just that date unset.
					cs.date = simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex("date")));
					cs.newAverageSpeed = cursor.getFloat(cursor.getColumnIndex("avg_speed"));
					cs.newTime = cursor.getLong(cursor.getColumnIndex("time"));
					cs.reachedLength = cursor.getInt(cursor.getColumnIndex("length"));
					cs.sport = cursor.getInt(cursor.getColumnIndex("sport"));
					cs.finished = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("finished")));
					// circuit comes from the argument since it is not selected.
					cs.circuit = circuitname;
					result.add(cs);
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (Exception e) {
			System.err.println("Error getting circuit statistics");
			result = null;
		}
		return result;
	}

	public long getCircuitLength(String username, String circuitname){
        long length;
		String query = "SELECT "  + QUOTE + "Length" + QUOTE +
                " FROM " + QUOTE + "Circuit_table" + QUOTE + " WHERE "
                + QUOTE + "name" + QUOTE + "=?" + " AND "
                + " " + QUOTE + "user" + QUOTE + "=?";
		try {
			Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(circuitname), String.valueOf(username)});
            // 0 stands for both an unknown circuit and an error.
            length = 0;
            if (cursor.moveToFirst())
                length = cursor.getLong(cursor.getColumnIndex("Length"));
			cursor.close();
		}catch (Exception e) {
			System.err.println("Error get chickenName");
			length = 0;
		}
		return length;
	}

	public String[] getCircuitsName(String username) {
		// Names of all circuits of this user, indexed by cursor position; an empty array when
		// there are none, null on error.
		String circNames[] = null;
		try {
			String c = "SELECT " + QUOTE + "name" + QUOTE + " FROM " + QUOTE
					+ "Circuit_table" + QUOTE + " WHERE " + QUOTE + "user"
					+ QUOTE + " = ?";
			Cursor cursor = database.rawQuery(c, new String[]{String.valueOf(username)});
			int i = cursor.getCount();
			circNames = new String[i];
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					int currentPos = cursor.getPosition();
					circNames[currentPos] = cursor.getString(cursor.getColumnIndex("name"));
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (Exception e) {
			System.err.println("Error getting circuit");
			circNames = null;
		}
		return circNames;
	}
	
	/**
	 * Removes the circuit row and every statistics row recorded for it; no exception is caught
	 * here, so a failure reaches the caller.
	 */
	public void deleteCircuit(String username, String circuitName){
		// Deletion in circuit table
		String whereClause = " user = ? AND name = ? ";
		database.delete("Circuit_table", whereClause, new String[]{String.valueOf(username), String.valueOf(circuitName)});
		// Deletion in statistics table
		whereClause = " user = ? AND circuit = ? ";
		database.delete("Statistics_table", whereClause, new String[]{String.valueOf(username), String.valueOf(circuitName)});
	}
	
	public CircuitStatistics[] getHistory(String username) {
		CircuitStatistics[] data;
		try {
			// Newest session first, relying on the date text format for the ordering.
			String query = "SELECT " + QUOTE + "date" + QUOTE + " , " + QUOTE + "circuit" + QUOTE + " , " +
					QUOTE + "finished" + QUOTE + " , " + QUOTE + "sport" + QUOTE + " , " +
					QUOTE + "length" + QUOTE + " , " + QUOTE + "time" + QUOTE + " , " +
					QUOTE + "avg_speed" + QUOTE + " FROM " +
					QUOTE + "Statistics_table" + QUOTE + " WHERE " + QUOTE + "user" + QUOTE
					+ " = ?" + " ORDER BY " + QUOTE + "date" + QUOTE + " DESC";
			Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(username)});
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_SIMPLE_DATE_FORMAT, Locale.getDefault());
			data = new CircuitStatistics[cursor.getCount()];

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					int currentPos = cursor.getPosition();
					data[currentPos] = new CircuitStatistics();
					// A bad date leaves that entry's date null, but the rest of the row is still
					// read.
					try {
						data[currentPos].date = simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex("date")));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					data[currentPos].circuit = cursor.getString(cursor.getColumnIndex("circuit"));
					data[currentPos].finished = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("finished")));
					data[currentPos].sport = cursor.getInt(cursor.getColumnIndex("sport"));
					data[currentPos].reachedLength = cursor.getInt(cursor.getColumnIndex("length"));
					data[currentPos].newTime = cursor.getLong(cursor.getColumnIndex("time"));
					data[currentPos].newAverageSpeed = cursor.getFloat(cursor.getColumnIndex("avg_speed"));
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (Exception e) {
			System.err.println("Error getting history");
			data = null;
		}
		return data;
	}
	
	/**
	 * Counts this user's sessions dated strictly after the current time minus 8 days, e.g. a
	 * session 7 days ago counts and one 9 days ago does not; -1 on error.
	 */
	public int getNumberOfTrain(String username) {
		int number;
		try {
			String query = "SELECT * FROM " + QUOTE + "Statistics_table" + QUOTE + " WHERE " + QUOTE + "user"
					+  QUOTE + " = ?" + " ORDER BY " + QUOTE + "date" + QUOTE + " DESC";
			Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(username)});
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_SIMPLE_DATE_FORMAT, Locale.getDefault());
			number = 0;
			GregorianCalendar calendar = new GregorianCalendar();
			Calendar today = Calendar.getInstance();
			calendar.setTime(today.getTime());
			calendar.add(Calendar.DATE, -8);
			Date d = calendar.getTime();
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					try {
						// An unparseable date is skipped without being counted.
						Date date = simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex("date")));
						if(date.after(d)) number ++;
					} catch (ParseException e) {
						e.printStackTrace();
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (Exception e) {
			System.err.println("Error getting number of train");
			number = -1;
		}
		return number;
	}

	public Date getLastTrain(String username){
		Date last;
		try {
			String query = "SELECT * FROM " + QUOTE + "Statistics_table" + QUOTE + " WHERE " + QUOTE + "user"
					+ QUOTE + " = ?" + " ORDER BY " + QUOTE + "date" + QUOTE + " DESC";
			Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(username)});
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_SIMPLE_DATE_FORMAT, Locale.getDefault());
			last = null;
			// With dates sorted newest first, the first row is the latest session; the result is
			// null when the user has none or its date cannot be parsed.
			if (cursor.moveToFirst()) {
				try {
					last = simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex("date")));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		} catch (Exception e) {
			System.err.println("Error getting number of train");
			last = null;
		}
		return last;
	}

	public Date getLastMaj(String username){
		Date last;
		try {
			String query = "SELECT * FROM " + QUOTE + "User_table" + QUOTE + " WHERE " + QUOTE + "username"
					+ QUOTE + " = ?";
			// Reads the maj time written by insertUser and upLastMaj; null for an unknown user or
			// on error.
			Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(username)});
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_SIMPLE_DATE_FORMAT, Locale.getDefault());
			last = null;
			if (cursor.moveToFirst()) {
				// Each pass parses the same column, so the result is that one stored value.
				for(int i = 0 ; i< 3; i++){
					last = simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex("maj")));
				}
			}
			cursor.close();
		} catch (Exception e) {
			System.err.println("Error get date of last update");
			last = null;
		}
		return last;
	}

	/**
	 * Returns a primitive false both for an unknown user and on error, never null.
	 */
	public boolean upLastMaj(String username,Date date){
		boolean res = false;
		try {
			if(isExistingUser(username))
			{
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_SIMPLE_DATE_FORMAT, Locale.getDefault());
				ContentValues values = new ContentValues();
				values.put("maj",simpleDateFormat.format(date));
				database.update("User_table", values, QUOTE + "username" + QUOTE + "=?", new String[]{String.valueOf(username)});
				res = true;
			}
		}catch (Exception e) {
			System.err.println("Error update last update");

		}
		return res;
	}

    public int getVoiceFileNumber(int number, boolean english, boolean french){
        int result;
        try {
            String[] yes_no = new String[]{"1","0"};
            // The flags are sent as "1" or "0": french true gives en_fr 1, so english gets
            // yes_no[1] "0" and french gets yes_no[0] "1"; french false sends english "1" and
            // french "0".
            int en_fr = (french)?1:0;
            // number is an int concatenated into the SQL text, while the two flags are bound.
            Cursor cursor = database.rawQuery("SELECT file FROM Voice_table WHERE number="
                    +number+" AND english=? AND french=?", new String[]{yes_no[en_fr], yes_no[(en_fr+1)%2]});
            // If no row matches, getInt on the empty cursor throws and the catch returns 0.
            cursor.moveToFirst();
            result = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            System.err.println("Error getting voice file");
            result = 0;
        }
        return result;
    }
	
}
