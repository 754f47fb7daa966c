/*
 * Serializable holder for one ContactList, which stays null until setContactList is called.
 */
package com.pribero;

import java.io.Serializable;

public class AppDetails implements Serializable{
	
	private ContactList list;

	public ContactList getContactList() {
		return list;
	}

	public void setContactList(ContactList listcontacts) {
		this.list = listcontacts;
	}

}
