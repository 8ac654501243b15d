package com.obnomex.util.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;

import com.obnomex.p4p.App;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;

/**
 * Process-wide singleton created by init; keeps thumb bitmaps in memory under a byte limit and
 * releases the least recently used first.
 */
public class ThumbsManager {

	
	
	/**
	 * Limits are in kilobytes; init multiplies them by 1024, so 15000 kb becomes 15,360,000
	 * bytes.
	 */
	public static int defaultRamLimitKb = 15000;
	public static int defaultDiskLimitKb = 100000;//100MB
	public static int defaultSizePx = 1024;
	public static int defaultPreviewPx = 700; 
	public static int defaultThreads = 1; 
	
	public static boolean debugLogging = false; 

	private static ThumbsManager instance;
	
	
	/**
	 * Replaces any existing instance, using the static defaults as they are at call time.
	 */
	public static void initDefault(Context context, File cache) {
		
		init(context, cache,
				defaultRamLimitKb, defaultDiskLimitKb,
				defaultSizePx, defaultThreads, defaultPreviewPx);
		
	}
	
	/**
	 * 
	 * @param context context
	 * @param cache base directory of the disk cache, may be null
	 * @param ramLimitKb int ramlimit
	 * @param diskLimitKb int disklimit
	 * @param touchpadPx int touchpadPx
	 * @param threads int threads
	 * @param previewPx int previewPx
	 */
	public static void init(Context context, File cache,
			int ramLimitKb, int diskLimitKb, int touchpadPx, int threads, int previewPx) { 

		// A second call shuts the old instance down first; getInstance throws until the first call
		// has finished.
		if (context == null)
			throw new IllegalArgumentException(
					"ThumbsManager.init(...): context MAY NOT be null");

		if(debugLogging)
			Log.i("Thumbs", "init(...)");
		if (instance != null) {
			if(debugLogging) 
				Log.i("Thumbs", "clear old instance");
			// this is a reset
			instance.shutdown();
			instance = null;
			System.gc(); 
		}

		ThumbsManager mgr = new ThumbsManager();
		

		
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null cache leaves cacheDir null; deleteRecursively then catches the failure and
		// returns false.
		mgr.cacheDir = cache == null?null:new File(cache, ".thumbs"); 
		// Multiplied as int, so only kb values up to 2,097,151 give the right byte count.
		mgr.ramLimitBytes = ramLimitKb * 1024;
		mgr.diskLimitBytes = diskLimitKb * 1024;
		
		
		long kept = (mgr.diskLimitBytes * 60L) / 100L;
		// Deletes the .thumbs directory on every init while external storage is mounted;
		// diskCleared is still false on a fresh manager.
		mgr.diskCleared = mgr.clearDiskCache();

		// Assigned last, after the old instance was shut down and the new one set up.
		instance = mgr;

	}	
	
	
	private ExecutorService executor;
	
	private long ramLimitBytes; 
	
	private long diskLimitBytes;
	private boolean diskCleared = false; 
	private int usedRamBytes = 0;
	private File cacheDir;
	
	private LinkedList<Thumb> lruThumbs = new LinkedList<Thumb>();
	private HashSet<File> pendingFiles = new HashSet<File>();
	
	private HashMap<String, Thumb> thumbsByUrl = new HashMap<String, Thumb>();
	
	
	private ThumbsManager() {
	}
	
	/**
	 * Moves thu to the tail of lruThumbs, the most recently used end; remove matches by url
	 * through Thumb.equals, and eviction starts at the head.
	 */
	private synchronized void markUsed(Thumb thu) {
	
	
		thumbsByUrl.put(thu.getUrl(), thu);
			
		lruThumbs.remove(thu);
		lruThumbs.add(thu);
		
		pendingFiles.remove(thu.getFile());
	}

	/**
	 * True when dir was an existing directory, even if some deletions failed; false for a missing
	 * path, a plain file, or any thrown error, including a null dir.
	 */
	private static boolean deleteRecursively(File dir){
		
		try{
			
			if(dir.exists() && dir.isDirectory()){
				
				File[] files = dir.listFiles();
				if(files != null){ 
					for(int i=0;i<files.length;i++){ 
						File f = files[i];
						if(f.isDirectory()){ 
							deleteRecursively(f); 
						}else{
							f.delete();
						}
					} 
				} 
				dir.delete(); 
				return true;
			}
			
			return false;
			 
		}catch(Throwable t){
			return false;
		}
	}
	
 
	/**
	 * 
	 * @return ThumbsManager instance
	 * @throws IllegalStateException, if Uninitialized
	 */
	public static ThumbsManager getInstance() { 
		
		if (instance == null)
			throw new IllegalStateException("ThumbsManager NOT initialized properly!");

		return instance;
	}
	

	/**
	 * True after any deletion attempt, even if nothing was deleted; false when storage is not
	 * mounted or the cache was already cleared.
	 */
	private boolean clearDiskCache() {

		if (!isExternalStorageMounted() || this.diskCleared)
			return false;
	
		try {
			ThumbsManager.deleteRecursively(this.cacheDir);
			
			return true;
		} catch (Throwable t) {
			//ignore...
			return false;
		}

	}
 

