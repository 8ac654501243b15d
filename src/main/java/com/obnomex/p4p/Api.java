package com.obnomex.p4p;

import com.obnomex.p4p.model.Product2;
import com.obnomex.p4p.model.ProductGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static client of the purchase and entitlement server. Every call is a signed form POST to a URL
 * named by the app config, and every answer is a JSON object whose keys are the field names of
 * the result types below. Dates go as "yyyy-MM-dd".
 */
public class Api {

	/**
	 * The outcome of a call: success when the server answered with a readable object, and the
	 * parsed answer.
	 */
	public static class VerificationResult<T> {
		public boolean success;
		public boolean valid;
		public T data;
	}

	/**
	 * A product granted to the user for a publication (issueId -1) or a single issue, over one or
	 * more periods. Kind 1 is a single issue. A grant from a coupon carries the coupon code.
	 */
	public static class Entitlement {
		public String code;
		public int publicationId;
		public int issueId;
		public int kind;
		public String productId;
		public Vector<Grant> grants = new Vector<Grant>();
	}

	public static class Grant {
		public Date start;
		public int days;
	}

	/**
	 * The server's view of a purchase. success: the purchase is valid; temporary: the check could
	 * not be made now; date and expiryDate span the access it grants.
	 */
	public static class PurchaseUpdate {
		public boolean success;
		public boolean temporary;
		public int status;
		public int issueId;
		public int publicationId;
		public int days;
		public int orderId;
		public Date date;
		public Date expiryDate;
		public String trackingInfo;
		public String transactionId;
		public String purchaseToken;
		public String price;
		public String currency;
		public Vector<Entitlement> entitlements;

		/**
		 * Valid, and not expired before today.
		 */
		public boolean isActive() {
			return success && (expiryDate == null || !expiryDate.before(new Date()));
		}
	}

	public static class LoginResult {
		public boolean success;
		public boolean accountMerged;
		public boolean userChanged;
		public boolean pending;
		public String userId;
		public String ssoData;
	}

	/**
	 * A trial subscription the server found for a publication.
	 */
	public static class ProbeResult {
		public boolean found;
		public String productId;
		public Date startDate;
	}

	/**
	 * The outcome of a check of the app id: valid, whether the check was optional, and the app id
	 * the server knows for this device, which may have changed.
	 */
	public static class Result {
		public boolean valid;
		public boolean optional;
		public boolean appIdChanged;
		public String appId;
	}

	public static class Status {
		public boolean success;
	}

	public static class AccountData {
		public boolean success;
		public String token;
		public Vector<Entitlement> entitlements;
	}

	public static class PendingStatus {
		public boolean confirmed;
	}

	private static final String PENDING_PREFIX = "PrintAbo.";

	/**
	 * Parameters without a value are left out.
	 */
	private static JSONObject post(String url, Map<String, String> params) throws Exception {
		params.values().removeAll(java.util.Collections.singleton((String) null));
		P4PHttp.HttpResponse response = App.getInstance().getHttp().postSigned(url).addBodyParams(params).asString().execute();
		if (!response.isSuccessful() || response.getStatusCode() != 200) {
			throw new Exception("request failed: " + response.getStatusCode(), response.getError());
		}
		return new JSONObject(response.getBody());
	}

