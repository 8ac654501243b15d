/*
 * Shows a brochure or publication in a WebView, choosing between a product-specific opener and the
 * generic web page viewer. onCreate reads the URL, identifier, product type and browser
 * configuration, and onSaveInstanceState writes them back under the same keys so they survive
 * re-creation. If the identifier is among the loaded products of that type and the configuration
 * is valid, the matching opener fills the view; otherwise the shared WebPageViewer loads the URL.
 */
package de.sollazo.weekliwebwidgets.activities;

import android.os.Bundle;
import android.os.Parcelable;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.core.R;
import app.catalog.product.viewer.BrochureOpener;
import app.catalog.product.ProductManager;
import app.catalog.product.ProductType;
import app.catalog.product.PublicationOpener;

import app.catalog.core.viewer.WebPageViewer;

import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;

import java.util.HashMap;

/**
 * activity to show a brochure or publication
 */
public class WISWebDocumentActivity extends AppCompatActivity {
    private String brochureUrl;
    private int identifier;
    private int productType;
    private WISDocumentBrowserConf browserConf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays false when no configuration arrived, which sends the activity down the plain URL
        // path.
        boolean validBrowserConf = false;

        // getSupportActionBar returns null when the theme has no action bar, so it is checked
        // before hiding.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_brochure_view);

        Parcelable wisDocumentBrowserConf;

        // A null bundle means a first launch, so values come from the intent; on re-creation they
        // come from the bundle that onSaveInstanceState filled. Missing int extras default to 0.
        if (savedInstanceState == null) {
            brochureUrl = getIntent().getStringExtra("brochureUrlTag");
            identifier = getIntent().getIntExtra("identifierTag", 0);
            productType = getIntent().getIntExtra("productTypeTag", 0);
            wisDocumentBrowserConf = getIntent().getParcelableExtra("documentBrowserConf");
        } else {
            brochureUrl = savedInstanceState.getString("brochureUrlTag");
            identifier = savedInstanceState.getInt("identifierTag");
            productType = savedInstanceState.getInt("productTypeTag");
            wisDocumentBrowserConf = savedInstanceState.getParcelable("documentBrowserConf");
        }
        // A missing entry gives null here, which leaves validBrowserConf false.
        browserConf = (WISDocumentBrowserConf) wisDocumentBrowserConf;


        HashMap<Integer, Object> products = ProductManager.loadProducts(this, ProductType.fromValue(productType));

        if (browserConf != null) {
            validBrowserConf = browserConf.isValid();
        }

        // Both conditions must hold for the product openers to run. For example, a known
        // identifier with a null configuration still falls through to loading brochureUrl.
        if (products.containsKey(identifier) && validBrowserConf) {
            // A product type other than these two cases matches nothing, so no opener runs.
            switch (ProductType.fromValue(productType)) {
                case WISProductTypeBrochure:
                    BrochureOpener.getInstance().openBrochure(this, (WebView) findViewById(R.id.wvBrochureView), identifier);
                    break;
                case WISProductTypePublication:
                    PublicationOpener.create().openPublication(this, (WebView) findViewById(R.id.wvBrochureView), identifier);
                    break;
            }
        } else {
            // The viewer instance is shared, so activity, view, configuration and URL are all set
            // before load() reads them.
            WebPageViewer webPageViewer = WebPageViewer.getInstance();
            webPageViewer.setActivity(this);
            webPageViewer.setWebView((WebView) findViewById(R.id.wvBrochureView));
            webPageViewer.setBrowserConf(browserConf);
            webPageViewer.setUrl(brochureUrl);
            webPageViewer.load();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null URL is simply not stored; restoring it with getString then gives null again. The
        // ints are always written.
        if (brochureUrl != null) {
            outState.putString("brochureUrlTag", brochureUrl);
        }

        outState.putInt("identifierTag", identifier);
        outState.putInt("productTypeTag", productType);

        if (browserConf != null) {
            outState.putParcelable("documentBrowserConf", browserConf);
        }

        super.onSaveInstanceState(outState);
    }
}
