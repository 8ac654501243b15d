package com.obnomex.paylib.google;

/**
 * Constants shared with Google Play billing.
 */
public class PurchaseBridge {

    /**
     * Google Play's static test product: buying it always succeeds without a charge. Test builds
     * buy it in place of the real SKU.
     */
    public static final String TEST_SKU = "android.test.purchased";
}
