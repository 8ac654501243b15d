package com.obnomex.util.download;

import java.util.ArrayList;
import java.util.List;

/**
 * Installed when no writable storage exists: it has no base directory and no queue, so it hands
 * out no downloads.
 */
class NoStorageDownloadManager extends DownloadManager {

    @Override
    public ZipDirectory getDownload(String label, String baseUrl, String updateStamp, long expectedSize) {
        return null;
    }

    @Override
    public ZipDirectory getDownloadForFiles(String label, String[] urls, String updateStamp, long expectedSize) {
        return null;
    }

    @Override
    public List<ZipDirectory> getDownloads() {
        return new ArrayList<ZipDirectory>();
    }

    @Override
    public synchronized void stopAll() {
    }
}
