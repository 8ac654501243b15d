/*
 * Picks downloaded issues for the old-issue remover. It copies the entitlement store's documents
 * and sorts them newest first, keeping only those whose download client reports state 3 and
 * skipping fallback and access regions. An issue is old when its release date, or, lacking one,
 * the modification time of an extracted pdf, falls before now minus maxAgeDays. Issues with page
 * bookmarks or cached pages are always kept. A separate static counter in preferences counts
 * downloads and signals once when it reaches 14.
 */
package com.obnomex.epaper.access;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.OldIssuesRemoverTask;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.cache.PageGroup;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.ZipDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class IssueAutoDelete extends OldIssuesRemoverTask {

	/**
	 * If either lookup throws, the issue counts as having neither and stays eligible for deletion.
	 */
	private boolean hasBookmarksOrCachedPages(int pdfId) {
		
		try {
			if (CloudBookmarkManager.getInstance().getPageBookmarks(pdfId).size() > 0) return true;
			
			PageGroup group = PageCache.getInstance().getGroup(pdfId);
			if (group != null && group.getPages() != null && !group.getPages().isEmpty()) return true;
			
		} catch (Throwable t) {
		}
		
		return false;
	}
	
	
	/**
	 * Zählt die heruntergeladenen Ausgaben bis 14 hoch und liefert "true",
	 * sobald der Zähler 14 erreicht.
	 * 
	 * @param dlClient wird nicht ausgewertet
	 * 
	 * @return true beim Erreichen von 14
	 */
	public static boolean incrementDownloadCounter(ZipDirectory dlClient) {
			
		// Example: stored 13 gives 14, which is saved, and the method returns true; stored 14
		// gives 15, which is neither saved nor reported, so true comes only once.
		final int downloadCount = App.getAppPreferences().getInt("prefAutoDeleteIssueDownloaded", 0) + 1;
		
		if (downloadCount == 14) {
			App.getPreferencesEditor().putInt("prefAutoDeleteIssueDownloaded", downloadCount).commit();
			return true;	
		}
		else if (downloadCount < 14) {
			App.getPreferencesEditor().putInt("prefAutoDeleteIssueDownloaded", downloadCount).commit();	
		}
			
		return false;
	}
	
	
	@Override
	protected List<PdfDocument> loadOldIssues(final Date now, final int maxAgeDays) {
		
		// A copy, so sorting does not reorder the store's own list.
		List<PdfDocument> result = new ArrayList<PdfDocument>(App.getInstance().getEntitlementStore().getDocuments());
		Collections.sort(result, PdfDocument.DATE_DESC_COMPARATOR);
		
		final List<PdfDocument> oldIssues = new ArrayList<PdfDocument>();
		
		RegionAccess contentManager = BaseApp.getInstance().getContentManager();
		
		final Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		// With maxAgeDays 7 the cutoff is seven days before now, at the same time of day.
		cal.add(Calendar.DAY_OF_MONTH, -maxAgeDays);
		final Date maxAgeDate = cal.getTime();
		
		for (PdfDocument pdfDoc : result) {
			
			final ZipDirectory dlClient = App.getInstance().getDownloadClient(pdfDoc);

			if (dlClient.getState() == 3) {
			
				if (contentManager != null) { // Fallback- und Access-Regionen ueberspringen
					
					if (contentManager.isFallbackRegion(pdfDoc.getGroup()) || contentManager.isAccessRegion(pdfDoc.getGroup())) {
						continue;
					}
					
				}
				
				// release date set, check if old based on release date
				if (pdfDoc.getReleaseDate() != null && pdfDoc.getReleaseDate().before(maxAgeDate)) {
					if (!hasBookmarksOrCachedPages(pdfDoc.getId())) {
						oldIssues.add(pdfDoc);
					}
				}
				// otherwise check if old based on extracted file 
				else {
					// The issue is added once if any extracted pdf file is older than the cutoff.
					for (File f : dlClient.listEntries(String.valueOf(pdfDoc.getId()), "pdf")) {
						final Date fileChangeDate = new Date(f.lastModified());
						
						if (fileChangeDate.before(maxAgeDate)) {
							if (!hasBookmarksOrCachedPages(pdfDoc.getId())) {
								oldIssues.add(pdfDoc);
							}
							// Stops at the first old file, so the issue is added once.
							break;
						}
					}
				}
				
			}
		}
						
		return oldIssues;	
	}	
}
