package com.pribero;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.FileOutputStream;
import java.io.IOException;

// The main screen: the backups lists (TabTest1) and Backup now (TabTest2).
public class LogsBackupRestore extends SherlockFragmentActivity {

	/**
	 * Menu item ids, used by onOptionsItemSelected and by the tests.
	 */
	static final int MENU_SETTINGS = 1;
	static final int MENU_BACKUP_LOG = 2;
	static final int MENU_GMAIL_BACKUPS = 3;
	static final int MENU_ABOUT = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The Sherlock theme must be set before super.onCreate, which builds the action bar from
		// it.
		setTheme(R.style.Theme_Sherlock);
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

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The tags backups and backupnow are how the fragments are found again, also by the tests.
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_backups)
				.setTabListener(new TabListener("backups", TabTest1.class)));
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_backup_now)
				.setTabListener(new TabListener("backupnow", TabTest2.class)));

		// First launch: the service's dates, and a pending first backup.
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// installeddate marks that the first-launch setup ran, so it is written only once.
		if (!myPrefs.contains("installeddate")) {
			long now = System.currentTimeMillis();
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putLong("installeddate", now);
			editor.putLong("firstcalltime", now);
			editor.commit();
			try {
				// The flag file holds 1 for a pending backup. A failure to write it is only
				// printed.
				FileOutputStream fOut = openFileOutput("contactautobkflag.txt", MODE_PRIVATE);
				fOut.write("1".getBytes());
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Started on every creation, not only the first.
		startService(new Intent(this, NetworkMonitorService.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings);
		menu.add(0, MENU_BACKUP_LOG, 0, R.string.menu_backup_log);
		menu.add(0, MENU_GMAIL_BACKUPS, 0, R.string.menu_gmail_backups);
		menu.add(0, MENU_ABOUT, 0, R.string.menu_about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			startActivity(new Intent(this, Settings.class));
			return true;
		case MENU_BACKUP_LOG:
			startActivity(new Intent(this, BackuplogListViewActivity.class));
			return true;
		case MENU_GMAIL_BACKUPS:
			startActivity(new Intent(this, ListMailBackups.class));
			return true;
		case MENU_ABOUT:
			startActivity(new Intent(this, Dialog.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adds its fragment on first selection and afterwards only detaches and attaches it, so the
	 * fragment and its state survive tab switches.
	 */
	private class TabListener implements ActionBar.TabListener {
		private final String tag;
		private final Class<? extends Fragment> fragmentClass;
		private Fragment fragment;

		TabListener(String tag, Class<? extends Fragment> fragmentClass) {
			this.tag = tag;
			this.fragmentClass = fragmentClass;
			// Picks up a fragment the manager re-created, e.g. after rotation, so no second copy
			// is added.
			fragment = getSupportFragmentManager().findFragmentByTag(tag);
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment == null) {
				fragment = Fragment.instantiate(LogsBackupRestore.this, fragmentClass.getName());
				// The activity sets no layout of its own, so fragments go into the root content
				// view.
				ft.add(android.R.id.content, fragment, tag);
			} else {
				ft.attach(fragment);
			}
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment != null) {
				ft.detach(fragment);
			}
		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}

}
