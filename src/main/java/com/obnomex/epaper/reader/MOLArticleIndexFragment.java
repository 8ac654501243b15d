/*
 * Article-view variant of the PDF index. The list holds the cover URL, one entry per ressort and,
 * for the selected ressort only, its titled articles. The selection is a ressort name in
 * ArticleIndexAdapter.selectedResort: onResume and updateSelectedArticle set it from an article,
 * and tapping a ressort toggles it. Each change rebuilds the whole list from the hosting
 * MOLArticleActivity's media manifest. In any other activity the list holds just a null cover
 * entry.
 */
package com.obnomex.epaper.reader;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.article.MediaManifest;
import com.branetra.epaper.levz.R;

import java.util.ArrayList;
import java.util.List;

public class MOLArticleIndexFragment extends MOLPdfIndexFragment {

	@Override
	protected void openRessort(IndexEntry entry) {
		if (adapter instanceof MOLArticleIndexFragment.ArticleIndexAdapter) {
			ArticleIndexAdapter articleAdapter = (ArticleIndexAdapter)adapter;
			
			if (articleAdapter.isRessortSelected(entry)) {
				articleAdapter.setSelectedRessort(null);
			} else {
				articleAdapter.setSelectedRessort(entry);
			}
		}
		if (getActivity() instanceof MOLArticleActivity) {
			BaseApp.getInstance().getTracker().trackEvent("buttonClick", 
					"Leseansicht", 
					entry.getResort(), 
					((MOLArticleActivity)getActivity()).buildTrackingLabel(((MOLArticleActivity)getActivity()).getCurrentArticle()));
		}
	}

	@Override
	protected boolean isArticleSelected(MediaManifest.ArticleJsonMedia article) {
		if (article != null && getActivity() instanceof MOLArticleActivity) {
			MediaManifest.ArticleJsonMedia currentArticle = ((MOLArticleActivity)getActivity()).getCurrentArticle();
			// An article counts as selected when its id matches the activity's current article.
			if (currentArticle != null && currentArticle.getArticleId() == article.getArticleId()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onArticleClicked(MediaManifest.ArticleJsonMedia article) {
		if (getActivity() instanceof MOLArticleActivity) {
			((MOLArticleActivity)getActivity()).selectArticle(article);
			((MOLArticleActivity)getActivity()).closeIndexDrawer();
		}
	}
	
	/**
	 * Selects the ressort of the given article; null clears the selection.
	 */
	public void updateSelectedArticle(final MediaManifest.ArticleJsonMedia article) {
		if (adapter instanceof MOLArticleIndexFragment.ArticleIndexAdapter) {
			((ArticleIndexAdapter)adapter).setArticle(article);
		}
	}
	
	@Override
	protected MOLPdfIndexFragment.IndexAdapter createAdapter() {
		
		return new ArticleIndexAdapter();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (getActivity() instanceof MOLArticleActivity && adapter instanceof MOLArticleIndexFragment.ArticleIndexAdapter) {
			MediaManifest.ArticleJsonMedia currentArticle = ((MOLArticleActivity)getActivity()).getCurrentArticle();
			
			((ArticleIndexAdapter)adapter).setArticle(currentArticle);
		}
	}

	@Override
	protected String getCoverUrl() {
		if (getActivity() instanceof MOLArticleActivity) {
			return ((MOLArticleActivity)getActivity()).getCoverUrl();
		} else {
			return null;
		}
	}

	@Override
	protected boolean shouldShowCover() {
		if (getActivity() instanceof MOLArticleActivity) {
			return ((MOLArticleActivity)getActivity()).isSupplement();
		} else {
			return false;
		}
	}

	protected class ArticleIndexAdapter extends MOLPdfIndexFragment.IndexAdapter {

		protected String selectedResort = null;
		
		protected ArticleIndexAdapter() {
			super();
		}
		
		public void setArticle(final MediaManifest.ArticleJsonMedia article) {
			// Selection is by the article's "resort" value, so every article of that ressort is
			// listed, not just the given one.
			selectedResort = article != null ? article.getValue("resort") : null;
			reloadItems();
		}
		
		@Override
		protected boolean isRessortSelected(IndexEntry entry) {
			// Compared case-insensitively; a null on either side never matches.
			return (selectedResort != null && entry.getResort() != null && 
					selectedResort.equalsIgnoreCase(entry.getResort()));
		}
		
		public void setSelectedRessort(IndexEntry entry) {
			selectedResort = entry != null ? entry.getResort() : null;
			reloadItems();
		}
		
		@Override
		protected int getArticleLayout() {
			return R.layout.article_index_article_item;
		}
		
		@Override
		protected int getRessortLayout() {
			return R.layout.article_index_ressort_item;
		}
		
		/**
		 * Walks the manifest page by page. On each page, the first article whose ressort differs
		 * from the previous one adds an IndexEntry for that page, then the scan stops, so each
		 * page opens at most one ressort. If the current ressort, new or carried over, is the
		 * selected one, all titled articles of the page follow. Example: pages 0 and 1 "Sport",
		 * page 2 "Kultur", selection "Sport" gives cover, Sport(0), page 0 articles, page 1
		 * articles, Kultur(2).
		 */
		@Override
		public void reloadItems() {
			List<Object> list = new ArrayList<>();
			
			//cover url
			list.add(getCoverUrl());

			if (getActivity() instanceof MOLArticleActivity) {
				String lastRessort = null;
				
				MediaManifest manifest = ((MOLArticleActivity)getActivity()).getMediaRepository();
				if (manifest != null) {
					for (int pageNum = 0; pageNum < manifest.getPageCount(); pageNum++) {
						
						// Pages without media are skipped entirely and do not change lastRessort.
						if (manifest.getPageMedia(pageNum) != null) {
							for (MediaManifest.Media m : manifest.getPageMedia(pageNum)) {
								
								if (m instanceof MediaManifest.ArticleJsonMedia) {
									// optString gives an empty string for a missing "resort", and
									// empty values are skipped.
									String resort = ((MediaManifest.ArticleJsonMedia)m).getContent().optString("resort");
									if ((resort != null) && (resort.length() > 0) && !resort.equalsIgnoreCase(lastRessort)) {
										//is new ressort?
										list.add(new MOLArticleIndexFragment.IndexEntry(resort, pageNum));
										lastRessort = resort;
										break;
									}
								}
								
							}
							
							// lastRessort carries over from earlier pages, so continuation pages
							// of the selected ressort also list their articles.
							if ((selectedResort != null) && 
									selectedResort.equalsIgnoreCase(lastRessort)) {
								//User selected to only view one ressort
								for (MediaManifest.Media m : manifest.getPageMedia(pageNum)) {
									if (m instanceof MediaManifest.ArticleJsonMedia) {
										MediaManifest.ArticleJsonMedia article = (MediaManifest.ArticleJsonMedia)m;
										String title = MOLPdfIndexFragment.getArticleTitle(article);
										if (title != null && title.length() > 0) {
											list.add(article);
										}
									}
								}
							}
						}
					}
				}
			}
			items = list;
			notifyDataSetChanged();
		}
	}
}
