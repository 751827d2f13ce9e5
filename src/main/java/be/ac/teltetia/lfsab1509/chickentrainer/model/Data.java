/*
 * Pairs any object with an integer key, where -1 marks the key as unset.
 */
package be.ac.teltetia.lfsab1509.chickentrainer.model;

import java.io.Serializable;

public class Data implements Serializable {
	private int key=-1;
	private Object obj;
	
	public Data(Object obj, int key){
		setKey(key);
		setObject(obj);
	}
	
	public int getKey() {
		return key;
	}
	public void setKey(int key) {
		this.key = key;
	}
	public Object getObject() {
		return obj;
	}
	public void setObject(Object obj) {
		this.obj = obj;
	}
	
	/**
	 * True only when a key was set and the object is non-null; the single & evaluates both sides.
	 */
	public boolean isValidInput(){
		return key!=-1 & obj!=null;
	}
	
	@Override
	public String toString(){
		// Throws NullPointerException when no object is held.
		return getObject().toString();
	}

}
