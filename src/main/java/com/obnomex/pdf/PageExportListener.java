package com.obnomex.pdf;

import java.io.File;

/**
 * Receives a page image that TileManager.requestTileSave has written to a file. It may be called on
 * the render thread.
 */
public interface PageExportListener {

	void onFileReady(File f, int width, int height);

	default void onTileSaved(File f, int width, int height) {
		onFileReady(f, width, height);
	}

}
