/*
 * Keeps a process-wide singleton that tracks zip downloads, stored as subdirectories of a .zips
 * folder on the chosen storage. Downloads sit in a queue ordered oldest first, and only the
 * session at the head is started; when the head is removed or leaves states 1 and 3, the next head
 * is started. ZipDirectory calls back through enqueue and onDownloadRemoved. Clients get downloads
 * through getDownload or getDownloadForFiles, which reuse a current or queued entry with the same
 * name before going to disk. The queue methods synchronize on the manager, and each init replaces
 * the earlier instance.
 */
package com.obnomex.util.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.obnomex.p4p.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {

    /**
     * Controls every Log call in this class; it is off by default.
     */
    public static boolean logEnabled = false;

    /**
     * A single shared thread, so tasks passed through getExecutor run one after another.
     */
    static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Null until the first init, and isIdle reports true while it is null.
     */
    private static DownloadManager instance = null;

    private File baseDir;
    /**
     * The head of this queue is the download whose session was started. The field is null before
     * loadDownloads succeeds or after it fails, so the next getDownload retries the load.
     */
    private LinkedList<ZipDirectory> downloads;
    /**
     * Set by setCurrentDownload; lookups by name check it before the queue.
     */
    private ZipDirectory currentDownload = null;


    private ConnectivityManager connectivityManager;

    /**
     * Scans the queue for an exact name match and returns null when nothing matches.
     */
    private ZipDirectory findDownload(String label) {
        for (ZipDirectory d : downloads) {
            if (d.getName().equals(label)) {
                return d;
            }
        }
        return null;
    }

    public static void initWithStorage(Context ctx, StorageManager.StorageVolume storage) {
        // Without writable storage, a NoStorageDownloadManager replaces any previous instance, and
        // only its connectivity manager is set here.
        if (storage == null || !storage.isWritable()) {
            if (logEnabled) {
                Log.i("DlManager", "initWithPrimaryStorage( no accessible primary storage )");
            }
            if (instance != null) {
                if (logEnabled) {
                    Log.i("DlManager", "clear old instance");
                }
                instance.release();
                instance = null;
                System.gc();
            }

            DownloadManager tmpInstance = new NoStorageDownloadManager();
            tmpInstance.connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            instance = tmpInstance;
        } else {
            DownloadManager.init(ctx, storage.getDir());
        }
    }

    public static void init(Context ctx, File baseDirPath) {
        if (ctx == null)
            throw new IllegalArgumentException("DlManager.init(...): context MAY NOT be null");
        if (baseDirPath == null)
            throw new IllegalArgumentException("DlManager.init(...): baseDirPath MAY NOT be null");
        if (logEnabled)    Log.i("DlManager", "init(...)");

        if (instance != null) {
            if (logEnabled) {
                Log.i("DlManager", "clear old instance");
            }
            // The previous instance is released and cleared first, so getInstance reaches only the
            // newest manager.
            instance.release();
            instance = null;
            System.gc();
        }

        DownloadManager manager = new DownloadManager();
        manager.connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // All downloads are kept under a hidden .zips subdirectory of the given path.
        manager.baseDir = new File(baseDirPath, ".zips");
        // A failed load is only logged. The instance is still published, and getDownload retries
        // the load later.
        if (manager.loadDownloads() && logEnabled) {
            Log.e("DlManager", "Failed to initialize at start, will try later");
        }
        instance = manager;
    }

    public static boolean deleteRecursive(File file) {
        try {
            // Returns false for missing paths and plain files, so a single file passed in directly
            // is never deleted. Failures on children are ignored, and only the final delete of the
            // directory decides the result.
            if (!file.exists() || !file.isDirectory())
                return false;
            File[] arr = file.listFiles();
            if (arr != null)
                for (int i = 0; i < arr.length; i++) {
                    File current = arr[i];
                    if (current.isDirectory())
                        deleteRecursive(current);
                    else
                        current.delete();
                }
            return file.delete();
        } catch (Throwable th) {
            return false;
        }
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    public static Executor getExecutor() {
        return executor;
    }

    public static boolean isIdle() {
        // The field is read once, so a concurrent init cannot swap the instance between the null
        // check and the lock.
        DownloadManager current = instance;
        if (current == null)
            return true;
        synchronized (current) {
            return current.currentDownload == null;
        }
    }

    static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    // returns true if the download list could not be loaded
    private synchronized boolean loadDownloads() {
        // If the queue is loaded and the folder still exists, nothing is done. If the folder has
        // been removed, the queue is rebuilt from scratch.
        if (downloads != null && baseDir.exists()) {
            return false;
        }
        downloads = new LinkedList<ZipDirectory>();
        if (!baseDir.exists())
            baseDir.mkdirs();
        try {
            File[] arr = baseDir.listFiles();
            // A null result from listFiles ends in the outer catch, which counts as a failed load.
            for (int i = 0; i < arr.length; i++) {
                File current = arr[i];
                if (!current.isDirectory())
                    continue;
                try {
                    ZipDirectory zip = new ZipDirectory(this, current);
                    // Only directories whose ZipDirectory reports state 2 are queued again;
                    // directories that fail to open are deleted from disk.
                    if (zip.getState() == 2)
                        downloads.add(zip);
                } catch (Exception e) {
                    deleteRecursive(current);
                }
            }
            // Sorts by ascending getUpdatedAt, so the least recently updated download is resumed
            // first.
            Collections.sort(downloads, new Comparator<ZipDirectory>() {
                @Override
                public int compare(ZipDirectory lhs, ZipDirectory rhs) {
                    if (lhs.getUpdatedAt() - rhs.getUpdatedAt() < 0)
                        return -1;
                    if (lhs.getUpdatedAt() - rhs.getUpdatedAt() > 0)
                        return 1;
                    return 0;
                }
            });
            // Only the session at the head is started; the other entries wait until it leaves the
            // queue.
            if (downloads.size() > 0)
                downloads.getFirst().openSession(true).start();
        } catch (Exception e) {
            downloads = null;
            return true;
        }
        return false;
    }

    synchronized int enqueue(ZipDirectory dir) {
        // A head in any state other than 1 or 3 is dropped, and the next head is started before
        // the new entry is placed.
        if (downloads.size() > 0 && downloads.getFirst().getState() != 1 && downloads.getFirst().getState() != 3) {
            downloads.removeFirst();
            if (!downloads.isEmpty())
                downloads.getFirst().openSession(true).start();
        }
        int result = downloads.size();
        // Returns the queue position. With [A, B] and a new C, C is appended and 2 is returned; if
        // C is already at index 1, nothing is added and 1 is returned. An empty queue always
        // appends and returns 0.
        if (result <= 0 || !downloads.contains(dir)) {
            downloads.add(dir);
            return result;
        }
        return downloads.indexOf(dir);
    }

    /**
     * @param label      name of the download (will be name of sub-directory)
     */
    public synchronized ZipDirectory getDownload(String label, String baseUrl, String updateStamp, long expectedSize) {
        if (loadDownloads())
            return null;
        ZipDirectory d;
        d = currentDownload;
        // Lookup order is the current download, then a queued entry, then an existing directory,
        // then a newly created download.
        if (d != null && d.getName().equals(label)) {

            return currentDownload;
        }
        d = findDownload(label);
        if (d != null) {
            return d;
        }
        File dir = new File(baseDir, label);
        if (dir.exists()) {
            try {
                return new ZipDirectory(this, dir, baseUrl, updateStamp, expectedSize);
            } catch (IllegalStateException e) {
                return null;
            } catch (Exception e) {
                // other error
                deleteRecursive(dir);
            }

        }
        try {
            return new ZipDirectory(this, baseDir, label, baseUrl, updateStamp, expectedSize);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Uses the same lookup and recovery order as getDownload, but builds the download from a list
     * of file URLs instead of one base URL.
     */
    public synchronized ZipDirectory getDownloadForFiles(String label, String[] urls, String updateStamp, long expectedSize) {
        if (loadDownloads())
            return null;
        ZipDirectory d;
        d = currentDownload;
        if (d != null && d.getName().equals(label)) {

            return currentDownload;
        }
        d = findDownload(label);
        if (d != null) {
            return d;
        }
        File dir = new File(baseDir, label);
        if (dir.exists()) {
            try {
                return new ZipDirectory(this, dir, urls, updateStamp, expectedSize);
            } catch (IllegalStateException e) {
                return null;
            } catch (Exception e) {
                // other error
                deleteRecursive(dir);
            }

        }
        try {
            return new ZipDirectory(this, baseDir, label, urls, updateStamp, expectedSize);
        } catch (Exception e) {
            return null;
        }
    }

    public List<ZipDirectory> getDownloads() {
        // Builds new ZipDirectory objects from disk on every call, separate from the queue and the
        // current download. Directories that fail to open are deleted, and any other error ends
        // the scan with what has been collected so far.
        List<ZipDirectory> downloads = new ArrayList<ZipDirectory>();
        try {
            File[] arr = baseDir.listFiles();
            for (int i = 0; i < arr.length; i++) {
                File current = arr[i];
                if (!current.isDirectory())
                    continue;
                try {
                    ZipDirectory d = new ZipDirectory(this, current);
                    downloads.add(d);
                } catch (Exception ex) {
                    deleteRecursive(current);
                }
            }
        } catch (Throwable th) {
        }
        return downloads;
    }

    synchronized void onDownloadRemoved(DownloadItem dl) {
        downloads.remove(dl.getDownload());
        // Compares by identity, so current is cleared only when it is the same object as the
        // removed item's directory.
        if (this.currentDownload == dl.getDownload())
            this.currentDownload = null;
        boolean started = false;
        // Entries whose start returns false are discarded until one starts or the queue is empty.
        while (downloads.size() > 0 && !started) {
            started = downloads.getFirst().openSession(true).start();
            if (!started)
                downloads.pollFirst();
        }
    }

    public synchronized void setCurrentDownload(ZipDirectory dir) {
        if (currentDownload != null)
            currentDownload.openSession(false).stop();
        currentDownload = dir;
    }

    boolean isNetworkAvailable() {
        // Needs connectivityManager, which both init paths set. Returns true only when the active
        // network is both available and connected.
        NetworkInfo activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }

    public void release() {
    }

    /**
     * Stops the current session, then empties the queue, stopping each queued session that exists.
     * The queue ends up empty even if some of the stops throw.
     */
    public synchronized void stopAll() {
        try {
            if (currentDownload != null)
                currentDownload.getSession().stop();
        } catch (Throwable th) {
            // keep stopping the queued downloads
        }
        while (!downloads.isEmpty()) {
            try {
                ZipDirectory d = downloads.pollFirst();
                if (d.getSession() != null)
                    d.getSession().stop();

            } catch (Throwable th) {
                // keep stopping the remaining downloads
            }
        }

    }


}
