/*
 * Describes a cloud manager failure and posts it on the event bus under "evCloudManagerError".
 * Each static helper fills in a fixed error code: 1 for manager errors, 2 for task errors, 3 for
 * sync errors carrying the sync task and its sub-errors, 5 for file errors carrying the file and 6
 * for storage errors. Only syncError sets subErrors, so every other event has it null.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventBus;

import java.util.List;

public class CloudManagerErrorEvent {
	public final Throwable cause;
	public final String type;
	public final String message;
	public final CloudManager manager;
	public final int errorCode;
	public final List<CloudManagerErrorEvent> subErrors;
	public final SyncTask syncResult;
	public final CloudFile file;


	public CloudManagerErrorEvent(CloudManager manager,int code,String type,String message,Throwable cause,
								  SyncTask syncResult, CloudFile file)
	{
		this(manager,code,type,message,cause,syncResult,file,null);
	}

	private CloudManagerErrorEvent(CloudManager manager,int code,String type,String message,Throwable cause,
								  SyncTask syncResult, CloudFile file, List<CloudManagerErrorEvent> subErrors)
	{
		this.errorCode=code;
		this.type=type;
		this.syncResult=syncResult;
		this.file=file;
		this.message=message;
		this.manager=manager;
		this.cause=cause;
		this.subErrors=subErrors;
	}

	public static void taskError(CloudManager manager,String taskType,String message,Throwable e)
	{
		EventBus.post("evCloudManagerError",new CloudManagerErrorEvent(manager,2,taskType,message,e,null
		,null));
	}

	public static void storageError(CloudManager manager,Throwable e)
	{
		// The exception's class name becomes the type and its message the message, so e must not
		// be null.
		EventBus.post("evCloudManagerError",new CloudManagerErrorEvent(manager,6,e.getClass()
				.getName(),e.getMessage(),e,null,null));
	}

	public static void managerError(CloudManager manager,Throwable e)
	{
		EventBus.post("evCloudManagerError",new CloudManagerErrorEvent(manager,1,e.getClass().getName(),e
				.getMessage(),e,null,null));
	}

	public static void syncError(CloudManager manager,SyncTask syncResult,List<CloudManagerErrorEvent> subErrors)
	{
		EventBus.post("evCloudManagerError",new CloudManagerErrorEvent(manager,3,"sync error","check sub errors for details",
				null,syncResult,null,subErrors));

	}

	public static void fileError(CloudManager manager,CloudFile file,Throwable e)
	{
		EventBus.post("evCloudManagerError",new CloudManagerErrorEvent(manager,5,e.getClass().getName(),e.getMessage(),e,
				null,file));
	}






}
