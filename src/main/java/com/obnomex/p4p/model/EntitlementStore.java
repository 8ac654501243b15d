package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.CacheManager;
import com.obnomex.p4p.DeviceIdentity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Persistent store of purchase records (orders, subscriptions, trials and pending purchases).
 *
 * It implements {@link com.obnomex.p4p.model.EntitlementProvider} so that other components can query entitlement status in a uniform way;
 * further providers can be registered and are consulted as well.
 */
public class EntitlementStore extends com.obnomex.util.SectionStore implements EntitlementProvider {
	protected Vector<SubscriptionRecord> subscriptions = new Vector<>();
	protected Vector<PendingPurchase> pendingPurchases = new Vector<>();
	protected Vector<SubscriptionRecord> trialRecords = new Vector<>();

	protected HashSet<Date> ignoredDates = new HashSet<>();
	protected HashMap<Integer, OrderRecord> ordersById = null;

	protected HashMap<Integer, OrderRecord> expiredOrders = new HashMap<>();
	protected HashSet<Integer> consumedOrderIds = new HashSet<>();
	protected ArrayList<EntitlementProvider> providers = new ArrayList<>();
	protected HashSet<String> knownProductIds = new HashSet<>();

	/**
	 * Represents a resolved date range for an access period.
	 *
	 * Contains start and end dates; derived from product type and release date.
	 *
	 */
	public static class Period {
		public final Date start;
		public final Date end;

		protected Period(Date sStart, Date sEnd, int days) {
			this.start = sStart;
			this.end = sEnd;
		}

		/**
		 * Splits the time from start up to end into consecutive periods of the given number of
		 * days; the last one may reach past end. Always at least one period.
		 */
		public static List<Period> split(Date start, Date end, int days) {
			List<Period> periods = new ArrayList<>();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(start);
			do {
				Date from = calendar.getTime();
				calendar.add(Calendar.DAY_OF_YEAR, days);
				periods.add(new Period(from, calendar.getTime(), days));
			} while (days > 0 && calendar.getTime().before(end));
			return periods;
		}
	}

	/**
	 * A pending purchase identified by product code and order number, kept until it is confirmed or dropped.
	 *
	 */
	public static class PendingPurchase extends PurchaseRecord {
		int serverId;
		String productCode;
		String orderNumber;

		PendingPurchase(int id, int serverId, String productCode, String orderNumber, Date purchaseDate) {
			this.id = id;
			this.serverId = serverId;
			this.productId = com.obnomex.p4p.Api.buildPendingProductId(productCode, orderNumber, id);
			this.purchaseDate = purchaseDate;
			this.transactionId = this.productId;
			this.productCode = productCode;
			this.orderNumber = orderNumber;
		}

		PendingPurchase(DataInput in) throws IOException {
			this.id = in.readInt();
			this.serverId = in.readInt();
			this.productId = in.readUTF();
			this.purchaseDate = new Date(in.readLong());
			this.acknowledged = in.readBoolean();

			// productCode and orderNumber are not serialized. They are rebuilt from productId, and
			// if parsing returns null they stay null.
			this.transactionId = this.productId;
			String[] codeAndNumber = com.obnomex.p4p.Api.parsePendingProductId(productId);
			if (codeAndNumber != null) {
				this.productCode = codeAndNumber[0];
				this.orderNumber = codeAndNumber[1];
			}
		}

		/** Serialize to output stream. */
		protected void write(DataOutput out) throws IOException {
			out.writeInt(this.id);
			out.writeInt(this.serverId);
			out.writeUTF(this.productId);
			out.writeLong(this.purchaseDate.getTime());
			out.writeBoolean(this.acknowledged);
		}

		/** @return `true` if this purchase is still within the cache's max-age window. */
		public synchronized boolean isWithinWindow(Date date) {
			// Both bounds are strict. A purchase dated exactly at `date`, or after it, is outside
			// the window. Example: with a max age of 86,400,000 ms, a purchase one hour before
			// `date` is inside the window; one 25 hours before is not.
			long diff = date.getTime() - this.purchaseDate.getTime();
			return (diff > 0 && diff < com.obnomex.p4p.AppConfig.instance.cacheMaxAgeMillis);
		}

		/** Update the purchase date (set to the server date once confirmed). */
		public synchronized void setPurchaseDate(Date date) {
			this.purchaseDate = date;
		}

		/** @return the catalog product code. */
		public synchronized String getProductCode() {
			return productCode;
		}

		/** @return the server-side document id. */
		public synchronized int getServerId() {
			return serverId;
		}

		/** @return the purchase order number. */
		public synchronized String getOrderNumber() {
			return orderNumber;
		}

		/** @return `true` if the purchase date lies in the future or is older than {@link com.obnomex.p4p.AppConfig#refreshIntervalMillis}. */
		public synchronized boolean needsRefresh() {
			// A negative diff means the stored date lies ahead of the server date, which also
			// forces a refresh.
			long diff = DeviceIdentity.getInstance().getServerDate().getTime() - purchaseDate.getTime();
			return (diff < 0 || diff > com.obnomex.p4p.AppConfig.instance.refreshIntervalMillis);
		}
	}

	/**
	 * A single order (transaction) record for one document.
	 *
	 */
	public static class OrderRecord extends PurchaseRecord {
		int orderId;

		OrderRecord(int groupId, int orderId, Date releaseDate, String productId, String transactionId, String gpToken, String originalStoreProductId, String priceAmount, String priceCurrency) {
			this.id = groupId;
			this.orderId = orderId;
			this.purchaseDate = releaseDate;
			this.productId = productId;
			this.transactionId = (transactionId == null ? "" : transactionId);
			this.gpToken = gpToken;
			this.originalStoreProductId = originalStoreProductId;
			this.priceAmount = priceAmount;
			this.priceCurrency = priceCurrency;
		}

