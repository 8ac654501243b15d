/*
 * Builds one AppConstants object from the "levz" settings section and publishes it in the static
 * CONFIG field. load() first loads the library's own constants, then reads the section and copies
 * each key into the field of the same name.
 */
package com.branetra.epaper.levz;

import com.obnomex.p4p.App;

import org.json.JSONObject;

/**
 * The LVZ app's build constants, read once from the "levz" section of the settings file in the
 * assets (see com.obnomex.p4p.AppConstants.SETTINGS_FILE). LVZApp passes most of them
 * positionally to com.obnomex.p4p.AppConfig.
 */
public class AppConstants {

    /**
     * Null until load() has run; afterwards it points at the latest loaded set.
     */
    public static AppConstants CONFIG;

    public String appName, appVersion, defaultName, baseUrl, timeout, overrideVersion, companiesUrl, alternateUrl;
    public int overrideName;
    public String versionName, clientKey, publicationId, userAgent, registrationKey, coverUrl, trackingKey;
    public String urlOverride, userAgentCache, billingKey;
    public String accountId, siteId, titleKey, userToken, sessionKey, entryPoint;

    /**
     * Loads these constants and the library's com.obnomex.p4p.AppConstants. Runs before any
     * CONFIG field is read.
     */
    public static void load() {
        com.obnomex.p4p.AppConstants.load(App.getInstance());
        JSONObject s = com.obnomex.p4p.AppConstants.readSettings(App.getInstance(), "levz");
        // Filled as a local and assigned to CONFIG only at the end, so CONFIG never holds a
        // half-filled object and keeps its old value if anything before the assignment throws.
        AppConstants c = new AppConstants();
        // optString returns an empty string, not null, when the key is missing, so a missing key
        // leaves these fields empty rather than null.
        c.appName = s.optString("appName");
        c.appVersion = s.optString("appVersion");
        c.defaultName = s.optString("defaultName");
        c.baseUrl = s.optString("baseUrl");
        c.timeout = s.optString("timeout");
        c.overrideVersion = s.optString("overrideVersion");
        c.companiesUrl = s.optString("companiesUrl");
        c.alternateUrl = s.optString("alternateUrl");
        // optInt gives 0 for a missing key or a value that is not a number, such as "abc", while a
        // numeric string such as "12" gives 12.
        c.overrideName = s.optInt("overrideName");
        c.versionName = s.optString("versionName");
        c.clientKey = s.optString("clientKey");
        c.publicationId = s.optString("publicationId");
        c.userAgent = s.optString("userAgent");
        c.registrationKey = s.optString("registrationKey");
        c.coverUrl = s.optString("coverUrl");
        c.trackingKey = s.optString("trackingKey");
        c.urlOverride = s.optString("urlOverride");
        c.userAgentCache = s.optString("userAgentCache");
        c.billingKey = s.optString("billingKey");
        c.accountId = s.optString("accountId");
        c.siteId = s.optString("siteId");
        c.titleKey = s.optString("titleKey");
        c.userToken = s.optString("userToken");
        c.sessionKey = s.optString("sessionKey");
        c.entryPoint = s.optString("entryPoint");
        CONFIG = c;
    }
}
