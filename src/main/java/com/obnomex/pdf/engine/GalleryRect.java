/*
 * Draws a single photo or a swipeable gallery inside a PDF view, either within the source media's
 * bounds or, when fixed, as a full-canvas overlay, and turns tap, scroll and fling gestures into
 * page changes. setSource fills parallel per-page arrays of files, descriptions and titles. draw
 * gets page bitmaps from the view's tile manager, fits each one into this rectangle and, in fixed
 * mode, stacks a lazily rendered description bitmap beneath it. Scrolling is a horizontal pixel
 * offset: onScroll moves scrollOffset directly, onFling changes pageIndex and targetOffset, and
 * each draw eases scrollOffset toward targetOffset once endDrag has cleared the dragging flag.
 */
package com.obnomex.pdf.engine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obnomex.p4p.article.MediaManifest.GalleryMedia;
import com.obnomex.p4p.article.MediaManifest.Media;
import com.obnomex.p4p.article.MediaManifest.PhotoMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.R;
import com.obnomex.util.DescriptionRenderer;

import java.io.File;

@SuppressLint("ParcelCreator")
public class GalleryRect extends RectF{	
	
	
	//###################POINTER SINGLETON###################
	private static GalleryRect instance ; 
	//#######################################################
	
	
	// never assigned, bitmaps are drawn without a paint
	private static Paint paint;
	
	static {
		new Paint();
	}
	
	/**
	 * Parallel per-page arrays sized together by setSource; pageBitmaps caches rendered
	 * description bitmaps, not page images.
	 */
	private File[] pageFiles = new File[0];
	private Bitmap[] pageBitmaps = null;
	private String[] pageDescriptions = new String[0], pageTitles = new String[0];
	private Matrix matrix = new Matrix ();
	/**
	 * Scratch rectangles reused every frame, so each layout call overwrites the previous page's
	 * result.
	 */
	private RectF pageRect = new RectF () ;
	private RectF reflectionRect = new RectF () ;
	private RectF sourceRect = new RectF() ;
	private Rect bitmapBounds = new Rect();
	
	private int pageIndex = 0 ;//current or target page..
	/**
	 * Horizontal scroll position in pixels; page n is fully in view when this equals n times
	 * width().
	 */
	private float scrollOffset = 0;
	/**
	 * Offset the easing in draw moves toward, always taken from getPageOffset.
	 */
	private float targetOffset;
	/**
	 * Set by onScroll and cleared only by endDrag; while true, draw leaves scrollOffset where the
	 * finger put it.
	 */
	private boolean dragging = false;
	private int lastCanvasWidth, lastCanvasHeight;
	
	/**
	 * fixed selects the full-canvas layout with dimmed background, margins, close button, dots and
	 * descriptions; otherwise the gallery takes source.getBounds().
	 */
	private boolean firstDraw = true, fixed;	
	private Media source;	
	
	private int closeButtonMargin, topMargin, bottomMargin;
	private Bitmap closeButton;
	private Bitmap[] indicatorBitmaps;
	
