/*
 * Exposes the main process's CloudBookmarkManager to other processes through the RemoteBookmarks
 * binder, which RemoteBookmarkManager binds to. Each binder method forwards to
 * CloudBookmarkManager.getInstance(), so init must have run in this process before calls arrive.
 * cacheBookmark rebuilds a bookmark from JSON, stores its file and key-value here, and returns the
 * file path so the caller can write the content itself.
 */
package com.obnomex.p4p.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.util.Date;

public class CloudBookmarksService extends Service {

    private final RemoteBookmarks.Stub binder = new RemoteBookmarks.Stub() {

        @Override
        public boolean hasAvBookmark(int groupId, int pdfId, String articleId) {
            return CloudBookmarkManager.getInstance().hasAvBookmark(groupId, pdfId, articleId);
        }

        @Override
        public void unsetAvBookmark(int groupId, int pdfId, String articleId) {
            CloudBookmarkManager.getInstance().unsetAvBookmark(groupId, pdfId, articleId);
        }

        @Override
        public void setAvBookmark(int groupId, int pdfId, String articleId) {
            CloudBookmarkManager.getInstance().setAvBookmark(groupId, pdfId, articleId);
        }

        @Override
        public boolean hasBookmark(int pdfId, int pageIndex) {
            return CloudBookmarkManager.getInstance().hasBookmark(pdfId, pageIndex);
        }

        @Override
        public void sync() {
            CloudBookmarkManager.getInstance().sync();
        }

        @Override
        public void unsetBookmark(int pdfId, int pageIndex) {
            CloudBookmarkManager.getInstance().unsetBookmark(pdfId, pageIndex);
        }

        @Override
        public void setLastReadPage(int pdfId, int pageNo) {
            CloudBookmarkManager.getInstance().setLastReadPage(pdfId, pageNo);
        }

        @Override
        public void setBookmark(int groupId, int pdfId, long releaseDateTimestamp, int rawPageNo) {
            // The release date crosses the binder as milliseconds and is rebuilt here.
            CloudBookmarkManager.getInstance().setBookmark(groupId, pdfId, new Date(releaseDateTimestamp), rawPageNo);
        }

        @Override
        public String cacheBookmark(String jsonStr) {
            Bookmark bk = CloudBookmarkManager.getFactory().fromJsonString(jsonStr);
            // Needs a bookmark that carries a cloud file, as cut-outs from createCutOut do. The
            // path is read before the file is cached.
            File f = bk.getCloudFile().getFile();
            CloudBookmarkManager.getInstance().cacheFiles(bk);
            return f.getAbsolutePath();
        }

        @Override
        public int getLastReadPage(int pdfId) {
            return CloudBookmarkManager.getInstance().getLastReadPage(pdfId);
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

}
