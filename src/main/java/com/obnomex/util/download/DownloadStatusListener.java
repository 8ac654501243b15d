package com.obnomex.util.download;

/**
 * Notified on a status change; the new value is item.getStatus2().
 */
public interface DownloadStatusListener {
	public void onStatusChanged(DownloadItem item);
}
