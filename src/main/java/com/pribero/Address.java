package com.pribero;

import java.io.Serializable;

/**
 * One postal address of a contact. ContactAPIAccess fills each field with an empty string, never
 * null, when the column is missing or null.
 */
public class Address implements Serializable {

	private String poBox;
	private String street;
	private String city;
	private String state;
	private String postalCode;
	private String country;

	public Address(String poBox, String street, String city, String state,
			String postalCode, String country) {
		this.poBox = poBox;
		this.street = street;
		this.city = city;
		this.state = state;
		this.postalCode = postalCode;
		this.country = country;
	}

	public String getPoBox() {
		return poBox;
	}

	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getCountry() {
		return country;
	}

}
