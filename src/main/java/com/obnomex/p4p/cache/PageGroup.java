/*
 * Holds one variant's entries in memory and writes changes to disk through its PageCache. pages
 * holds page entries, pagesByType keeps one list per type character from getTypeChars, and
 * pageNumbers backs containsPage; each change calls notifyChanged.
 */
package com.obnomex.p4p.cache;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PageGroup {
	PageCache cache;
	LinkedList<CacheEntry> pages = new LinkedList<CacheEntry>();
	Hashtable<Character,LinkedList<CacheEntry>> pagesByType = new Hashtable<Character,LinkedList<CacheEntry>>();

	HashSet<Integer> pageNumbers = new HashSet<Integer>();
	int documentId;
	int variant;
	Date date;
	
	public PageGroup(PageCache cache, int documentId, int variant, Date date){
		this.cache = cache;
		this.documentId=documentId;
		this.variant=variant;
		this.date=date;
		
		for (char c: PageCache.getTypeChars()){
			pagesByType.put(c,new LinkedList<CacheEntry>());
		}
	}
	
	/**
	 * The lists and the page set change only when the write returns an entry; new pages go to the
	 * end of the list.
	 */
	public CacheEntry addPage(Bitmap bitmap, int page){
		CacheEntry result = cache.storeBitmap(bitmap, documentId, variant, date.getTime(), page);
		if (result != null){
			pageNumbers.add(page);
			pages.add(result);
			cache.notifyChanged();
		}
		return result;
	}

	public List<CacheEntry> getPages(){
		return pages;
	}
	
	/**
	 * Unlike addPage, this inserts at the front, which reloadWithListener relies on to order each
	 * group oldest first.
	 */
	public void insertEntry(CacheEntry entry){
		//insert at top 
		if (!entry.isExtended()){
			pageNumbers.add(entry.getPageNumber());
		}
		pages.add(0,entry);
		cache.notifyChanged();
	}

	public boolean containsPage(int page) {
		return pageNumbers.contains(page);
	}

	
	/**
	 * Extended entries join pages but never pageNumbers.
	 */
	public CacheEntry addExtendedPage(Bitmap bitmap, int page){
		CacheEntry result = cache.storeExtendedBitmap(bitmap, documentId, variant, date.getTime(), page);
		if (result != null){
			pages.add(result);
			cache.notifyChanged();
		}
		return result;
	}

	/**
	 * index is a page number, not a list position; only non-extended entries with that number are
	 * deleted and removed.
	 */
	public void removePage(int index) {
		pageNumbers.remove(index);
		for (Iterator<CacheEntry> i = pages.iterator();i.hasNext();){
			CacheEntry entry = i.next();
			if ((entry.getPageNumber() == index) && !entry.isExtended()){
				cache.deleteEntry(entry);
				i.remove();
			}
		}	
		cache.notifyChanged();
	}
}
