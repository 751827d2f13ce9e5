package be.ac.teltetia.lfsab1509.chickentrainer.connection;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import java.util.LinkedHashSet;

/**
 * Receives BluetoothDevice.ACTION_FOUND while searching: each newly found device joins the set,
 * whose order the choose dialog's positions follow, and its name joins the dialog's list.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {
	private final ArrayAdapter<String> adapter;
	private final LinkedHashSet<BluetoothDevice> devices;

	public BluetoothBroadcastReceiver(AlertDialog.Builder builder, ArrayAdapter<String> adapter,
			LinkedHashSet<BluetoothDevice> devices) {
		this.adapter = adapter;
		this.devices = devices;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null && devices.add(device)) {
				String name = device.getName();
				adapter.add(name != null ? name : device.getAddress());
				adapter.notifyDataSetChanged();
			}
		}
	}
}
