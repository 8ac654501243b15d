package com.obnomex.util.download;

/**
 * Notified on a status change; the new value is item.getProgress().
 */
public interface DownloadStatusListener {
	public void onStatusChanged(DownloadItem item);
}
