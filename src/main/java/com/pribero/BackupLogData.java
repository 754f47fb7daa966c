/*
 * Serializable list of FileDescription entries: addFile appends at the end, while insert adds at
 * the front and keeps at most five.
 */
package com.pribero;

import java.io.Serializable;
import java.util.ArrayList;

public class BackupLogData implements Serializable
{
	private ArrayList<FileDescription> filelist = new ArrayList<FileDescription>();
	
	public ArrayList<FileDescription> getFileList() {
		return filelist;
	}

	public void setFileList(ArrayList<FileDescription> FileList) {
		 filelist = FileList;
	}
	
	public void addFile(FileDescription fildes){
		
		filelist.add(fildes);
	}
	
	/**
	 * Example: with five entries, the new one goes to index 0, the old last entry moves to index
	 * 5, and the loop removes it.
	 */
	public void insert(FileDescription fildes)
	{
		
		filelist.add(0,fildes);
		
		if (filelist.size() > 5)
		{
			for(int i=filelist.size()-1;i>=5;i--)
			{
				filelist.remove(i);
			}
		}
		
		
	}
	
	
}
