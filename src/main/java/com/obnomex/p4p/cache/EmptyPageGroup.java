/*
 * Placeholder group with no cache and ids of -1. Adding returns null, inserting and removing do
 * nothing, containsPage is always false, and getPages returns the inherited empty list.
 */
package com.obnomex.p4p.cache;

import android.graphics.Bitmap;

import java.util.List;

public class EmptyPageGroup extends PageGroup {
	public EmptyPageGroup(){
		super(null, -1, -1, null);
	}
	
	@Override
	public CacheEntry addPage(Bitmap bitmap, int page) {
		return null;
	}

	@Override
	public List<CacheEntry> getPages() {
		return pages;
	}
	

	@Override
	public void insertEntry(CacheEntry entry) {
		
	}

	@Override
	public boolean containsPage(int page) {
		return false;
	}


	@Override
	public void removePage(int index) {
	}
}
