/*
 * Stands in for a ZipDirectory when only a preview is wanted. Both constructors pass a null base,
 * so the super constructor sets keys and stamp but no files. Every file, session and state method
 * is overridden to return an empty or fixed value, and name, id and event name come from the
 * stored previewDirName rather than dir.
 */
package com.obnomex.util.download;

import java.io.File;

// ZipDirectory without a directory of its own; it lists nothing and can not be deleted
class PreviewZipDirectory extends ZipDirectory {
	
	String name;
	
	PreviewZipDirectory(DownloadManager owner, File cacheBase, String previewDirName, String primaryKey,
							   String secondaryKey, long stamp){
		super(owner, cacheBase, previewDirName, primaryKey, secondaryKey, stamp);
		this.name = previewDirName;
		
	}
	
	PreviewZipDirectory(DownloadManager owner, File cacheBase, String previewDirName, String[] keys,
							   String secondaryKey, long stamp){
		super(owner, cacheBase, previewDirName, keys, secondaryKey, stamp);
		this.name = previewDirName;
		
	}
	
	public static String eventNameFor(int id){
		return "pdfZipEvent" + "-" + id;
	}
	
	@Override
	public synchronized DownloadItem openSession(boolean enqueue){
		// A new inert item on each call; it never starts, reports 0 of 1000 progress and points
		// back to this directory.
		DownloadItem di = new DownloadItem() {
			@Override
			public void stop() {	
			}
			@Override
			public int getProgress() {
				return 0;
			}
			@Override
			public boolean start() {
				return false;
			}
			
			@Override
			
			public ZipDirectory getDownload() {
				return PreviewZipDirectory.this;
			}
			
			@Override
			public void addProgressListener(DownloadProgressListener listener) {
				
				}
			@Override
			public void addListener(DownloadStatusListener listener) {
				
			}
			@Override
			public int getMaxProgress() {
				return 1000;
			}
		
			
		};
			return di;
	}	
	@Override
	public synchronized int scaleValue(int value){
		return 0;
	}
	
	@Override
	public synchronized DownloadItem getSession(){ 
		return null;
	}
	
	@Override
	void setState(int state){
	}
	
	@Override
	public synchronized boolean delete(){
		// Nothing on disk belongs to this object, so deleting succeeds without any work.
		return true;
	}

	 @Override
	  public File[] listEntries(String startingWith, final String endingWith) {
	      return new File[0];
	  }
	 
	 @Override
	  public void selectKey(int idx) { 
	  }
	 
	@Override
	public String getEventName() {
		// For id 42 this gives "pdfZipEvent-42".
		return eventNameFor(this.getId());
	}
	
	@Override
	public String getName(){ 
		return name;
	}
	
	@Override
	public int getId(){
		
		try {
			// Plain numbers parse directly; otherwise the 12-character ".preview.zip" suffix is
			// cut, so "42.preview.zip" gives 42, and anything else, a short or null name included,
			// gives -1.
			return Integer.parseInt(getName());
		} catch (Throwable e) {
			try {
				return Integer.parseInt(getName().substring(0,
						getName().length() - 12));
			} catch (Throwable t) {
				return -1;
			}
		}		
	}
	
	@Override
	public File getCacheDir(){
		return null;
	}
	
	@Override
	public int getState(){
		return 0;
	}

 
  
  @Override
  public boolean isPreview() {
     return this.getName().endsWith(".preview.zip");
  }
  
	  @Override
	  public File[] listContents() {
	      return new File[0];
	   }
	  
	
}