		OrderRecord(DataInput in) throws IOException {
			this.id = in.readInt();
			this.orderId = in.readInt();
			this.purchaseDate = new Date(in.readLong());
			this.productId = in.readUTF();
			// A stored string that is not JSON is taken as the plain transaction id; see
			// parseFromJson.
			parseFromJson(in.readUTF());
			this.acknowledged = in.readBoolean();
		}

		public synchronized void applyUpdate(com.obnomex.p4p.Api.PurchaseUpdate pd) {
			this.purchaseDate = pd.date;
			this.acknowledged = true;

			if (!pd.isActive()) {
				// The entry is removed by pd.orderId from the order map of the store returned by
				// App.getInstance(), after this record was updated.
				App.getInstance().getPurchaseStore().ordersById.remove(pd.orderId);
			}
		}

		protected void write(DataOutput out) throws IOException {
			out.writeInt(this.id);
			out.writeInt(this.orderId);
			out.writeLong(this.purchaseDate.getTime());
			out.writeUTF(this.productId);
			// The JSON holds transactionId, gpToken, store product id and price. writeUTF throws
			// if the encoded string exceeds 65,535 bytes, and save then returns false.
			out.writeUTF(toJson());
			out.writeBoolean(this.acknowledged);
		}

		public synchronized int getOrderId() {
			return orderId;
		}
	}

	/**
	 * A subscription record covering a time period.
	 *
	 * Grants access to a document group between its start and expiry date; without an expiry date it is open-ended.
	 *
	 */
	public static class SubscriptionRecord extends PurchaseRecord {
		int days;
		Date expiryDate;

		public SubscriptionRecord(int groupId, String productId, int days, Date start, Date end, String transactionId, String gpToken, String originalStoreProductId, String priceAmount, String priceCurrency) {
			this.id = groupId;
			this.productId = productId;
			this.days = days;
			this.purchaseDate = start;
			this.expiryDate = end;
			this.transactionId = (transactionId == null ? "" : transactionId);
			this.gpToken = gpToken;
			this.originalStoreProductId = originalStoreProductId;
			this.priceAmount = priceAmount;
			this.priceCurrency = priceCurrency;

			daysBetween(this.purchaseDate, this.expiryDate == null ? DeviceIdentity.getInstance().getServerDate() : this.expiryDate);
		}

		public SubscriptionRecord(DataInput in) throws IOException {
			this.id = in.readInt();
			this.days = in.readInt();
			this.purchaseDate = new Date(in.readLong());
			this.expiryDate = new Date(in.readLong());
			this.productId = in.readUTF();
			parseFromJson(in.readUTF());
			this.acknowledged = in.readBoolean();

			daysBetween(this.purchaseDate, this.expiryDate);
		}

		public synchronized void applyUpdate(com.obnomex.p4p.Api.PurchaseUpdate pd) {
			// A null update date becomes the epoch, so purchaseDate stays non-null for writeTo and
			// isActiveOn.
			this.purchaseDate = (pd.date == null ? new Date(0) : pd.date);
			int expiryUpdated = pd.days;
			this.expiryDate = pd.expiryDate;
			this.acknowledged = true;

			// The record is removed from the store returned by App.getInstance(), after its fields
			// have been updated.
			if (!pd.isActive()) {
				App.getInstance().getPurchaseStore().subscriptions.remove(this);
			}
		}

		/** Serialize to output stream. */
		public synchronized void writeTo(DataOutput out) throws IOException {
			out.writeInt(this.id);
			out.writeInt(this.days);
			out.writeLong(this.purchaseDate.getTime());
			out.writeLong(this.expiryDate.getTime());
			out.writeUTF(this.productId);
			out.writeUTF(toJson());
			out.writeBoolean(this.acknowledged);
		}

		/** @return `true` if the subscription period includes `date`; without an expiry date every date from the start on counts. */
		public synchronized boolean isActiveOn(Date date) {
			// The start date is inclusive and the expiry date exclusive. A record with a null
			// purchase date is never active.
			return (
					(this.purchaseDate != null) &&
							(this.expiryDate != null || this.purchaseDate == null ?
										!date.before(this.purchaseDate) && date.before(this.expiryDate) :
										!date.before(this.purchaseDate)
							)
			);
		}

		/** @return the expiry date of the subscription. */
		public synchronized Date getExpiryDate() {
			return this.expiryDate;
		}

		/** @return the period (in days). */
		public synchronized int getDays() {
			return this.days;
		}
	}

	/**
	 * Base purchase record (order, subscription, or pending purchase).
	 *
	 * Contains the common fields and methods shared by all records: product ID, transaction ID, purchase date, Google Play token, price and
	 * the JSON form of the store details.
	 *
	 */
	public abstract static class PurchaseRecord {
		protected int id;
		protected String productId;
		protected Date purchaseDate;
		protected String transactionId;
		protected String gpToken;             // Google Play purchase token
		protected String originalStoreProductId;
		protected String priceAmount;
		protected String priceCurrency;
		protected boolean acknowledged = false;

		/** Mark this record as acknowledged. */
		public synchronized void acknowledge() {
			this.acknowledged = true;
		}

		/** Parse additional fields from JSON string. */
		protected void parseFromJson(String json) {
			try {
				JSONObject obj = new JSONObject(json);
				this.transactionId = obj.optString("transactionId", "");
				this.gpToken = obj.optString("gpToken", null);
				this.originalStoreProductId = obj.optString("originalStoreProductId", null);
				this.priceAmount = obj.optString("priceAmount", null);
				this.priceCurrency = obj.optString("priceCurrency", null);
			} catch (Exception e) {
				// On failure only transactionId is set. The other fields keep whatever values they
				// already had.
				this.transactionId = json; // not JSON: the value is the plain transaction ID
			}
		}

		/** Serialize to JSON string. */
		protected String toJson() {
			try {
				JSONObject obj = new JSONObject();
				obj.put("transactionId", this.transactionId);
				obj.put("gpToken", this.gpToken);
				obj.put("originalStoreProductId", this.originalStoreProductId);
				obj.put("priceAmount", this.priceAmount);
				obj.put("priceCurrency", this.priceCurrency);
				return obj.toString();
			} catch (Exception e) {
				// This fallback string is read back by parseFromJson as a plain transaction id.
				return this.transactionId;
			}
		}

