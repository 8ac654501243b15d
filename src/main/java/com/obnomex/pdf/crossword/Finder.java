package com.obnomex.pdf.crossword;

import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.ObjectDetector;
import com.obnomex.pdf.interactive.Settings2;

import java.util.List;

/**
 * Base of the detectors that find crossword grids in a page image (ARGB pixels in
 * img[row][column]).
 */
public abstract class Finder extends ObjectDetector {

	protected Settings2 settings;

	protected Finder(Settings2 settings) {
		super(InteractiveObject.ObjectType.CROSSWORD);
		this.settings = settings;
	}

	/**
	 * Returns otherObjects plus the crosswords found.
	 */
	public abstract List<InteractiveObject> findCells(int[][] img, List<InteractiveObject> otherObjects);

	@Override
	public List<InteractiveObject> detect(int[][] input, List<InteractiveObject> previousResults) {
		return findCells(input, previousResults);
	}
}
