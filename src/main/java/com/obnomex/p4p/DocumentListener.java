/*
 * A callback for events about a single PDF document, with an optional boolean flag.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.PdfDocument;

public interface DocumentListener {
    public void onDocumentEvent(PdfDocument doc, Object evId);
    public void onDocumentEventWithFlag(PdfDocument doc, Object evId, boolean flag);

}
