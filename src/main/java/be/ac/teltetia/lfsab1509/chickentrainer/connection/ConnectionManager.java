package be.ac.teltetia.lfsab1509.chickentrainer.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import be.ac.teltetia.lfsab1509.chickentrainer.R;
import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * Class managing the connection between two devices
 */
public class ConnectionManager implements DialogInterface.OnClickListener {

    /**
     * Nom de notre socket.
     */
    private static final String NAME = "ChickenTrainer";

    /**
     * Code pour la demande de visibilité bluetooth.
     */
    private static int REQUEST_DISCOVERABLE = 2156;

    /**
     * UUID unique pour notre application.
     */
    private static final UUID MY_UUID = UUID.fromString("38400000-8cf0-11bd-b23e-10b96e4ef00d");

    /**
     * Code pour l'enablement du bluetooth.
     */
    public static final int REQUEST_CODE_ENABLE_BLUETOOTH = 1;

    /**
     * État pour indiquer que la connection bluetooth est en cours.
     */
    public final int CONNECTED = 1;

    /**
     * État pour indiquer que la connection bluetooth n'est pas commencée.
     */
    public final int DISCONNECTED = 2;

    /**
     * État pour indiquer que la connection bluetooth en cours a échoué.
     */
    public final int CONNECTION_FAILED = 3;

    /**
     * Etat pour indiquer qu'il s'agit du premier message.
     */
    public final int FIRST_MESSAGE_KEY = 0;

    private int connectionState = DISCONNECTED;

    Activity activity;
    public BluetoothAdapter bluetoothAdapter;
    private BluetoothBroadcastReceiver receiver;
    public LinkedHashSet<BluetoothDevice> devicesList;
    public ConnectThread connectThread;
    public BluetoothDevice device;
    public AcceptThread acceptThread;
    private ConnectedThread connectedThread;

    public BluetoothDevice getDevice() {
        return this.device;
    }


    public int getConnectionState() {
        return connectionState;
    }


    /**
     * Constructeur du ConnectionManagerActivity, qui s'occupe des connections bluetooth
     *
     * @param activity l'activité où on va se connecter avec un autre mobile et utiliser la gestion de bluetooth
     */
    public ConnectionManager(Activity activity) {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.devicesList = new LinkedHashSet<BluetoothDevice>();
        this.activity = activity;
        Controller.connectionManager = this;
    }

    /**
     * Permet de vérifier que l'appareil possède bien un adaptateur bluetooth
     *
     * @return true if there is one; otherwise the activity closes with a toast
     */
    private boolean checkBluetooth() {
        if (bluetoothAdapter == null) {
            Toast.makeText(activity, R.string.connectionDialog_noBluetoothOnThisDevice, Toast.LENGTH_SHORT).show();
            activity.finish();
            return false;
        }
        return true;
    }

