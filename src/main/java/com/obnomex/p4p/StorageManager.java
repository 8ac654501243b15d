/*
 * Decides which external storage directory the app keeps its ".zips" data in, warns when that
 * storage is unmounted, and lets the user switch to another volume and migrate data there. The
 * singleton StorageManager builds the default volume from the app's main external files directory.
 * It resolves the primary volume from the path saved in the "prefP4PStoragePrimaryStoragePath"
 * preference, or uses the default volume when no path is saved. Lookups made with
 * requireAvailability post unmount events on the EventBus, and an UnmountedWatcher turns those
 * events into a blocking dialog. The chooser dialog lists the volumes, and Apply starts a
 * StorageMigrationTask, which asks for a mode, switches the primary volume in the background,
 * moves or deletes the old data, restores the old volume on failure and reports the result.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import app.res.IdResources;
import app.res.LayoutResources;
import app.res.StringResourceIds;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.ByteFormat;
import com.obnomex.util.FileOperation;
import com.obnomex.util.download.DefaultZipDirectoryRegistry;
import com.obnomex.util.download.DownloadManager;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Holds the lazily created instance, the cached default and primary volumes, and the static dialog
 * and task state shared by all activities.
 */
public class StorageManager {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    protected static StorageManager instance = null;

    /**
     * Holds the most recent task started from the chooser's Apply button; each Apply replaces it.
     */
    protected static StorageMigrationTask migrationTask;

    /**
     * defaultVolume is built once by getDefaultVolume; primaryVolume is filled by the lookup in
     * getPrimaryVolume or by setPrimaryVolume and stays cached until setPrimaryVolume replaces it.
     */
    protected StorageVolume primaryVolume, defaultVolume;

    protected StorageManager() {
        // Passing false skips the mount check, so building the singleton never posts an unmount
        // event.
        getDefaultVolume(false);
    }

    /**
     * Listens for the two unmount events for one activity and shows the unmounted dialog on it; a
     * weak reference is used so the watcher does not keep the activity alive.
     */
    public static class UnmountedWatcher implements EventReceiver {
        protected WeakReference<Activity> activityRef;
        protected boolean active;
        /**
         * When any of these is null, onEvent uses the matching string resource in its place.
         */
        protected String mainStorageMessage, primaryStorageMessage, closeMessage, changeStorageMessage;

        protected UnmountedWatcher(Activity a) {
            activityRef = new WeakReference<>(a);
        }

        /**
         * Registers for both unmount events before checking storage, so the events that
         * hasUsablePrimaryStorage may post during the check can already reach this watcher and
         * raise the dialog.
         */
        public void start() {
            active = true;
            EventBus.register("evP4PStorageMainStorageUnmounted", this);
            EventBus.register("evP4PStoragePrimaryStorageUnmounted", this);

            if(hasUsablePrimaryStorage()) {
                // Downloads are set up again on the primary volume only when the current download
                // manager is a DefaultZipDirectoryRegistry; any other manager is left as it is.
                if (DownloadManager.getInstance() instanceof DefaultZipDirectoryRegistry) {
                    StorageVolume v = StorageManager.getInstance().getPrimaryVolume(true);
                    DownloadManager.initWithStorage(App.getInstance().getApplicationContext(), v);
                    AppState state = App.getInstance().getState();
                    // The init-done event is posted only when an app state exists.
                    if(state != null) {
                        EventBus.post("evAppInitDone", state);
                    }
                }
                // Storage is usable again, so any unmounted dialog still showing is closed.
                if(activeDialog != null) {
                    activeDialog.dismiss();
                }
            } else {
                // The cast picks the initWithStorage overload that takes a StorageVolume, since a
                // bare null would not tell Java which overload to call.
                DownloadManager.initWithStorage(App.getInstance().getApplicationContext(), (StorageVolume) null);
                AppState state = App.getInstance().getState();
                if(state != null) {
                    EventBus.post("evAppInitDone", state);
                }
            }
        }

        @Override
        public boolean onEvent(String event, Object data) {
            // A stopped watcher stays registered but ignores every event and reports it as not
            // handled.
            if(!active) {
                return false;
            }

            if (event.equals("evP4PStorageMainStorageUnmounted")) {
                Activity a = activityRef.get();
                // The activity has been collected, so there is nowhere to show the dialog.
                if(a == null) {
                    return false;
                }
                String main = mainStorageMessage != null ? mainStorageMessage : a.getString(StringResourceIds.p4pstorageMainStorageUnmountedCannotUseTheApp);
                String close = closeMessage != null ? closeMessage : a.getString(StringResourceIds.p4pstorageUnmountedCloseTheApp);
                // A null change message leaves out the storage chooser button, so for the main
                // storage the only choice is to close.
                showUnmountedDialog(a, main, close, null);


            } else if (event.equals("evP4PStoragePrimaryStorageUnmounted")) {
                Activity a = activityRef.get();
                if(a == null) {
                    return false;
                }
                String main = primaryStorageMessage != null ? primaryStorageMessage : a.getString(StringResourceIds.p4pstoragePrimaryStorageUnmountedCannotUseTheApp);
                String close = closeMessage != null ? closeMessage : a.getString(StringResourceIds.p4pstorageUnmountedCloseTheApp);
                // Only the primary-storage case offers a button that opens the storage chooser.
                String changeStorage = changeStorageMessage != null ? changeStorageMessage : a.getString(StringResourceIds.p4pstorageUnmountedChangeStorage);
                showUnmountedDialog(a, main, close, changeStorage);
            }
            // Reached only while active, so this returns true for both handled events and for any
            // other event name.
            return active;
        }

        public void stop() {
            active = false;
        }
    }

    /**
     * Shared by all activities, so at most one unmounted dialog is tracked at a time.
     */
    private static androidx.appcompat.app.AlertDialog activeDialog = null;

