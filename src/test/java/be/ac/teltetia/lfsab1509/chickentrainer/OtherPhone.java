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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final ObjectOutputStream out;
	private final LinkedBlockingQueue<Data> received = new LinkedBlockingQueue<Data>();

	static void allowBluetooth() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
		shadowOf(DEVICE).setName("Rival phone");
	}

	/** Runs the main looper until the condition holds, as the app's threads post to it. */
	static void await(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			pause();
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", condition.getAsBoolean());
	}

	private static void pause() {
		ShadowLooper.idleMainLooper();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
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
		out = new ObjectOutputStream(bytes);
		out.flush();
		deliver();
		Thread reader = new Thread(() -> {
			try {
				ObjectInputStream in = new ObjectInputStream(patient(shadowOf(socket).getOutputStreamSink()));
				while (true)
					received.add((Data) in.readObject());
			} catch (Exception closed) {
				// the app closed its side
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * The same pipe gives up on a reader while the last thread that wrote has ended, though the app
	 * writes the next message from another thread: the reader waits for it, as over a radio link.
	 */
	private static InputStream patient(final InputStream sink) {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException {
				while (true) {
					try {
						return sink.read(buffer, offset, length);
					} catch (IOException writerBetweenThreads) {
						String reason = writerBetweenThreads.getMessage();
						if (!"Pipe broken".equals(reason) && !"Write end dead".equals(reason))
							throw writerBetweenThreads;
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							throw writerBetweenThreads;
						}
					}
				}
			}
		};
	}

	void send(Object object, int key) throws IOException {
		out.writeObject(new Data(object, key));
		out.flush();
		deliver();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The host's socket is a Java pipe, which refuses bytes while the last thread that read it has
	 * ended and the next one has not begun (the app reads with a new thread once connected): the
	 * bytes wait for the reader as they would on a radio link.
	 */
	private void deliver() throws IOException {
		byte[] message = bytes.toByteArray();
		bytes.reset();
		for (int tries = 0; ; tries++) {
			try {
				shadowOf(socket).getInputStreamFeeder().write(message);
				shadowOf(socket).getInputStreamFeeder().flush();
				return;
			} catch (IOException readerBetweenThreads) {
				if (tries == 100)
					throw readerBetweenThreads;
				pause();
			}
		}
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
