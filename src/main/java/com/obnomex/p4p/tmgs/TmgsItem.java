/*
 * Represents one row of the result and bookmark list: an article hit, a bookmark, a date separator
 * or one of two special layout rows. The constructors, setArticle and setBookmark fill the type,
 * the date, the text and a 64-bit sortKey whose top byte is fixed per row kind (0xa7, 0xb7, 0xc7,
 * 0xc8). The getters pick the group name, image and document id from the bookmark first, then from
 * the article. isBookmarked and toggleBookmark go through the TmgsManager singleton and overwrite
 * the cached bookmark field, so TmgsManager.init must run first.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;

import com.obnomex.p4p.App;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.res.LayoutResources;
import app.res.StringResourceIds;

public class TmgsItem{

	/**
	 * Only the protected long constructor sets the two SPEC_ kinds.
	 */
	enum ItemType{
		ARTICLE,
		ARTICLE_BOOKMARK,
		PAGE_BOOKMARK,
		PAGE_CUT_BOOKMARK,
		DATE_SEPARATOR,

		SPEC_LAYOUT_LOAD_MORE,
		SPEC_LAYOUT_OTHER_RESULTS
	}

	protected String entryId;
	protected ItemType type;
	protected Date date;
	protected String title;
	protected String subtitle;
	protected String text;
	protected TMGSResultEntry article;
	protected TMGSBookmarkItem bookmark;
	protected int documentId;
	protected long sortKey;
	/**
	 * When this list is non-empty, its first entry takes precedence over every bookmark image in
	 * getImagePath.
	 */
	private List<String> thumbnailUrls;

	static {
		// Orders newest first: when o1 is later than o2, compare returns -1.
		new Comparator<TmgsItem>() {
			@Override
			public int compare(TmgsItem o1 , TmgsItem o2) {
				if (o1.getDate().after(o2.getDate())) return -1;
				if (o2.getDate().after(o1.getDate())) return 1;
				return 0;
			}
		};
	}


	/**
	 * The argument is matched against layout resource ids. A load-more row is keyed by the current
	 * time, and an other-results row keeps the id as its key. Any other value leaves type null and
	 * sortKey 0.
	 */
	protected TmgsItem(long sortKey){
		if (sortKey == LayoutResources.p4p_tmgs_item_load_more){
			//load more result
			type = ItemType.SPEC_LAYOUT_LOAD_MORE;
			this.sortKey = System.currentTimeMillis();
		}else if (sortKey == LayoutResources.p4p_tmgs_item_displaying_other_results){
			//info
			type = ItemType.SPEC_LAYOUT_OTHER_RESULTS;
			this.sortKey = sortKey;
		}
	}

	/**
	 * An article row has no date and a sortKey of 0 until setArticle is called.
	 */
	public TmgsItem(String entryId , String title, String subtitle, String text){
		this.entryId = entryId;
		type = ItemType.ARTICLE;
		this.title = title;
		this.subtitle = subtitle;
		this.text = text;
	}

	/**
	 * The mask keeps the low 56 bits of the epoch milliseconds. For example, millis 0x18f00000000
	 * gives key 0xb700018f00000000. A null date throws NullPointerException.
	 */
	protected TmgsItem(Date date){
		type = ItemType.DATE_SEPARATOR;
		this.date = date;
		//high byte 0xb7 marks date separators
		this.sortKey = (date.getTime() & 0xffffffffffffffL) | 0xb700000000000000L;
	}

	public TMGSResultEntry getArticle(){
		return article;
	}

	/**
	 * The article and its article id must be non-null, because both are dereferenced. Only
	 * setBookmark assigns documentId, so a plain article row keys with document 0.
	 */
	public void setArticle(TMGSResultEntry article){
		this.article = article;
		this.date = this.article.getReleaseDate();

		// The document id goes into the upper 32 bits and the id's hash into the lower ones, then
		// 0xa7 replaces the top byte. Example: document 3, hash 5 gives 0xa700000300000005.
		// setBookmark calls this before it sets documentId, then overwrites the key.
		this.sortKey = documentId;
		this.sortKey <<= 32;
		// The 0xffffffffL mask stops a negative hash from sign-extending into the document-id
		// half. For example, a hash of -1 contributes only 0xffffffff.
		this.sortKey |= this.article.getArticleId().hashCode() & 0xffffffffL;

		this.sortKey = (sortKey & 0xffffffffffffffL) | 0xa700000000000000L;
	}


	/**
	 * A bookmark with no entry is a page bookmark: it takes its date from the document and its
	 * title from the page-number string built from the position. The key is the timestamp, then 26
	 * bits of id, then 12 bits of position. For example, timestamp 1, id 2 and position 3 give
	 * 0x4000002003, which becomes 0xa700004000002003 for an article bookmark.
	 */
	public void setBookmark(TMGSBookmarkItem bookmark){
		this.bookmark = bookmark;
		
		if (bookmark.getEntry() == null){
			date = this.bookmark.getDocument().getReleaseDate();
			title = App.getInstance().getString(StringResourceIds.p4p_tmgs_bm_pagenumber_prefix,
					this.bookmark.getPosition());
		}else{
			setArticle(bookmark.getEntry());
		}
		documentId = bookmark.getId();

		this.sortKey = bookmark.getTimestamp();
		this.sortKey <<= 26;
		this.sortKey |= (documentId & 0x3ffffff);
		this.sortKey <<= 12;
		this.sortKey |= bookmark.getPosition() & 0xfff;

		// If the kind matches none of these cases, type and the top byte keep their earlier
		// values.
		switch (this.bookmark.getKind()){

			case ARTICLE:
				type = ItemType.ARTICLE_BOOKMARK;
				this.sortKey = (sortKey & 0xffffffffffffffL) | 0xa700000000000000L;
				break;

			case CUT:
				this.sortKey = (sortKey & 0xffffffffffffffL) | 0xc800000000000000L;
				type = ItemType.PAGE_CUT_BOOKMARK;
				break;

			case PAGE:
				this.sortKey = (sortKey & 0xffffffffffffffL) | 0xc700000000000000L;
				type = ItemType.PAGE_BOOKMARK;
				break;
		}
	}

	public void setThumbnailUrls(List<String> thumbnailUrls){
		this.thumbnailUrls = thumbnailUrls;
	}

	public TMGSBookmarkItem getBookmark(){
		return bookmark;
	}

	public Date getDate(){
		return date;
	}

	/**
	 * Tries, in order, the bookmark's document, the bookmark entry's item, and then the article's
	 * item. When none resolves, it returns an empty string.
	 */
	public String getGroupName(){

        if (bookmark != null){
            if (bookmark.getDocument() != null){
                return bookmark.getDocument().getName();
            }else if (bookmark.getEntry() != null && bookmark.getEntry().findItem() != null){
                return bookmark.getEntry().findItem().getName();
            }
        }

		if (article != null && article.findItem() != null){
				//title of doc
				return article.findItem().getName();
		}
		return "";
	}

	public String getEntryId(){
		return entryId;
	}

	/**
	 * A bookmark thumbnail URI is returned only when it points to an existing local file.
	 * Otherwise the page thumbnail URL is returned if it is set, and null if it is not.
	 */
	public String getImagePath(){
		
		if (thumbnailUrls != null && !thumbnailUrls.isEmpty()) return thumbnailUrls.get(0);

		if (bookmark == null) return null;
		else if (bookmark.getThumbUri() != null){
			try{
				Uri uri = Uri.parse(bookmark.getThumbUri());
				// A null path makes the File constructor throw, and the catch then returns the raw
				// URI string.
				File file = uri == null ? null : new File(uri.getPath());
				if (file == null || !file.exists()){
					if (bookmark.getPageThumbUrl() != null) return bookmark.getPageThumbUrl();
				}else return bookmark.getThumbUri();
			}catch (Exception ignore){
				return bookmark.getThumbUri();
			}
		}else if (bookmark.getPageThumbUrl() != null) return bookmark.getPageThumbUrl();
		return null;
	}

	/**
	 * When the article has a resolvable item, its PDF timestamp wins even for bookmark rows. An
	 * ARTICLE row without such an item ends at the empty string.
	 */
	public String getImageName(){
		if (article != null && article.findItem() != null){
			return article.findItem().getPdfUpdateTimestamp();
		}

		switch(type){
			case ARTICLE:
				if (article != null && article.findItem() != null){
					return article.findItem().getPdfUpdateTimestamp();
				}else{
					break;
				}
			case ARTICLE_BOOKMARK:
			case PAGE_BOOKMARK:
			case PAGE_CUT_BOOKMARK:
				// Bookmark row types assume that bookmark is non-null.
				return bookmark.getPdfUpdateTimestamp();
			default:
				//nothing
		}
		return "";
	}

	/**
	 * Returns the bookmark id first, then the article's document id, and -1 when the row has
	 * neither.
	 */
	public int getDocumentId(){
		if (bookmark != null) return bookmark.getId();
		else if (article != null){
			return article.getDocumentId();
		}
		return -1;
	}

	public String getSubtitle(){
		return subtitle;
	}

	public String getText(){
		return text;
	}

	public String getTitle(){
		return title;
	}

	public ItemType getItemType(){
		return type;
	}

	public long getSortKey(){
		return sortKey;
	}

	/**
	 * For ARTICLE rows, this replaces the cached bookmark with the store's current match, so
	 * getBookmark reflects the store afterwards. Every other type returns false, bookmark rows
	 * included.
	 */
	public boolean isBookmarked(){
		if (type == ItemType.ARTICLE){
			//lookup bookmark
			bookmark = TmgsManager.getInstance().findBookmark(article);
			if (bookmark != null) return true;
		}
		return false;
	}

	/**
	 * Returns the new bookmarked state. If removing the bookmark fails, the bookmark is kept and
	 * the method reports true.
	 */
	public boolean toggleBookmark(){
		if (type == ItemType.ARTICLE){
			//lookup bookmark
			bookmark = TmgsManager.getInstance().findBookmark(article);
			if (bookmark == null){
				bookmark = TmgsManager.getInstance().addArticleBookmark(article);
			}else{
				if (TmgsManager.getInstance().removeBookmark(bookmark)) bookmark = null;
			}
			return bookmark != null;
		}
		return false;
	}
}
