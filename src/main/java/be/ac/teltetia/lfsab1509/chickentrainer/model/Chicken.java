package be.ac.teltetia.lfsab1509.chickentrainer.model;

import android.os.Parcel;
import android.os.Parcelable;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Class representing a chicken
 *
 */
public class Chicken implements Parcelable, Serializable {

    /**
     * Fields prefixed with f are the fight values; fairPlayMode may cap them below the stored
     * values.
     */
    private String userName;
    private String name;
    private int fstrength;
    private int strength;
    private int fspeed;
    private int speed;
    private int fstamina;
    private int stamina;
    private Chicken opponent;

    public static final Parcelable.Creator<Chicken> CREATOR
            = new Parcelable.Creator<Chicken>() {

        /**
         * create a new chicken form a Parcel.
         */
        public Chicken createFromParcel(Parcel in) {
            return new Chicken(in);
        }

        public Chicken[] newArray(int size) {
            return new Chicken[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write this chicken to a parcel.
     * Write the user name and the name of the chicken, followed by its strength, stamina and speed.
     *
     * @param dest  The parcel
     * @param flags Not used
     */
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in Chicken(Parcel). Fair values and the opponent
        // are not written.
        dest.writeString(userName);
        dest.writeString(name);
        dest.writeInt(strength);
        dest.writeInt(stamina);
        dest.writeInt(speed);
    }

    /**
     * Constructs a Chicken object with the default parameters
     * from a parcel.
     *
     * @param in The parcel
     */
    public Chicken(Parcel in) {
        // After unparceling, the fair values stay 0 and the opponent stays null.
        userName = in.readString();
        name = in.readString();
        strength = in.readInt();
        stamina = in.readInt();
        speed = in.readInt();
    }

    /**
     * Create a new chicken object for the current user.
     * The chicken values are read from an external source
     * which must be set up prior to the call to this method.
     */
    public Chicken() {
        // Requires Controller.currentUser to be set.
        this("Default", Controller.currentUser.getUsername());
    }

    /**
     * Create a new chicken object for the current user.
     * The chicken values are read from an external source
     * which must be set up prior to the call to this method.
     *
     * @param chickenName String - the name of the chicken
     */
    public Chicken(String chickenName) {
        this(chickenName, Controller.currentUser.getUsername());
    }

    /**
     * Set values of a chicken given the creator
     * and the name.
     * The chicken values are read from an external source
     * which must be set up prior to the call to this method.
     *
     * @param chickenName String - the name of the chicken
     * @param creator     String - the name of the creator
     *                    Pre: creator != null
     */
    public Chicken(String chickenName, String creator) {
        // The user name must be set first because dimStats reads it to query the database.
        this.setName(chickenName);
        this.setUserName(creator);
        // Array order is [0] strength, [1] stamina, [2] speed.
        int[] stats = Controller.getChickenStatistics(creator);
        stats = dimStats(stats);
        this.setStrength(stats[0]);
        this.setStamina(stats[1]);
        this.setSpeed(stats[2]);
        this.setFairStrength(stats[0]);
        this.setFairStamina(stats[1]);
        this.setFairSpeed(stats[2]);
    }

    /**
     * Construct a chicken from 5 parameters
     *
     * @param chickenName String - the name of the chicken
     * @param creator     String - the name of the creator
     * @param strength    int - the strength of the chicken
     * @param stamina     int - the stamina of the chicken
     * @param speed       int - the speed of the chicken
     *                    Pre: creator != null
     */
    public Chicken(String chickenName, String creator, int strength, int stamina, int speed) {
        this.setName(chickenName);
        this.setUserName(creator);
        this.setStrength(strength);
        this.setStamina(stamina);
        this.setSpeed(speed);
        this.setFairStrength(strength);
        this.setFairStamina(stamina);
        this.setFairSpeed(speed);
    }

    /**
     * Return the name of this chicken.
     *
     * @return The name of this chicken.
     */
    public String getName() {
        return name;
    }

    /**
     * Return the strength of this chicken.
     *
     * @return The strength of this chicken.
     */
    public int getStrength() {
        return strength;
    }

    /**
     * Return the speed of this chicken.
     *
     * @return The speed of this chicken.
     */
    public int getSpeed() {
        return speed;
    }

    /**
     * Return the stamina of this chicken.
     *
     * @return The stamina of this chicken.
     */
    public int getStamina() {
        return stamina;
    }

    /**
     * Return the strength used in Fair Play of this chicken.
     *
     * @return The strength used in Fair Play of this chicken.
     */
    public int getFairStrength() {
        return fstrength;
    }

    /**
     * Return the speed used in Fair Play of this chicken.
     *
     * @return The speed used in Fair Play of this chicken.
     */
    public int getFairSpeed() {
        return fspeed;
    }

    /**
     * Return the endurance used in Fair Play of this chicken.
     *
     * @return The endurance used in Fair Play of this chicken.
     */
    public int getFairStamina() {
        return fstamina;
    }

    /**
     * Return the user name of this chicken.
     *
     * @return The user name of this chicken.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Return the current opponent of this chicken.
     *
     * @return The current opponent of this chicken.
     */
    public Chicken getOpponent() {
        return opponent;
    }

    /**
     * Set the name of this chicken with the given name.
     *
     * @param name String - the new name of this chicken
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set the strength of this chicken with the given strength level.
     *
     * @param strength int - the new strength of this chicken
     */
    public void setStrength(int strength) {
        this.strength = strength;
    }

    /**
     * Set the stamina of this chicken with the given stamina level.
     *
     * @param stamina int - the new stamina of this chicken
     */
    public void setStamina(int stamina) {
        this.stamina = stamina;
    }

    /**
     * Set the speed of this chicken with the given speed level.
     *
     * @param speed int - the new speed of this chicken
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Set the strength of this chicken with given strength level for Fair Play.
     *
     * @param strength int - the new strength of this chicken
     */
    public void setFairStrength(int strength) {
        this.fstrength = strength;
    }

    /**
     * Set the stamina of this chicken with given stamina level for Fair Play.
     *
     * @param stamina int - the new stamina of this chicken
     */
    public void setFairStamina(int stamina) {
        this.fstamina = stamina;
    }

    /**
     * Set the speed of this chicken with given speed level for Fair Play.
     *
     * @param speed int - the new speed of this chicken
     */
    public void setFairSpeed(int speed) {
        this.fspeed = speed;
    }

    /**
     * Set the user name of this chicken with the given user name.
     *
     * @param userName String - the new user name of this chicken
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Set the chicken of this chicken's opponent.
     *
     * @param chicken Chicken - the new opponent of this chicken
     */
    public void setOpponent(Chicken chicken) {
        opponent = chicken;
    }

    /**
     * Returns the name of this chicken.
     * @return a String representing the name of this chicken.
     */
    public String toString(){
        return name;
    }

    /**
     * Generate a random value around the given statistic.
     *
     * @param num the statistic value
     * @param div divisor that decides the range from which the stat can be modified
     * @return num shifted by a random value within (-num/div, num/div)
     */
    public int rand(int num, int div) {
        int result;
        // Uses integer division num/div and two independent draws, so the shift is truncated
        // toward zero. E.g. num 50, div 5 gives a result in (40, 60); num < div always returns
        // num.
        result = (int) (Math.random() * (num / div) - Math.random() * (num / div));
        return num + result;
    }

    /**
     * Method which takes care of the majoration of the statistics(strength,speed,endurance) of a chicken
     * to give it more chance to win its fight. The higher the strength (resp. endurance, speed) is,
     * the weaker the majoration.
     */
    public int maj(int num, double div) {
        int result = 0;
        // Bonus tiers: maj(40, 2) = 45, maj(70, 2) = 72, maj(95, 2) = 96, since a divisor above 1
        // is clamped to 1 there. Values below 0 or at 100 and above get no bonus.
        if (num >= 0 && num < 45) {
            result = (int) (10 / div);
        } else if (num >= 45 && num < 69) {
            result = (int) (6 / div);
        } else if (num >= 69 && num < 90) {
            result = (int) (4 / div);
        } else if (num >= 90 && num < 100) {
            result = (int) (1 / (div > 1 ? 1 : div));
        }
        return num + result;
    }

    /**
     * Method which modify de attack power depending how the fight powers go. Just call the random method
     */
    public int attackPoints() {
        return rand(this.getFairStrength(), 5);
    }

    /**
     * Method which update the strength value. Please keep in consideration that the user will not have
     * more than (10+his stamina) points in strength.
     */
    public void updateStrength() {
        // E.g. strength 40 and stamina 25: maj gives 45, capped to 35.
        strength = Math.min(stamina + 10, maj(strength, 2));
        fstrength = strength;
        Controller.databaseAccess.updateChicken(userName, strength, stamina, speed);
    }

    /**
     * Return the life points of this chicken for a fight.
     */
    public int lifePoints() {
        // E.g. stamina 0 gives 200 points, stamina 50 gives 1200.
        return (this.getFairStamina() + 10) * 20;
    }

    /*
     * Stamina management: training and activity.
     * Points depend on the distance and the average speed,
     * capped by pointMax according to the number of trainings.
     */
    public void updateStamina(double time, double dist, int type) {
        double add = 0;
        // Meters to km and ms to hours, so vitMoy is in km/h. Zero time makes vitMoy infinite or
        // NaN, and both fall through to add = 0.
        double dis = dist / 1000;
        double tim = time / 3600000;
        double vitMoy = dis / tim;
        // Types 0 and 1 under 15 km/h earn 0.5 per km; anything under 45 km/h earns 0.25 per km.
        // E.g. 10 km in one hour of type 0 gives 5.
        if (vitMoy < 15 && (type == 0 || type==1)) {
            add = 0.5 * dis;
        } else if (vitMoy < 45) {
            add = 0.25 * dis;
        } else {
            add = 0;
        }
        int n = Math.min(3, getNumberOfTrain());
        add = pointMax(n, add);
        // The fraction is truncated and stamina is capped at 100.
        stamina = Math.min(100, (int) add + stamina);
        fstamina = stamina;
        //envoyerValeursBD
        Controller.databaseAccess.updateChicken(userName, strength, stamina, speed);
    }

    /**
     * Get the number of training session this week
     *
     * @return the number of training session this week
     */
    public int getNumberOfTrain() {
        return Controller.databaseAccess.getNumberOfTrain(userName);
    }

    /**
     * Method to update max points we can currently win with the activity.
     * n->number of training
     */
    public double pointMax(int n, double add) {
        // Caps by stamina tier, where n is at most 3. E.g. stamina 30 with n = 2 caps at 5;
        // stamina 60 with n = 3 caps at 3 + 1 + 1 = 5. At 100 there is no cap.
        if (stamina < 50) {
            if (n == 0) {
                add = Math.min(2, add);
            } else {
                add = Math.min(n * 2 + 1, add);
            }
        } else if (stamina < 75) {
            add = Math.min(n + 1 + n / 3, add);
        } else if (stamina < 100) {
            add = Math.min(n, add);
        }
        return add;
    }

  /*
   * Speed used in a fight.
   */

    public double speedFight() {
        double res;
        // E.g. fspeed 50 gives 0.065.
        res = 0.015 + fspeed / 1000.0;
        return res;
    }

    /*
     * Speed update after a circuit.
     * time1 and time2 are the two durations for the same distance;
     * the speed increases with the average speed gain.
     */
    public void updateSpeedCircuit(double time1, double time2, double dist, int type) {
        // Only a strictly faster second run with positive values changes anything; otherwise
        // nothing is written.
        if (time1 <= 0.0 || time2 <= 0.0 || dist <= 0.0 || !(time1 > time2)) {
            return;
        }
        double t1 = time1;
        double t2 = time2;
        double dis = dist / 1000;
        double tim1 = t1 / 3600000;
        double tim2 = t2 / 3600000;
        double vm1 = dis / tim1;
        double vm2 = dis / tim2;
        // E.g. 5 km in 30 then 25 minutes is 10 then 12 km/h, so diff 2 gives +6 for types 0 and
        // 1. Other types need diff 4 for +6.
        double diff = vm2 - vm1;
        if (type == 0 || type==1) {
            if (diff >= 2) {
                speed += 6;
            } else {
                speed += (int) (3.0 * diff);
            }
        } else {
            if (diff >= 4) {
                speed += 6;
            } else {
                speed += (int) (1.5 * diff);
            }
        }
        // Speed never exceeds stamina + 10 or 100.
        speed = Math.min(stamina + 10, speed);
        speed = Math.min(100, speed);
        fspeed = speed;
        Controller.databaseAccess.updateChicken(userName, strength, stamina, speed);
    }

   /*
   * Gestion speed: fight
   */

    public void updateSpeedFight() {
        speed += 1;
        speed = Math.min(stamina + 10, speed);
        speed = Math.min(100, speed);
        fspeed = speed;
        Controller.databaseAccess.updateChicken(userName, strength, stamina, speed);

    }

  /*
   * Gestion speed: activity
   */

    public void updateSpeedActivity() {

    }

  /*
   * FairPlay
   */


    public void fairPlayMode() {
        //gestion de notre copine my little chicken:
        this.setFairStrength(Math.min(this.getStrength(), opponent.getStrength() + 10));
        // Each fair stat is capped at the opponent's raw stat plus 10; e.g. strength 80 against 50
        // fights as 60. Only raw values are read, so the order of the two blocks does not matter.
        // The opponent must be set.
        this.setFairStamina(Math.min(this.getStamina(), opponent.getStamina() + 10));
        this.setFairSpeed(Math.min(this.getSpeed(), opponent.getSpeed() + 10));
        //gestion de la copine de mon ennemi
        opponent.setFairStrength(Math.min(opponent.getStrength(), this.getStrength() + 10));
        opponent.setFairStamina(Math.min(opponent.getStamina(), this.getStamina() + 10));
        opponent.setFairSpeed(Math.min(opponent.getSpeed(), this.getSpeed() + 10));
    }

    /*
     * Decrease the statistics when the chicken was not trained
     * since at least 8 days.
     */
    public int[] dimStats(int[] stat) {
        Calendar calendar = Calendar.getInstance();
        Date lastTrain = Controller.databaseAccess.getLastTrain(userName);
        // A chicken never trained keeps its stats, and nothing is written.
        if (lastTrain == null) {
            return stat;
        }
        calendar.setTime(lastTrain);
        lastTrain = calendar.getTime();
        Calendar calendar1 = new GregorianCalendar();
        Date date1 = calendar1.getTime();
        Date lastMaj = Controller.databaseAccess.getLastMaj(userName);
        // Whole days since the last decay; getLastMaj must not return null here.
        long diff1 = date1.getTime() - lastMaj.getTime();
        int diff = (int) (diff1 / (1000 * 60 * 60 * 24));
        if (diff >= 8) {

            // A training after the last decay restarts the day count from that training.
            if (lastTrain.after(lastMaj)) {
                long diff2 = Math.abs(date1.getTime() - lastTrain.getTime());
                diff = (int) (diff2 / (1000 * 60 * 60 * 24));
            }
            int n = this.getNumberOfTrain();

            // One round per 8 days, with at least one: 20 days give 2 rounds.
            int nbr = Math.max(1, (int) (diff / 8));
            for (int i = 0; i < nbr; i++) {
                // Stamina at or below 10 stops further decay.
                if (stat[1] <= 10) {
                    break;
                }
                if (stat[1] <= 50) {
                    // Math.min(0, …) keeps every step at 0 or below, so stats never rise here.
                    // E.g. stamina 60 with n = 0 loses 3 per round; n ≥ 2 loses nothing. Strength
                    // and speed fall only relative to the lowered stamina.
                    int percent = Math.min(0, n - 1);
                    stat[1] += percent;
                    if (stat[0] > stat[1]) {
                        stat[0] += percent;
                    }
                    if (stat[2] > stat[1]) {
                        stat[2] += percent;
                    }
                } else if (stat[1] < 75) {
                    int percent = Math.min(0, 2 * n - 3);
                    stat[1] += percent;
                    if (stat[0] >= stat[1]) {
                        stat[0] += percent;
                    }
                    if (stat[2] >= stat[1]) {
                        stat[2] += percent;
                    }
                } else if (stat[1] <= 100) {
                    int percent = Math.min(0, 2 * n - 5);
                    stat[1] += percent;
                    if (stat[0] >= stat[1]) {
                        stat[0] += percent;
                    }
                    if (stat[2] >= stat[1]) {
                        stat[2] += percent;
                    }
                }
            }
            // Stores now as the last decay, so the next call counts days from here.
            Controller.databaseAccess.upLastMaj(userName, date1);
            Controller.databaseAccess.updateChicken(userName, stat[0], stat[1], stat[2]);
        }
        return stat;
    }
}
