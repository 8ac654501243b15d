/*
 * Models one catalog issue, built from a JSON record by fromJson or restored from binary data in
 * one of two layouts: the full record written by write and read by readFields, or the shorter
 * summary written by writeSummary and read by fromStream. Getters derive cover, thumbnail, zip and
 * CDN URLs from the group and issue ids through format strings in AppConfig. A static Resolver,
 * when set, replaces the stored pdf size and issue zip name. The shared static date formatters and
 * calendar are guarded by synchronizing on them.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.util.ByteFormat;
import com.obnomex.util.download.ZipDirectory;
import com.obnomex.util.marker.Marker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfDocument implements Marker, DataCache.BinaryWritable {
	
	
	/**
	 * Parses the pdf_update, media_json_update and media_update timestamps; SimpleDateFormat keeps
	 * parse state, so each use here holds its lock.
	 */
	private static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	
	
	/**
	 * Both parses and formats release_date_full strings; callers synchronize on it for the same
	 * reason.
	 */
	protected static SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat(
			"dd/MM/yy");
	
	/**
	 * Shared scratch calendar for deriving year and month; setTime and both get calls stay inside
	 * one synchronized block so another thread cannot reset the time between them.
	 */
	private static Calendar CALENDAR = Calendar.getInstance();
	
	/** format: {@link AppConfig#datePattern} **/
	public final static SimpleDateFormat DATE_PATTERN_FORMAT = new SimpleDateFormat(AppConfig.datePattern);
	
	/** Regular expression for the date format {@link AppConfig#datePattern}, used to tell date-bound product ids apart **/
	public static final String DATE_PATTERN_REGEX = AppConfig.datePattern.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");
	
	
	
	//==
	
	/** Supplies the pdf size and issue zip name in place of the stored values when set. */
	public interface Resolver {
		
		/**
		 * Returned by getPdfSize in place of the stored pdfSize.
		 */
		public int getPdfSize(PdfDocument doc);
		
		public String getIssueZip(PdfDocument doc);
		
	}
	
	//== [/]
	
	private static Resolver resolver;
	
	
	//==
	
	protected int pages;
	
	
	/**
	 * Stored as 1 for true; isPageByPage tests for exactly 1, so any other value reads as false.
	 */
	protected int pageByPage; //boolean
    protected boolean hasMedia;

    protected int issueId, groupId;
    protected int pdfSize;
    /**
     * -1 means no size was given, both in JSON (the optInt default) and in streams older than
     * compatibility 6.
     */
    protected int issueZipTabletSize = -1;
    protected int issueZipPhoneSize = -1;
    /**
     * -1 when the JSON had no parentId; getRootId then falls back to the document's own id.
     */
    protected int parentId;
    protected long mediaSize;
    protected ProductGroup group;
    protected List<Product> products = new ArrayList<Product>(1);
    /**
     * Chosen while loading; fromJson and readFields pick it by different rules.
     */
    protected Product defaultProduct = null;
    /**
     * String properties from the JSON, plus the categories array kept as JSON text under a fixed
     * key.
     */
    protected HashMap<String, String> properties = new HashMap<String, String>(1);
    protected String filetype, releaseDateFullStr, compression, issueZip,issueZipTablet,issueZipPhone, name;
    protected Date pdfUpdate, mediaJsonUpdate, mediaUpdate, releaseDateFull, endDateFull;
    /**
     * Derived from releaseDateFull through the calendar; month is zero-based as in Calendar.MONTH.
     */
    protected int year, month;
    
    /**
     * 1 lets getPdfUrl build a CDN URL; any other value makes it return null.
     */
    protected int akamai = 0; //boolean
    
    protected int hidden = 0; //boolean
    
    
    /**
     * When non-empty, getCoverUrl returns this unchanged instead of building a URL.
     */
    protected String cover = "";
    
    
    protected int isLocalIssue = 0;
    
	
	//=======[ SortingPdfDocs ]==========//
	
	static {
		new Comparator<PdfDocument>() {
			Collator collator = ByteFormat.getCollator();
			@Override
			public int compare(PdfDocument x1, PdfDocument x2) {
				return collator.compare(x1.getName(), x2.getName());
			}
		};
		
		new Comparator<PdfDocument>() {
			Collator collator = ByteFormat.getCollator();
			@Override
			public int compare(PdfDocument x1, PdfDocument x2) {
				return collator.compare(x1.getGroup().getName(), x2.getGroup().getName());
			}
		};
	}
	
	/**
	 * Newest release date first; every compared document needs a non-null release date.
	 */
	public static Comparator<PdfDocument> DATE_DESC_COMPARATOR = new Comparator<PdfDocument>() {
		@Override
		public int compare(PdfDocument x1, PdfDocument x2) {
            
			return x2.getReleaseDate().compareTo(x1.getReleaseDate());
		}
	};
	
	/**
	 * Ascending by issue id, computed as the difference of the two ids.
	 */
	public static Comparator<PdfDocument> ID_ASC_COMPARATOR = new Comparator<PdfDocument>() {
		@Override
		public int compare(PdfDocument x1, PdfDocument x2) {
			return x1.issueId - x2.issueId;
		}
	};
	
	
	
	//======================================//
	
	public PdfDocument() {
	}
	
	/**
	 * Links the document to its group up front, so getGroup needs no catalog lookup.
	 */
	PdfDocument(ProductGroup group) {
		this.group = group;
	}
	
	/**
	 * Required keys (id, groupId, filetype, media_size, compression, hasMedia, pdf_size,
	 * issue_zip) throw JSONException when absent; optional ones fall back to defaults and
	 * timestamps to the epoch. The catalog receives the document before endDateFull and tags are
	 * filled in.
	 */
	public static PdfDocument fromJson(JSONObject o, ProductGroup group, Catalog catalog) throws JSONException {
		PdfDocument result = new PdfDocument();
		result.group = group;
		result.issueId = o.getInt("id");
		result.groupId = o.getInt("groupId");
		result.filetype = o.getString("filetype");
		result.mediaSize = o.getInt("media_size");

		// A missing or unparseable timestamp becomes the epoch, so later getTime calls and merges
		// do not meet null.
		try { synchronized (DATE_TIME_FORMAT) { result.pdfUpdate = DATE_TIME_FORMAT.parse(o.getString("pdf_update")); } } 
		catch (Exception e) { result.pdfUpdate = new Date(0); }
		
		try { synchronized (DATE_TIME_FORMAT) { result.mediaJsonUpdate = DATE_TIME_FORMAT.parse(o.getString("media_json_update")); } } 
		catch (Exception e) { result.mediaJsonUpdate = new Date(0); }

		try { result.parentId = o.getInt("parentId"); } 
		catch (Exception e) { result.parentId = -1; }
		// The release date falls back in steps: the own dd/MM/yy string, then the parent
		// document's date found through the group's parent, then the epoch with its formatted
		// string.
		try { 
			result.releaseDateFullStr = o.getString("release_date_full");
			synchronized (SHORT_DATE_FORMAT) { result.releaseDateFull = SHORT_DATE_FORMAT.parse(result.releaseDateFullStr); }
		} 
		catch (Exception e) { 
			try {
				// Any failure here, such as no parent group or no document with that parent id,
				// drops through to the epoch case.
				PdfDocument rootDoc = group.getParent().findDocumentById(result
						.getParentId());
				result.releaseDateFullStr = rootDoc.getReleaseDateFullStr();
				result.releaseDateFull = rootDoc.getReleaseDate();
			} catch (Exception e2) {
				
				result.releaseDateFull = new Date(0);
				synchronized (SHORT_DATE_FORMAT) { result.releaseDateFullStr = SHORT_DATE_FORMAT.format(result.releaseDateFull); }
			}
		}
		
		// Year and month must follow the final release date, so this runs after every fallback
		// above.
		synchronized (CALENDAR) {
			CALENDAR.setTime(result.releaseDateFull);
			result.year = CALENDAR.get(Calendar.YEAR);
			result.month = CALENDAR.get(Calendar.MONTH);
		}
		
		result.compression = o.getString("compression");
		result.hasMedia = o.getBoolean("hasMedia");

		try {
			synchronized (DATE_TIME_FORMAT) { result.mediaUpdate = DATE_TIME_FORMAT.parse(o
					.getString("media_update")); }
		} catch (Exception e) {
			result.mediaUpdate = new Date(0);
		}

		result.pdfSize = o.getInt("pdf_size");
		result.issueZip = o.getString("issue_zip");
		result.issueZipPhoneSize = o.optInt("issue_zip_phone_size",-1);
		result.issueZipPhone = o.optString("issue_zip_phone",null);
		
		result.issueZipTabletSize = o.optInt("issue_zip_tablet_size",-1);
		result.issueZipTablet = o.optString("issue_zip_tablet",null);

		if (o.has("name"))
			result.name = o.getString("name");

		// A missing or empty name takes the group's name.
		if (result.name == null || result.name.length() == 0) {
			result.name = group.getName();
		}

		result.pages = o.optInt("pages", 0);
		
		try {
			result.pageByPage = o.getInt("pageByPage");
		} catch (Exception e) {
			result.pageByPage = 0;			
		}
		
		result.akamai = o.optInt("akamai", 0);
		result.hidden = o.optInt("hidden", 0);
		result.cover = o.optString("cover", "");
		result.isLocalIssue = o.optInt("is_local_issue",0);

		JSONArray products = o.optJSONArray("products");
		if(products != null) {
			for(int k = 0; k < products.length();k++) {
				Product pur = Product.fromArticle(products.getJSONObject(k), result);
				result.products.add(pur);
				// Picks the first available product, but any later available single-purchase
				// product replaces it. Example: A available, B and C available single purchases
				// gives C; only A available gives A.
				if((pur.isAvailable() && result.defaultProduct == null) || (pur.isSinglePurchase() && pur.isAvailable())) {
					result.defaultProduct = pur;
				}
			}
		}
		
		JSONObject props = o.optJSONObject("properties");
		if(props != null) {
			for(Iterator<?> iter = props.keys(); iter.hasNext(); ) {
				String propName = iter.next().toString();
				// Each value is read with getString, so every stored property is a string.
				String val = props.getString(propName);
				result.properties.put(propName, val);
			}
		}
		
		JSONArray categories = o.optJSONArray("categories");
		if(categories != null) {
			// Kept as the array's JSON text because the property map holds only strings.
			result.properties.put("specProp_categories_jsonArray", categories.toString());
		}
		
		catalog.addArticle(result);
		
		try { 
			// The timestamp is in seconds; multiplying by 1000 gives the milliseconds Date
			// expects.
			result.endDateFull = new Date(o.getLong("end_date_full_ts")*1000); 
		} 
		catch (Exception e) { result.endDateFull = new Date(0); }
		
		result.tags = o.optString("tags");
		return result;
	}
	
	/**
	 * Joins the ids with commas, e.g. ids 4 and 7 give "4,7"; an empty list gives an empty string.
	 */
	public static String joinIds(List<PdfDocument> list) {
		StringBuilder s = new StringBuilder();
		for(PdfDocument doc : list) {
			s.append(doc.getId()).append(',');
		}
		// Drops the trailing comma left by the loop.
		return s.length() > 0 ? s.substring(0, s.length()-1) : "";
	}
	
	
	
	
	//==========================[ Persistence ]=========================//
	
	public static PdfDocument fromStream(DataInput dr) throws IOException {
		// Reads the summary layout that writeSummary produces, field for field in the same order;
		// the leading compatibility number gates the fields added later, and fields missing from
		// older data keep their defaults.
		PdfDocument result = new PdfDocument();
		int compatibility = 0;
		compatibility = dr.readInt();
		result.issueId = dr.readInt();
		result.groupId = dr.readInt();
		result.parentId = dr.readInt();
		result.pdfSize = dr.readInt();
		result.releaseDateFull = new Date(dr.readLong());
		result.pdfUpdate = new Date(dr.readLong());
		// Year and month are not in the summary, so they are derived from the release date as in
		// fromJson.
		synchronized (CALENDAR) {
			CALENDAR.setTime(result.releaseDateFull);
			result.year = CALENDAR.get(Calendar.YEAR);
			result.month = CALENDAR.get(Calendar.MONTH);
		}
		result.mediaSize = dr.readLong();
		result.filetype = dr.readUTF();
		result.compression = dr.readUTF();
		result.issueZip = dr.readUTF();
		result.mediaJsonUpdate = new Date(dr.readLong());
		result.mediaUpdate = new Date(dr.readLong());
		result.hasMedia = dr.readBoolean();
		result.name = dr.readUTF();
		if (compatibility >= 3) {
			result.hidden = dr.readInt();
		}
		if (compatibility >= 4) {
			result.cover = dr.readUTF();
		}
		if (compatibility >= 5) {
			result.endDateFull = new Date(dr.readLong());
		}
		else result.endDateFull = new Date(0);
		if (compatibility >= 6) {
			result.issueZipPhone = dr.readUTF();
			// An empty string means null here, since writeSummary writes "" for a null zip name.
			if(result.issueZipPhone.equals("")) result.issueZipPhone = null;
			result.issueZipPhoneSize = dr.readInt();

			result.issueZipTablet = dr.readUTF();
			if(result.issueZipTablet.equals("")) result.issueZipTablet = null;
			result.issueZipTabletSize = dr.readInt();
		}
		else {
			result.issueZipPhone = null;
			result.issueZipPhoneSize = -1;
			result.issueZipTablet = null;
			result.issueZipTabletSize = -1;
		}
		
		if (compatibility >= 7) {
			result.isLocalIssue = dr.readInt();
		}
		if (compatibility >= 8) {
			result.tags = dr.readUTF();
			if(result.tags.equals("")) result.tags = null;
		}

		return result;
	}
	
	/**
	 * True for names ending in .1.zip or with .1.zip before a query string, e.g. "x.1.zip" and
	 * "x.1.zip?a=b"; null gives false.
	 */
	public static boolean isLegacyZipName(String fileName) {
	    return fileName != null && (fileName.endsWith(".1.zip") || fileName.contains(".1.zip?"));
	}
	
	
	//==============[ Marker ]===============//
	
	public Product getDefaultProduct() {
		return defaultProduct;
	}
	
	/**
	 * True only when a default product exists and it is a single purchase.
	 */
	public boolean isDefaultProductActive () {
		Product defaultProduct = getDefaultProduct();
		if (defaultProduct == null) {
			return false;
		}
		else return defaultProduct.isSinglePurchase();
	}
	
	
	
	public boolean isAkamai() {
		return this.akamai == 1;
	}
	
	public boolean isHtml() {
		// Throws NullPointerException if filetype is unset, as after the bare constructor.
		return filetype.equals("html");
	}
	
	public boolean isPdf() {
		return filetype.equals("pdf");
	}
	
	/**
	 * Milliseconds since the epoch as text, or an empty string when no update time is set.
	 */
	public String getPdfUpdateTimestamp() {
		if (pdfUpdate != null) {
			return Long.toString(pdfUpdate.getTime());
		} else {
			return "";
		}
	}
	
	public String getPageThumbUrl(int pageNumber) {		
		// thumbUrl takes group id, issue id, issue id again and the page number, in that order.
		return String.format(AppConfig.instance.thumbUrl, groupId, issueId, issueId,
				pageNumber);
	}
	
	public String getProperty(String key) {
		return properties.get(key);
	}
	
	public String getCoverUrl(boolean big) {
		if(this.cover != null && this.cover.length()>0)
			return cover;
		// Big and small covers use different format strings but the same arguments: group id, then
		// issue id twice.
		return big?String.format(AppConfig.instance.coverBigUrl, groupId,
			issueId, issueId) : String.format(AppConfig.instance.coverUrl, groupId,
				issueId, issueId);
	}
	
	
	/**
	 * Copies every field; products and properties get fresh containers so later additions to
	 * either document stay separate, while the Product and Date objects themselves are shared.
	 */
	protected void copyFrom(PdfDocument other) {
		this.issueId = other.issueId;
		this.groupId = other.groupId;
		this.mediaSize = other.mediaSize;
		this.pdfSize = other.pdfSize;
		this.issueZipPhoneSize = other.issueZipPhoneSize;
		this.issueZipTabletSize= other.issueZipTabletSize;
		this.parentId = other.parentId;
		this.group = other.group;
		this.filetype = other.filetype;
		this.releaseDateFullStr = other.releaseDateFullStr;
		this.compression = other.compression;
		this.issueZip = other.issueZip;
		this.issueZipPhone = other.issueZipPhone;
		this.issueZipTablet = other.issueZipTablet;
		this.pdfUpdate = other.pdfUpdate;
		this.mediaJsonUpdate = other.mediaJsonUpdate;
		this.mediaUpdate = other.mediaUpdate;
		this.releaseDateFull = other.releaseDateFull;
		this.year = other.year;
		this.month = other.month;
		this.hasMedia = other.hasMedia;
		this.name = other.name;
		this.pageByPage = other.pageByPage;
		this.pages = other.pages;		
		this.defaultProduct = other.defaultProduct;
		this.products = new ArrayList<Product>(other.products);
		this.properties = new HashMap<String, String>(other.properties);
		this.akamai = other.akamai;
		this.cover = other.cover;
		this.endDateFull = other.endDateFull;
		this.hidden = other.hidden;
		this.isLocalIssue = other.isLocalIssue;
		this.tags = other.tags;
	}
	
	//=======[ Persistence ]=========//

	public void readFields(DataInput dr) throws Throwable {
		// Reads the full layout written by write in exactly the same order; only compatibility 8
		// is accepted, anything else throws the cache's older-version error.
		int compatibility = dr.readInt();
		if (compatibility != 8)
			throw DataCache.olderVersionError;

		issueId = dr.readInt();
		groupId = dr.readInt();
		pdfSize = dr.readInt();
		parentId = dr.readInt();
		mediaSize = dr.readLong();
		int size = dr.readInt();
		for (int i = 0; i < size; i++) {
			// Each product is built with this document and its current group field.
			Product d = new Product(group, this);
			d.readFrom(dr);
				products.add(d);
				// Unlike fromJson, the first available product stays the default even if a later
				// one is a single purchase.
				if (defaultProduct == null && d.isAvailable()) {
					defaultProduct = d;
				}
		}

		filetype = dr.readUTF();
		releaseDateFullStr = dr.readUTF();
		// Marker written by write for a null release date string, turned back into null.
		if(releaseDateFullStr.equals("nUlL")) {
			releaseDateFullStr = null;
		}
		compression = dr.readUTF();
		
		issueZip = dr.readUTF();
		name = dr.readUTF();
		pdfUpdate = new Date(dr.readLong());
		mediaJsonUpdate = new Date(dr.readLong());
		mediaUpdate = new Date(dr.readLong());
		releaseDateFull = new Date(dr.readLong());
		// Year and month are read as stored, not recomputed from the release date.
		year = dr.readInt();
		month = dr.readInt();
		pages = dr.readInt();
		pageByPage = dr.readInt();
		hasMedia = dr.readBoolean();
		akamai = dr.readInt();
		hidden = dr.readInt();
		size = dr.readInt();
		for (int i = 0; i < size; i++) {
			String key = dr.readUTF();
			String value = dr.readUTF();
			properties.put(key, value);
		}
		this.cover = dr.readUTF();
		this.endDateFull = new Date(dr.readLong());
		
		issueZipPhone = dr.readUTF();
		if(issueZipPhone.equals("")) issueZipPhone = null;
		issueZipPhoneSize = dr.readInt();

		issueZipTablet = dr.readUTF();
		if(issueZipTablet.equals("")) issueZipTablet = null;
		issueZipTabletSize = dr.readInt();
		
		isLocalIssue = dr.readInt();
		
		tags = dr.readUTF();
		if(tags.equals("")) tags = null;
		
		
	}

	@Override
	public void write(DataOutput dw) throws IOException {
		// Version tag checked by readFields; changing the field order below means changing it
		// there too.
		dw.writeInt(8);
		dw.writeInt(issueId);
		dw.writeInt(groupId);
		dw.writeInt(pdfSize);
		dw.writeInt(parentId);
		dw.writeLong(mediaSize);
		int size = products.size();
		dw.writeInt(size);

		for (int i = 0; i < size; i++) {
			products.get(i).write(dw);
		}

		dw.writeUTF(filetype);
		// writeUTF cannot take null, so a marker string is written for a missing release date
		// string and readFields maps it back to null.
		dw.writeUTF(releaseDateFullStr == null ? "nUlL" : releaseDateFullStr);
		dw.writeUTF(compression);

		dw.writeUTF(issueZip);
		dw.writeUTF(name);
		// These dates and endDateFull must be non-null; fromJson, fromStream and readFields each
		// set all of them.
		dw.writeLong(pdfUpdate.getTime());
		dw.writeLong(mediaJsonUpdate.getTime());
		dw.writeLong(mediaUpdate.getTime());
		dw.writeLong(releaseDateFull.getTime());
		dw.writeInt(year);
		dw.writeInt(month);
		dw.writeInt(pages);
		dw.writeInt(pageByPage);
		dw.writeBoolean(hasMedia);
		dw.writeInt(akamai);
		dw.writeInt(hidden);

		// Entry order follows the HashMap's iteration; readFields puts each pair back into a map,
		// so order does not matter.
		dw.writeInt(properties.size());
		for (Map.Entry<String, String> e : properties.entrySet()) {
			dw.writeUTF(e.getKey());
			dw.writeUTF(e.getValue());
		}
		dw.writeUTF(cover);
		dw.writeLong(endDateFull.getTime());
		
		// Null zip names and tags are written as empty strings, which the readers turn back into
		// null.
		if(issueZipPhone == null) dw.writeUTF("");
		else dw.writeUTF(issueZipPhone);
		dw.writeInt(issueZipPhoneSize);
		
		if(issueZipTablet == null) dw.writeUTF("");
		else dw.writeUTF(issueZipTablet);
		dw.writeInt(issueZipTabletSize);
		
		dw.writeInt(isLocalIssue);
		
		if(tags == null) dw.writeUTF("");
		else dw.writeUTF(tags);
	}

	

	public String getIdString() {
		return Integer.toString(this.issueId);
	}

	public String getPageZipName(int page) {
		// Fills the page number into the %s slot left by getIssueZipPattern, e.g. page 3 turns
		// ".../abc.%s.zip" into ".../abc.3.zip".
		return String.format(getIssueZipPattern(), Integer.toString(page));
	}	
	
	//======== [Persistence summary]  =======//

	public void writeSummary(DataOutput dw) throws IOException {
		// Summary layout read by fromStream; it carries the same version 8 but omits products,
		// properties, pages, pageByPage, akamai, year, month and releaseDateFullStr.
		dw.writeInt(8);
		dw.writeInt(issueId);
		dw.writeInt(groupId);
		dw.writeInt(parentId);
		dw.writeInt(pdfSize);
		dw.writeLong(releaseDateFull.getTime());
		dw.writeLong(pdfUpdate.getTime());
		dw.writeLong(mediaSize);
		dw.writeUTF(filetype);
		dw.writeUTF(compression);
		dw.writeUTF(issueZip);
		dw.writeLong(mediaJsonUpdate.getTime());
		dw.writeLong(mediaUpdate.getTime());
		dw.writeBoolean(hasMedia);
		dw.writeUTF(name);
		dw.writeInt(hidden);
		dw.writeUTF(cover);
		dw.writeLong(endDateFull.getTime());
		
		if(issueZipPhone == null) dw.writeUTF("");
		else dw.writeUTF(issueZipPhone);
		dw.writeInt(issueZipPhoneSize);
		
		if(issueZipTablet == null) dw.writeUTF("");
		else dw.writeUTF(issueZipTablet);
		dw.writeInt(issueZipTabletSize);
		dw.writeInt(isLocalIssue);
		
		if(tags == null) dw.writeUTF("");
		else dw.writeUTF(tags);
	}
	
	//==========================[ Implementations from here ]================================//
	
	
	public String getEncodedId() {
	    return ZipDirectory.eventNameFor(getId());
	}
	
	public Date getExpireDate() {
		try {
			// The expire_date property holds seconds, converted to milliseconds; a missing or
			// non-numeric value gives null.
			String str = getProperty("expire_date");
			if(str == null) return null;
			long ms = Long.parseLong(str);
			ms *= 1000;
			return new Date(ms);
		} catch (Throwable e) {
		}
		return null;
	}
	
    public String getUpdateStamp() {
        // One stamp made by adding the three update times in milliseconds, so it moves when any
        // single one of them moves.
        return Long.toString(this.pdfUpdate.getTime()+this.mediaJsonUpdate.getTime()+this.mediaUpdate.getTime());
    }

	public boolean hasMedia() {
		return hasMedia;
	}
	
	public boolean isPageByPage() {
		return pageByPage == 1;
	}


	public ProductGroup getGroup() {
		// Looks the group up by groupId in the app's catalog on first call and caches it in the
		// field.
		if (group == null) {
			group = App.getInstance().getState().getCatalog().getIssue(groupId);
		}
		return group;
	}


	public int getGroupId() {
		return groupId;
	}


	public int getId() {
		return issueId;
	}
	
	
	public String getIssueZip() { 
		// A set resolver overrides the stored zip name for every caller of this getter.
		return resolver == null ? issueZip : resolver.getIssueZip(this);
				
	}

	public String getName() {
		return name;
	}
	
	public int getPages() {
		return pages;
	}

	public int getParentId() {
		return parentId;
	}
	
	public int getRootId() {
		// Documents without a parent (parentId -1) are their own root.
		return parentId < 0 ? this.issueId : this.parentId;
	}
	
	public String getPreviewZip() {
		// Null whenever getPdfUrl is null, that is when akamai is not 1 or there is no server
		// config.
		String zipUrl = getPdfUrl();
		if(zipUrl == null) return null;
		return zipUrl + ".preview.zip";
	}
	
	public String getPreviewZipUrl() {
		// Uses the stored issueZip field directly, so a Resolver does not change this URL, unlike
		// getIssueZipUrl.
		return String.format(AppConfig.instance.fileUrl,groupId, issueId, this.issueZip + ".preview.zip");
	}
	
	public int getPdfSize() {
		return resolver == null ? pdfSize : resolver.getPdfSize(this); 
	}
	
	public Date getPdfUpdate() {
		return pdfUpdate;
	}
	
	public String getPdfUrl() {
		if (!isAkamai()) {
			return null;
		}
		
		ServerConfig config = App.getInstance().getState().getServerConfig();
		if (config == null) {
			return null;
		}
		
		// CDN base URL followed by company id, group id, issue id and the resolved zip name.
		return config.getAkamaiUrl() + String.format("published/company/%d/pdfplace/%d/files/%d/%s", 
				config.getCompanyId(), this.groupId, this.getId(), this.getIssueZip());
	}
	

	
	@Override
	public String toString() {
		// On the live stage the default Object text is returned instead of the field dump.
		if(AppConfig.isLiveStage)
			return super.toString();
		
		StringBuilder result = new StringBuilder();
		result.append("PdfDocument [mId=");
		result.append(issueId);
		result.append(", mGroupId=");
		result.append(groupId);
		result.append(", mPdfSize=");
		result.append(pdfSize);
		result.append(", mParentId=");
		result.append(parentId);
		result.append(", mMediaSize=");
		result.append(mediaSize);
		result.append(", mGroup=");
		result.append(group);
		result.append(", mSinglePurchaseProductsPerDoc=");
		result.append(products);
		result.append(", mProps=");
		result.append(properties);
		result.append(", mFiletype=");
		result.append(filetype);
		result.append(", mReleaseDateFullStr=");
		result.append(releaseDateFullStr);
		result.append(", mCompression=");
		result.append(compression);
		result.append(", mIssueZip=");
		result.append(issueZip);
		result.append(", mName=");
		result.append(name);
		result.append(", mPdfUpdate=");
		result.append(pdfUpdate);
		result.append(", mMediaJsonUpdate=");
		result.append(mediaJsonUpdate);
		result.append(", mMediaUpdate=");
		result.append(mediaUpdate);
		result.append(", mReleaseDateFull=");
		result.append(releaseDateFull);
		result.append(", mYear=");
		result.append(year);
		result.append(", mMonth=");
		result.append(month);
		result.append(", mHasMedia=");
		result.append(hasMedia);
		result.append("]");
		return result.toString();
	}
	
	
	
	public String getIssueZipPattern() {
		String name = getIssueZip();
		// Cuts the last four characters, taken to be ".zip", and inserts a %s slot, e.g. "abc.zip"
		// becomes "abc.%s.zip"; names shorter than four characters throw.
		String baseName = name.substring(0, name.length() - 4);
		
		return String.format(AppConfig.instance.fileUrl,groupId, issueId, baseName + ".%s.zip");
	}
	
	public String getIssueZipUrl() {
		return String.format(AppConfig.instance.fileUrl,groupId, issueId, getIssueZip());
	}
	
	public String getPreviewFileName() {
		return Integer.toString(issueId)+".preview.zip";
	}
	
	public Date getReleaseDate() {
		return releaseDateFull;
	}
	
	public String getReleaseDateFullStr(){
		return releaseDateFullStr;
	}
	
	/**
	 * Text from the JSON tags key; null when a stream held an empty string.
	 */
	protected String tags;
	
	//==========//
	
	/**
	 * Returns the default product, else the available single purchase product whose id matches the
	 * release date, else the first available single purchase product whose id is not date-bound.
	 */
	public Product findProduct() {
		Product defaultProduct = getDefaultProduct();
		if (defaultProduct != null) {
			return defaultProduct;
		}
		
		// Searches the whole group's products, not this document's own list.
		List<Product> productList = this.group.getProducts();
		// The release date formatted with the configured pattern is used as a regular expression,
		// so it must match a product id in full.
		String datePatternId = DATE_PATTERN_FORMAT.format(getReleaseDate());
		Product result = null;
		for (Product product : productList) {
			
			if (product.isAvailable() && product.getType() == Product.ProductType.SINGLE_PURCHASE) {
				String productId2 = product.getProductId();
				// An exact date match ends the search at once.
				if (productId2.matches(datePatternId)) {
					result = product;
					break;
				}
				else if (result == null) {
					// Otherwise the first product whose id does not look like any date is kept as
					// a fallback; ids shaped like another date are skipped.
					if (!productId2.matches(DATE_PATTERN_REGEX)) {
						result = product;
					}
				}
			}
		}
		
		return result;
	}

}
