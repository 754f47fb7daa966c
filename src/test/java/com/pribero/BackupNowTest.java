package com.pribero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.Multipart;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Backup now runs against a GreenMail server from Fixtures; the phone holds two contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupNowTest {

	private GreenMail mail;
	private GreenMailUser user;

	@Before
	public void setUp() {
		// Each test gets its own server, stopped in tearDown.
		mail = Fixtures.phone();
		user = mail.getUserManager().getUser(Fixtures.EMAIL);
	}

	@After
	public void tearDown() {
		mail.stop();
	}

	private TabTest2 pressBackupNow() {
		TabTest2 tab = (TabTest2) Fixtures.start(1).getSupportFragmentManager().findFragmentByTag("backupnow");
		tab.btnBackupNow.performClick();
		return tab;
	}

	@Test
	public void backupNowZipsMailsAndLogsTheContacts() throws Exception {
		Fixtures.credentials(Fixtures.EMAIL, Fixtures.PASSWORD);
		TabTest2 tab = pressBackupNow();
		String onGmail = tab.getString(R.string.on_gmail);
		// The upload runs off the main thread, so the test waits for the Gmail line before
		// asserting.
		Fixtures.waitFor(() -> tab.txtgmail.getText().toString().startsWith(onGmail));

		File[] zips = Fixtures.zips();
		assertEquals(1, zips.length);
		String name = zips[0].getName();
		assertTrue(name, name.startsWith("2_Contacts--"));
		ZipFile zip = new ZipFile(zips[0]);
		List<? extends ZipEntry> entries = Collections.list(zip.entries());
		// The zip holds only contacts.vcf, and the working folder it was made from must be gone.
		assertEquals(1, entries.size());
		assertEquals("contacts.vcf", entries.get(0).getName());
		String vcf = new String(zip.getInputStream(entries.get(0)).readAllBytes());
		zip.close();
		// split gives one more piece than there are markers: two cards give three pieces.
		assertEquals(2, vcf.split("BEGIN:VCARD").length - 1);
		assertTrue(vcf.contains("FN:Alice Smith") && vcf.contains("TEL;CELL:+1 555 0102"));
		assertFalse(new File(Fixtures.backupDir(), name.replace(".zip", "")).exists());
		// Each finished backup raises backupcount by one.
		assertEquals(1, Fixtures.prefs().getInt("backupcount", 0));
		assertEquals(tab.getString(R.string.on_external_memory)
				+ TabTest2.getDate(zips[0].lastModified(), "dd MMM, yyyy hh:mm aaa"), tab.txtsdcard.getText().toString());

		// The sent mail must have been moved out of INBOX into BACKUP_FOLDER.
		assertEquals(0, mail.getManagers().getImapHostManager().getInbox(user).getMessageCount());
		List<com.icegreen.greenmail.store.StoredMessage> backups = mail.getManagers().getImapHostManager()
				.getFolder(user, IMAPServer.BACKUP_FOLDER).getMessages();
		assertEquals(1, backups.size());
		Multipart content = (Multipart) backups.get(0).getMimeMessage().getContent();
		// Part 0 is the text and part 1 the zip, as GMailSender.sendMail builds them.
		assertEquals(name, content.getBodyPart(1).getFileName());
		assertEquals(name, Fixtures.readLog("backuplog.txt").get(0).getFilename());
	}

	/**
	 * An empty backuplog.txt is put in place first; the mail still arrives, and the dialog must
	 * still close.
	 */
	@Test
	public void aFailingUploadClosesItsDialog() throws Exception {
		Fixtures.credentials(Fixtures.EMAIL, Fixtures.PASSWORD);
		Fixtures.backupDir().mkdirs();
		new File(Fixtures.backupDir(), "backuplog.txt").createNewFile();
		TabTest2 tab = pressBackupNow();
		Fixtures.waitFor(() -> mail.getReceivedMessages().length == 1);
		Fixtures.waitFor(() -> !tab.dialog.isShowing());
	}

	@Test
	public void leavingTheScreenWhileZippingStillCountsTheBackup() throws Exception {
		Fixtures.credentials(Fixtures.EMAIL, Fixtures.PASSWORD);
		ActivityController<LogsBackupRestore> screen = Robolectric.buildActivity(LogsBackupRestore.class).setup();
		TabTest1 backups = (TabTest1) screen.get().getSupportFragmentManager().findFragmentByTag("backups");
		Fixtures.waitFor(() -> backups.lstViewlogssdcard.getAdapter() != null && backups.lstViewlogsgmail.getAdapter() != null);
		screen.get().getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		TabTest2 tab = (TabTest2) screen.get().getSupportFragmentManager().findFragmentByTag("backupnow");
		// the backup thread waits at its first contact until the screen is left
		CountDownLatch left = new CountDownLatch(1);
		tab.progressDialog = new ProgressDialog(screen.get()) {
			@Override
			public void setProgress(int value) {
				// Only the backup thread blocks; calls on the main thread pass straight through.
				if (Looper.myLooper() != Looper.getMainLooper()) {
					try {
						left.await();
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
				}
			}
		};
		// Starts the backup directly, then destroys the activity while the thread is held.
		tab.createbackup();
		screen.pause().stop().destroy();
		left.countDown();

		// The count and the zip must still be written after the activity is gone.
		Fixtures.waitFor(() -> Fixtures.prefs().getInt("backupcount", 0) == 1);
		assertEquals(2, Fixtures.vcards(Fixtures.zips()[0]));
	}

	@Test
	public void withoutNetworkOnlyTheFiveNewestZipsStay() throws Exception {
		File oldest = null;
		Fixtures.backupDir().mkdirs();
		// Five older zips, i minutes old for i from 1 to 5, so old5 is the oldest.
		for (int i = 1; i <= 5; i++) {
			File old = new File(Fixtures.backupDir(), "2_Contacts--old" + i + ".zip");
			old.createNewFile();
			old.setLastModified(System.currentTimeMillis() - i * 60000L);
			oldest = old;
		}
		Fixtures.credentials(Fixtures.EMAIL, Fixtures.PASSWORD);
		// Offline, the new zip stays local and the oldest of the six is removed, leaving five.
		Fixtures.network(false);
		TabTest2 tab = pressBackupNow();
		String text = tab.getString(R.string.backup_on_sd_card);
		Fixtures.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(5, Fixtures.zips().length);
		assertFalse(oldest.exists());
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	public void withoutCredentialsNothingIsWritten() throws Exception {
		TabTest2 tab = pressBackupNow();
		Fixtures.waitFor(() -> !tab.dialog.isShowing());
		// Gives a background thread time to write anything it might still write after the dialog
		// closes.
		Thread.sleep(500);
		assertEquals(0, Fixtures.zips().length);
	}

	@Test
	public void aWrongPasswordNotifiesAndOpensSettings() throws Exception {
		Fixtures.credentials(Fixtures.EMAIL, "wrong");
		pressBackupNow();
		// With a refused login, notification 11252 must appear, open Settings, and no mail may be
		// sent.
		Fixtures.waitFor(() -> Fixtures.notification(11252) != null);
		assertEquals(Settings.class.getName(), Fixtures.opens(Fixtures.notification(11252)));
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	public void anExpiredTrialNotifiesAndMailsNothing() throws Exception {
		Fixtures.credentials(Fixtures.EMAIL, Fixtures.PASSWORD);
		// With an expired status the zip is still written locally, but nothing is mailed.
		Fixtures.prefs().edit().putString("premiumstatus", "expired").commit();
		pressBackupNow();
		Fixtures.waitFor(() -> Fixtures.notification(11254) != null);
		assertEquals(ExpireNotificationPage.class.getName(), Fixtures.opens(Fixtures.notification(11254)));
		assertEquals(1, Fixtures.zips().length);
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	public void registrationAnswersSetThePremiumStatus() {
		TabTest2 tab = (TabTest2) Fixtures.start(1).getSupportFragmentManager().findFragmentByTag("backupnow");
		// The handler is called directly, without a backup run, so a dialog is supplied by hand.
		tab.dialog = new ProgressDialog(tab.getActivity());
		String[] expected = { "trial", "purchased", "purchased" };
		// Starting with no status, answers 17, 18 and 19 give trial, purchased and purchased.
		int[] answers = { 17, 18, 19 };
		for (int i = 0; i < answers.length; i++) {
			tab.h.handleMessage(android.os.Message.obtain(tab.h, answers[i]));
			assertEquals(expected[i], Fixtures.prefs().getString("premiumstatus", null));
		}
		// From trial, answer 19 gives expired, yet no notification 11254 is posted.
		Fixtures.prefs().edit().putString("premiumstatus", "trial").commit();
		tab.h.handleMessage(android.os.Message.obtain(tab.h, 19));
		assertEquals("expired", Fixtures.prefs().getString("premiumstatus", null));
		assertNull(Fixtures.notification(11254));
	}

	@Test
	public void theImapMissingNotificationCarriesTheAccount() {
		Fixtures.credentials(Fixtures.EMAIL, Fixtures.PASSWORD);
		TabTest2 tab = (TabTest2) Fixtures.start(1).getSupportFragmentManager().findFragmentByTag("backupnow");
		tab.dialog = new ProgressDialog(tab.getActivity());
		// Message 6 must post notification 11251, which opens IMAPMissingActivity with the account
		// in emailid.
		tab.h.handleMessage(android.os.Message.obtain(tab.h, 6));
		Intent opens = shadowOf(Fixtures.notification(11251).contentIntent).getSavedIntent();
		assertEquals(IMAPMissingActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(Fixtures.EMAIL, opens.getStringExtra("emailid"));
	}

}
