/*
 * Wraps a settings JSON object and answers lookups for the platform picked from the build flags
 * (Kindle, BB or Android). parse returns null for unparsable text.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import org.json.JSONObject;

public class PlatformSettings {
	
	private String platform;
	private JSONObject settings;

	public static PlatformSettings parse(String jstr) {
		try {
			PlatformSettings sp = new PlatformSettings();
			sp.platform = App.getInstance().isSecureBuild() ? "Kindle" : (App.getInstance().isDebugMode() ? "BB" : "Android");
			sp.settings = new JSONObject(jstr);
			return sp;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	public String getSetting(String group, String key, String defaultValue) {
		// Falls back to "forAll" only when the platform object is missing, and to "default" only
		// when the group is missing. Any remaining gap returns defaultValue.
		JSONObject p = settings.optJSONObject(platform);
		if (p == null) {
			p = settings.optJSONObject("forAll");
		}
		if (p == null) {
			return defaultValue;
		}
		JSONObject m = p.optJSONObject(group);
		if (m == null) {
			m = p.optJSONObject("default");
		}
		if (m == null) {
			return defaultValue;
		}
		return m.optString(key, defaultValue);
	}
	
}
