// Test stand-in: part of the local replacement for the publisher's backend server (see BackendServer).
// Makes the binary answers at request time: plain JPEG images, small text-only PDFs with the word
// index of their text, and zip files. All output is deterministic for the same input, so ranged
// (resumed) downloads fit together.
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

final class Media {
    // Page text: Courier (every glyph 0.6 em wide, so word positions are known), lines from the top left.
    static final int PAGE_W = 595, PAGE_H = 842, FONT = 28, LEFT = 60, TOP = 760, LEADING = 36;
    private static final double GLYPH = 0.6 * FONT;

    private Media() {
    }

    /** A solid-colour JPEG; grey = true turns the colour into its grey value. */
    static byte[] jpeg(int rgb, int w, int h, boolean grey) throws IOException {
        Color c = new Color(rgb);
        if (grey) {
            int y = (c.getRed() * 30 + c.getGreen() * 59 + c.getBlue() * 11) / 100;
            c = new Color(y, y, y);
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        java.util.Arrays.fill(row, c.getRGB());
        for (int y = 0; y < h; y++) img.setRGB(0, y, w, 1, row, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // The crossword grid of a puzzle page: GRID_ROWS x GRID_COLS empty cells of GRID_CELL points, its top left
    // corner GRID_LEFT, GRID_TOP points from the page's top left.
    static final int GRID_COLS = 8, GRID_ROWS = 6, GRID_CELL = 40, GRID_LEFT = 138, GRID_TOP = 242;

    /** A PDF with one A4 page per entry of pages; each page shows its text lines in Courier. */
    static byte[] pdf(List<List<String>> pages) {
        return pdf(pages, -1);
    }

    /** As pdf(pages), with the crossword grid drawn below the text of the page at index gridPage (-1: none). */
    static byte[] pdf(List<List<String>> pages, int gridPage) {
        List<String> objs = new ArrayList<>();
        int n = pages.size();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < n; p++) kids.append(4 + 2 * p).append(" 0 R ");
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>");
        for (int p = 0; p < n; p++) {
            StringBuilder text = new StringBuilder("BT /F1 " + FONT + " Tf " + LEFT + " " + TOP + " Td " + LEADING + " TL\n");
            for (String line : pages.get(p)) text.append('(').append(pdfString(line)).append(") Tj T*\n");
            text.append("ET\n");
            if (p == gridPage) {
                text.append("2 w\n");
                for (int r = 0; r < GRID_ROWS; r++) {
                    for (int c = 0; c < GRID_COLS; c++) {
                        text.append(GRID_LEFT + c * GRID_CELL).append(' ').append(PAGE_H - GRID_TOP - (r + 1) * GRID_CELL)
                                .append(' ').append(GRID_CELL).append(' ').append(GRID_CELL).append(" re S\n");
                    }
                }
            }
            String content = text.toString();
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_W + " " + PAGE_H + "] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>");
            objs.add("<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "endstream");
        }
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int k = 0; k < objs.size(); k++) {
            offsets.add(b.length()); // all characters are single bytes (ISO-8859-1)
            b.append(k + 1).append(" 0 obj\n").append(objs.get(k)).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) b.append(String.format("%010d 00000 n \n", off));
        b.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The word index of a page written by pdf() (server-api.md §G, wordindex/<page>.json): each word of the lines
     * with its box in PDF points, y up, the coordinates as strings.
     */
    static Map<String, Object> wordIndex(List<String> lines) {
        List<Object> words = new ArrayList<>();
        for (int l = 0; l < lines.size(); l++) {
            String line = lines.get(l);
            int baseline = TOP - l * LEADING;
            for (int start = 0, end; start < line.length(); start = end) {
                while (start < line.length() && line.charAt(start) == ' ') start++;
                end = line.indexOf(' ', start);
                if (end < 0) end = line.length();
                if (end == start) break;
                Map<String, Object> w = new LinkedHashMap<>();
                w.put("t", line.substring(start, end));
                w.put("x1", Double.toString(LEFT + start * GLYPH));
                w.put("y1", Double.toString(baseline - 0.2 * FONT));
                w.put("x2", Double.toString(LEFT + end * GLYPH));
                w.put("y2", Double.toString(baseline + 0.7 * FONT));
                words.add(w);
            }
        }
        Map<String, Object> index = new LinkedHashMap<>();
        index.put("pageWidth", PAGE_W);
        index.put("pageHeight", PAGE_H);
        index.put("words", words);
        return index;
    }

    /**
     * The object file of a puzzle page (objects.json, page number to objects): the box around its crossword grid
     * on the page, in points from the top left, which the reader scans for the grid's cells.
     */
    static Map<String, Object> puzzleObjects(int page) {
        Map<String, Object> size = new LinkedHashMap<>();
        size.put("w", PAGE_W);
        size.put("h", PAGE_H);
        Map<String, Object> box = new LinkedHashMap<>();
        box.put("type", "BOX");
        box.put("page", size);
        int margin = GRID_CELL / 4;
        box.put("b", List.of(GRID_LEFT - margin, GRID_TOP - margin, GRID_LEFT + GRID_COLS * GRID_CELL + margin,
                GRID_TOP + GRID_ROWS * GRID_CELL + margin));
        Map<String, Object> objects = new LinkedHashMap<>();
        objects.put(Integer.toString(page), List.of(box));
        return objects;
    }

    /** Escapes a PDF literal string; characters above 127 are written as octal Latin-1 codes. */
    private static String pdfString(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') b.append('\\').append(c);
            else if (c > 126 && c < 256) b.append(String.format("\\%03o", (int) c));
            else if (c >= 32 && c <= 126) b.append(c);
            else b.append('?');
        }
        return b.toString();
    }

    /** A zip of the given name -> content entries, each stamped with the fixed time. */
    static byte[] zip(Map<String, byte[]> entries, long time) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(time);
                z.putNextEntry(entry);
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
