/*
 * Holds one validated download: the source URL, the target directory path, the file name cut from
 * the URL, and a 1-based index. The task writes to path concatenated directly with fileName.
 */
package de.sollazo.weekliwebwidgets.download;

public class DownloadEntry {
    private String path;
    private String url;
    private String fileName;
    private int index;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getIndex() {
        return index;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
