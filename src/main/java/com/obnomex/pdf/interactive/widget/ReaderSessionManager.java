package com.obnomex.pdf.interactive.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;

import com.obnomex.events.EventBus;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.cellscan.CellFinder;
import com.obnomex.pdf.crossword.Crossword;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.ObjectDetectorSet;
import com.obnomex.pdf.interactive.ObjectFileIo;
import com.obnomex.pdf.interactive.Settings2;
import com.obnomex.util.AssetReader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The interactive objects (crosswords) of the issue open in the reader, one widget layer per raw
 * page. The issue's object file "objects.json" (page number, 1-based, to objects, as
 * ObjectFileIo.saveObjectsByPage writes it) marks boxes on a page; the crossword grids in a box are
 * found in the page image (CellFinder, settings from the asset "cellscan.json"). The objects found
 * and the letters typed into them are saved per issue and page in "cache/objects.json" of the issue
 * directory and read from there when the issue is opened again. Each loaded page is announced with
 * the event "interactiveObjsLoadedForPage". It also holds the crossword cell being edited.
 */
public class ReaderSessionManager {

    private static ReaderSessionManager instance;

    private File issueDir;
    private JSONObject objectsByPage;
    private JSONObject savedByPage;
    private final SparseArray<WidgetLayer> layers = new SparseArray<WidgetLayer>();
    private Crossword.Cell activeCell;

    public static synchronized ReaderSessionManager getInstance() {
        if (instance == null) instance = new ReaderSessionManager();
        return instance;
    }

    /**
     * Starts the session of the issue in the directory: its objects are read anew.
     */
    public synchronized void startSession(File dir) {
        issueDir = dir;
        layers.clear();
        activeCell = null;
        objectsByPage = ObjectFileIo.readJson(new File(dir, "objects.json"));
        savedByPage = ObjectFileIo.readJson(getSaveFile());
    }

    private File getSaveFile() {
        return new File(new File(issueDir, "cache"), "objects.json");
    }

