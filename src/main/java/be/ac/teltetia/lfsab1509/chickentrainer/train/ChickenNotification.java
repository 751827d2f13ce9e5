/*
 * Builds the ongoing notification whose tap brings the map activity back.
 */
package be.ac.teltetia.lfsab1509.chickentrainer.train;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import be.ac.teltetia.lfsab1509.chickentrainer.MapActivity;
import be.ac.teltetia.lfsab1509.chickentrainer.R;

/**
 * The notification shown while LocationService records or follows a circuit; it leads back to the
 * map.
 */
public class ChickenNotification {

	public static Notification newNotification(Context context, String text) {
		Intent intent = new Intent(context, MapActivity.class);
		// REORDER_TO_FRONT brings an existing map activity in the task to the front instead of
		// stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// setOngoing keeps the notification from being swiped away. The PendingIntent is immutable
		// and uses request code 0, and the intent carries no extras.
		return new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
				.build();
	}
}
