// Stand-in for the content API server: answers the SDK's endpoints on loopback from its own JSON data.
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ContentServer {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final Set<String> VERBOSE_ONLY = Set.of("texts", "geometry", "images", "elements");
    private static final long TOKEN_LIFETIME_MS = 30L * 24 * 3600 * 1000;

    private final ObjectNode project;
    private final JsonNode platform;
    private final List<ObjectNode> contents = new ArrayList<>();
    private final List<JsonNode> users = new ArrayList<>();
    private final Map<String, JsonNode> sessions = new ConcurrentHashMap<>();
    private final Map<String, Long> sessionExpiry = new ConcurrentHashMap<>();
    private long nextId;
    private HttpsServer server;

    public ContentServer() throws IOException {
        project = (ObjectNode) read("project.json");
        for (JsonNode n : read("contents.json")) contents.add((ObjectNode) n);
        read("users.json").forEach(users::add);
        platform = read("platform.json");
        project.put("id", System.getProperty("stubs.server.project", project.path("id").asText()));
        project.put("apiKey", System.getProperty("stubs.server.key", project.path("apiKey").asText()));
        nextId = contents.stream().mapToLong(c -> c.path("id").asLong(0)).max().orElse(0) + 1;
    }

    private static JsonNode read(String name) throws IOException {
        try (InputStream in = ContentServer.class.getResourceAsStream("/data/" + name)) {
            if (in == null) throw new IOException("missing data file " + name);
            return JSON.readTree(in);
        }
    }

    public int start() throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() { server.stop(0); }

    private static SSLContext tls() throws IOException {
        char[] pass = System.getProperty("stubs.server.keystorePassword", "gozo-stubs").toCharArray();
        String path = System.getProperty("stubs.server.keystore");
        try (InputStream in = path != null ? new FileInputStream(path) : ContentServer.class.getResourceAsStream("/tls/server.p12")) {
            if (in == null) throw new IOException("missing keystore tls/server.p12");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new ContentServer().start();
        System.out.println("content server listening on 127.0.0.1:" + port);
    }

    private static final class Req {
        String method;
        List<String> path;
        Map<String, String> query = new HashMap<>();
        JsonNode body;
        String token;
    }

    private static final class Answer {
        final int status;
        final Object body;
        final String type;

        Answer(int status, Object body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = Arrays.stream(ex.getRequestURI().getRawPath().split("/")).filter(s -> !s.isEmpty())
                    .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).collect(Collectors.toList());
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) r.query.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            r.body = raw.length == 0 ? null : JSON.readTree(raw);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) r.token = auth.substring(7).trim();
            a = route(r);
        } catch (IOException | RuntimeException e) {
            a = envelopeError(500, "server_error", String.valueOf(e.getMessage()));
        }
        byte[] out = a.body instanceof String ? ((String) a.body).getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(a.body);
        ex.getResponseHeaders().set("Content-Type", a.type);
        ex.sendResponseHeaders(a.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Answer route(Req r) {
        List<String> p = r.path;
        if (p.size() >= 3 && p.get(0).equals("alpportal")) {
            if (!projectMatches(r.query.get("proj"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            return portal(p.get(2), r);
        }
        if (p.size() < 2 || !p.get(0).equals("api") || !p.get(1).equals("v2")) return envelopeError(404, "not_found", "unknown path");
        if (p.size() >= 4 && p.get(2).equals("token") && p.get(3).equals("validation")) {
            if (!projectMatches(r.query.get("proj"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            JsonNode user = sessionUser(r.token);
            return user == null ? json(401, authDenied("deny_220", "invalid token")) : json(200, authOk(r.token, user));
        }
        if (p.size() >= 5 && p.get(2).equals("platform") && p.get(3).equals("data")) {
            if (!projectMatches(r.query.get("proj"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            JsonNode answer = platform.path(String.join("/", p.subList(4, p.size())));
            if (answer.isMissingNode()) return envelopeError(404, "not_found", "no platform data " + String.join("/", p.subList(4, p.size())));
            ObjectNode o = JSON.createObjectNode();
            o.putObject("header").put("status", "ok");
            o.set("answer", answer);
            return json(200, o);
        }
        if (p.size() < 4 || !p.get(2).equals("project")) return envelopeError(404, "not_found", "unknown path");
        if (!projectMatches(p.get(3), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
        List<String> rest = p.subList(4, p.size());
        if (!rest.isEmpty() && rest.get(0).equals("user") && rest.size() > 1 && (rest.get(1).equals("filter") || rest.get(1).equals("search"))) {
            rest = rest.subList(1, rest.size());
        }
        String head = rest.isEmpty() ? "" : rest.get(0);
        boolean get = r.method.equals("GET");
        switch (head) {
            case "menu": return envelope(list(project.withArray("menus")));
            case "contentTypes": return envelope(list(project.withArray("contentTypes")));
            case "settings": return envelope(List.of(project.path("settings")));
            case "page": return envelope(list(project.withArray("pages")).stream()
                    .filter(n -> n.path("type").asText().equals(r.query.get("type"))).collect(Collectors.toList()));
            case "contents": if (get && rest.size() >= 2) return contentsByIds(rest, r.query.get("display"));
                break;
            case "filter": if (get && (rest.size() == 1 || rest.size() == 2 && !rest.get(1).equals("params")))
                    return json(200, idList(search(rest.size() == 2 ? rest.get(1) : r.query.get("type"), r.query), r.query, false));
                break;
            case "search": if (get && rest.size() == 1) return envelope(List.of(idList(search(r.query.get("type"), r.query), r.query, false)));
                break;
            case "lists": if (get && rest.size() == 2) return listIds(rest.get(1), r.query);
                break;
            case "community": if (rest.size() == 2 && r.method.equals("POST")) return community(rest.get(1), r);
                break;
            case "sync": if (get && rest.size() >= 3 && rest.get(1).equals("user")) return syncUserIds(r);
                if (get && rest.size() == 4 && rest.get(1).equals("ooi") && rest.get(2).equals("content")) return timestamps(rest.get(3), r);
                break;
            default: break;
        }
        if (!head.isEmpty() && isContentType(head)) return write(head, rest.size() > 1 ? rest.get(1) : null, r);
        return envelopeError(404, "not_found", "unknown endpoint " + String.join("/", rest));
    }

    private boolean projectMatches(String projectId, String key) {
        return project.path("id").asText().equals(projectId) && project.path("apiKey").asText().equals(key);
    }

    private static Answer json(int status, Object body) { return new Answer(status, body, "application/json; charset=utf-8"); }

    private static Answer envelope(List<? extends JsonNode> items) {
        ObjectNode o = JSON.createObjectNode();
        o.putObject("header").put("status", "ok");
        o.putObject("answer").putArray("contents").addAll(items);
        return json(200, o);
    }

    private static Answer envelopeError(int status, String type, String msg) {
        ObjectNode o = JSON.createObjectNode();
        o.putObject("header").put("status", "error");
        o.putObject("error").put("code", status).put("type", type).put("msg", msg);
        return json(status, o);
    }

    private static ObjectNode contentsAnswer(List<? extends JsonNode> items) {
        ObjectNode o = JSON.createObjectNode();
        o.putArray("contents").addAll(items);
        return o;
    }

    private static Answer contentsError(int status, String type, String msg) {
        ObjectNode o = JSON.createObjectNode();
        o.putArray("errors").addObject().put("code", String.valueOf(status)).put("type", type).put("msg", msg);
        return json(status, o);
    }

    private static List<JsonNode> list(ArrayNode a) {
        List<JsonNode> l = new ArrayList<>();
        a.forEach(l::add);
        return l;
    }

    private Answer portal(String page, Req r) {
        if (page.equals("mapConfig.json")) return envelope(List.of(project.path("mapConfig")));
        JsonNode html = project.path("portalPages").path(page);
        if (html.isMissingNode()) return new Answer(404, "<html><body>not found</body></html>", "text/html; charset=utf-8");
        return new Answer(200, html.asText(), "text/html; charset=utf-8");
    }

    private synchronized ObjectNode find(String id) {
        for (ObjectNode c : contents) if (c.path("id").asText().equals(id)) return c;
        return null;
    }

    private boolean isContentType(String type) {
        for (JsonNode t : project.withArray("writableTypes")) if (t.asText().equals(type)) return true;
        return false;
    }

    private Answer contentsByIds(List<String> rest, String display) {
        String type = rest.size() >= 3 ? rest.get(1) : null;
        List<JsonNode> out = new ArrayList<>();
        for (String id : rest.get(rest.size() - 1).split(",")) {
            ObjectNode c = find(id.trim());
            if (c == null || (type != null && !c.path("type").asText().equals(type))) continue;
            ObjectNode copy = c.deepCopy();
            if (!"verbose".equals(display)) copy.remove(VERBOSE_ONLY);
            out.add(copy);
        }
        return envelope(out);
    }

    private synchronized List<ObjectNode> search(String type, Map<String, String> q) {
        double[] bbox = doubles(q.get("bbox"));
        Set<String> categories = set(q.get("categories"));
        Set<String> regions = set(q.get("regions"));
        String text = q.get("query") == null ? null : q.get("query").toLowerCase(Locale.ROOT);
        List<ObjectNode> hits = new ArrayList<>();
        for (ObjectNode c : contents) {
            if (type != null && !type.isEmpty() && !c.path("type").asText().equals(type)) continue;
            JsonNode pt = c.path("point");
            if (bbox != null && bbox.length == 4) {
                double lon = pt.path(0).asDouble(Double.NaN), lat = pt.path(1).asDouble(Double.NaN);
                if (!(lon >= bbox[0] && lat >= bbox[1] && lon <= bbox[2] && lat <= bbox[3])) continue;
            }
            if (categories != null && !categories.contains(c.path("category").path("id").asText())) continue;
            if (regions != null && !regions.contains(c.path("primaryRegion").path("id").asText())) continue;
            if (text != null && !(c.path("title").asText() + " " + c.path("teaserText").asText() + " " + c.path("texts").path("short").asText())
                    .toLowerCase(Locale.ROOT).contains(text)) continue;
            hits.add(c);
        }
        double[] center = q.get("lat") != null && q.get("lng") != null ? new double[]{Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng"))} : null;
        if (center != null) hits.sort(Comparator.comparingDouble(c -> distance(center, c.path("point"))));
        return hits;
    }

    private static double distance(double[] latLng, JsonNode point) {
        double dLat = Math.toRadians(point.path(1).asDouble() - latLng[0]), dLon = Math.toRadians(point.path(0).asDouble() - latLng[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latLng[0])) * Math.cos(Math.toRadians(point.path(1).asDouble())) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static double[] doubles(String csv) {
        return csv == null ? null : Arrays.stream(csv.split(",")).mapToDouble(Double::parseDouble).toArray();
    }

    private static Set<String> set(String csv) {
        return csv == null || csv.isEmpty() ? null : new HashSet<>(Arrays.asList(csv.split(",")));
    }

    private static ObjectNode idList(List<? extends JsonNode> hits, Map<String, String> q, boolean whole) {
        int start = Math.max(0, q.get("startIndex") == null ? 0 : Integer.parseInt(q.get("startIndex")));
        int count = q.get("count") == null ? 50 : Math.max(0, Integer.parseInt(q.get("count")));
        List<JsonNode> page = hits.subList(Math.min(start, hits.size()), Math.min(hits.size(), start + count)).stream()
                .map(c -> whole ? c : JSON.createObjectNode().put("id", c.path("id").asText())).collect(Collectors.toList());
        ObjectNode o = contentsAnswer(page);
        o.put("numFound", hits.size()).put("startIndex", start).put("remaining", Math.max(0, hits.size() - start - page.size()));
        return o;
    }

    private synchronized Answer listIds(String selection, Map<String, String> q) {
        List<ObjectNode> lists = contents.stream().filter(c -> c.path("type").asText().equals("list")
                && (selection.equals("top") || c.path("listSelection").asText().equals(selection))).collect(Collectors.toList());
        ObjectNode env = JSON.createObjectNode();
        env.putObject("header").put("status", "ok");
        env.set("answer", idList(lists, q, false));
        return json(200, env);
    }

    private Answer community(String action, Req r) {
        if (action.equals("logout")) {
            String token = r.body == null ? r.token : r.body.path("token").asText(r.token);
            if (token != null) {
                sessions.remove(token);
                sessionExpiry.remove(token);
            }
            return json(200, JSON.createObjectNode().put("code", "ok"));
        }
        if (!action.equals("login") || r.body == null) return contentsError(404, "not_found", "unknown community endpoint");
        String username = r.body.path("username").asText(), password = r.body.path("password").asText();
        for (JsonNode u : users) {
            if (!u.path("username").asText().equalsIgnoreCase(username)) continue;
            if (!u.path("password").asText().equals(password)) return json(200, authDenied("deny_201", "wrong password"));
            if (!u.path("activated").asBoolean(true)) return json(200, authDenied("deny_217", "account not activated"));
            String token = UUID.randomUUID().toString();
            sessions.put(token, u);
            sessionExpiry.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_MS);
            return json(200, authOk(token, u));
        }
        return json(200, authDenied("deny_213", "unknown username"));
    }

    private JsonNode sessionUser(String token) {
        if (token == null) return null;
        Long until = sessionExpiry.get(token);
        if (until == null || until < System.currentTimeMillis()) return null;
        return sessions.get(token);
    }

    private ObjectNode authOk(String token, JsonNode user) {
        ObjectNode o = JSON.createObjectNode().put("code", "ok");
        o.putObject("data").put("token", token).put("tokenExpiresAt", iso(sessionExpiry.get(token)))
                .put("user", user.path("user").asText()).put("account", user.path("account").asText())
                .put("logonOrg", user.path("account").asText());
        return o;
    }

    private static String iso(long millis) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(millis));
    }

    private static ObjectNode authDenied(String code, String msg) {
        return JSON.createObjectNode().put("code", code).put("msg", msg).put("i18nMsg", msg);
    }

    private synchronized Answer write(String type, String id, Req r) {
        JsonNode user = sessionUser(r.token);
        if (user == null) return contentsError(401, "auth", "login required");
        String owner = user.path("user").asText();
        String now = iso(System.currentTimeMillis());
        if (r.method.equals("POST") && id == null) {
            if (r.body == null || !r.body.isObject()) return contentsError(400, "invalid", "object body required");
            ObjectNode c = ((ObjectNode) r.body).deepCopy();
            c.put("id", String.valueOf(nextId++)).put("type", type);
            ObjectNode meta = c.with("meta");
            meta.putObject("author").put("id", owner);
            meta.with("timestamp").put("createdAt", now).put("lastModifiedAt", now);
            contents.add(c);
            return json(200, contentsAnswer(List.of(c)));
        }
        ObjectNode existing = id == null ? null : find(id);
        if (existing == null || !existing.path("type").asText().equals(type)) return contentsError(404, "not_found", "no " + type + " " + id);
        if (!existing.path("meta").path("author").path("id").asText().equals(owner)) return contentsError(403, "forbidden", "not your content");
        if (r.method.equals("DELETE")) {
            contents.remove(existing);
            return json(200, contentsAnswer(List.of()));
        }
        if (r.method.equals("PUT") && r.body != null && r.body.isObject()) {
            ObjectNode c = ((ObjectNode) r.body).deepCopy();
            c.put("id", id).put("type", type);
            ObjectNode meta = c.with("meta");
            meta.set("author", existing.path("meta").path("author"));
            meta.with("timestamp").put("createdAt", existing.path("meta").path("timestamp").path("createdAt").asText(now)).put("lastModifiedAt", now);
            contents.set(contents.indexOf(existing), c);
            return json(200, contentsAnswer(List.of(c)));
        }
        return contentsError(405, "method", r.method + " not supported");
    }

    private synchronized Answer syncUserIds(Req r) {
        JsonNode user = sessionUser(r.token);
        if (user == null) return contentsError(401, "auth", "login required");
        String owner = user.path("user").asText(), type = r.query.get("type");
        List<JsonNode> own = new ArrayList<>();
        for (ObjectNode c : contents) {
            if (!c.path("meta").path("author").path("id").asText().equals(owner)) continue;
            if (type != null && !type.isEmpty() && !set(type).contains(c.path("type").asText())) continue;
            own.add(stamp(c));
        }
        return json(200, contentsAnswer(List.of(idList(own, r.query, true))));
    }

    private Answer timestamps(String csv, Req r) {
        if (sessionUser(r.token) == null) return contentsError(401, "auth", "login required");
        Map<String, JsonNode> out = new LinkedHashMap<>();
        for (String id : csv.split(",")) {
            ObjectNode c = find(id.trim());
            if (c != null) out.put(id, stamp(c));
        }
        return json(200, contentsAnswer(new ArrayList<>(out.values())));
    }

    private static ObjectNode stamp(ObjectNode c) {
        ObjectNode o = JSON.createObjectNode().put("id", c.path("id").asText()).put("type", c.path("type").asText());
        o.put("lastModifiedAt", c.path("meta").path("timestamp").path("lastModifiedAt").asText(null));
        return o;
    }
}
