package com.obnomex.pdf.interactive.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.SparseArray;

import com.obnomex.events.EventBus;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.crossword.Crossword;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.ObjectDetectorSet;
import com.obnomex.pdf.interactive.ObjectFileIo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The interactive objects (crosswords) of the open issue, one widget layer per raw page. They are
 * read once from "objects.json" in the issue directory, as ObjectFileIo.saveObjectsByPage writes
 * it (page number to object array); each loaded page is announced with the event
 * "interactiveObjsLoadedForPage". It also holds the crossword cell being edited.
 */
public class ReaderSessionManager {

    private static ReaderSessionManager instance;

    private File issueDir;
    private JSONObject objectsByPage;
    private final SparseArray<WidgetLayer> layers = new SparseArray<WidgetLayer>();
    private Crossword.Cell activeCell;

    public static synchronized ReaderSessionManager getInstance() {
        if (instance == null) instance = new ReaderSessionManager();
        return instance;
    }

    /**
     * The layer of a raw page, or null when the page has no interactive objects.
     */
    public synchronized WidgetLayer getLayer(int rawPage) {
        PdfReaderActivity reader = PdfReaderActivity.getInstance();
        File dir = reader == null ? null : reader.getPdfDirectory();
        if (dir == null) return null;
        if (!dir.equals(issueDir)) {
            issueDir = dir;
            layers.clear();
            objectsByPage = ObjectFileIo.readJson(new File(dir, "objects.json"));
        }
        if (objectsByPage == null) return null;
        if (layers.indexOfKey(rawPage) < 0) {
            JSONArray array = objectsByPage.optJSONArray(Integer.toString(rawPage));
            List<InteractiveObject> objects = array == null ? null : new ObjectDetectorSet().parseArray(array);
            layers.put(rawPage, objects == null || objects.isEmpty() ? null : new WidgetLayer(objects));
            if (layers.get(rawPage) != null) {
                LoadedPage loaded = new LoadedPage();
                loaded.pageIndex = rawPage;
                EventBus.post("interactiveObjsLoadedForPage", loaded);
            }
        }
        return layers.get(rawPage);
    }

    /**
     * Both may be null, which clears the highlight.
     */
    public synchronized void setActiveCell(Crossword.Cell cell, Crossword.Direction direction) {
        activeCell = cell;
    }

    public static class LoadedPage {
        public int pageIndex;
    }

    public class WidgetLayer {
        private final List<InteractiveObject> objects;
        private final CrosswordPainter painter = new CrosswordPainter();
        private final Paint activePaint = new Paint();
        private int width, height;

        WidgetLayer(List<InteractiveObject> objects) {
            this.objects = objects;
            activePaint.setStyle(Paint.Style.FILL);
            activePaint.setColor(0x990000FF);
        }

        /**
         * Scales the objects to the page as it is drawn.
         */
        public void setSize(int w, int h) {
            if (w == width && h == height) return;
            width = w;
            height = h;
            for (InteractiveObject o : objects) o.scaleTo(w, h);
        }

        public void draw(Canvas canvas, PdfView view, boolean smooth, boolean allowThumbs, boolean selected) {
            painter.drawCrosswords(canvas, objects);
            Crossword.Cell cell = activeCell;
            if (cell != null) canvas.drawRect(cell.getScaledStartX(), cell.getScaledStartY(), cell.getScaledEndX(), cell.getScaledEndY(), activePaint);
        }

        public List<InteractiveObject> hitTest(float pdfX, float pdfY) {
            List<InteractiveObject> hits = new ArrayList<InteractiveObject>();
            for (InteractiveObject o : objects) {
                if (o.containsPoint(pdfX, pdfY)) hits.add(o);
            }
            return hits;
        }
    }
}
