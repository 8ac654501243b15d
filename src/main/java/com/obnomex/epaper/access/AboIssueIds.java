/*
 * Grants access to an issue when the issue of another region with the same release date has been
 * ordered, is covered by an active subscription or pro record, or is marked consumed in the
 * purchase store. Regions come from the content manager. For such issues the single access key
 * joins a fixed prefix, the group name and the release date as yyyyMMdd.
 */
package com.obnomex.epaper.access;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.EntitlementProvider;
import com.obnomex.p4p.model.EntitlementStore;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AboIssueIds implements EntitlementProvider {

	
	/**
	 * Static, so every instance shares this formatter; the pattern gives eight digits: year,
	 * month, day.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
	
	private String buildId(PdfDocument doc) {
		
		String result = null;
		
		if (doc != null) {
			// Assumes the document has a group; a null doc yields a null id.
			result = "MOLAllInOneAbo." + doc.getGroup().getName() + "." + dateFormat.format(doc.getReleaseDate());	
		}
		
		return result;
	}
	
	
	@Override
	public String[] getAccessKeys(PdfDocument doc) {
		
		String[] result = new String[0];
		
		if (doc == null) {
			return result;
		}
		
		if (hasAccess(doc)) {
			result = new String[1];
			result[0] = buildId(doc);
		}
		
		return result;
	}

	
	@Override
	public boolean hasAccess(final PdfDocument doc) {
		
		EntitlementStore store = App.getInstance().getPurchaseStore();
		RegionAccess manager = BaseApp.getInstance().getContentManager();
		
		// Without a purchase store, content manager or region list, no access can be derived.
		if (store == null || manager == null || manager.getRegions() == null) {
			return false;	
		}
		
		try {
			for (ProductGroup region : manager.getRegions()) {
				// The document's own group is skipped, so only the same-date issue of another
				// region can grant access.
				if (region.getGroupId() != doc.getGroupId()) {
				
					PdfDocument d = region.findDocumentByDate(doc.getReleaseDate());
					
					if (d != null) {
						if (store.hasOrder(d) ||
								store.hasActiveSubscription(d.getGroup(), d.getReleaseDate()) ||
								store.hasProRecord(d.getGroup(), d.getReleaseDate()) ||
								store.isConsumed(d)) {
							return true;
						}
					}
				}
			}
		} catch (Throwable t) {
		}
		
		return false;
	}
}
