package com.obnomex.p4p.analytics;

import app.analytics.Analytics;

/**
 * Times how long an article stays selected and reports it when another position is selected. A
 * value of -1 in both fields means nothing is selected yet.
 */
public abstract class ArticleTracker {

    protected int articleIndex;
    protected long startTime;

    public ArticleTracker() {
        this.articleIndex = -1;
        this.startTime = -1;
    }

    public abstract int getId(int pos);
    /** Returns the key of the article */
    public abstract String getKey(int pos);
    /** Returns a category name, such as the resort of an article. */
    public abstract String getCategory(int pos);
    /** Returns the article title */
    public abstract String getTitle(int pos);

    /** Returns an extra value reported with the article; 0 unless overridden */
    public int getPosition(int pos) {
        return 0;
    }

    public void reportOpen() {
        // Sends the start time in seconds and the elapsed time in ms as text. E.g. start 5000, now
        // 12000 gives 5 and "7000".
        Analytics.getInstance().trackEvent("open_article", getKey(articleIndex), getId(articleIndex), getCategory(articleIndex) != null ? getCategory(articleIndex).toUpperCase() : "",
                getTitle(articleIndex), startTime / 1000L, String.valueOf(System.currentTimeMillis() - startTime), 0, getPosition(articleIndex));
    }

    /**
     * Reselecting the same position restarts the timer without reporting.
     */
    public void selectArticle(int aPos) {
        if(articleIndex != -1 && articleIndex != aPos) {
            if(startTime != -1) {
                // report
                reportOpen();
            }
        }
        startTime = System.currentTimeMillis();
        articleIndex = aPos;
    }

}
