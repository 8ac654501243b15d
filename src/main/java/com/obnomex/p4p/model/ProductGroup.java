/*
 * Represents one title's group of releases: its documents, its products and, for a top-level
 * group, its child groups. A group is built from catalog JSON through fromJson, or from a binary
 * cache through readFrom, and is saved back through write. Child groups come from fromSubJson or
 * from nested readFrom calls, and they reuse the parent's properties object and product list
 * instead of holding their own. A parentId below zero marks a top-level group. The lookup methods
 * map a product to its document by an explicit article link, by a date embedded in the product id,
 * or by a release-date pattern, and they pick documents by id, exact date or nearest date.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * all releases for a specific title, e.g. a magazine
 */
public class ProductGroup implements DataCache.BinaryWritable {

	/**
	 * Compares group names with a Collator for the default locale, fetched on every comparison, so
	 * accents and case follow locale rules rather than raw char codes.
	 */
	public static Comparator<ProductGroup> BY_NAME;

    static {
        BY_NAME = new Comparator<ProductGroup>() {
            @Override
            public int compare(ProductGroup object, ProductGroup t1) {
                final int result = Collator.getInstance().compare(object.getName(), t1.getName());
                return result;
            }
        };
        new Comparator<ProductGroup>() {
            @Override
            public int compare(ProductGroup object, ProductGroup t1) {
                return Collator.getInstance().compare(object.getFullName(), t1.getFullName());
            }
        };
        // Orders by the order field first and falls back to BY_NAME on ties, so groups that keep
        // the default Integer.MAX_VALUE sort after numbered ones, alphabetically among themselves.
        new Comparator<ProductGroup>() {
            @Override
            public int compare(ProductGroup object, ProductGroup t1) {
                final int result = object.getOrder() - t1.getOrder();
                if (result == 0)
                    return ProductGroup.BY_NAME.compare(object, t1);
                else
                    return result;
            }
        };
        // sort so the newest issue comes first
        new Comparator<ProductGroup>() {
            // A null group, or one without a latest document, always sorts after the other. The
            // date comparison is written as t1 against object so that the later release date comes
            // first.
            @Override
            public int compare(ProductGroup object, ProductGroup t1) {
                if (object == null || object.getLatestDocument() == null)
                    return 1;
                if (t1 == null || t1.getLatestDocument() == null)
                    return -1;
                final int compareResult = t1.getLatestDocument().getReleaseDate().compareTo(object.getLatestDocument().getReleaseDate());
                if (compareResult == 0)
                    return ProductGroup.BY_NAME.compare(object, t1);
                else
                    return compareResult;
            }
        };
    }

    protected String name, shortName, fullName;
    protected int groupId;
    protected Date picUpdated, avTemplateModified;
    protected String avTemplateUrl;
    /**
     * Stays -1 for a top-level group. Both readFrom and write test it below zero to decide whether
     * properties, products and child groups follow in the stream.
     */
    protected int parentId = -1;
    /**
     * Integer.MAX_VALUE is the default when the JSON gives no order, which places the group last
     * in order-based sorting.
     */
    protected int order = Integer.MAX_VALUE;

	/**
	 * Only the value 1 counts as end-of-life in isEol; any other value is treated as active.
	 */
	protected int eol = 0;

    protected ProductGroup parent = null;

    /**
     * Collects every non-empty sapId of the group's own products, from both JSON and cache
     * loading; duplicates collapse in the set.
     */
    protected Set<String> productCodes = new HashSet<String>();

	protected PrintAbo properties;
	protected Vector<Product> products;

	/**
	 * Keys are product ids in lower case, so every lookup must lower-case its argument first.
	 * Besides the group's products it also holds each document's default product, which is not
	 * added to products.
	 */
	protected HashMap<String, Product> productsByName;

