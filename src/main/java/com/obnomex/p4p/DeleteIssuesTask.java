/*
 * An AsyncTask that removes a set of issues in the background while a dialog or a listener
 * brackets the work on the UI thread. When finished it posts "evArchivDeleteTaskDone" with the
 * same issue list on the event bus.
 */
package com.obnomex.p4p;

import android.app.Dialog;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.ZipDirectory;

import java.util.Collection;
import java.util.Vector;

public class DeleteIssuesTask extends BaseAsyncTask<Void, Void, Void> {

    public interface DeleteListener{
        public void onDeleteStart(DeleteIssuesTask task);
        public void onDeleteFinished(DeleteIssuesTask task);
    }

    protected Vector<PdfDocument> issues;
    protected boolean removeFiles;
    protected Dialog dialog=null;
    protected DeleteListener listener=null;

    public DeleteIssuesTask(Collection<PdfDocument> issues, Dialog dialog){
        this(issues,dialog,false);
    }
    public DeleteIssuesTask(Collection<PdfDocument> issues, Dialog dialog, boolean removeFiles){
        this.dialog=dialog;
        // Copies the issues into a new Vector, so later changes to the caller's collection do not
        // affect the task; a null collection throws here.
        this.issues=new Vector<PdfDocument>(issues);
        this.removeFiles=removeFiles;

    }

    public DeleteIssuesTask(Collection<PdfDocument> issues, DeleteListener listener, boolean removeFiles){
        this.listener=listener;
        this.issues=new Vector<PdfDocument>(issues);
        this.removeFiles=removeFiles;
    }

    @Override
    protected Void doInBackground(Void... voids) {


        // The entitlement store deletes first, then the page cache is reloaded before entries and
        // consumed purchases are removed. Only after that is each issue's download directory
        // deleted.
        App.getInstance().getEntitlementStore().deleteIssues(issues,removeFiles);
        if(PageCache.getInstance()!=null) {
            PageCache.getInstance().reload();
        }

        App.getInstance().getEntitlementStore().removeIssues(issues);
        App.getInstance().getPurchaseStore().removeConsumed(issues);

        // A failure on one issue is swallowed, so the remaining issues are still processed.
        for(int i=0;i<issues.size();i++) {
            try{
                PdfDocument issue = issues.get(i);
                ZipDirectory dir = App.getInstance().getDownloadClient(issue);

                dir.delete();
                if(PageCache.getInstance()!=null) {
                    PageCache.getInstance().removeGroup(issue.getId());
                }
            } catch (Throwable e) {

            }
        }

        return null;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        if(dialog!=null){
            dialog.dismiss();
        }
        if(listener!=null)listener.onDeleteFinished(this);
        // Posted even when some deletions failed, with the full list that was requested.
        EventBus.post("evArchivDeleteTaskDone", issues);
    }

    @Override
    protected void onPreExecute() {
        if(dialog!=null){
            dialog.show();
        }
        if(listener!=null)listener.onDeleteStart(this);
    }
}
