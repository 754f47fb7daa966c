/*
 * Sends a fixed email, with subject and body from string resources, to the address passed in the
 * "emailid" extra, then opens the Gmail web page. The send runs through GMailSender on a worker
 * thread while an indeterminate progress dialog is shown. The worker reports back through handler
 * h: 0 dismisses the dialog, opens the browser and finishes; 1 dismisses it and shows an error
 * toast.
 */
package com.pribero;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class IMAPMissingActivity extends SherlockFragmentActivity {
	ProgressDialog dialog;
	
	public static int THEME = R.style.Theme_Sherlock;
	// 0: mail sent, open Gmail; 1: sending failed
	Handler h = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// dialog is assigned in onClick before the worker starts, so it is set when either
				// message arrives.
				dialog.dismiss();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gmail.com"));
				startActivity(browserIntent);
				// Finishing after the browser starts means returning from the web page does not
				// show this screen again.
				finish();
			}
			if(msg.what == 1)
			{
				dialog.dismiss();
				Toast.makeText(IMAPMissingActivity.this, getString(R.string.imap_missing_err_email), Toast.LENGTH_LONG).show();				
			}                                     
		};
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		
		// Replace the action bar title with a custom title view.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
       actionBar.setDisplayShowTitleEnabled(false);
       LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customTitleView = inflater.inflate(R.layout.titleview, null);
        actionBar.setCustomView(customTitleView);
        
        
		
		setContentView(R.layout.layoutimapmissing);
		
		btnEnable=(Button)findViewById(R.id.btnEnable);
		
		btnEnable.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				
				try
				{
					
					// getExtras() returns null when the activity was started without extras; the
					// resulting exception is caught below and its message toasted. The value is
					// final so the worker Runnable can capture it.
					final String email = getIntent().getExtras().getString("emailid");
					
					String str_prg_text = getString(R.string.imap_missing_prgdialog); 
					// ProgressDialog.show already displays the dialog; the true argument makes it
					// indeterminate.
					dialog = ProgressDialog.show(IMAPMissingActivity.this, "", str_prg_text, true);
					dialog.show();

					
					 // Mail is sent off the UI thread because Android does not allow network
					 // access on the main thread.
					 Thread t = new Thread(new Runnable() {
			                @Override
			                public void run() {           
			                 try {
								String emailsubject = getString(R.string.imap_missing_emailsubject);
								String emailtext = getString(R.string.imap_missing_emailtext);
								
								GMailSender sender = new GMailSender(
								        "sender@mail.example", "PASSWORD_PLACEHOLDER");
								sender.sendMailwithoutattachment(emailsubject,   
								        emailtext,   
								        "sender@mail.example",
										email);
								// Posted only after sendMailwithoutattachment returns without
								// throwing; any exception sends 1 instead.
								h.sendEmptyMessage(0);
								} catch (Exception e) {
									e.printStackTrace();
									h.sendEmptyMessage(1);
								}			               

			                }
			            });

			            t.start();
				}
				
				catch (Exception e) {
					Toast.makeText(IMAPMissingActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
								
				
			}
		});
		
		
		

	}
	
	
	Button btnEnable;
	
}