	private static final boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
 
	/**
	 * Returns the cached thumb at once when its tag matches and its bitmap is present. Otherwise
	 * it returns a thumb without a bitmap and starts a load; the callback fills the thumb in,
	 * notifies listener and releases older bitmaps to stay within the RAM limit.
	 */
	public synchronized Thumb getThumb(final String url, final String tagValue, final ThumbListener listener) {
	
		if(debugLogging)
			Log.i("Thumbs", "getThumb( url=" + url + "; tag=" + tagValue + " >>");
	
		Thumb t = this.thumbsByUrl.get(url);
		String tag = (tagValue == null?"":tagValue);
		
		// A tag mismatch replaces the existing Thumb object with a new one carrying the new tag.
		if(t != null && t.matchesTag(tag) && t.getBitmap() != null){
			
			markUsed(t);
			
			return t;
		}
		
		if( t == null || !t.matchesTag(tag) ){ 
			
			t = new Thumb(url, tag);
			this.thumbsByUrl.put(url,t);
		} 
		
		
		//Glide
		com.bumptech.glide.BitmapTypeRequest<String> l = Glide.with(App.getInstance().getApplicationContext()).load(url).asBitmap();
		l.signature(new com.bumptech.glide.signature.StringSignature(tag));
		l.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
		l.into(new SimpleTarget<Bitmap>() {

			@Override
			public void onResourceReady(Bitmap bmp, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation) {
				
				// Looked up again at delivery time, since the map entry may have been replaced
				// while loading.
				Thumb thumb = ThumbsManager.this.thumbsByUrl.get(url);
				if(thumb==null)
					thumb = new Thumb(url,tag);
				
				thumb.setBitmap(bmp);
				
				// listener must not be null; it is called before older bitmaps are released.
				listener.onThumbLoaded(thumb);
				// ensureFreeRam recounts usedRamBytes from lruThumbs, so this running total only
				// holds until that call.
				addUsedRam(thumb.computeBitmapSize());
				markUsed(thumb);
				// The new thumb is already at the tail, so older bitmaps are released before it.
				ensureFreeRam(0);
				
			}
			
		});
	
		return t;

	}//getThumb
	

	public void shutdown() {
		
			if(executor != null)
				executor.shutdown();
	}
	
	
	/**
	 * Recounts usage from the bitmaps actually held, then releases from the least recently used
	 * end until bytes fits under ramLimitBytes. Example: limit 15,360,000, used 14,000,000, bytes
	 * 3,145,728; thumbs are released until used is at most 12,214,272.
	 */
	synchronized void ensureFreeRam(int bytes) { 
		
		
		
		this.usedRamBytes  = 0;
		
		for(int i=0;i<this.lruThumbs.size();i++)
			usedRamBytes += this.lruThumbs.get(i).computeBitmapSize();
		
		// release least recently used bitmaps until the requested bytes fit into the limit
		for (int i = 0; i < this.lruThumbs.size()  && (bytes > ramLimitBytes - usedRamBytes); i++) {
			Thumb t = this.lruThumbs.get(i);
			// Released thumbs stay in lruThumbs and thumbsByUrl without a bitmap, return 0 on
			// later passes, and are loaded again by the next getThumb.
			int sz = t.releaseWithoutRecycle();
			
			this.usedRamBytes = this.usedRamBytes  - sz;
			 
			
			if(debugLogging && sz > 0)
				Log.i("Thumbs", "ensureFreeRam(" + bytes + ") >> RELEASED_Thumb("+this.lruThumbs.get(i).hashCode()+")_idx_(i="+i+" of " + this.lruThumbs.size() + "): " + sz + " >> USED: " + this.usedRamBytes);
	
			
		}
	 
	}
	
	
	synchronized void addUsedRam(int sz) {
		this.usedRamBytes = usedRamBytes + sz;
	}
	
	/**
	 * Loads url straight into imageView for fragment f; this skips thumbsByUrl and the RAM
	 * accounting.
	 */
	public void loadImage(Fragment f, String url, String unique, ImageView imageView){
	 	if(debugLogging)
			Log.i("Thumbs", "loadImage( url=" + url + "; tag=" + unique + " >>");
	
		DrawableRequestBuilder l = Glide.with(f).load(url);
		
		l.signature(new com.bumptech.glide.signature.StringSignature(unique));
		l.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
		l.into(imageView);
	}  
	
	/**
	 * Same as loadImage, with cl attached to the request.
	 */
	public void loadImageWithListener(Fragment f, String url, String unique, ImageView imageView, RequestListener<? super String, com.bumptech.glide.load.resource.drawable.GlideDrawable> cl){
	 	if(debugLogging)
			Log.i("Thumbs", "loadImage( url=" + url + "; tag=" + unique + " >>");
	
		DrawableRequestBuilder l = Glide.with(f).load(url);
		l.listener(cl);
		l.signature(new com.bumptech.glide.signature.StringSignature(unique));
		l.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
		l.into(imageView);
	}  
	
}
