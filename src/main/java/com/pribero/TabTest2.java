/*
 * Backs up the phone's contacts as a zipped vCard file in a backup folder on external storage,
 * mails that zip to the account saved in preferences, and shows when the last local and mailed
 * backups were made. A tap on the backup button first registers the device with a remote licensing
 * endpoint, and its answer sets the stored premium status before the backup starts; with no
 * network the backup starts at once. Network, zip and file-listing work runs on worker threads
 * that report back by message code to the handler h, which owns the dialogs, labels, toasts and
 * notifications. The zip worker hands its folder name and credentials to h, which when online
 * either posts an expiry notice or starts the mail upload, whose outcome returns as codes 4 to 7.
 * A file observer on the folder's temp subfolder refreshes both labels when marker files appear
 * there.
 */
package com.pribero;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

public class TabTest2 extends Fragment {
	/**
	 * Views and dialogs are created in onCreateView; handler branches touch them, so messages
	 * arriving before the view exists would find them null.
	 */
	Button btnBackupNow;
	TextView txtgmail, txtsdcard;
	ProgressDialog progressDialog;
	/**
	 * Indeterminate dialog shown during the licensing call and the mail upload; every handler code
	 * that ends either step dismisses it, except code 21, which is sent when no dialog was opened.
	 */
	ProgressDialog dialog;
	/**
	 * Backup-log entries for the mailed-backup label; replaced by worker threads in
	 * updatelastbackupgmail and read by handler code 3.
	 */
	ArrayList<FileDescription> m_ordersgmail;
	/**
	 * Created in onAttach and stopped in onDetach, so it exists for the fragment's whole attached
	 * life.
	 */
	BackupFileObserver fileOb;
	/**
	 * Application context captured in onAttach; worker threads use it for strings and preferences
	 * because getActivity may already be null when they run.
	 */
	Context appContext;
	/**
	 * Fixed ids passed to notify, so a repeat of the same event replaces its earlier notification
	 * instead of adding another.
	 */
	private final static int IMAP_MISSING_NOTIFICATION = 11251;
	private final static int AUTHENTICATION_FAILED_NOTIFICATION = 11252;
	private final static int BACKUP_COMPLETE_NOTIFICATION = 11253;
	private final static int APP_EXPIRE = 11254;
	
