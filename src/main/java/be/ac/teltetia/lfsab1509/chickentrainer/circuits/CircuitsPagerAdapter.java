package be.ac.teltetia.lfsab1509.chickentrainer.circuits;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;

/**
 * Adapter for a pager which displays the images of the circuits, one page per circuit.
 */
public class CircuitsPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * All the circuits to display.
	 */
	private String[] circuitNames;

	/**
	 * Contruct the adapter for the pager.
	 * @param fm	Fragment manager.
	 * @param circuitNames	Names of all the circuits.
	 */
	public CircuitsPagerAdapter(FragmentManager fm, String[] circuitNames) {
		super(fm);
		setCircuitNames(circuitNames);
	}

	/**
	 * Get the page of a required position.
	 * @param position	Page to display.
	 */
	@Override
	public Fragment getItem(int position) {
		ScreenSlidePageFragment frag= new ScreenSlidePageFragment();
		// A new fragment is built on every call because the state adapter may drop pages and ask
		// again later, so the image lookup repeats each time.
		frag.display(Controller.getCircuitImage(circuitNames[position]));
		return frag;
	}

	/**
	 * Get the number of pages.
	 */
	@Override
	public int getCount() {
		// A null array gives an empty pager, so the adapter can be created before the names are
		// known.
		return circuitNames == null ? 0 : circuitNames.length;
	}
	
	/**
	 * Get all the circuits displayed.
	 * @return circuitNames
	 */
	public String[] getCircuitNames(){
		return circuitNames;
	}
	
	/**
	 * Set circuits to display.
	 * @param circuitNames	List of circuit names.
	 */
	public void setCircuitNames(String[] circuitNames){
		// Only the field changes here; the pager does not redraw until notifyDataSetChanged is
		// called.
		this.circuitNames=circuitNames;
	}
}
