// Stand-in for the device's WebView printing (the web engine that lays the shown page out for print and writes
// it as PDF; the host's WebView has no engine and hands out no print document adapter): a Robolectric shadow of
// android.webkit.WebView, otherwise Robolectric's own, whose createPrintDocumentAdapter gives an adapter for the
// view's page. As the engine does before it has written the pages, the adapter lays the page out as one document
// of unknown page count under the adapter's name; writing the pages needs the engine, so the adapter reports that
// it cannot. Tests that print an article name it in @Config(shadows = ...) beside ShadowPrintManager.
package com.obnomex.util.print.shadow;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPrintingWebView extends ShadowWebView {

    /** As WebView's own, the adapter of the page under the name "default". */
    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter() {
        return new PageAdapter("default");
    }

    private static class PageAdapter extends PrintDocumentAdapter {
        private final String name;

        PageAdapter(String name) {
            this.name = name;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                LayoutResultCallback callback, Bundle extras) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build();
            callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                WriteResultCallback callback) {
            callback.onWriteFailed("no web engine in this host to write the pages");
        }
    }
}
