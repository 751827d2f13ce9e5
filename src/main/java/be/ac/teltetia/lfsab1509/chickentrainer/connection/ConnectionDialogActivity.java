package be.ac.teltetia.lfsab1509.chickentrainer.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ArrayAdapter;

import be.ac.teltetia.lfsab1509.chickentrainer.R;
import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;

/**
 * Implement a dialog providing the connection of 2 devices (tablet or smartphone).
 */
public class ConnectionDialogActivity extends Activity {
	/** Has this class to be used? */
	boolean activate;
	/** Main dialog to indicates the user what is the furhter step (manually). */
	private AlertDialog.Builder connectionDialog;
	/** Dialog appearing when the user choose to select a device to be notably connected. */
	private AlertDialog.Builder chooseDialogBuilder;
	/** Dialog appearing when the connection to the other device is lost. */
	public AlertDialog connectionLostDialog;
	/** Dialog appearing while waiting for another device. */
	public ProgressDialog waitDialog;
	/** Dialog which allow the user to select a device to create the connection towards it (client mode). */
	private AlertDialog chooseDialog;
	/** The main dialog as shown, so that it can be dismissed with the activity. */
	private AlertDialog shownConnectionDialog;
	
	/** Remaining number of 250 ms steps to wait for another device (2 minutes) before the connection lost dialog is shown. */
	private int WAITING_TIME=480;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Specifies if all features of this class are used or not in the actual activity.
	 * @param activate	Does this class has to be activate ?
	 */
	public void initConnectionActivity(boolean activate){
		this.activate = activate;
		if(activate){
			// This replaces the shared static manager each time an activity is activated, closing
			// the connection of the one it replaces. The manager keeps this activity as its context.
			if(Controller.connectionManager!=null) {
				Controller.connectionManager.disconnection();
			}
			Controller.connectionManager = new ConnectionManager(this); // Context to show the dialogs. 
			
			connectionDialog = new AlertDialog.Builder(this);
			this.initConnectionDialog(connectionDialog);
			
			waitDialog = new ProgressDialog(this);
			this.chooseDialogBuilder = new AlertDialog.Builder(this);
			
			connectionLostDialog = new AlertDialog.Builder(this).create();
			initConnectionLostDialog(connectionLostDialog);
			
			initWaitDialog(waitDialog);
			
			// This is shown last because its buttons use waitDialog, chooseDialogBuilder and
			// connectionLostDialog, which must exist by then.
			shownConnectionDialog = connectionDialog.show();
		}
	}
	
