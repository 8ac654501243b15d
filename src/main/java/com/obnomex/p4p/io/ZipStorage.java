package com.obnomex.p4p.io;

import java.io.File;

/**
 * The directory that holds the downloaded issue zips.
 */
public class ZipStorage {

	private static File baseDir;

	public static void setBaseDir(File dir) {
		baseDir = dir;
	}

	public static File getBaseDir() {
		return baseDir;
	}
}
