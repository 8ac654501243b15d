/*
 * Callbacks for overall progress and for progress within a chunk against its maximum.
 */
package com.obnomex.util.download;

public interface DownloadProgressListener {
	public void onProgress(DownloadItem item, int progress);
	public void onChunkProgress(DownloadItem item, int progress, int maxProgress);
}
