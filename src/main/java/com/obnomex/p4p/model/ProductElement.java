/*
 * Describes one product element by place id, document id and a latest-single-issue value, each -1
 * when absent, and resolves them against a Catalog.
 */
package com.obnomex.p4p.model;

import org.json.JSONObject;

public class ProductElement {
	protected int latestSingleIssue;
	protected int placeId;
	protected int documentId;

	protected PdfDocument document;
	protected ProductGroup place;

	public ProductElement(JSONObject json) {

		latestSingleIssue = json.optInt("latestSingleIssue", -1);
		placeId = json.optInt("pdfPlaceId", -1);
		documentId = json.optInt("pdfDocumentId", -1);
		json.optInt("subscriptionPeriod", -1);
		json.optDouble("webPrice", -1.0);
		json.optString("productId", null);
	}

	/**
	 * Overwrites place and document on every call, even when it returns false. A documentId found
	 * via getArticle replaces the place's latest document. An element with neither id is always
	 * available.
	 */
	public boolean isAvailableIn(Catalog catalog) {
		if (placeId >= 0) {
			place = catalog.getIssue(placeId);
			if (place == null)
				return false;
			document = place.getLatestDocument();
			if (latestSingleIssue > 0 && document == null)
				return false;
		}
		if (documentId >= 0) {
			document = catalog.getArticle(documentId);
			if (document == null)
				return false;
		}
		return true;
	}
}
