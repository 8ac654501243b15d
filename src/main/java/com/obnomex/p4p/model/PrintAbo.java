package com.obnomex.p4p.model;

import org.json.JSONObject;

/**
 * Wraps the print subscription JSON. Only the ids are parsed once, in fromJson; every other getter
 * reads the JSON again on each call.
 */
public class PrintAbo {
	private JSONObject json;
	private String[] ids;

	public static PrintAbo fromJson(JSONObject json) {
		PrintAbo res = new PrintAbo();
		res.json = json;

		try {
			// "printAboMultipleId" takes precedence over "printAboId". It is split on ";", so
			// "a;b" gives two ids and "a;" gives only "a", because split drops trailing empty
			// parts.
			if (json.has("printAboMultipleId")) {
				String tmp = json.getString("printAboMultipleId");
				if (tmp.length() > 0)
					res.ids = tmp.split(";");
				else
					res.ids = new String[0];

			} else {
				String tmp = json.getString("printAboId");
				if (tmp.length() > 0) {
					res.ids = new String[1];
					res.ids[0] = tmp;
				} else
					res.ids = new String[0];
			}

		} catch (Exception e) {
			// Any failure, such as a missing "printAboId", leaves ids as an empty array. After
			// fromJson, getIds therefore never returns null.
			res.ids = new String[0];
		}

		return res;
	}

	public String toJsonString() {
		return this.json.toString();
	}

	public boolean getFlag(final String name, final boolean def) {
		// throws no exceptions. It´s safe to call without try / catch.
		return this.json.optBoolean(name, def);
	}

	public String getExternalId() {
		// throws no exceptions. It´s safe to call without try / catch.
		return this.json.optString("externalId", null);
	}

	public boolean isPageByPageDownload() {
		// throws no exceptions. It´s safe to call without try / catch.
		return this.json.optBoolean("pageByPageDownload", false);
	}

	public boolean isPdfLandscape50Zoom() {
		// throws no exceptions. It´s safe to call without try / catch.
		return this.json.optBoolean("pdfLandscape50zoom", false);
	}

	public boolean isPdfPortrait50Zoom() {
		// throws no exceptions. It´s safe to call without try / catch.
		return this.json.optBoolean("pdfPortrait50zoom", true);
	}

	public boolean isSendPageViaEmail() {
		// throws no exceptions. It´s safe to call without try / catch.
		return this.json.optBoolean("sendPageViaEmail", false);
	}

	public int getPagesReview() {
		// throws no exceptions. It´s safe to call without try / catch.
		return this.json.optInt("pagesreview", 0);
	}

	public String getCountry() {
		// Falls back to the stored language both when the key is missing and when it holds an
		// empty string.
		String result = this.json.optString("printAboCountry", com.obnomex.p4p.DeviceIdentity.getInstance().getStoredLanguage());
		if (result.length() == 0)
			result = com.obnomex.p4p.DeviceIdentity.getInstance().getStoredLanguage();
		return result;
	}

	public String[] getIds() {
		return this.ids;
	}

	public int getStartRawPage() {
		return this.json.optInt("startRawPage", 0);
	}

	public int getStartLogicalPage() {
		return this.json.optInt("startLogicalPage", 0);
	}

	/**
	 * Comma-separated prefixes of the subscription ids that give access to the group's issues.
	 */
	public String getAboPrefixes() {
		return this.json.optString("aboPrefixes", null);
	}

	public int getTrialDays() {
		return this.json.optInt("trialDays", 0);
	}

	/**
	 * The URLs that confirm pending print subscriptions of the group; empty when none are set.
	 */
	public String[] getVerificationUrls() {
		org.json.JSONArray urls = this.json.optJSONArray("verificationUrls");
		String[] result = new String[urls == null ? 0 : urls.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = urls.optString(i);
		}
		return result;
	}

	public int getProbeAboDays() {
		// throws no exceptions. It´s safe to call without try / catch.
		return this.json.optInt("probeaboDays", 0);
	}

	public String getUniqueKey() {
		return this.json.optString("uniqueKey", "");
	}

	/**
	 * The group's product code, or null.
	 */
	public String getCode() {
		return this.json.optString("code", null);
	}

}
