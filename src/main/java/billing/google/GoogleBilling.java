/*
 * Wraps the Play in-app billing service (version 3 of its binder interface) behind the
 * BillingLibrary API, covering purchasing, loading product details and restoring owned items. The
 * constructor binds the remote service, and the ServiceConnection stores the binder in service and
 * records whether "subs" and "inapp" billing report 0, which gates startPurchase. A purchase takes
 * two calls that share the single pendingPurchase slot: startPurchase claims it through
 * beginPurchase and launches the buy intent with request code 8119, then onActivityResult checks
 * payload and signature, may consume the item, and finishPurchase reports and frees the slot.
 * Product queries and restores run as AsyncTasks that page through the service and report to
 * listeners, and restoreTask keeps launchFlow from starting a second restore while one runs.
 */
package billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.AppConfig2;
import com.obnomex.paylib.google.PurchaseBridge;
import com.obnomex.paylib.google.billing.Base64Util;
import com.obnomex.paylib.google.billing.BillingException;

import lib.billing.BillingLibrary;
import lib.billing.Product;
import lib.billing.Product.ProductType;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PayLib wrapper for the Google Play Billing API3 implementation.
 */
public class GoogleBilling extends BillingLibrary {

	/**
	 * Shared by every truncateToDay call, which sets it and then reads the result back from it.
	 */
	private static Calendar calendar = Calendar.getInstance();
	/**Remote Google Play Service connector */
	volatile IInAppBillingService service;

	/**
	 * When true, getBuyIntent and the owned-item consume ask for PurchaseBridge.TEST_SKU instead
	 * of the real sku, onActivityResult skips verifyPurchase, and every successful purchase is
	 * consumed.
	 */
	private boolean testMode = false;

	/**
	 * Written only by the service connection callbacks; while false, startPurchase returns null
	 * for every product. Both become true together when "subs" reports 0, without a separate
	 * "inapp" query.
	 */
	protected boolean inAppSupported = false;
	protected boolean subsSupported = false;

	protected String publicKey;

	/**
	 * At most one purchase is in flight: beginPurchase sets it only when null, finishPurchase
	 * clears it.
	 */
	protected PurchaseRequest pendingPurchase = null;

	/**
	 * A single background thread, so queryInventory tasks on newer API levels run one after
	 * another.
	 */
	Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Non-null while a restore runs; launchFlow refuses to start another until onPostExecute
	 * clears it.
	 */
	protected RestoreTask restoreTask = null;

	/**Constructs new instance of PayLibGoogleApi3 with given publicKey and given context
	 *
	 * @param context       Context used for billing operations
	 * @param publicKey     public key for auto purchase verification
	 * @param isTestVersion true: purchases use the test SKU, skip the signature verification and are consumed afterwards.
	 */
	public GoogleBilling(Context context, String publicKey, boolean isTestVersion) {
		super(context);
		this.testMode = isTestVersion;
		this.publicKey = publicKey;

		// Binding completes asynchronously, so service is usually still null on return; an early
		// startPurchase binds again and returns null.
		bindService();
	}

