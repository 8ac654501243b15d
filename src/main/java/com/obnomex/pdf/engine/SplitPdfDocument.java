/*
 * Presents a document stored as one PDF file per page inside a directory: isLoaded reads page
 * count and sizes from a PageMap built on file, and openCore opens a PDFCore for one page on
 * demand. Open cores sit in an LRU cache of four whose evictions release the native file, while
 * coresByPage keeps every core object so a later openCore can reopen it. setCurrentPage, also
 * called by owned PDFCore instances, records the last three distinct pages, and openCore touches
 * them first so they stay cached.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.collection.LruCache;

import com.obnomex.pdf.engine.search.SearchCallback;
import com.obnomex.pdf.engine.search.SearchRequest;

import java.io.File;

public class SplitPdfDocument implements PdfDocument  {	

	private String pageNameFormat;	
	
	private File file;	
	private String path;
	private int pageCount;
	private PagePainter[] pages;
	private boolean[] enabledPages;
	private PageMap reader;
	private int recentIndex = 0;
	/**
	 * Ring of the three most recent distinct pages, -1 when empty, with recentIndex as the next
	 * slot to overwrite.
	 */
	private int recentPages[] = {-1,-1,-1};
	private SparseArray<PDFCore> coresByPage;
	
	private LruCache<Integer, PDFCore> pageCache;

	
	public SplitPdfDocument(File file){
		this.coresByPage = new SparseArray<PDFCore>();
		this.file = file;
		path = this.file.getAbsolutePath();
		
		// Page files are named after the directory: for a directory mag, page 0 is mag/mag.1.pdf.
		pageNameFormat = this.file.getName()+".%d.pdf";
		
		
	}
	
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
	public void setCurrentPage(int newPage) {
		
		// remember the most recently used pages so their cores stay cached
		boolean found = false;
		
		// With {4,5,6} and recentIndex 0, page 7 replaces 4 and recentIndex becomes 1; a page
		// already present changes nothing.
		for(int i = 0 ; i<recentPages.length; i++)
		{
			if(recentPages[i]==newPage) found = true;
		}
		
		if(!found)
		{
			recentPages[recentIndex] = newPage;
			recentIndex++;
			recentIndex%=recentPages.length;
		}
		
	}

	@Override
	public void setLocked(boolean r){
		
		if(r) return;
		synchronized (this) {
			// Cores are released here first; cache remove reports evicted as false, so
			// entryRemoved does not release them again.
			for(int i = 0; i < coresByPage.size(); i++) coresByPage.valueAt(i).setLocked(false);
			coresByPage.clear();
			if(pageCache != null) for(Integer key : pageCache.snapshot().keySet()) pageCache.remove(key);
		}
		pages = null; path = null; pageCount = -1; 
		
	}
	
	/**
	 * The mask is allocated once at the first call's length; a later longer array makes arraycopy
	 * throw, and a shorter one leaves earlier values past its end.
	 */
	public synchronized void setEnabledPages(boolean[] pagesEnabled)
	{
		if(enabledPages == null)
		{
			enabledPages = new boolean[pagesEnabled.length];
		}
		
		System.arraycopy(pagesEnabled, 0, enabledPages, 0, pagesEnabled.length);
		
		
	}
	
	@Override
	public boolean renderPage2(int page, Bitmap bmp, int bmpX, int bmpY, int clipX, int clipY, int clipW, int clipH) {
		// Always throws; pages of this document are opened as PDFCore objects by openCore.
		throw new IllegalStateException("should not ever get in here..");
		
	}

	@Override
	public PagePainter getPainter(int page) {
		if(pages==null) return null;
		return pages[page];
	}

	@Override
	public boolean isLoaded() {
		try{
			reader = new PageMap(file);
			if(reader==null) return false;
			
			pageCount = reader.getPageCount();
			if(pageCount<=0) return false;
			pages = new PagePainter[pageCount];	
			
			for(int x = 0; x<pageCount; x++){
				
				PageMap.PageInfo info = reader.getPage(x);
				
				pages[x] = new PagePainter(this, x, info.getBox().width(),info.getBox().height());
			}
			
			
			// An evicted core has its native file released but stays in coresByPage.
			pageCache = new LruCache<Integer, PDFCore>(4){
				
				@Override
				protected void entryRemoved(
						boolean evicted,
						Integer key,
						PDFCore oldValue, PDFCore newValue) {
				
						if(evicted){
							oldValue.setLocked(false);
						}
					
				
				}
				
			};
		} catch(Throwable e){ 
			
			return false;
			
		}
		return true;
		

	}
	
	/**
	 * Returns the PageMap entry's display number for a valid page, or -1; isLoaded must have built
	 * the reader first.
	 */
	public int getPageRotation(int pageNumber)
	{
		if(pageNumber >= 0 && pageNumber < reader.pageCount)
		{
			PageMap.PageInfo info = reader.getPage(pageNumber);
			
			if(info != null)
			{
				return info.getDisplayNumber();
			}
		}
		
		return -1;
	}

	@Override
	public PagePainter[] getPainters() {
		return pages;
	}

	@Override
	public void cancel() {
		
	}

	public synchronized PdfDocument openCore(int page) {
		
		// touch the recent pages so the cache keeps them
		int i = 0;
		// Getting each recent page moves it to the most-recently-used end, so the put below evicts
		// some other page; -1 slots just miss.
		while(i<recentPages.length){
			
			pageCache.get(recentPages[i]);
			
			i++;
		} 
		
		PDFCore core = pageCache.get(page);
		if(core!=null) return core;
		
		
		// A core created earlier is reused even after eviction, because isLoaded below reopens its
		// file.
		core = coresByPage.get(page);
		
		
		if(core == null)
		{
			
			try
			{
				File corefile = this.getPageFile(page);
				if(corefile == null) return null;
				
				core = new PDFCore(this, corefile, 16);
		
				
				coresByPage.put(page, core);
			}
			catch(Throwable t)
			{
				core = null;
			}
			
			
		}
		
		if(core != null)
		{
			// Put before loading, which can evict and release another core; on failure this entry
			// is released and removed again.
			pageCache.put(page, core);
			if(core.isLoaded() == true)
			{
				return core;
			}
			else
			{
				core.setLocked(false);
				pageCache.remove(page);
				return null;
			}
		}
		else
		{
			return null;
		}
		
		
	}


	@Override
	public File getCacheDir() {

		return this.file;
	}


	/**
	 * Null when the mask disables the page or the file is absent; newPage must lie within the mask
	 * when one is set.
	 */
	public File getPageFile(int newPage) {
		synchronized (this) {
			if(enabledPages != null && enabledPages[newPage] == false) return null;
			
			File corefile = new File(file, String.format(pageNameFormat,
					newPage + 1));
			
			boolean exists = corefile.exists();
		
			return exists ? corefile : null;
			
		}

		
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public String getName() {
		return path;
	}
	
	/**
	 * Unlike getPageFile, having no mask here means disabled.
	 */
	public boolean isPageEnabled(int page){
		if(enabledPages==null) return false;
		if(page>=0 && page<enabledPages.length)
			return enabledPages[page];
		return false;
	}

}
