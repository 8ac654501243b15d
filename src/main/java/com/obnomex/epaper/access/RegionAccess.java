/*
 * Abstract entitlement provider that organizes the catalog's product groups into regions.
 * Subclasses decide which groups are fallback, access or purchasable. loadRegions must run before
 * any lookup, because the region list starts empty. It keeps the fallback and access groups apart
 * and sorts all others, with their subgroups, by name. The selected region is stored in
 * preferences as a short-name code; while it is "NOT_SET", the first purchasable region counts as
 * current. Fallback issues are always accessible, and access-region issues are accessible when any
 * same-dated region issue is entitled. ProbeAboTask runs the trial subscription probe in the
 * background and records its outcome in preferences.
 */
package com.obnomex.epaper.access;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Pair;

import com.obnomex.epaper.BaseApp;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.Api;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.EntitlementStore2;
import com.obnomex.p4p.model.EntitlementProvider;
import com.obnomex.p4p.model.EntitlementStore;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.Product;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.p4p.model.Session;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Zweckgebundene Hintergrundlogik fuer ZugriffsManagement auf Basis von Regionen (Produktgruppen)
 */
public abstract class RegionAccess implements EntitlementProvider {
	
	public List<ProductGroup> getRegions() {
		return regions;
	}
	
	public ProductGroup getAccessRegion() {
		return accessRegion;
	}
	