	protected Vector<PdfDocument> documents;
	/**
	 * Holds the document with the latest release date. When dates are equal, the one met first
	 * wins, because the check uses a strict after().
	 */
	protected PdfDocument latestDocument;

	protected Vector<ProductGroup> groups;

	protected int hidden = 0;

	public ProductGroup() {

	}

	/**
	 * Parses a top-level group. Each product is registered with the catalog and indexed by
	 * lower-cased id. Each document is parsed with this group as owner while the latest release is
	 * tracked. A malformed product or document entry is dropped without failing the group, but a
	 * missing groupName, groupId or groupProperties throws JSONException to the caller.
	 */
	public static ProductGroup fromJson(JSONObject json, Catalog catalog) throws JSONException {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        ProductGroup result = new ProductGroup();
		result.name = json.getString("groupName");// groupName
		result.groupId = json.getInt("groupId");

		result.hidden = json.optInt("hidden", 0);

		final JSONObject groupProps = json.getJSONObject("groupProperties");
		result.properties = PrintAbo.fromJson(groupProps);

		result.properties.getFlag("hide", false);

		JSONArray akroProds = json.getJSONArray("products");

		result.products = new Vector<Product>();
		// The map gets twice the product count as its initial capacity, so the expected entries
		// stay under the default load factor without rehashing.
		result.productsByName = new HashMap<String, Product>(akroProds.length() * 2);

		for (int i = 0; i < akroProds.length(); i++) {
			Product prod;
			try {
				prod = Product.fromCatalog(akroProds.getJSONObject(i), result);
				result.productsByName.put(prod.getProductId().toLowerCase(), prod);
				result.products.add(prod);

                // The product is handed to the catalog only after it has been parsed and indexed
                // here. If it throws, it is neither registered nor kept.
                catalog.addProduct(prod);

                if (prod.sapId.length() > 0)
                    result.productCodes.add(prod.sapId);
            } catch (JSONException e) {
				// skip malformed product entries
			}
		}

		JSONArray docs = json.optJSONArray("documents");
		result.documents = new Vector<PdfDocument>();

		if (docs != null) {
			for (int i = 0; i < docs.length(); i++) {
				PdfDocument sub;
				try {
					sub = PdfDocument.fromJson(docs.getJSONObject(i), result, catalog);

					if (result.latestDocument == null || sub.getReleaseDate().after(result.latestDocument.getReleaseDate())) {
						result.latestDocument = sub;
					}

					result.documents.add(sub);

                    PdfDocument f = sub;

                    // Makes a document's default product findable through getProduct and
                    // hasProduct, even though it never enters the products vector.
                    if ( f.getDefaultProduct() != null) {
                        result.productsByName.put(f.getDefaultProduct().getProductId().toLowerCase(), f.getDefaultProduct());
                    }

                } catch (JSONException e) {
					// skip malformed document entries
				}
			}
		}

        result.order = json.optInt("order", Integer.MAX_VALUE);

        JSONObject langs;
        try {
            langs = json.getJSONObject("languages");
        } catch (final Throwable t) {
            langs = new JSONObject();
        }

        result.shortName = json.optString("shortname", null);
        result.fullName = json.optString("fullname", null);
        result.eol = json.optInt("eol", 0);
        try {
            // When the key is absent, an empty string is parsed. That throws, so picUpdated falls
            // back to new Date(0), the epoch, instead of staying null. write depends on picUpdated
            // being non-null.
            String timeStmp = json.has("groupPicUpdate")? json.getString("groupPicUpdate"): "";
            result.picUpdated = sdf.parse(timeStmp);
        }
        catch (final Exception ex) {
            result.picUpdated = new Date(0);
        }

        try {
            final String pinText = json.optString("avTemplateZipModified");
            result.avTemplateModified =  sdf.parse(pinText);

        }
        catch (final Exception ex) {
            result.avTemplateModified = null;
        }

        // The URL is picked in three steps: the Android key first; on a secure build, the other
        // platform key overrides it and keeps the Android value as its default; if both are
        // absent, the generic zip URL is used.
        result.avTemplateUrl = json.optString("avTemplateZipAndroidUrl", null);
        if (App.getInstance().isSecureBuild())
            result.avTemplateUrl = json.optString("avTemplateZipKindleUrl", result.avTemplateUrl);

        if (result.avTemplateUrl == null)
            result.avTemplateUrl = json.optString("avTemplateZipUrl", null);

        try {
            // A missing "groups" key throws here and leaves groups null. If a child fails partway
            // through, groups keeps the children parsed before it.
            final JSONArray childGroups = json.getJSONArray("groups");

            result.groups = new Vector<ProductGroup>();

            for (int i=0; i<childGroups.length(); i++) {
                final JSONObject grp = childGroups.getJSONObject(i);
                final ProductGroup subGrp = ProductGroup.fromSubJson(grp, result, catalog);
                result.groups.add(subGrp);
            }
        }
        catch (final JSONException ex) {
        }

		return result;

    }

