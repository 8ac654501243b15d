/*
 * Describes a purchasable store product and sorts it into a ProductType from its subscription
 * period and id prefix. Products come from three paths: fromCatalog for group offers read from
 * JSON, fromArticle for per-document single purchases, and the public constructor for products
 * known only by id and period. The first and last of these apply the same classification rules.
 * write and readFrom move the scalar fields through the binary cache and never store the links to
 * the owning group and document. Static helpers classify raw id strings without a Product.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.AppConfig;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class Product implements DataCache.BinaryWritable {

    /**
     * write stores the ordinal and readFrom indexes values() with it, so inserting or reordering
     * constants changes how cached products read back.
     */
    public enum ProductType {PROBE_ABO, SINGLE_PURCHASE, COUPON_PURCHASE, ABO_30, ABO_60, ABO_90, ABO_180, ABO_365, ABO_XDAYS, INVALID}

    /**
     * Only compared with zero: any positive count makes isAvailable true.
     */
    protected int available;
    protected int period;
    protected boolean autoRenew = false;
    protected ProductType type;
    protected String productId;
    protected String sapId = "";
    /**
     * Kept until setPrice supplies a store price, and written as is when none was set.
     */
    protected String price = "--";
    protected String label;
    protected ProductGroup catalog;
    protected PdfDocument article;

    /**
     * Used by the static factories, which assign the fields themselves.
     */
    private Product() {
    }

    /**
     * Leaves type, productId, period and label unset for the caller.
     */
    Product(final ProductGroup catalog, final PdfDocument article) {
        this.catalog = catalog;
        this.article = article;
    }

    /**
     * Classifies like fromCatalog, but the caller gives the period and available is fixed at 1;
     * for a probe id the catalog must be non-null, since its properties supply the trial length.
     */
    public Product(final ProductGroup catalog, final String productId, final int period) {
        super();
        this.catalog = catalog;
        this.productId = productId;
        this.available = 1;
        this.period = period;
        switch (this.period) {
            case 1:
                this.type = ProductType.SINGLE_PURCHASE;
                // matches needs the whole id to fit the date regex: a date-shaped id is a one-off
                // sale, and any other id with period 1 renews.
                this.autoRenew = !this.productId.matches(datePattern);
                this.label = AppConfig.store.singlePurchase;
                break;
            case 30:
                this.type = ProductType.ABO_30;
                this.autoRenew = true;
                this.label = String.format(AppConfig.store.oneMonth, 1);
                break;
            case 60:
                this.type = ProductType.ABO_60;
                this.autoRenew = true;
                this.label = String.format(AppConfig.store.multiMonths, 2);
                break;
            case 90:
                this.type = ProductType.ABO_90;
                this.autoRenew = true;
                this.label = String.format(AppConfig.store.multiMonths, 3);
                break;
            case 180:
                this.type = ProductType.ABO_180;
                this.autoRenew = true;
                this.label = String.format(AppConfig.store.multiMonths, 6);
                break;
            case 365:
                this.type = ProductType.ABO_365;
                this.autoRenew = true;
                this.label = String.format(AppConfig.store.oneYear, 1);
                break;
            default: // special case: probeabo,
                // single-purchase, coupon
                if (isProbeAboId(this.productId)) {
                    this.autoRenew = true;
                    int probeDays = catalog.getProperties().getProbeAboDays();
                    if (probeDays == 1) {
                        this.type = ProductType.PROBE_ABO;
                        this.label = String.format(AppConfig.store.probeOneDay, 1);
                    } else if (probeDays <= 0) {
                        this.type = ProductType.INVALID;
                    } else {
                        this.type = ProductType.PROBE_ABO;
                        this.label = String.format(AppConfig.store.probeDays, probeDays);
                    }
                } else if (isSinglePurchaseId(this.productId)) {
                    this.label = null;
                    this.type = ProductType.SINGLE_PURCHASE;
                    this.autoRenew = false;
                }
                // unknown id with subscription period (not single purchase) ->
                // auto-renew
                else if (this.period > 0) {
                    this.type = ProductType.ABO_XDAYS;
                    this.label = String.format(AppConfig.store.xDays, this.period);
                } else {
                    this.label = null;
                    this.type = ProductType.INVALID;
                }
                // every period other than 1 ends up auto-renewing
                this.autoRenew = true;
        }
    }

    /**
     * Turns the configured date format into a regex by replacing each y, M and d with one digit
     * class, so a format yyyyMMdd would become eight [0-9] in a row; other characters stay and
     * keep any regex meaning they have.
     */
    private static final String datePattern = AppConfig.datePattern.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            "dd-MM-yyyy");

    /**
     * Every product read this way is a non-renewing single purchase with period 1, whatever its
     * id; available and productId are required keys, and the catalog is the root of the document's
     * group.
     */
    public static Product fromArticle(final JSONObject json, final PdfDocument article) throws JSONException {
        Product p = new Product();
        p.catalog = article.getGroup().getRoot();
        p.article = article;
        p.available = json.getInt("available");
        p.period = 1;
        p.type = ProductType.SINGLE_PURCHASE;
        p.autoRenew = false;
        p.label = AppConfig.store.singlePurchase;
        p.productId = json.getString("productId");
        p.sapId = json.optString("sapId", "");
        return p;
    }

    /**
     * Requires available, subscriptionPeriod and productId, while sapId is optional; the period
     * then selects the type as in the public constructor, with the group argument supplying probe
     * days.
     */
    public static Product fromCatalog(final JSONObject json, final ProductGroup ag) throws JSONException {
        Product p = new Product();
        p.catalog = ag;
        p.available = json.getInt("available");
        p.period = json.getInt("subscriptionPeriod");
        p.productId = json.getString("productId");
        p.sapId = json.optString("sapId", "");
        switch (p.period) {
            case 1:
                p.type = ProductType.SINGLE_PURCHASE;
                p.autoRenew = !p.productId.matches(datePattern);
                p.label = AppConfig.store.singlePurchase;
                break;
            case 30:
                p.type = ProductType.ABO_30;
                p.autoRenew = true;
                p.label = String.format(AppConfig.store.oneMonth, 1);
                break;
            case 60:
                p.type = ProductType.ABO_60;
                p.autoRenew = true;
                p.label = String.format(AppConfig.store.multiMonths, 2);
                break;
            case 90:
                p.type = ProductType.ABO_90;
                p.autoRenew = true;
                p.label = String.format(AppConfig.store.multiMonths, 3);
                break;
            case 180:
                p.type = ProductType.ABO_180;
                p.autoRenew = true;
                p.label = String.format(AppConfig.store.multiMonths, 6);
                break;
            case 365:
                p.type = ProductType.ABO_365;
                p.autoRenew = true;
                p.label = String.format(AppConfig.store.oneYear, 1);
                break;
            default: // special case: probeabo,
                // single-purchase, coupon
                if (isProbeAboId(p.productId)) {
                    p.autoRenew = true;
                    int probeDays = p.catalog.getProperties().getProbeAboDays();
                    if (probeDays == 1) {
                        p.type = ProductType.PROBE_ABO;
                        p.label = String
                                .format(AppConfig.store.probeOneDay, 1);
                    } else if (probeDays <= 0) {
                        p.type = ProductType.INVALID;
                    } else {
                        p.type = ProductType.PROBE_ABO;
                        p.label = String.format(AppConfig.store.probeDays,
                                probeDays);
                    }
                } else if (isSinglePurchaseId(p.productId)) {
                    p.label = null;
                    p.type = ProductType.SINGLE_PURCHASE;
                    p.autoRenew = false;
                }
                // unknown id with subscription period (not single purchase) ->
                // auto-renew
                else if (p.period > 0) {
                    p.type = ProductType.ABO_XDAYS;
                    p.label = String.format(AppConfig.store.xDays, p.period);
                } else {
                    p.label = null;
                    p.type = ProductType.INVALID;
                }
                // every period other than 1 ends up auto-renewing
                p.autoRenew = true;
        }
        return p;
    }

    /**
     * Wraps one product id in a list.
     */
    public static List<String> toIds(final Product product) {
        List<String> result = new Vector<String>();
        result.add(product.getProductId());
        return result;
    }

    /**
     * Keeps the order of products; an empty list gives an empty list.
     */
    public static List<String> toIdList(final List<Product> products) {
        List<String> result = new Vector<String>();
        for (int i = 0; i < products.size(); i++) {
            result.add(products.get(i).getProductId());
        }
        return result;
    }

    public static boolean isSubscriptionId(final String id) {
        // True for ids that start with the coupon prefix or consist of exactly eight ASCII letters
        // or digits: Ab3dE5gH matches, while a nine-character id does not.
        return id.startsWith(AppConfig.instance.couponPrefix) || id.matches("([[A-Z][a-z][0-9]]){8}");
    }

    public static boolean isSinglePurchaseId(final String id) {
        // Accepts null, unlike isProbeAboId and isSubscriptionId, which throw on a null id.
        return (id == null) ? false : id.startsWith(AppConfig.instance.defaultSource);
    }

    public static boolean isProbeAboId(final String id) {
        return id.startsWith("probeAbo.");
    }

    public ProductGroup getCatalog() {
        return catalog;
    }

    private static final int CLASS_VERSION = 1;

    /**
     * Reads the fields in the exact order write emits them; the sentinel turns back into a null
     * label, so a real label spelled that way also reads back as null. catalog and article are not
     * restored.
     */
    public void readFrom(final DataInput input) throws Throwable {
        int version = input.readInt();
        if (version != CLASS_VERSION) {
            throw DataCache.olderVersionError;
        }
        this.type = ProductType.values()[input.readInt()];
        this.period = input.readInt();
        this.available = input.readInt();
        this.autoRenew = input.readBoolean();
        this.productId = input.readUTF();
        this.sapId = input.readUTF();
        this.label = input.readUTF();
        if (this.label.equals("nUlL")) {
            this.label = null;
        }
        this.price = input.readUTF();
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeInt(CLASS_VERSION);
        output.writeInt(this.type.ordinal());
        output.writeInt(this.period);
        output.writeInt(this.available);
        output.writeBoolean(this.autoRenew);
        output.writeUTF(this.productId);
        output.writeUTF(this.sapId);
        output.writeUTF((this.label == null) ? "nUlL" : this.label);
        output.writeUTF(this.price);
    }

    public void setPrice(final String price) {
        this.price = price;
    }

    public String getPrice() {
        return this.price;
    }

    public String getProductId() {
        return this.productId;
    }

    public int getPeriod() {
        return period;
    }

    public ProductType getType() {
        return type;
    }

    public boolean isAvailable() {
        return available > 0;
    }

    public boolean isAutoRenew() {
        return autoRenew;
    }

    /**
     * Decided by the id prefix rather than by type, so a SINGLE_PURCHASE from fromArticle whose id
     * lacks defaultSource returns false.
     */
    public boolean isSinglePurchase() {
        return isSinglePurchaseId(productId);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Label texts converted once to String; they share names with the AppConfig.store texts the
     * constructors use, where every text but singlePurchase is a format pattern taking one number,
     * as 2 for multiMonths.
     */
    public static class ProductTexts {
        public final String singlePurchase, probeOneDay, probeDays, xDays, oneMonth, multiMonths, oneYear;

        public ProductTexts(CharSequence singlePurchase, CharSequence probeOneDay, CharSequence probeDays, CharSequence xDays, CharSequence oneMonth, CharSequence multiMonths, CharSequence oneYear) {
            super();
            this.singlePurchase = singlePurchase.toString();
            this.probeOneDay = probeOneDay.toString();
            this.probeDays = probeDays.toString();
            this.xDays = xDays.toString();
            this.oneMonth = oneMonth.toString();
            this.multiMonths = multiMonths.toString();
            this.oneYear = oneYear.toString();
        }

    }

}