	/** Initialize the dialog appearing by default. It indicates the different possibilities to the user.
	 * @param aConnectionDialog
	 */
	public void initConnectionDialog(AlertDialog.Builder aConnectionDialog){  
		aConnectionDialog.setTitle(getResources().getString(R.string.connectionDialog_connection));
		aConnectionDialog.setIcon(android.R.drawable.stat_sys_data_bluetooth);
		aConnectionDialog.setCancelable(false);
		
		// Back disconnects and closes the activity. Returning true for every key event means no
		// key reaches the dialog's default handling. The other dialogs below use the same
		// listener.
		aConnectionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		        	if(Controller.connectionManager!=null) {
		        		Controller.connectionManager.disconnection();
		        	}
		        	dialog.dismiss();
		        	ConnectionDialogActivity.this.finish();
		        }   
		    return true; // consume the key
		    }
		});
		
		aConnectionDialog.setPositiveButton(getResources().getString(R.string.connectionDialog_discovrableYourDevice), new DialogInterface.OnClickListener() {		
			/** Function to launch the server connection. 
			 * Displays a waiting dialog until another device connects or the waiting time runs out.
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// If this fails, the lost dialog is shown but the code goes on, so the wait
					// dialog and the thread below start as well.
					Controller.connectionManager.serverConnection();
				} catch (Exception e1) {
					if(Controller.connectionManager!=null) {
						Controller.connectionManager.disconnection();
					}
					connectionLostDialog.show();
				}
				waitDialog.show();				
				Thread t = new Thread() {
					@Override
					public void run() {
						// State 2: waiting for the connection to be established
						while(Controller.connectionManager!=null && Controller.connectionManager.getConnectionState()==2 && WAITING_TIME>0) {
							try {
								sleep(250);
								WAITING_TIME--;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								waitDialog.dismiss();
								// The lost dialog appears only on timeout. If the state leaves 2
								// for another reason, the wait dialog is just dismissed.
								if(WAITING_TIME<=0) {
									connectionLostDialog.show();
								}
							}
						});			
					}
				};
				t.start();
			}
		});
		
		aConnectionDialog.setNegativeButton(getResources().getString(R.string.connectionDialog_searchOtherDevice), new DialogInterface.OnClickListener() {
			/** Function to initialize the bluetooth connection with another device. */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The same builder is reused. initChooseDialog sets its title, list and buttons
				// again each time.
				initChooseDialog(chooseDialogBuilder);
				chooseDialog = chooseDialogBuilder.create();
				chooseDialog.show();
			}
		});
	}
	
	/**
	 * Initialize the dialog appearing while waiting for another device.
	 * @param aWaitDialog
	 */
	public void initWaitDialog(ProgressDialog aWaitDialog){
		aWaitDialog.setTitle(getResources().getString(R.string.connectionDialog_connection));
		aWaitDialog.setMessage(getResources().getString(R.string.connectionDialog_waitingAnOtherDevice));
		aWaitDialog.setIcon(android.R.drawable.stat_sys_data_bluetooth);
		
		aWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		        	if(Controller.connectionManager!=null) {
		        		Controller.connectionManager.disconnection();
		        	}
		        	dialog.dismiss();
		        	ConnectionDialogActivity.this.finish();
		        }   
		    return true; // consume the key
		    }
		});
		
		// Cancelable is true, but the back key is handled by the listener above. Touches outside
		// the dialog do nothing.
		aWaitDialog.setCancelable(true);
		aWaitDialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Initialize the dialog to be displayed during the selection of the device to create the connection.
	 * The negative button refreshes the device list.
	 * @param aChooseDialog
	 */
	public void initChooseDialog(AlertDialog.Builder aChooseDialog){
		aChooseDialog.setTitle(getResources().getString(R.string.connectionDialog_chooseADevice));
		aChooseDialog.setIcon(android.R.drawable.stat_sys_data_bluetooth);
		aChooseDialog.setCancelable(false);
		
		aChooseDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		        	if(Controller.connectionManager!=null) {
		        		Controller.connectionManager.disconnection();
		        	}
		        	dialog.dismiss();
		        	ConnectionDialogActivity.this.finish();
		        }	
		    return true; // consume the key
		    }
		});
		
		// clientConnection fills this adapter with the devices to choose from.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
		try {
			Controller.connectionManager.clientConnection(aChooseDialog, adapter);
		} catch (Exception e) {
			e.printStackTrace();
			if(Controller.connectionManager!=null) {
				Controller.connectionManager.disconnection();
			}
			connectionLostDialog.show();
		}
	
		aChooseDialog.setNegativeButton(getResources().getString(R.string.connectionDialog_refresh), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Refresh stops discovery, then rebuilds the dialog with a new list and
					// replaces the one on screen so only one list is shown.
					Controller.connectionManager.stopSearchNewDevices();
				} catch (Exception e) {
					e.printStackTrace();
					if(Controller.connectionManager!=null) {
						Controller.connectionManager.disconnection();
					}
					connectionLostDialog.show();
				}
				// This calls itself from its own button, so the refresh button is registered again
				// on every refresh.
				initChooseDialog(chooseDialogBuilder);
				if(chooseDialog != null && chooseDialog.isShowing()){
					chooseDialog.dismiss();
				}
				chooseDialog = chooseDialogBuilder.create();
				chooseDialog.show();
			}
		});
	}
	
	/**
	 * Initialize the dialog shown when the connection is lost.
	 * Its button closes the connection and the activity.
	 * @param aConnectionLostDialog
	 */
	public void initConnectionLostDialog(AlertDialog aConnectionLostDialog) {
		aConnectionLostDialog.setTitle(getResources().getString(R.string.connectionDialog_connectionLost));
		aConnectionLostDialog.setIcon(android.R.drawable.stat_sys_data_bluetooth);
		aConnectionLostDialog.setCancelable(false);
			
		aConnectionLostDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		        	if(Controller.connectionManager!=null) {
		        		Controller.connectionManager.disconnection();
		        	}
		        	dialog.dismiss();
		        	ConnectionDialogActivity.this.finish();
		        }	
		    return true; // consume the key
		    }
		});
		
		aConnectionLostDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(Controller.connectionManager!=null) {
					Controller.connectionManager.disconnection();
				}
				ConnectionDialogActivity.this.finish();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// The dialogs exist only when activate was true, so this guard keeps connectionLostDialog
		// from being null. Only this activity's own manager is disconnected.
		if(activate){
			if(Controller.connectionManager!=null && Controller.connectionManager.activity==this) {
				Controller.connectionManager.disconnection();
			}
			connectionLostDialog.dismiss();
			shownConnectionDialog.dismiss();
			waitDialog.dismiss();
			if(chooseDialog != null) {
				chooseDialog.dismiss();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// This is the same cleanup as onDestroy. It runs when back reaches the activity rather
		// than a dialog.
		if(activate){
			if(Controller.connectionManager!=null && Controller.connectionManager.activity==this) {
				Controller.connectionManager.disconnection();
			}
			connectionLostDialog.dismiss();
		}
		super.onBackPressed();
	}
}
