package be.ac.teltetia.lfsab1509.chickentrainer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import be.ac.teltetia.lfsab1509.chickentrainer.connection.AbstractConnectionActivity;
import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.fight.FightManager;
import be.ac.teltetia.lfsab1509.chickentrainer.fight.Map;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Chicken;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Data;
import be.ac.teltetia.lfsab1509.chickentrainer.util.Graphics;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is the entry point of the fight modes.
 *
 */

public class FightActivity extends AbstractConnectionActivity implements SensorEventListener, View.OnTouchListener {
	// Identify the messages exchanged between two devices
	private final int CHICKEN_KEY = 1;
	private final int CHICKEN_RECEIVED = 2;
	private final int STOP_KEY = 3;
	private final int LEFT_KEY = 4;
	private final int RIGHT_KEY = 5;
	private final int PUNCH_KEY = 6;
	private final int BLOCK_KEY = 7;
	private final int END_KEY = 8;
	private final int START_KEY = 9;
	private final int PAUSE_KEY = 10;
	private final int RESUME_KEY = 11;
	
	private boolean chicken_acknowledge;
	
	private boolean isFighting = false;
	private SensorManager sensorManager;
	
	private volatile boolean waitingOpponent = true;
	
	private boolean multiplayers;
	private boolean endGame;
	
	// Sensors
	private Sensor accelerometer;
	private Sensor magnetic;
	private float[] accelerometerVector;
	private float[] magneticVector;
	private float[] resultMatrix;
	private float[] values;
	
	// Fight attributes
	private Map map;
	private Graphics graphics;
	private FightManager fightManager;
	
	// If the main chicken is in the left (true) or in the right (false)
	private boolean playerPosition;
	private int[] newStatistics;
	private int[] statistics;
	private ProgressDialog waitingOpponentDialog;

	@Override
	protected void onCreate(final Bundle savedInstanceBundle) {
		// The "Mode" extra is required; it selects multiplayer and is stored before the superclass
		// creation runs.
		setActivate(getIntent().getExtras().getBoolean("Mode"));
	
		super.onCreate(savedInstanceBundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		multiplayers = isActivate();
		this.endGame = false;
		
		if(multiplayers) {
			// onCreate does not return until the adapter reports that it is disabled. A phone
			// without Bluetooth has no adapter; its connection dialog says so and closes.
			if(Controller.connectionManager.bluetoothAdapter != null) {
				Controller.connectionManager.bluetoothAdapter.disable();
				while(Controller.connectionManager.bluetoothAdapter.isEnabled()); // wait to be totally disabled
			}
			this.waitingOpponent();
		} else {
			// Solo mode fights at once; in multiplayer, init waits for the chicken exchange.
			this.isFighting = true;
			this.init();
		}
		
		this.statistics = Controller.databaseAccess.getChickenStatistics(Controller.currentUser.getUsername());
		// Both fields point at the same array, so endActivity sees no change unless endGame
		// supplies a new one.
		this.newStatistics = this.statistics;
	}

	/**
	 * Init the fight with information from the opponent chickens.
	 */
	private void init() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); 
		
