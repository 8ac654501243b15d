package com.obnomex.p4p.model;

/**
 * A source of access rights to documents: purchases, regions or subscriptions. The entitlement
 * store combines the registered providers. A provider implements either pair of methods; each
 * pair defaults to the other.
 */
public interface EntitlementProvider {

	default boolean isEntitled(PdfDocument doc) {
		return hasAccess(doc);
	}

	default String[] getProductIds(PdfDocument doc) {
		return getAccessKeys(doc);
	}

	default boolean hasAccess(PdfDocument doc) {
		return isEntitled(doc);
	}

	default String[] getAccessKeys(PdfDocument doc) {
		return getProductIds(doc);
	}
}
