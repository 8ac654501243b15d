package com.obnomex.p4p.cloud;

import com.obnomex.util.HttpClient;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One full (type 0) or incremental (type 2) sync of a manager with the cloud server. It runs on
 * the manager's task executor and ends in CloudManager.applySync, which posts it as
 * "evCloudManagerSync". Status: 0 waiting, 1 running, 2 done, 3 done with errors, 4 failed.
 *
 * Requests, each with the manager's auth query:
 * - kvstore: POST form "data", a JSON array of the unsynced key-values as CloudKeyValue.toJson
 *   writes them. Answer {errorCode, keyValues: [{key, val}]}, all key-values the server then has.
 * - add: POST multipart "name", "metadata" (JSON) and "file" for each file not yet uploaded.
 * - del: POST form "name" for each deleted file the server has.
 * - index.json in the content folder: GET, [{name, lastModified: "yyyy-MM-dd HH:mm:ss", metadata}]
 *   for the files on the server.
 * add and del answer {errorCode}; errorCode "ERROR" is a failure, as for merge.
 */
public class SyncTask extends CloudTask {
	private final CloudManager manager;
	private final int syncType;
	private int status = 0;
	private boolean cancelled;
	private boolean keyValueSyncDone;
	private List<CloudKeyValue> keyValues;
	private final List<CloudKeyValue> deletedKeyValues = new ArrayList<>();
	private List<CloudFile> remoteFiles;
	private final List<CloudFile> removedFiles = new ArrayList<>();
	private final List<CloudFile> updatedFiles = new ArrayList<>();
	private final List<CloudFile> addedFiles = new ArrayList<>();
	private final List<CloudFile> deletedFiles = new ArrayList<>();
	private final List<CloudManagerErrorEvent> errors = new ArrayList<>();

	public SyncTask(CloudManager manager, int syncType) {
		this.manager = manager;
		this.syncType = syncType;
	}

	/**
	 * A manager that CloudManager.refresh() has replaced by another belongs to an earlier login.
	 * Its sync is cancelled without any request, and changes nothing that the bookmark lists show.
	 */
	@Override
	public void run() {
		status = 1;
		CloudManager current = CloudManager.getInstance();
		cancelled = current != null && current != manager;
		if (!cancelled) {
			syncKeyValues();
			uploadFiles();
			deleteFiles();
			loadIndex();
		}
		if (errors.isEmpty()) {
			status = 2;
		} else {
			status = (keyValueSyncDone || remoteFiles != null) ? 3 : 4;
			CloudManagerErrorEvent.syncError(manager, this, errors);
		}
		manager.applySync(this);
	}