	/**
	 * Parses a child group; it shares the parent's properties and products.
	 */
	public static ProductGroup fromSubJson(JSONObject json, ProductGroup parent, Catalog catalog) throws JSONException {

		// Child groups read no products or properties of their own. They reuse the parent's
		// instances, so changes through either group show in both.
		ProductGroup result      = new ProductGroup();
		result.parent            = parent;

		result.name              = json.getString("groupName");// groupName
		result.groupId           = json.getInt("groupId");
		result.hidden            = json.optInt("hidden", 0);
		result.properties        = parent.properties;

		result.parentId          = parent.groupId;

		// Only the product vector is shared. productsByName and productCodes are not filled in for
		// a child group.
		result.products          = parent.products;

		final JSONArray docs     = json.optJSONArray("documents");
		result.documents         = new Vector<PdfDocument>();

		if (docs != null) {
			for (int i=0; i<docs.length(); i++) {
				PdfDocument sub;
				try {
					sub = PdfDocument.fromJson(docs.getJSONObject(i), result, catalog);

					if (result.latestDocument == null || sub.getReleaseDate().after(result.latestDocument.getReleaseDate())) {
						result.latestDocument = sub;
					}
					result.documents.add(sub);
				} catch (JSONException e) {
					// skip malformed document entries
				}
			}
		}

		result.order = json.optInt("order", Integer.MAX_VALUE);

		result.shortName = json.optString("shortname", null);
		result.fullName  = json.optString("fullname", null);
		result.eol       = json.optInt("eol", 0);
		try {
			String timeStmp = json.has("groupPicUpdate")? json.getString("groupPicUpdate"): "";
			result.picUpdated = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(timeStmp);
		}
		catch (final Exception ex) {
			result.picUpdated = new Date(0);
		}

		return result;
	}

	/**
	 * Resolves ids through the current app state's catalog. Ids that are not found, and any
	 * exception during lookup, are skipped, so the result can be shorter than the input but is
	 * never null.
	 */
	public static ArrayList<ProductGroup> getByIds(List<Integer> groupIds) {
		final ArrayList<ProductGroup> result = new ArrayList<ProductGroup>();
		if (groupIds != null) {
			for (final Integer gid: groupIds) {
                try {
				    if (App.getInstance().getState() != null && App.getInstance().getState().getCatalog().getIssue(gid) != null)
					    result.add(App.getInstance().getState().getCatalog().getIssue(gid));
                }
                catch (final Throwable t) {

                }
			}
		}
		return result;
	}

	public static ArrayList<Integer> toIds(List<ProductGroup> groups) {
		final ArrayList<Integer> result = new ArrayList<Integer>();
		if (groups != null) {
			for (final ProductGroup grp: groups) {
				result.add(grp.getGroupId());
			}
		}
		return result;
	}

