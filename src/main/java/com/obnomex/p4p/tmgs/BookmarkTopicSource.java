/*
 * Adapts cloud-stored bookmarks to TMGS bookmark items and keeps the bookmark results in step with
 * bookmark changes. getAll converts each Bookmark from CloudBookmarkManager into a PAGE, CUT or
 * ARTICLE item according to its type string. It attaches the source Bookmark as user data, which
 * removeItem later hands back to releaseBookmark, and rebuilds the article-id cache. The
 * constructor registers for "evBookmarksUpdated". On that event onEvent either asks for a first
 * bookmark load or builds a BOOKMARKS_ORGANIZE query from getAll and loads it. clear asks the
 * manager to sync.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.cloud.Bookmark;
import com.obnomex.p4p.cloud.CloudBookmarkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Item store that syncs with CloudBookmarkManager()
 **/
class BookmarkTopicSource extends TMGSItemStore implements EventReceiver {

    /**
     * Supplies the app id and SSO id for the organize query built in onEvent.
     */
    protected TMGSDataProvider host;

    BookmarkTopicSource(TMGSDataProvider host){
        this.host = host;
        //receive UI events related to bookmarks:
        EventBus.register("evBookmarksUpdated",this);
    }

    @Override
    public TMGSBookmarkItem createArticleBookmark(TMGSResultEntry entry) {
        // A null entry yields null, and nothing is stored in the cloud manager.
        if(entry==null) return null;
        TMGSBookmarkItem bmItem = new TMGSBookmarkItem(entry);
        // The item is built first so that the cloud bookmark uses the group, item and article ids
        // the item took from the entry.
        CloudBookmarkManager.getInstance().setAvBookmark(bmItem.getGroupId(),bmItem.getId(),bmItem.getArticleId());
        return bmItem;
    }

    @Override
    public List<TMGSBookmarkItem> getAll() {
        List<TMGSBookmarkItem> topics = new ArrayList<>();
        List<Bookmark> bookMarks = CloudBookmarkManager.getInstance().getBookmarks(false);
        HashMap<String, TMGSBookmarkItem> articleMap = new HashMap<>();
        for(Bookmark bm:bookMarks){
            TMGSBookmarkItem bookMark = null;
            // Type strings other than "bookmark", "cut_out" and "av_bookmark" leave bookMark null,
            // so those bookmarks are dropped from the result.
            if(bm.getType().equals("bookmark")){
                bookMark = new TMGSBookmarkItem(TMGSBookmarkItem.ItemKind.PAGE, bm.getIssue(), bm.getRawPageNo(), bm.getTimestamp(), Uri.fromFile(bm.getThumbFile()).toString());
            }
            else if(bm.getType().equals("cut_out")){
                bookMark = new TMGSBookmarkItem(TMGSBookmarkItem.ItemKind.CUT,bm.getIssue(),bm.getRawPageNo(),bm.getTimestamp(),Uri.fromFile(bm.getThumbFile()).toString());
            }
            else if(bm.getType().equals("av_bookmark")){
                bookMark = new TMGSBookmarkItem(TMGSBookmarkItem.ItemKind.ARTICLE,bm.getPdfId(),bm.getArticleId(),bm.getGroupId(),bm.getTimestamp());
                // Only article bookmarks enter the map, keyed by article id; if two share an
                // article id, the later one wins.
                articleMap.put(bm.getArticleId(),bookMark);//cache
            }
            if(bookMark!=null) {
                // The original Bookmark rides along so that removeItem can release it without
                // looking it up again.
                bookMark.setUserData(bm);
                topics.add(bookMark);
            }
        }
        // The inherited cache is replaced as a whole on every call, so it reflects only the latest
        // listing.
        cache = articleMap;
        return topics;
    }

    @Override
    public boolean removeItem(TMGSBookmarkItem item) {
        // Items that getAll did not produce carry no Bookmark user data and are refused with
        // false.
        if(item==null || item.getUserData()==null)
            return false;//cannot save due illegal params

        // The cast relies on the user data having been set by getAll.
        CloudBookmarkManager.getInstance().releaseBookmark((Bookmark) item.getUserData());

        return true;
    }

    @Override
    public boolean onEvent(String evName, Object param) {
        if(evName.equals("evBookmarksUpdated")){
            if(TmgsManager.getInstance()!=null) {
                // With no bookmarks result yet there is nothing displayed to refresh, so a first
                // load is requested instead.
                if (TmgsManager.getInstance().getBookmarksResult() == null) {
                    TmgsManager.getInstance().loadBookmarks(false);//fetch
                    return true;
                }
                else{ // if bookmarks updated create new query and send it to update
                    TmgsSearchQuery tmgsUpdateQuery = TmgsManager.getInstance().getBookmarksResult();
                    TMGSFilter filter = new TMGSFilter.Builder().build();
                    TmgsSearchQuery.QueryBuilder qb = new TmgsSearchQuery.QueryBuilder();
                    qb.withQueryType(TmgsSearchQuery.QueryType.BOOKMARKS_ORGANIZE);
                    qb.withAppId(host.getAppId());
                    qb.withSsoId(host.getSsoId());
                    qb.withBookmarks(getAll());
                    // Keeps the filter of the existing bookmarks result when it has one; otherwise
                    // it uses the empty default filter from the builder.
                    qb.withFilter(tmgsUpdateQuery!=null && tmgsUpdateQuery.getFilter() != null ? tmgsUpdateQuery.getFilter() : filter);
                    qb.build().loadMore("BOOKMARKS_ORGANIZE");
                }
            }
        }
        // The event counts as handled even when TmgsManager has no instance or the event name
        // differs.
        return true;
    }

    /**
     * sync with server
     */
    @Override
    public void clear() {
        CloudBookmarkManager.getInstance().sync();
    }
}
