package com.pribero;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import com.icegreen.greenmail.util.GreenMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// The start (not a test): Robolectric, the app's host on this machine, launches
// LogsBackupRestore with the stand-ins (ContactsStandIn, MailStandIn) in place; the texts on its screen are printed and the screen is saved
// as target/screen.png. Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// The stand-ins: a few contacts, a Gmail account on GreenMail, and that account in Settings.
		ContactsStandIn.register();
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContactsStandIn.seed(resolver, "Alice Smith", "+1 555 0101", "alice@mail.example");
		ContactsStandIn.seed(resolver, "Bob Jones", "+1 555 0102", "bob@mail.example");
		ContactsStandIn.seed(resolver, "Carol White", "+1 555 0103", "carol@mail.example");
		GreenMail greenMail = MailStandIn.start();
		MailStandIn.account(greenMail, "me@mail.example", "secret");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_email", "me@mail.example").putString("pref_password", "secret").commit();

		LogsBackupRestore activity = Robolectric.buildActivity(LogsBackupRestore.class).setup().get();
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View screen = activity.getWindow().getDecorView();
		printTexts(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved as " + png.getAbsolutePath());
		greenMail.stop();
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("| " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

}
