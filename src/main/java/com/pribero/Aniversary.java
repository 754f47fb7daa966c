/*
 * Holds one anniversary value as a serializable string, empty unless set through the constructor
 * or the setter.
 */
package com.pribero;

import java.io.Serializable;

public class Aniversary implements Serializable{
	
	private String aniversary = "";
	
	public Aniversary(){
		
	}
	
	public Aniversary(String aniversay_date){
		this.aniversary = aniversay_date;
	}

	public String getAniversary() {
		return aniversary;
	}

	public void setAniversary(String aniversary) {
		this.aniversary = aniversary;
	}
	

}