	private static SimpleDateFormat dateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}

	private static String format(Date date) {
		return date == null ? null : dateFormat().format(date);
	}

	private static Date parseDate(JSONObject json, String key) throws Exception {
		return json.has(key) ? dateFormat().parse(json.getString(key)) : null;
	}

	private static Vector<Entitlement> parseEntitlements(JSONArray array) throws Exception {
		Vector<Entitlement> result = new Vector<Entitlement>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			Entitlement entitlement = new Entitlement();
			entitlement.publicationId = json.getInt("publicationId");
			entitlement.issueId = json.optInt("issueId", -1);
			entitlement.kind = json.optInt("kind");
			entitlement.code = json.optString("code", null);
			entitlement.productId = json.getString("productId");
			JSONArray grants = json.optJSONArray("grants");
			for (int g = 0; grants != null && g < grants.length(); g++) {
				Grant grant = new Grant();
				grant.start = parseDate(grants.getJSONObject(g), "start");
				grant.days = grants.getJSONObject(g).getInt("days");
				entitlement.grants.add(grant);
			}
			result.add(entitlement);
		}
		return result;
	}

	private static PurchaseUpdate parsePurchaseUpdate(JSONObject json) throws Exception {
		PurchaseUpdate update = new PurchaseUpdate();
		update.success = json.optBoolean("success");
		update.temporary = json.optBoolean("temporary");
		update.status = json.optInt("status");
		update.issueId = json.optInt("issueId");
		update.publicationId = json.optInt("publicationId");
		update.days = json.optInt("days");
		update.orderId = json.optInt("orderId");
		update.date = parseDate(json, "date");
		update.expiryDate = parseDate(json, "expiryDate");
		update.trackingInfo = json.optString("trackingInfo", null);
		update.transactionId = json.optString("transactionId", null);
		update.purchaseToken = json.optString("purchaseToken", null);
		update.price = json.optString("price", null);
		update.currency = json.optString("currency", null);
		update.entitlements = parseEntitlements(json.optJSONArray("entitlements"));
		return update;
	}

	/**
	 * The entitlements of the current user (data: a Vector of Entitlement).
	 */
	public static VerificationResult<Vector<Entitlement>> loadEntitlements(String url) {
		VerificationResult<Vector<Entitlement>> result = new VerificationResult<Vector<Entitlement>>();
		try {
			result.data = parseEntitlements(post(url, new HashMap<String, String>()).getJSONArray("entitlements"));
			result.success = true;
		} catch (Throwable t) {
			result.success = false;
		}
		return result;
	}

	/**
	 * Verifies a store purchase of a product for periods periods from start, for a publication
	 * and the issue at the start.
	 */
	public static VerificationResult<PurchaseUpdate> verifyPurchase(String productId, int periods, int publicationId, int issueId, Date start, String token,
			String apiKey, String receipt, String signature, String price, String currency) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("productId", productId);
		params.put("periods", Integer.toString(periods));
		params.put("publicationId", Integer.toString(publicationId));
		params.put("issueId", Integer.toString(issueId));
		params.put("start", format(start));
		params.put("token", token);
		params.put("apiKey", apiKey);
		params.put("receipt", receipt);
		params.put("signature", signature);
		params.put("price", price);
		params.put("currency", currency);
		return verify(App.getInstance().getState().getConfig().getPaymentsBuyV2(), params);
	}

	/**
	 * Verifies a store purchase of a bundle; the answer lists the entitlements it grants.
	 */
	public static VerificationResult<PurchaseUpdate> verifyBundle(Product2 bundle, String token, String apiKey, String receipt, String signature, String price,
			String currency) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("productId", bundle.getProductId());
		params.put("token", token);
		params.put("apiKey", apiKey);
		params.put("receipt", receipt);
		params.put("signature", signature);
		params.put("price", price);
		params.put("currency", currency);
		return verify(App.getInstance().getState().getConfig().getPaymentsBuyV2(), params);
	}

	private static VerificationResult<PurchaseUpdate> verify(String url, Map<String, String> params) {
		VerificationResult<PurchaseUpdate> result = new VerificationResult<PurchaseUpdate>();
		try {
			result.data = parsePurchaseUpdate(post(url, params));
			result.success = true;
		} catch (Throwable t) {
			result.success = false;
		}
		return result;
	}

	/**
	 * Asks whether the user id is still the one the server knows for this device.
	 */
	public static VerificationResult<LoginResult> checkLogin(String url, String userId) {
		VerificationResult<LoginResult> result = new VerificationResult<LoginResult>();
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("userId", userId);
			JSONObject json = post(url, params);
			LoginResult login = new LoginResult();
			login.success = json.optBoolean("success");
			login.accountMerged = json.optBoolean("accountMerged");
			login.userChanged = json.optBoolean("userChanged");
			login.pending = json.optBoolean("pending");
			login.userId = json.optString("userId", null);
			login.ssoData = json.optString("ssoData", null);
			result.data = login;
			result.success = true;
		} catch (Throwable t) {
			result.success = false;
		}
		return result;
	}

	/**
	 * Confirms that the device now uses the new user id instead of the old one.
	 */
	public static void confirmLogin(String url, String newUserId, String oldUserId) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("userId", newUserId);
			params.put("oldUserId", oldUserId);
			post(url, params);
		} catch (Throwable t) {
		}
	}

	private static Map<String, String> params(String... keysAndValues) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	/**
	 * The entitlements a coupon code grants (data), with valid set when the code is accepted.
	 */
	public static VerificationResult<Vector<Entitlement>> loadList(String code) {
		VerificationResult<Vector<Entitlement>> result = new VerificationResult<Vector<Entitlement>>();
		try {
			JSONObject json = post(App.getInstance().getState().getConfig().getCouponCheck(), params("code", code));
			result.valid = json.optBoolean("valid");
			result.data = parseEntitlements(json.optJSONArray("entitlements"));
			result.success = true;
		} catch (Throwable t) {
			result.success = false;
		}
		return result;
	}

	public static VerificationResult<Vector<Entitlement>> verify(String code) {
		return loadList(code);
	}

	private static VerificationResult<Status> status(String url, Map<String, String> params) {
		VerificationResult<Status> result = new VerificationResult<Status>();
		try {
			Status status = new Status();
			status.success = post(url, params).optBoolean("success");
			result.data = status;
			result.success = true;
		} catch (Throwable t) {
			result.success = false;
		}
		return result;
	}

	/**
	 * Removes the app id token from all devices.
	 */
	public static VerificationResult<Status> check(String url, String token, String deviceKey) {
		return status(url, params("token", token, "deviceKey", deviceKey));
	}

	/**
	 * Removes the user from this device.
	 */
	public static VerificationResult<Status> checkUser(String url, String userName, String deviceKey) {
		return status(url, params("userName", userName, "deviceKey", deviceKey));
	}

	/**
	 * Registers the app id of this device; the answer carries the app id token and its
	 * entitlements.
	 */
	public static VerificationResult<AccountData> fetchAccount(String url, String status, String deviceKey) {
		VerificationResult<AccountData> result = new VerificationResult<AccountData>();
		try {
			JSONObject json = post(url, params("status", status, "deviceKey", deviceKey));
			AccountData account = new AccountData();
			account.success = json.optBoolean("success");
			account.token = json.optString("token", null);
			account.entitlements = parseEntitlements(json.optJSONArray("entitlements"));
			result.data = account;
			result.success = true;
		} catch (Throwable t) {
			result.success = false;
		}
		return result;
	}

	/**
	 * Checks the app id of this device with the server. An unanswered check yields null.
	 *
	 * @param optional whether the app may go on without a valid app id
	 */
	public static Result registerDevice(String url, boolean optional) {
		try {
			return parseResult(post(url, params("optional", optional ? "1" : "0")), optional);
		} catch (Throwable t) {
			return null;
		}
	}

	private static Result parseResult(JSONObject json, boolean optional) {
		Result result = new Result();
		result.valid = json.optBoolean("valid");
		result.optional = json.optBoolean("optional", optional);
		result.appIdChanged = json.optBoolean("appIdChanged");
		result.appId = json.optString("appId", null);
		return result;
	}

	/**
	 * The device check (see registerDevice) for a product group and a page of it.
	 */
	public static VerificationResult<Result> loadPage(int groupId, String page) {
		VerificationResult<Result> result = new VerificationResult<Result>();
		try {
			result.data = parseResult(post(App.getInstance().getState().getConfig().getRegisterDeviceUrl(), params("groupId", Integer.toString(groupId), "page", page)), false);
			result.success = true;
		} catch (Throwable t) {
			result.success = false;
		}
		return result;
	}

	/**
	 * Asks whether the device may start a trial subscription of the product in the group.
	 */
	public static VerificationResult<ProbeResult> checkAbo(int groupId, String productId) {
		VerificationResult<ProbeResult> result = new VerificationResult<ProbeResult>();
		try {
			JSONObject json = post(App.getInstance().getState().getConfig().getPaymentsProbeAbo(), params("groupId", Integer.toString(groupId), "productId", productId));
			ProbeResult probe = new ProbeResult();
			probe.found = json.optBoolean("found");
			probe.productId = json.optString("productId", productId);
			probe.startDate = parseDate(json, "startDate");
			result.data = probe;
			result.success = true;
		} catch (Throwable t) {
			result.success = false;
		}
		return result;
	}

	/**
	 * Asks a group's verification URL whether a print subscription order is confirmed.
	 */
	public static VerificationResult<PendingStatus> checkPendingPurchase(String productCode, String orderNumber, String url, ProductGroup group, String deviceId) {
		VerificationResult<PendingStatus> result = new VerificationResult<PendingStatus>();
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("productCode", productCode);
			params.put("orderNumber", orderNumber);
			params.put("groupId", Integer.toString(group.getGroupId()));
			params.put("deviceId", deviceId);
			PendingStatus status = new PendingStatus();
			status.confirmed = post(url, params).optBoolean("confirmed");
			result.data = status;
			result.success = true;
		} catch (Throwable t) {
			result.success = false;
		}
		return result;
	}

	/**
	 * The product id of a pending print subscription: "PrintAbo.code.number.id".
	 */
	public static String buildPendingProductId(String productCode, String orderNumber, int id) {
		return PENDING_PREFIX + productCode + "." + orderNumber + "." + id;
	}

	/**
	 * Product code and order number of a pending print subscription id, or null when the id has
	 * another form.
	 */
	public static String[] parsePendingProductId(String productId) {
		if (productId == null || !productId.startsWith(PENDING_PREFIX)) {
			return null;
		}
		String[] parts = productId.substring(PENDING_PREFIX.length()).split("\\.");
		if (parts.length < 2) {
			return null;
		}
		return new String[]{parts[0], parts[1]};
	}
}
