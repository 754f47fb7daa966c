/*
 * Lists backup names stored in an IMAP mailbox, using the email and password from default
 * preferences, and restores contacts from the one the user picks. Each step runs on a worker
 * thread and hands off through handler h: names arrive as message 0 and fill the list; a click
 * downloads the attachment and sends 1, which calls restore() to delete every device contact and
 * then sends 3; restoreContacts unzips the archive and opens its contacts.vcf for import.
 * onActivityResult appends the file to a serialized restore log, deletes the downloaded files and
 * sends 2 to clear the "resorecontact" flag. fileName and dialog are shared by all these steps.
 */
package com.pribero;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ListMailBackups extends ListActivity {
	ProgressDialog dialog;
	String email;
	String password;
	/**
	 * Backup names shown in the list; replaced by the result of readBackupNames and turned into
	 * the adapter on message 0.
	 */
	ArrayList<String> lst;
	/**
	 * Request code passed with the vCard view intent and matched in onActivityResult.
	 */
	private static final int CONTACT_RESTORE_RESULT = 1001;
	/**
	 * Set on item click, then read by the worker, by message 3 and by onActivityResult to find the
	 * downloaded archive and its extracted folder.
	 */
	String fileName;

	/**
	 * Messages: 0 names loaded, 1 attachment downloaded, 2 import finished, 3 contacts deleted.
	 * Created on the main thread, so each case runs on the UI thread.
	 */
	Handler h = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				dialog.dismiss();
				// Copied to an array for ArrayAdapter, one list_fruit row per backup name.
				String[] itemsrestore = lst.toArray(new String[lst.size()]);
				setListAdapter(new ArrayAdapter<String>(ListMailBackups.this, R.layout.list_fruit, itemsrestore));				
				
			}
			if(msg.what == 1)
			{
				dialog.dismiss();
				Toast.makeText(ListMailBackups.this, getString(R.string.lstmailbkup_download_attachment), Toast.LENGTH_LONG).show();								
				// Deleting contacts comes before the import so the restored vCard does not add to
				// existing entries.
				restore();
				
			}
			if(msg.what == 2)
			{
				// Clears the flag that restore() sets to true once the import has returned.
				SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(ListMailBackups.this);
				   SharedPreferences.Editor editor = myPrefs.edit();
				   editor.putBoolean("resorecontact",false);
				   editor.commit();
				
			}
			if(msg.what == 3)
			{
				dialog.dismiss();
				restoreContacts(fileName);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// get email and password from preferences		
		super.onCreate(savedInstanceState);		
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(ListMailBackups.this);
		email = myPrefs.getString("pref_email", "");
		password = myPrefs.getString("pref_password", "");
		
		// Loading starts when at least one of the two preferences is non-empty; with both empty no
		// dialog appears and the list stays empty.
		if (!email.equals("") || !password.equals("")) {			
			lst = new ArrayList<String>();
			dialog = ProgressDialog.show(ListMailBackups.this, "", getString(R.string.lstmailbkup_prgtext), true);
			dialog.show();
			Thread t = new Thread(new Runnable() {
				public void run() {
					IMAPServer ima = new IMAPServer(email, password);					
					// lst is passed in and then replaced by the returned list, which the handler
					// reads after message 0.
					lst = ima.readBackupNames(lst);					
					h.sendEmptyMessage(0);
				}
			});
			t.start();
		}
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (!email.equals("") || !password.equals("")) {
			dialog = ProgressDialog.show(ListMailBackups.this, "", getString(R.string.lstmailbkup_prgtext_download_file), true);
			dialog.show();
			// Stored in the field before the thread starts; the worker and later steps read it
			// from there.
			fileName = lst.get(position);			
			Thread t = new Thread(new Runnable() {
				public void run() {
					IMAPServer ima = new IMAPServer(email, password);					
					// restoreContacts later expects this archive under the download folder on
					// external storage, named as fileName.
					ima.saveAttachment(fileName);
					h.sendEmptyMessage(1);
				}
			});
			t.start();
		}
	}

	public void restore() {
		
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(ListMailBackups.this);
		   SharedPreferences.Editor editor = myPrefs.edit();
		   // Flag is true while contacts are deleted and imported; message 2 resets it after the
		   // import activity returns.
		   editor.putBoolean("resorecontact",true);
		   editor.commit();
		
		dialog = ProgressDialog.show(ListMailBackups.this, "", getString(R.string.lstmailbkup_download_delete), true);
		dialog.show();
		
		Thread t = new Thread(new Runnable() {
			public void run() {		
		try {
			
			String lookupKey;
			Uri uri;
			ContentResolver contentResolver = getContentResolver();
			// Every contact is queried and deleted through its lookup URI, which needs contact
			// write permission.
			Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			while (cursor.moveToNext()) {
				lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
				uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
				contentResolver.delete(uri, null, null);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sent even when deletion throws, so the import step still runs.
		h.sendEmptyMessage(3);
			}
		});
		t.start();
	}

	public void restoreContacts(String filename) {
		
		try {
			
			 // Name up to the first dot, e.g. "backup_3.zip" gives "backup_3"; a name without a
			 // dot makes substring throw, which the catch turns into an error toast.
			 String fname = filename.substring(0,filename.indexOf("."));
			 String path;
			 // Extracts into a folder named fname beside the archive; contacts.vcf is expected at
			 // that folder's root.
			 ZipUtil.unzip(new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/download/" + filename), 
			 new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/download/" + fname));
			 path = Environment.getExternalStorageDirectory() + "/Z1 Contacts Backup Restore/download/" + fname + "/contacts.vcf";
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			// The text/x-vcard type lets a contacts app handle the import; its result returns to
			// onActivityResult with CONTACT_RESTORE_RESULT.
			i.setDataAndType(Uri.fromFile(new File(path)), "text/x-vcard");
			startActivityForResult(i, CONTACT_RESTORE_RESULT);
		} catch (Exception e) {
			
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.error_processing_contacts), Toast.LENGTH_LONG).show();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// See which child activity is calling us back.

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CONTACT_RESTORE_RESULT:
				Toast.makeText(this, getString(R.string.lstmailbkup_download_restore_done), Toast.LENGTH_LONG).show();

				try {
					BackupLogData bkLogdata = null;
					String fsize;
					long fileSize;
		            // restorelog.txt holds a BackupLogData serialized by BackupDataHandler; it is
		            // read, deleted, then rewritten with the new entry added.
		            File file = new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/restorelog.txt");
		            if(file.exists())
		            {
		            ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(file));
		            BackupDataHandler hndlr= new BackupDataHandler(new BackupLogData());    
		            bkLogdata=hndlr.readObject(inputStream);
		             
		             inputStream.close();
		             file.delete();
		            // Size is read before the archive is deleted below, so the log records the
		            // downloaded archive's size.
		            fileSize = new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/download/"+  fileName).length();
		    		fsize = readableFileSize(fileSize);
					FileDescription fdes = new FileDescription(fileName, fsize, System.currentTimeMillis());
					bkLogdata.addFile(fdes);   
		            BackupDataHandler hndlr1= new BackupDataHandler(bkLogdata);			
					ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
					hndlr1.writeObject(outputStream);
		            }
		            else
		            {
		            	// With no log yet, a new BackupLogData holding just this file is written.
		            	bkLogdata = new BackupLogData();
		            	BackupDataHandler hndlr= new BackupDataHandler(bkLogdata);	
		            	 fsize =  readableFileSize(new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/download/"+  fileName).length());
						FileDescription fdes = new FileDescription(fileName, fsize, System.currentTimeMillis());
						bkLogdata.addFile(fdes);
						ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
						hndlr.writeObject(outputStream);
		            }
					
					
					
				
		            String fname = fileName.substring(0,fileName.indexOf("."));
		            // Deletes the extracted folder first, then the archive itself.
		            ZipUtil.DeleteRecursive(new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/download/"+  fname));
		            ZipUtil.DeleteRecursive(new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/download/"+  fileName));
				} catch (Exception e) {
					
				}
				// Sent even when logging or cleanup throws, so the flag is still cleared.
				h.sendEmptyMessage(2);
				break;
			default:
				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case CONTACT_RESTORE_RESULT:
				try {
					BackupLogData bkLogdata = null;
					String fsize;
					File file = new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/restorelog.txt");
					if(file.exists())
		            {
		            ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(file));
		            BackupDataHandler hndlr = new BackupDataHandler(new BackupLogData());    
		            bkLogdata = hndlr.readObject(inputStream);
		             
		             inputStream.close();
		             file.delete();
		             fsize =  readableFileSize(new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/download/"+  fileName).length());
						FileDescription fdes = new FileDescription(fileName, fsize, System.currentTimeMillis());
						bkLogdata.addFile(fdes);
						BackupDataHandler hndlr1 = new BackupDataHandler(bkLogdata);
						ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
						hndlr1.writeObject(outputStream);
		            }
					else
					{
						bkLogdata = new BackupLogData();
						BackupDataHandler hndlr = new BackupDataHandler(bkLogdata);
						fsize =  readableFileSize(new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/download/"+  fileName).length());
						FileDescription fdes = new FileDescription(fileName, fsize, System.currentTimeMillis());
						bkLogdata.addFile(fdes);						
						ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
						hndlr.writeObject(outputStream);
					}
					
					
					
					
					
					 String fname = fileName.substring(0,fileName.indexOf("."));
					 ZipUtil.DeleteRecursive(new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/download/"+  fname));
					 ZipUtil.DeleteRecursive(new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/download/"+  fileName));
				} catch (Exception e) {
					
				}
				h.sendEmptyMessage(2);
				break;
			default:
				break;
			}
		} else {
			// Any other result code leaves the downloaded files and the flag as they are.
			Log.w("BackupActivity", "Warning: activity result not ok");
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
	}
	
	/**
	 * Picks the unit from floor(log base 1024 of size): 1536 gives 1, and 1536/1024 = 1.5 formats
	 * as "1.5 KB"; zero or negative sizes give "0".
	 */
	public static String readableFileSize(long size) {
	    if(size <= 0) return "0";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    // The pattern keeps at most one decimal and groups thousands, so 1000 bytes stays in B as
	    // "1,000 B".
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
}
