package com.obnomex.util.download;

/**
 * Notified on a status change; the new value is item.getStatus().
 */
public interface DownloadStatusListener {
	public void onStatusChanged(DownloadItem item);
}
