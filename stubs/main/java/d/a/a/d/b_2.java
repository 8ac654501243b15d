// Stand-in for the Sollazo brochure widget library's widget class, known here only under its
// machine name d.a.a.d.b_2 with its request builder b_2.a_2 (not served; calls as in
// KioskFragment.loadSollazo). A request loads the brochure widget page into the given WebView:
// the widget URL comes from the "brochure" entry of the app's asset sollazoServices.json (read
// through app.catalog.product.ProductConfigLoader, as the rest of the Sollazo code reads it), and
// the request adds the query string, then apiKey=<the entry's apiKey> and mapping=<ad-server
// mapping id> as query parameters.
package d.a.a.d;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import app.catalog.product.ProductConfigLoader;
import app.catalog.product.ProductType;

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
            webView.loadUrl(url.build().toString());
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
