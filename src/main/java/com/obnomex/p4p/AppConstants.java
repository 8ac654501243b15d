package com.obnomex.p4p;

import android.content.Context;

import com.obnomex.util.AssetReader;

import org.json.JSONObject;

/**
 * Library-wide constants, read from the settings file in the app's assets: the prefix of
 * single-purchase product ids, the API host with its certificate pins, and the base URLs of the
 * analytics config.
 */
public class AppConstants {

	public static final String SETTINGS_FILE = "app_settings.json";

	public static AppConstants defaults;
	public static AppConstants instance;

	public String source;
	public String pinnedHost;
	public String primaryPin;
	public String backupPin;
	public String fallbackPin;
	public String productionConfigBaseUrl;
	public String stagingConfigBaseUrl;

	/**
	 * One section of the settings file, or an empty object when the file or the section is
	 * missing.
	 */
	public static JSONObject readSettings(Context context, String section) {
		try {
			return new JSONObject(new AssetReader(context).readFile(SETTINGS_FILE)).getJSONObject(section);
		} catch (Throwable e) {
			return new JSONObject();
		}
	}

	public static void load(Context context) {
		JSONObject settings = readSettings(context, "p4p");
		AppConstants constants = new AppConstants();
		constants.source = settings.optString("source");
		constants.pinnedHost = settings.optString("pinnedHost");
		constants.primaryPin = settings.optString("primaryPin");
		constants.backupPin = settings.optString("backupPin");
		constants.fallbackPin = settings.optString("fallbackPin");
		constants.productionConfigBaseUrl = settings.optString("productionConfigBaseUrl");
		constants.stagingConfigBaseUrl = settings.optString("stagingConfigBaseUrl");
		defaults = constants;
		instance = constants;
	}
}
