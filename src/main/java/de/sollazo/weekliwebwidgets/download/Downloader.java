/*
 * Downloads a list of URLs into files on AsyncTasks while a non-cancelable progress dialog is
 * shown. startDownload turns the requests into numbered entries and a queue of pending indexes,
 * then shows the dialog. The dialog's onStart styles it from browserConf and launches the first
 * tasks. Each task reports back through TaskListener on the main thread; with several files, every
 * finished file removes its entry and starts the next pending one. Completion, failure, user
 * cancel and backgrounding reach DownloadListener. On every path except completion, finishDownload
 * cancels the tasks and deletes savePath. The finished and cancelled flags tell these paths apart.
 */
package de.sollazo.weekliwebwidgets.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.catalog.core.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Downloader {
    /**
     * Created in startDownload; the task and dialog callbacks that use it are only registered
     * after that.
     */
    private ProgressDialogFragment progressDialog;
    private FragmentManager fragmentManager;
    private Context context;
    /**
     * Set before any dismissal this class triggers itself (cancel, error, completion), so the
     * dialog's following onPause is recognised and ignored once.
     */
    private boolean cancelled = false;
    private WISDocumentBrowserConf browserConf;
    // index, task
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, DownloadTask> tasks = new HashMap<>();
    /**
     * FIFO of entry indexes not yet started; startTask takes from the front.
     */
    private ArrayList<Integer> pendingIndexes = new ArrayList<>();
    private DownloadListener listener;
    private String savePath;
    /**
     * Count of valid entries; it selects single-file per-chunk progress or per-file progress, and
     * the number of parallel tasks.
     */
    private int fileCount;
    /**
     * Set only by markFinished; finishDownload deletes savePath unless it is true.
     */
    private boolean finished = false;
    /**
     * Highest percent applied to the dialog, so the bar never moves backwards.
     */
    private int lastProgress = 0;
    /**
     * Measured once in startDownload and compared against each file's content length.
     */
    private long freeSpace;
    /**
     * Last task started; finishDownload does nothing while it is null or already cancelled.
     */
    private DownloadTask currentTask;

    public Downloader(FragmentManager fragmentManager, Context context) {
        this.fragmentManager = fragmentManager;
        this.context = context;
    }


    /**
     * Stops a run that has not completed: it cancels every tracked task, dismisses the dialog and
     * removes the partly filled save directory. It returns early when no task was ever started or
     * the latest one is already cancelled.
     */
    private void finishDownload() {
        if (currentTask == null || currentTask.isCancelled()) {
            return;
        }

        cancelAllTasks();

        progressDialog.dismiss();

        if (!finished) {
            deleteRecursive(savePath);
        }
    }

    /**
     * Starts one download for the entry at the head of the pending queue and removes that index.
     * It is called threadCount times at start and again from onProgress in multi-file mode, so at
     * most threadCount tasks run at once.
     */
    private void startTask(final HashMap<Integer, DownloadEntry> entries) {
        if (pendingIndexes.size() < 1) {
            return;
        }

        final DownloadEntry entry = entries.get(pendingIndexes.get(0));
        pendingIndexes.remove(0);

        if (entry == null) {
            return;
        }

        // Params go in the order doInBackground casts them: entry, the Integer file count, the
        // Long free space.
        currentTask = (DownloadTask) new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry, fileCount, freeSpace);

        // Setting the listener after executeOnExecutor still catches every callback, because
        // AsyncTask posts progress and results to the main thread, which is busy running this
        // method.
        currentTask.setListener(new DownloadTask.TaskListener() {

            @Override
            public void onProgress(int progress) {
                // The dialog is always non-cancelable here, so this mainly checks that it is on
                // screen and not being torn down.
                if (!progressDialog.isCancelable() && progressDialog.isVisible() && !progressDialog.isRemoving()) {
                    if (progress > lastProgress) {
                        progressDialog.updatePercent(progress);
                        progressDialog.setProgress(progress);
                    }

                    lastProgress = progress;
                }

                // In single-file mode the task stays tracked until 100 arrives. In multi-file mode
                // every event means a file is done.
                if (fileCount > 1 || progress == getMaxPercent()) {
                    tasks.remove(entry.getIndex());
                }

                // With one file, progress arrives per chunk and reaching the maximum completes the
                // run. With several files, each event marks one file done and starts the next
                // pending one. The run ends once no entries remain.
                if (fileCount < 2) {
                    if (progress == getMaxPercent()) {
                        markFinished();

                        if (listener != null) {
                            listener.onFinished();
                        }
                    }
                } else {
                    // Example with 7 files and 5 threads: indexes 1-5 start; each completion
                    // removes its entry and starts 6, then 7. Later calls find the queue empty and
                    // return. The run finishes when the seventh entry is removed and the map is
                    // empty.
                    int index = entry.getIndex();

                    entries.remove(index);

                    if (!entries.isEmpty()) {
                        startTask(entries);
                    } else {
                        markFinished();

                        if (listener != null) {
                            listener.onFinished();
                        }
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                // Set before finishDownload so the onPause caused by the dismissal is ignored.
                cancelled = true;

                finishDownload();

                if (listener != null) {
                    listener.onError(errorCode);
                }
            }
        });

        tasks.put(entry.getIndex(), currentTask);
    }

    /**
     * Skips requests whose URL fails validation, so indexes count only valid ones: for [valid,
     * invalid, valid] the entries get 1 and 2. Indexes go into pendingIndexes in the same order,
     * which fixes the download order.
     */
    private HashMap<Integer, DownloadEntry> prepareTasks(ArrayList<DownloadRequest> requests) {
        HashMap<Integer, DownloadEntry> entries = new HashMap<>();

        int index = 1;

        for (DownloadRequest request : requests) {
            if (!isValidUrl(request.getUrl())) {
                continue;
            }

            pendingIndexes.add(index);

            DownloadEntry entry = new DownloadEntry();
            entry.setFileName(getFileName(request.getUrl()));
            entry.setUrl(request.getUrl());
            entry.setPath(request.getPath());
            entry.setIndex(index);

            entries.put(index, entry);

            index++;
        }

        return entries;
    }

    /**
     * cancel(true) also interrupts a running download thread. The loop stops at the first key
     * whose value is null.
     */
    private void cancelAllTasks() {
        for (Map.Entry<Integer, DownloadTask> item : tasks.entrySet()) {
            DownloadTask task = tasks.get(item.getKey());

            if (task == null) {
                break;
            }

            task.cancel(true);
        }
    }

    /**
     * deletes a directory together with all files and subdirectories in it
     */
    public static void deleteRecursive(String fileOrDirectory) {
        File file = new File(fileOrDirectory);

        // A path that is not an existing directory is left untouched. Subdirectories are emptied
        // and deleted first, so the directory itself is empty when it is deleted at the end.
        if (file.isDirectory()) {
            if (file.exists()) {
                for (File child : file.listFiles()) {
                    if (child.exists()) {
                        if (child.isDirectory()) {
                            deleteRecursive(child.getAbsolutePath());
                        } else {
                            if (child.delete()) {
                                Log.i("WISDownloader", "The file: \"" + child.getAbsolutePath() + "\" has been successfully deleted");
                            } else {
                                Log.e("WISDownloader", "There was an error deleting the file: " + child.getAbsolutePath());
                            }
                        }
                    }
                }

                if (file.delete()) {
                    Log.i("WISDownloader", "The directory: \"" + fileOrDirectory + "\" has been successfully deleted");
                } else {
                    Log.e("WISDownloader", "There was an error deleting the directory: " + fileOrDirectory);
                }
            }
        }
    }

    private long getFreeSpace() {
        // Measures the volume holding the app's internal files directory, not the volume of
        // savePath.
        File f = new File(context.getFilesDir().getAbsoluteFile().toString());
        return f.getFreeSpace();
    }

    private String getFileName(String url) {
        String fileName = "";

        if (url == null || url.length() == 0) {
            return fileName;
        }

        int indexOfQuery = url.lastIndexOf('?');

        if (indexOfQuery > 0) {
            url = url.substring(0, indexOfQuery);
        }

        int index = url.lastIndexOf(File.separatorChar);

        if (index >= 0) {
            url = url.substring(index + 1);
        }

        return url;
    }

    /**
     * The progress bar's maximum, and the value that marks a single-file download complete.
     */
    private int getMaxPercent() {
        return 100;
    }

    /**
     * Wraps URLUtil.isValidUrl and logs each rejected URL.
     */
    private boolean isValidUrl(String url) {
        boolean isValid = true;

        if (!URLUtil.isValidUrl(url)) {
            isValid = false;
            Log.w("WISDownloader", url + " - is not a valid URL");
        }

        return isValid;
    }

    /**
     * Sets cancelled as well as finished, so the onPause caused by the dismissal here is ignored.
     */
    private void markFinished() {
        finished = true;
        cancelled = true;

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void setBrowserConf(WISDocumentBrowserConf browserConf) {
        this.browserConf = browserConf;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    /**
     * Returns without a dialog when no URL is valid. Tasks do not start here but in the dialog's
     * onStart, once its view exists.
     */
    public void startDownload(ArrayList<DownloadRequest> requests) {
        final HashMap<Integer, DownloadEntry> entries = prepareTasks(requests);

        if (entries.isEmpty()) {
            return;
        }

        fileCount = entries.size();

        // More than 5 files run 5 at a time; 5 or fewer run one after another. For example, 3
        // files give 1 task and 8 files give 5.
        int threads = 5;

        if (fileCount <= 5) {
            threads = 1;
        }

        final int threadCount = threads;
        final int maxPercent = getMaxPercent();
        freeSpace = getFreeSpace();

        progressDialog = ProgressDialogFragment.newInstance();
        progressDialog.setCancelable(false);
        // show() only commits a fragment transaction, so the listener set just below is in place
        // before the dialog's onStart fires.
        progressDialog.show(fragmentManager, "pbDialog");

        progressDialog.setListener(new ProgressDialogFragment.DialogListener() {
            @Override
            public void onCancel() {
                cancelled = true;

                finishDownload();

                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onStart() {
                progressDialog.setMax(maxPercent);
                progressDialog.updatePercent(0);

                // Each style value is applied only when set: strings must be non-null and sizes
                // non-zero, in sp.
                if (browserConf != null) {
                    View view = progressDialog.getView();

                    if (view != null) {
                        LinearLayout container = view.findViewById(R.id.lyDownloadContainer);
                        TextView title = view.findViewById(R.id.tvDownloadTitle);
                        TextView progressText = view.findViewById(R.id.tvDownloadProgress);
                        TextView cancel = view.findViewById(R.id.tvDownloadCancel);

                        if (browserConf.getBackgroundColor() != null) {
                            container.setBackgroundColor(Color.parseColor(browserConf.getBackgroundColor()));
                        }

                        if (browserConf.getTitle() != null) {
                            title.setText(browserConf.getTitle());
                        }

                        if (browserConf.getTitleColor() != null) {
                            title.setTextColor(Color.parseColor(browserConf.getTitleColor()));
                        }

                        if (browserConf.getTitleSize() != 0) {
                            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, browserConf.getTitleSize());
                        }

                        if (browserConf.getProgressColor() != null) {
                            progressText.setTextColor(Color.parseColor(browserConf.getProgressColor()));
                        }

                        if (browserConf.getProgressSize() != 0) {
                            progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, browserConf.getProgressSize());
                        }

                        if (browserConf.getCancelText() != null) {
                            cancel.setText(browserConf.getCancelText());
                        }

                        if (browserConf.getCancelColor() != null) {
                            cancel.setTextColor(Color.parseColor(browserConf.getCancelColor()));
                        }

                        if (browserConf.getCancelSize() != 0) {
                            cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, browserConf.getCancelSize());
                        }

                        if (browserConf.getProgressBarColor() != null) {
                            ProgressBar progressBar = view.findViewById(R.id.pbImgDownload);
                            progressBar.getProgressDrawable().setColorFilter(Color.parseColor(browserConf.getProgressBarColor()), PorterDuff.Mode.SRC_IN );
                        }
                    }
                }

                for (int i = 0; i < threadCount; i++) {
                    startTask(entries);
                }
            }

            @Override
            public void onPause() {
                // A true flag means this pause comes from a dismissal the code already handled, so
                // the flag is reset and nothing else happens. Otherwise the dialog paused because
                // the app left the foreground, and the run is stopped, its files removed and the
                // listener told.
                if (cancelled == true) {
                    cancelled = false;
                } else {
                    finishDownload();

                    if (listener != null) {
                        listener.onPause();
                    }
                }
            }
        });
    }

    public interface DownloadListener {
        /**
         * occurs on user decides to cancel download
         */
        void onCancel();

        /**
         * occurs on finished download
         */
        void onFinished();

        /**
         * occurs when a download fails
         */
        void onError(int errorCode);

        /**
         * occurs on app to background
         */
        void onPause();
    }

    /**
     * download image async
     */
    private static class DownloadTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Error code given to onFailure: 2 for too little free space, 3 for FileNotFoundException,
         * and 1 for a malformed URL, an interruption or any other IOException.
         */
        private int result = 1;
        private TaskListener listener;

        public void setListener(TaskListener listener) {
            this.listener = listener;
        }

        public interface TaskListener {
            void onProgress(int progress);

            void onFailure(int errorCode);
        }

        /**
         * called on execute the task
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * download image custom
         */
        @Override
        protected Boolean doInBackground(Object... lParams) {
            // Returns true without downloading when the task was cancelled before it began.
            boolean mSuccess = true;

            if (isCancelled()) {
                return mSuccess;
            }

            DownloadEntry entry = (DownloadEntry) lParams[0];
            String link = entry.getUrl();
            String path = entry.getPath();
            int fileCount = (int) lParams[1];
            long freeSpaceBytes = (long) lParams[2];
            InputStream lInput = null;
            OutputStream lOutput = null;

            try {
                // create url
                URL imgUrl = new URL(link);
                // download image
                URLConnection lConnection = imgUrl.openConnection();
                lConnection.connect();
                // getContentLength returns -1 when the length is unknown. That value passes the
                // space check and turns off per-chunk progress.
                int fileSize = lConnection.getContentLength();
                lInput = new BufferedInputStream(imgUrl.openStream());
                // set output stream
                lOutput = new FileOutputStream(path + entry.getFileName());
                byte lData[] = new byte[1024];
                long lTotal = 0;

                // The check runs before any byte is read, and the return still passes through the
                // finally block that closes both streams.
                if (freeSpaceBytes < fileSize) {
                    result = 2;
                    return false;
                }
                // counts each chunk of bytes
                int lCount = 0;
                // read image
                while ((lCount = lInput.read(lData)) != -1) {
                    // Per-chunk percentages are sent only for a single file of known size, and
                    // only while below the total, so 100 is sent once, after the file is closed.
                    // Example: 2048 bytes in 1024-byte chunks give 50, then nothing, then 100.
                    // lTotal is a long, so lTotal * 100 cannot overflow for large files.
                    if (fileCount == 1 && fileSize > 0) {
                        lTotal += lCount;
                        // update the progress dialog
                        if (lTotal < fileSize) {
                            publishProgress((int) (lTotal * 100 / fileSize));
                        }
                    }

                    // write image
                    lOutput.write(lData, 0, lCount);
                }

                // flushing output
                lOutput.flush();
                // closing everything
                lOutput.close();
                lInput.close();

                // One event per file: index * 100 / fileCount, e.g. file 2 of 4 gives 50.
                // Downloader treats any such event as completion of that file.
                if (fileCount > 1) {
                    publishProgress((entry.getIndex() * 100) / fileCount);
                } else {
                    publishProgress(100);
                }

            } catch (MalformedURLException e) {
                result = 1;;
                e.printStackTrace();
                return false;
            } catch (InterruptedIOException e) {
                result = 1;;
                return false;
            } catch (FileNotFoundException fileNotFound) {
                result = 3;
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (lOutput != null) {
                        lOutput.close();
                    }
                } catch (IOException ignored) {
                }

                try {
                    if (lInput != null) {
                        lInput.close();
                    }
                } catch (IOException ignored) {
                }
            }

            return mSuccess;
        }

        /**
         * update the progress
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the main thread and forwards only the first published value.
            super.onProgressUpdate(progress);

            int percent = progress[0];

            if (listener != null) {
                listener.onProgress(percent);
            }
        }

        /**
         * called after download
         */
        protected void onPostExecute(final Boolean lSuccess) {
            // AsyncTask skips onPostExecute for cancelled tasks, so a cancelled download never
            // reports a failure.
            super.onPostExecute(lSuccess);

            if (!lSuccess && listener != null) {
                listener.onFailure(result);
            }
        }
    }

}
