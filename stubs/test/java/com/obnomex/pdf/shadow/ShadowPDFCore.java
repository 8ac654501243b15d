// Stand-in for the native library "pdf" behind com.obnomex.pdf.engine.PDFCore (libpdf.so, not
// available): a Robolectric shadow that implements PDFCore's native methods with Apache PDFBox,
// so pages are drawn from the real PDF file. PDFCore itself is unchanged; its static initialiser
// (System.loadLibrary("pdf")) is replaced by an empty one. Registered in robolectric.properties.
// Page sizes are the page's crop box as displayed (rotation applied) in pixels at the dpi given to
// openFile; renderPage draws the page scaled to fullW x fullH and copies the clip
// (clipX, clipY, clipW, clipH) of that image to the top left of the destination bitmap.
package com.obnomex.pdf.shadow;

import android.graphics.Bitmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.obnomex.pdf.engine.PDFCore")
public class ShadowPDFCore {
    private PDDocument document;
    private PDFRenderer renderer;
    private int dpi;
    private int selectedPage = -1;

    @Implementation
    protected static void __staticInitializer__() {
        // The native library is not loaded.
    }

    /** The page count, or 0 when the file cannot be read as a PDF. */
    @Implementation
    protected int openFile(String path, int dpi) {
        releaseFile();
        try {
            document = Loader.loadPDF(new File(path));
        } catch (IOException e) {
            return 0;
        }
        renderer = new PDFRenderer(document);
        this.dpi = dpi;
        return document.getNumberOfPages();
    }

    @Implementation
    protected void selectPage(int page) {
        selectedPage = page;
    }

    @Implementation
    protected int getPageWidth(int page) {
        return toPixels(displayedSize(page)[0]);
    }

    @Implementation
    protected int getPageHeight(int page) {
        return toPixels(displayedSize(page)[1]);
    }

    @Implementation
    protected boolean renderPage(int page, Bitmap dest, int fullW, int fullH, int clipX, int clipY, int clipW,
            int clipH) {
        if (document == null || page < 0 || page >= document.getNumberOfPages()) {
            return false;
        }
        int width = Math.min(clipW, dest.getWidth());
        int height = Math.min(clipH, dest.getHeight());
        if (width <= 0 || height <= 0 || fullW <= 0 || fullH <= 0) {
            return false;
        }
        float[] size = displayedSize(page);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            // Paper is white: outside the page, and where the renderer clears the page to the background.
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, width, height);
            graphics.setBackground(Color.WHITE);
            graphics.translate(-clipX, -clipY);
            renderer.renderPageToGraphics(page, graphics, fullW / size[0], fullH / size[1]);
        } catch (IOException e) {
            return false;
        } finally {
            graphics.dispose();
        }
        dest.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
        return true;
    }

    @Implementation
    protected boolean renderSelectedPage(Bitmap dest, int fullW, int fullH, int clipX, int clipY, int clipW,
            int clipH) {
        return renderPage(selectedPage, dest, fullW, fullH, clipX, clipY, clipW, clipH);
    }

    @Implementation
    protected void releaseFile() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
                // Nothing is left to release.
            }
        }
        document = null;
        renderer = null;
        selectedPage = -1;
    }

    /** Width and height in points of the crop box as shown, i.e. swapped for a quarter-turned page. */
    private float[] displayedSize(int page) {
        PDPage pdPage = document.getPage(page);
        PDRectangle box = pdPage.getCropBox();
        if (pdPage.getRotation() % 180 != 0) {
            return new float[] {box.getHeight(), box.getWidth()};
        }
        return new float[] {box.getWidth(), box.getHeight()};
    }

    private int toPixels(float points) {
        return Math.max(1, Math.round(points * dpi / 72f));
    }
}