	/**
	 * Margins, close button and dot bitmaps are looked up through PdfReaderActivity after
	 * setSource has set this.source.
	 */
	public GalleryRect(boolean fixed, Media source){
		super();
		this.fixed = fixed;
		setSource(source);
		closeButtonMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
		topMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
		bottomMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);
		closeButton = PdfReaderActivity.getInstance().getCloseButtonBitmap(this.source);
		indicatorBitmaps = PdfReaderActivity.getInstance().getMediaDotBitmaps(this.source);
	}
	
	/**
	 * Starts on pageIndex only when it lies within the source's file list; any other value leaves
	 * page 0.
	 */
	public GalleryRect(boolean fixed, Media source, int pageIndex){
		super();
		this.fixed = fixed;
		setSource(source);
		if(pageIndex>=0 && pageIndex<this.pageFiles.length) this.pageIndex = pageIndex;
		
		closeButtonMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
		topMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
		bottomMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);
		closeButton = PdfReaderActivity.getInstance().getCloseButtonBitmap(this.source);
		indicatorBitmaps = PdfReaderActivity.getInstance().getMediaDotBitmaps(this.source);
	}
	
	/**
	 * Renders a page's description once, at rect's width truncated to int, and caches it; later
	 * calls return the cached bitmap even if rect is wider or narrower. Returns null when there is
	 * no description, which always holds for a PhotoMedia because setSource never fills its
	 * description slot.
	 */
	private Bitmap loadDescription(int page, RectF rect){
		if(pageBitmaps[page]==null && pageDescriptions[page]!=null){
			DescriptionRenderer dcp = PdfReaderActivity.getInstance().getPhotoDescription(source);
			dcp.setWidth((int)rect.width());
			pageBitmaps[page] = dcp.render(pageDescriptions[page]);
		}
		return pageBitmaps[page];
	}
	

	public static void setInstance(GalleryRect instance) {
		GalleryRect.instance = instance;
	}

	
	public static GalleryRect getInstance() { return instance; }
	
	/**
	 * Rounds scrollOffset to the nearest page with width()-1 as the step: width 1001 and offset
	 * 1600 give 1600/1000 = 1 with remainder 600, over half of 1000, so 2. Overshooting offsets
	 * can give a page outside the range, so draw clamps it.
	 */
	private int getCurrentPage(){		
		int offset = (int)scrollOffset;
		int wi = (int)width()-1;
		int result = offset / wi;
		if(offset%wi>(wi>>1))
			result++;
		return result;
	}
	
	/**
	 * Allows dragging half a page past the last page: width 800 and 3 pages give 1600 + 400 =
	 * 2000.
	 */
	private float getMaxOffset(){
		return width()*(pageFiles.length-1)+width()*0.5f;
	}
	
	/**
	 * Half a page before the first page, e.g. -400 for width 800.
	 */
	private float getMinOffset(){
		return +width()*-0.5f;
	}
	
	private float getPageOffset(){
		return width()*pageIndex;
	}

	/**
	 * Fits frame into this rectangle keeping its aspect ratio, centers it, then shifts it by pos
	 * widths so it lines up with scroll offset pos*width(). A 400x300 frame in an 800x400 box is
	 * relatively taller, so it takes the full height at 533.3 wide and moves 133.3 to the side.
	 */
	protected void layoutPage(int pos, Bitmap frame){
		
		if((float)frame.getWidth()/(float)frame.getHeight()>width()/height()){
			pageRect.set(left, top, left + width(), top + width() * frame.getHeight() / frame.getWidth());
		} else {
			pageRect.set(left, top, left + height() * frame.getWidth() / frame.getHeight(), top + height());
		}
		float offsetY = (height()-pageRect.height())*0.5f,
			  offsetX = Math.abs((pageRect.width()- width()))*0.5f;
		pageRect.offset(offsetX+pos*width()-.5f,offsetY-.5f);		
	}
	
	/**
	 * Treats frame plus description as one block: the description is scaled to the frame's width,
	 * the block is fitted like layoutPage, then split into pageRect and reflectionRect below it. A
	 * 600x400 frame with a 300x50 description gives a 100 pixel separator, a 600x500 block, and
	 * 400/500 = 80% of the fitted height for the frame.
	 */
	protected void layoutPageWithReflection(int pos, Bitmap frame, Bitmap separator){
		int separatorHeight = frame.getWidth()*separator.getHeight()/separator.getWidth();
		sourceRect.set(0,0,frame.getWidth(), frame.getHeight()+separatorHeight);		
		if(sourceRect.width()/sourceRect.height()>width()/height()){			
			pageRect.set(left, top, left + width(), top + (width() * sourceRect.height() / sourceRect.width()) );
		} else {
			pageRect.set(left, top, left + height() * sourceRect.width() / sourceRect.height(), top + height());
		}
		float offsetY = (height()-pageRect.height())*0.5f,
			  offsetX = Math.abs((pageRect.width()- width()))*0.5f;
		pageRect.offset(offsetX+pos*width()-.5f,offsetY-.5f);
		
		reflectionRect.set(pageRect);
		reflectionRect.top += pageRect.height()*(frame.getHeight())/(frame.getHeight()+separatorHeight);
		pageRect.bottom = reflectionRect.top ;
	}
	
	/**
	 * PhotoMedia gets one-slot arrays with no description or title; GalleryMedia gets arrays sized
	 * by its file list. Any other source, or a null file list, leaves the arrays unchanged, which
	 * for a new object means no pages and nothing drawn.
	 */
	public void setSource(Media source){
		
		this.source = source;
		
		if(source instanceof PhotoMedia){
			PhotoMedia photoSrc = (PhotoMedia)source;
			this.pageFiles  = new File[1];
			this.pageBitmaps = new Bitmap[1];
			this.pageDescriptions = new String[1];
			this.pageTitles = new String[1];
			this.pageFiles[0]  = photoSrc.getFile();			
		}
		else if(source instanceof GalleryMedia){
			GalleryMedia galSrc = (GalleryMedia)source;
			
			File[] f = galSrc.getFiles();
			
			if(f != null)
			{
			
				this.pageFiles = new File[f.length];
				this.pageBitmaps = new Bitmap[f.length];
				System.arraycopy(f, 0, pageFiles, 0, f.length);
				this.pageDescriptions = new String[f.length];
				// arraycopy throws if there are more descriptions, or titles below, than files;
				// fewer leave trailing nulls and those pages show no description.
				System.arraycopy(galSrc.getDescriptions(), 0, pageDescriptions, 0, galSrc.getDescriptions().length);
				this.pageTitles = new String[f.length];
				System.arraycopy(galSrc.getTitles(), 0, pageTitles, 0, galSrc.getTitles().length);
			
			}
			
		}
		
	}
	
	/**
	 * Fixed mode uses raw event coordinates because its bounds come from the canvas clip;
	 * otherwise the offsets are added before testing. Reports only whether the tap lands inside.
	 */
	public boolean onTap(float oX, float oY, MotionEvent e) {
		if(fixed){
			oX = 0f;
			oY = 0f;
		}
		if(!contains(e.getX() + oX, e.getY() + oY)) return false;

		return true;
	}
	
	public boolean onFling(float oX, float oY, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		if(fixed){
			oX = 0f;
			oY = 0f;
		}
		
		// Only a fling that starts inside the gallery counts.
		if(!contains(e1.getX()+oX, e1.getY()+oY)) return false;
		
		// A negative velocity moves to the next page and a positive one to the previous, stopping
		// at either end.
		if(velocityX<0f){
			if(pageIndex<pageFiles.length-1) pageIndex++;
		}
		if(velocityX>0f){
			if(pageIndex>0) pageIndex--;
		}
		targetOffset = getPageOffset();
		return true;
	}

	/**
	 * Sets this rectangle's bounds for the frame, draws the pages, then runs one easing step;
	 * returns true when scrollOffset had not reached targetOffset before that step.
	 */
	public boolean draw(Canvas canvas, PdfView view) {
		
		canvas.save();
		
		// needsRefresh first flags a canvas size change; the non-fixed branch replaces it with a
		// comparison of the source bounds against last frame's bounds, made before they are
		// overwritten.
		boolean needsRefresh = lastCanvasWidth!=canvas.getWidth() || lastCanvasHeight!=canvas.getHeight(), animating = true;
		if(fixed){
			canvas.clipRect(0,0,canvas.getWidth(),canvas.getHeight());
			// Fixed mode covers the whole clip minus top and bottom margins and dims it with
			// translucent black.
			this.set(canvas.getClipBounds());
			this.top+=topMargin;
			this.bottom-=bottomMargin;
			canvas.drawARGB(100,0,0,0);
		}
		else {
			needsRefresh = (source.getBounds().width()!=width() || source.getBounds().height()!=height());
			this.set(source.getBounds());
			canvas.clipRect(this);
		}
		
		lastCanvasWidth = canvas.getWidth();
		lastCanvasHeight = canvas.getHeight();
		
		// Done after the bounds are set because getPageOffset depends on width().
		if(firstDraw){			
			firstDraw = false; 
			scrollOffset = getPageOffset();
			targetOffset = getPageOffset();
		}
		
		if(pageFiles!=null && pageFiles.length != 0) {
			// A single page is drawn without translation, so scroll state does not move it.
			if(pageFiles.length == 1){
				// When the tile manager returns null the page is skipped this frame.
				TileManager.Tile frame = view.getTilaManager().requestFileTile(pageFiles[0], source.getPageIndex(), view.getCanvasRect().width(), view.getCanvasRect().height(), view);
				if(frame!=null) {
					layoutPage(0, frame.getBitmap());
					
					Bitmap separator = loadDescription(0, pageRect);
					
					// The description goes under the image only in fixed mode; otherwise just the
					// image is drawn.
					if(separator!=null && fixed){
						layoutPageWithReflection(0, frame.getBitmap(), separator);
						canvas.drawBitmap(frame.getBitmap(), frame.getBounds(), pageRect, paint);
						bitmapBounds.set(0,0,separator.getWidth(), separator.getHeight());
						canvas.drawBitmap(separator, bitmapBounds, reflectionRect, paint);
					}
					else{
						canvas.drawBitmap(frame.getBitmap(), frame.getBounds(), pageRect, paint);
					}
					
					if(fixed){			
						// Close button sits in the page's top-right corner, inset by
						// closeButtonMargin on both axes.
						canvas.drawBitmap(closeButton, pageRect.right-closeButtonMargin-closeButton.getWidth(), pageRect.top+closeButtonMargin, paint);
					}
				}
			}
			else {
				canvas.save();
				// The visible page follows scrollOffset, not pageIndex, so neighbours track the
				// finger. Clamping covers overshoot: width 800 with 3 pages lets the offset reach
				// 2000, which getCurrentPage rounds to 3 and this clamps to 2.
				int currentPage = getCurrentPage();
				if(currentPage>=pageFiles.length) currentPage = pageFiles.length-1;
				if(currentPage<0) currentPage = 0;
				// Recomputed each frame because width() can change; after a resize the scroll
				// jumps to the target instead of animating from offsets in the old width.
				targetOffset = getPageOffset();
				if(needsRefresh) scrollOffset = targetOffset;
				
				// Pages are laid out at pos*width(), so shifting left by the offset shows page n
				// exactly at offset n*width().
				canvas.translate(-scrollOffset,0f);
				
				// Neighbours are drawn first so the current page, drawn last, stays on top where
				// they overlap.
				if(currentPage>0){
					TileManager.Tile frame = view.getTilaManager().requestFileTile(pageFiles[currentPage-1], source.getPageIndex(), view.getCanvasRect().width(), view.getCanvasRect().height(), view);
					if(frame!=null) {
						layoutPage(currentPage-1, frame.getBitmap());
						Bitmap separator = loadDescription(currentPage-1, pageRect);
						
						if(separator!=null && fixed){
							layoutPageWithReflection(currentPage-1, frame.getBitmap(), separator);
							canvas.drawBitmap(frame.getBitmap(), frame.getBounds(), pageRect, paint);
							bitmapBounds.set(0,0,separator.getWidth(), separator.getHeight());
							canvas.drawBitmap(separator, bitmapBounds, reflectionRect, paint);
						}
						else{
							canvas.drawBitmap(frame.getBitmap(), frame.getBounds(), pageRect, paint);
						}
						
						if(fixed){
							canvas.drawBitmap(closeButton, pageRect.right-closeButtonMargin-closeButton.getWidth(), pageRect.top+closeButtonMargin, paint);
						}
					}
				}
				
				if(currentPage<pageFiles.length-1){
					TileManager.Tile frame = view.getTilaManager().requestFileTile(pageFiles[currentPage+1], source.getPageIndex(), view.getCanvasRect().width(), view.getCanvasRect().height(), view);
					if(frame!=null) {
						layoutPage(currentPage+1, frame.getBitmap());
						Bitmap separator = loadDescription(currentPage+1, pageRect);
						
						if(separator!=null && fixed){
							layoutPageWithReflection(currentPage+1, frame.getBitmap(), separator);
							canvas.drawBitmap(frame.getBitmap(), frame.getBounds(), pageRect, paint);
							bitmapBounds.set(0,0,separator.getWidth(), separator.getHeight());
							canvas.drawBitmap(separator, bitmapBounds, reflectionRect, paint);
						}
						else{
							canvas.drawBitmap(frame.getBitmap(), frame.getBounds(), pageRect, paint);
						}
						
						if(fixed){
							canvas.drawBitmap(closeButton, pageRect.right-closeButtonMargin-closeButton.getWidth(), pageRect.top+closeButtonMargin, paint);
						}
					}
				}
				
				TileManager.Tile frame = view.getTilaManager().requestFileTile(pageFiles[currentPage], source.getPageIndex(), view.getCanvasRect().width(), view.getCanvasRect().height(), view);
				if(frame!=null) {
					layoutPage(currentPage, frame.getBitmap());
					Bitmap separator = loadDescription(currentPage, pageRect);

					if(separator!=null && fixed){
						layoutPageWithReflection(currentPage, frame.getBitmap(), separator);
						canvas.drawBitmap(frame.getBitmap(), frame.getBounds(), pageRect, paint);
						bitmapBounds.set(0,0,separator.getWidth(), separator.getHeight());
						canvas.drawBitmap(separator, bitmapBounds, reflectionRect, paint);
					}
					else{
						canvas.drawBitmap(frame.getBitmap(), frame.getBounds(), pageRect, paint);
					}
					
					if(fixed) {
						canvas.drawBitmap(closeButton, pageRect.right-closeButtonMargin-closeButton.getWidth(), pageRect.top+closeButtonMargin, paint);
					}
				}
				
				// Removes the scroll translation before the dots, which use unshifted coordinates.
				canvas.restore();
				
				// page indicator dots below the gallery
				if(pageFiles.length>1){
					 if(fixed){			
						 // Dots are spaced by half the bottom margin, centered across width(), and
						 // vertically centered half that margin below the gallery. Margin 40,
						 // 10-pixel dots, 3 pages and width 800 give a 70 pixel row from x 365,
						 // with top at bottom + 20 - 5.
						 int dotWidth = indicatorBitmaps[0].getWidth(), dotHeight = indicatorBitmaps[0].getHeight(),  dotMargin = bottomMargin>>1;	
						 float dotsTop = bottom + (float)dotMargin - (dotHeight>>1);		
						 float dotsLeft = (width()-(pageFiles.length*dotWidth+(pageFiles.length-1)*dotMargin))/2f;
						 for(int i = 0; i<pageFiles.length;i++){
							 // Bitmap 1 marks the page in view, bitmap 0 the others.
							 canvas.drawBitmap(indicatorBitmaps[(i==currentPage?1:0)], dotsLeft, dotsTop, paint);
							 dotsLeft+=dotWidth+dotMargin;
						 }				
					 }
				}
					
			}
		}
		
		canvas.restore();
		
		// Checked before easing, so the frame that snaps to the target still returns true and the
		// next returns false.
		if(scrollOffset==targetOffset) animating = false;
		
		// Each frame moves a fifth of the remaining gap and snaps once the gap measured before the
		// move is under 1% of width(): from 0 toward 800 the offset goes 160, 288, 390.4 and on
		// until the gap drops below 8.
		if(!dragging) {
			float delta = targetOffset-scrollOffset;
			scrollOffset = (float)(scrollOffset+delta*.2);
			if(Math.abs(delta)<width()*.01) scrollOffset = targetOffset;
		}
		
		return animating;
	}
	

	/**
	 * A positive distanceX increases the offset toward later pages; the offset is clamped to half
	 * a page past either end, and dragging stays set until endDrag.
	 */
	public boolean onScroll(float oX, float oY, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if(fixed){
			oX = 0f;
			oY = 0f;
		}
		if(!contains(e1.getX()+oX, e1.getY()+oY)) return false;
		dragging = true;
		scrollOffset += distanceX;
		if(scrollOffset>getMaxOffset()){
			scrollOffset = getMaxOffset();
		}
		if(scrollOffset<getMinOffset()){
			scrollOffset = getMinOffset();
		}
		return true;
	}

	
	/**
	 * Equal when both show the identical source object in the same mode; page and scroll state are
	 * ignored.
	 */
	@Override
	public boolean equals(Object item) {
		if(item==null || !(item instanceof GalleryRect)) return false;
		
		return source == ((GalleryRect)item).source && fixed == ((GalleryRect)item).fixed;
	}
	
	/**
	 * Releases only the description bitmaps. Slots are nulled before recycling, so loadDescription would
	 * render them again. Errors are swallowed.
	 */
	public void recycle(){
		try {
			if(pageBitmaps != null) {
				for (int i = 0; i < pageBitmaps.length; i++) {
					if (pageBitmaps[i] != null) {
						Bitmap r = pageBitmaps[i];
						pageBitmaps[i] = null;
						r.recycle();
					}
				}
			}
		} catch (Throwable t) { }
	}
	
	/**
	 * The target page from flings or the constructor, which can differ from the page visible
	 * mid-animation.
	 */
	public int getPageIndex(){
		return pageIndex; 
	}
	
	public Media getSource(){ return source; }

	public boolean isFixed() {
		return fixed;
	}

	/**
	 * Until this is called, draw does not ease the offset, so a fling's new target is not
	 * approached.
	 */
	public void endDrag() {
		dragging = false;
	}

	
}
