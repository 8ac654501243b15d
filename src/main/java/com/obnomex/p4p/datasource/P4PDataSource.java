/*
 * Loads a dataset either from one of two alternating cache files, opened with a key through
 * FileUtils, or from the server, and hands the bytes to a caller-supplied Loader. selectCacheFile
 * ranks the primary and secondary files by modified time: the newer one is read and the other is
 * the write target. A server load copies the response body into that write file through
 * CachingInputStream. After a successful download the written file is stamped with the server date
 * and the roles are picked again, while a failed read or download stamps the file with 0. The
 * shared state field turns away a second load while one is LOADING, and completion is posted on
 * EventBus when loadAsync uses an executor or loadSync waits for its enqueued request.
 */
package com.obnomex.p4p.datasource;

import android.os.Environment;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.Executor;

/**
 * Reads data from an encrypted cache file or downloads it from the server through a request builder.
 */
public class P4PDataSource<T extends P4PDataSource.Loader> implements EventReceiver {

    /**
     * Count how many times loadSync and loadAsync got past their guards.
     */
    protected int syncLoads = 0;
    protected int asyncLoads = 0;

    /**
     * Class of the latest loader, kept for toString even after loader is set to null on failure.
     */
    protected Class loaderClass;
    protected File optimizedFile, primaryFile, secondaryFile, readFile, writeFile;
    protected T loader;
    /**
     * serverDate is the expected data time in whole seconds; cacheDate is the modified time of the
     * current read file, 0 when neither cache file exists.
     */
    protected Date serverDate, cacheDate;
    /**
     * Shared by every loadSync call; each call installs its new loader as the handler before
     * building.
     */
    protected P4PHttp.P4PRequestBuilder requestBuilder;
    /**
     * Latest built server request; onEvent matches completion events against it by identity.
     */
    protected P4PHttp.HttpCall request;
    protected String baseName;
    /**
     * volatile because the async runnable writes it on an executor thread while callers read it
     * through getState.
     */
    protected volatile LoadState state = LoadState.UNKNOWN;

    public enum LoadState {
        UNKNOWN, LOADING, LOADED_SERVER, LOADED_CACHE, FAILED_SERVER, FAILED_CACHE
    }

    public P4PDataSource(String baseName, P4PHttp.P4PRequestBuilder requestBuilder, Date serverDate) {
        this.baseName = baseName;
        this.requestBuilder = requestBuilder;
        // Drops the milliseconds, so 1699999 ms becomes 1699 s and then 1699000 ms; isUpToDate and
        // onServerResult both use this truncated value.
        long stamp = serverDate.getTime() / 1000;
        this.serverDate = new Date(stamp * 1000);

        // Uses the internal cache directory when external storage is emulated, otherwise the
        // external cache directory, with a subfolder for these files.
        File baseDir = new File(isEmulatedStorage() ? App.getInstance().getCacheDir() : App.getInstance().getExternalCacheDir(), "tmgs");
        if (!baseDir.isDirectory() || !baseDir.exists()) baseDir.mkdirs();

        // The optimized file is only read in this class; the primary and secondary files swap
        // roles as read and write targets.
        this.optimizedFile = new File(baseDir, baseName + "-opt-0");
        this.primaryFile = new File(baseDir, baseName + "-0");
        this.secondaryFile = new File(baseDir, baseName + "-1");

        // Must run before isUpToDate or toString, which read cacheDate.
        selectCacheFile();
    }

