/*
 * Shows an information screen made of three image-and-text rows plus a fourth text, and fills them
 * with one of three sets: the default project, licence and developer hints, the chicken statistics
 * set, or the fight controls set. The chicken and fight flags remember which set is on screen, so
 * that a language change can re-apply the hints that match it. The views are looked up only in
 * buildActivity, so the click handlers and language events depend on it having run first. resume
 * and pause start and stop the frame animation behind the fight menu item.
 */
package be.ac.teltetia.lfsab1509.chickentrainer;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;

/**
 * This class is the entry point of the information activity.
 */
public class InfoActivity extends AbstractCustomActivity {
	
	/**
	 * The two text images are swapped by the language events; the two animation containers hold
	 * backgrounds, and only the fight one is driven by resume and pause.
	 */
	private ImageView infoItemFightText;
	private ImageView infoItemFightAnimContainer;
	private ImageView infoItemMyChickenText;
	private ImageView infoItemMyChickenAnimContainer;
	
	private ImageView infoImage1;
	private ImageView infoImage2;
	private ImageView infoImage3;
	private TextView infoText1;
	private TextView infoText2;
	private TextView infoText3;
	private TextView infoText4;
	
	/**
	 * At most one of these flags is true, since every method that sets one clears the other. Both
	 * false means the default project, licence and developer texts are shown.
	 */
	private boolean chicken;
	private boolean fight;
	
	@Override
	public void buildActivity(Bundle savedInstanceBundle) {
		setContentView(R.layout.activity_info);
		
		// Language buttons
		this.registerLanguageButton((Button) findViewById(R.id.infolanguagebutton));
		this.registerSongButton((Button) findViewById(R.id.infosongbutton));
		
		// Init panels
		if(this.infoItemFightText == null) {
			// Each menu view is looked up only while its field is still null. A second
			// buildActivity call therefore keeps the view found the first time.
			this.infoItemFightText = (ImageView) findViewById(R.id.infofighttext);
		}
		
		if(this.infoItemFightAnimContainer == null) {
			this.infoItemFightAnimContainer = (ImageView) findViewById(R.id.infofightanim);
		}
		
		if(this.infoItemMyChickenText == null) {
			this.infoItemMyChickenText = (ImageView) findViewById(R.id.infomychickentext);
		}
		
		if(this.infoItemMyChickenAnimContainer == null) {
			this.infoItemMyChickenAnimContainer = (ImageView) findViewById(R.id.infomychickenanim);
		}
		
		// The three images start hidden and the texts show the default hints, the same set that
		// the final else branch of fireLanguagePerformed restores.
		this.infoImage1 = (ImageView) findViewById(R.id.info_image1);
		this.infoImage1.setVisibility(View.INVISIBLE);
		this.infoText1 = (TextView) findViewById(R.id.info_text1);
		this.infoText1.setHint(R.string.project_information);
		this.infoText1.setBackgroundResource(R.drawable.statcontainer);
		this.infoText1.setVisibility(View.VISIBLE);
		
		this.infoImage2 = (ImageView) findViewById(R.id.info_image2);
		this.infoImage2.setVisibility(View.INVISIBLE);
		this.infoText2 = (TextView) findViewById(R.id.info_text2);
		this.infoText2.setHint(R.string.licence_information);
		this.infoText2.setBackgroundResource(R.drawable.statcontainer);
		this.infoText2.setVisibility(View.VISIBLE);
		
		this.infoImage3 = (ImageView) findViewById(R.id.info_image3);
		this.infoImage3.setVisibility(View.INVISIBLE);
		this.infoText3 = (TextView) findViewById(R.id.info_text3);
		this.infoText3.setHint(R.string.developper_information);
		this.infoText3.setBackgroundResource(R.drawable.statcontainer);
		this.infoText3.setVisibility(View.VISIBLE);
		
		// The fourth text is hidden here and in onFightClick; only onChickenClick makes it
		// visible.
		this.infoText4 = (TextView) findViewById(R.id.info_text4);
		this.infoText4.setVisibility(View.INVISIBLE);
		
		this.chicken = false;
		this.fight = false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("Username", Controller.currentUser.getUsername());
	}
	
