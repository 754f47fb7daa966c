package com.pribero;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupsListsTest {

	/**
	 * One contact in vCard 2.1 with CRLF line ends. Restore tests compare the file handed to the
	 * importer byte for byte against this text, so changing it changes what they expect.
	 */
	static final String VCARD = "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Restored Person\r\nEND:VCARD\r\n";

	@Before
	public void setUp() {
		// Every test here starts with Wi-Fi and mobile both connected.
		Fixtures.network(true);
	}

	private static TabTest1 backupsTab() {
		return (TabTest1) Fixtures.start(0).getSupportFragmentManager().findFragmentByTag("backups");
	}

	private static void assertRow(ListAdapter adapter, String name, String size, long date) {
		View row = adapter.getView(0, null, null);
		assertEquals(name, ((TextView) row.findViewById(R.id.toptext)).getText().toString());
		assertEquals(size, ((TextView) row.findViewById(R.id.toptext1)).getText().toString());
		// The expected date comes from the app's own TabTest1.getDate with the row's pattern, so
		// no locale-specific text is written into the test.
		assertEquals(TabTest1.getDate(date, "MMM dd, hh:mm aaa"), ((TextView) row.findViewById(R.id.txtDate)).getText().toString());
	}

	@Test
	public void listsShowTheFiveNewestZipsAndTheLoggedGmailBackups() throws Exception {
		long now = System.currentTimeMillis();
		File newest = null;
		// Six zips a minute apart, from b1 at now - 6 min to b6 at now - 1 min. The list shows
		// five, and row 0 must be b6.
		for (int i = 1; i <= 6; i++) {
			newest = Fixtures.makeZip("2_Contacts--b" + i + ".zip", VCARD);
			newest.setLastModified(now - (7 - i) * 60000L);
		}
		// Two logged Gmail backups a second apart. Row 0 is expected to be g2, the later one.
		Fixtures.writeLog(new FileDescription("2_Contacts--g2.zip", "2 KB", now), new FileDescription("2_Contacts--g1.zip", "1 KB", now - 1000));
		TabTest1 tab = backupsTab();
		Fixtures.waitFor(() -> tab.lstViewlogssdcard.getAdapter() != null && tab.lstViewlogsgmail.getAdapter() != null);

		ListAdapter sdcard = tab.lstViewlogssdcard.getAdapter();
		assertEquals(5, sdcard.getCount());
		assertRow(sdcard, newest.getName(), TabTest1.readableFileSize(newest.length()), newest.lastModified());
		ListAdapter gmail = tab.lstViewlogsgmail.getAdapter();
		assertEquals(2, gmail.getCount());
		assertRow(gmail, "2_Contacts--g2.zip", "2 KB", now);

		// Tapping the first local backup is expected to turn the upper text green.
		tab.lstViewlogssdcard.performItemClick(null, 0, 0);
		Fixtures.waitFor(() -> tab.txtuppertext.getCurrentTextColor() == Color.GREEN);
	}

	@Test
	public void withoutTheLogTheGmailListComesFromImapAndIsLogged() throws Exception {
		GreenMail mail = MailStandIn.start();
		MailStandIn.account(mail, Fixtures.EMAIL, Fixtures.PASSWORD);
		Fixtures.credentials(Fixtures.EMAIL, Fixtures.PASSWORD);
		Fixtures.mailBackup(Fixtures.makeZip("3_Contacts--m.zip", VCARD));
		TabTest1 tab = backupsTab();
		Fixtures.waitFor(() -> tab.lstViewlogsgmail.getAdapter() != null);
		mail.stop();

		assertEquals("3_Contacts--m.zip", ((FileDescription) tab.lstViewlogsgmail.getAdapter().getItem(0)).getFilename());
		assertEquals("3_Contacts--m.zip", Fixtures.readLog("backuplog.txt").get(0).getFilename());
	}

	@Test
	public void anExpiredTrialAndAnEmptyFolderShowTheirTexts() throws Exception {
		// This status makes the Gmail list show the trial-expired text instead of entries.
		Fixtures.prefs().edit().putString("premiumstatus", "expired").commit();
		TabTest1 tab = backupsTab();
		String expired = tab.getString(R.string.trial_period_expired);
		Fixtures.waitFor(() -> tab.txtgmaillistempty.getText().toString().equals(expired)
				&& tab.lstViewlogssdcard.getAdapter() != null);
		assertEquals("No data available", tab.txtsdcardlistempty.getText().toString());
	}

	@Test
	public void backupLogListsTheLoggedBackups() throws Exception {
		long now = System.currentTimeMillis();
		Fixtures.writeLog(new FileDescription("2_Contacts--g2.zip", "2 KB", now), new FileDescription("2_Contacts--g1.zip", "1 KB", now - 1000));
		BackuplogListViewActivity log = Robolectric.buildActivity(BackuplogListViewActivity.class).setup().get();
		assertEquals(2, log.getListAdapter().getCount());
		assertRow(log.getListAdapter(), "2_Contacts--g2.zip", "2 KB", now);
	}

	@Test
	public void expirePageShowsTheLastBackups() throws Exception {
		long now = System.currentTimeMillis();
		File zip = Fixtures.makeZip("2_Contacts--b.zip", VCARD);
		Fixtures.writeLog(new FileDescription("2_Contacts--g.zip", "2 KB", now));
		ExpireNotificationPage page = Robolectric.buildActivity(ExpireNotificationPage.class).setup().get();
		String format = "dd MMM, yyyy hh:mm aaa";
		String gmail = page.getString(R.string.on_gmail) + TabTest1.getDate(now, format);
		String sdcard = page.getString(R.string.on_external_memory) + TabTest1.getDate(zip.lastModified(), format);
		Fixtures.waitFor(() -> page.txtgmail.getText().toString().equals(gmail)
				&& page.txtsdcard.getText().toString().equals(sdcard));
	}

}
