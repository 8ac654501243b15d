/*
 * Configures the shared base application for this publication. It fills AppConfig from
 * AppConstants, uses EditionFilter for region decisions and SubscriptionChecker for access rules,
 * and supplies fixed push and ad values. createAppConfig calls AppConstants.load() first, and most
 * getters here read AppConstants.CONFIG. When a section loads, the code of the selected region
 * chooses the INFOnline key used to initialise a measurement session.
 */
package com.branetra.epaper.levz;

import lib.billing.BillingLibrary;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.access.AccessRuleBase;
import com.obnomex.epaper.access.RegionAccess;
import com.obnomex.epaper.access.SubscriptionChecker;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.model.ProductGroup;

import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionPrivacySetting;
import de.infonline.lib.IOLSessionType;

import java.util.Locale;

public class LVZApp extends BaseApp {

    @Override
    protected void initServices() {
        // Billing is initialised with the configured billing key before the base services start.
        BillingLibrary.initializeWithConfig(this, AppConstants.CONFIG.billingKey, false);
        super.initServices();
    }

    @Override
    public String getPushAppId() {
        return null;
    }

    @Override
    public boolean usesPdfViewer() {
        return true;
    }

    @Override
    public String getEditionPushChannelId() {
        return "3016";
    }


    @Override
    protected AppConfig createAppConfig() {
        AppConfig config = null;
        // The constants are loaded before any CONFIG field is read below. The AppConfig
        // constructor takes its arguments by position, so their order matters.
        AppConstants.load();
        config = new AppConfig(AppConstants.CONFIG.appName, AppConstants.CONFIG.appVersion, AppConstants.CONFIG.defaultName, AppConstants.CONFIG.baseUrl, AppConstants.CONFIG.timeout, AppConstants.CONFIG.overrideVersion, AppConstants.CONFIG.companiesUrl, AppConstants.CONFIG.alternateUrl, AppConstants.CONFIG.overrideName, "", "", AppConstants.CONFIG.versionName, AppConstants.CONFIG.clientKey, AppConstants.CONFIG.publicationId, AppConstants.CONFIG.userAgent, AppConstants.CONFIG.registrationKey, AppConstants.CONFIG.coverUrl, AppConstants.CONFIG.trackingKey);
        config.setUrlOverride(AppConstants.CONFIG.urlOverride);
        // Secure builds get no cached user agent; other builds reuse the configured one.
        config.userAgentCache = isSecureBuild() ? null : AppConstants.CONFIG.userAgentCache;
        /*
         * set config flags
         */
        AppConfig.integrationEnabled = true;
        AppConfig.postponePurchases = false;
        AppConfig.releaseSubscriptions = false;
        AppConfig.useSupplements = false;
        AppConfig.useMagazineLayout = false;
        AppConfig.useRequestMaintenance = false;
        AppConfig.minSdk = 10;
        // The static flags are set before the superclass runs. The superclass result is discarded,
        // and the instance built here is returned.
        super.createAppConfig();
        return config;
    }

    @Override
    public void onSectionLoaded(RegionAccess manager, ProductGroup region) {
        super.onSectionLoaded(manager, region);

        // The key follows the region currently selected in the content manager.
        String key = getInfonlineKey();

        IOLSession session = IOLSession.getSessionForType(IOLSessionType.SZM);
        if (session != null) {
            session = IOLSession.getSessionForType(IOLSessionType.SZM);
            // The session is initialised with the region-specific key on every section load. It is
            // started only while the app tracker is enabled, so with tracking disabled the session
            // is initialised but not started.
            session.initIOLSession(this, key, false, IOLSessionPrivacySetting.LIN);
            if (getTracker().isTrackingEnabled())
                session.startSession();
        }
    }

    @Override
    public AccessRuleBase getDownloadUrl(String article, String baseUrl) {
        // Each call builds a new checker for the given article and base URL.
        return new SubscriptionChecker(article, baseUrl);
    }

    @Override
    public AccessRuleBase createSessionStore() {
        return new SubscriptionChecker();
    }

    @Override
    protected RegionAccess createContentManager() {
        // Access, purchase and fallback decisions for regions go through the code checks in
        // EditionFilter.
        return new EditionFilter();
    }

    @Override
    public String getPushKey() {
        return "LVZ";
    }

    @Override
    public String getInfonlineKey() {
        ProductGroup r = getContentManager().getSelectedRegion();
        // The region code is lowercased with the root locale, e.g. "LVZ" gives
        // "infonline_offer_lvz"; with no region or code the key is also "infonline_offer_lvz".
        return "infonline_offer_" + ((r != null && r.getProperties() != null && r.getProperties().getCode() != null) ? r.getProperties().getCode().toLowerCase(Locale.ROOT) : "lvz");
    }

    @Override
    public String getAccountId() {
        return AppConstants.CONFIG.accountId;
    }

    @Override
    public String getSiteId() {
        return AppConstants.CONFIG.siteId;
    }

    @Override
    public String getTitleKey() {
        return AppConstants.CONFIG.titleKey;
    }

    @Override
    public String getUserToken() {
        return AppConstants.CONFIG.userToken;
    }

    @Override
    public String getSessionKey() {
        return AppConstants.CONFIG.sessionKey;
    }

    @Override
    public String getPdfBaseUrl() {
        return null;
    }

    @Override
    public String getEntryPoint() {
        // A stored newsUrl preference is used when it is non-empty; null or "" falls back to the
        // configured entry point.
        String url = getPrefs().getString("newsUrl", null);
        if (url == null || url.length() == 0)
            url = AppConstants.CONFIG.entryPoint;
        return url;
    }

    @Override
    public String getSubscriptionType() {
        return null;
    }

    @Override
    public String getAdUnitPrefix() {
        return "/00000000/AD_UNIT";
    }
}
