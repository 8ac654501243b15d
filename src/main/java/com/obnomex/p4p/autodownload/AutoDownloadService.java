/*
 * Runs download actions that push messages trigger, inside an Android service that can go to the
 * foreground. The static push path (isAutoDownload, processPush) turns push data into an Action
 * through the registered NotificationFactory. enqueueAction then puts that Action on a shared
 * static queue and starts the service with a RUN_INIT intent. onStartCommand takes a wake lock,
 * shows a start notification, waits for a usable network and asks the app for a state check; the
 * resulting evAppInitDone event hands an AppState to each queued action, which starts an
 * ActionRunner. Runners report progress per document on a 0..1000 scale through
 * updateDownloadProgress, and checkForStop stops the service once the queue, the running set and
 * the download manager are all idle.
 */
package com.obnomex.p4p.autodownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import app.res.StringResourceIds;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.BackgroundTask;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.EndpointConfig;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.DebugLog;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.DownloadManager;
import com.obnomex.util.download.ZipDirectory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lib.billing.BillingLibrary;

import org.json.JSONObject;

/**
 * Implements EventReceiver so the service itself can be registered on the EventBus; its onEvent
 * return value decides whether it stays registered.
 */
public class AutoDownloadService extends Service implements EventReceiver {
    protected static final String LOGTAG = "AutoDownloadService";
    // service actions
    protected static final String ACTION_RUN_INIT = "com.obnomex.p4p.AutoDownloadService.RUN_INIT";
    /**
     * Handled even while disabled, so a running instance can drop its foreground state, cancel the
     * periodic check and stop itself.
     */
    protected static final String ACTION_DISABLE = "com.obnomex.p4p.AutoDownloadService.DISABLE";
    /**
     * Extra holding the enqueue time in milliseconds on each RUN_INIT intent.
     */
    protected static final String PARAM_REQUEST_TIMESTAMP = "com.obnomex.p4p.AutoDownloadService.ReqTimestamp";

    // shared prefs
    protected static final String PREFERENCES_KEY_ENABLED = "prefAutoDownloadEnabled";
    protected static final String PREFERENCES_KEY_ALLOW_MOBILE = "prefAutoDownloadAllowMobileNetwork";
    /**
     * Written on every enqueue; processPush reads it to decide whether a plain message push is
     * consumed.
     */
    protected static final String PREFERENCES_KEY_LAST_ACTION_TS = "prefAutoDownloadLastActionTsMillis";

    /**
     * Milliseconds in one hour: 60 * 60 * 1000 = 3,600,000.
     */
    protected static final long HOURS = 60 * 60 * 1000L;
    /**
     * Delay before the first periodic stop check and between later checks, in seconds.
     */
    protected static final long checkInitIntervalSeconds = 30;
    protected static final String NOTIFICATION_CHANNEL_ID = "auto_download_channel_01";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms; the wake lock is acquired with this timeout.
     */
    private static final long initWakeLockTimeout = 30 * 60 * 1000;
    /**
     * 8 * 3,600,000 = 28,800,000 ms, the window after an enqueue in which a plain message push
     * counts as consumed.
     */
    private static final long lastActionExtensionTime = 8 * HOURS;
    /**
     * Created and cached by the first getChannelId call on API 26 and above.
     */
    protected NotificationChannel channel;
    /**
     * Static and shared by all instances; while it is null, isEnabled and enable report false and
     * processPush returns false at once.
     */
    protected static NotificationFactory mActionProvider = null;
    /**
     * Actions whose runner has started and whose documents have not all finished; onEvent adds to
     * it and updateDownloadProgress removes from it.
     */
    protected Set<Action> runningActions = new HashSet<>();
    /**
     * Static, so actions enqueued before the service exists are kept; every access is synchronized
     * on the list itself.
     */
    protected static LinkedList<Action> actionQueue = new LinkedList<>();
    protected PowerManager.WakeLock wakeLock;
    /**
     * Stays null until startPeriodicCheck runs.
     */
    ScheduledFuture<?> periodicTask;
    /**
     * True from onCreate until shutDown or onDestroy; onEvent ignores events while it is false,
     * and runners read it to decide whether to stay registered.
     */
    protected boolean running;

