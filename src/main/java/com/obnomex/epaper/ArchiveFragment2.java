/*
 * Tailors the article search filter for the archive view: it checks connectivity, builds the
 * search payload from the loaded topics, limits topics and documents to the content manager's
 * regions, and decides what a tapped hit does. Hits and extra region documents both pass the same
 * test in accepts, which is purchase entitlement or an active default product. Search UI calls go
 * to MainActivity when that is the current activity, and to the base class otherwise. The start
 * date is computed once and then cached in startDate.
 */
package com.obnomex.epaper;

import android.os.Bundle;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.p4p.tmgs.ArticleSearchFilter;
import com.obnomex.p4p.tmgs.FragmentFactory;
import com.obnomex.p4p.tmgs.TMGSResultEntry;
import com.obnomex.p4p.tmgs.TMGSSearchFragment;
import com.obnomex.p4p.tmgs.TmgsSearchQuery;
import com.obnomex.util.NetworkMonitor;
import com.branetra.epaper.levz.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveFragment2 extends ArticleSearchFilter {

	/**
	 * Only a disconnected monitor makes this report offline; the toast is best effort, and any
	 * failure while showing it is swallowed so the caller still gets true.
	 */
	@Override
	public boolean isOffline() {
		if (NetworkMonitor.getInstance().isConnected())
			return false;
		try {
			App.getInstance().getActivity().showToast(App.getInstance().getString(R.string.no_internet_connection));
		} catch (Throwable ignored) {}
		return true;
	}

	/**
	 * Builds one single-key object per topic, mapping the group id as a string to the configured
	 * range. For example, ids 7 and 9 with GSSearchRange "30" give [{"7":30},{"9":30}].
	 */
	@Override
	protected JSONArray loadJsonArray(TmgsSearchQuery.QueryType queryType) {
		List<ProductGroup> topics = getTopics();
		String searchRange = App.getInstance().getState().getConfig().getParameter("GSSearchRange");
		int range;
		// A missing or non-numeric parameter falls back to a range of 0 instead of failing the
		// whole query.
		try {
			range = Integer.parseInt(searchRange);
		} catch (Throwable t) {
			range = 0;
		}
		JSONArray array = new JSONArray();
		for (int i = 0; i < topics.size(); i++) {
			try {
				JSONObject obj = new JSONObject();
				String key = String.valueOf(topics.get(i).getGroupId());
				obj.put(key, range);
				array.put(obj);
			} catch (Throwable t) {}
		}
		return array;
	}

	@Override
	public void hideSearchFragment(TMGSSearchFragment frag,
			P4PActivity activity) {
		if(activity instanceof MainActivity){
			((MainActivity)activity).removeSearchFragment(true);
		}else{
			super.hideSearchFragment(frag, activity);
		}
	}

	@Override
	public void setSearchText(String txt) {
		P4PActivity act = App.getInstance().getActivity();
		if (act instanceof MainActivity){
			((MainActivity)act).showSearch(txt, true, true);
		}
	}

	/**
	 * This same test decides both which search hits count and which region documents
	 * buildFilteredList adds.
	 */
	@Override
	public boolean accepts(PdfDocument issue) {
		return App.getInstance().getPurchaseStore().isEntitled(issue) || issue.isDefaultProductActive();
	}
	
	@Override
	public boolean acceptsTopic(ProductGroup topic) {
		// When a region is selected, only the topic with that region's group id passes; otherwise
		// the base rule applies.
		if(BaseApp.getInstance().getContentManager()!=null &&
		   BaseApp.getInstance().getContentManager().getSelectedRegion()!=null){
			return BaseApp.getInstance().getContentManager().getSelectedRegion().getGroupId()==topic.getGroupId();
		}
		return super.acceptsTopic(topic);
	}

	/**
	 * Returns true when the hit was handled. An unentitled issue with an active default product
	 * opens directly, another unentitled issue opens a BuyFragment popup keyed by issueId, and an
	 * entitled one goes to openSearchResult. A null entry, an unresolved issue or a host other
	 * than MainActivity gives false.
	 */
	@Override
	public boolean matches(P4PFragment frag, TMGSResultEntry searchItem) {
		if (searchItem == null) return false;
		PdfDocument issue = searchItem.findItem();
		if (issue == null) return false;

		P4PActivity activity = BaseApp.getInstance().getActivity();
		if (!App.getInstance().getPurchaseStore().isEntitled(issue)) {
			if (issue.isDefaultProductActive()) {
				App.getInstance().openIssue(issue, null, true, null);
				return true;
			} else {
				Bundle b = new Bundle();
				b.putInt("issueId", issue.getId());

				BuyFragment f = new BuyFragment();
				f.setArguments(b);
				if (activity instanceof MainActivity){
					((MainActivity) activity).showPopup(f);
					return true;
				}
			}
		} else {
			if(activity instanceof MainActivity){
				return ((MainActivity)activity).openSearchResult(searchItem, frag);
			}
		}
		return false;
	}

	/**
	 * Appends accepted documents from the access region and then the fallback region, skipping any
	 * already in the list. The order is therefore base results, then access region, then fallback
	 * region.
	 */
	@Override
	protected List<PdfDocument> buildFilteredList() {
		List<PdfDocument> filtered = super.buildFilteredList();
		if(BaseApp.getInstance().getContentManager()!=null && filtered!=null){
			ProductGroup topic1 = BaseApp.getInstance().getContentManager().getAccessRegion();
			if(topic1!=null){
				List<PdfDocument> items = topic1.getDocuments();
				if(items!=null)
					for(int i=0; i<items.size(); i++) {
						PdfDocument doc = items.get(i);
						if(accepts(doc) && !filtered.contains(doc))
						    filtered.add(doc);
					}
			}
			ProductGroup topic2 = BaseApp.getInstance().getContentManager().getFallbackRegion();
			if(topic2!=null){
				List<PdfDocument> items = topic2.getDocuments();
				if(items!=null)
					for(int i=0; i<items.size(); i++) {
						PdfDocument doc = items.get(i);
						if(accepts(doc) && !filtered.contains(doc))
						    filtered.add(doc);
					}
			}
	    }
		return filtered;
	}

	/**
	 * Later calls return the cached value; the first call applies DateUtils.startOfDay to the
	 * newest catalog release date.
	 */
	@Override public Date computeStartDate() {
		if (startDate != null) return startDate;
		Date max = null;
		for (PdfDocument doc : App.getInstance().getState().getCatalog().getArticles()) {
			if(max==null || doc.getReleaseDate().after(max))
				max = doc.getReleaseDate();
		}
		startDate = com.obnomex.util.DateUtils.startOfDay(max);
		return startDate;
	}

	/**
	 * Returns a fresh copy, so callers can change the list without touching the content manager's
	 * own list.
	 */
	@Override protected List<ProductGroup> loadTopics() {
		return new ArrayList<>(BaseApp.getInstance().getContentManager().getRegions());
	}

	@Override
	public FragmentFactory getFragmentFactory() {
		// Created lazily and kept, so every request uses one factory that yields HostFragment
		// instances.
		if (fragmentFactory == null) {
			fragmentFactory = new FragmentFactory() {

				@Override
				public TMGSSearchFragment createSearchFragment() {
					return new HostFragment();
				}
			};
		}
		return fragmentFactory;
	}
}