	/**
	 * Returns the first PROBE_ABO product in list order. With isAvail true it must also be
	 * available; with false, availability is ignored.
	 */
	public Product findProbe(boolean isAvail) {
		if (products == null || products.isEmpty())
			return null;
		for (Product prod : products) {
			if (prod.getType() == Product.ProductType.PROBE_ABO && (prod.isAvailable() || !isAvail)) {
				return prod;
			}
		}
		return null;
	}

    public PdfDocument findDocumentById(int id) {

		for (int i = 0; i < this.documents.size(); i++) {
			final PdfDocument doc = documents.get(i);
			if (doc.getId() == id)
				return doc;
		}

		return null;

	}

	/**
	 * An explicit article link on the product wins. Otherwise the product id must be known to this
	 * group, and a date of the form yyyy_MM_dd inside that id is parsed and matched exactly
	 * against document release dates.
	 */
	public PdfDocument findDocumentOf(Product prod) {

        if (prod.article != null)
        		return prod.article;

		final String name = prod.getProductId();

        if (!productsByName.containsKey(name.toLowerCase()))
				return null;

		// look for an embedded yyyy_MM_dd date in the product id
		{
			// The replacements turn yyyy_MM_dd into [0-9][0-9][0-9][0-9]_[0-9][0-9]_[0-9][0-9].
			// Because the leading (.*) is greedy, group 2 captures the last date-shaped run in the
			// id; for "mag_2020_01_15" it captures 2020_01_15.
			Pattern p = Pattern.compile("(.*)(" + "yyyy_MM_dd".replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]") + ")(.*)");

			Matcher m = p.matcher(name);

			// A parse failure, or a date with no document, is swallowed, and the loop goes on to
			// the next match before the method returns null.
			while (m.find()) {
				try {
					String dateString       = m.group(2);
					SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd");
					Date result             = format.parse(dateString);
					PdfDocument doc         = findDocumentByDate(result);
					if (doc != null)
						return doc;
				}
				catch (Throwable t) {
					// empty
				}
			}
		}

