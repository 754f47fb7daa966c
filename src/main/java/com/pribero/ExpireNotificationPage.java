/*
 * Shows when contacts were last backed up, both in the backup log and as zip files on external
 * storage. onCreate builds the action bar and layout, then starts two background threads: one
 * reads the serialized log into m_ordersgmail, and the other scans the backup folder. Each thread
 * hands its result to Handler h, which sets the matching TextView on the main thread.
 * updateonServer separately sends purchase details, keyed by an id derived from the device id, to
 * a web service, and posts failures to handler1.
 */
package com.pribero;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

public class ExpireNotificationPage extends SherlockFragmentActivity {
	TextView txtgmail;
	TextView txtsdcard;
	/**
	 * Filled by the updatelastbackupgmail thread and read by h when message 3 arrives.
	 */
	ArrayList<FileDescription> m_ordersgmail;
	Button btnBuyNow;

	private Handler handler1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				break;
			case 1:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		
		ActionBar bar = getSupportActionBar(); 
		bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE); 
		bar.setDisplayHomeAsUpEnabled(false); 
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		
		LayoutInflater inflator = (LayoutInflater) this
				.getSystemService(this.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.titleview, null);
		bar.setCustomView(v);
		
		setContentView(R.layout.expirepage);
		txtgmail = (TextView) findViewById(R.id.txtViewDemo1);
		txtsdcard = (TextView) findViewById(R.id.txtsdcard);
		
		
		// Both calls return as soon as their threads start; the text views are filled later
		// through h.
		updatelastbackupgmail();

		updatelastbackupsdcard();

	}

	/**
	 * Created as a field on the main thread, so its messages run there and may touch views;
	 * message 2 carries finished text in obj, and message 3 only signals that m_ordersgmail is
	 * ready.
	 */
	Handler h = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				break;
			case 1:
				break;

			}
			if (msg.what == 2) {
				String txt = (String) msg.obj;

				txtsdcard.setText(txt);
				
			}
			if (msg.what == 3) {

				// The loading thread assigns an empty list first, so a missing or unreadable log
				// ends up in this branch.
				if (m_ordersgmail.size() == 0) {
					String txt;
					txt = getString(R.string.on_gmail_not_available);
					txtgmail.setText(txt);
				} else {
					// Index 0 is where BackupLogData.insert puts the most recently inserted entry.
					FileDescription fd = m_ordersgmail.get(0);

					String text = getString(R.string.on_gmail);
					String txt = text
							+ getDate(fd.getFiledate(),
									"dd MMM, yyyy hh:mm aaa");
					txtgmail.setText(txt);
				}

			}

			switch (msg.what) {
			case 4:

				break;
			case 5:

				break;
			}

		}
	};

	/**
	 * Finds the newest zip in the backup folder and sends its text for txtsdcard to h as message
	 * 2.
	 */
	public void updatelastbackupsdcard() {

		Thread t1 = new Thread(new Runnable() {

			@Override
			public void run() {

			

				File directory = new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore");

				// Get all files that contain .zip and contains contacts

				File[] files = directory.listFiles(new FilenameFilter() {
					// Keeps only names that contain both Contacts and .zip anywhere in the name.
					public boolean accept(File dir, String filename) {
						return filename.contains("Contacts")
								&& filename.contains(".zip");
					}
				});

				// listFiles returns null when the folder is missing or can't be listed, and that
				// case is reported like an empty folder.
				if (files != null) {
					// sorting of file array with date modified
					Arrays.sort(files, new Comparator<File>() {
						@Override
						public int compare(File f1, File f2) {
							// Ascending by modification time, so the last element is the most
							// recently changed file.
							return Long.valueOf(f1.lastModified()).compareTo(
									f2.lastModified());
						}
					});

					if (files.length != 0) {

						Message m = new Message();

						m.what = 2;
						String text = getString(R.string.on_external_memory);
						m.obj = text
								+ getDate(
										files[files.length - 1].lastModified(),
										"dd MMM, yyyy hh:mm aaa");

						h.sendMessage(m);

					} else {
						Message m = new Message();

						m.what = 2;

						String text = getString(R.string.on_external_memory_not_available);
						m.obj = text;

						h.sendMessage(m);

					}
				} else {
					Message m = new Message();

					m.what = 2;

					String text = getString(R.string.on_external_memory_not_available);
					m.obj = text;

					h.sendMessage(m);
				}

			}
		});

		t1.start();

	}
	
	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Builds a GET query with every parameter URL-encoded as UTF-8, then reads the whole response
	 * and discards it. A malformed URL or any I/O error sends message 1 to handler1. This does
	 * network I/O on the calling thread, so on Android it must not be called from the main thread.
	 */
	public void updateonServer(String purchasestate,String productid,String orderid,String purchasetime) {

		try {
			String imei = getIMEI();
			String model = getModel();
			// The query sends regid, derived through generateProductId, rather than the raw device
			// id.
			String regid = generateProductId(imei);

			String urlfinal = "http://www.premium-server.example/Android_App_premium/Z1CBR_Premium.aspx?"

			+ "regid=" + URLEncoder.encode(regid, "UTF-8")
					+ "&purchasestate="
					+ URLEncoder.encode(purchasestate, "UTF-8")
					+ "&productid="
					+ URLEncoder.encode(productid, "UTF-8") 
					+ "&orderid="
					+ URLEncoder.encode(orderid, "UTF-8")
					+ "&purchasetime="
					+ URLEncoder.encode(purchasetime, "UTF-8")
					+ "&request="
					+ URLEncoder.encode("update", "UTF-8");

			URL url = new URL(urlfinal);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					url.openStream()));
			StringBuffer sb = new StringBuffer("");
			String str;
			while ((str = in.readLine()) != null) {
				sb.append(str);
			}
			in.close();
			
		} catch (MalformedURLException e) {
			handler1.sendEmptyMessage(1);
			
		} catch (IOException e) {
			handler1.sendEmptyMessage(1);
			
		}
	}

	/**
	 * Returns the telephony device id. If that is null, it returns 35 followed by thirteen digits,
	 * each being the length of one Build field modulo 10; for example, a field 14 characters long
	 * contributes 4. Exceptions are swallowed, and whatever was set so far, possibly null, is
	 * returned.
	 */
	private String getIMEI() {
		String IMEI = null;
		try {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		IMEI = telephonyManager.getDeviceId();

		if (IMEI == null) {
		String m_szDevIDShort = "35" + (Build.BOARD.length() %10) + (Build.BRAND.length() %10) + (Build.CPU_ABI.length() %10) + (Build.DEVICE.length() %10) + (Build.DISPLAY.length() %10) + (Build.HOST.length() %10) + (Build.ID.length() %10) + (Build.MANUFACTURER.length() %10) + (Build.MODEL.length() %10) + (Build.PRODUCT.length() %10) + (Build.TAGS.length() %10)
		+ (Build.TYPE.length() %10) + (Build.USER.length() %10) ; //13 digits
		IMEI = m_szDevIDShort;
		}
		} catch (Exception ex) {

		}
		return IMEI;
	}

	private String getModel() {
		String model = "error";
		try {
			model = android.os.Build.MODEL;
		} catch (Exception ex) {

		}
		return model;
	}

	/**
	 * Lowercases imei and builds an eight-character id. The characters at indices 2, 4, 7, 8, 9
	 * and 10 are each shifted three places: digits wrap modulo 10, a to z wrap modulo 26, and
	 * characters that are neither become a. Indices 11 and 12 are copied unchanged. Input must be
	 * non-null and have at least 13 characters. Example: 123456789012345 shifts 3,5,8,9,0,1 to
	 * 6,8,1,2,3,4, then appends 2 and 3, giving 68123423.
	 */
	public String generateProductId(String imei) {

		String proid = "";
		String s = imei;
		s = s.toLowerCase();

		String tempalphaoriginal = "abcdefghijklmnopqrstuvwxyz";
		String tempalphaconverted = "defghijklmnopqrstuvwxyzabc";
		String tempnumoriginal = "0123456789";
		String tempnumconverted = "3456789012";

		char Table_lf[] = s.toCharArray();

		// Selected characters are shifted by three places (letters and digits wrap around)
		{
			char a = Table_lf[2];
			if (Character.isDigit(a)) {
				int index = tempnumoriginal.indexOf(a + "");

				proid = proid + tempnumconverted.substring(index, index + 1);
			} else if(Character.isLetter(a)){
				int  index = tempalphaoriginal.indexOf(a + "");

				proid = proid + tempalphaconverted.substring(index, index + 1);
			}else{
				proid=proid+"a";
			}
		}
		{
			char a = Table_lf[4];
			if (Character.isDigit(a)) {
				int index = tempnumoriginal.indexOf(a + "");

				proid = proid + tempnumconverted.substring(index, index + 1);
			} else if(Character.isLetter(a)){
				int  index = tempalphaoriginal.indexOf(a + "");

				proid = proid + tempalphaconverted.substring(index, index + 1);
			}else{
				proid=proid+"a";
			}
		}

		{
			char a = Table_lf[7];
			if (Character.isDigit(a)) {
				int index = tempnumoriginal.indexOf(a + "");

				proid = proid + tempnumconverted.substring(index, index + 1);
			} else if(Character.isLetter(a)){
				int  index = tempalphaoriginal.indexOf(a + "");

				proid = proid + tempalphaconverted.substring(index, index + 1);
			}else{
				proid=proid+"a";
			}
		}
		{
			char a = Table_lf[8];
			if (Character.isDigit(a)) {
				int index = tempnumoriginal.indexOf(a + "");

				proid = proid + tempnumconverted.substring(index, index + 1);
			} else if(Character.isLetter(a)){
				int  index = tempalphaoriginal.indexOf(a + "");

				proid = proid + tempalphaconverted.substring(index, index + 1);
			}else{
				proid=proid+"a";
			}
		}

		{
			char a = Table_lf[9];
			if (Character.isDigit(a)) {
				int index = tempnumoriginal.indexOf(a + "");

				proid = proid + tempnumconverted.substring(index, index + 1);
			} else if(Character.isLetter(a)){
				int  index = tempalphaoriginal.indexOf(a + "");

				proid = proid + tempalphaconverted.substring(index, index + 1);
			}else{
				proid=proid+"a";
			}
		}
		{
			char a = Table_lf[10];
			if (Character.isDigit(a)) {
				int index = tempnumoriginal.indexOf(a + "");

				proid = proid + tempnumconverted.substring(index, index + 1);
			} else if(Character.isLetter(a)){
				int  index = tempalphaoriginal.indexOf(a + "");

				proid = proid + tempalphaconverted.substring(index, index + 1);
			}else{
				proid=proid+"a";
			}
		}
		{
			char a = Table_lf[11];
			proid = proid + a;
		}
		{

			char a = Table_lf[12];
			proid = proid + a;
		}
		return proid;
	}
	
	/**
	 * Same class filter as in the list view: only ArrayList, java.lang and com.pribero classes may
	 * be resolved from the log; anything else throws InvalidClassException.
	 */
	private static ObjectInputStream openLogStream(File file) throws IOException
	{
		return new ObjectInputStream(new FileInputStream(file)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!name.equals("java.util.ArrayList")
						&& !name.startsWith("java.lang.")
						&& !name.startsWith("com.pribero.")) {
					throw new InvalidClassException(name, "Unexpected class in backup log");
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * Formats epoch milliseconds in the default locale and time zone; each call creates its own
	 * formatter, so the scanning thread and the main thread never share one.
	 */
	public static String getDate(long milliSeconds, String dateFormat)
    {
        DateFormat formatter = new SimpleDateFormat(dateFormat);
     
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

	/**
	 * Loads the backup log into m_ordersgmail on a background thread, then sends message 3 to h
	 * whether or not the read worked.
	 */
	public void updatelastbackupgmail() {

		Thread t1 = new Thread(new Runnable() {

			@Override
			public void run() {

				// Reset to an empty list first so h reports no backup when the file is missing or
				// the read fails.
				m_ordersgmail = new ArrayList<FileDescription>();

				File file = new File(Environment.getExternalStorageDirectory(),
						"/Z1 Contacts Backup Restore/backuplog.txt");

				if (file.exists()) {
					try {
						BackupLogData bkLogdata = new BackupLogData();
						ObjectInputStream inputStream = openLogStream(file);
						BackupDataHandler hndlr = new BackupDataHandler(
								bkLogdata);


						bkLogdata = hndlr.readObject(inputStream);
						inputStream.close();
						// Assigned only after a successful read; on any exception the empty list
						// set above remains.
						m_ordersgmail = bkLogdata.getFileList();

						

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				// Sent after either outcome, so the text view is updated even when no log exists.
				h.sendEmptyMessage(3);

			}
		});

		t1.start();

	}

}
