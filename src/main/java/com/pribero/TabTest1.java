/*
 * Lists two sets of contact backups and restores one of them: entries recorded in backuplog.txt or
 * fetched through IMAPServer in the first list, and the newest zip archives in the app folder on
 * external storage in the second. Loading and restoring run on worker threads that report back to
 * the Handler h by message code, while handler1 takes the reply of a premium status check made
 * before each restore from the first list. A restore deletes every contact on the phone, unzips
 * the chosen archive and opens its contacts.vcf through an ACTION_VIEW intent. onActivityResult
 * then appends the file to restorelog.txt and removes the extracted data. fileName, positionitem,
 * dialog and both lists are shared between these steps and threads, so each step relies on the one
 * before it having set them.
 */
package com.pribero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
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

public class TabTest1 extends Fragment{
	/**
	 * Both adapters are rebuilt by h each time a list finishes loading, so they stay null until
	 * the first load message arrives.
	 */
	private OrderAdapter m_adapter_gmail,m_adapter_sdcard;
	TextView txtgmaillistempty;
	TextView txtsdcardlistempty;
	/**
	 * Rows of the first list, filled from backuplog.txt or from IMAPServer. Loader threads replace
	 * the whole list instead of changing it, and positionitem indexes into it when a restore
	 * starts.
	 */
	ArrayList<FileDescription> m_ordersgmail; 
	/**
	 * Rows of the second list: at most five zip archives from the app folder, newest first.
	 */
	ArrayList<FileDescription> m_orderssdcard;
	ListView lstViewlogsgmail;
	ListView lstViewlogssdcard;
	TextView txtuppertext;
	/**
	 * One progress dialog is shared by every step. Each step that opens a dialog overwrites this
	 * field, and the next handler message dismisses whichever dialog is current.
	 */
	private ProgressDialog dialog;
	/**
	 * Created and started in onAttach and stopped in onDetach, so it only watches while the
	 * fragment is attached.
	 */
	BackupFileObserver fileOb;
	/**
	 * Name of the archive being restored. It is set by restoreprocess or by a long press on the
	 * second list, and read later by restoreContacts, restoreContactsSDCard and onActivityResult.
	 */
	String fileName;
	ProgressBar prgbargmail;
	ProgressBar prgbarsdcard;
	/**
	 * The request code tells onActivityResult where the restored archive lives: 1001 for the
	 * download subfolder and 1002 for the app folder itself.
	 */
	private static final int CONTACT_RESTORE_RESULT = 1001;
	private static final int CONTACT_RESTORE_RESULT_SDCARD = 1002;
	static final String[] COUNTRIES = new String[] {
        "Afghanistan", "Albania", "Algeria", "American Samoa",
        "Andorra", "Angola", "Anguilla", "Antarctica",
        "Antigua and Barbuda", "Argentina"};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		        
	}
	
	@Override
	  public void onDestroy() {
	    super.onDestroy();
	  }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        // The layout is inflated without attaching it, because the fragment manager adds the
	        // returned view to the container itself.
	        View fragView = inflater.inflate(R.layout.logslayout, container, false);
	        
	        txtgmaillistempty=(TextView) fragView.findViewById(R.id.empty);
	        txtsdcardlistempty=(TextView) fragView.findViewById(R.id.empty1);
	        txtuppertext=(TextView) fragView.findViewById(R.id.txtViewDemo);
	        lstViewlogsgmail = (ListView) fragView.findViewById(R.id.ListView01);
	        // With an empty view set, the ListView hides itself and shows the TextView while its
	        // adapter has no rows. h writes its message text into that TextView.
	        lstViewlogsgmail.setEmptyView(fragView.findViewById(R.id.empty));
	        // A cache colour hint of 0 is transparent, so the list background is not painted over
	        // while scrolling.
	        lstViewlogsgmail.setCacheColorHint(0);
	        lstViewlogssdcard = (ListView) fragView.findViewById(R.id.ListView02);
	        lstViewlogssdcard.setEmptyView(fragView.findViewById(R.id.empty1));
	        lstViewlogssdcard.setCacheColorHint(0);
	        
	        // A long press on the first list starts the restore chain. With a network, it shows
	        // the dialog and runs checkuser on a worker thread because checkuser does network I/O;
	        // handler1 then decides whether restoreprocess runs.
	        lstViewlogsgmail.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
	            int position, long arg3) {
	            	// restoreprocess reads this index later, so it has to be stored before
	            	// checkuser starts.
	            	positionitem = position;
	              
	            	if(haveNetworkConnection() == true){
		                
	            		dialog = ProgressDialog.show(getActivity(), "", getString(R.string.lstmailbkup_prgtext_download_file), true);
	                    dialog.show();
	            		
	                    Thread t = new Thread(new Runnable() {

	    					public void run() {
								
	    						checkuser();
	    						
	    					}
	    				});
	    				t.start();
		                
		            }
		            else{
		            	String text = getString(R.string.check_internet_connection);
		            	Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
		            }
	            	
	            	
	            	 // Returning false leaves the long press unconsumed, so the item click
	            	 // listener can still run after it and flash the header.
	            	 return false;
	            }
	        });
	        
	        lstViewlogsgmail.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					
					// A short tap only flashes the header text; it does not start a restore.
					blink();
				}
			});
	        
	        
	        lstViewlogssdcard.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					
					// The name is taken on the UI thread at press time. Posting message 7 then
					// makes h run restoreSDCard, which wipes the contacts before this archive is
					// unpacked.
					fileName = m_orderssdcard.get(position).getFilename();
	                h.sendEmptyMessage(7);
	                
					return false;
				}
			});
	        
	       lstViewlogssdcard.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				blink();
				
			}
		});
	        
	        
	        // Both progress bars stay visible until h receives the first load message for their
	        // list.
	        prgbargmail = (ProgressBar) fragView.findViewById(R.id.title_progress_bar);
	        prgbarsdcard = (ProgressBar) fragView.findViewById(R.id.title_progress_bar1);
 
	        // Loads the first list off the UI thread. Every finished path ends by sending 1, 10 or
	        // 11 to h, except the one with blank credentials, which only shows a toast.
	        Thread t = new Thread(new Runnable() {
				
				public void run() {
					
					SharedPreferences myPrefs1 = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	                String premuimstatus=myPrefs1.getString("premiumstatus", "trial");
	                // When the stored premium status is "expired", nothing is read and h shows the
	                // expiry text through message 10.
	                if(premuimstatus.equals("expired")){
	                	
	                	h.sendEmptyMessage(10);
	                	
	                }
	                else{
					
					m_ordersgmail = new ArrayList<FileDescription>();
					
					// If backuplog.txt exists, the list comes from that file only. If reading it
					// fails, message 1 is still sent so the progress bar hides; the list then
					// holds whatever was assigned last, here the empty one from just above.
					File file = new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/"+"backuplog.txt");
					if(file.exists()==true){
						
						try {
							BackupLogData bkLogdata = new BackupLogData();
							ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(file));
							BackupDataHandler hndlr = new BackupDataHandler(bkLogdata);
							bkLogdata = hndlr.readObject(inputStream);
							inputStream.close();
												
							m_ordersgmail  = bkLogdata.getFileList();
											
							h.sendEmptyMessage(1);
						} catch (Exception e) {
							e.printStackTrace();
							h.sendEmptyMessage(1);
						}
						
					}
					else{
		                
						// When there is no log file, rows have to be fetched with the stored
						// credentials.
						SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		                final String email=myPrefs.getString("pref_email", "");
		                final String password=myPrefs.getString("pref_password", "");
		                // Only a missing email and a missing password together stop the fetch;
		                // either one alone is passed on to IMAPServer.
		                if(email.equals("") && password.equals("")){
		                	final String text = getString(R.string.check_username_password);
		                	// Toasts must be shown on the UI thread
		                	getActivity().runOnUiThread(new Runnable() {
		                		public void run() {
		                			Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
		                		}
		                	});
		                	
		                }
		                else{
		                	
		                	// IMAPServer is given the empty list and its result replaces
		                	// m_ordersgmail. Each entry is then appended to backuplog.txt, so
		                	// later loads read the file instead of fetching again. Message 11
		                	// makes pagerefreshgmail reload the rows from that file.
		                	Thread t = new Thread(new Runnable() {
								
								public void run() {
									
									IMAPServer ima=new IMAPServer(email,password);
									m_ordersgmail=ima.readBackupFiles(m_ordersgmail);
									for(int i=0;i<m_ordersgmail.size();i++){
										
										updategmaillogfile(m_ordersgmail.get(i));
										
									}
									
									
									h.sendEmptyMessage(11);  
									
								}
							});
		                	t.start();
		                	
		                }
						
						
					}
					
					
				}
				}
			});
	        t.start();
	        
	        
	        
	        // Loads the second list on its own thread, in parallel with the first one.
	        Thread t2 = new Thread(new Runnable() {
				
				public void run() {
					
					m_orderssdcard = new ArrayList<FileDescription>();
					
					
					File directory = new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore");
		            
		            // Keeps names that contain both "Contacts" and ".zip" anywhere. A name such as
		            // "Contacts_old.zip.bak" also passes.
		            File [] files = directory.listFiles(new FilenameFilter() {
		     	        public boolean accept(File dir, String filename)
		     	         { return filename.contains("Contacts") && filename.contains(".zip") ; }
		     	    } );
		            
		            // listFiles returns null when the folder is missing or cannot be read. The
		            // list then stays empty, and message 2 still runs so the empty text appears.
		            if(files!=null)
			        {
			            // Sorts oldest first by last-modified time, so walking the array backwards
			            // visits the newest file first.
			            Arrays.sort( files, new Comparator<File>()
		                {
		                    public int compare(File f1, File f2)
		                    {
		                        return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
		                       }
		                });
			            
			           
			            // k counts rows added and stops at five. With eight matching archives, the
			            // five newest are listed and the loop breaks on the sixth.
			            int k = 0;
			            for(int m = files.length - 1 ; m >= 0 ; m--){
			            	if(files[m].getName().contains(".zip")){
			            		if(k<5){
			            			long fileSize=files[m].length();
			            			String fsize=readableFileSize(fileSize);
		            				long value = files[m].lastModified();
									FileDescription des = new FileDescription(files[m].getName(), fsize,value);
									m_orderssdcard.add(des);
									k++;
			            		}
			            		else{
			            			break;
			            		}
			            		
			            	}
			            }
			        
		
		            }
					
					
					
					
					// Sent on every path, including when no folder or files were found, because h
					// hides the progress bar only on this message.
					h.sendEmptyMessage(2);  
					
				}
			});
	        t2.start();
	        
	    return fragView;
	    }
	
	/**
	 * Appends one entry to backuplog.txt. It reads the whole stored BackupLogData, deletes the
	 * file, adds the entry and writes the data to a new file. When no log exists yet, the new file
	 * holds only this entry. Any exception is caught and ignored, so the caller gets no result.
	 * The IMAP loader calls it on a worker thread once per fetched entry, so each call rereads
	 * what the previous call wrote.
	 */
	public void updategmaillogfile(FileDescription des){
		
		try {
			File file = new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/" +"backuplog.txt");                              
	        
	        if(file.exists()==true){
	        	
	        	BackupLogData bkLogdata = new BackupLogData();
	        	ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(file));
	        	BackupDataHandler hndlr = new BackupDataHandler( bkLogdata );
	        	bkLogdata = hndlr.readObject(inputStream);
	        	inputStream.close();
	        	
	        	file.delete();
	        	
	        	// hndlr1 wraps the object returned by readObject, the one addFile changes next,
	        	// and not the empty object that was handed to hndlr.
	        	BackupDataHandler hndlr1 = new BackupDataHandler( bkLogdata );
	        	
	        	bkLogdata.addFile(des);
	        	
	        	ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
	        	hndlr1.writeObject(outputStream);        	
	        	
	        	
	        	
	        }
	        else{
	        	BackupLogData bkLogdata = new BackupLogData();
	        	BackupDataHandler hndlr = new BackupDataHandler( bkLogdata );
	        	
	        	bkLogdata.addFile(des);
	        	ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
	        	hndlr.writeObject(outputStream);                
	        	        	
	        }
			
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Row index of the last long press on the first list; restoreprocess reads it to pick
	 * fileName.
	 */
	int positionitem = 0;
	/**
	 * Turns the header text green for one second and then white again. The sleep happens on a
	 * worker thread, so the UI thread is never blocked, and both colour changes are posted to
	 * hndlblink because views may only be touched on the UI thread.
	 */
	private void blink(){
    	
    	Thread t = new Thread(new Runnable() {
			
			public void run() {
				
				
				hndlblink.sendEmptyMessage(1);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				hndlblink.sendEmptyMessage(2);
				

			}
		});
    	t.start();
    	
		
	    } 
	
	/**
	 * 1 sets the header green and 2 sets it back to white; any other code is ignored.
	 */
	Handler hndlblink = new Handler(){

		public void handleMessage(Message msg) {
			
			if(msg.what==1){
				txtuppertext.setTextColor(Color.GREEN);
    		 
			}
			if(msg.what==2){
				txtuppertext.setTextColor(Color.WHITE);
			}
			
						
		}
		
		
	};
	
	
	/**
	 * Runs on the UI thread from handler1 after the premium check. It needs stored credentials and
	 * a network. It takes the file name for positionitem, downloads that attachment on a worker
	 * thread, and maps the returned status 1, 2 or 3 to h messages 3, 8 or 9. Any other status
	 * sends nothing.
	 */
	public void restoreprocess(){
        
		
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        final String email=myPrefs.getString("pref_email", "");
        final String password=myPrefs.getString("pref_password", "");
        // The check passes unless both values are empty, the same rule the loader uses.
        if(email.equals("") && password.equals("")){
        	String text = getString(R.string.check_username_password_blank);
        	Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
        	
        }
        else{
        
        if(haveNetworkConnection() == true){
            
            // The dialog dismissed just before this call, in handler1, is replaced by a new one
            // for the download.
            dialog = ProgressDialog.show(getActivity(), "", getString(R.string.lstmailbkup_prgtext_download_file), true);
            dialog.show();
            
            // The name is read on the UI thread before the thread starts, so the download and
            // every later step use the same archive even if positionitem changes meanwhile.
            fileName = m_ordersgmail.get(positionitem).getFilename();
            
            
            
            Thread t = new Thread(new Runnable() {
                
                public void run() {
                    
                    
                    IMAPServer ima=new IMAPServer(email,password);
                    // Status 1 goes on to restore, status 2 shows that the file is unavailable,
                    // and status 3 shows a download error.
                    int status = ima.saveAttachment(fileName);
                    if (status == 1) {
                        h.sendEmptyMessage(3);    
                    } else if (status == 2) {
                        h.sendEmptyMessage(8);
                    } else if (status == 3) {
                        h.sendEmptyMessage(9);
                    }
                    
                }
            });
            t.start();

            
        }
        else{
        	String text = getString(R.string.check_internet_connection);
        	Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
        }
        
        }
        
    }
	
	/**
	 * Asks the premium server about this device on a worker thread. The regid comes from getIMEI
	 * through generateProductId and is sent with request=check and empty purchase fields. The
	 * first character of the reply, 1, 2 or 3, is passed to handler1 as the same code. Any
	 * exception, including a NullPointerException when getIMEI returned null, sends 4.
	 */
	public void checkuser(){
		try{
			
			String imei = getIMEI();
			getModel();
			
			String regid = generateProductId(imei);
			
			// Every query value goes through URLEncoder with UTF-8, so characters that are special
			// in URLs are sent as percent escapes.
			String urlfinal="http://www.premium-server.example/Android_App_premium/Z1CBR_Premium.aspx?regid=" + URLEncoder.encode(regid,"UTF-8")+"&purchasestate="+URLEncoder.encode("", "UTF-8")+"&productid="+URLEncoder.encode("", "UTF-8")+"&orderid="+URLEncoder.encode("", "UTF-8")+"&purchasetime="+URLEncoder.encode("", "UTF-8")+"&request="+URLEncoder.encode("check", "UTF-8");
			
			
			URL url = new URL(urlfinal);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
	        String str="";
	        StringBuffer sb=new StringBuffer("");
	        // readLine drops line breaks, so a reply over several lines is joined into one string.
	        // Only its first character is tested.
	        while ((str = in.readLine()) != null) {
	        	sb.append(str);
	        }
	        in.close();
	        
	        // A reply that starts with any other character sends no message to handler1.
	        if(sb.toString().startsWith("1")){
	        	handler1.sendEmptyMessage(1);
	        }
	        else if(sb.toString().startsWith("2")){
	        	handler1.sendEmptyMessage(2);
	        }
	        else if(sb.toString().startsWith("3")){
	        	handler1.sendEmptyMessage(3);
	        }
			
		}
		catch (MalformedURLException e) {
    		e.printStackTrace();
    		handler1.sendEmptyMessage(4);
       }
        catch (IOException e) {
        	e.printStackTrace();
        	handler1.sendEmptyMessage(4);
        }
		catch(Exception ex){
        	ex.printStackTrace();
        	handler1.sendEmptyMessage(4);
        }
		
	}
	/**
	 * Sends the same request as checkuser but with purchasestate "purchased" and request "update".
	 * handler1 calls it after restoreprocess for messages 2 and 3. A malformed URL sends 4 and an
	 * I/O error sends 5 to handler1; other exceptions reach the caller.
	 */
	public void updateuser(){
		try{
			
			String imei = getIMEI();
			getModel();
			
			String regid = generateProductId(imei);
			
			String urlfinal="http://www.premium-server.example/Android_App_premium/Z1CBR_Premium.aspx?regid=" + URLEncoder.encode(regid,"UTF-8")+"&purchasestate="+URLEncoder.encode("purchased", "UTF-8")+"&productid="+URLEncoder.encode("", "UTF-8")+"&orderid="+URLEncoder.encode("", "UTF-8")+"&purchasetime="+URLEncoder.encode("", "UTF-8")+"&request="+URLEncoder.encode("update", "UTF-8");
			
			
			URL url = new URL(urlfinal);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
	        String str="";
	        StringBuffer sb=new StringBuffer("");
	        while ((str = in.readLine()) != null) {
	        	sb.append(str);
	        }
	        in.close();
	        
	        if(sb.toString().startsWith("1")){
	        }
	        else if(sb.toString().startsWith("2")){
	        }
	        else if(sb.toString().startsWith("3")){
	        }
			
		}
		catch (MalformedURLException e) {
    		handler1.sendEmptyMessage(4);
       }
        catch (IOException e) {
        	handler1.sendEmptyMessage(5);
        }
		
	}
	
	/**
	 * Returns the telephony device id. When that id is null, it returns a string built from Build
	 * fields instead. An exception, such as a SecurityException without the phone-state
	 * permission, is swallowed and leaves the value null, which later makes generateProductId
	 * throw inside checkuser.
	 */
	private String getIMEI(){
		String IMEI = null;
		try{
		final TelephonyManager tm = (TelephonyManager) getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		IMEI = tm.getDeviceId();
		if(IMEI == null)
		{
			// Each term is a field length mod 10, so it is one digit; a MODEL of 12 characters
			// gives 2. Thirteen fields after the two-character prefix make 15 characters, enough
			// for generateProductId's indexes up to 12.
			String m_szDevIDShort = "35" + (Build.BOARD.length()%10) + (Build.BRAND.length()%10) + (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) + (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) + (Build.TAGS.length()%10) + (Build.TYPE.length()%10) + (Build.USER.length()%10) ; //13 digits
			IMEI = m_szDevIDShort;
			
		}
		}
		catch(Exception e){
		}
		
		return IMEI;
	}
	
	
	private String getModel(){
		// Returns Build.MODEL, or "error" if reading it throws.
		String model = "error";
		try{
		model = Build.MODEL;
		}
		catch(Exception e){
		}
		return model;
	}
	
	// Builds the registration id by shifting selected IMEI characters and appending two of them unchanged
	public String generateProductId(String imei) {
		// Builds an 8-character id: six characters taken from indexes 2, 4, 7, 8, 9 and 10 are
		// mapped, and the characters at 11 and 12 are appended unchanged. The input must have at
		// least 13 characters, or the array access throws. Example: "123456789012345" maps
		// '3','5','8','9','0','1' to "681234" and appends '2','3', giving "68123423".
		String proid = "";
		// Lower-casing first lets upper-case letters use the lower-case table.
		String s = imei.toLowerCase();
		
		// The tables line up by position, so a character maps to the one at the same index in the
		// converted string. A letter moves three places and wraps, 'y' becoming 'b'; a digit has 3
		// added mod 10, '8' becoming '1'.
		String tempalphaoriginal = "abcdefghijklmnopqrstuvwxyz";
		String tempalphaconverted = "defghijklmnopqrstuvwxyzabc";
		String tempnumoriginal = "0123456789";
		String tempnumconverted = "3456789012";
		
		char[] imeitochar = s.toCharArray();
		
		int tempindex = 0;
		char a1=imeitochar[2];
		// isDigit and isLetter also accept non-ASCII digits and letters. Those are not in the
		// tables, so indexOf returns -1 and substring(-1, 0) throws
		// StringIndexOutOfBoundsException.
		if(Character.isDigit(a1)){
			tempindex = tempnumoriginal.indexOf(a1 + "");
			proid = proid + tempnumconverted.substring(tempindex, tempindex+1);
		}
		else if(Character.isLetter(a1)){
			tempindex = tempalphaoriginal.indexOf(a1 + "");
			proid = proid + tempalphaconverted.substring(tempindex, tempindex+1);
		}
		else{
			// A character that is neither a digit nor a letter, such as '-', becomes "a". The same
			// rule holds for the next five positions.
			proid = proid + "a";
		}
		
		char a2=imeitochar[4];
		if(Character.isDigit(a2)){
			tempindex = tempnumoriginal.indexOf(a2 + "");
			proid = proid + tempnumconverted.substring(tempindex, tempindex+1);
		}
		else if(Character.isLetter(a2)){
			tempindex = tempalphaoriginal.indexOf(a2 + "");
			proid = proid + tempalphaconverted.substring(tempindex, tempindex+1);
		}
		else{
			proid = proid + "a";
		}
		char a3=imeitochar[7];
		if(Character.isDigit(a3)){
			tempindex = tempnumoriginal.indexOf(a3 + "");
			proid = proid + tempnumconverted.substring(tempindex, tempindex+1);
		}
		else if(Character.isLetter(a3)){
			tempindex = tempalphaoriginal.indexOf(a3 + "");
			proid = proid + tempalphaconverted.substring(tempindex, tempindex+1);
		}
		else{
			proid = proid + "a";
		}
		char a4=imeitochar[8];
		if(Character.isDigit(a4)){
			tempindex = tempnumoriginal.indexOf(a4 + "");
			proid = proid + tempnumconverted.substring(tempindex, tempindex+1);
		}
		else if(Character.isLetter(a4)){
			tempindex = tempalphaoriginal.indexOf(a4 + "");
			proid = proid + tempalphaconverted.substring(tempindex, tempindex+1);
		}
		else{
			proid = proid + "a";
		}
		char a5=imeitochar[9];
		if(Character.isDigit(a5)){
			tempindex = tempnumoriginal.indexOf(a5 + "");
			proid = proid + tempnumconverted.substring(tempindex, tempindex+1);
		}
		else if(Character.isLetter(a5)){
			tempindex = tempalphaoriginal.indexOf(a5 + "");
			proid = proid + tempalphaconverted.substring(tempindex, tempindex+1);
		}
		else{
			proid = proid + "a";
		}
		char a6=imeitochar[10];
		if(Character.isDigit(a6)){
			tempindex = tempnumoriginal.indexOf(a6 + "");
			proid = proid + tempnumconverted.substring(tempindex, tempindex+1);
		}
		else if(Character.isLetter(a6)){
			tempindex = tempalphaoriginal.indexOf(a6 + "");
			proid = proid + tempalphaconverted.substring(tempindex, tempindex+1);
		}
		else{
			proid = proid + "a";
		}
		// These two characters skip the mapping; char plus String concatenation appends them as
		// they are.
		char a7=imeitochar[11];
		char a8=imeitochar[12];
		
		
		return (proid+a7+a8);
	}
	
	/**
	 * Returns true when any network of type WIFI or MOBILE reports itself connected. Type names
	 * are compared ignoring case, and other network types never count.
	 */
	private boolean haveNetworkConnection()
    {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) 
        {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }


	    
	  /**
	   * Created with no Looper, so messages run on the thread that builds the fragment, normally
	   * the UI thread. That is why worker threads post here instead of touching views. Codes 0–2
	   * show lists, 3–9 drive restores, 10 shows expiry and 11 reloads the first list.
	   */
	  Handler h = new Handler(){

	        public void handleMessage(Message msg) {
	        	if (getActivity() == null) {
	        		// The screen was left: there is nothing to show any more
	        		return;
	        	}
	        	
	        	// Codes 0 and 1 do the same work. 0 comes from pagerefreshgmail when no log file
	        	// exists, and 1 comes after reading backuplog.txt.
	        	if (msg.what == 0) {
	        		
	        		prgbargmail.setVisibility(ProgressBar.GONE);
	        		
	            	// A new adapter is built on the current list object, because loader threads
	            	// replace m_ordersgmail rather than change it.
	            	m_adapter_gmail = new OrderAdapter(getActivity().getApplicationContext(), R.layout.backuplog, m_ordersgmail);
	               	lstViewlogsgmail.setAdapter(m_adapter_gmail);
	               	if (m_ordersgmail.size() == 0) {
	                	String text = getString(R.string.no_data_available); 
	                	txtgmaillistempty.setText(text);
	                }
	            }
	            if (msg.what == 1) {
	            	
	            	prgbargmail.setVisibility(ProgressBar.GONE);
	                
	               	m_adapter_gmail = new OrderAdapter(getActivity().getApplicationContext(), R.layout.backuplog, m_ordersgmail);
	               	lstViewlogsgmail.setAdapter(m_adapter_gmail);
	               	if (m_ordersgmail.size() == 0) {
	                	String text = getString(R.string.no_data_available); 
	                    txtgmaillistempty.setText(text);
	                }
	            }
	            // Shows the second list built by the loader or by pagerefresh. The plain text
	            // appears through the empty view when no archive was found.
	            if (msg.what == 2) { 
	            	prgbarsdcard.setVisibility(ProgressBar.GONE);	            	
	                m_adapter_sdcard = new OrderAdapter(getActivity().getApplicationContext(), R.layout.backuplog, m_orderssdcard);
	               	lstViewlogssdcard.setAdapter(m_adapter_sdcard);
	               	if (m_orderssdcard.size() == 0) {
	                	txtsdcardlistempty.setText("No data available");
	                }
	            } 
	            // The attachment was downloaded. restore now wipes the phone's contacts and then
	            // sends 4.
	            if (msg.what == 3) {
	            	dialog.dismiss();                       
	                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.lstmailbkup_download_attachment), Toast.LENGTH_LONG).show();  
	                restore();
	            }
	            // Comes after restore has deleted the contacts; it unpacks the downloaded archive
	            // and opens its vcf file.
	            if (msg.what == 4) {
	            	dialog.dismiss();
	                restoreContacts(fileName);
	            }
	            // The last step of every restore: it clears the "resorecontact" flag that restore
	            // and restoreSDCard set to true.
	            if (msg.what == 5) {
	                
	                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	                SharedPreferences.Editor editor = myPrefs.edit();
	                editor.putBoolean("resorecontact", false);
	                editor.commit();
	                
	                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.lstmailbkup_download_restore_done), Toast.LENGTH_LONG).show();
	                
	            }
	            // Comes after restoreSDCard has deleted the contacts; it unpacks the archive from
	            // the app folder.
	            if (msg.what == 6) {
	            	dialog.dismiss();
	                restoreContactsSDCard(fileName);
	            }
	            if (msg.what == 7) {
	                
	                restoreSDCard();
	            }
	            if (msg.what == 8) {
	            	dialog.dismiss();
	                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.file_not_available), Toast.LENGTH_LONG).show();
	            }
	            if (msg.what == 9) {
	            	dialog.dismiss();
	                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.file_download_error), Toast.LENGTH_LONG).show();
	            }
	            // ArrayAdapter.clear empties the list the adapter was built on, which here is
	            // m_ordersgmail itself. When no adapter exists yet, only the bar and text change.
	            if(msg.what==10){
	            	
	            	
	            	if(m_adapter_gmail != null){
	            		prgbargmail.setVisibility(ProgressBar.GONE);
	                	m_adapter_gmail.clear();
	                   	lstViewlogsgmail.setAdapter(null);
	                   	String text = getString(R.string.trial_period_expired);
	                	txtgmaillistempty.setText(text);
	            	}
	            	else{
	            		String text = getString(R.string.trial_period_expired);
	            		prgbargmail.setVisibility(ProgressBar.GONE);
	            		txtgmaillistempty.setText(text);
	            	}
	            	
	            	
	            	
	            }
	            // Sent after the IMAP fetch has written backuplog.txt, so the reload reads the new
	            // entries from the file.
	            if(msg.what==11){
	            	
	            	pagerefreshgmail();
	            	
	            }
	            
	        }
	    };
	    
	    /**
	     * Handles the premium check reply. Each branch dismisses the dialog from the long press,
	     * and the restore continues only for codes 1 and 3, for code 2 with a stored status of
	     * "purchased", or for code 4 with that same stored status.
	     */
	    private Handler handler1=new Handler(){
	    	public void handleMessage(Message msg) {
	    		if(msg.what==1){
	    			dialog.dismiss();
	    			restoreprocess();
	    		}
	    		if(msg.what==2){
	    			
	    			dialog.dismiss();
	    			
	    			SharedPreferences myPrefs1 = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	                String premuimstatus=myPrefs1.getString("premiumstatus", "trial");
	                // With reply 2, a device whose stored status is "purchased" still restores and
	                // reports the purchase through updateuser. Otherwise the first list is cleared
	                // and the status is stored as "expired", which makes later loads send 10.
	                if(premuimstatus.equals("purchased")){
	                	restoreprocess();
	                	updateuser();
	                }
	                else{
	                	
	                	// This line assumes the first list has loaded, because the long press that
	                	// leads here can only happen on a shown row.
	                	m_adapter_gmail.clear();
	                	lstViewlogsgmail.setAdapter(null);
	                	String text = getString(R.string.trial_period_expired);
	                	txtgmaillistempty.setText(text);
		    			
		    			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		    			SharedPreferences.Editor editor = myPrefs.edit();
		                editor.putString("premiumstatus","expired");
		                editor.commit();
		    			
	                }
	    			
	    		}
	    		// Reply 3 restores, calls updateuser and stores the status as "trial".
	    		if(msg.what==3){
	    			dialog.dismiss();
	    			restoreprocess();
	    			updateuser();
		    		
	    			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	    			SharedPreferences.Editor editor = myPrefs.edit();
	                editor.putString("premiumstatus","trial");
	                editor.commit();
	    			
	    		}
	    		// Code 4 means the check could not be made; only a device already stored as
	    		// "purchased" goes on to restore.
	    		if(msg.what==4){
	    			dialog.dismiss();
	    			
	    			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	    			String premuimstatus=myPrefs.getString("premiumstatus", "trial");
					if(premuimstatus.equals("purchased")){
						restoreprocess();
					}
	    		}
	    		
	    	}
	    	
	    };
	
	/**
	 * Marks a restore as running, shows a dialog and deletes every contact on a worker thread. It
	 * then sends 4 so the downloaded archive is unpacked. The flag is stored before the deletion
	 * starts, and message 5 clears it at the end.
	 */
	public void restore(){
		 SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
         SharedPreferences.Editor editor = myPrefs.edit();
         editor.putBoolean("resorecontact", true);
         editor.commit();
	        
		dialog = ProgressDialog.show(getActivity(),"", getString(R.string.lstmailbkup_download_delete), true);
        dialog.show();
		
		Thread t = new Thread(new Runnable() {
			
			public void run() {
				
				try{
		        	ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();
		        	Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
		                    null, null, null, null);

		        	// Loop for every contact in the phone
		        	while (cursor.moveToNext()) {
		        		// Each contact is deleted through its lookup URI built from the lookup
		        		// key, one delete call per row of the query.
		        		String lookupKey=cursor.getString(cursor.getColumnIndex(
                                ContactsContract.Contacts.LOOKUP_KEY)); 


		        		Uri myMobileContacts = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);

		        		contentResolver.delete(myMobileContacts, null, null);

		        		
		    
		        	} 
		        	// When an exception stops the loop, this close is skipped.
		        	cursor.close(); 
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
				// Sent even after an exception, so unpacking and import still run when deletion
				// fails part way.
				h.sendEmptyMessage(4);
			}
		});
		t.start();
		
	}
	
