package be.ac.teltetia.lfsab1509.chickentrainer.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.Toast;

import be.ac.teltetia.lfsab1509.chickentrainer.R;
import be.ac.teltetia.lfsab1509.chickentrainer.connection.ConnectionManager;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Circuit;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CircuitStatistics;
import be.ac.teltetia.lfsab1509.chickentrainer.model.User;
import be.ac.teltetia.lfsab1509.chickentrainer.util.DatabaseManager;
import be.ac.teltetia.lfsab1509.chickentrainer.util.ResourcesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This controller describes methods used by the application.
 */
public class Controller {
    public final static String imageDirectory = File.separatorChar
            + "ChickenTrainer" + File.separatorChar;
    public final static String imageFullDirectory = Environment.getExternalStorageDirectory().getPath()
            + imageDirectory;
    public static ResourcesManager resources;
    public static User currentUser;
    public static Context applicationContext;
    public static DatabaseManager databaseAccess;
    public static ConnectionManager connectionManager;
    public static boolean debugging = false;
    public static boolean isSongOn = true;
    public static MediaPlayer backgroundSound;

    /**
     * Saves the application context so we can use it later (e.g. when updating the language).
     * @param context the application context.
     */
    public static void restoreApplicationContext(Context context) {
        if (applicationContext == null) {
            applicationContext = context;
        }
    }

    /**
     * Links to the database.
     */
    public static void restoreDatabaseAccess() {
        if (applicationContext !=null && databaseAccess == null) {
            databaseAccess = new DatabaseManager(applicationContext);
        }
    }

    /**
     * Used to check if the given user already exist in database.
     * @param username to check
     * @return True if it exists or false if it does not.
     */
    public static Boolean isExistingUser(String username) {
        restoreDatabaseAccess();
        return databaseAccess.isExistingUser(username);
    }

    /**
     * Gives all users with option "Remember me" set at True.
     * @return a String[] of these users.
     */
    public static String[] getRememberUsers() {
        restoreDatabaseAccess();
        return databaseAccess.getRememberUsers();
    }

    public static Boolean insertUser(String userName, String password, String chickenName) {
        restoreDatabaseAccess();
        return databaseAccess.insertUser(userName, password, new Date(System.currentTimeMillis()), chickenName);
    }

    public static Boolean updateUser(String username, String password, boolean rememberme) {
        restoreDatabaseAccess();
        return databaseAccess.updateUser(username, password, rememberme);
    }

    public static Boolean connectUser(String userName, String password) {
        restoreDatabaseAccess();
        Boolean result = databaseAccess.connectUser(userName, password);
        if (result) {
            currentUser = new User(userName);
        }
        return result;
    }

    public static boolean restoreUser(String username) {
        boolean restored = true;
        restoreDatabaseAccess();
        if (currentUser == null && isExistingUser(username)) {
            currentUser = new User(username);
        } else {
            if (currentUser == null || !currentUser.getUsername().equals(username)) {
                restored = false;
            }
        }
        return restored;
    }

    /**
     * Gives specific statistics about the chicken.
     * @param username of the chicken
     * @return an int[] with these stats
     */
    public static int[] getChickenStatistics(String username) {
        restoreDatabaseAccess();
        return databaseAccess.getChickenStatistics(username);
    }

    /**
     * Changes the application language.
     * @param language that we have to use
     */
    public static void updateLanguage(Locale language) {
        if (applicationContext != null) {
            Locale.setDefault(language);
            Configuration configuration = new Configuration();
            configuration.locale = language;
            applicationContext.getResources().updateConfiguration(configuration, null);
        }
    }

    /**
     * Gives the names of the current user's circuits.
     * @return a String[] with these names.
     */
    public static String[] getCircuitNames() {
        restoreDatabaseAccess();
        return databaseAccess.getCircuitsName(currentUser.getUsername());
    }

    /**
     * Gets a specific circuit to load.
     * @param circuitname of the circuit
     * @return the loaded circuit
     */
    public static Circuit getCircuit(String circuitname) {
        restoreDatabaseAccess();
        return databaseAccess.getCircuit(currentUser.getUsername(), circuitname);
    }

    /**
     * Gives the length of a specific circuit.
     * @param circuitName of the wanted circuit
     * @return the length.
     */
    public static long getCircuitLength(String circuitName) {
        restoreDatabaseAccess();
        return databaseAccess.getCircuitLength(currentUser.getUsername(), circuitName);
    }

    public static Boolean isExistingCircuit(String circuitname) {
        restoreDatabaseAccess();
        return databaseAccess.isExistingCircuit(currentUser.getUsername(), circuitname);
    }

    /**
     * Saves the given circuit in the phone database.
     * @param circuit the circuit to save
     * @return True if no problems appeared during the insertion.
     */
    public static Boolean saveCircuit(Circuit circuit) {
        restoreDatabaseAccess();
        return databaseAccess.saveCircuit(currentUser.getUsername(), circuit.getCircuitName(), new Date(System.currentTimeMillis()), circuit);
    }

