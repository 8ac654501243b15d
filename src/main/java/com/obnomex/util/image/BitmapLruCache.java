/*
 * Bounds a cache of bitmap tasks by estimated memory, counting four bytes per pixel.
 */
package com.obnomex.util.image;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapLruCache extends LruCache<String, BitmapTask>{
	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String url, BitmapTask task) {
		Bitmap b = task.getBitmap();
		// A task without a bitmap has size 0; a 100 by 50 bitmap counts 20,000 toward maxSize.
		if(b == null)
			return 0;		
		return b.getWidth()*b.getHeight()*4;		
	}
	
}
