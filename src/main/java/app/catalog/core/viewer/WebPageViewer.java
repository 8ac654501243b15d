package app.catalog.core.viewer;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import app.catalog.product.ProductManager;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;

/**
 * Shows a product's index page or a Sollazo web document in a WebView. The one instance is set
 * up again by each caller before load().
 */
public class WebPageViewer
{
    private static WebPageViewer instance;

    private FragmentActivity activity;
    private WebView webView;
    private String url;
    private WISDocumentBrowserConf browserConf;

    public static synchronized WebPageViewer getInstance()
    {
        if (instance == null)
        {
            instance = new WebPageViewer();
        }
        return instance;
    }

    public void setActivity(FragmentActivity activity)
    {
        this.activity = activity;
    }

    public void setWebView(WebView webView)
    {
        this.webView = webView;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setBrowserConf(WISDocumentBrowserConf browserConf)
    {
        this.browserConf = browserConf;
    }

    /**
     * Pages of the shown document's own host (for a stored product, its local files) stay in the
     * WebView; links elsewhere open in a Custom Tab.
     */
    public void load()
    {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        if (browserConf != null && browserConf.getBackgroundColor() != null)
        {
            webView.setBackgroundColor(Color.parseColor(browserConf.getBackgroundColor()));
        }

        final String host = Uri.parse(url).getHost();
        final FragmentActivity linkActivity = activity;
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link)
            {
                if (TextUtils.equals(host, Uri.parse(link).getHost()))
                {
                    return false;
                }
                ProductManager.openCustomTab(linkActivity, link);
                return true;
            }
        });
        webView.loadUrl(url);
    }
}
