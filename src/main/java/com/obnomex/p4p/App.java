/*
 * Holds the process-wide app state and ties start-up, purchases and downloads together. onCreate
 * sets the static instance, the app config and analytics; initializeServices then sets up the
 * caches and the download manager once, and openUserStores opens the per-user purchase store and
 * issue archive. checkAppState starts an AppInitTask whose result ends in onAppInitFinished, which
 * acts on the state's status code and reports it through evAppInitDone and the current activity.
 * Billing callbacks feed onPurchased and the register methods, which write records into the
 * purchase store and check them with the server through verifyPurchase, often on a background
 * thread started by verifyUnverifiedPurchases. syncEntitlements rebuilds the store from the
 * server's entitlement list, and most static helpers need onCreate to have run first.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import app.analytics.Analytics;
import app.analytics.ParamProvider;
import app.analytics.TrackingManager;
import app.core.res.R;
import billing.google.GoogleBilling;
import com.bumptech.glide.request.target.ViewTarget;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.analytics.AnalyticsTracker;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.CouponHtmlTask;
import com.obnomex.p4p.inappmsg.InappMessageManager2;
import com.obnomex.p4p.model.Catalog;
import com.obnomex.p4p.model.EntitlementProvider;
import com.obnomex.p4p.model.EntitlementStore;
import com.obnomex.p4p.model.EntitlementStore2;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.Product;
import com.obnomex.p4p.model.Product2;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.p4p.model.Session;
import com.obnomex.p4p.model.Transaction;
import com.obnomex.p4p.model.UserInfo;
import com.obnomex.p4p.sso.SSOConfig;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.GcmPushManager;
import com.obnomex.util.ContextHelper;
import com.obnomex.util.DateUtils;
import com.obnomex.util.DebugLog;
import com.obnomex.util.DeviceIdentifier;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.PackageUtils;
import com.obnomex.util.ui.ActivityTask;
import com.obnomex.util.image.ImageCache;
import com.obnomex.util.download.DownloadItem;
import com.obnomex.util.download.DownloadStatusListener;
import com.obnomex.util.download.DownloadManager;
import com.obnomex.util.download.ZipDirectory;
import com.obnomex.util.thumbs.ThumbsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import lib.billing.BillingLibrary;

import org.json.JSONArray;

public abstract class App extends Application implements StateLoader.Delegate, DownloadStatusListener, BillingLibrary.BillingListener, ParamProvider {

	/**
	 * Both schedulers are static single-thread executors, so tasks given to one of them run one
	 * after another in the order they were submitted, and the two queues do not block each other.
	 */
	private static ScheduledExecutorService primaryExecutor = Executors.newSingleThreadScheduledExecutor();
	private static ScheduledExecutorService secondaryExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Assigned in onCreate; static helpers such as getPrefs dereference it, so they throw a
	 * NullPointerException if used before onCreate has run.
	 */
	private static App instance = null;
	/**
	 * Auto-delete defaults: setAutoDeleteDays clamps any value into the range from
	 * minAutoDeleteDays to maxAutoDeleteDays (3 to 90), and getAutoDeleteDays falls back to 7 when
	 * nothing is stored.
	 */
	protected static int defaultAutoDeleteDays = 7;
	public static int minAutoDeleteDays = 3;
	public static int maxAutoDeleteDays = 90;
	protected static boolean defaultAutoDeleteEnabled = false;

	/**
	 * Cleared on every checkAppState call; onAppInitFinished reports to it when set and to the
	 * current activity otherwise.
	 */
	private InitListener initListener;
	/**
	 * Replaced by setState, dropped by checkAppState when its app id no longer matches the stored
	 * token, and replaced by a status -1000 state in onAppInitFinished when still null.
	 */
	private AppState appState;
	/**
	 * Both stores are created together in openUserStores from files named after the user key, so
	 * they stay null until that call.
	 */
	private EntitlementStore purchaseStore;
	private EntitlementStore2 issueArchive;
	private P4PActivity currentActivity;
	private ContextHelper contextHelper;
	private SSOConfig ssoManager;
	/**
	 * Non-null while an init run may still report; checkAppState starts a new task only when this
	 * is null, and onAppInitFinished clears it unless the state is preliminary.
	 */
	private BaseAsyncTask<Boolean, Void, AppState> initTask = null;
	private boolean initialized = false;
	/**
	 * Guards against parallel verification: verifyUnverifiedPurchases starts a thread only while
	 * this is null, and verifyPurchases resets it when it ends.
	 */
	private Thread verifyThread = null;
	private Class<?> launcherActivityClass = null;
	/**
	 * At most one timeout popup task exists; startInitTimeout creates it and cancelInitTimeout
	 * finishes and clears it.
	 */
	private InitTimeoutTask initTimeoutTask = null;
	/**
	 * Lazily parsed cache of the config's id list for containsId; onAppInitFinished resets it to
	 * null so the next lookup reparses.
	 */
	private HashSet<String> configIdSet = null;
	private AnalyticsTracker purchaseTracker = null;
	private UiHelper uiHelper = null;
	private ContentHelper contentHelper = null;
	private P4PHttp http = null;
	private DefaultRequestParams dataComponent = null;
	private TextStore textStore = null;
	/**
	 * Set by registerDeviceStart when this device id was not yet in the backed-up device set.
	 */
	protected boolean firstStartOnDevice = false;

	public static SharedPreferences.Editor getPrefsEditor() {
		return getPrefs().edit();
	}

	public static App getInstance() {
		return instance;
	}

	/**
	 * Returns a copy of the shared products, empty when the state has none, and null when any step
	 * throws, for example when no state is loaded yet and getState() returns null.
	 */
	public static Vector<Product2> getSharedProductList() {
		Vector<Product2> vector = new Vector<>();
		try {
			if (getInstance().getState().getSharedProducts() != null) {
				vector.addAll(getInstance().getState().getSharedProducts().getProducts());
			}
			return vector;
		} catch (Throwable e) {
			return null;
		}
	}

	public static ScheduledExecutorService getSecondaryExecutor() {
		return secondaryExecutor;
	}

	public static ScheduledExecutorService getScheduler() {
		return primaryExecutor;
	}

	/**
	 * Private preference file "appPreferences"; the auto-delete settings below are read and
	 * written here.
	 */
	public static SharedPreferences getPrefs() {
		return getInstance().getSharedPreferences("appPreferences", MODE_PRIVATE);
	}

	public static SharedPreferences getAppPreferences() {
		return getPrefs();
	}

	public static SharedPreferences.Editor getPreferencesEditor() {
		return getPrefsEditor();
	}

	public ContextHelper getContextHelper() {
		return contextHelper;
	}

	/**
	 * Synchronized lazy creation so concurrent callers share a single P4PHttp instance.
	 */
	public synchronized P4PHttp getHttp() {
		if (http == null) {
			http = new P4PHttp();
		}
		return http;
	}

	/**
	 * The store of the text pages the app config names.
	 */
	public synchronized TextStore getTextStore() {
		if (textStore == null) {
			textStore = new TextStore(new File(getFilesDir(), "texts"));
		}
		return textStore;
	}

	/**
	 * The user agent sent with the app's log and tracking requests.
	 */
	public String getLogAgent() {
		return getDataComponent().getUserAgent();
	}

	/**
	 * The default request parameters (device, app and account ids) sent with the app's requests.
	 */
	public synchronized DefaultRequestParams getDataComponent() {
		if (dataComponent == null) {
			dataComponent = new DefaultRequestParams();
		}
		return dataComponent;
	}

	public String getTextsLanguage() {
		return getString(R.string.texts_language);
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}

	public Date getCurrentDate() {
		return new Date();
	}

	public long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	public long getCurrentTimeSeconds() {
		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * Factory hooks a subclass may override; getUiHelper, getContentHelper and onCreate call them
	 * once and keep the result.
	 */
	protected UiHelper createUiHelper() {
		return new UiHelper();
	}

	protected void initServices() {
		BillingLibrary.initialize(this);
	}

	protected ContentHelper createContentHelper() {
		return new ContentHelper();
	}

	protected AnalyticsTracker createPurchaseTracker() {
		return new AnalyticsTracker(this, false);
	}

	public boolean isFirstStart() {
		return firstStartOnDevice;
	}

	/**
	 * Reads the flag written by setAutoDeleteEnabled, defaulting to defaultAutoDeleteEnabled
	 * (false).
	 */
	public boolean isAutoDeleteOldIssuesEnabled() {
		return getPrefs().getBoolean("autoDeleteOldIssuesEnabled", defaultAutoDeleteEnabled);
	}

	/**
	 * Hook run at the end of triggerCloudSync, whether or not a cloud sync was requested.
	 */
	protected void onCloudSyncTriggered() {}

	/**
	 * Called after a sync task has applied the server's entitlements to the state.
	 */
	protected void onStateSynced() {}

	/**
	 * Loads the app state again from the server; the result is reported like an init.
	 */
	public void refreshAppState() {
		checkAppState(true);
	}

	protected void onAfterInvalidate() {}

	public ContentHelper getContentHelper() {
		if (contentHelper == null) {
			contentHelper = createContentHelper();
		}
		return contentHelper;
	}

	public UiHelper getUiHelper() {
		if (uiHelper == null) {
			uiHelper = createUiHelper();
		}
		return uiHelper;
	}

	public AnalyticsTracker getEventLogger() {
		return purchaseTracker;
	}

	/**
	 * Without billing, downloads are checked against the local purchase store at once; with
	 * billing, the billing library's flow is launched with this app as its first argument.
	 */
	public void recheckPurchases() {
		if (!isBillingEnabled()) {
			getInstance().cleanupDownloads((EntitlementProvider) getPurchaseStore());
		} else {
			BillingLibrary.getInstance().launchFlow(this, null);
		}
	}

	/**
	 * Needs a current activity to schedule on; a second call while a timeout is pending does
	 * nothing, because the field stays set until cancelInitTimeout.
	 */
	protected void startInitTimeout() {
		if (initTimeoutTask == null && getActivity() != null) {
			initTimeoutTask = new InitTimeoutTask();
			getActivity().scheduleTask(initTimeoutTask, AppConfig.defaultTimeoutMillis);
		}
	}

	/**
	 * Called once in onCreate; its result becomes AppConfig.instance, which most purchase code
	 * reads for prefixes and keys.
	 */
	protected abstract AppConfig createAppConfig();

	public SSOConfig getSsoSession() {
		return ssoManager;
	}

	public boolean hasSsoManager() {
		return ssoManager != null;
	}

	/**
	 * Does nothing without an SSO manager; otherwise asks the SSO config to refresh its user info.
	 */
	public void releaseSsoSession() {
		if (!hasSsoManager()) {
			return;
		}
		getSsoSession().refreshUserInfo();
	}

	/**
	 * Clamps before storing, so for example 1 is stored as 3, 120 as 90 and 10 stays 10; commit
	 * writes synchronously and the stored value is returned.
	 */
	public int setAutoDeleteDays(int days) {
		int min = App.minAutoDeleteDays;
		if (days < min) {
			days = min;
		}
		int max = App.maxAutoDeleteDays;
		if (days > max) {
			days = max;
		}
		getPrefsEditor().putInt("autoDeleteOldIssuesDays", days).commit();
		return days;
	}

	/**
	 * StateLoader delegate hook; the base passes the loaded state through unchanged.
	 */
	public AppState onStateLoaded(AppState state) {
		return state;
	}

	/**
	 * Starts a purchase only when the billing SKU equals the product id, ignoring case; the
	 * consumed flag is set from the product's auto-renew flag first. A mismatch returns null
	 * without starting anything.
	 */
	public String handleBillingResult(Activity activity, BillingLibrary.PurchaseCallback callback, Product product, lib.billing.Product billingProduct, Object tag) {
		if (billingProduct.getSku().equalsIgnoreCase(product.getProductId())) {
			billingProduct.setConsumed(product.isAutoRenew());
			return BillingLibrary.getInstance().startPurchase(activity, callback, billingProduct, tag);
		}
		return null;
	}

	/**
	 * The initialized flag is set only after every step has succeeded, so an exception, which is
	 * swallowed here, leaves it false and the next call repeats all steps.
	 */
	public void initializeServices(P4PActivity activity) {
		try {
			if (initialized) {
				return;
			}
			GlobalAppMonitor.init(this);
			// The primary storage volume is fetched first because DownloadManager.initWithStorage
			// below needs it.
			StorageManager.StorageVolume settings = StorageManager.getInstance().getPrimaryVolume(true);
			ThumbsManager.initDefault(getApplicationContext(), getExternalCacheDir());
			ImageCache.init(getApplicationContext(), getExternalCacheDir());
			if (PageCache.initBookmarks(getApplicationContext())) {
				PageCache.getInstance().reload();
			}
			DownloadManager.initWithStorage(getApplicationContext(), settings);
			contextHelper = new ContextHelper(getApplicationContext());
			// initServices runs after contextHelper exists, so a subclass override can use
			// getContextHelper.
			initServices();
			initialized = true;
		} catch (Throwable e) {}
	}

	protected void onPurchaseStoreReady(EntitlementStore store) {}

	protected void onStatusChanged(EntitlementStore2 archive) {}

	/**
	 * Removes downloads whose issue is unknown or no longer accessible.
	 */
	public synchronized void cleanupDownloads(EntitlementProvider accessChecker) {
		for (ZipDirectory item : DownloadManager.getInstance().getDownloads()) {
			try {
				int issueId = item.getId();
				PdfDocument issue = getState().getCatalog().getArticle(issueId);
				if (issue == null) {
					issue = getEntitlementStore().getIssue(issueId);
				}
				if (issue == null) {
					item.delete();
					continue;
				}
				if (!accessChecker.hasAccess(issue)) {
					getInstance().getEntitlementStore().remove(issue);
					item.delete();
					if (PageCache.getInstance() != null) {
						PageCache.getInstance().removeGroup(issue.getId());
					}
				}
			} catch (Throwable e) {}
		}
	}

	/**
	 * Records a trial subscription locally and then starts background verification. The token is
	 * "android.probeAbo." plus the group name, a dot and the release date formatted with
	 * AppConfig.dateFormat; the validity period comes from createPeriod for the probe product, its
	 * start date and the issue.
	 */
	public void probeAboSubscription(PdfDocument issue, Api.ProbeResult probeAbo, boolean download) {
		Product product = issue.getGroup().getRoot().getProduct(probeAbo.productId);
		String token = "android.probeAbo." + issue.getGroup().getName() + "." + AppConfig.dateFormat.format(issue.getReleaseDate());
		EntitlementStore.Period validity = EntitlementStore.createPeriod(product, probeAbo.startDate, issue);
		getInstance().getPurchaseStore().addSubscription(issue.getGroup().getRoot(), product, validity.start, validity.end, token, null, null, null, null);
		getInstance().verifyUnverifiedPurchases(true);
		if (download) {
			openIssue(issue);
		}
	}

	/**
	 * Needs a current activity; the coupon task is executed on the UI thread.
	 */
	protected void showInappMessage(InappMessage message) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new CouponHtmlTask().execute(new InappMessage[]{message});
			}
		});
	}

	protected void onVerifyResult(Api.VerificationResult<Api.PurchaseUpdate> result) {}

	@Override
	public void onStatusChanged(DownloadItem request) {}

	public void setActivityClass(Class<?> launcherActivityClass) {
		this.launcherActivityClass = launcherActivityClass;
	}

	/**
	 * Posts to the main looper and returns at once, even when already called on the main thread.
	 */
	public void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * The base version throws an IllegalStateException with a NoSuchMethodException cause, which
	 * onAppInitFinished rethrows for status 3.
	 */
	public void setAppId(String appId) {
		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet",
				new NoSuchMethodException());
	}

	/**
	 * Order: subclass hook, then a cloud refresh when enabled, then the evAppIdChanged event, then
	 * evDocAccessUpdated.
	 */
	protected void notifyAppIdChanged(String appId, String previousAppId) {
		onAppIdChanged(appId, previousAppId);
		if (AppConfig.cloudSyncEnabled) {
			CloudManager.refresh();
		}
		EventBus.post("evAppIdChanged", (Object) appId);
		notifyDocAccessChanged();
	}

	/**
	 * The three BillingListener callbacks only forward to public methods that a subclass can
	 * override.
	 */
	@Override
	public void onPurchaseResult(String sku, String payload, Object tag, String token, String receipt, String signature) {
		onPurchased(sku, payload, tag, token, receipt, signature);
	}

	@Override
	public void onSubscriptionResult(String sku, String payload, Object tag, String token, Date from, Date to, String receipt, String signature) {
		onSubscriptionPurchased(sku, payload, tag, token, from, to, receipt, signature);
	}

	@Override
	public void onSetupResult(boolean success, int count) {
		onPurchasesRestored(success, count);
	}

	/**
	 * A bundle transaction already in the store by its token is ignored; otherwise its bundle is
	 * verified with the server. An issue transaction unknown by token and by order id is
	 * registered; a known but unacknowledged one is verified again. Other parsed transactions are
	 * dropped when the catalog has no such SKU, and an unparsable one falls through to
	 * registerSinglePurchase.
	 */
	public void onPurchased(String sku, String payload, Object tag, String token, String receipt, String signature) {
		AppState state = getState();
		if (state == null) {
			return;
		}
		Transaction info = Transaction.fromSerialized(token, receipt, signature, payload);
		if (info != null) {
			if (info.getKind() == Transaction.TYPE_BUNDLE) {
				if (getPurchaseStore().findByProductId(token) != null) {
					return;
				}
				Product2 bundle = state.getBundles().getBundle(info.getProductId());
				if (bundle != null) {
					registerBundlePurchase(bundle, info);
				}
				return;
			}
			if (info.getArticle() != null) {
				EntitlementStore.PurchaseRecord purchase = getPurchaseStore().findByProductId(token);
				if (purchase == null) {
					purchase = getPurchaseStore().findByProductId(info.getOrderId());
				}
				if (purchase == null) {
					registerPurchase(info, token, false);
					return;
				}
				if (!purchase.isAcknowledged()) {
					verifyPurchase(purchase);
				}
				return;
			}
			// Only a parsed transaction with neither bundle kind nor article reaches this check; a
			// known SKU continues to registerSinglePurchase below.
			if (state.getCatalog().getProduct(sku) == null) {
				return;
			}
		}
		registerSinglePurchase(sku, token, receipt, signature);
	}

	public void onSubscriptionPurchased(String sku, String payload, Object tag, String token, Date from, Date to, String receipt, String signature) {
		registerSubscription(sku, token, from, to, receipt, signature);
	}

	/**
	 * Throws IllegalStateException while the device identity, its stored token or the push manager
	 * is missing, so these parameters can only be filled after both are set up.
	 */
	@Override
	public void fillParams(Map<String, Object> map) {
		if (DeviceIdentity.getInstance() == null) {
			throw new IllegalStateException();
		}
		String appId = DeviceIdentity.getInstance().getStoredToken();
		if (appId == null) {
			throw new IllegalStateException();
		}
		if (GcmPushManager.getInstance() == null) {
			throw new IllegalStateException();
		}
		String ssoId = DeviceIdentity.getInstance().getStoredEmail();
		String pushEnabled = GcmPushManager.getInstance().isPushStateOn() ? "1" : "0";
		// The build type parameter is always "0" here.
		String buildType = Integer.toString(0);
		// "1" when the event logger is anonymized, else "0".
		String anonymous = !getEventLogger().isAnonymized() ? "0" : "1";
		map.put("app_type", "p4p");
		map.put("app_build_type", buildType);
		map.put("push_enabled", pushEnabled);
		map.put("app_id", appId);
		map.put("sso_id", ssoId);
		map.put("anonymous", anonymous);
	}

	/**
	 * First runs a full sync with an archive reset. Then, only if coupons were given, the list is
	 * non-empty and the sync saved, every record whose product id equals the coupon prefix plus
	 * the first code in upper case (code "abc" gives prefix + "ABC") is tracked as a coupon
	 * purchase; any error is swallowed.
	 */
	public synchronized void refreshSubscriptions(Vector<Api.Entitlement> coupons) {
		boolean synced = syncState(getState(), getPurchaseStore(), getEntitlementStore(), true, true);
		if (coupons != null) {
			try {
				if (coupons.size() > 0 && synced) {
					Catalog catalog = getState().getCatalog();
					String sku = AppConfig.instance.couponPrefix + coupons.get(0).code.toUpperCase();
					Calendar calendar = Calendar.getInstance();
					for (EntitlementStore.PurchaseRecord purchase : getPurchaseStore().getAllRecords()) {
						if (!purchase.getProductId().equalsIgnoreCase(sku)) {
							continue;
						}
						AnalyticsTracker.PurchaseEvent info = new AnalyticsTracker.PurchaseEvent(purchase.getTransactionId());
						if (purchase instanceof EntitlementStore.OrderRecord) {
							EntitlementStore.OrderRecord coupon = (EntitlementStore.OrderRecord) purchase;
							calendar.setTime(coupon.getPurchaseDate());
							// Calendar field 6 is DAY_OF_YEAR, so an order record is tracked with
							// an end one day after its purchase date.
							calendar.add(6, 1);
							getEventLogger().trackPurchase(sku, AnalyticsTracker.SubscriptionType.COUPON, coupon.getOrderId(), coupon.getId(), coupon.getPurchaseDate(), calendar.getTime(), info);
							continue;
						}
						if (purchase instanceof EntitlementStore.SubscriptionRecord) {
							EntitlementStore.SubscriptionRecord abo = (EntitlementStore.SubscriptionRecord) purchase;
							// A subscription record is tracked with the issue closest to its
							// purchase date and with its own expiry date as the end.
							PdfDocument issue = catalog.getIssue(abo.getId()).findClosestDocument(abo.getPurchaseDate());
							getEventLogger().trackPurchase(sku, AnalyticsTracker.SubscriptionType.COUPON, issue.getId(), abo.getId(), abo.getPurchaseDate(), abo.getExpiryDate(), info);
						}
					}
				}
			} catch (Throwable e) {}
		}
	}

	public void onAppIdRequired(boolean required) {
		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet",
				new NoSuchMethodException());
	}

	/**
	 * Downloads are only checked against the purchase store when the restore succeeded.
	 */
	public void onPurchasesRestored(boolean success, int count) {
		if (success) {
			cleanupDownloads((EntitlementProvider) getPurchaseStore());
		}
	}

	protected boolean shouldOverrideUrl(WebView view, String url) {
		return false;
	}

	/**
	 * Returns false when the entitlement request fails; otherwise returns syncEntitlements'
	 * result, which is whether the store was saved.
	 */
	public boolean syncState(AppState state, EntitlementStore store, EntitlementStore2 archive, boolean resetArchive, boolean full) {
		Api.VerificationResult result = Api.loadEntitlements(state.getConfig().getPaymentsList());
		if (result.success) {
			return syncEntitlements((List) result.data, state, store, archive, resetArchive, full);
		}
		return false;
	}

	/**
	 * Sends one verification request per record; each record type sends different ids and only
	 * some send price and store tokens. Each branch calls onVerifyResult with the raw result
	 * before returning.
	 */
	public synchronized boolean verifyPurchase(EntitlementStore.PurchaseRecord purchase) {
		boolean isAbo = purchase instanceof EntitlementStore.SubscriptionRecord;
		boolean verified = false;
		if (isAbo) {
			EntitlementStore.SubscriptionRecord abo = (EntitlementStore.SubscriptionRecord) purchase;
			// The day count between purchase and expiry date is sent as the period argument; a
			// publication missing from the catalog returns true without a request.
			int periods = EntitlementStore.daysBetween(abo.getPurchaseDate(), abo.getExpiryDate());
			ProductGroup publication = appState.getCatalog().getIssue(abo.getId());
			if (publication == null) {
				return true;
			}
			PdfDocument issue = publication.findClosestDocument(abo.getPurchaseDate());
			// PdfDocument id 0 is sent when no issue exists at the abo start date.
			int issueId = issue != null ? issue.getId() : 0;
			Api.VerificationResult result = Api.verifyPurchase(abo.getProductId(), periods, abo.getId(), issueId, abo.getPurchaseDate(), abo.getTransactionId(), appState.getConfig().getApiKey(), abo.getGpToken(), abo.getOriginalStoreProductId(), abo.getPriceAmount(), abo.getPriceCurrency());
			boolean active;
			if (result.success && ((Api.PurchaseUpdate) result.data).success) {
				AnalyticsTracker.PurchaseEvent info = new AnalyticsTracker.PurchaseEvent(purchase.getTransactionId());
				info.withAmount(purchase.getPriceAmount());
				info.withCurrency(purchase.getPriceCurrency());
				info.withOriginalProduct(purchase.getOriginalStoreProductId());
				info.withGpToken(purchase.getGpToken());
				AnalyticsTracker tracker;
				String sku;
				int trackedIssueId;
				int trackedPublicationId;
				Date from;
				Date to;
				// a multi-period abo without server state is tracked as a trial
				if (((Api.PurchaseUpdate) result.data).status == 0 && periods > 1) {
					// Here the record's own purchase and expiry dates are tracked, with the
					// sandbox flag set; the other branch tracks the server's dates.
					info.withSandbox(true);
					tracker = getEventLogger();
					sku = abo.getProductId();
					trackedIssueId = ((Api.PurchaseUpdate) result.data).issueId;
					trackedPublicationId = ((Api.PurchaseUpdate) result.data).publicationId;
					from = abo.getPurchaseDate();
					to = abo.getExpiryDate();
				} else {
					tracker = getEventLogger();
					sku = abo.getProductId();
					trackedIssueId = ((Api.PurchaseUpdate) result.data).issueId;
					trackedPublicationId = ((Api.PurchaseUpdate) result.data).publicationId;
					from = ((Api.PurchaseUpdate) result.data).date;
					to = ((Api.PurchaseUpdate) result.data).expiryDate;
				}
				tracker.trackPurchase(sku, null, trackedIssueId, trackedPublicationId, from, to, info);
				abo.applyUpdate((Api.PurchaseUpdate) result.data);
				active = ((Api.PurchaseUpdate) result.data).isActive();
			} else {
				active = false;
			}
			// Traced through both blocks, a subscription counts as verified only when the request
			// and the server update both succeed and the update is active; an inactive update that
			// is not temporary is applied even though verification fails.
			if (result.success) {
				if (((Api.PurchaseUpdate) result.data).success) {
					abo.applyUpdate((Api.PurchaseUpdate) result.data);
					verified = ((Api.PurchaseUpdate) result.data).isActive();
				} else if (!((Api.PurchaseUpdate) result.data).isActive()) {
					if (!((Api.PurchaseUpdate) result.data).temporary) {
						abo.applyUpdate((Api.PurchaseUpdate) result.data);
					}
				} else {
					verified = active;
				}
			} else {
				verified = active;
			}
			onVerifyResult(result);
			return verified;
		}
		// An order record is sent as a single period with its order id in the issue-id slot; it
		// verifies only on a successful, active update.
		if (purchase instanceof EntitlementStore.OrderRecord) {
			EntitlementStore.OrderRecord coupon = (EntitlementStore.OrderRecord) purchase;
			Api.VerificationResult result = Api.verifyPurchase(coupon.getProductId(), 1, coupon.getId(), coupon.getOrderId(), coupon.getPurchaseDate(), coupon.getTransactionId(), appState.getConfig().getApiKey(), coupon.getGpToken(), coupon.getOriginalStoreProductId(), coupon.getPriceAmount(), coupon.getPriceCurrency());
			if (result.success) {
				if (((Api.PurchaseUpdate) result.data).success) {
					AnalyticsTracker.PurchaseEvent info = new AnalyticsTracker.PurchaseEvent(purchase.getTransactionId());
					info.withAmount(purchase.getPriceAmount());
					info.withCurrency(purchase.getPriceCurrency());
					info.withOriginalProduct(purchase.getOriginalStoreProductId());
					info.withGpToken(purchase.getGpToken());
					getEventLogger().trackPurchase(coupon.getProductId(), null, ((Api.PurchaseUpdate) result.data).issueId, ((Api.PurchaseUpdate) result.data).publicationId, ((Api.PurchaseUpdate) result.data).date, ((Api.PurchaseUpdate) result.data).expiryDate, info);
					coupon.applyUpdate((Api.PurchaseUpdate) result.data);
					verified = ((Api.PurchaseUpdate) result.data).isActive();
				} else if (!((Api.PurchaseUpdate) result.data).isActive() && !((Api.PurchaseUpdate) result.data).temporary) {
					coupon.applyUpdate((Api.PurchaseUpdate) result.data);
				}
			}
			onVerifyResult(result);
			return verified;
		}
		// A pending print subscription sends zero periods and its server id, without price or
		// store tokens; it is acknowledged on success and the method returns true whatever the
		// server said.
		if (purchase instanceof EntitlementStore.PendingPurchase) {
			EntitlementStore.PendingPurchase printAbo = (EntitlementStore.PendingPurchase) purchase;
			Api.VerificationResult result = Api.verifyPurchase(printAbo.getProductId(), 0, printAbo.getId(), printAbo.getServerId(), printAbo.getPurchaseDate(), printAbo.getTransactionId(), appState.getConfig().getApiKey(), null, null, null, null);
			if (result.success && ((Api.PurchaseUpdate) result.data).success) {
				AnalyticsTracker.PurchaseEvent info = new AnalyticsTracker.PurchaseEvent(purchase.getTransactionId());
				getEventLogger().trackPurchase(printAbo.getProductId(), AnalyticsTracker.SubscriptionType.PRINTABO, ((Api.PurchaseUpdate) result.data).issueId, ((Api.PurchaseUpdate) result.data).publicationId, ((Api.PurchaseUpdate) result.data).date,
						((Api.PurchaseUpdate) result.data).expiryDate, info);
				printAbo.acknowledge();
			}
			onVerifyResult(result);
			return true;
		}
		// Record types other than the three above return false without a request.
		return false;
	}

	/**
	 * Compares product ids exactly, case included, against the shared list; false when the list is
	 * null.
	 */
	public boolean isSharedProduct(Product product) {
		Vector<Product2> vector = getSharedProductList();
		if (vector != null) {
			for (Product2 shared : vector) {
				if (shared.getProductId().equals(product.getProductId())) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean registerPurchase(Transaction info, String token, boolean download) {
		return registerPurchase(info, token, download, false);
	}

	/**
	 * success starts as true when server verification is off, so without it a recorded purchase
	 * counts as successful. Restored records get restoredPrefix plus the token and skip
	 * verification. Product types other than single purchases and the ABO types record nothing but
	 * still trigger the background verification below.
	 */
	public boolean registerPurchase(Transaction info, String token, boolean download, boolean restored) {
		if (info == null) {
			return false;
		}
		boolean success = !AppConfig.isServerVerification();
		switch (info.getProduct().getType()) {
			case SINGLE_PURCHASE:
				{
					EntitlementStore store = getPurchaseStore();
					PdfDocument issue = info.getArticle();
					Product product = info.getProduct();
					if (restored) {
						store.addPurchase(issue, product, AppConfig.instance.restoredPrefix + token, info.getToken(), info.getSignature());
					} else {
						// A new order is verified only when server verification is on and the
						// record is not already acknowledged; the store is saved only after a
						// successful verification.
						EntitlementStore.PurchaseRecord purchase = store.addOrderForPlan(issue, product, token, info.getToken(), info.getSignature(), info.getAmountText(), info.getCurrency());
						if (AppConfig.isServerVerification()) {
							if (purchase.isAcknowledged()) {
								success = true;
							} else {
								success = verifyPurchase(purchase);
								if (success) {
									getPurchaseStore().save();
								}
							}
						}
					}
					// shared products also grant the issue of the same date in the other publications
					if (AppConfig.sharedProductsEnabled && isSharedProduct(info.getProduct()) && info.getArticle() != null) {
						AppState state = appState;
						if (state != null && state.getCatalog() != null) {
							// Every other publication selling the same product gets the issue with
							// the same release date; success then holds the outcome of the last
							// verification done in this loop.
							for (ProductGroup publication : appState.getCatalog().getIssues()) {
								if (publication.hasProduct(info.getProduct().getProductId()) && info.getArticle().getGroupId() != publication.getGroupId()) {
									PdfDocument sharedIssue = publication.findDocumentByDate(info.getArticle().getReleaseDate());
									if (sharedIssue != null) {
										if (restored) {
											getPurchaseStore().addPurchase(sharedIssue, info.getProduct(), AppConfig.instance.restoredPrefix + token, info.getToken(), info.getSignature());
											continue;
										}
										EntitlementStore.PurchaseRecord purchase = getPurchaseStore().addOrderForPlan(sharedIssue, info.getProduct(), token, info.getToken(), info.getSignature(), info.getAmountText(), info.getCurrency());
										if (AppConfig.isServerVerification()) {
											if (purchase.isAcknowledged()) {
												success = true;
												continue;
											}
											success = verifyPurchase(purchase);
											if (success) {
												getPurchaseStore().save();
											}
										}
									}
								}
							}
						}
					}
					break;
				}
			case ABO_180:
			case ABO_30:
			case ABO_365:
			case ABO_60:
			case ABO_90:
			case ABO_XDAYS:
				{
					// The abo validity is derived from the account's registration date and the
					// purchased issue. This needs DeviceIdentity.getInstance() to be set.
					EntitlementStore.Period validity = EntitlementStore.createPeriod(info.getProduct(), DeviceIdentity.getInstance().getServerDate(), info.getArticle());
					EntitlementStore store = getPurchaseStore();
					ProductGroup publication = info.getCatalog();
					Product product = info.getProduct();
					Date from = validity.start;
					Date to = validity.end;
					if (restored) {
						store.addSubscriptionFromPlan(publication, product, from, to, AppConfig.instance.restoredPrefix + token, info.getToken(), info.getSignature());
						break;
					}
					// Unlike single purchases, a new subscription is verified without checking
					// whether it is already acknowledged.
					EntitlementStore.SubscriptionRecord abo = store.addSubscription(publication, product, from, to, token, info.getToken(), info.getSignature(), info.getAmountText(), info.getCurrency());
					if (AppConfig.isServerVerification()) {
						success = verifyPurchase(abo);
						if (success) {
							getPurchaseStore().save();
						}
					}
					break;
				}
			default:
				break;
		}
		// Starts verification of anything still unacknowledged on a background thread; nothing new
		// starts if such a thread is still running.
		getInstance().verifyUnverifiedPurchases(true);
		// The issue is opened only when a download was asked for and the purchase counted as
		// successful.
		if (download && success) {
			openIssue(info.getArticle());
		}
		return success;
	}

	public boolean registerBundlePurchase(Product2 bundle, Transaction info) {
		// Passes the transaction's tag, token and signature as token, receipt and signature, and
		// its amount and currency as the price data.
		return registerBundlePurchase(bundle, info.getTag(), info.getToken(), info.getSignature(), info.getAmount(), info.getCurrency());
	}

	/**
	 * The bundle is verified with the server first. A failed request stores the bundle as an order
	 * and returns false; a request that answers without success, or a missing catalog, records
	 * nothing and returns false. Only a successful update with an entitlement list records grants
	 * and returns true.
	 */
	public boolean registerBundlePurchase(Product2 bundle, String token, String receipt, String signature, double price, String currency) {
		Api.VerificationResult result = Api.verifyBundle(bundle, token, appState.getConfig().getApiKey(), receipt, signature, Double.toString(price), currency);
		Catalog catalog;
		if (getState() == null) {
			catalog = null;
		} else {
			catalog = getState().getCatalog();
		}
		EntitlementStore store = getPurchaseStore();
		if (catalog != null && result.success) {
			Object data = result.data;
			if (((Api.PurchaseUpdate) data).success && ((Api.PurchaseUpdate) data).entitlements != null) {
				for (int i = 0; i < ((Api.PurchaseUpdate) result.data).entitlements.size(); i++) {
					Api.Entitlement entitlement = ((Api.PurchaseUpdate) result.data).entitlements.get(i);
					ProductGroup publication = catalog.getIssue(entitlement.publicationId);
					Calendar calendar = Calendar.getInstance();
					for (Api.Grant grant : entitlement.grants) {
						calendar.setTime(grant.start);
						// The grant end is its start plus grant.days days; for example a start on
						// 1 March with 30 days ends on 31 March.
						calendar.add(6, grant.days);
						AnalyticsTracker.PurchaseEvent info = new AnalyticsTracker.PurchaseEvent(token);
						info.withAmount(Double.toString(price));
						info.withCurrency(currency);
						info.withOriginalProduct(signature);
						info.withGpToken(receipt);
						getEventLogger().trackPurchase(entitlement.productId, AnalyticsTracker.SubscriptionType.BUNDLE, entitlement.issueId, entitlement.publicationId, grant.start, calendar.getTime(), info);
						// Kind 1 grants a single issue; any other kind becomes a subscription in
						// every publication that sells the product.
						if (entitlement.kind != 1) {
							for (ProductGroup other : catalog.getIssues()) {
								if (other.hasProduct(entitlement.productId)) {
									store.addSubscriptionWithProduct(other, entitlement.productId, entitlement.kind, grant.start, calendar.getTime(), token, receipt, signature);
								}
							}
						} else {
							PdfDocument issue = publication.findDocumentById(entitlement.issueId);
							if (issue == null) {
								issue = issueArchive.getIssue(entitlement.issueId);
							}
							Product product;
							PdfDocument matched;
							// Same lookup rule as in syncEntitlements. The date-matched issue is
							// used only when the id lookup fails and that issue sells the same
							// product.
							if (issue != null || (matched = publication.findDocumentByDate(grant.start)) == null || (product = matched.findProduct()) == null
									|| !product.getProductId().equalsIgnoreCase(entitlement.productId)) {
								matched = issue;
							}
							if (matched != null) {
								getPurchaseStore().addPurchaseForOrder(matched, entitlement.productId, token, receipt, signature);
							} else if (AppConfig.pendingIssuePurchasesEnabled) {
								store.addOrderRecord(publication, entitlement.issueId, grant.start, entitlement.productId, token, receipt, signature);
							}
						}
					}
				}
				return true;
			}
		}
		if (!result.success) {
			getPurchaseStore().addOrder(bundle, token, receipt, signature, Double.toString(price), currency);
		}
		return false;
	}

	/**
	 * Returns false when the issue has no product; otherwise the RegisterTask runs asynchronously,
	 * so true only means it was started.
	 */
	public boolean openIssue(PdfDocument issue, Object tag, boolean flag, DocumentListener listener) {
		if (issue.findProduct() == null) {
			return false;
		}
		new RegisterTask(issue, tag, flag, listener).execute(new Void[]{null});
		return true;
	}

	public synchronized boolean registerSinglePurchase(String sku, String token, String receipt, String signature) {
		try {
			// A SKU already known to the purchase store returns true at once, so a repeated
			// callback adds no second record.
			if (purchaseStore.isKnownProductId(sku)) {
				return true;
			}
			Product product = getState().getCatalog().getProduct(sku);
			if (product == null) {
				return false;
			}
			// Only catalog products of type SINGLE_PURCHASE that do not auto-renew are recorded
			// here; anything else returns false.
			if (product.getType() != Product.ProductType.SINGLE_PURCHASE) {
				return false;
			}
			if (product.isAutoRenew()) {
				return false;
			}
			PdfDocument issue = product.getCatalog().findDocumentOf(product);
			if (issue != null) {
				AnalyticsTracker.PurchaseEvent info = new AnalyticsTracker.PurchaseEvent(token);
				info.withRestored(true);
				info.withOriginalProduct(signature);
				info.withGpToken(receipt);
				// Tracked as restored, from the issue's release date to DateUtils.offset of that
				// date by 1, before the purchase is registered without download.
				getEventLogger().trackPurchase(product.getProductId(), null, issue.getId(), issue.getGroupId(), issue.getReleaseDate(), DateUtils.offset(issue.getReleaseDate(), 1), info);
				registerPurchase(new Transaction(product, issue, receipt, signature), token, false);
				return true;
			}
			return false;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Returns false when from is null, the SKU is unknown, the product type is excluded, the end
	 * precedes the start, or anything throws; otherwise it returns whether the store was saved.
	 */
	public synchronized boolean registerSubscription(String sku, String token, Date from, Date to, String receipt, String signature) {
		Date start = from;
		if (from == null) {
			return false;
		}
		try {
			Product product = getState().getCatalog().getProduct(sku);
			if (product == null) {
				return false;
			}
			switch (product.getType()) {
				case COUPON_PURCHASE:
				case INVALID:
				case PROBE_ABO:
				case SINGLE_PURCHASE:
					return false;
				default:
					{
						PdfDocument latest = product.getCatalog().getLatestDocument();
						// A start after the newest issue is moved back to that issue's release
						// date; for example from 10 May with a latest issue of 5 May gives a start
						// of 5 May.
						if (latest != null && from.after(latest.getReleaseDate())) {
							start = latest.getReleaseDate();
						}
						// With an end date, a single record from the clamped start to that end is
						// added; tracking failures, such as no closest issue, are swallowed so the
						// record is still stored.
						if (to != null) {
							if (to.before(start)) {
								break;
							}
							try {
								AnalyticsTracker.PurchaseEvent info = new AnalyticsTracker.PurchaseEvent(token);
								info.withRestored(true);
								info.withOriginalProduct(signature);
								info.withGpToken(receipt);
								PdfDocument issue = product.getCatalog().findClosestDocument(from);
								getEventLogger().trackPurchase(product.getProductId(), null, issue.getId(), product.getCatalog().getGroupId(), from, to, info);
							} catch (Throwable e) {}
							getPurchaseStore().addSubscriptionFromPlan(product.getCatalog(), product, start, to, token, receipt, signature).resetAcknowledged();
							return getPurchaseStore().save();
						}
						// without an end date, every billing period up to now is registered
						List<EntitlementStore.Period> periods = EntitlementStore.Period.split(from, getCurrentDate(), product.getPeriod());
						// The first period uses the clamped start; later periods are tracked as
						// auto-renewals. Any period already covered by a stored subscription is
						// skipped, so repeated calls do not duplicate records.
						if (!getPurchaseStore().hasSubscriptionCovering(product.getCatalog(), product, start, periods.get(0).end)) {
							try {
								AnalyticsTracker.PurchaseEvent info = new AnalyticsTracker.PurchaseEvent(token);
								info.withRestored(true);
								info.withOriginalProduct(signature);
								info.withGpToken(receipt);
								PdfDocument issue = product.getCatalog().findClosestDocument(start);
								getEventLogger().trackPurchase(product.getProductId(), null, issue.getId(), product.getCatalog().getGroupId(), start, periods.get(0).end, info);
							} catch (Throwable e) {}
							getPurchaseStore().addSubscriptionFromPlan(product.getCatalog(), product, start, periods.get(0).end, token, receipt, signature).resetAcknowledged();
						}
						for (int i = 1; i < periods.size(); i++) {
							EntitlementStore.Period period = periods.get(i);
							if (!getPurchaseStore().hasSubscriptionCovering(product.getCatalog(), product, period.start, period.end)) {
								try {
									AnalyticsTracker.PurchaseEvent info = new AnalyticsTracker.PurchaseEvent(token);
									info.withRestored(true);
									info.withRenewal(true);
									info.withOriginalProduct(signature);
									info.withGpToken(receipt);
									PdfDocument issue = product.getCatalog().findClosestDocument(period.start);
									getEventLogger().trackPurchase(product.getProductId(), AnalyticsTracker.SubscriptionType.AUTORENEWAL, issue.getId(), product.getCatalog().getGroupId(), period.start, period.end,
											info);
								} catch (Throwable e) {}
								getPurchaseStore().addSubscriptionFromPlan(product.getCatalog(), product, period.start, period.end, token, receipt, signature).resetAcknowledged();
							}
						}
						return getPurchaseStore().save();
					}
			}
			return false;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Rebuilds the server-derived part of the store: acknowledged orders, acknowledged
	 * subscriptions and trials are removed first, then each entitlement is added again. Returns
	 * whether the store was saved.
	 */
	public synchronized boolean syncEntitlements(List<Api.Entitlement> entitlements, AppState state, EntitlementStore store,
			EntitlementStore2 archive, boolean resetArchive, boolean full) {
		store.removeAcknowledgedOrders();
		store.removeAcknowledgedSubscriptions();
		store.clearTrials();
		// The pending list is copied before a full sync clears it, so print-subscription records
		// that the server still lists can be put back instead of recreated.
		ArrayList previousPrintAbos = new ArrayList<>(store.getPendingPurchases());
		if (full) {
			store.clearPending();
		}
		if (resetArchive) {
			archive.setNeedsSync(true);
		}
		for (Api.Entitlement entitlement : entitlements) {
			ProductGroup publication = state.getCatalog().getIssue(entitlement.publicationId);
			// Entitlements for publications not in the catalog are skipped.
			if (publication == null) {
				continue;
			}
			Product product = publication.getProduct(entitlement.productId);
			if (product == null) {
				// For a subscription-style id missing from the publication, a product is created
				// on the spot: an issue id of 0 or more grants that issue, otherwise the first
				// grant becomes a subscription.
				if (Product.isSubscriptionId(entitlement.productId)) {
					Api.Grant grant = entitlement.grants.firstElement();
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(grant.start);
					calendar.add(6, grant.days);
					Product created = new Product(publication, entitlement.productId, entitlement.kind);
					if (entitlement.issueId >= 0) {
						PdfDocument issue = publication.findDocumentById(entitlement.issueId);
						if (issue == null) {
							issue = issueArchive.getIssue(entitlement.issueId);
						}
						if (issue != null) {
							store.addPurchase(issue, created, AppConfig.instance.restoredPrefix + created.getProductId(), null, null);
						}
						continue;
					}
					store.addSubscriptionFromPlan(publication, created, grant.start, calendar.getTime(), AppConfig.instance.restoredPrefix + created.getProductId(), null, null);
					continue;
				}
				// On a full sync, a "PrintAbo." id is skipped when it cannot be parsed or is
				// already pending; a previous record of the same publication is reused, and
				// otherwise a new pending record is built from the two parsed parts and the first
				// grant's start.
				if (entitlement.productId.startsWith("PrintAbo.") && full) {
					String[] parts = Api.parsePendingProductId(entitlement.productId);
					if (parts == null || store.findPendingByProductId(entitlement.productId) != null) {
						continue;
					}
					EntitlementStore.PurchaseRecord previous = store.findPendingPurchase(entitlement.productId, previousPrintAbos);
					if (previous != null && previous.getId() == entitlement.publicationId) {
						((List) store.getPendingPurchases()).add((Object) previous);
						continue;
					}
					store.addPendingRecord(publication, parts[0], parts[1], entitlement.grants.firstElement().start);
				}
				continue;
			}
			Calendar calendar = Calendar.getInstance();
			for (Api.Grant grant : entitlement.grants) {
				calendar.setTime(grant.start);
				calendar.add(6, grant.days);
				switch (product.getType()) {
					case SINGLE_PURCHASE:
						{
							PdfDocument issue = publication.findDocumentById(entitlement.issueId);
							if (issue == null) {
								issue = issueArchive.getIssue(entitlement.issueId);
							}
							Product issueProduct;
							PdfDocument matched;
							// An issue found by id is used; otherwise the issue released on the
							// grant start is used only when its product id equals the
							// entitlement's, ignoring case, and otherwise matched stays null.
							if (issue != null || (matched = publication.findDocumentByDate(grant.start)) == null || (issueProduct = matched.findProduct()) == null
									|| !issueProduct.getProductId().equalsIgnoreCase(entitlement.productId)) {
								matched = issue;
							}
							if (matched != null) {
								store.addPurchase(matched, product, AppConfig.instance.restoredPrefix + entitlement.issueId, null, null);
							} else if (AppConfig.pendingIssuePurchasesEnabled) {
								store.addOrderRecord(publication, entitlement.issueId, grant.start, product.getProductId(), AppConfig.instance.restoredPrefix + entitlement.issueId, null, null);
							}
							// Shared products also grant the same-date issue in every other
							// publication selling them, using the same restored token.
							if (AppConfig.sharedProductsEnabled && isSharedProduct(product) && matched != null && state.getCatalog() != null) {
								for (ProductGroup other : state.getCatalog().getIssues()) {
									if (other.hasProduct(product.getProductId()) && matched.getGroupId() != other.getGroupId()) {
										PdfDocument sharedIssue = other.findDocumentByDate(matched.getReleaseDate());
										if (sharedIssue != null) {
											store.addPurchase(sharedIssue, product, AppConfig.instance.restoredPrefix + entitlement.issueId, null, null);
										}
									}
								}
							}
							break;
						}
					default:
						// Non-single products are added as subscriptions to every publication
						// whose product list contains the id, not only the entitlement's
						// publication.
						for (ProductGroup other : state.getCatalog().getIssues()) {
							if (other.hasProduct(product.getProductId())) {
								store.addSubscriptionFromPlan(other, product, grant.start, calendar.getTime(), AppConfig.instance.restoredPrefix + product.getProductId(), null, null);
							}
						}
						break;
				}
			}
		}
		// Sessions are applied to the rebuilt store, and pending purchases are verified only on a
		// full sync, before saving.
		Session.applyAll(store);
		if (full) {
			store.verifyPendingPurchases(appState);
		}
		return store.save();
	}

	/**
	 * Returns null when the request fails or the login is not successful. A pending login returns
	 * before any sync. A merged account confirms the login after syncing, and a changed user also
	 * registers this device start; each of these cases updates the SSO id when an SSO manager
	 * exists and rechecks purchases.
	 */
	public Api.LoginResult checkLogin(boolean resetArchive) {
		Api.VerificationResult result = Api.checkLogin(getState().getConfig().getLoginUrl(), DeviceIdentity.getInstance().getStoredEmail());
		if (result.success) {
			Object data = result.data;
			if (((Api.LoginResult) data).success) {
				if (((Api.LoginResult) data).accountMerged) {
					DeviceIdentity.getInstance().setUserId(((Api.LoginResult) result.data).userId);
					if (hasSsoManager()) {
						getSsoSession().updateSsoId(((Api.LoginResult) result.data).ssoData, false);
					}
					syncState(appState, purchaseStore, issueArchive, resetArchive, true);
					Api.confirmLogin(getState().getConfig().getLoginConfirmUrl(), ((Api.LoginResult) result.data).userId, DeviceIdentity.getInstance().getStoredEmail());
					getInstance().recheckPurchases();
				} else if (((Api.LoginResult) data).userChanged) {
					DeviceIdentity.getInstance().setUserId(((Api.LoginResult) result.data).userId);
					if (hasSsoManager()) {
						getSsoSession().updateSsoId(((Api.LoginResult) result.data).ssoData, false);
					}
					syncState(appState, purchaseStore, issueArchive, resetArchive, true);
					getInstance().recheckPurchases();
					registerDeviceStart();
				} else {
					if (((Api.LoginResult) data).pending) {
						return (Api.LoginResult) data;
					}
					if (hasSsoManager()) {
						getSsoSession().updateSsoId(((Api.LoginResult) result.data).ssoData, false);
					}
					syncState(appState, purchaseStore, issueArchive, resetArchive, true);
					getInstance().recheckPurchases();
				}
				return (Api.LoginResult) result.data;
			}
		}
		return null;
	}

	/**
	 * Throws IllegalStateException until DeviceIdentity has been initialised.
	 */
	@Override
	public String getUdid() {
		if (DeviceIdentity.getInstance() == null) {
			throw new IllegalStateException();
		}
		return DeviceIdentity.getInstance().getDeviceKey();
	}

	void setActivity(P4PActivity currentActivity) {
		this.currentActivity = currentActivity;
	}

	/**
	 * The SSO manager is rebuilt from each new state so it follows the state's config.
	 */
	synchronized void setState(AppState state) {
		appState = state;
		updateSsoManager(appState);
	}

	/**
	 * Order: subclass hook, cloud refresh when enabled, then the evSsoIdChanged event.
	 */
	protected void notifySsoIdChanged(String ssoId) {
		onSsoIdChanged(ssoId);
		if (AppConfig.cloudSyncEnabled) {
			CloudManager.refresh();
		}
		EventBus.post("evSsoIdChanged", (Object) ssoId);
	}

	protected void onAppIdChanged(String appId, String previousAppId) {}

	/**
	 * The first exception stops the loop and the remaining records stay unverified; the store is
	 * saved and verifyThread cleared in every case, which lets the next verifyUnverifiedPurchases
	 * start again.
	 */
	public synchronized void verifyPurchases(Vector<EntitlementStore.PurchaseRecord> purchases) {
		int i = 0;
		try {
			for (; i < purchases.size(); i++) {
				verifyPurchase(purchases.get(i));
			}
		} catch (Throwable e) {}
		purchaseStore.save();
		verifyThread = null;
	}

	/**
	 * Returns null when neither a launcher class nor a launcher intent is available. A URL turns
	 * the intent into a VIEW of that URL. With FLAG_UPDATE_CURRENT an equal pending intent is
	 * reused with its extras replaced.
	 */
	public PendingIntent buildPendingIntent(String url) {
		Intent intent;
		// A launcher class set through setActivityClass wins over the package's launch intent.
		if (getInstance().getLauncherActivityClass() != null) {
			intent = new Intent(getInstance(), getInstance().getLauncherActivityClass());
		} else {
			PackageUtils.InstalledAppInfo result = PackageUtils.getCurrentAppInfo();
			if (result.isInstalled()) {
				intent = result.getLaunchIntent();
			} else {
				intent = null;
			}
		}
		if (intent == null) {
			return null;
		}
		if (url != null) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
		}
		// The request code is always -1, so the reuse applies across every intent built here that
		// compares equal.
		return PendingIntent.getActivity(getInstance(), -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Acts only for states with status 1 or 2; the license key is passed on only for the Google
	 * billing backend, and any failure is swallowed.
	 */
	protected void configureBilling(AppState state) {
		try {
			if (state != null && BillingLibrary.getInstance() != null) {
				if (state.getStatus() != 1 && state.getStatus() != 2) {
					return;
				}
				String key = state.getConfig().getLicenseKey();
				if (key != null && BillingLibrary.getInstance() instanceof GoogleBilling) {
					BillingLibrary.initializeWithConfig(this, key, false);
				}
				// The config's store SKU mapping and subscription suffixes go to the backend in use.
				if (state.getConfig().getGpProductMapping() != null) {
					BillingLibrary.setSkuMappingJson(state.getConfig().getGpProductMapping());
				}
				BillingLibrary.applyConfig(state.getConfig().getGoogleSubsConfig());
			}
		} catch (Throwable e) {}
	}

	public boolean openIssue(PdfDocument issue) {
		try {
			// Low storage shows an alert and returns false; an exception in this check, such as
			// one with no current activity, is swallowed and the open goes on.
			if (StorageManager.getInstance().isLowOnSpace(issue)) {
				getActivity().showAlert(null, getString(R.string.lowMemoryWarning), getString(R.string.ok), null);
				return false;
			}
		} catch (Throwable e) {}
		EntitlementStore2 archive = getInstance().getEntitlementStore();
		ZipDirectory item = getDownloadClient(issue);
		DownloadItem request = item.openSession(true);
		request.addListener(this);
		// The issue is added to the archive and saved before the download starts, whatever the
		// download then does.
		archive.add(issue, true);
		archive.save();
		// Marked consumed when a single order covers the issue or a subscription of its group is
		// active at the server date.
		if (getPurchaseStore().hasOrder(issue) || getPurchaseStore().hasActiveSubscription(issue.getGroup(), DeviceIdentity.getInstance().getServerDate())) {
			getPurchaseStore().markConsumed(issue);
		}
		// A download in state 3 is not started again and the method returns false; a legacy zip
		// name adds a PDF listener for the issue's zip pattern.
		if (item.getState() != 3) {
			if (PdfDocument.isLegacyZipName(item.getPrimaryKey())) {
				request.addListener(new PdfPPDService.DownloadListener(item.getDir(), issue.getIssueZipPattern(), false));
			}
			if (request.start()) {
				// Logs the open with a flag that is true when no app component is active, plus the
				// current time in seconds.
				getEventLogger().logEvent(issue.getId(), !GlobalAppMonitor.isAnyComponentActive(), getInstance().getCurrentTimeSeconds());
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts or reuses app initialisation. Returns true when the state check passed (a ready
	 * state is at hand). Returns false while the caller should wait for onAppInitFinished or when
	 * no billing manager exists.
	 */
	public synchronized boolean checkAppState(boolean force) {
		initListener = null;
		Boolean accountChanged = Boolean.FALSE;
		// A state loaded for another app id than the token DeviceIdentity stores is dropped, so it
		// is not reported as ready.
		if (appState != null && !TextUtils.equals(DeviceIdentity.getInstance().getStoredToken(), appState.getAppId())) {
			appState = null;
		}
		boolean ready;
		// Statuses 1, 2 and 3 count as ready.
		if (appState != null && (appState.getStatus() == 1 || appState.getStatus() == 2 || appState.getStatus() == 3)) {
			ready = true;
		} else {
			ready = false;
		}
		if (initTask == null) {
			if (BillingLibrary.getInstance() == null) {
				return false;
			}
			String accountId = BillingLibrary.getInstance().getAccountUid();
			// Without an account id, an init task runs with a null account and the caller waits.
			if (accountId == null) {
				initTask = new AppInitTask(null, false);
				initTask.execute(new Boolean[]{null});
				return false;
			}
			// When DeviceIdentity.init returns true, the old state is invalidated, subclasses are
			// told, and a task runs with the changed flag TRUE; the caller waits.
			if (DeviceIdentity.init(getApplicationContext(), accountId)) {
				Boolean changed = Boolean.TRUE;
				if (appState != null) {
					appState.invalidate();
				}
				onStateChanged();
				initTask = new AppInitTask(accountId, false);
				initTask.execute(new Boolean[]{changed});
				return false;
			}
			// A ready state that is not forced is reported at once; a missing, outdated or forced
			// state still starts a task, which may report again later.
			if (ready && !force) {
				onAppInitFinished();
			}
			if (appState == null || !appState.isUpToDate() || force) {
				initTask = new AppInitTask(accountId, ready);
				initTask.execute(new Boolean[]{accountChanged});
			}
			return ready;
		}
		// While a task is running, only a ready, unforced state is reported; otherwise the caller
		// waits for that task.
		if (ready && !force) {
			onAppInitFinished();
			return true;
		}
		return false;
	}

	public AppState onStateRestored(AppState state) {
		return state;
	}

	/**
	 * Cover downloads are keyed by the encoded issue id with size 0; the mirror URL is tried first
	 * when present.
	 */
	public ZipDirectory getCoverDownload(PdfDocument issue) {
		String mirrorUrl = issue.getCoverUrl(true);
		DownloadManager manager = DownloadManager.getInstance();
		String key = issue.getEncodedId();
		if (mirrorUrl == null) {
			return manager.getDownload(key, issue.getCoverUrl(false), issue.getUpdateStamp(), 0L);
		}
		return manager.getDownloadForFiles(key, new String[]{mirrorUrl, issue.getCoverUrl(false)}, issue.getUpdateStamp(), 0L);
	}

	public void setAutoDeleteEnabled(boolean enabled) {
		getPrefsEditor().putBoolean("autoDeleteOldIssuesEnabled", enabled).commit();
	}

	/**
	 * Parses the config's JSON id list once; a null list caches an empty set, so later calls
	 * return false without reparsing until onAppInitFinished resets the cache. On a parse error
	 * false is returned, and ids added before the error stay cached.
	 */
	public boolean containsId(String id) {
		try {
			if (configIdSet == null) {
				configIdSet = new HashSet<>();
				String json = getState().getConfig().getIdListJson();
				if (json == null) {
					return false;
				}
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++) {
					configIdSet.add(array.getString(i));
				}
			}
			return configIdSet.contains(id);
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Clears any user info from a freshly parsed state.
	 */
	public AppState onStateParsed(AppState state) {
		state.setUserInfo((UserInfo) null);
		return state;
	}

	/**
	 * The store files live in getFilesDirectory under names built from the user key with "am",
	 * "arch" and "push"; each is opened with a key derived from the user key plus this device's
	 * Android id. The purchase store is loaded and its hook runs before the archive is opened.
	 */
	public synchronized void openUserStores(String userKey) {
		String deviceKey = DeviceIdentity.getDeviceAndroidId();
		String purchasesFileName = DeviceIdentity.storageName(userKey, "am");
		String archiveFileName = DeviceIdentity.storageName(userKey, "arch");
		File purchasesFile = new File(getFilesDirectory(), purchasesFileName);
		File archiveFile = new File(getFilesDirectory(), archiveFileName);
		purchaseStore = new EntitlementStore(purchasesFile.getAbsolutePath(), AppConfig.instance.encryptWithKeyR(userKey + deviceKey));
		purchaseStore.ensureLoaded();
		onPurchaseStoreReady(purchaseStore);
		issueArchive = new EntitlementStore2(archiveFile.getAbsolutePath(), AppConfig.instance.encryptWithKeyS(userKey + deviceKey));
		issueArchive.load();
		String pushFileName = DeviceIdentity.storageName(userKey, "push");
		GcmPushManager.init(new File(getFilesDirectory(), pushFileName).getAbsolutePath(), AppConfig.instance.encryptWithKeyS(userKey + deviceKey));
		onStatusChanged(issueArchive);
	}

	public boolean isSecureBuild() {
		return false;
	}

	/**
	 * The unacknowledged records are captured now; returns true when a verification run was
	 * started or done synchronously, and false when there was nothing to verify or a thread was
	 * still running.
	 */
	public synchronized boolean verifyUnverifiedPurchases(boolean async) {
		Vector unverified = purchaseStore.getUnacknowledgedRecords();
		boolean started;
		if (unverified.size() != 0 && verifyThread == null) {
			if (async) {
				verifyThread = new Thread() {
					@Override
					public void run() {
						App.this.verifyPurchases(unverified);
					}
				};
				verifyThread.start();
			} else {
				verifyPurchases(unverified);
			}
			started = true;
		} else {
			started = false;
		}
		return started;
	}

	public String[] getPurchaseIds(PdfDocument issue) {
		return getInstance().getPurchaseStore().getProductIds(issue);
	}

	/**
	 * Chooses the preview zip when the issue has one, its group has review pages and previews are
	 * enabled. Next, a config parameter "secureDownload" equal to "1" gives a single-URL download
	 * marked read-only. Otherwise the PDF mirror URL comes before the zip URL.
	 */
	public ZipDirectory getDownloadClient(PdfDocument issue) {
		AppState state = getState();
		boolean secure;
		if (state != null && state.getConfig() != null && state.getConfig().getParameter("secureDownload") != null && state.getConfig().getParameter("secureDownload").equals("1")) {
			secure = true;
		} else {
			secure = false;
		}
		if (issue.getPreviewZip() != null && issue.getGroup().getProperties().getPagesReview() > 0 && AppConfig.previewDownloadsEnabled) {
			return getDownloadItem(issue);
		}
		if (secure) {
			ZipDirectory item = DownloadManager.getInstance().getDownload(issue.getIdString(), issue.getIssueZipUrl(), issue.getUpdateStamp(), issue.getPdfSize());
			if (item != null) {
				item.setReadOnly(secure);
			}
			return item;
		}
		String mirrorUrl = issue.getPdfUrl();
		DownloadManager manager = DownloadManager.getInstance();
		String key = issue.getIdString();
		if (mirrorUrl == null) {
			return manager.getDownload(key, issue.getIssueZipUrl(), issue.getUpdateStamp(), issue.getPdfSize());
		}
		return manager.getDownloadForFiles(key, new String[]{mirrorUrl, issue.getIssueZipUrl()}, issue.getUpdateStamp(), issue.getPdfSize());
	}

	/**
	 * The download of the issue's preview zip.
	 */
	public ZipDirectory getDownloadItem(PdfDocument issue) {
		return DownloadManager.getInstance().getDownload(issue.getPreviewFileName(), issue.getPreviewZipUrl(), issue.getUpdateStamp(), 0L);
	}

	public void onAppIdSet(String userKey) {}

	/**
	 * Below API 9 this is never a tablet. From API 9 to 12 it needs a screen size of at least
	 * large. From API 13 the smallest width must be at least 530dp, and an
	 * undefined width (0) also counts as a tablet.
	 */
	public boolean isTablet() {
		int sdk = Build.VERSION.SDK_INT;
		boolean result = false;
		if (sdk < Build.VERSION_CODES.GINGERBREAD) {
			return false;
		}
		if (sdk < Build.VERSION_CODES.HONEYCOMB_MR2) {
			return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? true : result;
		}
		int smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
		return smallestScreenWidthDp == 0 || smallestScreenWidthDp >= 530;
	}

	/**
	 * A new config is built on each call; an equal one keeps the old instance. A failure clears
	 * the manager and returns false, and every other path returns true.
	 */
	public boolean updateSsoManager(AppState state) {
		try {
			SSOConfig manager;
			if (ssoManager == null) {
				manager = new SSOConfig(state);
			} else {
				manager = new SSOConfig(state);
				if (manager.equals(ssoManager)) {
					return true;
				}
			}
			ssoManager = manager;
			return true;
		} catch (Throwable e) {
			ssoManager = null;
			return false;
		}
	}

	protected void onSsoIdChanged(String ssoId) {}

	public boolean isDebugMode() {
		return false;
	}

	public boolean isBillingEnabled() {
		return true;
	}

	public EntitlementStore getPurchaseStore() {
		return purchaseStore;
	}

	protected void onStateChanged() {}

	public synchronized EntitlementStore2 getEntitlementStore() {
		return issueArchive;
	}

	/**
	 * With no pending task, finish throws and the exception is swallowed; the field is cleared
	 * either way.
	 */
	protected void cancelInitTimeout() {
		try {
			initTimeoutTask.finish();
		} catch (Throwable e) {}
		initTimeoutTask = null;
	}

	/**
	 * Starts a validation task for each active session that reports it needs a check.
	 */
	public void runAccessRules() {
		for (Session rule : Session.getActiveSessions()) {
			if (rule.needsCheck()) {
				new ValidationTask(rule, null).execute((Void) null);
			}
		}
	}

	protected void registerDeviceStart() {
		SharedPreferences preferences = getBackupPrefs();
		// The preference set is copied because a set returned by SharedPreferences must not be
		// changed in place.
		Set<String> stringSet = new HashSet<>(preferences.getStringSet("prefAppRunnedOnDevicesSet", new HashSet<>()));
		DeviceIdentifier deviceId = new DeviceIdentifier(this);
		for (String s : stringSet) {
			// Returns when any stored id refers to the same device according to
			// DeviceIdentifier.sameDevice, so the first-start event fires once per device.
			if (DeviceIdentifier.sameDevice(s, deviceId.getDeviceId())) {
				return;
			}
		}
		stringSet.add(deviceId.getDeviceId());
		preferences.edit().putStringSet("prefAppRunnedOnDevicesSet", stringSet).commit();
		// BackupManager is told the preferences changed so the updated device set can be backed
		// up.
		BackupManager.dataChanged(getPackageName());
		firstStartOnDevice = true;
		EventBus.post("evAppFirstStartOnThisDevice", (Object) null);
	}

	protected void triggerCloudSync() {
		if (AppConfig.cloudSyncEnabled && CloudManager.isReady()) {
			CloudManager.getInstance().requestIncrementalSync();
		}
		onCloudSyncTriggered();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			// A locale change away from the state's locale invalidates the state; product texts
			// are rebuilt from the new resources in every case.
			if (getState() != null && !newConfig.locale.toString().equals(getState().getLocale())) {
				getState().invalidate();
			}
			AppConfig.store = createProductTexts();
		} catch (Throwable e) {}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ActivityManager.RunningAppProcessInfo info = PackageUtils.getCurrentProcessInfo(getApplicationContext());
		Log.e("AppLifeCycle", "App.onCreate: " + info.processName);
		boolean isMainProcess = info.processName.equals(getMainProcessName());
		// From API 28 each non-main process needs its own WebView data directory; the suffix is
		// the part of the process name after the main name, for example ":remote" for a process
		// named main name plus ":remote".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isMainProcess) {
			String mainProcessName = getMainProcessName();
			String suffix;
			if (info.processName.startsWith(mainProcessName)) {
				suffix = info.processName.substring(mainProcessName.length());
			} else {
				suffix = info.processName;
			}
			Log.i("AppLifeCycle", "WebView.setDataDirectorySuffix(" + suffix + ")");
			WebView.setDataDirectorySuffix(suffix);
		}
		if (EndpointConfig.current == null) {
			EndpointConfig.load(this);
		}
		// The singleton is set before anything below uses getInstance or getPrefs.
		instance = this;
		NetworkMonitor.init(this);
		AppConfig.instance = createAppConfig();
		AppConfig.store = createProductTexts();
		DebugLog.setDebugEnabled(false);
		String requiredVersion = AppConfig.instance.getPackageVersionName(this);
		String version = AppConfig.instance.getAppVersionName(this);
		if (!requiredVersion.startsWith(version)) {
			throw new IllegalArgumentException("app version IS: " + version + " SHOULD BE: " + requiredVersion);
		}
		InappBrowserActivity.init(this);
		ViewTarget.setTagId(R.id.glide_tag);
		TrackingManager.init(this);
		Analytics.AnalyticsBuilder builder = Analytics.newBuilder(this, this, true);
		// Extra tracking hosts are combined with the API, CDN and push hosts; without extras only
		// those three are passed, with the main host first in both cases.
		List list = AppConfig.getExtraTrackingHosts();
		if (list != null && list.size() > 0) {
			List hosts = new ArrayList<>(list);
			hosts.add(EndpointConfig.current.apiHost);
			hosts.add(EndpointConfig.current.cdnHost);
			hosts.add(EndpointConfig.current.pushHost);
			String[] hostArray = new String[hosts.size()];
			builder.setHosts(EndpointConfig.current.mainHost, (String[]) hosts.toArray(hostArray));
		} else {
			EndpointConfig config = EndpointConfig.current;
			builder.setHosts(config.mainHost, config.apiHost, config.cdnHost, config.pushHost);
		}
		builder.setApplicationId(AppConfig.instance.getCustomVersion() == null ? AppConfig.instance.appName : AppConfig.instance.getCustomVersion());
		builder.setDebug(AppConfig.debugEnabled);
		// Processes whose name differs from the package name mark analytics as running in a
		// secondary process.
		if (info != null && !getPackageName().equals(info.processName)) {
			Log.e(Analytics.tag, "setNotInMainProcess(), now is: " + info.processName);
			builder.markAsSecondaryProcess();
		}
		builder.build();
		// The tracker is created only after analytics is built, and getEventLogger returns null
		// before this line.
		purchaseTracker = createPurchaseTracker();
	}

	/**
	 * Called when the app becomes active again after all its components had stopped.
	 */
	public void onLaunchSetup() {}

	/**
	 * Checks this device's app id with the server; null when the server gives no answer.
	 *
	 * @param optional whether the app may go on without a valid app id
	 */
	public Api.Result validateLicense(boolean optional) {
		return Api.registerDevice(getState().getConfig().getRegisterDeviceUrl(), optional);
	}

	/**
	 * Needs a loaded state, since it invalidates getState() before calling the subclass hook.
	 */
	protected void onInvalidated() {
		getInstance().getState().invalidate();
		Log.i("AppLifeCycle", "state invalidated");
		onAfterInvalidate();
	}

	/**
	 * Finishes an init run and reports its state. The init task is kept while the state is
	 * preliminary, so a later final result can still arrive through the same task. The config id
	 * cache is dropped so containsId reparses against the new config.
	 */
	public synchronized void onAppInitFinished() {
		cancelInitTimeout();
		configIdSet = null;
		configureBilling(appState);
		if (appState != null && !appState.isPreliminary()) {
			initTask = null;
		}
		if (appState == null) {
			appState = new AppState(-1000);
		} else {
			// Status 3 asks for an app id and returns without posting evAppInitDone. The base
			// setAppId throws with a NoSuchMethodException cause, and that exception is
			// rethrown so a subclass that lacks the override fails loudly. Any other failure is
			// swallowed.
			if (appState.getStatus() == 3) {
				try {
					setAppId(appState.appIdRequest.appId);
				} catch (IllegalStateException e) {
					if (e.getCause() instanceof NoSuchMethodException) {
						throw e;
					}
				} catch (Throwable e) {}
				return;
			}
			// Status 100 shows the update dialog: isSecureBuild selects the Kindle store link,
			// isDebugMode the BlackBerry link, and otherwise the Android link is used.
			if (appState.getStatus() == 100 && getActivity() != null) {
				com.obnomex.p4p.model.AppConfig config = appState.getConfig();
				String storeUrl = config.getAndroidStoreLink();
				if (isSecureBuild()) {
					storeUrl = config.getKindleStoreLink();
				} else if (isDebugMode()) {
					storeUrl = config.getBlackberryStoreLink();
				}
				getActivity().showUpdateDialog(null, config.getUpdateText(), storeUrl);
				return;
			}
			// Statuses -1, -1000 and -1001 show their error and return only when an activity
			// exists; without one they fall through and evAppInitDone is posted.
			if (appState.getStatus() == -1 && getActivity() != null) {
				getActivity().showNetworkError();
				return;
			}
			if (appState.getStatus() == -1000 && getActivity() != null) {
				getActivity().showInitError();
				return;
			}
			if (appState.getStatus() == -1001 && getActivity() != null) {
				getActivity().showServiceUnavailable();
				return;
			}
			// Offline (status 2) needs an activity to show offline mode; online (status 1) sets
			// the global online flag and starts the text resource sync. Both refresh cloud sync
			// when it is enabled but not ready.
			if (appState.getStatus() == 2 && getActivity() != null) {
				getActivity().showOfflineMode();
				if (AppConfig.cloudSyncEnabled && !CloudManager.isReady()) {
					CloudManager.refresh();
				}
			} else if (appState.getStatus() == 1) {
				P4PActivity.appInitOnline = true;
				// Online: the config's text pages (filesHTML) are downloaded when newer.
				new ResourceSyncThread().start();
				if (AppConfig.cloudSyncEnabled && !CloudManager.isReady()) {
					CloudManager.refresh();
				}
			}
		}
		EventBus.post("evAppInitDone", appState);
		// checkAppState clears initListener on every call, so the current activity normally receives the
		// result.
		if (initListener == null) {
			if (getActivity() != null) {
				getActivity().onAppInitDone(appState);
			}
		} else {
			initListener.onAppInit(appState);
		}
		// In-app messages are shown only when a dialog layout is configured and the activity is
		// active; every message of type "COUPON" gets its own coupon task, then new messages are
		// laid out on the UI thread.
		if (AppConfig.inappDialogLayoutResId != 0 && getActivity() != null && getActivity().isActive() && appState != null && appState.hasInappMessages()) {
			List<InappMessage> list = InappMessageManager2.getInstance().getMessages();
			for (int i = 0; i < list.size(); i++) {
				InappMessage message = list.get(i);
				if (message.getType().equals("COUPON")) {
					showInappMessage(message);
				}
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (App.this.getActivity() != null) {
						App.this.getActivity().layoutShowNewInappMessages(null);
					}
				}
			});
		}
		// Hello messages follow the same rule with their own layout id; the activity is checked
		// again on the UI thread because it may have changed meanwhile.
		if (AppConfig.helloDialogLayoutResId != 0 && getActivity() != null && getActivity().isActive()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (App.this.getActivity() != null) {
						App.this.getActivity().layoutShowNewHelloMessages(null);
					}
				}
			});
		}
	}

	public void notifyDocAccessChanged() {
		EventBus.post("evDocAccessUpdated", (Object) null);
	}

	/**
	 * Built from string resources, so onConfigurationChanged rebuilds it after a locale change.
	 */
	public Product.ProductTexts createProductTexts() {
		return new Product.ProductTexts(getText(R.string.product_singlepurchase),
				getText(R.string.product_probeabo_day), getText(R.string.product_probeabo_days),
				getText(R.string.product_abo_xdays), getText(R.string.product_abo_month),
				getText(R.string.product_abo_xmonths), getText(R.string.product_abo_year));
	}

	/**
	 * Compared in onCreate with the current process name to detect secondary processes.
	 */
	protected abstract String getMainProcessName();

	/**
	 * External app-specific storage, where openUserStores keeps the per-user store files.
	 */
	public File getFilesDirectory() {
		return getApplicationContext().getExternalFilesDir(null);
	}

	public P4PActivity getActivity() {
		return currentActivity;
	}

	public int getAutoDeleteDays() {
		return getPrefs().getInt("autoDeleteOldIssuesDays", defaultAutoDeleteDays);
	}

	/**
	 * A separate preference file that holds the device id set written by registerDeviceStart.
	 */
	public SharedPreferences getBackupPrefs() {
		return getSharedPreferences("backup_appPreferences", MODE_PRIVATE);
	}

	public Class<?> getLauncherActivityClass() {
		return launcherActivityClass;
	}

	public AppState getState() {
		return appState;
	}

	/**
	 * Shows a popup offering to wait or exit while app initialisation takes too long.
	 */
	class InitTimeoutTask extends ActivityTask {
		AlertDialog dialog;
		boolean finished = false;

		@Override
		protected void perform() {
			try {
				if (!finished) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.appInitTimeoutPopupMsg);
					builder.setPositiveButton(R.string.appInitTimeoutPopupWaitOpt,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							try {
								App.this.getActivity().scheduleTask(App.this.initTimeoutTask, AppConfig.defaultTimeoutMillis);
							} catch (Throwable e) {}
						}
					});
					builder.setNegativeButton(R.string.appInitTimeoutPopupExitOpt,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							try {
								BaseAsyncTask<Boolean, Void, AppState> task = App.this.initTask;
								if (task != null) {
									synchronized (task) {
										System.exit(0);
									}
								}
							} catch (Throwable e) {}
						}
					});
					dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(true);
					dialog.show();
					return;
				}
			} catch (Throwable e) {
				return;
			}
			try {
				dialog.cancel();
				dialog = null;
			} catch (Throwable e) {}
		}

		/**
		 * Sets the flag before running on the UI thread, so that run and any later scheduled run
		 * take the cancel path; cancelling a null dialog throws, which is swallowed.
		 */
		public void finish() {
			finished = true;
			activity.runOnUiThread(this);
		}
	}

	/**
	 * Receives the init result from onAppInitFinished instead of the current activity while it is
	 * set.
	 */
	public interface InitListener {
		void onAppInit(AppState state);
	}

	public interface StateListener {
		void onStateReady(AppState state);
	}
}
