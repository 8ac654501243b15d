package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Encrypted per-user archive of the issues the user downloaded or owns. A stored copy is merged
 * with the catalogue's version of the same issue when it is read. The archive is flagged for a
 * new sync when the entitlements are rebuilt.
 */
public class EntitlementStore2 extends com.obnomex.util.SectionStore {

	private final LinkedHashMap<Integer, PdfDocument> documents = new LinkedHashMap<Integer, PdfDocument>();
	private boolean needsSync = false;

	public EntitlementStore2(String path, byte[] key) {
		super(path, key);
		setAutoLoad(false);
	}

	/**
	 * Section 1 holds the issue summaries, section 2 the sync flag.
	 */
	@Override
	public synchronized boolean load() {
		documents.clear();
		if (!super.load()) {
			return false;
		}
		try {
			byte[] data = getSection(1);
			if (data != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					PdfDocument document = PdfDocument.fromStream(in);
					documents.put(document.getId(), document);
				}
			}
			data = getSection(2);
			needsSync = data != null && data.length > 0 && data[0] != 0;
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	@Override
	public synchronized boolean save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(documents.size());
			for (PdfDocument document : documents.values()) {
				document.writeSummary(out);
			}
			putSection(1, bytes.toByteArray());
			putSection(2, new byte[]{(byte) (needsSync ? 1 : 0)});
			return super.save();
		} catch (Throwable t) {
			return false;
		}
	}

	public synchronized PdfDocument getIssue(int id) {
		return documents.get(id);
	}

	/**
	 * @param replace whether a stored copy of the same issue is replaced
	 */
	public synchronized void add(PdfDocument document, boolean replace) {
		if (replace || !documents.containsKey(document.getId())) {
			documents.put(document.getId(), document);
		}
	}

	/**
	 * Removes the issue and stores the archive.
	 */
	public synchronized void remove(PdfDocument document) {
		documents.remove(document.getId());
		save();
	}

	public synchronized void removeIssues(Collection<PdfDocument> issues) {
		for (PdfDocument document : issues) {
			documents.remove(document.getId());
		}
		save();
	}

	/**
	 * Removes the issues from the archive and, with removeFiles, deletes their downloads.
	 */
	public synchronized void deleteIssues(Collection<PdfDocument> issues, boolean removeFiles) {
		if (removeFiles) {
			for (PdfDocument document : issues) {
				App.getInstance().getDownloadClient(document).delete();
			}
		}
		removeIssues(issues);
	}

	public synchronized Collection<PdfDocument> getDocuments() {
		return new ArrayList<PdfDocument>(documents.values());
	}

	/**
	 * The archived issues of the group, each merged with the group's current version of it.
	 *
	 * @param current the group's current issues
	 * @param merged whether the catalogue's versions are merged in
	 * @param filter unused filter, may be null
	 */
	public synchronized Collection<PdfDocument> getIssues(ProductGroup group, Collection<PdfDocument> current, boolean merged, Object filter) {
		List<PdfDocument> result = new ArrayList<PdfDocument>();
		for (PdfDocument document : documents.values()) {
			if (document.getGroupId() != group.getGroupId()) {
				continue;
			}
			PdfDocument update = null;
			if (merged && current != null) {
				for (PdfDocument candidate : current) {
					if (candidate.getId() == document.getId()) {
						update = candidate;
					}
				}
			}
			result.add(update == null ? document : new PdfDocumentMerge(document, update));
		}
		return result;
	}

	/**
	 * The document merged with its archived copy, or a plain copy when it is not archived.
	 */
	public synchronized PdfDocumentMerge getMerged(PdfDocument document) {
		PdfDocument stored = documents.get(document.getId());
		return stored == null ? new PdfDocumentMerge(document) : new PdfDocumentMerge(stored, document);
	}

	public synchronized void setNeedsSync(boolean needsSync) {
		this.needsSync = needsSync;
	}
}
