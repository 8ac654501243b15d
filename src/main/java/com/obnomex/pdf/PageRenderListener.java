/*
 * Callback that receives a tile from TileManager together with a visibility flag.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.TileManager;

public interface PageRenderListener {

	void onPageReady(TileManager.Tile t, boolean wantsToBeVisible);

}
