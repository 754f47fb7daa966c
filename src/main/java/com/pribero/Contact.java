package com.pribero;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One contact as read by ContactAPIAccess. Every field starts non-null (empty lists, empty single
 * values), so readers need no null checks unless a setter is given null.
 */
public class Contact implements Serializable {

	private String displayName = "";
	private ArrayList<Phone> phone = new ArrayList<Phone>();
	private ArrayList<Email> email = new ArrayList<Email>();
	private ArrayList<String> notes = new ArrayList<String>();
	private ArrayList<IM> imAddresses = new ArrayList<IM>();
	private ArrayList<Address> addresses = new ArrayList<Address>();
	/**
	 * Only one organization, birthday and anniversary are kept. ContactAPIAccess overwrites them
	 * per data row, so the last row of each kind wins.
	 */
	private Organization organization = new Organization();
	private BirthDate birthdate = new BirthDate();
	private Aniversary anivarsary = new Aniversary();

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * The live list is returned; ContactAPIAccess adds to it directly.
	 */
	public ArrayList<Phone> getPhone() {
		return phone;
	}

	public ArrayList<Email> getEmail() {
		return email;
	}

	public ArrayList<String> getNotes() {
		return notes;
	}

	public ArrayList<IM> getImAddresses() {
		return imAddresses;
	}

	public ArrayList<Address> getAddresses() {
		return addresses;
	}

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public BirthDate getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(BirthDate birthdate) {
		this.birthdate = birthdate;
	}

	public Aniversary getAnivarsary() {
		return anivarsary;
	}

	public void setAnivarsary(Aniversary anivarsary) {
		this.anivarsary = anivarsary;
	}

}
