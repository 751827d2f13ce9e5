package be.ac.teltetia.lfsab1509.chickentrainer.connection;

import android.os.Bundle;
import android.widget.Toast;

import be.ac.teltetia.lfsab1509.chickentrainer.R;
import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Data;

/**
 * Activity which has to be initiated when Bluetooth data exchange is needed.
 * 
 */
public abstract class AbstractConnectionActivity extends ConnectionDialogActivity{
	
	/** Is an object of this class feeling the data received ? */
	private boolean activate=true;
	/** Is this application still running? */
	private boolean running=true;
	/** Is application successfully connected */
	private boolean ready=false;
	/** Remaining number of 500 ms waiting steps while the client connection is being established (5 minutes). */
	private int WAITING_TIME=600;
	
	/** Last feeling received data */
	private Data message;
	
	/**
	 * This reads this class's own activate flag, which is true unless setActivate(false) runs
	 * before onCreate. The dialogs are built before receiveData starts because that thread shows
	 * them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initConnectionActivity(activate);
		super.onCreate(savedInstanceState);
		if(activate){
			receiveData();
		}
	}
	
	/**
	 * Do this activity involved in Bluetooth communication between the robot-chicken and the
	 * tablet or the smartphone?
	 * @return activate
	 */
	public boolean isActivate() {
		return activate;
	}

	/**
	 * Set this activity involved in Bluetooth communication.
	 * @param activate
	 */
	public void setActivate(boolean activate) {
		this.activate = activate;
	}

	/**
	 * Listen for communication with a device in a background thread.
	 * Calls {@link #receivedDataProccessing(Data)} on the UI thread when a message is received from the device.
	 */
	public void receiveData(){ 
		Thread t = new Thread() {
			@Override 
			public void run() {
				try {
					boolean waiting=false;
					// State 2: the client connection is being established
					while(Controller.connectionManager!=null && Controller.connectionManager.getConnectionState()==2 && WAITING_TIME>0) {
						// The wait dialog is shown at most once, and only when a connect thread
						// and a target device exist.
						if  (!waiting && Controller.connectionManager.connectThread!=null && Controller.connectionManager.device!=null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									waitDialog.show();
								}
							});
							waiting=true;
						}
						try {
							sleep(500);
							WAITING_TIME--;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The dialog is dismissed only if this thread showed it.
					if(waiting) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								waitDialog.dismiss();
							}
						});
					}
					// State 1: connected
					while(Controller.connectionManager!=null && Controller.connectionManager.getConnectionState()==1 && WAITING_TIME>0) {
						message = Controller.connectionManager.read();
						if(message!=null){
							// Key 0: the other device signals that the connection is ready
							if(message.getKey() == 0){
								ready=true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getApplicationContext(), R.string.connectionDialog_connection, Toast.LENGTH_SHORT).show();
									}
								});
							}else{
								// The field message is overwritten by the next read before the UI
								// runnable may run, so a final copy is handed to the UI thread.
								final Data received = message;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										receivedDataProccessing(received);
									}
								});
							}
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
					onConnectionLost();
				}
				// When the loops end while the activity still runs, the connection is treated as
				// lost. After an exception this may be the second call; onConnectionLost shows the
				// dialog only once.
				if(running) {
					onConnectionLost();
				}
			}
		};
		t.start();
	}
	
	/** 
	 * In case of connection lost : 
	 * Show an alert dialog to inform the user.
	 */
	public void onConnectionLost(){ 
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// running is checked and cleared on the UI thread, so the dialog shows at most
				// once and never after onDestroy.
				if(running) {
					running=false;
					connectionLostDialog.show();
				}
			}
		});
		
	}
	
	/** In case of message received
	 * 
	 * @param message
	 */
	public abstract void receivedDataProccessing(Data message);
	
	/**
	 * Send generic data to the device connected.
	 * @param data
	 */
	public void sendData(Data data){
		try {
			if(running) {
				// Writes are skipped once the connection is lost. Throwable is caught so any
				// failure, including a null manager, ends in the lost dialog.
				Controller.connectionManager.write(data);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			onConnectionLost();
		}
	}
	
	/**
	 * Indicates if the connection between the devices is established and successfully completed.
	 * @return ready
	 */
	public boolean isReady(){
		return ready;
	}
	
	/**
	 * Inform that this activity is currently running inside the application.
	 * @return running
	 */
	public boolean isRunning(){
		return running;
	}
	
	@Override
	public void onDestroy() {
		// This is cleared before teardown so the reader thread does not report a lost connection
		// for a closed activity.
		running=false;
		super.onDestroy();
	}
}