    /* message        -> main message
     * closeMessage   -> button to close the app
     * changeMessage  -> button to open storage chooser */
    public static void showUnmountedDialog(final Activity a, final String message, final String closeMessage, final String changeMessage) {
        // All dialog work is posted to the activity's UI thread, whatever thread the caller is on.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A dialog already showing for the same activity is kept, so repeated unmount
                    // events do not stack dialogs; one belonging to another activity is dismissed
                    // and replaced.
                    if(activeDialog != null && activeDialog.isShowing()) {
                        if(activeDialog.getContext().equals(a)) {
                            return;
                        } else {
                            activeDialog.dismiss();
                        }
                    }
                } catch(Throwable e) {}

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(a);
                // Back press and outside touches cannot close it; only the buttons can.
                builder.setCancelable(false);
                builder.setMessage(message);
                builder.setPositiveButton(closeMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing finishes only this activity.
                        a.finish();
                    }
                });

                // The chooser button is added only when a change message is given, the activity is
                // a P4PActivity, and this is the main process.
                if(changeMessage != null && a instanceof P4PActivity && GlobalAppMonitor.isMainProcess(a)) {
                    builder.setNeutralButton(changeMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the chooser on top; this dialog stays up because it is not
                            // dismissed here.
                            StorageManager.getInstance().showStorageChooser(a);
                        }
                    });
                }

                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The reference is cleared only when it still points at this dialog, so
                        // dismissing a replaced dialog does not clear the newer one.
                        if(dialog == activeDialog) {
                            activeDialog = null;
                        }
                    }
                });
                androidx.appcompat.app.AlertDialog d = builder.create();
                d.setCanceledOnTouchOutside(false);


                d.show();
                // Stored only after show, so the same-activity check above finds it on the next
                // event.
                activeDialog = d;
            }
        });
    }

    /* Checks that a storage volume's root directory is mounted.
     * If it isn't, an event is posted to notify the app that the primary storage is unmounted */
    public static boolean checkPrimaryUnmounted(File rootDir) {
        // Any state other than MEDIA_MOUNTED, including a read-only mount, counts as unmounted.
        String st = androidx.core.os.EnvironmentCompat.getStorageState(rootDir);
        if(!st.equals(Environment.MEDIA_MOUNTED)) {
            EventBus.post("evP4PStoragePrimaryStorageUnmounted", null);
            return true;
        }
        return false;
    }

    /**
     * Returns free bytes as block size times available blocks, for example 4096 × 250000 =
     * 1,024,000,000; any throwable, such as from a path StatFs cannot read, gives -1.
     */
    public static long availableBytes(File dir) {
        try {
            StatFs stats = new StatFs(dir.getAbsolutePath());
            long blockSize, free;
            // The long getters exist only from JELLY_BEAN_MR2, so older releases use the int
            // getters, whose results widen to long before the multiply.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stats.getBlockSize();
                free = stats.getAvailableBlocks();
            } else {
                blockSize = stats.getBlockSizeLong();
                free = stats.getAvailableBlocksLong();
            }
            return blockSize * free;
        } catch (Throwable th) {}
        // The -1 result makes "available < required" checks true, so an unreadable volume counts
        // as low on space.
        return -1;
    }

    public static UnmountedWatcher newUnmountedWatcher(Activity a) {
        return new UnmountedWatcher(a);
    }

    /**
     * Checks the device's shared external storage rather than a given directory; as with the
     * primary check, a read-only mount counts as unmounted and posts the event.
     */
    public static boolean checkMainStorageUnmounted() {
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            EventBus.post("evP4PStorageMainStorageUnmounted", null);
            return true;
        }
        return false;
    }

    /**
     * Same block arithmetic as availableBytes but over all blocks; -1 on any throwable, and that
     * value reaches ByteFormat in the chooser labels.
     */
    public static long totalBytes(File dir) {
        try {
            StatFs stats = new StatFs(dir.getAbsolutePath());
            long blockSize, total;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stats.getBlockSize();
                total = stats.getBlockCount();
            } else {
                blockSize = stats.getBlockSizeLong();
                total = stats.getBlockCountLong();
            }
            return blockSize * total;
        } catch (Throwable th) {}
        return -1;
    }

    public static StorageManager getInstance() {
        // The check and the assignment are not synchronized.
        if(instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }

    private Context context() {
        return App.getInstance();
    }

    /**
     * Both the default and the primary volume must be mounted and writable. Both lookups run with
     * requireAvailability, so a failing check also posts the matching unmount event, and the
     * primary lookup is skipped when the default already fails.
     */
    public static boolean hasUsablePrimaryStorage() {
        StorageVolume defaultStorage = getInstance().getDefaultVolume(true);

        if(defaultStorage == null || !defaultStorage.isMounted() || !defaultStorage.isWritable()) {
            return false;
        }

        StorageVolume v = getInstance().getPrimaryVolume(true);
        if(v == null || !v.isMounted() || !v.isWritable()) {
            return false;
        }

        return true;
    }

    /**
     * Progress dialog for a migration, with a description, a progress bar and a file counter. It
     * is built in the constructor from the task's current activity, so that activity must be
     * non-null when it is created.
     */
    public static class MigrationProgressDialog implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
        protected androidx.appcompat.app.AlertDialog dialog;
        protected TextView descriptionView;
        protected TextView filesView;
        protected Button positiveButton;
        protected ProgressBar progressBar;

        protected StorageMigrationTask task;
        protected String description;
        /**
         * When false, no cancel button is added, so a running migration cannot be stopped from
         * this dialog.
         */
        protected boolean cancellable;

        protected MigrationProgressDialog(StorageMigrationTask task, String desc, boolean c) {
            this.task = task;
            this.description = desc;
            this.cancellable = c;
            buildDialog();
        }

        public void dismiss() {
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        public void setFilesProgress(int filesCopied, int totalFiles) {
            // The format resource receives the copied and total counts as its two arguments.
            filesView.setText(filesView.getContext().getString(StringResourceIds.p4pstorageMigrationProgressFile, filesCopied, totalFiles));
        }

        public void setDescription(String description) {
            descriptionView.setText(description);
        }

        public void setCancelEnabled(boolean isEnabled) {
            positiveButton.setEnabled(isEnabled);
        }

        public void hideProgress() {
            progressBar.setVisibility(View.GONE);
        }

        public void setProgress(int done, int total) {
            // The maximum is set before the progress so the new value is not clamped to the old
            // maximum.
            progressBar.setMax(total);
            progressBar.setProgress(done);
            // Switches from the spinning indeterminate mode to a real fraction.
            progressBar.setIndeterminate(false);

            if(progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        protected void buildDialog() {
            // A throwaway FrameLayout is passed as parent with attachToRoot false, so the layout
            // params in the layout are resolved but the view is not attached to it.
            View contentView = LayoutInflater.from(task.getActivity()).inflate(LayoutResources.p4pstorage_migration_progress_dialog, new FrameLayout(task.getActivity()), false);
            descriptionView = (TextView) contentView.findViewById(IdResources.p4pstorageMigrationDialogDescription);
            descriptionView.setText(description);
            progressBar = (ProgressBar) contentView.findViewById(IdResources.p4pstorageMigrationDialogProgress);
            filesView = (TextView) contentView.findViewById(IdResources.p4pstorageMigrationDialogFiles);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(task.getActivity());
            builder.setView(contentView);
            builder.setTitle(StringResourceIds.p4pstorageMigrationScreenTitle);

            // Only the cancel button, when present, can close the dialog from the user side.
            builder.setCancelable(false);
            if(cancellable) {
                builder.setPositiveButton(StringResourceIds.p4pstorageMigrationCancelOpt, this);
            }
            // The dismiss listener is set, but onDismiss does nothing.
            builder.setOnDismissListener(this);
            dialog = builder.create();
            // The show listener is needed because the positive button is only fetched in onShow.
            dialog.setOnShowListener(this);
            dialog.setCanceledOnTouchOutside(false);
        }

        public void show() {
            // Re-showing an existing dialog keeps its current views and values; a new one is built
            // only when no dialog exists.
            if(dialog != null) {
                if(!dialog.isShowing()) {
                    dialog.show();
                }
            } else {
                buildDialog();
                dialog.show();
            }
        }

        public void showIndeterminate() {
            progressBar.setIndeterminate(true);
            if(progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Cancelling goes through the task to its file operation.
                task.cancel();
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {

        }

        @Override
        public void onShow(DialogInterface dialog) {
            // AlertDialog sets up its button views only when the dialog is shown, which is why
            // positiveButton is looked up here and is null before the first show.
            positiveButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * Builds the chooser on the given activity. Cancel re-checks storage; Apply starts a migration
     * from the volume that was primary when the chooser opened to the selected one. setDialog runs
     * before show so that onShow can disable Apply.
     */
    public void showStorageChooser(final Activity a) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(a);
        final StorageChooserDialog d = new StorageChooserDialog(a);
        builder.setView(d.getView());

        builder.setNegativeButton(StringResourceIds.p4pstorageChooseOptionScreenCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The result is unused; the call runs for its side effect of posting unmount
                // events again, so the unmounted dialog comes back if storage is still unusable.
                StorageManager.hasUsablePrimaryStorage();
            }
        });

        builder.setPositiveButton(StringResourceIds.p4pstorageChooseOptionScreenApply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Each Apply starts a fresh task and replaces the stored one.
                migrationTask = new StorageMigrationTask();
                migrationTask.start(a, d.initialVolume, d.selectedVolume);
            }
        });

        builder.setTitle(StringResourceIds.p4pstorageChooseOptionScreenTitle);

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        d.setDialog(dialog);
        // Listed without the availability check, so filling the list posts no unmount events.
        d.populateVolumes(getVolumes(false));
        dialog.show();
    }

    /**
     * Inner class, so it can reach the outer manager's primary volume. initialVolume is the
     * primary volume when the chooser opens, and selectedVolume follows the checked radio button.
     */
    public class StorageChooserDialog implements DialogInterface.OnShowListener, RadioGroup.OnCheckedChangeListener {
        protected Context context;
        protected RadioGroup radioGroup;
        protected Button positiveButton;
        protected androidx.appcompat.app.AlertDialog dialog;
        protected View view;
        protected StorageVolume initialVolume, selectedVolume;

        public StorageChooserDialog(Context c) {
            context = c;
            view = LayoutInflater.from(c).inflate(LayoutResources.p4pstorage_manager_options_dialog, new FrameLayout(c), false);
            // The tag lets code holding only the view reach this chooser.
            view.setTag(this);
            radioGroup = view.findViewById(IdResources.p4pstorageDialogRadioGroup);

            // Read without the availability check, so it may be null when the saved path matches
            // no mounted volume.
            initialVolume = getPrimaryVolume(false);
            selectedVolume = initialVolume;
        }

        public View getView() {
            return view;
        }

        protected void setDialog(androidx.appcompat.app.AlertDialog d) {
            dialog = d;
            dialog.setOnShowListener(this);
        }

        /**
         * Adds one radio button per volume, tagged with the volume. The label is the volume's
         * name, followed by total and free space and " - ACTIVE" for the initial volume, or by " (
         * NOT MOUNTED )" with the button disabled. The button for the current primary volume
         * starts checked.
         */
        public void populateVolumes(StorageVolume[] volumes) {
            StringBuilder label = new StringBuilder();
            for(int i = 0; i < volumes.length; i++) {
                StorageVolume v = volumes[i];
                // The builder is reused for each label; trimToSize also gives back the capacity
                // used by the previous label.
                label.setLength(0);
                label.trimToSize();

                label.append(v.getLabel());
                RadioButton r = new AppCompatRadioButton(context);

                // A mounted but read-only volume is also shown as NOT MOUNTED and disabled.
                if(v.isMounted() && v.isWritable()) {
                    label.append(" ( ");
                    label.append(ByteFormat.format(v.getTotalBytes()));
                    label.append(" total / ");
                    label.append(ByteFormat.format(v.getAvailableBytes()));
                    label.append(" free )");


                    if(v.equals(initialVolume)) {
                        label.append(" - ACTIVE");
                    }
                    r.setEnabled(true);
                } else {
                    label.append(" ( NOT MOUNTED )");
                    r.setEnabled(false);
                }
                r.setTag(v);

                r.setText(label.toString());
                radioGroup.addView(r);

                // isActive compares with the current primary volume, which here is the same volume
                // initialVolume was read from.
                if(v.isActive()) {
                    r.setChecked(true);
                }
            }

            // The listener is attached after the loop, so the initial check does not run
            // onCheckedChanged while positiveButton is still null.
            radioGroup.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // All children are scanned rather than using checkedId; the last checked button's tag
            // becomes the selection.
            for(int i = 0; i < group.getChildCount(); i++) {
                RadioButton r = (RadioButton) group.getChildAt(i);
                if(r.isChecked()) {
                    selectedVolume = (StorageVolume) r.getTag();
                }
            }
            // Apply is enabled only when the selection differs from the starting volume, or when
            // there was no starting volume.
            positiveButton.setEnabled(initialVolume == null || !initialVolume.equals(selectedVolume));
        }

        @Override
        public void onShow(DialogInterface d) {
            positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Apply starts disabled because the selection starts at the initial volume.
            positiveButton.setEnabled(false);
        }
    }

    /* Returns true when the primary volume is writable but has less free space than the pdf needs */
    public boolean isLowOnSpace(PdfDocument pdf) {
        StorageVolume v = getPrimaryVolume(true);

        // With no usable primary volume the answer is false, not "low".
        if(v == null || !v.isWritable()) {
            return false;
        }
        long space = pdf.getPdfSize();
        // The two shifts give twice plus half the size, for example 10,000,000 << 1 = 20,000,000
        // plus 10,000,000 >> 1 = 5,000,000, so 25,000,000 bytes are needed.
        long requiredSpace = (space << 1) + (space >> 1);//2.5 times the pdf size
        return (v.getAvailableBytes() < requiredSpace);
    }

    /**
     * Rejects a null, unmounted or unwritable volume and leaves the current choice in place;
     * otherwise caches the volume and saves its directory path.
     */
    public boolean setPrimaryVolume(StorageVolume v) {
        if(v == null || !v.isMounted() || !v.isWritable()) {
            return false;
        }
        primaryVolume = v;
        String path = v.getDir().getPath();
        // commit writes synchronously, so the path is stored before this returns; the migration
        // task calls this from its background thread.
        App.getPreferencesEditor().putString("prefP4PStoragePrimaryStoragePath", path).commit();

        return true;
    }

    /**
     * Pairs a volume's app files directory with its cache directory and display label. Equality
     * and hash use only the files directory, so two volumes with the same directory but different
     * labels or cache directories are equal.
     */
    public class StorageVolume {
        File dir, cacheDir;
        String label;

        protected StorageVolume(File dir, String label) {
            this.dir = dir;
            this.label = label;
        }

        public long getAvailableBytes() {
            return StorageManager.availableBytes(dir);
        }

        /**
         * Picks the cache directory whose parent is the same app directory as the files
         * directory's parent, for example ".../files" and ".../cache" under one per-app folder. If
         * none matches, cacheDir keeps its previous value.
         */
        public void linkCacheDir(File[] cacheDirs) {
            File cvd = dir == null ? null : dir.getParentFile();

            if(cvd == null) {
                // Without a parent to match, the default volume's cache directory is borrowed.
                cacheDir = getDefaultVolume(false).getCacheDir();
                return;
            }

            for (int j = 0; j < cacheDirs.length; j++) {
                File cd = cacheDirs[j];
                if (cd != null && cd.getParentFile() != null && cd.getParentFile().equals(cvd)) {
                    cacheDir = cd;
                    break;
                }
            }
        }

        public File getCacheDir() {
            return cacheDir;
        }

        public String getLabel() {
            return label;
        }

        public File getDir() {
            return dir;
        }

        public long getTotalBytes() {
            return StorageManager.totalBytes(dir);
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            }
            // The exact class is required, so a subclass instance never equals a StorageVolume.
            if(o == null || StorageVolume.class != o.getClass()) {
                return false;
            }

            StorageVolume so = (StorageVolume) o;
            // Two distinct volumes with null directories are unequal, which stays consistent with
            // hashCode returning 0 for both.
            return dir != null && so.dir != null && dir.equals(so.dir);
        }

        public boolean isWritable() {
            if(dir == null) {
                return false;
            }
            // Writable here means the directory is both readable and writable.
            return dir.canRead() && dir.canWrite();
        }

        public boolean isMounted() {
            if(dir == null) {
                return false;
            }
            // Only MEDIA_MOUNTED counts as mounted, so a read-only mount reports false.
            return androidx.core.os.EnvironmentCompat.getStorageState(dir).equals(Environment.MEDIA_MOUNTED);
        }

        public boolean isActive() {
            // Compared with the primary volume looked up without the availability check.
            return this.equals(getPrimaryVolume(false));
        }

        @Override
        public int hashCode() {
            if(dir == null) {
                return 0;
            }
            return dir.hashCode();
        }
    }

    /**
     * Builds one volume per external files directory. The array named cacheDirs holds the external
     * files directories and cacheVolumesDirs the external cache directories. ContextCompat may
     * return null entries for volumes that are not available; such a volume has a null directory
     * and shows as not mounted.
     */
    public StorageVolume[] getVolumes(boolean requireAvailability) {
        File[] cacheVolumesDirs = androidx.core.content.ContextCompat.getExternalCacheDirs(context());
        File[] cacheDirs = androidx.core.content.ContextCompat.getExternalFilesDirs(context(), null);


        StorageVolume[] volumes = new StorageVolume[cacheDirs.length];


        StorageVolume defV = getDefaultVolume(requireAvailability);

        // With requireAvailability true and main storage unmounted, defV is null here and this
        // call throws.
        File defDir = defV.getDir();

        for(int i = 0; i < cacheDirs.length; i++) {
            String label;
            // The entry matching the default directory reuses the default label; every other entry
            // gets the external card name formatted with its index, for example index 1 for the
            // first secondary volume.
            if(defDir.equals(cacheDirs[i])) {
                label = defV.getLabel();
            } else {
                label = context().getString(StringResourceIds.p4pstorageExternalSdcardName, i).trim();
            }

            StorageVolume v = new StorageVolume(cacheDirs[i], label);
            volumes[i] = v;
            // The external cache directories are linked by shared parent, so each volume gets the
            // cache directory on the same device.
            v.linkCacheDir(cacheVolumesDirs);
        }

        return volumes;
    }

    /**
     * With requireAvailability, unmounted shared storage posts the main-unmounted event and
     * returns null even when a volume is cached; otherwise the cached volume is returned or built
     * once.
     */
    public StorageVolume getDefaultVolume(boolean requireAvailability) {
        if(requireAvailability && checkMainStorageUnmounted()) {
            return null;
        }

        if(defaultVolume != null) {
            return defaultVolume;
        }

        File mainFilesDir = context().getExternalFilesDir(null);
        File mainCacheDir = context().getExternalCacheDir();
        String label;

        // A removable primary storage is labelled as external card 0, a built-in one with the
        // internal name.
        if(Environment.isExternalStorageRemovable()) {
            label = context().getString(StringResourceIds.p4pstorageExternalSdcardName, 0).trim();
        } else {
            label = context().getString(StringResourceIds.p4pstorageInternalSdcardName);
        }

        defaultVolume = new StorageVolume(mainFilesDir, label);
        // Set directly from getExternalCacheDir instead of through linkCacheDir.
        defaultVolume.cacheDir = mainCacheDir;
        return defaultVolume;
    }

    public StorageVolume getPrimaryVolume(boolean requireAvailability) {
        String path = App.getAppPreferences().getString("prefP4PStoragePrimaryStoragePath", null);
        // No saved path means the default volume is the primary one.
        if(path == null) {
            return getDefaultVolume(requireAvailability);
        }
        File dir = new File(path);

        // The mount check runs on the saved path even when a volume is already cached, so an
        // unmounted saved volume posts the primary-unmounted event and returns null.
        if(requireAvailability && checkPrimaryUnmounted(dir)) {
            return null;
        }

        // The scan runs only while nothing is cached; once a volume is cached it is returned
        // without comparing it to the saved path.
        if(primaryVolume == null) {
            StorageVolume[] volumes = getVolumes(requireAvailability);

            for(int i = 0; i < volumes.length; i++) {
                StorageVolume v = volumes[i];
                // Unmounted entries are skipped, so a saved path on a removed card finds no match
                // and this returns null, and the scan runs again on the next call.
                if(v == null || !v.isMounted()) {
                    continue;
                }
                File d = v.getDir();
                if(d.equals(dir)) {
                    primaryVolume = v;
                    break;
                }
            }
        }
        return primaryVolume;
    }

    enum MigrationResult {
        MOVE_OK,
        DELETE_OK,
        LEAVE_OK,
        NEW_STORAGE_COULD_NOT_BE_SELECTED,
        MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET,
        CANCELED_CLEAN,
        CANCELED_DIRTY
    }

    enum MigrationMode {
        LEAVE_OLD_UNTOUCHED,
        MOVE_OLD_TO_NEW,
        DELETE_OLD
    }

    /**
     * Runs one volume switch. start stores the volumes, registers lifecycle callbacks and asks for
     * a mode. startMigration stops PDF and download work and runs doInBackground on the shared
     * executor, and onPostExecute unregisters and shows the result. File operation events and
     * activity resumes feed the progress dialog in between.
     */
    public static class StorageMigrationTask extends BaseAsyncTask<MigrationMode, Integer, MigrationResult> implements EventReceiver, Application.ActivityLifecycleCallbacks {
        protected FileOperation copyOperation;
        protected StorageVolume fromVolume, toVolume;
        protected MigrationProgressDialog progressDialog;
        private WeakReference<Activity> activityRef;
        /**
         * Built from the first file operation event and reloaded with each later one; activity
         * resumes also read it to replay the last state.
         */
        protected FileOperation.EventData progressState;
        /**
         * Set to the totals found by the file operation's first pass, and used as the size and
         * count arguments of every formatted message.
         */
        protected long bytesDone = 0;
        protected int filesDone = 0;
        /**
         * Set in onPostExecute; once it is non-null, onEvent ignores further file operation
         * events.
         */
        protected volatile MigrationResult result = null;

        @Override
        protected final MigrationResult doInBackground(MigrationMode... params) {
            // Only the first mode passed to the executor is used.
            MigrationMode mode = params[0];

            // The primary volume is switched before any data moves, so the migration runs with the
            // new volume already saved.
            boolean success = StorageManager.getInstance().setPrimaryVolume(toVolume);
            if(!success) {
                return MigrationResult.NEW_STORAGE_COULD_NOT_BE_SELECTED;
            }

            MigrationResult result = runMigration(fromVolume, toVolume, mode);
            switch (result) {
                case MOVE_OK:
                case DELETE_OK:
                case LEAVE_OK:
                    // Downloads are pointed at the new directory before other parts of the app are
                    // told of the change.
                    DownloadManager.init(App.getInstance().getApplicationContext(), toVolume.getDir());
                    EventBus.post("evP4PStoragePrimaryStorageChanged", toVolume);
                    break;
                case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
                case CANCELED_CLEAN:
                case CANCELED_DIRTY:
                    // Migration failed: restore the original volume
                    StorageManager.getInstance().setPrimaryVolume(fromVolume);
                    break;
                default:
                    break;
            }
            return result;
        }

        /**
         * LEAVE_OLD_UNTOUCHED does no file work. MOVE_OLD_TO_NEW and DELETE_OLD both act on the
         * ".zips" folder of the source volume, and each returns as soon as a cancel or failure is
         * seen.
         */
        public MigrationResult runMigration(StorageVolume fromVolume, StorageVolume toVolume, MigrationMode mode) {
            if (mode == MigrationMode.LEAVE_OLD_UNTOUCHED) {
                return MigrationResult.LEAVE_OK;
            }

            // Posting 0 makes onProgressUpdate switch the bar to indeterminate.
            postProgress(0, 0);//Show calculation screen
            String desc = resolveString(StringResourceIds.p4pstorageMigrationStepPrepare);

            showStep(desc);

            if (mode == MigrationMode.MOVE_OLD_TO_NEW) {
                File src = new File(fromVolume.getDir(), ".zips");
                File dst = new File(toVolume.getDir(), ".zips");

                // The target ".zips" folder is created before the move; mkdirs does nothing if it
                // already exists.
                dst.mkdirs();
                copyOperation = FileOperation.createMove(src, dst);
                // Registered so the file operation's status events drive the progress dialog.
                EventBus.register("eventFileCopyStatuUpdate", this);

                // 10 << 20 is 10,485,760 bytes, kept back from the free space; for example 500 MiB
                // free leaves 490 MiB, so a 600 MiB folder is refused. When free space is -1 the
                // result is negative and any move is refused.
                long space = this.toVolume.getAvailableBytes() - (10 << 20); //We leave 10MB of free space
                // start only walks the source to count files and bytes; nothing is moved until
                // execute.
                boolean success = copyOperation.start();//First calculate needed space
                bytesDone = copyOperation.getBytesTotal();
                filesDone = copyOperation.getFileCount();
                // A cancel during counting ends the migration before the space check; a cancel in
                // any other state falls through to the low-space result.
                if (!success && copyOperation.isCancelled()) {
                    if (copyOperation.getState() == FileOperation.State.CANCELED) {
                        return MigrationResult.CANCELED_CLEAN;
                    } else if (copyOperation.getState() == FileOperation.State.CANCELED_DIRTY) {
                        return MigrationResult.CANCELED_DIRTY;
                    }
                }

                // A counting failure without cancel is also reported as low space on the target.
                if (!success || space < copyOperation.getBytesTotal()) {
                    return MigrationResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
                }

                // Revert is turned off for the move, while the delete path turns it on.
                copyOperation.setCanRevert(false);
                success = copyOperation.execute(); //Move the folder+files.

                if (!success) {
                    if (copyOperation.getState() == FileOperation.State.CANCELED) {
                        return MigrationResult.CANCELED_CLEAN;
                    } else if (copyOperation.getState() == FileOperation.State.CANCELED_DIRTY) {
                        return MigrationResult.CANCELED_DIRTY;
                    }
                    // Any other move failure is reported as low space, which makes doInBackground
                    // restore the old volume.
                    return MigrationResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
                }

                return MigrationResult.MOVE_OK;
            } else if (mode == MigrationMode.DELETE_OLD) {
                File src = new File(fromVolume.getDir(), ".zips");
                copyOperation = FileOperation.createDelete(src);
                EventBus.register("eventFileCopyStatuUpdate", this);

                // As with the move, this first pass only counts what will be deleted.
                boolean success = copyOperation.start();//Initialize
                if (!success && copyOperation.isCancelled()) {
                    if (copyOperation.getState() == FileOperation.State.CANCELED) {
                        return MigrationResult.CANCELED_CLEAN;
                    } else if (copyOperation.getState() == FileOperation.State.CANCELED_DIRTY) {
                        return MigrationResult.CANCELED_DIRTY;
                    }
                }
                bytesDone = copyOperation.getBytesTotal();
                filesDone = copyOperation.getFileCount();

                copyOperation.setCanRevert(true);
                success = copyOperation.execute(); //Delete all files

                if (!success) {
                    if (copyOperation.getState() == FileOperation.State.CANCELED) {
                        return MigrationResult.CANCELED_CLEAN;
                    } else if (copyOperation.getState() == FileOperation.State.CANCELED_DIRTY) {
                        return MigrationResult.CANCELED_DIRTY;
                    }
                    // A delete that fails without being cancelled is reported as LEAVE_OK, so the
                    // new volume stays selected.
                    return MigrationResult.LEAVE_OK;
                }

                return MigrationResult.DELETE_OK;
            }
            return MigrationResult.LEAVE_OK;
        }

        protected String resolveString(int resId) {
            // Resource strings pass through formatMessage, so each can refer to the volume labels
            // and totals.
            return formatMessage(App.getInstance().getString(resId));
        }

        protected String formatMessage(String message) {
            // Always passes four arguments: source label, target label, formatted byte total and
            // file count; String.format ignores arguments a message does not use. Both volumes
            // must be set before this is called.
            return String.format(message, fromVolume.getLabel(), toVolume.getLabel(), ByteFormat.format(bytesDone), filesDone);
        }

        /**
         * Any throwable is ignored, including the one raised when no file operation has been
         * created yet.
         */
        public synchronized void cancel() {
            try {
                copyOperation.cancel(true);
            } catch(Throwable th) {}
        }

        /**
         * The activity is held weakly, and lifecycle callbacks are registered so later activities
         * can take over the dialogs.
         */
        protected void start(Activity a, StorageVolume fromVolume, StorageVolume toVolume) {
            this.fromVolume = fromVolume;
            this.toVolume = toVolume;
            this.activityRef = new WeakReference<>(a);
            App.getInstance().registerActivityLifecycleCallbacks(this);
            promptMigrationMode(this.fromVolume, this.toVolume);
        }

        protected void startMigration(MigrationMode mode) {
            // Only the modes that touch files get a progress dialog, and it can be cancelled.
            switch(mode) {
                case MOVE_OLD_TO_NEW:
                case DELETE_OLD:
                    showProgressDialog(resolveString(StringResourceIds.p4pstorageMigrationStepPrepare), true);
                    break;
                default:
                    break;
            }

            // PDF processing and downloads are stopped so nothing writes into the folder while it
            // moves.
            PdfPPDService.cancelAll(App.getInstance());
            DownloadManager.getInstance().stopAll();

            executeOnSharedExecutor(new MigrationMode[]{mode});
        }

        @Override
        protected void onPostExecute(MigrationResult result) {
            // Unregistered first, so no activity switch happens while the result is shown.
            App.getInstance().unregisterActivityLifecycleCallbacks(this);

            this.result = result;
            showResult(fromVolume, toVolume, result);
        }

        /**
         * When the source volume is missing or unmounted, the migration starts at once in LEAVE
         * mode with no prompt. Otherwise a three-button dialog runs on the main thread: move is
         * the positive button, delete the negative one and leave the neutral one.
         */
        public void promptMigrationMode(final StorageVolume fromVolume, final StorageVolume toVolume) {

            if(fromVolume == null || !fromVolume.isMounted()) {
                startMigration(MigrationMode.LEAVE_OLD_UNTOUCHED);
            } else {
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                        builder.setTitle(App.getInstance().getString(StringResourceIds.p4pstorageChooseMigrationMode));
                        // The description resource is HTML, formatted with the source and target
                        // labels.
                        builder.setMessage(Html.fromHtml(String.format(App.getInstance().getString(StringResourceIds.p4pstorageChooseMigrationModeDescription), fromVolume.getLabel(), toVolume.getLabel())));

                        builder.setPositiveButton(getActivity().getString(StringResourceIds.p4pstorageMigrationMoveDataOpt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startMigration(MigrationMode.MOVE_OLD_TO_NEW);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(getActivity().getString(StringResourceIds.p4pstorageMigrationDeleteDataOpt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startMigration(MigrationMode.DELETE_OLD);
                                dialog.dismiss();
                            }
                        });
                        builder.setNeutralButton(getActivity().getString(StringResourceIds.p4pstorageMigrationLeaveDataOpt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startMigration(MigrationMode.LEAVE_OLD_UNTOUCHED);
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    }
                });
            }
        }

        /**
         * Without an activity, this returns early, so neither the result dialog nor the init-done
         * event appears. Otherwise it closes the progress dialog, picks a success, failure or
         * cancel title with a message per result, and then posts the init-done event.
         */
        public void showResult(final StorageVolume fromVolume, final StorageVolume toVolume, final MigrationResult resultCode) {

            Activity a = getActivity();
            if(a == null) {
                return;
            }
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);

                    switch (resultCode) {
                        case MOVE_OK:
                            builder.setTitle(StringResourceIds.p4pstorageSuccessDialogTitle);
                            builder.setMessage(resolveString(StringResourceIds.p4pstorageMigrationMOVE_OK));
                            break;
                        case DELETE_OK:
                            builder.setTitle(StringResourceIds.p4pstorageSuccessDialogTitle);
                            builder.setMessage(resolveString(StringResourceIds.p4pstorageMigrationDELETE_OK));
                            break;
                        case LEAVE_OK:
                            builder.setTitle(StringResourceIds.p4pstorageSuccessDialogTitle);
                            builder.setMessage(resolveString(StringResourceIds.p4pstorageMigrationLEAVE_OK));
                            break;
                        case NEW_STORAGE_COULD_NOT_BE_SELECTED:
                            builder.setTitle(StringResourceIds.p4pstorageMigrationFailedDialogTitle);
                            builder.setMessage(resolveString(StringResourceIds.p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED));
                            break;
                        case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
                            builder.setTitle(StringResourceIds.p4pstorageMigrationFailedDialogTitle);
                            builder.setMessage(resolveString(StringResourceIds.p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET));
                            break;
                        case CANCELED_CLEAN:
                            builder.setTitle(StringResourceIds.p4pstorageCanceledDialogTitle);
                            builder.setMessage(resolveString(StringResourceIds.p4pstorageMigrationCANCELED_CLEAN));
                            break;
                        case CANCELED_DIRTY:
                            builder.setTitle(StringResourceIds.p4pstorageCanceledDialogTitle);
                            builder.setMessage(resolveString(StringResourceIds.p4pstorageMigrationCANCELED_DIRTY));
                            break;
                        default:
                            break;
                    }
                    // Ok only closes the dialog; the result has already been applied.
                    builder.setPositiveButton("Ok", null);
                    Dialog d = builder.create();
                    d.setCanceledOnTouchOutside(false);
                    d.show();
                }
            });

            final AppState state = App.getInstance().getState();
            // Posted even when the state is null, unlike in UnmountedWatcher.start.
            EventBus.post("evAppInitDone", state);
        }

        /**
         * Any previous progress dialog is dismissed and a new one is built on the current
         * activity.
         */
        protected void showProgressDialog(final String msg, final boolean cancellable) {
            Activity a = getActivity();
            if(a == null) {
                return;
            }
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = new MigrationProgressDialog(StorageMigrationTask.this, msg, cancellable);
                    progressDialog.show();
                }
            });
        }

        protected Activity getActivity() {
            // Null once the tracked activity has stopped or been collected.
            return activityRef.get();
        }

        /**
         * Starts at 0, so the first real progress update always passes the throttle.
         */
        private long lastPublishTime = 0;

        /**
         * The control values 0 and -1 are published at once. Other updates are limited to one per
         * 50 ms and dropped ones are not resent: with the last publish at 1000 ms, a call at 1030
         * is skipped and one at 1060 is published.
         */
        private void postProgress(int doneValue, int totalValue) {
            if(doneValue == 0 || doneValue == -1) {
                publishProgress(doneValue);//Show calculation screen or hide calculation screen
            } else {
                long time = System.currentTimeMillis();

                if (time - lastPublishTime > 50) {
                    publishProgress(doneValue, totalValue);
                    lastPublishTime = time;
                }
            }
        }

        private void showStep(final String desc) {
            Activity a = getActivity();
            if(a == null) {
                return;
            }
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The runnable reads progressDialog when it runs on the UI thread, after any
                    // pending showProgressDialog posted before it.
                    progressDialog.setDescription(desc);
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Values follow postProgress: -1 hides the bar, 0 makes it indeterminate, and anything
            // else is a done and total pair.
            int doneValue = values[0];

            try {
                if (doneValue == -1) {
                    progressDialog.hideProgress();
                } else if (doneValue == 0) {
                    progressDialog.showIndeterminate();
                } else {
                    int totalValue = values[1];
                    progressDialog.setProgress(doneValue, totalValue);
                }
            } catch(Throwable th) {
                //The dialog may already be gone
            }
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Feeds file operation status into the progress dialog. Events are ignored after the
         * result is set, and consumed without UI while no activity is tracked. The switch returns
         * true for each handled state and false for any other.
         */
        @Override
        public boolean onEvent(String event, Object data) {
            if(event.equals("eventFileCopyStatuUpdate")) {
                if(result != null) {
                    return false;
                }
                // Returning true marks the event handled even though nothing is shown.
                if(activityRef.get() == null) {
                    return true;
                }
                if(progressState == null) {
                    progressState = new FileOperation.EventData((Object[]) data);
                }
                // Only when load accepts the data does the dialog get updated.
                if(progressState.load((Object[]) data)) {

                    switch (progressState.state) {
                        case CALCULATING:
                            progressDialog.show();
                            if(progressState.stateChanged) {
                                progressDialog.showIndeterminate();
                            }
                            progressDialog.setFilesProgress(progressState.filesCopied, progressState.totalFiles);
                            return true;
                        case COPY:
                            progressDialog.show();
                            String desc = null;
                            if(progressState.stateChanged) {
                                desc = resolveString(StringResourceIds.p4pstorageMigrationStepCopyingFiles);
                                showStep(desc);
                            }
                            progressDialog.setFilesProgress(progressState.filesCopied, progressState.totalFiles);
                            // Sizes are shifted to KiB so they fit an int; for example
                            // 3,221,225,472 bytes overflow an int, while >> 10 gives 3,145,728.
                            progressDialog.setProgress((int) (progressState.sizeProcessed >> 10), (int) (progressState.totalSize >> 10));

                            return true;
                        case DELETE:
                            progressDialog.show();
                            if(progressState.stateChanged) {
                                desc = resolveString(StringResourceIds.p4pstorageMigrationStepDelete);
                                showStep(desc);
                                // Cancel is enabled only when the operation itself is a delete, so
                                // the delete phase of a move cannot be cancelled from the dialog.
                                progressDialog.setCancelEnabled(progressState.fileOp.getOperation() == FileOperation.Operation.DELETE);
                            }
                            progressDialog.setFilesProgress(progressState.filesCopied, progressState.totalFiles);
                            progressDialog.setProgress((int) (progressState.sizeProcessed >> 10), (int) (progressState.totalSize >> 10));

                            return true;
                        case REVERT:
                            if(progressState.stateChanged) {
                                // A revert gets a new progress dialog that cannot be cancelled.
                                showProgressDialog(resolveString(StringResourceIds.p4pstorageMigrationStepCopyingFiles), false);
                            }
                            // Both the counter and the bar use file counts here, counting down as
                            // totalFiles minus filesCopied.
                            progressDialog.setFilesProgress(progressState.totalFiles - progressState.filesCopied, progressState.totalFiles);
                            progressDialog.setProgress(progressState.totalFiles - progressState.filesCopied, progressState.totalFiles);
                            return true;
                        default:
                            return false;
                    }
                }
            }
            return false;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Whichever activity resumes becomes the target for later dialogs.
            activityRef = new WeakReference<>(activity);

            // No progress has been reported yet, so there is nothing to replay
            if(progressState == null) {
                return;
            }
            Object[] args = progressState.data;
            // Clearing progressState makes onEvent build a fresh EventData from the saved
            // arguments, replaying the last status on the resumed activity.
            progressState = null;
            onEvent("eventFileCopyStatuUpdate", args);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Only the tracked activity counts; stopping another activity does nothing here.
            if(activity == activityRef.get()) {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Clearing the reference makes UI calls skip until another activity resumes.
                activityRef.clear();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

}
