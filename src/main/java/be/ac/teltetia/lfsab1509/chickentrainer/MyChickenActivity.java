/*
 * The chicken screen shows the current user's strength, stamina and speed, each with its change
 * from the former* values passed in the intent. When any value changed, a short evolution dialog
 * appears and the history button is hidden. A missing extra reads as -1 and counts as no change.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;

public class MyChickenActivity extends AbstractCustomActivity {

	@Override
	public void buildActivity(Bundle savedInstanceState) {
		setContentView(R.layout.activity_my_chicken);

		if (statText1 == null)
			statText1 = (TextView) findViewById(R.id.textstat1);
		if (statText2 == null)
			statText2 = (TextView) findViewById(R.id.textstat2);
		if (statText3 == null)
			statText3 = (TextView) findViewById(R.id.textstat3);

		if (showHistoryButton == null)
			showHistoryButton = (Button) findViewById(R.id.historybutton);

		Intent i = getIntent();

		// Strength
		int formerStrength = i.getIntExtra("formerStrength", -1);
		// The -1 default marks a missing extra, so a real former value of -1 would also be shown
		// as no change.
		int newStrength = Controller.currentUser.getChicken().getStrength();
		int strengthDiff;
		if (formerStrength == -1)
			strengthDiff = 0;
		else
			strengthDiff = newStrength - formerStrength;

		// Example: new 12 and former 10 gives "12(+2)   ", former 15 gives "12(-3)   " because a
		// negative int prints its own minus sign, and no change gives "12   ".
		String strengthText = "" + newStrength + (strengthDiff == 0 ? "   " : "(" + (strengthDiff > 0 ? "+" + strengthDiff : strengthDiff) + ")   ");

		// Speed
		int formerSpeed = i.getIntExtra("formerSpeed", -1);
		int newSpeed = Controller.currentUser.getChicken().getSpeed();
		int speedDiff;
		if (formerSpeed == -1)
			speedDiff = 0;
		else
			speedDiff = newSpeed - formerSpeed;

		String speedText = "" + newSpeed + (speedDiff == 0 ? "   " : "(" + (speedDiff > 0 ? "+" + speedDiff : speedDiff) + ")   ");

		// Stamina
		int formerStamina = i.getIntExtra("formerStamina", -1);
		int newStamina = Controller.currentUser.getChicken().getStamina();
		int staminaDiff;
		if (formerStamina == -1)
			staminaDiff = 0;
		else
			staminaDiff = newStamina - formerStamina;

		String staminaText = "" + newStamina + (staminaDiff == 0 ? "   " : "(" + (staminaDiff > 0 ? "+" + staminaDiff : staminaDiff) + ")   ");

		// Any single stat that changed is enough to show the dialog.
		if (staminaDiff != 0 || speedDiff != 0 || strengthDiff != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.chicken_evolution);
			AlertDialog dialog = builder.create();
			dialog.show();
			findViewById(R.id.historybutton).setVisibility(View.GONE);
		}
		// The second text shows stamina and the third shows speed, which differs from the order
		// the values are computed above.
		statText1.setText(new StringBuilder().append(strengthText).toString());
		statText2.setText(new StringBuilder().append(staminaText).toString());
		statText3.setText(new StringBuilder().append(speedText).toString());

		// The application's current configuration is passed in after the texts are filled.
		onConfigurationChanged(Controller.applicationContext.getResources().getConfiguration());
	}

	// Configuration Change Handlers
	// ---------------------------------------------------------------------------------------

	@Override
	public void performLandscapeConfigurationMode() {}

	@Override
	public void performPortraitConfigurationMode() {}

	// Attributes
	// ---------------------------------------------------------------------------------------

	private Button showHistoryButton;
	private TextView statText1;
	private TextView statText2;
	private TextView statText3;

	public void fireLanguagePerformed() {
		// Both language events reload the same resource, so the button shows the current language.
		showHistoryButton.setText(R.string.trainingHistoryfield);
	}

	@Override
	public void frenchLanguageEvent() {
		fireLanguagePerformed();
	}

	@Override
	public void englishLanguageEvent() {
		fireLanguagePerformed();
	}

	// Button handlers
	// ---------------------------------------------------------------------------------------

	public void onTrainHistoryClick(View view) {
		Intent i = new Intent(this, CircuitHistoryActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}

	@Override
	public void resume() {}

	@Override
	public void pause() {}

	@Override
	public void freeResources() {}

	@Override
	public void allocResources() {}
}
