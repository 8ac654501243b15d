/*
 * Holds one lazily created image cache: a size-bounded cache of bitmap tasks, a cache directory
 * and two executors. The static factory fills in all of them.
 */
package com.obnomex.util.image;

import android.content.Context;

import androidx.collection.LruCache;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class ImageCache {

    protected static ImageCacheFactory factory = new ImageCacheFactory();
    protected static ImageCache instance;
    protected LruCache<String, BitmapTask> bitmapCache;
    protected File cacheDir;
    protected ExecutorService executor, loadExecutor;

    public static void init(Context ctx, File dir) {
        // Only the first call creates the cache; later calls ignore their context and directory.
        if (instance == null) {
            instance = factory.createCache(ctx, dir);
        }
    }
}
