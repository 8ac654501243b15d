/*
 * Indexes a tree of ProductGroup issues by group id, article id, lowercase product id and release
 * date. The tree comes either from a JSON array through parse or from the binary cache through
 * readFrom. write stores only the key and the top-level groups, so readFrom derives the indexes
 * again from them. addArticle and addProduct fill the article and product indexes, and readFrom
 * calls them for every group it reads.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.DeviceIdentity;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * The lookup maps and article lists are derived from the issues and are
 * rebuilt by readFrom().
 *
 */
public class Catalog implements DataCache.BinaryWritable {
	/**
	 * write puts this first and readFrom compares it, so a cache with another layout raises
	 * DataCache.olderVersionError instead of being misread.
	 */
	private static final int CLASS_VERSION = 1;
	
	private String key = DeviceIdentity.defaultLanguage;
	private Vector<ProductGroup> issues;
	/**
	 * Holds top-level groups and their direct children, so a child with the same id as an earlier
	 * entry replaces it; allIssuesById keeps top-level groups only, and flaggedIssuesById keeps
	 * any group whose isEol is true.
	 */
	private SparseArray<ProductGroup> issuesById;
	private SparseArray<ProductGroup> allIssuesById;
	private SparseArray<ProductGroup> flaggedIssuesById;
	private SparseArray<PdfDocument> articlesById;
	private Map<String, Product> productsByName;
	
	private HashMap<Date, List<PdfDocument>> articlesByDate;
	private List<PdfDocument> latestArticles;
	private List<PdfDocument> articles;
	
	/**
	 * Every collection exists before the first ProductGroup.fromJson call, which is handed the
	 * catalog still under construction; text that is not a JSON array, or an element that is not
	 * an object, throws JSONException.
	 */
	public static Catalog parse(String json, String key) throws JSONException {
		Catalog fresh = new Catalog();
		JSONArray jArr = new JSONArray(json);
		fresh.issues = new Vector<ProductGroup>();
		fresh.issuesById = new SparseArray<ProductGroup>();
		fresh.allIssuesById = new SparseArray<ProductGroup>();
		fresh.flaggedIssuesById = new SparseArray<ProductGroup>();
		fresh.articlesById = new SparseArray<PdfDocument>();
		fresh.articlesByDate = new HashMap<Date, List<PdfDocument>>();
		fresh.articles = new ArrayList<PdfDocument>();
		fresh.latestArticles = new ArrayList<PdfDocument>();
		fresh.productsByName = new HashMap<String, Product>();
		fresh.key = key;
		for (int i = 0; i < jArr.length(); i++) {
			JSONObject jObj = jArr.getJSONObject(i);
			ProductGroup ng = ProductGroup.fromJson(jObj, fresh);
			fresh.issues.add(ng);
			fresh.issuesById.put(ng.getGroupId(), ng);
			fresh.allIssuesById.put(ng.getGroupId(), ng);
			if (ng.isEol()) {
				fresh.flaggedIssuesById.put(ng.getGroupId(), ng);
			}
			Vector<ProductGroup> grps = ng.getGroups();
			if (grps != null) {
				for (ProductGroup grp : grps) {
					fresh.issuesById.put(grp.getGroupId(), grp);
					if (grp.isEol()) {
						fresh.flaggedIssuesById.put(grp.getGroupId(), grp);
					}
				}
			}
		}
		return fresh;
	}
	
	/**
	 * Lookup ignores case because addProduct stores lowercase keys; productId must not be null.
	 */
	public Product getProduct(String productId) {
		return productsByName.get(productId.toLowerCase());
	}
	
	public PdfDocument getArticle(int articleIdx) {
		return articlesById.get(articleIdx);
	}
	
	public List<PdfDocument> getArticles() {
		return articles;
	}
	
	/**
	 * A null product is ignored; a later product with the same id in any letter case replaces the
	 * earlier one.
	 */
	public void addProduct(Product product) {
		if (product == null) {
			return;
		}
		productsByName.put(product.getProductId().toLowerCase(), product);
	}
	
	/**
	 * Registers the article by id and in the flat list, adds its default product, then files it
	 * under its release date. latestArticles points at the list of the newest date seen so far:
	 * with dates D1 and then a later D2, the D1 list becomes latest and the D2 list then replaces
	 * it, while a further D1 article only joins the D1 list.
	 */
	public void addArticle(PdfDocument article) {
		articlesById.put(article.getId(), article);
		articles.add(article);
		// first retrieve or add product
		Product p = article.getDefaultProduct();
		addProduct(p);
		// is key already in map
		List<PdfDocument> value = articlesByDate.get(article.getReleaseDate());
		if (value == null) {
			value = new ArrayList<PdfDocument>();
			articlesByDate.put(article.getReleaseDate(), value);
			// keep the list of the newest release date as latest
			if (latestArticles == null
					|| latestArticles.isEmpty()
					|| article.getReleaseDate().after(
							latestArticles.get(0).getReleaseDate())) {
				latestArticles = value;
			}
		}
		// add to the list of its release date
		value.add(article);
	}
	
	/**
	 * Reads the layout write produces: version, key, group count, then each group. Products and
	 * articles are registered again from each group and its direct children, which rebuilds the
	 * indexes that write does not store.
	 */
	public void readFrom(DataInput input) throws Throwable {
		issues = new Vector<ProductGroup>();
		issuesById = new SparseArray<ProductGroup>();
		allIssuesById = new SparseArray<ProductGroup>();
		flaggedIssuesById = new SparseArray<ProductGroup>();
		articlesById = new SparseArray<PdfDocument>();
		articlesByDate = new HashMap<Date, List<PdfDocument>>();
		articles = new ArrayList<PdfDocument>();
		productsByName = new HashMap<String, Product>();
		int version = input.readInt();
		if (version != CLASS_VERSION) {
			throw DataCache.olderVersionError;
		}
		key = input.readUTF();
		int size = input.readInt();
		for (int i = 0; i < size; i++) {
			ProductGroup grp = new ProductGroup();
			grp.readFrom(input);
			issues.add(grp);
			for (Product product : grp.getProducts()) {
				addProduct(product);
			}
			issuesById.put(grp.getGroupId(), grp);
			allIssuesById.put(grp.getGroupId(), grp);
			if (grp.isEol()) {
				flaggedIssuesById.put(grp.getGroupId(), grp);
			}
			List<PdfDocument> articles = grp.getDocuments();
			for (PdfDocument article : articles) {
				addArticle(article);
			}
			Vector<ProductGroup> childGroups = grp.getGroups();
			if (childGroups != null) {
				for (ProductGroup cGrp : childGroups) {
					issuesById.put(cGrp.getGroupId(), cGrp);
					if (cGrp.isEol()) {
						flaggedIssuesById.put(cGrp.getGroupId(), cGrp);
					}
					// add articles
					for (PdfDocument article : cGrp.getDocuments()) {
						addArticle(article);
					}
				}
			}
		}
	}
	
	@Override
	public void write(DataOutput output) throws IOException {
		output.writeInt(CLASS_VERSION);
		output.writeUTF(key);
		int size = issues.size();
		output.writeInt(size);
		for (int i = 0; i < size; i++) {
			ProductGroup grp = issues.get(i);
			grp.write(output);
		}
	}
	
	public ProductGroup getFlaggedIssue(int id) {
		return flaggedIssuesById.get(id);
	}
	
	public Vector<ProductGroup> getIssues() {
		return issues;
	}
	
	public ProductGroup getIssue(int id) {
		return issuesById.get(id);
	}
	
	public List<PdfDocument> getLatestArticles() {
		return latestArticles;
	}
}
