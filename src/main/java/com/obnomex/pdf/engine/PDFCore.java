/*
 * Wraps one PDF file opened through the native pdf library: isLoaded opens it and builds a
 * PagePainter per page from native page sizes, renderPage2 draws a clipped region of a page into a
 * Bitmap, and setLocked(false) releases the native file. The native side keeps a selected page,
 * which setCurrentPage and renderPage2 read and change under the object lock. A core owned by a
 * SplitPdfDocument holds one page, so every page number maps to 0 and the owner is told which page
 * was asked for.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.SearchCallback;
import com.obnomex.pdf.engine.search.SearchRequest;

import java.io.File;

public class PDFCore implements PdfDocument {
	
	static { System.loadLibrary("pdf"); }	
	
	private File file;	
	private String path;
	private int pageCount;
	private PagePainter[] pages;
	private String displayName;
	private File directory;
	
	private int currentPage = -1, dpi = 16;
	private long lastTimestamp;
	private SplitPdfDocument owner = null;
	
	/**
	 * The display name is the parent directory's name, cut at its first dot unless that dot leads,
	 * plus .pdf: a directory report.v2 gives report.pdf.
	 */
	public PDFCore(String path, int dpi){
		this.path = path;
		this.file = new File(path);
		directory = file.getParentFile();
		displayName = directory.getName();
		if(displayName.indexOf('.')>0){
			displayName = displayName.substring(0,displayName.indexOf('.'));
		}
		try { Integer.parseInt(displayName); } catch(Throwable e){}
		
		displayName = displayName+".pdf";
		this.dpi = dpi;
	}
	
	/**
	 * Opens one page file of a split document; the directory name is not cut at a dot here.
	 */
	public PDFCore(SplitPdfDocument owner, File file, int dpi){
		this.file = file;
		path = file.getAbsolutePath();
		directory = this.file.getParentFile();
		displayName = directory.getName();
		displayName = displayName+".pdf";
		this.dpi = dpi;
		this.owner = owner;
	}
		
	private native int openFile(String path, int dpi);
	private native void selectPage(int page);
	private native int getPageWidth(int page);
	private native int getPageHeight(int page);
	
	private native boolean renderPage(int page, Bitmap dest, int destX, int destY, int clipX, int clipY, int clipW, int clipH);
	private native boolean renderSelectedPage(Bitmap dest, int destX, int destY, int clipX, int clipY, int clipW, int clipH);
	
	private native void releaseFile();
	
	
	@Override
	public int getPageCount() {
		return pageCount;
	}

	@Override
	public SearchRequest startSearch(String pattern,
			SearchCallback callback) {
		return null;
		
	}

	@Override
	public synchronized void setCurrentPage(int newPage) {
		if(hasOwner()){
			this.owner.setCurrentPage(newPage);
			newPage = 0;
		}
		
		// Skips the native select when that page is already selected.
		if(currentPage == newPage) return; 
		
		selectPage(newPage);
		currentPage = newPage;
	}

	/**
	 * Only false acts: it closes the native file and resets pages and count, so isLoaded must run
	 * again before painters or rendering are used.
	 */
	@Override
	public synchronized void setLocked(boolean r){
		if(r) return;
		releaseFile();
		pages = null; pageCount = -1; currentPage = -1;
		
	}
	

	@Override
	public synchronized boolean renderPage2(int page, Bitmap bmp, int bmpX, int bmpY, int clipX, int clipY, int clipW, int clipH) {
		if(hasOwner()){
			page = 0;
		}
		
		boolean result;
		// The selected page uses the native call that reuses its selection; other pages are
		// rendered by number.
		if(page == currentPage) {
			result = renderSelectedPage(bmp, bmpX, bmpY, clipX, clipY, clipW, clipH);
		} else {
			result = renderPage(page, bmp, bmpX, bmpY, clipX, clipY, clipW, clipH);
		}
		return result;
		
	}

	@Override
	public PagePainter getPainter(int page) {
		// Null before isLoaded succeeds or after release; page is not range-checked.
		if(pages==null) return null;
		return pages[page];
	}

	/**
	 * Opens the native file and rebuilds every painter on each call; returns false when no pages
	 * are reported or anything throws.
	 */
	@Override
	public synchronized boolean isLoaded() {
		try{
			pageCount = openFile(path, dpi);
			if(pageCount<=0) return false;
			pages = new PagePainter[pageCount];	
			
			for(int x = 0; x<pageCount; x++){
				pages[x] = new PagePainter(this, x, getPageWidth(x), getPageHeight(x));
			}
		} catch(Throwable e){ return false; }
		
		return true;

	}

	@Override
	public PagePainter[] getPainters() {
		return pages;
	}

	@Override
	public void cancel() {
		
	}

	public boolean hasOwner() {
		return this.owner!=null;
	}

	@Override
	public File getCacheDir() {
		return directory;
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public String getName() {
		return path;
	}

}