		// The off-screen buffer has the full display size and is shared by Map and Graphics.
		Bitmap buffer = Bitmap.createBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels, Bitmap.Config.RGB_565);
		this.map = new Map(this, buffer);
		this.map.setOnTouchListener(this);	
		this.setGraphics(new Graphics(buffer));
		
		// With no connection manager, or on the device without an accept thread, the player is on
		// the left; the accepting side plays on the right.
		this.playerPosition = Controller.connectionManager == null ? true : Controller.connectionManager.acceptThread == null;
		
		this.setFightManager(new FightManager(this, playerPosition));
		
		//Create two vectors for having values from sensors.
		this.accelerometerVector = new float[3];
		this.magneticVector = new float[3];
		
		this.resultMatrix = new float[9];
		this.values = new float[3];
		
		this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		this.magnetic = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		setContentView(this.map);
		
		fightManager.initFightSounds();
		// sendData sends this only while connected and running, before the game ends.
		this.sendData(START_KEY);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Sensors and sound depend on isFighting, so in multiplayer nothing is registered until
		// the handshake completes. receivedDataProccessing then calls onResume directly.
		if(this.isFighting()) {
			this.sensorManager.registerListener(this, this.magnetic, SensorManager.SENSOR_DELAY_UI);
			this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_UI);
			this.map.resume();
			this.sendData(RESUME_KEY);
			fightManager.startFightSong();
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onPause() {
		super.onPause();
		if(this.isFighting()) {
			this.sensorManager.unregisterListener(this, this.magnetic);
			this.sensorManager.unregisterListener(this, this.accelerometer);
			this.map.pause();
			this.sendData(PAUSE_KEY);
			fightManager.pauseFightSong();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onDestroy() {
		Controller.currentUser.getChicken().setOpponent(null);
		
		if(fightManager != null) {
			this.fightManager.freeResources();
		}
		
		super.onDestroy();
	}
	
	/**
	 * @return The graphics element of the FightActivity
	 */
	public Graphics getGraphics() {
		return this.graphics;
	}

	/**
	 * Change the graphics element of the FightActivity
	 * 
	 * @param graphics The new graphics element of the FightActivity
	 */
	public void setGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * @return The fight manager of the FightActivity
	 */
	public FightManager getFightManager() {
		return this.fightManager;
	}

	/**
	 * Change the fight manager of the FightActivity
	 * 
	 * @param fightManager The new fight manager of the FightActivity
	 */
	public void setFightManager(FightManager fightManager) {
		this.fightManager = fightManager;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// In multiplayer, sensor input is ignored until the connection is ready and running, the
		// game has not ended and the waiting dialog has been dismissed.
		if(multiplayers && !(this.isReady() && this.isRunning() && !this.endGame && !waitingOpponent)) { // no move
			return; 
		}
		
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerVector = event.values;
		} else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticVector = event.values;
		}
		
		//Get the orientation of the phone
		SensorManager.getRotationMatrix(resultMatrix, null, accelerometerVector, magneticVector);
		SensorManager.getOrientation(resultMatrix, values);
		
		//Retrieve azimuth, pitch and roll
		float azimuth = (float) Math.toDegrees(values[0]);
		float pitch = (float) Math.toDegrees(values[1]);
		float roll = (float) Math.toDegrees(values[2]);
		//No needed for the moment
		
		float[] accelerometerVectorCopy = accelerometerVector.clone();
		
		//Normalize accelerometerVector
		float norm_of_g = (float) Math.sqrt(accelerometerVectorCopy[0] * accelerometerVectorCopy[0] + accelerometerVectorCopy[1] * accelerometerVectorCopy[1] + accelerometerVectorCopy[2] * accelerometerVectorCopy[2]);

		// Dividing by the magnitude turns Y into a tilt ratio in [-1, 1]. For example, (0, 2.9,
		// 9.4) has a norm of about 9.84, which gives Y about 0.29, a right turn. This overwrites
		// the array taken from event.values.
		accelerometerVector[0] = accelerometerVector[0] / norm_of_g;
		accelerometerVector[1] = accelerometerVector[1] / norm_of_g;
		accelerometerVector[2] = accelerometerVector[2] / norm_of_g;
			
		//Make actions depending on axis Y
		if(accelerometerVector[1] < -0.15) {
			if(multiplayers) {
				this.sendData(LEFT_KEY);
			}
			
			this.fightManager.turnLeftCurrentPlayer();
			this.fightManager.moveCurrentPlayer();
		} else if(accelerometerVector[1] > 0.15) {
			if(multiplayers) {
				this.sendData(RIGHT_KEY);
			}
			
			this.fightManager.turnRightCurrentPlayer();
			this.fightManager.moveCurrentPlayer();
		} else {
			if(multiplayers) {
				this.sendData(STOP_KEY);
			}
			
			this.fightManager.stopMoveCurrentPlayer();
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Index 0 of the player information is the life, so a dead player can neither punch
			// nor block.
			if((Integer) fightManager.getCurrentPlayerInformations().get(0) > 0) { // if the life of the current player > 0
				if(!this.isAttackTouch(event.getX())) { 
					this.fightManager.blockCurrentPlayer(true);
					if(multiplayers) {
						this.sendData(BLOCK_KEY);
					}
				} else {
					this.fightManager.blockCurrentPlayer(false);
					this.fightManager.punchCurrentPlayer();
					if(multiplayers) {
						this.sendData(PUNCH_KEY);
					}
				}
			}
			// Runs on every press but only acts once endGame is set, so a tap after the fight
			// closes the screen.
			this.endActivity();
			break;
			
		case MotionEvent.ACTION_UP:
			// Releasing always clears the block and sends the new state.
			this.fightManager.blockCurrentPlayer(false);
			if(multiplayers) {
				this.sendData(BLOCK_KEY);
			}
			break;

		default: break;
		}
		
		return true;
	}
	
	/**
	 * @param X horizontal position of the touch
	 * @return true if it's an attack event, else false
	 */
	private boolean isAttackTouch(float X) {
		// The left player (true) attacks on the left half and the right player on the right half.
		// A touch exactly on the midpoint attacks for neither, so it blocks. The width is
		// integer-divided, so 1080 gives 540.
		return (X < (Controller.resources.screenWidth / 2) && this.playerPosition) || (X > (Controller.resources.screenWidth / 2) && !this.playerPosition);
	}

	@Override
	public void onBackPressed() {
		this.endGame = true;
		this.endActivity();
	}
	
	private boolean endActivityLaunched;

	/**
	 * Method call when one of the chicken is dead, it wait 3 seconds and switch to next activity
	 */
	public void endActivity() {
		// endActivityLaunched makes repeated calls schedule a single timer.
		if (this.endGame && ! endActivityLaunched) {
			this.endActivityLaunched = true;

			Timer t = new Timer();
			t.schedule(new TimerTask() { public void run() {
				FightActivity.this.runOnUiThread(new Runnable() { public void run() {
					// MyChickenActivity opens only if strength, stamina or speed (indices 0 to 2)
					// changed. Either way the activity finishes 3000 ms after the call.
					if(statistics[0] != newStatistics[0] || statistics[1] != newStatistics[1] || statistics[2] != newStatistics[2]) {
						Intent i = new Intent(FightActivity.this, MyChickenActivity.class);	
						i.putExtra("formerStrength", statistics[0]);
						i.putExtra("formerStamina", statistics[1]);
						i.putExtra("formerSpeed", statistics[2]);
						
						FightActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						FightActivity.this.startActivity(i);
					}
						
					FightActivity.this.finish();
				}});
			}}, 3000);
		}
	}
	
	/**
	 * Wait for the connection, show the waiting dialog and send the chicken to the opponent
	 * until it is acknowledged.
	 */
	private void waitingOpponent() {
		Controller.currentUser.getChicken().setOpponent(null);
		
		Thread t = new Thread() { public void run() {
			try { sleep(500); } catch(InterruptedException e) {e.printStackTrace();}
			
			while(!isReady() && !endGame) {
				try { sleep(500); } catch(InterruptedException e) {e.printStackTrace();}
			}
			
			runOnUiThread(new Runnable() { public void run() {
				waitingOpponentDialog = new ProgressDialog(FightActivity.this);
				waitingOpponentDialog.setTitle(R.string.connectionDialog_opponent);
				waitingOpponentDialog.setMessage(getResources().getString(R.string.connectionDialog_syncinginfo));
				waitingOpponentDialog.setIcon(android.R.drawable.stat_sys_data_bluetooth);
				// Dismissing the dialog, whether by cancel or by an incoming message, is what lets
				// sensor input through.
				waitingOpponentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						waitingOpponent = false;
					}
				});
				waitingOpponentDialog.setCancelable(true);
				waitingOpponentDialog.setCanceledOnTouchOutside(false);
				waitingOpponentDialog.show();
			}});

			sendData(CHICKEN_KEY);

			// Resends the chicken until CHICKEN_RECEIVED arrives: first after six sleeps (3 s),
			// then every five sleeps (2.5 s).
			int i = 0;
			while(!endGame && !chicken_acknowledge) {
				try { sleep(500); } catch(InterruptedException e) {e.printStackTrace();}
				
				if(i == 5) {
					sendData(CHICKEN_KEY);
					i = 0;
				}
				i++;
			}
		}};
		
		t.start();
	}
	
	@Override
	public void receivedDataProccessing(Data aMessage) {
		if(aMessage != null) {
			int key = aMessage.getKey();
			
			Chicken me = Controller.currentUser.getChicken();
			// Fight messages are ignored until the opponent's chicken has been stored.
			if(me.getOpponent() != null) {
				switch(key) {
				case LEFT_KEY: {
					fightManager.turnLeftOpponent();
					fightManager.moveOpponent();
				} break;
				
				case RIGHT_KEY: {
					fightManager.turnRightOpponent();
					fightManager.moveOpponent();
				} break;
				
				case STOP_KEY: {
					fightManager.stopMoveOpponent();
				} break;
				
				case BLOCK_KEY: {
					try {
						// The payload is a Boolean from sendData; any other type is logged and
						// dropped.
						fightManager.blockOpponent((boolean) aMessage.getObject());
					} catch(ClassCastException e) {
						e.printStackTrace();
					}
				} break;
				
				case PUNCH_KEY: {
					fightManager.punchOpponent();
					fightManager.blockOpponent(false);
					// A punch carries the sender's view of this player's information, which
					// replaces the local values when it is well formed.
					ArrayList<Integer> informations = toPlayerInformations(aMessage.getObject());
					if(informations != null) {
						fightManager.setCurrentPlayerInformations(informations);
					}
				} break;
				
				case END_KEY: {
					ArrayList<Integer> informations = toPlayerInformations(aMessage.getObject());
					if(informations != null) {
						fightManager.setCurrentPlayerInformations(informations);
					}
					endGame = true;
				} break;
				
				case PAUSE_KEY: {
					// Setting waitingOpponent blocks sensor moves again until the dialog is
					// dismissed.
					waitingOpponent = true;
					runOnUiThread(new Runnable() { public void run() {
						waitingOpponentDialog.setMessage(getResources().getString(R.string.opponent_left));
						waitingOpponentDialog.show();
					}});
				} break;
				
				case RESUME_KEY: {
					runOnUiThread(new Runnable() { public void run() {
						waitingOpponentDialog.dismiss();
					}});
				} break;
				
				default: break;
				}
			}
			
			// Any message other than the handshake keys closes the waiting dialog.
			if(key != CHICKEN_KEY && key != CHICKEN_RECEIVED) {
				if(waitingOpponentDialog != null && waitingOpponentDialog.isShowing()) {
					runOnUiThread(new Runnable() { public void run() {
						waitingOpponentDialog.dismiss();
					}});
				}
			}
			
			// Either side may finish the handshake: the fight starts once the opponent's chicken
			// is stored and our own chicken was acknowledged, whichever happens last. Every
			// received chicken is acknowledged, duplicates included.
			if(key == CHICKEN_KEY) {
				if(me.getOpponent() == null && aMessage.getObject() instanceof Chicken){
					me.setOpponent((Chicken) aMessage.getObject());

					if(chicken_acknowledge) {
						this.init();
						this.setFighting(true);
						this.onResume();
					}
				}
				this.sendData(CHICKEN_RECEIVED);
			}
			
			if(key == CHICKEN_RECEIVED) {
				// Only the first acknowledgement counts, so acknowledgements of resent chickens
				// are ignored.
				if(!chicken_acknowledge) {
					chicken_acknowledge = true;
					if(me.getOpponent() != null) {
						this.init();
						this.setFighting(true);
						this.onResume();
					}
				}
			}
			
			// The dialog is built later on the UI thread, so this thread spins until it exists and
			// is showing before dismissing it, unless it was already dismissed.
			if(key == START_KEY) {
				Thread t = new Thread(new Runnable() { public void run() {
					while(waitingOpponent && (waitingOpponentDialog == null || !waitingOpponentDialog.isShowing()));
					waitingOpponentDialog.dismiss();
				}});
				
				t.start();
			}
		}
	}

	/**
	 * @param object ; player informations received from the other device.
	 * @return the informations as a list of integers, or null if they are not in the expected form.
	 */
	private ArrayList<Integer> toPlayerInformations(Object object) {
		// An empty list, or any element that is not an Integer, rejects the whole payload.
		if(!(object instanceof ArrayList) || ((ArrayList<?>) object).isEmpty()) {
			return null;
		}
		ArrayList<Integer> informations = new ArrayList<Integer>();
		for(Object value : (ArrayList<?>) object) {
			if(!(value instanceof Integer)) {
				return null;
			}
			informations.add((Integer) value);
		}
		return informations;
	}

	/**
	 * Send data in Bluetooth connection.
	 * 
	 * @param messageKey ; key that is send to the other device.
	 */
	public void sendData(int messageKey) {
		Chicken me = Controller.currentUser.getChicken();
		// Nothing is sent once endGame is set, except END_KEY below, which only needs a ready,
		// running connection.
		if(this.isReady() && this.isRunning() && !this.endGame) {
			if(me.getOpponent() != null) {
				switch(messageKey) {
				case PUNCH_KEY: {
					// The receiver adopts this opponent information as its own current player
					// information.
					this.sendData(new Data(fightManager.getOpponentInformations(), messageKey));
				} break;
				
				case BLOCK_KEY: {
					this.sendData(new Data(new Boolean(this.fightManager.currentPlayerIsBlock()), messageKey));
					this.sendData(new Data(new Boolean(this.fightManager.currentPlayerIsBlock()), messageKey)); // send it 3 times
					this.sendData(new Data(new Boolean(this.fightManager.currentPlayerIsBlock()), messageKey));
				} break;
				
				case LEFT_KEY: {
					this.sendData(new Data(null, messageKey));
				} break;
				
				case RIGHT_KEY: {
					this.sendData(new Data(null, messageKey));
				} break;
				
				case STOP_KEY: {
					this.sendData(new Data(null, messageKey));
				} break;
				
				case PAUSE_KEY: {
					this.sendData(new Data(null, messageKey));
				} break;
				
				case RESUME_KEY: {
					this.sendData(new Data(null, messageKey));
				} break;
				
				default: break;
				}
			}
			
			if(messageKey == CHICKEN_KEY) {
				// The handshake keys are sent even before the opponent is known.
				this.sendData(new Data(me, messageKey));
			}
			
			if(messageKey == CHICKEN_RECEIVED) {
				this.sendData(new Data(null, messageKey));
			}
			
			if(messageKey == START_KEY) {
				this.sendData(new Data(null, messageKey));
			}
		}
		
		if(this.isReady() && this.isRunning()) {
			if(messageKey == END_KEY) {
				this.sendData(new Data(this.fightManager.getOpponentInformations(), END_KEY));
			}
		}
	}
	
	/**
	 * Set information when a chicken is dead.
	 * 
	 * @param newStatistics ; the new chicken statistics
	 */
	public void endGame(int[] newStatistics) {
		// endGame is set before sending, so END_KEY goes out and later keys are suppressed.
		this.newStatistics = newStatistics;
		this.endGame = true; 
		this.sendData(END_KEY);
	}
	
	/**
	 * Call when the connection between the two devices is break.
	 */
	@Override
	public void onConnectionLost() {
		// Losing the connection after the fight has ended is expected and is not passed to the
		// base class.
		if(!this.endGame) {
			super.onConnectionLost();
		}
	}

	/**
	 * @return true if the fight is in progress, else false
	 */
	public boolean isFighting() {
		return this.isFighting;
	}

	/**
	 * Define if the state of the fight
	 * 
	 * @param isFighting The new state the fight
	 */
	public void setFighting(boolean isFighting) {
		this.isFighting = isFighting;
	}
	
}
