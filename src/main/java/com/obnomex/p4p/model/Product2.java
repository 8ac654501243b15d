/*
 * Builds a product from a JSON object, keeping its numeric id, language code, product id, title,
 * release date and a list of ProductElement. getElementsIn filters those elements against a
 * Catalog and, as a side effect, caches a document and place from the first available element that
 * has both. getDocument and getPlace trigger that scan lazily with the app's current catalog.
 * titleComparator orders products by locale-aware title.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product2 {

	protected final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected final SimpleDateFormat releaseDateFormat = new SimpleDateFormat("dd/MM/yy");

	protected String coverModified; // Date
	protected int numericId;
	protected String languageCode;
	protected String productId;
	protected String releaseDateFull; // Date
	protected Date releaseDate;
	protected String title;
	protected List<ProductElement> elements;

	protected PdfDocument document;
	protected ProductGroup place;

	public Product2(JSONObject json) throws JSONException {

		int available = json.optInt("available", 0);
		int categoryId = json.optInt("categoryId", -1);
		String category = json.optString("category");
		String slug = json.optString("slug", "");
		String cover = json.optString("cover");
		coverModified = json.optString("coverModified");
		try {
			dateTimeFormat.parse(coverModified);
		} catch (Throwable t) {
		}
		String description = json.optString("description");
		String format = json.optString("format");
		numericId = json.optInt("id", -1);
		String infoText = json.optString("infoText");
		languageCode = json.optString("languageCode");
		String language = json.optString("language");
		int languageId = json.optInt("languageId", -1);
		productId = json.optString("productId");
		String publisher = json.optString("publisher");
		String redAlertText = json.optString("redAlertText");
		String releaseDate = json.optString("release_date");
		releaseDateFull = json.optString("release_date_full");
		// optString gives "" for a missing key, which fails to parse, so a missing or malformed
		// "release_date_full" yields the epoch Date(0) and getReleaseDate never returns null.
		try {
			this.releaseDate = releaseDateFormat.parse(releaseDateFull);
		} catch (Throwable t) {
			this.releaseDate = new Date(0);
		}
		title = json.optString("title");
		double webPrice = json.optDouble("", -1);

		// Without an "elements" array, elements stays null.
		JSONArray elementsData = json.optJSONArray("elements");
		if (elementsData != null) {
			elements = new ArrayList<>();
			for (int i = 0; i < elementsData.length(); i++) {
				ProductElement element = new ProductElement(elementsData.getJSONObject(i));
				elements.add(element);
			}
		}
	}

	public int getNumericId() {
		return numericId;
	}

	public List<ProductElement> getElementsIn(final Catalog catalog) {

		// A null catalog returns the stored list itself, unfiltered and possibly null.
		if (catalog == null)
			return elements;

		// only the document is reset; the place keeps its previous value
		document = null;
		List<ProductElement> found = new ArrayList<>();
		// With a null elements list, the loop body never runs and an empty list is returned.
		for (int i = 0; elements != null && i < elements.size(); i++) {
			ProductElement element = elements.get(i);
			boolean available = element.isAvailableIn(catalog);
			if (available) {
				// Example: if A is available with a place but no document and B is available with
				// both, then A sets nothing and B sets the pair. Once the pair is set, later
				// elements are still collected but do not replace it.
				if (document == null || place == null) {
					PdfDocument prod = element.document;
					// This local shadows the field, which is why the assignment below goes through
					// this.place.
					ProductGroup place = element.place;
					if (prod != null && place != null) {
						document = prod;
						this.place = place;
					}
				}
				found.add(element);
			}
		}
		return found;
	}

	/**
	 * True when one of the product's elements belongs to the group.
	 */
	public boolean coversGroup(int groupId) {
		if (elements != null) {
			for (ProductElement element : elements) {
				// Elements without "pdfPlaceId" carry -1, so coversGroup(-1) matches them.
				if (element.placeId == groupId)
					return true;
			}
		}
		return false;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public String getProductId() {
		return productId;
	}

	public PdfDocument getDocument() {
		// A failure while fetching the catalog is swallowed. If no element qualifies, document
		// stays null and every call rescans.
		if (document == null) {
			try {
				getElementsIn(App.getInstance().getState().getCatalog());
			} catch (Throwable ignored) {
			}
		}
		return document;
	}

	public ProductGroup getPlace() {
		// Same lazy scan as getDocument; it fills place and document together.
		if (place == null) {
			try {
				getElementsIn(App.getInstance().getState().getCatalog());
			} catch (Throwable ignored) {
			}
		}
		return place;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public String getTitle() {
		return title;
	}

	public static Comparator<Product2> titleComparator = new Comparator<Product2>() {
		@Override
		public int compare(Product2 p1, Product2 p2) {
			// Titles come from optString and are never null. The collator uses the default locale
			// and is fetched on every comparison.
			return Collator.getInstance().compare(p1.getTitle(), p2.getTitle());
		}
	};

	static {
		new Comparator<Product2>() {
			@Override
			public int compare(Product2 p1, Product2 p2) {
				int r = p2.getReleaseDate().compareTo(p1.getReleaseDate());
				if (r == 0)
					r = titleComparator.compare(p1, p2);
				return r;
			}
		};
	}
}
