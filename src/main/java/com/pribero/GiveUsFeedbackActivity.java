/*
 * Shows a feedback prompt whose text puts the stored "backupcount" preference (default 0) between
 * two string resources, after clearing the notification posted under FEEDBACK_NOTIFICATION. The
 * review button acts only when a Wi-Fi or mobile network reports connected: it records
 * feedbackstatus 2, opens the store details page for this package and finishes; otherwise it shows
 * a toast. Remind later records 1 and finishes. Back press records 1 only while the status is
 * still the unset 0, so a choice made earlier is kept.
 */
package com.pribero;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class GiveUsFeedbackActivity extends SherlockFragmentActivity {

	/**
	 * Notification id cancelled when the screen opens; only a notification posted under this same
	 * id is removed.
	 */
	private static final int FEEDBACK_NOTIFICATION = 11255;
	TextView txtExportText;
	Button btnReview;
	Button btnRemindLater;

	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_HoloEverywhereDark_Sherlock);
		super.onCreate(savedInstanceState);

		// Replace the action bar title with a custom title view.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customTitleView = inflater.inflate(R.layout.titleview, null);
		actionBar.setCustomView(customTitleView);

		setContentView(R.layout.giveusfeedback);
		// Runs right after setContentView, so the prompt's notification is cleared as soon as the
		// screen is shown.
		CancelNotification(GiveUsFeedbackActivity.this,FEEDBACK_NOTIFICATION);
		txtExportText = (TextView) findViewById(R.id.textFeedback);
		btnReview = (Button) findViewById(R.id.btnReview);
		btnRemindLater = (Button) findViewById(R.id.btnRemindLater);

		String beforecount = getString(R.string.feedback_text_beforecount);
		String aftercount = getString(R.string.feedback_text_aftercount);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(GiveUsFeedbackActivity.this);
		int backupcount = sharedPref.getInt("backupcount", 0);
		// With backupcount 5 the text is beforecount + "5" + aftercount; with no stored value it
		// reads the default 0.
		String feedbacktext = beforecount + backupcount + aftercount;

		txtExportText.setText(feedbacktext);

		btnReview.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Without a connected network nothing is stored, so the prompt can come back
				// later.
				if (haveNetworkConnection()) {
					SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(GiveUsFeedbackActivity.this);
					SharedPreferences.Editor editor = myPrefs.edit();
					// Status 2 marks that the user went to review; remind later and back use 1,
					// and 0 is the unset default.
					editor.putInt("feedbackstatus", 2);
					editor.commit();

					// If no activity handles the market URI, startActivity throws and the catch
					// keeps the screen open, but the status is already saved as 2.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pribero"));
						startActivity(intent);
						finish();
					} catch (Exception e) {

					}
				} else {
					String temptext = getString(R.string.check_internet_connection);
					Toast.makeText(GiveUsFeedbackActivity.this, temptext, Toast.LENGTH_LONG).show();
				}

			}
		});

		btnRemindLater.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(GiveUsFeedbackActivity.this);
				SharedPreferences.Editor editor = myPrefs.edit();
				editor.putInt("feedbackstatus", 1);
				editor.commit();
				finish();
			}
		});

	}

	@Override
	public void onBackPressed() {
		// The status is written after the activity has started finishing; the commit still
		// completes synchronously.
		super.onBackPressed();
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(GiveUsFeedbackActivity.this);
		int feedbackstatus = myPrefs.getInt("feedbackstatus", 0);
		// Only an unset status becomes 1, so a 2 saved by the review button is not overwritten.
		if (feedbackstatus == 0) {
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putInt("feedbackstatus", 1);
			editor.commit();
		}

	}

	/**
	 * Static and context-based, so any component can cancel a notification by id through the
	 * system NotificationManager.
	 */
	public static void CancelNotification(Context ctx, int notifyId) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
		nMgr.cancel(notifyId);
	}
	
	/**
	 * Checks every network by type name and returns true when any WIFI or MOBILE entry is
	 * connected; other type names are ignored.
	 */
	private boolean haveNetworkConnection() {
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}

}
