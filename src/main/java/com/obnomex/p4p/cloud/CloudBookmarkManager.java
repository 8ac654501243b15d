/*
 * Reads and writes a user's bookmarks and last-read pages on top of CloudManager's key-values and
 * files. One instance is kept statically: init picks the direct manager in the main process and a
 * RemoteBookmarkManager proxy in other processes, and disconnects any previous instance first.
 * Page bookmarks use keys bmp_<pdfId>_<page>, article bookmarks use
 * av_<groupId>_<pdfId>_<articleId>, and last-read pages use lrp_<pdfId>. Readers turn entries into
 * Bookmark objects through the shared BookmarkFactory, and cloud events lead to an
 * evBookmarksUpdated post.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.GlobalAppMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CloudBookmarkManager implements EventReceiver {

    /**
     * Stays null until init succeeds, and is null again if binding fails.
     */
    private static CloudBookmarkManager instance;
    /**
     * Shared by both manager kinds and by CloudBookmarksService through getFactory.
     */
    private static BookmarkFactory factory = new BookmarkFactory();

    protected CloudBookmarkManager() {
    }

    public static void init(Context ctx) {
        // With bookmarks disabled, init does nothing and leaves any earlier instance in place.
        if (!AppConfig.cloudBookmarksEnabled) return;
        // The old instance is disconnected before the sync check below, which throws when cloud
        // sync is off.
        if (instance != null) instance.disconnect();

        if (!AppConfig.cloudSyncEnabled) throw new IllegalStateException("Cloud bookmark require AppConfig.cloudSyncEnabled = true");

        // Main process works on the cloud directly, other processes go through the service
        instance = GlobalAppMonitor.isMainProcess(ctx) ? factory.createManager(ctx) : factory.bindManager(ctx);
    }

    public static CloudBookmarkManager getInstance() {
        return instance;
    }

    public static BookmarkFactory getFactory() {
        return factory;
    }

    /**
     * Collects one issue's bookmarks from three sources: page keys with the "bmp_<pdfId>_" prefix,
     * article keys "av_<groupId>_<pdfId>_...", and cloud files whose Issueid metadata equals pdfId.
     * Entries whose issue or group cannot be resolved are skipped. The result is sorted newest
     * first and is empty if anything throws.
     */
    public List<Bookmark> getPageBookmarks(int pdfId) {
        List<Bookmark> ls = new ArrayList<Bookmark>();
        // Returns an empty list until the cloud is ready. Most methods here have the same guard
        // and do nothing, or return a default, before that.
        if (!CloudManager.isReady()) return ls;
        try {
            String pdfIdStr = Integer.toString(pdfId);
            String keyPrefix = "bmp_" + pdfIdStr + "_";

            Bookmark temp;

            //Scan key_values
            for (CloudKeyValue kv : CloudManager.getInstance().getKeyValues()) {
                if (kv.getKey().startsWith(keyPrefix)) {
                    temp = factory.fromKv(kv);
                    if (temp == null) continue;
                    if (temp.getIssue() == null || temp.getIssue().getGroup() == null) continue;
                    ls.add(temp);
                } else if (kv.getKey().startsWith("av_")) {
                    // The pdfId sits between underscores right after the group id in an article
                    // key: "av_7_12_abc" has "_12_" after group 7 for pdfId 12.
                    String kvArticleOfPdfIdStr = "_" + pdfIdStr + "_";

                    // indexOf starting at 3 skips the underscore of the av_ prefix and finds the
                    // one that ends the group id.
                    if (!kv.getKey().startsWith(kvArticleOfPdfIdStr, kv.getKey().indexOf('_', 3))) continue;

                    temp = factory.fromKv(kv);
                    if (temp == null) continue;
                    if (temp.getIssue() == null || temp.getIssue().getGroup() == null) continue;
                    ls.add(temp);
                }
            }

            //Scan cloud_files
            for (CloudFile cf : CloudManager.getInstance().getFiles()) {
                // Files without Issueid default to -1, so they match only pdfId -1.
                if (!pdfIdStr.equals(cf.getMetadataString("Issueid", "-1"))) continue;

                temp = factory.fromFile(cf);
                if (temp == null) continue;
                if (temp.getIssue() == null || temp.getIssue().getGroup() == null) continue;
                ls.add(temp);
            }

            if (ls.size() > 1) Collections.sort(ls, Bookmark.newestFirst());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ls;
    }

    /**
     * Collects bookmarks from all key-values and cloud files, not just one issue's.
     * savedBookmarksOnly keeps only those whose issue download is ready. Last-read keys drop out
     * because fromKv returns null for them.
     */
    public List<Bookmark> getBookmarks(boolean savedBookmarksOnly) {
        List<Bookmark> ls = new ArrayList<Bookmark>();
        if (!CloudManager.isReady()) return ls;
        try {
            Bookmark temp;
            //Scan key_values
            for (CloudKeyValue kv : CloudManager.getInstance().getKeyValues()) {
                temp = factory.fromKv(kv);
                if (temp == null) continue;
                if (temp.getIssue() == null || temp.getIssue().getGroup() == null) continue;
                if (savedBookmarksOnly && !temp.isIssueReady()) continue;
                ls.add(temp);
            }

            //Scan cloud_files
            for (CloudFile cf : CloudManager.getInstance().getFiles()) {
                temp = factory.fromFile(cf);
                if (temp == null) continue;
                if (temp.getIssue() == null || temp.getIssue().getGroup() == null) continue;
                if (savedBookmarksOnly && !temp.isIssueReady()) continue;
                ls.add(temp);
            }

            if (ls.size() > 1) Collections.sort(ls, Bookmark.newestFirst());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ls;
    }

    /**
     * Posts on the EventBus, with this manager as the data.
     */
    protected void notifyBookmarksUpdated() {
        EventBus.post("evBookmarksUpdated", this);
    }

    public void setBookmark(int groupId, int pdfId, Date releaseDate, int rawPageNo) {
        if (!CloudManager.isReady()) return;
        try {
            // The key names the issue, as getPageBookmarks and fromBmpEntry read it, and the page
            // one-based: pdfId 12 and page 3 give key "bmp_12_4", with the server time as the value.
            String key = String.format("bmp_%1$s_%2$s", pdfId, rawPageNo + 1);
            CloudManager.getInstance().createKeyValue(key, Long.toString(getFactory().currentServerTime()));
        } catch (Throwable t) {
            Log.e("CBM", "setBookmark", t);
        }
    }

    /**
     * pageNo is zero-based and is converted as in setBookmark. A missing or deleted key counts as
     * no bookmark.
     */
    public boolean hasBookmark(int pdfId, int pageNo) {
        if (!CloudManager.isReady()) return false;
        try {
            String key = String.format("bmp_%1$s_%2$s", pdfId, pageNo + 1);
            CloudKeyValue v = CloudManager.getInstance().getKeyValue(key);
            if (v == null || v.isDeleted()) return false;
        } catch (Throwable t) {
            Log.e("CBM", "hasBookmark", t);
            return false;
        }
        return true;
    }

    public boolean hasAvBookmark(int groupId, int pdfId, String avId) {
        if (!CloudManager.isReady()) return false;
        try {
            // The key must match setAvBookmark's exactly, group id included.
            String key = String.format("av_%1$s_%2$s_%3$s", groupId, pdfId, avId);
            CloudKeyValue v = CloudManager.getInstance().getKeyValue(key);
            if (v == null || v.isDeleted()) return false;
        } catch (Throwable t) {
            Log.e("CBM", "hasAvBookmark", t);
            return false;
        }
        return true;
    }

    /**
     * Hands the bookmark's file and key-value to the cloud layer and returns true if either was
     * present. Bitmap content is not written here; RemoteBookmarkManager writes it with
     * saveToFile.
     */
    public boolean cacheFiles(Bookmark bk) {
        if (!CloudManager.isReady()) return false;
        boolean saved = false;
        if (bk.getCloudFile() != null) {
            CloudManager.getInstance().putFile(bk.getCloudFile());
            saved = true;
        }
        if (bk.getCloudKv() != null) {
            CloudManager.getInstance().putKeyValue(bk.getCloudKv());
            saved = true;
        }
        return saved;
    }

    /**
     * Has three outcomes: 0 when the cloud is not ready or the value fails to parse, -1 when no
     * lrp_ key exists, and otherwise the stored one-based value minus one, so a stored 5 gives
     * page 4.
     */
    public int getLastReadPage(int pdfId) {
        if (!CloudManager.isReady()) return 0;
        try {
            String key = String.format("lrp_%1$s", pdfId);
            CloudKeyValue v = CloudManager.getInstance().getKeyValue(key);
            if (v == null) return -1;
            return Integer.parseInt(v.getValue()) - 1;
        } catch (Throwable t) {
            Log.e("CBM", "getLastReadPage", t);
        }
        return 0;
    }

    /**
     * Does nothing here; RemoteBookmarkManager overrides it to sync and unbind.
     */
    public void disconnect() {
    }

    public void setLastReadPage(int pdfId, int pageNo) {
        if (!CloudManager.isReady()) return;
        try {
            String key = String.format("lrp_%1$s", pdfId);
            // Stored one-based, so page 0 is written as 1; getLastReadPage undoes this.
            CloudManager.getInstance().createKeyValue(key, Integer.toString(pageNo + 1));
        } catch (Throwable t) {
            Log.e("CBM", "setLastReadPage", t);
        }
    }

    public void setAvBookmark(int groupId, int pdfId, String articleId) {
        if (!CloudManager.isReady()) return;
        try {
            String key = String.format("av_%1$s_%2$s_%3$s", groupId, pdfId, articleId);
            CloudManager.getInstance().createKeyValue(key, Long.toString(getFactory().currentServerTime()));
        } catch (Throwable t) {
            Log.e("CBM", "setAvBookmark", t);
        }
    }

    /**
     * Key-values are marked deleted and files are deleted via deleteLocal. fromKv and fromFile then
     * return null for them.
     */
    public void releaseBookmark(Bookmark b) {
        if (!CloudManager.isReady()) return;
        if (b.cloudKv != null) b.cloudKv.markDeleted();
        if (b.cloudFile != null) b.cloudFile.deleteLocal();
    }

    public void sync() {
        if (CloudManager.getInstance() != null) {
            // Only requests an incremental sync and does not wait for it. It checks for an
            // instance rather than calling isReady.
            CloudManager.getInstance().requestIncrementalSync();
        }
    }

    public void clearIssueBookmarks(int issueId) {
        if (!CloudManager.isReady()) return;
        try {
            // The scan includes bookmarks whose issue is not downloaded. getBookmarks still skips
            // entries with no resolved issue or group, so those are not released.
            List<Bookmark> bookmarks = getBookmarks(false);
            Bookmark bk;
            for (int i = 0; i < bookmarks.size(); i++) {
                bk = bookmarks.get(i);
                if (bk.getPdfId() == issueId) {
                    releaseBookmark(bk);
                }
            }
        } catch (Throwable t) {
        }
    }

    public void unsetBookmark(int pdfId, int pageNo) {
        if (!CloudManager.isReady()) return;
        try {
            String key = String.format("bmp_%1$s_%2$s", pdfId, pageNo + 1);
            CloudKeyValue v = CloudManager.getInstance().getKeyValue(key);
            if (v != null) {
                v.markDeleted();
            }
        } catch (Throwable t) {
            Log.e("CBM", "unsetBookmark", t);
        }
    }

    public void unsetAvBookmark(int groupId, int pdfId, String avId) {
        if (!CloudManager.isReady()) return;
        try {
            String key = String.format("av_%1$s_%2$s_%3$s", groupId, pdfId, avId);
            CloudKeyValue v = CloudManager.getInstance().getKeyValue(key);
            if (v != null) {
                v.markDeleted();
            }
        } catch (Throwable t) {
            Log.e("CBM", "unsetAvBookmark", t);
        }
    }

    /**
     * Always returns true. An incremental sync sends an update unless it was cancelled, while a
     * full sync always does. A file-ready event updates only for cut_out or text_cut files, and
     * files without a Type default to "bookmark", so they never update here.
     */
    @Override
    public boolean onEvent(final String event, final Object data) {
        if (event.equals("evCloudManagerInitialized")) {
            notifyBookmarksUpdated();
            return true;
        } else if (event.equals("evCloudManagerSync")) {
            if (!((SyncTask) data).isFullSync()) {
                if (((SyncTask) data).isCancelled()) return true;
                notifyBookmarksUpdated();
                return true;
            }
            notifyBookmarksUpdated();
            return true;
        } else if (event.equals("evCloudManagerFileReady")) {
            final CloudFile cf = (CloudFile) data;
            final String type = cf.getMetadataString("Type", "bookmark");
            if (type.equals("cut_out") || type.equals("text_cut")) {
                notifyBookmarksUpdated();
                return true;
            }
        }
        return true;
    }

}