    /**
     * Permet d'allumer le bluetooth si ce n'est pas le cas
     */
    private void bluetoothActivation() {
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            while (!bluetoothAdapter.isEnabled()) ;
        }
    }

    /**
     * Método que pone a disposición nuestro dispositivo para que pueda ser descubierto
     */
    private void bluetoothDiscovrable() {

        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        try {
            activity.startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Método que busca nuevos dispositivos que puedan ser emparejados.
     *
     * @param builder   Diálogo en el que se enseña al usuario los dispositivos que se encuentran
     * @param mArrayAdapter Adaptador que se encarga de enseñar los resultados de la búsqueda
     */
    private void searchNewDevices(AlertDialog.Builder builder, ArrayAdapter<String> mArrayAdapter) {

        devicesList = new LinkedHashSet<BluetoothDevice>();
        receiver = new BluetoothBroadcastReceiver(builder, mArrayAdapter, devicesList);
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        activity.registerReceiver(receiver, filter);

        bluetoothAdapter.startDiscovery();

        builder.setAdapter(mArrayAdapter, this);
    }

    /**
     * Se connecte au device choisi par l'utilisateur
     *
     * @param dialog : la dialog
     * @param id     : la position sur laquelle l'user a clicke
     */
    @Override
    public void onClick(DialogInterface dialog, int id) {
        try {
            Controller.connectionManager.device = (BluetoothDevice) devicesList
                    .toArray()[id];
            if (Controller.connectionManager.device != null) {
                Controller.connectionManager
                        .connection(Controller.connectionManager.device);
            } else {
                Toast.makeText(activity.getApplicationContext(),
                        "No device selected", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clase privada que se encarga de aceptar la conexión como servidor. Debe ser utilizada cuando nuestro dispositivo está en modo
     * discoverable(esperando conexiones).
     */
    public class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;

        public AcceptThread() {
            // Use a temporary object that is later assigned to mmServerSocket
            BluetoothServerSocket tmp = null;
            try {
                // MY_UUID is the app's UUID string, also used by the client code
                tmp = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME, MY_UUID);
            } catch (Exception e) {
                e.printStackTrace();
                setConnectionState(CONNECTION_FAILED);
            }
            mmServerSocket = tmp;
        }

        public void run() {
            BluetoothSocket socket = null;
            // Keep listening until an exception occurs or a device connects
            while (true) {
                try {
                    socket = mmServerSocket.accept();
                } catch (Exception e) {
                    e.printStackTrace();
                    setConnectionState(CONNECTION_FAILED);
                    cancel();
                    return;
                }
                try {
                    // Do something with the connected socket
                    connectedThread = new ConnectedThread(socket);
                } catch (Exception e) {
                    e.printStackTrace();
                    setConnectionState(CONNECTION_FAILED);
                    cancel();
                    if (connectedThread != null) {
                        connectedThread.cancel();
                    }
                    return;
                }
                setConnectionState(CONNECTED);
                ready();
                // One connection is kept: the server socket closes and no later accept replaces it.
                cancel();
                return;
            }
        }

        /**
         * Cierra nuestro socket.
         */
        public void cancel() {
            try {
                mmServerSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Thread para una conexión. Cuando es cliente.
     */
    public class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;

        public ConnectThread(BluetoothDevice device) {
            // Use a temporary object that is later assigned to mmSocket,
            // because mmSocket is final
            BluetoothSocket tmp = null;

            // Get a BluetoothSocket to connect with the given BluetoothDevice
            try {
                // MY_UUID is the app's UUID string, also used by the server
                // code
                tmp = device
                        .createInsecureRfcommSocketToServiceRecord(MY_UUID);
            } catch (Exception e) {
                e.printStackTrace();
                setConnectionState(CONNECTION_FAILED);
            }
            mmSocket = tmp;
        }

        public void run() {
            stopSearchNewDevices();
            try {
                // Connect the device through the socket. This will block
                // until it succeeds or throws an exception
                mmSocket.connect();
                connectedThread = new ConnectedThread(mmSocket);
                setConnectionState(CONNECTED);
                ready();
            } catch (Exception connectException) {
                setConnectionState(CONNECTION_FAILED);
                // Unable to connect; close the socket and get out
                connectException.printStackTrace();
                cancel();
                if (connectedThread != null) {
                    connectedThread.cancel();
                }
            }
        }

        /**
         * Cierra nuestro socket.
         */
        public void cancel() {
            try {
                if (mmSocket != null)
                    mmSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Método que detiene la búsqueda de dispositivos y anula el registro del receptor
     */
    public void stopSearchNewDevices() {
        if (bluetoothAdapter != null)
            bluetoothAdapter.cancelDiscovery();
        try {
            if (receiver != null) {
                activity.unregisterReceiver(receiver);
            }
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Método que conecta a nuestro dispotitivo con el dispositivo dado
     *
     * @param device El dispositivo con el cual queremos conectar
     */
    public void connection(BluetoothDevice device) {
        connectThread = new ConnectThread(device);
        connectThread.start();
    }

    /**
     * Establece el estado de la conexión
     *
     * @param connectionState el estado de la conexión
     */
    private void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * Método que envía información inicial al dispositivo con el cual nos acabamos de conectar.
     */
    private void ready() {
        try {
            write(new Data(
                    this.activity.getResources().getString(R.string.connectionDialog_connection), FIRST_MESSAGE_KEY));
        } catch (Exception e) {
            e.printStackTrace();
            setConnectionState(CONNECTION_FAILED);
            disconnection();
        }

    }

    /**
     * Método que se encarga de colocarnos como cliente, es decir, nos buscamos los posibles servidores.
     *
     * @param builder   Diálogo que se va a encargar de mostrar el proceso
     * @param mArrayAdapter Adaptador que se encarga de enseñar los resultados de la búsqueda
     * @throws IOException
     */
    public void clientConnection(AlertDialog.Builder builder, ArrayAdapter<String> mArrayAdapter) throws IOException {
        if (!checkBluetooth()) return;
        bluetoothActivation();
        searchNewDevices(builder, mArrayAdapter);
    }

    /**
     * Método que se encarga de colocarnos como servidor.
     *
     * @throws IOException
     */
    public void serverConnection() throws IOException {
        if (!checkBluetooth()) return;
        bluetoothActivation();
        bluetoothDiscovrable();
        acceptThread = new AcceptThread();
        acceptThread.start();
    }

    /**
     * Lee la información recibida por la conexión.
     *
     * @return la donnée reçue, ou null en cas d'erreur
     */
    public Data read() throws IOException, NullPointerException {
        return connectedThread.read();
    }

    /**
     * Envía la información por la conexión.
     *
     * @param data la donnée à envoyer
     */
    public void write(Data data) throws Exception {
        connectedThread.write(data);
    }

    /**
     * Clase que se encarga de mantener la conexión. Mantiene un socket y establece lecturas y escrituras.
     */
    private class ConnectedThread {

        private BluetoothSocket mmSocket;
        private ObjectOutputStream mmOutStream;
        private ObjectInputStream mmInStream;

        /**
         * Thread de la conexión que se encarga de coger nuestro socket y asignarle los streams de entrada y salida
         *
         * @param socket
         */
        public ConnectedThread(BluetoothSocket socket) throws IOException {
            mmSocket = socket;

            // Get the input and output streams
            try {
                mmOutStream = new ObjectOutputStream(socket.getOutputStream());
                mmInStream = new ObjectInputStream(socket.getInputStream());
            } catch (Exception e) {
                e.printStackTrace();
                setConnectionState(CONNECTION_FAILED);
                cancel();
                throw e;
            }
        }

        /**
         * Utilizado para enviar la información al otro lado del socket
         *
         * @param data una donnée
         * @throws IOException
         */
        public void write(Data data) throws IOException {
            try {
                mmOutStream.writeObject(data);
                mmOutStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
                setConnectionState(CONNECTION_FAILED);
                throw e;
            }
        }

        /**
         * utilisé pour lire la donnée venant de l'autre socket
         *
         * @return la donnée qu'on a reçu, ou null en cas d'erreur
         * @throws IOException
         */
        public Data read() throws IOException, NullPointerException {
            Data data = null;
            try {
                data = (Data) mmInStream.readObject();
            }catch (OptionalDataException oe){
                oe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                setConnectionState(CONNECTION_FAILED);
            }
            return data;
        }

        /**
         * Utilizado para cerrar el socket.
         */
        public void cancel() {
            if (mmInStream != null) {
                try {
                    mmInStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    setConnectionState(CONNECTION_FAILED);
                }
                mmInStream = null;
            }
            if (mmOutStream != null) {
                try {
                    mmOutStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    setConnectionState(CONNECTION_FAILED);
                }
                mmOutStream = null;
            }
            if (mmSocket != null) {
                try {
                    mmSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    setConnectionState(CONNECTION_FAILED);
                }
                mmSocket = null;
            }

            setConnectionState(DISCONNECTED);
            bluetoothAdapter.disable();
            while (bluetoothAdapter.isEnabled()) ;
        }
    }

    public void disconnection() {

        if (connectedThread != null) {
            connectedThread.cancel();
        }

        stopSearchNewDevices();
        Controller.connectionManager = null;
    }
}
