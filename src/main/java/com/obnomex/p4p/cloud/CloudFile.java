/*
 * Represents one remote file known to the cloud manager and downloads it into the manager's cache.
 * A file is built from its persisted or JSON form and queued with download() onto the manager's
 * download executor. run() then fetches it from the manager's content path into the resolved local
 * file. On success it marks itself downloaded, saves the manager's file index and posts a ready
 * event; any failure is reported as a file error instead. The synced, deleted and downloaded flags
 * are what the manager persists and what sync uses to decide which entries stay.
 */
package com.obnomex.p4p.cloud;

import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CloudFile implements Runnable {
	protected JSONObject metadata;
	protected String name;
	protected Date lastModified;
	protected boolean synced;
	protected boolean deleted;
	protected boolean downloaded;
	protected CloudManager manager;



	public String getMetadataString(String path,String def)
	{
		return this.metadata.optString(path,def);
	}


	@Override
	public synchronized void run()
	{
		try {
			Log.e("CloudFile.run()", "downloading: " + getFile().getName());
			if (!FileUtils.download(getPath(),
					getFile(), true))

			{
				throw new Exception("File not downloaded");
			}
			this.setDownloaded(true);
			manager.saveFiles();
			EventBus.post("evCloudManagerFileReady",this);
		}
		catch(Throwable err)
		{
			Log.e("CloudFile.run()","error",err);
			CloudManagerErrorEvent.fileError(manager,this,err);
		}
	}


	public synchronized void setDownloaded(boolean status)
	{
		downloaded=status;
	}

	public boolean deleteLocal()
	{
		// A file that does not exist counts as deleted; otherwise the result is whatever
		// File.delete returns, and downloaded is cleared only when deleted is true.
		this.deleted=(getFile().exists()?getFile().delete():true);
		if(deleted)
			downloaded=false;
		return deleted;
	}
	public void download() {
		// A file already marked downloaded is not queued again.
		if(isDownloaded())
			return;
		manager.getDownloadExecutor().execute(this);
	}


	public CloudFile(CloudManager manager, String name, Date lastModified, JSONObject metadata, boolean synced)
	{
		this.manager=manager;
		this.name=name;
		this.lastModified=lastModified;
		this.metadata=metadata;
		this.downloaded=false;
		this.synced=synced;
	}

	/**
	 * A missing lastModified gives a null date; any other missing key or an unparsable date yields
	 * null instead of throwing. An isDeleted record
	 * also needs CloudManager.getInstance() set, since deleteLocal resolves the local file through it.
	 */
	public static CloudFile fromJson(JSONObject obj)
	{
		if(obj==null)
			return null;

		try {
			final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			final CloudFile cfile = new CloudFile(CloudManager.getInstance(), obj.getString("name"), obj.isNull("lastModified")?null:format.parse(obj.getString("lastModified")), obj.getJSONObject("metadata"),
					obj.getBoolean("isSync"));
			cfile.setDownloaded(obj.getBoolean("isDownloaded"));
			if(obj.getBoolean("isDeleted"))
				cfile.deleteLocal();
			return cfile;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		return null;
	}

	public void setSynced(boolean synced)
	{
		this.synced=synced;
	}

	public File getFile()
	{
		return manager.resolveFile(name);
	}

	public String getPath()
	{
		return manager.getFilePath(name);
	}

	public Date getLastModified() {
		return lastModified;
	}

	public JSONObject getMetadata() {
		return metadata;
	}

	public String getName() {
		return name;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public boolean isSynced() {
		return synced;
	}
	public boolean isUnsynced() {
		return !synced;
	}

	public JSONObject toJson()
	{
		JSONObject obj=new JSONObject();
		try {
			obj.put("name",this.name);
			// Dates are written to the second in the default time zone, so milliseconds are lost
			// on a round trip through fromJson; a null date is left out, and fromJson's isNull
			// check reads the missing key back as null.
			final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if(this.lastModified!=null)
				obj.put("lastModified",format.format(this.lastModified));
			obj.put("metadata",metadata);
			obj.put("isSync",this.synced);
			obj.put("isDeleted",this.deleted);
			obj.put("isDownloaded",this.downloaded);
			return obj;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			return new JSONObject();
		}
	}




}
