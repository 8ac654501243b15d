package com.obnomex.epaper.sso;

/**
 * Names of the publisher's SSO API (an OAuth2 token endpoint and an entitlement list), appended to
 * the site URL by SubscriptionChecker.
 */
public class SsoApi {

    public static final String TOKEN_PATH = "/oauth/token";
    public static final String ENTITLEMENTS_PATH = "/entitlements";

    public static final String AUTH_HEADER = "Authorization";
    public static final String AUTH_PREFIX = "Bearer ";

    // token response, expires_in in seconds
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_REFRESH_TOKEN = "refresh_token";
    public static final String KEY_EXPIRES_IN = "expires_in";
    public static final String KEY_SCOPE = "scope";

    // entitlement list items
    public static final String KEY_ACTIVE = "active";
    public static final String KEY_IDENTIFIER = "identifier";
}