	/**
	 * Returns midnight of the given instant in the default time zone, e.g. 14:37:05.123 becomes
	 * 00:00:00.000 of the same day.
	 */
	public static Date truncateToDay(Date date) {

		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	/**
	 * Gets Pre order token: KEY-[time]
	 * Starts purchase for the item to the caller callback
	 *
	 * @return ordered request id
	 */
	@Override
	public String startPurchase(final Activity parentActivity, PurchaseCallback callback, Product item, Object payload) {
		// Returns null when the service is not bound yet (after starting a bind), for a
		// subscription without subs support, or when in-app billing is unsupported.
		if (service == null) {
			bindService();
			return null;//init failed
		} else if (item.getType() == ProductType.SUBSCRIPTION && !subsSupported) {
			return null;//unsupported
		} else if (!inAppSupported) {
			return null;//unsupported
		}

		try {
			String sku = item.getSku();
			if (item.getType() == ProductType.SUBSCRIPTION) {
				sku = resolveConfigKey(sku);
			}

			// The request id is the sku, a dash and the current millis, e.g. "gold" at 1234 gives
			// "gold-1234"; it is also sent as the developer payload.
			String requestId = sku + "-" + System.currentTimeMillis();

			// Fails when another purchase already holds pendingPurchase, so the caller gets null.
			if (!beginPurchase(requestId, callback, item, payload)) {
				return null;
			}

			item.setToken(sku);

			// The last argument is the developer payload that onActivityResult compares with the
			// returned developerPayload; a bundle without RESPONSE_CODE reads as 6.
			Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), testMode ? PurchaseBridge.TEST_SKU : sku, item.getType() == ProductType.SUBSCRIPTION ? "subs" : "inapp", requestId);
			int response = buyIntentBundle.getInt("RESPONSE_CODE", 6);

			// For an owned consumable, FindAndConsumeTask consumes it in the background while this
			// attempt is reported as failed, so the user must buy again.
			if (response == 7/*ITEM_ALREADY_OWNED*/) {
				// the item is already owned: a consumable one is consumed so it can be bought again
				if (item.getType() == ProductType.CONSUMABLE) {
					new FindAndConsumeTask().execute(testMode ? PurchaseBridge.TEST_SKU : sku);
				}

				finishPurchase(false, null, null);
				return null;
			} else if (response != 0) {
				return null;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

			// The result reaches the Activity with request code 8119 and must be passed on to
			// onActivityResult here; the three zeros are the flag mask, flag values and extra
			// flags.
			parentActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 8119, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));

