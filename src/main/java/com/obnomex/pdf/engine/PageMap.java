/*
 * Builds the page table of one book folder from its PagesMap.json. It also creates a "cache"
 * subfolder next to it. Each top-level JSON entry becomes a PageInfo, which derives the page's PDF
 * and thumbnail file names, its real page numbers and its box. PageInfo is an inner class, so
 * updateReady writes straight into the map's shared pageReady array and lastReadyIndex. Readiness
 * therefore changes only when callers invoke updateReady on each page.
 */
package com.obnomex.pdf.engine;

import android.graphics.Rect;

import com.obnomex.util.ByteFormat;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PageMap {

    protected File baseDir;
    protected File cacheDir;
    protected int pageCount = 0;
    protected PageInfo[] pages;
    protected boolean[] pageReady;
    protected int lastReadyIndex;


    public PageMap(File baseDir) throws JSONException {

        this.baseDir = baseDir;

        cacheDir = new File(baseDir, "cache/");
        // mkdir creates only the last folder level, so baseDir itself must already exist.
        if (!cacheDir.exists()) cacheDir.mkdir();

        String bookName = baseDir.getName();

        String pagesMapTxt = ByteFormat.readText(new File(baseDir, "PagesMap.json"));
        JSONObject pagesMap = new JSONObject(pagesMapTxt);
        // The page count is the number of top-level keys. The loop then expects exactly the keys
        // "1" to pageCount. Keys "1", "2", "4" give a count of 3, and getJSONObject throws
        // JSONException at "3".
        pageCount = pagesMap.length();


        pageReady = new boolean[pageCount];
        pages = new PageInfo[pageCount];

        for (int i = 0; i < pageCount; i++) {

            // JSON keys are 1-based while the array is 0-based, so key "1" fills pages[0].
            String key = "" + (i + 1);
            pages[i] = new PageInfo(i, bookName, pagesMap.getJSONObject(key));

        }
    }


    public int getPageCount() {
        return pageCount;
    }

    /**
     * Searches by the JSON PageNumber, not by array position, in linear time. It returns null when
     * no page matches.
     */
    public PageInfo findPage(int pageNumber) {
        for (int i = 0; i < pages.length; i++) {
            if (pages[i].pageNumber == pageNumber) {
                return pages[i];
            }
        }
        return null;
    }

    public PageInfo getPage(int index) {
        return pages[index];
    }

    /**
     * Returns the live array that updateReady writes into, so callers see later changes.
     */
    public boolean[] getReadyFlags() {
        return pageReady;
    }

    /**
     * Non-static inner class, so each PageInfo uses the enclosing map's baseDir, cacheDir,
     * pageReady and lastReadyIndex.
     */
    public class PageInfo {

        protected File pdfFile;
        protected boolean doublePage;
        protected int[] realPages;
        protected Rect box;
        protected File thumbFile;
        protected int pageNumber;
        protected int index;
        protected String bookName;
        protected boolean ready = false;

        public PageInfo(int index, String bookName, JSONObject jsonPageInfo) throws JSONException {
            this.bookName = bookName;
            this.index = index;

            pageNumber = jsonPageInfo.getInt("PageNumber");
            // For a folder named "mag" and PageNumber 3, this gives "mag.3.pdf", and the thumbnail
            // below is "Page_3.png".
            String pdfFileName = String.format("%1$s.%2$s.pdf", this.bookName, pageNumber);
            pdfFile = new File(baseDir, pdfFileName);

            String thumbFileName = String.format("Page_%1$s.png", pageNumber);
            thumbFile = new File(baseDir, thumbFileName);

            int realPage = jsonPageInfo.getInt("RealPageNumber");
            doublePage = jsonPageInfo.getBoolean("DoublePage");
            // A double page covers two consecutive real pages: RealPageNumber 10 gives {10, 11}.
            if (doublePage) {
                realPages = new int[2];
                realPages[0] = realPage;
                realPages[1] = realPage + 1;
            }
            else {
                realPages = new int[1];
                realPages[0] = realPage;
            }

            // Spaces and braces are stripped before splitting. "{0, 0, 600, 800}" becomes
            // Rect(left 0, top 0, right 600, bottom 800). Fewer than four parts, or a non-integer
            // part, throws.
            String rawBox = jsonPageInfo.getString("Box");
            rawBox = rawBox.replace(" ", "");
            rawBox = rawBox.replace("{", "");
            rawBox = rawBox.replace("}", "");
            String[] boxParts = rawBox.split(",");
            box = new Rect(
                    Integer.parseInt(boxParts[0]),
                    Integer.parseInt(boxParts[1]),
                    Integer.parseInt(boxParts[2]),
                    Integer.parseInt(boxParts[3]));

        }

        public Rect getBox() {
            return box;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        public int getDisplayNumber() {
            return pageNumber;
        }

        public boolean isReady() {
            return ready;
        }

        /**
         * The page counts as ready only once its PDF exists. If the thumbnail is still in baseDir,
         * it is moved into the cache as "(pageNumber-1).thumb", so page 3 becomes cache/2.thumb,
         * and readiness depends on that rename. After a successful move the thumbnail is gone from
         * baseDir, so later calls take the else branch. If the PDF is missing, ready keeps its
         * previous value.
         */
        public boolean updateReady() {
            if (pdfFile.exists()) {
                if (thumbFile.exists()) {
                    File newThumb = new File(cacheDir, String.format("%1$s.thumb", pageNumber - 1));
                    ready = thumbFile.renameTo(newThumb);
                }
                else {
                    ready = true;
                }
            }
            pageReady[index] = ready;
            if (ready) {
                // Records the most recently readied index, which need not be the highest one.
                lastReadyIndex = index;
            }
            return ready;
        }

    }


}
