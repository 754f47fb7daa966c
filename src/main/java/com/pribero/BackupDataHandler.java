/*
 * Moves the file list of a BackupLogData through object streams as one ArrayList, and builds a
 * fresh BackupLogData when reading.
 */
package com.pribero;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class BackupDataHandler
{
	BackupLogData filedetails ;

	public BackupDataHandler(BackupLogData file_details)
	{
		filedetails=file_details ;
	}

	public void writeObject(ObjectOutputStream out)throws IOException
	{
		out.writeObject(filedetails.getFileList()) ;
	

	}
	
	public BackupLogData readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
	{
		BackupLogData dtls = new BackupLogData();
	    // The cast is unchecked, so element types are only checked when entries are later used as
	    // FileDescription.
	    dtls.setFileList((ArrayList<FileDescription>) in.readObject()) ; 
		return dtls ;

	}
	
}
