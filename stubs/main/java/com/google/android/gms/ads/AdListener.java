// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (play-services-ads, not
// served): the callbacks PublisherAdView reports a load with.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
