/*
 * Parses a JSON array of products into a list in input order and a map from language code to
 * products of that language. It also keeps the raw JSON string, and callers look products up by
 * numeric id or product id.
 */
package com.obnomex.p4p.model;

import java.io.DataOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductCatalog implements DataCache.BinaryWritable {
	protected List<Product2> products;
	protected Map<String, List<Product2>> productsByLanguage;

	protected String json;

	protected ProductCatalog(String json) {
		products = new ArrayList<>(1);
		products = new ArrayList<>();
		productsByLanguage = new HashMap<>();
		this.json = json;
	}

	public static ProductCatalog parse(String json) {
		try {

			JSONArray data = new JSONArray(json);
			ProductCatalog catalog = new ProductCatalog(json);
			for (int i = 0; i < data.length(); i++) {
				// An entry that fails to build is skipped without notice, while a string that is
				// not a JSON array makes parse return null.
				try {
					JSONObject productData = data.getJSONObject(i);
					Product2 product = new Product2(productData);
					catalog.products.add(product);
					// Products with the same language code share one list. A product with no code
					// is filed under "", since optString never returns null.
					List<Product2> lang = catalog.productsByLanguage.get(product.getLanguageCode());
					if (lang == null) {
						lang = new ArrayList<Product2>();
						catalog.productsByLanguage.put(product.getLanguageCode(), lang);
					}
					lang.add(product);
				} catch (Throwable t) {
				}
			}
			return catalog;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Linear scan returning the first product with a matching id, or null if none matches.
	 */
	public Product2 findById(int id) {
		for (int i = 0; i < products.size(); i++) {
			if (products.get(i).getNumericId() == id)
				return products.get(i);
		}
		return null;
	}

	public List<Product2> getProducts() {
		return products;
	}

	/**
	 * The product with that product id, or null.
	 */
	public Product2 getBundle(String productId) {
		for (Product2 product : products) {
			// getProductId is never null here, so a null argument simply matches nothing.
			if (product.getProductId().equals(productId))
				return product;
		}
		return null;
	}

	public String getJson() {
		return json;
	}

	@Override
	public void write(DataOutput out) {

	}
}
