/*
 * Holds one URL's bitmap together with the tag it was loaded under. setBitmap stores a loaded
 * bitmap and records its byte size, and the release methods drop it and hand that size back so
 * ThumbsManager can lower its RAM count. Equality rests on the URL alone, so the manager's LRU
 * list finds and moves a thumb by URL.
 */
package com.obnomex.util.thumbs;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.util.concurrent.Future;

 public class Thumb  {
	
	/**
	 * Read once at class initialization, so later changes to ThumbsManager.debugLogging do not
	 * affect this class.
	 */
	private static final boolean DEBUG = ThumbsManager.debugLogging;
	
	private int bitmapWidth;
	private int bitmapHeight;
	private int sizeBytes; 
	private String url;
	private int hash; 
	private File cacheFile;
	private String tag; 
	private Future<?> loadTask; 
	private Bitmap bitmap;  
	
	Thumb(String u, String tag){  
		this.url = u;
		this.hash = hashOf(u);
		this.tag = tag; 			 
	}
	
	static int hashOf(String url){
		return url.hashCode();
	} 
	
	public synchronized int releaseWithoutRecycle(){
		return releaseBitmap(false); 
	}
	
	
	/**
	 * Releases the bitmap, recycling it if requested.
	 * @return size of the released bitmap in bytes, 0 if none was set
	 */
	public synchronized int releaseBitmap(boolean recycle){ 
		 
		if(bitmap != null){  
			if(DEBUG) 
				Log.i("Thumbs", "Thumb("+this.hashCode()+").releaseBitmap:" + (bitmap==null?"null":("Bmp["+bitmap.getWidth()+"x"+bitmap.getHeight()+"]"))); 
			if(recycle)
				this.bitmap.recycle();
	    	
			// The size recorded by setBitmap, not a fresh computation from the bitmap.
			int sz =sizeBytes;
			if(DEBUG && sz ==0)
				Log.e("Thumbs", "mSizeBytes == 0 !!!!!!!");
			bitmap = null;
			return sz;
		}
		return  0;
	} 
	 
	public synchronized Bitmap getBitmap() {
		
		if(bitmap != null){
			if(bitmap.isRecycled()){
			
				throw new IllegalStateException("getBitmap(RECYCLED)");
			}
		}
		return bitmap;
	}  
	
	 synchronized boolean setBitmap(Bitmap bmp) {
		 
		boolean ok = false;
		
		if( this.loadTask != null && this.loadTask.isCancelled()){ 
			// cancelled: the bitmap is not taken
		}else{
			loadTask = null;  
			this.bitmap = bmp;
		    if(DEBUG) 
		    	Log.i("Thumbs", "Thumb("+this.hashCode()+").setup:" + (bitmap==null?"null":("Bmp["+bitmap.getWidth()+"x"+bitmap.getHeight()+"]")));
		    
		    bitmapWidth = bmp.getWidth();
		    bitmapHeight = bmp.getHeight();
		    // Four bytes per pixel, matching ARGB_8888; a 100x50 bitmap counts 20,000 bytes.
		    sizeBytes = bitmapWidth * bitmapHeight * 4;
		    
		    ok = true;
		}
	   
	    return ok;
	}
	  
	/**
	 *  
	 * @param tag tag to compare
	 * @return true, if tags are equal
	 */
	public boolean matchesTag(String tag) {
		// ThumbsManager turns a null tag into an empty string before creating a thumb, so this.tag
		// is set for thumbs it makes.
		return this.tag.equals(tag);
	}
	
	File getFile(){
		return this.cacheFile; 
	}
	
	String getUrl(){
		return url;
	}
	
	int getSizeBytes(){
		return sizeBytes; 
	}

	//returns current size of the bitmap in bytes
	public synchronized int computeBitmapSize(){
		if(bitmap == null)
			return 0; 
		return bitmap.getWidth() *  bitmap.getHeight() * 4;
	}
	
	
	@Override
	public boolean equals(Object o) {
		try{
			Thumb thu = (Thumb) o;
			// A cheap hash check comes before comparing URLs; a null or non-Thumb argument throws
			// inside the try and yields false.
			if(thu.hash != hash)
				return false;  
			return this.url.equals(thu.url);
		}catch(Throwable t){
			return false; 
		}
	}
	
	@Override
	public int hashCode() {
		return hash;
	} 
}
