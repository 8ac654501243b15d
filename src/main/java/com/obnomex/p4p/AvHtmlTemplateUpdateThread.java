/*
 * A background thread that refreshes zipped HTML templates, first the main template directory
 * named by the app config and then one directory per product group. It first waits up to
 * AppConfig.retryCount seconds for the network and gives up if none appears. Each target's file
 * timestamp serves as its version stamp: it is refreshed only when older than the server's time
 * and is set to that time after a successful extract. If extraction fails while the network is
 * still up, the target is deleted, so the next run sees it as missing and downloads it again.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AvHtmlTemplateUpdateThread extends Thread {
    public static final String TAG = AvHtmlTemplateUpdateThread.class.getSimpleName();

    /**
     * sourceTemplates is the list passed in; templates is filled during run with only the groups
     * that carry both a URL and a modification date.
     */
    List<ProductGroup> sourceTemplates;
    List<TemplateDownload> templates = new ArrayList<TemplateDownload>();

    /**
     * Wraps the single group in a one-element list, so run treats both constructors alike.
     */
    public AvHtmlTemplateUpdateThread(ProductGroup template) {
        sourceTemplates = new ArrayList<ProductGroup>(1);
        sourceTemplates.add(template);
    }

    public AvHtmlTemplateUpdateThread(List<ProductGroup> templates) {
        sourceTemplates = templates;
    }

    @Override
    public void run() {

        // Polls once a second until the network is seen or the retries run out, and an interrupted
        // sleep just moves on to the next check.
        for (int i = AppConfig.retryCount; i > 0 && !DeviceIdentity.isNetworkAvailable(); i--) {
            //wait for network state to be determined
            try {
                Thread.sleep(1000);
            } catch (Throwable e) {
                ;
            }
        }

        // Without a network the whole run is skipped, so nothing local is deleted.
        if (!DeviceIdentity.isNetworkAvailable()) {
            Log.e(TAG, "Cannot update AvHtmlTemplates - no network..");
            return;
        }
        try {

            if (App.getInstance().getState() != null && App.getInstance().getState().getConfig() != null) {
                com.obnomex.p4p.model.AppConfig appConf = App.getInstance().getState().getConfig();
                if (appConf.getAvTemplateZipUrl() != null) {
                    File mainTemplates= PdfReader.getHtmlTemplateDir();
                    // File.lastModified is 0 for a missing directory, so a deleted or
                    // never-downloaded template always counts as older.
                    if(mainTemplates.lastModified()<appConf.getAvTemplateTime()) {
                        boolean success = FileUtils.downloadAndExtract(appConf.getAvTemplateZipUrl(), mainTemplates, true);
                        if (success) { //Download was successful
                            // Stamping the server time onto the directory is what keeps the next
                            // run from downloading it again.
                            mainTemplates.setLastModified(appConf.getAvTemplateTime());
                        } else if(DeviceIdentity.isNetworkAvailable()) {
                            FileUtils.deleteRecursive(mainTemplates);
                        }
                    }
                }
            }
        } catch(Throwable e){
            Log.e(TAG,"Error processing Main AvHtmlTemplate",e);
        }


        // Any failure in the main template is caught above, so the per-group updates still run.
        for (ProductGroup template : sourceTemplates) {
            if (template.getAvTemplateUrl() != null && template.getAvTemplateModified() != null) {
                templates.add(new TemplateDownload(template));
            }
        }

        for (TemplateDownload download : templates) {
            try {
                if (download.isOutdated()) {
                    boolean res = FileUtils.downloadAndExtract(download.url, download.targetFile, true);
                    if (res) { //Download was successful
                        download.targetFile.setLastModified(download.lastModified.getTime());
                        Log.i(TAG, "Downloaded AvHtmlTemplate for " + download.name);
                    } else {
                        Log.e(TAG, "Error downloading AvHtmlTemplate for " + download.name);
                        if(DeviceIdentity.isNetworkAvailable()) {
                            FileUtils.deleteRecursive(download.targetFile);
                        }
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error processing AvHtmlTemplate for " + download.name, t);
            }
        }
    }

    class TemplateDownload {
        String name;
        Date lastModified;
        String url;
        File targetFile;

        public TemplateDownload(ProductGroup template) {
            name = template.getName();
            lastModified = template.getAvTemplateModified();
            url = template.getAvTemplateUrl();
            targetFile = PdfReader.getHtmlTemplateFile(template.getGroupId());
        }

        /**
         * True when the local file is missing (timestamp 0) or older than the group's template
         * date.
         */
        public boolean isOutdated() {
            return (targetFile.lastModified() < lastModified.getTime());
        }

    }
}