	/**
	 * Sends the local changes and takes the server's key-values. Entries deleted here and entries
	 * the server no longer has are reported as deleted.
	 */
	private void syncKeyValues() {
		JSONArray changes = new JSONArray();
		List<CloudKeyValue> local = manager.getKeyValues();
		for (CloudKeyValue kv : local) {
			if (kv.isUnsynced()) {
				changes.put(kv.toJson());
			}
		}
		JSONObject answer = call(manager.getKvStoreUrl(), new FormBody.Builder().add("data", changes.toString()).build(), "kvstore", null);
		if (answer == null) {
			return;
		}
		try {
			JSONArray list = answer.getJSONArray("keyValues");
			List<CloudKeyValue> received = new ArrayList<>();
			Set<String> keys = new HashSet<>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject entry = list.getJSONObject(i);
				received.add(new CloudKeyValue(manager, entry.getString("key"), entry.getString("val"), true));
				keys.add(entry.getString("key"));
			}
			for (CloudKeyValue kv : local) {
				if ((kv.isDeleted() || kv.isSynced()) && !keys.contains(kv.getKey())) {
					deletedKeyValues.add(kv);
				}
			}
			keyValues = received;
			keyValueSyncDone = true;
		} catch (Throwable t) {
			fail("kvstore", t.getMessage(), t, null);
		}
	}

	/**
	 * Uploads the files made here, whose local copy then counts as downloaded. A file whose content
	 * is not written yet waits for the next sync.
	 */
	private void uploadFiles() {
		for (CloudFile file : manager.getFiles()) {
			if (file.isSynced() || file.isDeleted()) {
				continue;
			}
			try {
				if (!file.getFile().exists()) {
					continue;
				}
				RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
						.addFormDataPart("name", file.getName())
						.addFormDataPart("metadata", file.getMetadata().toString())
						.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file.getFile()))
						.build();
				if (call(manager.getAddUrl(), body, "add", file) != null) {
					file.setSynced(true);
					file.setDownloaded(true);
					addedFiles.add(file);
				}
			} catch (Throwable t) {
				fail("add", t.getMessage(), t, file);
			}
		}
	}

	/**
	 * Deletes the files removed here from the server. One that never reached the server is marked
	 * synced, so the manager drops it as well.
	 */
	private void deleteFiles() {
		for (CloudFile file : manager.getFiles()) {
			if (!file.isDeleted()) {
				continue;
			}
			if (!file.isSynced()) {
				file.setSynced(true);
				deletedFiles.add(file);
			} else if (call(manager.getDelUrl(), new FormBody.Builder().add("name", file.getName()).build(), "del", file) != null) {
				deletedFiles.add(file);
			}
		}
	}

	/**
	 * Compares the server's index, missing before the first upload, with the local files. A full
	 * sync lists every server file in remoteFiles, keeping the local object of an unchanged one.
	 * An incremental sync lists the new ones there, the changed ones in updatedFiles and those gone
	 * from the server in removedFiles.
	 */
	private void loadIndex() {
		String text = send(new Request.Builder().url(manager.getIndexPath()), "[]", "index", null);
		if (text == null) {
			return;
		}
		try {
			JSONArray index = new JSONArray(text);
			Map<String, CloudFile> local = manager.getFileMap();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			List<CloudFile> found = new ArrayList<>();
			for (int i = 0; i < index.length(); i++) {
				JSONObject entry = index.getJSONObject(i);
				String modified = entry.optString("lastModified", null);
				JSONObject metadata = entry.optJSONObject("metadata");
				CloudFile remote = new CloudFile(manager, entry.getString("name"), modified != null ? format.parse(modified) : null,
						metadata != null ? metadata : new JSONObject(), true);
				CloudFile mine = local.remove(remote.getName());
				// A file uploaded by this sync is the server's copy already.
				boolean changed = mine != null && !addedFiles.contains(mine) && remote.getLastModified() != null
						&& (mine.getLastModified() == null || remote.getLastModified().after(mine.getLastModified()));
				if (mine == null || (changed && isFullSync())) {
					found.add(remote);
				} else if (changed) {
					updatedFiles.add(remote);
				} else if (isFullSync()) {
					found.add(mine);
				}
			}
			for (CloudFile mine : local.values()) {
				if (mine.isSynced() && !mine.isDeleted()) {
					removedFiles.add(mine);
				}
			}
			remoteFiles = found;
		} catch (Throwable t) {
			fail("index", t.getMessage(), t, null);
		}
	}

	/**
	 * Posts body to url with the auth query. Returns the JSON answer, or null after an error.
	 */
	private JSONObject call(String url, RequestBody body, String step, CloudFile file) {
		String text = send(new Request.Builder().url(url + "?" + manager.getAuthQuery()).post(body), null, step, file);
		if (text == null) {
			return null;
		}
		try {
			JSONObject answer = new JSONObject(text);
			if (!answer.optString("errorCode").equalsIgnoreCase("ERROR")) {
				return answer;
			}
			fail(step, answer.optString("error", "No Error Msg"), null, file);
		} catch (Throwable t) {
			fail(step, t.getMessage(), t, file);
		}
		return null;
	}

	/**
	 * The body of a 2xx answer, or null after an error. A 404 answer gives whenMissing instead,
	 * when that is set.
	 */
	private String send(Request.Builder request, String whenMissing, String step, CloudFile file) {
		try (Response response = HttpClient.createClient().newCall(request.build()).execute()) {
			if (response.code() == 404 && whenMissing != null) {
				return whenMissing;
			}
			if (!response.isSuccessful()) {
				throw new IOException("HTTP " + response.code());
			}
			return response.body().string();
		} catch (Throwable t) {
			fail(step, t.getMessage(), t, file);
			return null;
		}
	}

	private void fail(String step, String message, Throwable cause, CloudFile file) {
		errors.add(new CloudManagerErrorEvent(manager, file != null ? 5 : 3, step, message, cause, this, file));
	}

	public int getSyncType() {
		return syncType;
	}

	public int getStatus() {
		return status;
	}

	public boolean isFullSync() {
		return syncType == 0;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean hasKeyValues() {
		return keyValues != null;
	}

	public boolean isKeyValueSyncDone() {
		return keyValueSyncDone;
	}

	public Iterable<CloudKeyValue> getKeyValues() {
		return keyValues;
	}

	public Iterable<CloudKeyValue> getDeletedKeyValues() {
		return deletedKeyValues;
	}

	public boolean hasFiles() {
		return remoteFiles != null;
	}

	public boolean hasAddedFiles() {
		return !addedFiles.isEmpty();
	}

	public boolean hasDeletedFiles() {
		return !deletedFiles.isEmpty();
	}

	public Iterable<CloudFile> getRemoteFiles() {
		return remoteFiles;
	}

	public Iterable<CloudFile> getRemovedFiles() {
		return removedFiles;
	}

	public Iterable<CloudFile> getUpdatedFiles() {
		return updatedFiles;
	}

	public Iterable<CloudFile> getAddedFiles() {
		return addedFiles;
	}

	public Iterable<CloudFile> getDeletedFiles() {
		return deletedFiles;
	}
}
