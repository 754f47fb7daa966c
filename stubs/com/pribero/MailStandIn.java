package com.pribero;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

// Stand-in for Gmail's SMTP and IMAP servers: GreenMail (SMTPS and IMAPS) on 127.0.0.1,
// with the system properties that point GMailSender and IMAPServer at it.
public class MailStandIn {

	public static GreenMail start() {
		// Ports are picked at run time, unlike Gmail's fixed ones.
		GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTPS_IMAPS));
		greenMail.start();
		System.setProperty("pribero.smtp.host", "127.0.0.1");
		System.setProperty("pribero.smtp.port", String.valueOf(greenMail.getSmtps().getPort()));
		System.setProperty("pribero.imap.host", "127.0.0.1");
		System.setProperty("pribero.imap.port", String.valueOf(greenMail.getImaps().getPort()));
		return greenMail;
	}

	public static GreenMailUser account(GreenMail greenMail, String email, String password) {
		return greenMail.setUser(email, email, password);
	}

}
