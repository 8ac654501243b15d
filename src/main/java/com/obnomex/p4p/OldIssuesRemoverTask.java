/*
 * An AsyncTask that deletes issues older than the app's auto-delete age when that setting is on; a
 * subclass's loadOldIssues chooses which issues count as old. It posts
 * "evOldIssuesAutoDeleteTaskDone" with the issues actually deleted, or with null when none were.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.model.EntitlementStore2;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.ZipDirectory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class OldIssuesRemoverTask extends BaseAsyncTask<Void, Void, List<PdfDocument>> {

    private static final String TAG = OldIssuesRemoverTask.class.getSimpleName();

    protected abstract List<PdfDocument> loadOldIssues(Date currentDate,int daysBeforeDeletion);

    @Override
    protected List<PdfDocument> doInBackground(Void... params) {

        List<PdfDocument> issues = null;

        // With auto-delete off, nothing is loaded and onPostExecute posts null.
        if (!App.getInstance().isAutoDeleteOldIssuesEnabled()) {
            return null;
        }

        try {
            issues = loadOldIssues(new Date(), App.getInstance().getAutoDeleteDays());
        } catch(Throwable e){
            Log.e(TAG, "getDocsToRemoveException", e);
        }

        // A failed load leaves issues null, and an empty result is returned unchanged;
        // onPostExecute treats both as nothing deleted.
        if(issues == null || issues.isEmpty()) {
            return issues;
        }

        List<PdfDocument> deleted = new ArrayList<PdfDocument>();
        try {
            EntitlementStore2 store= App.getInstance().getEntitlementStore();
            // Consumed purchases are removed for the whole list before any single issue is
            // processed, so this happens even for issues whose deletion later fails.
            App.getInstance().getPurchaseStore().removeConsumed(issues);
            for (int i = 0; i < issues.size(); i++) {
                PdfDocument issue =  issues.get(i);
                try {
                    // The download client is fetched before the store entry is removed. An
                    // exception in any later step skips adding that issue to the result, but the
                    // steps already done stay done.
                    ZipDirectory dir = App.getInstance().getDownloadClient(issue);
                    removeIssueLocally(issue);
                    store.remove(issue);
                    dir.delete();
                    deleted.add(issue);
                } catch (Throwable e) {
                    Log.e(TAG, "removingOldIssuesException", e);
                }
            }
        }

        catch (Throwable e){
            Log.e(TAG, "removingOldIssuesException", e);
        }

        return deleted;

    }

    protected void removeIssueLocally(PdfDocument issue) {
        if (CloudBookmarkManager.getInstance() != null) {
            CloudBookmarkManager.getInstance().clearIssueBookmarks(issue.getId());
        }
        if (PageCache.getInstance() != null) {
            PageCache.getInstance().removeGroup(issue.getId());
        }
    }

    @Override
    protected void onPostExecute(List<PdfDocument> pdfDocuments) {
        // An empty list is turned into null so listeners see a single no-result value; the log
        // shows "null" or "[]" for that case.
        final int len = pdfDocuments == null ? 0 : pdfDocuments.size();
        if (len>0 ) {
            Log.i(TAG,len+" old issues deleted");
        } else {
            Log.i(TAG,"No old issues deleted("+pdfDocuments+")");
            pdfDocuments=null;
        }

        EventBus.post("evOldIssuesAutoDeleteTaskDone", pdfDocuments);
    }
}
