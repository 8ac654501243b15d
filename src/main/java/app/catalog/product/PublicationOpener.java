/*
 * Looks up a stored publication by id in the publication index and loads its local index.html into
 * the given WebView through the shared WebPageViewer. An unknown id returns without touching the
 * viewer.
 */
package app.catalog.product;

import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import app.catalog.core.viewer.WebPageViewer;

public class PublicationOpener
{
    /**
     * Static and assigned in create(), so openPublication relies on create() having run at least
     * once before it is called.
     */
    private static ProductType productType;

    public static PublicationOpener create()
    {
        productType = ProductType.WISProductTypePublication;
        return new PublicationOpener();
    }

    public void openPublication(FragmentActivity activity, WebView webView, int identifier)
    {
        HashMap<Integer, Object> products = ProductManager.loadProducts(activity, PublicationOpener.productType);
        Publication publication = (Publication) products.get(identifier);

        if (publication == null)
        {
            return;
        }

        WebPageViewer webPageViewer = WebPageViewer.getInstance();
        webPageViewer.setActivity(activity);
        webPageViewer.setWebView(webView);
        webPageViewer.setUrl(publication.getIndexUrl());
        webPageViewer.load();
    }

}
