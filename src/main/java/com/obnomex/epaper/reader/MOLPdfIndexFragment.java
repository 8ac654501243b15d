/*
 * Drawer index for the PDF reader. It is a RecyclerView whose first row is the cover image URL,
 * followed by one row per ressort at the page where it begins; subclasses may add article rows.
 * onResume makes sure ThumbsManager is set up, creates the adapter once through createAdapter, and
 * calls refreshIndex, which rebuilds the items from the hosting MOLPdfReaderActivity. Rows are
 * typed by class: IndexEntry gives a ressort row, ArticleJsonMedia an article row, and anything
 * else the cover row. Taps on a ressort go to openRessort; taps on an article go to
 * onArticleClicked.
 */
package com.obnomex.epaper.reader;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.gui.IssueViewHolder;
import com.obnomex.p4p.App;
import com.obnomex.p4p.article.MediaManifest;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.thumbs.ThumbsManager;
import com.branetra.epaper.levz.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MOLPdfIndexFragment extends Fragment {

	protected RecyclerView recyclerView;
	
	protected MOLPdfIndexFragment.IndexAdapter adapter;
	
	/**
	 * Strips HTML from the "title" value and turns line breaks into spaces. Example:
	 * "Hello<br>World" gives "Hello\nWorld", then "Hello World". Returns null when the title is
	 * missing or empty after trimming, which callers use to skip untitled articles.
	 */
	public static String getArticleTitle(MediaManifest.ArticleJsonMedia article) {
		if (article == null) return null;
		
		String title = article.getValue("title");
		if (title != null) {
			title = Html.fromHtml(title.trim()).toString().replace("\n", " ").trim();
		}
		
		if (title != null && title.length() > 0) {
			return title;
		} else {
			return null;
		}
	}

	/**
	 * Jumps to the ressort's first page, closes the drawer and logs a tracking event; outside
	 * MOLPdfReaderActivity it does nothing.
	 */
	protected void openRessort(IndexEntry entry) {
		if (getActivity() instanceof MOLPdfReaderActivity) {
			((MOLPdfReaderActivity)getActivity()).goToRawPage(entry.getPageIndexes(), true);
			((MOLPdfReaderActivity)getActivity()).closeIndexDrawer();
			BaseApp.getInstance().getTracker().trackEvent("buttonClick", 
					"Zeitung", 
					entry.resort, 
					((MOLPdfReaderActivity)getActivity()).getTrackingLabel());
		}
	}

	/**
	 * Hook: the base index never marks an article as selected.
	 */
	protected boolean isArticleSelected(MediaManifest.ArticleJsonMedia article) {
		return false;
	}
	
	/**
	 * Hook: article taps are ignored here.
	 */
	protected void onArticleClicked(MediaManifest.ArticleJsonMedia article) {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.pdf_index_fragment, container, false);
		recyclerView = rootView.findViewById(R.id.pdfIndex_recyclerView);
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A ThumbsManager whose getInstance throws is treated as not set up, and is then
		// initialised with 1000px sizes and the external cache dir.
		try {
			ThumbsManager.getInstance();
		} catch (Throwable t) {
			ThumbsManager.defaultSizePx = 1000;
			ThumbsManager.defaultPreviewPx = 1000;
			ThumbsManager.initDefault(App.getInstance().getApplicationContext(), App.getInstance().getExternalCacheDir());
		}
		
		// The adapter survives view recreation; it is attached only to a RecyclerView that has
		// none yet, that is, a freshly created view.
		if (adapter == null) {
			adapter = createAdapter();
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(adapter);
		}
		
		refreshIndex();
	}

	protected MOLPdfIndexFragment.IndexAdapter createAdapter() {
		return new IndexAdapter();
	}

	protected String getCoverUrl() {
		if (getActivity() instanceof MOLPdfReaderActivity) {
			return ((MOLPdfReaderActivity)getActivity()).getCoverUrl();
		} else {
			return null;
		}
	}
	
	protected boolean shouldShowCover() {
		if (getActivity() instanceof MOLPdfReaderActivity) {
			return ((MOLPdfReaderActivity)getActivity()).isBeilage();
		} else {
			return false;
		}
	}
	
	public void refreshIndex() {
		if (adapter != null) {
			
			adapter.reloadItems();
		}
	}
	
	protected class IndexAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		protected List<Object> items = new ArrayList<>();
		
		public IndexAdapter() {
			super();
			setHasStableIds(true);
		}

		private Object getItem(int position) {
			if ((position >= 0) && (position < items.size())) {
				return items.get(position);
			}
			return null;
		}
		
		/**
		 * Adds an IndexEntry whenever a page's non-empty ressort name differs, ignoring case, from
		 * the last one seen. Example: Titel, Titel, "", Lokales, lokales, Sport gives Titel(0),
		 * Lokales(3), Sport(5).
		 */
		private Collection<Object> buildItems() {
			List<Object> list = new ArrayList<>();
			
			if (getActivity() instanceof MOLPdfReaderActivity && ((MOLPdfReaderActivity)getActivity()).getCurrentDocument() != null) {
				String lastRessort = null;
				for (int pageNum = 0; pageNum < ((MOLPdfReaderActivity)getActivity()).getCurrentDocument().getPageCount(); pageNum++) {
					String resort = ((MOLPdfReaderActivity)getActivity()).getResortName(pageNum);
					if ((resort != null) && (resort.length() > 0) && !resort.equalsIgnoreCase(lastRessort)) {
						list.add(new MOLPdfIndexFragment.IndexEntry(resort, pageNum));
						lastRessort = resort;
					}
				}
			}
			
			return list;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Example: a ressort at page 0 gets -1 and one at page 4 gets -5, so ressort ids stay
		 * below zero and never equal the cover's 0.
		 */
		@Override
		public long getItemId(int position) {
			Object item = getItem(position);
			if (item instanceof MOLPdfIndexFragment.IndexEntry) {
				// Ressort entries use the negated page index minus one, articles use their article
				// id, and anything else gets 0.
				return -((long)((MOLPdfIndexFragment.IndexEntry)item).getPageIndexes()[0]) - 1L;
				
			} else if (item instanceof MediaManifest.ArticleJsonMedia) {
				return (long)((MediaManifest.ArticleJsonMedia)item).getArticleId();
				
			} else {
				return 0L;
			}
		}

		protected boolean isRessortSelected(IndexEntry entry) {
			return false;
		}
		
		/**
		 * The view type is a layout resource id, which onCreateViewHolder inflates directly. The
		 * cover row uses the supplement layout when shouldShowCover is true.
		 */
		@Override
		public synchronized int getItemViewType(int position) {
			Object item = getItem(position);
			if (item instanceof MOLPdfIndexFragment.IndexEntry) {
				return getRessortLayout();
				
			} else if (item instanceof MediaManifest.ArticleJsonMedia) {
				return getArticleLayout();
				
			} else {
				if (shouldShowCover()) {
					return getBeilageCoverLayout();	
				} else {
					return getCoverLayout();
				}
			}
		}
		
		/**
		 * -1 marks "no article layout"; the base adapter never produces article items.
		 */
		protected int getArticleLayout() {
			return -1;
		}
		
		protected int getBeilageCoverLayout() {
			return R.layout.pdf_index_beilage_cover_item;
		}
		
		protected int getCoverLayout() {
			return R.layout.pdf_index_cover_item;
		}
		
		protected int getRessortLayout() {
			return R.layout.pdf_index_ressort_item;
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.
					from(getContext()).inflate(viewType, parent, false);
			// The view type is matched against the layout getters; any other type becomes a
			// CoverViewHolder.
			if (viewType == getRessortLayout()) {
				return new MOLPdfIndexFragment.RessortViewHolder(view);
				
			} else if (viewType == getArticleLayout()) {
				return new MOLPdfIndexFragment.ArticleViewHolder(view);
				
			} else {
				return new MOLPdfIndexFragment.CoverViewHolder(view);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			Object item = getItem(position);
			// position <= 1 treats the ressort right after the cover as the first one, hiding its
			// separator. A row is bound only when item and holder types match, so a null cover URL
			// leaves the cover row unbound.
			if (item instanceof MOLPdfIndexFragment.IndexEntry && (viewHolder instanceof MOLPdfIndexFragment.RessortViewHolder)) {
				((MOLPdfIndexFragment.RessortViewHolder)viewHolder).bind((MOLPdfIndexFragment.IndexEntry)item, position <= 1, isRessortSelected((MOLPdfIndexFragment.IndexEntry)item));
			
			} else if (item instanceof MediaManifest.ArticleJsonMedia && (viewHolder instanceof MOLPdfIndexFragment.ArticleViewHolder)) {
				((MOLPdfIndexFragment.ArticleViewHolder)viewHolder).bind((MediaManifest.ArticleJsonMedia)item, isArticleSelected((MediaManifest.ArticleJsonMedia)item));
			
			} else if (item instanceof String && (viewHolder instanceof MOLPdfIndexFragment.CoverViewHolder)) {
				((MOLPdfIndexFragment.CoverViewHolder)viewHolder).bindCover((String)item);
			}
		}

		/**
		 * The cover URL always takes position 0, even when null, so ressort rows start at position
		 * 1, which onBindViewHolder's first-row check relies on.
		 */
		public void reloadItems() {
			List<Object> list = new ArrayList<>();
			
			//cover url
			list.add(getCoverUrl());

			list.addAll(buildItems());
			
			items = list;
			
			notifyDataSetChanged();
		}
	}

	protected class CoverViewHolder extends IssueViewHolder {
		public CoverViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		protected Fragment getFragment() {
			return MOLPdfIndexFragment.this;
		}

		/**
		 * The index cover shows no date text.
		 */
		@Override
		protected String getDateText(PdfDocument pdf) {
			return null;
		}

		/**
		 * Taps on the index cover do nothing.
		 */
		@Override
		public void onContentClick(View view) {

		}

		public void bindCover(String coverUrl) {
			// The old image is cleared first because holders are recycled. The progress indicator
			// stays visible until ThumbsManager reports back to this holder as listener.
			coverImage.setImageDrawable(null);

			if (coverUrl != null && coverUrl.length() > 0) {
				coverProgress.setVisibility(View.VISIBLE);
				ThumbsManager.getInstance().loadImageWithListener(getFragment(),
						coverUrl, coverUrl, coverImage, this);
			} else {
				coverProgress.setVisibility(View.GONE);
			}
		}
	}

	protected class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private MediaManifest.ArticleJsonMedia article;
		private TextView titleView;
		private View selectedView;
		
		public ArticleViewHolder(View itemView) {
			super(itemView);
			
			titleView = itemView.findViewById(R.id.pdfIndexArticle_text);
			titleView.setOnClickListener(this);
			
			selectedView = itemView.findViewById(R.id.pdfIndexArticle_selectedView);
		}

		public void bind(MediaManifest.ArticleJsonMedia article, boolean selected) {
			this.article = article;

			String title = MOLPdfIndexFragment.getArticleTitle(this.article);
			titleView.setText(title);

			// INVISIBLE keeps the marker's space, so selected and unselected rows line up.
			selectedView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		}

		@Override
		public void onClick(View v) {
			onArticleClicked(article);
		}
	}

	protected class RessortViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private MOLPdfIndexFragment.IndexEntry entry;
		private TextView titleView;
		private View separatorView;
		
		public RessortViewHolder(View itemView) {
			super(itemView);
			
			titleView = itemView.findViewById(R.id.pdfIndexRessort_text);
			titleView.setOnClickListener(this);
			separatorView = itemView.findViewById(R.id.pdfIndexRessort_separator);
		}

		/**
		 * Selection is shown through the title's activated state, and the separator is hidden for
		 * the first ressort.
		 */
		public void bind(MOLPdfIndexFragment.IndexEntry entry, boolean first, boolean selected) {
			this.entry = entry;
			titleView.setText(entry.getResort());
			titleView.setActivated(selected);
			
			separatorView.setVisibility(first ? View.INVISIBLE : View.VISIBLE);
		}

		@Override
		public void onClick(View v) {
			openRessort(entry);
		}
	}

	/**
	 * Holds one ressort name and the page it starts on, stored as a one-element array; getItemId
	 * reads element 0 and openRessort passes the whole array.
	 */
	protected class IndexEntry {

		private String resort;
		private int[] pageIndexes;

		public IndexEntry(String resort, int pageIndex) {
			super();
			this.resort = resort;
			pageIndexes = new int[1];
			pageIndexes[0] = pageIndex;
		}

		public int[] getPageIndexes() {
			return pageIndexes;
		}
		
		public String getResort() {
			return resort;
		}
	}
	
}
