/* Stand-in for Google Play services' ConnectionResult (not served by any registry here): only what ChickenTrainer calls. */
package com.google.android.gms.common;

public class ConnectionResult {
}
