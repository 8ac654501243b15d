// Test stand-in: part of the local replacement for the publisher's backend server (see BackendServer).
// Serves the article-view (AV) template zip and fills the issue zips with the articles and rich media
// of stubs/server/data/articles.json, and turns the issues of an edition with "filetype": "html"
// (editions.json) into HTML pages.
//
// articles.json: {"editions": [{"groupId", "pages": [{"page" (1-based), "articles": [...], "media": [...]}]}]}.
// An article: {"id" (unique in its edition; the article id of every issue of the edition), "resort",
// "box": [x, y, width, height] on the 768 x 1024 page grid, "topline", "title", "subtitle", "teaser",
// "body" (HTML), "author", "images": [{"file", "color" (RRGGBB of the generated JPEG), "desc"}]}.
// A medium: {"media_type" (gallery, gallery_embedded, html5, photo, url, pdf_page), "box", and per type
// "images" [{"file", "color", "title", "description"}], "bundle" + "html", "file" + "color", "url",
// or "goToPage"}.
// A PDF issue zip gets "media.zip" (unpacked by the app) with media.json, the images and one zip
// per HTML5 bundle; an HTML issue holds "<issueId>.<page>.html" instead of its PDF. The template zip
// holds the data files "avtemplate-<name>" under their <name>.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

final class Articles implements BackendServer.Area {
    /** Data files named "avtemplate-<name>" are the template's files. */
    private static final String TEMPLATE = "avtemplate-";
    private final BackendServer server;

    Articles(BackendServer server) {
        this.server = server;
    }

