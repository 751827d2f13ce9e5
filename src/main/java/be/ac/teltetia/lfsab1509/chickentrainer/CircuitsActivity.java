/*
 * Lists the stored circuits in a swipeable pager with a row of five preview tiles centred on the
 * selected circuit, and lets the user open the circuit's history, use it, or delete it.
 * buildActivity loads the names from Controller, builds the adapter and the tiles, then shows
 * either the first circuit or an empty message. Each page change goes through onPageSelected into
 * refreshSnapshotsPreview, which rewrites the tiles around the new index. The middle tile's index
 * is the selection that all three button handlers read. calledFrom, taken from the launching
 * intent, decides whether "use" opens MapActivity or hands the name back as a result.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.ac.teltetia.lfsab1509.chickentrainer.circuits.CircuitSnapshotView;
import be.ac.teltetia.lfsab1509.chickentrainer.circuits.CircuitsPagerAdapter;
import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;

public class CircuitsActivity extends AbstractCustomActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private String[] circuitNames;
	private ViewPager pager;
	private CircuitsPagerAdapter pagerAdapter;
	/**
	 * Slots 0 to 4; slot 2 always holds the selected circuit, and slots 0-1 and 3-4 show up to two
	 * neighbours on each side.
	 */
	private CircuitSnapshotView[] snapshotsView;
	private LinearLayout snapshotsPreviewContainer;
	private TextView circuitTitle;
	private ImageView leftArrow, rightArrow;
	private Button use;
	private Button delete;
	private Button showHistory;
	private TextView emptyMessage;
	
	public final static int SNAPSHOT_PREVIEW_MARGIN=2;
	public static final int SELECTED_SNAPSHOT_PREVIEW_COLOR = Color.RED;
	public static final int UNSELECTED_SNAPSHOT_PREVIEW_COLOR = Color.BLUE;
	public static final int CALLEDFROMMAIN = 0;
	public static final int CALLEDFROMTRAIN = 1;
	/**
	 * Static, so it is shared by every instance; each buildActivity overwrites it from the
	 * "calledFrom" extra, defaulting to CALLEDFROMMAIN.
	 */
	public static int calledFrom = CALLEDFROMMAIN; 
	
	@Override
    public void buildActivity(Bundle savedInstanceState) {
		setContentView(R.layout.activity_circuits);
    	//Getting the names of the stored circuits
    	circuitNames = Controller.getCircuitNames();
    	calledFrom = getIntent().getIntExtra("calledFrom", CALLEDFROMMAIN);
	
    	//Initializing the pager
		emptyMessage = (TextView) findViewById(R.id.snapshotemptymsg);
		circuitTitle = (TextView) findViewById(R.id.snapshotcircuitname);
		leftArrow = (ImageView) findViewById(R.id.snapshotpreviewleftarrow);
		rightArrow = (ImageView) findViewById(R.id.snapshotpreviewrightarrow);
		pagerAdapter = new CircuitsPagerAdapter(getSupportFragmentManager(), circuitNames);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();		
    	
		//Initialization of the preview views
		snapshotsView = new CircuitSnapshotView[5];
		snapshotsPreviewContainer = (LinearLayout) findViewById(R.id.snapshotpreviewcontainer);
		// Each tile gets the preview size plus SNAPSHOT_PREVIEW_MARGIN on both sides, so a preview
		// width of 100 gives a tile width of 104; the 10-unit layout margins below come on top of
		// that.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Controller.resources.snapshotPreviewWidth+SNAPSHOT_PREVIEW_MARGIN*2, Controller.resources.snapshotPreviewHeight+SNAPSHOT_PREVIEW_MARGIN*2);
		params.topMargin = 10;
		params.bottomMargin = 10;
		params.leftMargin = 10;
		params.rightMargin = 10;
		for(int i = 0; i<5; i++){
			// The second argument is only the starting index; refreshSnapshotsPreview replaces it
			// with the index of the circuit the tile shows.
			CircuitSnapshotView newCircuitView= new CircuitSnapshotView(getApplicationContext(), i);
			newCircuitView.setOnClickListener(this);
			//The middle preview shows the selected circuit
			if(i==2)
				newCircuitView.setColor(SELECTED_SNAPSHOT_PREVIEW_COLOR);
			else
				newCircuitView.setColor(UNSELECTED_SNAPSHOT_PREVIEW_COLOR);
			snapshotsView[i]  = newCircuitView;
			snapshotsPreviewContainer.addView(newCircuitView, params);
		}
		
		//We fetch buttons
		use = (Button) findViewById(R.id.circuituse);
		showHistory = (Button) findViewById(R.id.showhistory);
		delete = (Button) findViewById(R.id.circuitdelete);
		// The listener must be registered before displayItemPager, because later swipes reach
		// onPageSelected only through it.
		pager.setOnPageChangeListener(this);
		if (circuitNames.length != 0)
			displayItemPager(0);
		else displayEmptyPager();
	}
	
	/** Each time a new preview is needed as a result of scrolling, we need to refresh
	 *  the CircuitsSnapshotView inside the container so that each one displays the
	 *  correct circuit and arrows are properly set according to the preview selected.
	 * @param currentItem
	 */
	public void refreshSnapshotsPreview(int currentItem){
		//The first element
		if(currentItem > 1){
			// Example: with 8 names and currentItem 5, the tiles show indices 3, 4, 5, 6 and 7.
			snapshotsView[0].setText(circuitNames[currentItem-2]);
			snapshotsView[0].setIndex(currentItem-2);;
			snapshotsView[0].setVisibility(View.VISIBLE);
		}
		else
			snapshotsView[0].setVisibility(View.INVISIBLE);
		
		if(currentItem > 0){
			snapshotsView[1].setText(circuitNames[currentItem-1]);
			snapshotsView[1].setIndex(currentItem-1);
			snapshotsView[1].setVisibility(View.VISIBLE);
		}
		else
			snapshotsView[1].setVisibility(View.INVISIBLE);
		
		// Tile 2 is never hidden here; it relies on displayItemPager having made it visible, and
		// circuitNames[currentItem] must exist.
		snapshotsView[2].setText(circuitNames[currentItem]);
		snapshotsView[2].setIndex(currentItem);
		if((currentItem+1) < circuitNames.length){
			snapshotsView[3].setText(circuitNames[currentItem+1]);
			snapshotsView[3].setIndex(currentItem+1);
			snapshotsView[3].setVisibility(View.VISIBLE);
		}
		else
			snapshotsView[3].setVisibility(View.INVISIBLE);
		
		if((currentItem+2) < circuitNames.length){
			snapshotsView[4].setText(circuitNames[currentItem+2]);
			snapshotsView[4].setIndex(currentItem+2);
			snapshotsView[4].setVisibility(View.VISIBLE);
		}
		else
			snapshotsView[4].setVisibility(View.INVISIBLE);
		// The left arrow shows only when circuits lie beyond tile 0 (its index is at least 1); in
		// the 8-name example, 5-2=3 shows it. The right arrow shows only when circuits lie beyond
		// tile 4; 5+3=8 is not below 8, so it is hidden.
		if((currentItem-2)>0){
			this.leftArrow.setVisibility(View.VISIBLE);
		}
		else
			this.leftArrow.setVisibility(View.INVISIBLE);
		
		if((currentItem+3)<circuitNames.length){
			this.rightArrow.setVisibility(View.VISIBLE);
		}
		else
			this.rightArrow.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Clicking on a preview moves the pager to the circuit it shows.
	 */
	@Override
	public void onClick(View view) {
		// The base class handling runs first for every click.
		super.onClick(view);
		if(view instanceof CircuitSnapshotView){
			CircuitSnapshotView clicked = (CircuitSnapshotView)view;
			// Moving the pager reports the change to onPageSelected, which re-centres the tiles;
			// clicking the middle tile selects the page already shown.
			pager.setCurrentItem(clicked.getIndex());
		}
			
	}
	
	/**
	 * Reapplies the button and message texts from string resources; both language events call it.
	 */
	public void fireLanguagePerformed(){
		use.setText(R.string.usecircuitfield);
		showHistory.setText(R.string.showhistoryfield);
		delete.setText(R.string.deletecircuitfield);
		emptyMessage.setText(R.string.snapshotemptymessagefield);
	}


	/**
	 * Re-reads the names and attaches a fresh adapter built on them, detaching the old one first.
	 * It does not position the pager or the tiles, so callers follow it with displayItemPager or
	 * displayEmptyPager.
	 */
	public void refresh() {
		circuitNames = Controller.getCircuitNames();
		pager.setAdapter(null);
		pagerAdapter = new CircuitsPagerAdapter(getSupportFragmentManager(), circuitNames);
		pager.setAdapter(pagerAdapter);
	}


	@Override
	public void performLandscapeConfigurationMode() {
	}


	@Override
	public void performPortraitConfigurationMode() {
	}


	@Override
	public void frenchLanguageEvent() {
		fireLanguagePerformed();
	}


	@Override
	public void englishLanguageEvent() {
		fireLanguagePerformed();
	}


	@Override
	public void allocResources() {
	}


	@Override
	public void freeResources() {
	}


	@Override
	public void resume() {
	}
	

	@Override
	public void pause() {
		
	}


	@Override
	public void onPageScrollStateChanged(int state) {
		
	}


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}


	@Override
	public void onPageSelected(int position) {
		// position indexes circuitNames directly, so this must only run while the list is
		// non-empty.
		circuitTitle.setText(circuitNames[position]);
		this.refreshSnapshotsPreview(position);		
	}
	
	/**
	 * Hides the pager, the tiles, the arrows and every button, so no handler can index the empty
	 * circuitNames array.
	 */
	public void displayEmptyPager(){
		//We make preview container invisible
		snapshotsView[0].setVisibility(View.INVISIBLE);
		snapshotsView[1].setVisibility(View.INVISIBLE);
		snapshotsView[2].setVisibility(View.INVISIBLE);
		snapshotsView[3].setVisibility(View.INVISIBLE);
		snapshotsView[4].setVisibility(View.INVISIBLE);
	    //We make pager invisible
		pager.setVisibility(View.INVISIBLE);
		circuitTitle.setVisibility(View.INVISIBLE);
		use.setVisibility(View.INVISIBLE);
		showHistory.setVisibility(View.INVISIBLE);
		delete.setVisibility(View.INVISIBLE);
		leftArrow.setVisibility(View.INVISIBLE);
		rightArrow.setVisibility(View.INVISIBLE);
		
		//We make empty message message visible.
		emptyMessage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows all five tiles and both arrows; onPageSelected then hides the ones that do not apply.
	 * item must be a valid index into circuitNames.
	 */
	public void displayItemPager(int item){
		//We make preview container visible
		snapshotsView[0].setVisibility(View.VISIBLE);
		snapshotsView[1].setVisibility(View.VISIBLE);
		snapshotsView[2].setVisibility(View.VISIBLE);
		snapshotsView[3].setVisibility(View.VISIBLE);
		snapshotsView[4].setVisibility(View.VISIBLE);
		pager.setVisibility(View.VISIBLE);
		circuitTitle.setVisibility(View.VISIBLE);
		use.setVisibility(View.VISIBLE);
		showHistory.setVisibility(View.VISIBLE);
		delete.setVisibility(View.VISIBLE);
		leftArrow.setVisibility(View.VISIBLE);
		rightArrow.setVisibility(View.VISIBLE);
		
		//We make empty message invisible.
		emptyMessage.setVisibility(View.INVISIBLE);
		pager.setCurrentItem(item);
		// Called directly so that the title and tiles are set even when the pager reports no
		// change, for example when item is already its current page.
		this.onPageSelected(item);
	}
	
	/**
	 * Called after "show history" is clicked.
	 * @param v
	 */
	public void onShowHistoryClick(View v){
		Intent in = new Intent(this, CircuitHistoryActivity.class);
		// An existing history screen is brought forward instead of a new one being stacked.
		in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		//We want to be able to tell its history to CircuitHistoryActivity. We do so by
		//Creating an intent, and putting the name of the selected circuit inside.
		//After that, CircuitHistoryActivity knows which circuit to load
		int indexSelectedCircuit = this.snapshotsView[2].getIndex();
		in.putExtra("Circuit", circuitNames[indexSelectedCircuit]);
		
		startActivity(in);
	}
	public void onUseCircuitClick(View v){
		// From the main screen, MapActivity is opened with the circuit name and the
		// selected-circuit state. Otherwise the name goes back to the caller as an OK result. Both
		// paths close this screen.
		if (calledFrom == CALLEDFROMMAIN) {
			Intent i = new Intent();
			i.setClass(this, MapActivity.class);
			i.putExtra("CircuitName", circuitNames[snapshotsView[2].getIndex()]);
			i.putExtra("Circuit", MapActivity.ACTIVITY_STATE_CIRCUIT_SELECTED);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			finish();
		} else {
			final Intent data = new Intent();
			data.putExtra("Circuit", circuitNames[snapshotsView[2].getIndex()]);
			this.setResult(Activity.RESULT_OK, data);
			finish();
		}
		
	}
	
	public void onDeleteCircuitClick(View v){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.confirm_circuit_deletion);
        // The dialog message is the name of the circuit to delete.
        dialog.setMessage(circuitNames[snapshotsView[2].getIndex()]);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface di, int which) {
        		// The index is read at confirmation time, not when the dialog was built.
        		int currentItem = snapshotsView[2].getIndex();
        		Controller.deleteCircuit(circuitNames[currentItem]);
        		circuitNames = Controller.getCircuitNames();
        		refresh();
        		// The previous circuit is selected: deleting index 3 of 5 leaves 4 names and shows
        		// index 2. Deleting index 0 keeps index 0, which now holds the former second
        		// circuit. Deleting the last remaining circuit switches to the empty view.
        		if(circuitNames.length>0)
        			displayItemPager(currentItem>0?currentItem-1:currentItem);
        		else
        			displayEmptyPager();
        		
        	}
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface di, int which) {
        		// Cancelling only closes the dialog; nothing is deleted.
        		di.dismiss();
        	}
        });
        dialog.create().show();
	}

}
