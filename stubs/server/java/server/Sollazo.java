// Test stand-in: part of the local replacement for the publisher's backend server (see BackendServer).
// Serves the brochure service of the app's asset sollazoServices.json, computed from the data file
// sollazo.json: the widget page (the current brochures and publications of the request's region, each
// linking to its product JSON, and a link to the kiosk page), the kiosk page (all current products of
// one type, each linking to its online page), the product JSON of each brochure and publication, and
// its files: index.html (the same page the app stores, with a link to the distributor's website if the
// data names one), cover.jpg, Pages/page-<n>.jpg, Resources/style.css.
// Dates are counted from today ("from" and "days" of the data). The pages need the data's apiKey.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Sollazo implements BackendServer.Area {
    private static final Pattern PAGE = Pattern.compile("/sollazo/(brochure|publication)/(widget|kiosk)");
    private static final Pattern PRODUCT = Pattern.compile("/sollazo/(brochure|publication)/products/(\\d+)\\.json");
    private static final Pattern FILE = Pattern.compile("/sollazo/(brochure|publication)/(\\d+)/(index\\.html|cover\\.jpg|Pages/page-(\\d+)\\.jpg|Resources/style\\.css)");

    private final BackendServer server;

    Sollazo(BackendServer server) {
        this.server = server;
    }

    @Override
    public BackendServer.Answer route(Request r) throws IOException {
        Matcher m;
        if ((m = PAGE.matcher(r.path)).matches()) {
            Map<String, Object> data = data();
            if (!String.valueOf(data.get("apiKey")).equals(r.param("apiKey"))) return BackendServer.text(403, "invalid apiKey");
            return m.group(2).equals("widget") ? html(widget(data, m.group(1), r.param("region"), r.param("apiKey")))
                    : html(kiosk(data, m.group(1)));
        }
        if ((m = PRODUCT.matcher(r.path)).matches()) {
            Map<String, Object> p = product(m.group(1), m.group(2));
            return p == null ? null : BackendServer.json(productJson(m.group(1), p));
        }
        if ((m = FILE.matcher(r.path)).matches()) {
            Map<String, Object> p = product(m.group(1), m.group(2));
            if (p == null) return null;
            int color = Integer.parseInt((String) p.get("color"), 16);
            String name = m.group(3);
            if (name.equals("index.html")) return html(page(p));
            if (name.equals("cover.jpg")) return new BackendServer.Answer(200, "image/jpeg", Media.jpeg(color, 300, 400, false));
            if (name.equals("Resources/style.css")) {
                String css = String.format("body { margin: 0; background: #%s; font-family: sans-serif; }\n"
                        + "h1 { color: #ffffff; padding: 8px; }\nimg { display: block; width: 100%%; margin-bottom: 8px; }\n", p.get("color"));
                return new BackendServer.Answer(200, "text/css; charset=utf-8", css.getBytes(StandardCharsets.UTF_8));
            }
            int page = Integer.parseInt(m.group(4));
            if (page < 1 || page > BackendServer.num(p.get("pages"))) return null;
            return new BackendServer.Answer(200, "image/jpeg", Media.jpeg(color, 600, 800, page % 2 == 0));
        }
        return null;
    }

    private Map<String, Object> data() throws IOException {
        return BackendServer.map(Json.parse(server.read("sollazo.json")));
    }

    private Map<String, Object> product(String type, String id) throws IOException {
        for (Object p : BackendServer.list(data().get(type))) {
            if (id.equals(String.valueOf(BackendServer.map(p).get("id")))) return BackendServer.map(p);
        }
        return null;
    }

    private static LocalDate from(Map<String, Object> p) {
        return LocalDate.now().plusDays(BackendServer.num(p.get("from")));
    }

    private static LocalDate to(Map<String, Object> p) {
        return from(p).plusDays(BackendServer.num(p.get("days")) - 1);
    }

    /** The products of a type that are on offer today, in the data's order. */
    private static List<Map<String, Object>> current(Map<String, Object> data, String type) {
        List<Map<String, Object>> result = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (Object o : BackendServer.list(data.get(type))) {
            Map<String, Object> p = BackendServer.map(o);
            if (!from(p).isAfter(today) && !to(p).isBefore(today)) result.add(p);
        }
        return result;
    }

    private String base(String type, Map<String, Object> p) {
        return server.getBaseUrl() + "/sollazo/" + type + "/" + p.get("id") + "/";
    }

    private Map<String, Object> productJson(String type, Map<String, Object> p) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", p.get("id"));
        j.put("title", p.get("title"));
        if (type.equals("brochure")) {
            j.put("validFrom", from(p) + " 00:00:00");
            j.put("validTo", to(p) + " 23:59:59");
            j.put("distributorName", p.get("distributorName"));
        } else {
            j.put("onlineFrom", from(p) + " 00:00:00");
        }
        j.put("onlineTo", to(p) + " 23:59:59");
        j.put("numberOfPages", p.get("pages"));
        j.put("coverImageURL", base(type, p) + "cover.jpg");
        j.put("html", page(p));
        List<Object> pages = new ArrayList<>();
        for (int n = 1; n <= BackendServer.num(p.get("pages")); n++) {
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("page", n);
            page.put("url", base(type, p) + "Pages/page-" + n + ".jpg");
            page.put("fileName", "page-" + n + ".jpg");
            pages.add(page);
        }
        j.put("pages", pages);
        Map<String, Object> css = new LinkedHashMap<>();
        css.put("url", base(type, p) + "Resources/style.css");
        css.put("fileName", "style.css");
        j.put("resources", List.of(css));
        return j;
    }

    /** The product's page; its files are relative, so it shows online and from the app's copy alike. */
    private static String page(Map<String, Object> p) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(p.get("title"))).append("</title><link rel=\"stylesheet\" href=\"Resources/style.css\"></head><body><h1>")
                .append(esc(p.get("title"))).append("</h1>\n");
        if (p.get("website") != null) {
            b.append("<p><a href=\"").append(esc(p.get("website"))).append("\">").append(esc(p.get("distributorName"))).append("</a></p>\n");
        }
        for (int n = 1; n <= BackendServer.num(p.get("pages")); n++) {
            b.append("<img src=\"Pages/page-").append(n).append(".jpg\" alt=\"Seite ").append(n).append("\">\n");
        }
        return b.append("</body></html>\n").toString();
    }

    private String widget(Map<String, Object> data, String type, String region, String apiKey) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>\n");
        String[][] sections = {{"brochure", "Prospekte"}, {"publication", "Magazine"}};
        for (String[] section : sections) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Map<String, Object> p : current(data, section[0])) {
                if (region == null || BackendServer.list(p.get("regions")).contains(region)) items.add(p);
            }
            if (items.isEmpty()) continue;
            b.append("<h2>").append(section[1]).append("</h2>\n");
            for (Map<String, Object> p : items) {
                b.append("<a class=\"product\" href=\"").append(server.getBaseUrl()).append("/sollazo/").append(section[0])
                        .append("/products/").append(p.get("id")).append(".json\"><img src=\"").append(base(section[0], p))
                        .append("cover.jpg\">").append(esc(p.get("title"))).append(" – ").append(esc(p.get("distributorName"))).append("</a>\n");
            }
        }
        b.append("<a class=\"kiosk\" href=\"").append(server.getBaseUrl()).append("/sollazo/").append(type).append("/kiosk?")
                .append(region == null ? "" : "region=" + region + "&amp;").append("apiKey=").append(apiKey).append("\">Alle anzeigen</a>\n");
        return b.append("</body></html>\n").toString();
    }

    private String kiosk(Map<String, Object> data, String type) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>\n");
        for (Map<String, Object> p : current(data, type)) {
            b.append("<a href=\"").append(base(type, p)).append("index.html\"><img src=\"").append(base(type, p)).append("cover.jpg\">")
                    .append(esc(p.get("title"))).append(" – ").append(esc(p.get("distributorName"))).append("</a>\n");
        }
        return b.append("</body></html>\n").toString();
    }

    private static BackendServer.Answer html(String s) {
        return new BackendServer.Answer(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
