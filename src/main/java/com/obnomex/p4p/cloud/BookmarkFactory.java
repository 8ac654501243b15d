/*
 * Builds Bookmark objects and the managers that store them. Each builder fills a bookmark's fields
 * from one source: a new bitmap cut-out, a cloud file's metadata, a key-value whose key encodes
 * ids, or the JSON written by Bookmark.toJson. It then resolves the issue from the app catalogue,
 * and for files and key-values also from the entitlement store. The builders print failures and
 * return null, so callers skip null results. createManager gives a manager that handles cloud
 * events in the main process, while bindManager gives a proxy to CloudBookmarksService.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.NumberUtils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class BookmarkFactory {

    /** The JSON of the cloud bookmark that the HTML reader was opened at; null when it was opened without one. */
    private String bookmarkJson;

    /**
     * Milliseconds since the epoch as a string, passed to the CloudFile that createCutOut creates.
     */
    public String currentTimestamp() {
        return Long.toString(System.currentTimeMillis());
    }

    /**
     * The manager gets initialisation, sync and file-ready events from the cloud layer through its
     * onEvent.
     */
    public CloudBookmarkManager createManager(Context ctx) {
        CloudBookmarkManager mgr = new CloudBookmarkManager();
        EventBus.register("evCloudManagerInitialized", mgr);
        EventBus.register("evCloudManagerSync", mgr);
        EventBus.register("evCloudManagerFileReady", mgr);
        return mgr;
    }

    public CloudBookmarkManager bindManager(Context ctx) {
        try {
            RemoteBookmarkManager mgr = new RemoteBookmarkManager();

            // BIND_AUTO_CREATE starts the service if needed. The returned proxy has no remote
            // until onServiceConnected runs, so its calls return defaults until then.
            ctx.bindService(new Intent(ctx, CloudBookmarksService.class),
                    mgr.connection, Context.BIND_AUTO_CREATE);

            return mgr;
        } catch (Throwable t) {
            t.printStackTrace();
            // If binding fails no manager is returned, and init then stores null.
            return null;
        }
    }

    /**
     * Picks the platform label from build flags; the secure-build check wins over debug mode.
     */
    public String platformName() {
        if (App.getInstance().isSecureBuild()) return "Kindle";
        else if (App.getInstance().isDebugMode()) return "BB";
        else return "Android";
    }

    /**
     * Read from the app clock. It is used as the timestamp of new cut-outs and as the value of new
     * bookmark key-values.
     */
    public long currentServerTime() {
        return App.getInstance().getCurrentTimeSeconds();
    }

    public Bookmark createCutOut(Bitmap bm, int issueId, int groupId, Date releaseDate, int rawPageId) {
        try {
            Bookmark bk = new Bookmark();
            bk.type = "cut_out";
            bk.groupId = groupId;
            bk.pdfId = issueId;
            bk.releaseDate = releaseDate;
            // Callers pass a zero-based page, which is stored one-based, so page 0 becomes raw
            // page 1.
            bk.rawPageNo = rawPageId + 1;
            bk.platform = platformName();
            bk.timestamp = currentServerTime();

            // The metadata mirrors the fields as strings, so fromFile can rebuild the bookmark
            // from the file alone. It carries no Requireissue or Articleid, so fromFile falls back
            // to true and null for those.
            JSONObject meta = new JSONObject();
            meta.put("Type", bk.type);
            meta.put("Groupid", Integer.toString(bk.groupId));
            meta.put("Issueid", Integer.toString(bk.pdfId));
            meta.put("Pageid", Integer.toString(bk.rawPageNo));
            meta.put("Platform", bk.platform);
            meta.put("Timestamp", Long.toString(bk.timestamp));

            bk.cloudFile = new CloudFile(null, currentTimestamp(), new Date(), meta, false);

            // The issue is looked up in the catalogue only when app state exists; the entitlement
            // store is not checked here.
            if (App.getInstance().getState() != null) {
                bk.issue = App.getInstance().getState().getCatalog().getArticle(bk.pdfId);
            }

            // The bitmap stays in memory until saveToFile writes it.
            bk.setContent(bm);
            return bk;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public Bookmark fromFile(CloudFile f) {
        try {
            if (f.isDeleted()) return null;

            // Files without a Type count as bookmark. Like any type other than the three handled
            // here, they go to fromCloudFile, which returns null.
            String type = f.getMetadataString("Type", "bookmark");
            if (!type.equals("cut_out") && !type.equals("text_cut") && !type.equals("text_article")) {
                return fromCloudFile(f);
            }

            Bookmark bk = new Bookmark();
            bk.type = type;
            bk.cloudFile = f;
            // Missing or unparsable metadata falls back to defaults: timestamp 0, pdfId -1, page
            // 1, group -1, requirePdf true, and this device's platform label.
            bk.timestamp = NumberUtils.parseLong(f.getMetadataString("Timestamp", null), 0l);
            bk.pdfId = NumberUtils.parseInt(f.getMetadataString("Issueid", null), -1);
            bk.articleId = f.getMetadataString("Articleid", null);

            // Unlike fromBmpEntry, groupId comes from the metadata, not from the issue.
            PdfDocument iss = App.getInstance().getState().getCatalog().getArticle(bk.pdfId);
            if (iss == null) iss = App.getInstance().getEntitlementStore().getIssue(bk.pdfId);
            if (iss != null) {
                bk.issue = iss;
                bk.releaseDate = iss.getReleaseDate();
            }
            Calendar cal = Calendar.getInstance();
            // A missing release date is replaced by the epoch for the calendar read.
            cal.setTime(bk.releaseDate == null ? new Date(0) : bk.releaseDate);
            int pYear = cal.get(Calendar.YEAR);

            /* Months starts from 0 */
            int pMonth = cal.get(Calendar.MONTH);

            int pDay = cal.get(Calendar.DAY_OF_WEEK);

            int pDayMonth = cal.get(Calendar.DAY_OF_MONTH);

            bk.rawPageNo = NumberUtils.parseInt(f.getMetadataString("Pageid", null), 1);
            bk.groupId = NumberUtils.parseInt(f.getMetadataString("Groupid", "-1"), -1);
            bk.requirePdf = NumberUtils.parseBoolean(f.getMetadataString("Requireissue", "1"), true);
            bk.platform = f.getMetadataString("Platform", platformName());

            return bk;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public Bookmark fromKv(CloudKeyValue kv) {
        try {
            // Dispatches on key prefix. Keys with neither prefix, such as last-read keys, go to
            // fromOtherEntry, which returns null.
            if (kv.isDeleted()) return null;

            if (kv.getKey().startsWith("bmp_"))
                return fromBmpEntry(kv);
            else if (kv.getKey().startsWith("av_"))
                return fromAvEntry(kv);
            return fromOtherEntry(kv);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public Bookmark fromBmpEntry(CloudKeyValue kv) {
        try {
            if (kv.isDeleted()) return null;
            //bmp_<issueid>_<rawPageNo>
            if (!kv.getKey().startsWith("bmp_")) return null;

            Bookmark bk = new Bookmark();
            bk.platform = "";
            bk.cloudKv = kv;
            bk.timestamp = kv.getLongValue(0);

            // A key like bmp_12_4 splits into three parts. Any other count marks the entry
            // deleted, so later scans skip it.
            String parts[] = kv.getKey().split("_");

            if (parts.length != 3) {
                kv.markDeleted();
                return null;
            }

            // A non-numeric id throws, and the catch returns null without marking the entry
            // deleted.
            int issueId = Integer.parseInt(parts[1]);
            int rawPageNo = Integer.parseInt(parts[2]);

            bk.pdfId = issueId;
            // The page in the key is already one-based, as setBookmark writes it.
            bk.rawPageNo = rawPageNo;

            bk.type = "bookmark";
            bk.requirePdf = true;

            PdfDocument iss = App.getInstance().getState().getCatalog().getArticle(issueId);
            if (iss == null) iss = App.getInstance().getEntitlementStore().getIssue(issueId);
            if (iss != null) {
                bk.issue = iss;
                // groupId is taken from the issue; without a resolved issue it keeps its default
                // of 0.
                bk.groupId = iss.getGroupId();
                bk.releaseDate = iss.getReleaseDate();
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(bk.releaseDate == null ? new Date(0) : bk.releaseDate);
            int pYear = cal.get(Calendar.YEAR);

            /* Months starts from 0 */
            int pMonth = cal.get(Calendar.MONTH);

            int pDay = cal.get(Calendar.DAY_OF_WEEK);

            int pDayMonth = cal.get(Calendar.DAY_OF_MONTH);

            return bk;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public Bookmark fromAvEntry(CloudKeyValue kv) {
        try {
            if (kv.isDeleted()) return null;
            //av_<groupId>_<pdfId>_<articleId>

            if (!kv.getKey().startsWith("av_")) return null;

            Bookmark bk = new Bookmark();
            bk.platform = "";
            bk.cloudKv = kv;
            bk.timestamp = kv.getLongValue(0);

            // A limit of 4 keeps underscores inside the article id, so av_7_12_a_b gives article
            // id a_b. Fewer than four parts marks the entry deleted.
            String parts[] = kv.getKey().split("_",4);

            if (parts.length != 4) {
                kv.markDeleted();
                return null;
            }

            int groupId = Integer.parseInt(parts[1]);
            int pdfId = Integer.parseInt(parts[2]);
            String articleId =parts[3];

            bk.groupId = groupId;
            bk.pdfId = pdfId;
            bk.articleId = articleId;

            // Article bookmarks have no page, so -1 is stored here and getPageIndex then gives -2.
            bk.rawPageNo = -1;
            bk.type = "av_bookmark";
            bk.requirePdf = true;

            PdfDocument iss = App.getInstance().getState().getCatalog().getArticle(pdfId);
            if (iss == null) iss = App.getInstance().getEntitlementStore().getIssue(pdfId);
            if (iss != null) {
                bk.issue = iss;
                // When the issue resolves, its group replaces the group parsed from the key.
                bk.groupId = iss.getGroupId();
                bk.releaseDate = iss.getReleaseDate();
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(bk.releaseDate == null ? new Date(0) : bk.releaseDate);
            int pYear = cal.get(Calendar.YEAR);

            /* Months starts from 0 */
            int pMonth = cal.get(Calendar.MONTH);

            int pDay = cal.get(Calendar.DAY_OF_WEEK);

            int pDayMonth = cal.get(Calendar.DAY_OF_MONTH);

            return bk;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public Bookmark fromCloudFile(CloudFile f) {
        return null;
    }

    public Bookmark fromOtherEntry(CloudKeyValue kv) {
        return null;
    }

    public void setBookmarkJson(String json) {
        bookmarkJson = json;
    }

    public Bookmark fromJsonString(String jsonStr) {
        try {
            // Malformed JSON, or a missing required key, gives null.
            return fromJson(new JSONObject(jsonStr));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public Bookmark fromJson(JSONObject obj) {
        try {
            Bookmark bk = new Bookmark();
            bk.type = obj.getString("cbType");
            bk.pdfId = obj.getInt("cbPdfId");
            // Only cbArticleId, cbCloudKV and cbCloudFile are optional. Every other key written by
            // toJson is required, and the get calls throw when one is absent.
            bk.articleId = obj.optString("cbArticleId", null);
            bk.groupId = obj.getInt("cbPdfGroupId");
            bk.rawPageNo = obj.getInt("cbRawPageNo");
            bk.requirePdf = obj.getBoolean("cbRequirePdf");
            bk.timestamp = obj.getLong("cbTimestamp");
            bk.releaseDate = new Date(obj.getLong("cbReleaseDate"));
            bk.platform = obj.getString("cbPlatform");

            // optJSONObject yields null when a part is absent, and that null is passed on.
            bk.cloudKv = CloudKeyValue.fromJson(obj.optJSONObject("cbCloudKV"));
            bk.cloudFile = CloudFile.fromJson(obj.optJSONObject("cbCloudFile"));
            // Only the catalogue is checked here, not the entitlement store as in fromFile.
            if (App.getInstance().getState() != null) {
                bk.issue = App.getInstance().getState().getCatalog().getArticle(bk.pdfId);
            }

            return bk;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

}
