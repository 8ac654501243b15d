package com.obnomex.util.download;

import com.obnomex.events.EventBus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * 
 * Ein REAL existierender ZipDownload im Filesystem.
 * 
 */
public class ZipDirectory {
	
	private DownloadManager owner;
	ZipDownloadTask session;
	private boolean dirty = false; 
	private boolean readOnly = false;
	
	private String title = null;
	private String subtitle = null;
	
	private String primaryKey;
	private String secondaryKey;
	private String[] keys;
	private long updatedAt;
	private long stamp;
	private File packFile; 
	File dir;
	private File infoFile; //[sub of dir]
	/**
	 * Set to 0 after a reset or when the pack file exists, and to 3 when it is missing; a key or
	 * stamp change seen by a constructor deletes and resets the directory only while its pack file
	 * is still there (state 0, unfinished); a finished download (state 3) is kept.
	 */
	private int state;
	
	// values taken over by delete() when the directory is dirty
	private long newStamp;
	private String newSecondaryKey;
	private String newPrimaryKey;
	
	/**
	 * Construct local from the info file inside dir.
	 * @param owner
	 * @param dir
	 * @throws IOException
	 */
	ZipDirectory(DownloadManager owner, File dir) throws IOException{
		this.owner = owner;
		
		this.dir = dir;
		infoFile = new File(dir, "_zdlinfo_");
		
		this.readInfo(); //<<- fills all from file: infoFile
		
		// readInfo must run first because it sets packFile.
		if(packFile.exists()){
			state = 0;
		}else{
			state = 3;
		} 

	}
	
	/**
	 * Construct local; resets the directory if keys or stamp changed.
	 * @param owner
	 * @param cacheBase
	 * @param primaryKey
	 * @param secondaryKey
	 * @param lastUpdate
	 * @throws IOException
	 */
	ZipDirectory(DownloadManager owner, File cacheBase, String primaryKey, String secondaryKey, long lastUpdate) throws IOException{
	
		// Reads cacheBase itself as the directory, so its info file must exist or IOException is
		// thrown.
		this(owner,cacheBase);
		this.dirty = !this.primaryKey.equals(primaryKey) || !this.secondaryKey.equals(secondaryKey) || this.stamp != lastUpdate;
		this.newStamp = lastUpdate;
		this.newSecondaryKey = secondaryKey;
		this.newPrimaryKey = primaryKey; 
		if(this.state == 0 && dirty){
		
			// delete() must run first: it cancels the session, removes the directory and, being
			// dirty, adopts the new keys. resetWithKey then rebuilds the paths under cacheBase's
			// parent with the same name.
			delete();
			resetWithKey(cacheBase.getParentFile(), cacheBase.getName(), primaryKey, secondaryKey, lastUpdate);
		 
		} 
		
	}  

	/**
	 * Fresh state for directory dir/id; nothing is read from disk. With a null dir, dir, packFile
	 * and infoFile stay null.
	 */
	ZipDirectory(DownloadManager owner, File dir, String id,
				 String primaryKey, String secondaryKey, long lastUpdate) {
		this.owner = owner;
		resetWithKey(dir, id, primaryKey, secondaryKey, lastUpdate);
	}
	
	/**
	 * Jagged Key Schema Constructor; resets the directory if the stored primary key
	 * is none of providerKeys or the secondary key or stamp changed.
	 * @param owner
	 * @param dir
	 * @param providerKeys
	 * @param collectionProviderKey
	 * @param lastUpdate
	 */
	ZipDirectory(DownloadManager owner,File dir,  String[] providerKeys, String collectionProviderKey, long lastUpdate) throws IOException{
	
		this(owner,dir);
		
		// This local shadows the field and is copied into this.dirty below.
		boolean dirty = ! this.secondaryKey.equals(collectionProviderKey) || this.stamp != lastUpdate;
		
		boolean hit = false;
		// The stored primary key must equal one of providerKeys; an empty array always counts as a
		// miss.
		for(int i=0;i<providerKeys.length;i++){
			if(this.primaryKey.equals(providerKeys[i])){
				hit =true;
				break;
			}
				
		}
		
		dirty = dirty || !hit ;
		
		this.dirty = dirty;
		this.newStamp = lastUpdate;
		this.newSecondaryKey = collectionProviderKey;
		// A null new primary key means a dirty delete() clears primaryKey; it stays null until
		// selectKey picks one from keys.
		this.newPrimaryKey = null; 
		
		if(this.state == 0 && dirty){
 
			delete();
			resetWithKeys(dir.getParentFile(), dir.getName(), providerKeys, collectionProviderKey, lastUpdate);
		 
		} 
		
	}
	