    @Override
    public BackendServer.Answer route(Request r) throws IOException {
        if (!r.path.matches("/pdf/\\d+/avTemplate\\.zip")) return null;
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (Stream<Path> files = Files.list(server.dataDir)) {
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                String name = f.getFileName().toString();
                if (name.startsWith(TEMPLATE)) entries.put(name.substring(TEMPLATE.length()), Files.readAllBytes(f));
            }
        }
        return new BackendServer.Answer(200, "application/zip", Media.zip(entries, 0));
    }

    /** The pages of an edition in articles.json, or an empty list. */
    static List<Map<String, Object>> pages(BackendServer server, Object groupId) throws IOException {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object e : BackendServer.list(BackendServer.map(Json.parse(server.read("articles.json"))).get("editions"))) {
            if (BackendServer.num(BackendServer.map(e).get("groupId")) == BackendServer.num(groupId)) {
                for (Object p : BackendServer.list(BackendServer.map(e).get("pages"))) result.add(BackendServer.map(p));
            }
        }
        return result;
    }

    private static boolean isHtml(Map<String, Object> ed) {
        return "html".equals(ed.get("filetype"));
    }

    /** Catalogue fields of an issue that depend on its articles: file type and media flag. */
    static void describe(BackendServer server, BackendServer.Issue is, Map<String, Object> doc) throws IOException {
        doc.put("filetype", isHtml(is.ed) ? "html" : "pdf");
        doc.put("hasMedia", !isHtml(is.ed) && !pages(server, is.ed.get("groupId")).isEmpty());
    }

    /**
     * Adds the articles of pages first..last to a zip of the issue: HTML pages in place of the PDF
     * of an HTML issue, else (whole issue and preview only) media.zip.
     */
    static void addTo(BackendServer server, BackendServer.Issue is, Map<String, byte[]> entries, int page, int first, int last) throws IOException {
        List<Map<String, Object>> pages = pages(server, is.ed.get("groupId"));
        if (isHtml(is.ed)) {
            entries.keySet().removeIf(name -> name.endsWith(".pdf"));
            for (int p = first; p <= last; p++) entries.put(is.id + "." + p + ".html", htmlPage(is, p, pages).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (page > 0 || pages.isEmpty()) return;
        Map<String, byte[]> media = new LinkedHashMap<>();
        Map<String, Object> manifest = new LinkedHashMap<>();
        for (Map<String, Object> pg : pages) {
            int p = BackendServer.num(pg.get("page"));
            if (p < first || p > last) continue;
            List<Object> items = new ArrayList<>();
            for (Object a : list(pg.get("articles"))) items.add(article(is, p, BackendServer.map(a), media));
            for (Object m : list(pg.get("media"))) items.add(medium(p, BackendServer.map(m), media));
            manifest.put(Integer.toString(p), items);
        }
        media.put("media.json", Json.write(manifest).getBytes(StandardCharsets.UTF_8));
        entries.put("media.zip", Media.zip(media, is.time()));
    }

    private static List<Object> list(Object o) {
        return o == null ? new ArrayList<>() : BackendServer.list(o);
    }

    /** The common fields of a media.json entry. */
    private static Map<String, Object> entry(String type, int page, Object box) {
        List<Object> b = BackendServer.list(box);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("media_type", type);
        m.put("x", b.get(0));
        m.put("y", b.get(1));
        m.put("width", b.get(2));
        m.put("height", b.get(3));
        m.put("page", page);
        return m;
    }

    private static void image(Map<String, Object> img, Map<String, byte[]> media) throws IOException {
        media.put((String) img.get("file"), Media.jpeg(Integer.parseInt((String) img.get("color"), 16), 640, 480, false));
    }

    /** An article_json entry; its text fields stand at the top level and in "content" for the template. */
    private static Map<String, Object> article(BackendServer.Issue is, int page, Map<String, Object> a, Map<String, byte[]> media) throws IOException {
        Map<String, Object> m = entry("article_json", page, a.get("box"));
        m.put("articleId", a.get("id"));
        m.put("documentId", is.id);
        Map<String, Object> content = new LinkedHashMap<>();
        for (String key : new String[] {"resort", "topline", "title", "subtitle", "teaser", "body", "author"}) {
            if (a.get(key) != null) content.put(key, a.get(key));
        }
        List<Object> images = new ArrayList<>();
        for (Object i : list(a.get("images"))) {
            Map<String, Object> img = BackendServer.map(i);
            image(img, media);
            Map<String, Object> ref = new LinkedHashMap<>();
            ref.put("src", img.get("file"));
            ref.put("desc", img.get("desc"));
            images.add(ref);
        }
        if (!images.isEmpty()) content.put("image", BackendServer.map(images.get(0)).get("src"));
        content.put("images", images);
        m.putAll(content);
        m.remove("images");
        m.put("content", content);
        return m;
    }

    private static Map<String, Object> medium(int page, Map<String, Object> d, Map<String, byte[]> media) throws IOException {
        String type = (String) d.get("media_type");
        Map<String, Object> m = entry(type, page, d.get("box"));
        switch (type) {
            case "gallery":
            case "gallery_embedded":
                List<Object> files = new ArrayList<>();
                Map<String, Object> props = new LinkedHashMap<>();
                for (Object i : list(d.get("images"))) {
                    Map<String, Object> img = BackendServer.map(i);
                    image(img, media);
                    files.add(img.get("file"));
                    Map<String, Object> text = new LinkedHashMap<>();
                    text.put("title", img.get("title"));
                    text.put("description", img.get("description"));
                    props.put((String) img.get("file"), text);
                }
                m.put("media_source", files);
                m.put("properties", props);
                break;
            case "html5":
                Map<String, byte[]> bundle = new LinkedHashMap<>();
                bundle.put("index.html", ((String) d.get("html")).getBytes(StandardCharsets.UTF_8));
                media.put((String) d.get("bundle"), Media.zip(bundle, 0));
                m.put("media_source", d.get("bundle"));
                break;
            case "photo":
                image(d, media);
                m.put("media_source", d.get("file"));
                break;
            case "url":
                m.put("media_source", d.get("url"));
                break;
            case "pdf_page":
                m.put("goToPage", d.get("goToPage"));
                break;
            default:
                throw new IllegalArgumentException("media_type " + type);
        }
        return m;
    }

    /** One page of an HTML issue: edition, date and page line, then the page's articles. */
    private static String htmlPage(BackendServer.Issue is, int p, List<Map<String, Object>> pages) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(is.ed.get("name")).append(" - Seite ").append(p).append("</title></head><body>\n<p>")
                .append(is.ed.get("name")).append(", Ausgabe vom ")
                .append(is.date.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")))
                .append(", Seite ").append(p).append(" von ").append(is.pages()).append("</p>\n");
        for (Map<String, Object> pg : pages) {
            if (BackendServer.num(pg.get("page")) != p) continue;
            for (Object o : list(pg.get("articles"))) {
                Map<String, Object> a = BackendServer.map(o);
                b.append("<article><p>").append(a.get("topline")).append("</p><h1>").append(a.get("title"))
                        .append("</h1><h2>").append(a.get("subtitle")).append("</h2><p><b>").append(a.get("teaser"))
                        .append("</b></p>").append(a.get("body")).append("<p><i>").append(a.get("author"))
                        .append("</i></p></article>\n");
            }
        }
        return b.append("</body></html>\n").toString();
    }
}
