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
import android.util.Log;
import android.webkit.WebView;

import app.core.billing.BillingManager;
import app.core.billing.BillingProduct;
import app.core.billing.google.GoogleBillingManager;
import app.core.res.R;
import app.core.tracking.Tracker;
import app.core.tracking.TrackingDataProvider;
import app.core.tracking.TrackingInit;
import com.bumptech.glide.request.target.ViewTarget;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.cloud.CloudSync;
import com.obnomex.p4p.history.ReadingHistory;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.inappmsg.InappMessageTask;
import com.obnomex.p4p.model.AccessChecker;
import com.obnomex.p4p.model.AccessRule;
import com.obnomex.p4p.model.BillingPeriod;
import com.obnomex.p4p.model.Catalog;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueArchive;
import com.obnomex.p4p.model.Product;
import com.obnomex.p4p.model.ProductBundle;
import com.obnomex.p4p.model.Publication;
import com.obnomex.p4p.model.PurchaseInfo;
import com.obnomex.p4p.model.PurchaseStore;
import com.obnomex.p4p.model.RemoteConfig;
import com.obnomex.p4p.model.SharedProduct;
import com.obnomex.p4p.model.UserInfo;
import com.obnomex.p4p.sso.SsoManager;
import com.obnomex.p4p.tracking.PurchaseTracker;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.ContextHelper;
import com.obnomex.util.DateUtil;
import com.obnomex.util.DeviceId;
import com.obnomex.util.Logger;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.SystemUtils;
import com.obnomex.util.ui.ActivityRunnable;
import com.obnomex.util.image.ImageCache;
import com.obnomex.util.download.DownloadItem;
import com.obnomex.pdf.DownloadListener;
import com.obnomex.util.download.DownloadManager;
import com.obnomex.util.net.download.DownloadRequest;
import com.obnomex.util.thumbs.ThumbsCache;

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

import org.json.JSONArray;

public abstract class App extends Application implements StateLoader.Delegate, DownloadListener, BillingManager.Listener, TrackingDataProvider {

	/**
	 * Each executor runs its tasks one at a time, in submission order.
	 */
	private static ScheduledExecutorService primaryExecutor = Executors.newSingleThreadScheduledExecutor();
	private static ScheduledExecutorService secondaryExecutor = Executors.newSingleThreadScheduledExecutor();
	private static App instance = null;
	protected static int defaultAutoDeleteDays = 7;
	public static int minAutoDeleteDays = 3;
	public static int maxAutoDeleteDays = 90;
	protected static boolean defaultAutoDeleteEnabled = false;

	private InitListener initListener;
	private AppState appState;
	private PurchaseStore purchaseStore;
	private IssueArchive issueArchive;
	private P4PActivity currentActivity;
	private ContextHelper contextHelper;
	private SsoManager ssoManager;
	private AsyncJob<Boolean, Void, AppState> initTask = null;
	private boolean initialized = false;
	private Thread verifyThread = null;
	private Class<?> launcherActivityClass = null;
	private InitTimeoutTask initTimeoutTask = null;
	private HashSet<String> configIdSet = null;
	private PurchaseTracker purchaseTracker = null;
	private UiHelper uiHelper = null;
	private ContentHelper contentHelper = null;
	protected boolean firstStartOnDevice = false;

	public static SharedPreferences.Editor getPrefsEditor() {
		return getPrefs().edit();
	}

	public static App getInstance() {
		return instance;
	}

	/**
	 * Returns a copy, which is empty when there are no shared products. Returns null when the
	 * instance or state is not yet available, because any exception is swallowed.
	 */
	public static Vector<SharedProduct> getSharedProductList() {
		Vector<SharedProduct> vector = new Vector<>();
		try {
			if (getInstance().getAppState().getSharedProducts() != null) {
				vector.addAll(getInstance().getAppState().getSharedProducts().getProducts());
			}
			return vector;
		} catch (Throwable e) {
			return null;
		}
	}

	public static ScheduledExecutorService getSecondaryExecutor() {
		return secondaryExecutor;
	}

	public static ScheduledExecutorService getPrimaryExecutor() {
		return primaryExecutor;
	}

	public static SharedPreferences getPrefs() {
		return getInstance().getSharedPreferences("appPreferences", 0);
	}

