package be.ac.teltetia.lfsab1509.chickentrainer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
