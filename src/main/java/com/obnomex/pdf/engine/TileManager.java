/*
 * Renders PDF pages into bitmap tiles off the UI thread and keeps them in a byte-sized LRU cache.
 * Request methods return a cached tile at once, or return null and queue a new Tile whose listener
 * later gets onPageReady. The render thread takes the highest-priority tile from pendingTiles and
 * draws it through PdfPageFragment. The loader thread reads thumbnails from the disk store or
 * decodes image files, and hands failed loads to the render queue. Priorities: 0 thumbnails, 1 and
 * 5 fit-page tiles, 2 and 3 large tiles, 4 exports, 6 image files.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.collection.LruCache;

import com.obnomex.pdf.PageExportListener;
import com.obnomex.pdf.PageHolder;
import com.obnomex.pdf.PageRenderListener;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.R;
import com.obnomex.pdf.ThumbnailCache;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class TileManager {

	public static final String TAG = "f";

	/**
	 * Keyed by makeKey or makeFileKey values; capacity is counted in bytes because sizeOf returns
	 * each tile's byte size, so largeLimit bounds memory rather than the number of tiles.
	 */
	protected LruCache<Long, Tile> tileCache;
	/**
	 * Set to the most recent tile whose render() began while its listener was still alive.
	 */
	protected Tile lastTile;

	/**
	 * Cached result of getMaxTextureSize; a value of 1 or less means not yet known, so the lookup
	 * runs again on the next call.
	 */
	protected int maxTextureSize;

	/**
	 * Byte limit for one tile's bitmap; exports and over-large tiles are shrunk to fit it, and
	 * landscape large tiles get twice this amount.
	 */
	protected int tileByteBudget;

	protected ThumbnailCache diskStore;
	protected File cacheFile;

	protected TileRenderThread renderThread;
	protected TileLoaderThread loaderThread;

	/**
	 * The two most recently pinned pages, -1 meaning an empty slot; pinIndex names the slot
	 * pinPage overwrites next.
	 */
	protected int[] pinnedPages = {
			-1, -1
	};
	protected int pinIndex = 0;

	/**
	 * ARGB_8888 stores four bytes per pixel, and every byte estimate in this class multiplies by
	 * it.
	 */
	protected int bytesPerPixel = 4;

	/**
	 * Output buffer for the GL_MAX_TEXTURE_SIZE query.
	 */
	int glSizeBuffer[] = new int[1];

	protected DisplayMetrics displayMetrics = null;

	/**
	 * largeLimit is the cache capacity in bytes and largeTileSize becomes tileByteBudget; the
	 * budget may be at most half the capacity, so at least two full tiles fit. The worker threads
	 * start inside their constructors, so building a TileManager already starts background work.
	 */
	public TileManager(File cacheDir, int largeLimit, int largeTileSize)
	{
		if (largeTileSize > (largeLimit >> 1))
			throw new IllegalArgumentException("LargeTileSize too big: " + largeTileSize);
		WindowManager wm = PdfReaderActivity.getInstance().getWindowManager();
		Display display = wm.getDefaultDisplay();
		displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		// Sets the shared LargeTile cell edge to the shorter display side capped at 1024: a
		// 1080x2340 screen gives 1024, a 720x1280 one gives 720.
		PdfReader.cacheLimit = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
		PdfReader.cacheLimit = Math.min(PdfReader.cacheLimit, 1024);
		android.util.Log.i(TAG, "Large Compund Tile Size: " + PdfReader.cacheLimit);
		tileByteBudget = largeTileSize;
		cacheFile = cacheDir;
		diskStore = ThumbnailCache.open(cacheFile);
		tileCache = new LruCache<Long, Tile>(largeLimit) {

			@Override
			protected int sizeOf(Long key, Tile bmp)
			{
				return bmp.getByteSize();
			}

			@Override
			protected void entryRemoved(boolean evicted, Long key, final Tile oldValue, Tile newValue)
			{
				// Runs on eviction, replacement and removal. Thumbnail tiles keep running.
				if (!oldValue.isThumb()) oldValue.cancel();
			}
		};
		renderThread = new TileRenderThread();
		loaderThread = new TileLoaderThread();
	}

	/**
	 * Shrinks a tileW x tileH area to fit byteBudget while keeping its aspect ratio, then caps the
	 * longer side at the texture limit. The new width is sqrt(budget*W/(4*H)): for 2000x1000 and
	 * 4,000,000 bytes that is 1414, the height becomes 707, and 1414*707*4 is about 4,000,000.
	 */
	private Point computeTileSize(double tileW, double tileH, int byteBudget)
	{
		if (tileW * tileH * bytesPerPixel > byteBudget)
		{
			double scale = Math.sqrt((double) byteBudget * tileW / (bytesPerPixel * tileH));
			tileH = tileH * scale / tileW;
			tileW = scale;
		}
		// Caps the longer side and scales the other by the same ratio; with a 3072 limit,
		// 4000x2000 becomes 3072x1536.
		if (tileW > tileH && tileW > getMaxTextureSize())
		{
			tileH = tileH * getMaxTextureSize() / tileW;
			tileW = (double) getMaxTextureSize();
		}
		if (tileH > tileW && tileH > getMaxTextureSize())
		{
			tileW = tileW * getMaxTextureSize() / tileH;
			tileH = (double) getMaxTextureSize();
		}
		return new Point((int) Math.round(tileW), (int) Math.round(tileH));
	}

	/**
	 * True when a tile of this size needs shrinking: too many bytes for the budget, or either side
	 * beyond the texture limit.
	 */
	private boolean exceedsBudget(int tileW, int tileH)
	{
		return tileW * tileH * bytesPerPixel > tileByteBudget || tileW > getMaxTextureSize() || tileH > getMaxTextureSize();
	}

	/**
	 * Any failure, including an index outside the page array, yields null, which callers treat as
	 * no page.
	 */
	private PagePainter getPage(int idx)
	{
		try
		{
			return PdfReaderActivity.getInstance().getPageEntries()[idx];
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	private int getPageCount()
	{
		return PdfReaderActivity.getInstance().getPageEntries().length;
	}

	/**
	 * Returns the zoom factor at which the page's bitmap just fits the budget, with the budget
	 * doubled for landscape pages and the result never above maxScale. For a 600x800 page and
	 * 4,000,000 bytes, sqrt(4,000,000*600/(4*800)) is about 866 pixels wide, so the scale is about
	 * 1.44.
	 */
	public float computeScale(float pageWidth, float pageHeight, float maxScale)
	{
		int minimumPixels = (pageWidth > pageHeight ? tileByteBudget << 1 : tileByteBudget);
		float s = (float) Math.sqrt((float) minimumPixels * pageWidth / (bytesPerPixel * pageHeight));
		return Math.min(s / pageWidth, maxScale);
	}

	/**
	 * Limit for one bitmap side. It starts at 1.5 times the longer display side; above 3072 it
	 * becomes 3072 when 3072 exceeds both sides, otherwise the longer side plus one sixteenth. A
	 * 1080x2340 display gives 3510, hence 3072. The GL limit, when readable, replaces this unless
	 * it is larger and above 2048.
	 */
	public int getMaxTextureSize()
	{
		if (maxTextureSize > 1) return maxTextureSize;
		final int maxImageSize = 3072;
		WindowManager wm = PdfReaderActivity.getInstance().getWindowManager();
		Display display = wm.getDefaultDisplay();
		displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		PdfReaderActivity.getInstance().getResources().getInteger(R.integer.pdfMaxZoomPageWidth);
		float xdpi = displayMetrics.xdpi;
		int maxZoomWidth = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
		maxZoomWidth = maxZoomWidth + (maxZoomWidth >> 1);
		if (maxZoomWidth > maxImageSize)
		{
			if (maxImageSize > displayMetrics.widthPixels && maxImageSize > displayMetrics.heightPixels)
			{
				maxZoomWidth = maxImageSize;
			}
			else
			{
				int maxDisplaySide = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
				maxZoomWidth = maxDisplaySide + (maxDisplaySide >> 4);
			}
		}
		// Without a current GL context on the calling thread the query yields nothing usable; a
		// result below 1 returns the display-based size and leaves the cache unset, so a later
		// call asks again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) // try getting Max texture size
		{
			try
			{
				GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, glSizeBuffer, 0);
				maxTextureSize = glSizeBuffer[0];
				if (maxTextureSize < 1) return maxZoomWidth;
				// A GPU limit of 8192 against a display value of 3072 yields 3072; a GPU limit of
				// 2048 or less is kept even when larger than the display value.
				if (maxTextureSize > maxZoomWidth && maxTextureSize > 2048) maxTextureSize = maxZoomWidth;
				return maxTextureSize;
			}
			catch (Throwable e)
			{
				android.util.Log.e(TAG, "Failed to get GL_MAX_TEXTURE_SIZE", e);
			}
		}
		return maxZoomWidth;
	}

	/**
	 * Returns the cached thumbnail or null. On a miss a priority-0 tile, sized for a single or
	 * double page, goes to the loader when the disk store has this page and to the render queue
	 * otherwise. A null callback still renders and stores the thumbnail, which refreshAll relies
	 * on.
	 */
	public Tile requestThumbTile(int rawPageIdx, PageRenderListener callback)
	{
		try
		{
			PagePainter page = getPage(rawPageIdx);
			if (page == null) return null;
			int thumbW = page.isSinglePage() ? PdfReaderActivity.getInstance().getThumbWidth()
					: PdfReaderActivity.getInstance().getPageDoubleThumbWidth();
			int thumbH = PdfReaderActivity.getInstance().getThumbHeight();
			Tile t = tileCache.get(makeKey(rawPageIdx, 0, thumbW, thumbH));
			if (t != null) return t;
			t = new Tile(0, rawPageIdx, thumbW, thumbH, null, true, callback);
			if (diskStore.hasThumb(rawPageIdx)) loaderThread.enqueueLoad(t);
			else enqueueTile(t);
		}
		catch (Throwable e)
		{
			android.util.Log.e(TAG, "requestThumbTile", e);
		}
		return null;
	}

	/**
	 * Looks the large tile up under priority 2; a new LargeTile is made at priority 3, which
	 * makeKey maps to the same key. A null callback only queries the cache and never queues work.
	 * pin records the page in pinnedPages, so rendering it also selects that page.
	 */
	public Tile requestLargePageTile(int rawPageIdx, boolean pin, boolean hasLarge, int pageWidth, int pageHeight, Rect target, PageRenderListener callback)
	{
		try
		{
			Tile t = tileCache.get(makeKey(rawPageIdx, 2, pageWidth, pageHeight));
			if (callback != null && t == null)
			{
				if (pin) pinPage(rawPageIdx);
				t = new LargeTile(3, rawPageIdx, pageWidth, pageHeight, target, false, callback);
				enqueueTile(t);
				return null;
			}
			else
			{
				return t;
			}
		}
		catch (Throwable e)
		{
			android.util.Log.e(TAG, "requestLargePageTile", e);
		}
		return null;
	}

	/**
	 * hasLarge picks priority 5 or 1 for the queue, but makeKey folds 1 into 5, so both share one
	 * cache entry. Returns the cached tile, or queues a render and returns null.
	 */
	public Tile requestFitPageTile(int rawPageIdx, boolean pin, boolean hasLarge, int pageWidth, int pageHeight, PageRenderListener callback)
	{
		try
		{
			Tile t = tileCache.get(makeKey(rawPageIdx, hasLarge ? 5 : 1, pageWidth, pageHeight));
			if (callback != null && t == null)
			{
				if (pin) pinPage(rawPageIdx);
				t = new Tile(hasLarge ? 5 : 1, rawPageIdx, pageWidth, pageHeight, null, false, callback);
				enqueueTile(t);
				return null;
			}
			else
			{
				return t;
			}
		}
		catch (Throwable e)
		{
			android.util.Log.e(TAG, "requestFitPageTile", e);
		}
		return null;
	}

	/**
	 * Image-file tiles are keyed by path hash and size and go to the loader thread, which sends
	 * priority 6 to loadFromFile.
	 */
	public Tile requestFileTile(File f, int rawPageIdx, int maxW, int maxH, PageRenderListener callback)
	{
		Tile t = tileCache.get(makeFileKey(f.getAbsolutePath(), rawPageIdx, maxW, maxH));
		if (callback != null && t == null)
		{
			t = new Tile(6, rawPageIdx, maxW, maxH, f, callback);
			loaderThread.enqueueLoad(t);
			return null;
		}
		else
		{
			return t;
		}
	}

	/**
	 * Packs the request into one long: page in bits 0-15, height in 16-31, width in 32-47,
	 * priority from bit 48. The fields stay apart only while each is below 65536. Page 3, priority
	 * 1, 1000x800 becomes 5<<48 | 1000<<32 | 800<<16 | 3.
	 */
	protected Long makeKey(long page, long prio, long pageWidth, long pageHeight)
	{
		// priorities describing the same tile share one cache key
		if (prio == 1) prio = 5;
		if (prio == 3) prio = 2;
		return page | (((long) prio) << 48 | ((long) pageWidth << 32) | ((long) pageHeight << 16));
	}

	/**
	 * Path hash in the upper 32 bits, width from bit 16, height in the low bits.
	 */
	protected Long makeFileKey(String file, long rawPageIdx, long maxW, long maxH)
	{
		return ((long) file.hashCode() << 32) | (maxW << 16) | (maxH);
	}

	/**
	 * Exports a page bitmap to dest at priority 4. A size over the budget is scaled down with the
	 * same aspect-preserving square root as computeTileSize, without the texture cap. The listener
	 * gets onTileSaved after compression.
	 */
	public void requestTileSave(int rawPageIndex, int maxW, int maxH, File dest, CompressFormat dstFormat, int dstQuality, PageExportListener callback)
	{
		if (maxW * maxH * bytesPerPixel > tileByteBudget)
		{
			double regionW = maxW;
			double regionH = maxH;
			if (regionW * regionH * bytesPerPixel > tileByteBudget)
			{
				double scale = Math.sqrt((double) tileByteBudget * regionW / (bytesPerPixel * regionH));
				regionH = regionH * scale / regionW;
				regionW = scale;
			}
			maxW = (int) Math.round(regionW);
			maxH = (int) Math.round(regionH);
		}
		Tile save = new Tile(4, rawPageIndex, maxW, maxH, dest, dstFormat, dstQuality, callback);
		enqueueTile(save);
	}

	/**
	 * Keeps pendingTiles sorted by descending priority. A queued entry with the same cache key is
	 * dropped first, so a repeated request replaces it. The new tile goes before the first entry
	 * of equal or lower priority, ahead of its equals: [5, 2, 0] plus a 2 gives [5, 2new, 2, 0].
	 */
	protected synchronized void enqueueTile(final Tile tile)
	{
		int i;
		for (i = 0; i < pendingTiles.size(); i++)
		{
			if (pendingTiles.get(i).getCacheKey().equals(tile.getCacheKey()))
			{
				pendingTiles.remove(i);
				break;
			}
		}
		for (i = 0; i < pendingTiles.size(); i++)
		{
			if (tile.getPriority() >= pendingTiles.get(i).getPriority())
			{
				pendingTiles.add(i, tile);
				renderThread.wake();
				return;
			}
		}
		pendingTiles.add(tile);
		renderThread.wake();
	}

	protected boolean isPinned(int rawPageIdx)
	{
		return pinnedPages[0] == rawPageIdx || pinnedPages[1] == rawPageIdx;
	}

	protected ArrayList<Tile> pendingTiles = new ArrayList<Tile>();

	/**
	 * Takes the first entry with the highest priority. It scans instead of taking index 0 because
	 * setPriority can change a queued tile's priority after insertion and break the order.
	 */
	protected synchronized Tile dequeueTile()
	{
		if (pendingTiles.isEmpty()) return null;
		int maxI = 0;
		Tile t = pendingTiles.get(maxI);
		int maxPrio = t.getPriority();
		for (int i = 0; i < pendingTiles.size(); i++)
		{
			t = pendingTiles.get(i);
			int iPrio = t.getPriority();
			if (iPrio > maxPrio)
			{
				maxPrio = iPrio;
				maxI = i;
			}
		}
		t = pendingTiles.remove(maxI);
		return t;
	}

	/**
	 * Two-slot ring: starting from [-1,-1], pinning 4, then 7, then 9 gives [4,-1], [4,7], [9,7].
	 * Pinning a page already held changes nothing.
	 */
	protected void pinPage(int rawPageIdx)
	{
		if (pinnedPages[0] != rawPageIdx && pinnedPages[1] != rawPageIdx)
		{
			pinnedPages[pinIndex] = rawPageIdx;
			pinIndex ^= 1;
		}
	}

	/**
	 * Marks the tile not ready and puts it back on the render queue, replacing any queued copy
	 * with the same key.
	 */
	public void cancelTile(Tile t)
	{
		t.ready.set(false);
		enqueueTile(t);
		renderThread.wake();
	}

	/**
	 * Queues a thumbnail for every page, last to first, with no listener. Pages whose thumbnail is
	 * cached or stored at the right size need no render; the others are rendered and written to
	 * the disk store.
	 */
	public synchronized void refreshAll()
	{
		for (int i = getPageCount() - 1; i >= 0; i--)
		{
			requestThumbTile(i, null);
		}
	}

	/**
	 * One renderable bitmap for a page or page region. scaledBounds is the part of the mPageWidth
	 * x mPageHeight page that gets rendered, bounds is the source area within the bitmap, and
	 * ready turns true only once the bitmap holds finished pixels.
	 */
	public class Tile extends PageHolder {

		protected int priority = 0;

		protected Long cacheKey;

		/**
		 * Export listener, held weakly so a queued export does not keep it alive.
		 */
		protected WeakReference<PageExportListener> owner;

		protected int quality = 80;
		protected CompressFormat format;
		protected File file;
		/**
		 * Atomic because these flags may be set from a thread other than the one rendering the
		 * tile, such as a cache eviction calling cancel.
		 */
		protected AtomicBoolean cancelled = new AtomicBoolean(false);
		protected AtomicBoolean ready = new AtomicBoolean(false);
		protected AtomicBoolean allocated = new AtomicBoolean(false);

		/**
		 * Export tile: renders the full page at pageWidth x pageHeight and writes it to tileFile.
		 */
		protected Tile(int prio, int rawPageIdx, int pageWidth, int pageHeight, File tileFile, CompressFormat format, int quality, PageExportListener callback) {
			super(rawPageIdx, null, true);
			owner = new WeakReference<PageExportListener>(callback);
			this.file = tileFile;
			this.format = format;
			this.quality = quality;
			mPageWidth = pageWidth;
			mPageHeight = pageHeight;
			scaledBounds.set(0, 0, mPageWidth, mPageHeight);
			this.priority = prio;
			cacheKey = TileManager.this.makeKey(rawPageIdx, prio, pageWidth, pageHeight);
		}

		/**
		 * Image-file tile: keyed by the file rather than the page; the sizes serve only for the
		 * key and the page fields.
		 */
		protected Tile(int prio, int rawPageIdx, int pageWidth, int pageHeight, File thumb, PageRenderListener callback) {
			super(rawPageIdx, callback, true);
			cacheKey = TileManager.this.makeFileKey(thumb.getAbsolutePath(), rawPageIdx, pageWidth, pageHeight);
			priority = prio;
			mPageWidth = pageWidth;
			mPageHeight = pageHeight;
			this.file = thumb;
		}

		/**
		 * Page tile. An over-budget size is reduced in one of two ways. With a target region, a
		 * window 16 times the region's size is shrunk to the budget and texture limit, clipped to
		 * the page and centred on the region. Without one, the whole page is scaled down and
		 * mPageWidth and mPageHeight take the reduced size. The key keeps the requested size so
		 * repeat requests find this tile.
		 */
		protected Tile(int prio, int rawPageIdx, int pageWidth, int pageHeight, Rect targetRegionSize, boolean isThumb, PageRenderListener callback) {
			super(rawPageIdx, callback, isThumb);
			this.priority = prio;
			mPageWidth = pageWidth;
			mPageHeight = pageHeight;
			if (exceedsBudget(pageWidth, pageHeight))
			{
				if (targetRegionSize != null)
				{
					double blockSize = 16;
					double regionW = targetRegionSize.width() * blockSize;
					double regionH = targetRegionSize.height() * blockSize;
					if (regionW * regionH * bytesPerPixel > tileByteBudget)
					{
						double scale = Math.sqrt((double) tileByteBudget * regionW / (bytesPerPixel * regionH));
						regionH = regionH * scale / regionW;
						regionW = scale;
					}
					if (regionW > getMaxTextureSize()) regionW = getMaxTextureSize();
					if (regionH > getMaxTextureSize()) regionH = getMaxTextureSize();
					regionW = (int) Math.round(regionW);
					regionW = regionW > pageWidth ? pageWidth : regionW;
					regionH = (int) Math.round(regionH);
					regionH = regionH > pageHeight ? pageHeight : regionH;
					scaledBounds.set(0, 0, (int) regionW, (int) regionH);
					fitToRect(targetRegionSize);
				}
				else
				{
					Point compoundTileDimen = computeTileSize(pageWidth, pageHeight, tileByteBudget);
					mPageWidth = compoundTileDimen.x;
					mPageHeight = compoundTileDimen.y;
					scaledBounds.set(0, 0, mPageWidth, mPageHeight);
				}
			}
			else
			{
				scaledBounds.set(0, 0, pageWidth, pageHeight);
			}
			cacheKey = TileManager.this.makeKey(rawPageIdx, prio, pageWidth, pageHeight);
		}

		/**
		 * Bare constructor for LargeTile, which sets its own sizes and key.
		 */
		protected Tile(int rawPageIdx, PageRenderListener callback, boolean isThumb) {
			super(rawPageIdx, callback, isThumb);
		}

		/**
		 * Hides a bitmap that is still being filled.
		 */
		@Override
		public Bitmap getBitmap()
		{
			if (!ready.get()) return null;
			return super.getBitmap();
		}

		public void setPriority(int prio)
		{
			priority = prio;
		}

		/**
		 * Draws the bounds area of the bitmap into destDimen; returns false while nothing is
		 * ready.
		 */
		public boolean draw(android.graphics.Canvas canvas, Rect destDimen, Paint imgPaint)
		{
			if (getBitmap() == null) return false;
			canvas.drawBitmap(getBitmap(), bounds, destDimen, imgPaint);
			return true;
		}

		public boolean isReady(Rect targetRegion)
		{
			return ready.get();
		}

		/**
		 * Centres scaledBounds on r, then shifts it back inside the page without resizing. On a
		 * 1000-wide page, a 400-wide window centred on x=900 spans 700-1100 and moves left by 100
		 * to 600-1000. Clears ready because the pixels no longer match the window.
		 */
		public void fitToRect(Rect r)
		{
			ready.set(false);
			scaledBounds.offset(r.centerX() - scaledBounds.centerX(), r.centerY() - scaledBounds.centerY());
			if (scaledBounds.left < 0) scaledBounds.offset(-scaledBounds.left, 0);
			if (scaledBounds.right > mPageWidth) scaledBounds.offset(mPageWidth - scaledBounds.right, 0);
			if (scaledBounds.top < 0) scaledBounds.offset(0, -scaledBounds.top);
			if (scaledBounds.bottom > mPageHeight) scaledBounds.offset(0, mPageHeight - scaledBounds.bottom);
		}

		/**
		 * Reuses the current bitmap when it is live and exactly the window's size; otherwise
		 * allocates a new one, returning false when memory runs out.
		 */
		protected boolean allocate()
		{
			if (mBmp != null && !mBmp.isRecycled() && mBmp.getWidth() == scaledBounds.width() && mBmp.getHeight() == scaledBounds.height())
			{
				allocated.set(true);
				return true;
			}
			try
			{
				mBmp = Bitmap.createBitmap(scaledBounds.width(), scaledBounds.height(), Config.ARGB_8888);
				allocated.set(mBmp != null);
				return mBmp != null;
			}
			catch (OutOfMemoryError e)
			{
				android.util.Log.e(TAG, "NO MEMORY FOR TILE: [" + mRawPageIdx + "," + scaledBounds.width() + "," + scaledBounds.height() + "]");
				allocated.set(false);
				return false;
			}
		}

		/**
		 * Synchronized, so it cannot run in the middle of render(), which holds the same lock.
		 */
		protected synchronized void recycleBitmap()
		{
			ready.set(false);
			if (mBmp != null) mBmp.recycle();
			mBmp = null;
		}

		public void cancel()
		{
			cancelled.set(true);
		}

		protected Long getCacheKey()
		{
			return cacheKey;
		}

		/**
		 * Estimated from the window before a bitmap exists, so the cache can size the tile when it
		 * is first put.
		 */
		protected int getByteSize()
		{
			if (mBmp != null) return mBmp.getWidth() * mBmp.getHeight() * bytesPerPixel;
			else if (scaledBounds == null) return 0;
			else return scaledBounds.width() * scaledBounds.height() * 4;
		}

		public int getPriority()
		{
			return priority;
		}

		public boolean isFullSize()
		{
			return scaledBounds.width() == mPageWidth && scaledBounds.height() == mPageHeight;
		}

		public boolean isDrawable()
		{
			return ready.get();
		}

		/**
		 * Loader-thread path for thumbnails. A stored thumbnail of the exact size is used. One of
		 * another size is used only when the page's document is null or a SplitPdfDocument;
		 * otherwise it is recycled and the false result sends the tile to the render queue. The
		 * tile enters the cache only while a listener is alive.
		 */
		protected boolean loadFromDisk()
		{
			if (mIsThumb && diskStore.hasThumb(mRawPageIdx))
			{
				mBmp = diskStore.loadThumb(mRawPageIdx);
				if (mBmp == null) return false;
				if (mBmp.getWidth() == mPageWidth && mBmp.getHeight() == mPageHeight)
				{
					bounds.set(0, 0, mBmp.getWidth(), mBmp.getHeight());
					ready.set(true);
					PageRenderListener clb = callbackRef.get();
					if (clb != null)
					{
						tileCache.put(cacheKey, this);
						clb.onPageReady(this, scaledBounds.width() == mPageWidth && scaledBounds.height() == mPageHeight);
					}
					return true;
				}
				else
				{
					PdfDocument doc = TileManager.this.getPage(mRawPageIdx).getDocument();
					if (doc != null && !(doc instanceof SplitPdfDocument))
					{
						mBmp.recycle();
						ready.set(false);
					}
					else
					{
						bounds.set(0, 0, mBmp.getWidth(), mBmp.getHeight());
						ready.set(true);
						PageRenderListener clb = callbackRef.get();
						if (clb != null)
						{
							tileCache.put(cacheKey, this);
							clb.onPageReady(this, true);
						}
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Decodes the whole image file; on success it caches the tile and notifies a live
		 * listener, on failure it returns false.
		 */
		protected boolean loadFromFile()
		{
			mBmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (mBmp != null)
			{
				bounds.set(0, 0, mBmp.getWidth(), mBmp.getHeight());
				ready.set(true);
				PageRenderListener clb = callbackRef.get();
				if (clb != null)
				{
					tileCache.put(cacheKey, this);
					clb.onPageReady(this, true);
				}
				return true;
			}
			else
			{
				if (mBmp != null) mBmp.recycle();
				ready.set(false);
				return false;
			}
		}

		/**
		 * Render-thread entry. Returns 0 on success, -1 when cancelled or when a non-thumbnail has
		 * lost its listener, -2 when no bitmap could be allocated, and -3 on any error, which also
		 * drops the tile from the cache. Tiles with a file go to renderToFile.
		 */
		protected synchronized int render()
		{
			if (cancelled.get()) return -1;
			if (file != null)
			{
				return renderToFile();
			}
			ready.set(false);
			try
			{
				if (callbackRef.get() == null && !mIsThumb) return -1;
				if (callbackRef.get() != null)
				{
					lastTile = this;
					// Putting the tile before allocating lets the LRU evict other tiles,
					// cancelling non-thumbnails, to make room for the bytes getByteSize already
					// estimates from the window.
					if (tileCache.get(cacheKey) != this) tileCache.put(cacheKey, this);
				}
				if (!allocate()) return -2;
				if (isPinned(mRawPageIdx))
				{
					PdfPageFragment.getInstance().selectPage(mRawPageIdx);
				}
				PdfPageFragment.getInstance().renderTile(mRawPageIdx, mBmp, mPageWidth, mPageHeight, scaledBounds.left, scaledBounds.top, scaledBounds.width(), scaledBounds.height());

				bounds.set(0, 0, scaledBounds.width(), scaledBounds.height());

				ready.set(true);
				PageRenderListener clb = callbackRef.get();
				if (clb != null) clb.onPageReady(this, this.scaledBounds.width() == this.mPageWidth && this.scaledBounds.height() == this.mPageHeight);
				// Thumbnails are always written to the disk store; with no listener nothing will
				// draw the bitmap, so it is freed right away.
				if (mIsThumb)
				{
					diskStore.saveThumb(mRawPageIdx, mBmp);
					if (callbackRef.get() == null) recycleBitmap();
				}
			}
			catch (Throwable e)
			{
				tileCache.remove(cacheKey);
				return -3;
			}
			return 0;
		}

		/**
		 * Renders the window, compresses it to file in the chosen format and quality, tells the
		 * export listener, then frees the bitmap. Returns 0 only when compress reports success;
		 * the listener is called either way.
		 */
		private int renderToFile()
		{
			FileOutputStream os = null;
			try
			{
				if (!allocate()) return -2;
				PdfPageFragment.getInstance().renderTile(mRawPageIdx, mBmp, mPageWidth, mPageHeight, scaledBounds.left, scaledBounds.top, scaledBounds.width(), scaledBounds.height());

				bounds.set(0, 0, scaledBounds.width(), scaledBounds.height());
				os = new FileOutputStream(file);
				boolean success = mBmp.compress(format, quality, os);
				PageExportListener clb = owner.get();
				if (clb != null) clb.onTileSaved(file, mBmp.getWidth(), mBmp.getHeight());
				recycleBitmap();
				return success ? 0 : -3;
			}
			catch (Throwable e)
			{
				return -3;
			}
			finally
			{
				try
				{
					os.close();
				}
				catch (Throwable e)
				{
				}
			}
		}

		@Override
		public String toString()
		{
			return "Tile [mPrio=" + priority + ", mIsThumb=" + mIsThumb + ", mRawPageIdx=" + mRawPageIdx + ", mPageWidth=" + mPageWidth + ", mPageHeight=" + mPageHeight + "]";
		}

	}

	/**
	 * Splits a zoomed page into a grid of cells at most PdfReader.cacheLimit pixels a side, each
	 * with its own bitmap. fitToRect picks the cells needed for a view rectangle, allocate gives
	 * those cells bitmaps, render fills the visible ones first, and draw paints every filled cell.
	 */
	public class LargeTile extends Tile {

		/**
		 * Per-cell state indexed [row][column]: needed means inside the budgeted window, drawn
		 * means the cell's bitmap holds rendered pixels.
		 */
		protected boolean tileNeeded[][];
		protected boolean tileDrawn[][];
		protected Rect tileRects[][];
		protected Bitmap tileBitmaps[][];
		protected Rect tmpSource = new Rect();
		/**
		 * View rectangle most recently passed to fitToRect or isReady; render repeats its passes
		 * while this keeps changing.
		 */
		protected Rect lastRect = new Rect();

		/**
		 * Bytes of the whole grid, used by getByteSize.
		 */
		protected int totalBytes;

		protected LargeTile(int prio, int rawPageIdx, int pageWidth, int pageHeight, Rect targetRegionSize, boolean isThumb, PageRenderListener callback) {
			super(rawPageIdx, callback, isThumb);
			RectF tmpRectF = new RectF();
			totalBytes = 0;
			this.priority = prio;
			mPageWidth = pageWidth;
			mPageHeight = pageHeight;
			int reqTileSize = PdfReader.cacheLimit;
			// Ceiling division: a 2500-wide page with 1024-pixel cells needs 3 columns. The width
			// is then split evenly, 833 pixels per column, and the last column takes the
			// remainder, 2500 - 2*833 = 834.
			int nTilesX = (pageWidth / reqTileSize) + (((pageWidth % reqTileSize) > 0) ? 1 : 0);
			int nTilesY = (pageHeight / reqTileSize) + (((pageHeight % reqTileSize) > 0) ? 1 : 0);
			tileRects = new Rect[nTilesY][nTilesX];
			tileDrawn = new boolean[nTilesY][nTilesX];
			tileNeeded = new boolean[nTilesY][nTilesX];
			tileBitmaps = new Bitmap[nTilesY][nTilesX];
			int mXTileSize = pageWidth / nTilesX;
			int lastTileWdth = mPageWidth - (nTilesX - 1) * mXTileSize;
			int mYTileSize = pageHeight / nTilesY;
			int lastTileHigh = mPageHeight - (nTilesY - 1) * mYTileSize;
			Rect tileSrc = null;
			for (int iy = 0; iy < nTilesY; iy++)
			{
				for (int ix = 0; ix < nTilesX; ix++)
				{
					tileSrc = new Rect(ix * mXTileSize, iy * mYTileSize, (ix * mXTileSize) + mXTileSize, (iy * mYTileSize) + mYTileSize);
					if (ix == nTilesX - 1) tileSrc.right = tileSrc.left + lastTileWdth;
					if (iy == nTilesY - 1) tileSrc.bottom = tileSrc.top + lastTileHigh;
					tileRects[iy][ix] = tileSrc;
					tileDrawn[iy][ix] = false;
					totalBytes += tileSrc.width() * tileSrc.height() * bytesPerPixel;
				}
			}
			fitToRect(targetRegionSize);
			cacheKey = TileManager.this.makeKey(rawPageIdx, prio, pageWidth, pageHeight);
		}

		/**
		 * Paints each drawn cell, stretched to its page-coordinate rectangle; destDimen is not
		 * used, so the canvas must already map page pixels to the screen.
		 */
		@Override
		public boolean draw(android.graphics.Canvas canvas, Rect destDimen, Paint imgPaint)
		{
			for (int y = 0; y < tileRects.length; y++)
			{
				for (int x = 0; x < tileRects[y].length; x++)
				{
					if (tileBitmaps[y][x] != null && tileDrawn[y][x])
					{
						Rect srcDimen = tileRects[y][x];
						tmpSource.set(0, 0, tileBitmaps[y][x].getWidth(), tileBitmaps[y][x].getHeight());
						canvas.drawBitmap(tileBitmaps[y][x], tmpSource, srcDimen, imgPaint);
					}
				}
			}
			return true;
		}

		/**
		 * A changed view rectangle is recorded and the priority raised to 3, so a running or later
		 * render pass starts on the new region. Returns true once every cell overlapping
		 * targetRegion is drawn, or when the whole tile is ready.
		 */
		@Override
		public boolean isReady(Rect targetRegion)
		{
			if (this.ready.get()) return true;
			if (!targetRegion.equals(this.lastRect))
			{
				lastRect.set(targetRegion);
				setPriority(3);
			}
			for (int y = 0; y < tileRects.length; y++)
			{
				for (int x = 0; x < tileRects[y].length; x++)
				{
					Rect tileRegion = tileRects[y][x];
					boolean intersect = Rect.intersects(tileRegion, targetRegion);
					if (intersect && !tileDrawn[y][x]) return false;
				}
			}
			return true;
		}

		/**
		 * Marks each cell overlapping targetRegion as needed and forgets the drawn state of all
		 * others, then grows the needed block while budget remains. scaledBounds and bounds become
		 * the block's union. Clearing allocated makes the next render call allocate, so the
		 * bitmaps follow the new block.
		 */
		@Override
		public void fitToRect(Rect targetRegion)
		{
			this.allocated.set(false);
			setPriority(3);
			this.lastRect.set(targetRegion);
			this.ready.set(false);
			boolean isLandscape = mPageHeight < mPageWidth;
			// Landscape pages get twice the byte budget; the overlapping cells are charged first,
			// even when they alone exceed it.
			int bytesLeft = isLandscape ? (tileByteBudget << 1) : tileByteBudget;
			int xi = tileRects[0].length - 1;
			int xo = 0;
			int yi = tileRects.length - 1;
			int yo = 0;
			Rect tileRect = null;
			int posxi = Integer.MIN_VALUE;
			int posxo = Integer.MAX_VALUE;
			int posyi = Integer.MIN_VALUE;
			int posyo = Integer.MAX_VALUE;
			// xo/yo and xi/yi end as the first and last overlapping column and row. If nothing
			// overlaps, they keep their full-grid starting values, so the bounds cover the whole
			// page though no cell is marked needed.
			for (int y = 0; y < tileRects.length; y++)
			{
				for (int x = 0; x < tileRects[y].length; x++)
				{
					tileRect = tileRects[y][x];
					boolean intersect = Rect.intersects(tileRect, targetRegion);
					if (!intersect)
					{
						tileNeeded[y][x] = false;
						tileDrawn[y][x] = false;
					}
					else
					{
						tileNeeded[y][x] = true;
						bytesLeft -= tileRect.width() * tileRect.height() * bytesPerPixel;
						if (tileRect.left < posxo)
						{
							posxo = tileRect.left;
							xo = x;
						}
						if (tileRect.top < posyo)
						{
							posyo = tileRect.top;
							yo = y;
						}
						if (tileRect.right > posxi)
						{
							posxi = tileRect.right;
							xi = x;
						}
						if (tileRect.bottom > posyi)
						{
							posyi = tileRect.bottom;
							yi = y;
						}
					}
				}
			}
			// grow the needed region one row/column at a time while budget remains;
			// edgeMask bits 1, 2, 4, 8 mark the bottom, top, right and left edges as reached
			final int minTileBytes = PdfReader.cacheLimit * PdfReader.cacheLimit * bytesPerPixel;
			// minTileBytes is one full cell's bytes: with 1024-pixel cells, 1024*1024*4 =
			// 4,194,304. Each pass adds a row below, a row above, a column right, then a column
			// left, checking the budget between steps; a whole row or column is charged at once,
			// so the last step can overshoot. edgeMask reaches 15 when no side can grow.
			int edgeMask = 0;
			while (bytesLeft > minTileBytes && edgeMask != 15)
			{
				if (yi < tileRects.length - 1)
				{
					yi++;
					for (int x = xo; x <= xi; x++)
					{
						tileRect = tileRects[yi][x];
						tileNeeded[yi][x] = true;
						int area = tileRect.width() * tileRect.height() * bytesPerPixel;
						bytesLeft -= area;
					}
				}
				else
				{
					edgeMask |= 1;
				}
				if (bytesLeft < minTileBytes) break;
				if (yo > 0)
				{
					yo--;
					for (int x = xo; x <= xi; x++)
					{
						tileRect = tileRects[yo][x];
						tileNeeded[yo][x] = true;
						int area = tileRect.width() * tileRect.height() * bytesPerPixel;
						bytesLeft -= area;
					}
				}
				else
				{
					edgeMask |= 2;
				}
				if (bytesLeft < minTileBytes) break;
				if (xi < tileRects[0].length - 1)
				{
					xi++;
					for (int y = yo; y <= yi; y++)
					{
						tileRect = tileRects[y][xi];
						tileNeeded[y][xi] = true;
						int area = tileRect.width() * tileRect.height() * bytesPerPixel;
						bytesLeft -= area;
					}
				}
				else
				{
					edgeMask |= 4;
				}
				if (bytesLeft < minTileBytes) break;
				if (xo > 0)
				{
					xo--;
					for (int y = yo; y <= yi; y++)
					{
						tileRect = tileRects[y][xo];
						tileNeeded[y][xo] = true;
						int area = tileRect.width() * tileRect.height() * bytesPerPixel;
						bytesLeft -= area;
					}
				}
				else
				{
					edgeMask |= 8;
				}
			}
			// The block's corner cells give the page-pixel window now covered.
			scaledBounds.set(tileRects[yo][xo].left, tileRects[yo][xo].top, tileRects[yi][xi].right, tileRects[yi][xi].bottom);
			bounds.set(scaledBounds);
		}

		/**
		 * Hands bitmaps of cells no longer needed to needed, empty cells of identical size,
		 * recycles the leftovers, then creates bitmaps for any needed cell still empty. Interior
		 * cells share one size, so most can be reused. Running out of memory returns false and
		 * leaves allocated clear.
		 */
		@Override
		protected boolean allocate()
		{
			try
			{
				ArrayList<Bitmap> recyclables = new ArrayList<Bitmap>();
				for (int y = 0; y < tileBitmaps.length; y++)
				{
					for (int x = 0; x < tileBitmaps[y].length; x++)
					{
						if (tileBitmaps[y][x] == null || tileNeeded[y][x]) continue;
						recyclables.add(tileBitmaps[y][x]);
						tileBitmaps[y][x] = null;
					}
				}
				if (recyclables.size() > 0)
				{
					for (int ty = 0; ty < tileBitmaps.length; ty++)
					{
						for (int tx = 0; tx < tileBitmaps[ty].length; tx++)
						{
							if (!tileNeeded[ty][tx] || (tileBitmaps[ty][tx] != null)) continue;
							for (int i = 0; i < recyclables.size(); i++)
							{
								Bitmap r = recyclables.get(i);
								if ((r.getWidth() == tileRects[ty][tx].width() && r.getHeight() == tileRects[ty][tx].height()))
								{
									tileBitmaps[ty][tx] = r;
									recyclables.remove(i);
									break;
								}
							}
						}
					}
					for (int i = 0; i < recyclables.size(); i++)
					{
						Bitmap r = recyclables.get(i);
						r.recycle();
					}
					recyclables.clear();
				}
				for (int ty = 0; ty < tileBitmaps.length; ty++)
				{
					for (int tx = 0; tx < tileBitmaps[ty].length; tx++)
					{
						if (tileNeeded[ty][tx] && tileBitmaps[ty][tx] == null) tileBitmaps[ty][tx] = Bitmap.createBitmap(tileRects[ty][tx].width(), tileRects[ty][tx].height(), Config.ARGB_8888);
					}
				}
				allocated.set(true);
				return true;
			}
			catch (OutOfMemoryError e)
			{
				android.util.Log.e(TAG, "NO MEMORY FOR TILE: [" + mRawPageIdx + "," + scaledBounds.width() + "," + scaledBounds.height() + "]");
				allocated.set(false);
				return false;
			}
		}

		@Override
		protected synchronized void recycleBitmap()
		{
			ready.set(false);
			if (tileBitmaps == null) return;
			for (int y = 0; y < tileBitmaps.length; y++)
			{
				for (int x = 0; x < tileBitmaps[y].length; x++)
				{
					if (tileBitmaps[y][x] == null) continue;
					tileBitmaps[y][x].recycle();
					tileBitmaps[y][x] = null;
				}
			}
		}

		/**
		 * The cache charges at most one budget's worth, which may be less than the grid's total
		 * bytes.
		 */
		@Override
		protected int getByteSize()
		{
			return totalBytes > tileByteBudget ? tileByteBudget : totalBytes;
		}

		/**
		 * Returns 1 when the tile must be queued again. This happens after the first visible pass
		 * at priority 3, which drops it to 2 so other queued work runs before the surrounding
		 * cells. It also happens when fitToRect cleared allocated mid-render. Each pass copies
		 * lastRect, so a view change during drawing is caught by the loop condition and drawn next
		 * round.
		 */
		@Override
		protected synchronized int render()
		{
			if (cancelled.get()) return -1;
			try
			{
				if (callbackRef.get() != null && tileCache.get(cacheKey) == null)
				{
					lastTile = this;
					tileCache.put(cacheKey, this);
				}
				// Only fitToRect clears allocated, so bitmaps are rebuilt only after the window
				// changed.
				if (!allocated.get() && !allocate()) return -2;
				if (isPinned(mRawPageIdx)) PdfPageFragment.getInstance().selectPage(mRawPageIdx);
				Rect lastRectClone = new Rect();
				do
				{
					lastRectClone.set(this.lastRect);
					// first the tiles inside the requested region
					for (int y = 0; y < tileBitmaps.length && !cancelled.get(); y++)
					{
						for (int x = 0; x < tileBitmaps[y].length && !cancelled.get(); x++)
						{
							Rect tileRect = tileRects[y][x];
							if (tileBitmaps[y][x] == null || tileDrawn[y][x] || !Rect.intersects(lastRectClone, tileRect)) continue;
							PdfPageFragment.getInstance().renderTile(mRawPageIdx, tileBitmaps[y][x], mPageWidth, mPageHeight, tileRect.left, tileRect.top, tileRect.width(), tileRect.height());
							if (!allocated.get()) return 1;
							tileDrawn[y][x] = true;
							PageRenderListener clb = callbackRef.get();
							if (clb != null) clb.onPageReady(this, scaledBounds.width() == mPageWidth && scaledBounds.height() == mPageHeight);
						}
					}
					if (getPriority() == 3)
					{
						setPriority(2);
						return 1;
					}
					// then the remaining allocated tiles around it
					for (int y = 0; y < tileBitmaps.length && !cancelled.get() && lastRectClone.equals(this.lastRect); y++)
					{
						for (int x = 0; x < tileBitmaps[y].length && !cancelled.get() && lastRectClone.equals(this.lastRect); x++)
						{
							if (tileBitmaps[y][x] == null || tileDrawn[y][x]) continue;
							Rect tileRect = tileRects[y][x];
							PdfPageFragment.getInstance().renderTile(mRawPageIdx, tileBitmaps[y][x], mPageWidth, mPageHeight, tileRect.left, tileRect.top, tileRect.width(), tileRect.height());
							if (!allocated.get()) return 1;
							tileDrawn[y][x] = true;
						}
					}
				}
				while (!lastRectClone.equals(this.lastRect));
				ready.set(true);
				PageRenderListener clb = callbackRef.get();
				if (clb != null) callbackRef.get().onPageReady(this, scaledBounds.width() == mPageWidth && scaledBounds.height() == mPageHeight);
				ready.set(true);
			}
			catch (Throwable e)
			{
				android.util.Log.e(TAG, "CompoundTile Render Error", e);
				return -3;
			}
			return 0;
		}
	}

	/**
	 * Worker that drains pendingTiles one tile at a time and sleeps when the queue is empty.
	 */
	class TileRenderThread extends Thread {

		boolean running = true;

		/**
		 * Set by wake under this thread's lock, so a wake arriving between an empty dequeue and
		 * wait() is not lost.
		 */
		boolean workPending = false;

		public TileRenderThread()
		{
			start();
		}

		private synchronized void waitForWork()
		{
			try
			{
				if (!workPending) wait();
			}
			catch (Throwable e)
			{
			}
			workPending = false;

		}

		public synchronized void wake()
		{
			workPending = true;
			notify();
		}

		public void run()
		{
			while (running)
			{
				try
				{
					Tile t = dequeueTile();
					int[] visible = PdfReaderActivity.getInstance().getVisiblePhysicalPages();
					if (t != null)
					{
						// Large tiles at priority 2 for pages not currently visible are cancelled,
						// so render returns -1 and the tile is dropped; priority 3 tiles, whose
						// view just changed, are kept.
						if (t.getPriority() == 2 && t.getPageIndex() != visible[0] && (visible.length <= 1 || t.getPageIndex() != visible[1]))
						{
							android.util.Log.i(TAG + "-RT", "Discarding LargeTile render for rawPage: " + t.getPageIndex());
							t.cancel();
						}
						// A result of 1 means cells remain to be drawn, so the tile goes back on
						// the queue.
						if (t.render() == 1) enqueueTile(t);
						if (!running) t.recycleBitmap();
					}
					else
					{
						waitForWork();
					}
				}
				catch (Throwable e)
				{
				}

			}
		}

	}

	/**
	 * Worker that reads thumbnails from the disk store and decodes image files in pendingLoads
	 * order.
	 */
	class TileLoaderThread extends Thread {

		boolean running = true;

		/**
		 * Kept sorted by descending priority with the same rules as enqueueTile; pollTile takes
		 * the front.
		 */
		protected ArrayList<Tile> pendingLoads = new ArrayList<Tile>();

		public TileLoaderThread()
		{
			start();
		}

		private synchronized void waitForWork()
		{
			try
			{
				// Checked under the same lock enqueueLoad holds, so a load queued just before the
				// wait is seen and not missed.
				if (pendingLoads.isEmpty()) wait();
			}
			catch (Throwable e)
			{
			}

		}

		protected synchronized Tile pollTile()
		{
			if (pendingLoads.isEmpty()) return null;
			return pendingLoads.remove(0);
		}

		protected synchronized void enqueueLoad(final Tile tile)
		{
			int i;
			for (i = 0; i < pendingLoads.size(); i++)
			{
				Tile t = pendingLoads.get(i);
				if (t.getCacheKey().equals(tile.getCacheKey()))
				{
					pendingLoads.remove(i);
					break;
				}
			}
			for (i = 0; i < pendingLoads.size(); i++)
			{
				if (tile.getPriority() >= pendingLoads.get(i).getPriority())
				{
					pendingLoads.add(i, tile);
					wake();
					return;
				}
			}
			pendingLoads.add(tile);
			wake();
		}

		public synchronized void wake()
		{
			notify();
		}

		public void run()
		{
			while (running)
			{
				try
				{
					Tile t = pollTile();
					if (t != null)
					{
						boolean success = false;
						if (t.priority == 6) success = t.loadFromFile();
						else
							success = t.loadFromDisk();
						// A failed load is handed to the render queue so the tile is still
						// produced.
						if (!success) enqueueTile(t);
					}
					else
					{
						waitForWork();
					}
				}
				catch (Throwable e)
				{
				}

			}
		}

	}
}
