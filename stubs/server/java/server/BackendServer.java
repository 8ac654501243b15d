// Test stand-in: replaces the publisher's backend server (app-config list, issue catalogue,
// categories, advertisements, products, covers/thumbnails and issue zips) with a small HTTP server
// on 127.0.0.1. Every answer is computed at request time from the data files in stubs/server/data:
// companies.json (app-config list), editions.json (editions, issue schedule, products, categories),
// advertisements.json and texts.json. Issue dates are counted back from today, so the newest issue
// is always recent. Issue ids encode edition and date: id = groupId * 100000 + epochDay.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    private static final long DAYS = 100000; // issue id = groupId * DAYS + epochDay
    private static final Pattern COVER = Pattern.compile("/pdf/published/company/(\\d+)/pdfplace/(\\d+)/pages/(\\d+)/pdf-(\\d+)-page-0-cover(-big)?\\.jpg");
    private static final Pattern THUMB = Pattern.compile("/pdf/company/(\\d+)/pdfplace/(\\d+)/pages/(\\d+)/pdf-(\\d+)-page-(\\d+)-thumb-gs\\.jpg");
    private static final Pattern FILE = Pattern.compile("/pdf/published/company/(\\d+)/pdfplace/(\\d+)/files/(\\d+)/([^/]+)");
    private static final Pattern LIST = Pattern.compile("/pdf/(\\d+)/(pubPdfPlaces\\.json|pubPdfPlaces\\.zip|categories\\.json|advertisements\\.json|products\\.json)");
    private static final Pattern HTML = Pattern.compile("/pdf/(\\d+)/html/(\\w+)\\.html");
    private static final Pattern AD = Pattern.compile("/pdf/(\\d+)/ads/(\\d+)\\.jpg");

    private final int requestedPort;
    final Path dataDir;
    private HttpServer http;
    private ExecutorService pool;

    /** One part of the backend: answers the requests it knows, null for the others. */
    interface Area {
        Answer route(Request r) throws IOException;
    }

    /** The parts besides the catalogue, asked in turn. */
    final List<Area> areas = new ArrayList<>();

    public BackendServer(int port, Path dataDir) {
        this.requestedPort = port;
        this.dataDir = dataDir;
        areas.add(new Sollazo(this));
        areas.add(new InappMessages(this));
        areas.add(new Push(this));
        areas.add(new Analytics(this));
        areas.add(new Accounts(this));
        areas.add(new Articles(this));
        areas.add(new CloudService(this));
        areas.add(new SearchService(this));
    }

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        System.out.println("[backend] listening on " + getBaseUrl() + " data " + dataDir);
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        http = null;
    }

    /** The bound port (useful when constructed with port 0). */
    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Base URL without trailing slash, e.g. http://127.0.0.1:8765 */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        new BackendServer(port, data).start();
    }

    // ---------------------------------------------------------------- HTTP

    static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String line = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getProtocol();
        Answer a;
        try {
            Request r = new Request(ex);
            a = route(r.path);
            for (int i = 0; a == null && i < areas.size(); i++) a = areas.get(i).route(r);
        } catch (Exception e) {
            e.printStackTrace();
            a = text(500, e.toString());
        }
        if (a == null) a = text(404, "not found");
        int status = a.status;
        byte[] body = a.body;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only a single range of the form bytes=N- or bytes=N-M is honoured. HTTP also defines
        // suffix ranges such as bytes=-500 and comma-separated lists of ranges. Those do not match
        // this pattern, so the whole body goes out with status 200 instead of 206. For a 100-byte
        // body, bytes=90- gives 206 with Content-Range bytes 90-99/100, while bytes=-10 gives the
        // full 100 bytes.
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (status == 200 && m != null && m.matches()) {
            long from = Long.parseLong(m.group(1));
            long to = m.group(2).isEmpty() ? body.length - 1 : Math.min(Long.parseLong(m.group(2)), body.length - 1);
            if (from >= body.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                status = 416;
                body = new byte[0];
            } else {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                status = 206;
                body = java.util.Arrays.copyOfRange(body, (int) from, (int) to + 1);
            }
        }
        ex.getResponseHeaders().set("Content-Type", a.type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        System.out.println("[backend] " + line + " -> " + status + " " + body.length);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    static Answer text(int status, String s) {
        return new Answer(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Answer json(Object o) {
        return json(200, o);
    }

    static Answer json(int status, Object o) {
        return new Answer(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    private Answer route(String path) throws IOException {
        Matcher m;
        if (path.equals("/pdf/companies_v2.json")) return json(configs());
        if ((m = LIST.matcher(path)).matches() && companyOk(m.group(1))) {
            switch (m.group(2)) {
                case "pubPdfPlaces.json": return json(catalog());
                case "pubPdfPlaces.zip":
                    Map<String, byte[]> entry = new LinkedHashMap<>();
                    entry.put("pubPdfPlaces.json", Json.write(catalog()).getBytes(StandardCharsets.UTF_8));
                    return new Answer(200, "application/zip", Media.zip(entry, startOfToday()));
                case "categories.json": return json(categories());
                case "advertisements.json": return json(Json.parse(read("advertisements.json")));
                default: return json(products());
            }
        }
        if ((m = HTML.matcher(path)).matches() && companyOk(m.group(1))) {
            Object page = map(Json.parse(read("texts.json"))).get(m.group(2));
            return page == null ? null : new Answer(200, "text/html; charset=utf-8", ((String) page).getBytes(StandardCharsets.UTF_8));
        }
        if ((m = AD.matcher(path)).matches() && companyOk(m.group(1))) {
            for (Object ad : list(Json.parse(read("advertisements.json")))) {
                if (m.group(2).equals(String.valueOf(map(ad).get("positionId")))) return image(0x8A1538, 320, 50, false);
            }
            return null;
        }
        if ((m = COVER.matcher(path)).matches() && companyOk(m.group(1)) && m.group(3).equals(m.group(4))) {
            Issue issue = issue(m.group(2), m.group(3));
            if (issue == null) return null;
            boolean big = m.group(5) != null;
            return image(issue.color(), big ? 600 : 300, big ? 800 : 400, false);
        }
        if ((m = THUMB.matcher(path)).matches() && companyOk(m.group(1)) && m.group(3).equals(m.group(4))) {
            Issue issue = issue(m.group(2), m.group(3));
            int page = Integer.parseInt(m.group(5));
            if (issue == null || page < 1 || page > issue.pages()) return null;
            return image(issue.color(), 150, 200, true);
        }
        if ((m = FILE.matcher(path)).matches() && companyOk(m.group(1))) {
            Issue issue = issue(m.group(2), m.group(3));
            if (issue == null) return null;
            String name = m.group(4), zip = issue.zipName(), base = zip.substring(0, zip.length() - 4);
            byte[] body = null;
            if (name.equals(zip)) body = issue.zip(0);
            else if (name.equals(zip + ".preview.zip")) body = issue.zip(-1);
            else if (name.matches(Pattern.quote(base) + "\\.\\d+\\.zip")) {
                int page = Integer.parseInt(name.substring(base.length() + 1, name.length() - 4));
                if (page >= 1 && page <= issue.pages()) body = issue.zip(page);
            }
            return body == null ? null : new Answer(200, "application/zip", body);
        }
        return null;
    }

    private static Answer image(int rgb, int w, int h, boolean grey) throws IOException {
        return new Answer(200, "image/jpeg", Media.jpeg(rgb, w, h, grey));
    }

    // ---------------------------------------------------------------- data

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    static int num(Object o) {
        return ((Number) o).intValue();
    }

    private static LocalDate today() {
        return LocalDate.now();
    }

    private static long startOfToday() {
        return today().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Reads a data file, filling in ${base} and ${today}. */
    String read(String name) throws IOException {
        return Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8)
                .replace("${base}", getBaseUrl())
                .replace("${today}", today() + " 00:00:00");
    }

    List<Object> configs() throws IOException {
        return list(Json.parse(read("companies.json")));
    }

    private boolean companyOk(String id) throws IOException {
        for (Object c : configs()) {
            if (id.equals(String.valueOf(map(c).get("companyId")))) return true;
        }
        return false;
    }

    private Map<String, Object> editionData() throws IOException {
        return map(Json.parse(read("editions.json")));
    }

    List<Map<String, Object>> editions() throws IOException {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object e : list(editionData().get("editions"))) result.add(map(e));
        return result;
    }

    /** One issue of an edition, identified by edition and release date. */
    final class Issue {
        final Map<String, Object> ed;
        final LocalDate date;
        final int id;

        Issue(Map<String, Object> ed, LocalDate date) {
            this.ed = ed;
            this.date = date;
            this.id = (int) (num(ed.get("groupId")) * DAYS + date.toEpochDay());
        }

        int pages() {
            return num(ed.get("pages"));
        }

        int color() {
            return Integer.parseInt((String) ed.get("color"), 16);
        }

        String zipName() {
            return "issue-" + id + ".zip";
        }

        long time() {
            return date.atTime(3, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }

        /** An edition read page by page: its issue zip holds the page map and the first page, each page its own zip. */
        boolean pageByPage() {
            return Boolean.TRUE.equals(ed.get("pageByPage"));
        }

        /**
         * page 0: the issue (the whole PDF, or PagesMap.json and the first page's PDF); -1: preview; n: the zip of
         * page n for page-by-page download. Each holds the word index of its pages.
         */
        byte[] zip(int page) throws IOException {
            boolean pageFiles = page > 0 || page == 0 && pageByPage();
            int first = page > 0 ? page : 1;
            int last = pageFiles ? first : pages();
            if (page < 0) {
                Object preview = map(ed.get("properties")).get("previewPages");
                last = Math.max(1, Math.min(last, preview == null ? 1 : num(preview)));
            }
            List<List<String>> content = new ArrayList<>();
            for (int p = first; p <= last; p++) {
                content.add(List.of((String) ed.get("name"),
                        "Ausgabe vom " + date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
                        "Seite " + p + " von " + pages()));
            }
            Map<String, byte[]> entries = new LinkedHashMap<>();
            int puzzle = ed.get("puzzlePage") == null ? -1 : num(ed.get("puzzlePage"));
            entries.put(pageFiles ? id + "." + first + ".pdf" : id + ".pdf", Media.pdf(content, puzzle - first));
            if (puzzle >= first && puzzle <= last) entries.put("objects.json", json(Media.puzzleObjects(puzzle)).body);
            if (page == 0 && pageByPage()) entries.put("PagesMap.json", json(pagesMap()).body);
            for (int p = first; p <= last; p++) entries.put("wordindex/" + p + ".json", json(Media.wordIndex(content.get(p - first))).body);
            Articles.addTo(BackendServer.this, this, entries, page, first, last);
            return Media.zip(entries, time());
        }

        /** PagesMap.json of a page-by-page issue: its single A4 pages by number (keys "1".."N"). */
        Map<String, Object> pagesMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int p = 1; p <= pages(); p++) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("PageNumber", p);
                info.put("RealPageNumber", p);
                info.put("DoublePage", false);
                info.put("Box", "{0, 0, " + Media.PAGE_W + ", " + Media.PAGE_H + "}");
                map.put(Integer.toString(p), info);
            }
            return map;
        }
    }

    private static boolean appears(Map<String, Object> ed, LocalDate d) {
        String day = d.getDayOfWeek().toString().substring(0, 3);
        return ((String) ed.get("weekdays")).contains(day);
    }

    /** The current issues of an edition, newest first: the last "issues" dates on its weekdays. */
    List<Issue> issues(Map<String, Object> ed) {
        List<Issue> result = new ArrayList<>();
        int count = num(ed.get("issues"));
        for (LocalDate d = today(); result.size() < count && d.isAfter(today().minusDays(400)); d = d.minusDays(1)) {
            if (appears(ed, d)) result.add(new Issue(ed, d));
        }
        return result;
    }

    /** Looks up an issue from the group id and issue id of a URL; null if it does not exist. */
    Issue issue(String groupId, String issueId) throws IOException {
        long id = Long.parseLong(issueId);
        for (Map<String, Object> ed : editions()) {
            if (String.valueOf(ed.get("groupId")).equals(groupId) && id / DAYS == num(ed.get("groupId"))) {
                LocalDate d = LocalDate.ofEpochDay(id % DAYS);
                return appears(ed, d) && !d.isAfter(today()) ? new Issue(ed, d) : null;
            }
        }
        return null;
    }

    private static String fmt(LocalDate d, String pattern) {
        return d.format(DateTimeFormatter.ofPattern(pattern));
    }

    /** pubPdfPlacesJSON: one group per edition with its products and current issues. */
    private List<Object> catalog() throws IOException {
        List<Object> groups = new ArrayList<>();
        for (Map<String, Object> ed : editions()) {
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("groupName", ed.get("name"));
            g.put("groupId", ed.get("groupId"));
            g.put("hidden", 0);
            g.put("groupProperties", ed.get("properties"));
            List<Object> products = new ArrayList<>();
            for (Object p : list(ed.get("products"))) {
                Map<String, Object> prod = new LinkedHashMap<>();
                prod.put("available", 1);
                prod.put("subscriptionPeriod", map(p).get("subscriptionPeriod"));
                prod.put("productId", map(p).get("productId"));
                prod.put("sapId", "");
                products.add(prod);
            }
            g.put("products", products);
            List<Object> docs = new ArrayList<>();
            for (Issue is : issues(ed)) docs.add(document(is));
            g.put("documents", docs);
            g.put("order", ed.get("order"));
            g.put("languages", new LinkedHashMap<>());
            g.put("shortname", ed.get("shortname"));
            g.put("fullname", ed.get("name"));
            g.put("eol", 0);
            g.put("groupPicUpdate", today() + " 00:00:00");
            groups.add(g);
        }
        return groups;
    }

    private Map<String, Object> document(Issue is) throws IOException {
        Map<String, Object> ed = is.ed;
        String stamp = fmt(is.date, "yyyy-MM-dd") + " 03:00:00";
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", is.id);
        d.put("groupId", ed.get("groupId"));
        d.put("parentId", -1);
        d.put("filetype", "pdf");
        d.put("media_size", 0);
        d.put("compression", "zip");
        d.put("hasMedia", false);
        d.put("pdf_size", is.zip(0).length);
        d.put("issue_zip", is.zipName());
        d.put("pdf_update", stamp);
        d.put("media_json_update", stamp);
        d.put("media_update", stamp);
        d.put("release_date_full", fmt(is.date, "dd/MM/yy"));
        d.put("pages", is.pages());
        d.put("pageByPage", is.pageByPage() ? 1 : 0);
        d.put("akamai", 0);
        d.put("hidden", 0);
        d.put("is_local_issue", 0);
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("title", ed.get("name") + " " + fmt(is.date, "dd.MM.yyyy"));
        if (ed.get("belongsTo") != null) {
            StringBuilder places = new StringBuilder();
            for (Object g : list(ed.get("belongsTo"))) places.append(places.length() > 0 ? "," : "").append(g);
            props.put("pdfPlaces", places.toString());
        }
        if (ed.get("validDays") != null) {
            long end = is.date.plusDays(num(ed.get("validDays")) - 1).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
            props.put("expire_date", Long.toString(end));
            d.put("end_date_full_ts", end);
        }
        d.put("properties", props);
        Articles.describe(this, is, d);
        if (ed.get("singleProductPrefix") != null) {
            Map<String, Object> single = new LinkedHashMap<>();
            single.put("available", 1);
            single.put("productId", singleId(is));
            single.put("sapId", "");
            d.put("products", List.of(single));
        }
        return d;
    }

    private static String singleId(Issue is) {
        return is.ed.get("singleProductPrefix") + fmt(is.date, "yyyy_MM_dd");
    }

    /** categoriesJSON: the data file's categories with the ids of their groups' current issues. */
    private List<Object> categories() throws IOException {
        List<Object> result = new ArrayList<>();
        for (Object c : list(editionData().get("categories"))) {
            List<Object> ids = new ArrayList<>();
            for (Object g : list(map(c).get("groups"))) {
                for (Map<String, Object> ed : editions()) {
                    if (num(ed.get("groupId")) == num(g)) for (Issue is : issues(ed)) ids.add(is.id);
                }
            }
            Map<String, Object> cat = new LinkedHashMap<>();
            cat.put("id", map(c).get("id"));
            cat.put("name", map(c).get("name"));
            cat.put("pdfDocuments", ids);
            result.add(cat);
        }
        return result;
    }

    private String categoryOf(Object groupId, String key) throws IOException {
        for (Object c : list(editionData().get("categories"))) {
            if (list(map(c).get("groups")).contains(groupId)) return String.valueOf(map(c).get(key));
        }
        return key.equals("id") ? "-1" : "";
    }

    /** productsJSON: each subscription of an edition, plus a single purchase of its newest issue. */
    private List<Object> products() throws IOException {
        List<Object> result = new ArrayList<>();
        String company = (String) map(configs().get(0)).get("companyName");
        int n = 0;
        for (Map<String, Object> ed : editions()) {
            List<Issue> current = issues(ed);
            if (current.isEmpty()) continue;
            Issue latest = current.get(0);
            List<Map<String, Object>> offers = new ArrayList<>();
            for (Object p : list(ed.get("products"))) offers.add(map(p));
            if (ed.get("singleProductPrefix") != null) {
                Map<String, Object> single = new LinkedHashMap<>();
                single.put("productId", singleId(latest));
                single.put("subscriptionPeriod", 1);
                single.put("webPrice", ed.get("singlePrice"));
                single.put("pdfDocumentId", latest.id);
                offers.add(single);
            }
            for (Map<String, Object> offer : offers) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("id", ++n);
                p.put("productId", offer.get("productId"));
                p.put("title", ed.get("name"));
                p.put("slug", ((String) offer.get("productId")).replace('.', '-'));
                p.put("available", 1);
                p.put("categoryId", Integer.parseInt(categoryOf(ed.get("groupId"), "id")));
                p.put("category", categoryOf(ed.get("groupId"), "name"));
                p.put("cover", getBaseUrl() + "/pdf/published/company/" + map(configs().get(0)).get("companyId") + "/pdfplace/"
                        + ed.get("groupId") + "/pages/" + latest.id + "/pdf-" + latest.id + "-page-0-cover.jpg");
                p.put("coverModified", today() + " 00:00:00");
                p.put("description", ed.get("name") + " als E-Paper");
                p.put("format", "pdf");
                p.put("infoText", "");
                p.put("languageCode", "de");
                p.put("language", "Deutsch");
                p.put("languageId", 1);
                p.put("publisher", company);
                p.put("redAlertText", "");
                p.put("release_date", fmt(latest.date, "yyyy-MM-dd"));
                p.put("release_date_full", fmt(latest.date, "dd/MM/yy"));
                Map<String, Object> el = new LinkedHashMap<>();
                el.put("pdfPlaceId", ed.get("groupId"));
                if (offer.get("pdfDocumentId") != null) el.put("pdfDocumentId", offer.get("pdfDocumentId"));
                else el.put("latestSingleIssue", 1);
                el.put("subscriptionPeriod", offer.get("subscriptionPeriod"));
                el.put("webPrice", offer.get("webPrice"));
                el.put("productId", offer.get("productId"));
                p.put("elements", List.of(el));
                result.add(p);
            }
        }
        return result;
    }
}
