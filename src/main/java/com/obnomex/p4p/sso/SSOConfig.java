/*
 * Reads the single sign-on endpoints from the platform's SSO settings and runs the login flow
 * around them. The constructor doubles as a feature check by throwing when an endpoint is absent.
 * The web view activity loads getLoginUrl, calls injectParams after each page and hands each
 * navigation to handleWebViewUrl, which stores the session and user id and posts
 * evSsoStateChanged. refreshUserInfo later re-queries the server off the caller's thread and
 * revalidates the license.
 */
package com.obnomex.p4p.sso;

import android.webkit.WebView;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.Api;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.util.HttpClient;

import java.net.URLEncoder;

import org.json.JSONObject;

public class SSOConfig {

    protected final String baseUrl;
    protected final String loginPath;
    protected final String logoutPath;

    public SSOConfig(AppState st) throws Exception {
        this.baseUrl = st.getConfig().getPlatformSettings().getSetting("SSO", "baseUrl", null);
        this.loginPath = st.getConfig().getPlatformSettings().getSetting("SSO", "login", null);
        this.logoutPath = st.getConfig().getPlatformSettings().getSetting("SSO", "logout", null);

        // Base URL, login and logout paths are all required. A missing one makes construction
        // fail, which callers can treat as SSO being off.
        if (this.baseUrl == null || this.loginPath == null || this.logoutPath == null) throw new Exception("SSO Not enabled");

        String registerPath = st.getConfig().getPlatformSettings().getSetting("SSO", "register", null);
        String forgottenPassword = st.getConfig().getPlatformSettings().getSetting("SSO", "lost-password", null);
        String oentryPoint = st.getConfig().getPlatformSettings().getSetting("SSO", "loginEndpoint", null);
    }

    /**
     * This is plain concatenation with no separator inserted, so the base must end with a slash or
     * the path must start with one.
     */
    public String getLoginUrl() {
        return this.baseUrl + this.loginPath;
    }

    /**
     * Calls the page's setParams JavaScript function with seven arguments: udid, SSO id, custom
     * version, publication id, an empty issue, country and package name.
     */
    public void injectParams(WebView view) {
        try {
            // Values are URL-encoded, which also turns quote characters into percent escapes so
            // each value stays inside its single-quoted argument. A null udid, country, package
            // name or custom version throws, and the catch below skips the call.
            String primaryKey = URLEncoder.encode(App.getInstance().getDataComponent().getUdid(), "utf-8");
            String atrPrimaryKey = App.getInstance().getDataComponent().getAppId() != null ? URLEncoder.encode(App.getInstance().getDataComponent().getAppId(), "utf-8") : "";
            String atrPrimaryLabel = App.getInstance().getDataComponent().getSsoId() != null ? URLEncoder.encode(App.getInstance().getDataComponent().getSsoId(), "utf-8") : "";
            String appVersionNumber = URLEncoder.encode(AppConfig.instance.getCustomVersion(), "utf-8");
            String atrAccountId = App.getInstance().getDataComponent().getAppId() != null ? URLEncoder.encode(App.getInstance().getDataComponent().getAppId(), "utf-8") : "";

            String atrCountry = URLEncoder.encode(App.getInstance().getDataComponent().getCountry(), "utf-8");
            String atrApplication = URLEncoder.encode(App.getInstance().getDataComponent().getPackageName(), "utf-8");
            String atrPublication = URLEncoder.encode(Integer.toString(AppConfig.instance.publicationId), "utf-8");
            String atrIssue = "";

            String email = App.getInstance().getDataComponent().getSsoId() != null ? URLEncoder.encode(App.getInstance().getDataComponent().getSsoId(), "utf-8") : "";
            String userId = App.getInstance().getDataComponent().getSsoId() != null ? URLEncoder.encode(App.getInstance().getDataComponent().getSsoId(), "utf-8") : "";

            view.loadUrl("javascript:setParams('" + primaryKey + "','" + email + "','" + appVersionNumber + "'," +
                    "'" + atrPublication + "','" + atrIssue +
                    "','" + atrCountry + "','" + atrApplication + "')");
        } catch (Throwable ignore) { }
    }

