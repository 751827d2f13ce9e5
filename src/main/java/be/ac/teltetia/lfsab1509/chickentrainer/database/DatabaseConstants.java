package be.ac.teltetia.lfsab1509.chickentrainer.database;

import android.provider.BaseColumns;

/**
 * Base de données de l'application
 */
public abstract class DatabaseConstants implements BaseColumns{

    // Version et nom de la base de données
    public static final int DATABASE_VERSION = 1;
    /**
     * File name of the SQLite database. The class implements BaseColumns, so the inherited _ID and
     * _COUNT column names are available for every table below.
     */
    public static final String DATABASE_NAME = "ChickenTrainer.sqlite";

    /**
     * Représente la table User_table de la base de données.
     */
    public static final class USER_TABLE {
        public static final String TABLE_NAME = "User_table";
        public static final class COLUMN {

            /**
             * A user row also stores that user's chicken and its speed, stamina and strength,
             * declared below.
             */
            public static final String USER_NAME = "username";
            public static final String USER_PASS = "password";
            public static final String REMEMBER_USER = "remember";
            public static final String USER_DATE = "date";

            public static final String CHICKEN = "ChickenName";
            public static final String CHICKEN_SPEED = "speed";
            public static final String CHICKEN_STAMINA = "stamina";
            public static final String CHICKEN_STRENGTH = "strength";
            public static final String CHICKEN_LASTMAJ = "maj";
        }
    }

    /**
     * Représente la table Voice_table de la base de données.
     */
    public static final class VOICE_TABLE {
        public static final String TABLE_NAME = "Voice_table";
        public static final class COLUMN {

            public static final String NUMBER = "number";
            public static final String FRENCH = "french";
            public static final String ENGLISH = "english";
            public static final String FILE = "file";
        }


    }

    /**
     * Représente la table Circuit_table de la base de données.
     */
    public static final class CIRCUIT_TABLE {
        public static final String TABLE_NAME = "Circuit_table";
        public static final class COLUMN {

            /**
             * This column is named "user", unlike USER_TABLE.COLUMN.USER_NAME ("username"), so
             * each query must use its own table's constant.
             */
            public static final String USER_NAME = "user";
            public static final String NAME = "name";
            public static final String DATETIME = "datetime";
            /**
             * SQLite compares identifiers case-insensitively, so "Length" here behaves like
             * "length" in STATISTICS_TABLE.
             */
            public static final String LENGTH = "Length";
            public static final String DATA = "circuit";
            public static final String CHECKPOINTS = "checkpoints";
        }


    }

    /**
     * Links a user to an achievement with a status, keyed by a "user" column like CIRCUIT_TABLE
     * and STATISTICS_TABLE.
     */
    public static final class USER_ACHIEVEMENT_TABLE {
        public static final String TABLE_NAME = "User_achievement_table";
        public static final class COLUMN {
            public static final String USER = "user";
            public static final String ACHIEVEMENT = "achievement";
            public static final String STATUS = "status";
        }
    }

    /**
     * Représente la table Statistics_table de la base de données.
     */
    public static class STATISTICS_TABLE {
        public static final String TABLE_NAME = "Statistics_table";
        public static class COLUMN {
            // user : Nom de l'utilisateur
            public static final String USER = "user";
            // date : Date de l'effort
            public static final String DATE = "date";
            // time : Temps pris pour terminer l'effort
            public static final String TIME = "time";
            // sport : Type de sport pratiqué (course à pied, marche, vélo, ...)
            public static final String SPORT = "sport";
            // length : Distance parcourue pendant l'effort
            public static final String LENGTH = "length";
            // avg_speed : Vitesse moyenne de l'utilisateur pendant l'effort
            public static final String AVG_SPEED = "avg_speed";
            // finished : Si l'effort a été terminé jusqu'à la fin
            public static final String FINISHED = "finished";
            // circuit : Si l'effort est en rapport avec un circuit
            public static final String CIRCUIT = "circuit";
        }
    }
}
