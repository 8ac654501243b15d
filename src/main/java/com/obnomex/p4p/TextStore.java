package com.obnomex.p4p;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * The text pages named in the app config (privacy, terms of use, imprint), kept as files whose
 * modification time is the page's modification date.
 */
public class TextStore {

	private final File dir;

	public TextStore(File dir) {
		this.dir = dir;
	}

	public boolean needsUpdate(String name, Date modified) {
		File file = new File(dir, name);
		return !file.exists() || file.lastModified() < modified.getTime();
	}

	public synchronized void store(String name, String text, Date modified) {
		File file = null;
		try {
			dir.mkdirs();
			file = new File(dir, name);
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(text.getBytes("utf-8"));
			} finally {
				out.close();
			}
			file.setLastModified(modified.getTime());
		} catch (Throwable t) {
			if (file != null) {
				file.delete();
			}
		}
	}

	/**
	 * The stored text, or null when the page was never stored.
	 */
	public synchronized String loadText(String name) {
		try {
			File file = new File(dir, name);
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				while (read < data.length) {
					read += in.read(data, read, data.length - read);
				}
			} finally {
				in.close();
			}
			return new String(data, "utf-8");
		} catch (Throwable t) {
			return null;
		}
	}
}
