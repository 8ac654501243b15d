// Stand-in for Google Mobile Ads' com.google.android.gms.ads.doubleclick.PublisherAdView
// (play-services-ads, not served). There is no ad server here: the view stays empty, and each
// loadAd tells the listener, on the main thread, that no ad was found (error code 3, no fill).
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import java.util.Arrays;

public class PublisherAdView extends FrameLayout {
    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable reportNoFill = new Runnable() {
        @Override
        public void run() {
            AdListener current = listener;
            if (current != null) {
                current.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        }
    };

    private AdListener listener;
    private AdSize[] adSizes;
    private String adUnitId;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(PublisherAdRequest request) {
        Log.d("PublisherAdView", "no ad for " + adUnitId + " " + Arrays.toString(adSizes));
        mainHandler.post(reportNoFill);
    }

    /** Nothing is shown, so there is no impression to count. */
    public void setManualImpressionsEnabled(boolean enabled) {
    }

    public void recordManualImpression() {
    }

    public void pause() {
    }

    public void resume() {
    }

    /** A pending no-fill report is dropped. */
    public void destroy() {
        mainHandler.removeCallbacks(reportNoFill);
        listener = null;
    }
}
