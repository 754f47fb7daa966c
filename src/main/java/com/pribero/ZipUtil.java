package com.pribero;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	// Zips the files of dir (and of its sub folders) into zip, named relative to dir.
	public static void zipDirectory(File dir, File zip) throws IOException {
		// The zip file is closed even when reading a file fails.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try {
			zip(dir, "", out);
		} finally {
			out.close();
		}
	}

	private static void zip(File dir, String prefix, ZipOutputStream out) throws IOException {
		File[] files = dir.listFiles();
		// listFiles gives null for a non-directory or an unreadable one, which is zipped as
		// nothing.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Entry names use / between folders, e.g. sub/a.txt for dir/sub/a.txt. Empty
				// folders get no entry.
				zip(file, prefix + file.getName() + "/", out);
			} else {
				out.putNextEntry(new ZipEntry(prefix + file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		}
	}

	/**
	 * Writes each entry under dir and creates its parent folders; existing files are overwritten.
	 */
	public static void unzip(File zip, File dir) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					// copy stops at the end of the current entry, because ZipInputStream returns
					// -1 there.
					copy(in, out);
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Children go first, since File.delete fails on a folder that is not empty. Failures are
	 * ignored.
	 */
	public static void DeleteRecursive(File fileOrDirectory) {
		File[] children = fileOrDirectory.listFiles();
		if (children != null) {
			for (File child : children) {
				DeleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Neither stream is closed here; the callers close them.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

}
