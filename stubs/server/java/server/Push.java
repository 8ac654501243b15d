// Test stand-in: part of the local replacement for the publisher's backend server (see BackendServer).
// Serves the push servers: the push server's opcodes at /mobile/push (token registration, push state
// on/off and its query), the DirectPush channel list and bulk subscription at /push/directpush/puchannel,
// and the messaging server's push receipt confirmation (/msg/pushmsg/confirm) and in-app "news" channel
// flag (/channels).
// The channels and the defaults come from data/push.json; what a device registers, switches or
// confirms is kept in memory, per app id (push server) or per udid (DirectPush, messaging).
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class Push implements BackendServer.Area {
    private final BackendServer server;
    /** Per app id: the registered token and the push state. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> pushStates = new ConcurrentHashMap<>();
    /** Per udid: the ids of the subscribed DirectPush channels, once the device has sent them. */
    final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
    /** Per udid: the in-app "news" flag, once the device has set it. */
    private final Map<String, Integer> inApp = new ConcurrentHashMap<>();
    /** udid + trackId of each confirmed push receipt. */
    final Set<String> confirmed = ConcurrentHashMap.newKeySet();

    Push(BackendServer server) {
        this.server = server;
    }

    @Override
    public BackendServer.Answer route(Request r) throws IOException {
        switch (r.path) {
            case "/mobile/push": return pushServer(r);
            case "/push/directpush/puchannel": return directPush(r);
            case "/msg/pushmsg/confirm": return confirm(r);
            case "/channels": return inAppChannels(r);
            default: return null;
        }
    }

    private Map<String, Object> data() throws IOException {
        return BackendServer.map(Json.parse(server.read("push.json")));
    }

    private static Map<String, Object> error(String key, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, "ERROR");
        m.put("error", message);
        return m;
    }

    private BackendServer.Answer pushServer(Request r) throws IOException {
        String appId = r.param("appid");
        String opcode = r.param("opcode");
        if (appId == null || appId.isEmpty() || opcode == null) return BackendServer.json(error("errorCode", "appid and opcode required"));
        Map<String, Object> m = new LinkedHashMap<>();
        switch (opcode) {
            case "register":
                String token = r.param("token");
                if (token == null || token.isEmpty()) return BackendServer.json(error("errorCode", "token required"));
                tokens.put(appId, token);
                break;
            case "setpushstateon":
            case "setpushstateoff":
                pushStates.put(appId, opcode.equals("setpushstateon"));
                break;
            case "getpushstate":
                Boolean state = pushStates.get(appId);
                m.put("state", Boolean.toString(state != null ? state : Boolean.TRUE.equals(data().get("pushState"))));
                break;
            default:
                return BackendServer.json(error("errorCode", "unknown opcode " + opcode));
        }
        m.put("errorCode", "OK");
        return BackendServer.json(m);
    }

    private BackendServer.Answer directPush(Request r) throws IOException {
        String udid = r.param("udid");
        if (r.param("appid") == null || udid == null || udid.isEmpty()) return BackendServer.text(400, "appid and udid required");
        List<Object> channels = BackendServer.list(data().get("channels"));
        if ("bulksubscribe".equals(r.param("opcode"))) {
            Set<String> ids = new HashSet<>();
            String given = r.param("channel");
            for (String id : given == null ? new String[0] : given.split(",")) {
                if (!id.isEmpty()) ids.add(id);
            }
            for (String id : ids) {
                if (!channelIds(channels).contains(id)) return BackendServer.text(400, "unknown channel " + id);
            }
            subscriptions.put(udid, ids);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("errorCode", "OK");
            return BackendServer.json(m);
        }
        Set<String> subscribed = subscriptions.get(udid);
        List<Object> result = new ArrayList<>();
        for (Object c : channels) {
            Map<String, Object> ch = BackendServer.map(c);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", ch.get("id"));
            out.put("name", ch.get("name"));
            out.put("subscribed", subscribed != null ? subscribed.contains(ch.get("id")) : Boolean.TRUE.equals(ch.get("subscribed")));
            result.add(out);
        }
        return BackendServer.json(result);
    }

    private static Set<String> channelIds(List<Object> channels) {
        Set<String> ids = new HashSet<>();
        for (Object c : channels) ids.add(String.valueOf(BackendServer.map(c).get("id")));
        return ids;
    }

    /** A receipt is confirmed once; a second confirmation of the same push is refused. */
    private BackendServer.Answer confirm(Request r) {
        String udid = r.param("udid");
        String trackId = r.param("trackId");
        Map<String, Object> m;
        if (r.param("applicationId") == null || udid == null || trackId == null || trackId.isEmpty()) {
            m = error("status", "applicationId, udid and trackId required");
        } else if (!confirmed.add(udid + "\n" + trackId)) {
            m = error("status", "already confirmed");
        } else {
            m = new LinkedHashMap<>();
            m.put("status", "OK");
        }
        return BackendServer.json(List.of(m));
    }

    private BackendServer.Answer inAppChannels(Request r) throws IOException {
        String udid = r.param("udid");
        if (udid == null || udid.isEmpty()) return BackendServer.json(error("status", "udid required"));
        if (r.method.equals("POST")) {
            Object flag;
            try {
                flag = BackendServer.map(Json.parse(r.param("channels"))).get("inapp");
            } catch (RuntimeException e) {
                flag = null;
            }
            if (!(flag instanceof Number)) return BackendServer.json(error("status", "channels with inapp required"));
            inApp.put(udid, BackendServer.num(flag) != 0 ? 1 : 0);
        }
        Integer flag = inApp.get(udid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "OK");
        m.put("inapp", flag != null ? flag : BackendServer.num(data().get("inapp")));
        return BackendServer.json(m);
    }
}
