package com.obnomex.pdf;

import com.obnomex.util.net.download.DownloadRequest;

/**
 * Hears the state changes of an issue download it was added to (DownloadRequest.addListener).
 */
public interface DownloadListener {

	void onDownloadChanged(DownloadRequest request);

}
