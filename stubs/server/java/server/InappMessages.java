// Test stand-in: part of the local replacement for the publisher's backend server (see BackendServer).
// Serves the messaging server's in-app messages from the data file inappmessages.json: the fetch
// (/msg/inappmsg/get) lists the messages a device has not confirmed yet, the confirm
// (/msg/inappmsg/confirm) records a device's confirmation, and /msg/inappmsg/html/<id>.html is the
// page of an HTML message. Confirmations are kept in memory per device (udid); a message with
// "resendAfterHours" is listed again that many hours after its confirmation.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class InappMessages implements BackendServer.Area {
    private static final Pattern PAGE = Pattern.compile("/msg/inappmsg/html/(\\d+)\\.html");

    private final BackendServer server;
    /** udid -> message id -> time of the confirmation (ms). */
    private final Map<String, Map<Integer, Long>> confirmed = new ConcurrentHashMap<>();

    InappMessages(BackendServer server) {
        this.server = server;
    }

    @Override
    public BackendServer.Answer route(Request r) throws IOException {
        Matcher m;
        if (r.path.equals("/msg/inappmsg/get")) return fetch(r.param("udid"));
        if (r.path.equals("/msg/inappmsg/confirm")) return confirm(r.param("udid"), r.param("msgId"));
        if ((m = PAGE.matcher(r.path)).matches()) {
            Map<String, Object> msg = message(Integer.parseInt(m.group(1)));
            if (msg == null || msg.get("html") == null) return null;
            return new BackendServer.Answer(200, "text/html; charset=utf-8", ((String) msg.get("html")).getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    private List<Map<String, Object>> messages() throws IOException {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object o : BackendServer.list(Json.parse(server.read("inappmessages.json")))) result.add(BackendServer.map(o));
        return result;
    }

    private Map<String, Object> message(int id) throws IOException {
        for (Map<String, Object> msg : messages()) {
            if (BackendServer.num(msg.get("id")) == id) return msg;
        }
        return null;
    }

    private static BackendServer.Answer status(String status, String error) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("status", status);
        if (error != null) s.put("error", error);
        return BackendServer.json(List.of(s));
    }

    /** The messages for the device, each as the app parses it: id, msg (an HTML message's page URL, else its text), format, type. */
    private BackendServer.Answer fetch(String udid) throws IOException {
        if (udid == null || udid.isEmpty()) return status("error", "MISSING_UDID");
        Map<Integer, Long> done = confirmed.getOrDefault(udid, Map.of());
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> msg : messages()) {
            int id = BackendServer.num(msg.get("id"));
            Long at = done.get(id);
            Object hours = msg.get("resendAfterHours");
            if (at != null && (hours == null || System.currentTimeMillis() - at < BackendServer.num(hours) * 3600000L)) continue;
            Map<String, Object> out = new LinkedHashMap<>(msg);
            out.remove("html");
            if (msg.get("html") != null) out.put("msg", server.getBaseUrl() + "/msg/inappmsg/html/" + id + ".html");
            list.add(out);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "ok");
        answer.put("messages", list);
        return BackendServer.json(List.of(answer));
    }

    private BackendServer.Answer confirm(String udid, String msgId) throws IOException {
        if (udid == null || udid.isEmpty()) return status("error", "MISSING_UDID");
        if (msgId == null || !msgId.matches("\\d+") || message(Integer.parseInt(msgId)) == null) return status("error", "UNKNOWN_MESSAGE");
        confirmed.computeIfAbsent(udid, k -> new ConcurrentHashMap<>()).put(Integer.parseInt(msgId), System.currentTimeMillis());
        return status("ok", null);
    }
}