    /**
     * Loads the data from the cache files, on the given executor or right away if none is given
     */
    public boolean loadAsync(final T newLoader, Executor executor) {
        // Refuses while another load is running or without a loader; the false return is the only
        // signal, and no state changes.
        if (this.state == LoadState.LOADING || newLoader == null) return false;
        this.state = LoadState.LOADING;
        this.loaderClass = newLoader.getClass();
        this.asyncLoads++;

        try {
            this.loader = newLoader;
            this.loader.async = true;
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    state = LoadState.LOADING;
                    long timeStamp = System.currentTimeMillis();
                    InputStream is = null;
                    try {
                        // The optimized pass runs only for a non-empty optimized file, ahead of
                        // the full read below.
                        if ((optimizedFile != null) && (optimizedFile.length() > 0)) {
                            is = openOptimizedStream();
                            // The default onOptimizedData throws, so a loader that does not
                            // override it lands in FAILED_CACHE here and still gets the full read.
                            loader.onOptimizedData(optimizedFile.length(), is);
                        }
                    } catch (Throwable x) {
                        state = LoadState.FAILED_CACHE;
                    } finally {
                        try {
                            // The empty catch also absorbs a close on a stream that was never
                            // opened.
                            is.close();
                        } catch (Throwable x) {
                        }
                    }

                    // The optimized pass leaves state at LOADING or FAILED_CACHE, so the full
                    // cache read follows it.
                    if (state != LoadState.LOADED_CACHE) {
                        try {
                            is = openReadStream();
                            // openReadStream returns null for a missing file and File.length then
                            // reports 0, so the loader gets a length of 0 and a null stream.
                            loader.onData(readFile.length(), is);
                            state = LoadState.LOADED_CACHE;
                            // Copied so the loader can report the outcome through its own
                            // getState.
                            loader.state = state;
                        } catch (Throwable x) {
                            // Dropping the loader makes getLoader return null; stamping the read
                            // file with 0 makes a later selectCacheFile prefer the other file
                            // whenever that one has a nonzero time.
                            loader = null;
                            state = LoadState.FAILED_CACHE;
                            FileUtils.setModified(readFile, 0);
                        } finally {
                            try {
                                is.close();
                            } catch (Throwable x) {
                            }
                        }
                    }

                    //- Notify only when loaded on an executor
                    if (executor != null) {
                        // With no executor the load has finished by the time loadAsync returns, so
                        // the caller reads getState directly.
                        EventBus.post("evP4PDataSourceLoaded", P4PDataSource.this);
                    }
                }
            };

