package com.obnomex.pdf;

import com.obnomex.pdf.engine.PageMap;

import java.io.File;
import java.util.HashMap;

/**
 * Keeps one parsed PagesMap.json per issue directory, so the page download service reads each map
 * only once.
 */
class DocumentCache {

	private final HashMap<File, PageMap> documents = new HashMap<File, PageMap>();

	/**
	 * Returns null when the directory has no readable page map. A failed read is tried again on the
	 * next call.
	 */
	synchronized PageMap getDocument(File pdfDir) {
		PageMap doc = documents.get(pdfDir);
		if (doc == null) {
			try {
				doc = new PageMap(pdfDir);
				documents.put(pdfDir, doc);
			} catch (Throwable t) {
				return null;
			}
		}
		return doc;
	}
}
