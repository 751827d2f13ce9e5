/*
 * Creates the application's schema the first time the database is opened and fills the voice table
 * with one row per spoken number and language. SQLiteOpenHelper calls onCreate only when no
 * database with this name exists yet, so the five CREATE TABLE statements and the voice rows run
 * once for each new database. onUpgrade does nothing, so a device that already holds the database
 * keeps its tables whatever version number is passed.
 */
package be.ac.teltetia.lfsab1509.chickentrainer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import be.ac.teltetia.lfsab1509.chickentrainer.database.DatabaseConstants.CIRCUIT_TABLE;
import be.ac.teltetia.lfsab1509.chickentrainer.database.DatabaseConstants.STATISTICS_TABLE;
import be.ac.teltetia.lfsab1509.chickentrainer.database.DatabaseConstants.USER_ACHIEVEMENT_TABLE;
import be.ac.teltetia.lfsab1509.chickentrainer.database.DatabaseConstants.USER_TABLE;
import be.ac.teltetia.lfsab1509.chickentrainer.database.DatabaseConstants.VOICE_TABLE;

/**
 * Creates the application's tables. Voice_table maps each spoken number (1 to 59) and language to
 * its raw sound, enN in English and frN in French.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * This is the highest spoken number: fillVoiceTable writes two rows for each number from 1 to
	 * 59, which makes 118 rows.
	 */
	public static final int SPOKEN_NUMBERS = 59;

	/**
	 * Kept so that insertVoice can look up raw resources while onCreate runs, which is after the
	 * constructor.
	 */
	private final Context context;

	public DatabaseHelper(Context context) {
		super(context, DatabaseConstants.DATABASE_NAME, null, DatabaseConstants.DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The user table is the only one with an autoincrement id. The other four tables have no
		// primary key at all.
		db.execSQL("CREATE TABLE " + USER_TABLE.TABLE_NAME + " ("
				+ DatabaseConstants._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ USER_TABLE.COLUMN.USER_NAME + " TEXT, "
				+ USER_TABLE.COLUMN.USER_PASS + " INTEGER, "
				+ USER_TABLE.COLUMN.REMEMBER_USER + " TEXT, "
				+ USER_TABLE.COLUMN.USER_DATE + " TEXT, "
				+ USER_TABLE.COLUMN.CHICKEN + " TEXT, "
				+ USER_TABLE.COLUMN.CHICKEN_SPEED + " INTEGER, "
				+ USER_TABLE.COLUMN.CHICKEN_STAMINA + " INTEGER, "
				+ USER_TABLE.COLUMN.CHICKEN_STRENGTH + " INTEGER, "
				+ USER_TABLE.COLUMN.CHICKEN_LASTMAJ + " TEXT)");
		// The language is stored as two 0/1 flag columns, and FILE holds a raw resource id, not a
		// file name.
		db.execSQL("CREATE TABLE " + VOICE_TABLE.TABLE_NAME + " ("
				+ VOICE_TABLE.COLUMN.NUMBER + " INTEGER, "
				+ VOICE_TABLE.COLUMN.FRENCH + " INTEGER, "
				+ VOICE_TABLE.COLUMN.ENGLISH + " INTEGER, "
				+ VOICE_TABLE.COLUMN.FILE + " INTEGER)");
		db.execSQL("CREATE TABLE " + CIRCUIT_TABLE.TABLE_NAME + " ("
				+ CIRCUIT_TABLE.COLUMN.USER_NAME + " TEXT, "
				+ CIRCUIT_TABLE.COLUMN.NAME + " TEXT, "
				+ CIRCUIT_TABLE.COLUMN.DATETIME + " TEXT, "
				+ CIRCUIT_TABLE.COLUMN.LENGTH + " INTEGER, "
				+ CIRCUIT_TABLE.COLUMN.DATA + " TEXT, "
				+ CIRCUIT_TABLE.COLUMN.CHECKPOINTS + " TEXT)");
		db.execSQL("CREATE TABLE " + USER_ACHIEVEMENT_TABLE.TABLE_NAME + " ("
				+ USER_ACHIEVEMENT_TABLE.COLUMN.USER + " TEXT, "
				+ USER_ACHIEVEMENT_TABLE.COLUMN.ACHIEVEMENT + " TEXT, "
				+ USER_ACHIEVEMENT_TABLE.COLUMN.STATUS + " TEXT)");
		db.execSQL("CREATE TABLE " + STATISTICS_TABLE.TABLE_NAME + " ("
				+ STATISTICS_TABLE.COLUMN.USER + " TEXT, "
				+ STATISTICS_TABLE.COLUMN.DATE + " TEXT, "
				+ STATISTICS_TABLE.COLUMN.TIME + " INTEGER, "
				+ STATISTICS_TABLE.COLUMN.SPORT + " INTEGER, "
				+ STATISTICS_TABLE.COLUMN.LENGTH + " INTEGER, "
				+ STATISTICS_TABLE.COLUMN.AVG_SPEED + " REAL, "
				+ STATISTICS_TABLE.COLUMN.FINISHED + " TEXT, "
				+ STATISTICS_TABLE.COLUMN.CIRCUIT + " TEXT)");
		// The seeding runs inside onCreate, so it belongs to the same transaction that
		// SQLiteOpenHelper opens around the table creation.
		fillVoiceTable(db);
	}

	private void fillVoiceTable(SQLiteDatabase db) {
		// The bounds are inclusive: numbers 1 to SPOKEN_NUMBERS each get an English row and a
		// French row.
		for (int number = 1; number <= SPOKEN_NUMBERS; number++) {
			insertVoice(db, number, true, "en" + number);
			insertVoice(db, number, false, "fr" + number);
		}
	}

	private void insertVoice(SQLiteDatabase db, int number, boolean english, String rawName) {
		ContentValues values = new ContentValues();
		values.put(VOICE_TABLE.COLUMN.NUMBER, number);
		// Exactly one flag is 1. An English row has ENGLISH 1 and FRENCH 0, and a French row has
		// the reverse.
		values.put(VOICE_TABLE.COLUMN.ENGLISH, english ? 1 : 0);
		values.put(VOICE_TABLE.COLUMN.FRENCH, english ? 0 : 1);
		// getIdentifier turns a name such as "en7" into its raw resource id and returns 0 when no
		// raw resource has that name. That id, 0 or not, is what gets stored.
		values.put(VOICE_TABLE.COLUMN.FILE, context.getResources().getIdentifier(rawName, "raw", context.getPackageName()));
		db.insert(VOICE_TABLE.TABLE_NAME, null, values);
	}

	/** Only version 1 exists, so there is nothing to upgrade from. */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
