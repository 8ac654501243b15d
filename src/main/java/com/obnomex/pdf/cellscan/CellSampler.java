package com.obnomex.pdf.cellscan;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the background colour of a window of the page image and then measures how much of any
 * rectangle shows that background. Pixels are ARGB ints in img[row][column].
 */
class CellSampler {

	/**
	 * The background colour, or null when the window has no dominant colour.
	 */
	private Integer background;
	private final int tolerance;

	/**
	 * The most frequent colour of the window is the background when it covers at least
	 * minBgMainColorCoverage of the window, and together with the colours within the tolerance of
	 * it at least minBgColorTotalCoverage.
	 */
	CellSampler(int[][] img, int x, int y, int w, int h, double minBgMainColorCoverage, double minBgColorTotalCoverage, int mainBgColorTolerance) {
		this.tolerance = mainBgColorTolerance;
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		int total = 0;
		for (int r = Math.max(0, y); r < Math.min(img.length, y + h); r++) {
			for (int c = Math.max(0, x); c < Math.min(img[r].length, x + w); c++) {
				Integer n = counts.get(img[r][c]);
				counts.put(img[r][c], n == null ? 1 : n + 1);
				total++;
			}
		}
		if (total == 0) return;
		int main = 0, mainCount = -1;
		for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
			if (e.getValue() > mainCount) {
				main = e.getKey();
				mainCount = e.getValue();
			}
		}
		int near = 0;
		for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
			if (matches(main, e.getKey())) near += e.getValue();
		}
		if (mainCount >= minBgMainColorCoverage * total && near >= minBgColorTotalCoverage * total) {
			background = main;
		}
	}

	private boolean matches(int a, int b) {
		return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) <= tolerance
				&& Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff)) <= tolerance
				&& Math.abs((a & 0xff) - (b & 0xff)) <= tolerance;
	}

	/**
	 * The share (0..1) of the rectangle's pixels that show the background; pixels outside the
	 * image do not. NaN for an empty rectangle, 0 when there is no background.
	 */
	float getCoverage(int[][] data, int left, int top, int width, int height) {
		if (width <= 0 || height <= 0) return Float.NaN;
		if (background == null) return 0;
		int hits = 0;
		for (int r = Math.max(0, top); r < Math.min(data.length, top + height); r++) {
			for (int c = Math.max(0, left); c < Math.min(data[r].length, left + width); c++) {
				if (matches(background, data[r][c])) hits++;
			}
		}
		return hits / (float) (width * height);
	}
}
