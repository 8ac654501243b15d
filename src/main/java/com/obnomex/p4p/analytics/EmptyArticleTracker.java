/*
 * No-op tracker: selectArticle and reportOpen do nothing, so it never sends an article event, and
 * its getters return 0 or null.
 */
package com.obnomex.p4p.analytics;

public class EmptyArticleTracker extends ArticleTracker {

    public EmptyArticleTracker() {
        super();
    }

    @Override
    public int getId(int pos) {
        return 0;
    }

    @Override
    public String getKey(int pos) {
        return null;
    }

    @Override
    public String getCategory(int pos) {
        return null;
    }

    @Override
    public String getTitle(int pos) {
        return null;
    }

    @Override
    public void selectArticle(int aPos) {

    }

    @Override
    public void reportOpen() {

    }

}
