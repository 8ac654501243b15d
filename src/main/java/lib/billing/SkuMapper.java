/*
 * Translates in both directions between app product ids and store SKUs for Product.
 */
package lib.billing;

public interface SkuMapper {
    String toSku(String productId);
    String toKey(String sku);
}
