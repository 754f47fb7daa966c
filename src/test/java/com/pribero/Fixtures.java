package com.pribero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import com.icegreen.greenmail.util.GreenMail;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

// Shared set-up of the tests: the app's preferences, seeded contacts, the backup folder.
final class Fixtures {

	static final String EMAIL = "me@mail.example";
	static final String PASSWORD = "secret";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static void credentials(String email, String password) {
		prefs().edit().putString("pref_email", email).putString("pref_password", password).commit();
	}

	// A phone with two contacts and a network, and its Gmail account on the mail stand-in.
	static GreenMail phone() {
		GreenMail mail = MailStandIn.start();
		MailStandIn.account(mail, EMAIL, PASSWORD);
		seedContacts();
		network(true);
		return mail;
	}

	static void seedContacts() {
		ContactsStandIn.register();
		ContactsStandIn.seed(app().getContentResolver(), "Alice Smith", "+1 555 0101", "alice@mail.example");
		ContactsStandIn.seed(app().getContentResolver(), "Bob Jones", "+1 555 0102", "bob@mail.example");
	}

	// Wi-Fi and mobile, both connected or both not, named as the app checks them.
	static void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED
					: DetailedState.DISCONNECTED, type, 0, true, connected);
			// NetworkInfo has no public setter for the type name, so the field is written by
			// reflection.
			ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			shadowOf(cm).setNetworkInfo(type, info);
		}
	}

	static File backupDir() {
		// Must match the folder under external storage that the app uses for backups, logs and the
		// contacts snapshot.
		return new File(Environment.getExternalStorageDirectory(), "Z1 Contacts Backup Restore");
	}

	static File[] zips() {
		// Only backup zips match, so backuplog.txt, testcursor.txt and staging folders are not
		// counted. listFiles gives null when the folder does not exist yet; that case becomes an
		// empty array.
		File[] zips = backupDir().listFiles((dir, name) -> name.contains("_Contacts--") && name.endsWith(".zip"));
		return zips == null ? new File[0] : zips;
	}

	// A backup zip as the app writes it: one contacts.vcf, in the backup folder.
	static File makeZip(String name, String vcard) throws Exception {
		// The vCard is staged in a folder named after the zip without ".zip", zipped, then the
		// folder is deleted, so only the zip is left.
		File dir = new File(backupDir(), name.replace(".zip", ""));
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "contacts.vcf"));
		out.write(vcard.getBytes());
		out.close();
		File zip = new File(backupDir(), name);
		ZipUtil.zipDirectory(dir, zip);
		ZipUtil.DeleteRecursive(dir);
		return zip;
	}

	// The number of vCards in a backup zip's contacts.vcf.
	static int vcards(File backup) throws Exception {
		ZipFile zip = new ZipFile(backup);
		String vcf = new String(zip.getInputStream(zip.getEntry("contacts.vcf")).readAllBytes());
		zip.close();
		// Splitting on the marker gives one more piece than there are markers. For example, two
		// cards give "", "…", "…", which is 3 - 1 = 2.
		return vcf.split("BEGIN:VCARD").length - 1;
	}

	static void writeLog(FileDescription... entries) throws Exception {
		// The folder may not exist yet in a fresh test.
		backupDir().mkdirs();
		BackupLogData log = new BackupLogData();
		for (FileDescription entry : entries) {
			log.addFile(entry);
		}
		// Written through BackupDataHandler as an object stream, the same form readLog reads back.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(backupDir(), "backuplog.txt")));
		new BackupDataHandler(log).writeObject(out);
		out.close();
	}

	// The zip mailed to the account and moved into its backup folder, as a backup does it.
	static void mailBackup(File zip) {
		// Mailed to the account itself, then moved into the backup folder that the Gmail list and
		// restore read from.
		new GMailSender(EMAIL, PASSWORD).sendMail("Contacts Backup", "", EMAIL, EMAIL, zip.getPath());
		new IMAPServer(EMAIL, PASSWORD).moveContactMessages();
	}

	static int contactCount() {
		Cursor cursor = app().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Used with "backuplog.txt" and "restorelog.txt".
	 */
	static ArrayList<FileDescription> readLog(String name) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(backupDir(), name)));
		try {
			return new BackupDataHandler(new BackupLogData()).readObject(in).getFileList();
		} finally {
			in.close();
		}
	}

	static Notification notification(int id) {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	static String opens(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	static LogsBackupRestore start(int tab) {
		LogsBackupRestore activity = Robolectric.buildActivity(LogsBackupRestore.class).setup().get();
		activity.getSupportActionBar().setSelectedNavigationItem(tab);
		// Runs pending main-thread work so the selected tab's fragment is attached before callers
		// look it up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// Runs the main looper until the condition holds: the app's worker threads answer through it.
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 30 s. A condition that already holds returns at once without running the
		// looper.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// The sleep gives worker threads time to post before the looper runs their messages.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

}
