// Stand-in for the device's print system behind android.print.PrintManager (the print spooler and its
// print services, which the host lacks; without them PrintManager.print does nothing): a Robolectric
// shadow that takes the app's print jobs. As the spooler does when a job arrives, it starts the job's
// document adapter and has it lay the document out for the job's attributes; the job then stays queued
// for a printer. getPrintJobs and a job's info answer from the jobs taken. Tests that print name it in
// @Config(shadows = ...).
package com.obnomex.util.print.shadow;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    private static final List<PrintJob> jobs = new ArrayList<>();
    private static final List<PrintJobInfo> infos = new ArrayList<>();
    private static final List<PrintDocumentInfo> documents = new ArrayList<>();

    @RealObject
    private PrintManager realManager;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        if (documentAdapter == null) {
            throw new IllegalArgumentException("documentAdapter cannot be null");
        }
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(printJobName);
        info.setAttributes(attributes);
        info.setState(PrintJobInfo.STATE_CREATED);
        documentAdapter.onStart();
        documentAdapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo document, boolean changed) {
                documents.add(document);
                info.setState(PrintJobInfo.STATE_QUEUED);
            }
        }, new Bundle());
        try {
            Constructor<PrintJob> create = PrintJob.class.getDeclaredConstructor(PrintJobInfo.class, PrintManager.class);
            create.setAccessible(true);
            PrintJob job = create.newInstance(info, realManager);
            jobs.add(job);
            infos.add(info);
            return job;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected List<PrintJob> getPrintJobs() {
        return new ArrayList<>(jobs);
    }

    @Implementation
    protected PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
        for (PrintJobInfo info : infos) {
            if (info.getId().equals(printJobId)) {
                return new PrintJobInfo(info);
            }
        }
        return null;
    }

    /** The documents laid out for the jobs, in the order the jobs came. */
    public static List<PrintDocumentInfo> getDocuments() {
        return new ArrayList<>(documents);
    }

    @Resetter
    public static void reset() {
        jobs.clear();
        infos.clear();
        documents.clear();
    }
}
