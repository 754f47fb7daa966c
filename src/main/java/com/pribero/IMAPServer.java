package com.pribero;

import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;

// The user's Gmail account over IMAP: IMAP over SSL to imap.gmail.com:993,
// unless the system properties pribero.imap.host and pribero.imap.port name
// another server. The backup mails are kept in the folder BACKUP_FOLDER.
public class IMAPServer {

	private static final String GMAIL_HOST = "imap.gmail.com";
	static final String BACKUP_FOLDER = "Z1 Contacts Backup";

	private String email;
	private String password;

	public IMAPServer(String email, String password) {
		this.email = email;
		this.password = password;
	}

	/**
	 * Returns a connected store; the caller must close it.
	 */
	private Store connect() throws MessagingException {
		String host = System.getProperty("pribero.imap.host", GMAIL_HOST);
		Properties props = new Properties();
		if (!host.equals(GMAIL_HOST)) {
			props.setProperty("mail.imaps.ssl.trust", host);
		}
		// imaps means IMAP over SSL, matching the default port 993. A non-numeric port property
		// throws NumberFormatException.
		Store store = Session.getInstance(props).getStore("imaps");
		store.connect(host, Integer.parseInt(System.getProperty(
				"pribero.imap.port", "993")), email, password);
		return store;
	}

	// 0: the login works, 1: IMAP is not enabled for the account, 2: refused
	public int checkUser() {
		try {
			connect().close();
			return 0;
		} catch (AuthenticationFailedException e) {
			// The two cases are told apart only by the server's message text. Any other failure
			// counts as refused.
			String text = e.getMessage();
			if (text != null && text.contains("not enabled for IMAP")) {
				return 1;
			}
			return 2;
		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		}
	}

	// Moves the backup mails from INBOX into the backup folder.
	public void moveContactMessages() {
		try {
			Store store = connect();
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_WRITE);
			Folder backup = store.getFolder(BACKUP_FOLDER);
			if (!backup.exists()) {
				backup.create(Folder.HOLDS_MESSAGES);
			}
			// Collected first, so the move is done as one batch.
			ArrayList<Message> backups = new ArrayList<Message>();
			// Every inbox message is fetched and parsed, so the cost grows with the size of the
			// inbox.
			for (Message message : inbox.getMessages()) {
				if (backupPart(message) != null) {
					backups.add(message);
				}
			}
			if (!backups.isEmpty()) {
				Message[] messages = backups.toArray(new Message[backups.size()]);
				// A copy followed by the deleted flag; close(true) then expunges them, completing
				// the move.
				inbox.copyMessages(messages, backup);
				inbox.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
			}
			inbox.close(true);
			store.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Adds the file names of the backups in the backup folder.
	public ArrayList<String> readBackupNames(ArrayList<String> list) {
		try {
			Store store = connect();
			for (Message message : backupMessages(store)) {
				Part part = backupPart(message);
				if (part != null) {
					list.add(part.getFileName());
				}
			}
			store.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	// Adds name, size and sent time of the backups in the backup folder, newest first.
	public ArrayList<FileDescription> readBackupFiles(ArrayList<FileDescription> list) {
		// A MessagingException while comparing sent dates counts as equal.
		try {
			Store store = connect();
			Message[] messages = backupMessages(store);
			Arrays.sort(messages, new Comparator<Message>() {
				public int compare(Message m1, Message m2) {
					try {
						return m2.getSentDate().compareTo(m1.getSentDate());
					} catch (MessagingException e) {
						return 0;
					}
				}
			});
			for (Message message : messages) {
				Part part = backupPart(message);
				if (part != null) {
					// The size is counted by reading the decoded attachment, so each listed backup
					// is downloaded once.
					list.add(new FileDescription(part.getFileName(), TabTest1
							.readableFileSize(size(part)), message.getSentDate()
							.getTime()));
				}
			}
			store.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	// Saves the named backup into download/: 1 saved, 2 no such backup, 3 failed.
	public int saveAttachment(String fileName) {
		try {
			Store store = connect();
			try {
				for (Message message : backupMessages(store)) {
					Part part = backupPart(message);
					// The first backup with exactly this name is saved.
					if (part != null && fileName.equals(part.getFileName())) {
						File dir = new File(Environment.getExternalStorageDirectory(),
								"/Z1 Contacts Backup Restore/download");
						dir.mkdirs();
						((MimeBodyPart) part).saveFile(new File(dir, fileName));
						return 1;
					}
				}
				return 2;
			} finally {
				// Also runs on the early returns.
				store.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 3;
		}
	}

	/**
	 * Empty when the folder does not exist. The folder stays open read-only until its store is
	 * closed.
	 */
	private static Message[] backupMessages(Store store) throws MessagingException {
		Folder backup = store.getFolder(BACKUP_FOLDER);
		if (!backup.exists()) {
			return new Message[0];
		}
		backup.open(Folder.READ_ONLY);
		return backup.getMessages();
	}

	/**
	 * The first part whose file name contains _Contacts-- and ends with .zip, e.g.
	 * 2_Contacts--old1.zip. Gives null for messages that are not multipart.
	 */
	private static Part backupPart(Message message) throws Exception {
		Object content = message.getContent();
		if (!(content instanceof Multipart)) {
			return null;
		}
		Multipart multipart = (Multipart) content;
		for (int i = 0; i < multipart.getCount(); i++) {
			Part part = multipart.getBodyPart(i);
			String name = part.getFileName();
			if (name != null && name.contains("_Contacts--") && name.endsWith(".zip")) {
				return part;
			}
		}
		return null;
	}

	/**
	 * Counts decoded bytes by reading to the end; 8192 is only the buffer size.
	 */
	private static long size(Part part) throws Exception {
		InputStream in = part.getInputStream();
		long size = 0;
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			size += read;
		}
		in.close();
		return size;
	}

}
