package com.obnomex.p4p.model;

import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of issues kept in the data cache as their comma-separated ids and resolved against the
 * catalogue when it is read.
 */
public class IssueList implements DataCache.BinaryWritable {

	private final String serialized;
	private final List<PdfDocument> documents = new ArrayList<PdfDocument>();

	private IssueList(String serialized) {
		this.serialized = serialized;
	}

	/**
	 * Ids that are not in the catalogue are skipped.
	 */
	public static IssueList parse(String serialized, Catalog catalog) {
		IssueList list = new IssueList(serialized);
		for (String id : serialized.split(",")) {
			if (id.trim().length() > 0) {
				PdfDocument document = catalog.getArticle(Integer.parseInt(id.trim()));
				if (document != null) {
					list.documents.add(document);
				}
			}
		}
		return list;
	}

	public String getSerialized() {
		return serialized;
	}

	public List<PdfDocument> getDocuments() {
		return documents;
	}

	/**
	 * DataCache stores the list as its serialized string.
	 */
	@Override
	public void write(DataOutput out) {
	}
}