    /**
     * Get the image of the circuit
     * @param circuitName of the image
     * @return the loaded image as a bitmap
     */
    public static Bitmap getCircuitImage(String circuitName) {
        String filename = imageFullDirectory + File.separator + currentUser.getUsername() + File.separator + circuitName + ".png";
        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
        bitmapFactoryOptions.inSampleSize = 1;

        Bitmap bitmap;
        try (FileInputStream in = new FileInputStream(filename)) {
            bitmap = BitmapFactory.decodeStream(in,
                    null, bitmapFactoryOptions);
        } catch (IOException e) {
            bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        }

        return bitmap;
    }

    /**
     * Saves the image of a circuit in the phone, using the circuit name.
     * @param circuitName of the saved image
     * @param bmp the image to save
     */
    public static void saveCircuitImage(String circuitName, Bitmap bmp) {

        File dir = Environment.getExternalStorageDirectory();
        //create a directory for the images if this directory does not exist
        File tmpFile = new File(dir, imageDirectory + currentUser.getUsername()
                + File.separator);
        tmpFile.mkdirs();

        File file = new File(tmpFile, circuitName + ".png");
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(file);
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }
            if (debugging) {
                Toast.makeText(applicationContext,
                        "Snapshot Saved under:" + file.getPath(), Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (IOException e) {
            System.err.println("error save bitmap");
            System.err.println(e.getMessage());
        }
    }

    /**
     * Deletes the image of a circuit using its name.
     * @param circuitName of the deleted image
     */
    public static void deleteCircuitImage(String circuitName) {
        File dir = Environment.getExternalStorageDirectory();
        //create a directory for the images if this directory does not exist
        File tmpFile = new File(dir, imageDirectory + currentUser.getUsername()
                + File.separator);
        tmpFile.mkdirs();
        File file = new File(tmpFile, circuitName+".png");
        file.delete();
    }

    /**
     * Saves Statistics about a circuit, used to create the History.
     * @param circuitName of the circuit to save
     * @param statistics of the circuit to save
     * @return True if no problems appeared during the insertion.
     */
    public static Boolean saveCircuitStatistics(String circuitName, CircuitStatistics statistics) {
        restoreDatabaseAccess();

        // Update chicken statistics
        currentUser.getChicken().updateStamina(statistics.newTime,
                statistics.reachedLength, statistics.sport);
        currentUser.getChicken().updateSpeedCircuit(statistics.lastTime,
                statistics.newTime, statistics.reachedLength,
                statistics.sport);

        return databaseAccess.saveCircuitStatistics(currentUser.getUsername(), circuitName, Calendar.getInstance().getTime(), statistics);
    }

    /**
     *  Updates existing Circuit in Database
     * @param circuit to update
     * @return true if no problems appeared
     */
    public static Boolean updateCircuit(Circuit circuit) {
        restoreDatabaseAccess();
        return databaseAccess.updateCircuit(currentUser.getUsername(), circuit.getCircuitName(),
                new Date(System.currentTimeMillis()), circuit);
    }

    /**
     * Get all the statistic of a given circuit.
     * @param circuitname of the circuit used
     * @return An ArrayList of these statistics
     */
    public static ArrayList<CircuitStatistics> getCircuitStatistics(String circuitname) {
        restoreDatabaseAccess();
        return databaseAccess.getCircuitStatistics(currentUser.getUsername(), circuitname);
    }

    /**
     * Delete a whole circuit, with all its statistics too.
     * @param circuitName of the deleted circuit
     */
    public static void deleteCircuit(String circuitName) {
        restoreDatabaseAccess();
        databaseAccess.deleteCircuit(currentUser.getUsername(), circuitName);
        deleteCircuitImage(circuitName);
    }

    public static CircuitStatistics[] getHistory() {
        restoreDatabaseAccess();
        return databaseAccess.getHistory(currentUser.getUsername());
    }

    public static int getVoiceFileNumber(int fileNumber, Locale language) {
        restoreDatabaseAccess();
        return databaseAccess.getVoiceFileNumber(fileNumber,
                Locale.ENGLISH.getLanguage().equals(language.getLanguage()), Locale.FRENCH.getLanguage().equals(language.getLanguage()));
    }

    public static void restoreMediaPlayer() {
        if (backgroundSound == null && applicationContext != null) {
            backgroundSound = MediaPlayer.create(applicationContext, R.raw.background_2min);
            backgroundSound.setLooping(true);
            backgroundSound.setVolume(1, 1);
        }
    }

    public static void startBackgroundSound() {
        restoreMediaPlayer();
        backgroundSound.start();
        isSongOn = true;
    }

    public static void pauseBackgroundSound() {
        restoreMediaPlayer();
        if (isSongOn) {
            backgroundSound.pause();
        }
    }

    public static void resumeBackgroundSound() {
        restoreMediaPlayer();
        if (isSongOn) {
            backgroundSound.start();
        }
    }

    public static void stopBackgroundSound() {
        restoreMediaPlayer();
        backgroundSound.pause();
        isSongOn = false;
    }
}