/**
 * Same deletion as restore, but it ends with message 6 so the archive in the app folder is
 * unpacked instead of the downloaded one.
 */
public void restoreSDCard(){
		 SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
         SharedPreferences.Editor editor = myPrefs.edit();
         editor.putBoolean("resorecontact", true);
         editor.commit();
	        
		dialog = ProgressDialog.show(getActivity(),"", getString(R.string.lstmailbkup_download_delete), true);
        dialog.show();
		
		Thread t = new Thread(new Runnable() {
			
			public void run() {
				
				try{
		        	ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();
		        	Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
		                    null, null, null, null);

		        	// Loop for every contact in the phone
		        	while (cursor.moveToNext()) {
		        		String lookupKey=cursor.getString(cursor.getColumnIndex(
                                ContactsContract.Contacts.LOOKUP_KEY)); 


		        		Uri myMobileContacts = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);

		        		contentResolver.delete(myMobileContacts, null, null);

		        		
		    
		        	} 
		        	cursor.close(); 
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
				h.sendEmptyMessage(6);
			}
		});
		t.start();
		
	}
	
	/**
	 * Unzips download/<filename> into download/<name before the first dot> and asks an app for
	 * text/x-vcard to open contacts.vcf from there. onActivityResult receives the result under
	 * CONTACT_RESTORE_RESULT. For "backup.zip" the vcf path is download/backup/contacts.vcf.
	 */
	public void restoreContacts(String filename) { 
        
        try {
        	// Cuts at the first dot, so "a.b.zip" gives "a". A name with no dot makes indexOf
        	// return -1, and substring then throws into the catch below.
        	String fname = filename.substring(0, filename.indexOf("."));
        	ZipUtil.unzip(new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/download/" + filename), new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/download/" + fname));
        	// The file URI is built by string concatenation with three slashes after "file:"
        	// followed by the absolute storage path.
        	String path = "file:///"+ Environment.getExternalStorageDirectory()+"/Z1 Contacts Backup Restore/download/" +fname+ "/contacts.vcf";

            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(path), "text/x-vcard");
            startActivityForResult(i, CONTACT_RESTORE_RESULT);
            
            
        } catch (Exception e) {
        	e.printStackTrace();
        	// When unzipping or starting the viewer fails, only this toast appears; no activity
        	// result and no message 5 follow.
        	Toast.makeText(getActivity(), getString(R.string.error_processing_contacts), Toast.LENGTH_LONG).show();
        }
        
    }
	
	/**
	 * Same as restoreContacts, but the archive and its extracted folder sit directly in the app
	 * folder and the result comes back as CONTACT_RESTORE_RESULT_SDCARD.
	 */
	public void restoreContactsSDCard(String filename) { 
        
        
        try {
        	String fname = filename.substring(0, filename.indexOf("."));
        	ZipUtil.unzip(new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/" + filename), new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/" + fname));
        	String path = "file:///"+ Environment.getExternalStorageDirectory()+"/Z1 Contacts Backup Restore/" +fname+ "/contacts.vcf";

            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(path), "text/x-vcard");
            startActivityForResult(i, CONTACT_RESTORE_RESULT_SDCARD);
            
            
        } catch (Exception e) {
        	e.printStackTrace();
        	Toast.makeText(getActivity(), getString(R.string.error_processing_contacts), Toast.LENGTH_LONG).show();
        }
        
    }
	
	 /**
	  * Runs when the vcf viewer returns. For both request codes it appends the restored archive to
	  * restorelog.txt with its size and the current time, deletes the extracted folder and sends
	  * 5. RESULT_OK and RESULT_CANCELED run the same steps; any other result is only logged.
	  */
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data){
	    	super.onActivityResult(requestCode, resultCode, data);
	    	Activity parent = getActivity();
	        // RESULT_OK is a static constant of Activity, here read through the parent instance.
	        if (resultCode == parent.RESULT_OK) {
	            switch (requestCode) {
	                case CONTACT_RESTORE_RESULT:
	                    try {
	                    	 // The read, delete, add and rewrite pattern is the same as in
	                    	 // updategmaillogfile, applied to restorelog.txt.
	                    	 File file = new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/" +"restorelog.txt");                              
	                         
                             if(file.exists()==true){
                             	BackupLogData bkLogdata = new BackupLogData();
                             	ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(file));
                             	BackupDataHandler hndlr = new BackupDataHandler( bkLogdata );
                             	bkLogdata = hndlr.readObject(inputStream);
                             	inputStream.close();
                             	
                             	file.delete();
                             	
                             	BackupDataHandler hndlr1 = new BackupDataHandler( bkLogdata );
                             	
                             	// The size is taken from the downloaded zip before it is deleted a
                             	// few lines below; reading it after the deletion would give 0.
                             	long fileSize=new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/download/"+fileName).length();
	            				String fsize=readableFileSize(fileSize);
                             	FileDescription fdes = new FileDescription(fileName, fsize, System.currentTimeMillis());
                             	
                             	bkLogdata.addFile(fdes);
                             	
                             	ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
                             	hndlr1.writeObject(outputStream);        	
                             	
                             	
                             	
                             }
                             else{
                             	BackupLogData bkLogdata = new BackupLogData();
                             	BackupDataHandler hndlr = new BackupDataHandler( bkLogdata );
                             	
                             	long fileSize=new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/download/"+fileName).length();
	            				String fsize=readableFileSize(fileSize);
                             	FileDescription fdes = new FileDescription(fileName, fsize, System.currentTimeMillis());
                             	
                             	bkLogdata.addFile(fdes);
                             	ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
                             	hndlr.writeObject(outputStream);                
                             	        	
                             }
                         
                             
                         // Recomputes the folder name the same way restoreContacts did, so the
                         // deletion hits the folder it extracted.
                         String fname = fileName.substring(0, fileName.indexOf("."));
                         
                         ZipUtil.DeleteRecursive(new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/download/" + fname));
                         // For a downloaded archive, both the extracted folder and the zip itself
                         // are removed from the download folder.
                         ZipUtil.DeleteRecursive(new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/download/"+fileName));       
	                    } catch (Exception e) {
	                    }      
	                    // Sent even when logging or cleanup threw, because the catch above is
	                    // empty; the restore always ends with the done toast.
	                    h.sendEmptyMessage(5);
	                    break;
	                // For an archive from the app folder, only the extracted folder is removed and
	                // the zip stays listed.
	                case CONTACT_RESTORE_RESULT_SDCARD:
	                    try {
	                    	 File file = new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/" +"restorelog.txt");                              
	                         
                             if(file.exists()==true){
                             	BackupLogData bkLogdata = new BackupLogData();
                             	ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(file));
                             	BackupDataHandler hndlr = new BackupDataHandler( bkLogdata );
                             	bkLogdata = hndlr.readObject(inputStream);
                             	inputStream.close();
                             	
                             	file.delete();
                             	
                             	BackupDataHandler hndlr1 = new BackupDataHandler( bkLogdata );
                             	
                             	long fileSize=new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/"+fileName).length();
	            				String fsize=readableFileSize(fileSize);
                             	FileDescription fdes = new FileDescription(fileName, fsize, System.currentTimeMillis());
                             	
                             	bkLogdata.addFile(fdes);
                             	
                             	ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
                             	hndlr1.writeObject(outputStream);        	
                             	
                             	
                             	
                             }
                             else{
                             	BackupLogData bkLogdata = new BackupLogData();
                             	BackupDataHandler hndlr = new BackupDataHandler( bkLogdata );
                             	
                             	long fileSize=new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/"+fileName).length();
	            				String fsize=readableFileSize(fileSize);
                             	FileDescription fdes = new FileDescription(fileName, fsize, System.currentTimeMillis());
                             	
                             	bkLogdata.addFile(fdes);
                             	ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
                             	hndlr.writeObject(outputStream);                
                             	        	
                             }
                         
                             
                         String fname = fileName.substring(0, fileName.indexOf("."));
                         
                         ZipUtil.DeleteRecursive(new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/" + fname));
                        
	                    } catch (Exception e) {
	                    }      
	                    h.sendEmptyMessage(5);
	                    break;
	            }
	        }
	        else if (resultCode == parent.RESULT_CANCELED) {
	        	switch (requestCode) {
	                case CONTACT_RESTORE_RESULT:
	                    try {
	                    	 File file = new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/" +"restorelog.txt");                              
	                         
                             if(file.exists()==true){
                             	BackupLogData bkLogdata = new BackupLogData();
                             	ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(file));
                             	BackupDataHandler hndlr = new BackupDataHandler( bkLogdata );
                             	bkLogdata = hndlr.readObject(inputStream);
                             	inputStream.close();
                             	
                             	file.delete();
                             	
                             	BackupDataHandler hndlr1 = new BackupDataHandler( bkLogdata );
                             	
                             	long fileSize=new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/download/"+fileName).length();
	            				String fsize=readableFileSize(fileSize);
                             	FileDescription fdes = new FileDescription(fileName, fsize, System.currentTimeMillis());
                             	
                             	bkLogdata.addFile(fdes);
                             	
                             	ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
                             	hndlr1.writeObject(outputStream);        	
                             	
                             	
                             	
                             }
                             else{
                             	BackupLogData bkLogdata = new BackupLogData();
                             	BackupDataHandler hndlr = new BackupDataHandler( bkLogdata );
                             	
                             	long fileSize=new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/download/"+fileName).length();
	            				String fsize=readableFileSize(fileSize);
                             	FileDescription fdes = new FileDescription(fileName, fsize, System.currentTimeMillis());
                             	
                             	bkLogdata.addFile(fdes);
                             	ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
                             	hndlr.writeObject(outputStream);                
                             	        	
                             }
                         
                             
                         String fname = fileName.substring(0, fileName.indexOf("."));
                         
                         ZipUtil.DeleteRecursive(new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/download/" + fname));
                         ZipUtil.DeleteRecursive(new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/download/"+fileName));       
	                    } catch (Exception e) {
	                    }      
	                    h.sendEmptyMessage(5);
	                    break;
	                case CONTACT_RESTORE_RESULT_SDCARD:
	                    try {
	                    	 File file = new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/" +"restorelog.txt");                              
	                         
                             if(file.exists()==true){
                             	BackupLogData bkLogdata = new BackupLogData();
                             	ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(file));
                             	BackupDataHandler hndlr = new BackupDataHandler( bkLogdata );
                             	bkLogdata = hndlr.readObject(inputStream);
                             	inputStream.close();
                             	
                             	file.delete();
                             	
                             	BackupDataHandler hndlr1 = new BackupDataHandler( bkLogdata );
                             	
                             	long fileSize=new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/"+fileName).length();
	            				String fsize=readableFileSize(fileSize);
                             	FileDescription fdes = new FileDescription(fileName, fsize, System.currentTimeMillis());
                             	
                             	bkLogdata.addFile(fdes);
                             	
                             	ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
                             	hndlr1.writeObject(outputStream);        	
                             	
                             	
                             	
                             }
                             else{
                             	BackupLogData bkLogdata = new BackupLogData();
                             	BackupDataHandler hndlr = new BackupDataHandler( bkLogdata );
                             	
                             	long fileSize=new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/"+fileName).length();
	            				String fsize=readableFileSize(fileSize);
                             	FileDescription fdes = new FileDescription(fileName, fsize, System.currentTimeMillis());
                             	
                             	bkLogdata.addFile(fdes);
                             	ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
                             	hndlr.writeObject(outputStream);                
                             	        	
                             }
                         
                             
                         String fname = fileName.substring(0, fileName.indexOf("."));
                         
                         ZipUtil.DeleteRecursive(new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/" + fname));
                        
	                    } catch (Exception e) {
	                    }      
	                    h.sendEmptyMessage(5);
	                    break;
	        	}
	        }
	        else{
	            // Any other result code skips logging, cleanup and message 5, so the
	            // "resorecontact" flag stays true.
	            Log.w("BackupActivity", "Warning: activity result not ok");
	        }
	    }
	 
	 @Override
	  public void onHiddenChanged(boolean hidden) {
	    super.onHiddenChanged(hidden);
	  }
	 @Override
	  public void onResume() {
	    super.onResume();
	    
	    
	  }
	
	
	 @Override
	 public void onDetach() {
	   super.onDetach();
	   
	   // Pairs with startWatching in onAttach, so no events arrive after the fragment is detached.
	   fileOb.stopWatching();
	   
	 }
	 
	 /**
	  * Watches the app folder for all events and reacts only to creations. FileObserver calls
	  * onEvent on its own background thread, so the refresh methods it calls start worker threads
	  * and post to h rather than touching views.
	  */
	 public class BackupFileObserver extends FileObserver {

	        public BackupFileObserver(String path) {
	            super(path, FileObserver.ALL_EVENTS);
	        }

	        @Override
	        public void onEvent(int event, String path) {
	    	   
	           // Events about the watched folder itself come with a null path and are ignored.
	           if (path == null) {
	                return;
	            }
	           
	           // Only file creation in the watched folder triggers a refresh
	            if ((event & FileObserver.CREATE) != 0) {
	                	// Any new entry refreshes the second list. This includes folders that
	                	// restoreContactsSDCard extracts and the marker files checked next.
	                	pagerefresh();
	                	
	                	
	                    // temp.txt and purchase.txt act as markers: when either exists, the first
	                    // list is reloaded and the file is deleted. Deleting them raises a delete
	                    // event, not a creation, so it does not trigger this code again.
	                    File ftemp = new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/temp.txt");
	                    if(ftemp.exists() == true){
	                    	
	                    	pagerefreshgmail();
	                    	ftemp.delete();
	                    	
	                    }
	                    
	                    File ftemp1 = new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/purchase.txt");
	                    if(ftemp1.exists() == true){   	
	                    	pagerefreshgmail();
	                    	ftemp1.delete();	                    	
	                    }
	            }
	        }
	 }
	 
	 /**
	  * Takes a path relative to external storage. It returns true when the folder already exists
	  * or mkdirs creates it, and false after logging when mkdirs fails.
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
	 
	 @Override
	 public void onAttach(Activity activity) {
	   super.onAttach(activity);
	   
	   String path = "/Z1 Contacts Backup Restore";

	   // The folder is created before the observer starts, so the watched path exists when
	   // watching begins.
	   createDirIfNotExists(path);
	   fileOb = new BackupFileObserver(Environment.getExternalStorageDirectory()+ "/Z1 Contacts Backup Restore/");
       fileOb.startWatching();
       
	    
	 }
	 
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {
	  super.onActivityCreated(savedInstanceState);
	  
	 }
	 
	 @Override
	  public void onStart() {
	    super.onStart();
	  }
	 
	    
	    /**
	     * Shows each FileDescription as name, size and date in the backuplog row layout. It keeps
	     * its own reference to the list it was built with.
	     */
	    private class OrderAdapter extends ArrayAdapter<FileDescription> {

	        private ArrayList<FileDescription> items;

	        public OrderAdapter(Context context, int textViewResourceId, ArrayList<FileDescription> items) {
	                super(context, textViewResourceId, items);
	                this.items = items;
	        }
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	                View v = convertView;
	                // A recycled row is reused as is; a new one is inflated only when the ListView
	                // has none to give back.
	                if (v == null) {
	                    LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                    v = vi.inflate(R.layout.backuplog, null);
	                }
	                FileDescription o = items.get(position);
	                // Each TextView is filled only if the row layout contains it, so a null entry
	                // or a missing view leaves that field as it was.
	                if (o != null) {
	                    TextView tt = (TextView) v.findViewById(R.id.toptext);
	                    TextView bt = (TextView) v.findViewById(R.id.toptext1);
	                    TextView ttdate = (TextView) v.findViewById(R.id.txtDate);
	                    
	                    if (tt != null) {
	                        tt.setText(o.getFilename());
	                    }
	                    if(bt != null){
	                          bt.setText(o.getFilesize());
	                    }
	                    if(ttdate != null){
	                        // The pattern gives an abbreviated month, day, 12-hour time and AM/PM
	                        // marker, formatted in the default locale and time zone.
	                        ttdate.setText(getDate(o.getFiledate() , "MMM dd, hh:mm aaa"));
	                  }
	                    
	                }
	                return v;
	        }
	    }
	    
	    /**
	     * Rebuilds the second list on a worker thread, as the loader in onCreateView does, and
	     * ends with message 2.
	     */
	    public void pagerefresh(){
	    	
	    	
	    	Thread t2 = new Thread(new Runnable() {
				
				public void run() {
					
					m_orderssdcard = new ArrayList<FileDescription>();
					
					
					File directory = new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore");
		            
		            // This filter checks only for "Contacts". The ".zip" test in the loop then
		            // skips other matches, such as extracted folders, without counting them toward
		            // the five.
		            File [] files = directory.listFiles(new FilenameFilter() {
		     	        public boolean accept(File dir, String filename)
		     	         { return filename.contains("Contacts"); }
		     	    } );
		            
		            if(files!=null)
			        {
			            Arrays.sort( files, new Comparator<File>()
		                {
		                    public int compare(File f1, File f2)
		                    {
		                        return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
		                       }
		                });
			            
			           
			            int k = 0;
			            m_orderssdcard.clear();
			            for(int m = files.length - 1 ; m >= 0 ; m--){
			            	if(files[m].getName().contains(".zip")){
			            		if(k<5){	
			            			long fileSize=files[m].length();
			            			String fsize=readableFileSize(fileSize);
		            				long value = files[m].lastModified();
									FileDescription des = new FileDescription(files[m].getName(), fsize,value);
									m_orderssdcard.add(des);
									k++;
			            		}
			            		else{
			            			break;
			            		}
			            		
			            	}
			            }
			        
		
		            }
					
					
					
					
					h.sendEmptyMessage(2);  
					
				}
			});
	        t2.start();
	    	
	    }
	    
	    /**
	     * Reloads the first list from backuplog.txt only. Unlike the loader in onCreateView, a
	     * missing file sends 0 and shows an empty list instead of fetching through IMAPServer.
	     */
	    public void pagerefreshgmail(){
	    	
	    	
	    	Thread t = new Thread(new Runnable() {
				
				public void run() {
					SharedPreferences myPrefs1 = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	                String premuimstatus=myPrefs1.getString("premiumstatus", "trial");
	                if(premuimstatus.equals("expired")){
	                	
	                	// The stored status "expired" wins over any log file, just as in the first
	                	// load.
	                	h.sendEmptyMessage(10);
	                	
	                }
	                else{
					
					m_ordersgmail = new ArrayList<FileDescription>();
					
					File file = new File(Environment.getExternalStorageDirectory(),"/Z1 Contacts Backup Restore/"+"backuplog.txt");
					if(file.exists()==true){
						
						try {
							BackupLogData bkLogdata = new BackupLogData();
							ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(file));
							BackupDataHandler hndlr = new BackupDataHandler(bkLogdata);
							bkLogdata = hndlr.readObject(inputStream);
							inputStream.close();
												
							m_ordersgmail  = bkLogdata.getFileList();
											
							h.sendEmptyMessage(1);
						} catch (Exception e) {
							e.printStackTrace();
							h.sendEmptyMessage(1);
						}
						
					}
					else{
		                
						h.sendEmptyMessage(0);
						
					}
	                }
					
				}
			});
	        t.start();
	    	
	    }
	    
	    /**
	     * Formats milliseconds since the epoch with a new SimpleDateFormat for each call, so
	     * callers on different threads do not share a formatter.
	     */
	    public static String getDate(long milliSeconds, String dateFormat)
	    {
	        // Create a DateFormatter object for displaying date in specified format.
	        DateFormat formatter = new SimpleDateFormat(dateFormat);

	        // Create a calendar object that will convert the date and time value in milliseconds to date. 
	         Calendar calendar = Calendar.getInstance();
	         calendar.setTimeInMillis(milliSeconds);
	         return formatter.format(calendar.getTime());
	    }
	    
	    /**
	     * Picks the unit from the base-1024 logarithm and shows up to one decimal place with
	     * grouping. For 1536 bytes, log10(1536)/log10(1024) is about 1.06, so the group is 1 and
	     * the result is 1536/1024 = "1.5 KB". For 1000 bytes the group is 0, giving "1,000 B".
	     * Zero or negative sizes give "0".
	     */
	    public static String readableFileSize(long size) {
	        
	    	String s = "";
			
			if(size<=0){
				s = "0";
			}
			else{
				final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
				    // The cast truncates toward zero, and the units array covers groups 0 to 4,
				    // that is sizes below 1024 to the fifth power bytes.
				    int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
				    s = new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups))+" "+units[digitGroups];
			}
	        
	        return s;
	    }
	  

}
