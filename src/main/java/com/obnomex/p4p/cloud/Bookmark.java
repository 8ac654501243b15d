/*
 * Holds one bookmark from any of three sources (a page key-value, an article key-value or a cloud
 * file), together with the issue it resolved to. The protected constructor limits creation to this
 * package and subclasses, and BookmarkFactory fills the fields directly; the class itself only
 * reads them back. It can write pending content to a file, find a thumbnail for display, report
 * whether the issue's download is ready, and serialise itself to the JSON that
 * BookmarkFactory.fromJson reads back.
 */
package com.obnomex.p4p.cloud;

import android.graphics.Bitmap;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.ZipDirectory;
import com.obnomex.util.marker.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class Bookmark implements Marker {

    protected String type;
    protected String articleId;
    protected int pdfId;
    protected int groupId;
    /**
     * One-based page number, which getPageIndex turns into a zero-based index. Article bookmarks
     * built by fromAvEntry store -1 here.
     */
    protected int rawPageNo;
    protected boolean requirePdf;
    /**
     * Server time for new cut-outs and new key-values, or the value parsed back from a key-value
     * or file metadata; newestFirst orders by it.
     */
    protected long timestamp;
    protected Date releaseDate;
    protected String platform;

    protected CloudKeyValue cloudKv;
    protected PdfDocument issue;

    protected CloudFile cloudFile;
    /**
     * Payload waiting for saveToFile: a Bitmap is written as PNG, and anything else is written as
     * its UTF-8 toString.
     */
    protected Object content;

    protected Bookmark() {
    }

    public static Comparator<Bookmark> newestFirst() {
        return new Comparator<Bookmark>() {
            @Override
            public int compare(final Bookmark lhs, final Bookmark rhs) {
                // Sorts in descending order: if rhs is newer the difference is positive, so lhs
                // sorts after it. For example, lhs 100 and rhs 250 give 150 and return 1.
                // Comparing signs avoids cutting the long difference down to an int.
                final long maxDiff = rhs.timestamp - lhs.timestamp;
                if (maxDiff > 0) return 1;
                else if (maxDiff < 0) return -1;
                return 0;
            }
        };
    }

    public String getArticleId() {
        return articleId;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    /**
     * Returns false when there is no content or the write fails; errors are printed, not thrown.
     */
    public boolean saveToFile(String f) {
        if (content == null) return false;
        FileOutputStream fos = null;
        try {
            File ff = new File(f);
            fos = new FileOutputStream(ff);
            if (content instanceof Bitmap) {
                ((Bitmap) content).compress(Bitmap.CompressFormat.PNG, 100, fos);
                // The bitmap reference is dropped once written, so a second call returns false.
                // Text content is kept.
                content = null;
            } else {
                // The writer is only flushed; closing fos in the finally block closes the
                // underlying file.
                OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");
                osw.write(content.toString());
                osw.flush();
            }
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (Throwable t) {
            }
        }
        return false;
    }

    public CloudFile getCloudFile() {
        return cloudFile;
    }

    public CloudKeyValue getCloudKv() {
        return cloudKv;
    }

    public File getThumbFile() {
        try {
            // Cut-outs and text items use their own cloud file as the thumbnail, while page
            // bookmarks use the issue's cached page thumbnail. Other types, or a missing file or
            // issue, give null.
            if (type.equals("cut_out") || type.equals("text_cut") || type.equals("text_article")) {
                if (cloudFile != null) return cloudFile.getFile();
            } else if (type.equals("bookmark")) {
                if (issue == null) return null;
                ZipDirectory dl = App.getInstance().getDownloadClient(issue);
                // Thumbnails are named by zero-based index, so raw page 4 maps to 3.thumb in the
                // download cache directory.
                return new File(dl.getCacheDir(), Integer.toString(rawPageNo - 1) + ".thumb");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public PdfDocument getIssue() {
        return issue;
    }

    public int getPdfId() {
        return pdfId;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getPageIndex() {
        return rawPageNo - 1;
    }

    public int getRawPageNo() {
        return rawPageNo;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public boolean isIssueReady() {
        if (issue == null) return false;
        ZipDirectory dl = App.getInstance().getDownloadClient(issue);
        // Ready only when the issue's download client reports state 3; without a resolved issue it
        // is never ready.
        return (dl.getState() == 3);
    }

    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("cbType", type);
            obj.put("cbPdfId", pdfId);
            obj.put("cbArticleId", articleId);
            obj.put("cbPdfGroupId", groupId);
            obj.put("cbRawPageNo", rawPageNo);
            obj.put("cbRequirePdf", requirePdf);
            obj.put("cbTimestamp", timestamp);
            // releaseDate must be set. A null date throws here, and the method then returns an
            // empty object.
            obj.put("cbReleaseDate", releaseDate.getTime());
            obj.put("cbPlatform", platform);

            // The optional parts are written only when present; fromJson reads them with
            // optJSONObject.
            if (cloudKv != null) obj.put("cbCloudKV", cloudKv.toJson());
            if (cloudFile != null) obj.put("cbCloudFile", cloudFile.toJson());

            return obj;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return new JSONObject();
    }

}