	ZipDirectory(DownloadManager owner, File dir, String id, String[] providerKeys,
				 String secondaryKey, long lastUpdate) {
		this.owner = owner;
		resetWithKeys(dir, id, providerKeys, secondaryKey, lastUpdate);
	}
	
	public static String eventNameFor(int id){
		return "pdfZipEvent" + "-" + id;
	}

	/**
	 * Scales the given value by the download progress of the session.
	 */
	public synchronized int scaleValue(int scale){
		
		if(this.state == 0)
			return 0;
		if(this.state == 3)
			return scale;
		if(this.session != null)
			return (scale * session.getProgress())/session.getMaxProgress();
		
		return 0;
	}
	
	/**
	 * Reuses the existing session; recreate only matters when a new ZipDownloadTask is built.
	 */
	public  synchronized DownloadItem openSession(boolean enqueue) { 
		
		if( session == null ){
			this.session = new ZipDownloadTask(owner, this, enqueue);
		}
		
		if(session.isCancelRequested()){
			//cancel was remote, need to start fresh
			if(dir != null)
				if(DownloadManager.deleteRecursive(dir)){
					this.state = 0;
					this.session = null;
					this.session = new ZipDownloadTask(owner, this, enqueue);
				}
			
			
		}
		
		return session;
		
	}
	
	/**
	 * The owner is told before session is cleared, because it receives the session being removed.
	 */
	synchronized void releaseSession(){
		owner.onDownloadRemoved(session);
		session = null;
		this.state = 0;
	}
	
	
	
	/**
	 * Resets state to 0 and switches to a single primary key, clearing keys; a null dir leaves the
	 * previous paths unchanged.
	 */
	void resetWithKey(File dir, String id,
							 String primaryKey, String secondaryKey, long lastUpdate){
		
		//reset!
		this.state = 0;
		
		if(dir != null){
			this.dir = new File(dir, id);
			this.packFile = new File(this.dir, "_pack_");
			infoFile = new File(this.dir, "_zdlinfo_");
		}
		this.primaryKey = primaryKey;  
		this.keys = null;
		this.secondaryKey = secondaryKey;
		this.stamp = lastUpdate;
	}
	
	/**
	 * Like resetWithKey, but for a key list; primaryKey stays null until selectKey picks one.
	 */
	void resetWithKeys(File dir, String id,
			String[] primaryKeys, String secondaryKey, long lastUpdate){
	
		//reset!
		this.state = 0;
		
		if(dir != null){
			this.dir = new File(dir, id);
			this.packFile = new File(this.dir, "_pack_");
			infoFile = new File(this.dir, "_zdlinfo_");
		}
		this.primaryKey = null;  
		this.keys = primaryKeys;
		this.secondaryKey = secondaryKey;
		this.stamp = lastUpdate;
	}
    
	public void setTitle(String title){
		this.title = title;
	}
	
	public void setSubtitle(String subtitle){
		this.subtitle = subtitle;
	}
	
	
	public void setReadOnly(boolean readOnly){
		this.readOnly = readOnly;
	} 
	
