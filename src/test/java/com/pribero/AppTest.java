package com.pribero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric tests of the main screen, the settings and the about dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void startShowsTwoTabsAndMenuOpensSettings() {
		LogsBackupRestore activity = Robolectric.buildActivity(LogsBackupRestore.class).setup().get();
		// Runs the posted fragment transactions, so the backups fragment exists before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, activity.getSupportActionBar().getTabCount());
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("backups"));
		// onCreate must have started the monitor service.
		assertEquals(NetworkMonitorService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());

		RoboMenu menu = new RoboMenu(activity);
		// The menu goes through the same panel calls the platform uses, so Sherlock hands it to
		// onCreateOptionsMenu.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(LogsBackupRestore.MENU_SETTINGS));
		assertEquals(Settings.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsStoresTheTypedAddress() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Position 0 must be pref_email for the typed text to land in the dialog that opens.
		settings.getPreferenceScreen().onItemClick(null, null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditTextPreference) settings.findPreference("pref_email")).getEditText().setText("me@mail.example");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the preference write finish before it is read back.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("me@mail.example", PreferenceManager.getDefaultSharedPreferences(settings)
				.getString("pref_email", ""));
	}

	@Test
	public void aboutShowsItsTextAndCloses() {
		// The about screen must show dialog_content and finish when its button is clicked.
		Dialog about = Robolectric.buildActivity(Dialog.class).setup().get();
		assertEquals(about.getString(R.string.dialog_content),
				((TextView) about.findViewById(R.id.text)).getText().toString());
		about.findViewById(R.id.btnaboutus).performClick();
		assertTrue(about.isFinishing());
	}

}