	/**
	 * Fill information when you want to know more about your chicken.
	 * 
	 * @param view ; view of the click button.
	 */
	public void onChickenClick(View view) {
		// Setting the flags first lets fireLanguagePerformed reapply the chicken hints after a
		// later language switch.
		this.chicken = true;
		this.fight = false;
		
		this.infoImage1.setImageResource(R.drawable.strengthicon);
		this.infoText1.setHint(R.string.strength_information);
		this.infoText1.setBackgroundResource(R.drawable.statcontainer);
		
		this.infoImage2.setImageResource(R.drawable.staminaicon);
		this.infoText2.setHint(R.string.stamina_information);
		this.infoText2.setBackgroundResource(R.drawable.statcontainer);
		
		this.infoImage3.setImageResource(R.drawable.speedicon);
		this.infoText3.setHint(R.string.speed_information);
		this.infoText3.setBackgroundResource(R.drawable.statcontainer);
		
		// Only this view gives the fourth text a hint and background. fireLanguagePerformed
		// updates that hint only while the chicken flag is set.
		this.infoText4.setHint(R.string.attention_information);
		this.infoText4.setBackgroundResource(R.drawable.statcontainer);
		
		this.infoImage1.setVisibility(View.VISIBLE);
		this.infoImage2.setVisibility(View.VISIBLE);
		this.infoImage3.setVisibility(View.VISIBLE);	
		this.infoText1.setVisibility(View.VISIBLE);
		this.infoText2.setVisibility(View.VISIBLE);
		this.infoText3.setVisibility(View.VISIBLE);
		this.infoText4.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fill information when you want to know more about the fight mode.
	 * 
	 * @param view ; view of the click button.
	 */
	public void onFightClick(View view) {
		this.chicken = false;
		this.fight = true;
		
		// Reuses the same three rows as the chicken view, swapping in the pivot, punch and block
		// images and hints.
		this.infoImage1.setImageResource(R.drawable.pivoter);
		this.infoText1.setHint(R.string.pivoter_information);
		this.infoText1.setBackgroundResource(R.drawable.statcontainer);
		
		this.infoImage2.setImageResource(R.drawable.fight_info);
		this.infoText2.setHint(R.string.fight_information);
		this.infoText2.setBackgroundResource(R.drawable.statcontainer);
		
		this.infoImage3.setImageResource(R.drawable.block_info);
		this.infoText3.setHint(R.string.block_information);
		this.infoText3.setBackgroundResource(R.drawable.statcontainer);
		
		this.infoImage1.setVisibility(View.VISIBLE);
		this.infoImage2.setVisibility(View.VISIBLE);
		this.infoImage3.setVisibility(View.VISIBLE);	
		this.infoText1.setVisibility(View.VISIBLE);
		this.infoText2.setVisibility(View.VISIBLE);
		this.infoText3.setVisibility(View.VISIBLE);
		// The fourth text is hidden but keeps whatever hint the chicken view last gave it.
		this.infoText4.setVisibility(View.INVISIBLE);
	}

	/**
	 * The background is cast to AnimationDrawable, so the layout must give this view an animation
	 * drawable background, or a ClassCastException is thrown.
	 */
	@Override
	public void resume() {
		((AnimationDrawable) infoItemFightAnimContainer.getBackground()).start();
	}

	@Override
	public void pause() {
		((AnimationDrawable) infoItemFightAnimContainer.getBackground()).stop();
	}

	@Override
	public void allocResources() {}

	@Override
	public void freeResources() {}

	@Override
	public void performLandscapeConfigurationMode() {}

	@Override
	public void performPortraitConfigurationMode() {}
	
	/**
	 * Chooses the hint set from the flags, testing chicken before fight, and re-sets each hint by
	 * resource id so that it is looked up again in the current language. The default branch leaves
	 * the fourth text alone because it is hidden in that state.
	 */
	public void fireLanguagePerformed() {
		if(this.chicken) {
			this.infoText1.setHint(R.string.strength_information);
			this.infoText2.setHint(R.string.stamina_information);
			this.infoText3.setHint(R.string.speed_information);
			this.infoText4.setHint(R.string.attention_information);
		} else if(this.fight) {
			this.infoText1.setHint(R.string.pivoter_information);
			this.infoText2.setHint(R.string.fight_information);
			this.infoText3.setHint(R.string.block_information);
		} else {
			this.infoText1.setHint(R.string.project_information);
			this.infoText2.setHint(R.string.licence_information);
			this.infoText3.setHint(R.string.developper_information);
		}
	}

	@Override
	public void frenchLanguageEvent() {
		// Swaps the menu item labels to their French images before the hints are refreshed;
		// englishLanguageEvent mirrors this with the English images.
		this.infoItemFightText.setImageResource(R.drawable.menufightfrenchtext);
		this.infoItemMyChickenText.setImageResource(R.drawable.menumychickenfrenchtext);
		this.fireLanguagePerformed();
	}

	@Override
	public void englishLanguageEvent() {
		this.infoItemFightText.setImageResource(R.drawable.menufightenglishtext);
		this.infoItemMyChickenText.setImageResource(R.drawable.menumychickenenglishtext);
		this.fireLanguagePerformed();
	}

}
