/*
 * Copies, moves or deletes a whole file tree in two steps. start() walks the source once, building
 * a FileNode per entry and counting files, directories and bytes in the outer object's fields.
 * execute() then runs the copy phase, the delete phase, or both for MOVE. A move deletes the
 * source only if the copy finished without throwing. cancel() sets an atomic flag that each node
 * checks before it works, and changes the state so execute() can revert a copy. Progress goes out
 * through EventBus as an Object array that EventData unpacks.
 */
package com.obnomex.util;

import com.obnomex.events.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileOperation {

    /**
     * Phase of the operation as read by listeners. CANCELED_DIRTY is set when a cancel during copy
     * or delete, or a failed revert, stops part way with changes already made on disk.
     */
    public enum State {
        CALCULATING,
        COPY,
        DELETE,
        DONE,
        REVERT,
        CANCELED,
        CANCELED_DIRTY
    }

    /**
     * MOVE runs both the COPY and DELETE phases; execute() returns false at once for STAT.
     */
    public enum Operation {
        STAT,
        COPY,
        MOVE,
        DELETE
    }

    protected File source;
    protected File target;
    protected Operation operation;
    protected State state;
    /**
     * Root of the tree built by start(); execute() does nothing and returns false while it is
     * null.
     */
    protected FileNode worker;

    /**
     * Totals filled while the tree is built; resetCounts() leaves them alone, so they stay valid
     * across phases.
     */
    protected int fileCount = 0;
    protected int dirCount = 0;

    /**
     * Per-phase progress, cleared by resetCounts() before each phase and by cancel().
     */
    protected int filesDone = 0;
    protected int dirsDone = 0;

    protected long bytesTotal = 0;
    protected long bytesDone = 0;

    protected AtomicBoolean cancelRequested = new AtomicBoolean(false);

    /**
     * When true, a cancel aborts only at a direct child of the root node, so a subtree already in
     * progress is finished before stopping (see checkCanceled).
     */
    protected boolean canRevert = false;

    public void setCanRevert(boolean canRevert) {
        this.canRevert = canRevert;
    }

    protected FileOperation(File source, File target, Operation operation) {
        this.source = source;
        this.target = target;
        this.operation = operation;
    }

    /**
     * Returns null instead of an operation when the source is missing, so callers must check.
     */
    public static FileOperation createDelete(File source) {
        if (!source.exists()) return null;
        return new FileOperation(source, null, Operation.DELETE);
    }

    public static FileOperation createMove(File source, File dest) {
        if (!source.exists()) return null;
        return new FileOperation(source, dest, Operation.MOVE);
    }

    private void resetCounts() {
        filesDone = 0;
        dirsDone = 0;
        bytesDone = 0;
    }

    /**
     * Files and directories together, to match getFileCount().
     */
    public final int getFilesDone() {
        return filesDone + dirsDone;
    }

    public final int getFileCount() {
        return fileCount + dirCount;
    }

    /**
     * Each directory counts as 4096 bytes, the size FileNode assumes for it. For example, 3 files
     * of 10000 bytes in all plus 2 directories give a total of 10000 + 8192 = 18192.
     */
    public final long getBytesDone() {
        return bytesDone + (dirsDone * 4096);
    }

    public final long getBytesTotal() {
        return bytesTotal + (dirCount * 4096);
    }

    public Operation getOperation() {
        return operation;
    }

    protected synchronized void setState(State s) {
        this.state = s;
    }

    public synchronized State getState() {
        return state;
    }

    public synchronized boolean isCancelled() {
        return cancelRequested.get();
    }

    /**
     * Returns true if the cancel changed the state, false if the operation had already finished or
     * been canceled. In the COPY phase, revert=true selects REVERT, which execute() checks once
     * the copy has thrown. A cancel while calculating becomes a clean CANCELED, because nothing
     * has been written yet.
     */
    public synchronized boolean cancel(boolean revert) {
        cancelRequested.set(true);
        resetCounts();
        switch (state) {
            default:
                return true;
            case COPY:
                state = (revert) ? State.REVERT : State.CANCELED_DIRTY;
                return true;
            case DELETE:
                state = State.CANCELED_DIRTY;
                return true;
            case CALCULATING:
                state = State.CANCELED;
                return true;
            case DONE:
            case CANCELED:
            case REVERT:
            case CANCELED_DIRTY:
                return false;
        }
    }


    /**
     * start() must have succeeded first. Any exception from a phase, including the "Canceled"
     * IOException, is caught here and makes the result false. The result is also false whenever a
     * revert ran, so true means that every phase finished.
     */
    public boolean execute() {
        if (operation != Operation.STAT && worker != null) {
            boolean hasErrors = false;

            try {
                if (operation == Operation.COPY || operation == Operation.MOVE) {
                    setState(FileOperation.State.COPY);
                    // The state has just changed, so this post gets past the 100 ms throttle and
                    // listeners always see the phase start with zero progress.
                    notifyProgress(getFileCount(), 0, getBytesTotal(), 0);
                    resetCounts();
                    worker.copy();
                }
                if (operation == Operation.MOVE || operation == Operation.DELETE) {
                    setState(FileOperation.State.DELETE);
                    resetCounts();
                    notifyProgress(getFileCount(), 0, getBytesTotal(), 0);
                    worker.delete();
                }
            } catch (Throwable t) {
                t.printStackTrace();
                hasErrors = true;
            }

            // Reached only after cancel(true) during the copy phase. The flag is cleared first,
            // because otherwise checkCanceled would abort the revert walk at once.
            if (state == State.REVERT) {
                try {
                    resetCounts();
                    cancelRequested.set(false);
                    worker.revert();
                    setState(State.CANCELED);
                } catch (Throwable t) {
                    setState(State.CANCELED_DIRTY);
                }
                hasErrors = true;
            }

            return !hasErrors;
        } else return false;
    }

    /**
     * Builds the whole tree synchronously, so on a large directory this call takes as long as the
     * walk. A directory that cannot be listed, or a cancel, makes the FileNode constructor throw,
     * and that ends up here as false.
     */
    public boolean start() {
        try {
            setState(FileOperation.State.CALCULATING);
            notifyProgress(0, 0, 0, 0);

            worker = new FileNode(null, source, target);

            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }


    /**
     * Throttle memory for notifyProgress: the time and the state of the last post that was
     * actually sent.
     */
    long lastUpdate = 0;
    State lastState = null;

    /**
     * Drops a post when the state matches the last one sent and no more than 100 ms have passed.
     * For example, posts at t=0 and t=50 in the same state send only the first, and a post at
     * t=101 is sent. The array order [this, state, files, filesDone, bytes, bytesDone] must match
     * the indices read in EventData.load.
     */
    protected final void notifyProgress(int fileCount, int filesCopied, long totalSize, long progress) {
        long now = System.currentTimeMillis();

        // throttle updates while the state stays the same
        if (lastState == state && (now - lastUpdate) <= 100) {
            return;
        }

        lastUpdate = now;

        EventBus.post("eventFileCopyStatuUpdate", new Object[]{this, lastState = state, fileCount, filesCopied, totalSize, progress});

    }

    /**
     * One node per file or directory. The target path mirrors the source name under the parent's
     * target. The constructor recurses, so the whole tree and its totals exist before any copy or
     * delete starts.
     */
    private class FileNode {
        final FileNode parent;

        final File source;
        final File target;

        final boolean isDir;
        final long size;
        /**
         * Left null for plain files; for a directory it holds one entry per listed child.
         */
        FileNode[] children;
        boolean sourceExists;
        /**
         * exists tracks the target after copy or revert; sourceExists tracks the source during
         * delete.
         */
        boolean exists;

        /**
         * A directory is counted only after all its children have been built. Its size is fixed at
         * 4096, and that size is not added to bytesTotal. Only files add their length.
         */
        protected FileNode(FileNode parent, File source, File target) throws IOException {
            checkCanceled();
            this.parent = parent;
            this.source = source;
            this.target = target;
            isDir = this.source.isDirectory();

            if (isDir) {
                File[] files = this.source.listFiles();
                if (files == null) throw new IOException("Unable to list: " + this.source.getAbsolutePath());
                children = new FileNode[files.length];
                File d;
                for (int i = 0; i < files.length; ++i) {
                    if ((d = files[i]).isDirectory()) {
                        children[i] = new FileNode(this, d, new File(target, d.getName()));
                    } else
                        children[i] = new FileNode(this, d, new File(target, d.getName()));
                }//end for
                ++dirCount;
                notifyProgress(getFileCount(), 0, getBytesTotal(), 0);
                size = 4096;//assume
            } else {
                size = this.source.length();
                bytesTotal += size;
                ++fileCount;
            }

        }

        /**
         * During copy and delete the root node never throws here with canRevert set, since its
         * parent is null and worker is the root. Its children do throw, so a cancel takes effect
         * at the next top-level entry.
         */
        private void checkCanceled() throws IOException {
            if (cancelRequested.get()) {
                if (!canRevert || this.parent == worker) throw new IOException("Canceled");
            }
        }

        /**
         * Fills the buffer as far as the stream allows and returns the byte count, or the first
         * read's result if that was 0 or -1. For example, reads of 40000 and then 25536 into a
         * 65536-byte buffer leave len at 0, so the loop ends and the method returns 65536.
         */
        protected int readChunk(InputStream is, byte[] buffer) throws IOException {
            int len = buffer.length;
            int totalRead = 0;
            int read = is.read(buffer);
            if (read <= 0) return read;
            while (read > 0 && len > 0) {
                totalRead += read;
                len -= read;
                read = is.read(buffer, totalRead, len);
            }
            return totalRead;
        }

        /**
         * Pre-order: a directory is created, or an existing one reused, before its children, but
         * it is counted only after them. The first failure throws, and the siblings after it are
         * not copied.
         */
        public void copy() throws IOException {
            checkCanceled();

            if (isDir) {
                exists = target.exists();
                if (!exists) {
                    exists = target.mkdir();
                }
                if (!exists) throw new IOException("Unable to create: " + target.getAbsolutePath());

                for (int i = 0; i < children.length; ++i)
                    children[i].copy();

                ++dirsDone;
            } else {
                exists = copyFile(source, target);
                if (!exists) throw new IOException("Unable to copy: " + source.getAbsolutePath() + " to " + target.getAbsolutePath());
                bytesDone += size;
                ++filesDone;
            }

            notifyProgress(getFileCount(), getFilesDone(), getBytesTotal(), getBytesDone());
        }

        /**
         * Folds any exception into false, so callers only need the boolean.
         */
        protected final boolean deleteFile(File f) {
            try {
                return f.delete();
            } catch (Throwable t) {
                return false;
            }
        }

        /**
         * Overwrites an existing destination, because FileOutputStream truncates it, and copies in
         * 64 KiB chunks. Any failure closes the streams and returns false rather than throwing.
         */
        protected final boolean copyFile(File source, File dest) {
            InputStream is = null;
            OutputStream os = null;
            try {
                if (!dest.exists()) dest.createNewFile();
                os = new FileOutputStream(dest);
                is = new FileInputStream(source);
                byte[] buffer = new byte[65536];

                int read = readChunk(is, buffer);

                while (read > 0) {
                    os.write(buffer, 0, read);
                    read = readChunk(is, buffer);
                }
            } catch (Throwable t) {
                try {
                    is.close();
                } catch (Throwable t2) {
                }
                try {
                    os.flush();
                } catch (Throwable t2) {
                }
                try {
                    os.close();
                } catch (Throwable t2) {
                }
                return false;
            }
            try {
                is.close();
            } catch (Throwable t2) {
            }
            try {
                os.flush();
            } catch (Throwable t2) {
            }
            try {
                os.close();
            } catch (Throwable t2) {
            }
            return true;
        }


        /**
         * Deletes the targets children first, so a directory is empty by the time its own delete
         * is tried. A target that is already gone counts as done. A failed delete is not counted
         * and does not throw.
         */
        public void revert() throws IOException {
            checkCanceled();

            if (isDir) {
                exists = target.exists();
                if (!exists) {
                    ++dirsDone;
                    return;
                }

                for (int i = 0; i < children.length; ++i)
                    children[i].revert();

                if (deleteFile(target)) {
                    exists = false;
                    ++dirsDone;
                }

            } else {
                exists = target.exists();
                if (!exists) {
                    ++filesDone;
                    return;
                }
                // The length is read before the delete, because afterwards it can no longer be
                // known.
                long fileSize = target.length();


                if (deleteFile(target)) {
                    exists = false;
                    ++filesDone;
                    bytesDone += fileSize;
                }

            }
            notifyProgress(getFileCount(), getFilesDone(), getBytesTotal(), getBytesDone());
        }


        /**
         * Mirrors revert() but on the source. A missing source directory returns without counting
         * anything or posting progress. A child that could not be deleted leaves its directory
         * non-empty, so File.delete() on the directory fails too and it is not counted.
         */
        public void delete() throws IOException {
            checkCanceled();

            if (isDir) {
                sourceExists = source.exists();
                if (!sourceExists) return;

                for (int i = 0; i < children.length; ++i)
                    children[i].delete();

                if (deleteFile(source)) {
                    sourceExists = false;
                    ++dirsDone;
                }

            } else {
                sourceExists = source.exists();
                if (!sourceExists) return;

                long fileSize = source.length();
                if (deleteFile(source)) {
                    sourceExists = false;
                    ++filesDone;
                    bytesDone += fileSize;
                }

            }
            notifyProgress(getFileCount(), getFilesDone(), getBytesTotal(), getBytesDone());
        }

    }

    /**
     * Listener-side decoder for the array posted by notifyProgress. One instance can be reused
     * through load(), so that stateChanged compares against the previous load; the first load
     * always reports a change because the old state is null.
     */
    public static class EventData {
        public Object[] data;
        public FileOperation fileOp;

        public State state;

        public int totalFiles;
        public int filesCopied;

        public long totalSize;
        public long sizeProcessed;

        public boolean stateChanged;

        public EventData(Object[] data) {
            load(data);
        }

        /**
         * Returns false if the array is too short or holds the wrong types. Fields assigned before
         * the failing index keep their new values.
         */
        public boolean load(Object[] data) {
            this.data = data;

            try {
                this.fileOp = (FileOperation) data[0];
                State oldState = this.state;
                this.state = (State) data[1];
                this.stateChanged = oldState != this.state;

                // The casts rely on the int and long arguments of notifyProgress being autoboxed
                // to Integer and Long.
                this.totalFiles = (Integer) data[2];
                this.filesCopied = (Integer) data[3];

                this.totalSize = (Long) data[4];
                this.sizeProcessed = (Long) data[5];
                return true;
            } catch (Throwable t) {
                return false;
            }

        }

        @Override
        public String toString() {
            return "EventData{" +
                    "data=" + Arrays.toString(data) +
                    ", fileOp=" + fileOp +
                    ", state=" + state +
                    ", totalFiles=" + totalFiles +
                    ", filesCopied=" + filesCopied +
                    ", totalSize=" + totalSize +
                    ", sizeProcessed=" + sizeProcessed +
                    ", stateChanged=" + stateChanged +
                    '}';
        }
    }


}