    /**
     * The layer of a raw page, or null when the page has no interactive objects.
     */
    public synchronized WidgetLayer getLayer(int rawPage) {
        PdfReaderActivity reader = PdfReaderActivity.getInstance();
        File dir = reader == null ? null : reader.getPdfDirectory();
        if (dir == null) return null;
        if (!dir.equals(issueDir)) startSession(dir);
        if (layers.indexOfKey(rawPage) < 0) {
            List<InteractiveObject> objects = loadPage(reader, rawPage);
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
     * The saved objects of the page, else those of the object file, where each box is replaced by
     * the crosswords found in it. Null when the page has none.
     */
    private List<InteractiveObject> loadPage(PdfReaderActivity reader, int rawPage) {
        String key = Integer.toString(rawPage + 1);
        ObjectDetectorSet parser = new ObjectDetectorSet();
        JSONArray saved = savedByPage == null ? null : savedByPage.optJSONArray(key);
        if (saved != null) return parser.parseArray(saved);
        JSONArray array = objectsByPage == null ? null : objectsByPage.optJSONArray(key);
        if (array == null) return null;
        List<InteractiveObject> result = new ArrayList<InteractiveObject>();
        boolean complete = true;
        List<InteractiveObject> objects = parser.parseArray(array);
        for (int i = 0; i < objects.size(); i++) {
            InteractiveObject o = objects.get(i);
            if (o.getType() != InteractiveObject.ObjectType.BOX) {
                result.add(o);
                continue;
            }
            JSONObject page = array.optJSONObject(i).optJSONObject("page");
            List<InteractiveObject> detected = detect(reader, rawPage, page.optInt("w"), page.optInt("h"));
            if (detected == null) {
                complete = false;
                continue;
            }
            for (InteractiveObject found : detected) {
                // Only the grids inside the box belong to it.
                if (found.getX1() >= o.getX1() && found.getY1() >= o.getY1() && found.getX2() <= o.getX2() && found.getY2() <= o.getY2()) result.add(found);
            }
        }
        if (complete) save(rawPage + 1, result);
        return result;
    }

    /**
     * The crosswords in the image of the page drawn at w x h.
     */
    private List<InteractiveObject> detect(PdfReaderActivity reader, int rawPage, int w, int h) {
        List<InteractiveObject> none = new ArrayList<InteractiveObject>();
        PdfDocument doc = reader.getPageEntries()[rawPage].getDocument();
        if (doc == null || w <= 0 || h <= 0) return null;
        Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (!doc.renderPage2(rawPage, image, w, h, 0, 0, w, h)) {
            image.recycle();
            return null;
        }
        int[][] pixels = new int[h][w];
        for (int y = 0; y < h; y++) image.getPixels(pixels[y], 0, w, 0, y, w, 1);
        image.recycle();
        List<InteractiveObject> found = new ObjectDetectorSet(new CellFinder(loadSettings(reader))).detectAll(pixels);
        return found == null ? none : found;
    }

    private static Settings2 loadSettings(Context context) {
        try {
            return new Settings2(new JSONObject(new AssetReader(context).readFile("cellscan.json")));
        } catch (Throwable t) {
            return new Settings2(new JSONObject());
        }
    }

    /**
     * Stores the page's objects with the other pages saved before.
     */
    private void save(int page, List<InteractiveObject> objects) {
        try {
            HashMap<Integer, List<InteractiveObject>> byPage = new HashMap<Integer, List<InteractiveObject>>();
            if (savedByPage != null) {
                for (java.util.Iterator<String> keys = savedByPage.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    byPage.put(Integer.valueOf(key), new ObjectDetectorSet().parseArray(savedByPage.getJSONArray(key)));
                }
            }
            byPage.put(page, objects);
            File file = getSaveFile();
            file.getParentFile().mkdirs();
            if (ObjectFileIo.saveObjectsByPage(file, byPage)) savedByPage = ObjectFileIo.readJson(file);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Both may be null, which clears the highlight. The crossword of the cell left behind, whose
     * letters may have changed, is saved.
     */
    public synchronized void setActiveCell(Crossword.Cell cell, Crossword.Direction direction) {
        Crossword.Cell previous = activeCell;
        activeCell = cell;
        if (previous == null || issueDir == null) return;
        for (int i = 0; i < layers.size(); i++) {
            WidgetLayer layer = layers.valueAt(i);
            if (layer != null && layer.objects.contains(previous.getCrossword())) save(layers.keyAt(i) + 1, layer.objects);
        }
    }

    public static class LoadedPage {
        public int pageIndex;
    }

    public class WidgetLayer {
        private final List<InteractiveObject> objects;
        private final CrosswordPainter painter = new CrosswordPainter();
        private final Paint activePaint = new Paint();
        private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int width, height;

        WidgetLayer(List<InteractiveObject> objects) {
            this.objects = objects;
            activePaint.setStyle(Paint.Style.FILL);
            activePaint.setColor(0x990000FF);
            letterPaint.setColor(Color.BLACK);
            letterPaint.setTextAlign(Paint.Align.CENTER);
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

        /**
         * The crosswords, the cell being edited, and the letters in the cells.
         */
        public void draw(Canvas canvas, PdfView view, boolean smooth, boolean allowThumbs, boolean selected) {
            painter.drawCrosswords(canvas, objects);
            Crossword.Cell cell = activeCell;
            if (cell != null && objects.contains(cell.getCrossword())) canvas.drawRect(cell.getScaledStartX(), cell.getScaledStartY(), cell.getScaledEndX(), cell.getScaledEndY(), activePaint);
            for (InteractiveObject o : objects) {
                if (!(o instanceof Crossword)) continue;
                for (Crossword.Cell[] row : ((Crossword) o).getCells()) {
                    for (Crossword.Cell c : row) {
                        if (c == null || c.getContent() == null) continue;
                        letterPaint.setTextSize(c.getScaledHeight() * 0.7f);
                        canvas.drawText(c.getContent(), c.getScaledCenterX(), c.getScaledEndY() - c.getScaledHeight() * 0.2f, letterPaint);
                    }
                }
            }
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
