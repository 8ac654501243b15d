/*
 * Parses one search result JSON object from a Gson JsonReader, keeping its id, document and place
 * ids, release date, article id, bookmark id and any host-configured extra fields in extras, and
 * skipping every other key. findItem resolves the document id first in the catalog and then in the
 * entitlement store.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TMGSResultEntry {
    protected String entryId;
    protected String articleId;
    protected String bookmarkId;
    protected Date releaseDate;
    protected int documentId;
    protected int pdfPlaceId;
    protected JSONObject extras = new JSONObject();
    protected String releaseDateText;

    public TMGSResultEntry(JsonReader reader, DateFormat dateFormat) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("id")) {
                entryId = reader.nextString();
            } else if (name.equals("document_id")) {
                documentId = reader.nextInt();
            } else if (name.equals("pdf_place_id")) {
                pdfPlaceId = reader.nextInt();
            } else if (name.equals("release_date")) {
                // The raw text is kept even when parsing fails, leaving releaseDate null.
                releaseDateText = reader.nextString();
                try {
                    releaseDate = dateFormat.parse(releaseDateText);
                } catch (Throwable e) {
                    // an unparseable date leaves releaseDate unset
                }
            } else if (name.equals("article_id") || (name.equals("hermesId") && articleId == null)) {
                articleId = reader.nextString();
            } else if (name.equals("hermesId")) {
                reader.skipValue();
            } else if (name.equals("bookmarkId")) {
                bookmarkId = reader.nextString();
            } else if (isExtraField(name)) {
                try {
                    extras.put(name, reader.nextString());
                } catch (JSONException e) {
                }
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
    }

    private boolean isExtraField(String name) {
        if (name == null)
            return false;

        String[] fields = TmgsManager.getInstance().getHost().getExtraFieldNames();

        if (fields != null) {
            for (String field : fields) {
                if (field.equalsIgnoreCase(name))
                    return true;
            }
        }

        return false;
    }

    public PdfDocument findItem() {
        // Any failure during either lookup, such as missing app state, results in null.
        try {
            PdfDocument doc = App.getInstance().getState().getCatalog().getArticle(getDocumentId());

            if (doc != null)
                return doc;

            doc = App.getInstance().getEntitlementStore().getIssue(getDocumentId());

            if (doc != null)
                return doc;
        } catch (Throwable t) {
        }

        return null;
    }

    public String getArticleId() {
        return articleId;
    }

    public int getDocumentId() {
        return documentId;
    }

    public String getBookmarkId() {
        return bookmarkId;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public int getPdfPlaceId() {
        return pdfPlaceId;
    }

    public String getEntryId() {
        return entryId;
    }
}