		public synchronized String getGpToken() {
			return gpToken;
		}

		public synchronized int getId() {
			return id;
		}

		public synchronized String getOriginalStoreProductId() {
			return originalStoreProductId;
		}

		public synchronized String getPriceAmount() {
			return priceAmount;
		}

		public synchronized String getPriceCurrency() {
			return priceCurrency;
		}

		/** @return the product ID. */
		public synchronized String getProductId() {
			return this.productId;
		}

		/** @return the date stored with this purchase record. */
		public synchronized Date getPurchaseDate() {
			return this.purchaseDate;
		}

		/** @return the store transaction ID. */
		public synchronized String getTransactionId() {
			return transactionId;
		}

		/** @return `true` if the purchase has been acknowledged. */
		public synchronized boolean isAcknowledged() {
			return this.acknowledged;
		}

		/** Reset the acknowledged flag to `false`. */
		public synchronized void resetAcknowledged() {
			this.acknowledged = false;
		}
	}

	/**
	 * Construct a new EntitlementStore; the stored records are read later by {@link #ensureLoaded()}.
	 */
	public EntitlementStore(String channel, byte[] pdfHeader) {
		super(channel, pdfHeader);
		setAutoLoad(false);
	}

	/** Calculate the number of days between two dates, rounded to nearest integer. */
	public static int daysBetween(Date d1, Date d2) {
		// Rounding absorbs 23- and 25-hour days. Example: midnight to midnight across a 23-hour
		// day is 0.958 days, which rounds to 1. The result is negative when d2 is before d1.
		return (int) Math.round((d2.getTime() - d1.getTime()) / 86400000.0d);
	}

	/**
	 * Compute the access period for a product and purchase date.
	 *
	 * Calculates absolute start/end dates based on product type and document release date. For PROBE_ABO, uses the group's trial period. For
	 * SINGLE_PURCHASE, grants 1-day access. For ABO_XDAYS, uses the product's configured period.
	 *
	 * @param p the product
	 * @param purchaseDate the purchase date
	 * @param document the reference document (for trial period and release date)
	 * @return a Period with start and end dates
	 */
	public static Period createPeriod(Product p, Date purchaseDate, PdfDocument document) {
		// The end is counted from the purchase day at midnight, in the default time zone. A type
		// missing from the switch leaves the end at that midnight.
		Calendar cEnd = Calendar.getInstance();
		cEnd.setTime(purchaseDate);
		clearTime(cEnd);

		switch (p.getType()) {
			case PROBE_ABO:
				int days = document.getGroup().getProperties().getTrialDays();
				cEnd.add(Calendar.DAY_OF_YEAR, days);
				break;
			case SINGLE_PURCHASE:
				cEnd.add(Calendar.DAY_OF_YEAR, 1);
				break;
			case ABO_XDAYS:
				days = p.getPeriod();
				cEnd.add(Calendar.DAY_OF_YEAR, days);
				break;
			case ABO_30:
				// Calendar clamps month arithmetic to the last valid day, so 31 Jan plus one month
				// gives the last day of February.
				cEnd.add(Calendar.MONTH, 1);
				break;
			case ABO_60:
				cEnd.add(Calendar.MONTH, 2);
				break;
			case ABO_90:
				cEnd.add(Calendar.MONTH, 3);
				break;
			case ABO_180:
				cEnd.add(Calendar.MONTH, 6);
				break;
			case ABO_365:
				cEnd.add(Calendar.YEAR, 1);
				break;
		}

		Calendar cStart = Calendar.getInstance();
		// The start is the earlier of purchase date and release date. Example: release 1 Mar,
		// purchase 15 Mar 14:30, ABO_30 gives a start of 1 Mar 00:00 and an end of 15 Apr 00:00,
		// so the day count is 45.
		cStart.setTime(purchaseDate.after(document.getReleaseDate()) ? document.getReleaseDate() : purchaseDate);
		clearTime(cStart);

		// A single purchase always counts as one day, even when the start moved back to an earlier
		// release date.
		int diff = (p.getType() == Product.ProductType.SINGLE_PURCHASE ? 1 : daysBetween(cStart.getTime(), cEnd
				.getTime()));

		return new Period(cStart.getTime(), cEnd.getTime(), diff);
	}

