/*
 * Lets subclasses start the task on a chosen executor: the app scheduler or the download manager's
 * executor. On Android versions up to and including GINGERBREAD_MR1, both fall back to plain
 * execute.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;
import android.os.Build;

import com.obnomex.util.download.DownloadManager;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public void executeOnAppExecutor(Params... params){
        // executeOnExecutor exists only from API level 11, so older platforms must use execute.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            this.execute(params);
        } else {
            executeOnExecutor(App.getScheduler(), params);
        }
    }

    public void executeOnSharedExecutor(Params... params){
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            this.execute(params);
        } else {
            executeOnExecutor(DownloadManager.getExecutor(), params);
        }
    }
}
