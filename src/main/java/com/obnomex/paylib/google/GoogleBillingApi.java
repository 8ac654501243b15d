/*
 * Declares the billing entry points release and startPurchaseFlow; a purchase flow takes purchase
 * parameters, a product id, an old price in micros, an old SKU and a JSON string of billing
 * parameters.
 */
package com.obnomex.paylib.google;

import android.content.Intent;
import android.content.IntentSender;

public class GoogleBillingApi {

    // Builds a parameter type list that is not kept anywhere.
    static {
        Class[] parameterTypes = new Class[5];
        parameterTypes[0] = IntentSender.class;
        parameterTypes[1] = Intent.class;
        Class<Integer> intType = int.class;
        parameterTypes[2] = intType;
        parameterTypes[3] = intType;
        parameterTypes[4] = intType;
    }

    public void release() {
        throw null;
    }

    public void startPurchaseFlow(
            BillingManager.PurchaseParams params,
            String productId,
            long oldPriceMicros,
            String oldSku,
            String billingParamsJson
    ) {
        throw null;
    }
}