	/** Zero out the time components of a Calendar (hour, minute, second, millisecond). */
	public static void clearTime(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	// region Subscriptions

	/**
	 * Add a subscription from a Product plan.
	 *
	 * Convenience method that extracts productId and period from a Product, then delegates to {@link #addSubscriptionWithProduct}.
	 *
	 */
	public synchronized EntitlementStore.SubscriptionRecord addSubscriptionFromPlan(ProductGroup group, Product product, Date receiptDate, Date expiryDate, String transactionId, String gpToken, String originalStoreProductId) {
		return addSubscriptionWithProduct(group, product.getProductId(), product.getPeriod(), receiptDate, expiryDate, transactionId, gpToken, originalStoreProductId);
	}

	/**
	 * Add an acknowledged subscription for a product ID and period without saving.
	 *
	 */
	public synchronized SubscriptionRecord addSubscriptionWithProduct(ProductGroup group, String productId, int period, Date receiptDate, Date expiryDate, String transactionId, String gpToken, String originalStoreProductId) {
		int id = group.getEffectiveId();
		SubscriptionRecord sp = new SubscriptionRecord(id, productId, period, receiptDate, expiryDate, transactionId, gpToken, originalStoreProductId, null, null);
		this.subscriptions.add(sp);
		this.knownProductIds.add(sp.productId);
		// The record is marked acknowledged at once. The caller must call save to persist it.
		sp.acknowledge();

		return sp;
	}

	/**
	 * Add a subscription with explicit price fields and save.
	 *
	 * @return the record, or null if saving failed
	 */
	public synchronized EntitlementStore.SubscriptionRecord addSubscription(ProductGroup group, Product product, Date receiptDate, Date expiryDate, String transactionId, String gpToken, String originalStoreProductId, String priceAmount, String priceCurrency) {
		int id = group.getEffectiveId();
		SubscriptionRecord sp = new SubscriptionRecord(id, product.getProductId(), product.getPeriod(), receiptDate, expiryDate, transactionId, gpToken, originalStoreProductId, priceAmount, priceCurrency);
		this.subscriptions.add(sp);
		this.knownProductIds.add(sp.productId);

		// The record stays in the list even when saving fails and null is returned.
		if (save())
			return sp;
		return null;
	}

	/**
	 * Find an active subscription record for a group at a given date.
	 *
	 * @param group the group
	 * @param date the date to check
	 * @return the record if one exists; null otherwise
	 */
	public synchronized EntitlementStore.SubscriptionRecord findSubscription(ProductGroup group, Date date) {
		int gId = group.getEffectiveId();
		for (SubscriptionRecord sRecord : subscriptions) {
			if (sRecord.getId() != gId)
				continue;
			if (sRecord.isActiveOn(date))
				return sRecord;
		}

		return null;
	}

	/**
	 * Check whether a subscription of the given product covers the whole range from `start` to `end` for the group.
	 *
	 */
	public synchronized boolean hasSubscriptionCovering(ProductGroup group, Product product, Date start, Date end) {
		int id = group.getEffectiveId();
		for (SubscriptionRecord sRecord : subscriptions) {
			// When verification is required, unacknowledged records are skipped. The range check
			// includes both the purchase date and the expiry date.
			if (!sRecord.getProductId().equals(product.getProductId()) || com.obnomex.p4p.AppConfig.isServerVerification() && !sRecord.isAcknowledged())
				continue;
			// A bundle product covers every group that the bundle lists, even when the record
			// belongs to another group.
			if (com.obnomex.p4p.AppConfig.bundlesEnabled && App.getInstance().getState() != null && App.getInstance().getState().getBundles() != null
					&& App.getInstance().getState().getBundles().getBundle(sRecord.getProductId()) != null) {
				Product2 bundle = App.getInstance().getState().getBundles().getBundle(sRecord.getProductId());
				if (bundle != null && bundle.coversGroup(id) && !start.before(sRecord.getPurchaseDate()) && !end.after(sRecord.getExpiryDate()))
					return true;
			}
			if (!start.before(sRecord.getPurchaseDate()) && !end.after(sRecord.getExpiryDate())
					&& (sRecord.getId() == id || group.hasProduct(sRecord.getProductId())))
				return true;
		}
		return false;
	}

	/** @return `true` if a subscription for the group (directly, via its products or via a bundle) is active at `date`. */
	public synchronized boolean hasActiveSubscription(ProductGroup group, Date date) {
		int id = group.getEffectiveId();
		for (SubscriptionRecord sRecord : subscriptions) {
			if (com.obnomex.p4p.AppConfig.isServerVerification() && !sRecord.isAcknowledged())
				continue;
			if (com.obnomex.p4p.AppConfig.bundlesEnabled && App.getInstance().getState() != null && App.getInstance().getState().getBundles() != null
					&& App.getInstance().getState().getBundles().getBundle(sRecord.getProductId()) != null) {
				Product2 bundle = App.getInstance().getState().getBundles().getBundle(sRecord.getProductId());
				if (bundle != null && bundle.coversGroup(id) && sRecord.isActiveOn(date))
					return true;
			}
			// Besides its own group id, a record counts when its product id is one of the group's
			// products.
			if (sRecord.isActiveOn(date) && (sRecord.getId() == id || group.hasProduct(sRecord.getProductId())))
				return true;
		}
		return false;
	}

	/** Remove acknowledged subscriptions and rebuild the known product IDs from the remaining ones. */
	public synchronized void removeAcknowledgedSubscriptions() {
		Iterator<SubscriptionRecord> it = this.subscriptions.iterator();
		while (it.hasNext()) {
			PurchaseRecord rec = it.next();
			if (rec.isAcknowledged()) {
				it.remove();
				// Removing an id may drop one that a remaining record still uses, so the loop
				// below adds back the ids of the remaining records.
				this.knownProductIds.remove(rec.getProductId());
			}
		}
		for (SubscriptionRecord rec : this.subscriptions) {
			this.knownProductIds.add(rec.getProductId());
		}
	}

	// endregion

	// region Orders

	/**
	 * Add a document order (one-time purchase).
	 *
	 * Computes the orderId from the document's parent (or the document itself), registers the order and saves.
	 *
	 */
	public synchronized OrderRecord addOrder(Product2 product, String transactionId, String gpToken, String originalStoreProductId, String priceAmount, String priceCurrency) {
		PdfDocument o = product.getDocument();

		// Orders are keyed by the parent id when it is non-negative, otherwise by the document's
		// own id. All documents sharing a parent therefore share one entry, and a new order
		// replaces the old one.
		int orderId = o.getParentId() < 0 ? o.getId() : o.getParentId();
		int id = o.getGroup().getEffectiveId();

		OrderRecord sp = new OrderRecord(id, orderId, o.getReleaseDate(), product.getProductId(), transactionId, gpToken, originalStoreProductId, priceAmount, priceCurrency);
		this.ordersById.put(orderId, sp);
		this.knownProductIds.add(sp.productId);

		if (save())
			return sp;

		return null;
	}

	/**
	 * Add a document order for a product; keeps the acknowledged state of a previous order for the same document.
	 *
	 */
	public synchronized OrderRecord addOrderForPlan(PdfDocument document, Product product, String transactionId, String gpToken, String originalStoreProductId, String priceAmount, String priceCurrency) {
		int orderId = document.getParentId() < 0 ? document.getId() : document.getParentId();
		int id = document.getGroup().getEffectiveId();

		OrderRecord sp = new OrderRecord(id, orderId, document.getReleaseDate(), product.getProductId(), transactionId, gpToken, originalStoreProductId, priceAmount, priceCurrency);
		// The acknowledged state of the replaced order is carried over. addOrder does not do this,
		// so its new record starts unacknowledged.
		PurchaseRecord oldOrder = ordersById.get(orderId);

		if (oldOrder != null && oldOrder.isAcknowledged())
			sp.acknowledge();

		this.ordersById.put(orderId, sp);
		this.knownProductIds.add(sp.productId);

		if (save())
			return sp;

		return null;
	}

	/** @return `true` if the document has a recorded order (an acknowledged one when verification is required). */
	public synchronized boolean hasOrder(PdfDocument document) {
		PurchaseRecord order = this.ordersById.get(document.getParentId() < 0 ? document.getId() : document.getParentId());
		if (order != null) {
			if (com.obnomex.p4p.AppConfig.isServerVerification())
				return order.isAcknowledged();
			return true;
		}
		return false;
	}

	/** Remove acknowledged orders and rebuild the known product IDs from the remaining ones. */
	public synchronized void removeAcknowledgedOrders() {
		Iterator<OrderRecord> it = this.ordersById.values().iterator();
		while (it.hasNext()) {
			PurchaseRecord rec = it.next();
			if (rec.isAcknowledged()) {
				it.remove();
				// As with subscriptions, ids of the orders still present are added back after the
				// removal.
				this.knownProductIds.remove(rec.getProductId());
			}
		}
		for (OrderRecord rec : this.ordersById.values()) {
			this.knownProductIds.add(rec.getProductId());
		}
	}

	// endregion

	// region Purchase lookup

	/**
	 * Find a purchase record by transaction ID.
	 *
	 * Searches subscriptions, then orders.
	 *
	 */
	public synchronized PurchaseRecord findByProductId(String transactionId) {
		// This matches by transaction id, not product id. Subscriptions are searched before
		// orders, and pending purchases are not searched.
		for (SubscriptionRecord sPurchase : this.subscriptions) {
			if (sPurchase.getTransactionId().equals(transactionId))
				return sPurchase;
		}

		for (OrderRecord sPurchase : this.ordersById.values()) {
			if (sPurchase.getTransactionId().equals(transactionId))
				return sPurchase;
		}

		return null;
	}

	/**
	 * Find a purchase record by product ID and date.
	 *
	 * @param productId the product ID
	 * @param date the date
	 * @return the matching record; null if not found
	 */
	public synchronized PurchaseRecord findByProductIdAndDate(String productId, Date date) {
		for (SubscriptionRecord sPurchase : this.subscriptions) {
			// Dates must match to the millisecond. Product ids are compared ignoring case.
			if (!sPurchase.getPurchaseDate().equals(date))
				continue;
			if (sPurchase.getProductId().equalsIgnoreCase(productId))
				return sPurchase;
		}

		for (OrderRecord sPurchase : this.ordersById.values()) {
			if (!sPurchase.getPurchaseDate().equals(date))
				continue;
			if (sPurchase.getProductId().equalsIgnoreCase(productId))
				return sPurchase;
		}

		return null;
	}

	/**
	 * Find a PendingPurchase record by productId by iterating passed pending records.
	 *
	 */
	public synchronized PendingPurchase findPendingPurchase(String productId, List<PendingPurchase> records) {
		for (PendingPurchase pending : records) {
			if (pending.getProductId().equals(productId)) {
				return pending;
			}
		}

		return null;
	}

	/** @return subscriptions, trials and pending purchases active at the given date, plus all orders and expired orders. */
	public synchronized Vector<PurchaseRecord> getRecordsActiveOn(Date date) {
		Vector<PurchaseRecord> data = new Vector<>();
		for (SubscriptionRecord sPurchaseData : this.subscriptions) {
			if (sPurchaseData.isActiveOn(date))
				data.add(sPurchaseData);
		}
		for (SubscriptionRecord sPurchaseData : this.trialRecords) {
			if (sPurchaseData.isActiveOn(date))
				data.add(sPurchaseData);
		}
		for (PendingPurchase sPurchaseData : this.pendingPurchases) {
			if (sPurchaseData.isWithinWindow(date)) {
				data.add(sPurchaseData);
			}
		}

		// Orders and expired orders are included whatever the date; only subscriptions, trials and
		// pending purchases are filtered.
		for (Integer id : this.ordersById.keySet()) {
			PurchaseRecord rec = ordersById.get(id);
			data.add(rec);
		}
		for (Integer id : this.expiredOrders.keySet()) {
			PurchaseRecord rec = expiredOrders.get(id);
			data.add(rec);
		}

		return data;
	}

	// endregion

	// region Pending purchases

	/**
	 * Check all pending purchases that are due for a refresh with the server.
	 *
	 * A confirmed pending purchase gets the server date as its new purchase date; all others are removed from the store.
	 *
	 * @param state application state (used to look up groups)
	 */
	public synchronized void verifyPendingPurchases(com.obnomex.p4p.AppState state) {
		// This loop works on a copy of the due records, so removePendingPurchase can change
		// pendingPurchases while the loop is running.
		Vector<PendingPurchase> due = getPendingPurchasesNeedingRefresh();
		ProductGroup group = null;
		for (int i = 0; i < due.size(); i++) {
			PendingPurchase pending = due.get(i);
			// The group from the previous iteration is reused when the ids match, which saves a
			// lookup for consecutive records of the same group.
			if (group == null || group.getGroupId() != pending.getId()) {
				group = state.getCatalog().getIssue(pending.getId());
			}
			if (group != null) {
				String[] urls = group.getProperties().getVerificationUrls();
				String[] deviceIds = DeviceIdentity.getInstance().getServerUrls(group);
				boolean confirmed = false;
				// A failed response stops trying the remaining URLs for this device id and moves
				// on to the next device id. A confirmed status ends both loops.
				for (int d = 0; !confirmed && d < deviceIds.length; d++) {
					String deviceId = deviceIds[d];
					try {
						for (int u = 0; u < urls.length; u++) {
							com.obnomex.p4p.Api.VerificationResult response = com.obnomex.p4p.Api.checkPendingPurchase(pending.getProductCode(), pending.getOrderNumber(), urls[u], group, deviceId);
							if (!response.success) {
								break;
							}
							if (((com.obnomex.p4p.Api.PendingStatus) response.data).confirmed) {
								confirmed = true;
								break;
							}
						}
					} catch (Throwable t) {
					}
				}
				if (confirmed) {
					// A confirmed record gets the server date as its purchase date. This restarts
					// both its max-age window and its refresh interval.
					pending.setPurchaseDate(DeviceIdentity.getInstance().getServerDate());
					continue;
				}
			}
			// This runs both when the group cannot be found and when no device id confirmed the
			// purchase, so such records are dropped.
			removePendingPurchase(pending);
		}
		// The store is saved only when at least one record was due, whether it was confirmed or
		// removed.
		if (due.size() > 0) {
			save();
		}
	}

	/** Remove a pending purchase record from the store. */
	public synchronized void removePendingPurchase(PendingPurchase pending) {
		this.pendingPurchases.remove(pending);
	}

	/**
	 * Add an acknowledged order for a document and product ID without saving.
	 *
	 */
	public synchronized void addPurchaseForOrder(final PdfDocument document, String productId, String transactionId, String gpToken, String originalStoreProductId) {
		int orderId = document.getParentId() < 0 ? document.getId() : document.getParentId();
		addOrderRecord(document.getGroup(), orderId, document.getReleaseDate(), productId, transactionId, gpToken, originalStoreProductId);
	}

	/** Add an acknowledged order for a document and product without saving. */
	public synchronized void addPurchase(final PdfDocument document, Product product, String transactionId, String gpToken, String originalStoreProductId) {
		addPurchaseForOrder(document, product.getProductId(), transactionId, gpToken, originalStoreProductId);
	}

	/**
	 * Add a new acknowledged order record.
	 *
	 */
	public synchronized void addOrderRecord(ProductGroup group, final int orderId, Date receiptDate, String productId, String transactionId, String gpToken, String originalStoreProductId) {
		final int id = group.getEffectiveId();
		OrderRecord sp = new OrderRecord(id, orderId, receiptDate, productId, transactionId, gpToken, originalStoreProductId, null, null);
		this.ordersById.put(orderId, sp);
		this.knownProductIds.add(sp.productId);
		// The record is marked acknowledged and replaces any order with the same key. Nothing is
		// saved here.
		sp.acknowledge();
	}

	/**
	 * Add a new pending purchase record.
	 *
	 */
	public synchronized void addPendingRecord(ProductGroup group, String productCode, String orderNumber, Date currentDate) {
		final int id = group.getEffectiveId();
		// The server id stored is the id of the group's latest document. The record starts
		// acknowledged and is not saved here.
		PendingPurchase pending = new PendingPurchase(id, group.getLatestDocument().getId(), productCode, orderNumber, currentDate);
		this.pendingPurchases.add(pending);
		// The pending product id is built from product code, order number and group id, and it
		// also serves as the transaction id.
		this.knownProductIds.add(pending.productId);
		pending.acknowledge();
	}

	// endregion

	// region Ignored dates

	/** Clear all ignored dates. */
	public synchronized void clearIgnoredDates() {
		this.ignoredDates.clear();
	}

	// endregion

	// region Providers

	/**
	 * Register an external entitlement provider.
	 *
	 * If the provider is new, it is added to the chain. The store queries providers via {@link com.obnomex.p4p.model.EntitlementProvider} interface
	 * for additional entitlement logic.
	 *
	 * @param provider the provider to register
	 * @return `true` if added (and new); false if already registered
	 */
	public synchronized boolean addProvider(EntitlementProvider provider) {
		// Duplicates are detected with equals, so an equal provider is not registered twice.
		if (!this.providers.contains(provider)) {
			this.providers.add(provider);
			return true;
		}
		return false;
	}

	/** Remove a registered provider. */
	public synchronized boolean removeProvider(EntitlementProvider provider) {
		return this.providers.remove(provider);
	}

	/** Remove all providers. */
	public synchronized void clearProviders() {
		this.providers.clear();
	}

	/** @return `true` if an order, pending purchase, subscription, other access rule or consumed marker covers the document. */
	@Override
	public synchronized boolean isEntitled(PdfDocument o) {
		if (hasOrder(o))
			return true;
		if (hasPendingRecord(o.getGroup(), DeviceIdentity.getInstance().getServerDate()))
			return true;
		if (hasActiveSubscription(o.getGroup(), o.getReleaseDate()))
			return true;
		if (hasAccess(o))
			return true;
		if (isConsumed(o))
			return true;
		return false;
	}

	// endregion

	// region EntitlementProvider

	/** @return the pending purchase of this group that is within its window at `currentDate`; null if none. */
	public synchronized PendingPurchase findPendingRecord(final ProductGroup group, Date currentDate) {
		final int id = group.getEffectiveId();
		// The first record of the group in list order that is within its window is returned.
		for (PendingPurchase pr : pendingPurchases) {
			if (pr.getId() != id)
				continue;

			if (pr.isWithinWindow(currentDate)) {
				return pr;
			}
		}

		return null;
	}

	/** @return `true` if a pending purchase of this group is within its window at `currentDate`. */
	public synchronized boolean hasPendingRecord(ProductGroup group, Date currentDate) {
		int id = group.getEffectiveId();
		for (PendingPurchase pr : pendingPurchases) {
			if (pr.getId() == id && pr.isWithinWindow(currentDate)) {
				return true;
			}
		}
		return false;
	}

	public synchronized PendingPurchase findPendingByProductId(String productId) {
		return findPendingPurchase(productId, pendingPurchases);
	}

	// endregion

	// region Access rules

	/**
	 * Collect all known product IDs associated with this document.
	 *
	 * @param doc the document to query
	 * @return array of unique product IDs (deduplicated)
	 */
	@Override
	public synchronized String[] getProductIds(PdfDocument doc) {
		List<String> ids = new ArrayList<>();
		PurchaseRecord order = this.ordersById.get(doc.getParentId() < 0 ? doc.getId() : doc.getParentId());
		if (order != null && !ids.contains(order.getProductId())) {
			ids.add(order.getProductId());
		}
		// The subscription and pro record are looked up at the release date; the pending record is
		// looked up at the current server date.
		PurchaseRecord subscription = findSubscription(doc.getGroup(), doc.getReleaseDate());
		if (subscription != null && !ids.contains(subscription.getProductId())) {
			ids.add(subscription.getProductId());
		}
		PurchaseRecord proRecord = findProRecord(doc.getGroup(), doc.getReleaseDate());
		if (proRecord != null && !ids.contains(proRecord.getProductId())) {
			ids.add(proRecord.getProductId());
		}
		PurchaseRecord pending = findPendingRecord(doc.getGroup(), DeviceIdentity.getInstance().getServerDate());
		if (pending != null && !ids.contains(pending.getProductId())) {
			ids.add(pending.getProductId());
		}
		// Provider ids are added only for providers that entitle the document. Duplicates are
		// skipped and first-seen order is kept.
		for (EntitlementProvider provider : this.providers) {
			if (provider.isEntitled(doc)) {
				String[] providerIds = provider.getProductIds(doc);
				for (int i = 0; i < providerIds.length; i++) {
					if (!ids.contains(providerIds[i])) {
						ids.add(providerIds[i]);
					}
				}
			}
		}
		String[] result = new String[ids.size()];
		ids.toArray(result);
		return result;
	}

	/** @return the pro-access record of this group that is active at `currentDate`; null if none. */
	public synchronized SubscriptionRecord findProRecord(ProductGroup group, Date currentDate) {
		int id = group.getEffectiveId();
		for (SubscriptionRecord sRecord : trialRecords) {
			if (sRecord.getId() != id)
				continue;
			if (sRecord.isActiveOn(currentDate))
				return sRecord;
		}

		return null;
	}

	/**
	 * Evaluate access based on ignored dates, expired orders, trial records and registered providers.
	 *
	 */
	public synchronized boolean hasAccess(PdfDocument document) {
		// Ignored dates match only when equal to the release date to the millisecond.
		if (this.ignoredDates.contains(document.getReleaseDate()))
			return true;
		// Expired orders are looked up by document.getId(), not by the parent-or-id key used
		// for ordersById.
		if (this.expiredOrders.containsKey(document.getId()))
			return true;
		if (hasProRecord(document.getGroup(), document.getReleaseDate()))
			return true;
		// Providers are consulted in registration order, and the first one that grants access
		// decides.
		for (EntitlementProvider provider : this.providers) {
			if (provider.isEntitled(document))
				return true;
		}
		return false;
	}

	// endregion

	// region Consumed tracking

	/**
	 * Mark a document as consumed.
	 *
	 * @param document the document to mark
	 * @return `true` if the marking was persisted
	 */
	public synchronized boolean markConsumed(PdfDocument document) {
		// The document's own id is stored, not the order key used for ordersById.
		this.consumedOrderIds.add(document.getId());
		return save();
	}

	/**
	 * Check if a document (or, for a positive parent ID, its parent) is marked as consumed.
	 *
	 */
	public synchronized boolean isConsumed(PdfDocument document) {
		if (this.consumedOrderIds.contains(document.getId()))
			return true;
		// The parent is checked only for a positive parent id.
		if (document.getParentId() > 0)
			return this.consumedOrderIds.contains(document.getParentId());
		return false;
	}

	/**
	 * Remove the consumed markers of the given documents.
	 *
	 * @return `true` if anything was removed and the change was saved
	 */
	public synchronized boolean removeConsumed(Collection<PdfDocument> documents) {
		boolean changed = false;
		for (PdfDocument document : documents) {
			// Only each document's own id is removed; consumed markers stored under a parent id
			// stay.
			if (this.consumedOrderIds.remove(document.getId()))
				changed = true;
		}
		// Nothing is saved when no marker was removed, and false is returned in that case.
		if (changed)
			return save();
		return false;
	}

	// endregion

	// region Bookkeeping

	/** @return `true` if a record with this product ID is known. */
	public synchronized boolean isKnownProductId(String productId) {
		return this.knownProductIds.contains(productId);
	}

	/**
	 * Load all records (consumed markers, orders, subscriptions, pending purchases).
	 *
	 * If the stored data cannot be read, it is imported from the PDF cache.
	 */
	@Override
	public synchronized boolean load() {
		// ordersById is null until ensureLoaded creates it, so load must be reached through
		// ensureLoaded or run after it. Only the order map is cleared here; the other collections
		// are appended to.
		this.ordersById.clear();
		// If the store's own data cannot be loaded, the records are imported from the PDF cache.
		// Only when both sources fail does load return false without reading any section.
		if (!super.load() && !loadFrom(CacheManager.getInstance().getPdfCache()))
			return false;

		// Section 4 is read in its own try block, so a damaged consumed section does not stop
		// orders, subscriptions or pending purchases from loading. Its layout is an int count
		// followed by that many int ids.
		try {
			// consumed order IDs (type 4)
			byte[] consumedBytes = getSection(4);
			if (consumedBytes != null) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(consumedBytes));
				int consumedCount = dis.readInt();
				for (int i = 0; i < consumedCount; i++) {
					int orderId = dis.readInt();
					this.consumedOrderIds.add(orderId);
				}
			}
		} catch (Throwable t) {
		}
		// Sections 1, 2 and 3 hold orders, subscriptions and pending purchases. Each one is an int
		// count followed by records in the exact field order of the matching write method.
		try {
			byte[] file = getSection(1);
			if (file != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
				int ordersNumber = in.readInt();
				for (int i = 0; i < ordersNumber; i++) {
					OrderRecord order = new OrderRecord(in);
					this.ordersById.put(order.orderId, order);
					this.knownProductIds.add(order.productId);
				}
			}

			file = getSection(2);
			if (file != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
				int subsNumber = in.readInt();

				for (int i = 0; i < subsNumber; i++) {
					SubscriptionRecord subPurchase = new SubscriptionRecord(in);
					this.subscriptions.add(subPurchase);
					this.knownProductIds.add(subPurchase.productId);
				}
			}

			file = getSection(3);
			if (file != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
				int pendingNumber = in.readInt();
				for (int i = 0; i < pendingNumber; i++) {
					PendingPurchase pending = new PendingPurchase(in);
					this.pendingPurchases.add(pending);
					this.knownProductIds.add(pending.productId);
				}
			}

		} catch (Throwable th) {
			// Records read before the failure stay in the collections, so a false result can still
			// leave a partly loaded store.
			return false;
		}

