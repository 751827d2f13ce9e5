package be.ac.teltetia.lfsab1509.chickentrainer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Data;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The other phone of a Bluetooth connection: it talks to the app through the host's socket
 * streams with the app's own Data messages.
 */
class OtherPhone {
	static final BluetoothDevice DEVICE = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");

	private final BluetoothSocket socket;
	private final ObjectOutputStream out;
	private final LinkedBlockingQueue<Data> received = new LinkedBlockingQueue<Data>();

	static void allowBluetooth() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
		shadowOf(DEVICE).setName("Rival phone");
	}

	/** Runs the main looper until the condition holds, as the app's threads post to it. */
	static void await(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Connects to the app waiting as a server (its phone made visible). */
	static OtherPhone connectToServer() throws IOException {
		await(() -> Controller.connectionManager.acceptThread != null
				&& ReflectionHelpers.getField(Controller.connectionManager.acceptThread, "mmServerSocket") != null);
		BluetoothServerSocket server = ReflectionHelpers.getField(Controller.connectionManager.acceptThread, "mmServerSocket");
		return new OtherPhone(shadowOf(server).deviceConnected(DEVICE));
	}

	/** Takes the connection that the app opened as a client to this phone. */
	static OtherPhone acceptClient() throws IOException {
		await(() -> Controller.connectionManager.connectThread != null);
		return new OtherPhone((BluetoothSocket) ReflectionHelpers.getField(Controller.connectionManager.connectThread, "mmSocket"));
	}

	private OtherPhone(BluetoothSocket appSocket) throws IOException {
		socket = appSocket;
		out = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder());
		out.flush();
		Thread reader = new Thread(() -> {
			try {
				ObjectInputStream in = new ObjectInputStream(shadowOf(socket).getOutputStreamSink());
				while (true)
					received.add((Data) in.readObject());
			} catch (Exception closed) {
				// the app closed its side
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	void send(Object object, int key) throws IOException {
		out.writeObject(new Data(object, key));
		out.flush();
		ShadowLooper.idleMainLooper();
	}

	/** The next message with this key that the app sent, skipping others. */
	Data expect(int key) {
		for (int i = 0; i < 500; i++) {
			Data data = received.poll();
			if (data == null) {
				ShadowLooper.idleMainLooper();
				try {
					data = received.poll(20, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			if (data != null && data.getKey() == key)
				return data;
		}
		throw new AssertionError("no message " + key);
	}

	void hangUp() throws IOException {
		shadowOf(socket).getInputStreamFeeder().close();
	}

	static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}
}