	/**
	 * Built with the no-argument constructor while the fragment is created, so it is bound to that
	 * thread's looper; worker threads send codes here and the UI work happens in handleMessage.
	 */
	Handler h = new Handler() {

		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				// The screen was left: there is nothing to show any more
				return;
			}
			// Code 0 comes from the zip worker with an EmailData in obj; the upload is chosen only
			// when a network is up and the stored status is not "expired".
			if (msg.what == 0) {
				progressDialog.dismiss();				
				if (haveNetworkConnection()) {
						EmailData e = (EmailData) msg.obj;
						String email = e.email;
						String password = e.password;
						String fname = e.filename;

						SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
						String prefName = app_preferences.getString("premiumstatus", "trial");
						// The status read here was written by codes 17 to 19 before createbackup
						// ran, so it reflects the latest licensing reply, or the earlier stored
						// value when that call failed or was skipped.
						if (prefName.equals("expired")) {

							// Trial expired, notify the user instead of uploading
							// Gets an instance of the NotificationManager service//
							String ns = Context.NOTIFICATION_SERVICE;
							NotificationManager mNotificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(ns);
							int icon = R.drawable.ic_launcher;
							CharSequence tickerText = getString(R.string.trial_expired_tickertext);
							long when = System.currentTimeMillis();
							Notification notification = new Notification(icon, tickerText, when);// Create notification instance//

							Context context = getActivity().getApplicationContext();
							CharSequence contentTitle = getString(R.string.trial_expired_title);
							CharSequence contentText = getString(R.string.trial_expired_contenttext);
							Intent notificationIntent = new Intent(getActivity().getApplicationContext(), ExpireNotificationPage.class);						
							PendingIntent contentIntent = PendingIntent.getActivity(getActivity().getApplicationContext(), 0, notificationIntent, 0);
							notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		
							// DEFAULT_ALL asks for the default sound, vibration and lights;
							// FLAG_AUTO_CANCEL below removes the notification once it is tapped.
							notification.defaults |= Notification.DEFAULT_ALL;
		
							notification.flags |= Notification.FLAG_AUTO_CANCEL;
							mNotificationManager.notify(APP_EXPIRE, notification);
						} else {
							uploadbackupongmail(email, password, fname);
						}
				} else {
					// Offline, the zip already sits on external storage, so only a toast reports
					// that the backup stayed local.
					String text = getString(R.string.backup_on_sd_card);
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_LONG);
					toast.show();
				}
			}

			// Code 1 is sent when any Exception stops the zip worker.
			if (msg.what == 1) {
				progressDialog.dismiss();
				String text = getString(R.string.error_processing_contacts);
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_LONG);
				toast.show();
			}

			// Code 2 carries the finished label text in obj, built off the main thread by
			// updatelastbackupsdcard.
			if (msg.what == 2) {
				String txt = (String) msg.obj;
				txtsdcard.setText(txt);
			}

			// An empty list, either from no log or from a failed read, selects the "not available"
			// text.
			if (msg.what == 3) {
				if (m_ordersgmail.size() == 0) {
					String txt = getString(R.string.on_gmail_not_available);
					txtgmail.setText(txt);
				} else {
					 // Only the list's first entry is shown, with its stored time in milliseconds
					 // formatted for display.
					 FileDescription fd = m_ordersgmail.get(0);
					String text = getString(R.string.on_gmail);
					String txt = text + getDate(fd.getFiledate(), "dd MMM, yyyy hh:mm aaa");
					txtgmail.setText(txt);
				}
			}

			// Code 4 means the mail was sent and the backup log rewritten; updatelastbackupgmail
			// re-reads the log so the label shows this upload.
			if (msg.what == 4) {
				Log.d("TAG", "vcf completed");
				dialog.dismiss();
				updatelastbackupgmail();
				String text = getString(R.string.backup_uploaded_on_gmail);
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_LONG);
				toast.show();
			}

			// Code 5 covers a send that returned false and any Exception in the upload worker;
			// only the dialog is closed, with no message to the user.
			if (msg.what == 5) {
				dialog.dismiss();
			}

			// Code 6 follows checkUser returning 1; the notification opens IMAPMissingActivity
			// with the saved address as the "emailid" extra.
			if (msg.what == 6) {
				dialog.dismiss();

				// IMAP is Missing...
				// Gets an instance of the NotificationManager service//
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(ns);
				int icon = R.drawable.ic_launcher;
				CharSequence tickerText = getString(R.string.enable_imap_tickertext);
				long when = System.currentTimeMillis();
				Notification notification = new Notification(icon, tickerText, when);// Create notification instance//

				Context context = getActivity().getApplicationContext();
				CharSequence contentTitle = getString(R.string.enable_imap_successful_title);
				CharSequence contentText = getString(R.string.enable_imap_successful_contenttext);
				Intent notificationIntent = new Intent(getActivity().getApplicationContext(), IMAPMissingActivity.class);						
				notificationIntent.putExtra("emailid", PreferenceManager.getDefaultSharedPreferences(context).getString("pref_email", ""));
				PendingIntent contentIntent = PendingIntent.getActivity(getActivity().getApplicationContext(), 0, notificationIntent, 0);
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

				notification.defaults |= Notification.DEFAULT_ALL;

				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotificationManager.notify(IMAP_MISSING_NOTIFICATION, notification);
			}

			// Code 7 follows any checkUser result other than 0 or 1; tapping the notification
			// opens Settings.
			if (msg.what == 7) {
				dialog.dismiss();
				// Show Notification..

				// Gets an instance of the NotificationManager service//
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(ns);
				int icon = R.drawable.ic_launcher;
				CharSequence tickerText =  getString(R.string.authentication_tickertext);
				long when = System.currentTimeMillis();
				Notification notification = new Notification(icon, tickerText, when);// Create notification instance//

				Context context = getActivity().getApplicationContext();
				CharSequence contentTitle = getString(R.string.authentication_title);
				CharSequence contentText = getString(R.string.authentication_contenttext);
				Intent notificationIntent = new Intent(getActivity().getApplicationContext(), Settings.class);						
				PendingIntent contentIntent = PendingIntent.getActivity(getActivity().getApplicationContext(), 0, notificationIntent, 0);
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

				notification.defaults |= Notification.DEFAULT_ALL;

				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotificationManager.notify(AUTHENTICATION_FAILED_NOTIFICATION, notification);			
			}
		
			if (msg.what == 17) {
				// 7 -> Backend answered that the user is on trial
				dialog.dismiss();
				SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				String preftext = app_preferences.getString("premiumstatus", "trial");
				// Any stored value other than "purchased", including "expired", is reset to
				// "trial"; a local "purchased" is kept and reported to the backend on a separate
				// thread instead.
				if (!preftext.equals("purchased")) {
					SharedPreferences.Editor editor = app_preferences.edit();
					editor.putString("premiumstatus", "trial");
					editor.commit();
				} else {
					// Locally purchased, so tell the backend
					new Thread(new Runnable() {
						public void run() {
							updateuser();
						}
					}).start();
				}

				// The status is committed before the backup starts, so the check in code 0 later
				// reads the updated value.
				createbackup();
			}

			// Code 18 always overwrites the stored status with "purchased", whatever was stored
			// before.
			if (msg.what == 18) {
				// 8 -> Already Purchased
				dialog.dismiss();
				SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				SharedPreferences.Editor editor = app_preferences.edit();
				editor.putString("premiumstatus", "purchased");
				editor.commit();

				createbackup();
			}

			if (msg.what == 19) {
				// 9 -> if trial Expired
				dialog.dismiss();
				SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				String preftext = app_preferences.getString("premiumstatus", "trial");

				// As in code 17, a local "purchased" wins over the backend's answer and is sent
				// back through updateuser.
				if (!preftext.equals("purchased")) {
					// Not purchased, so store as EXPIRED
					SharedPreferences.Editor editor = app_preferences.edit();
					editor.putString("premiumstatus", "expired");
					editor.commit();
				} else {
					// Locally purchased, so tell the backend
					new Thread(new Runnable() {
						public void run() {
							updateuser();
						}
					}).start();
				}

				createbackup();
			}

			// Code 20 means the licensing request threw; the backup still runs with the status
			// left unchanged.
			if (msg.what == 20) {
				// Backend request failed
				dialog.dismiss();
				createbackup();
			}
			
			// Code 21 is sent only from the button when no network is found, so there is no dialog
			// to dismiss.
			if (msg.what == 21) {
				createbackup();
			}
			
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Sets up the contact progress dialog and the button, then starts both label refreshes, which
	 * answer through codes 2 and 3.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.tab2, container, false);

		// Horizontal style so getVcardString can set a maximum and advance the bar once per
		// contact.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		String txt = getString(R.string.loading);
		progressDialog.setMessage(txt);
		progressDialog.setProgress(0);

		btnBackupNow = (Button) fragView.findViewById(R.id.btnBacupNow);
		btnBackupNow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Online, the licensing call comes first and its handler code starts the backup;
				// offline it is skipped and code 21 starts the backup straight away.
				if(haveNetworkConnection()) {		
					String text =  getString(R.string.connecting);
					dialog = ProgressDialog.show(getActivity(), "", text, true);
					dialog.show();
					Thread t = new Thread(new Runnable() {
						public void run() {
							adduser();
						}
					});

					t.start();
				} else {
					h.sendEmptyMessage(21);
				}
			}
		});

		// Label for the mailed backup, filled by code 3; the one below is for the local backup,
		// filled by code 2.
		txtgmail = (TextView) fragView.findViewById(R.id.txtViewDemo1);
		txtsdcard = (TextView) fragView.findViewById(R.id.txtViewDemo2);

		updatelastbackupsdcard();
		updatelastbackupgmail();

		return fragView;
	}

	public void createbackup() {
		// Backup is created on sdcard and then, if there is internet,
		// uploaded on gmail.

		SharedPreferences myPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity()
						.getApplicationContext());
		// Credentials come from the preferences written by Settings; missing keys read as empty
		// strings.
		String email = myPrefs.getString("pref_email", "");
		String password = myPrefs.getString("pref_password", "");

		// Only proceed when credentials have been set in Settings
		if (! (email.equals("") && password.equals("") ) ) {
			// Reached when at least one of address and password is non-empty; only both empty
			// skips the backup.
			getVcardString(email, password);
		}

	}

	/**
	 * Queries all contacts on the calling thread, then writes, zips and prunes on a worker that
	 * ends by sending code 0 or 1. An empty or null cursor only logs, so no dialog opens and no
	 * message is sent.
	 */
	private void getVcardString(final String email, final String password) {

		ContentResolver cu = getActivity().getApplicationContext().getContentResolver();
		final Cursor cursor1 = cu.query(ContactsContract.Contacts.CONTENT_URI, null, null,null, null);
		if (cursor1 != null && cursor1.getCount() > 0) {
			if (cursor1.moveToFirst()) {

				// The count sets the bar's maximum and is also written into the backup's folder
				// name.
				final int cnt = cursor1.getCount();
				progressDialog.setMessage("Backup: Contacts");
				progressDialog.setProgress(0);
				progressDialog.setMax(cnt);
				progressDialog.show();

				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// The folder name is "<count>_Contacts--" followed by the time in the
							// pattern below, so with 42 contacts it starts "42_Contacts--"; the
							// zip and the pruning filter both rely on the word "Contacts".
							int k = cursor1.getCount();
							String curentDateandTime = getDate(System.currentTimeMillis(),
									"dd_MMM_yyyy--hh_mm_aaa");
							curentDateandTime = k + "_Contacts--"
									+ curentDateandTime;

							String path = "/Z1 Contacts Backup Restore/"
									+ curentDateandTime;
							createDirIfNotExists(path);
							// The cursor starts on the first row from moveToFirst; each pass
							// appends one contact's vCard to the folder's contacts.vcf and then
							// steps forward.
							for (int i = 0; i < cursor1.getCount(); i++) {
								get(cursor1, path);
								cursor1.moveToNext();
								progressDialog.setProgress(i);
							}

							
							// zip the Vcard folder
							ZipUtil.zipDirectory(
									new File(Environment
											.getExternalStorageDirectory(),
											"/Z1 Contacts Backup Restore/"
													+ curentDateandTime),
									(new File(
											Environment
													.getExternalStorageDirectory(),
											"/Z1 Contacts Backup Restore/"
													+ curentDateandTime + ".zip")));

							// Keep only the 5 newest zip backups
							File directory = new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore");
							// The filter also matches the folder just built, but the loop below
							// counts only names containing ".zip".
							File[] files = directory.listFiles(new FilenameFilter() {
							    public boolean accept(File dir, String filename)
							        { return filename.contains("Contacts"); }
							} );

							// Sorted oldest first by modification time, so the loop walks from the
							// newest backward.
							Arrays.sort( files, new Comparator<File>()
							{
							    public int compare(File f1, File f2)
							    {
							        return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
							        } });
							// j counts zips seen from newest to oldest; with 7 zips the sixth and
							// seventh, the two oldest, are deleted, leaving the 5 newest including
							// this one.
							int j=0;
							for (int i = files.length - 1; i >= 0; i--) {
								if(files[i].getName().contains(".zip")) {
									j++;										
									if(j > 5) {
										files[i].delete();
									}	 
								}
							}

							// The unzipped folder is removed once the zip exists, leaving only the
							// archive on storage.
							ZipUtil.DeleteRecursive(new File(Environment
									.getExternalStorageDirectory(),
									"/Z1 Contacts Backup Restore/"
											+ curentDateandTime));

							// Running total of local backups kept in the default preferences; only
							// this path increases it.
							SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
							int backupcount = myPrefs.getInt("backupcount", 0);
							backupcount = backupcount + 1;
							SharedPreferences.Editor editor = myPrefs.edit();
							editor.putInt("backupcount", backupcount);
							editor.commit();
							
							// Successfully Backedup on SD Card
							updatelastbackupsdcard();

							Message m = new Message();
							// The folder name without ".zip" is passed on; uploadbackupongmail
							// appends the extension to find the archive.
							EmailData e = new EmailData(email, password,curentDateandTime);
							m.what = 0;
							m.obj = e;
							h.sendMessage(m);
						} catch (Exception e) {
							e.printStackTrace();
							h.sendEmptyMessage(1);
						}
						// Closed after the try/catch, so it runs both after success and after an
						// Exception was caught.
						cursor1.close();
					}
				});

				t.start();
			}
		} else {
			Log.d("TAG", "No Contacts in Your Phone");
		}
	}

	/**
	 * Shows the upload dialog, then on a worker checks the account, mails the zip to the same
	 * address, files it, logs it in backuplog.txt and sends code 4; failures end in codes 5, 6 or
	 * 7.
	 */
	public void uploadbackupongmail(final String email, final String password, final String curentDateandTime) {
		String text =  getString(R.string.uploading_file);
		dialog = ProgressDialog.show(getActivity(), "", text, true);
		dialog.show();
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					IMAPServer ima = new IMAPServer(email, password);
					// checkUser's result picks the path: 1 sends code 6, 0 goes on to mail, any
					// other value sends code 7.
					int tempcheck = ima.checkUser();
					if (tempcheck == 1) {
						//  not Enabled, show this info
						h.sendEmptyMessage(6);
					} else if (tempcheck == 0) {
						// enabled, so proceed
						//send mail
						String subject = appContext.getString(R.string.email_subject);
						String content = appContext.getString(R.string.email_content);
						
						GMailSender sender = new GMailSender(email, password);
						String temppath = Environment.getExternalStorageDirectory() + "/Z1 Contacts Backup Restore/"
								+ curentDateandTime + ".zip";

						// The address is both sender and recipient; the log is written only when
						// sendMail returns true, otherwise code 5 is sent.
						if (sender.sendMail(subject, content, email, email,temppath)) {
							// move file to contact
							ima.moveContactMessages();

							// Create file if not exist, Otherwise read,
							// update, create again...,
							File file = new File(
									Environment.getExternalStorageDirectory(),
									"/Z1 Contacts Backup Restore/backuplog.txt");
							// Existing log: it is read in full, the file deleted, the new entry
							// added, and the whole log written back under the same name.
							if (file.exists()) {
								BackupLogData bkLogdata = new BackupLogData();
								ObjectInputStream inputStream = new ObjectInputStream(
										new FileInputStream(file));
								
								BackupDataHandler hndlr = new BackupDataHandler(
										bkLogdata);
								bkLogdata = hndlr.readObject(inputStream);

								inputStream.close();
								
								// Delete the file
								file.delete();

								// The read returns a new log object, so this second handler is
								// built around the loaded log that receives the new entry, not the
								// empty one given to hndlr.
								BackupDataHandler hndlr1 = new BackupDataHandler(
										bkLogdata);
								// The size label comes from readableFileSize, so a 1536-byte zip
								// is logged as "1.5 KB" next to its name and the current time.
								String val = readableFileSize(new File(
										Environment
												.getExternalStorageDirectory(),
										"/Z1 Contacts Backup Restore/"
												+ curentDateandTime + ".zip")
										.length());
								FileDescription fdes = new FileDescription(curentDateandTime +".zip", val, System.currentTimeMillis());
								bkLogdata.insert(fdes);

								ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
								hndlr1.writeObject(outputStream);
								
								// Uploading on Gmail completes, so recreate temp.txt
								File ftemp = new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/temp.txt");
								// temp.txt is left as an empty file after each logged upload,
								// whether or not it existed before.
								if (ftemp.exists()) {
									ftemp.delete();
									ftemp.createNewFile();
								} else {
									ftemp.createNewFile();
								}
							} else {
								// File is created first time.
								BackupLogData bkLogdata = new BackupLogData();
								// First upload: a new log holds just this entry and is written to
								// backuplog.txt.
								BackupDataHandler hndlr = new BackupDataHandler(bkLogdata);
								String val = readableFileSize(new File(
										Environment
												.getExternalStorageDirectory(),
										"/Z1 Contacts Backup Restore/"
												+ curentDateandTime + ".zip")
										.length());
								FileDescription fdes = new FileDescription(
										curentDateandTime + ".zip", val,
										System.currentTimeMillis());
								bkLogdata.addFile(fdes);

								ObjectOutputStream outputStream = new ObjectOutputStream(
										new FileOutputStream(file));
								hndlr.writeObject(outputStream);

								// Uploading on Gmail completes, so recreate
								// temp.txt
								File ftemp = new File(
										Environment
												.getExternalStorageDirectory(),
										"/Z1 Contacts Backup Restore/temp.txt");
								if (ftemp.exists()) {
									ftemp.delete();
									ftemp.createNewFile();
								} else {
									ftemp.createNewFile();
								}
							}
							h.sendEmptyMessage(4);
						} else {
							// failed in uploading on gmail
							h.sendEmptyMessage(5);
						}
					} else {
						// username and password are incorrect
						h.sendEmptyMessage(7);
					}
				} catch (Exception e) {
					// Any Exception, from the checks, the mail, the log or the files, ends with
					// code 5, which just closes the dialog.
					e.printStackTrace();
					h.sendEmptyMessage(5);
				}

			}
		});
		t.start();
	}



	/**
	 * True when any network reported as type "WIFI" or "MOBILE" (case ignored) is connected; other
	 * network types never count.
	 */
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
				if (ni.isConnected())
					haveConnectedWifi = true;
			}

			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
				if (ni.isConnected())
					haveConnectedMobile = true;
			}
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	/**
	 * Uses the default locale and time zone; for example the pattern "dd MMM, yyyy hh:mm aaa"
	 * gives a 12-hour clock time followed by the AM or PM marker.
	 */
	public static String getDate(long milliSeconds, String dateFormat) {
		// Create a DateFormatter object for displaying date in specified
		// format.
		DateFormat formatter = new SimpleDateFormat(dateFormat);

		// Create a calendar object that will convert the date and time value in
		// milliseconds to date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}

	/**
	 * Sizes of zero or below give "0" with no unit.
	 */
	public static String readableFileSize(long size) {
		if (size <= 0)
			return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// The unit index is floor(log base 1024 of size): 500 gives 0, shown as "500 B"; 1536
		// gives 1, so 1536 / 1024 = 1.5 and the result is "1.5 KB".
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024,
				digitGroups))
				+ " " + units[digitGroups];
	}

	/**
	 * The path is taken relative to the external storage root; returns false only when the folder
	 * was missing and mkdirs failed.
	 */
	public static boolean createDirIfNotExists(String path) {
		boolean ret = true;

		File file = new File(Environment.getExternalStorageDirectory(), path);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				Log.e("TravellerLog :: ", "Problem creating Image folder");
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Appends one contact's vCard, found through its lookup key, to contacts.vcf under the given
	 * folder; any Exception is printed and swallowed, so one failing contact does not stop the
	 * loop in getVcardString.
	 */
	public void get(Cursor cursor, String path) {
		// Appends the vCard of the contact at the cursor's position to contacts.vcf
		String lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
		AssetFileDescriptor fd;
		try {
			fd = appContext.getContentResolver().openAssetFileDescriptor(uri, "r");
		
			FileInputStream fis = fd.createInputStream();
			// Read to the end: the length may be unknown and one read may return part of it
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipUtil.copy(fis, bytes);
			String vcardstring = new String(bytes.toByteArray());
			
			String storage_path = Environment.getExternalStorageDirectory().toString() + path
					+ "/contacts.vcf";
			// Opened in append mode, so each contact adds to the same contacts.vcf rather than
			// replacing it.
			FileOutputStream mFileOutputStream = new FileOutputStream(
					storage_path, true);

			mFileOutputStream.write(vcardstring.getBytes());

			fis.close();
			mFileOutputStream.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Sends a registration request keyed by the value from generateProductId and maps the reply's
	 * first character to a handler code: 7 to 17, 8 to 18, 9 to 19. Any other reply sends nothing,
	 * so no backup follows; any exception sends 20.
	 */
	public void adduser() {
		try {
			String imei = getIMEI();
			getModel();
			// An identifier that is null or shorter than 13 characters makes generateProductId
			// throw, which ends in code 20.
			String regid = generateProductId(imei);

			String urlfinal = "http://www.backend.example/Android_App_premium/Z1CBR_Premium.aspx?"
					+ "regid="
					+ URLEncoder.encode(regid, "UTF-8")
					+ "&purchasestate="
					+ URLEncoder.encode("trial", "UTF-8") // Value will always be 'trial'
					+ "&productid="
					+ URLEncoder.encode("", "UTF-8") // Value will always be empty
					+ "&orderid="
					+ URLEncoder.encode("", "UTF-8") // Value will always be empty
					+ "&purchasetime="
					+ URLEncoder.encode("", "UTF-8") // Value will always be empty
					+ "&request="
					+ URLEncoder.encode("registration", "UTF-8"); // Value will always be 'registration'

			URL url = new URL(urlfinal);
			BufferedReader in = new BufferedReader(new InputStreamReader(url
					.openStream()));
			String str;
			StringBuffer sb = new StringBuffer("");
			// readLine drops line breaks, so a multi-line reply is joined into one string before
			// its first character is checked.
			while ((str = in.readLine()) != null) {
				sb.append(str);
			}
			in.close();

			if (sb.toString().startsWith("7")) {
				h.sendEmptyMessage(17);
			} else if (sb.toString().startsWith("8")) {
				h.sendEmptyMessage(18);
			} else if (sb.toString().startsWith("9")) {
				h.sendEmptyMessage(19);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			h.sendEmptyMessage(20);
		} catch (IOException e) {
			e.printStackTrace();
			h.sendEmptyMessage(20);
		} catch (Exception ex) {
			ex.printStackTrace();
			h.sendEmptyMessage(20);
		}
	}
	
	
	/**
	 * Returns the telephony device id, or a 15-digit substitute built from build properties when
	 * that is null; returns null if an exception is thrown.
	 */
	private String getIMEI() {
		String IMEI = null;
		try {
			// IMEI Number
			TelephonyManager telephonyManager = (TelephonyManager) getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			IMEI = telephonyManager.getDeviceId();
			// Each term is a property's length mod 10, a single digit; since the expression starts
			// with a String, the digits are appended one after another rather than added.
			if (IMEI == null) {
				// No device id, build a pseudo one from build properties
				String m_szDevIDShort = "35" + //we make this look like a valid IMEI
				        Build.BOARD.length()%10 + Build.BRAND.length()%10 +
				        Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
				        Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
				        Build.ID.length()%10 + Build.MANUFACTURER.length()%10 +
				        Build.MODEL.length()%10 + Build.PRODUCT.length()%10 +
				        Build.TAGS.length()%10 + Build.TYPE.length()%10 +
				        Build.USER.length()%10; //13 digits
				IMEI = m_szDevIDShort;
			}
		} catch (Exception e) {

		}
		return IMEI;
	}
		
	/**
	 * The result is thrown away by both of its callers, so it has no effect on the request.
	 */
	private String getModel() {
		String model = "error";
		try {
			// Device model
			model = android.os.Build.MODEL;
		} catch (Exception e) {

		}
		return model;
	}

	/**
	 * Builds an 8-character id from a lowercased identifier of at least 13 characters: the
	 * characters at 2, 4, 7, 8, 9 and 10 are shifted by 3 through the tables, then those at 11 and
	 * 12 are appended unchanged.
	 */
	public String generateProductId(String imei) {
		String proid = "";
		String s = imei.toLowerCase();
		String tempalphaoriginal = "abcdefghijklmnopqrstuvwxyz";
		String tempalphaconverted = "defghijklmnopqrstuvwxyzabc"; // each
																		// alphabet
																		// is
																		// chaged
																		// by
																		// 3
																		// Counts
		String tempnumoriginal = "0123456789";
		String tempnumconverted = "3456789012"; // each num is chaged by 3 Counts

		int tempindex;
		char[] imeitochar = s.toCharArray();

		// Worked example for "123456789012345": positions 2, 4, 7, 8, 9 and 10 hold 3, 5, 8, 9, 0
		// and 1, which map to 6, 8, 1, 2, 3 and 4; positions 11 and 12 add 2 and 3, giving
		// "68123423".
		char a1 = imeitochar[2];
		if (Character.isDigit(a1)) {
			// a digit
			tempindex = tempnumoriginal.indexOf(a1 + "");
			proid += tempnumconverted.substring(tempindex, tempindex + 1);
		} else if (Character.isLetter(a1)) {
			// letter
			tempindex = tempalphaoriginal.indexOf(a1 + "");
			proid += tempalphaconverted.substring(tempindex, tempindex + 1);
		} else {
			// Characters that are neither digits nor letters, such as punctuation, are replaced by
			// "a".
			proid += "a";
		}

		char a2 = imeitochar[4];
		if (Character.isDigit(a2)) {
			// a digit
			tempindex = tempnumoriginal.indexOf(a2 + "");
			proid += tempnumconverted.substring(tempindex, tempindex + 1);
		} else if (Character.isLetter(a2)) {
			// letter
			tempindex = tempalphaoriginal.indexOf(a2 + "");
			proid += tempalphaconverted.substring(tempindex, tempindex + 1);
		} else {
			proid += "a";
		}

		char a3 = imeitochar[7];
		if (Character.isDigit(a3)) {
			// a digit
			tempindex = tempnumoriginal.indexOf(a3 + "");
			proid += tempnumconverted.substring(tempindex, tempindex + 1);
		} else if (Character.isLetter(a3)) {
			// letter
			tempindex = tempalphaoriginal.indexOf(a3 + "");
			proid += tempalphaconverted.substring(tempindex, tempindex + 1);
		} else {
			proid += "a";
		}

		char a4 = imeitochar[8];
		if (Character.isDigit(a4)) {
			// a digit
			tempindex = tempnumoriginal.indexOf(a4 + "");
			proid += tempnumconverted.substring(tempindex, tempindex + 1);
		} else if (Character.isLetter(a4)) {
			// letter
			tempindex = tempalphaoriginal.indexOf(a4 + "");
			proid += tempalphaconverted.substring(tempindex, tempindex + 1);
		} else {
			proid += "a";
		}

		char a5 = imeitochar[9];
		if (Character.isDigit(a5)) {
			// a digit
			tempindex = tempnumoriginal.indexOf(a5 + "");
			proid += tempnumconverted.substring(tempindex, tempindex + 1);
		} else if (Character.isLetter(a5)) {
			// letter
			tempindex = tempalphaoriginal.indexOf(a5 + "");
			proid += tempalphaconverted.substring(tempindex, tempindex + 1);
		} else {
			proid += "a";
		}

		char a6 = imeitochar[10];
		if (Character.isDigit(a6)) {
			// a digit
			tempindex = tempnumoriginal.indexOf(a6 + "");
			proid += tempnumconverted.substring(tempindex, tempindex + 1);
		} else if (Character.isLetter(a6)) {
			// letter
			tempindex = tempalphaoriginal.indexOf(a6 + "");
			proid += tempalphaconverted.substring(tempindex, tempindex + 1);
		} else {
			proid += "a";
		}

		char a7 = imeitochar[11];
		char a8 = imeitochar[12];
		proid += a7;
		proid += a8;
		return proid;
	}

	/**
	 * Sends the same request shape as adduser but reports the state "purchased" with request
	 * "update"; it runs on its own thread from codes 17 and 19.
	 */
	public void updateuser() {
		try {
			String imei = getIMEI();
			getModel();
			String regid = generateProductId(imei);

			String urlfinal = "http://www.backend.example/Android_App_premium/Z1CBR_Premium.aspx?"
					+ "regid="
					+ URLEncoder.encode(regid, "UTF-8")
					+ "&purchasestate="
					+ URLEncoder.encode("purchased", "UTF-8") // Value will always be 'purchased'
					+ "&productid="
					+ URLEncoder.encode("", "UTF-8") // Value will always be empty
					+ "&orderid="
					+ URLEncoder.encode("", "UTF-8") // Value will always be empty
					+ "&purchasetime="
					+ URLEncoder.encode("", "UTF-8") // Value will always be empty 
					+ "&request=" + URLEncoder.encode("update", "UTF-8"); // It will always be 'update'

			URL url = new URL(urlfinal);
			BufferedReader in = new BufferedReader(new InputStreamReader(url
					.openStream()));
			String str;
			StringBuffer sb = new StringBuffer("");
			while ((str = in.readLine()) != null) {
				sb.append(str);
			}
			// Only URL and I/O exceptions are caught here; the reply is read but nothing depends
			// on it.
			in.close();

			// The response is not acted upon
			if (sb.toString().startsWith("1")) {
			} else if (sb.toString().startsWith("2")) {
			} else if (sb.toString().startsWith("3")) {
			}

		} catch (MalformedURLException e) {

		} catch (IOException e) {

		}
	}

	/**
	 * On a worker, finds the newest local zip by modification time and sends its label, or the
	 * "not available" text, as code 2.
	 */
	public void updatelastbackupsdcard() {
		Thread t1 = new Thread(new Runnable() {
			public void run() {

				File directory = new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore");
				// listFiles returns null when the folder is missing or unreadable, which takes the
				// last branch below.
				File[] files = directory.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						return filename.contains("Contacts")
								&& filename.contains(".zip");
					}
				});

				if (files != null) {
					Arrays.sort(files, new Comparator<File>() {
						public int compare(File f1, File f2) {
							return Long.valueOf(f1.lastModified()).compareTo(
									f2.lastModified());
						}
					});

					if (files.length != 0) {
						Message m = new Message();
						m.what = 2;
						
						String text = appContext.getString(R.string.on_external_memory);
						// Sorted oldest first, so the last element is the newest backup.
						m.obj = text + getDate(files[files.length - 1]
								.lastModified(), "dd MMM, yyyy hh:mm aaa");
						h.sendMessage(m);
					} else {
						Message m = new Message();
						m.what = 2;
						m.obj = appContext.getString(R.string.on_external_memory_not_available);
						h.sendMessage(m);
					}
				} else {
					Message m = new Message();
					m.what = 2;
					m.obj = appContext.getString(R.string.on_external_memory_not_available);
					h.sendMessage(m);
				}
			}
		});
		t1.start();
	}

	/**
	 * On a worker, fills m_ordersgmail from backuplog.txt when it exists, otherwise from the mail
	 * server when credentials are saved, then sends code 3 in each case.
	 */
	public void updatelastbackupgmail() {
		Thread t1 = new Thread(new Runnable() {
			public void run() {

				// Reset first, so if the log read fails, or no credentials are saved, code 3 finds
				// an empty list and shows the "not available" text.
				m_ordersgmail = new ArrayList<FileDescription>();
				File file = new File(
						Environment.getExternalStorageDirectory(),
						"/Z1 Contacts Backup Restore/backuplog.txt");

				if (file.exists()) {
					try {
						BackupLogData bkLogdata = new BackupLogData();
						ObjectInputStream inputStream = new ObjectInputStream(
								new FileInputStream(file));
						BackupDataHandler hndlr = new BackupDataHandler(
								bkLogdata);
						bkLogdata = hndlr.readObject(inputStream);
						inputStream.close();
						m_ordersgmail = bkLogdata.getFileList();
						h.sendEmptyMessage(3);
					} catch (Exception e) {
						e.printStackTrace();
						h.sendEmptyMessage(3);
					}
				} else {
					SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
					final String email = myPrefs.getString("pref_email", "");
					final String password = myPrefs.getString("pref_password", "");

					// Same test as createbackup: both address and password empty means no server
					// lookup.
					if (email.equals("") && password.equals("") ) {
						h.sendEmptyMessage(3);
					} else {
						Thread t = new Thread(new Runnable() {
							public void run() {
								IMAPServer ima = new IMAPServer(email, password);
								// The empty list is passed in and the returned list replaces the
								// field before code 3 is sent.
								m_ordersgmail = ima.readBackupFiles(m_ordersgmail);
								h.sendEmptyMessage(3);
							}
						});
						t.start();
					}

				}
			}
		});
		t1.start();
	}

	/**
	 * Carries credentials and the backup folder name from the zip worker to handler code 0 inside
	 * Message.obj; the handler reads the fields directly.
	 */
	public class EmailData {
		private String email;
		private String password;
		private String filename;

		public EmailData(String iEmailid, String iPassword, String iFilename) {
			this.email = iEmailid;
			this.password = iPassword;
			filename = iFilename;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getFilename() {
			return filename;
		}

		public void setFilename(String filename) {
			this.filename = filename;
		}

	}

	/**
	 * Watches the temp subfolder; onEvent runs on the observer's own thread, and the refresh
	 * methods it calls start their own workers and post to h.
	 */
	public class BackupFileObserver extends FileObserver {
		public BackupFileObserver(String path) {
			super(path, FileObserver.ALL_EVENTS);
		}

		@Override
		public void onEvent(int event, String path) {
			// Some events arrive without a file name; they are ignored.
			if (path == null) {
				return;
			}
			// Any file created in the folder refreshes the local label; the two marker files then
			// choose extra refreshes.
			if ((event & FileObserver.CREATE) != 0) {
				updatelastbackupsdcard();
				
				// Marker files tell which backup status has to be refreshed
				File ftemp = new File(Environment.getExternalStorageDirectory(),
						"/Z1 Contacts Backup Restore/temp/tempgmail.txt");				
				
				File ftemp1 = new File(Environment.getExternalStorageDirectory(),
						"/Z1 Contacts Backup Restore/temp/tempsdcard.txt");
				// The marker is deleted after its refresh, so the next CREATE of the same name
				// triggers again; a deletion is not a CREATE event.
				if (ftemp.exists()) {
					updatelastbackupgmail();
					ftemp.delete();	
				}
				
				if (ftemp1.exists()) {
					updatelastbackupsdcard();
					ftemp1.delete();	
				}	    
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stops the observer started in onAttach so it no longer reacts once the fragment is
		// detached.
		fileOb.stopWatching();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set before anything else so the worker threads and the observer always have a context.
		appContext = activity.getApplicationContext();
		String path = "/Z1 Contacts Backup Restore";
		createDirIfNotExists(path);

		String path1 = "/Z1 Contacts Backup Restore/temp";
		createDirIfNotExists(path1);

		
		// Both folders are made just above, so the observer watches an existing directory.
		fileOb = new BackupFileObserver(Environment.getExternalStorageDirectory() + "/Z1 Contacts Backup Restore/temp");
		fileOb.startWatching();
	}
	
}
