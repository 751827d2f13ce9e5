/*
 * A Chicken named "SandBag" by default, or by the given name, with strength and speed both set to
 * zero.
 */
package be.ac.teltetia.lfsab1509.chickentrainer.model;

public class SandBag extends Chicken{
	
	private static final long serialVersionUID = -3409676415623329937L;

	private int stamina = 2000;
	
	public SandBag(){
		super();
		setName("SandBag");
		setStrength(0);
		setSpeed(0);
	}
	
	public SandBag(String s){
		super();
		setName(s);
		setStrength(0);
		setSpeed(0);
	}
}
