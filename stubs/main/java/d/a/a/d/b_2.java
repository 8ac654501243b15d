// Stand-in for the Sollazo brochure widget library's widget class, known here only under its
// machine name d.a.a.d.b_2 with its request builder b_2.a_2 (not served; calls as in
// KioskFragment.loadSollazo). A request loads the brochure widget page into the given WebView:
// the widget URL comes from the "brochure" entry of the app's asset sollazoServices.json (read
// through app.catalog.product.ProductConfigLoader, as the rest of the Sollazo code reads it), and
// the request adds the query string, then apiKey=<the entry's apiKey> and mapping=<ad-server
// mapping id> as query parameters.
// A link followed on the widget page is the user's choice, told apart by the services file: a link
// below a type's products folder (the folder of its widgetUrl, then "products/") is the JSON of a
// product of that type, which is stored (ProductManager.createProduct), its pages and resources
// downloaded behind the progress dialog (Downloader) and then shown in the document browser
// (ProductManager.openDocumentBrowser); a failed or stopped download deletes the product again. A
// link to a type's kioskUrl opens online in the document browser; any other link in a Custom Tab.
package d.a.a.d;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import app.catalog.product.BrochureProduct;
import app.catalog.product.ProductConfigLoader;
import app.catalog.product.ProductManager;
import app.catalog.product.ProductType;
import app.catalog.product.Publication;
import de.sollazo.weekliwebwidgets.download.Downloader;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class b_2 {
    private static final b_2 instance = new b_2();

    private b_2() {
    }

    /** The widget. */
    public static b_2 b() {
        return instance;
    }

    /** A new load request. */
    public a_2 a() {
        return new a_2();
    }

    public static final class a_2 {
        private Activity activity;
        private WebView webView;
        private String queryString;
        private String mapping;

        private a_2() {
        }

        public a_2 a(Activity activity) {
            this.activity = activity;
            return this;
        }

        public a_2 a(WebView webView) {
            this.webView = webView;
            return this;
        }

        /** An encoded query string ("a=1&b=2", a leading '?' or '&' is ignored). */
        public a_2 b(String queryString) {
            this.queryString = queryString;
            return this;
        }

        /** The ad-server mapping id of the selected edition. */
        public a_2 c(String mapping) {
            this.mapping = mapping;
            return this;
        }

        /** Loads the widget page; without a usable brochure entry in the services file nothing is loaded. */
        public void a() {
            Object config = new ProductConfigLoader(activity, ProductType.WISProductTypeBrochure).load();
            if (!(config instanceof ProductConfigLoader.BrochureConfig)) {
                return;
            }
            ProductConfigLoader.BrochureConfig brochure = (ProductConfigLoader.BrochureConfig) config;
            Uri widget = Uri.parse(brochure.getWidgetUrl());

            StringBuilder query = new StringBuilder();
            appendQuery(query, widget.getEncodedQuery());
            appendQuery(query, queryString);
            Uri.Builder url = widget.buildUpon().encodedQuery(query.length() == 0 ? null : query.toString());
            url.appendQueryParameter("apiKey", brochure.getApiKey());
            if (mapping != null && !mapping.isEmpty()) {
                url.appendQueryParameter("mapping", mapping);
            }

            webView.getSettings().setJavaScriptEnabled(true);
            final Activity host = activity;
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String link) {
                    select(host, link);
                    return true;
                }
            });
            webView.loadUrl(url.build().toString());
        }

        private static void select(Activity activity, String link) {
            for (ProductType type : new ProductType[]{ProductType.WISProductTypeBrochure, ProductType.WISProductTypePublication}) {
                Object config = new ProductConfigLoader(activity, type).load();
                String widgetUrl;
                String kioskUrl;
                if (config instanceof ProductConfigLoader.BrochureConfig) {
                    widgetUrl = ((ProductConfigLoader.BrochureConfig) config).getWidgetUrl();
                    kioskUrl = ((ProductConfigLoader.BrochureConfig) config).getKioskUrl();
                } else if (config instanceof ProductConfigLoader.PublicationConfig) {
                    widgetUrl = ((ProductConfigLoader.PublicationConfig) config).getWidgetUrl();
                    kioskUrl = ((ProductConfigLoader.PublicationConfig) config).getKioskUrl();
                } else {
                    continue;
                }
                if (link.startsWith(widgetUrl.substring(0, widgetUrl.lastIndexOf('/') + 1) + "products/")) {
                    store(activity, type, link);
                    return;
                }
                if (link.startsWith(kioskUrl)) {
                    ProductManager.openDocumentBrowser(activity, link, 0, type.getValue(), new WISDocumentBrowserConf());
                    return;
                }
            }
            ProductManager.openCustomTab(activity, link);
        }

        /** Fetches and stores the product off the main thread, then downloads its files on it. */
        private static void store(final Activity activity, final ProductType type, final String link) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Object product;
                    try (InputStream in = new URL(link).openStream()) {
                        ByteArrayOutputStream json = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            json.write(buffer, 0, n);
                        }
                        product = ProductManager.createProduct(activity, type, new String(json.toByteArray(), StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        Log.e("b_2", "Loading " + link + " failed.", e);
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            download(activity, type, product);
                        }
                    });
                }
            }).start();
        }

        private static void download(final Activity activity, final ProductType type, Object product) {
            final int id;
            final String indexUrl;
            if (product instanceof BrochureProduct) {
                id = ((BrochureProduct) product).getId();
                indexUrl = ((BrochureProduct) product).getIndexUrl();
            } else if (product instanceof Publication) {
                id = ((Publication) product).getId();
                indexUrl = ((Publication) product).getIndexUrl();
            } else {
                return; // not a product: createProduct stored nothing
            }
            final WISDocumentBrowserConf conf = new WISDocumentBrowserConf();
            Downloader downloader = new Downloader(((FragmentActivity) activity).getSupportFragmentManager(), activity);
            downloader.setBrowserConf(conf);
            downloader.setSavePath(ProductManager.getProductDirectory(activity, type) + "/" + id);
            downloader.setListener(new Downloader.DownloadListener() {
                @Override
                public void onCancel() {
                    ProductManager.deleteProduct(activity, type, id);
                }

                @Override
                public void onFinished() {
                    ProductManager.openDocumentBrowser(activity, indexUrl, id, type.getValue(), conf);
                }

                @Override
                public void onError(int errorCode) {
                    ProductManager.deleteProduct(activity, type, id);
                }

                @Override
                public void onPause() {
                    ProductManager.deleteProduct(activity, type, id);
                }
            });
            downloader.startDownload(ProductManager.getDownloadItems(product, type, activity));
        }

        private static void appendQuery(StringBuilder query, String part) {
            if (part == null) {
                return;
            }
            while (part.startsWith("?") || part.startsWith("&")) {
                part = part.substring(1);
            }
            if (part.isEmpty()) {
                return;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(part);
        }
    }
}
