/*
 * Holds one process-wide billing backend behind static entry points: an initialize call disposes
 * any current backend and constructs a new one, and later static calls such as isSupported and
 * applyConfig delegate to it, returning false while none exists. Subclasses implement purchase,
 * inventory and flow operations. The base supplies a JSON config that maps product keys to
 * suffixes and can replace the regex used to strip version suffixes. A static SkuMapper stored on
 * Product is shared by every Product instance.
 */
package lib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import billing.google.GoogleBilling;

public abstract class BillingLibrary {

    /**
     * Singleton set by the initialize methods; null until one succeeds, and null again after one
     * fails.
     */
    private static BillingLibrary instance;

    protected JSONObject configJson;  // Key -> suffix map loaded by loadConfig()

    /**
     * The default removes a dot, a 'v' and one to three digits ending at a word boundary, e.g.
     * "gold.v12" becomes "gold"; loadConfig can replace it.
     */
    protected String suffixPattern = "\\.v[0-9]{1,3}\\b";
    protected Context context;

    protected BillingLibrary(Context context) {
        this.context = context;
    }

    /**
     * Installs the no-op StoreBilling backend; if construction throws, returns false and leaves no
     * instance.
     */
    public static boolean initialize(Context context) {
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
        try {
            instance = new StoreBilling(context);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    // Initialize billing. Any previous instance is disposed first.
    public static boolean initializeWithConfig(Context context, String googleInAppPayKey, boolean debug) {
        return initializeWithMapping(context, googleInAppPayKey, debug, null);
    }
    /**
     * The mapper is stored before the backend is swapped, so it stays in effect even when
     * construction fails and false is returned; passing null clears it.
     */
    public static boolean initializeWithMapping(Context context, String googleInAppPayKey, boolean debug, SkuMapper mapper) {
        Product.skuMapper = mapper;
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
        try {
            instance = new GoogleBilling(context, googleInAppPayKey, debug);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The base returns a fixed marker string; subclasses can override.
     */
    public synchronized String getAccountUid() {
        return "NULL_ACCOUNT_UID";
    }

    public static BillingLibrary getInstance() {
        return instance;
    }

    public static SkuMapper getSkuMapper() {
        return Product.skuMapper;
    }

    /**
     * False when no backend is initialized; the base isProductSupported also answers false.
     */
    public static boolean isSupported(String productKey) {
        if (instance != null) return instance.isProductSupported(productKey);
        return false;
    }

    /**
     * On invalid JSON the error is logged and the mapper cleared, so Products fall back to their
     * raw ids.
     */
    public static void setSkuMappingJson(String skuMappingJsonStr) {  // json => {"g.unlock_all":"unlock_all"}
        try {
            Product.skuMapper = new SkuMapping(skuMappingJsonStr);
        } catch (Throwable e) {
            Log.e("PayLib", "setDictionarySkuMapping failed on skuMappingJsonStr: "+skuMappingJsonStr, e);
            Product.skuMapper = null;
        }
    }

    /**
     * Requires a live backend and a non-null string; returns loadConfig's result.
     */
    public static boolean applyConfig(String googleConfigJson) {
        if (instance == null || googleConfigJson == null) return false;

        return instance.loadConfig(googleConfigJson);
    }

    // Starts the purchase flow for the given product; the result is reported to the callback.
    public abstract String startPurchase(Activity activity, PurchaseCallback callback, Product product, Object internalDetails);

    // Queries the store for the given products and returns the result to the callback.
    public abstract void queryInventory(ProductsCallback callback, List<String> productKeys, String productType);

    // Returns true if the result was handled by this library.
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    public abstract boolean launchFlow(BillingListener callback, Object requestObject);

    /**
     * Called by the initialize methods on the previous backend before it is replaced.
     */
    public abstract void dispose();


 //---------- Protected Functions
    protected boolean isProductSupported(String productKey) {
        return false;
    }

    /**
     * Removes only the first match; with a null pattern the key is returned unchanged.
     */
    protected String stripSuffix(String productKey) {
        return suffixPattern != null ? productKey.replaceFirst(suffixPattern, "") : productKey;
    }

    // Appends the configured suffix for the key, if any.
    protected String resolveConfigKey(String key) {
        // A missing key gets optString's null fallback, so the key passes through; e.g. config
        // {"gold":".v2"} turns "gold" into "gold.v2".
        if (configJson != null) {
            String suffix = configJson.optString(key, null);
            if (suffix != null) key += suffix;
        }
        return key;
    }

    /**
     * False before any config has loaded.
     */
    public boolean hasConfigKey(String key) {
        return configJson != null ? configJson.has(key) : false;
    }

    /**
     * The suffixesRegEx entry overrides suffixPattern and is removed so it is not treated as a
     * product key. If the string is not valid JSON, the constructor throws before assignment, the
     * exception is swallowed, false is returned and the earlier config stays in place.
     */
    protected boolean loadConfig(String googleConfigJson) {
        try {
            configJson = new JSONObject(googleConfigJson);
            if (configJson.has("suffixesRegEx")) {
                suffixPattern = configJson.getString("suffixesRegEx");
                configJson.remove("suffixesRegEx");
            }
            return true;
        } catch (Throwable e) {}
        return false;
    }

 //---------- Listeners
    public interface ProductsCallback {
        /**
         * Receives the products found by queryInventory.
         */
        void onProductsLoaded(List<Product> products);
    }

    public interface PurchaseCallback {
        /**
         * Reports the outcome of startPurchase.
         */
        void onPurchaseComplete(String productKey, Product product, boolean success, Object internalDetails);
    }

    public interface BillingListener {
        void onSetupResult(boolean success, int responseCode);

        void onPurchaseResult(String result, String productKey, Object details, String token, String orderId, String message);

        void onSubscriptionResult(String result, String sku, Object details, String token, Date startDate, Date expiryDate, String orderId, String message);
    }

}