	/**
	 * Matching is by short name, ignoring case. The result is null when nothing matches or any
	 * lookup throws, for example on a region with a null short name.
	 */
	public ProductGroup getSelectedRegion() {
		try {
			String code = getSelectedRegionCode();
			
			if (code.equals("NOT_SET")) {
				return findActiveRegion();
			}
			
			List<ProductGroup> list = getRegions();
			
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getShortName().equalsIgnoreCase(code)) {
					return list.get(i);
				}
			}
		} catch (Throwable t) {}
		
		return null;
	}
	
	/**
	 * Liefert die Ausgaben, die der Gruppe der Referenzausgabe zugeordnet sind
	 * und am Erscheinungstag der Referenz gueltig sind.
	 * 
	 * @param issues zu filternde Ausgaben
	 * @param reference Referenzausgabe
	 * @return gefilterte Ausgaben
	 */
	protected List<PdfDocument> filterIssuesByDate(final List<PdfDocument> issues, final PdfDocument reference) {
		
		final List<PdfDocument> substitutes = new ArrayList<PdfDocument>();
		
		final EntitlementStore2 entitlementStore = App.getInstance().getEntitlementStore();
		
		if (reference == null || entitlementStore == null) {
			// A null reference or entitlement store yields an empty list, not null.
			return substitutes;	
		}		
		
		final Date refDate = DateUtils.startOfDay(reference.getReleaseDate());
		
		for (PdfDocument pdf : issues) {
			
			if (!isInPdfPlace(pdf, reference.getGroupId())) {
				continue;	
			}
			
			final Date pdfReleaseDate = DateUtils.startOfDay(pdf.getReleaseDate());
			Date pdfExpireDate = pdf.getExpireDate();
			
			if (pdfExpireDate != null) {
				pdfExpireDate = DateUtils.endOfDay(pdfExpireDate);	
			}
			
			if ((pdfReleaseDate.after(refDate) == false && pdfExpireDate != null && pdfExpireDate.before(refDate) == false) ||
					(pdfReleaseDate.after(refDate) == false && pdfExpireDate == null)) {
				
				substitutes.add(pdf);				
			}
			
		}
		
		return substitutes;		
	}
	
	
	/**
	 * Uebernimmt die Regionen aus dem AppState; Fallback- und Access-Region
	 * werden gesondert gemerkt, alle anderen samt Untergruppen sortiert abgelegt.
	 */
	public void loadRegions(AppState state) {
		
		// Raw lists; every element is cast to ProductGroup.
		List list = new ArrayList<>();
		List groups = state.getCatalog().getIssues();
		String selectedCode = getSelectedRegionCode();
		
		for (int i = 0; i < groups.size(); i++) {
			String shortName = ((ProductGroup) groups.get(i)).getShortName();
			
			if (shortName == null) {
				// A null short name becomes empty so that the case-insensitive comparison cannot
				// fail.
				shortName = "";
			}
			
			ProductGroup group = (ProductGroup) groups.get(i);
			
			if (shortName.equalsIgnoreCase(selectedCode)) {
				// Refreshes the stored group id for the code the user selected earlier, since ids
				// can change between catalog loads.
				App.getPreferencesEditor().putInt("selectedRegionPdfGroupId", group.getGroupId()).commit();
			}
			
			// If several groups qualify, the last one wins; fallback is tested before access.
			if (isFallbackRegion(group)) {
				fallbackRegion = group;
			}
			else if (isAccessRegion(group)) {
				accessRegion = group;
			}
			else {
				list.add(group);
				
				if (group.getGroups() != null && group.getGroups().size() > 0) {
					// Only regular regions contribute subgroups, and these are added without the
					// fallback or access checks.
					list.addAll(group.getGroups());
				}
			}
		}
		
		Collections.sort(list, ProductGroup.BY_NAME);
		// Replaces the list in place, so callers holding the list returned by getRegions see the
		// new contents.
		regions.clear();
		regions.addAll(list);
		
		EventBus.post("evRegionChanged", null);
	}
	
	
	// true wenn die Ausgabe der uebergebenen ProduktgruppenId zugeordnet ist oder keine pdfPlaces hat
	public boolean isInPdfPlace(PdfDocument pdf, int pdfGroupId) {		
		
		if (pdf == null) {
			return false;	
		}
		
		boolean hasProperty = true;
		String value = pdf.getProperty("pdfPlaces");
		
		if (value == null) {
			value = pdf.getProperty("pdfPlaceId");
		}
		
		if (value == null) {
			value = pdf.getProperty("pdfPlacesId");
		}
		
		if (value == null) {
			hasProperty = false;	
		}
		
		if (hasProperty) {
			final String[] pdfPlaces = value.split(",");
			
			for (int x=0; x < pdfPlaces.length; x++) {
				if (pdfGroupId == Integer.valueOf(pdfPlaces[x].trim())) {									
					return true;
				}
			}
		}
		
		return hasProperty == false;
		
	}

	
	public ProductGroup getFallbackRegion() {
		return fallbackRegion;
	}
	
	public abstract boolean isFallbackRegion(ProductGroup region);
	
	
	/**
	 * Returns null, not an empty list, when no access region was loaded.
	 */
	public List<PdfDocument> getAccessIssues(PdfDocument reference) {
		
		ProductGroup parent = getAccessRegion();
		
		if (parent != null) {
			return filterIssuesByDate(parent.getDocuments(), reference);	
		}
		
		return null;
	}
	
	
	/**
	 * Returns null, not an empty list, when no fallback region was loaded.
	 */
	public List<PdfDocument> getFallbackIssues(final PdfDocument reference) {
		
		ProductGroup fallback = getFallbackRegion();
		
		if (fallback != null) {
			return filterIssuesByDate(fallback.getDocuments(), reference);	
		}
		
		return null;
	}
	
	
	/**
	 * Regions are sorted by name, so the alphabetically first purchasable region is returned.
	 */
	public ProductGroup findActiveRegion() {
		
		for (ProductGroup pdfGroup : regions) {
			if (isPurchasableRegion(pdfGroup)) {
				return pdfGroup;
			}
		}
		
		return null;
	}	
	
	
	public abstract boolean isPurchasableRegion(ProductGroup region);
	
	
	public abstract boolean isAccessRegion(ProductGroup region);
	

	
	/**
	 * Fallback issues always get the ".prospekte" key. Access-region issues get ".parentAccess"
	 * once any related issue is entitled, and all other issues get none.
	 */
	@Override
	public String[] getAccessKeys(final PdfDocument doc) {
		
		List<PdfDocument> relatedIssues = null;
		
		if (doc == null || doc.getGroup() == null) {
			return new String[0];	
		}
		
		if (isFallbackRegion(doc.getGroup())) {
			return new String[] {BaseApp.getInstance().getPushKey() + ".prospekte"};
		}
		
		if (isAccessRegion(doc.getGroup()) || isFallbackRegion(doc.getGroup())) {
	
			relatedIssues = getRelatedIssues(doc);
			
			for (PdfDocument related : relatedIssues) {
				if (App.getInstance().getPurchaseStore().isEntitled(related)) {
					return new String[] {BaseApp.getInstance().getPushKey() + ".parentAccess"};
				}
			}
		}
		
		return new String[0];
	}
	

	/**
	 * A single entitled related issue in any region suffices for an access-region issue; regular
	 * region issues are never granted here.
	 */
	@Override
	public boolean hasAccess(PdfDocument doc) {
				
		List<PdfDocument> relatedIssues = null;
		
		if (doc == null || doc.getGroup() == null) {
			return false;	
		}
		
		if (isFallbackRegion(doc.getGroup())) {
			return true;
		}
		
		if (isAccessRegion(doc.getGroup())) {
			
			//Ein beliebiger Treffer genügt
			relatedIssues = getRelatedIssues(doc);
			
			for (PdfDocument related : relatedIssues) {
				if (App.getInstance().getPurchaseStore().isEntitled(related)) {
					return true;
				}
			}
					
		}
		
		return false;
	}
	
	
	/**
	 * Ermittelt die Ausgabe der ausgewaehlten Region
	 * zum Datum der uebergebenen Ausgabe
	 */
	public PdfDocument findMatchingIssue(PdfDocument doc) {

		if (doc == null) {
			return null;
		}

		//Ausgabe gehoert bereits zur aktuellen Region
		if (isCurrentRegion(doc.getGroup())) {
			return doc;
		}

		PdfDocument substitute;
		for (PdfDocument vari : getSelectedRegion().getDocuments()) {
			if (DateUtils.isSameDay(vari.getReleaseDate(), doc.getReleaseDate())) {
				substitute = vari;
				return substitute;
			}
		}

		return null;
	}
	
	
	public void selectRegion(final ProductGroup pdfGroup) {
		
		if (pdfGroup != null) {
		
			// Code and group id are stored together and committed before listeners are notified,
			// so handlers of the event read the new selection.
			App.getPreferencesEditor().putString("selectedRegionCode", pdfGroup.getShortName()).
										putInt("selectedRegionPdfGroupId", pdfGroup.getGroupId()).commit();

			EventBus.post("evRegionChanged", pdfGroup);
			
			BaseApp.getInstance().onSectionLoaded(this, pdfGroup);
		}
		
	}
	
	
	/**
	 * The stored code is compared with the short name, ignoring case.
	 */
	public boolean isCurrentRegion(ProductGroup region) {
		
		if (region == null) {
			return false;	
		}
		
		if (region.getShortName() != null && region.getShortName().equalsIgnoreCase(getSelectedRegionCode())) {
			return true;
		}
		
		// noch keine region selected --> aktive region = current region
		if (getSelectedRegionCode().equals("NOT_SET") && isPurchasableRegion(region)) {
			return true;
		}
		
		
		return false;
	}
	
	
	/**
	 * Collects, across all regions, each issue released on or after the start of the reference day
	 * and not after the end of its expire day. Without an expiry there is no upper bound. A
	 * failure ends the scan and returns what was gathered so far.
	 */
	public List<PdfDocument> getRelatedIssues(PdfDocument doc) {
		
		List<PdfDocument> result = new ArrayList<PdfDocument>();
		
		if (doc == null) {
			return result;	
		}
		
		final Date refDate = DateUtils.startOfDay(doc.getReleaseDate());
		Date refDateExpire = doc.getExpireDate();
		
		if (refDateExpire != null) {
			refDateExpire = DateUtils.endOfDay(refDateExpire);	
		}
				
		try {
			for (ProductGroup pdfGroup : regions) {
				
				for (PdfDocument pdfD : pdfGroup.getDocuments()) {
					
					final Date pdfReleaseDate = DateUtils.startOfDay(pdfD.getReleaseDate());
					
					if ((refDate.after(pdfReleaseDate) == false && refDateExpire != null && refDateExpire.before(pdfReleaseDate) == false) ||
							(refDate.after(pdfReleaseDate) == false && refDateExpire == null)) {
						
						result.add(pdfD);
						
					}
				}			
			}
		} catch (Throwable t) {}
		
		return result;
	}
	

	
	/**
	 * Set by loadRegions; null until a group qualifies.
	 */
	protected ProductGroup accessRegion = null;
	
	
	protected ProductGroup fallbackRegion = null;

	
	/**
	 * Holds only regular regions and their subgroups, never the fallback or access region.
	 */
	protected List<ProductGroup> regions = new ArrayList<ProductGroup>();
		
	
	public boolean isPraCheckDone() {
		return App.getAppPreferences().getBoolean("praCheckDone", false);
	}
	
	
	public boolean isRestricted(PdfDocument doc) {
		return false;
	}
	
	
	/**
	 * A pending message is dropped, and its flag cleared, as soon as a login session exists.
	 */
	public boolean isCheckMessagePending() {
		
		boolean result = App.getAppPreferences().getBoolean("praCheckMessagePending", false);
			
		// bei aktiver Login-Session keine Meldung
		if (result && (Session.getLoginSessions().isEmpty() == false)) {
			setCheckMessagePending(false);
			return false;	
		}
		
		return result;
	}
	
	
	public void setCheckMessagePending(boolean pending) {
		final SharedPreferences.Editor editor = App.getPreferencesEditor();
		editor.putBoolean("praCheckMessagePending", pending);
		editor.apply();
	}
	
	
	/**
	 * This method can set the pending flag but never clears it; apply() writes asynchronously.
	 */
	public void saveCheckDone(boolean checkDone, boolean msgPending) {
		
		SharedPreferences.Editor editor = App.getPreferencesEditor();
		editor.putBoolean("praCheckDone", checkDone);
		
		boolean hasLogin = (Session.getLoginSessions().isEmpty() == false);
		
		// Wenn es eine aktive login session gibt, dann soll keine message angezeigt werden.	
		if (checkDone && hasLogin == false && msgPending) {
			editor.putBoolean("praCheckMessagePending", true);
		}
		
		editor.apply();
	}
	
	
	/**
	 * Yields a pair: first is true when at least one check returned success, second when such a
	 * check found a trial subscription.
	 */
	public class ProbeAboTask extends AsyncTask<ProductGroup, Void, Pair<Boolean,Boolean>> {

		private EntitlementStore aboCheck;
		
		
		public ProbeAboTask(EntitlementStore aboCheck) {
			this.aboCheck = aboCheck;
		}
		
		
		@Override
		protected Pair<Boolean, Boolean>  doInBackground(ProductGroup... probeGroups) {
		
			boolean probeFinished = false;
			boolean transmitterProbed = false;				

			// Once the check is marked done, no groups are probed again.
			if (isPraCheckDone() == false && probeGroups != null && probeGroups.length != 0) {
				
			
				for (ProductGroup group : probeGroups) {
					
					Product product = group.findProbe(true);
		
										
					// Nur pruefen, wenn ein Probe-Produkt konfiguriert und noch nicht bekannt ist
					if (product != null && group.getProperties().getProbeAboDays() > 0 && aboCheck.isKnownProductId(product.getProductId()) == false) {
						try {
							final Api.VerificationResult vr = Api.checkAbo(group.getGroupId(), product.getProductId());
							
							if (vr.success) {
								
								if (((Api.ProbeResult)vr.data).found) {
									
									App.getInstance().probeAboSubscription(group.getLatestDocument(), ((Api.ProbeResult)vr.data), false);
									
									App.getInstance().notifyDocAccessChanged();
									
									transmitterProbed = true;		
								}
								
								probeFinished = true;
								
							}
							
						} catch (Throwable t) {
							// A failing check is logged and leaves that group out; the remaining
							// groups are still probed.
							t.printStackTrace();
						}
					}
				}
				
			}

			return new Pair<Boolean, Boolean>(probeFinished, transmitterProbed);
		}
		
		
		@Override
		protected void onPostExecute(Pair<Boolean, Boolean> p) {
			
			super.onPostExecute(p);	
			
			// If no check succeeded, the check is not marked done, so the next startAboProbe tries
			// again.
			if (p.first) {
				saveCheckDone(true, p.second);
				
				EventBus.post("evProbeAboFinished", null);
				
			}
		}
	}
	
	
	public void startAboProbe(final EntitlementStore aboCheck) {
		if (isPraCheckDone() == false && aboCheck != null) {
			// Passes a snapshot array of the current regions and runs on the app's scheduler.
			new ProbeAboTask(aboCheck).executeOnExecutor(App.getScheduler(), regions.toArray(new ProductGroup[regions.size()]));	
		}
	}
	
	
	public String getSelectedRegionCode() {
		// "NOT_SET" stands for "no region chosen yet" and is compared against in several methods.
		return App.getAppPreferences().getString("selectedRegionCode", "NOT_SET");	
	}
	
	
}