		return true;
	}

	/**
	 * Persist all records (consumed markers, orders, subscriptions, pending purchases).
	 *
	 * Overrides {@link com.obnomex.util.SectionStore#save()}.
	 */
	@Override
	public synchronized boolean save() {
		// Section 4 is written in its own try block, so a failure here does not stop the other
		// sections or the final save.
		try {
			{
				// consumed order IDs (type 4)
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);
				out.writeInt(this.consumedOrderIds.size());
				for (Integer consumedId : consumedOrderIds)
					out.writeInt(consumedId);
				putSection(4, baos.toByteArray());
			}
		} catch (Throwable t) {
		}
		try {
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);

				out.writeInt(this.ordersById.size());
				for (OrderRecord order : this.ordersById.values())
					order.write(out);

				putSection(1, baos.toByteArray());
			}
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);

				out.writeInt(this.subscriptions.size());

				for (SubscriptionRecord subPurch : this.subscriptions) {
					subPurch.writeTo(out);
				}
				putSection(2, baos.toByteArray());
			}

			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);

				out.writeInt(this.pendingPurchases.size());
				for (PendingPurchase pending : this.pendingPurchases)
					pending.write(out);

				putSection(3, baos.toByteArray());
			}
			// All four sections are put before super.save(), so the result reflects one write of
			// the complete state.
			return super.save();
		} catch (Throwable th) {
		}
		return false;
	}

	/** Clear all pending purchase records. */
	public synchronized void clearPending() {
		this.pendingPurchases.clear();
	}

	/** Clear all trial records and expired orders. */
	public synchronized void clearTrials() {
		// Expired orders are cleared together with the trial records; orders and subscriptions
		// stay.
		this.trialRecords.clear();
		// clear expired orders
		this.expiredOrders.clear();
	}

	/**
	 * @return all records (subscriptions, trials, pending, orders).
	 */
	public synchronized Vector<PurchaseRecord> getAllRecords() {
		Vector<PurchaseRecord> data = new Vector<>();
		data.addAll(this.subscriptions);
		data.addAll(this.trialRecords);
		data.addAll(this.pendingPurchases);
		data.addAll(this.ordersById.values());
		return data;
	}

	/** @return all pending purchase records. */
	public synchronized List<PendingPurchase> getPendingPurchases() {
		// This returns the store's own vector, so changes made through it change the store.
		return this.pendingPurchases;
	}

	/** @return pending purchases that are due for a refresh. */
	public synchronized Vector<PendingPurchase> getPendingPurchasesNeedingRefresh() {
		Vector<PendingPurchase> data = new Vector<>();
		for (PendingPurchase pending : this.pendingPurchases) {
			// The result is a new vector, so callers may remove records from the store while
			// iterating it.
			if (pending.needsRefresh())
				data.add(pending);
		}
		return data;
	}

	/**
	 * @return all records not yet acknowledged (orders, subscriptions, pending).
	 */
	public synchronized Vector<PurchaseRecord> getUnacknowledgedRecords() {
		Vector<PurchaseRecord> data = new Vector<>();
		for (OrderRecord rec : this.ordersById.values()) {
			if (!rec.isAcknowledged())
				data.add(rec);
		}
		for (SubscriptionRecord rec : this.subscriptions) {
			if (!rec.isAcknowledged())
				data.add(rec);
		}
		for (PendingPurchase rec : this.pendingPurchases) {
			if (!rec.isAcknowledged())
				data.add(rec);
		}
		return data;
	}

	/** Lazily create the orders map and load the stored records. */
	public synchronized void ensureLoaded() {
		// ordersById doubles as the loaded flag. Once it is non-null, load is not run again, even
		// when the first load returned false.
		if (this.ordersById == null) {
			this.ordersById = new HashMap<>();
			this.load();
		}
	}

	/**
	 * Check whether a pro-access (trial) record of the group is active on the given date.
	 *
	 * @param group the group to check
	 * @param date the date to check
	 * @return `true` if a pro-access record exists and is active
	 */
	public synchronized boolean hasProRecord(ProductGroup group, Date date) {
		int id = group.getEffectiveId();
		for (SubscriptionRecord sRecord : this.trialRecords) {
			if (sRecord.getId() != id)
				continue;
			if (sRecord.isActiveOn(date)) {
				return true;
			}
		}
		return false;
	}

	// endregion

	static {
		ascending = new Comparator<OrderRecord>() {
			@Override
			public synchronized int compare(OrderRecord pr1, OrderRecord pr2) {
				return (pr1.getPurchaseDate().before(pr2.getPurchaseDate()) ? -1 :
						(pr1.getPurchaseDate().after(pr2.getPurchaseDate()) ? 1 : 0)
				);
			}
		};
		descending = new Comparator<OrderRecord>() {
			@Override
			public synchronized int compare(OrderRecord pr1, OrderRecord pr2) {
				return (pr1.getPurchaseDate().after(pr2.getPurchaseDate()) ? -1 :
						(pr1.getPurchaseDate().before(pr2.getPurchaseDate()) ? 1 : 0)
				);
			}
		};
		removeDate = new Date(Long.MAX_VALUE);
	}

	private static final Comparator<OrderRecord> ascending;
	private static final Comparator<OrderRecord> descending;

	private static final Date removeDate;
}
