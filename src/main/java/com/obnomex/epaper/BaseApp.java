/*
 * Application base for the e-paper app: subclasses supply keys, URLs and managers through the
 * abstract methods, while this class wires readers, cloud sync, notifications and entitlements.
 * onCreate builds the content manager, an optional page-buffer loader and the analytics session.
 * createAppConfig configures the reader activities, cloud bookmarks, auto-download and debug
 * hosts, and it creates the TMGS provider when the article reader is used. The pending fields
 * remember one issue, bookmark or article the user opened before its download finished, and
 * onStatusChanged(DownloadItem) opens it once a download with the remembered name reports.
 * Entitlement callbacks register the content manager and loader as providers on the purchase
 * store.
 */
package com.obnomex.epaper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import com.obnomex.epaper.access.AboIssueIds;
import com.obnomex.epaper.access.AccessRuleBase;
import com.obnomex.epaper.access.AdsMapping;
import com.obnomex.epaper.access.AnalyticsTracker;
import com.obnomex.epaper.access.AutoDownloadAction;
import com.obnomex.epaper.access.IssueAutoDelete;
import com.obnomex.epaper.access.RegionAccess;
import com.obnomex.epaper.gui.DialogFactory;
import com.obnomex.epaper.reader.MOLArticleActivity;
import com.obnomex.epaper.reader.MOLPdfReaderActivity;
import com.obnomex.epaper.reader.MOLHtmlReaderActivity;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.Api;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.BaseAsyncTask;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.SyncTask;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.cloud.Bookmark;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudManagerFactory;
import com.obnomex.p4p.io.ZipStorage;
import com.obnomex.p4p.model.EntitlementStore;
import com.obnomex.p4p.model.EntitlementStore2;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.p4p.tmgs.TMGSDataProvider;
import com.obnomex.p4p.tmgs.TmgsManager;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.util.download.DownloadItem;
import com.obnomex.util.thumbs.ThumbsManager;
import com.branetra.epaper.levz.R;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the auto-download service's notification factory, registered in createAppConfig
 * only when auto-download is active.
 */
public abstract class BaseApp extends App implements AutoDownloadService.NotificationFactory {
    private AnalyticsTracker tracker;
    protected AboIssueIds articleLoader = null;
    private DialogFactory guiManager;
    private RegionAccess contentManager;
    private TMGSDataProvider tmgsSession;
    protected NotificationChannel notificationChannel;
    /**
     * pendingDownloadId and pendingBatchId hold the download client name of the pending document
     * and are compared with DownloadItem names; pendingBatchName is handed to openArticle.
     */
    private String pendingDownloadId = null;
    private PdfDocument pendingRequest = null;
    private Bookmark pendingCloudRequest = null;
    private String pendingBatchId = null;
    private String pendingBatchName = null;

    /**
     * Casts the shared App instance, so it throws ClassCastException if the running application is
     * not a BaseApp.
     */
    public static BaseApp getInstance() {
        return (BaseApp) App.getInstance();
    }

    /**
     * Compares the smallest screen width in dp with the resource threshold; with a threshold of
     * 600, a 411dp device is a phone and a 600dp one is not.
     */
    public boolean isPhone() {
        int minTabletWidth = getResources().getInteger(R.integer.min_tablet_swdp);
        return getResources().getConfiguration().smallestScreenWidthDp < minTabletWidth;
    }

    public abstract String getAccountId();

    public abstract AccessRuleBase getDownloadUrl(String first, String second);

