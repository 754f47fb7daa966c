package com.pribero;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The contacts in the order ContactAPIAccess read them, by contact _ID.
 */
public class ContactList implements Serializable {

	private ArrayList<Contact> contacts = new ArrayList<Contact>();

	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	public void addContact(Contact contact) {
		contacts.add(contact);
	}

}
