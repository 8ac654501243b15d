package com.obnomex.epaper;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConstants;

import org.json.JSONObject;

/**
 * The hosts used outside the live stage, read from the "debug" section of the settings file in
 * the assets.
 */
public class DebugSettings {

    public static DebugSettings current;

    public String primaryHost;
    public String secondaryHost;

    public static void load() {
        JSONObject settings = AppConstants.readSettings(App.getInstance(), "debug");
        DebugSettings loaded = new DebugSettings();
        loaded.primaryHost = settings.optString("primaryHost");
        loaded.secondaryHost = settings.optString("secondaryHost");
        current = loaded;
    }
}
