/*
 * Keeps the local cache of cloud key/values and files for one app and account, persists both as
 * encrypted record files and applies the results of sync tasks. A single static instance is built
 * by the factory through refresh(); startInit() then queues an init task that loads both stores
 * and requests a sync. Init, sync and merge tasks run one at a time in submission order on a
 * single-threaded executor, while file downloads use a separate cached pool. Every method that
 * touches the two maps is synchronized on the manager, and the map getters return copies.
 * applySync replaces or merges the maps, saves everything and posts a sync event.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudManager {
	private static CloudManager instance;
	private static CloudManagerFactory factory=new CloudManagerFactory();
	/**
	 * Volatile so isReady() on another thread sees the flag set at the end of InitTask.
	 */
	private volatile boolean initialized=false;
	private InitTask initTask;

	protected HashMap<String,CloudFile> files=new HashMap<>();
	protected HashMap<String,CloudKeyValue> keyValues=new HashMap<>();
	protected final File cacheDir;
	protected final File kvDir;
	protected final File fileDir;
	protected final String appName;
	protected final String encryptionKey;
	protected final String contentUrl;
	protected final String appId;
	protected final String ssoId;
	protected final String authQuery;
	protected final String kvStoreUrl;
	protected final String addUrl;
	protected final String delUrl;
	protected final String mergeUrl;
	protected final String basePath;
	protected final String indexPath;
	private ExecutorService taskExecutor;
	private ExecutorService downloadExecutor;

	public static void setFactory(CloudManagerFactory factory) {
		CloudManager.factory = factory;
	}

	private void reset() {
	}

	public static boolean isReady()
	{
		return instance!=null && instance.initialized;
	}

	private class InitTask implements Runnable {
		@Override
		public void run() {
			try {
				// Key/values are loaded before files, and only then is an incremental sync queued;
				// that sync runs after this task returns because the task executor has one thread.
				loadKeyValues();
				loadFiles();
				requestIncrementalSync();
			} catch (Throwable t) {
				// Any failure while loading or queuing is reported and answered with a full sync,
				// and the manager is still marked initialized below.
				CloudManagerErrorEvent.managerError(CloudManager.this, t);
				requestFullSync();
			}
			CloudManager.this.initialized=true;
			EventBus.post("evCloudManagerInitialized",CloudManager.this);
			CloudManager.this.initTask=null;
		}
	}

	private class MergeToSsoTask implements Runnable {
		MergeToSsoTask(CloudManager other)
		{

		}
		@Override
		public void run() {
			try {
				HttpClient.Response<String> result = HttpClient.get(mergeUrl+"?"+getAuthQuery());
				if (!result.isOk()) {
					CloudManagerErrorEvent.taskError(CloudManager.this, "MergeToSsoTask", "commStatus NOT Ok", result.getError());
				} else {

					JSONObject resultObj = new JSONObject(result.getResult());
					// A response without an errorCode field makes getString throw, which the catch
					// below reports as a run() error; an errorCode of "error" in any letter case
					// is reported with the server's message or "No Error Msg".
					String errorCode = resultObj.getString("errorCode");
					String err = resultObj.optString("error", "No Error Msg");
					if (errorCode.equalsIgnoreCase("ERROR")) {
						CloudManagerErrorEvent.taskError(CloudManager.this, "MergeToSsoTask: " + errorCode, err, result.getError());
					}
				}
			} catch (Throwable t) {
				CloudManagerErrorEvent.taskError(CloudManager.this, "MergeToSsoTask", "run() Error", t);
			}
		}
	}



	public static CloudManager getInstance()
	{
		return instance;
	}

	public static void refresh() {
		CloudManager oldInstance=instance;
		// The factory may return the same instance after queuing an incremental sync, or a new
		// one; when it fails it returns null, which leaves no instance and makes isReady() false.
		instance=factory.getOrCreateManager(oldInstance);
		if(oldInstance!=null)
			oldInstance.reset();
	}


    public synchronized CloudKeyValue createKeyValue(String key, String value)
    {
        CloudKeyValue kv=new CloudKeyValue(CloudManager.this,key,value);
        keyValues.put(key,kv);
        return kv;
    }

	public File resolveFile(String file)
	{
		File resolved=new File(this.cacheDir,file);
		try {
			String base=this.cacheDir.getCanonicalPath();
			String target=resolved.getCanonicalPath();
			// The trailing separator matters: with base /c/cm1, the name "../cm1x/f" resolves to
			// /c/cm1x/f, which starts with /c/cm1 but not with /c/cm1/, so it is rejected; any
			// name that climbs out of the cache directory throws.
			if(!target.startsWith(base.endsWith(File.separator)?base:base+File.separator))
				throw new IllegalArgumentException("invalid file name: "+file);
		} catch (IOException e) {
			// A failure to canonicalize is turned into the same IllegalArgumentException, with the
			// IOException as its cause.
			throw new IllegalArgumentException("invalid file name: "+file, e);
		}
		return resolved;
	}



	public String getAppId()
	{
		return this.appId;
	}

	public synchronized void putFile(CloudFile file)
	{
        files.put(file.getName(),file);
	}

	public synchronized void putKeyValue(CloudKeyValue value)
	{
        this.keyValues.put(value.getKey(),value);
	}

	public void mergeToSso(CloudManager other)
	{
		// Only a manager with an account id merges; the task runs on the task executor after any
		// init or sync already queued.
		if(this.ssoId==null)
			return;
			getTaskExecutor().execute(new MergeToSsoTask(other));
	}

	synchronized void applySync(SyncTask sync)
	{
		switch(sync.getSyncType())
		{
			// full sync
			case 0:
				// Full sync replaces a map only when the task carried that kind of data, so a sync
				// without files leaves the file map as it was; every remote file is queued for
				// download.
				if(sync.hasKeyValues()) {
					keyValues.clear();
					for (CloudKeyValue kv : sync.getKeyValues()) {
						keyValues.put(kv.getKey(), kv);
					}
				}
				if(sync.hasFiles()) {
					files.clear();
					for (CloudFile file : sync.getRemoteFiles()) {
						files.put(file.getName(), file);
						file.download();
					}
				}
				break;
			// incremental sync
            case 2:

				// Key/values are merged only once their part of the sync is done; deletions are
				// applied after additions, so a key in both lists ends up removed.
				if(sync.isKeyValueSyncDone() && sync.hasKeyValues()) {
					for(CloudKeyValue kv:sync.getKeyValues())
					{
						keyValues.put(kv.getKey(), kv);
					}
					for(CloudKeyValue kv:sync.getDeletedKeyValues())
					{
						keyValues.remove(kv.getKey());
					}
				}

				if(sync.hasAddedFiles())
                for(CloudFile file:sync.getAddedFiles())
                {
					files.put(file.getName(), file);
                }
				if(sync.hasDeletedFiles())
				for(CloudFile file:sync.getDeletedFiles())
				{
					// A deleted file leaves the map only when it is marked synced; unsynced ones
					// stay.
					if(file.isSynced())
					files.remove(file.getName());
				}

				// Removals come first, then remote and updated files are put and queued for
				// download; download() skips any file already marked downloaded.
				if(sync.hasFiles())
				{
					for(CloudFile file:sync.getRemovedFiles())
					{
						files.remove(file.getName());
					}
					for(CloudFile file:sync.getRemoteFiles())
					{
						files.put(file.getName(), file);
						file.download();
					}
					for(CloudFile file:sync.getUpdatedFiles())
					{
						files.put(file.getName(), file);
						file.download();
					}
				}

				break;
		}

		// The maps are saved after every sync, whatever its type, and the event is posted only for
		// status 2 or 3.
		saveAll();
        if(sync.getStatus()==2 ||sync.getStatus()==3) {
            EventBus.post("evCloudManagerSync", sync);
        }
	}


	public String getFilePath(String name)
	{
		// No separator is added here; basePath already ends with "/", so "a/b.png" becomes
		// basePath followed by "a/b.png".
		return basePath+name;
	}


    public synchronized HashMap<String,CloudFile> getFileMap()
	{
		// Returns a copy, so callers can iterate it while sync changes the manager's map.
		return new HashMap<>(this.files);
	}
    public synchronized CloudKeyValue getKeyValue(String key)
	{
		return this.keyValues.get(key);
	}

	public ExecutorService getDownloadExecutor() {
		return downloadExecutor;
	}

	public String getAddUrl() {
		return addUrl;
	}

	public String getDelUrl() {
		return delUrl;
	}

	public String getIndexPath() {
		return indexPath;
	}

	public synchronized List<CloudFile> getFiles() {
		return new ArrayList<>(files.values());
	}

	public String getKvStoreUrl() {
		return kvStoreUrl;
	}

	public String getSsoId() {
		return ssoId;
	}

	public ExecutorService getTaskExecutor() {
		return taskExecutor;
	}

	public String getAuthQuery() {
		return authQuery;
	}

	public synchronized List<CloudKeyValue> getKeyValues() {
		return new ArrayList<>(keyValues.values());
	}

	public synchronized HashMap<String,CloudKeyValue> getKeyValueMap()
	{
		return new HashMap<>(keyValues);
	}

	public void startInit()
	{
		 // Queues init at most once while uninitialized; once InitTask has run, initialized stays
		 // true and later calls do nothing.
		 if(!this.initialized && this.initTask==null)
		 {
			 this.initTask=new InitTask();
			 taskExecutor.execute(initTask);
		 }
	}

	protected CloudManager(File cacheDir,String appName,String encryptionKey,String baseUrl,String contentUrl,String appId,String ssoId)
	{
		this.cacheDir=cacheDir;
		this.kvDir=new File(cacheDir,"kv");
		this.fileDir=new File(cacheDir,"fi");
		this.appName=appName;
		this.encryptionKey=encryptionKey;
		this.contentUrl=contentUrl;
		this.appId=appId;
		this.ssoId=ssoId;
		// For appId A the query is "appId=A", or "appId=A&ssoId=s" when an account id s is set.
		this.authQuery="appId="+appId+(ssoId==null?"":"&ssoId="+ssoId);

		this.kvStoreUrl=baseUrl+"kvstore";
		this.addUrl=baseUrl+"add";
		this.delUrl=baseUrl+"del";
		this.mergeUrl=baseUrl+"merge";
		// The content path is keyed by DeviceIdentity.md5 of the account id, or of appId when
		// there is none, joined with appName.
		this.basePath=this.contentUrl+DeviceIdentity.md5((ssoId==null?appId:ssoId)+appName)+"/";
		this.indexPath=this.basePath+"index.json";
		// One task thread keeps init, sync and merge tasks in order; downloads run in parallel on
		// a cached pool.
		this.taskExecutor=Executors.newSingleThreadExecutor();
		this.downloadExecutor=Executors.newCachedThreadPool();

	}

	protected synchronized void loadFiles() throws
			IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, JSONException {
		InputStream ins= FileUtils.openDecrypted(fileDir, encryptionKey);
		DataInputStream di=new DataInputStream(ins);
		try {
		// Record layout, shared with saveFiles: int version, int count, then for each file its
		// name, lastModified (Long.MIN_VALUE for none), synced, downloaded and deleted flags and
		// the metadata JSON text; reading in any other order misreads every later field.
		int version=di.readInt();
		int count=di.readInt();
		for(int i=0;i<count;i++)
		{
			String name=di.readUTF();
			long lastModified=di.readLong();
			Date date=(lastModified==Long.MIN_VALUE?null:new Date(lastModified));
			boolean synced=di.readBoolean();
			boolean downloaded=di.readBoolean();
			boolean deleted=di.readBoolean();
			JSONObject metadata=new JSONObject(di.readUTF());
			CloudFile file=new CloudFile(CloudManager.this,name,date,metadata,synced);
			file.setDownloaded(downloaded);
			// deleteLocal also removes the local copy.
			if(deleted)
				file.deleteLocal();
			// Entries are added to the existing map, which is not cleared first, unlike in
			// loadKeyValues.
			files.put(file.getName(), file);


		}
		} finally {
          ins.close();
          di.close();
		}
	}

	protected synchronized void loadKeyValues() throws
			IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		// Cleared first, so if reading fails partway the map holds only the entries read so far.
		keyValues.clear();
		InputStream ins= FileUtils.openDecrypted(kvDir, encryptionKey);
		DataInputStream di=new DataInputStream(ins);
		try {
		int version=di.readInt();
		int count=di.readInt();
		for(int i=0;i<count;i++)
		{
			String key=di.readUTF();
			// Layout, shared with saveKeyValues: version, count, then the key, value, synced flag
			// and deleted flag of each entry.
			String val=di.readUTF();
			CloudKeyValue kv=new CloudKeyValue(CloudManager.this,key,val);
			kv.setSynced(di.readBoolean());
			if(di.readBoolean())
				kv.markDeleted();
			keyValues.put(kv.getKey(), kv);
		}
		} finally {
		ins.close();
		di.close();
		}
	}

	protected synchronized void saveFiles() throws
			IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		if(!cacheDir.exists())
			cacheDir.mkdirs();
		OutputStream outs= FileUtils.openEncrypted(fileDir, encryptionKey);
		DataOutputStream d_outs=new DataOutputStream(outs);
		try {
		d_outs.writeInt(1);
		d_outs.writeInt(files.size());

		for(CloudFile file:files.values())
		{
			d_outs.writeUTF(file.getName());
			// Long.MIN_VALUE marks a missing date, and loadFiles maps it back to null.
			d_outs.writeLong(file.getLastModified()==null?Long.MIN_VALUE:file.getLastModified().getTime());
			d_outs.writeBoolean(file.isSynced());
			d_outs.writeBoolean(file.isDownloaded());
			d_outs.writeBoolean(file.isDeleted());
			// writeUTF throws UTFDataFormatException for text longer than 65535 encoded bytes,
			// which fails the whole save.
			d_outs.writeUTF(file.getMetadata().toString());
		}
		d_outs.flush();
		} finally {
		d_outs.close();
		}

	}

	protected synchronized void saveKeyValues() throws
			IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		if(!cacheDir.exists())
			cacheDir.mkdirs();
		OutputStream outs= FileUtils.openEncrypted(kvDir, encryptionKey);
		DataOutputStream d_outs=new DataOutputStream(outs);
		try {
		d_outs.writeInt(1);
		d_outs.writeInt(keyValues.size());

		for(CloudKeyValue kv:keyValues.values())
		{
			d_outs.writeUTF(kv.getKey());
			// writeUTF needs a non-null string, so an entry with a null value makes the save
			// throw.
			d_outs.writeUTF(kv.getValue());
			d_outs.writeBoolean(kv.isSynced());
			d_outs.writeBoolean(kv.isDeleted());
		}

		d_outs.flush();
		} finally {
		d_outs.close();
		}

	}

	public synchronized boolean saveAll()
	{
		// Key/values are written before files, so files are not written if the key/value save
		// throws; any exception is reported as a storage error and false is returned.
		boolean ok=false;
		try {
			if(!cacheDir.exists())
				cacheDir.mkdirs();
			saveKeyValues();
			saveFiles();
			ok=true;
		} catch (Throwable e)
		{
			CloudManagerErrorEvent.storageError(this,e);
			ok=false;
		}
		return ok;
	}

	public synchronized void requestFullSync()
	{
		// Type 0 is the full sync branch in applySync.
		SyncTask sync=new SyncTask(CloudManager.this,0);
		taskExecutor.execute(sync);
	}

    public synchronized void requestIncrementalSync()
    {

        // The current state is saved before the sync is queued.
        this.saveAll();
        SyncTask sync=new SyncTask(this,2);
        taskExecutor.execute(sync);
    }











}