			return requestId;
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return null;
	}

	@Override
	public void queryInventory(ProductsCallback listener, List<String> itemIds, String uiKey) {
		AsyncTask<Void, Void, List<Product>> task = new LoadItemsTask(itemIds, listener);
		// executeOnExecutor exists only from API level 11, so older devices fall back to execute.
		if (Build.VERSION.SDK_INT <= 10) {
			task.execute((Void) null);
		} else {
			task.executeOnExecutor(executor, (Void) null);
		}
	}

	/**Wraps up the purchase
	 */
	protected synchronized void finishPurchase(boolean success, String orderID, String productID) {
		// Stores orderID as the item description and productID as its title, then passes the
		// request id held in sku to the callback; anything thrown here, including a null slot, is
		// swallowed.
		try {
			pendingPurchase.item.setDescription(orderID);
			pendingPurchase.item.setTitle(productID);
			pendingPurchase.callback.onPurchaseComplete(this.pendingPurchase.sku, this.pendingPurchase.item, success,
					this.pendingPurchase.payload);

			EventBus.post(success?
					"evPayLibPurchaseSuccess" :
					"evPayLibPurchaseFailed",
					pendingPurchase.payload
			);

		} catch (Throwable t) {
		}

		// Cleared even when the callback threw, so the next beginPurchase can succeed.
		pendingPurchase = null;
	}

	/**Continues checking and processing purchase procedures. Verifies and consumes purchase
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// False tells the caller this result belongs to another request; true means it was handled
		// here.
		if (requestCode != 8119) {
			return false;
		}

		try {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 6);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// resultCode -1 is Activity.RESULT_OK; cancellations and missing extras fall to the
			// failure branch.
			if ((resultCode == -1) && (responseCode == 0) && (purchaseData != null) && (dataSignature != null)) {

				// Malformed JSON throws JSONException, which reaches the catch below and reports
				// failure.
				PurchaseData pd = new PurchaseData(pendingPurchase.itemType, purchaseData, dataSignature);

				/* check the developer payload */
				boolean success = false;
				// Only a payload equal to the request id from startPurchase counts, binding the
				// result to this pending request.
				if (pendingPurchase.sku.equals(pd.developerPayload)) {
					/* verify the signature unless in test mode */
					if (testMode || verifyPurchase(publicKey, purchaseData, dataSignature)) {
						/* consume the item so it can be bought again in the future */

						success = true;
						// Consumption runs in the background after success is decided, so it is
						// reported before the consume finishes.
						if (pendingPurchase.item.getType() == ProductType.CONSUMABLE || testMode) {
							new ConsumeTask(pd.purchaseToken).execute((Void) null);
						}
					}
				}

				/* notify and clean up */
				finishPurchase(success, pd.orderId, pd.purchaseToken);
			} else {
				finishPurchase(false, null, null);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			// Also reached when data is null, since getIntExtra then throws.
			finishPurchase(false, null, null);
		}

		return true;
	}

	@Override
	public boolean launchFlow(BillingListener billingListener, Object payload) {
		// One restore at a time; a second call returns false until the running task's
		// onPostExecute.
		if (restoreTask != null) {
			return false; // another restore is in progress
		} else {
			restoreTask = new RestoreTask(billingListener, payload);
			restoreTask.execute((Void) null);
			return true;
		}
	}

	/**
	 * Synchronized on this, like finishPurchase, so claiming and clearing the slot cannot
	 * interleave.
	 */
	protected synchronized boolean beginPurchase(String requestId, PurchaseCallback callback, Product item, Object payload) {
		if (pendingPurchase != null) {
			return false;
		}

		pendingPurchase = new PurchaseRequest(requestId, callback, item, payload);
		return true;
	}

	/**Verifies purchase by public key given & data returned from the server.
	 * @param publicKey base64 encoded public key.
	 */
	protected boolean verifyPurchase(String publicKey, String signedData, String signature) {
		// Both signature checks must pass; any exception, including from decodePublicKey or Base64
		// decoding, yields false.
		if (signedData == null) {
			return false;
		}

		try {
			if (TextUtils.isEmpty(signature)) {
				return false;
			}

			PublicKey key = decodePublicKey(publicKey);

			if (!verifySignature(key, signedData, signature)) return false;
			if (!verifyViaReflection(signedData.getBytes(), key, Base64Util.decode(signature)))
				return false;

			return true;
		} catch (Throwable t) {
		}

		return false;
	}

	/**Verifies if public key and datas matches.
	 */
	protected boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
		try {
			// The algorithm name comes from AppConfig2; the listed checked exceptions give false,
			// while runtime exceptions reach the caller's catch.
			java.security.Signature sig = java.security.Signature.getInstance(AppConfig2.AppConstants.SIGNATURE_ALGORITHM);
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());
			if (!sig.verify(Base64Util.decode(signature))) {
				return false;
			} else return true;
		} catch (NoSuchAlgorithmException | InvalidKeyException
				| SignatureException | BillingException e) {
		}
		return false;
	}

	/**Verifies the signature a second time, with the classes and methods looked up by reflection
	 */
	protected boolean verifyViaReflection(byte[] data, Object publicKey, byte[] signature) {
		try {
			// Looks up a verifier and a key type from AppConfig2 constants, creates the verifier
			// through a factory method, then registers the key, passes the data and verifies the
			// signature in that order.
			Class<?> verifier = Class.forName(AppConfig2.AppConstants.VERIFIER_CLASS);
			Class<?> signatureVerifier = Class.forName(AppConfig2.AppConstants.CALLBACK_CLASS);
			Object instance = verifier.getDeclaredMethod(AppConfig2.AppConstants.FACTORY_METHOD, String.class).invoke(this, AppConfig2.AppConstants.SIGNATURE_ALGORITHM);

			Method addKeyMethod = instance.getClass().getMethod(AppConfig2.AppConstants.REGISTER_METHOD, signatureVerifier);

			Method verifyMethod1 = instance.getClass().getMethod(AppConfig2.AppConstants.SET_DATA_METHOD, Class.forName(AppConfig2.AppConstants.DATA_CLASS));

			Method verifyMethod2 = instance.getClass().getMethod(AppConfig2.AppConstants.VERIFY_METHOD, Class.forName(AppConfig2.AppConstants.DATA_CLASS));

			addKeyMethod.invoke(instance, publicKey);
			verifyMethod1.invoke(instance, data);

			// Only a Boolean.FALSE result fails here; a null result throws and is caught as false,
			// any other value counts as success.
			if (verifyMethod2.invoke(instance, signature).equals(Boolean.FALSE)) return false;

		} catch (Throwable t) {
			return false;
		}

		return true;
	}

	@Override
	public synchronized void dispose() {
		// Unbinds only while connected; failures of unbindService are ignored.
		if (serviceConnection != null && service != null) {
			try {
				context.unbindService(serviceConnection);
			} catch (Throwable t) {
			}
		}
	}


	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IInAppBillingService.Stub.asInterface(binder);

			String packageName = context.getPackageName();
			// Both flags are reset first, so a RemoteException while probing leaves them false.
			subsSupported = inAppSupported = false;
			try {
				if (service.isBillingSupported(3, packageName, "subs") == 0) {
					subsSupported = inAppSupported = true ;
				} else if (service.isBillingSupported(3, packageName, "inapp") == 0) {
					inAppSupported = true;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With service null, the next startPurchase binds again instead of buying.
			service = null;
			subsSupported = inAppSupported = false;
		}
	};

	/**
	 * Polls every 50 ms for up to 2000 ms, at most 40 waits; wait releases the monitor, so other
	 * synchronized methods can run meanwhile. Returns false when no connection arrived in time.
	 */
	protected synchronized boolean waitForService() {
		if (service != null) {
			return true;
		}

		long dt = 2000;

		while (dt > 0) {
			try {
				this.wait(50);
			} catch (Throwable t) {
			}
			dt -= 50;

			if (service != null) {
				return true;
			}
		}

		return false;
	}

	protected synchronized void bindService() {
		if (service != null) {
			return;
		}

		Intent serviceIntent = new Intent(AppConfig2.AppConstants.PAYMENT_ACTION);
		serviceIntent.setPackage(AppConfig2.AppConstants.PLAY_SERVICE_PACKAGE);
		// Binds only if a service resolves for the action and package from AppConfig2; otherwise
		// logs and posts evPayLibInitFailed.
		List<ResolveInfo> list = context.getPackageManager().queryIntentServices(serviceIntent, 0);

		if(!list.isEmpty()) {
			context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			Log.e("PayLib", "PayLibGoogleApi3->no Play service to bind!");
			EventBus.post(
					"evPayLibInitFailed",
					"PayLibGoogleApi3->no Play service to bind!");
		}
	}

	/**Base64 public key decoder
	 */
	protected PublicKey decodePublicKey(String publicKeyBase64) {
		// Checked exceptions are rethrown unchecked: a missing algorithm as RuntimeException, a
		// bad key or bad Base64 as IllegalArgumentException.
		try {
			byte[] decodbytes = Base64Util.decode(publicKeyBase64);
			KeyFactory keyFactory = KeyFactory.getInstance(AppConfig2.AppConstants.KEY_FACTORY_ALGORITHM);
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodbytes));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			throw new IllegalArgumentException(e);
		} catch (BillingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Parsed fields of one purchase JSON string; valid needs a non-empty productId, purchase token
	 * and signature.
	 */
	class PurchaseData {
		String	rawJson;
		String	purchaseToken;
		String	signature;
		String	productId;
		String	orderId;
		long	purchaseTime;
		String	developerPayload;

		boolean	valid = false;

		public PurchaseData(String itemType, String jsonData, String signature) throws JSONException {
			rawJson = jsonData;
			JSONObject json = new JSONObject(rawJson);

			orderId = json.optString("orderId");
			json.optString("packageName");
			productId = json.optString("productId");
			purchaseTime = json.optLong("purchaseTime");
			json.optInt("purchaseState");

			developerPayload = json.optString("developerPayload");
			// Prefers "token" and falls back to "purchaseToken"; optString gives an empty string
			// when both are absent, which makes valid false.
			purchaseToken = json.optString("token", json.optString("purchaseToken"));
			this.signature = signature;

			valid = !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(purchaseToken) && !TextUtils.isEmpty(this.signature);
		}
	}

	/**
	 * sku holds the request id rather than the product sku; itemType is "subs" for subscriptions
	 * and "inapp" for every other product type.
	 */
	protected class PurchaseRequest {

		protected PurchaseRequest(String requestId, PurchaseCallback callback, Product item, Object payload) {
			this.sku = requestId;
			this.callback = callback;
			this.item = item;
			this.payload = payload;

			this.itemType = (item.getType() == ProductType.SUBSCRIPTION ? "subs" : "inapp");
		}

		PurchaseCallback	callback;
		Product item;
		Object payload;
		String sku;
		String	itemType;
	}

	/**
	 * finds the owned inapp purchase of an item and consumes it
	 */
	protected class FindAndConsumeTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Pages through owned in-app purchases with the continuation token and consumes the first
		 * whose SKU matches ignoring case; true only when consumePurchase returns 0, and a bad
		 * page or exception gives false.
		 */
		@Override
		protected Boolean doInBackground(String... itemId) {
			try {
				String sku = itemId[0];
				String cont = null;
				do {
					Bundle ownedBundle = service.getPurchases(3, context.getPackageName(), "inapp", cont);

					// A page is usable only with RESPONSE_CODE 0 and all three parallel lists
					// present.
					if (ownedBundle.getInt("RESPONSE_CODE", 6) != 0 || !ownedBundle.containsKey("INAPP_PURCHASE_ITEM_LIST") || !ownedBundle.containsKey("INAPP_PURCHASE_DATA_LIST") || !ownedBundle.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
						return false;
					}

					ArrayList<String> ownedSkus = ownedBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> purchaseDataList = ownedBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = ownedBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

					// The three lists are parallel, so index i links a SKU to its JSON and
					// signature.
					for (int i = 0; i < ownedSkus.size(); i++) {
						if (ownedSkus.get(i).equalsIgnoreCase(sku)) {

							String jsonData = purchaseDataList.get(i);
							String signature = signatureList.get(i);
							PurchaseData pd = new PurchaseData("inapp", jsonData, signature);

							if (service.consumePurchase(3, context.getPackageName(), pd.purchaseToken) == 0) {//OK
								return true;
							} else {
								return false;
							}
						}
					}
					// A null or empty continuation token ends the paging.
					cont = ownedBundle.getString("INAPP_CONTINUATION_TOKEN");
				} while (!TextUtils.isEmpty(cont));
			} catch (Throwable t) {
			}

			return false;
		}
	}

	/* service call procedure as AsyncTask */

	protected class ConsumeTask extends AsyncTask<Void, Void, Boolean> {
		protected String token;

		protected ConsumeTask(String token) {
			this.token = token;
		}

		@Override
		protected Boolean doInBackground(Void... unused) {
			try {
				// True only when the service returns 0; an unbound service or remote failure gives
				// false.
				return (service.consumePurchase(3, context.getPackageName(), token) == 0);
			} catch (Throwable t) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// nothing to do
		}
	}

	/**
	 * Sorts ids into in-app and subscription lists at construction, queries getSkuDetails in
	 * batches of at most 20 per type in the background, and hands the collected Products to the
	 * listener on the UI thread.
	 */
	protected class LoadItemsTask extends AsyncTask<Void, Void, List<Product>> {
		protected BillingLibrary.ProductsCallback listener;
		protected ArrayList<String> inAppIds = new ArrayList<String>();
		protected ArrayList<String> subsIds = new ArrayList<String>();

		protected LoadItemsTask(List<String> itemIds, ProductsCallback listener) {
			for (String itemId : itemIds) {
				// Without a SKU mapper ids are lowercased; with one they are mapped through toSku,
				// and hasConfigKey then decides whether an id is a subscription.
				if (getSkuMapper() == null) {
					itemId = itemId.toLowerCase();
				} else {
					itemId = getSkuMapper().toSku(itemId);
				}

				if (hasConfigKey(itemId)) {
					subsIds.add(resolveConfigKey(itemId));
				} else {
					inAppIds.add(itemId);
				}
			}

			this.listener = listener;
		}

		@Override
		protected List<Product> doInBackground(Void... params) {
			// split the requests into bundles of at most 20 items

			ArrayList<ArrayList<String>> splitRequests = new ArrayList<ArrayList<String>>();
			// For 45 ids the batches are [0,20), [20,40) and [40,45); cnt is already capped, so
			// the ternary end bound equals i + cnt.
			for (int i = 0; i < inAppIds.size(); i += 20) {
				int cnt = inAppIds.size() - i;

				if (cnt > 20) {
					cnt = 20;
				}
				splitRequests.add(new ArrayList<String>(inAppIds.subList(i, (i + cnt < inAppIds.size() ? i + cnt : inAppIds.size()))));
			}

			// load inapp items

			List<Product> items = new ArrayList<Product>();

			for (ArrayList<String> idList : splitRequests) {
				try {
					// Its return value is not checked; if the service is still null, the call
					// below throws and this batch is logged and skipped.
					waitForService();
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", idList);
					Bundle skuDetails = service.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
					// getInt without a default reads an absent RESPONSE_CODE as 0.
					if (skuDetails.getInt("RESPONSE_CODE") == 0) {
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
						Iterator iterator = responseList.iterator();
						while (iterator.hasNext()) {
							String thisResponse = ((String) iterator.next());
							JSONObject object = new JSONObject(thisResponse);

							String sku = object.getString("productId");
							String price = object.getString("price");
							String title = object.getString("title");
							String description = object.getString("description");
							String type = object.getString("type");

							if (getSkuMapper() != null) {
								sku = getSkuMapper().toKey(sku);
							}

							// The type is "subs" for SUBSCRIPTION and anything else maps to
							// ENTITLED.
							Product item = new Product(sku, type.equals("subs") ? Product.ProductType.SUBSCRIPTION : Product.ProductType.ENTITLED, false);
							item.setProductId(title);
							item.setCurrencyCode(description);

							try {
								// Micros are divided by one million, e.g. 1990000 becomes 1.99.
								double orderPriceValueMicros = Double.parseDouble(object.getString("price_amount_micros"));
								item.setPriceInfo(price, object.getString("price_currency_code"), orderPriceValueMicros / 1000000.0);
							} catch (Throwable t) {
								// Used when price_amount_micros or the currency is missing or
								// unparsable, defaulting the currency to "EUR" and the micros to
								// "0".
								item.setPriceInfoFromString(price,
										object.optString("price_currency_code", "EUR"),
										object.optString("price_amount_micros", "0")
								);
							}

							items.add(item);
						}
					}
				} catch (Throwable t) {
					// A failed batch is logged and skipped; later batches still load.
					Log.e("PayLib", "LoadItemDataTask.doInBackground(...) for " + idList, t);
				}
			}

			// The list is reused for the subscription batches, split the same way.
			splitRequests.clear();

			for (int i = 0; i < subsIds.size(); i += 20) {
				int cnt = subsIds.size() - i;

				if (cnt > 20) {
					cnt = 20;
				}

				splitRequests.add(new ArrayList<String>(subsIds.subList(i, (i + cnt < subsIds.size() ? i + cnt : subsIds.size()))));
			}

			// load subs items

			for (ArrayList<String> idList : splitRequests) {
				try {
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", idList);
					Bundle skuDetails = service.getSkuDetails(3, context.getPackageName(), "subs", querySkus);

					if (skuDetails.getInt("RESPONSE_CODE") == 0) {
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

						for (String thisResponse : responseList) {
							JSONObject object = new JSONObject(thisResponse);

							String sku = object.getString("productId");
							// stripSuffix runs before any toKey mapping, the same order
							// RestoreTask uses for subscriptions.
							sku = stripSuffix(sku);
							String price = object.getString("price");
							String title = object.getString("title");
							String description = object.getString("description");
							String type = object.getString("type");

							if (getSkuMapper() != null) {
								sku = getSkuMapper().toKey(sku);
							}

							Product item = new Product(sku, type.equals("subs") ? Product.ProductType.SUBSCRIPTION : Product.ProductType.ENTITLED, false);
							item.setProductId(title);
							item.setCurrencyCode(description);

							try {
								double orderPriceValueMicros = Double.parseDouble(object.getString("price_amount_micros"));
								item.setPriceInfo(price, object.getString("price_currency_code"), orderPriceValueMicros / 1000000.0);
							} catch (Throwable t) {
								item.setPriceInfoFromString(price,
										object.optString("price_currency_code", "EUR"),
										object.optString("price_amount_micros", "0")
								);
							}

							items.add(item);
						}
					}
				} catch (Throwable t) {
				}
			}

			return items;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so a bind started here can finish while
			// the in-app batches wait.
			if (service == null) {
				bindService();
			}
		}

		@Override
		protected void onPostExecute(List<Product> result) {

			try {
				// Exceptions thrown by the listener are swallowed.
				listener.onProductsLoaded(result);
			} catch (Throwable t) {
			}
		}
	}

	protected class RestoreTask extends AsyncTask<Void, Void, Boolean> {
		protected BillingListener listener;
		protected Object payload;

		public RestoreTask(BillingListener billingListener, Object payload) {
			this.listener = billingListener;
			this.payload = payload;
		}

		@Override
		protected Boolean doInBackground(Void... nothing) {
			// Counts purchases that passed verification and had complete data, across both types.
			int count = 0;
			// true once at least one page of purchases was read completely
			boolean billingSupported = false;

			try {
				waitForService();

				String cont = null;
				do {
					// restore inapp purchases

					Bundle ownedBundle = service.getPurchases(3, context.getPackageName(), "inapp", cont);

					// A bad page ends paging for this type but keeps purchases already reported;
					// subscriptions are still queried.
					if ((ownedBundle.getInt("RESPONSE_CODE", 6) != 0) || !ownedBundle.containsKey("INAPP_PURCHASE_ITEM_LIST") || !ownedBundle.containsKey("INAPP_PURCHASE_DATA_LIST") || !ownedBundle.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
						break;
					}

					ArrayList<String> purchaseDataList = ownedBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = ownedBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

					for (int i = 0; i < purchaseDataList.size(); i++) {
						String purchaseData = purchaseDataList.get(i);
						String signature = signatureList.get(i);

						// Every restored purchase is signature-checked, even in test mode, unlike
						// onActivityResult.
						if (!verifyPurchase(publicKey, purchaseData, signature)) {
							continue;
						}

						PurchaseData pd = new PurchaseData("inapp", purchaseData, signature);

						if (!pd.valid) {
							continue;
						}

						count++;

						// The listener runs on the background thread; the key is the productId
						// mapped through toKey when a mapper is set.
						listener.onPurchaseResult(getSkuMapper() != null ? getSkuMapper().toKey(pd.productId) : pd.productId, pd.developerPayload, payload,
								pd.orderId, pd.purchaseToken, pd.productId);
					}

					cont = ownedBundle.getString("INAPP_CONTINUATION_TOKEN");
					// Set only after a whole page was read, so a first-page failure for both types
					// reports false.
					billingSupported = true;
				} while (!TextUtils.isEmpty(cont));

				// restore subs

				cont = null;

				do {
					Bundle ownedBundle = service.getPurchases(3, context.getPackageName(), "subs", cont);

					if ((ownedBundle.getInt("RESPONSE_CODE", 6) != 0) || !ownedBundle.containsKey("INAPP_PURCHASE_ITEM_LIST") || !ownedBundle.containsKey("INAPP_PURCHASE_DATA_LIST") || !ownedBundle.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
						break;
					}

					ArrayList<String> purchaseDataList = ownedBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = ownedBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

					for (int i = 0; i < purchaseDataList.size(); i++) {
						String purchaseData = purchaseDataList.get(i);
						String signature = signatureList.get(i);

						if (!verifyPurchase(publicKey, purchaseData, signature)) {
							continue;
						}

						PurchaseData pd = new PurchaseData("subs", purchaseData, signature);
						if (!pd.valid) {//incomplete purchase data
							continue;
						}
						String productId = pd.productId;
						productId = stripSuffix(productId);
						if (getSkuMapper() != null) {
							productId = getSkuMapper().toKey(productId);
						}
						count++;
						// The purchase time is truncated to midnight before reporting, and the
						// sixth argument is always null.
						listener.onSubscriptionResult(productId, pd.developerPayload, payload, pd.orderId, truncateToDay(new Date(pd.purchaseTime)), null, pd.purchaseToken, pd.productId);
					}

					cont = ownedBundle.getString("INAPP_CONTINUATION_TOKEN");
					billingSupported = true;
				} while (!TextUtils.isEmpty(cont));

				// Reported from the background thread; the Boolean result is null, and
				// onPostExecute ignores it.
				listener.onSetupResult(billingSupported, count);
				return null;
			} catch (Throwable thr) {
			}
			// Reached only after an exception, reporting false with the count gathered so far.
			listener.onSetupResult(false, count);
			return null;
		}

		@Override
		protected void onPreExecute() {
			if (service == null) {
				bindService();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread after the task, letting launchFlow start a new restore.
			restoreTask = null;
		}
	}
}
