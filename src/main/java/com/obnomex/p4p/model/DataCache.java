/*
 * Keeps a single process-wide cache of downloaded model objects in numbered slots, backed by the
 * storage of IndexedCache, together with the modification dates stored next to them. Each load
 * method checks the in-memory SparseArray, reads the slot's stored string or bytes when needed,
 * rebuilds the object and remembers it. On any failure it deletes the stored slot and, for most
 * types, resets the matching date. save writes every remembered object back to its slot, as raw
 * text for four JSON-backed types and through BinaryWritable.write for the rest, then persists
 * through the superclass. load restores the dates and can swap the singleton when the stored
 * language differs from the cache's key suffix.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ForegroundTracker;
import com.obnomex.util.IndexedCache;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** class to access all cached data and their modification dates */
public class DataCache extends IndexedCache {

	public static final Throwable olderVersionError = new IllegalArgumentException("cached data in older version");

	/** interface that has to implement by classes that can be cached */
	public interface BinaryWritable {
		/**
		 * @throws IOException
		 *             on write error
		 */
		void write(DataOutput out) throws IOException;
	}

	/**
	 * initializes cache
	 * 
	 * @param prefix
	 *            first part of the cache key
	 * @param suffix
	 *            second part of the cache key
	 * @param initalData
	 *            initial data
	 */
	public static void initialize(String prefix, String suffix, byte[] initalData) {
		// Replaces any existing singleton. getInstance returns null until this has been called
		// once.
		instance = new DataCache(prefix, suffix, initalData);
	}

	private static DataCache instance = null;

	/**
	 * @return {@link DataCache} instance
	 */
	public static DataCache getInstance() {
		return instance;
	}

	/**
	 * Each date mirrors a timestamp string kept in its own slot and holds new Date(0) when that
	 * string is missing or unparsable.
	 */
	private Date settingsDate;

	private Date newsDate;

	private Date feedbackDate;

	private Date aboDate;

	private Date pushDate;

	private Date bundleDate;

	private boolean loaded = false;

	protected DataCache(String prefix, String suffix, byte[] initialData) {
		// The store key is the md5 of "prefix.suffix", so a different suffix opens a different
		// store. The initial bytes are kept so isSameKey can build a replacement cache.
		super(App.getInstance().getApplicationContext(), com.obnomex.p4p.DeviceIdentity.md5(prefix + "." + suffix), initialData);
		this.prefix = prefix;
		this.bytes = initialData;
		this.suffix = suffix;
	}

	public AdvertisementList loadAdvertisements() {
		// Unlike most loaders, this one does not check memory first. Every call re-reads slot 3
		// and replaces the remembered object. A parse failure deletes the stored string.
		long msec = System.currentTimeMillis();
		try {
			String json = readString(3);
			if (json == null) {
				return null;
			}
			AdvertisementList ad = AdvertisementList.fromJson(json);
			if (ad != null) {
				entries.put(3, ad);
			}
			return ad;

		} catch (Throwable t) {
			removeString(3);
			return null;
		}
	}

	public ForegroundTracker loadForegroundTracker() {
		// check cache..
		ForegroundTracker trk = (ForegroundTracker) entries.get(10);
		if (trk != null) {
			return trk;
		}

		long msec = System.currentTimeMillis();
		try {
			DataInputStream in;
			in = readData(10);
			if (in != null) {
				trk = new ForegroundTracker();
				trk.readFrom(in);

				// store for next hit..
				entries.put(10, trk);
			}
			return trk;
		} catch (Throwable t) {
			// Unreadable data is deleted, and setFeedbackDate(null) clears the date in slot 11.
			// The parse of null throws, so the date becomes the epoch.
			removeData(10);
			setFeedbackDate(null);
			return null;
		}
	}

	public IssueList loadIssues(Catalog catalog) {
		long msec = System.currentTimeMillis();
		try {
			String serializedList = readString(5);
			if (serializedList == null) {
				return null;
			}
			IssueList lst = IssueList.parse(serializedList, catalog);
			if (lst != null) {
				entries.put(5, lst);
			}
			return lst;
		} catch (Throwable t) {
			removeString(5);
			return null;
		}
	}

	public ServerConfig loadServerConfig() {
		// Same memory-then-storage pattern as the tracker. A failure removes slot 4 and clears the
		// settings date.
		ServerConfig cfg = (ServerConfig) entries.get(4);
		if (cfg != null) {
			return cfg;
		}
		long msec = System.currentTimeMillis();
		try {
			DataInputStream in;
			in = readData(4);
			if (in != null) {
				cfg = new ServerConfig();
				cfg.readFrom(in);
				entries.put(4, cfg);
			}
			return cfg;
		} catch (Throwable t) {
			removeData(4);
			setSettingsDate(null);
			return null;
		}
	}

