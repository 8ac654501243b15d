/*
 * Maps one element of the advertisement JSON array to an Advertisement; only positionId can make
 * fromJson throw, because the other keys use opt getters that fall back to -1 or null.
 */
package com.obnomex.p4p.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Advertisement {

	public static Advertisement fromJson(final JSONObject json)
			throws JSONException {
		final Advertisement fresh = new Advertisement();
		// values are read but not kept; a missing positionId still throws
		json.getInt("positionId");
		json.optInt("issuePositionId", -1);
		json.optString("image", null);
		json.optString("modified", null);
		json.optString("linkText", null);
		json.optInt("pdfPlace", -1);
		json.optString("url", null);
		json.optString("subline", null);
		return fresh;
	}
}