	/**
	 * dir must not be null; listFiles returns null when dir does not exist. The info file is never
	 * listed, and a null prefix or suffix means no filtering on it.
	 */
	public File[] listEntries(final String startingWith, final String endingWith) {
		
		return this.dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if(filename.equals("_zdlinfo_"))
					return false;
			
				if(startingWith != null){
					if(!filename.startsWith(startingWith))
						return false;
				}
				
				if(endingWith != null){
					if(!filename.endsWith(endingWith))
						return false;
				}
				
				return true;
			}
		});
		
	}

	public File getDir(){
		return this.dir;
	}
	
	/**
	 * Ignored when keys is null; an idx past the end keeps the current key, and a negative idx
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void selectKey(int idx) { 
		if(this.keys != null)
			this.primaryKey = idx>=keys.length?primaryKey:this.keys[idx];
	}
	
	/**
	 * @return - can be null!
	 */
	public synchronized DownloadItem getSession() {
		return session;
	} 

	void setState(int state){
		this.state = state;
	}
	 
	public String getEventName(){
		return eventNameFor(this.getId());
	}

	public String getTitle() {
		return title;
	}
	
	public String getSubtitle(){
		return subtitle;
	}
	
	public String[] getKeys() {
		return keys;
	}
	
	public String getName(){
		return this.dir.getName();
	}
	
	public File getCacheDir(){
		return new File(this.dir, "cache");
	}
	
	/**
	 * A name is either a plain number or a number plus a 12-character suffix, e.g.
	 * "42.preview.zip" gives 42; anything else gives -1.
	 */
	public int getId() {
		
		try {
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
	
	public int getState(){
		return this.state;
	}
	
	public long getUpdatedAt() {
		return updatedAt;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public File getPackFile() {
		return packFile;
	}
	
	
	
	public long getStamp(){
		return this.stamp;
	}
	
	public boolean isPreview(){
		return this.getName().endsWith(".preview.zip");
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}

	public File[] listContents() {
		
		return this.dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if(filename.equals("_zdlinfo_"))
					return false;
			
				return true;
			}
		});
	}
	
	//reload
	void readInfo() throws IOException{
		// The read order must match writeInfo: pack file name, primary key, secondary key,
		// updatedAt, stamp. A missing or short file throws IOException.
		DataInputStream dis = new DataInputStream(new FileInputStream(this.infoFile));
		try {
		this.packFile = new File(this.dir, dis.readUTF());
		this.primaryKey =  dis.readUTF();
		this.secondaryKey = dis.readUTF();
		this.updatedAt =  dis.readLong(); 
		this.stamp = dis.readLong();
		
		} finally {
		dis.close();
		}
	}
	
	/**
	 * Creates dir (not its parents) and, in state 0, an empty pack file. primaryKey and
	 * secondaryKey must not be null, since writeUTF rejects null.
	 */
	void writeInfo() throws IOException{
		if(!this.dir.exists()){
			this.dir.mkdir();
		}
		
		if(this.state == 0 && !this.packFile.exists())
			this.packFile.createNewFile();
		
		
		if(!this.infoFile.exists()){
			this.infoFile.createNewFile(); //now exists
		}
		 
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(this.infoFile));
		
		
		try {
		dos.writeUTF(this.packFile.getName()); //local
		dos.writeUTF(this.primaryKey);
		dos.writeUTF(this.secondaryKey);
		dos.writeLong(this.updatedAt);
		dos.writeLong(this.stamp);
		
		} finally {
		dos.close();
		}
		
	}	
	
	/**
	 * Delete
	 * DOES NOT MOVE URLCACHE (responsibility of others)
	 * @return result of deleting the directory
	 */
	public synchronized boolean delete(){
		// A null dir counts as deleted and posts no event.
		if(dir == null)
			return true;
		// Any session is cancelled and reported to the owner before the directory is removed.
		if(session != null){
			
			
			session.cancelDownload();
			
			owner.onDownloadRemoved(session);
		}
		
		session = null;
		boolean ok  = DownloadManager.deleteRecursive(this.dir);
		
		// dirty is set only by a constructor that saw changed keys or stamp; the new values are
		// adopted once and the flag is cleared.
		if(dirty ){ //quasi-update-happened
			stamp = this.newStamp;
			secondaryKey = this.newSecondaryKey;
			primaryKey = this.newPrimaryKey;
			dirty = false;
		}
		
		// Posted even when the deletion failed.
		EventBus.post("evZipDirRemoved", this);
		
		return ok;
	}

	
}
