/*
 * Builds an ImageCache with a 20 MiB bitmap budget, the given directory and two cached thread
 * pools.
 */
package com.obnomex.util.image;

import android.content.Context;

import java.io.File;
import java.util.concurrent.Executors;

public class ImageCacheFactory {
	public ImageCache createCache(Context ctx, File dir){
		ImageCache result = new ImageCache();
		// 20*1024*1024 is 20,971,520, in the same bytes that BitmapLruCache.sizeOf reports.
		result.bitmapCache = new BitmapLruCache(20*1024*1024);
		result.cacheDir = dir;
		result.executor = Executors.newCachedThreadPool();
		result.loadExecutor = Executors.newCachedThreadPool();
		return result;
	}
}
