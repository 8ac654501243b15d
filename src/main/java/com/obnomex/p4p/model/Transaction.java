/*
 * Represents one purchase as a flat record of '&'-separated fields and rebuilds a Transaction from
 * such a record. The store-purchase constructor fills the fields and builds the record. The
 * protected constructor parses a stored record, and fromSerialized wraps it so that bad input
 * gives null. The getters find the related product, document and group lazily through the app's
 * current catalog and keep what they find.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Transaction {

    /**
     * Values of kind; the store-purchase constructor only sets SUBSCRIPTION, RECURRING or
     * ONE_TIME, and parsing treats COUPON specially.
     */
    public static int TYPE_ONE_TIME = 0;
    public static int TYPE_RECURRING = 1;
    public static int TYPE_COUPON = 2;
    public static int TYPE_SUBSCRIPTION = 3;
    public static int TYPE_BUNDLE = 4;

    protected String signature, token, serialized, tag;
    protected int articleIndex, articleId, period, catalogId, couponValue, articleVersion, mode, accountId, kind;
    /**
     * NaN marks an amount that was never set, which getAmountText reports as null.
     */
    protected double amount = Double.NaN;
    protected String productId;
    protected String orderId;
    protected Date date;
    protected String dateText;
    protected String userName;
    protected String clientId;
    protected String clientName;
    public Product product;
    public PdfDocument article;
    public lib.billing.Product purchase;

    /**
     * Builds the record while assigning each field, in the order the parser reads it: 1, mode,
     * accountId, kind, date, group id as articleId, catalogId, articleIndex, articleVersion,
     * period, productId, amount, orderId, user, client id, client name. Text fields are
     * URL-encoded so an '&' inside them cannot split the record, and null texts become empty
     * fields. If a step throws, the fields already assigned stay and serialized remains null.
     */
    public Transaction(Product product, PdfDocument article, lib.billing.Product purchase) {
        this.product = product;
        this.article = article;
        this.purchase = purchase;
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append('1').append('&');
            sb.append(this.mode = 0).append('&'); // mode
            sb.append(this.accountId = com.obnomex.p4p.AppConfig.instance.publicationId).append('&'); // accountId
            // type
            sb.append(this.kind = (purchase.getType() == lib.billing.Product.ProductType.SUBSCRIPTION) ? TYPE_SUBSCRIPTION : ((product.isAutoRenew()) ? TYPE_RECURRING : TYPE_ONE_TIME)).append('&');
            this.date = article.getReleaseDate();
            // SimpleDateFormat is not thread-safe, so the shared instance is locked around each
            // use.
            synchronized (DATE_FORMAT) {
                this.dateText = DATE_FORMAT.format(this.date);
            }
            sb.append(this.dateText).append('&');
            sb.append(this.articleId = article.getGroupId()).append('&');
            sb.append(this.catalogId = article.getGroup().getParentId()).append('&');
            sb.append(this.articleIndex = article.getId()).append('&');
            sb.append(this.articleVersion = article.getParentId()).append('&');
            sb.append(this.period = product.getPeriod()).append('&');
            sb.append(URLEncoder.encode(this.productId = product.getProductId(), "utf-8")).append('&');
            sb.append(Double.toString(this.amount = purchase.getPrice())).append('&');
            sb.append((this.orderId = purchase.getCurrencyCode()) == null ? "" : URLEncoder.encode(this.orderId, "utf-8")).append('&');
            sb.append((this.userName = App.getInstance().getDataComponent().getSsoId()) == null ? "" : URLEncoder.encode(this.userName, "utf-8")).append('&');
            sb.append((this.clientId = App.getInstance().getDataComponent().getUdid()) == null ? "" : URLEncoder.encode(this.clientId, "utf-8")).append('&');
            sb.append((this.clientName = App.getInstance().getDataComponent().getDeviceInfo()) == null ? "" : URLEncoder.encode(this.clientName, "utf-8"));
            this.serialized = sb.toString();
        } catch (final Throwable caught) {
        }
    }

    /**
     * Keeps the links, token and signature only; no record is built, so toString returns null and
     * amount stays NaN.
     */
    public Transaction(Product product, PdfDocument article, String token, String signature) {
        this.product = product;
        this.article = article;
        this.purchase = null;

        this.token = token;
        this.signature = signature;
    }

    /**
     * A record prefixed by the signature loses it plus one separator character. Field 0 is only
     * checked to be an integer, and field 9 is couponValue for the coupon kind and period
     * otherwise. Empty fields decode to empty strings, not null, and missing or malformed fields
     * throw.
     */
    protected Transaction(final String tag, final String token, final String signature, String serialized) throws UnsupportedEncodingException, ParseException {
        if (serialized.startsWith(signature)) {
            serialized = serialized.substring(signature.length() + 1);
        }
        this.serialized = serialized;
        final String[] array = serialized.split("&");
        Integer.parseInt(array[0]);
        this.mode = Integer.parseInt(array[1]);
        this.accountId = Integer.parseInt(array[2]);
        this.kind = Integer.parseInt(array[3]);
        this.dateText = array[4];
        synchronized (DATE_FORMAT) {
            this.date = DATE_FORMAT.parse(this.dateText);
        }
        this.articleId = Integer.parseInt(array[5]);
        this.catalogId = Integer.parseInt(array[6]);
        this.articleIndex = Integer.parseInt(array[7]);
        this.articleVersion = Integer.parseInt(array[8]);
        if (this.kind == TYPE_COUPON) {
            this.couponValue = Integer.parseInt(array[9]);
        } else {
            this.period = Integer.parseInt(array[9]);
        }
        this.productId = URLDecoder.decode(array[10], "utf-8");
        this.amount = Double.parseDouble(array[11]);
        this.orderId = URLDecoder.decode(array[12], "utf-8");
        this.userName = URLDecoder.decode(array[13], "utf-8");
        this.clientId = URLDecoder.decode(array[14], "utf-8");
        this.clientName = URLDecoder.decode(array[15], "utf-8");
        this.purchase = null;
        this.token = token;
        this.signature = signature;
        this.tag = tag;
    }

    /**
     * Day, month and four-digit year with no separators, used both to build and to parse records.
     */
    protected static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");

    /**
     * Any failure while parsing, such as a short record, gives null.
     */
    public static Transaction fromSerialized(final String tag, final String token, final String signature, final String serialized) {
        try {
            return new Transaction(tag, token, signature, serialized);
        } catch (final Throwable t) {
            return null;
        }
    }

    /**
     * Returns the stored product, or looks up the product id in the group from getCatalog and
     * keeps any hit.
     */
    public Product getProduct() {
        if (this.product != null) {
            return this.product;
        }
        final ProductGroup catalog = this.getCatalog();
        if (catalog != null) {
            this.product = catalog.getProduct(this.getProductId());
        }
        return this.product;
    }

    /**
     * Tries the stored document, then the app catalog by articleIndex, then, for a non-renewing
     * product, the group's document for that product, and keeps what it finds; with no app state
     * or catalog it returns null.
     */
    public PdfDocument getArticle() {
        if (this.article != null) {
            return this.article;
        }
        if (App.getInstance().getState() == null || App.getInstance().getState().getCatalog() == null) {
            return null;
        }
        final int index = this.getArticleIndex();
        this.article = App.getInstance().getState().getCatalog().getArticle(index);
        if (this.article == null) {
            this.article = App.getInstance().getState().getCatalog().getArticle(index);
        }
        if (this.article == null) {
            final ProductGroup catalog = this.getCatalog();
            final Product product = this.getProduct();
            if (catalog != null && product != null && !product.isAutoRenew()) {
                this.article = catalog.getDocumentOf(product);
            }
        }
        return this.article;
    }

    public Date getDate() {
        return this.date;
    }

    public String getToken() {
        if (this.purchase != null) {
            return this.purchase.getTitle();
        }
        return this.token;
    }

    public String getSignature() {
        if (this.purchase != null) {
            return this.purchase.getToken();
        }
        return this.signature;
    }

    public int getCouponValue() {
        return this.couponValue;
    }

    public int getArticleIndex() {
        return this.articleIndex;
    }

    public int getArticleId() {
        return this.articleId;
    }

    public String getProductId() {
        return this.productId;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public double getAmount() {
        return this.amount;
    }

    public int getKind() {
        return this.kind;
    }

    /**
     * With a document this is its group; otherwise it is the app catalog's issue with the stored
     * group id, or null when there is no state or catalog.
     */
    public ProductGroup getCatalog() {
        if (this.article != null) {
            return this.article.getGroup();
        }
        if (App.getInstance().getState() == null || App.getInstance().getState().getCatalog() == null) {
            return null;
        }
        return App.getInstance().getState().getCatalog().getIssue(this.getArticleId());
    }

    /**
     * Prefers the live store price, then the stored amount, and returns null when there is
     * neither.
     */
    public String getAmountText() {
        if (this.purchase != null) {
            return Double.toString(this.purchase.getPrice());
        }
        if (!Double.isNaN(this.amount)) {
            return Double.toString(this.amount);
        }
        return null;
    }

    /**
     * The currency of the store price, or null when the transaction was not made from a store
     * purchase.
     */
    public String getCurrency() {
        return this.purchase != null ? this.purchase.getCurrencyCode() : null;
    }

    public String getTransactionId() {
        if (this.purchase != null) {
            return this.purchase.getCurrencyCode();
        }
        return this.orderId;
    }

    public String getTag() {
        return this.tag;
    }

    /**
     * The record built or parsed by a constructor; null for the token-and-signature constructor or
     * when building failed.
     */
    @Override
    public String toString() {
        return this.serialized;
    }

}
