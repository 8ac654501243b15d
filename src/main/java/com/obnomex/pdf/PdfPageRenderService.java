/*
 * Renders one page of a document into an image file and reports the outcome. onHandleIntent
 * accepts only the RENDER_PAGE action and calls renderPage, then posts RENDER_SUCCESS or
 * RENDER_FAILED through EventBus with the cover file path. renderPage checks the bundle, opens or
 * reuses the document, sizes the page painter, renders into an ARGB bitmap and compresses it as
 * JPEG at quality 80. The open document is kept between intents, set unlocked when another
 * replaces it, and set locked when the service is destroyed.
 */
package com.obnomex.pdf;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;

import com.obnomex.events.EventBus;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PagePainter;
import com.obnomex.pdf.engine.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;

public class PdfPageRenderService extends IntentService {

    /**
     * Kept between intents so repeated renders of one document skip reopening it; IntentService
     * handles intents one at a time.
     */
    protected PdfDocument document = null;
    protected Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    protected int quality = 80;

    public PdfPageRenderService() {
        super("PageRenderService");
    }


    private boolean renderPage(Bundle bundle) {
        boolean result = false;

        // Missing keys default to empty strings, which become null files and make the method
        // return false.
        String dirPath = bundle.getString("dirPath", "");
        String coverFilePath = bundle.getString("coverFile", "");

        File dirFile = dirPath.isEmpty() ? null : new File(dirPath);
        File coverFile = coverFilePath.isEmpty() ? null : new File(coverFilePath);

        if (dirFile == null || !dirFile.exists() || coverFile == null)
            return false;

        int pageIndex = bundle.getInt("rawPageIndex", -1);
        if (pageIndex < 0)
            return false;

        int imageWidth = bundle.getInt("imageWidth", -1);
        int imageHeight = bundle.getInt("imageHeight", -1);
        // Rejected only when both sizes are negative. A zero size passes here but matches none of
        // the fit branches below, so the painter keeps its current size.
        if (imageWidth < 0 && imageHeight < 0)
            return false;

        if (!openDocument(dirFile))
            return false;

        if (pageIndex >= document.getPageCount())
            return false;

        PagePainter painter = document.getPainter(pageIndex);
        Rect bounds = new Rect();
        // Example: asking for 300×400 on a page that fits height 400 at width 320 narrows it to
        // width 300, since 320 > 300.
        if (imageWidth < 0 && imageHeight > 0) {
            // width not specified, scale to fit height
            painter.fitHeight(imageHeight);
        } else if (imageWidth > 0 && imageHeight < 0) {
            // height not specified, scale to fit width
            painter.fitWidth(imageWidth);
        } else if (imageWidth > 0 && imageHeight > 0) {
            // both dimensions specified, fit height and fit width if still necessary
            painter.fitHeight(imageHeight);
            if (painter.getWidth() > imageWidth)
                painter.fitWidth(imageWidth);
        }
        bounds.set(0, 0, painter.getWidth(), painter.getHeight());


        Bitmap bmp = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        if (bmp != null) {
            FileOutputStream fos = null;
            try {
                // Renders the whole page area into the full bitmap before it is written out.
                painter.getDocument().renderPage2(pageIndex, bmp, bounds.width(), bounds.height(), bounds.left, bounds.top, bounds.width(), bounds.height());

                fos = new FileOutputStream(coverFile);
                result = bmp.compress(format, quality, fos);
            } catch (Throwable t) {
            } finally {
                try {
                    // fos stays null if rendering threw, and the resulting exception is swallowed.
                    fos.close();
                } catch (Throwable t1) {
                }
            }

        }

        return result;
    }

    private boolean openDocument(File file) {
        if (!file.exists())
            return false;
        // The document is reused when its name matches the absolute path of the directory being
        // opened.
        if (document != null && document.getName().equals(file.getAbsolutePath()))
            return true;

        if (document != null) {
            String name = document.getName();
            try {
                document.setLocked(false);
            } catch (Throwable t) {
            }
        }
        try {
            // Opened at the thumbnail width from PdfReader. A document that fails to load leaves
            // the field null, so the next intent tries again.
            document = new PDFCore(file.getAbsolutePath(), PdfReader.thumbWidth);
            if (document.isLoaded()) {
                return true;
            }
        } catch (Throwable t) {
        }
        document = null;
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (document != null)
            try {
                document.setLocked(true);
            } catch (Throwable ignore0) {
            }
        System.exit(0);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        boolean result = false;
        Bundle bundle = intent.getExtras();
        if (intent.getAction().equals("com.obnomex.pdfPageRenderService.RENDER_PAGE") && bundle != null) {
            String coverFile = bundle.getString("coverFile", "");
            try {
                // The assignment records the outcome, so an exception thrown here leaves result
                // false and triggers the failure broadcast.
                if (result = renderPage(bundle)) {
                    EventBus.postBroadcast("com.obnomex.pdfPageRenderService.RENDER_SUCCESS", coverFile);
                }
            } catch (Throwable ignore0) {
            }
            if (!result)
                EventBus.postBroadcast("com.obnomex.pdfPageRenderService.RENDER_FAILED", coverFile);
        }
    }

}
