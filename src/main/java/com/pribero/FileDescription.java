package com.pribero;

import java.io.Serializable;

/**
 * One backup on Gmail: attachment name, size already formatted for display, and sent time in epoch
 * milliseconds.
 */
public class FileDescription implements Serializable {

	private String filename;
	private String filesize;
	private long filedate;

	public FileDescription(String filename, String filesize, long filedate) {
		this.filename = filename;
		this.filesize = filesize;
		this.filedate = filedate;
	}

	public String getFilename() {
		return filename;
	}

	public String getFilesize() {
		return filesize;
	}

	public long getFiledate() {
		return filedate;
	}

}
