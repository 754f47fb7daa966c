package com.pribero;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

// The Gmail account (pref_email, pref_password) and pref_notification.
public class Settings extends SherlockPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		// Values are stored in the default SharedPreferences, where AppTest reads pref_email.
		addPreferencesFromResource(R.xml.settings);
	}

}