    /**
     * Stores the new SSO id. Unless suppress is set, it posts evSsoStateChanged only when the
     * logged-in status flips: a non-null id with no stored email, or a null id with one.
     */
    public void updateSsoId(String ssoId, boolean suppress) {
        // Read before setUserId so the check sees the previous state.
        String storedEmail = DeviceIdentity.getInstance().getStoredEmail();
        DeviceIdentity.getInstance().setUserId(ssoId);

        if (!suppress && ((ssoId != null && storedEmail == null) || (ssoId == null && storedEmail != null)))
            EventBus.post("evSsoStateChanged", SSOConfig.this);
    }

    /**
     * Treats the text after "webview/" (when it is not at the very start) as session value, user
     * id and an optional last session, as in ".../webview/s1/u7/s0". With fewer than two segments
     * the code throws, the catch returns false and the URL loads normally.
     */
    public boolean handleWebViewUrl(String url) {
        try {
            int ptr = url.indexOf("webview/");
            if (ptr > 0) {
                String[] params = url.substring(ptr + 8).split("/");

                final String sessionValue = params[0];
                final String userId = params[1];

                if (params.length > 2) {
                    String lastSession = params[2];
                    DeviceIdentity.getInstance().setLastSession(lastSession);
                }

                // The method returns true before this task stores the ids, syncs state and
                // purchases, and posts the event.
                App.getScheduler().execute(new Runnable() {
                    @Override
                    public void run() {
                        DeviceIdentity.getInstance().setSessionValue(sessionValue);
                        DeviceIdentity.getInstance().setUserId(userId);
                        App.getInstance().syncState(App.getInstance().getState(), App.getInstance().getPurchaseStore(), App.getInstance().getEntitlementStore(), false, true);
                        EventBus.post("evSsoStateChanged", SSOConfig.this);
                    }
                });
                return true;
            }
        } catch (Throwable ignore) { }
        return false;
    }

    public boolean isLoggedIn() {
        return DeviceIdentity.getInstance().getStoredEmail() != null;
    }

    /**
     * Does nothing when no email is stored. Otherwise it fills the {udid} and {p4pssoId}
     * placeholders of the logout path with the device key and email, and issues a GET on the
     * scheduler.
     */
    public void refreshUserInfo() {
        if (!isLoggedIn()) return;

        App.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String deviceKey = DeviceIdentity.getInstance().getDeviceKey();
                    String email = DeviceIdentity.getInstance().getStoredEmail();

                    String url = logoutPath.replace("{udid}", deviceKey);
                    url = url.replace("{p4pssoId}", email);

                    HttpClient.Response<String> response = HttpClient.get(baseUrl + url);

                    if (response.isOk()) {
                        JSONObject obj = new JSONObject(response.getResult());
                        // optString yields the text "null" for an explicit JSON null and an empty
                        // string for a missing key, so only explicit nulls in both fields clear
                        // the user id.
                        String appId = obj.optString("appId");
                        String userId = obj.optString("p4pssoId");

                        if ("null".equals(appId) && "null".equals(userId)) {
                            DeviceIdentity.getInstance().setUserId((String) null);
                        }

                        // The event is posted after revalidation whatever the result. An optional
                        // result stops here, and a changed app id is applied on the UI thread when
                        // an activity exists.
                        Api.Result result = App.getInstance().validateLicense(true);
                        EventBus.post("evSsoStateChanged", SSOConfig.this);

                        if (result != null) {
                            if (result.optional)
                                return;
                            else if (result.appIdChanged) {
                                if (App.getInstance().getActivity() != null) {
                                    App.getInstance().getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            App.getInstance().setAppId(result.appId);
                                        }
                                    });
                                } else {
                                    App.getInstance().setAppId(result.appId);
                                }
                            }
                        }
                    }
                } catch (Throwable ignore) { }
            }
        });
    }
}
