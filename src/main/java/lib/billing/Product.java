/*
 * Describes one store product: its type, price data, purchase token and a key that is either an
 * app product id or a store SKU. The form missing at construction is derived on first access
 * through the shared static skuMapper and cached; with no mapper, the other form is returned.
 * Price data is set directly or parsed from a localized price string, with a micro-units fallback.
 */
package lib.billing;

import com.obnomex.util.CurrencyUtils;

public class Product {

    public enum ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

    /**
     * Set by BillingLibrary; shared by all instances and read lazily by the getters.
     */
    static SkuMapper skuMapper;

    protected String sku;
    protected ProductType type;
    protected String productId;
    protected String token;
    protected String title;
    protected String description;
    /**
     * Shown until price info is set.
     */
    protected String priceText = "--";
    protected double price;
    protected String currencyCode;

    /**
     * isSKU picks which field the key fills; the other stays null until a getter derives it.
     */
    public Product(String key, ProductType type, boolean isSKU) {
        if (isSKU) this.sku = key;
        else this.productId = key;
        this.type = type;
    }

    public void setPriceInfo(String priceText, String currencyCode, double amount) {
        this.priceText = priceText;
        this.currencyCode = currencyCode;
        this.price = amount;
    }

    public void setPriceInfoFromString(String priceLocaleString, String currencyCode, String amountMicroString) {
        this.priceText = priceLocaleString;
        CurrencyUtils.CurrencyAmount ca = CurrencyUtils.parseCurrency(priceText);
        if (ca != null) {
            price = ca.amount;
            String symbol = ca.symbol;
            this.currencyCode = ca.code;
        }
        // If parsing fails, or yields the code compared here, the caller's currency code is used
        // and the price comes from micro-units, e.g. "1990000" gives 1.99; an unparsable amount
        // gives 0.
        if (ca == null || this.currencyCode.equals("---")) {
            this.currencyCode = currencyCode;
            try {
                price = Double.parseDouble(amountMicroString) / 1000000D;
            } catch (Throwable t) {
                price = 0;
            }
        }
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
    }

    public String getProductId() {
        // Caches the mapped id, so later mapper changes don't affect this product.
        if (productId == null && skuMapper != null) productId = skuMapper.toKey(sku);
        return productId != null ? productId : sku;
    }

    public void setProductId(String productId) {
    }

    public void setConsumed(boolean consumed) {
        // Switches only between CONSUMABLE and ENTITLED; SUBSCRIPTION is left unchanged.
        if (consumed && type == ProductType.ENTITLED) type = ProductType.CONSUMABLE;
        else if (!consumed && type == ProductType.CONSUMABLE) type = ProductType.ENTITLED;
    }

    public String getSku() {
        if (sku == null && skuMapper != null) return sku = skuMapper.toSku(productId);
        return sku != null ? sku : productId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPriceText() {
        return priceText;
    }

    public double getPrice() {
        return price;
    }

    public ProductType getType() {
        return type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
