/*
 * Looks up a brochure by id among the stored brochure products and hands its index URL, the
 * activity and the WebView to the shared WebPageViewer, which then loads the page.
 */
package app.catalog.product.viewer;

import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.catalog.core.viewer.WebPageViewer;
import app.catalog.product.BrochureProduct;
import app.catalog.product.ProductManager;
import app.catalog.product.ProductType;

/**
 * Shows a stored brochure's index.html, the brochure twin of PublicationOpener.
 */
public class BrochureOpener
{
    private static BrochureOpener instance;

    public static synchronized BrochureOpener getInstance()
    {
        if (instance == null)
        {
            instance = new BrochureOpener();
        }
        return instance;
    }

    /**
     * An unknown id shows nothing.
     */
    public void openBrochure(FragmentActivity activity, WebView webView, int brochureId)
    {
        // The loaded product must be a BrochureProduct; any other object fails the cast.
        BrochureProduct brochure = (BrochureProduct) ProductManager.loadProducts(activity, ProductType.WISProductTypeBrochure).get(brochureId);
        if (brochure == null)
        {
            return;
        }

        // The setters must run before load(), which reads them. browserConf is not set here, so a
        // value left by an earlier caller still applies.
        WebPageViewer webPageViewer = WebPageViewer.getInstance();
        webPageViewer.setActivity(activity);
        webPageViewer.setWebView(webView);
        webPageViewer.setUrl(brochure.getIndexUrl());
        webPageViewer.load();
    }
}
