package com.pribero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.internet.MimeMessage;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static GiveUsFeedbackActivity feedback() {
		return Robolectric.buildActivity(GiveUsFeedbackActivity.class).setup().get();
	}

	@Test
	public void feedbackShowsTheCountAndOpensTheMarketForAReview() {
		Fixtures.network(true);
		Fixtures.prefs().edit().putInt("backupcount", 3).commit();
		NotificationManager manager = (NotificationManager) Fixtures.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// A feedback notification posted first, which opening the screen must cancel.
		manager.notify(11255, new Notification());
		GiveUsFeedbackActivity activity = feedback();
		assertNull(Fixtures.notification(11255));
		assertEquals(activity.getString(R.string.feedback_text_beforecount) + 3 + activity.getString(R.string.feedback_text_aftercount),
				((TextView) activity.findViewById(R.id.textFeedback)).getText().toString());

		activity.btnReview.performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.pribero", market.getDataString());
		// Status 2 after a review. Back sets 1 unless it is already 2, "remind later" sets 1, and
		// an offline review leaves 0.
		assertEquals(2, Fixtures.prefs().getInt("feedbackstatus", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void feedbackBranches() {
		Fixtures.network(false);
		GiveUsFeedbackActivity activity = feedback();
		activity.btnReview.performClick();
		assertEquals(activity.getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Fixtures.prefs().getInt("feedbackstatus", 0));

		activity.onBackPressed();
		assertEquals(1, Fixtures.prefs().getInt("feedbackstatus", 0));

		Fixtures.prefs().edit().putInt("feedbackstatus", 2).commit();
		feedback().onBackPressed();
		assertEquals(2, Fixtures.prefs().getInt("feedbackstatus", 0));

		feedback().btnRemindLater.performClick();
		assertEquals(1, Fixtures.prefs().getInt("feedbackstatus", 0));
	}

	private static IMAPMissingActivity imapMissing() {
		Intent intent = new Intent(Fixtures.app(), IMAPMissingActivity.class).putExtra("emailid", Fixtures.EMAIL);
		IMAPMissingActivity activity = Robolectric.buildActivity(IMAPMissingActivity.class, intent).setup().get();
		activity.btnEnable.performClick();
		return activity;
	}

	@Test
	public void imapMissingMailsTheStepsAndOpensGmail() throws Exception {
		GreenMail mail = MailStandIn.start();
		// A sender account beside the user's account. The steps mail is expected to arrive at the
		// user's address.
		MailStandIn.account(mail, "sender@mail.example", "PASSWORD_PLACEHOLDER");
		MailStandIn.account(mail, Fixtures.EMAIL, Fixtures.PASSWORD);
		IMAPMissingActivity activity = imapMissing();
		AtomicReference<Intent> browser = new AtomicReference<Intent>();
		Fixtures.waitFor(() -> {
			browser.set(shadowOf(activity).getNextStartedActivity());
			return browser.get() != null;
		});

		// The browser is opened only after the mail has gone out.
		assertEquals("http://www.gmail.com", browser.get().getDataString());
		MimeMessage sent = mail.getReceivedMessages()[0];
		assertEquals(Fixtures.EMAIL, sent.getAllRecipients()[0].toString());
		assertEquals(activity.getString(R.string.imap_missing_emailsubject), sent.getSubject());
		assertTrue(activity.isFinishing());
		mail.stop();
	}

	@Test
	public void imapMissingToastsWhenTheMailCannotBeSent() throws Exception {
		// Points SMTP at port 1 on loopback, so sending fails and the error toast is shown.
		System.setProperty("pribero.smtp.host", "127.0.0.1");
		System.setProperty("pribero.smtp.port", "1");
		IMAPMissingActivity activity = imapMissing();
		String error = activity.getString(R.string.imap_missing_err_email);
		Fixtures.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
	}

}
