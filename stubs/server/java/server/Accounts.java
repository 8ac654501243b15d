// Test stand-in: part of the local replacement for the publisher's backend server (see BackendServer).
// Sign-in, App-ID and purchases: the publisher's OAuth token endpoint (password and refresh-token
// grants, logout) and entitlement list, the App-ID requests (a new device's own App-ID, register,
// unregister this device or all devices, the device check), and the purchase server's coupon check,
// probe-abo check, purchase verification and entitlement list. Answers are computed from
// data/accounts.json: its users (name, password, App-ID), their entitlements, the coupons and the probe
// abos. As shipped it holds no entitlement, coupon or probe abo, so every code, probe and receipt is
// refused until a test adds one to its copy of the file. A device's own App-ID is computed from its
// device key. Tokens, redemptions, probes and device registrations are kept in memory.
package server;

import java.io.IOException;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Accounts implements BackendServer.Area {
    private final BackendServer server;
    private final Map<String, String> accessTokens = new HashMap<>();  // token -> user name
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Set<String>> devices = new HashMap<>();  // App-ID -> device keys
    private final Map<String, Map<String, LocalDate>> redeemed = new HashMap<>(); // account -> code -> day
    private final Map<String, LocalDate> probes = new HashMap<>();     // device + group -> first day

    Accounts(BackendServer server) {
        this.server = server;
    }

    @Override
    public synchronized BackendServer.Answer route(Request r) throws IOException {
        if (r.path.equals("/oauth/token")) return r.method.equals("POST") ? token(r) : logout(r);
        if (r.path.equals("/entitlements")) return entitlementIds(r);
        Map<String, Object> config = BackendServer.map(server.configs().get(0));
        if (r.path.equals(path(config, "getAppIdUrl"))) return registerAppId(r);
        if (r.path.equals(path(config, "unregisterDeviceUrl"))) return unregisterDevice(r);
        if (r.path.equals(path(config, "resetAppIdUrl"))) return unregisterAll(r);
        if (r.path.equals(path(config, "registerDeviceUrl"))) return checkDevice(r);
        if (r.path.equals(path(config, "couponCheck"))) return redeem(r);
        if (r.path.equals(path(config, "paymentsProbeAbo"))) return probe(r);
        if (r.path.equals(path(config, "paymentsBuyV2"))) return verify(r);
        if (r.path.equals(path(config, "paymentsList"))) return BackendServer.json(Map.of("entitlements", entitlements(r)));
        return null;
    }

    private static String path(Map<String, Object> config, String key) {
        Object url = config.get(key);
        return url == null ? null : URI.create((String) url).getPath();
    }

    private Map<String, Object> store() throws IOException {
        return BackendServer.map(Json.parse(server.read("accounts.json")));
    }

    private List<Map<String, Object>> entries(String list) throws IOException {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object o : BackendServer.list(store().get(list))) result.add(BackendServer.map(o));
        return result;
    }

    private Map<String, Object> user(String key, String value) throws IOException {
        for (Map<String, Object> u : entries("users")) {
            if (value != null && value.equalsIgnoreCase((String) u.get(key))) return u;
        }
        return null;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- sign-in (OAuth)

    /** Password or refresh-token grant; anything else, or a wrong password, is 401. */
    private BackendServer.Answer token(Request r) throws IOException {
        Map<String, Object> body = BackendServer.map(Json.parse(r.text()));
        String name = null;
        if ("password".equals(body.get("grant_type"))) {
            Map<String, Object> u = user("username", (String) body.get("username"));
            if (u != null && u.get("password").equals(body.get("password"))) name = (String) u.get("username");
        } else if ("refresh_token".equals(body.get("grant_type"))) {
            name = refreshTokens.remove(String.valueOf(body.get("refresh_token")));
        }
        if (name == null) return BackendServer.json(401, obj("error", "invalid_grant"));
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, name);
        refreshTokens.put(refresh, name);
        return BackendServer.json(obj("access_token", access, "refresh_token", refresh, "token_type", "Bearer",
                "expires_in", 3600, "scope", "read:entitlements"));
    }

    private String bearer(Request r) {
        String auth = r.header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    private BackendServer.Answer logout(Request r) {
        return accessTokens.remove(bearer(r)) != null ? BackendServer.json(obj()) : BackendServer.json(401, obj("error", "invalid_token"));
    }

    /** The user's entitlements as one id per issue day: "<abo prefix>.<yyyyMMdd>", up to today. */
    private BackendServer.Answer entitlementIds(Request r) throws IOException {
        String name = accessTokens.get(bearer(r));
        if (name == null) return BackendServer.json(401, obj("error", "invalid_token"));
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> e : entries("entitlements")) {
            if (!name.equalsIgnoreCase((String) e.get("username"))) continue;
            for (Map<String, Object> ed : server.editions()) {
                if (BackendServer.num(ed.get("groupId")) != BackendServer.num(e.get("publicationId"))) continue;
                String prefixes = (String) BackendServer.map(ed.get("properties")).get("aboPrefixes");
                LocalDate start = LocalDate.parse((String) e.get("start"));
                for (LocalDate d = start; d.isBefore(start.plusDays(BackendServer.num(e.get("days")))) && !d.isAfter(LocalDate.now()); d = d.plusDays(1)) {
                    for (String prefix : prefixes.split(",")) ids.add(prefix + "." + d.format(DateTimeFormatter.BASIC_ISO_DATE));
                }
            }
        }
        List<Object> result = new ArrayList<>();
        for (String id : ids) result.add(obj("active", true, "identifier", id));
        return BackendServer.json(result);
    }

    // ---------------------------------------------------------------- App-ID

    /**
     * Registers the device under the App-ID it gives (a user's, or one given to a device before), or
     * without one under its own; the answer carries the App-ID's entitlements.
     */
    private BackendServer.Answer registerAppId(Request r) throws IOException {
        String deviceKey = r.param("deviceKey");
        String appId = r.param("status") == null ? ownAppId(deviceKey) : known(r.param("status"));
        if (appId == null) return BackendServer.json(obj("success", false));
        devices.computeIfAbsent(appId, k -> new LinkedHashSet<>()).add(deviceKey);
        return BackendServer.json(obj("success", true, "token", appId, "entitlements", entitlements(appId)));
    }

    /** A device's own App-ID, the same each time it asks: "LVZ-" and two groups of its key's MD5. */
    private static String ownAppId(String deviceKey) {
        if (deviceKey == null || deviceKey.isEmpty()) return null;
        String hash = CloudService.md5(deviceKey).toUpperCase();
        return "LVZ-" + hash.substring(0, 4) + "-" + hash.substring(4, 8);
    }

    /** The App-ID as it was given out, for a user's or one a device has been given; else null. */
    private String known(String appId) throws IOException {
        Map<String, Object> u = user("appId", appId);
        if (u != null) return (String) u.get("appId");
        return appId != null && devices.containsKey(appId.toUpperCase()) ? appId.toUpperCase() : null;
    }

    private BackendServer.Answer unregisterDevice(Request r) throws IOException {
        Set<String> keys = devices.get(known(r.param("userName")));
        return BackendServer.json(obj("success", keys != null && keys.remove(r.param("deviceKey"))));
    }

    /** Removes the App-ID from all devices; only a device registered under it may ask. */
    private BackendServer.Answer unregisterAll(Request r) throws IOException {
        Set<String> keys = devices.get(known(r.param("token")));
        boolean ok = keys != null && keys.contains(r.param("deviceKey"));
        if (ok) keys.clear();
        return BackendServer.json(obj("success", ok));
    }

    /** A device without an App-ID is valid; one with an App-ID only while registered under it. */
    private BackendServer.Answer checkDevice(Request r) {
        String appId = r.param("appid");
        boolean optional = "1".equals(r.param("optional"));
        if (appId == null || appId.isEmpty()) return BackendServer.json(obj("valid", true, "optional", optional, "appIdChanged", false));
        Set<String> keys = devices.get(appId);
        boolean valid = keys != null && keys.contains(r.param("udid"));
        return BackendServer.json(obj("valid", valid, "optional", optional, "appIdChanged", !valid, "appId", valid ? appId : null));
    }

    // ---------------------------------------------------------------- purchases

    /** The account a purchase request is for: the App-ID of a registered device, else the device. */
    private String account(Request r) {
        String appId = r.param("appid");
        Set<String> keys = appId == null ? null : devices.get(appId);
        return keys != null && keys.contains(r.param("udid")) ? appId : "device:" + r.param("udid");
    }

    private static Map<String, Object> entitlement(Object publicationId, String productId, LocalDate start, int days, String code) {
        Map<String, Object> e = obj("publicationId", publicationId, "issueId", -1, "kind", days, "productId", productId,
                "grants", List.of(obj("start", start.toString(), "days", days)));
        if (code != null) e.put("code", code);
        return e;
    }

    private List<Object> userEntitlements(Map<String, Object> u) throws IOException {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> e : entries("entitlements")) {
            if (((String) u.get("username")).equalsIgnoreCase((String) e.get("username"))) {
                result.add(entitlement(e.get("publicationId"), (String) e.get("productId"), LocalDate.parse((String) e.get("start")),
                        BackendServer.num(e.get("days")), null));
            }
        }
        return result;
    }

    private Map<String, Object> coupon(String code) throws IOException {
        for (Map<String, Object> c : entries("coupons")) {
            if (code != null && code.equalsIgnoreCase((String) c.get("code"))) return c;
        }
        return null;
    }

    private static Object couponEntitlement(Map<String, Object> c, LocalDate day) {
        String code = ((String) c.get("code")).toUpperCase();
        return entitlement(c.get("publicationId"), "COUPON-" + code, day, BackendServer.num(c.get("days")), code);
    }

    /** A known code is redeemed for the account from today on (the first day is kept). */
    private BackendServer.Answer redeem(Request r) throws IOException {
        Map<String, Object> c = coupon(r.param("code"));
        if (c == null) return BackendServer.json(obj("valid", false, "entitlements", List.of()));
        LocalDate day = redeemed.computeIfAbsent(account(r), k -> new LinkedHashMap<>())
                .computeIfAbsent(((String) c.get("code")).toUpperCase(), k -> LocalDate.now());
        return BackendServer.json(obj("valid", true, "entitlements", List.of(couponEntitlement(c, day))));
    }

    private Map<String, Object> probeAbo(String groupId, String productId) throws IOException {
        for (Map<String, Object> p : entries("probeAbos")) {
            if (String.valueOf(p.get("publicationId")).equals(groupId) && p.get("productId").equals(productId)) return p;
        }
        return null;
    }

    /** A probe abo of the store starts for the device on the day it is first asked for. */
    private BackendServer.Answer probe(Request r) throws IOException {
        Map<String, Object> p = probeAbo(r.param("groupId"), r.param("productId"));
        if (p == null) return BackendServer.json(obj("found", false));
        LocalDate start = probes.computeIfAbsent(r.param("udid") + "/" + r.param("groupId"), k -> LocalDate.now());
        return BackendServer.json(obj("found", true, "productId", p.get("productId"), "startDate", start.toString()));
    }

    /** Only a probe abo the device was given verifies; every other purchase is refused. */
    private BackendServer.Answer verify(Request r) throws IOException {
        String groupId = r.param("publicationId");
        Map<String, Object> p = probeAbo(groupId, r.param("productId"));
        LocalDate start = p == null ? null : probes.get(r.param("udid") + "/" + groupId);
        if (start == null) return BackendServer.json(obj("success", false, "temporary", false, "status", 0));
        int days = BackendServer.num(p.get("days"));
        return BackendServer.json(obj("success", true, "status", 1, "publicationId", p.get("publicationId"), "issueId",
                Integer.parseInt(r.param("issueId")), "days", days, "date", start.toString(), "expiryDate", start.plusDays(days).toString(),
                "transactionId", r.param("token")));
    }

    /** The account's entitlements and the device's probe abos. */
    private List<Object> entitlements(Request r) throws IOException {
        List<Object> result = entitlements(account(r));
        for (Map<String, Object> p : entries("probeAbos")) {
            LocalDate start = probes.get(r.param("udid") + "/" + p.get("publicationId"));
            if (start != null) result.add(entitlement(p.get("publicationId"), (String) p.get("productId"), start, BackendServer.num(p.get("days")), null));
        }
        return result;
    }

    /** An account's entitlements: its user's (for a user's App-ID) and its coupons. */
    private List<Object> entitlements(String account) throws IOException {
        List<Object> result = new ArrayList<>();
        Map<String, Object> u = user("appId", account);
        if (u != null) result.addAll(userEntitlements(u));
        for (Map.Entry<String, LocalDate> c : redeemed.getOrDefault(account, Map.of()).entrySet()) {
            Map<String, Object> coupon = coupon(c.getKey());
            if (coupon != null) result.add(couponEntitlement(coupon, c.getValue()));
        }
        return result;
    }
}
