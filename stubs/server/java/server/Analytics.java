// Test stand-in: part of the local replacement for the publisher's backend server (see BackendServer).
// Serves the analytics service: its config at /analytics/<applicationId>.config.json for each app id
// that data/analytics.json configures (with the events url of this server), and the event batches
// posted to that url. Each accepted batch is acknowledged and appended as one JSON line
// (udid, application_id, cp, ev) to analytics-received.jsonl in the data folder.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

class Analytics implements BackendServer.Area {
    static final String RECEIVED = "analytics-received.jsonl";
    private static final String CONFIG_PREFIX = "/analytics/";
    private static final String CONFIG_SUFFIX = ".config.json";
    private static final String EVENTS = "/analytics/events";

    private final BackendServer server;

    Analytics(BackendServer server) {
        this.server = server;
    }

    @Override
    public BackendServer.Answer route(Request r) throws IOException {
        if (r.path.equals(EVENTS) && r.method.equals("POST")) return events(r);
        if (r.path.startsWith(CONFIG_PREFIX) && r.path.endsWith(CONFIG_SUFFIX)) {
            String appId = r.path.substring(CONFIG_PREFIX.length(), r.path.length() - CONFIG_SUFFIX.length());
            Object settings = BackendServer.map(Json.parse(server.read("analytics.json"))).get(appId);
            if (settings == null) return null;
            Map<String, Object> config = new LinkedHashMap<>(BackendServer.map(settings));
            config.put("url", server.getBaseUrl() + EVENTS);
            return BackendServer.json(config);
        }
        return null;
    }

    private BackendServer.Answer events(Request r) throws IOException {
        Map<String, Object> batch = new LinkedHashMap<>();
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            for (String key : new String[] {"udid", "application_id"}) {
                String value = r.param(key);
                if (value == null || value.isEmpty()) throw new IllegalArgumentException(key + " required");
                batch.put(key, value);
            }
            batch.put("cp", BackendServer.map(Json.parse(r.param("cp"))));
            batch.put("ev", BackendServer.list(Json.parse(r.param("ev"))));
        } catch (RuntimeException e) {
            answer.put("status", "error");
            answer.put("error", String.valueOf(e.getMessage()));
            return BackendServer.json(answer);
        }
        synchronized (this) {
            Files.write(server.dataDir.resolve(RECEIVED), (Json.write(batch) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        answer.put("status", "ok");
        return BackendServer.json(answer);
    }
}
