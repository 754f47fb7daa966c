package com.pribero;

import java.io.File;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

// Sends mail from the user's Gmail account: SMTP over SSL with login to
// smtp.gmail.com:465, unless the system properties pribero.smtp.host and
// pribero.smtp.port name another server.
public class GMailSender {

	private static final String GMAIL_HOST = "smtp.gmail.com";

	private String user;
	private String password;

	public GMailSender(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/**
	 * Sends body as text plus the file at attachmentPath as a second part. Any failure, including
	 * a missing file, gives false; the stack trace is only printed.
	 */
	public boolean sendMail(String subject, String body, String sender,
			String recipients, String attachmentPath) {
		try {
			MimeMessage message = newMessage(subject, sender, recipients);
			Multipart multipart = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(body);
			multipart.addBodyPart(text);
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.attachFile(new File(attachmentPath));
			multipart.addBodyPart(attachment);
			message.setContent(multipart);
			send(message);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * One plain text part and no attachment; unlike sendMail, failures reach the caller.
	 */
	public void sendMailwithoutattachment(String subject, String body,
			String sender, String recipients) throws Exception {
		MimeMessage message = newMessage(subject, sender, recipients);
		message.setText(body);
		send(message);
	}

	private Session session() {
		String host = System.getProperty("pribero.smtp.host", GMAIL_HOST);
		Properties props = new Properties();
		props.setProperty("mail.smtps.auth", "true");
		if (!host.equals(GMAIL_HOST)) {
			props.setProperty("mail.smtps.ssl.trust", host);
		}
		return Session.getInstance(props);
	}

	private MimeMessage newMessage(String subject, String sender,
			String recipients) throws MessagingException {
		MimeMessage message = new MimeMessage(session());
		message.setFrom(new InternetAddress(sender));
		message.setRecipients(Message.RecipientType.TO,
				InternetAddress.parse(recipients));
		message.setSubject(subject);
		return message;
	}

	private void send(MimeMessage message) throws MessagingException {
		// Transport.sendMessage, unlike Transport.send, does not call saveChanges itself, so the
		// headers are written here.
		message.saveChanges();
		// smtps speaks SSL from the first byte, matching the default port 465.
		Transport transport = message.getSession().getTransport("smtps");
		// Host and port are read from the system properties on each send. A port property that is
		// not a number throws NumberFormatException.
		transport.connect(System.getProperty("pribero.smtp.host", GMAIL_HOST),
				Integer.parseInt(System.getProperty("pribero.smtp.port", "465")),
				user, password);
		try {
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			// Closed even when sending fails.
			transport.close();
		}
	}

}