    /**
     * Adds the action and stores the enqueue time under the queue lock, then starts the service
     * with RUN_INIT, so the queue is never empty when that intent arrives.
     */
    public static void enqueueAction(@NonNull Action action) {
        synchronized (actionQueue) {
            actionQueue.offer(action);
            // commit writes synchronously, so the timestamp is stored before the service is
            // started.
            App.getPreferencesEditor().putLong(PREFERENCES_KEY_LAST_ACTION_TS, App.getInstance().getCurrentTimeMillis()).commit();
        }
        Intent intent = new Intent(App.getInstance(), AutoDownloadService.class);
        intent.setAction(ACTION_RUN_INIT);
        intent.putExtra(PARAM_REQUEST_TIMESTAMP, App.getInstance().getCurrentTimeMillis());
        // From API 26 a background start must use startForegroundService; onStartCommand then
        // calls startForeground when the factory supplies a start notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            App.getInstance().startForegroundService(intent);
        } else {
            App.getInstance().startService(intent);
        }
    }

    public static void setNotificationFactory(NotificationFactory provider) {
        mActionProvider = provider;
    }

    /**
     * Writes each preference only when it is absent, so a stored choice wins: with enabled already
     * stored as false, setEnabled(true, true) leaves it false.
     */
    public static void setEnabled(boolean prefAutoDownloadEnabled, boolean prefAutoDownloadAllowMobileNetwork) {
        if (!App.getAppPreferences().contains(PREFERENCES_KEY_ENABLED))
            App.getPreferencesEditor().putBoolean(PREFERENCES_KEY_ENABLED, prefAutoDownloadEnabled).commit();
        if (!App.getAppPreferences().contains(PREFERENCES_KEY_ALLOW_MOBILE))
            App.getPreferencesEditor().putBoolean(PREFERENCES_KEY_ALLOW_MOBILE, prefAutoDownloadAllowMobileNetwork).commit();
    }


    /**
     * Sums the progress of all documents, counting a negative entry as a finished document (1000)
     * and as one error. Example: [1000, -1, 500] gives sum 2500 and max 3000, so a progress
     * notification shows 2500 of 3000. [1000, -1, 1000] gives 3000 = 3000, so the action leaves
     * the running set, a stop check runs and a failure result is shown. An empty array gives 0 = 0
     * and completes with success. The method returns true only on completion.
     */
    private boolean updateDownloadProgress(Action action, int[] downloadProgress) {
        DebugLog.d(LOGTAG, "updateDownloadProgres: " + action.getLabel() + " " + Arrays.toString(downloadProgress));
        int sum = 0;
        int errorCnt = 0;
        for (int i = 0; i < downloadProgress.length; i++) {
            if (downloadProgress[i] < 0) {
                sum += 1000;
                errorCnt++;
            } else {
                sum += downloadProgress[i];
            }
        }
        int max = downloadProgress.length * 1000;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (sum == max) {
            runningActions.remove(action);
            checkForStop();
            Notification notification = buildResultNotification(action, errorCnt == 0);
            if (notification != null)
                nm.notify(PushService.defaultNotificationId, notification);
            return true;
        } else {
            Notification notification = buildProgressNotification(action, sum, max);
            if (notification != null)
                nm.notify(PushService.defaultNotificationId, notification);
        }
        return false;
    }

    /**
     * True only when the "apps" entry is JSON whose content-available equals 1, for example
     * {"content-available":1}; a missing entry, malformed JSON or any other value yields false.
     */
    public static boolean isAutoDownload(Map<String, String> pushData) {
        String jsonStr = pushData.get("apps");
        try {
            JSONObject data = jsonStr == null ? null : new JSONObject(jsonStr);
            if (data != null) {
                boolean ret = data.optInt("content-available", 0) == 1;
                DebugLog.d(LOGTAG, "isAutoDownloadTriggerPush( " + ret + " ) for: " + pushData.toString());
                return ret;
            }
        } catch (Throwable e) {
            DebugLog.d(LOGTAG, "Exception in isAutoDownloadTriggerPush( false ) for: " + pushData.toString(), e);
            return false;
        }
        DebugLog.d(LOGTAG, "isAutoDownloadTriggerPush( false ) for: " + pushData.toString());
        return false;
    }

    /**
     * Returns whether the push is consumed. When the factory yields an action, that action is
     * enqueued only while enabled, and either way its persistent flag is returned. With no action,
     * the push counts as consumed only if parseAction gave null, the data has a "message" key and
     * the last enqueue was under 8 hours ago; for example, an enqueue 3 hours earlier gives 3h <
     * 8h, so the result is true. Any exception yields false.
     */
    public static boolean processPush(Map<String, String> pushData) {
        if (mActionProvider == null) return false;
        try {
            JSONObject parsed = PushService.parseAction(pushData);
            Action action = mActionProvider.parseDownloadRequest(pushData, parsed);
            if (action == null) {
                DebugLog.d(LOGTAG, "processPush OK, NO Action");
                // a plain message push without action data counts as consumed
                // if it arrives shortly after the last enqueued action
                if (parsed == null && pushData.containsKey("message")) {
                    //get last time an action was enqueued
                    long lastActionEnqueued = App.getAppPreferences().getLong(PREFERENCES_KEY_LAST_ACTION_TS, 0);

                    if (App.getInstance().getCurrentTimeMillis() - lastActionEnqueued < lastActionExtensionTime) {
                        return true;
                    }
                }

                return false;
            }
            if (isEnabled()) {
                DebugLog.d(LOGTAG, "processPush OK, Action=" + action.getLabel() + " push consumed=" + action.isPersistent());
                enqueueAction(action);
                return action.isPersistent();
            } else {
                return action.isPersistent();
            }
        } catch (Throwable e) {
            DebugLog.d(LOGTAG, "processPush EX", e);
        }
        return false;
    }

    /**
     * The DISABLE intent goes through startService, so this stops a running instance.
     */
    public static void disable() {
        // Written first, so isEnabled is already false by the time the DISABLE intent
        // is handled.
        App.getPreferencesEditor().putBoolean(PREFERENCES_KEY_ENABLED, false).commit();
        Intent intent = new Intent(App.getInstance(), AutoDownloadService.class);
        intent.setAction(ACTION_DISABLE);
        App.getInstance().startService(intent);
    }

    /**
     * True only when the preference write succeeds and a factory is registered, the same two
     * conditions isEnabled checks.
     */
    public static boolean enable() {
        return App.getPreferencesEditor().putBoolean(PREFERENCES_KEY_ENABLED, true).commit() && mActionProvider != null;
    }


    /**
     * With mobile data allowed, any network but NONE qualifies; otherwise MOBILE is excluded too,
     * so MOBILE with the preference false returns false.
     */
    private boolean hasProperNetwork() {
        NetworkMonitor.NetworkType type = NetworkMonitor.getInstance().getCurrentNetworkType();
        return isMobileDataAllowed() ? type != NetworkMonitor.NetworkType.NONE : type != NetworkMonitor.NetworkType.MOBILE && type != NetworkMonitor.NetworkType.NONE;
    }

    public static boolean isEnabled() {
        return mActionProvider != null && App.getAppPreferences().getBoolean(PREFERENCES_KEY_ENABLED, false);
    }

    public static boolean isMobileDataAllowed() {
        return App.getAppPreferences().getBoolean(PREFERENCES_KEY_ALLOW_MOBILE, false);
    }

    /**
     * Synchronized on the service, it reads each size under its own collection's lock and shuts
     * down only when the download manager is idle and both collections are empty. It returns true
     * when it shut down; an exception is logged and also reported as true, without calling
     * shutDown.
     */
    private synchronized boolean checkForStop() {
        try {
            int aQSize;
            synchronized (actionQueue) {
                aQSize = actionQueue.size();
            }
            int rASize;
            synchronized (runningActions) {
                rASize = runningActions.size();
            }
            boolean idle = DownloadManager.isIdle();
            if (idle && aQSize == 0 && rASize == 0) {
                DebugLog.d(LOGTAG, "runCheckForStopConditions -> ZipDlManager.isIdle() && mActionQueue.isEmpty() && mCurrRunningActions.isEmpty() -> stopSelf()");
                shutDown();
                return true;
            } else {
                DebugLog.d(LOGTAG, "runCheckForStopConditions -> ZipDlManager.isIdle("+idle+") && mActionQueue.isEmpty("+aQSize+") && mCurrRunningActions.isEmpty("+rASize+") == false, NOT STOPPING..");
            }
        } catch (Throwable t) {
            DebugLog.d(LOGTAG, "checkForStopOnEvent EX", t);
            return true;
        }
        return false;
    }

    private void shutDown() {
        // Cleared before stopping, so onEvent stops handling events and runners stop asking to
        // stay registered.
        running = false;
        stopForeground(true);
        stopSelf();
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets running so that events arriving after creation are handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        DebugLog.d(LOGTAG, "onCreate on " + EndpointConfig.current.getLabel());
    }

    /**
     * Both cleanup helpers catch their own exceptions, so this works when no lock was taken or no
     * check was scheduled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        releaseWakeLock();
        stopPeriodicCheck();
        DebugLog.d(LOGTAG, "onDestroy");
    }

    /**
     * Runs checkForStop on the app's shared scheduler 30 seconds after the call and then every 30
     * seconds; each call replaces the stored future.
     */
    private void startPeriodicCheck() {
        ScheduledExecutorService executor = App.getInstance().getScheduler();
        periodicTask = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkForStop();
            }
        }, checkInitIntervalSeconds, checkInitIntervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * Cancels with interruption; when nothing was scheduled, periodicTask is null and the
     * resulting exception is swallowed.
     */
    private void stopPeriodicCheck() {
        try {
            periodicTask.cancel(true);
        } catch (Throwable ignore) {
        }
    }


    /**
     * Only RUN_INIT while enabled with a non-empty queue does real work and returns START_STICKY.
     * DISABLE stops the service; any other intent, including null, returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            if (isEnabled() && intent.getAction().equals(ACTION_RUN_INIT)) {
                // Taken before the queue check, so even a start with an empty queue holds the lock
                // until its timeout or until onDestroy.
                acquireWakeLock();
                int queueSize = 0;
                synchronized (actionQueue) {
                    queueSize = actionQueue.size();
                }
                // An empty queue returns here, before any startForeground call.
                if (queueSize == 0) {
                    DebugLog.d(LOGTAG, "onStartCommand(actionQueue.isEmpty): START_NOT_STICKY");
                    return START_NOT_STICKY;
                }

                // A null billing instance is treated as a sign that app services are not set up
                // yet, so they are initialized without an activity; failures are only logged and
                // startup goes on.
                if (BillingLibrary.getInstance() == null) {
                    try {
                        App.getInstance().initializeServices((P4PActivity) null);
                    } catch (Throwable e) {
                        DebugLog.d(LOGTAG, "onStartCommand: mainActivityOnCreate EX", e);
                    }
                }
                // Indeterminate start notification; startForeground is called only when the
                // factory returns a builder.
                @SuppressWarnings("deprecation")
                Notification notification = buildStartNotification();
                if (notification != null) {
                    startForeground(PushService.defaultNotificationId, notification);
                }

                if (hasProperNetwork()) {
                    // Subscribed first, so the service gets evAppInitDone with an AppState sender
                    // after the state check requested next.
                    EventBus.register("evAppInitDone", this);
                    App.getInstance().checkAppState(true);
                    startPeriodicCheck();
                    DebugLog.d(LOGTAG, "onStartCommand: hasProperNetwork and attempted to initApp");
                } else {
                    // Waits on a scheduler thread so the service's calling thread is not blocked
                    // while polling the network.
                    ScheduledExecutorService execService = App.getInstance().getScheduler();
                    execService.execute(new Runnable() {
                        @Override
                        public void run() {
                            //Wait until proper network connection available or timeout
                            DebugLog.d(LOGTAG, "onStartCommand -> Awaiting proper network...");
                            // 30,000 ms minus 1000 per one-second sleep allows at most 30 polls.
                            long timeout = 30 * 1000;//in ms, so 30s.
                            while (!hasProperNetwork() && timeout > 0) {
                                timeout -= 1000;
                                try {
                                    Thread.sleep(1000);
                                } catch (Throwable e) {
                                }
                            }
                            // Checked again because the loop can also end by timeout.
                            if (hasProperNetwork()) {
                                DebugLog.d(LOGTAG, "onStartCommand -> proper network acquired: " + NetworkMonitor.typeToString(NetworkMonitor.getInstance().getCurrentNetworkType()));
                                EventBus.register("evAppInitDone", AutoDownloadService.this);
                                App.getInstance().checkAppState(true);
                                startPeriodicCheck();
                            } else {
                                DebugLog.d(LOGTAG, "onStartCommand -> No proper network: " + NetworkMonitor.typeToString(NetworkMonitor.getInstance().getCurrentNetworkType()));
                                // The failure notification and stopSelf run on the main looper
                                // through a Handler, posted from the scheduler thread.
                                final Handler mainHandler = new Handler(Looper.getMainLooper());
                                stopForeground(true);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Display failure
                                        @SuppressWarnings("deprecation")
                                        Notification notification = buildNoNetworkNotification();
                                        if (notification != null)
                                            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(PushService.defaultNotificationId, notification);
                                        stopSelf();
                                    }
                                });
                            }
                        }
                    });
                }
                // START_STICKY lets the system recreate the service after it is killed; the null
                // intent it then receives is handled below as not sticky.
                DebugLog.d(LOGTAG, "onStartCommand( " + queueSize + " actions in queue ): START_STICKY");
                return START_STICKY;
            } else if (intent.getAction().equals(ACTION_DISABLE)) {
                stopForeground(true);
                stopPeriodicCheck();
                stopSelf();
                DebugLog.d(LOGTAG, "onStartCommand( ACTION_DISABLE ): START_NOT_STICKY");
                return START_NOT_STICKY;
            }
            // Reached by RUN_INIT while disabled and by any unknown action.
            DebugLog.d(LOGTAG, "onStartCommand( enabled: " + isEnabled() + " Action: " + intent.getAction() + " ): START_NOT_STICKY");
            return START_NOT_STICKY;
        }
        DebugLog.d(LOGTAG, "onStartCommand(null): START_NOT_STICKY");
        return START_NOT_STICKY;
    }

    /**
     * The factory supplies the builder; this adds the channel and clears the progress bar. A null
     * builder means no notification.
     */
    protected Notification buildNoNetworkNotification() {
        NotificationCompat.Builder b = mActionProvider.createNoNetworkNotification();
        if (b != null) {
            b.setChannelId(getChannelId());
            b.setProgress(0, 0, false);
            return b.build();
        }
        return null;
    }

    /**
     * Determinate bar with sum out of max, for example 2500 of 3000 for three documents.
     */
    protected Notification buildProgressNotification(Action action, int sum, int max) {
        NotificationCompat.Builder b = action.buildProgressBuilder();
        if (b != null) {
            b.setChannelId(getChannelId());
            b.setProgress(max, sum, false);
            return b.build();
        }
        return null;
    }

    /**
     * Cleared progress bar and auto-cancel, so tapping the result removes it.
     */
    protected Notification buildResultNotification(Action action, boolean success) {
        NotificationCompat.Builder b = action.buildResultBuilder(success);
        if (b != null) {
            b.setChannelId(getChannelId());
            b.setProgress(0, 0, false);
            b.setAutoCancel(true);
            return b.build();
        }
        return null;
    }

    /**
     * The return value decides whether the receiver stays registered. On evAppInitDone with an
     * AppState sender, each queued action tries to start, and started ones move to the running
     * set. Once the queue is empty it returns false, so no more init events arrive; otherwise it
     * stays registered while running. A null sender starts nothing.
     */
    @Override
    public boolean onEvent(String event, Object sender) {
        if (!running)
            return false;
        DebugLog.d(LOGTAG, "uiEvent( " + event + " )");
        if (event.equals("evAppInitDone")) {
            if (sender != null) {
                AppState appState = (AppState) sender;
                synchronized (actionQueue) {
                    Iterator<Action> sit = actionQueue.iterator();
                    while (sit.hasNext()) {
                        Action action = sit.next();
                        // tryStart refuses an invalid state or one older than the action, so that
                        // action waits in the queue for a later evAppInitDone.
                        if (action.tryStart(this, appState)) {
                            sit.remove();
                            runningActions.add(action);
                        }
                    }
                    if (actionQueue.isEmpty()) {
                        // last action started
                        return false;
                    }
                }
            }

        } else if (event.equals("evZipDirReady") || event.equals("evZipDirDlError")) {
            // A finished or failed zip download may be the last piece of work, so stopping is
            // checked here.
            checkForStop();
        }
        return running;
    }

    protected Notification buildStartNotification() {
        NotificationCompat.Builder b = mActionProvider.createProgressNotification();
        if (b != null) {
            b.setChannelId(getChannelId());
            b.setProgress(1000, 0, true);
            return b.build();
        }
        return null;
    }


    /**
     * On API 26 and above, creates the channel once and returns its cached id afterwards;
     * importance is IMPORTANCE_HIGH unless a factory provides its own. Below API 26 it returns
     * "miscellaneous" without creating anything.
     */
    public String getChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel != null) return channel.getId();
            String name = App.getInstance().getString(StringResourceIds.autoDownloadNotificationChannelName);
            String description = App.getInstance().getString(StringResourceIds.autoDownloadNotificationChannelDescription);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            if (mActionProvider != null)
                importance = mActionProvider.getNotificationImportance();

            channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            return channel.getId();
        } else {
            return "miscellaneous";
        }
    }

    /**
     * Exceptions, such as a lock that was never created, are logged and ignored.
     */
    protected void releaseWakeLock() {
        try {
            wakeLock.release();
            DebugLog.d(LOGTAG, "releaseWakeLock OK: " + !wakeLock.isHeld());
        } catch (Throwable e) {
            DebugLog.d(LOGTAG, "releaseWakeLock EX", e);
        }
    }

    /**
     * The same lock object is reused across starts. Because it is not reference-counted, repeated
     * acquire calls do not stack and one release frees it.
     */
    protected void acquireWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (wakeLock == null)
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoDownloadService");
            wakeLock.setReferenceCounted(false);
            //release automatically after 30 Minutes
            wakeLock.acquire(initWakeLockTimeout);
            DebugLog.d(LOGTAG, "requestWakeLock OK: " + wakeLock.isHeld());
        } catch (Throwable e) {
            DebugLog.d(LOGTAG, "requestWakeLock EX", e);
        }
    }

    //**
    //*PUBLIC HELPER INTERFACE AND CLASSES FOR ACTIONS
    // */

    public interface NotificationFactory {
        /**
         * Returns null when the push is not a download request; processPush then treats it as a
         * plain message.
         */
        Action parseDownloadRequest(Map<String, String> pushData, JSONObject parsedPushData);

        NotificationCompat.Builder createNoNetworkNotification();

        NotificationCompat.Builder createProgressNotification();

        /**
         * Read only when the channel is first created, so a later change has no effect on an
         * existing channel.
         */
        int getNotificationImportance();
    }

    /**
     * Downloads the documents of one action and reports their progress to the service. progress[i]
     * belongs to documents[i] and holds 0..1000, or -1 for a failure.
     */
    public static class ActionRunner extends BackgroundTask implements EventReceiver {
        protected AutoDownloadService service;
        protected AppState state;
        /**
         * Set only for page-by-page documents, and always before a DocPpdListener is built for
         * that index.
         */
        protected ZipDirectory[] files;
        protected Action action;
        protected int[] progress;
        protected DocPpdListener[] listeners;

        public ActionRunner(AutoDownloadService service, Action action, AppState state) {
            this.service = service;
            this.action = action;
            this.state = state;
        }

        /**
         * Resolves the documents, then handles each one. A document without access is marked -1.
         * An opened document is tracked with a DocPpdListener when it is page by page, and
         * otherwise through events named by its encoded id. When opening fails and the download
         * client's state is 3, page processing is restarted for page-by-page documents and other
         * documents are marked 1000; any other state marks -1.
         */
        @Override
        protected final Boolean doWork() {
            try {
                action.documents = action.resolveDocuments(state);
                if (action.documents != null) {

                    files = new ZipDirectory[action.documents.length];
                    listeners = new DocPpdListener[action.documents.length];
                    progress = new int[action.documents.length];
                    Arrays.fill(progress, 0);

                    for (int i = 0; i < action.documents.length; i++) {
                        PdfDocument doc = action.documents[i];
                        if (App.getInstance().getPurchaseStore().hasAccess(doc)) {
                            boolean opened = App.getInstance().openIssue(doc);
                            if (opened) {
                                App.getInstance().getEventLogger().logEvent(doc.getId(), true, App.getInstance().getCurrentTimeSeconds());
                                //subscribe to download errors
                                EventBus.register("evZipDirDlError", this);
                                if (doc.isPageByPage()) {
                                    DebugLog.d(LOGTAG, action.getLabel() + "Download PBP started for: " + doc.toString());
                                    ZipDirectory file = App.getInstance().getDownloadClient(doc);
                                    files[i] = file;
                                    // files[i] must be set first, because the listener constructor
                                    // reads files[jobIndex] to register its receiver.
                                    listeners[i] = new DocPpdListener(service, i);
                                } else {
                                    DebugLog.d(LOGTAG, action.getLabel() + "Download started for: " + doc.toString());
                                    EventBus.register(doc.getEncodedId(), this);
                                    EventBus.register("evZipDirReady", this);
                                }
                            } else {
                                //openIssue failed, check if ZipDir available
                                ZipDirectory file = App.getInstance().getDownloadClient(doc);
                                if (file.getState() == 3) {
                                    //pdf completed, if not pbp, set as done and update progress
                                    if (doc.isPageByPage()) {
                                        files[i] = file;
                                        listeners[i] = new DocPpdListener(service, i);
                                        // files[i] and the listener are set before page processing
                                        // starts, so the listener is registered when page reports
                                        // begin.
                                        PdfPPDService.startDownload(App.getInstance(), file.getDir(), doc.getIssueZipPattern(), false);
                                    } else {
                                        progress[i] = 1000;
                                        service.updateDownloadProgress(action, progress);
                                    }
                                } else {
                                    DebugLog.d(LOGTAG, action.getLabel() + "failed to download zip for " + doc.toString());
                                    progress[i] = -1;
                                    service.updateDownloadProgress(action, progress);
                                }
                            }
                            DebugLog.d(LOGTAG, "Action.doInBackground -> downloadDoc( " + opened + " ): " + doc.getName() + " " + doc.getReleaseDateFullStr());
                        } else {
                            //No Access
                            DebugLog.d(LOGTAG, "Action.doInBackground -> NO ACCESS: " + doc.getName() + " " + doc.getReleaseDateFullStr());
                            progress[i] = -1;
                            service.updateDownloadProgress(action, progress);
                        }
                    }
                }
                // With nothing to process, an empty array is passed: 0 = 0 completes the action at
                // once with a success result.
                if (action.documents == null || action.documents.length == 0) {
                    //if nothing to process, finish up
                    if (progress == null) progress = new int[0];
                    service.updateDownloadProgress(action, progress);
                }


                DebugLog.d(LOGTAG, action.getLabel() + ".runAction(" + state + ") OK");
                return true;
            } catch (Throwable t) {
                DebugLog.d(LOGTAG, action.getLabel() + ".runAction(" + state + ") EX", t);
                // The action ends as failed, for every document that it could not follow.
                if (progress == null) progress = new int[]{-1};
                else Arrays.fill(progress, -1);
                // With [-1] or all entries -1, sum equals max (1000 = 1000 for one entry), so this
                // call completes and removes the action with a failure result.
                service.updateDownloadProgress(action, progress);
            }

            return false;
        }

        /**
         * Exceptions from the action's hook are only logged.
         */
        @Override
        protected final void onPostExecute(Boolean bResult) {
            try {
                action.onPostRun(state);
                DebugLog.d(LOGTAG, action.getLabel() + ".postRunAction(" + state + ") OK");
            } catch (Throwable t) {
                DebugLog.d(LOGTAG, action.getLabel() + ".postRunAction(" + state + ") EX", t);
            }
        }

        /**
         * The return value decides whether this runner stays registered for the event. Documents
         * are matched by comparing their encoded id with the directory's event name or with the
         * event name itself. For a whole-zip download, progress is the directory's scaled value;
         * for example, 640 keeps the runner registered and 1000 ends it. A ready event with no
         * matching document keeps it registered while the service runs.
         */
        @Override
        public boolean onEvent(String event, Object sender) {
            DebugLog.d(LOGTAG, "ActionRunner.uiEvent( " + event + " )");
            boolean keepRegistered = false;
            if (event.equals("evZipDirReady")) {
                final ZipDirectory dir = (ZipDirectory) sender;
                keepRegistered = service.running;
                for (int i = 0; i < action.documents.length; i++) {
                    if (action.documents[i].getEncodedId().equals(dir.getEventName())) {
                        int lastVal = dir.scaleValue(1000);
                        progress[i] = dir.scaleValue(1000);
                        service.updateDownloadProgress(action, progress);
                        keepRegistered = (service.running && lastVal < 1000);
                        DebugLog.d(LOGTAG, "ActionRunner.uiEvent( " + event + " ) keepRegistered: " + keepRegistered);
                        break;
                    }
                }
            } else if (event.equals("evZipDirDlError")) {
                //error on download
                ZipDirectory dir = (ZipDirectory) sender;
                keepRegistered = service.running;
                for (int i = 0; i < action.documents.length; i++) {
                    if (action.documents[i].getEncodedId().equals(dir.getEventName())) {
                        progress[i] = -1;
                        // On the error path, the listener for that index is disposed only when
                        // this failure completes the whole action.
                        boolean finished = service.updateDownloadProgress(action, progress);
                        if (finished) {
                            if (listeners != null) {
                                if (listeners[i] != null) listeners[i].dispose();
                            }
                        }
                        keepRegistered = service.running && finished == false;
                        break;
                    }
                }
                DebugLog.d(LOGTAG, "ActionRunner.uiEvent( " + event + " ) keepRegistered: " + keepRegistered);
            } else {
                keepRegistered = false;
                for (int i = 0; i < action.documents.length; i++) {
                    PdfDocument doc = action.documents[i];
                    if (doc.getEncodedId().equals(event)) {
                        int lastVal = -1;
                        ZipDirectory dir = (ZipDirectory) sender;
                        if (files[i] == null) {
                            //check if  zip and update progress
                            lastVal = dir.scaleValue(1000);
                            progress[i] = dir.scaleValue(1000);
                            service.updateDownloadProgress(action, progress);
                            keepRegistered = (service.running && lastVal < 1000);
                        } else {
                            //check if ppd completed
                            int maxPages = doc.getPages();
                            lastVal = dir.scaleValue(1000);
                            // For page-by-page documents the scaled value is divided by the page
                            // count: 500 with 20 pages gives 25.
                            progress[i] = lastVal / maxPages;//progress pages so far
                            service.updateDownloadProgress(action, progress);
                            keepRegistered = (service.running && lastVal < 1000);
                        }
                        DebugLog.d(LOGTAG, "ActionRunner.uiEvent( " + event + " ) keepRegistered: " + keepRegistered);
                        return keepRegistered;
                    }
                }
                DebugLog.d(LOGTAG, "ActionRunner.uiEvent( " + event + " ) -> nothing matched, keepRegistered: false");
            }

            return keepRegistered;
        }

        @Override
        protected final void onPreExecute() {
            try {
                // Falls back to the current app state. Failures here are only logged, and
                // doWork still runs.
                if (state == null) state = App.getInstance().getState();
                // Throwing only reaches the catch below, which logs it; onPreRun is then skipped,
                // but doWork still runs.
                if (state == null) throw new IllegalStateException("no AppState!");
                action.onPreRun(state);
                DebugLog.d(LOGTAG, action.getLabel() + ".preRunAction(" + state + ") OK");
            } catch (Throwable t) {
                DebugLog.d(LOGTAG, action.getLabel() + ".preRunAction(" + state + ") EX", t);
            }
        }


        /**
         * Tracks page availability for one page-by-page document and writes that document's
         * progress slot.
         */
        class DocPpdListener implements PdfPPDService.PageListener {
            /**
             * Counts reports whose own job index pointed at a page that was not available.
             */
            protected int doneCount = 0;
            protected int index;
            PdfPPDService.PPDBroadcastReceiver receiver;

            DocPpdListener(Context ctx, int jobIndex) {
                this.index = jobIndex;
                receiver = PdfPPDService.registerListener(ctx, files[jobIndex].getDir(), this);
            }

            @Override
            public void onPagesAvailable(int totalPageCount, int jobIndex, boolean[] availableIndices) {
                int thisAvailableIndices = 0;
                try {
                    if (jobIndex >= 0) {
                        if (!availableIndices[jobIndex]) {
                            doneCount++;
                        }
                    }
                    for (int i = 0; i < availableIndices.length; i++) {
                        if (availableIndices[i]) {
                            thisAvailableIndices++;
                        }
                    }
                    progress[index] = (1000 * thisAvailableIndices) / availableIndices.length;
                } catch (Throwable e) {
                }
                boolean ppdCompleted = (doneCount + thisAvailableIndices) == availableIndices.length
                        || jobIndex < 0 && thisAvailableIndices == availableIndices.length;
                if (ppdCompleted) {
                    if (doneCount > 0) progress[index] = -1;
                }

                // The listener also stops once the action completes or this document reaches 1000.
                if (service.updateDownloadProgress(action, progress) || progress[index] == 1000 || ppdCompleted) {
                    // signals that this listener is done
                    throw new IllegalStateException("AutoDownloadService AutoDownload - Unregister DocPPDListener");
                }
            }

            /**
             * Unregisters through the service context, the same context the constructor registered
             * with; an already removed receiver is logged.
             */
            public void dispose() {
                try {
                    service.unregisterReceiver(receiver);
                } catch (Throwable e) {
                    DebugLog.d(LOGTAG, "ActionRunner.DocPPDListener( " + index + " ).dispose() EX", e);
                }
            }
        }

    }

    /**
     * Subclasses supply the document list and the notification builders. An action's identity is
     * its class, its label and its creation time.
     */
    public static abstract class Action {
        protected PdfDocument[] documents;
        private final String label;
        private long startedAt;
        private ActionRunner runner;
        private boolean persistent;

        public Action(String label, boolean persistent) {
            this.label = label;
            // Creation time; tryStart accepts only an AppState whose timestamp is not older than
            // this.
            this.startedAt = App.getInstance().getCurrentTimeMillis();
            this.persistent = persistent;
        }

        /**
         * Two actions of the same class and label created in the same millisecond are equal and
         * collapse to one entry in the running set.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Action action = (Action) o;

            return (startedAt == action.startedAt) && label.equals(action.label);
        }

        @Override
        public int hashCode() {
            // ~0L has all bits set, so this keeps the low 32 bits of startedAt, which are then
            // XORed with the label hash, matching the fields equals compares.
            int result = (int) (startedAt & ~0L);
            result = result ^ label.hashCode();
            return result;
        }


        /**
         * A null or empty result completes the action at once with a success result.
         */
        public abstract PdfDocument[] resolveDocuments(AppState appState);

        public void onPostRun(AppState appState) {
        }

        /**
         * processPush returns this as the push's consumed flag.
         */
        public final boolean isPersistent() {
            return persistent;
        }

        /**
         * Example: a state with a timestamp earlier than startedAt returns false, so the action
         * stays queued. Each accepted call creates and starts a new runner.
         */
        public final boolean tryStart(AutoDownloadService service, AppState state) {
            if (state.isInvalid() || state.getTimestamp() < startedAt) {
                return false;
            }
            runner = new ActionRunner(service, this, state);
            runner.start();
            return true;
        }

        public String getLabel() {
            // Returns the runtime class's simple name; the constructor label is used only by
            // equals and hashCode.
            return this.getClass().getSimpleName();
        }

        /**
         * A null builder means no progress notification is shown.
         */
        public abstract NotificationCompat.Builder buildProgressBuilder();

        /**
         * A null builder means no result notification is shown.
         */
        public abstract NotificationCompat.Builder buildResultBuilder(boolean successful);

        /**
         * Called before doWork with the state, which falls back to the app's current state when
         * the runner got none.
         */
        public void onPreRun(AppState state) {

        }
    }


}
