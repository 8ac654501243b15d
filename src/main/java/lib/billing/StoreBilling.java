/*
 * Inert backend installed by initialize(): startPurchase returns null, launchFlow returns false,
 * and queryInventory and dispose do nothing, so no callback is ever invoked.
 */
package lib.billing;

import android.app.Activity;
import android.content.Context;

import java.util.List;

class StoreBilling extends BillingLibrary {
    protected StoreBilling(Context context) {
        super(context);
    }

    @Override
    public String startPurchase(Activity activity, PurchaseCallback callback, Product product, Object internalDetails) {
        return null;
    }

    @Override
    public void queryInventory(ProductsCallback callback, List<String> skus, String type) {

    }

    @Override
    public boolean launchFlow(BillingListener callback, Object requestObject) {
        return false;
    }

    @Override
    public void dispose() {

    }
}
