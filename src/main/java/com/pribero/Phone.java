package com.pribero;

import java.io.Serializable;

/**
 * One phone number of a contact; type is the TYPE column as text.
 */
public class Phone implements Serializable {

	private String number;
	private String type;

	public Phone(String number, String type) {
		this.number = number;
		this.type = type;
	}

	public String getNumber() {
		return number;
	}

	public String getType() {
		return type;
	}

}
