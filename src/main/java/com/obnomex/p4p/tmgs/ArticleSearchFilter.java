/*
 * Abstract topic filter whose items come from a bookmark topic source. Article items with an entry
 * are checked by matches; any other item's answer is the result of opening its cloud bookmark.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.cloud.Bookmark;

public abstract class ArticleSearchFilter extends TopicMonitorConfig {

    public ArticleSearchFilter() {
        super();
        this.itemStore = new BookmarkTopicSource(this);
    }

    @Override
    public boolean matchesItem(P4PFragment fragment, TMGSBookmarkItem item) {
        if (item.getKind() == TMGSBookmarkItem.ItemKind.ARTICLE && item.getEntry() != null) {
            return matches(fragment, item.getEntry());
        }
        return fragment.getP4PActivity().openCloudBookmark((Bookmark) item.getUserData());
    }
}
