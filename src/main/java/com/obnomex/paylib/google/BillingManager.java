package com.obnomex.paylib.google;

/**
 * Google Play billing front end of GoogleBillingApi.
 */
public class BillingManager {

    /**
     * Parameters of one purchase flow.
     */
    public static class PurchaseParams {
    }
}
