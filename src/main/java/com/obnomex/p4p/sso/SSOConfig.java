package com.obnomex.p4p.sso;

import android.webkit.WebView;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.Api;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Session;
import com.obnomex.util.HttpClient;

import java.net.URLEncoder;

import org.json.JSONObject;

public class SSOConfig {

    protected final String baseUrl;
    protected final String loginPath;
    protected final String logoutPath;

    public SSOConfig(AppState st) throws Exception {
        this.baseUrl = st.getConfig().getSettings().getValue("SSO", "baseUrl", null);
        this.loginPath = st.getConfig().getSettings().getValue("SSO", "login", null);
        this.logoutPath = st.getConfig().getSettings().getValue("SSO", "logout", null);

        if (this.baseUrl == null || this.loginPath == null || this.logoutPath == null) throw new Exception("SSO Not enabled");

        String registerPath = st.getConfig().getSettings().getValue("SSO", "register", null);
        String forgottenPassword = st.getConfig().getSettings().getValue("SSO", "lost-password", null);
        String oentryPoint = st.getConfig().getSettings().getValue("SSO", "loginEndpoint", null);
    }

    public String getLoginUrl() {
        return this.baseUrl + this.loginPath;
    }

    public void injectParams(WebView view) {
        try {
            String primaryKey = URLEncoder.encode(App.getInstance().getDataComponent().getPrimaryKey(), "utf-8");
            String atrPrimaryKey = App.getInstance().getDataComponent().getAtrPrimaryKey() != null ? URLEncoder.encode(App.getInstance().getDataComponent().getAtrPrimaryKey(), "utf-8") : "";
            String atrPrimaryLabel = App.getInstance().getDataComponent().getAtrPrimaryLabel() != null ? URLEncoder.encode(App.getInstance().getDataComponent().getAtrPrimaryLabel(), "utf-8") : "";
            String appVersionNumber = URLEncoder.encode(AppConfig.instance.getCustomVersion(), "utf-8");
            String atrAccountId = URLEncoder.encode(App.getInstance().getDataComponent().getAtrAccountId(), "utf-8");

            String atrCountry = URLEncoder.encode(App.getInstance().getDataComponent().getAtrCountry(), "utf-8");
            String atrApplication = URLEncoder.encode(App.getInstance().getDataComponent().getAtrApplication(), "utf-8");
            String atrPublication = URLEncoder.encode(App.getInstance().getDataComponent().getAtrPublication(), "utf-8");
            String atrIssue = URLEncoder.encode(App.getInstance().getDataComponent().getAtrIssue(), "utf-8");

            String email = URLEncoder.encode(App.getInstance().getDataComponent().getEmail(), "utf-8");
            String userId = URLEncoder.encode(App.getInstance().getDataComponent().getUserId(), "utf-8");

            view.loadUrl("javascript:setParams('" + primaryKey + "','" + email + "','" + appVersionNumber + "'," +
                    "'" + atrPublication + "','" + atrIssue +
                    "','" + atrCountry + "','" + atrApplication + "')");
        } catch (Throwable ignore) { }
    }

    public void updateSsoId(String ssoId, boolean suppress) {
        String storedEmail = Session.getInstance().getStoredEmail();
        Session.getInstance().setUserId(ssoId);

        if ((ssoId != null && storedEmail == null) || (ssoId == null && storedEmail != null))
            EventBus.post("evSsoStateChanged", SSOConfig.this);
    }

    public boolean handleWebViewUrl(String url) {
        try {
            int ptr = url.indexOf("webview/");
            if (ptr > 0) {
                String[] params = url.substring(ptr + 8).split("/");

                final String sessionValue = params[0];
                final String userId = params[1];

                if (params.length > 2) {
                    String lastSession = params[2];
                    Session.getInstance().setLastSession(lastSession);
                }

                App.getScheduler().execute(new Runnable() {
                    @Override
                    public void run() {
                        Session.getInstance().setSessionValue(sessionValue);
                        Session.getInstance().setUserId(userId);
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
        return Session.getInstance().getStoredEmail() != null;
    }

    public void refreshUserInfo() {
        if (!isLoggedIn()) return;

        App.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String deviceKey = Session.getInstance().getDeviceKey();
                    String email = Session.getInstance().getStoredEmail();

                    String url = logoutPath.replace("{udid}", deviceKey);
                    url = url.replace("{p4pssoId}", email);

                    HttpClient.Response<String> response = HttpClient.get(baseUrl + url);

                    if (response.isSuccessful()) {
                        JSONObject obj = new JSONObject(response.getBody());
                        String appId = obj.optString("appId");
                        String userId = obj.optString("p4pssoId");

                        if ("null".equals(appId) && "null".equals(userId)) {
                            Session.getInstance().setUserId((String) null);
                        }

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