	public ContextHelper getContextHelper() {
		return contextHelper;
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

	protected UiHelper createUiHelper() {
		return new UiHelper();
	}

	protected void initBilling() {
		BillingManager.init(this);
	}

	protected ContentHelper createContentHelper() {
		return new ContentHelper();
	}

	protected PurchaseTracker createPurchaseTracker() {
		return new PurchaseTracker(this, false);
	}

	public boolean isFirstStartOnDevice() {
		return firstStartOnDevice;
	}

	public boolean isAutoDeleteOldIssuesEnabled() {
		return getPrefs().getBoolean("autoDeleteOldIssuesEnabled", defaultAutoDeleteEnabled);
	}

	protected void onCloudSyncTriggered() {}

	protected void onStateInvalidated() {}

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

	public PurchaseTracker getPurchaseTracker() {
		return purchaseTracker;
	}

	public void recheckPurchases() {
		if (!isBillingEnabled()) {
			getInstance().cleanupDownloads((AccessChecker) getPurchaseStore());
		} else {
			BillingManager.getInstance().restorePurchases(this, null);
		}
	}

	/**
	 * At most one timeout task is scheduled, and only while an activity exists. cancelInitTimeout
	 * allows a new one.
	 */
	protected void startInitTimeout() {
		if (initTimeoutTask == null && getCurrentActivity() != null) {
			initTimeoutTask = new InitTimeoutTask();
			getCurrentActivity().scheduleTask(initTimeoutTask, AppConfig.initTimeout);
		}
	}

	protected abstract AppConfig createConfig();

	public SsoManager getSsoManager() {
		return ssoManager;
	}

	public boolean hasSsoManager() {
		return ssoManager != null;
	}

	public void refreshSso() {
		if (!hasSsoManager()) {
			return;
		}
		getSsoManager().refresh();
	}

	/**
	 * Clamps to the configured range before storing. With the defaults, 1 becomes 3 and 200
	 * becomes 90. The stored value is returned.
	 */
	public int setAutoDeleteOldIssuesDays(int days) {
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

	public AppState onStateLoaded(AppState state) {
		return state;
	}

	/**
	 * Purchases only when the billing sku equals the product id, ignoring case. Otherwise returns
	 * null without calling billing.
	 */
	public String purchase(Activity activity, BillingManager.PurchaseCallback callback, Product product, BillingProduct billingProduct, Object tag) {
		if (billingProduct.getSku().equalsIgnoreCase(product.getId())) {
			billingProduct.setConsumable(product.isConsumable());
			billingProduct.setPayload(null);
			return BillingManager.getInstance().purchase(activity, callback, billingProduct, tag);
		}
		return null;
	}

	/**
	 * Runs once. initialized is set only after every step succeeds, so a throw leaves it false and
	 * the next call retries all steps.
	 */
	public void initComponents(P4PActivity activity) {
		try {
			if (initialized) {
				return;
			}
			GlobalAppMonitor.start(this);
			StorageManager.Settings settings = StorageManager.getInstance().getSettings(true);
			System.currentTimeMillis();
			ThumbsCache.init(getApplicationContext(), getExternalCacheDir());
			ImageCache.init(getApplicationContext(), getExternalCacheDir());
			System.currentTimeMillis();
			DownloadManager.init(getApplicationContext(), settings);
			System.currentTimeMillis();
			contextHelper = new ContextHelper(getApplicationContext());
			System.currentTimeMillis();
			initBilling();
			initialized = true;
		} catch (Throwable e) {}
	}

	protected void onPurchaseStoreLoaded(PurchaseStore store) {}

	protected void onArchiveLoaded(IssueArchive archive) {}

	/**
	 * Removes downloads whose issue is unknown or no longer accessible.
	 */
	public synchronized void cleanupDownloads(AccessChecker accessChecker) {
		for (DownloadItem item : DownloadManager.getInstance().getItems()) {
			try {
				int issueId = Integer.parseInt(item.getId());
				Issue issue = getAppState().getCatalog().getIssue(issueId);
				if (issue == null) {
					issue = getIssueArchive().getIssue(issueId);
				}
				if (issue == null) {
					item.delete();
					continue;
				}
				if (!accessChecker.hasAccess(issue)) {
					getInstance().getIssueArchive().remove(issue);
					item.delete();
					if (ReadingHistory.getInstance() != null) {
						ReadingHistory.getInstance().remove(issue.getId());
					}
				}
			} catch (Throwable e) {}
		}
	}

	/**
	 * The token is made from the title name and formatted issue date, so the same issue always
	 * yields the same token.
	 */
	public void activateProbeAbo(Issue issue, Server.ProbeAbo probeAbo, boolean download) {
		Product product = issue.getTitle().getPublication().getProduct(probeAbo.productId);
		String token = "android.probeAbo." + issue.getTitle().getName() + "." + AppConfig.dateFormat.format(issue.getDate());
		PurchaseStore.Validity validity = PurchaseStore.computeValidity(product, probeAbo.startDate, issue);
		getInstance().getPurchaseStore().addAboPurchase(issue.getTitle().getPublication(), product, validity.from, validity.to, token, null, null, null, null);
		getInstance().verifyUnverifiedPurchases(true);
		if (download) {
			downloadIssue(issue);
		}
	}

	protected void showInappMessage(InappMessage message) {
		getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new InappMessageTask().execute(new InappMessage[]{message});
			}
		});
	}

	protected void onVerifyResult(Server.Result<Server.VerifyResult> result) {}

	@Override
	public void onDownloadChanged(DownloadRequest request) {}

	public void setLauncherActivityClass(Class<?> launcherActivityClass) {
		this.launcherActivityClass = launcherActivityClass;
	}

	/**
	 * Always posts, so the runnable runs later even when called on the main thread.
	 */
	public void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * The NoSuchMethodException cause is what onAppInitFinished checks to rethrow this exception.
	 */
	public void requestAppId(String appId) {
		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet",
				new NoSuchMethodException());
	}

	protected void notifyAppIdChanged(String appId, String previousAppId) {
		onAppIdChanged(appId, previousAppId);
		if (AppConfig.cloudEnabled) {
			CloudSync.start();
		}
		EventBus.post("evAppIdChanged", (Object) appId);
		notifyDocAccessUpdated();
	}

	/**
	 * A bundle token already in the store is ignored. An issue purchase is looked up by token,
	 * then by sku and order id. A new one is registered and an unverified one re-verified. When
	 * parsing succeeds but the sku is not in the catalog, the purchase is ignored. When parsing
	 * fails, it falls through to a single purchase.
	 */
	@Override
	public void onPurchased(String sku, String payload, Object tag, String token, String receipt, String signature) {
		AppState state = getAppState();
		if (state == null) {
			return;
		}
		PurchaseInfo info = PurchaseInfo.parse(token, receipt, signature, payload);
		if (info != null) {
			if (info.getKind() == PurchaseInfo.KIND_BUNDLE) {
				if (getPurchaseStore().findByToken(token) != null) {
					return;
				}
				ProductBundle bundle = state.getBundles().getBundle(info.getBundleId());
				if (bundle != null) {
					registerBundlePurchase(bundle, info);
				}
				return;
			}
			if (info.getIssue() != null) {
				PurchaseStore.Purchase purchase = getPurchaseStore().findByToken(token);
				if (purchase == null) {
					purchase = getPurchaseStore().findBySku(sku, info.getOrderId());
				}
				if (purchase == null) {
					registerPurchase(info, token, false);
					return;
				}
				if (!purchase.isVerified()) {
					verifyPurchase(purchase);
				}
				return;
			}
			if (state.getCatalog().getProduct(sku) == null) {
				return;
			}
		}
		registerSinglePurchase(sku, token, receipt, signature);
	}

	@Override
	public void onSubscriptionPurchased(String sku, String payload, Object tag, String token, Date from, Date to, String receipt, String signature) {
		registerSubscription(sku, token, from, to, receipt, signature);
	}

	/**
	 * Throws when the account, its app id or the push manager is missing. The sso id may be null.
	 */
	@Override
	public void fillTrackingParams(Map<String, Object> map) {
		if (Account.getCurrent() == null) {
			throw new IllegalStateException();
		}
		String appId = Account.getCurrent().getAppId();
		if (appId == null) {
			throw new IllegalStateException();
		}
		if (PushManager.getInstance() == null) {
			throw new IllegalStateException();
		}
		String ssoId = Account.getCurrent().getSsoId();
		String pushEnabled = PushManager.getInstance().isEnabled() ? "1" : "0";
		String buildType = Integer.toString(0);
		String anonymous = !getPurchaseTracker().isAnonymous() ? "0" : "1";
		map.put("app_type", "p4p");
		map.put("app_build_type", buildType);
		map.put("push_enabled", pushEnabled);
		map.put("app_id", appId);
		map.put("sso_id", ssoId);
		map.put("anonymous", anonymous);
	}

	/**
	 * Purchases are always resynced with the archive reset. Tracking covers only purchases whose
	 * sku is the coupon prefix plus the first coupon's code in upper case, and only if the sync
	 * succeeded. Errors after the sync are swallowed.
	 */
	public synchronized void onCouponsRedeemed(Vector<Server.Coupon> coupons) {
		boolean synced = syncPurchases(getAppState(), getPurchaseStore(), getIssueArchive(), true, true);
		if (coupons != null) {
			try {
				if (coupons.size() > 0 && synced) {
					Catalog catalog = getAppState().getCatalog();
					String sku = AppConfig.current.couponPrefix + coupons.get(0).code.toUpperCase();
					Calendar calendar = Calendar.getInstance();
					for (PurchaseStore.Purchase purchase : getPurchaseStore().getPurchases()) {
						if (!purchase.getSku().equalsIgnoreCase(sku)) {
							continue;
						}
						PurchaseTracker.Info info = new PurchaseTracker.Info(purchase.getToken());
						if (purchase instanceof PurchaseStore.CouponPurchase) {
							PurchaseStore.CouponPurchase coupon = (PurchaseStore.CouponPurchase) purchase;
							calendar.setTime(coupon.getStartDate());
							// Calendar field 6 is DAY_OF_YEAR, so a coupon is tracked as one day:
							// a 10 Mar start ends on 11 Mar.
							calendar.add(6, 1);
							getPurchaseTracker().trackPurchase(sku, PurchaseTracker.Type.COUPON, coupon.getIssueId(), coupon.getPublicationId(), coupon.getStartDate(), calendar.getTime(), info);
							continue;
						}
						if (purchase instanceof PurchaseStore.AboPurchase) {
							PurchaseStore.AboPurchase abo = (PurchaseStore.AboPurchase) purchase;
							Issue issue = catalog.getPublication(abo.getPublicationId()).getIssueAt(abo.getStartDate());
							getPurchaseTracker().trackPurchase(sku, PurchaseTracker.Type.COUPON, issue.getId(), abo.getPublicationId(), abo.getStartDate(), abo.getEndDate(), info);
						}
					}
				}
			} catch (Throwable e) {}
		}
	}

	@Override
	public void onAppIdRequired(boolean required) {
		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet",
				new NoSuchMethodException());
	}

	@Override
	public void onPurchasesRestored(boolean success, int count) {
		if (success) {
			cleanupDownloads((AccessChecker) getPurchaseStore());
		}
	}

	protected boolean shouldOverrideUrl(WebView view, String url) {
		return false;
	}

	public boolean syncPurchases(AppState state, PurchaseStore store, IssueArchive archive, boolean resetArchive, boolean full) {
		Server.Result result = Server.loadEntitlements(state.getConfig().getEntitlementsUrl());
		if (result.success) {
			return applyEntitlements((List) result.data, state, store, archive, resetArchive, full);
		}
		return false;
	}

	/**
	 * Verifies one stored purchase with the server and reports whether it now counts as verified.
	 * Abo, coupon and print abo purchases are handled; any other type returns false.
	 */
	public synchronized boolean verifyPurchase(PurchaseStore.Purchase purchase) {
		boolean isAbo = purchase instanceof PurchaseStore.AboPurchase;
		boolean verified = false;
		if (isAbo) {
			PurchaseStore.AboPurchase abo = (PurchaseStore.AboPurchase) purchase;
			int periods = PurchaseStore.countPeriods(abo.getStartDate(), abo.getEndDate());
			Publication publication = appState.getCatalog().getPublication(abo.getPublicationId());
			// An abo whose publication is no longer in the catalog is reported as verified without
			// a server call.
			if (publication == null) {
				return true;
			}
			Issue issue = publication.getIssueAt(abo.getStartDate());
			// Issue id 0 is sent when no issue exists at the abo start date.
			int issueId = issue != null ? issue.getId() : 0;
			Server.Result result = Server.verifyPurchase(abo.getSku(), periods, abo.getPublicationId(), issueId, abo.getStartDate(), abo.getToken(), appState.getConfig().getApiKey(), abo.getReceipt(), abo.getSignature(), abo.getPrice(), abo.getCurrency());
			boolean active;
			if (result.success && ((Server.VerifyResult) result.data).valid) {
				PurchaseTracker.Info info = new PurchaseTracker.Info(purchase.getToken());
				info.setPrice(purchase.getPrice());
				info.setCurrency(purchase.getCurrency());
				info.setSignature(purchase.getSignature());
				info.setReceipt(purchase.getReceipt());
				PurchaseTracker tracker;
				String sku;
				int trackedIssueId;
				int trackedPublicationId;
				Date from;
				Date to;
				// a multi-period abo without server state is tracked as a trial
				if (((Server.VerifyResult) result.data).status == 0 && periods > 1) {
					info.setTrial(true);
					tracker = getPurchaseTracker();
					sku = abo.getSku();
					trackedIssueId = ((Server.VerifyResult) result.data).issueId;
					trackedPublicationId = ((Server.VerifyResult) result.data).publicationId;
					from = abo.getStartDate();
					to = abo.getEndDate();
				} else {
					tracker = getPurchaseTracker();
					sku = abo.getSku();
					trackedIssueId = ((Server.VerifyResult) result.data).issueId;
					trackedPublicationId = ((Server.VerifyResult) result.data).publicationId;
					from = ((Server.VerifyResult) result.data).from;
					to = ((Server.VerifyResult) result.data).to;
				}
				tracker.trackPurchase(sku, null, trackedIssueId, trackedPublicationId, from, to, info);
				abo.update((Server.VerifyResult) result.data);
				active = ((Server.VerifyResult) result.data).isActive();
			} else {
				active = false;
			}
			// For abos the result is true only for a valid, active server answer. An invalid,
			// inactive answer that is not temporary is written into the abo. A temporary answer
			// leaves it unchanged.
			if (result.success) {
				if (((Server.VerifyResult) result.data).valid) {
					abo.update((Server.VerifyResult) result.data);
					verified = ((Server.VerifyResult) result.data).isActive();
				} else if (!((Server.VerifyResult) result.data).isActive()) {
					if (!((Server.VerifyResult) result.data).temporary) {
						abo.update((Server.VerifyResult) result.data);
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
		if (purchase instanceof PurchaseStore.CouponPurchase) {
			PurchaseStore.CouponPurchase coupon = (PurchaseStore.CouponPurchase) purchase;
			// Coupons are verified as a single period. They become verified only on a valid,
			// active answer.
			Server.Result result = Server.verifyPurchase(coupon.getSku(), 1, coupon.getPublicationId(), coupon.getIssueId(), coupon.getStartDate(), coupon.getToken(), appState.getConfig().getApiKey(), coupon.getReceipt(), coupon.getSignature(), coupon.getPrice(), coupon.getCurrency());
			if (result.success) {
				if (((Server.VerifyResult) result.data).valid) {
					PurchaseTracker.Info info = new PurchaseTracker.Info(purchase.getToken());
					info.setPrice(purchase.getPrice());
					info.setCurrency(purchase.getCurrency());
					info.setSignature(purchase.getSignature());
					info.setReceipt(purchase.getReceipt());
					getPurchaseTracker().trackPurchase(coupon.getSku(), null, ((Server.VerifyResult) result.data).issueId, ((Server.VerifyResult) result.data).publicationId, ((Server.VerifyResult) result.data).from, ((Server.VerifyResult) result.data).to, info);
					coupon.update((Server.VerifyResult) result.data);
					verified = ((Server.VerifyResult) result.data).isActive();
				} else if (!((Server.VerifyResult) result.data).isActive() && !((Server.VerifyResult) result.data).temporary) {
					coupon.update((Server.VerifyResult) result.data);
				}
			}
			onVerifyResult(result);
			return verified;
		}
		// Print abos are sent with period 0 and no receipt data. They are confirmed only on a
		// valid answer, yet the method returns true for them either way.
		if (purchase instanceof PurchaseStore.PrintAboPurchase) {
			PurchaseStore.PrintAboPurchase printAbo = (PurchaseStore.PrintAboPurchase) purchase;
			Server.Result result = Server.verifyPurchase(printAbo.getSku(), 0, printAbo.getPublicationId(), printAbo.getIssueId(), printAbo.getStartDate(), printAbo.getToken(), appState.getConfig().getApiKey(), null, null, null, null);
			if (result.success && ((Server.VerifyResult) result.data).valid) {
				PurchaseTracker.Info info = new PurchaseTracker.Info(purchase.getToken());
				getPurchaseTracker().trackPurchase(printAbo.getSku(), PurchaseTracker.Type.PRINTABO, ((Server.VerifyResult) result.data).issueId, ((Server.VerifyResult) result.data).publicationId, ((Server.VerifyResult) result.data).from,
						((Server.VerifyResult) result.data).to, info);
				printAbo.confirm();
			}
			onVerifyResult(result);
			return true;
		}
		return false;
	}

	/**
	 * Product ids are compared case-sensitively. Returns false when the shared list is
	 * unavailable.
	 */
	public boolean isSharedProduct(Product product) {
		Vector<SharedProduct> vector = getSharedProductList();
		if (vector != null) {
			for (SharedProduct shared : vector) {
				if (shared.getProductId().equals(product.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean registerPurchase(PurchaseInfo info, String token, boolean download) {
		return registerPurchase(info, token, download, false);
	}

	/**
	 * Registers a billing purchase locally. Restored purchases get the restore prefix on their
	 * token and are never server-verified here. Without server verification, success starts as
	 * true. With it, success reflects the last verification done, and an already verified purchase
	 * counts as success.
	 */
	public boolean registerPurchase(PurchaseInfo info, String token, boolean download, boolean restored) {
		if (info == null) {
			return false;
		}
		boolean success = !AppConfig.isServerVerification();
		switch (info.getProduct().getType()) {
			case SINGLE_PURCHASE:
				{
					PurchaseStore store = getPurchaseStore();
					Issue issue = info.getIssue();
					Product product = info.getProduct();
					if (restored) {
						store.addIssuePurchase(issue, product, AppConfig.current.restorePrefix + token, info.getReceipt(), info.getSignature());
					} else {
						PurchaseStore.Purchase purchase = store.addIssuePurchase(issue, product, token, info.getReceipt(), info.getSignature(), info.getPriceText(), info.getCurrency());
						if (AppConfig.isServerVerification()) {
							if (purchase.isVerified()) {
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
					if (AppConfig.sharedProductsEnabled && isSharedProduct(info.getProduct()) && info.getIssue() != null) {
						AppState state = appState;
						if (state != null && state.getCatalog() != null) {
							for (Publication publication : appState.getCatalog().getPublications()) {
								if (publication.hasProduct(info.getProduct().getId()) && info.getIssue().getPublicationId() != publication.getId()) {
									Issue sharedIssue = publication.getIssueByDate(info.getIssue().getDate());
									if (sharedIssue != null) {
										if (restored) {
											getPurchaseStore().addIssuePurchase(sharedIssue, info.getProduct(), AppConfig.current.restorePrefix + token, info.getReceipt(), info.getSignature());
											continue;
										}
										PurchaseStore.Purchase purchase = getPurchaseStore().addIssuePurchase(sharedIssue, info.getProduct(), token, info.getReceipt(), info.getSignature(), info.getPriceText(), info.getCurrency());
										if (AppConfig.isServerVerification()) {
											if (purchase.isVerified()) {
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
					// purchased issue. This needs Account.getCurrent() to be set.
					PurchaseStore.Validity validity = PurchaseStore.computeValidity(info.getProduct(), Account.getCurrent().getRegistrationDate(), info.getIssue());
					PurchaseStore store = getPurchaseStore();
					Publication publication = info.getPublication();
					Product product = info.getProduct();
					Date from = validity.from;
					Date to = validity.to;
					if (restored) {
						store.addAboPurchase(publication, product, from, to, AppConfig.current.restorePrefix + token, info.getReceipt(), info.getSignature());
						break;
					}
					PurchaseStore.AboPurchase abo = store.addAboPurchase(publication, product, from, to, token, info.getReceipt(), info.getSignature(), info.getPriceText(), info.getCurrency());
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
		// Any still-unverified purchases are verified in the background afterwards. The download
		// starts only when registration succeeded.
		getInstance().verifyUnverifiedPurchases(true);
		if (download && success) {
			downloadIssue(info.getIssue());
		}
		return success;
	}

	public boolean registerBundlePurchase(ProductBundle bundle, PurchaseInfo info) {
		return registerBundlePurchase(bundle, info.getToken(), info.getReceipt(), info.getSignature(), info.getPriceAmount(), info.getCurrencyCode());
	}

	/**
	 * Verifies a bundle on the server and stores what it grants. Each grant spans start plus
	 * grant.days. Kind 1 grants one issue. Other kinds grant an abo in every publication carrying
	 * the product. Only a failed request stores the bundle as pending for a later retry. An
	 * invalid answer, or a missing catalog, returns false without a pending entry.
	 */
	public boolean registerBundlePurchase(ProductBundle bundle, String token, String receipt, String signature, double price, String currency) {
		Server.Result result = Server.verifyBundle(bundle, token, appState.getConfig().getApiKey(), receipt, signature, Double.toString(price), currency);
		Catalog catalog;
		if (getAppState() == null) {
			catalog = null;
		} else {
			catalog = getAppState().getCatalog();
		}
		PurchaseStore store = getPurchaseStore();
		if (catalog != null && result.success) {
			Object data = result.data;
			if (((Server.VerifyResult) data).valid && ((Server.VerifyResult) data).entitlements != null) {
				for (int i = 0; i < ((Server.VerifyResult) result.data).entitlements.size(); i++) {
					Server.Entitlement entitlement = ((Server.VerifyResult) result.data).entitlements.get(i);
					Publication publication = catalog.getPublication(entitlement.publicationId);
					Calendar calendar = Calendar.getInstance();
					for (Server.Grant grant : entitlement.grants) {
						calendar.setTime(grant.start);
						calendar.add(6, grant.days);
						PurchaseTracker.Info info = new PurchaseTracker.Info(token);
						info.setPrice(Double.toString(price));
						info.setCurrency(currency);
						info.setSignature(signature);
						info.setReceipt(receipt);
						getPurchaseTracker().trackPurchase(entitlement.productId, PurchaseTracker.Type.BUNDLE, entitlement.issueId, entitlement.publicationId, grant.start, calendar.getTime(), info);
						if (entitlement.kind != 1) {
							for (Publication other : catalog.getPublications()) {
								if (other.hasProduct(entitlement.productId)) {
									store.addBundleAbo(other, entitlement.productId, entitlement.kind, grant.start, calendar.getTime(), token, receipt, signature);
								}
							}
						} else {
							Issue issue = publication.getIssue(entitlement.issueId);
							if (issue == null) {
								issue = issueArchive.getIssue(entitlement.issueId);
							}
							Product product;
							Issue matched;
							// Same lookup rule as in applyEntitlements. The date-matched issue is
							// used only when the id lookup fails and that issue sells the same
							// product.
							if (issue != null || (matched = publication.getIssueByDate(grant.start)) == null || (product = matched.getProduct()) == null
									|| !product.getId().equalsIgnoreCase(entitlement.productId)) {
								matched = issue;
							}
							if (matched != null) {
								getPurchaseStore().addIssuePurchase(matched, entitlement.productId, token, receipt, signature);
							} else if (AppConfig.pendingIssuePurchasesEnabled) {
								store.addPendingIssuePurchase(publication, entitlement.issueId, grant.start, entitlement.productId, token, receipt, signature);
							}
						}
					}
				}
				return true;
			}
		}
		if (!result.success) {
			getPurchaseStore().addPendingBundle(bundle, token, receipt, signature, Double.toString(price), currency);
		}
		return false;
	}

	/**
	 * True means the open task was started, not that the issue opened.
	 */
	public boolean openIssue(Issue issue, Object tag, boolean flag, OpenIssueListener listener) {
		if (!issue.canOpen()) {
			return false;
		}
		new OpenIssueTask(issue, tag, flag, listener).execute(new Void[]{null});
		return true;
	}

	/**
	 * Registers a restored one-time purchase for the latest issue the product covers. A sku
	 * already in the store returns true. Unknown, non-single and consumable products return false.
	 */
	public synchronized boolean registerSinglePurchase(String sku, String token, String receipt, String signature) {
		try {
			if (purchaseStore.contains(sku)) {
				return true;
			}
			Product product = getAppState().getCatalog().getProduct(sku);
			if (product == null) {
				return false;
			}
			if (product.getType() != Product.Type.SINGLE_PURCHASE) {
				return false;
			}
			if (product.isConsumable()) {
				return false;
			}
			Issue issue = product.getPublication().getLatestIssueFor(product);
			if (issue != null) {
				PurchaseTracker.Info info = new PurchaseTracker.Info(token);
				info.setRestored(true);
				info.setSignature(signature);
				info.setReceipt(receipt);
				getPurchaseTracker().trackPurchase(product.getId(), null, issue.getId(), issue.getPublicationId(), issue.getDate(), DateUtil.offset(issue.getDate(), 1), info);
				registerPurchase(new PurchaseInfo(product, issue, receipt, signature), token, false);
				return true;
			}
			return false;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Registers a store subscription as unverified abo purchases and returns the save result. A
	 * null start, an unknown product or a non-abo type returns false. Any exception also returns
	 * false.
	 */
	public synchronized boolean registerSubscription(String sku, String token, Date from, Date to, String receipt, String signature) {
		Date start = from;
		if (from == null) {
			return false;
		}
		try {
			Product product = getAppState().getCatalog().getProduct(sku);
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
						Issue latest = product.getPublication().getLatestIssue();
						// A start after the latest issue date is moved back to that date, so the
						// abo covers the latest issue. For a start of 15 Mar with the latest issue
						// on 14 Mar, the abo starts on 14 Mar.
						if (latest != null && from.after(latest.getDate())) {
							start = latest.getDate();
						}
						if (to != null) {
							// An end date before the adjusted start registers nothing and returns
							// false.
							if (to.before(start)) {
								break;
							}
							try {
								PurchaseTracker.Info info = new PurchaseTracker.Info(token);
								info.setRestored(true);
								info.setSignature(signature);
								info.setReceipt(receipt);
								Issue issue = product.getPublication().getIssueAt(from);
								// Tracking failures are ignored, so the purchase is still stored.
								getPurchaseTracker().trackPurchase(product.getId(), null, issue.getId(), product.getPublication().getId(), from, to, info);
							} catch (Throwable e) {}
							getPurchaseStore().addAboPurchase(product.getPublication(), product, start, to, token, receipt, signature).markUnverified();
							return getPurchaseStore().save();
						}
						// without an end date, every billing period up to now is registered
						List<BillingPeriod> periods = BillingPeriod.split(from, getCurrentDate(), product.getPeriodType());
						if (!getPurchaseStore().hasPurchase(product.getPublication(), product, start, periods.get(0).end)) {
							try {
								PurchaseTracker.Info info = new PurchaseTracker.Info(token);
								info.setRestored(true);
								info.setSignature(signature);
								info.setReceipt(receipt);
								Issue issue = product.getPublication().getIssueAt(start);
								getPurchaseTracker().trackPurchase(product.getId(), null, issue.getId(), product.getPublication().getId(), start, periods.get(0).end, info);
							} catch (Throwable e) {}
							getPurchaseStore().addAboPurchase(product.getPublication(), product, start, periods.get(0).end, token, receipt, signature).markUnverified();
						}
						for (int i = 1; i < periods.size(); i++) {
							BillingPeriod period = periods.get(i);
							if (!getPurchaseStore().hasPurchase(product.getPublication(), product, period.start, period.end)) {
								try {
									PurchaseTracker.Info info = new PurchaseTracker.Info(token);
									info.setRestored(true);
									info.setAutoRenewal(true);
									info.setSignature(signature);
									info.setReceipt(receipt);
									Issue issue = product.getPublication().getIssueAt(period.start);
									getPurchaseTracker().trackPurchase(product.getId(), PurchaseTracker.Type.AUTORENEWAL, issue.getId(), product.getPublication().getId(), period.start, period.end,
											info);
								} catch (Throwable e) {}
								getPurchaseStore().addAboPurchase(product.getPublication(), product, period.start, period.end, token, receipt, signature).markUnverified();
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
	 * Rebuilds the purchase store from the server's entitlement list. Single, bundle, abo, coupon
	 * and pending purchases are always cleared first. Print abos are cleared only on a full sync.
	 * The previous print abos are kept, so an unchanged one (same id and publication) is re-added
	 * as the same object. Returns the result of saving the store.
	 */
	public synchronized boolean applyEntitlements(List<Server.Entitlement> entitlements, AppState state, PurchaseStore store,
			IssueArchive archive, boolean resetArchive, boolean full) {
		store.clearSinglePurchases();
		store.clearBundlePurchases();
		store.clearAboPurchases();
		store.clearCouponPurchases();
		store.clearPendingPurchases();
		ArrayList previousPrintAbos = new ArrayList<>(store.getPrintAbos());
		if (full) {
			store.clearPrintAbos();
		}
		if (resetArchive) {
			archive.setNeedsSync(true);
		}
		// Entitlements for publications missing from the catalog are skipped.
		for (Server.Entitlement entitlement : entitlements) {
			Publication publication = state.getCatalog().getPublication(entitlement.publicationId);
			if (publication == null) {
				continue;
			}
			Product product = publication.getProduct(entitlement.productId);
			if (product == null) {
				// A valid product id not in the catalog gets a product built from the entitlement.
				// A non-negative issue id yields an issue purchase, skipped if the issue is
				// unknown. Otherwise it yields an abo over the first grant.
				if (Product.isValidId(entitlement.productId)) {
					// Only the first grant is used here, so grants must be non-empty, because
					// firstElement throws on an empty Vector.
					Server.Grant grant = entitlement.grants.firstElement();
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(grant.start);
					calendar.add(6, grant.days);
					Product created = new Product(publication, entitlement.productId, entitlement.kind);
					if (entitlement.issueId >= 0) {
						Issue issue = publication.getIssue(entitlement.issueId);
						if (issue == null) {
							issue = issueArchive.getIssue(entitlement.issueId);
						}
						if (issue != null) {
							store.addIssuePurchase(issue, created, AppConfig.current.restorePrefix + created.getId(), null, null);
						}
						continue;
					}
					store.addAboPurchase(publication, created, grant.start, calendar.getTime(), AppConfig.current.restorePrefix + created.getId(), null, null);
					continue;
				}
				// Print abo ids are applied only on a full sync, and only when they parse and are
				// not already in the store.
				if (entitlement.productId.startsWith("PrintAbo.") && full) {
					String[] parts = Server.parsePrintAbo(entitlement.productId);
					if (parts == null || store.getPrintAbo(entitlement.productId) != null) {
						continue;
					}
					PurchaseStore.Purchase previous = store.findIn(entitlement.productId, previousPrintAbos);
					if (previous != null && previous.getPublicationId() == entitlement.publicationId) {
						((List) store.getPrintAbos()).add((Object) previous);
						continue;
					}
					store.addPrintAbo(publication, parts[0], parts[1], entitlement.grants.firstElement().start);
				}
				continue;
			}
			// Each grant spans start plus grant.days via Calendar.DAY_OF_YEAR. A start of 1 Mar
			// with 30 days ends on 31 Mar.
			Calendar calendar = Calendar.getInstance();
			for (Server.Grant grant : entitlement.grants) {
				calendar.setTime(grant.start);
				calendar.add(6, grant.days);
				switch (product.getType()) {
					case SINGLE_PURCHASE:
						{
							Issue issue = publication.getIssue(entitlement.issueId);
							if (issue == null) {
								issue = issueArchive.getIssue(entitlement.issueId);
							}
							Product issueProduct;
							Issue matched;
							// The issue is found by id in the publication, then in the archive.
							// Only when both fail is the issue at the grant start used, and only
							// if its product id matches the entitlement (case-insensitive).
							if (issue != null || (matched = publication.getIssueByDate(grant.start)) == null || (issueProduct = matched.getProduct()) == null
									|| !issueProduct.getId().equalsIgnoreCase(entitlement.productId)) {
								matched = issue;
							}
							if (matched != null) {
								store.addIssuePurchase(matched, product, AppConfig.current.restorePrefix + entitlement.issueId, null, null);
							} else if (AppConfig.pendingIssuePurchasesEnabled) {
								store.addPendingIssuePurchase(publication, entitlement.issueId, grant.start, product.getId(), AppConfig.current.restorePrefix + entitlement.issueId, null, null);
							}
							if (AppConfig.sharedProductsEnabled && isSharedProduct(product) && matched != null && state.getCatalog() != null) {
								for (Publication other : state.getCatalog().getPublications()) {
									if (other.hasProduct(product.getId()) && matched.getPublicationId() != other.getId()) {
										Issue sharedIssue = other.getIssueByDate(matched.getDate());
										if (sharedIssue != null) {
											store.addIssuePurchase(sharedIssue, product, AppConfig.current.restorePrefix + entitlement.issueId, null, null);
										}
									}
								}
							}
							break;
						}
					// A non-single product grants the abo in every catalog publication carrying
					// that product id, not just the entitlement's own.
					default:
						for (Publication other : state.getCatalog().getPublications()) {
							if (other.hasProduct(product.getId())) {
								store.addAboPurchase(other, product, grant.start, calendar.getTime(), AppConfig.current.restorePrefix + product.getId(), null, null);
							}
						}
						break;
				}
			}
		}
		// Access rules run on the rebuilt store before the optional update and the save.
		AccessRule.applyAll(store);
		if (full) {
			store.update(appState);
		}
		return store.save();
	}

	/**
	 * Returns null when the request or the login fails. A merged account adopts the server user
	 * id, syncs and confirms the merge. A changed user adopts the id, syncs and records a device
	 * start. A pending login returns before any sync.
	 */
	public Server.LoginResult checkLogin(boolean resetArchive) {
		Server.Result result = Server.checkLogin(getAppState().getConfig().getLoginUrl(), Account.getCurrent().getUserId());
		if (result.success) {
			Object data = result.data;
			if (((Server.LoginResult) data).success) {
				if (((Server.LoginResult) data).accountMerged) {
					Account.getCurrent().setUserId(((Server.LoginResult) result.data).userId);
					if (hasSsoManager()) {
						getSsoManager().update(((Server.LoginResult) result.data).ssoData, false);
					}
					syncPurchases(appState, purchaseStore, issueArchive, resetArchive, true);
					Server.confirmLogin(getAppState().getConfig().getLoginConfirmUrl(), ((Server.LoginResult) result.data).userId, Account.getCurrent().getUserId());
					getInstance().recheckPurchases();
				} else if (((Server.LoginResult) data).userChanged) {
					Account.getCurrent().setUserId(((Server.LoginResult) result.data).userId);
					if (hasSsoManager()) {
						getSsoManager().update(((Server.LoginResult) result.data).ssoData, false);
					}
					syncPurchases(appState, purchaseStore, issueArchive, resetArchive, true);
					getInstance().recheckPurchases();
					registerDeviceStart();
				} else {
					if (((Server.LoginResult) data).pending) {
						return (Server.LoginResult) data;
					}
					if (hasSsoManager()) {
						getSsoManager().update(((Server.LoginResult) result.data).ssoData, false);
					}
					syncPurchases(appState, purchaseStore, issueArchive, resetArchive, true);
					getInstance().recheckPurchases();
				}
				return (Server.LoginResult) result.data;
			}
		}
		return null;
	}

	@Override
	public String getUserId() {
		if (Account.getCurrent() == null) {
			throw new IllegalStateException();
		}
		return Account.getCurrent().getUserId();
	}

	void setCurrentActivity(P4PActivity currentActivity) {
		this.currentActivity = currentActivity;
	}

	/**
	 * Every state change also rebuilds the SSO manager from the new state.
	 */
	synchronized void setAppState(AppState state) {
		appState = state;
		updateSsoManager(appState);
	}

	protected void notifySsoIdChanged(String ssoId) {
		onSsoIdChanged(ssoId);
		if (AppConfig.cloudEnabled) {
			CloudSync.start();
		}
		EventBus.post("evSsoIdChanged", (Object) ssoId);
	}

	protected void onAppIdChanged(String appId, String previousAppId) {}

	/**
	 * Stops at the first failing purchase, but still saves and clears verifyThread so later calls
	 * can start again.
	 */
	public synchronized void verifyPurchases(Vector<PurchaseStore.Purchase> purchases) {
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
	 * the intent into a VIEW of that URL. Flag 134217728 is FLAG_UPDATE_CURRENT, so an equal
	 * pending intent is reused with its extras replaced.
	 */
	public PendingIntent createPendingIntent(String url) {
		Intent intent;
		if (getInstance().getLauncherActivityClass() != null) {
			intent = new Intent(getInstance(), getInstance().getLauncherActivityClass());
		} else {
			SystemUtils.IntentResult result = SystemUtils.getLauncherIntent();
			if (result.isSuccess()) {
				intent = result.getIntent();
			} else {
				intent = null;
			}
		}
		if (intent == null) {
			return null;
		}
		if (url != null) {
			intent.setAction("android.intent.action.VIEW");
			intent.setData(Uri.parse(url));
		}
		return PendingIntent.getActivity(getInstance(), -1, intent, 134217728);
	}

	/**
	 * Only states with status 1 or 2 configure billing. The license key is applied only to the
	 * Google billing manager.
	 */
	protected void configureBilling(AppState state) {
		try {
			if (state != null && BillingManager.getInstance() != null) {
				if (state.getStatus() != 1 && state.getStatus() != 2) {
					return;
				}
				String key = state.getConfig().getLicenseKey();
				if (key != null && BillingManager.getInstance() instanceof GoogleBillingManager) {
					BillingManager.setLicenseKey(key);
				}
			}
		} catch (Throwable e) {}
	}

	/**
	 * Returns false when space is low (space check errors are ignored) or the request does not
	 * start. The archive entry is added and saved before the download starts. Items already in
	 * state 3 are not restarted.
	 */
	public boolean downloadIssue(Issue issue) {
		try {
			if (StorageManager.getInstance().isLowOnSpace(issue)) {
				getCurrentActivity().showAlert(null, getString(R.string.lowMemoryWarning), getString(R.string.ok), null);
				return false;
			}
		} catch (Throwable e) {}
		IssueArchive archive = getInstance().getIssueArchive();
		DownloadItem item = getPdfDownload(issue);
		DownloadRequest request = item.createRequest(true);
		request.addListener(this);
		archive.add(issue, true);
		archive.save();
		// Marked downloaded only when owned through a single purchase or an abo valid at the
		// registration date.
		if (getPurchaseStore().isPurchased(issue) || getPurchaseStore().isInAbo(issue.getTitle(), Account.getCurrent().getRegistrationDate())) {
			getPurchaseStore().markDownloaded(issue);
		}
		if (item.getState() != 3) {
			if (Issue.isPdf(item.getFileName())) {
				request.addPostProcessor(new PdfPPDService.PreparePdfTask(item.getLocalPath(), issue.getPdfKey(), false));
			}
			if (request.start()) {
				getPurchaseTracker().trackDownload(issue.getId(), !GlobalAppMonitor.isInForeground(), getInstance().getCurrentTimeSeconds());
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts or reuses app initialisation. Returns true while the caller should wait for
	 * onAppInitFinished. Returns false when a ready state was already reported or no billing
	 * manager exists.
	 */
	public synchronized boolean initApp(boolean force) {
		initListener = null;
		Boolean accountChanged = Boolean.FALSE;
		// A cached state for a different app id is discarded before readiness is judged.
		if (appState != null && !Account.getCurrent().getCurrentAppId().equals(appState.getAppId())) {
			appState = null;
		}
		boolean ready;
		// Statuses 1, 2 and 3 count as ready enough to report at once.
		if (appState != null && (appState.getStatus() == 1 || appState.getStatus() == 2 || appState.getStatus() == 3)) {
			ready = true;
		} else {
			ready = false;
		}
		if (initTask == null) {
			if (BillingManager.getInstance() == null) {
				return false;
			}
			String accountId = BillingManager.getInstance().getAccountId();
			// Without a billing account id, init runs with no account and without readiness
			// reporting.
			if (accountId == null) {
				initTask = new AppInitTask(null, false);
				initTask.execute(new Boolean[]{null});
				return true;
			}
			// On an account change the old state is invalidated and a fresh init is started with
			// the change flag set.
			if (Account.hasAccountChanged(getApplicationContext(), accountId)) {
				Boolean changed = Boolean.TRUE;
				if (appState != null) {
					appState.invalidate();
				}
				onAccountChanged();
				initTask = new AppInitTask(accountId, false);
				initTask.execute(new Boolean[]{changed});
				return true;
			}
			// A ready state is reported immediately. A refresh still runs in the background when
			// the state is stale or force is set.
			if (ready && !force) {
				onAppInitFinished();
			}
			if (appState == null || !appState.isUpToDate() || force) {
				initTask = new AppInitTask(accountId, ready);
				initTask.execute(new Boolean[]{accountChanged});
			}
			return !ready;
		}
		// While a task is already running, only a ready, unforced state is reported.
		if (ready && !force) {
			onAppInitFinished();
			return false;
		}
		return true;
	}

	public AppState onStateRestored(AppState state) {
		return state;
	}

	/**
	 * The mirror URL, when present, is tried before the cover URL. The size is passed as 0.
	 */
	public DownloadItem getCoverDownload(Issue issue) {
		String mirrorUrl = issue.getCoverMirrorUrl();
		DownloadManager manager = DownloadManager.getInstance();
		String key = issue.getCoverKey();
		if (mirrorUrl == null) {
			return manager.getOrCreate(key, issue.getCoverUrl(), issue.getStoragePath(), 0L);
		}
		return manager.getOrCreate(key, new String[]{mirrorUrl, issue.getCoverUrl()}, issue.getStoragePath(), 0L);
	}

	public void setAutoDeleteOldIssuesEnabled(boolean enabled) {
		getPrefsEditor().putBoolean("autoDeleteOldIssuesEnabled", enabled).commit();
	}

	/**
	 * The id list is parsed lazily and cached until the next onAppInitFinished. A missing list
	 * caches an empty set, so later calls return false without reparsing.
	 */
	public boolean isConfigListed(String id) {
		try {
			if (configIdSet == null) {
				configIdSet = new HashSet<>();
				String json = getAppState().getConfig().getIdListJson();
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

	public AppState onStateParsed(AppState state) {
		state.setUserInfo((UserInfo) null);
		return state;
	}

	/**
	 * Store file names are per user key. Their keys derive from the user key followed by the
	 * device key, so the files belong to this user on this device. The purchase store is loaded
	 * and its hook run before the archive is loaded.
	 */
	public synchronized void openUserStores(String userKey) {
		String deviceKey = Account.getDeviceKey();
		String purchasesFileName = Account.getFileName(userKey, "am");
		String archiveFileName = Account.getFileName(userKey, "arch");
		File purchasesFile = new File(getStorageDir(), purchasesFileName);
		File archiveFile = new File(getStorageDir(), archiveFileName);
		purchaseStore = new PurchaseStore(purchasesFile.getAbsolutePath(), AppConfig.current.getPurchaseStoreKey(userKey + deviceKey));
		purchaseStore.load();
		onPurchaseStoreLoaded(purchaseStore);
		issueArchive = new IssueArchive(archiveFile.getAbsolutePath(), AppConfig.current.getArchiveKey(userKey + deviceKey));
		issueArchive.load();
		String pushFileName = Account.getFileName(userKey, "push");
		PushManager.init(new File(getStorageDir(), pushFileName).getAbsolutePath(), AppConfig.current.getArchiveKey(userKey + deviceKey));
		onArchiveLoaded(issueArchive);
	}

	public boolean isAmazonBuild() {
		return false;
	}

	/**
	 * At most one verification thread runs at a time. verifyPurchases clears verifyThread when
	 * done. Returns true when verification was started or run synchronously.
	 */
	public synchronized boolean verifyUnverifiedPurchases(boolean async) {
		Vector unverified = purchaseStore.getUnverified();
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

	public String[] getPurchaseIds(Issue issue) {
		return getInstance().getPurchaseStore().getPurchaseIds(issue);
	}

	/**
	 * A preview download takes precedence when the issue, title options and config allow it. With
	 * config param "secureDownload" equal to "1", only the primary URL is used and the item is
	 * marked secure. Otherwise the mirror URL is tried before the primary one.
	 */
	public DownloadItem getPdfDownload(Issue issue) {
		AppState state = getAppState();
		boolean secure;
		if (state != null && state.getConfig() != null && state.getConfig().getParam("secureDownload") != null && state.getConfig().getParam("secureDownload").equals("1")) {
			secure = true;
		} else {
			secure = false;
		}
		if (issue.hasPreviewVersion() && issue.getTitle().getOptions().isPreviewDownload() && AppConfig.previewDownloadsEnabled) {
			return DownloadManager.getInstance().getOrCreate(issue.getDownloadKey(), issue.getPreviewUrl(1), issue.getStoragePath(), 0L);
		}
		if (secure) {
			DownloadItem item = DownloadManager.getInstance().getOrCreate(issue.getDownloadKey(), issue.getPdfUrl(), issue.getStoragePath(), issue.getPdfSize());
			if (item != null) {
				item.setSecure(secure);
			}
			return item;
		}
		String mirrorUrl = issue.getPdfMirrorUrl();
		DownloadManager manager = DownloadManager.getInstance();
		String key = issue.getDownloadKey();
		if (mirrorUrl == null) {
			return manager.getOrCreate(key, issue.getPdfUrl(), issue.getStoragePath(), issue.getPdfSize());
		}
		return manager.getOrCreate(key, new String[]{mirrorUrl, issue.getPdfUrl()}, issue.getStoragePath(), issue.getPdfSize());
	}

	public void onUserKeyChanged(String userKey) {}

	/**
	 * Below API 9 this is never a tablet. From API 9 to 12 it needs a screen size of at least
	 * large (mask 0xf, value 3). From API 13 the smallest width must be at least 530dp, and an
	 * undefined width (0) also counts as a tablet.
	 */
	public boolean isTablet() {
		int sdk = Build.VERSION.SDK_INT;
		boolean result = false;
		if (sdk < 9) {
			return false;
		}
		if (sdk < 13) {
			return (getResources().getConfiguration().screenLayout & 0xf) >= 3 ? true : result;
		}
		int smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
		return smallestScreenWidthDp == 0 || smallestScreenWidthDp >= 530;
	}

	/**
	 * The new manager replaces the current one only when it differs. If construction throws, the
	 * manager is cleared and false is returned.
	 */
	public boolean updateSsoManager(AppState state) {
		try {
			SsoManager manager;
			if (ssoManager == null) {
				manager = new SsoManager(state);
			} else {
				manager = new SsoManager(state);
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

	public boolean isAlternativeStoreBuild() {
		return false;
	}

	public boolean isBillingEnabled() {
		return true;
	}

	public PurchaseStore getPurchaseStore() {
		return purchaseStore;
	}

	protected void onAccountChanged() {}

	public synchronized IssueArchive getIssueArchive() {
		return issueArchive;
	}

	/**
	 * finish() throws when no task exists, which is ignored.
	 */
	protected void cancelInitTimeout() {
		try {
			initTimeoutTask.finish();
		} catch (Throwable e) {}
		initTimeoutTask = null;
	}

	public void runAccessRules() {
		for (AccessRule rule : AccessRule.getRules()) {
			if (rule.isPending()) {
				rule.execute();
			}
		}
	}

	/**
	 * Records this device in the backup prefs once. The first time, it notifies BackupManager,
	 * sets firstStartOnDevice and posts evAppFirstStartOnThisDevice. Ids are compared with
	 * DeviceId.matches, not plain equality.
	 */
	protected void registerDeviceStart() {
		SharedPreferences preferences = getBackupPrefs();
		Set<String> stringSet = new HashSet<>(preferences.getStringSet("prefAppRunnedOnDevicesSet", new HashSet<>()));
		DeviceId deviceId = new DeviceId(this);
		for (String s : stringSet) {
			if (DeviceId.matches(s, deviceId.getId())) {
				return;
			}
		}
		stringSet.add(deviceId.getId());
		preferences.edit().putStringSet("prefAppRunnedOnDevicesSet", stringSet).commit();
		BackupManager.dataChanged(getPackageName());
		firstStartOnDevice = true;
		EventBus.post("evAppFirstStartOnThisDevice", (Object) null);
	}

	protected void triggerCloudSync() {
		if (AppConfig.cloudEnabled && CloudSync.isRunning()) {
			CloudSync.getInstance().sync();
		}
		onCloudSyncTriggered();
	}

	/**
	 * A locale differing from the state's locale invalidates the state. Product texts are rebuilt
	 * from the new resources either way.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			if (getAppState() != null && !newConfig.locale.toString().equals(getAppState().getLocale())) {
				getAppState().invalidate();
			}
			AppConfig.productTexts = createProductTexts();
		} catch (Throwable e) {}
	}

	/**
	 * Runs once in every process of the app. From API 28 a WebView data directory cannot be shared
	 * between processes, so each non-main process gets its own suffix. For main process "pkg" and
	 * process "pkg:pdf", the suffix is ":pdf". A process whose name does not start with the main
	 * name uses its full name as the suffix.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		ActivityManager.RunningAppProcessInfo info = SystemUtils.getCurrentProcessInfo(getApplicationContext());
		Log.e("AppLifeCycle", "App.onCreate: " + info.processName);
		boolean isMainProcess = info.processName.equals(getMainProcessName());
		if (Build.VERSION.SDK_INT >= 28 && !isMainProcess) {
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
			EndpointConfig.load();
		}
		System.currentTimeMillis();
		// Set only after endpoint config is loaded and before any step that calls getInstance() or
		// getPrefs().
		instance = this;
		NetworkMonitor.init(this);
		AppConfig.current = createConfig();
		AppConfig.productTexts = createProductTexts();
		Logger.setEnabled(false);
		String requiredVersion = AppConfig.current.getRequiredVersion(this);
		String version = AppConfig.current.getVersion(this);
		// The build must match the required version by prefix. Required "5.2.1" passes for version
		// "5.2", while required "5.3" fails for "5.2" and stops startup.
		if (!requiredVersion.startsWith(version)) {
			throw new IllegalArgumentException("app version IS: " + version + " SHOULD BE: " + requiredVersion);
		}
		InappBrowserActivity.init(this);
		ViewTarget.setTagId(R.id.glide_tag);
		TrackingInit.init(this);
		Tracker.Builder builder = Tracker.configure(this, this, true);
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
		builder.setAppName(AppConfig.current.getTrackingName() == null ? AppConfig.current.getAppName() : AppConfig.current.getTrackingName());
		builder.setEnabled(!AppConfig.debug);
		// This compares against the package name rather than getMainProcessName(). Tracking
		// started in any other process is flagged as not the main process.
		if (info != null && !getPackageName().equals(info.processName)) {
			Log.e(Tracker.TAG, "setNotInMainProcess(), now is: " + info.processName);
			builder.setNotInMainProcess();
		}
		builder.start();
		// Created last, so the tracker is null until onCreate reaches this line.
		purchaseTracker = createPurchaseTracker();
	}

	protected void invalidateState() {
		getInstance().getAppState().invalidate();
		Log.i("AppLifeCycle", "state invalidated");
		onStateInvalidated();
	}

	/**
	 * Finishes an init run and reports its state. The init task is kept while the state is
	 * preliminary, so a later final result can still arrive through the same task. The config id
	 * cache is dropped so isConfigListed reparses against the new config.
	 */
	public synchronized void onAppInitFinished() {
		cancelInitTimeout();
		configIdSet = null;
		configureBilling(appState);
		if (appState != null && !appState.isPreliminary()) {
			initTask = null;
		}
		// A null state is replaced by an error state (-1000). This skips the status checks below
		// and goes straight to the event and listener.
		if (appState == null) {
			appState = new AppState(-1000);
		} else {
			// Status 3 asks for an app id and returns without posting evAppInitDone. The base
			// requestAppId throws with a NoSuchMethodException cause, and that exception is
			// rethrown so a subclass that lacks the override fails loudly. Any other failure is
			// swallowed.
			if (appState.getStatus() == 3) {
				try {
					requestAppId(appState.appIdRequest.appId);
				} catch (IllegalStateException e) {
					if (e.getCause() instanceof NoSuchMethodException) {
						throw e;
					}
				} catch (Throwable e) {}
				return;
			}
			// The update, network, init and service-unavailable branches each return early only
			// when an activity is present. Without an activity they fall through to the event and
			// listener.
			if (appState.getStatus() == 100 && getCurrentActivity() != null) {
				RemoteConfig config = appState.getConfig();
				String storeUrl = config.getPlayStoreUrl();
				if (isAmazonBuild()) {
					storeUrl = config.getAmazonStoreUrl();
				} else if (isAlternativeStoreBuild()) {
					storeUrl = config.getAlternativeStoreUrl();
				}
				getCurrentActivity().showUpdateDialog(null, config.getUpdateMessage(), storeUrl);
				return;
			}
			if (appState.getStatus() == -1 && getCurrentActivity() != null) {
				getCurrentActivity().showNetworkError();
				return;
			}
			if (appState.getStatus() == -1000 && getCurrentActivity() != null) {
				getCurrentActivity().showInitError();
				return;
			}
			if (appState.getStatus() == -1001 && getCurrentActivity() != null) {
				getCurrentActivity().showServiceUnavailable();
				return;
			}
			if (appState.getStatus() == 2 && getCurrentActivity() != null) {
				getCurrentActivity().showOfflineMode();
				if (AppConfig.cloudEnabled && !CloudSync.isRunning()) {
					CloudSync.start();
				}
			} else if (appState.getStatus() == 1) {
				P4PActivity.appInitOnline = true;
				if (AppConfig.cloudEnabled && !CloudSync.isRunning()) {
					CloudSync.start();
				}
			}
		}
		EventBus.post("evAppInitDone", appState);
		// initApp clears initListener on every call, so the current activity normally receives the
		// result.
		if (initListener == null) {
			if (getCurrentActivity() != null) {
				getCurrentActivity().onAppInitDone(appState);
			}
		} else {
			initListener.onAppInit(appState);
		}
		// Only "COUPON" in-app messages are shown directly. The activity then lays out any new
		// messages on the UI thread, after re-checking that an activity still exists.
		if (AppConfig.inappMessagesMode != 0 && getCurrentActivity() != null && getCurrentActivity().isActive() && appState != null && appState.hasInappMessages()) {
			List<InappMessage> list = InappMessageManager.getInstance().getMessages();
			for (int i = 0; i < list.size(); i++) {
				InappMessage message = list.get(i);
				if (message.getType().equals("COUPON")) {
					showInappMessage(message);
				}
			}
			getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (App.this.getCurrentActivity() != null) {
						App.this.getCurrentActivity().layoutShowNewInappMessages(null);
					}
				}
			});
		}
		if (AppConfig.helloMessagesMode != 0 && getCurrentActivity() != null && getCurrentActivity().isActive()) {
			getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (App.this.getCurrentActivity() != null) {
						App.this.getCurrentActivity().layoutShowNewHelloMessages(null);
					}
				}
			});
		}
	}

	public void notifyDocAccessUpdated() {
		EventBus.post("evDocAccessUpdated", (Object) null);
	}

	public Product.Texts createProductTexts() {
		return new Product.Texts(getText(R.string.product_singlepurchase),
				getText(R.string.product_probeabo_day), getText(R.string.product_probeabo_days),
				getText(R.string.product_abo_xdays), getText(R.string.product_abo_month),
				getText(R.string.product_abo_xmonths), getText(R.string.product_abo_year));
	}

	protected abstract String getMainProcessName();

	public File getStorageDir() {
		return getApplicationContext().getExternalFilesDir(null);
	}

	public P4PActivity getCurrentActivity() {
		return currentActivity;
	}

	public int getAutoDeleteOldIssuesDays() {
		return getPrefs().getInt("autoDeleteOldIssuesDays", defaultAutoDeleteDays);
	}

	public SharedPreferences getBackupPrefs() {
		return getSharedPreferences("backup_appPreferences", 0);
	}

	public Class<?> getLauncherActivityClass() {
		return launcherActivityClass;
	}

	public AppState getAppState() {
		return appState;
	}

	/**
	 * Shows a popup offering to wait or exit while app initialisation takes too long.
	 */
	class InitTimeoutTask extends ActivityRunnable {
		/**
		 * Shows the wait-or-exit popup while init is unfinished. After finish(), the same runnable
		 * runs again on the UI thread and cancels the popup.
		 */
		AlertDialog dialog;
		boolean finished = false;

		@Override
		protected void onRun() {
			try {
				if (!finished) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.appInitTimeoutPopupMsg);
					builder.setPositiveButton(R.string.appInitTimeoutPopupWaitOpt,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							try {
								// Waiting reschedules this same task for another timeout period.
								App.this.getCurrentActivity().scheduleTask(App.this.initTimeoutTask, AppConfig.initTimeout);
							} catch (Throwable e) {}
						}
					});
					builder.setNegativeButton(R.string.appInitTimeoutPopupExitOpt,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							try {
								// Exit runs only while an init task exists. It first takes that
								// task's monitor, so it cannot exit while another thread holds it.
								AsyncJob<Boolean, Void, AppState> task = App.this.initTask;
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
		 * Reruns this task on the UI thread so the open popup is cancelled there.
		 */
		public void finish() {
			finished = true;
			activity.runOnUiThread(this);
		}
	}

	public interface InitListener {
		void onAppInit(AppState state);
	}
}
