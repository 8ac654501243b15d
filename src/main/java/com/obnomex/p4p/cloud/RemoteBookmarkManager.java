/*
 * Stands in for CloudBookmarkManager in processes other than the main one, forwarding calls over
 * the RemoteBookmarks binder to CloudBookmarksService. The remote field is set when the connection
 * comes up and cleared when it drops. While it is null, queries return false or 0 and updates do
 * nothing. Methods that change bookmarks post evBookmarksUpdated locally after the remote call,
 * because this manager is not registered for cloud events. Reads such as getBookmarks are not
 * overridden and run against this process's CloudManager.
 */
package com.obnomex.p4p.cloud;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.obnomex.p4p.App;

import java.util.Date;

public class RemoteBookmarkManager extends CloudBookmarkManager {

    RemoteBookmarks remote;

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            remote = RemoteBookmarks.Stub.asInterface(service);
            // Listeners refresh once the service is reachable.
            notifyBookmarksUpdated();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later calls return defaults until the service connects again.
            remote = null;
        }
    };

    public RemoteBookmarkManager() {
        super();
    }

    @Override
    public void setBookmark(int groupId, int pdfId, Date releaseDate, int rawPageNo) {
        if (remote == null) return;
        try {
            // releaseDate must be non-null, because only RemoteException is caught; it is sent as
            // milliseconds.
            remote.setBookmark(groupId, pdfId, releaseDate.getTime(), rawPageNo);
            notifyBookmarksUpdated();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasBookmark(int pdfId, int pageNo) {
        if (remote == null) return false;
        try {
            return remote.hasBookmark(pdfId, pageNo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean hasAvBookmark(int groupId, int pdfId, String avId) {
        if (remote == null) return false;
        try {
            return remote.hasAvBookmark(groupId, pdfId, avId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean cacheFiles(Bookmark b) {
        if (remote == null) return false;
        try {
            // The service stores the file and key-value and returns the file path. The content,
            // such as a cut-out bitmap, is then written to that path in this process.
            String cachedFilePath = remote.cacheBookmark(b.toJson().toString());
            return b.saveToFile(cachedFilePath);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int getLastReadPage(int pdfId) {
        if (remote == null) return 0;
        try {
            // Passes on the service's result as is, including -1 for no saved page.
            return remote.getLastReadPage(pdfId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void disconnect() {
        try {
            // Syncs pending changes before unbinding. Failures, including a missing remote, are
            // printed and unbinding still goes ahead.
            remote.sync();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            // connection is the same object that bindManager passed to bindService.
            App.getInstance().unbindService(connection);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        remote = null;
    }

    @Override
    public void setLastReadPage(int pdfId, int pageNo) {
        if (remote == null) return;
        try {
            // Last-read changes post no update event.
            remote.setLastReadPage(pdfId, pageNo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAvBookmark(int groupId, int pdfId, String articleId) {
        if (remote == null) return;
        try {
            remote.setAvBookmark(groupId, pdfId, articleId);
            notifyBookmarksUpdated();
        } catch (RemoteException t) {
            t.printStackTrace();
        }
    }

    @Override
    public void sync() {
        if (remote == null) return;
        try {
            remote.sync();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unsetBookmark(int pdfId, int pageNo) {
        if (remote == null) return;
        try {
            remote.unsetBookmark(pdfId, pageNo);
            notifyBookmarksUpdated();
        } catch (RemoteException t) {
            t.printStackTrace();
        }
    }

    @Override
    public void unsetAvBookmark(int groupId, int pdfId, String avId) {
        if (remote == null) return;
        try {
            remote.unsetAvBookmark(groupId, pdfId, avId);
            notifyBookmarksUpdated();
        } catch (RemoteException t) {
            t.printStackTrace();
        }
    }

}
