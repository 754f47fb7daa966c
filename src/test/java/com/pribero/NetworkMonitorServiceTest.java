package com.pribero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorServiceTest {

	/**
	 * 86,400,000 ms.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private GreenMail mail;
	private GreenMailUser user;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		mail = Fixtures.phone();
		user = mail.getUserManager().getUser(Fixtures.EMAIL);
		Fixtures.credentials(Fixtures.EMAIL, Fixtures.PASSWORD);
		resolver = Fixtures.app().getContentResolver();
	}

	@After
	public void tearDown() {
		mail.stop();
	}

	/**
	 * The tests use "1" to mark a backup as pending and "0" for none; the service resets it to "0"
	 * after a backup.
	 */
	private static void flag(String value) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(Fixtures.app().getFilesDir(), "contactautobkflag.txt"));
		out.write(value.getBytes());
		out.close();
	}

	private static String flag() {
		return NetworkMonitorService.ReadSettings(Fixtures.app(), "contactautobkflag.txt");
	}

	/**
	 * The tests treat a non-empty snapshot as the sign that a backup has finished.
	 */
	private static File snapshot() {
		return new File(Fixtures.backupDir(), "testcursor.txt");
	}

	// The contacts snapshot as the service writes it after a backup.
	private void writeSnapshot() throws Exception {
		ContactAPIAccess access = new ContactAPIAccess();
		access.setCr(resolver);
		AppDetails details = new AppDetails();
		details.setContactList(access.newContactList());
		Fixtures.backupDir().mkdirs();
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(snapshot()));
		new AppInfo(details).writeObject(out);
		out.close();
	}

	private static NetworkMonitorService startService() {
		return Robolectric.buildService(NetworkMonitorService.class).create().startCommand(0, 1).get();
	}

	/**
	 * Clears the pending flag and sets the last run a day back, so the service treats this start
	 * as a new day.
	 */
	private static void newDay() throws Exception {
		flag("0");
		Fixtures.prefs().edit().putLong("firstcalltime", System.currentTimeMillis() - DAY).commit();
	}

	private Uri row(long contactId, String mimetype) {
		// Takes the first data row of that type. Each seeded contact has one row per type here.
		Cursor cursor = resolver.query(Data.CONTENT_URI, new String[] { Data._ID }, "contact_id = ? AND mimetype = ?",
				new String[] { String.valueOf(contactId), mimetype }, null);
		cursor.moveToFirst();
		Uri row = Uri.withAppendedPath(Data.CONTENT_URI, cursor.getString(0));
		cursor.close();
		return row;
	}

	private static void setData(Uri row, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		Fixtures.app().getContentResolver().update(Data.CONTENT_URI, values, "_id = ?",
				new String[] { row.getLastPathSegment() });
	}

	@Test
	public void aPendingBackupRunsWithANetwork() throws Exception {
		flag("1");
		startService();
		// Notification 11253 is the finished-backup notice.
		Fixtures.waitFor(() -> snapshot().length() > 0 && Fixtures.notification(11253) != null);

		File[] zips = Fixtures.zips();
		assertEquals(1, zips.length);
		assertEquals(2, Fixtures.vcards(zips[0]));
		assertEquals(1, mail.getManagers().getImapHostManager().getFolder(user, IMAPServer.BACKUP_FOLDER).getMessageCount());
		assertEquals(zips[0].getName(), Fixtures.readLog("backuplog.txt").get(0).getFilename());
		// The staging folder the zip was built from must be gone.
		assertFalse(new File(Fixtures.backupDir(), zips[0].getName().replace(".zip", "")).exists());
		assertEquals("0", flag());
		assertEquals(LogsBackupRestore.class.getName(), Fixtures.opens(Fixtures.notification(11253)));
	}

	@Test
	public void theConnectivityBroadcastStartsTheService() {
		Fixtures.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NetworkMonitorService.class.getName(),
				shadowOf(Fixtures.app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void onANewDayUnchangedContactsAreNotBackedUp() throws Exception {
		writeSnapshot();
		newDay();
		NetworkMonitorService service = startService();
		Fixtures.waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(0, Fixtures.zips().length);
		assertTrue(Fixtures.prefs().getLong("firstcalltime", 0) > System.currentTimeMillis() - DAY / 2);
	}

	@Test
	public void onANewDayAChangedContactIsBackedUp() throws Exception {
		long id = ContactsStandIn.seed(resolver, "Carol White", "+1 555 0103", "carol@mail.example");
		Uri note = ContactsStandIn.addData(resolver, id, CommonDataKinds.Note.CONTENT_ITEM_TYPE, "met at work", null);
		Uri address = ContactsStandIn.addData(resolver, id, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, null, "1");
		setData(address, CommonDataKinds.StructuredPostal.STREET, "1 Main Street");
		writeSnapshot();
		NetworkMonitorService service = startService();

		Uri phoneRow = row(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		Uri emailRow = row(id, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		// Each entry holds the row, the column, a changed value and the original value. Each
		// change must count as one changed contact, and reverting it must bring the count back to
		// 0.
		Object[][] changes = { { phoneRow, "data1", "+1 555 0199", "+1 555 0103" },
				{ emailRow, "data1", "carol@work.example", "carol@mail.example" },
				{ note, "data1", "met at home", "met at work" },
				{ address, CommonDataKinds.StructuredPostal.STREET, "2 Main Street", "1 Main Street" } };
		for (Object[] change : changes) {
			setData((Uri) change[0], (String) change[1], (String) change[2]);
			assertEquals((String) change[2], 1, service.checkContacts());
			setData((Uri) change[0], (String) change[1], (String) change[3]);
			assertEquals(0, service.checkContacts());
		}

		// The phone is left changed so the new-day run has something to back up.
		setData(phoneRow, "data1", "+1 555 0199");
		newDay();
		startService();
		Fixtures.waitFor(() -> Fixtures.notification(11253) != null);
		assertEquals(1, Fixtures.zips().length);
		assertEquals(1, mail.getReceivedMessages().length);
	}

	@Test
	public void offlineAChangedContactLeavesTheBackupPending() throws Exception {
		writeSnapshot();
		ContactsStandIn.seed(resolver, "Carol White", "+1 555 0103", "carol@mail.example");
		newDay();
		Fixtures.network(false);
		NetworkMonitorService service = startService();
		// Offline, the service stops itself but leaves the backup pending as "1".
		Fixtures.waitFor(() -> shadowOf(service).isStoppedBySelf() && "1".equals(flag()));
		assertEquals(0, Fixtures.zips().length);
	}

	@Test
	public void anExpiredTrialKeepsFiveZipsAndMailsNothing() throws Exception {
		File oldest = null;
		// old1 is 1 min old and old5 is 5 min old. The new backup makes six, so the oldest, old5,
		// is deleted and five remain.
		for (int i = 1; i <= 5; i++) {
			oldest = Fixtures.makeZip("2_Contacts--old" + i + ".zip", BackupsListsTest.VCARD);
			oldest.setLastModified(System.currentTimeMillis() - i * 60000L);
		}
		Fixtures.prefs().edit().putString("premiumstatus", "expired").commit();
		flag("1");
		startService();
		// Notification 11254 is the trial-expired notice, shown instead of mailing.
		Fixtures.waitFor(() -> Fixtures.notification(11254) != null && "0".equals(flag()));

		assertEquals(ExpireNotificationPage.class.getName(), Fixtures.opens(Fixtures.notification(11254)));
		assertEquals(5, Fixtures.zips().length);
		assertFalse(oldest.exists());
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	public void withNotificationsOffTheBackupIsSilent() throws Exception {
		Fixtures.prefs().edit().putBoolean("pref_notification", false).commit();
		flag("1");
		startService();
		Fixtures.waitFor(() -> snapshot().length() > 0 && "0".equals(flag()));
		assertNull(Fixtures.notification(11253));
	}

	@Test
	public void fifteenDaysAfterInstallingFeedbackIsAskedFor() {
		// Sixteen days back, one day past the fifteen named in the test. The notice is checked
		// without waiting because it is expected during start.
		Fixtures.prefs().edit().putLong("installeddate", System.currentTimeMillis() - 16 * DAY).commit();
		startService();
		assertEquals(GiveUsFeedbackActivity.class.getName(), Fixtures.opens(Fixtures.notification(11255)));
	}

}
