/*
 * Binds a TmgsItem to the views of one RecyclerView row and handles clicks on it. The constructor
 * chooses the date pattern and looks up views according to the layout resource. A separator layout
 * needs only the date text, and every other view may be absent (null). bind fills the views,
 * reading selection and filter state from adapter.host and the buy mark and images from the
 * TmgsManager host. onClick reads the item set by bind, so bind must run before any click.
 */
package com.obnomex.p4p.tmgs;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.res.IdResources;
import app.res.LayoutResources;
import app.res.StringResourceIds;

public class TmgsItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

	protected TextView dateText, subtitleText, titleText, groupNameText, bodyText;
	protected View itemView, buyMark, bookmarkButton;
	protected View imageContainer;
	protected ImageView imageView;
	protected SimpleDateFormat dateFormat;
	protected TmgsItem item;
	protected View deleteMarkSpacing, deleteMark;
	/**
	 * Mirrors the host's selection state for this item. bind refreshes it, and a click in filter
	 * mode flips it.
	 */
	protected boolean selected = false;

	protected TmgsResultAdapter adapter;

	/**
	 * The row itself always gets this click listener, even for special rows, which onClick then
	 * ignores.
	 */
	public TmgsItemViewHolder(TmgsResultAdapter adapter, View itemView, int layoutRes){
		super(itemView);

		this.adapter = adapter;
		this.itemView = itemView;
		this.itemView.setOnClickListener(this);

		if (layoutRes == LayoutResources.p4p_tmgs_item_date_sep){
			dateFormat = new SimpleDateFormat(itemView.getContext().getString(StringResourceIds.p4p_tmgs_separator_date_format), Locale.getDefault());
			dateText = (TextView) itemView.findViewById(IdResources.tmgs_item_date_text);

		}else{
			dateFormat = new SimpleDateFormat(itemView.getContext().getString(StringResourceIds.p4p_tmgs_item_date_format), Locale.getDefault());
			dateText = (TextView) itemView.findViewById(IdResources.tmgs_item_date_text);

			subtitleText = (TextView) itemView.findViewById(IdResources.tmgs_item_subtitle_text);
			titleText = (TextView) itemView.findViewById(IdResources.tmgs_item_title_text);
			groupNameText = (TextView) itemView.findViewById(IdResources.tmgs_item_groupname_text);
			bodyText = (TextView) itemView.findViewById(IdResources.tmgs_item_text);
			buyMark = itemView.findViewById(IdResources.tmgs_item_buy_mark);

			bookmarkButton = itemView.findViewById(IdResources.tmgs_item_bookmark_btn);
			if (bookmarkButton != null)	bookmarkButton.setOnClickListener(this);

			imageContainer = itemView.findViewById(IdResources.p4p_tmgs_item_image_container);
			imageView = (ImageView) itemView.findViewById(IdResources.p4p_tmgs_item_image);

			deleteMarkSpacing = itemView.findViewById(IdResources.p4p_tmgs_delete_mark_spacing);
			deleteMark = itemView.findViewById(IdResources.p4p_tmgs_delete_mark);
		}
	}

	/**
	 * "**" is replaced before "*", otherwise each star of a closing pair would become an opening
	 * tag. For example, "*12**. Mar" renders as "<b>12</b>. Mar".
	 */
	private void setDateText(TextView dateTextView, Date date, String suffix){
		//date
		dateTextView.setText(
				Html.fromHtml(dateFormat.format(date).replace("**", "</b>").replace("*", "<b>")+suffix),
				TextView.BufferType.SPANNABLE);
	}

	/**
	 * Can be overridden; bind uses it for the group label.
	 */
	protected  String getGroupName(){	return item.getGroupName();	}

	public void bind(TmgsItem item){
		this.item = item;
		selected = adapter.host.isItemSelected(item);

		switch (this.item.getItemType()){

			case ARTICLE_BOOKMARK:
			case PAGE_BOOKMARK:
			case PAGE_CUT_BOOKMARK:
			case ARTICLE:
				if (dateText != null) setDateText(dateText, item.getDate(), ", ");
				if (groupNameText != null) groupNameText.setText(getGroupName());
				if (titleText != null) titleText.setText(Html.fromHtml(item.getTitle()));

				if (subtitleText != null){
					// A null or empty subtitle collapses the view instead of showing blank space.
					if (item.getSubtitle() == null || item.getSubtitle().isEmpty()){
						subtitleText.setVisibility(View.GONE);
					}else{
						subtitleText.setVisibility(View.VISIBLE);
						subtitleText.setText(Html.fromHtml(item.getSubtitle()));
					}
				}

				if (bodyText != null) bodyText.setText(Html.fromHtml(item.getText()));

				if (buyMark != null){
					// The buy mark is hidden when the host already holds an item with this document
					// id.
					if (TmgsManager.getInstance().getHost().hasItemWithId(item.getDocumentId())){
						// INVISIBLE keeps the mark's space, so rows stay aligned.
						buyMark.setVisibility(View.INVISIBLE);
					}else{
						buyMark.setVisibility(View.VISIBLE);
					}
				}

				// isBookmarked also refreshes the item's cached bookmark from the store.
				if (bookmarkButton != null) bookmarkButton.setActivated(item.isBookmarked());

				if (imageContainer != null && imageView != null){
					// Clearing the bitmap stops a recycled holder from showing the image of an
					// earlier row.
					if (item.getImagePath() == null){
						imageContainer.setVisibility(View.GONE);
						imageView.setImageBitmap(null);
					}else{
						imageContainer.setVisibility(View.VISIBLE);
						// The image name passed here is the PDF update timestamp from
						// getImageName.
						TmgsManager.getInstance().getHost().loadImage(adapter.getHost(), item.getImagePath(), item.getImageName(), imageView);
					}
				}

				// In filter mode, the delete mark shows the selection and replaces the bookmark
				// button.
				if (adapter.host.isFilterActive()){
					if (deleteMarkSpacing != null) deleteMarkSpacing.setVisibility(View.VISIBLE);
					if (deleteMark != null){
						deleteMark.setVisibility(View.VISIBLE);
						deleteMark.setActivated(selected);
					}

					if (bookmarkButton != null) bookmarkButton.setVisibility(View.GONE);

				}else{
					if (deleteMarkSpacing != null) deleteMarkSpacing.setVisibility(View.GONE);
					if (deleteMark != null) deleteMark.setVisibility(View.GONE);

					// Only article rows show the button. Other rows hide it but keep its space,
					// and a button already GONE from filter mode stays GONE.
					if (bookmarkButton != null) {
						if (item.getItemType() == TmgsItem.ItemType.ARTICLE)
							bookmarkButton.setVisibility(View.VISIBLE);
						else if (bookmarkButton.getVisibility() != View.GONE)
							bookmarkButton.setVisibility(View.INVISIBLE);
					}
				}
				break;

			// Separator rows show only the date, using the separator pattern chosen in the
			// constructor. Special rows bind nothing.
			case DATE_SEPARATOR:
				//date
				setDateText(dateText, item.getDate(), "");
				break;

		}

	}

	@Override
	public void onClick(View v){

		switch (item.getItemType()){
			case DATE_SEPARATOR:
				break;
			case SPEC_LAYOUT_LOAD_MORE:
				break;

			case SPEC_LAYOUT_OTHER_RESULTS:
				//nothing
				break;

			default: // type articles
				// The same listener serves the row and the bookmark button, and the two are told
				// apart by identity. Outside filter mode, rows without a bookmark open as articles
				// and the others open as bookmarks.
				if (v == itemView){
					if (adapter.host.isFilterActive()){
						boolean isSelected = !selected;
						selected = isSelected;
                        adapter.host.setItemSelected(item, isSelected);

                        if (deleteMark != null){
                            deleteMark.setActivated(isSelected);
                            // postInvalidate schedules a redraw so the activated state shows at
                            // once.
                            deleteMark.postInvalidate();
                        }

					}else if (item.getBookmark() == null)
						adapter.host.openArticle(item.getArticle());
					else adapter.host.openBookmark(item.getBookmark());

				}else if (v == bookmarkButton){
					//toggle bookmark
					bookmarkButton.setActivated(item.toggleBookmark());
				}
		}

	}
}
