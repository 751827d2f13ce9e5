package be.ac.teltetia.lfsab1509.chickentrainer.model;

import be.ac.teltetia.lfsab1509.chickentrainer.controller.Controller;

public class User {
	// l'identifiant de l'utilisateur
	private String username;
	private Chicken chicken;
	
	/**
	 * constructeur de nouvelles s'enregistrant
	 * @param username nom de l'utilisateur
	 * @param chickenName nom du futur cok
	 */
	public User(String username,String chickenName){
		setUsername(username);
		setChicken(new Chicken(chickenName,username));
	}
	
	/**
	 * constructeur d'utilisateurs déja existants
	 * @param username
	 */
	public User(String username){
		setUsername(username);
		//va chercher le nom du chicken dans le dataBaseAccess
		String chickenName = Controller.databaseAccess.getChickenName(username);
		setChicken(new Chicken(chickenName,username));
	}
	
	public String getUsername() {
		return username;
	}

	/**
	 * After setChicken(null), the next call rebuilds the chicken from the database using the
	 * current username.
	 */
	public Chicken getChicken(){
		//si aucun chicken n'est encore associé, on le recrée à partir de la base de données
		if (chicken==null){
			String chickenName = Controller.databaseAccess.getChickenName(username);
			setChicken(new Chicken(chickenName,username));
		}
		return chicken;
	}

	public void setUsername(String username) {
		this.username=username;
	}
	
	public void setChicken(Chicken chickenUser) {
		chicken=chickenUser;
	}
	
	
}