	public AppConfig loadAppConfig() {
		// The string in slot 14 is the raw JSON that save took from getRawJson, rebuilt here
		// through AppConfig.fromString.
		AppConfig cfg = (AppConfig) entries.get(14);
		if (cfg != null) {
			return cfg;
		}
		long msec = System.currentTimeMillis();
		try {
			String json = readString(14);
			if (json == null) {
				return null;
			}
			cfg = AppConfig.fromString(json);
			if (cfg != null) {
				entries.put(14, cfg);
			}
			return cfg;
		} catch (Throwable t) {
			removeString(14);
			return null;
		}
	}

	public CategoryList loadCategories() {
		CategoryList cfg = (CategoryList) entries.get(12);
		if (cfg != null) {
			return cfg;
		}
		long msec = System.currentTimeMillis();
		try {
			DataInputStream in;
			in = readData(12);
			if (in != null) {
				cfg = new CategoryList();
				cfg.readFrom(in);
				entries.put(12, cfg);
			}
			return cfg;
		} catch (Throwable t) {
			removeData(12);
			setCategoriesDate(null);
			return null;
		}
	}

	public Catalog loadCatalog() {

		Catalog ca = (Catalog) entries.get(2);
		if (ca != null) {
			return ca;
		}

		long msec = System.currentTimeMillis();
		try {
			DataInputStream in;
			in = readData(2);
			if (in != null) {
				ca = new Catalog();
				ca.readFrom(in);
				entries.put(2, ca);
			}
			return ca;
		} catch (Throwable t) {
			removeData(2);
			setCatalogDate(null);
			return null;
		}
	}

	/**
	 * loads the cached product catalog
	 * 
	 * @return loaded catalog
	 */
	public ProductCatalog loadProducts() {

		// Like loadAdvertisements, this always reads from storage. A failure also clears the date
		// of slot 16, which getProductsDate reports.
		long msec = System.currentTimeMillis();
		try {
			String json = readString(15);
			if (json == null) {
				return null;
			}
			ProductCatalog prod = ProductCatalog.parse(json);
			if (prod != null) {
				entries.put(15, prod);
			}
			return prod;
		} catch (Throwable t) {
			removeString(15);
			setProductsDate(null);
			return null;
		}
	}

	/**
	 * Slot number to remembered object. save writes each value back to the same slot number that
	 * the load methods read.
	 */
	private SparseArray<BinaryWritable> entries = new SparseArray<BinaryWritable>();

	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private String prefix;

	private byte[] bytes;

	private String suffix;

	public void putCatalog(Catalog obj) {
		entries.put(2, obj);
	}

	public void putAdvertisements(AdvertisementList obj) {
		entries.put(3, obj);
	}

	public void putForegroundTracker(ForegroundTracker obj) {
		entries.put(10, obj);
	}

	public void putIssues(IssueList obj) {
		entries.put(5, obj);
	}

	public void putServerConfig(ServerConfig obj) {
		entries.put(4, obj);
	}

	public void putAppConfig(AppConfig obj) {
		// Only configs reporting isValid are remembered, and therefore only they are written by
		// save.
		if (obj.isValid()) {
			entries.put(14, obj);
		}
	}

	public void putProducts(ProductCatalog obj) {
		entries.put(15, obj);
	}

	public void putCategories(CategoryList obj) {
		entries.put(12, obj);
	}

	public boolean isSameKey(String newsuffix) {
		// A non-null, different suffix replaces the singleton with a new cache for the same prefix
		// and initial bytes and returns false. This object is not changed, so callers must fetch
		// getInstance again. Otherwise the result is whether this cache has finished a load.
		if (newsuffix != null && !newsuffix.equals(suffix)) {
			instance = new DataCache(prefix, newsuffix, bytes);
			return false;
		}
		return loaded;
	}

