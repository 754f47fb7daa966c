package com.pribero;

import java.io.Serializable;

/**
 * One email address of a contact; type is the TYPE column as text.
 */
public class Email implements Serializable {

	private String address;
	private String type;

	public Email(String address, String type) {
		this.address = address;
		this.type = type;
	}

	public String getAddress() {
		return address;
	}

	public String getType() {
		return type;
	}

}