            if (executor == null) {
                // Runs on the caller's thread, so loadAsync blocks until the cache read ends.
                runnable.run();
            } else {
                executor.execute(runnable);
            }
        } catch (Throwable x) {
            // Errors while starting fail the load; the method still returns true.
            this.state = LoadState.FAILED_CACHE;
            x.printStackTrace();
        }
        // true means a load was started, not that it succeeded; check getState for the outcome.
        return true;
    }

    /**
     * Returns null for a missing file; sneakyThrow passes checked exceptions such as
     * UnsupportedEncodingException out unchanged, and the caller's catch turns them into
     * FAILED_CACHE.
     */
    private InputStream openReadStream() {
        try {
            return (readFile != null && readFile.exists()) ?
                    FileUtils.openXorInput(readFile, AppConfig.instance.keyT.getBytes("US-ASCII")) :
                    null;
        } catch (Throwable x) {
            throw sneakyThrow(x);
        }
    }

    /**
     * Creates the write file if missing; when this returns null, Loader.handle reads the response
     * stream without copying it.
     */
    private OutputStream openWriteStream() throws IOException {
        if (writeFile == null) return null;
        if (!writeFile.exists()) writeFile.createNewFile();
        return FileUtils.openXorOutput(writeFile, AppConfig.instance.keyT.getBytes("US-ASCII"));
    }

    /**
     * Same pattern as openReadStream, applied to the optimized file.
     */
    private InputStream openOptimizedStream() {
        try {
            return (optimizedFile != null && optimizedFile.exists()) ?
                    FileUtils.openXorInput(optimizedFile, AppConfig.instance.keyT.getBytes("US-ASCII")) :
                    null;
        } catch (Throwable x) {
            throw sneakyThrow(x);
        }
    }

    /**
     * Loads the data from the server. The response is mirrored into the write cache file.
     *
     * @param newLoader - the callback that handles the data
     * @param waitForCompletion - true to enqueue the request and finish on its completion event,
     *                          false to execute it right away
     */
    public boolean loadSync(final T newLoader, boolean waitForCompletion) {
        // Only an in-progress load blocks a new one; a finished or failed source can be loaded
        // again.
        if (this.state == LoadState.LOADING) return false;
        this.state = LoadState.LOADING;
        this.loaderClass = newLoader.getClass();
        this.syncLoads++;

        try {
            //- Set and enqueue request
            this.loader = newLoader;
            // Timestamp, async flag and cache name are set before the request is built, so the
            // loader already carries them when handle runs.
            this.loader.timestamp = System.currentTimeMillis();
            this.loader.async = false;
            this.loader.cacheName = baseName;
            // The write file is opened lazily from Loader.handle, so it is created only once a
            // response body is being handled.
            this.loader.setOutputProvider(new OutputStreamProvider() {
                @Override
                public OutputStream openStream() throws IOException {
                    try {
                        return openWriteStream();
                    } catch (IOException x) {
                        throw x;
                    }
                }
            });

            // The builder is reused across calls; setHandler replaces any loader from an earlier
            // load.
            P4PHttp.P4PRequestBuilder b = this.requestBuilder;
            b.setHandler(this.loader);
            request = b.build();

            if (waitForCompletion) {
                //- Enqueue request, await loading to finish, post next state
                EventBus.register("P4PHttp_asyncReqDone", this);
                // Enqueued only after the registration above, so even an immediate completion
                // reaches onEvent, which finishes the load and posts evP4PDataSourceLoaded.
                request.enqueue();
            } else {
                // Runs the request on this thread instead of enqueueing it.
                P4PHttp.HttpResponse resp = request.execute();
                boolean reqSuccess = resp.isSuccessful();
                // onServerResult runs first so the state copied into the loader is already
                // LOADED_SERVER.
                onServerResult(reqSuccess);
                if (reqSuccess) {
                    this.loader.state = state;
                } else {
                    // A failed download leaves getLoader returning null.
                    this.loader = null;
                }
            }
        } catch (Throwable x) {
            // Any error here, including one from execute, ends as FAILED_SERVER while the method
            // still returns true.
            this.state = LoadState.FAILED_SERVER;
            x.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onEvent(String eventName, Object data) {
        // Reacts only to the completion of this source's own request; events for other requests
        // fall through to return true.
        if ((data != null) && (data == request)) {
            boolean reqSuccess = request.getResult().isSuccessful();
            onServerResult(reqSuccess);
            if (reqSuccess) {
                this.loader.state = state;
            } else {
                this.loader = null;
            }
            //- Post an Event so that client code gets notified the loading was attempted
            EventBus.post("evP4PDataSourceLoaded", this);
            return false;
        }
        return true;
    }

    private void onServerResult(boolean reqSuccess) {
        if (reqSuccess) {
            // Stamping the written file with serverDate lets selectCacheFile pick it as the read
            // file when serverDate is later than the other file's time: with primary at 1000 and
            // secondary at 0, the download goes to secondary, which is stamped 2000 and becomes
            // the read file while primary becomes the next write target.
            FileUtils.setModified(writeFile, this.serverDate.getTime());
            selectCacheFile();
            this.state = LoadState.LOADED_SERVER;
        } else {
            // A failed download may have written partial data, so the file is stamped 0 and ranks
            // no newer than the other one.
            FileUtils.setModified(writeFile, 0);
            this.state = LoadState.FAILED_SERVER;
        }
    }

    public LoadState getState() {
        return state;
    }

    public boolean isUpToDate() {
        // Compares the read file's modified time with the truncated serverDate; with no cache file
        // cacheDate is 0, so this is false for any positive server date.
        return cacheDate.getTime() >= this.serverDate.getTime();
    }

    /**
     * The file with the later modified time is read and the other is written. Ties, including
     * both files missing, read from the secondary.
     */
    private void selectCacheFile() {
        // A missing file counts as time 0. Example: primary at 5000 and secondary at 3000 read
        // primary and write secondary, with cacheDate 5000.
        long primaryModified = 0;
        long secondaryModified = 0;

        if (primaryFile.exists()) {
            primaryModified = FileUtils.getModified(primaryFile);
        }

        if (secondaryFile.exists()) {
            secondaryModified = FileUtils.getModified(secondaryFile);
        }

        if (primaryModified > secondaryModified) {
            this.cacheDate = new Date(primaryModified);
            this.readFile = primaryFile;
            this.writeFile = secondaryFile;
        } else {
            this.cacheDate = new Date(secondaryModified);
            this.readFile = secondaryFile;
            this.writeFile = primaryFile;
        }
    }

    public boolean isEmulatedStorage() {
        // Decides in the constructor whether the cache files go to internal or external cache
        // storage.
        return Environment.isExternalStorageEmulated();
    }

    @Override
    public String toString() {
        // Calls isUpToDate, so it relies on cacheDate set in the constructor; the up-to-date tag
        // comes out with a double dash, as in -LOADED_CACHE--UpToDate.
        return "P4PDataSource{" +
                (loaderClass == null ? "null" : loaderClass.getSimpleName()) +
                "-" + getState().name() +
                "-" + (isUpToDate() ? "-UpToDate" : "Old") +
                '}';
    }

    public T getLoader() {
        // Returns null after a failed cache read or download.
        return loader;
    }

    //- Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // E is inferred as RuntimeException at call sites, so callers need not declare checked
        // exceptions; the cast is erased, so the original throwable is thrown as is. The
        // RuntimeException return type lets callers write throw sneakyThrow(x) so the compiler
        // sees the path end.
        throw (E) thrown;
    }

    /**
     * Callback that opens a source and handles data. Implement it and you get notified when dataset has been handled whether from
     * server or cache file.
     */
    public static abstract class Loader implements P4PHttp.ResponseHandler {
        /**
         * Copied from the data source after a successful load; a failed load drops the loader
         * without updating this.
         */
        protected P4PDataSource.LoadState state;
        protected boolean async;
        protected String cacheName;
        /**
         * Set by loadSync; handle opens cacheOutput through it for each response.
         */
        OutputStreamProvider outputProvider;
        OutputStream cacheOutput;
        /**
         * Set by loadSync to the time the load started; stays 0 for a loader used only by
         * loadAsync.
         */
        protected long timestamp = 0;

        public P4PDataSource.LoadState getState() {
            return state;
        }

        @Override
        public final P4PHttp.HttpResponse handle(P4PHttp.HttpResponse resp) {
            long timeStamp = System.currentTimeMillis();

            //- Load result into loader
            try {
                long contentLength = resp.getResponse().body().contentLength();
                InputStream is = resp.getResponse().body().byteStream();
                // Opening the cache output here means the write file is created only once a
                // response body is in hand.
                if (outputProvider != null) cacheOutput = outputProvider.openStream();
                // Wrapping copies every byte onData reads into the cache file; bytes onData leaves
                // unread are not cached.
                onData(contentLength, cacheOutput == null ? is : new CachingInputStream(is, cacheOutput));
                long time = System.currentTimeMillis() - timeStamp;
            } catch (Throwable x) {
                // Errors are recorded on the response instead of thrown, so the response is still
                // returned.
                resp.setHandlerError(x);
            } finally {
                resp.getResponse().body().close();
            }

            try {
                // Closes the cache file when onData stopped before end of stream, where
                // CachingInputStream had not yet closed it; a close error is ignored.
                if (cacheOutput != null) cacheOutput.close();
            } catch (Throwable x) {
            }

            return resp;
        }

        /**
         * Called with either server or cache data
         *
         * @param contentLength length of the server content or of the cache file
         * @param is            the InputStream
         */
        public abstract void onData(long contentLength, InputStream is);

        void setOutputProvider(OutputStreamProvider outputProvider) {
            this.outputProvider = outputProvider;
        }

        /**
         * Optimized data to display while full-data is still loading. Throws unless overridden.
         */
        public void onOptimizedData(long dataLength, InputStream is) {
            // loadAsync catches this, marks FAILED_CACHE and then goes on to the full cache read.
            throw sneakyThrow(new Exception());
        }
    }

    /**
     * Copies every byte read through it into a second stream, and closes that stream at end of
     * input or on close.
     */
    private static class CachingInputStream extends BufferedInputStream {
        protected OutputStream mirror;

        CachingInputStream(InputStream in, OutputStream mirror) {
            // Reads the source through a 16384-byte buffer.
            super(in, 16384);
            this.mirror = mirror;
        }

        @Override
        public void close() throws IOException {
            // Closes the source first, then flushes and closes the mirror unless end of input
            // already cleared it.
            super.close();
            if (mirror != null) {
                mirror.flush();
                mirror.close();
            }
        }

        @Override
        public boolean markSupported() {
            // Turns off mark and reset, since bytes read again after a reset would be written to
            // the mirror twice.
            return false;
        }

        @Override
        public int read() throws IOException {
            // At end of input the mirror is flushed, closed and cleared, so later reads and close
            // skip it.
            int ch = super.read();
            if (mirror != null) {
                if (ch < 0) {
                    mirror.flush();
                    mirror.close();
                    mirror = null;
                } else {
                    mirror.write(ch);
                }
            }
            return ch;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            // Calls the superclass's three-argument read directly, because
            // FilterInputStream.read(byte[]) would dispatch to this class's override and mirror
            // the bytes twice.
            int numRead = super.read(buffer, 0, buffer.length);
            if (mirror != null) {
                if (numRead < 0) {
                    mirror.flush();
                    mirror.close();
                    mirror = null;
                } else {
                    mirror.write(buffer, 0, numRead);
                }
            }
            return numRead;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int numRead = super.read(buffer, offset, length);
            if (mirror != null) {
                if (numRead < 0) {
                    mirror.flush();
                    mirror.close();
                    mirror = null;
                } else {
                    // Writes only the bytes just filled, starting at offset; a zero-length read
                    // writes nothing.
                    mirror.write(buffer, offset, numRead);
                }
            }
            return numRead;
        }
    }

}
