/*
 * Activity that opens one offline product in its WebView. The intent extras brochureIdTag and
 * productTypeTag give the id and, through ProductType.fromValue, decide whether the brochure or
 * the publication opener loads it. Missing extras default to 0.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.webkit.WebView;

import app.catalog.product.viewer.BrochureOpener;
import app.catalog.product.ProductType;
import app.catalog.product.PublicationOpener;
import com.obnomex.p4p.P4PActivity;
import com.branetra.epaper.levz.R;

public class SollazoOfflineViewerActivity extends P4PActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The session tracker is started only when the base activity has set one.
        if (sessionTracker != null) {
            sessionTracker.start();
        }
        setContentView(R.layout.sollazo_offline_viewer_activity);
        int brochureId = getIntent().getIntExtra("brochureIdTag", 0);
        int productType = getIntent().getIntExtra("productTypeTag", 0);
        // Product types other than brochure and publication leave the WebView empty.
        switch (ProductType.fromValue(productType)) {
            case WISProductTypeBrochure:
                BrochureOpener.getInstance().openBrochure(this, (WebView) findViewById(R.id.wvOfflineBrochure), brochureId);
                break;
            case WISProductTypePublication:
                PublicationOpener.create().openPublication(this, (WebView) findViewById(R.id.wvOfflineBrochure), brochureId);
                break;
            default:
                break;
        }
    }
}
