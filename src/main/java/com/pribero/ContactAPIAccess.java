package com.pribero;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

// Reads every contact of the phone, with the details that the automatic
// backup compares, into a ContactList.
public class ContactAPIAccess {

	private ContentResolver cr;
	private Cursor cur;

	public void setCr(ContentResolver cr) {
		this.cr = cr;
	}

	/**
	 * A cursor given here is used instead of querying the contacts, and this class does not close
	 * it.
	 */
	public void setCur(Cursor cur) {
		this.cur = cur;
	}

	/**
	 * One Contact per contact row, in _ID order, each with its data rows. Returns an empty list
	 * when the query gives no cursor.
	 */
	public ContactList newContactList() {
		ContactList list = new ContactList();
		Cursor contacts = cur;
		if (contacts == null) {
			contacts = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
					null, null, ContactsContract.Contacts._ID);
		}
		if (contacts == null) {
			return list;
		}
		if (contacts.moveToFirst()) {
			do {
				Contact contact = new Contact();
				contact.setDisplayName(value(contacts,
						ContactsContract.Contacts.DISPLAY_NAME));
				readData(value(contacts, ContactsContract.Contacts._ID), contact);
				list.addContact(contact);
			} while (contacts.moveToNext());
		}
		// Close only the cursor this method opened itself.
		if (cur == null) {
			contacts.close();
		}
		return list;
	}

	private void readData(String contactId, Contact contact) {
		// Rows come in _ID order, so for organization, birthday and anniversary the row with the
		// highest _ID wins.
		Cursor data = cr.query(Data.CONTENT_URI, null, Data.CONTACT_ID + " = ?",
				new String[] { contactId }, Data._ID);
		if (data == null) {
			return;
		}
		// A fresh cursor sits before the first row, so moveToNext alone also visits the first one.
		while (data.moveToNext()) {
			String mimetype = value(data, Data.MIMETYPE);
			if (mimetype.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
				contact.getPhone().add(new Phone(value(data, CommonDataKinds.Phone.NUMBER),
						value(data, CommonDataKinds.Phone.TYPE)));
			} else if (mimetype.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
				contact.getEmail().add(new Email(value(data, CommonDataKinds.Email.ADDRESS),
						value(data, CommonDataKinds.Email.TYPE)));
			} else if (mimetype.equals(CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
				contact.getNotes().add(value(data, CommonDataKinds.Note.NOTE));
			} else if (mimetype.equals(CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
				contact.getImAddresses().add(new IM(value(data, CommonDataKinds.Im.DATA),
						value(data, CommonDataKinds.Im.PROTOCOL)));
			} else if (mimetype.equals(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
				contact.getAddresses().add(new Address(
						value(data, CommonDataKinds.StructuredPostal.POBOX),
						value(data, CommonDataKinds.StructuredPostal.STREET),
						value(data, CommonDataKinds.StructuredPostal.CITY),
						value(data, CommonDataKinds.StructuredPostal.REGION),
						value(data, CommonDataKinds.StructuredPostal.POSTCODE),
						value(data, CommonDataKinds.StructuredPostal.COUNTRY)));
			} else if (mimetype.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
				contact.setOrganization(new Organization(value(data,
						CommonDataKinds.Organization.COMPANY)));
			} else if (mimetype.equals(CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
				String type = value(data, CommonDataKinds.Event.TYPE);
				String date = value(data, CommonDataKinds.Event.START_DATE);
				// TYPE is read as text, so the constants are compared in their decimal string
				// form. Events of other types are dropped.
				if (type.equals(String.valueOf(CommonDataKinds.Event.TYPE_BIRTHDAY))) {
					contact.setBirthdate(new BirthDate(date));
				} else if (type.equals(String.valueOf(CommonDataKinds.Event.TYPE_ANNIVERSARY))) {
					contact.setAnivarsary(new Aniversary(date));
				}
			}
		}
		data.close();
	}

	/**
	 * Gives an empty string, never null, for a column the cursor lacks or a null value, so callers
	 * can call equals on the result.
	 */
	private static String value(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		String value = index < 0 ? null : cursor.getString(index);
		return value == null ? "" : value;
	}

}