	@SuppressWarnings("unused")
	@Override
	public synchronized boolean load() {
		long msec = System.currentTimeMillis();
		// The superclass result is true when its storage reports a change. Only on false is the
		// language key checked, which may swap the singleton.
		boolean modified = super.load();

		// switch the cache if its key changed
		if (!modified) {
			// The key is checked against the device's stored language only when the store reported
			// no change.
			modified = isSameKey(com.obnomex.p4p.DeviceIdentity.getInstance().getStoredLanguage());
		}

		try {
			// Each date slot is parsed independently. A missing slot makes readString yield
			// nothing parseable, and that date alone becomes the epoch.
			versionDate = sdf.parse(readString(6));
		} catch (Throwable t) {
			versionDate = new Date(0);
		}

		try {
			settingsDate = sdf.parse(readString(8));
		} catch (Throwable t) {
			settingsDate = new Date(0);
		}

		try {
			newsDate = sdf.parse(readString(13));
		} catch (Throwable t) {
			newsDate = new Date(0);
		}

		try {
			feedbackDate = sdf.parse(readString(11));
		} catch (Throwable t) {
			feedbackDate = new Date(0);
		}

		try {
			aboDate = sdf.parse(readString(7));
		} catch (Throwable t) {
			aboDate = new Date(0);
		}

		try {
			pushDate = sdf.parse(readString(9));
		} catch (Throwable t) {
			pushDate = new Date(0);
		}

		try {
			bundleDate = sdf.parse(readString(16));
		} catch (Throwable t) {
			bundleDate = new Date(0);
		}

		// Set after the dates are read, so a later isSameKey with the same key returns true.
		loaded = true;
		return modified;
	}

	@Override
	public synchronized boolean save() {
		try {
			long msec = System.currentTimeMillis();
			// Four JSON-backed types are stored as their source text in fixed slots. For example,
			// an AppConfig goes to slot 14 via getRawJson, and its write method is not used.
			for (int i = 0; i < entries.size(); i++) {
				BinaryWritable bw = entries.valueAt(i);
				String str;
				if (bw instanceof AdvertisementList) {
					str = ((AdvertisementList) bw).getJson();
					writeString(3, str);
				} else if (bw instanceof IssueList) {
					str = ((IssueList) bw).getSerialized();
					writeString(5, str);
				} else if (bw instanceof AppConfig) {
					str = ((AppConfig) bw).getRawJson();
					writeString(14, str);
				} else if (bw instanceof ProductCatalog) {
					str = ((ProductCatalog) bw).getJson();
					writeString(15, str);
				} else {
					// Other types serialize through BinaryWritable.write into a byte array stored
					// under the entry's own slot key.
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					bw.write(dos);
					writeData(entries.keyAt(i), bos.toByteArray());
				}

			}
			return super.save();
		} catch (Throwable t) {
			// Any exception from an entry or from super.save yields false, and super.save is
			// skipped if an entry fails first.
			return false;
		}
	}

	private Date versionDate;

	public Date getAboDate() {
		return aboDate;
	}

	/**
	 * Backed by bundleDate and slot 16, the same pair that setProductsDate writes and load reads.
	 */
	public Date getProductsDate() {
		return bundleDate;
	}

	public Date getFeedbackDate() {
		return feedbackDate;
	}

	/**
	 * Backed by newsDate and slot 13, which setCategoriesDate writes.
	 */
	public Date getCategoriesDate() {
		return newsDate;
	}

	public Date getPushDate() {
		return pushDate;
	}

	public Date getSettingsDate() {
		return settingsDate;
	}

	/**
	 * Backed by versionDate and slot 6, which setCatalogDate writes.
	 */
	public Date getCatalogDate() {
		return versionDate;
	}

	public void setAboDate(String date) {
		// Each setter parses the string first and stores the original text only if parsing
		// succeeds. Example: setAboDate(null) throws inside parse, so aboDate becomes the epoch
		// and slot 7 is removed.
		try {
			aboDate = sdf.parse(date);
			writeString(7, date);
		} catch (Exception e) {
			aboDate = new Date(0);
			removeString(7);
		}
	}

	public void setProductsDate(String date) {
		try {
			bundleDate = sdf.parse(date);
			writeString(16, date);
		} catch (Exception e) {
			bundleDate = new Date(0);
			removeString(16);
		}
	}

	public void setFeedbackDate(String date) {
		try {
			feedbackDate = sdf.parse(date);
			writeString(11, date);
		} catch (Exception e) {
			feedbackDate = new Date(0);
			removeString(11);
		}
	}

	public void setCategoriesDate(String date) {
		try {
			newsDate = sdf.parse(date);
			writeString(13, date);
		} catch (Exception e) {
			newsDate = new Date(0);
			removeString(13);
		}
	}

	public void setPushDate(String date) {
		try {
			pushDate = sdf.parse(date);
			writeString(9, date);
		} catch (Exception e) {
			pushDate = new Date(0);
			removeString(9);
		}
	}

	public void setSettingsDate(String date) {
		try {
			settingsDate = sdf.parse(date);
			writeString(8, date);
		} catch (Exception e) {
			settingsDate = new Date(0);
			removeString(8);
		}
	}

	public void setCatalogDate(String date) {
		try {
			versionDate = sdf.parse(date);
			writeString(6, date);
		} catch (Exception e) {
			versionDate = new Date(0);
			removeString(6);
		}
	}

}
