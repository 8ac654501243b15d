/*
 * Turns one application's configuration JSON into an AppConfig that the rest of the app reads
 * through getters, and keeps the source text so DataCache can store it and rebuild it later.
 * fromString parses a whole object, and findByAppId first picks one entry out of an array. Both go
 * through fromJsonObject. That method copies scalar values, turns timestamp strings into Dates and
 * builds the per-country, file, parameter and feedback-email collections. While parsing it also
 * writes the publication id and the offline flag into the app-wide
 * com.obnomex.p4p.AppConfig.instance, so a parse changes global state as well as building the
 * result.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import java.io.DataOutput;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class to represent the app configuration
 * 
 */
@SuppressWarnings("unused")
public class AppConfig implements DataCache.BinaryWritable {

	/**
	 * Resource references for one country, taken from one key of countryPdfPlaceJSON. Only
	 * fromJsonObject sets the fields, and callers get the object through getCountryPlaces.
	 */
	public class CountryPlaces {
		private String zipUrl;
		private String advertisementsJson;
		private String pubPdfPlacesJson;
		private String categoriesJson;
		private String pdfCategoriesJson;
		private String avCategoriesJson;

		public String getAdvertisementsJson() {
			return advertisementsJson;
		}

		public String getAvCategoriesJson() {
			return avCategoriesJson;
		}

		public String getCategoriesJson() {
			return categoriesJson;
		}

		public String getPdfCategoriesJson() {
			return pdfCategoriesJson;
		}

		public String getZipUrl() {
			return zipUrl;
		}
	}

	/**
	 * One named entry of the filesHTML object. It is an inner class because the constructor parses
	 * with the enclosing instance's dateFormat, so it has to be created as cfg.new FileEntry(...).
	 */
	public class FileEntry {
		public final String name;
		public final String url;
		public final Date modified;

		public String getUrl() {
			return url;
		}

		public FileEntry(String name, JSONObject j) throws ParseException {
			this.name = name;
			this.url = j.optString("url", null);
			// A missing or malformed "modified" value makes the constructor throw. fromJsonObject
			// catches that and stops reading further entries.
			this.modified = dateFormat.parse(j.optString("modified", null));
		}
	}

