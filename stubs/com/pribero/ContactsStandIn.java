package com.pribero;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.robolectric.Robolectric;

// Stand-in for the phone's contacts provider (authority com.android.contacts), which
// Robolectric lacks. It keeps contacts and their data rows in SQLite and serves what
// the app calls: the contacts and data queries, each contact's vCard at
// Contacts.CONTENT_VCARD_URI/<lookup key>, deletion at Contacts.CONTENT_LOOKUP_URI/<lookup key>;
// inserts and updates seed and change the contacts.
public class ContactsStandIn extends ContentProvider {

	private SQLiteDatabase db;

	public static ContactsStandIn register() {
		return Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
	}

	// Seeds a contact with a mobile phone number and a home e-mail address.
	public static long seed(ContentResolver resolver, String name, String phone, String email) {
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact));
		addData(resolver, id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone, "2");
		addData(resolver, id, CommonDataKinds.Email.CONTENT_ITEM_TYPE, email, "1");
		return id;
	}

	public static Uri addData(ContentResolver resolver, long contactId, String mimetype, String data1, String data2) {
		ContentValues row = new ContentValues();
		row.put(Data.CONTACT_ID, contactId);
		row.put(Data.MIMETYPE, mimetype);
		row.put("data1", data1);
		row.put("data2", data2);
		return resolver.insert(Data.CONTENT_URI, row);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT,"
				+ " data8 TEXT, data9 TEXT, data10 TEXT)");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Only the first path segment picks the table, so an id appended to the URI does not
		// narrow the rows here, unlike on the phone.
		return db.query(table(uri), projection, selection, selectionArgs, null, null,
				sortOrder == null ? "_id" : sortOrder);
	}

	// Contacts.CONTENT_URI takes display_name (lookup is made when missing); Data.CONTENT_URI
	// takes contact_id, mimetype and the data columns.
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The phone's provider refuses inserts at Contacts.CONTENT_URI and wants raw_contact_id on
		// data rows; this stub takes both directly.
		long id = db.insert(table(uri), null, values);
		if (table(uri).equals("contacts") && !values.containsKey("lookup")) {
			ContentValues lookup = new ContentValues();
			lookup.put("lookup", "lookup" + id);
			db.update("contacts", lookup, "_id = ?", new String[] { String.valueOf(id) });
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() == 3 && segments.get(1).equals("lookup")) {
			String id = contactId(segments.get(2));
			if (id == null) {
				return 0;
			}
			db.delete("data", "contact_id = ?", new String[] { id });
			return db.delete("contacts", "_id = ?", new String[] { id });
		}
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI in this stub, while the phone's provider returns the MIME type
		// of contacts and data URIs.
		return null;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> segments = uri.getPathSegments();
		String id = segments.size() == 3 && segments.get(1).equals("as_vcard") ? contactId(segments.get(2)) : null;
		if (id == null) {
			throw new FileNotFoundException(uri.toString());
		}
		byte[] vcard = vCard(id).getBytes();
		try {
			File file = File.createTempFile("vcard", ".vcf", getContext().getCacheDir());
			FileOutputStream out = new FileOutputStream(file);
			out.write(vcard);
			out.close();
			// As the phone's provider does, the vCard's length is not declared.
			return new AssetFileDescriptor(ParcelFileDescriptor.open(file,
					ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}

	private String contactId(String lookupKey) {
		Cursor cursor = db.query("contacts", new String[] { "_id" }, "lookup = ?", new String[] { lookupKey },
				null, null, null);
		String id = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return id;
	}

	private String vCard(String id) {
		StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
		Cursor contact = db.query("contacts", new String[] { "display_name" }, "_id = ?", new String[] { id },
				null, null, null);
		contact.moveToFirst();
		String name = contact.getString(0);
		contact.close();
		card.append("N:;").append(name).append(";;;\r\nFN:").append(name).append("\r\n");
		Cursor data = db.query("data", null, "contact_id = ?", new String[] { id }, null, null, "_id");
		while (data.moveToNext()) {
			String mimetype = data.getString(data.getColumnIndex(Data.MIMETYPE));
			String data1 = data.getString(data.getColumnIndex("data1"));
			String data2 = data.getString(data.getColumnIndex("data2"));
			if (mimetype.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
				card.append("TEL;").append("2".equals(data2) ? "CELL" : "3".equals(data2) ? "WORK" : "HOME");
				card.append(':').append(data1).append("\r\n");
			} else if (mimetype.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
				card.append("EMAIL;").append("2".equals(data2) ? "WORK" : "HOME").append(':').append(data1).append("\r\n");
			} else if (mimetype.equals(CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
				card.append("NOTE:").append(data1).append("\r\n");
			} else if (mimetype.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
				card.append("ORG:").append(data1).append("\r\n");
			} else if (mimetype.equals(CommonDataKinds.Event.CONTENT_ITEM_TYPE) && "3".equals(data2)) {
				card.append("BDAY:").append(data1).append("\r\n");
			} else if (mimetype.equals(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
				card.append("ADR;HOME:");
				String[] columns = { "data5", "data6", "data4", "data7", "data8", "data9", "data10" };
				for (int i = 0; i < columns.length; i++) {
					String value = data.getString(data.getColumnIndex(columns[i]));
					card.append(i == 0 ? "" : ";").append(value == null ? "" : value);
				}
				card.append("\r\n");
			}
		}
		data.close();
		return card.append("END:VCARD\r\n").toString();
	}

}
