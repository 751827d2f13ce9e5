/*
 * Empty ServiceConnection whose callbacks do nothing; it only gives MapActivity something to pass
 * when binding to LocationService.
 */
package be.ac.teltetia.lfsab1509.chickentrainer.train;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class LocationServiceConnection implements ServiceConnection {
	// Nothing is done when the service is (dis)connected
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) { }

	@Override
	public void onServiceDisconnected(ComponentName name) { }
	
}