	/**
	 * Returns the first array element whose appId equals the argument, or null if none match.
	 * Elements without an appId key are skipped rather than failing.
	 */
	public static AppConfig findByAppId(String json, String appId) throws JSONException {
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject current = array.getJSONObject(i);
			if (current.has("appId") && current.getString("appId").equals(appId)) {
				// The raw text kept for the match is the element re-serialized by toString, not a
				// slice of the input, so key order and spacing may differ from the source.
				return fromJsonObject(current, current.toString());
			}
		}
		return null;
	}

	/**
	 * initializes from a {@link JSONObject}
	 * 
	 * @param j
	 * @param raw
	 * 
	 * @return instance
	 * 
	 * @throws JSONException
	 */
	private static AppConfig fromJsonObject(JSONObject j, final String raw) throws JSONException {
		// Each "...Update"/"...Modified" timestamp is parsed with this pattern. Any failure,
		// including an empty or missing value, stores new Date(0) instead of aborting, so callers
		// see the epoch as the "unknown" date.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		AppConfig cfg = new AppConfig();

		cfg.rawJson = raw;
		cfg.countryPlaces = new HashMap<String, AppConfig.CountryPlaces>();

		// getString/getInt throw JSONException when a key is absent, which aborts the whole parse.
		// The opt* calls tolerate absence. Changing a key from one kind of call to the other
		// changes which configs are accepted.
		String adtJson = j.getString("advertisementsJSON");
		String adtJsonUpd = cfg.advertisementsModified = j.getString("advertisementsJSONUpdate");
		try {
			cfg.advertisementsUpdated = dateFormat.parse(adtJsonUpd);
		} catch (Throwable e) {
			cfg.advertisementsUpdated = new Date(0);
		}

		cfg.appId = j.getString("appId");

		// optString yields an empty string for a missing key, and parsing that fails, so
		// categoriesUpdated falls back to the epoch.
		String catJson = j.optString("categoriesJSON");
		String catJsonUpd = cfg.categoriesModified = j.optString("categoriesJSONUpdate");
		try {
			cfg.categoriesUpdated = dateFormat.parse(catJsonUpd);
		} catch (Throwable e) {
			cfg.categoriesUpdated = new Date(0);
		}

		String pdfJson = cfg.pdfCategoriesJson = j.getString("pdfCategoriesJSON");
		String pdfJsonUpd = cfg.pdfCategoriesModified = j.getString("pdfCategoriesJSONUpdate");
		try {
			cfg.pdfCategoriesUpdated = dateFormat.parse(pdfJsonUpd);
		} catch (Throwable e) {
			cfg.pdfCategoriesUpdated = new Date(0);
		}

		String avJsonUpd = cfg.avCategoriesModified = j.optString("avCategoriesJSONUpdate");
		try {
			cfg.avCategoriesUpdated = dateFormat.parse(avJsonUpd);
		} catch (Throwable e) {
			cfg.avCategoriesUpdated = new Date(0);
		}

		cfg.companyId = j.getInt("companyId");
		// This global update happens before many required keys are read. A JSONException further
		// down still leaves the publication id changed.
		com.obnomex.p4p.AppConfig.instance.setPublicationId(cfg.companyId);
		// The value is discarded, but getString still throws for a missing key, so companyName is
		// effectively required. The same holds for crashreportURL, minVersion and the other
		// discarded required reads below.
		j.getString("companyName");
		cfg.couponCheck = j.getString("couponCheck");
		j.getString("crashreportURL");
		cfg.appIdUrl = j.getString("getAppIdUrl");
		String minVersion = j.getString("minVersion");

		cfg.paymentsBuyV2 = j.getString("paymentsBuyV2");
		cfg.paymentsList = j.getString("paymentsList");
		cfg.paymentsProbeAbo = j.getString("paymentsProbeAbo");

		String pdfPlacesJsonUpdate = cfg.pdfPlacesModified = j.getString("pdfPlacesJSONUpdate");
		try {
			cfg.pdfPlacesUpdated = dateFormat.parse(pdfPlacesJsonUpdate);
		} catch (Throwable e) {
			cfg.pdfPlacesUpdated = new Date(0);
		}

		String prodJson = cfg.productsJson = j.getString("productsJSON");
		String prodJsonUpdate = cfg.productsModified = j.getString("productsJSONUpdate");
		try {
			cfg.productsUpdated = dateFormat.parse(prodJsonUpdate);
		} catch (Throwable e) {
			cfg.productsUpdated = new Date(0);
		}

		String bundlesJsonUrl = cfg.bundlesJsonUrl = j.optString("bundlesJSONUrl");
		String bundlesJsonModified = cfg.bundlesJsonModified = j.optString("bundlesJSONModified");
		try {
			cfg.bundlesUpdated = dateFormat.parse(bundlesJsonModified);
		} catch (Throwable e) {
			cfg.bundlesUpdated = new Date(0);
		}

		String pdfPlacesJson = j.getString("pubPdfPlacesJSON");
		String pdfPlacesZipUrl = j.getString("pubPdfPlacesJSONZIP");
		String pushServerUrl = cfg.pushServerUrl = j.getString("pushServerUrl");
		j.optBoolean("ratePopup", false);
		String registerDeviceUrl = cfg.registerDeviceUrl = j.getString("registerDeviceUrl");
		int renderTimeout = j.getInt("renderTimeout");
		int topTitleLimit = j.getInt("topTitleLimit");
		String unregisterDeviceUrl = cfg.unregisterDeviceUrl = j.getString("unregisterDeviceUrl");
		String updateText = cfg.updateText = j.getString("updateText");

		// Checking with has() first gives null for an absent key, where optString would give an
		// empty string.
		cfg.impressumUrl = j.has("impressumUrl") ? j.getString("impressumUrl") : null;
		cfg.impressumModified = j.has("impressumModified") ? j.getString("impressumModified") : null;
		cfg.privacyUrl = j.has("privacyUrl") ? j.getString("privacyUrl") : null;
		cfg.privacyModified = j.has("privacyModified") ? j.getString("privacyModified") : null;

		// optJSONObject returns null when filesHTML is missing. keys() then throws inside the try,
		// leaving files as an empty list. If one entry throws, the loop stops and keeps only the
		// entries added before it. Either way files is non-null afterwards.
		cfg.filesJson = j.optJSONObject("filesHTML");
		try {
			cfg.files = new ArrayList<AppConfig.FileEntry>();
			@SuppressWarnings({ "rawtypes" }) Iterator it = cfg.filesJson.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				FileEntry fi = cfg.new FileEntry(key, cfg.filesJson.getJSONObject(key));
				cfg.files.add(fi);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		cfg.setResetFlagUrl = j.getString("setResetFlagUrl");
		cfg.resetAppIdUrl = j.getString("resetAppIdUrl");

		if (j.has("jtsvAboServerUrl")) {
			String jtsvAboServerUrl = j.getString("jtsvAboServerUrl");
		}

		cfg.inAppMsg = j.optBoolean("inAppMsg", false);

		cfg.p4pLifeApiUrl = j.optString("p4plifeApiUrl", null);

		// The map is created even without a "parameters" object. That lets the parameter getters
		// return null for absent keys instead of failing on a null map.
		cfg.parametersMap = new HashMap<String, String>();
		if (j.has("parameters")) {
			JSONObject json = j.getJSONObject("parameters");
			@SuppressWarnings("rawtypes") Iterator it = json.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				String val = json.getString(key);
				cfg.parametersMap.put(key, val);
			}
		}

		// A missing or empty minimum version is replaced by the installed app's own version name.
		// For example, when minAndroidAppVersion is absent, the getter returns the running version
		// rather than null.
		cfg.minAndroidAppVersion = j.optString("minAndroidAppVersion", null);

		if (cfg.minAndroidAppVersion == null
				|| cfg.minAndroidAppVersion.length() <= 0) {
			cfg.minAndroidAppVersion = com.obnomex.p4p.AppConfig.instance.getAppVersionName(App.getInstance().getApplicationContext());
		}

		cfg.minKindleAppVersion = j.optString("minKindleAppVersion", null);

		if (cfg.minKindleAppVersion == null
				|| cfg.minKindleAppVersion.length() <= 0) {
			cfg.minKindleAppVersion = com.obnomex.p4p.AppConfig.instance.getAppVersionName(App.getInstance().getApplicationContext());
		}

		cfg.minBlackberryAppVersion = j.optString("minBlackberryAppVersion", null);

		if (cfg.minBlackberryAppVersion == null
				|| cfg.minBlackberryAppVersion.length() <= 0) {
			cfg.minBlackberryAppVersion = com.obnomex.p4p.AppConfig.instance.getAppVersionName(App.getInstance().getApplicationContext());
		}

		// An absent "settings" key gives an empty string. PlatformSettings.parse returns null for
		// text it cannot parse, so platformSettings may be null.
		cfg.settings = j.optString("settings");
		cfg.platformSettings = PlatformSettings.parse(cfg.settings);

		String appStoreLink = j.optString("appStoreLink", "");
		cfg.androidStoreLink = j.optString("androidStoreLink", "");
		cfg.kindleStoreLink = j.optString("kindleStoreLink", "");
		cfg.blackberryStoreLink = j.optString("blackberryStoreLink", "");

		if (j.has("androidPricesCsvModified")) {
			String androidPricesCsvModified = j.getString("androidPricesCsvModified");
		}

		if (j.has("androidPricesCsvUrl")) {
			String androidPricesCsvUrl = j.getString("androidPricesCsvUrl");
		}

		cfg.externalAbo = j.optString("externalAbo", null);

		cfg.downloadsReportUrl = j.optString("downloadsReportUrl", null);
		// The app-wide offline flag becomes true exactly when downloadsReportUrl is present and
		// non-empty.
		com.obnomex.p4p.AppConfig.instance.setOffline(cfg.downloadsReportUrl != null
				&& cfg.downloadsReportUrl.length() > 0);

		// messageActive counts as active only when it is greater than 0, so a missing key (default
		// 0) means inactive.
		boolean msgActive = j.optInt("messageActive", 0) > 0;
		cfg.helloMessages = MessageQueue.fromJson(j.optJSONObject("helloMessages"), msgActive);

		// Required key. One CountryPlaces object is made per country key, and each element of that
		// key's array overwrites its fields and re-puts the same object. Worked case: two elements
		// for a key mean the second element's URLs win. An empty array means the key is never put,
		// so getCountryPlaces returns null for it.
		JSONObject cjson = j.getJSONObject("countryPdfPlaceJSON");
		@SuppressWarnings("rawtypes") Iterator it = cjson.keys();
		while (it.hasNext()) {
			CountryPlaces places = cfg.new CountryPlaces();

			String key = (String) it.next();
			JSONArray o = cjson.getJSONArray(key);
			for (int i = 0; i < o.length(); i++) {
				JSONObject t = o.getJSONObject(i);
				String pubPdfPlacesJSONZIP = places.zipUrl = t.getString("pubPdfPlacesJSONZIP");
				String advertisementsJSON = places.advertisementsJson = t.getString("advertisementsJSON");

				String pubPdfPlacesJSON = places.pubPdfPlacesJson = t.getString("pubPdfPlacesJSON");
				String categoriesJSON = places.categoriesJson = t.getString("categoriesJSON");
				String pdfCategoriesJSON = places.pdfCategoriesJson = t.getString("pdfCategoriesJSON");
				String pdfAvCategoriesJSON = places.avCategoriesJson = t.optString("avCategoriesJSON");

				cfg.countryPlaces.put(key, places);
			}
		}

		// The build flags choose the key. A secure build reads feedbackEmailKindle, otherwise
		// debug mode reads feedbackEmailBlackberry, otherwise feedbackEmailAndroid. When the
		// chosen key is missing, the generic feedbackEmail object is used.
		String feedbackEmailField =
				App.getInstance().isSecureBuild() ? "feedbackEmailKindle" : (App.getInstance().isDebugMode() ? "feedbackEmailBlackberry" : "feedbackEmailAndroid");
		JSONObject f = null;
		if (j.has(feedbackEmailField)) {
			f = j.getJSONObject(feedbackEmailField);
		} else if (j.has("feedbackEmail")) {
			f = j.getJSONObject("feedbackEmail");
		}

		cfg.feedbackEmailParams = new HashMap<String, String>();
		for (Iterator<?> iter = f.keys(); iter.hasNext();) {
			String key = (String) iter.next();
			String val = f.getString(key);
			cfg.feedbackEmailParams.put(key, val);
		}

		// These two are read as a pair. If either key is missing, both fields end up null, even
		// when the first one was already read.
		try {
			cfg.richmediaIconsZipModified = j.getString("richmediaIconsZipModified");
			cfg.richmediaIconsZipUrl = j.getString("richmediaIconsZipUrl");
		} catch (Throwable t) {
			cfg.richmediaIconsZipModified = null;
			cfg.richmediaIconsZipUrl = null;
		}

		// avTemplateTime holds the parsed timestamp in epoch milliseconds, or 0 when the value is
		// absent or unparsable.
		cfg.avTemplateZipModified = j.optString("avTemplateZipModified", null);
		try {
			cfg.avTemplateTime = dateFormat.parse(cfg.avTemplateZipModified).getTime();
		} catch (Throwable e) {
			cfg.avTemplateTime = 0;
		}

		// Precedence for the template URL. The Android URL comes first. A secure build prefers the
		// Kindle URL and falls back to the Android one. If the result is still null, the generic
		// avTemplateZipUrl is used. Example: a secure build with only avTemplateZipUrl set ends
		// with that generic URL.
		String avTemplateZipAndroidUrl = cfg.avTemplateZipUrl = j.optString("avTemplateZipAndroidUrl", null);
		if (App.getInstance().isSecureBuild()) {
			cfg.avTemplateZipUrl = j.optString("avTemplateZipKindleUrl", avTemplateZipAndroidUrl);
		}
		if (cfg.avTemplateZipUrl == null) {
			cfg.avTemplateZipUrl = j.optString("avTemplateZipUrl", null);
		}

		// optString without a default yields an empty string, not null, when the key is missing.
		cfg.akamaiUrl = j.optString("akamaiUrl");

		boolean probeAboOncePerApp = j.optString("probeAboOncePerApp", "0").equals("1");

		String issueCollectorUrl = j.optString("openIssueCollectorUrl", null);

		return cfg;
	}

	/**
	 * initializes from a JSON string
	 * 
	 * @param json
	 * 
	 * @return instance
	 * 
	 * @throws JSONException
	 */
	public static AppConfig fromString(String json) throws JSONException {
		// Keeps the exact input text as rawJson. DataCache.save writes that text back, and
		// loadAppConfig parses it again through this method.
		return fromJsonObject(new JSONObject(json), json);
	}

	private long avTemplateTime = 0;

	private String pushServerUrl;

	/**
	 * The parameter getters look up keys of the "parameters" object and return null when a key is
	 * absent.
	 */
	public String getGpIgnoredProds() {
		return parametersMap.get("gpIgnoredProds");
	}

	public String getGpProductMapping() {
		return parametersMap.get("gpProductMapping");
	}

	public String getGoogleSubsConfig() {
		return parametersMap.get("googleSubsConfig");
	}

	public String getMessagingUrl() {
		return parametersMap.get("messagingUrl");
	}

	public String getApiKey() {
		return parametersMap.get("apiKey");
	}

	public String getLicenseKey() {
		return parametersMap.get("licenseKey");
	}

	public String getLoginUrl() {
		return parametersMap.get("loginUrl");
	}

	public String getLoginConfirmUrl() {
		return parametersMap.get("loginConfirmUrl");
	}

	/**
	 * A JSON array of ids, see App.containsId.
	 */
	public String getIdListJson() {
		return parametersMap.get("idList");
	}

	/**
	 * Used by FileEntry. fromJsonObject uses its own local formatter with the same pattern.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public MessageQueue getHelloMessages() {
		return helloMessages;
	}

	public String getImpressumUrl() {
		return impressumUrl;
	}

	public String getImpressumModified() {
		return impressumModified;
	}

	public boolean isInAppMsg() {
		return inAppMsg;
	}

	public String getKindleStoreLink() {
		return kindleStoreLink;
	}

	/** minimum android app version */
	public String getMinAndroidAppVersion() {
		return minAndroidAppVersion;
	}

	public String getMinBlackberryAppVersion() {
		return minBlackberryAppVersion;
	}

	public String getMinKindleAppVersion() {
		return minKindleAppVersion;
	}

	public String getP4pLifeApiUrl() {
		return p4pLifeApiUrl;
	}

	/**
	 * Returns the map held by this object, so changes made by a caller are visible through
	 * getParameter too.
	 */
	public HashMap<String, String> getParameters() {
		return parametersMap;
	}

	public String getPaymentsBuyV2() {
		return paymentsBuyV2;
	}

	public String getPaymentsList() {
		return paymentsList;
	}

	public String getPaymentsProbeAbo() {
		return paymentsProbeAbo;
	}

	public String getPdfCategoriesJson() {
		return pdfCategoriesJson;
	}

	public String getPdfCategoriesModified() {
		return pdfCategoriesModified;
	}

	public Date getPdfCategoriesUpdated() {
		return pdfCategoriesUpdated;
	}

	public String getPdfPlacesModified() {
		return pdfPlacesModified;
	}

	public Date getPdfPlacesUpdated() {
		return pdfPlacesUpdated;
	}

	public String getProductsJson() {
		return productsJson;
	}

	public String getProductsModified() {
		return productsModified;
	}

	public Date getProductsUpdated() {
		return productsUpdated;
	}

	public String getPushServerUrl() {
		return pushServerUrl;
	}

	public String getRegisterDeviceUrl() {
		return registerDeviceUrl;
	}

	/**
	 * Codes are the keys of countryPdfPlaceJSON. An unknown code returns null.
	 */
	public CountryPlaces getCountryPlaces(String code) {
		return countryPlaces.get(code);
	}

	public boolean isValid() {
		return valid;
	}

	public String getResetAppIdUrl() {
		return resetAppIdUrl;
	}

	public String getAdvertisementsModified() {
		return advertisementsModified;
	}

	/**
	 * @return parameter from p4p-configuration
	 */
	public String getParameter(String name) {
		return parametersMap.get(name);
	}

	public String getRichmediaIconsZipModified() {
		return richmediaIconsZipModified;
	}

	public Date getAdvertisementsUpdated() {
		return advertisementsUpdated;
	}

	public String getRichmediaIconsZipUrl() {
		return richmediaIconsZipUrl;
	}

	public String getAkamaiUrl() {
		return akamaiUrl;
	}

	public String getSetResetFlagUrl() {
		return setResetFlagUrl;
	}

	public String getAndroidStoreLink() {
		return androidStoreLink;
	}

	/**
	 * This is the text DataCache.save stores for this object, in place of write(DataOutput).
	 */
	public String getRawJson() {
		return rawJson;
	}

	public String getAppId() {
		return this.appId;
	}

	public String getUnregisterDeviceUrl() {
		return unregisterDeviceUrl;
	}

	public PlatformSettings getPlatformSettings() {
		return platformSettings;
	}

	public String getUpdateText() {
		return updateText;
	}

	public String getSettings() {
		return settings;
	}

	public String getAvCategoriesModified() {
		return avCategoriesModified;
	}

	public Date getAvCategoriesUpdated() {
		return avCategoriesUpdated;
	}

	public long getAvTemplateTime() {
		return avTemplateTime;
	}

	public String getAvTemplateZipUrl() {
		return avTemplateZipUrl;
	}

	public String getBlackberryStoreLink() {
		return blackberryStoreLink;
	}

	public String getBundlesJsonModified() {
		return bundlesJsonModified;
	}

	public Date getBundlesUpdated() {
		return bundlesUpdated;
	}

	public String getBundlesJsonUrl() {
		return bundlesJsonUrl;
	}

	public String getCategoriesModified() {
		return categoriesModified;
	}

	public Date getCategoriesUpdated() {
		return categoriesUpdated;
	}

	public int getCompanyId() {
		return companyId;
	}

	public String getCouponCheck() {
		return couponCheck;
	}

	public String getPrivacyModified() {
		return privacyModified;
	}

	public String getPrivacyUrl() {
		return privacyUrl;
	}

	public String getExternalAbo() {
		return externalAbo;
	}

	/**
	 * Keys and values copied from the platform-specific or generic feedbackEmail object chosen
	 * during parsing.
	 */
	public HashMap<String, String> getFeedbackEmailParams() {
		return feedbackEmailParams;
	}

	/**
	 * The tutorial page: the "tutorial" entry of filesHTML, or null.
	 */
	public FileEntry getTutorialConfig() {
		// Linear scan returning the first entry named "tutorial". files is non-null once parsing
		// has reached the filesHTML step.
		for (FileEntry file : files) {
			if (file.name.equals("tutorial")) {
				return file;
			}
		}
		return null;
	}

	public List<FileEntry> getFiles() {
		return files;
	}

	public String getAppIdUrl() {
		return appIdUrl;
	}

	@Override
	public void write(DataOutput out) {

	}

	public void setDate(Date date) {
	}

	@Override
	public String toString() {
		// Shows the stored source JSON, or the marker "noData" when no raw text was kept.
		if (rawJson != null) {
			return rawJson;
		}
		return "noData";
	}

	private String appId;
	private String minAndroidAppVersion;
	private String minKindleAppVersion;
	private String minBlackberryAppVersion;
	/**
	 * Filled only by fromJsonObject, keyed by the keys of countryPdfPlaceJSON.
	 */
	private HashMap<String, CountryPlaces> countryPlaces;
	private boolean valid = true;
	private List<FileEntry> files;

	private String impressumUrl = null;
	private String impressumModified = null;
	private String privacyUrl = null;
	private String privacyModified = null;
	private String androidStoreLink;
	private String kindleStoreLink;

	private String blackberryStoreLink;

	private String appIdUrl;
	private String advertisementsModified;
	private Date advertisementsUpdated;
	private String setResetFlagUrl;
	private String resetAppIdUrl;
	private boolean inAppMsg;
	private String p4pLifeApiUrl;
	private int companyId;
	private String couponCheck;
	/**
	 * Stays null until fromJsonObject runs, so the parameter getters need an instance built by
	 * parsing.
	 */
	private HashMap<String, String> parametersMap = null;
	private String categoriesModified;
	private Date categoriesUpdated;
	private String pdfCategoriesJson;
	private String pdfCategoriesModified;
	private Date pdfCategoriesUpdated;
	private String avCategoriesModified;
	private Date avCategoriesUpdated;
	private String pdfPlacesModified;
	private Date pdfPlacesUpdated;
	private String productsJson;
	private String productsModified;
	private Date productsUpdated;
	private String richmediaIconsZipModified;
	private String richmediaIconsZipUrl;
	private String avTemplateZipModified;
	private String avTemplateZipUrl;
	private String akamaiUrl;
	private String bundlesJsonModified;
	private String bundlesJsonUrl;
	private Date bundlesUpdated;
	private String externalAbo;
	private String downloadsReportUrl;

	private String rawJson;

	private String registerDeviceUrl;
	private String unregisterDeviceUrl;
	private String paymentsBuyV2;

	private String paymentsList;
	private String paymentsProbeAbo;

	private JSONObject filesJson;

	private HashMap<String, String> feedbackEmailParams;

	private String updateText;

	private String settings;
	private PlatformSettings platformSettings;

	private MessageQueue helloMessages;
}
