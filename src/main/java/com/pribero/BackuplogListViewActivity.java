/*
 * Shows the backup log as a list. onCreate sets up an action bar with a custom title view and
 * reads the serialized log from external storage through openLogStream and BackupDataHandler. It
 * then binds the log's FileDescription list to OrderAdapter, which fills each row with name, size
 * and a date from getDate. If the file is missing or can't be read, no adapter is set and the list
 * stays empty.
 */
package com.pribero;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class BackuplogListViewActivity extends SherlockListActivity 
{
	
    private OrderAdapter m_adapter;

    ArrayList<FileDescription> m_orders;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The theme is set before super.onCreate so it applies to the window and action bar
		// created afterwards.
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		
		ActionBar bar = getSupportActionBar(); 
		// Only the title bit is in the mask, so this clears the title and leaves other display
		// options unchanged.
		bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE); 
		bar.setDisplayHomeAsUpEnabled(false); 
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
			
		LayoutInflater inflator = (LayoutInflater) this
				.getSystemService(this.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.titleview, null);
		bar.setCustomView(v);
		
		// Fixed path under the external storage root; ExpireNotificationPage reads the same file.
		File file = new File(Environment.getExternalStorageDirectory(), "/Z1 Contacts Backup Restore/backuplog.txt");
		
		if (file.exists())
		{
            try 
            {
                BackupLogData bkLogdata = new BackupLogData();
                ObjectInputStream inputStream = openLogStream(file);
                BackupDataHandler hndlr = new BackupDataHandler(bkLogdata);
                // readObject returns a new BackupLogData, replacing the empty one passed to the
                // handler.
                bkLogdata=hndlr.readObject(inputStream);
                inputStream.close();
                m_orders=bkLogdata.getFileList();

                m_adapter = new OrderAdapter(this,R.layout.backuplog, m_orders);
                setListAdapter(m_adapter);

            } catch(Exception e) {
                // Any read or class-filter failure is only printed, and the activity is left
                // without a list adapter.
                e.printStackTrace();
            }
        }
		

	}

	/**
	 * Binds FileDescription entries to rows of the backuplog layout, keeping its own reference to
	 * the list it was given.
	 */
	private class OrderAdapter extends ArrayAdapter<FileDescription> 
	  {
             private ArrayList<FileDescription> items;

            public OrderAdapter(Context context, int textViewResourceId, ArrayList<FileDescription> items) 
            {
                    super(context, textViewResourceId, items);
                    this.items = items;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) 
            {
                    View v = convertView;
                    // A row is inflated only when there is no recycled view to reuse.
                    if (v == null) 
                    {
                        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.backuplog, null);
                     
                            
                    }
                    FileDescription o = items.get(position);
                    // A null entry leaves the row as inflated or recycled, so a reused view keeps
                    // its earlier text.
                    if (o != null) 
                    {
                            TextView tt = (TextView) v.findViewById(R.id.toptext);
                            TextView bt = (TextView) v.findViewById(R.id.toptext1);
                            TextView ttdate = (TextView) v.findViewById(R.id.txtDate);
                 
                            if (tt != null){
                                tt.setText(o.getFilename());
                            }
                            
                            if (bt != null){
                          	  bt.setText(o.getFilesize());
                            }
                            
                            if(ttdate != null){
                            	
    	                			// hh gives a 12-hour clock and aaa adds the AM/PM marker.
    	                			ttdate.setText(getDate(o.getFiledate(),"MMM dd, hh:mm aaa"));
                            }
                    }
                    return v;
            }
            
            
    }
	
	/**
	 * Opens the log with class resolution limited to java.util.ArrayList, java.lang types and
	 * com.pribero types; any other class name in the stream throws InvalidClassException before
	 * that class is loaded.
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
	 * Formats epoch milliseconds with the given SimpleDateFormat pattern in the default locale and
	 * time zone.
	 */
	public static String getDate(long milliSeconds, String dateFormat)
    {
        DateFormat formatter = new SimpleDateFormat(dateFormat);
     
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }
	

}
