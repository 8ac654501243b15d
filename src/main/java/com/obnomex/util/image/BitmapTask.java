/*
 * Runnable base for loading a bitmap; the getter reads the field under the task's lock.
 */
package com.obnomex.util.image;

import android.graphics.Bitmap;

public abstract class BitmapTask implements Runnable{
	protected Bitmap bitmap;

	public synchronized Bitmap getBitmap() {
		return bitmap;
	}
}
