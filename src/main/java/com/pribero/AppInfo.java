/*
 * Wraps an AppDetails and moves only its ContactList through object streams.
 */
package com.pribero;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AppInfo implements Serializable
{
	AppDetails appdetails ;

	public AppInfo(AppDetails app_details)
	{
		appdetails=app_details ;
	}

	/**
	 * Writes just the contact list, so readObject expects exactly that one object next in the
	 * stream.
	 */
	public void writeObject(ObjectOutputStream out)throws IOException
	{
		out.writeObject(appdetails.getContactList()) ;
	

	}
	
	public AppDetails readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
	{
	    AppDetails dtls = new AppDetails() ;  
	    dtls.setContactList((ContactList) in.readObject()) ; 
		return dtls ;

	}
	
}
