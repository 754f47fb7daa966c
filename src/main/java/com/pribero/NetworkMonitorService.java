package com.pribero;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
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
import java.util.Date;

public class NetworkMonitorService extends Service {

	Cursor cr;

	private static final int IMAP_MISSING_NOTIFICATION = 11251;
	private static final int BACKUP_COMPLETE_NOTIFICATION = 11253;
	private static final int APP_EXPIRE = 11254;

	private static final int FEEDBACK_NOTIFICATION = 11255;
	private static final int FEEDBACK_ID = 2;
	private static final int FEEDBACK_ID_PAID = 6;

	Handler h = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 9) {
				stopSelf();
			}

			if (msg.what == 10) {
				SharedPreferences myPrefs = PreferenceManager
						.getDefaultSharedPreferences(NetworkMonitorService.this);
				String email = myPrefs.getString("pref_email", "");
				String password = myPrefs.getString("pref_password", "");
				if (!(email.equals("") && password.equals(""))) {
					getVcardString(email, password);
				}

			}

			if (msg.what == 11) {
				stopSelf();
			}

			if (msg.what == 12) {
				if (haveNetworkConnection()) {

					Thread t = new Thread(new Runnable() {
						public void run() {
							adduser();
						}
					});

					t.start();
				} else {
					h.sendEmptyMessage(14);
				}
			}
			if (msg.what == 13) {
				stopSelf();
			}
			if (msg.what == 14) {
				writeContactAutoBackupFlag("1");
				stopSelf();
			}

			if (msg.what == 17) {
				SharedPreferences app_preferences = PreferenceManager
						.getDefaultSharedPreferences(NetworkMonitorService.this);
				String tempstate = app_preferences.getString("premiumstatus",
						"trial");

				if (tempstate.equals("purchased")) {
					Thread t = new Thread(new Runnable() {
						public void run() {
							updateuser();
						}
					});

					t.start();
				} else {
					SharedPreferences.Editor editor = app_preferences.edit();
					editor.putString("premiumstatus", "trial");
					editor.commit();
				}

				h.sendEmptyMessage(10);
			}

			if (msg.what == 18) {

				SharedPreferences app_preferences = PreferenceManager
						.getDefaultSharedPreferences(NetworkMonitorService.this);
				SharedPreferences.Editor editor = app_preferences.edit();
				editor.putString("premiumstatus", "purchased");
				editor.commit();
				h.sendEmptyMessage(10);
			}
			if (msg.what == 19) {
				SharedPreferences app_preferences = PreferenceManager
						.getDefaultSharedPreferences(NetworkMonitorService.this);
				String tempstate = app_preferences.getString("premiumstatus",
						"trial");

				if (tempstate.equals("purchased")) {
					Thread t = new Thread(new Runnable() {
						public void run() {
							updateuser();
						}
					});

					t.start();
				} else {
					SharedPreferences.Editor editor = app_preferences.edit();
					editor.putString("premiumstatus", "expired");
					editor.commit();
				}

				h.sendEmptyMessage(10);
			}

			if (msg.what == 20) {
				h.sendEmptyMessage(10);
			}
		}

	};

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		SharedPreferences myPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Give Feedback Notification
		if (getDifference() >= 15) // notify once 15 days have passed since install
		{
			int feedbackstatus = myPrefs.getInt("feedbackstatus", 0);
			if (feedbackstatus == 0) // if n= 0, then feedback not given, if
										// n=1, feedback
			// given,
			{
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
				int icon = R.drawable.ic_launcher;
				CharSequence tickerText = getString(R.string.feedback_notification_content);
				long when = System.currentTimeMillis();
				Notification notification = new Notification(icon, tickerText,
						when);

				Context context = getApplicationContext();
				CharSequence contentTitle = getString(R.string.feedback_notification_title);
				CharSequence contentText = getString(R.string.feedback_notification_content);

				Intent notificationIntent = new Intent(this,
						GiveUsFeedbackActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(this,
						0, notificationIntent, 0);

				notification.setLatestEventInfo(context, contentTitle,
						contentText, contentIntent);

				notification.defaults |= Notification.DEFAULT_ALL;

				/* Keep this notification from being cleared */
				notification.flags |= Notification.FLAG_NO_CLEAR;
				mNotificationManager
						.notify(FEEDBACK_NOTIFICATION, notification);

			}
		}

		long firstcalldat = readFirstCalldate();

		Date firstcalldate = new Date(firstcalldat);
		Date currentdate = new Date(System.currentTimeMillis());

		String filename = "contactautobkflag.txt";
		String readdata = ReadSettings(NetworkMonitorService.this, filename);
		int autobackupflag = 0;
		if (!(readdata.equals(""))) {
			autobackupflag = Integer.parseInt(readdata);
		}
		if (autobackupflag == 1) {
			if (haveNetworkConnection()) {
				storetime();
				Thread t = new Thread(new Runnable() {
					public void run() {
						adduser();
					}
				});

				t.start();
			} else {
				h.sendEmptyMessage(9);
			}
		} else {
			if (((firstcalldate.getDate() != currentdate.getDate()) && (firstcalldat != 0))) {

				writeFirstCalldate(System.currentTimeMillis());

				storetime();

				new Thread(new Runnable() {
					public void run() {
						if (checkContacts() == 1) {

							h.sendEmptyMessage(12);
						} else {
							h.sendEmptyMessage(13);
						}

					}
				}).start();
			} else {
				stopSelf();
			}

		}

	}

	private long getInstalledDate() {
		long installeddate;

		SharedPreferences myPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		installeddate = myPrefs.getLong("installeddate",
				System.currentTimeMillis());
		return installeddate;
	}

	private long getDifference() {
		long installeddate = getInstalledDate();
		long currtime = System.currentTimeMillis();
		long diffdays = (currtime - installeddate) / (24 * 60 * 60 * 1000);
		return diffdays;
	}

	public void updateuser() {
		try {
			String imei = getIMEI();
			getModel();
			String tempregid = imei;
			String regid = generateProductId(tempregid);
			String urlfinal = "http://www.licensing.example/Android_App_premium/Z1CBR_Premium.aspx?regid="
					+ URLEncoder.encode(regid, "UTF-8")
					+ "&purchasestate="
					+ URLEncoder.encode("purchased", "UTF-8") + "&productid="
					+ URLEncoder.encode("", "UTF-8") + "&orderid="
					+ URLEncoder.encode("", "UTF-8") + "&purchasetime="
					+ URLEncoder.encode("", "UTF-8") + "&request="
					+ URLEncoder.encode("update", "UTF-8");

			java.net.URL url = new java.net.URL(urlfinal);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					url.openStream()));
			String str;
			StringBuffer sb = new StringBuffer("");
			while ((str = in.readLine()) != null) {
				sb.append(str);
			}
			in.close();

		}

		catch (MalformedURLException e) {

		} catch (IOException e) {

		}
	}

	public void adduser() {
		String regid;
		try {
			String imei = getIMEI();
			getModel();
			String tempregid = imei;

			regid = generateProductId(tempregid);
			String urlfinal = "http://www.licensing.example/Android_App_premium/Z1CBR_Premium.aspx?regid="
					+ URLEncoder.encode(regid, "UTF-8")
					+ "&purchasestate="
					+ URLEncoder.encode("trial", "UTF-8") + "&productid="
					+ URLEncoder.encode("", "UTF-8") + "&orderid="
					+ URLEncoder.encode("", "UTF-8") + "&purchasetime="
					+ URLEncoder.encode("", "UTF-8") + "&request="
					+ URLEncoder.encode("registration", "UTF-8");

			java.net.URL url = new URL(urlfinal);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					url.openStream()));
			String str;
			StringBuffer sb = new StringBuffer("");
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

		}

		catch (MalformedURLException e) {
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

	private String getIMEI() {
		String IMEI = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = telephonyManager.getDeviceId();
			IMEI = deviceId;

			if (IMEI == null) {
				// Fallback id built from build property lengths
				String m_szDevIDShort = "35"
						+ (Build.BOARD.length() % 10)
						+ (Build.BRAND.length() % 10)
						+

						(Build.CPU_ABI.length() % 10)
						+ (Build.DEVICE.length() % 10)
						+ (Build.DISPLAY.length() % 10)
						+ (Build.HOST.length() % 10)
						+ (Build.ID.length() % 10)
						+ (Build.MANUFACTURER.length() % 10)
						+ (Build.MODEL.length() % 10)
						+ (Build.PRODUCT.length() % 10)
						+ (Build.TAGS.length() % 10)
						+ (Build.TYPE.length() % 10)
						+ (Build.USER.length() % 10);

				IMEI = m_szDevIDShort;

			}
		} catch (Exception e) {

		}

		return IMEI;
	}

	private String getModel() {
		String model = "error";
		try {
			model = Build.MODEL;
		} catch (Exception e) {

		}

		return model;
	}

	public String generateProductId(String s) {
		String proid = "";
		s = s.toLowerCase();

		String tempalphaoriginal = "abcdefghijklmnopqrstuvwxyz";
		String tempalphaconverted = "defghijklmnopqrstuvwxyzabc";
		String tempnumoriginal = "0123456789";
		String tempnumconverted = "3456789012";
		char imeitochar[] = s.toCharArray();

		char c2 = imeitochar[2];
		if (Character.isDigit(c2)) {
			int tempindex = tempnumoriginal.indexOf(c2 + "");
			proid = proid + tempnumconverted.substring(tempindex, tempindex + 1);

		} else if (Character.isLetter(c2)) {
			int tempindex = tempalphaoriginal.indexOf(c2 + "");
			proid = proid
					+ tempalphaconverted.substring(tempindex, tempindex + 1);
		} else {
			proid = proid + "a";
		}

		char c4 = imeitochar[4];
		if (Character.isDigit(c4)) {
			int tempindex = tempnumoriginal.indexOf(c4 + "");
			proid = proid + tempnumconverted.substring(tempindex, tempindex + 1);

		} else if (Character.isLetter(c4)) {
			int tempindex = tempalphaoriginal.indexOf(c4 + "");
			proid = proid
					+ tempalphaconverted.substring(tempindex, tempindex + 1);
		} else {
			proid = proid + "a";
		}

		char c7 = imeitochar[7];
		if (Character.isDigit(c7)) {
			int tempindex = tempnumoriginal.indexOf(c7 + "");
			proid = proid + tempnumconverted.substring(tempindex, tempindex + 1);

		} else if (Character.isLetter(c7)) {
			int tempindex = tempalphaoriginal.indexOf(c7 + "");
			proid = proid
					+ tempalphaconverted.substring(tempindex, tempindex + 1);
		} else {
			proid = proid + "a";
		}

		char c8 = imeitochar[8];
		if (Character.isDigit(c8)) {
			int tempindex = tempnumoriginal.indexOf(c8 + "");
			proid = proid + tempnumconverted.substring(tempindex, tempindex + 1);

		} else if (Character.isLetter(c8)) {
			int tempindex = tempalphaoriginal.indexOf(c8 + "");
			proid = proid
					+ tempalphaconverted.substring(tempindex, tempindex + 1);
		} else {
			proid = proid + "a";
		}

		char c9 = imeitochar[9];
		if (Character.isDigit(c9)) {
			int tempindex = tempnumoriginal.indexOf(c9 + "");
			proid = proid + tempnumconverted.substring(tempindex, tempindex + 1);

		} else if (Character.isLetter(c9)) {
			int tempindex = tempalphaoriginal.indexOf(c9 + "");
			proid = proid
					+ tempalphaconverted.substring(tempindex, tempindex + 1);
		} else {
			proid = proid + "a";
		}

		char c10 = imeitochar[10];
		if (Character.isDigit(c10)) {
			int tempindex = tempnumoriginal.indexOf(c10 + "");
			proid = proid
					+ tempnumconverted.substring(tempindex, tempindex + 1);

		} else if (Character.isLetter(c10)) {
			int tempindex = tempalphaoriginal.indexOf(c10 + "");
			proid = proid
					+ tempalphaconverted.substring(tempindex, tempindex + 1);
		} else {
			proid = proid + "a";
		}

		char c11 = imeitochar[11];
		char c12 = imeitochar[12];

		proid = proid + c11 + c12;
		return proid;
	}

	public void writeFirstCalldate(Long date) {

		try {

			SharedPreferences myPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putLong("firstcalltime", date);
			editor.commit();
		} catch (Exception e) {
		}
	}

	// Store the current time as the previous backup time.
	public void storetime() {
		try {
			SharedPreferences myPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putLong("previousbackup", System.currentTimeMillis());
			editor.commit();
		} catch (Exception e) {
		}
	}

	// Read the stored first call time.
	public long readFirstCalldate() {
		long firstCall;
		SharedPreferences myPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		firstCall = myPrefs.getLong("firstcalltime", 0);
		return firstCall;
	}

	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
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

	public static String ReadSettings(Context context, String fileName) {
		String filePath = context.getFilesDir().getAbsolutePath();
		File file = new File(filePath, fileName);
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
			}
			br.close();
		} catch (IOException e) {
		}
		return text.toString();
	}

	public static void isNetworkAvailable(final Handler handler,
			final int timeout) {
		new Thread() {
			private boolean responded = false;

			@Override
			public void run() {
				try {
					int waited = 0;
					while (!responded && (waited < timeout)) {
						sleep(100);
						if (!responded) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
				} finally {
					if (!responded) {
						handler.sendEmptyMessage(10);
					} else {
						handler.sendEmptyMessage(11);
					}
				}
			}
		}.start();
	}

	private void getVcardString(final String email, final String password) {
		final Cursor cursor1 = this.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		if (cursor1 != null && cursor1.getCount() > 0) {
			if (cursor1.moveToFirst()) {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {

							int k = cursor1.getCount();
							String curentDateandTime = getDate(
									System.currentTimeMillis(),
									"dd_MMM_yyyy--hh_mm_aaa");
							curentDateandTime = k + "_Contacts--"
									+ curentDateandTime;
							String path = "/Z1 Contacts Backup Restore/"
									+ curentDateandTime;
							createDirIfNotExists(path);

							for (int i = 0; i < cursor1.getCount(); i++) {

								get(cursor1, path);
								cursor1.moveToNext();
							}

							ZipUtil.zipDirectory(
									new File(Environment
											.getExternalStorageDirectory(),
											"/Z1 Contacts Backup Restore/"
													+ curentDateandTime),
									new File(Environment
											.getExternalStorageDirectory(),
											"/Z1 Contacts Backup Restore/"
													+ curentDateandTime
													+ ".zip"));

							SharedPreferences statusPrefs = PreferenceManager
									.getDefaultSharedPreferences(NetworkMonitorService.this);
							String prefName = statusPrefs.getString(
									"premiumstatus", "trial");

							if (prefName.equals("expired")) {

								File directory = new File(
										Environment
												.getExternalStorageDirectory(),
										"/Z1 Contacts Backup Restore");
								File[] files = directory
										.listFiles(new FilenameFilter() {
											@Override
											public boolean accept(File dir,
													String filename) {
												return filename
														.contains("Contacts");

											}
										});

								Arrays.sort(files, new Comparator<File>() {
									public int compare(File f1, File f2) {
										return Long.valueOf(
												f1.lastModified()).compareTo(
												f2.lastModified());
									}
								});

								// Files are now sorted by last modified; keep
								// only the five newest zip backups.

								int j = 0;
								for (int i = files.length - 1; i >= 0; i--) {
									if (files[i].getName().contains(".zip")) {
										j++;
										if (j > 5) {
											files[i].delete();
										}
									}
								}

								String ns = Context.NOTIFICATION_SERVICE;
								NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
								int icon = R.drawable.ic_launcher;
								CharSequence tickerText = getString(R.string.trial_expired_tickertext);
								long when = System.currentTimeMillis();
								Notification notification = new Notification(
										icon, tickerText, when);

								Context context = getApplicationContext();
								CharSequence contentTitle = getString(R.string.trial_expired_title);
								CharSequence contentText = getString(R.string.trial_expired_contenttext);

								Intent notificationIntent = new Intent(
										NetworkMonitorService.this,
										ExpireNotificationPage.class);
								PendingIntent contentIntent = PendingIntent
										.getActivity(NetworkMonitorService.this,
												0, notificationIntent, 0);

								notification.setLatestEventInfo(context,
										contentTitle, contentText,
										contentIntent);

								notification.defaults |= Notification.DEFAULT_ALL;

								/* Make this notification automatically dismissed */
								notification.flags |= Notification.FLAG_AUTO_CANCEL;
								mNotificationManager.notify(APP_EXPIRE,
										notification);
								storeCount();
								storeContacts();

								writeContactAutoBackupFlag("0");
								ZipUtil.DeleteRecursive(new File(Environment.getExternalStorageDirectory(),
										path));

								createDirIfNotExists("/Z1 Contacts Backup Restore/temp");
								File ftemp1 = new File(
										Environment
												.getExternalStorageDirectory(),
										"/Z1 Contacts Backup Restore/temp/tempgmail.txt");
								if (ftemp1.exists()) {
									ftemp1.delete();
									ftemp1.createNewFile();
								} else {
									ftemp1.createNewFile();
								}
								File ftemp2 = new File(
										Environment
												.getExternalStorageDirectory(),
										"/Z1 Contacts Backup Restore/temp/tempsdcard.txt");
								if (ftemp2.exists()) {
									ftemp2.delete();
									ftemp2.createNewFile();
								} else {
									ftemp2.createNewFile();
								}

							} else {
								String subject = getString(R.string.email_subject);
								String content = getString(R.string.email_content);

								GMailSender sender = new GMailSender(email,
										password);
								boolean mailsend = sender
										.sendMail(
												subject,
												content,
												email,
												email,
												Environment
														.getExternalStorageDirectory()
														+ "/Z1 Contacts Backup Restore/"
														+ curentDateandTime
														+ ".zip");

								if (mailsend == true) {
									IMAPServer ima = new IMAPServer(email,
											password);
									int tempcheck = ima.checkUser();
									if (tempcheck == 0) {

										ima.moveContactMessages();
										writeContactAutoBackupFlag("0");

										File file = new File(
												Environment
														.getExternalStorageDirectory(),
												"/Z1 Contacts Backup Restore/backuplog.txt");
										if (file.exists()) {

											BackupLogData bkLogdata = new BackupLogData();
											ObjectInputStream inputStream = new ObjectInputStream(
													new FileInputStream(file));

											BackupDataHandler hndlr = new BackupDataHandler(
													bkLogdata);

											bkLogdata = hndlr
													.readObject(inputStream);

											inputStream.close();
											file.delete();

											BackupDataHandler hndlr1 = new BackupDataHandler(
													bkLogdata);
											String fsize = readableFileSize(new File(
													Environment
															.getExternalStorageDirectory(),
													"/Z1 Contacts Backup Restore/"
															+ curentDateandTime
															+ ".zip").length());
											FileDescription fdes = new FileDescription(
													curentDateandTime + ".zip",
													fsize,
													System.currentTimeMillis());
											bkLogdata.insert(fdes);

											ObjectOutputStream outputStream = new ObjectOutputStream(
													new FileOutputStream(file));
											hndlr1.writeObject(outputStream);

										} else {

											BackupLogData bkLogdata = new BackupLogData();
											BackupDataHandler hndlr = new BackupDataHandler(
													bkLogdata);

											String fsize = readableFileSize(new File(
													Environment
															.getExternalStorageDirectory(),
													"/Z1 Contacts Backup Restore/"
															+ curentDateandTime
															+ ".zip").length());
											FileDescription fdes = new FileDescription(
													curentDateandTime + ".zip",
													fsize,
													System.currentTimeMillis());
											bkLogdata.addFile(fdes);

											ObjectOutputStream outputStream = new ObjectOutputStream(
													new FileOutputStream(file));
											hndlr.writeObject(outputStream);
										}

										File directory = new File(
												Environment
														.getExternalStorageDirectory(),
												"/Z1 Contacts Backup Restore");
										File[] files = directory
												.listFiles(new FilenameFilter() {
													@Override
													public boolean accept(
															File dir,
															String filename) {
														return filename
																.contains("Contacts");

													}
												});

										Arrays.sort(
												files,
												new Comparator<File>() {
													public int compare(File f1,
															File f2) {
														return Long
																.valueOf(
																		f1.lastModified())
																.compareTo(
																		f2.lastModified());
													}
												});

										// Files are now sorted by last
										// modified; keep only the five newest
										// zip backups.

										int j = 0;
										for (int i = files.length - 1; i >= 0; i--) {
											if (files[i].getName().contains(
													".zip")) {
												j++;
												if (j > 5) {
													files[i].delete();
												}
											}
										}

										ZipUtil.DeleteRecursive(new File(
												Environment.getExternalStorageDirectory(), path));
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

										createDirIfNotExists("/Z1 Contacts Backup Restore/temp");
										File ftemp1 = new File(
												Environment
														.getExternalStorageDirectory(),
												"/Z1 Contacts Backup Restore/temp/tempgmail.txt");
										if (ftemp1.exists()) {
											ftemp1.delete();
											ftemp1.createNewFile();
										} else {
											ftemp1.createNewFile();
										}
										File ftemp2 = new File(
												Environment
														.getExternalStorageDirectory(),
												"/Z1 Contacts Backup Restore/temp/tempsdcard.txt");
										if (ftemp2.exists()) {
											ftemp2.delete();
											ftemp2.createNewFile();
										} else {
											ftemp2.createNewFile();
										}

										storeCount();
										SharedPreferences myPrefs = PreferenceManager
												.getDefaultSharedPreferences(NetworkMonitorService.this);
										if (myPrefs.getBoolean(
												"pref_notification", true)) {
											String ns = Context.NOTIFICATION_SERVICE;
											NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
											int icon = R.drawable.ic_launcher;
											CharSequence tickerText = getString(R.string.backup_successful_tickertext);
											long when = System
													.currentTimeMillis();
											Notification notification = new Notification(
													icon, tickerText, when);

											Context context = getApplicationContext();
											CharSequence contentTitle = getString(R.string.backup_successful_title);
											CharSequence contentText = getString(R.string.backup_successful_contenttext);

											Intent notificationIntent = new Intent(
													NetworkMonitorService.this,
													LogsBackupRestore.class);
											PendingIntent contentIntent = PendingIntent
													.getActivity(
															NetworkMonitorService.this,
															0,
															notificationIntent,
															0);

											notification
													.setLatestEventInfo(
															context,
															contentTitle,
															contentText,
															contentIntent);

											notification.defaults |= Notification.DEFAULT_ALL;

											/*
											 * Make this notification
											 * automatically dismissed
											 */
											notification.flags |= Notification.FLAG_AUTO_CANCEL;
											mNotificationManager
													.notify(BACKUP_COMPLETE_NOTIFICATION,
															notification);
										}
										storeContacts();
									} else if (tempcheck == 1) {
										String ns = Context.NOTIFICATION_SERVICE;
										NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
										int icon = R.drawable.ic_launcher;
										CharSequence tickerText = getString(R.string.enable_imap_tickertext);
										long when = System.currentTimeMillis();
										Notification notification = new Notification(
												icon, tickerText, when);

										Context context = getApplicationContext();
										CharSequence contentTitle = getString(R.string.enable_imap_successful_title);
										CharSequence contentText = getString(R.string.enable_imap_successful_contenttext);

										Intent notificationIntent = new Intent(
												NetworkMonitorService.this,
												IMAPMissingActivity.class);
										notificationIntent.putExtra("emailid", email);
										PendingIntent contentIntent = PendingIntent
												.getActivity(
														NetworkMonitorService.this,
														0, notificationIntent,
														0);

										notification.setLatestEventInfo(
												context, contentTitle,
												contentText, contentIntent);

										notification.defaults |= Notification.DEFAULT_ALL;

										/*
										 * Make this notification automatically
										 * dismissed
										 */
										notification.flags |= Notification.FLAG_AUTO_CANCEL;
										mNotificationManager.notify(
												IMAP_MISSING_NOTIFICATION,
												notification);

										writeContactAutoBackupFlag("0");

									}
								} else {
									ZipUtil.DeleteRecursive(new File(Environment.getExternalStorageDirectory(),
											path));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						cursor1.close();
						h.sendEmptyMessage(11);
					}
				});

				t.start();

			}
		} else {
			Log.d("TAG", "No Contacts in Your Phone");
			if (cursor1 != null) {
				cursor1.close();
			}
		}

	}

	public void storeCount() {
		try {
			Cursor cursor1 = this.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, null, null, null,
					null);

			SharedPreferences myPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putInt("contactcount", cursor1.getCount());
			editor.commit();
			cursor1.close();
		} catch (Exception e) {
		}
	}

	public void storeContacts() {

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				ContactAPIAccess apiaccess = new ContactAPIAccess();
				apiaccess.setCr(getContentResolver());
				apiaccess.setCur(cr);
				ContactList list = apiaccess.newContactList();
				try {
					String path = "/Z1 Contacts Backup Restore";
					createDirIfNotExists(path);
					File file = new File(
							Environment.getExternalStorageDirectory(),
							"/Z1 Contacts Backup Restore/testcursor.txt");
					ObjectOutputStream outputStream = new ObjectOutputStream(
							new FileOutputStream(file));

					AppDetails dtls = new AppDetails();
					dtls.setContactList(list);
					AppInfo appinfo = new AppInfo(dtls);
					appinfo.writeObject(outputStream);
					Log.d("TAG", "Contact backed");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		t.start();
	}

	public static String readableFileSize(long size) {
		if (size <= 0)
			return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size
				/ Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];
	}

	public static String getDate(long milliSeconds, String dateFormat) {
		DateFormat formatter = new SimpleDateFormat(dateFormat);

		// Create a calendar object that will convert the date and time value in
		// milliseconds to date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}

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

	public void get(Cursor cursor, String path) {

		String lookupKey = cursor.getString(cursor
				.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

		Uri uri = Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

		try {
			AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(
					uri, "r");

			FileInputStream fis = fd.createInputStream();

			// Read to the end: the length may be unknown and one read may return part of it
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipUtil.copy(fis, bytes);
			String vcardstring = new String(bytes.toByteArray());
			String storage_path = Environment.getExternalStorageDirectory()
					.toString() + path + "/contacts.vcf";
			FileOutputStream mFileOutputStream = new FileOutputStream(
					storage_path, true);

			mFileOutputStream.write(vcardstring.getBytes());
			fis.close();

			mFileOutputStream.close();

		} catch (Exception e1) {
			e1.printStackTrace();

		}

	}

	public void writeContactAutoBackupFlag(String item) {
		try {
			String filename = "contactautobkflag.txt";

			FileOutputStream fOut = openFileOutput(filename, MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);

			osw.write(item);
			osw.flush();
			osw.close();

		} catch (IOException ioe) {
		}

	}

	public int checkContacts() {
		int change = 0;
		ObjectInputStream inputStream = null;

		AppDetails appdtls;
		try {
			appdtls = new AppDetails();
			File file = new File(
					Environment.getExternalStorageDirectory(),
					"/Z1 Contacts Backup Restore/testcursor.txt");
			inputStream = new ObjectInputStream(new FileInputStream(file));

			AppInfo appinfo = new AppInfo(appdtls);

			ContactList listold = appinfo.readObject(inputStream)
					.getContactList();

			ContactAPIAccess apiaccess = new ContactAPIAccess();
			apiaccess.setCr(getContentResolver());
			apiaccess.setCur(cr);
			ContactList listnew = apiaccess.newContactList();
			if (listold.getContacts().size() != listnew.getContacts().size()) {

				Log.d("TAG", "Contct added or deleted.");
				change = 1;
			} else {
				ArrayList<Contact> contactsOld = listold.getContacts();
				ArrayList<Contact> contactsNew = listnew.getContacts();

				Contact tempcontactOld;
				Contact tempcontactNew;
				int tempchange = 0;
				for (int i = 0; i < contactsOld.size(); i++) {

					tempcontactOld = contactsOld.get(i);
					tempcontactNew = contactsNew.get(i);

					tempchange = compareContacts(tempcontactOld, tempcontactNew);
					if (tempchange == 1) {
						change = 1;
						Log.d("TAG", "Contct Changed.");
						break;
					}

				}
				if (tempchange == 0) {
					Log.d("TAG", "No change in contact.");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// No readable snapshot to compare with: back the contacts up
			change = 1;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return change;
	}

	public int compareContacts(Contact oldcontact, Contact newcontact) {
		int change = 0;
		// Compare DisplayName
		if (change == 0) {
			change = checkDisplayname(oldcontact.getDisplayName(),
					newcontact.getDisplayName());
		}
		// Compare Phone
		if (change == 0) {
			change = checkPhone(oldcontact.getPhone(), newcontact.getPhone());
		}

		// Compare Birthday
		if (change == 0) {
			change = checkBirthday(oldcontact.getBirthdate().getBirthdate(),
					newcontact.getBirthdate().getBirthdate());
		}

		// Compare Aniversary
		if (change == 0) {
			change = checkAniversary(
					oldcontact.getAnivarsary().getAniversary(),
					newcontact.getAnivarsary().getAniversary());
		}
		// Compare Email.
		if (change == 0) {

			change = checkEmail(oldcontact.getEmail(), newcontact.getEmail());
		}

		// Compare Notes.
		if (change == 0) {

			change = checkNotes(oldcontact.getNotes(), newcontact.getNotes());
		}

		// Compare IM.
		if (change == 0) {
			change = checkIM(oldcontact.getImAddresses(),
					newcontact.getImAddresses());
		}

		// Compare Organization
		if (change == 0) {
			change = checkOrganization(oldcontact.getOrganization()
					.getOrganization(), newcontact.getOrganization()
					.getOrganization());
		}

		// Compare Address
		if (change == 0) {
			change = checkAddress(oldcontact.getAddresses(),
					newcontact.getAddresses());
		}

		return change;
	}

	public int checkDisplayname(String oldname, String newname) {
		int i = 0;
		if (!oldname.equals(newname)) {
			i = 1;
		}
		return i;

	}

	public int checkPhone(ArrayList<Phone> phoneOld, ArrayList<Phone> phoneNew) {
		int i = 0;
		try {
			if (phoneOld != null && phoneNew != null) {
				if (phoneOld.size() == phoneNew.size()) {
					for (int j = 0; j < phoneOld.size(); j++) {
						if (!((phoneOld.get(j).getType())
								.equals(phoneNew.get(j).getType()))
								|| !((phoneOld.get(j).getNumber())
										.equals(phoneNew.get(j).getNumber()))) {
							return 1;
						}
					}
				} else {
					i = 1;
				}
			}

		} catch (Exception e) {

		}
		return i;
	}

	public int checkIM(ArrayList<IM> IMOld, ArrayList<IM> IMNew) {
		int i = 0;
		try {
			if (IMOld != null && IMNew != null) {
				if (IMOld.size() == IMNew.size()) {
					for (int j = 0; j < IMOld.size(); j++) {
						if (!(IMOld.get(j).getType()).equals(IMNew.get(j)
								.getType())
								|| !(IMOld.get(j).getName()).equals(IMNew.get(
										j).getName())) {
							i = 1;
							return i;
						}
					}
				} else {
					i = 1;
				}
			}
		} catch (Exception e) {

		}
		return i;
	}

	public int checkBirthday(String oldbirthday, String newbirthday) {
		int i = 0;
		if (!(oldbirthday.equals(newbirthday))) {
			i = 1;
		}
		return i;
	}

	public int checkAniversary(String oldAniversary, String newAniversary) {
		int i = 0;
		if (!(oldAniversary.equals(newAniversary))) {
			i = 1;
		}
		return i;
	}

	public int checkOrganization(String oldOrganization, String newOrganization) {
		int i = 0;
		if (!(oldOrganization.equals(newOrganization))) {
			i = 1;
		}
		return i;
	}

	public int checkNotes(ArrayList<String> oldnotes, ArrayList<String> newnotes) {
		int i = 0;
		if (oldnotes != null && newnotes != null) {
			try {
				if (oldnotes.size() == newnotes.size()) {
					for (int j = 0; j < oldnotes.size(); j++) {
						if (!(oldnotes.get(j).equals(newnotes.get(j)))) {
							i = 1;
							return i;
						}
					}
				} else {
					i = 1;
				}
			}

			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return i;
	}

	public int checkEmail(ArrayList<Email> emailOld, ArrayList<Email> emailNew) {
		int i = 0;
		try {
			if (emailOld != null && emailNew != null) {
				if (emailOld.size() == emailNew.size()) {
					for (int j = 0; j < emailOld.size(); j++) {
						if (!(emailOld.get(j).getType()).equals(emailNew.get(j)
								.getType())
								|| !(emailOld.get(j).getAddress()).equals(emailNew
										.get(j).getAddress())) {
							i = 1;
							return i;
						}
					}
				} else {
					i = 1;
				}
			}

		} catch (Exception e) {

		}
		return i;
	}

	public int checkAddress(ArrayList<Address> addressOld,
			ArrayList<Address> addressNew) {
		int i = 0;
		try {
			if (addressOld != null && addressNew != null) {
				if (addressOld.size() == addressNew.size()) {
					String oldaddress, newaddress;
					for (int j = 0; j < addressOld.size(); j++) {
						oldaddress = addressOld.get(j).getPoBox()
								+ addressOld.get(j).getStreet()
								+ addressOld.get(j).getCity()
								+ addressOld.get(j).getState()
								+ addressOld.get(j).getPostalCode()
								+ addressOld.get(j).getCountry();
						newaddress = addressNew.get(j).getPoBox()
								+ addressNew.get(j).getStreet()
								+ addressNew.get(j).getCity()
								+ addressNew.get(j).getState()
								+ addressNew.get(j).getPostalCode()
								+ addressNew.get(j).getCountry();

						if (!oldaddress.equals(newaddress)) {
							i = 1;
							return i;
						}
					}
				} else {
					i = 1;
				}
			}
		} catch (Exception e) {

		}
		return i;
	}

}
