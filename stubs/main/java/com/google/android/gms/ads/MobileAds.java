// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (play-services-ads, not
// served). There is no ad network here, so there is nothing to initialise.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
