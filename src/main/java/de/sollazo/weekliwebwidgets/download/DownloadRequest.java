/*
 * Caller input to Downloader.startDownload, pairing a source URL with the directory path the file
 * is saved under.
 */
package de.sollazo.weekliwebwidgets.download;

public class DownloadRequest {
    private String path;
    private String url;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
