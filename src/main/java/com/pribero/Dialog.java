/*
 * Shows a text screen whose title and body come from string resources; its one button closes the
 * screen by calling finish.
 */
package com.pribero;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

public class Dialog extends SherlockActivity{
	
	Button btnclose;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text);

		String title = getString(R.string.dialog);
		setTitle(title);

		// The text layout must contain both the text view and btnaboutus, or these lookups return
		// null.
		TextView textview = (TextView) this.findViewById(R.id.text);
		textview.setText(R.string.dialog_content);
		
		btnclose = (Button) findViewById(R.id.btnaboutus);
		
		btnclose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				finish();
			}
		});
	}
	

}
