/*
 * Plain page entry whose type is always reported as '.', whatever character its file name starts
 * with.
 */
package com.obnomex.p4p.cache;

import java.io.File;

public class DefaultCacheEntry extends CacheEntry {

	protected DefaultCacheEntry(File file, PageCache cache) {
		//read filename data
		super(file, cache);
	}

	@Override
	public char getType() {
		return '.';
	}

}