        return null;
	}

	/**
	 * Runs only for ids known to this group. It scans from the end of the documents vector toward
	 * the start, so the highest index that matches wins.
	 */
	public PdfDocument findDocumentByName(final String name) {

        if (name != null && productsByName.containsKey(name.toLowerCase())) {

            for (int i = this.documents.size() - 1; i >= 0; i--) {
                final PdfDocument f = documents.get(i);
                // The release date formatted with DATE_PATTERN_FORMAT is used as a regular
                // expression, and the whole product id must match it.
                if (name.matches(PdfDocument.DATE_PATTERN_FORMAT.format(f.getReleaseDate()))) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Needs exact equality of Date values, down to the millisecond. A document on the same day at
     * another time does not match.
     */
    public PdfDocument findDocumentByDate(Date date) {
		for (int i = 0; i < this.documents.size(); i++) {
			final PdfDocument f = documents.get(i);
			if (!f.getReleaseDate().equals(date))
				continue;
			else
				return f;
		}
		return null;
	}

	public Date getAvTemplateModified() {
        return avTemplateModified;
    }

	/**
	 * Reads fields in exactly the order write emits them and rejects any version other than 3. The
	 * latest document is restored by its id, since only that id was stored. A top-level group then
	 * reads its properties JSON, its products and its child groups. Each child is given this
	 * group's properties and products before its own readFrom runs.
	 */
	public void readFrom(DataInput in) throws Throwable {
		int version = in.readInt();
		if (version != 3)
			throw DataCache.olderVersionError;

		name = in.readUTF();
		shortName = in.readUTF();
		// "nUlL" is the sentinel write uses for a null string, because writeUTF cannot store null.
		if (shortName.equals("nUlL"))
			shortName = null;
		fullName = in.readUTF();
		if (fullName.equals("nUlL"))
			fullName = null;

		groupId = in.readInt();
		parentId = in.readInt();
		order = in.readInt();
		picUpdated = new Date(in.readLong());
		int latestDocId = in.readInt();

		eol  = in.readInt();
		hidden = in.readInt();

		final long time = in.readLong();
		// Long.MIN_VALUE is the sentinel for a missing template timestamp and maps back to null.
		if (time == Long.MIN_VALUE)
			avTemplateModified = null;
		else
			avTemplateModified = new Date(time);

		avTemplateUrl = in.readUTF();
		if (avTemplateUrl.equals("nUlL"))
			avTemplateUrl = null;

		int docCount = in.readInt();
		documents = new Vector<PdfDocument>();
		for (int i = 0; i < docCount; i++) {
			PdfDocument doc = new PdfDocument(this);
			doc.readFields(in);
			documents.add(doc);

			if (doc.getId() == latestDocId)
				latestDocument = doc;
		}

		if (parentId < 0) {
			String jsonString = in.readUTF();

			properties = PrintAbo.fromJson(new JSONObject(jsonString));
			int prodcount = in.readInt();
			products = new Vector<Product>();
			productsByName = new HashMap<String, Product>(prodcount * 2);

			for (int i = 0; i < prodcount; i++) {
				final Product prod = new Product(this, null);
				prod.readFrom(in);
				productsByName.put(prod.getProductId().toLowerCase(), prod);
				products.add(prod);
                if (prod.sapId.length() > 0)
                    productCodes.add(prod.sapId);
            }

			int grpCount = in.readInt();
			// A negative count means the groups vector was null when written, which is different
			// from an empty list.
			if (grpCount < 0) {
				groups = null;
			}
			else {
				groups = new Vector<ProductGroup>();
				for (int i = 0; i < grpCount; i++) {
					ProductGroup grp = new ProductGroup();
					grp.parent = this;
					grp.properties = properties;
					grp.products = products;
					grp.readFrom(in);
					groups.add(grp);
				}
			}
		}

		getProperties().getFlag("hide", false);

	}

	/**
	 * Version 3 is written first, and the field order must stay in step with readFrom. Adding or
	 * reordering a field needs a matching change there and a new version number. Documents are
	 * written as summaries, which readFrom reads back through readFields.
	 */
	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(3); // width = 4 bytes
		out.writeUTF(name);
		out.writeUTF(shortName == null ? "nUlL" : shortName);
		out.writeUTF(fullName  == null ? "nUlL" : fullName);

		out.writeInt(groupId); // width = 4 bytes
		out.writeInt(parentId); // 4
		out.writeInt(order); // 4
		out.writeLong(picUpdated.getTime()); // 8
		// -1 is written when there is no latest document. readFrom then finds no document with
		// that id and leaves latestDocument null.
		out.writeInt(latestDocument == null ? -1 : latestDocument.getId()); //width = 4

		out.writeInt(eol);                   // 4
		out.writeInt(hidden);                // 4

		out.writeLong(avTemplateModified == null? Long.MIN_VALUE : avTemplateModified.getTime()); // 8
		out.writeUTF(avTemplateUrl == null? "nUlL" : avTemplateUrl);

		int count = documents.size();
		out.writeInt(count); // 4
		for (int i = 0; i < count; i++) {
			documents.get(i).writeSummary(out);
		}

		// Child groups stop here. Their properties and products are written once by the parent,
		// and readFrom restores them by sharing.
		if (parentId < 0) {
			out.writeUTF(properties.toJsonString());
			count = products.size();
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				products.get(i).write(out);
			}

			if (groups != null)
				count = groups.size();
			else
				count = -1;
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				groups.get(i).write(out);
			}
		}
	}

	/**
	 * The argument is lower-cased to match the map keys. A null argument throws
	 * NullPointerException.
	 */
	public Product getProduct(String produktId) {
		return productsByName.get(produktId.toLowerCase());
	}

	/**
	 * Tries the product's article link first, then the release-date pattern lookup. Unlike
	 * findDocumentOf, it never parses a date out of the id.
	 */
	public PdfDocument getDocumentOf(Product p) {
        if (p.article != null)
            return p.article;
        PdfDocument fromCache = findDocumentByName(p.getProductId());
        if (fromCache != null)
            return fromCache;

        return null;
	}

	/**
	 * Prefers the earliest document released on or after the date. Only when none exists does it
	 * take the latest one before it. An exact match ends the scan. For a date at day 10 with
	 * documents at days 5, 12 and 15, the fits are -5, 2 and 5. The start is -5, it moves to 2,
	 * and 5 is rejected, so the day-12 document is returned.
	 */
	public PdfDocument findClosestDocument(Date date) {
		if (documents.isEmpty())
			return null;

		PdfDocument bestMatch = documents.firstElement();
		long bestFit = bestMatch.getReleaseDate().getTime() - date.getTime();
		for (int i = 0; i < documents.size(); i++) {
			final PdfDocument doc = documents.get(i);
			final long fit = doc.getReleaseDate().getTime() - date.getTime();
			// When bestFit is negative, any larger fit replaces it, including a positive one. When
			// the fit is positive, only a smaller positive fit replaces it, so a future document
			// is never given up for a past one.
			if (bestFit < 0 && fit > bestFit || fit > 0 && fit < bestFit) {
				bestFit = fit;
				bestMatch = doc;
			}
			if (doc.getReleaseDate().equals(date)) {
				bestMatch = doc;
				break;
			}
		}

		return bestMatch;
	} // findClosestDocument

	/**
	 * @return the shortName
	 */
	public String getShortName() {
		return shortName;
	}

	/**
	 * @return the documents
	 */
	public Vector<PdfDocument> getDocuments() {
		return documents;
	}

    public boolean hasProduct(final String prodcutName) {
        return productsByName.containsKey(prodcutName.toLowerCase());
    }

	/**
	 * @return the fullName
	 */
	public String getFullName() {
		return fullName;
	}

	/**
	 * @return the groupId
	 */
	public int getGroupId() {
		return groupId;
	}

	/**
	 * @return the latest document
	 */
	public PdfDocument getLatestDocument() {
		return latestDocument;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the order
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * @return the parent
	 */
	public ProductGroup getParent() {
		return parent;
	}

	/**
	 * @return the parentId
	 */
	public int getParentId() {
		return parentId;
	}

	/**
	 * A top-level group returns its own id, while a child group returns its parent's id.
	 */
	public int getEffectiveId() {
		return parentId < 0? groupId : parentId;
	}

	/**
	 * Returns the group itself when it has no parent. Otherwise it returns the direct parent,
	 * going up one level only.
	 */
	public ProductGroup getRoot() {
        if (parent == null)
            return this;
        else
            return parent;
    }


	/**
	 * @return the products
	 */
	public Vector<Product> getProducts() {
		return products;
	}

    /**
     * Works on a copy, so the shared products vector is never changed. Each product that is not
     * available, or whose id App.containsId reports, is removed.
     */
    public Vector<Product> getAvailableProducts() {
        Vector<Product> copy = new Vector<Product>(products);
        for (final Iterator<Product> it = copy.iterator(); it.hasNext(); ) {
            Product prod = it.next();
        	if (!prod.isAvailable() || App.getInstance().containsId(prod.getProductId()))
                it.remove();
        }

        return copy;
    }

	/**
	 * @return the properties
	 */
	public PrintAbo getProperties() {
		return properties;
	}

	/**
	 * @return the avTemplateUrl
	 */
	public String getAvTemplateUrl() {
		return avTemplateUrl;
	}

	/**
	 * @return the groups
	 */
	public Vector<ProductGroup> getGroups() {
		return groups;
	}

	public boolean isEol() {
		return eol == 1;
	}


}
