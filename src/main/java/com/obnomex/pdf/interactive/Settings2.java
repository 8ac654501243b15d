package com.obnomex.pdf.interactive;

import org.json.JSONObject;

/**
 * Named numeric parameters of a detector, e.g. "scanRadius" or "startCellMainBgColorTolerance".
 */
public class Settings2 {

	private final JSONObject values;

	public Settings2(JSONObject values) {
		this.values = values;
	}

	/**
	 * 0 when the parameter is missing.
	 */
	public int getInt(String key) {
		return values.optInt(key);
	}

	/**
	 * NaN when the parameter is missing.
	 */
	public double getDouble(String key) {
		return values.optDouble(key);
	}
}
