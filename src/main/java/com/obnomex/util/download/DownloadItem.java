/*
 * Describes one download: progress and status listeners, its ZipDirectory, progress counters, and
 * start and stop control.
 */
package com.obnomex.util.download;

public interface DownloadItem {
    void addProgressListener(DownloadProgressListener l);

    void addListener(DownloadStatusListener l);

    ZipDirectory getDownload();

    int getProgress();

    int getMaxProgress();

    boolean start();

    void stop();
}
