// Test stand-in: part of the local replacement for the publisher's backend server (see BackendServer).
// The cloud service behind the app config's parameters PITCService (<base>/cloud/) and PITCContentUrl
// (<base>/cloud/content/): a key-value store (kvstore), file upload and removal (add, del), the merge of an
// App-ID's data into an SSO account (merge), and per user a file folder with its index.json. A user is the
// ssoId of a request, else its appId; the folder of a user is md5(user + appName), appName being the app's
// name from cloud.json. What a user sends is kept in memory for as long as the server runs.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CloudService implements BackendServer.Area {
    private final BackendServer server;
    /** user -> key -> value */
    private final Map<String, Map<String, String>> keyValues = new LinkedHashMap<>();
    /** user -> file name -> file */
    private final Map<String, Map<String, StoredFile>> files = new LinkedHashMap<>();

    private static final class StoredFile {
        final String name;
        final Object metadata;
        final String lastModified;
        final byte[] content;

        StoredFile(String name, Object metadata, String lastModified, byte[] content) {
            this.name = name;
            this.metadata = metadata;
            this.lastModified = lastModified;
            this.content = content;
        }
    }

    CloudService(BackendServer server) {
        this.server = server;
    }

    @Override
    public synchronized BackendServer.Answer route(Request r) throws IOException {
        if (!r.path.startsWith("/cloud/")) return null;
        String op = r.path.substring("/cloud/".length());
        if (op.startsWith("content/")) return content(op.substring("content/".length()));
        String ssoId = r.param("ssoId"), appId = r.param("appId");
        String user = ssoId != null && !ssoId.isEmpty() ? ssoId : appId;
        if (user == null || user.isEmpty()) return error("appId missing");
        switch (op) {
            case "kvstore": return kvstore(user, r.param("data"));
            case "add": return add(user, r);
            case "del": return del(user, r.param("name"));
            case "merge": return merge(appId, ssoId);
            default: return null;
        }
    }

    private static BackendServer.Answer ok(Map<String, Object> answer) {
        answer.put("errorCode", "OK");
        return BackendServer.json(answer);
    }

    private static BackendServer.Answer error(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errorCode", "ERROR");
        answer.put("error", message);
        return BackendServer.json(answer);
    }

    /** Applies the changes sent (set or deleted entries) and answers with all entries the user has now. */
    private BackendServer.Answer kvstore(String user, String data) {
        Map<String, String> store = keyValues.computeIfAbsent(user, u -> new LinkedHashMap<>());
        if (data != null && !data.isEmpty()) {
            for (Object o : BackendServer.list(Json.parse(data))) {
                Map<String, Object> kv = BackendServer.map(o);
                String key = (String) kv.get("key");
                if (Boolean.TRUE.equals(kv.get("isDeleted"))) store.remove(key);
                else store.put(key, String.valueOf(kv.get("val")));
            }
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String> e : store.entrySet()) {
            Map<String, Object> kv = new LinkedHashMap<>();
            kv.put("key", e.getKey());
            kv.put("val", e.getValue());
            list.add(kv);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("keyValues", list);
        return ok(answer);
    }

    private BackendServer.Answer add(String user, Request r) {
        Map<String, byte[]> parts = multipart(r);
        byte[] name = parts.get("name"), content = parts.get("file"), metadata = parts.get("metadata");
        if (name == null || content == null) return error("name or file missing");
        String fileName = new String(name, StandardCharsets.UTF_8);
        Object meta = metadata == null ? new LinkedHashMap<>() : Json.parse(new String(metadata, StandardCharsets.UTF_8));
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        files.computeIfAbsent(user, u -> new LinkedHashMap<>()).put(fileName, new StoredFile(fileName, meta, now, content));
        return ok(new LinkedHashMap<>());
    }

    private BackendServer.Answer del(String user, String name) {
        Map<String, StoredFile> folder = files.get(user);
        if (name == null || folder == null || folder.remove(name) == null) return error("no such file: " + name);
        return ok(new LinkedHashMap<>());
    }

    /** Copies what the App-ID holds into the SSO account, where the account has no entry of that key or name. */
    private BackendServer.Answer merge(String appId, String ssoId) {
        if (appId == null || ssoId == null || ssoId.isEmpty()) return error("appId and ssoId needed");
        Map<String, String> from = keyValues.get(appId);
        if (from != null) {
            Map<String, String> to = keyValues.computeIfAbsent(ssoId, u -> new LinkedHashMap<>());
            from.forEach(to::putIfAbsent);
        }
        Map<String, StoredFile> fromFiles = files.get(appId);
        if (fromFiles != null) {
            Map<String, StoredFile> to = files.computeIfAbsent(ssoId, u -> new LinkedHashMap<>());
            fromFiles.forEach(to::putIfAbsent);
        }
        return ok(new LinkedHashMap<>());
    }

    /** <folder>/index.json lists the user's files; <folder>/<name> is one of them. */
    private BackendServer.Answer content(String path) throws IOException {
        int slash = path.indexOf('/');
        if (slash < 0) return null;
        String folder = path.substring(0, slash), name = path.substring(slash + 1);
        String appName = (String) BackendServer.map(Json.parse(server.read("cloud.json"))).get("appName");
        for (String user : files.keySet()) {
            if (!md5(user + appName).equals(folder)) continue;
            Map<String, StoredFile> userFiles = files.get(user);
            if (name.equals("index.json")) {
                List<Object> index = new ArrayList<>();
                for (StoredFile f : userFiles.values()) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("name", f.name);
                    entry.put("lastModified", f.lastModified);
                    entry.put("metadata", f.metadata);
                    index.add(entry);
                }
                return BackendServer.json(index);
            }
            StoredFile f = userFiles.get(name);
            return f == null ? null : new BackendServer.Answer(200, "application/octet-stream", f.content);
        }
        return null;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(Request r) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = r.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return parts;
        byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.body;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String partName = headers.substring(n + 6, headers.indexOf('"', n + 6));
                parts.put(partName, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", x & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
