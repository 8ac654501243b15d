// Test stand-in: part of the local replacement for the publisher's backend server (see BackendServer).
// The search service behind the app config's parameter GSBaseURL (<base>/gs): full-text search (/search), the
// topic monitor (/tm/get, /tm/add, /tm/delete, /tm/list, /tm/newarticlesnum, /tm/merge) and the bookmark list
// (/bookmarks). It searches the article texts of the current issues, taken from articles.json ({editions:
// [{groupId, pages: [{page, articles: [{id, topline, title, subtitle, teaser, body (HTML)}]}]}]}, the file the
// issue zips' media.json is made from; every issue of an edition holds them). A phrase matches an article when
// each of its words begins a word of the article. Filters, highlights and paging are
// applied as the request asks. Topic folders and the topic monitor's filters are kept per user (ssoId, else
// appId) in memory.
package server;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SearchService implements BackendServer.Area {
    private final BackendServer server;
    private final Map<String, List<Map<String, Object>>> folders = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> monitorFilters = new LinkedHashMap<>();
    private int nextFolderId = 1;

    /** One article of one issue. */
    private static final class Hit {
        final BackendServer.Issue issue;
        final int page;
        final Map<String, Object> article;

        Hit(BackendServer.Issue issue, int page, Map<String, Object> article) {
            this.issue = issue;
            this.page = page;
            this.article = article;
        }

        String id() {
            return issue.id + ":" + articleId();
        }

        String articleId() {
            return String.valueOf(article.get("id"));
        }

        /** The article's text without markup. */
        String text() {
            String body = article.get("body") == null ? "" : ((String) article.get("body")).replaceAll("<[^>]*>", " ");
            return ((article.get("teaser") == null ? "" : article.get("teaser") + " ") + body).replaceAll("\\s+", " ").trim();
        }

        int group() {
            return BackendServer.num(issue.ed.get("groupId"));
        }
    }

    SearchService(BackendServer server) {
        this.server = server;
    }

    @Override
    public synchronized BackendServer.Answer route(Request r) throws IOException {
        if (!r.path.startsWith("/gs/")) return null;
        String ssoId = r.param("ssoId");
        String user = ssoId != null && !ssoId.isEmpty() ? ssoId : String.valueOf(r.param("appId"));
        List<Map<String, Object>> mine = folders.computeIfAbsent(user, u -> new ArrayList<>());
        switch (r.path.substring(3)) {
            case "/search": return search(r);
            case "/tm/list": return BackendServer.json(mine);
            case "/tm/add": return addFolder(r, user, mine);
            case "/tm/delete":
                mine.removeIf(f -> String.valueOf(f.get("id")).equals(r.param("folderId")));
                return BackendServer.json(mine);
            case "/tm/get": return monitor(r, user, mine);
            case "/tm/newarticlesnum": return newHits(r, mine);
            case "/tm/merge": return merge(r, mine);
            case "/bookmarks": return bookmarks(r);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- articles and matching

    private List<Hit> articles() throws IOException {
        List<Hit> all = new ArrayList<>();
        for (Map<String, Object> ed : server.editions()) {
            List<Map<String, Object>> pages = Articles.pages(server, ed.get("groupId"));
            for (BackendServer.Issue issue : server.issues(ed)) {
                for (Map<String, Object> page : pages) {
                    Object articles = page.get("articles");
                    if (articles == null) continue;
                    for (Object a : BackendServer.list(articles)) {
                        all.add(new Hit(issue, BackendServer.num(page.get("page")), BackendServer.map(a)));
                    }
                }
            }
        }
        // Newest issue first (the app groups its list by date), then in page order.
        all.sort(Comparator.comparing((Hit h) -> h.issue.date).reversed().thenComparing(h -> h.group()).thenComparing(h -> h.page));
        return all;
    }

    private static List<String> words(String phrase) {
        List<String> words = new ArrayList<>();
        if (phrase == null) return words;
        for (String w : phrase.toLowerCase(Locale.GERMAN).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) words.add(w);
        }
        return words;
    }

    private static Pattern wordStart(String word) {
        return Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(word) + "[\\p{L}\\p{N}]*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private static boolean matches(Hit hit, List<String> words) {
        if (words.isEmpty()) return false;
        String all = hit.article.get("topline") + " " + hit.article.get("title") + " " + hit.article.get("subtitle") + " " + hit.text();
        for (String w : words) {
            if (!wordStart(w).matcher(all).find()) return false;
        }
        return true;
    }

    private static String highlight(Object text, List<String> words) {
        String s = text == null ? "" : (String) text;
        for (String w : words) {
            Matcher m = wordStart(w).matcher(s);
            StringBuilder b = new StringBuilder();
            while (m.find()) m.appendReplacement(b, "<b>" + Matcher.quoteReplacement(m.group()) + "</b>");
            m.appendTail(b);
            s = b.toString();
        }
        return s;
    }

    // ---------------------------------------------------------------- filters

    private static Set<String> csv(String s) {
        Set<String> set = new HashSet<>();
        if (s != null) for (String p : s.split(",")) if (!p.trim().isEmpty()) set.add(p.trim());
        return set;
    }

    private static final String[] FILTER_KEYS = {"onlyBought", "onlyDownloaded", "docType", "pdfPlacesIds", "dateStart", "dateEnd"};

    private static Map<String, String> filters(Request r) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String k : FILTER_KEYS) if (r.param(k) != null) f.put(k, r.param(k));
        return f;
    }

    /** The filters as the answer repeats them: the two options as booleans, the others as sent. */
    private static Map<String, Object> echo(Map<String, String> f) {
        Map<String, Object> answer = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : f.entrySet()) {
            boolean option = e.getKey().equals("onlyBought") || e.getKey().equals("onlyDownloaded");
            answer.put(e.getKey(), option ? (Object) Boolean.valueOf(e.getValue()) : e.getValue());
        }
        return answer;
    }

    /** Whether an issue passes the filters and the searched range of the request. */
    private static boolean passes(BackendServer.Issue issue, Map<String, String> f, Request r) {
        String id = String.valueOf(issue.id);
        // The places of an issue: its edition, and the editions a supplement belongs to.
        Set<String> own = new HashSet<>();
        own.add(String.valueOf(issue.ed.get("groupId")));
        if (issue.ed.get("belongsTo") != null) for (Object g : BackendServer.list(issue.ed.get("belongsTo"))) own.add(String.valueOf(g));
        if ("true".equals(f.get("onlyBought")) && !csv(r.param("boughtDocumentsIds")).contains(id)) return false;
        if ("true".equals(f.get("onlyDownloaded")) && !csv(r.param("downloadedDocumentsIds")).contains(id)) return false;
        if (f.get("docType") != null && !f.get("docType").equals("pdf")) return false; // all issues here are PDF issues
        Set<String> places = csv(f.get("pdfPlacesIds"));
        places.retainAll(own);
        if (!csv(f.get("pdfPlacesIds")).isEmpty() && places.isEmpty()) return false;
        if (f.get("dateStart") != null && issue.date.isBefore(LocalDate.parse(f.get("dateStart")))) return false;
        if (f.get("dateEnd") != null && issue.date.isAfter(LocalDate.parse(f.get("dateEnd")))) return false;
        String range = r.param("range");
        if (range != null && !range.isEmpty()) {
            // [{"<groupId>": <days>}]: the places searched, each back so many days (0: no limit).
            boolean listed = false;
            for (Object o : BackendServer.list(Json.parse(range))) {
                for (String place : own) {
                    Object days = BackendServer.map(o).get(place);
                    if (days == null) continue;
                    listed = true;
                    int n = BackendServer.num(days);
                    if (n > 0 && issue.date.isBefore(LocalDate.now().minusDays(n))) return false;
                }
            }
            if (!listed && !BackendServer.list(Json.parse(range)).isEmpty()) return false;
        }
        return true;
    }

    private List<Hit> find(List<String> words, Map<String, String> f, Request r) throws IOException {
        List<Hit> found = new ArrayList<>();
        for (Hit h : articles()) if (matches(h, words) && passes(h.issue, f, r)) found.add(h);
        return found;
    }

    // ---------------------------------------------------------------- answers

    /** The issue's day at midnight, as the catalogue's release date reads, so an issue's entries share one date. */
    private static String releaseDate(BackendServer.Issue issue) {
        return issue.date.format(DateTimeFormatter.ISO_LOCAL_DATE) + "T00:00:00Z";
    }

    /** The page of the request (pageNum from 1, numItemsPerPage) as a search answer. */
    private static Map<String, Object> page(Request r, List<Hit> hits, List<String> words) {
        int size = r.param("numItemsPerPage") != null ? Integer.parseInt(r.param("numItemsPerPage")) : 20;
        int pageNum = r.param("pageNum") != null ? Integer.parseInt(r.param("pageNum")) : 1;
        int from = Math.min(hits.size(), (pageNum - 1) * size);
        List<Object> docs = new ArrayList<>();
        Map<String, Object> highlighting = new LinkedHashMap<>();
        for (Hit h : hits.subList(from, Math.min(hits.size(), from + size))) {
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("id", h.id());
            doc.put("document_id", h.issue.id);
            doc.put("pdf_place_id", h.group());
            doc.put("release_date", releaseDate(h.issue));
            doc.put("article_id", h.articleId());
            doc.put("page", h.page);
            docs.add(doc);
            Map<String, Object> hl = new LinkedHashMap<>();
            hl.put("title_highlight", List.of(highlight(h.article.get("title"), words)));
            hl.put("subtitle_highlight", List.of(highlight(h.article.get("subtitle"), words)));
            hl.put("body_highlight", List.of(highlight(h.text(), words)));
            highlighting.put(h.id(), hl);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("numFound", hits.size());
        response.put("start", from);
        response.put("docs", docs);
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("status", 0);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("responseHeader", header);
        answer.put("response", response);
        answer.put("highlighting", highlighting);
        return answer;
    }

    /** Without a hit under the filters, secondSearch=true searches again without them and says so. */
    private BackendServer.Answer search(Request r) throws IOException {
        List<String> words = words(r.param("phrase"));
        Map<String, String> f = filters(r);
        List<Hit> hits = find(words, f, r);
        boolean second = false;
        if (hits.isEmpty() && "true".equals(r.param("secondSearch")) && !f.isEmpty()) {
            hits = find(words, new LinkedHashMap<>(), r);
            second = !hits.isEmpty();
        }
        Map<String, Object> answer = page(r, hits, words);
        answer.put("filters", echo(second ? new LinkedHashMap<>() : f));
        answer.put("secondSearch", second);
        return BackendServer.json(answer);
    }

    private static String clean(String phrase) {
        return phrase == null ? "" : phrase.trim().replaceAll("\\s+", " ");
    }

    private BackendServer.Answer addFolder(Request r, String user, List<Map<String, Object>> mine) {
        String phrase = clean(r.param("phrase"));
        if (words(phrase).isEmpty()) return BackendServer.json(400, Map.of("error", "phrase missing"));
        for (Map<String, Object> f : mine) {
            if (((String) f.get("cleanPhrase")).equalsIgnoreCase(phrase)) return BackendServer.json(mine);
        }
        Map<String, Object> folder = new LinkedHashMap<>();
        folder.put("id", String.valueOf(nextFolderId++));
        folder.put("appId", r.param("appId"));
        folder.put("ssoId", r.param("ssoId"));
        folder.put("phrase", r.param("phrase"));
        folder.put("cleanPhrase", phrase);
        folder.put("active", true);
        folder.put("created", System.currentTimeMillis());
        mine.add(folder);
        return BackendServer.json(mine);
    }

    private List<Hit> monitorHits(List<Map<String, Object>> mine, Map<String, String> f, Request r) throws IOException {
        List<Hit> hits = new ArrayList<>();
        for (Hit h : articles()) {
            if (!passes(h.issue, f, r)) continue;
            for (Map<String, Object> folder : mine) {
                if (Boolean.TRUE.equals(folder.get("active")) && matches(h, words((String) folder.get("cleanPhrase")))) {
                    hits.add(h);
                    break;
                }
            }
        }
        return hits;
    }

    /** The hits of the active folders; deactivateFolders sets which are inactive, persistFilters keeps the filters. */
    private BackendServer.Answer monitor(Request r, String user, List<Map<String, Object>> mine) throws IOException {
        if (r.param("deactivateFolders") != null) {
            Set<String> off = csv(r.param("deactivateFolders"));
            for (Map<String, Object> folder : mine) folder.put("active", !off.contains(String.valueOf(folder.get("id"))));
        }
        Map<String, String> f = filters(r);
        if (f.isEmpty()) f = monitorFilters.getOrDefault(user, f);
        else if ("true".equals(r.param("persistFilters"))) monitorFilters.put(user, f);
        List<String> words = new ArrayList<>();
        for (Map<String, Object> folder : mine) {
            if (Boolean.TRUE.equals(folder.get("active"))) words.addAll(words((String) folder.get("cleanPhrase")));
        }
        Map<String, Object> answer = page(r, monitorHits(mine, f, r), words);
        answer.put("folders", mine);
        if (!f.isEmpty()) answer.put("filters", echo(f));
        return BackendServer.json(answer);
    }

    /** Hits of the active folders in issues released on or after the day each folder was created. */
    private BackendServer.Answer newHits(Request r, List<Map<String, Object>> mine) throws IOException {
        Set<String> found = new HashSet<>();
        for (Hit h : articles()) {
            for (Map<String, Object> folder : mine) {
                LocalDate created = java.time.Instant.ofEpochMilli(((Number) folder.get("created")).longValue())
                        .atZone(java.time.ZoneId.systemDefault()).toLocalDate();
                if (Boolean.TRUE.equals(folder.get("active")) && !h.issue.date.isBefore(created)
                        && matches(h, words((String) folder.get("cleanPhrase")))) found.add(h.id());
            }
        }
        return BackendServer.json(Map.of("numFound", found.size()));
    }

    /** Moves the App-ID's folders into the SSO account, leaving out phrases the account has already. */
    private BackendServer.Answer merge(Request r, List<Map<String, Object>> mine) {
        List<Map<String, Object>> anonymous = folders.get(String.valueOf(r.param("appId")));
        if (anonymous != null && anonymous != mine) {
            for (Map<String, Object> folder : anonymous) {
                boolean known = false;
                for (Map<String, Object> f : mine) known |= ((String) f.get("cleanPhrase")).equalsIgnoreCase((String) folder.get("cleanPhrase"));
                if (!known) {
                    folder.put("ssoId", r.param("ssoId"));
                    mine.add(folder);
                }
            }
            anonymous.clear();
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("folders", mine);
        return BackendServer.json(answer);
    }

    /**
     * The bookmarks sent ([{id, documentId, articleId, createdAt}]) whose issue exists and passes the filters,
     * newest issue first, each as a result with bookmarkId; an article bookmark carries its article's texts.
     */
    private BackendServer.Answer bookmarks(Request r) throws IOException {
        Map<String, String> f = filters(r);
        List<Hit> found = new ArrayList<>();
        List<Map<String, Object>> marks = new ArrayList<>();
        String sent = r.param("bookmarks");
        for (Object o : sent == null ? List.of() : BackendServer.list(Json.parse(sent))) {
            Map<String, Object> bm = BackendServer.map(o);
            long docId = ((Number) bm.get("documentId")).longValue();
            BackendServer.Issue issue = server.issue(String.valueOf(docId / 100000), String.valueOf(docId));
            if (issue == null || !passes(issue, f, r)) continue;
            Map<String, Object> article = new LinkedHashMap<>();
            article.put("id", bm.get("articleId"));
            article.put("title", issue.ed.get("name"));
            int page = 0;
            for (Hit h : articles()) {
                if (h.issue.id == issue.id && h.articleId().equals(bm.get("articleId"))) {
                    article = h.article;
                    page = h.page;
                }
            }
            found.add(new Hit(issue, page, article));
            marks.add(bm);
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) order.add(i);
        order.sort(Comparator.comparing((Integer i) -> found.get(i).issue.date).reversed()
                .thenComparing(i -> -((Number) marks.get(i).get("createdAt")).longValue()));
        List<Hit> sorted = new ArrayList<>();
        for (int i : order) sorted.add(found.get(i));
        Map<String, Object> answer = page(r, sorted, List.of());
        List<Object> docs = BackendServer.list(BackendServer.map(answer.get("response")).get("docs"));
        int from = BackendServer.num(BackendServer.map(answer.get("response")).get("start"));
        Map<String, Object> highlighting = BackendServer.map(answer.get("highlighting"));
        Map<String, Object> renamed = new LinkedHashMap<>();
        for (int i = 0; i < docs.size(); i++) {
            // One issue can hold several bookmarks, so each result is named after its bookmark.
            Map<String, Object> doc = BackendServer.map(docs.get(i));
            Map<String, Object> bm = marks.get(order.get(from + i));
            String id = "bm" + bm.get("id");
            renamed.put(id, highlighting.get(doc.get("id")));
            doc.put("id", id);
            doc.put("bookmarkId", String.valueOf(bm.get("id")));
            if ("".equals(bm.get("articleId"))) doc.remove("article_id");
        }
        answer.put("highlighting", renamed);
        answer.put("filters", echo(f));
        return BackendServer.json(answer);
    }
}
