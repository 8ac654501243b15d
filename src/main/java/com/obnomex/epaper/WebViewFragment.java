/*
 * Shows web content inside a popup dialog. onCreateView finds the views, onViewCreated resets and
 * configures the WebView and attaches both clients, and onResume loads the content from the
 * fragment arguments: a URL, raw HTML, or plain text that buildHtml wraps into a page. The
 * contentLoaded flag, shared by onResume, loadContent and onDestroyView, stops a reload on every
 * resume but allows one after the view is rebuilt. Page callbacks toggle the progress view, fill
 * the title and refresh the navigation buttons, and a "close:" link closes the popup.
 */
package com.obnomex.epaper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.epaper.base.BaseDialogFragment;
import com.obnomex.epaper.base.BaseWebViewClient;
import com.branetra.epaper.levz.R;

/**
 * WebView Fragment
 */

public class WebViewFragment extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Set once loadContent hands content to the WebView; cleared in onDestroyView because a
     * rebuilt view brings a fresh WebView that must be loaded again.
     */
    protected boolean contentLoaded = false;

    protected View progressView;
    protected WebView webView;
    protected View rootView;

    private View webBackButton;
    private View forwardButton;

    /**
     * Returns html mark up for plaintext
     */
    private String buildHtml(String fragment) {

        // The colour is written as RGBA hex, so an opaque white colour gives "#ffffffff".
        int color = ContextCompat.getColor(getContext(), R.color.colorBackground);
        String bgColor = String.format(Locale.US, "#%06x%02x", color & 0xFFFFFF, Color.alpha(color));

        // The text goes into a single paragraph of a full page whose background matches
        // colorBackground, with the viewport locked to the device width.
        StringBuilder builder = new StringBuilder();
        builder.append("<!DOCTYPE html>");
        builder.append("<html>");
        builder.append("<head>");
        builder.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">");
        builder.append("<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0; user-scalable=0;\"");
        builder.append("/>");
        builder.append("</head>");
        builder.append("<body style=\"background-color:" + bgColor + ";\">");
        builder.append("<p>");
        builder.append(fragment);
        builder.append("</p>");
        builder.append("</body>");
        builder.append("</html>");

        return builder.toString();
    }

    /**
     * Override to handle urls
     */

    protected boolean handleUrl(String url) {
        // Returning false lets the URL load normally; subclasses return true to intercept it, and
        // they are asked only after the base client has declined the URL.
        return false;
    }

    @Override
    public boolean handleBackPressed() {
        // Back is consumed while web history exists, so the dialog's back press steps through
        // pages first and closes only from the first page.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view == webBackButton) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (view == forwardButton) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses may supply another layout through getLayoutId, but it must contain the
        // WebView, which is used without null checks; the navigation buttons are optional.
        rootView = inflater.inflate(getLayoutId(), container, false);

        progressView = rootView.findViewById(R.id.webview_ProgressView);
        webView = rootView.findViewById(R.id.webview_ContentWebView);

        webBackButton = rootView.findViewById(R.id.webview_navigationBackButton);
        if (webBackButton != null) {
            webBackButton.setOnClickListener(this);
        }

        forwardButton = rootView.findViewById(R.id.webview_navigationForwardButton);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        contentLoaded = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        webView.onResume();

        // Loading waits until onViewCreated has configured the WebView; if no argument holds
        // content, the flag stays false and each resume tries again.
        if (!contentLoaded) {
            loadContent();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup WebView

        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(1);
        // Hide zoom controls
        webView.getSettings().setDisplayZoomControls(false);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);

        // Transparent so the layout's background shows wherever a page draws none; pages from
        // buildHtml paint colorBackground themselves.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    protected int getLayoutId() {
        return R.layout.webview_fragment;
    }

    @Override
    public boolean hasBackHistory() {
        return webView.canGoBack();
    }

    @Override
    protected String getTitle() {
        if (getArguments() != null && getArguments().getString("extraTitle") != null) {
            return getArguments().getString("extraTitle");
        }
        return ((webView != null ? webView.getTitle() : null));
    }

    @Override
    protected void closePopup() {
        // Unlike the base version, handleBackPressed is not asked, so the navigation back button
        // and a close: link leave the popup at once rather than stepping back through web history.
        if (getNavigationParent() != null) {
            getNavigationParent().goBack();
        } else {
            dismiss();
        }
    }

    @Override
    protected void updateNavigation() {
        if (backButton != null) {
            backButton.setVisibility(View.VISIBLE);
        }

        if (webBackButton != null) {
            // The back button stays visible whenever either direction is possible, so the forward
            // button keeps its place. Example: after going back from the second page, canGoBack is
            // false and canGoForward true, so back is visible but disabled at alpha 0.5, and
            // forward is visible.
            webBackButton.setVisibility((webView.canGoBack() || webView.canGoForward() ? View.VISIBLE : View.INVISIBLE));
            webBackButton.setEnabled(webView.canGoBack());
            webBackButton.setAlpha((webView.canGoBack() ? 1.0f : 0.5f));
        }

        if (forwardButton != null) {
            forwardButton.setVisibility((webView.canGoForward() ? View.VISIBLE : View.INVISIBLE));
        }
    }

    /**
     * Loads content
     */

    protected void loadContent() {
        // The keys are tried in the order extraUrl, extraData, extraDataPlain, and only the first
        // non-null one is loaded; with no arguments or none of these keys, contentLoaded stays
        // false.
        if (getArguments() != null) {
            if (getArguments().getString("extraUrl") != null) {
                String url = getArguments().getString("extraUrl");
                webView.loadUrl(url);
            } else if (getArguments().getString("extraData") != null) {
                webView.loadDataWithBaseURL(null, getArguments().getString("extraData"), "text/html", "utf-8", null);
            } else if (getArguments().getString("extraDataPlain") != null) {
                webView.loadDataWithBaseURL(null, buildHtml(getArguments().getString("extraDataPlain")), "text/html", "utf-8", null);
            } else {
                return;
            }
            contentLoaded = true;
        }
    }


    private WebViewClient webViewClient = new BaseWebViewClient() {
        @Override
        public FragmentActivity getHostActivity() {
            return getActivity();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (progressView != null) {
                progressView.setVisibility(View.INVISIBLE);
            }

            if (titleView != null && titleView.getText() == null) {
                titleView.setText(getTitle());
            }

            updateNavigation();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }

            updateNavigation();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                Uri uri = Uri.parse(url);
                // Any URL whose scheme is close, in any letter case, such as "CLOSE:now", closes
                // the popup and is never loaded.
                if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("close")) {
                    closePopup();
                    return true;
                }
            }
            // handleUrl runs only when the base client returns false, and the page loads when both
            // return false.
            return (super.shouldOverrideUrlLoading(view, url) || (handleUrl(url)));
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            if (titleView != null && titleView.getText() == null) {
                titleView.setText(getTitle());
            }
        }
    };
}
