/*
 * Runs in the background to fetch per-page zip archives for documents kept in local directories,
 * unpack them, and broadcast which pages are ready. Callers use the static helpers startDownload,
 * requestPages and cancelAll, which send start intents. onStartCommand turns each intent into
 * DownloadTask entries in a task list guarded by the service's monitor. A single TaskWorker
 * thread, created when a task is added and no worker exists, keeps taking the lowest-sorted task
 * from nextTask and runs it; once the list is empty it drops the worker and stops the service. A
 * document-level task opens the page map and queues one page task per unready page, and each page
 * task downloads, unzips and retries up to five attempts in all.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.pdf.engine.PageMap;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpClient;
import com.obnomex.util.download.DownloadItem;
import com.obnomex.util.download.DownloadManager;
import com.obnomex.util.download.DownloadStatusListener;

import okhttp3.Response;
import okhttp3.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PdfPPDService extends Service {

    final public static String TAG = PdfPPDService.class.getSimpleName();

    /**
     * Static, so every service instance and every openDocument caller looks documents up through
     * this one object.
     */
    private static DocumentCache cache = new DocumentCache();
    
    /**
     * Null when no worker loop is expected to run. addTask sets it; clearTasks, removeTasks and
     * nextTask clear it under the same lock once the list drains.
     */
    private TaskWorker worker = null;
    /**
     * Pending tasks. nextTask sorts the list with compareTo and pops the head, and failing page
     * tasks re-add themselves here through addTask from the worker thread.
     */
    private List<DownloadTask> tasks = new LinkedList<DownloadTask>();
    /**
     * Directory of the document the user has open. compareTo puts its tasks ahead of other
     * documents' tasks, and intents carrying ppdFlagIsOpened set it. It is cleared when the queue
     * drains.
     */
    private File pdfDir;

    /**
     * Partial wake lock, created on first acquire and not reference counted.
     */
    protected PowerManager.WakeLock wakeLock;





    /**
     * The first argument is the broadcast's ppdNewPageAvailable extra, which is -1 for
     * document-level results. pageNo is that value minus one, and the array holds one ready flag
     * per page as broadcast.
     */
    public interface PageListener {
        public void onPagesAvailable(int ppdNewPageAvailable, int pageNo, boolean[] ppdAvailablePages);
    }

    /**
     * Holds its listener weakly so registration does not keep it alive. Once the listener is gone,
     * was never given, or throws, the receiver unregisters itself.
     */
    public static class PPDBroadcastReceiver extends BroadcastReceiver {

        WeakReference<PageListener> listener;

        public PPDBroadcastReceiver(PageListener listener) {
            if (listener != null)
                this.listener = new WeakReference<PageListener>(listener);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            /** Read extras from intent **/

    		/* for download task */
            int ppdNewPageAvailable = intent.getIntExtra("ppdNewPageAvailable", -1);
            // Example: an extra of 5 gives pageNo 4, and a missing extra gives -1 and -2.
            int pageNo = ppdNewPageAvailable - 1;

            // Null when the broadcast carried no flags; it is passed on unchanged.
            boolean ppdAvailablePages[] = intent.getBooleanArrayExtra("ppdAvailablePages");
            /** End of extras **/

            if (listener != null && listener.get() != null){
                try {
                    listener.get().onPagesAvailable(ppdNewPageAvailable, pageNo, ppdAvailablePages);
                }
                catch (Throwable t){
                    // A throwing listener is detached, and both its exception and any unregister
                    // failure are swallowed.
                    try { context.unregisterReceiver(this); }
                    catch (Throwable tt) {}
                }
            }
            else {
                try { context.unregisterReceiver(this); }
                catch (Throwable tt) {}
            }
        }
    }




    /**
     * Every task is removed, so the empty branch always runs. A worker already inside process
     * finishes that task, then gets null from nextTask and ends.
     */
    public synchronized void clearTasks() {
        List<DownloadTask> list = new ArrayList<PdfPPDService.DownloadTask>(tasks);
        for (DownloadTask task : list) {
            tasks.remove(task);
        }
        if (tasks.isEmpty()) {
            worker = null;
            pdfDir = null;
            stopSelf();
        }
    }


    /**
     * Tasks equal by equals are not queued twice. Because equals compares mOrder, the same page
     * requested at a different priority is queued as a separate task.
     */
    public synchronized void addTask(DownloadTask task) {
        if (!tasks.contains(task)) {
            tasks.add(task);
        }
        if (worker == null && !tasks.isEmpty()) {
            worker = new TaskWorker();
        }
    }

    /**
     * Remove all tasks for the given pdf dir from task list
     **/
    public synchronized void removeTasks(File requestedPdfDirPath) {
        // Only queued tasks are removed. A task the worker has already taken out of the list still
        // runs.
        if (requestedPdfDirPath == null) return;
        List<DownloadTask> dublicateList = new ArrayList<PdfPPDService.DownloadTask>(tasks);
        for (DownloadTask task: dublicateList) {
            if (task.mPdfDir != null && requestedPdfDirPath.equals(task.mPdfDir)) {
                tasks.remove(task);
            }
        }
        if (tasks.isEmpty()) {
            worker = null;
            pdfDir = null;
            stopSelf();
        }
    }

    /**
     * Returns the head after sorting. An empty queue resets state and stops the service, and the
     * null return ends the worker loop.
     */
    public synchronized DownloadTask nextTask() {
        if (tasks.isEmpty()) {
            worker = null;
            pdfDir = null;
            stopSelf();
            return null;
        }
        if (tasks.size() > 1)
            Collections.sort(tasks);
        return tasks.remove(0);
    }

    /**
     * Any failure is swallowed, including the one thrown when no lock was ever created and
     * wakeLock is still null.
     */
    protected void releaseWakeLock() {
        try {
            wakeLock.release();
        } catch (Throwable t) {
        }
    }

    protected void acquireWakeLock() {
        try {
            if (wakeLock == null)
                wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.setReferenceCounted(false);
            // Timeout is 30 × 60 × 1000 = 1,800,000 ms, so the lock lapses after 30 minutes even
            // without release. Because it is not reference counted, repeated acquires do not
            // stack.
            wakeLock.acquire(30 * 60 * 1000L);
        } catch (Throwable t) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
    }

    /**
     * A null intent or a missing ppdPdfDirPath throws inside the try and yields START_NOT_STICKY,
     * with no task added and no wake lock taken.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String pdfDirPath = intent.getStringExtra("ppdPdfDirPath");
            // The cancelAll sentinel is checked before any other extra.
            if (pdfDirPath.equals("CANCEL_ALL_TASKS")) {
                clearTasks();
                return START_NOT_STICKY;
            }
            File requestedPdfDir = new File(pdfDirPath);
            // Only a true flag changes the current directory; a false one leaves the previous
            // value.
            if (intent.getBooleanExtra("ppdFlagIsOpened", false))
                pdfDir = requestedPdfDir;
            int[] ppdCurrentPages = intent.getIntArrayExtra("ppdCurrentPages");
            if (intent.getBooleanExtra("ppdFlagCancel", false)) {
                removeTasks(requestedPdfDir);
            } else if (ppdCurrentPages != null) {
                // Any queued task for this directory, page or document level, serves as a template
                // so its loaded page map is shared. A new template made here is never queued
                // itself.
                DownloadTask documentTask = findTask(requestedPdfDir);
                if (documentTask == null)
                    documentTask = new DownloadTask(requestedPdfDir, intent.getStringExtra("ppdUrlTemplate"));
                // requested pages are ordered ahead of other tasks, in the order they were passed
                int order = 0;
                for (int pageNo : ppdCurrentPages) {
                    if (pageNo > -1) {
                        // Example: pages {7, -1, 3} queue page 7 with order -10000 and page 3 with
                        // order -9999. Because of the offset they sort before same-directory tasks
                        // with larger order values, such as document tasks (-1) and those queued
                        // by expandPages.
                        addTask(new DownloadTask(documentTask, pageNo, order - 10000));
                        order++;
                    }
                }
            } else {
                // With no page list, a document-level task is queued, and it expands into page
                // tasks when run.
                addTask(new DownloadTask(requestedPdfDir, intent.getStringExtra("ppdUrlTemplate")));
            }
            // Runs on every accepted start. Each call reuses the same lock.
            acquireWakeLock();
            // Sticky, so the system may recreate the service after it is killed; that restart
            // arrives with a null intent, which takes the catch path.
            return START_STICKY;
        } catch (Throwable t) {
            return START_NOT_STICKY;
        }
    }


    /**
     * Starts itself from its constructor. Each task's exceptions are swallowed, so one failure
     * does not end the loop; only an empty queue does.
     */
    private class TaskWorker extends Thread {

        public TaskWorker() {
            start();
        }

        @Override
        public void run() {
            while(true) {
                try {
                    DownloadTask task = nextTask();
                    if (task == null)
                        break;
                    task.process();
                } catch (Throwable t) {
                }
            }
        }
    }

    /*
     * The task which either downloads and unzips a single page or queues
     * download tasks for all pages of a document that are not ready yet.
     */
    private class DownloadTask implements Comparable<DownloadTask> {

        /**
         * True for single-page tasks, false for document-level tasks that expand into page tasks.
         */
        boolean mIsDownloadTask = false;
        File mPdfDir;
        /**
         * Page map, loaded lazily and shared with every task built from this one through the copy
         * constructor.
         */
        PageMap mDocument;
        String mPpdUrlTemplate;
        int mRequestedPageNo;
        /**
         * Sort key within one directory: -1 for document tasks, negative offsets for requested
         * pages, and the page number for expanded pages.
         */
        int mOrder;
        /**
         * Total attempts. Each failed download or unzip uses one, and the task re-queues itself
         * while any remain.
         */
        int mDownloadTrialsLeft = 5;


        /**
         * Builds a page task that inherits directory, URL template and page map from the given
         * task.
         */
        protected DownloadTask(DownloadTask oldTask, int pageNo, int order) {
            mIsDownloadTask = true;
            mPdfDir = oldTask.mPdfDir;
            mPpdUrlTemplate = oldTask.mPpdUrlTemplate;
            mRequestedPageNo = pageNo;
            mOrder = order;
            mDocument = oldTask.mDocument;
        }

        /**
         * Builds a document-level task with page and order both -1.
         */
        protected DownloadTask(File pdfDir, String ppdUrlTemplate) {
                mIsDownloadTask = false;
                mPdfDir = pdfDir;
                mPpdUrlTemplate = ppdUrlTemplate;
                mRequestedPageNo = -1;
                mOrder = -1;
            }

        private PdfPPDService getService() {
            return PdfPPDService.this;
        }

        /**
         * Within one directory, lower mOrder comes first; the subtraction relies on the small
         * order values used here. Across directories, the current pdfDir wins, then path order
         * decides. Example: with pdfDir = B, any task of B sorts before any task of A, whatever
         * their order values. mPdfDir must be non-null on both sides.
         */
        @Override
        public int compareTo(DownloadTask o) {
            if (mPdfDir.equals(o.mPdfDir))
                return mOrder - o.mOrder;
            boolean thisIsCurrent = mPdfDir.equals(pdfDir);
            boolean thatIsCurrent = o.mPdfDir.equals(pdfDir);
            if (thisIsCurrent && !thatIsCurrent)
                return -1;
            if (thatIsCurrent && !thisIsCurrent)
                return 1;
            return mPdfDir.compareTo(o.mPdfDir);
        }

        /*
         * Downloads the zip of the requested page (resuming a partial download)
         * and unzips it, including nested zips, into the pdf dir. On failure the
         * task is queued again while download trials are left.
         */
        private boolean download() {
            // Opened once per shared page map, and each page's readiness is refreshed then, so
            // later findPage calls see the state on disk.
            if (mDocument == null) {
                mDocument = PdfPPDService.openDocument(mPdfDir);
                if (mDocument == null){
                    return false;
                }
                for (int i = 0; i < mDocument.getPageCount(); i++)
                    mDocument.getPage(i).updateReady();
            }
            PageMap.PageInfo page = mDocument.findPage(mRequestedPageNo);
            // A page absent from the map fails without using a retry.
            if (page == null){
                return false;
            }
            if (page.isReady()) {
                return true;
            }

            // One 128 KiB buffer serves both the download and every extraction below.
            byte[] buf = new byte[128 * 1024];

            FileOutputStream out = null;
            InputStream httpin = null;

            File srcZip;
            String ppdUrl;

            try {
                srcZip = pageFile(mPdfDir, mRequestedPageNo);
                // The template is formatted with the page number, e.g. a %d placeholder gets 12
                // for page 12. A formatting failure returns false without retrying.
                ppdUrl = String.format(mPpdUrlTemplate, mRequestedPageNo);
            } catch (Throwable ignore) {
                return false;
            }

            try {

                // Zero when no partial file exists; a positive value means an earlier attempt left
                // bytes to resume from.
                long length = srcZip.length();


                if (!srcZip.exists())
                    srcZip.createNewFile();
                out = new FileOutputStream(srcZip, true); // append to downloaded

                final Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(ppdUrl);
                requestBuilder.header("User-Agent", AppConfig.instance.getUserAgent());
                if (length > 0) {
                    if (DownloadManager.logEnabled)
                        Log.d("DlManager", "Starting download with range from " + length + " for:\n" + srcZip.getParentFile().getName());
                    // Example: 40960 bytes on disk send "bytes=40960-", and the reply is appended
                    // to those bytes.
                    requestBuilder.header("Range", "bytes=" + length + "-");
                } else {
                    if (DownloadManager.logEnabled)
                        Log.d("DlManager", "Starting download for:\n" + srcZip.getParentFile().getName());
                }
                final Request request = requestBuilder.build();

                Response response = HttpClient.create(AppConfig.instance.keyU,
                        AppConfig.instance.keyV).newCall(request).execute();

                if (response.code() < 400) {
                    httpin = response.body().byteStream();
                    // A resumed request answered with anything but 206 Partial Content carries the
                    // whole file, so the file is reopened in truncating mode to avoid doubling the
                    // data.
                    if (length > 0 && response.code() != 206) {
                        out.close();
                        out = new FileOutputStream(srcZip, false);
                    }
                } else {
                    response.close();
                    // Codes of 400 and above go to the retry handling below.
                    throw new Exception("Bad HTTP response-" + response.code() + " " + response.message());
                }

                // The loop stops on the first read that returns zero or less.
                int n = httpin.read(buf);

                while (n > 0) {
                    out.write(buf, 0, n);
                    try {
                        // Adds a 5 ms pause between chunks.
                        Thread.sleep(5);
                    } catch (Exception e) { /* no-op */ }
                    n = FileUtils.readChunk(httpin, buf);
                }
            } catch (Exception ex) {

                try {
                    // The partial file is deleted, so the next attempt starts from byte zero.
                    // Starting from 5 trials, the fifth failure leaves 0 and logs "DOWNLOAD
                    // FAILED" instead of re-queuing.
                    srcZip.delete();
                    if (--mDownloadTrialsLeft > 0) //4 times
                        addTask(this);
                    else {
                        App.getInstance().getEventLogger().logPageError(mPdfDir, mRequestedPageNo, "DOWNLOAD FAILED");
                    }
                } catch (Throwable ignore) {
                }
                return false;
            } catch (Throwable t) {
                // Non-Exception throwables return false without deleting the file or retrying.
                return false;
            } finally {
                try {
                    // Either stream may still be null here; the resulting exception is swallowed.
                    out.close();
                } catch (Exception ignore) {
                }
                try {
                    httpin.close();
                } catch (Exception ignore) {
                }
            }

            Vector<String> zipnames = new Vector<String>(5);
            ZipFile zip = null;
            Vector<ZipFile> zips = new Vector<ZipFile>(5);
            FileOutputStream fos = null;
            // Stays 0 until the outer archive opens and becomes 1 afterward; it selects the logged
            // message in the catch below.
            int errStage = 0;
            try {
                zip = new ZipFile(srcZip);
                Enumeration<? extends ZipEntry> entries = zip.entries();
                long sm =0;
                // we need to find zipentries
                errStage = 1;
                // The first pass records the names of nested .zip entries so they can be opened
                // after extraction.
                while( entries.hasMoreElements() )
                {
                    ZipEntry entry = entries.nextElement();
                    if(!entry.isDirectory()) {
                        String zipname = entry.getName();
                        if (zipname.endsWith(".zip"))
                            zipnames.add(zipname);
                        sm += entry.getSize();
                    }
                }

                // The second pass writes every file entry under mPdfDir, overwriting existing
                // files.
                entries = zip.entries();
                while( entries.hasMoreElements() )
                {
                    ZipEntry entry = entries.nextElement();
                    if(entry.isDirectory()) {
                        continue;
                    }
                    File targetFile = new File(mPdfDir, entry.getName());
                    // Each entry must resolve inside mPdfDir. The appended separator also rejects
                    // sibling directories that share the prefix, e.g. "/x/doc2/a" against
                    // "/x/doc". Throwing here leads to the retry path.
                    if(!targetFile.getCanonicalPath().startsWith(mPdfDir.getCanonicalPath() + File.separator))
                        throw new SecurityException("zt");

                    File parent = targetFile.getParentFile();
                    if(!parent.exists()) parent.mkdirs();

                    fos = new FileOutputStream(targetFile);
                    InputStream fis = zip.getInputStream(entry);
                    int n = fis.read(buf);
                    while (n > 0)
                    {
                        fos.write(buf, 0, n);
                        n = fis.read(buf);
                    }
                    fos.close();
                }
                zip.close();

                // Without nested archives the page is complete: the downloaded zip is deleted and
                // readiness is re-read from disk.
                if(zipnames.isEmpty()){
                    srcZip.delete();
                    page = mDocument.findPage(mRequestedPageNo);
                    return page.updateReady();
                }

                // Nested archives are kept open in zips so the catch below can close them if
                // extraction fails.
                for (String zipname : zipnames) {
                    File zipFile = new File(mPdfDir, zipname);
                    zip = new ZipFile(zipFile);
                    zips.add(zip);
                    entries = zip.entries();
                    while( entries.hasMoreElements() )
                    {
                        ZipEntry entry = entries.nextElement();
                        if(!entry.isDirectory()) {
                            sm += entry.getSize();
                        }
                    }                    
                }

                for (ZipFile zipFile: zips){
                    entries = zipFile.entries();
                    while( entries.hasMoreElements() )
                    {
                        ZipEntry entry = entries.nextElement();
                        if(entry.isDirectory()) {
                            continue;
                        }
                        File targetFile = new File(mPdfDir, entry.getName());
                        // The same containment rule applies to entries of nested archives.
                        if(!targetFile.getCanonicalPath().startsWith(mPdfDir.getCanonicalPath() + File.separator))
                            throw new SecurityException("zt");

                        File parent = targetFile.getParentFile();
                        if(!parent.exists()) parent.mkdirs();

                        fos = new FileOutputStream(targetFile);
                        InputStream fis = zipFile.getInputStream(entry);
                        int n = fis.read(buf);
                        while (n > 0)
                        {
                            fos.write(buf, 0, n);
                            n = fis.read(buf);
                        }
                        fos.close();
                        // A .zip found inside a nested archive is unpacked again, into a directory
                        // directly under mPdfDir named after the file with dots turned into
                        // underscores, e.g. "img.zip" becomes "img_zip".
                        if(targetFile.getName().endsWith(".zip")){
                            File outdir = new File(mPdfDir, targetFile.getName().replace('.', '_'));
                            FileUtils.unzip(targetFile, outdir, true);
                        }
                    }
                    zipFile.close();
                }
                // Nested archives are removed once all of them are extracted; the outer download
                // is removed below.
                for (String zipname : zipnames) {
                    File zipFile = new File(mPdfDir, zipname);
                    zipFile.delete();
                }
            }
            catch (Throwable t) {
                // Every open handle is closed, then the archive is deleted and retried or logged
                // just as a failed download is.
                try { if (fos != null) fos.close(); } catch (Throwable ig) {}
                try { if (zip != null) zip.close(); } catch (Throwable ig) {}
                for (ZipFile z : zips) {
                    try { z.close(); } catch (Throwable ig) {}
                }

                try {
                    srcZip.delete();
                    if (--mDownloadTrialsLeft > 0)
                        addTask(this);
                    else {
                        App.getInstance().getEventLogger().logPageError(mPdfDir, mRequestedPageNo, errStage == 0 ? "OPEN ZIP FILE" : "UNZIP FILE");
                    }
                }
                catch (Throwable ig) {
                }
                return false;
            }
            
            try {
            	// Success path: the downloaded archive is deleted, and the result is whether the
            	// page map now reports the page ready.
            	srcZip.delete();
                page = mDocument.findPage(mRequestedPageNo);
                return page.updateReady();
            } catch (Throwable e) {
            }
            return false;
        }

        /**
         * Queues one page task per page that is still not ready, with the display number as the
         * requested page and the page number as order. Children share this task's page map.
         * Returns true even when nothing is queued.
         */
        private boolean expandPages() {
            mDocument = PdfPPDService.openDocument(mPdfDir);
            if (mDocument == null) {
                return false;
            }
            for (int i = 0; i < mDocument.getPageCount(); ++i) {
                PageMap.PageInfo info = mDocument.getPage(i);
                if (!info.updateReady()) {
                    addTask(new DownloadTask(this, info.getDisplayNumber(), info.getPageNumber()));
                }
            }
            return true;
        }

        /**
         * Both kinds broadcast after running, whether they succeeded or not. If the page map could
         * not be opened, mDocument is null, so broadcastResult throws and no broadcast is sent.
         */
        protected boolean process() {
            try {
                boolean ret;
                if (mIsDownloadTask)
                    ret = download();
                else
                    ret = expandPages();
                broadcastResult();
                return ret;
            }catch(Throwable t){

            }
            return false;
        }

        protected File getPdfDir() {
            return mPdfDir;
        }

        /**
         * Notify receiver about ppdNewPageAvailable page for document at ppdPdfDirPath
         **/
        protected void broadcastResult() {
            // Only the directory's last path segment goes into the action, so directories with
            // equal names share receivers.
            Intent intent = new Intent(buildAction(getApplicationContext(), mPdfDir));
            if(mIsDownloadTask) { /* single page ready for download task */
            	intent.putExtra("ppdNewPageAvailable", mRequestedPageNo);
            }
            // Flags come from the page map's current state, so receivers see pages finished by any
            // task.
            intent.putExtra("ppdAvailablePages", mDocument.getReadyFlags());

            // The package restriction keeps the broadcast inside this app.
            intent.setPackage(getPackageName());

            getApplicationContext().sendBroadcast(intent);
            
        }

        /**
         * Two tasks are equal only when they belong to the same service and match in kind,
         * directory, page and order.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DownloadTask other = (DownloadTask) obj;
            if (!getService().equals(other.getService()))
                return false;
            if (mIsDownloadTask != other.mIsDownloadTask)
                return false;
            if (mPdfDir == null) {
                if (other.mPdfDir != null)
                    return false;
            } else if (!mPdfDir.equals(other.mPdfDir))
                return false;
            if (mRequestedPageNo != other.mRequestedPageNo)
                return false;
            if (mOrder != other.mOrder)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getService().hashCode();
            result = prime * result + (mIsDownloadTask ? 1231 : 1237);
            result = prime * result + ((mPdfDir == null) ? 0 : mPdfDir.hashCode());
            result = prime * result + mRequestedPageNo;
            return result;
        }

        @Override
        public String toString() {
            return "Task{" + "mIsDownloadTask=" + mIsDownloadTask + ", mDownloadTrialsLeft=" + mDownloadTrialsLeft
                    + ", mPdfDir=" + mPdfDir + ", mPpdUrlTemplate='" + mPpdUrlTemplate + '\''
                    + ", mRequestedPageNo=" + mRequestedPageNo + ", mOrder=" + mOrder + '}';
        }
    }

    
    /**
     * On API 33 and later the receiver is registered as not exported. Callers keep the returned
     * receiver to unregister it; it also unregisters itself once its listener is gone.
     */
    public static PPDBroadcastReceiver registerListener(Context context, File pdfDir, PageListener listener){
        PPDBroadcastReceiver r =  new PPDBroadcastReceiver(listener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(r, buildFilter(context, pdfDir), Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(r, buildFilter(context, pdfDir));
        return r;
    }

    
    
    /* FILE LEVELS */

    /**
     * Returns the File object of the page input by page number in the pdf dir
     * Page 1 = 1.zip
     * Page 2 = 2.zip
     */
    public static File pageFile(File pdfDir, int pageNo) {
        return new File(pdfDir, pageNo + ".zip");
    }
    

    
    /* PUBLIC SERVICE ACCESS */

    public static void cancelAll(Context context) {
        // The cancel flag is set as well, but onStartCommand acts on the sentinel path before
        // reading it. Any failure to start the service is swallowed.
        try {
            Intent intent = new Intent(context.getApplicationContext(), PdfPPDService.class);
            intent.putExtra("ppdPdfDirPath", "CANCEL_ALL_TASKS");
            intent.putExtra("ppdFlagCancel", true);
            context.startService(intent);
        } catch (Throwable t) {
        }
    }

    /**
     * Starts new download task for full pdf document at ppdPdfDirPath with
     * passed ppdUrlTemplate and without page priority mark.
     **/
    public static void startDownload(Context context, File pdfDir, String ppdUrlTemplate, boolean isOpened) {
        // Passing isOpened as true makes this directory the priority directory in task ordering.
        try {
            Intent intent = new Intent(context.getApplicationContext(), PdfPPDService.class);
            intent.putExtra("ppdPdfDirPath", pdfDir.getAbsolutePath());
            intent.putExtra("ppdUrlTemplate", ppdUrlTemplate);
            intent.putExtra("ppdFlagIsOpened", isOpened);
            intent.putExtra("ppdFlagCancel", false);
            context.startService(intent);
        } catch (Throwable t) {
        }
    }

    /**
     * Starts new download task for pdf document at ppdPdfDirPath with passed
     * ppdUrlTemplate and priority mark for ppdCurrentPages pages.
     **/
    public static void requestPages(Context context, File pdfDir, String ppdUrlTemplate, int[] ppdCurrentPages) {
        // A null or empty page list sends no intent at all.
        if (ppdCurrentPages == null || ppdCurrentPages.length == 0) return;
        try {
            Intent intent = new Intent(context.getApplicationContext(), PdfPPDService.class);
            intent.putExtra("ppdPdfDirPath", pdfDir.getAbsolutePath());
            intent.putExtra("ppdUrlTemplate", ppdUrlTemplate);
            // Requested pages always mark their directory as opened, so its tasks sort first.
            intent.putExtra("ppdFlagIsOpened", true);
            intent.putExtra("ppdFlagCancel", false);
            intent.putExtra("ppdCurrentPages", ppdCurrentPages);
            context.startService(intent);
        } catch (Throwable t) {
        }
    }


    /* DOCUMENT-TASK MANAGMENT */

    /**
     * Return the ppd DownloadTask instance with providede pdf dir
     **/
    private synchronized DownloadTask findTask(File pdfDir) {
        // Returns the first queued task for the directory in current list order, which may be a
        // page task or a document task.
        if (pdfDir == null) return null;
        for (DownloadTask task : tasks)
            if (task.getPdfDir() != null && task.getPdfDir().equals(pdfDir))
                return task;
        return null;
    }


    /* BROADCASTER */

    /**
     * Returns the action a BroadcastReceiver needs to subscribe to
     * (package name + ".PPDaction." + dir name)
     */
    private static String buildAction(Context context, File pdfDir) {
        return context.getPackageName() + ".PPDaction." + pdfDir.getName();
    }

    private static IntentFilter buildFilter(Context context, File pdfDir) {
        return new IntentFilter(buildAction(context, pdfDir));
    }

    
	/**
	 * Hooks the page service to a separate download of the document: a status change is acted on
	 * only when the download's state equals 3.
	 */
	public static class DownloadListener implements DownloadStatusListener {
    	
    	private File pdfDir;
    	private String url;
    	private boolean opened;
    	
    	public DownloadListener(File pdfDir, String url, boolean opened){
    		this.pdfDir = pdfDir;
    		this.url = url;
    		this.opened = opened;
    	}

		@Override
		public void onStatusChanged(DownloadItem download) {
			if(download.getDownload().getState() == 3) {
        		// Uses the application instance as context, so the start does not depend on the
        		// caller's lifecycle.
        		startDownload(App.getInstance(), pdfDir, url, opened);	
			}
		}
    }
    

	public static PageMap openDocument(File pdfDir) {
		// Returns null rather than throwing when no cache is present.
		if (cache == null)
			return null;
		return cache.getDocument(pdfDir);
	}
}
