package com.obnomex.p4p;

import android.content.Context;

import org.json.JSONObject;

/**
 * The server endpoint set of this build, read from the "endpoints" section of the settings file
 * in the assets.
 */
public class EndpointConfig {

	public static EndpointConfig current;

	public String label;
	public String mainHost;
	public String apiHost;
	public String cdnHost;
	public String pushHost;

	/**
	 * Takes the context, because App.onCreate runs this before App.getInstance() is set.
	 */
	public static void load(Context context) {
		JSONObject settings = AppConstants.readSettings(context, "endpoints");
		EndpointConfig config = new EndpointConfig();
		config.label = settings.optString("label");
		config.mainHost = settings.optString("mainHost");
		config.apiHost = settings.optString("apiHost");
		config.cdnHost = settings.optString("cdnHost");
		config.pushHost = settings.optString("pushHost");
		current = config;
	}

	public String getLabel() {
		return label;
	}
}
