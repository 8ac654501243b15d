/*
 * Disk cache of page thumbnails, stored as PNG data in files named "<index>.thumb" inside a
 * "cache/" subdirectory. File objects for indices 1 to 1023 are memoized in an array, and other
 * indices get a new File on each call. open returns null if construction throws, and the save and
 * load methods swallow errors.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class ThumbnailCache {
	protected File cacheDir;

	protected File[] thumbFiles = new File[1024];

	protected ThumbnailCache(File dir) {
		cacheDir = new File(dir, "cache/");
		if (!cacheDir.exists()) {
			cacheDir.mkdir();
		}
	}

	public static ThumbnailCache open(File f) {
		try {
			return new ThumbnailCache(f);
		} catch (Throwable t) {
			return null;
		}

	}

	private File thumbFile(int idx) {
		File f = null;
		// Index 0 and indices of 1024 or more bypass the array; for example, index 0 always maps
		// to a freshly built "0.thumb".
		if (idx > 0 && idx < 1024) {
			f = thumbFiles[idx];
		}
		if (f != null) {
			return f;
		}
		f = new File(cacheDir, fileName(idx));
		if (idx > 0 && idx < 1024) {
			thumbFiles[idx] = f;
		}
		return f;
	}

	private String fileName(int idx) {
		return Integer.toString(idx) + ".thumb";
	}

	public void saveThumb(int idx, Bitmap b) {
		FileOutputStream fos = null;
		try {
			File tf = thumbFile(idx);
			fos = new FileOutputStream(tf);
			// PNG is lossless, so the quality value 80 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 80, fos);
		} catch (Throwable t) {

		} finally {
			try {
				fos.close();
			} catch (Throwable t2) {

			}
		}
	}

	public boolean hasThumb(int idx) {
		return thumbFile(idx).exists();
	}

	public Bitmap loadThumb(int idx) {
		final String tfp = thumbFile(idx).getAbsolutePath();
		Bitmap b = null;
		try {
			// decodeFile returns null for a missing or undecodable file, so a null result means no
			// usable thumbnail.
			b = BitmapFactory.decodeFile(tfp);
		} catch (Throwable t) {

		}
		return b;
	}
}