    @Override
    public AutoDownloadService.Action parseDownloadRequest(Map<String, String> data, JSONObject payload) {
        if (AutoDownloadService.isAutoDownload(data)) {
            try {
                int[] documentIds;
                int[] placeIds;
                if (payload != null) {
                    JSONObject download = payload.optJSONObject("download");
                    if (download != null) {
                        JSONArray documentArray = download.optJSONArray("pdfDocumentIds");
                        int placeIndex = 0;
                        if (documentArray != null) {
                            documentIds = new int[documentArray.length()];
                            for (int i = 0; i < documentArray.length(); i++) {
                                documentIds[i] = documentArray.getInt(i);
                            }
                        } else {
                            documentIds = null;
                        }
                        JSONArray placeArray = download.optJSONArray("pdfPlaceIds");
                        if (placeArray != null) {
                            placeIds = new int[placeArray.length()];
                            for (; placeIndex < placeArray.length(); placeIndex++) {
                                placeIds[placeIndex] = placeArray.getInt(placeIndex);
                            }
                        } else {
                            placeIds = null;
                        }
                    } else {
                        placeIds = null;
                        documentIds = null;
                    }
                } else {
                    placeIds = null;
                    documentIds = null;
                }
                return createDownloadRequest(documentIds, placeIds);
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    public abstract String getSessionKey();

    public abstract String getPushKey();

    public abstract String getPushAppId();

    public abstract String getSubscriptionType();

    /**
     * Gives null while auto-download is inactive, which is the default, so parsed push requests
     * are dropped unless a subclass overrides isAutoDownloadActive.
     */
    protected AutoDownloadAction createDownloadRequest(int[] documentIds, int[] placeIds) {
        if (isAutoDownloadActive()) {
            return new AutoDownloadAction(documentIds, placeIds);
        }
        return null;
    }

    public abstract String getEditionPushChannelId();

    public abstract String getTitleKey();

    public abstract String getUserToken();

    public abstract String getPdfBaseUrl();

    @Override
    protected void initServices() {}

    public boolean isAutoDownloadActive() {
        return false;
    }

    public boolean isNetworkAllowed() {
        return true;
    }

    public boolean isRegionSelectionEnabled() {
        return true;
    }

    protected abstract RegionAccess createContentManager();

    public boolean usesArticleReader() {
        return true;
    }

    public abstract boolean usesPdfViewer();

    public boolean needsPageBuffer() {
        return false;
    }

    /**
     * Created on first use and reused afterwards.
     */
    public DialogFactory getGuiManager() {
        if (guiManager == null) {
            guiManager = new DialogFactory();
        }
        return guiManager;
    }

    /**
     * Null until onCreate has called createContentManager.
     */
    public RegionAccess getContentManager() {
        return contentManager;
    }

    @Override
    protected AppConfig createAppConfig() {
        // Zips are kept in a .zips folder under the app's external files directory.
        ZipStorage.setBaseDir(new File(getExternalFilesDir(null), ".zips"));
        PdfReader.Setup setup = new PdfReader.Setup(this, MOLPdfReaderActivity.class);
        setup.setHtmlActivity(PdfHTML5Activity.class);
        if (usesArticleReader()) {
            setup.setArticleActivity(MOLArticleActivity.class);
        }
        // apply() runs after the optional article activity is set, so apps whose
        // usesArticleReader() is false register only the PDF and HTML5 activities.
        setup.apply();
        // HTML issues open in MOLHtmlReaderActivity (HtmlReader's registry).
        new MOLHtmlReaderActivity.Registry();
        AppConfig.cloudSyncEnabled = true;
        AppConfig.cloudBookmarksEnabled = true;
        CloudManager.setFactory(new CloudManagerFactory());
        // The flag was set to true just above, so the bookmark manager is always initialised here.
        if (AppConfig.cloudBookmarksEnabled) {
            CloudBookmarkManager.init(getApplicationContext());
        }
        // Notification factory, push registration and enabling the service happen only in apps
        // that override isAutoDownloadActive to return true.
        if (isAutoDownloadActive()) {
            AutoDownloadService.setNotificationFactory(this);
            DirectPushManager.register(getPushAppId(), false);
            AutoDownloadService.setEnabled(true, false);
        }
        DebugSettings.load();
        if (!AppConfig.isLiveStage) {
            String[] hosts = new String[2];
            DebugSettings settings = DebugSettings.current;
            hosts[0] = settings.primaryHost;
            hosts[1] = settings.secondaryHost;
            AppConfig.setDebugHosts(hosts);
        }
        // When the article reader is off, tmgsSession stays null.
        if (usesArticleReader()) {
            tmgsSession = createTmgsSession();
        }
        return null;
    }

    @Override
    public void onLaunchSetup() {
        // tmgsSession is set in createAppConfig only when usesArticleReader() is true; this method
        // and onAfterInvalidate call it without a check, so they rely on that.
        tmgsSession.enableMonitoring();
        triggerCloudSync();
    }

    @Override
    protected void onAfterInvalidate() {
        tmgsSession.stopMonitoring();
    }

    public abstract AccessRuleBase createSessionStore();

    @Override
    public NotificationCompat.Builder createNoNetworkNotification() {
        // Both notifications use the channel from getNotificationChannelId, which creates it on
        // the first call on Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getInstance(), getNotificationChannelId());
        builder.setContentTitle(getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_stat_name);
        // The message depends on whether the auto-download service allows mobile data; if it does
        // not, the WiFiOnly text is used.
        String text = App.getInstance()
                .getString(AutoDownloadService.isMobileDataAllowed() ? R.string.autoDownloadNotifyInitFailedNoProperNetwork
                : R.string.autoDownloadNotifyInitFailedNoProperNetworkWiFiOnly);
        builder.setTicker(text);
        builder.setContentText(text);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);
        builder.setContentIntent(buildPendingIntent(null));
        return builder;
    }

    @Override
    public NotificationCompat.Builder createProgressNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getInstance(), getNotificationChannelId());
        builder.setContentTitle(getString(R.string.app_name));
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        String text = App.getInstance().getString(R.string.autoDownloadNotifyInitializing);
        builder.setTicker(text);
        builder.setContentText(text);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);
        builder.setContentIntent(buildPendingIntent(null));
        return builder;
    }

    public abstract String getSiteId();

    public abstract String getInfonlineKey();

    @Override
    protected void onStateChanged() {
        super.onStateChanged();
        // Each state change limits the device identity's supported languages to German; this is
        // skipped while no DeviceIdentity exists.
        if (DeviceIdentity.getInstance() != null) {
            DeviceIdentity.getInstance().setSupportedLanguages(new String[]{"de"});
        }
    }

    public KioskFragment createKioskFragment() {
        return new KioskFragment();
    }

    @Override
    protected void onPurchaseStoreReady(EntitlementStore store) {
        // The content manager and the page-buffer loader become entitlement providers only when
        // present; articleLoader exists only when needsPageBuffer() was true during onCreate.
        createSessionStore();
        RegionAccess manager = contentManager;
        if (manager != null) {
            store.addProvider(manager);
        }
        AboIssueIds loader = articleLoader;
        if (loader != null) {
            store.addProvider(loader);
        }
    }

    @Override
    protected void onStatusChanged(EntitlementStore2 status) {
        super.onStatusChanged(status);
        // TMGS is initialised with the provider from createAppConfig after the base class has
        // handled the status.
        if (usesArticleReader()) {
            TmgsManager.init(tmgsSession);
        }
    }

    public void onSectionLoaded(RegionAccess manager, ProductGroup group) {}

    public String getAdTagsFile() {
        return "ad_tags.json";
    }

    /**
     * Remembers a cloud bookmark whose issue is still downloading. The batch fields are not
     * cleared, but onStatusChanged tests the bookmark case first, so it wins while all three
     * bookmark fields are set.
     */
    public void setPendingBookmark(Bookmark bookmark) {
        clearPendingDownload();
        clearPendingRequest();
        // clearPendingRequest above resets pendingCloudRequest, so a new bookmark replaces one
        // that is still pending.
        if (pendingCloudRequest != null) {
            return;
        }
        pendingCloudRequest = bookmark;
        pendingRequest = bookmark.getIssue();
        // This download client name is what onStatusChanged compares with each reporting
        // DownloadItem.
        pendingDownloadId = getDownloadClient(bookmark.getIssue()).getName();
    }

    /**
     * Remembers an article to open after its document downloads. clearAllPending leaves
     * pendingDownloadId null, so onStatusChanged skips the bookmark and issue branches and takes
     * the article branch keyed by pendingBatchId.
     */
    public void setPendingRequest(PdfDocument document, String batchName) {
        clearPendingDownload();
        clearAllPending();
        // clearAllPending above resets pendingBatchName, so a new article replaces one that is
        // still pending.
        if (pendingBatchName != null) {
            return;
        }
        pendingBatchName = batchName;
        pendingRequest = document;
        pendingBatchId = getDownloadClient(document).getName();
    }

    /**
     * Clears the bookmark and issue fields but keeps the article batch fields.
     */
    public void clearPendingRequest() {
        pendingDownloadId = null;
        pendingRequest = null;
        pendingCloudRequest = null;
    }

    /**
     * Clears the issue and article fields but keeps pendingCloudRequest.
     */
    public void clearAllPending() {
        pendingDownloadId = null;
        pendingRequest = null;
        pendingBatchId = null;
        pendingBatchName = null;
    }

    /**
     * Clears only the document and its download name; the bookmark and batch fields stay.
     */
    public void clearPendingDownload() {
        pendingRequest = null;
        pendingDownloadId = null;
    }

    protected IssueAutoDelete createOldIssuesRemover() {
        return new IssueAutoDelete();
    }

    /**
     * On Android O and later, the channel is built once, registered with the NotificationManager
     * and cached in notificationChannel, so later calls only return its id. Older versions have no
     * channels and get the literal "miscellaneous".
     */
    public String getNotificationChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationChannel;
            if (channel != null) {
                return channel.getId();
            }
            String name = getString(R.string.autodownload_button);
            String description = getString(R.string.autodownload_info);
            // Importance comes from getNotificationImportance, which is low unless a subclass
            // overrides it.
            int importance = getNotificationImportance();
            notificationChannel = new NotificationChannel("auto_download_channel_01", name, importance);
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            return notificationChannel.getId();
        }
        return "miscellaneous";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The content manager is assigned after super.onCreate, so the field is still null while
        // the base class's onCreate runs.
        contentManager = createContentManager();
        if (needsPageBuffer()) {
            articleLoader = new AboIssueIds();
        }
        tracker = new AnalyticsTracker(this);
        // The IOL session is always initialised with the subclass's key, but it is started only
        // when the tracker reports tracking enabled.
        de.infonline.lib.IOLSession.getSessionForType(de.infonline.lib.IOLSessionType.SZM).initIOLSession(this, getInfonlineKey(), false, de.infonline.lib.IOLSessionPrivacySetting.LIN);
        if (tracker.isTrackingEnabled()) {
            de.infonline.lib.IOLSession.getSessionForType(de.infonline.lib.IOLSessionType.SZM).startSession();
        }
        // Sets the app-wide auto-delete period to 30 days.
        App.defaultAutoDeleteDays = 30;
        if (!AppConfig.isLiveStage) {
            // WebView remote debugging is enabled only outside the live stage.
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    // Opens the pending issue, bookmark or article once its download has finished.
    @Override
    public void onStatusChanged(DownloadItem item) {
        // A null activity passes the cast; its first use inside a try then throws and is handled
        // by that branch's catch.
        MainActivity activity = (MainActivity) getActivity();
        // The branches are tried in the order bookmark, issue, article, and only one runs per
        // call. Fields are cleared only when the reporting download's name matches, so other
        // downloads leave the request waiting. E.g. with pending name "A", an item named "B"
        // changes nothing, while an item named "A" opens the document and clears it.
        if (pendingRequest != null && pendingDownloadId != null && pendingCloudRequest != null) {
            try {
                if (item.getDownload().getName().equals(pendingDownloadId)) {
                    if (activity.getOverlayFragment() != null && activity.getOverlayFragment().isVisible()) {
                        activity.removeOverlayFragments();
                    }
                    activity.openCloudPdf(pendingCloudRequest);
                    pendingRequest = null;
                    pendingDownloadId = null;
                    pendingCloudRequest = null;
                }
            } catch (Throwable e) {
                // On any failure for the matching download, the request is dropped rather than
                // kept for another try.
                if (item.getDownload().getName().equals(pendingDownloadId)) {
                    pendingRequest = null;
                    pendingDownloadId = null;
                    pendingCloudRequest = null;
                }
            }
        } else if (pendingRequest != null && pendingDownloadId != null) {
            try {
                if (item.getDownload().getName().equals(pendingDownloadId)) {
                    if (activity.getOverlayFragment() != null && activity.getOverlayFragment().isVisible()) {
                        activity.removeOverlayFragments();
                    }
                    activity.openPdfIssue(pendingRequest, -1, false);
                    pendingRequest = null;
                    pendingDownloadId = null;
                }
            } catch (Throwable e) {
                if (item.getDownload().getName().equals(pendingDownloadId)) {
                    pendingRequest = null;
                    pendingDownloadId = null;
                }
            }
        } else if (pendingBatchName != null && pendingBatchId != null && pendingRequest != null) {
            try {
                if (item.getDownload().getName().equals(pendingBatchId)) {
                    if (activity.getOverlayFragment() != null && activity.getOverlayFragment().isVisible()) {
                        activity.removeOverlayFragments();
                    }
                    activity.openArticle(pendingRequest, pendingBatchName, activity.getCurrentFragment());
                    pendingBatchName = null;
                    pendingBatchId = null;
                }
            } catch (Throwable e) {
                if (item.getDownload().getName().equals(pendingBatchId)) {
                    pendingBatchName = null;
                    pendingBatchId = null;
                }
            }
        }
    }

    @Override
    protected String getMainProcessName() {
        return "com.branetra.epaper.levz";
    }

    public TMGSDataProvider getTmgsSession() {
        return tmgsSession;
    }

    /**
     * The default TMGS provider is an ArchiveFragment2; subclasses may return another one.
     */
    protected TMGSDataProvider createTmgsSession() {
        return new ArchiveFragment2();
    }

    @Override
    public AppState keepState(AppState state) {
        // When the state is not ready and an activity is showing, the old-issue remover is started
        // from the UI thread on the app executor; the state itself is returned unchanged.
        if (!state.isReady() && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseAsyncTask loader = BaseApp.this.createOldIssuesRemover();
                    if (loader != null) {
                        loader.executeOnAppExecutor(new Void[]{null});
                    }
                }
            });
        }
        return state;
    }

    @Override
    public void initializeServices(P4PActivity activity) {
        // Thumbnail default and preview sizes are set before super.initializeServices runs.
        ThumbsManager.defaultSizePx = 1000;
        ThumbsManager.defaultPreviewPx = 1000;
        super.initializeServices(activity);
    }

    @Override
    public synchronized void setAppId(String appId) {
        // Each call starts a SyncTask on the current app state.
        new SyncTask(getState()).execute(new Void[]{null});
    }

    /**
     * Only with a live activity: its content is refreshed, and a load state of 3 is set back to 1,
     * followed by an app-state refresh.
     */
    public void onAutoDownloadFinished(boolean success) {
        P4PActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.refreshContent();
            if (getState().getLoadState() == 3) {
                getState().setLoadState(1);
                refreshAppState();
            }
        }
    }

    @Override
    public synchronized boolean syncEntitlements(List<Api.Entitlement> purchases, AppState state, EntitlementStore store,
            EntitlementStore2 status, boolean forceRefresh, boolean fromCache) {
        // Providers are added after the base sync on every call; the abo probe starts only when
        // the sync reports success, and access listeners are notified either way.
        boolean synced = super.syncEntitlements(purchases, state, store, status, forceRefresh, fromCache);
        if (contentManager != null) {
            getPurchaseStore().addProvider(contentManager);
        }
        if (articleLoader != null) {
            getPurchaseStore().addProvider(articleLoader);
        }
        if (synced && contentManager != null) {
            contentManager.startAboProbe(store);
        }
        notifyDocAccessChanged();
        return synced;
    }

    @Override
    public AppState resetStateLinks(AppState state) {
        // Needs the content manager from onCreate; regions are reloaded for the new state before
        // the abo probe starts.
        contentManager.loadRegions(state);
        contentManager.startAboProbe(getPurchaseStore());
        // Logins whose check is due are checked again with their service.
        runAccessRules();
        return state;
    }

    @Override
    public void notifyDocAccessChanged() {
        super.notifyDocAccessChanged();
        // Listeners of evLoginStateChanged get a null payload, after the base notification.
        EventBus.post("evLoginStateChanged", null);
    }

    public AnalyticsTracker getTracker() {
        return tracker;
    }

    public String getEntryPoint() {
        return null;
    }

    public String buildAdUnitId(String section, String slot) {
        // A null slot or prefix, or a section without a mapping key, yields null.
        if (slot == null) {
            return null;
        }
        String adUnitPrefix = getAdUnitPrefix();
        if (adUnitPrefix == null) {
            return null;
        }
        // The HOME test in the result ignores case, so "home" or "Home" also selects
        // "_epaper-login/".
        String mappingKey = AdsMapping.getInstance().findMappingKey(section);
        if (mappingKey == null) {
            return null;
        }
        // For prefix S and key K, section "HOME" with slot "p1" gives S + "_M/K_epaper-login/p1";
        // other sections use "_epaper/".
        return adUnitPrefix + "_M/" + mappingKey
                + (section != null && section.equalsIgnoreCase("HOME") ? "_epaper-login/" : "_epaper/") + slot;
    }

    @Override
    public int getNotificationImportance() {
        // Used when the download notification channel is created.
        return NotificationManager.IMPORTANCE_LOW;
    }

    public abstract String getAdUnitPrefix();
}
