/*
 * Merges two copies of one document by taking the newer pdf record and then the newer media
 * timestamps, setting a flag when the copies differed.
 */
package com.obnomex.p4p.model;

public class PdfDocumentMerge extends PdfDocument {
	
	
	protected boolean changed = false;
	
	public boolean hasChanges() {
		return changed;
	}
	
	public void clearChanges() {
		changed = false;
	}
	
	public PdfDocumentMerge(PdfDocument a, PdfDocument b) {
		// The whole record comes from the copy with the later pdfUpdate; on a tie, a wins unless
		// it lacks a release date string.
		long tstampDiff = a.pdfUpdate.getTime() - b.pdfUpdate.getTime();/* milli secs*/
		if (tstampDiff!=0) { 
			changed = true;
			if (tstampDiff <= 0 /* a is not newer than b */)
				copyFrom(b);
			else
				copyFrom(a);
		} else { //same timestamp - take b if a has no release date string
			if (a.releaseDateFullStr==null) {
				copyFrom(b);
			} else {
				copyFrom(a);
			}
		}
		long perHourTimestampDiff = a.mediaJsonUpdate.getTime() - b.mediaJsonUpdate.getTime();/* milli secs*/
		if(perHourTimestampDiff != 0) {
			changed = true;
			mediaJsonUpdate = perHourTimestampDiff > 0 ? a.mediaJsonUpdate : b.mediaJsonUpdate;
		}
		// mediaSize moves with mediaUpdate, so the size matches the chosen timestamp.
		long perQuarterHourTimestampDiff = a.mediaUpdate.getTime() - b.mediaUpdate.getTime();/* milli secs*/
		if(perQuarterHourTimestampDiff != 0) {
			changed = true;
			if(perQuarterHourTimestampDiff > 0) {
				mediaUpdate = a.mediaUpdate;
				mediaSize = a.mediaSize;
			}
			else {
				mediaUpdate = b.mediaUpdate;
				mediaSize = b.mediaSize;
			}
		}
	}
	
	public PdfDocumentMerge(PdfDocument document) {
		super();
		copyFrom(document);
	}

}
