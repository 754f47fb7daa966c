package com.pribero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

	private GreenMail mail;
	private LogsBackupRestore activity;
	private TabTest1 tab;

	@Before
	public void setUp() {
		// Two seeded contacts, a network and a mail account.
		mail = Fixtures.phone();
		Fixtures.credentials(Fixtures.EMAIL, Fixtures.PASSWORD);
	}

	@After
	public void tearDown() {
		mail.stop();
	}

	private void openBackupsTab() throws Exception {
		activity = Fixtures.start(0);
		tab = (TabTest1) activity.getSupportFragmentManager().findFragmentByTag("backups");
		Fixtures.waitFor(() -> tab.lstViewlogssdcard.getAdapter() != null && tab.lstViewlogsgmail.getAdapter() != null);
	}

	// Waits for the system's vCard importer to be started and checks the file handed to it.
	private static Intent importer(Activity activity, String folder) throws Exception {
		AtomicReference<Intent> started = new AtomicReference<Intent>();
		Fixtures.waitFor(() -> {
			started.set(shadowOf(activity).peekNextStartedActivity());
			return started.get() != null;
		});
		Intent intent = started.get();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("text/x-vcard", intent.getType());
		assertEquals("file", intent.getData().getScheme());
		File vcf = new File(intent.getData().getPath());
		assertEquals(new File(Fixtures.backupDir(), folder + "/contacts.vcf").getCanonicalPath(), vcf.getCanonicalPath());
		assertEquals(BackupsListsTest.VCARD, new String(Files.readAllBytes(vcf.toPath())));
		// The two seeded contacts are expected to be gone by the time the importer starts.
		assertEquals(0, Fixtures.contactCount());
		return intent;
	}

	private void restoreFromSdCard(int resultCode) throws Exception {
		File zip = Fixtures.makeZip("1_Contacts--r.zip", BackupsListsTest.VCARD);
		openBackupsTab();
		// A long click on row 0 starts the restore from the local zip.
		tab.lstViewlogssdcard.getOnItemLongClickListener().onItemLongClick(tab.lstViewlogssdcard, null, 0, 0);
		Intent intent = importer(activity, "1_Contacts--r");

		// Either result code must log the restore, delete the unpacked folder and keep the zip.
		shadowOf(activity).receiveResult(intent, resultCode, null);
		assertEquals(zip.getName(), Fixtures.readLog("restorelog.txt").get(0).getFilename());
		assertFalse(new File(Fixtures.backupDir(), "1_Contacts--r").exists());
		assertTrue(zip.exists());
	}

	@Test
	public void restoreFromTheSdCardImportsTheBackupAndLogsIt() throws Exception {
		restoreFromSdCard(Activity.RESULT_OK);
		Fixtures.waitFor(() -> tab.getString(R.string.lstmailbkup_download_restore_done).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aCancelledRestoreIsStillLoggedAndCleanedUp() throws Exception {
		restoreFromSdCard(Activity.RESULT_CANCELED);
	}

	@Test
	public void restoreFromGmailDownloadsTheBackupAndImportsIt() throws Exception {
		File zip = Fixtures.makeZip("1_Contacts--m.zip", BackupsListsTest.VCARD);
		Fixtures.mailBackup(zip);
		String size = TabTest1.readableFileSize(zip.length());
		// The size is taken before the local zip is deleted, so the restore has to download it,
		// and the logged size must still match the original.
		zip.delete();
		openBackupsTab();
		// Calling restoreprocess directly bypasses the licence check that a long click opens.
		tab.positionitem = 0;
		tab.restoreprocess();
		Intent intent = importer(activity, "download/1_Contacts--m");

		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		FileDescription logged = Fixtures.readLog("restorelog.txt").get(0);
		assertEquals(zip.getName(), logged.getFilename());
		assertEquals(size, logged.getFilesize());
		// The download folder remains but must be empty after the restore.
		assertEquals(0, new File(Fixtures.backupDir(), "download").list().length);
	}

	@Test
	public void restoreFromGmailBranches() throws Exception {
		// The log names a zip that was never mailed, so the Gmail restore finds no such file.
		Fixtures.writeLog(new FileDescription("1_Contacts--gone.zip", "1 KB", System.currentTimeMillis()));
		openBackupsTab();

		// the licence check is not answered here: nothing is restored
		tab.lstViewlogsgmail.getOnItemLongClickListener().onItemLongClick(tab.lstViewlogsgmail, null, 0, 0);
		android.app.Dialog checking = ShadowDialog.getLatestDialog();
		Fixtures.waitFor(() -> !checking.isShowing());
		assertEquals(2, Fixtures.contactCount());

		tab.positionitem = 0;
		tab.restoreprocess();
		Fixtures.waitFor(() -> tab.getString(R.string.file_not_available).equals(ShadowToast.getTextOfLatestToast()));

		// Blank credentials are rejected with a toast right away.
		Fixtures.credentials("", "");
		tab.restoreprocess();
		assertEquals(tab.getString(R.string.check_username_password_blank), ShadowToast.getTextOfLatestToast());

		// Offline, a long click only shows a toast and leaves the contacts untouched.
		Fixtures.network(false);
		tab.lstViewlogsgmail.getOnItemLongClickListener().onItemLongClick(tab.lstViewlogsgmail, null, 0, 0);
		assertEquals(tab.getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(2, Fixtures.contactCount());
	}

	@Test
	public void listMailBackupsRestoresTheTappedBackup() throws Exception {
		File zip = Fixtures.makeZip("1_Contacts--l.zip", BackupsListsTest.VCARD);
		Fixtures.mailBackup(zip);
		zip.delete();
		ListMailBackups list = Robolectric.buildActivity(ListMailBackups.class).setup().get();
		Fixtures.waitFor(() -> list.getListAdapter() != null);
		assertEquals(zip.getName(), list.getListAdapter().getItem(0));

		list.getListView().performItemClick(null, 0, 0);
		Intent intent = importer(list, "download/1_Contacts--l");
		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(zip.getName(), Fixtures.readLog("restorelog.txt").get(0).getFilename());
		assertEquals(0, new File(Fixtures.backupDir(), "download").list().length);
	}

	@Test
	public void aBackupThatCannotBeUnpackedIsReported() throws Exception {
		File zip = Fixtures.makeZip("1_Contacts--t.zip", BackupsListsTest.VCARD);
		// Cutting the zip to half its length makes it impossible to unpack, so no importer may be
		// started.
		RandomAccessFile cut = new RandomAccessFile(zip, "rw");
		cut.setLength(zip.length() / 2);
		cut.close();
		String error = Fixtures.app().getString(R.string.error_processing_contacts);

		openBackupsTab();
		tab.lstViewlogssdcard.getOnItemLongClickListener().onItemLongClick(tab.lstViewlogssdcard, null, 0, 0);
		Fixtures.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(activity).peekNextStartedActivity());

		Fixtures.mailBackup(zip);
		// Without this reset, the toast left by the local attempt would satisfy the wait below.
		ShadowToast.reset();
		ListMailBackups list = Robolectric.buildActivity(ListMailBackups.class).setup().get();
		Fixtures.waitFor(() -> list.getListAdapter() != null);
		list.getListView().performItemClick(null, 0, 0);
		Fixtures.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(list).peekNextStartedActivity());
	}

}
