/*
 * Holds one search hit: the query, its start offset in the page's lower-cased word text, a
 * snippet, the page and the word rects the hit spans. drawHighlights marks each rect, clipping the
 * first and last one to the hit's character range, with one paint shared by all results.
 */
package com.obnomex.pdf.engine.search;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.res.ColorResourceIds;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PagePainter;
import com.obnomex.pdf.engine.PdfTextRect;

public class SearchResult {
    private PagePainter page;
    private String snippet;
    private String query;
    private int startOffset;
    private PdfTextRect rects[];
    private static Paint highlightPaint;

    public SearchResult(String currentSearch, int resultStart, String snippet, PagePainter page, PdfTextRect[] rectArray) {
        query = currentSearch;
        startOffset = resultStart;
        this.snippet = snippet;
        this.page = page;
        rects = rectArray;
    }

    public PagePainter getPage() {
        return page;
    }

    public void drawHighlights(Canvas canvas, float canvasWidth, float canvasHeight, float offsetX, float offsetY) {
        // The paint is created on the first draw and reused by every result; its color comes from
        // the activity, which must exist at that point.
        if (highlightPaint == null) {
            highlightPaint = new Paint();
            highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            highlightPaint.setColor(PdfReaderActivity.getInstance().getResources().getColor(ColorResourceIds.pdf_text_search_result_marked_text));
        }

        // eoff is the exclusive end of the hit; with startOffset 10 and query "cat" it is 13, so a
        // rect starting at 8 that reaches past 13 is marked from character 2 to character 5 of its
        // text.
        int eoff = startOffset + query.length();
        for (int i = 0; i < rects.length; ++i) {
            PdfTextRect r = rects[i];
            r.drawHighlight(
                    canvas,
                    highlightPaint,
                    r.startIndex < startOffset ? startOffset - r.startIndex : 0,
                    r.getEndIndex() > eoff ? eoff - r.startIndex : r.text.length(),
                    canvasWidth,
                    canvasHeight,
                    offsetX,
                    offsetY
            );
        }
    }

    public String getSnippet() {
        return snippet;
    }
}
