/*
 * Holds one birth date as a serializable string, empty unless set through the constructor or the
 * setter.
 */
package com.pribero;

import java.io.Serializable;

public class BirthDate implements Serializable{
	
	private String birthdate="";

	public String getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}
	
	public BirthDate(){}
	
	public BirthDate(String birth_date){
		
		this.birthdate = birth_date;
	}
	

}
