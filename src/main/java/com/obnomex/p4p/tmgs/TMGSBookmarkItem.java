package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.Hashing;

/**
 * A saved page, cut or article. Equality and the hash cover position, item id, page number,
 * timestamp, title and kind only.
 */
public class TMGSBookmarkItem {

    protected ItemKind kind;
    protected TMGSResultEntry source;
    protected String title;
    protected String articleTitle;
    protected PdfDocument document;
    protected long timestamp;
    protected int itemId = -1;
    protected int pageNumber = -1;
    protected int position;
    protected Object userData;
    protected String note;

    protected int uniqueKey;

    public TMGSBookmarkItem(ItemKind kind, int itemId, String formattedTitle,
                            int pageNumber, long timestamp) {
        super();
        this.itemId = itemId;
        this.title = formattedTitle;
        this.pageNumber = pageNumber;
        this.kind = kind;
        this.timestamp = timestamp;
        // uniqueKey is taken once from hashCode; later changes to the fields do not update it.
        this.uniqueKey = Math.abs(hashCode());
    }

    public TMGSBookmarkItem(ItemKind kind, PdfDocument doc, int position,
                            long timestamp, String title) {
        super();
        // title stays null here, so equality between such items rests on the other fields.
        this.document = doc;
        this.itemId = doc.getId();
        this.pageNumber = doc.getGroupId();
        this.position = position;
        this.kind = kind;
        this.timestamp = timestamp;
        this.note = title;
        this.articleTitle = doc.getPdfUpdateTimestamp();
        this.uniqueKey = Math.abs(hashCode());
    }

    public TMGSBookmarkItem(TMGSResultEntry source) {
        super();
        this.source = source;
        this.title = source.getArticleId();
        // Unlike the other constructors, the timestamp here is derived from TmgsManager.now()
        // divided by 1000.
        this.itemId = source.getDocumentId();
        this.pageNumber = source.getPdfPlaceId();
        this.kind = ItemKind.ARTICLE;
        this.timestamp = (long) (TmgsManager.getInstance().now() / 1000);
        this.uniqueKey = Math.abs(hashCode());
    }

    public TMGSResultEntry getEntry() {
        return source;
    }

    public void setEntry(TMGSResultEntry entry) {
        this.source = entry;
    }

    public void setUserData(Object obj) {
        userData = obj;
    }

    public String getTitle() {
        return title;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getFormattedTitle() {
        return this.document == null ? null : this.document.getPageUrl(getPosition());
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getUniqueKey() {
        return uniqueKey;
    }

    public String getNote() {
        return note;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public PdfDocument getDocument() {
        return this.document;
    }

    /**
     * Prefers the source entry's document id, then the document's id, then itemId.
     */
    public int getId() {
        if (source != null)
            return source.getDocumentId();
        else if (document != null)
            return document.getId();

        return itemId;
    }

    public int getPosition() {
        return position;
    }

    public Object getUserData() {
        return userData;
    }

    public ItemKind getKind() {
        return this.kind;
    }

    public enum ItemKind {

        PAGE,

        CUT,

        ARTICLE

    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // Exact class match, so a subclass instance is never equal to this class.
        if (o == null || TMGSBookmarkItem.class != o.getClass())
            return false;

        TMGSBookmarkItem other = (TMGSBookmarkItem) o;

        return this.position == other.position && this.itemId == other.itemId
                && this.pageNumber == other.pageNumber
                && this.timestamp == other.timestamp
                && Hashing.equalsSafe(this.title, other.title)
                && this.kind == other.kind;
    }

    @Override
    public int hashCode() {
        // A null title hashes as 0, in line with the null-tolerant title check in equals.
        return Hashing.hashLongs(
                this.position,
                this.itemId,
                this.pageNumber,
                this.timestamp,
                this.title == null ? 0l : this.title.hashCode(),
                this.kind.ordinal()
        );
    }
}
