/*
 * Contract for a loaded PDF that adds to search: page painters and count, name and cache folder, a
 * lock flag, load state, and rendering a page region into a given bitmap.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.SearchProvider;

import java.io.File;

public interface PdfDocument extends SearchProvider {


    void setLocked(boolean locked);
    void setCurrentPage(int stripSize);

    PagePainter[] getPainters();

    PagePainter getPainter(int i);
    int getPageCount();
    String getName();
    File getCacheDir();

    boolean isLoaded();

    boolean renderPage2( int pageNumber, Bitmap renderTarget, int width, int height, int src_x, int src_y,int origWidth, int origHeight);
}
