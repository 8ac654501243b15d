/*
 * Loads one page's word index from a JSON file holding a "words" array and the page size,
 * appending every word, followed by a space, to both an original-case text and a lower-cased text.
 * Each word becomes a PdfTextRect that keeps its start offset in lowerText and its box with the y
 * axis flipped against the page height. Any failure while reading or parsing leaves an empty rect
 * array and an empty lowerText, so a search on that page finds nothing.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.ByteFormat;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageWordIndex {

    public StringBuilder lowerText = new StringBuilder();
    public StringBuilder text = new StringBuilder();
    public PdfTextRect[] rects = null;

    public static PageWordIndex load(File jsonFile) {
        PageWordIndex idx = new PageWordIndex();
        try {
            JSONObject js = new JSONObject(ByteFormat.readText(jsonFile));
            JSONArray rs = js.getJSONArray("words");
            float originalPageWidth = (float) js.getDouble("pageWidth");
            float originalPageHeight = (float) js.getDouble("pageHeight");
            idx.rects = new PdfTextRect[rs.length()];
            JSONObject obj;
            for (int i = 0; i < rs.length(); ++i) {
                obj = rs.getJSONObject(i);
                String text = obj.getString("t"); // text
                // The offset is taken before appending; words "Foo" and "Bar" give offsets 0 and 4
                // and lowerText "foo bar ".
                int start = idx.lowerText.length();
                idx.lowerText.append(text.toLowerCase()).append(' ');
                idx.text.append(text).append(' ');
                // Coordinates are stored as strings and parsed here, so a non-numeric value ends
                // in the catch below.
                float x1 = Float.parseFloat(obj.getString("x1"));
                float y1 = Float.parseFloat(obj.getString("y1"));
                float x2 = Float.parseFloat(obj.getString("x2"));
                float y2 = Float.parseFloat(obj.getString("y2"));
                // y axis is flipped, so the smaller flipped value becomes the top
                idx.rects[i] =
                        new PdfTextRect(
                                text,
                                start,
                                originalPageWidth,
                                originalPageHeight,
                                x1, Math.min(originalPageHeight - y1, originalPageHeight - y2),
                                x2, Math.max(originalPageHeight - y1, originalPageHeight - y2));
            }

        } catch (Throwable t) {
            // Only rects and lowerText are reset; text may keep words appended before the failure.
            idx.rects = new PdfTextRect[0];
            idx.lowerText.setLength(0);
        }
        return idx;
    }
}
