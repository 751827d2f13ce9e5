/*
 * Lets the user send stored circuits to a connected peer and save circuits received from it,
 * through the sendData and receivedDataProccessing hooks of AbstractConnectionActivity. One tab
 * lists local circuit names; the other lists what has arrived. A circuit travels under CIRCUIT_KEY
 * as a list of four strings: name, encoded positions, encoded checkpoints and a Base64 PNG of its
 * image; a plain text message travels under STRING_KEY. Saving rebuilds Circuit objects from those
 * strings and stores them through Controller, then empties the received tab and reloads the local
 * one.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import be.ac.teltetia.lfsab1509.chickentrainer.connection.AbstractConnectionActivity;
import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CheckPoints;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Circuit;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Data;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class CircuitSharingActivity extends AbstractConnectionActivity {

	// key :
	// 1 : circuit object
	// 2 : simple string

	private ListView myCircuitsListView;
	private ListView receivedCircuitsListView;
	private ArrayAdapter<String> myCircuitsAdapter;
	private ArrayAdapter<String> receivedCircuitsAdapter;
	private ArrayList<String> myCircuitsList;
	/**
	 * One entry per received circuit, in order of arrival, each holding name, positions,
	 * checkpoints and image at indexes 0 to 3; onSaveClick looks entries up by list position and
	 * reads these slots by index.
	 */
	private ArrayList<ArrayList<String>> receivedCircuitsList;
	private TabHost monTabHost;
	private final int STRING_KEY = 2;
	private final int CIRCUIT_KEY = 1;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// HIDE BAR
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// set main layout
		setContentView(R.layout.activity_circuit_sharing);

		// init tabs
		monTabHost = (TabHost) findViewById(R.id.TabHost01);
		// setup() must be called before adding tabs when the TabHost is obtained with findViewById
		// rather than hosted by a TabActivity.
		monTabHost.setup();

		TabSpec spec1 = monTabHost
				.newTabSpec("onglet_1")
				.setIndicator(
						getResources().getString(
								R.string.circuitsSharing_myCircuits))
				.setContent(R.id.send_Circuits_Tab);
		monTabHost.addTab(spec1);
		// set text gravity
		TextView titre_onglet1 = (TextView) monTabHost.getTabWidget()
				.getChildAt(0).findViewById(android.R.id.title);
		titre_onglet1.setGravity(Gravity.CENTER);
		// put a background on buttons

		// if api < jelly bean
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			monTabHost.getTabWidget().getChildAt(0)
					.setBackgroundResource(R.drawable.statcontainer);
		// for api >= jelly bean
		else
			monTabHost.getTabWidget()
					.getChildAt(0)
					.setBackground(
							getResources().getDrawable(R.drawable.statcontainer));

		TabSpec spec2 = monTabHost
				.newTabSpec("onglet_2")
				.setIndicator(
						getResources().getString(
								R.string.circuitsSharing_receivedCircuits))
				.setContent(R.id.save_Circuits_Tab);
		monTabHost.addTab(spec2);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			monTabHost.getTabWidget().getChildAt(1)
					.setBackgroundResource(R.drawable.statcontainer);
		else
			monTabHost.getTabWidget()
					.getChildAt(1)
					.setBackground(
							getResources().getDrawable(R.drawable.statcontainer));
		TextView titre_onglet2 = (TextView) monTabHost.getTabWidget()
				.getChildAt(1).findViewById(android.R.id.title);
		titre_onglet2.setGravity(Gravity.CENTER);

		// get list views
		myCircuitsListView = (ListView) findViewById(R.id.send_Circuits_ListView);
		receivedCircuitsListView = (ListView) findViewById(R.id.save_Circuits_ListView);

		// instantiate lists and adapters
		myCircuitsList = new ArrayList<String>(Arrays.asList(Controller
				.getCircuitNames()));
		receivedCircuitsList = new ArrayList<ArrayList<String>>();
		myCircuitsAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_multichoice, myCircuitsList);
		receivedCircuitsAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_multichoice);

		// add array adapters to list views
		myCircuitsListView.setAdapter(myCircuitsAdapter);
		receivedCircuitsListView.setAdapter(receivedCircuitsAdapter);
		
		initLanguage();
	}

	@Override
	public void receivedDataProccessing(Data aMessage) {
		// simple message
		if (aMessage.getKey() == STRING_KEY) {
			// Text messages are listed in the received tab as well as shown in a toast.
			receivedCircuitsAdapter.add((String) aMessage.getObject());
			receivedCircuitsListView.setAdapter(receivedCircuitsAdapter);
			Toast.makeText(getApplicationContext(),
					(CharSequence) aMessage.getObject(), Toast.LENGTH_LONG).show();
		}
		// received circuit
		else if (aMessage.getKey() == CIRCUIT_KEY) {
			ArrayList<String> circuit = (ArrayList<String>) aMessage.getObject();
			// ArrayList.equals compares element by element, so a circuit whose four strings all
			// match one already received is ignored instead of listed twice.
			if (!receivedCircuitsList.contains(circuit)) {
				receivedCircuitsAdapter.add(((ArrayList<String>) aMessage
						.getObject()).get(0));
				receivedCircuitsList.add(circuit);
				receivedCircuitsListView.setAdapter(receivedCircuitsAdapter);
				Toast.makeText(
						getApplicationContext(),
						((ArrayList<String>) aMessage.getObject()).get(0)
								+ " "
								+ getResources().getString(
										R.string.circuitsSharing_received),
						Toast.LENGTH_LONG).show();
			}
		}

	}

	// click on send button
	public void onSendClick(View v) {
		// get positions on selected items
		SparseBooleanArray checked = myCircuitsListView
				.getCheckedItemPositions();

		for (int i = 0; i < checked.size(); i++) {
			// get positions on selected items
			int position = checked.keyAt(i);
			// valueAt is false for items that were checked and then unchecked, so only positions
			// checked now are sent, each as its own Data message; checking items 0 and 2, for
			// example, sends two messages.
			if (checked.valueAt(i)) {
				// get circuits file
				ArrayList<String> object = new ArrayList<String>();
				Circuit circuit = Controller.getCircuit(myCircuitsAdapter
						.getItem(position));
				object.add(circuit.getCircuitName());
				object.add(Circuit.convertPositionsToString(circuit));
				object.add(CheckPoints.convertCheckPointsToString(circuit
						.getCheckPoints()));
				Bitmap bitmap = Controller.getCircuitImage(circuit
						.getCircuitName());
				// The image is sent as text so the whole circuit fits in one list of strings.
				object.add(bitMapToString(bitmap));
				Data data = new Data(object, CIRCUIT_KEY);
				sendData(data);
				Toast.makeText(
						getApplicationContext(),
						circuit.getCircuitName()
								+ " "
								+ getResources().getString(
										R.string.circuitsSharing_sended),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	// click on save button
	public void onSaveClick(View v) {
		// get positions on selected items
		SparseBooleanArray checked = receivedCircuitsListView
				.getCheckedItemPositions();

		for (int i = 0; i < checked.size(); i++) {
			// get positions on selected items
			int position = checked.keyAt(i);
			if (checked.valueAt(i)) {
				// save circuit
				ArrayList<String> circuitString = receivedCircuitsList
						.get(position);
				// Checkpoints are decoded first because their CHECKPOINTS_DISTANCE is needed to
				// rebuild the positions.
				CheckPoints cp = CheckPoints
						.convertStringToCheckPoints(circuitString.get(2));
				Circuit circuit = Circuit.convertStringToPositions(
						circuitString.get(1), cp.CHECKPOINTS_DISTANCE);
				circuit.setCircuitName(circuitString.get(0));
				circuit.setCheckPoints(cp);
				String circuitImageString = circuitString.get(3);
				Bitmap bitmap = stringToBitMap(circuitImageString);
				Controller.saveCircuit(circuit);
				Controller.saveCircuitImage(circuit.getCircuitName(), bitmap);
				Toast.makeText(
						getApplicationContext(),
						circuit.getCircuitName()
								+ " "
								+ getResources().getString(
										R.string.circuitsSharing_saved),
						Toast.LENGTH_LONG).show();

			}
		}

		// clear receivedCircuitsList and UI
		receivedCircuitsAdapter.clear();
		// Every received circuit is dropped here, selected or not, and the adapter is reset so the
		// received tab shows empty.
		receivedCircuitsList.clear();
		receivedCircuitsListView.setAdapter(receivedCircuitsAdapter);
		
		//update myCircuits list
		myCircuitsList = new ArrayList<String>(Arrays.asList(Controller
				.getCircuitNames()));
		// A fresh adapter is built because the old one is bound to the previous list; this makes
		// the names saved above appear in the send tab.
		myCircuitsAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_multichoice, myCircuitsList);
		myCircuitsListView.setAdapter(myCircuitsAdapter);
	}
	
	// init UI language
	public void initLanguage() {
		//get the description of buttons
		Button sendParticipant = (Button) findViewById(R.id.send_Circuits_Button);
		// Hint text is shown only while the view has no text of its own.
		sendParticipant.setHint(R.string.circuitsSharing_send);
		
		Button fileParticipant = (Button) findViewById(R.id.save_Circuits_Button);
		fileParticipant.setHint(R.string.circuitsSharing_save);
		
		//get the description of text views
		TextView sendParticipantText = (TextView) findViewById(R.id.send_Circuits_TextView);
		sendParticipantText.setHint(R.string.circuitsSharing_selectCircuitsToSend);
		
		TextView fileParticipantText = (TextView) findViewById(R.id.save_Circuits_TextView);
		fileParticipantText.setHint(R.string.circuitsSharing_selectCircuitsToSave);
	}

	@Override
	public void onPause() {
	super.onPause();
	Controller.pauseBackgroundSound();
	}

	public String bitMapToString(Bitmap bitmap) {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();      
	    // PNG is lossless, so the quality value 100 has no effect; the same Base64 flag is used
	    // again when decoding.
	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    byte[] b = baos.toByteArray(); 
	    return Base64.encodeToString(b, Base64.DEFAULT);
	  }

	public Bitmap stringToBitMap(String encodedString) {
	      // Stays null if the text is not valid Base64, since the exception is caught, or if the
	      // bytes are not a decodable image, in which case decodeByteArray returns null.
	      Bitmap bitmap = null;
	      try {
	           byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
	           bitmap= BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
	      } catch (Exception e) {
	           e.printStackTrace();
	      }
	      return bitmap;
	}

}
