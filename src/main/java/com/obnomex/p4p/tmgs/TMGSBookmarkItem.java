/*
 * Holds one saved bookmark of kind page, cut or article, built from a raw id set, from a PDF
 * document plus page position, or from a search result entry. Each constructor sets the fields
 * that equals and hashCode read, and only then stores the absolute hash as uniqueKey, so the key
 * reflects the values at construction. getId prefers the source entry's document id, then the
 * document's id, and falls back to itemId.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.Hashing;

/**
 * A saved page, cut or article. Equality and the hash cover position, item id, group id,
 * timestamp, article id and kind only.
 */
public class TMGSBookmarkItem {

    protected ItemKind kind;
    protected TMGSResultEntry source;
    protected String articleId;
    protected String pdfUpdateTimestamp;
    protected PdfDocument document;
    protected long timestamp;
    protected int itemId = -1;
    protected int groupId = -1;
    protected int position;
    protected Object userData;
    protected String thumbUri;

    protected int uniqueKey;

    public TMGSBookmarkItem(ItemKind kind, int itemId, String articleId,
                            int groupId, long timestamp) {
        super();
        this.itemId = itemId;
        this.articleId = articleId;
        this.groupId = groupId;
        this.kind = kind;
        this.timestamp = timestamp;
        // Runs after every hashed field is set; position keeps its default of 0 here, since this
        // constructor takes none.
        this.uniqueKey = Math.abs(hashCode());
    }

    public TMGSBookmarkItem(ItemKind kind, PdfDocument doc, int position,
                            long timestamp, String thumbUri) {
        super();
        // articleId stays null here, so equality between such items rests on the other fields.
        this.document = doc;
        // doc is dereferenced at once, so it must be non-null; item and group ids are copied from
        // it.
        this.itemId = doc.getId();
        this.groupId = doc.getGroupId();
        this.position = position;
        this.kind = kind;
        this.timestamp = timestamp;
        this.thumbUri = thumbUri;
        this.pdfUpdateTimestamp = doc.getPdfUpdateTimestamp();
        this.uniqueKey = Math.abs(hashCode());
    }

    public TMGSBookmarkItem(TMGSResultEntry source) {
        super();
        this.source = source;
        this.articleId = source.getArticleId();
        this.itemId = source.getDocumentId();
        // The group id comes from the entry's pdf place id, and the item id from its document id.
        this.groupId = source.getPdfPlaceId();
        this.kind = ItemKind.ARTICLE;
        // Integer division truncates, so a now() value of 5250 is stored as 5.
        this.timestamp = TmgsManager.getInstance().now() / 1000;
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

    public String getArticleId() {
        return articleId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPageThumbUrl() {
        return this.document == null ? null : this.document.getPageThumbUrl(getPosition());
    }

    public int getGroupId() {
        return groupId;
    }

    public int getUniqueKey() {
        return uniqueKey;
    }

    public String getThumbUri() {
        return thumbUri;
    }

    public String getPdfUpdateTimestamp() {
        return pdfUpdateTimestamp;
    }

    public PdfDocument getDocument() {
        return this.document;
    }

    /**
     * Returns the live id of the source entry or document when present, which can differ from the
     * itemId that equality and the hash use.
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

        // The exact class check means a subclass instance never equals a base instance, even with
        // identical fields.
        if (o == null || TMGSBookmarkItem.class != o.getClass())
            return false;

        TMGSBookmarkItem other = (TMGSBookmarkItem) o;

        // Source, document, userData, thumbUri and pdfUpdateTimestamp play no part in equality.
        return this.position == other.position && this.itemId == other.itemId
                && this.groupId == other.groupId
                && this.timestamp == other.timestamp
                && Hashing.equalsSafe(this.articleId, other.articleId)
                && this.kind == other.kind;
    }

    @Override
    public int hashCode() {
        // A null article id hashes as 0, in line with the null-tolerant check in equals.
        return Hashing.hashLongs(
                this.position,
                this.itemId,
                this.groupId,
                this.timestamp,
                this.articleId == null ? 0l : this.articleId.hashCode(),
                this.kind.ordinal()
        );
    }
}
