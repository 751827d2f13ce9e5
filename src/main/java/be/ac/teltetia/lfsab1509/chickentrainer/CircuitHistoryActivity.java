/*
 * Shows past circuit runs as a table: buildActivity fetches statistics from Controller, either the
 * whole history or only the runs of the circuit named by the "Circuit" intent extra, and adds one
 * row per entry. Each row formats the date, circuit name, finish state, sport, reached length,
 * duration and average speed. Column titles are reloaded from string resources whenever a language
 * event arrives, so they follow the locale chosen by the base class. The lifecycle and orientation
 * hooks are empty because the screen holds nothing beyond its views.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;
import be.ac.teltetia.lfsab1509.chickentrainer.model.Circuit;
import be.ac.teltetia.lfsab1509.chickentrainer.model.CircuitStatistics;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CircuitHistoryActivity extends AbstractCustomActivity {
	private TableLayout historyContainer;
	private TextView dateTitle, circuitTitle, finishedTitle, sportTitle, lengthTitle, durationTitle, speedTitle;

	@Override
	public void resume() {}
	@Override
	public void pause() {}
	@Override
	public void allocResources() {}
	@Override
	public void freeResources() {}
	@Override
	public void performPortraitConfigurationMode() {}
	@Override
	public void performLandscapeConfigurationMode() {}

	@Override
	public void buildActivity(Bundle savedInstanceState) {
		setContentView(R.layout.activity_circuit_history);
		
		// On a fresh instance these fields are null, so each view is looked up once, after
		// setContentView has inflated the layout.
		if(historyContainer == null) {
			historyContainer = (TableLayout) findViewById(R.id.historycontainer);		
		}
		
		if(dateTitle == null) {
			dateTitle = (TextView) findViewById(R.id.datetitle);
		}
		if(circuitTitle == null) {
			circuitTitle = (TextView) findViewById(R.id.circuittitle);
		}
		if(finishedTitle == null) {
			finishedTitle = (TextView) findViewById(R.id.finishedtitle);
		}
		if(sportTitle == null) {
			sportTitle = (TextView) findViewById(R.id.sporttitle);
		}
		if(lengthTitle == null) {
			lengthTitle = (TextView) findViewById(R.id.lengthtitle);
		}
		if(durationTitle == null) {
			durationTitle = (TextView) findViewById(R.id.durationtitle);
		}
		if(speedTitle == null) {
			speedTitle = (TextView) findViewById(R.id.speedtitle);
		}
		
		CircuitStatistics[] history;
		
		// With no "Circuit" extra the whole history is shown; otherwise only the statistics of
		// that one circuit.
		if(getIntent().getStringExtra("Circuit") == null) {
			history = Controller.getHistory();
		}
		else {
			// Because a one-element array is passed in, an empty list still yields an array of
			// length 1 whose only slot is null, and the null check below skips it.
			history = Controller.getCircuitStatistics(getIntent().getStringExtra("Circuit")).toArray(new CircuitStatistics[1]);			
		}
		
		if(history != null) {
			for(CircuitStatistics stats : history) {
				if(stats != null) {
					addNewEntry(stats);
				}
			}
		}
	}

	private void addNewEntry(CircuitStatistics stats) {
		TableRow row = new TableRow(getApplicationContext());
		// Giving every cell weight 1 spreads the seven columns evenly across the row; the same
		// params object is reused for each cell.
		TableRow.LayoutParams itemsLayout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
		itemsLayout.topMargin = 5;
		itemsLayout.bottomMargin = 5;
		itemsLayout.leftMargin = 5;
		itemsLayout.rightMargin = 5;
		
		TextView date = new TextView(getApplicationContext());
		TextView circuit = new TextView(getApplicationContext());
		TextView finished = new TextView(getApplicationContext());
		TextView sport = new TextView(getApplicationContext());
		TextView length = new TextView(getApplicationContext());
		TextView duration = new TextView(getApplicationContext());
		TextView speed = new TextView(getApplicationContext());
		
		date.setTextColor(Color.BLACK); date.setGravity(Gravity.CENTER);
		circuit.setTextColor(Color.BLACK); circuit.setGravity(Gravity.CENTER);
		finished.setTextColor(Color.BLACK); finished.setGravity(Gravity.CENTER);
		sport.setTextColor(Color.BLACK); sport.setGravity(Gravity.CENTER);
		length.setTextColor(Color.BLACK); length.setGravity(Gravity.CENTER);
		duration.setTextColor(Color.BLACK); duration.setGravity(Gravity.CENTER);
		speed.setTextColor(Color.BLACK); speed.setGravity(Gravity.CENTER);
	
		// Fixed pattern with a 24-hour clock, so dates sort and compare the same way on every row.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		date.setText(dateFormat.format(stats.date));
		circuit.setText(stats.circuit);
		finished.setText(stats.finished ? "Finished" : "Not finished");
		// sport codes: 0 = power walk, 1 = jogging, otherwise bike
		sport.setText(stats.sport == 0 ? "Power Walk" : stats.sport == 1 ? "Jogging" : "Bike");
		// Length and speed get fixed "km" and "km/h" suffixes; formatting the duration is left to
		// Circuit.timeStampToString.
		length.setText(Circuit.lengthToString(stats.reachedLength)+"km");
		duration.setText(Circuit.timeStampToString(stats.newTime));
		speed.setText(stats.newAverageSpeed+"km/h");
		
		row.addView(date, itemsLayout);
		row.addView(circuit, itemsLayout);
		row.addView(finished, itemsLayout);
		row.addView(sport, itemsLayout);
		row.addView(length, itemsLayout);
		row.addView(duration, itemsLayout);
		row.addView(speed, itemsLayout);
		// Rows are appended under the title row in the order the history array gives them.
		historyContainer.addView(row);
	}
	
	/**
	 * setText with resource ids resolves against the current configuration, so calling this after
	 * a locale change shows the titles in the new language; both language events share it.
	 */
	public void fireLanguagePerformed() {
		dateTitle.setText(R.string.datetitlefield);
		circuitTitle.setText(R.string.circuittitlefield);
		finishedTitle.setText(R.string.finishedtitlefield);
		sportTitle.setText(R.string.sporttitlefield);
		lengthTitle.setText(R.string.lengthtitlefield);
		durationTitle.setText(R.string.durationtitlefield);
		speedTitle.setText(R.string.speedtitlefield);
	}
	
	@Override
	public void frenchLanguageEvent() {
		fireLanguagePerformed();
	}
	@Override
	public void englishLanguageEvent() {
		fireLanguagePerformed();
	}

}
