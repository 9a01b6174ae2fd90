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
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Holds all of its data in memory. The JSON files are read once by the constructor, and every
 * write changes only these copies. Nothing is written back, so each new instance starts again from
 * the files. A request goes through handle, which parses it into a Req. route then picks an
 * endpoint by path, method and query, and handle serialises the endpoint's Answer. The maps are
 * concurrent, and most readers of contents and users synchronise on the server, because test
 * threads call the public hooks while requests are being served.
 */
public final class ContentServer {
    /**
     * One shared mapper parses every request body and data file and writes every JSON answer. It
     * is never reconfigured after creation.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Fields too large for list answers. They are removed from copies unless display=verbose is
     * asked for, and always removed from webcams, feed snippets and related challenges.
     * ObjectNode.remove(Collection) drops all of them in one call.
     */
    private static final Set<String> VERBOSE_ONLY = Set.of("texts", "geometry", "images", "elements");
    /**
     * Content types that can appear as search suggestions. Regions, places and coordinates are
     * added to suggestions separately.
     */
    private static final Set<String> SUGGESTED_TYPES = Set.of("tour", "poi", "gastro", "lodging", "skiresort", "hut");
    /**
     * Content types that count as map elements. They are used for interactive elements and for the
     * place named in reverse geocoding and way titles.
     */
    private static final Set<String> MAP_TYPES = Set.of("tour", "poi", "gastro", "lodging", "skiresort", "hut");
    /**
     * Thirty days is 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, more than an int can hold, so the
     * product starts with a long literal.
     */
    private static final long TOKEN_LIFETIME_MS = 30L * 24 * 3600 * 1000;

    /**
     * project.json as parsed. Its id and apiKey may be replaced from system properties, and
     * Jackson's with and withArray calls elsewhere add empty members to it when they are missing.
     */
    private final ObjectNode project;
    private final JsonNode platform;
    /**
     * Every content item, in stored order. New items are appended, edited ones are replaced at the
     * same index, and deleted ones are removed. find scans this list and returns the first item
     * with the asked id.
     */
    private final List<ObjectNode> contents = new ArrayList<>();
    /**
     * The user nodes from users.json. Profile edits, grantMembership and the servedStats
     * bookkeeping change them in place. sessions holds references to these same nodes, so a change
     * is seen through every token of that user.
     */
    private final List<JsonNode> users = new ArrayList<>();
    /**
     * Maps a session token to its user node; the next field maps the token to its expiry in epoch
     * milliseconds. Login writes both maps, logout removes both, and sessionUser needs a live
     * expiry entry before it looks here.
     */
    private final Map<String, JsonNode> sessions = new ConcurrentHashMap<>();
    private final Map<String, Long> sessionExpiry = new ConcurrentHashMap<>();
    /**
     * Maps a user id to the last push token registered; a new registration replaces the previous
     * one.
     */
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /**
     * Maps a content id to an aspect name to the summed counts sent by tracing.
     */
    private final Map<String, Map<String, Long>> reaches = new ConcurrentHashMap<>();
    /**
     * Maps a user id to the content ids they viewed, newest first and without repeats.
     */
    private final Map<String, List<String>> recentlyViewed = new ConcurrentHashMap<>();
    /**
     * Maps a user id to the ids they follow. It is seeded from users.json and then changed by
     * follow, unfollow, block and removeFollowers.
     */
    private final Map<String, Set<String>> following = new ConcurrentHashMap<>();
    /**
     * Maps a user id to the ids they block; it starts empty for everyone.
     */
    private final Map<String, Set<String>> blocked = new ConcurrentHashMap<>();
    /**
     * Maps a user id to the ids of the lists they starred.
     */
    private final Map<String, Set<String>> starredLists = new ConcurrentHashMap<>();
    /**
     * Maps a user id to the hash of their current buddy-beacon share link, so each user has one
     * link.
     */
    private final Map<String, String> beaconLinks = new ConcurrentHashMap<>();
    /**
     * Maps an owner id to the users allowed to see the owner's beacon positions.
     */
    private final Map<String, Set<String>> beaconFollowers = new ConcurrentHashMap<>();
    /**
     * Maps a user id to their beacon messages. addlocation sorts them by messageDateTime after
     * adding, and lastlocation takes the last one as the newest.
     */
    private final Map<String, List<JsonNode>> beaconLocations = new ConcurrentHashMap<>();
    /**
     * A plain list, read and written only inside synchronized methods.
     */
    private final List<ObjectNode> flightVideoOrders = new ArrayList<>();
    /**
     * Maps a challenge id to a user id to the time that user first signed up.
     */
    private final Map<String, Map<String, String>> challengeSignups = new ConcurrentHashMap<>();
    /**
     * Maps a challenge id to a user id to the goal POIs they checked in at, in check-in order.
     */
    private final Map<String, Map<String, Set<String>>> challengePois = new ConcurrentHashMap<>();
    /**
     * Maps a user id to an offline map id to the map object as last stored.
     */
    private final Map<String, Map<String, ObjectNode>> offlineMaps = new ConcurrentHashMap<>();
    /**
     * The next id to hand out. New content, offline maps sent without an id and GPX imports share
     * it, each taking the next number.
     */
    private long nextId;
    /**
     * Token of the most recent sign-in, used by statsUser when a statistics request carries none.
     * It is volatile so a read on any thread sees the latest write.
     */
    private volatile String lastSignedIn;
    /**
     * Set by start; stop needs start to have run first.
     */
    private HttpsServer server;

    public ContentServer() throws IOException {
        // The data files are read in a fixed order. Only following depends on another file: it
        // needs users loaded first.
        project = (ObjectNode) read("project.json");
        for (JsonNode n : read("contents.json")) contents.add((ObjectNode) n);
        read("users.json").forEach(users::add);
        // Every user first gets an empty following set, so later code can call following.get for
        // any known user. The next loop fills each set from the user's own following array.
        for (JsonNode u : users) following.put(u.path("user").asText(), ConcurrentHashMap.newKeySet());
        for (JsonNode u : users) following.get(u.path("user").asText()).addAll(texts(u.path("following")));
        platform = read("platform.json");
        // The system properties stubs.server.project and stubs.server.key override the project id
        // and key. Without them the file's values stay.
        project.put("id", System.getProperty("stubs.server.project", project.path("id").asText()));
        project.put("apiKey", System.getProperty("stubs.server.key", project.path("apiKey").asText()));
        // New ids continue above the largest numeric id, and ids that are not numbers count as 0.
        // For ids 12, 40 and one non-numeric id this gives 41; with no content at all it gives 1.
        nextId = contents.stream().mapToLong(c -> c.path("id").asLong(0)).max().orElse(0) + 1;
    }

    private static JsonNode read(String name) throws IOException {
        // Data files come from /data on the classpath. A missing file becomes an IOException
        // naming the file, instead of reaching Jackson as a null stream.
        try (InputStream in = ContentServer.class.getResourceAsStream("/data/" + name)) {
            if (in == null) throw new IOException("missing data file " + name);
            return JSON.readTree(in);
        }
    }

    public int start() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        // Binding to the loopback address keeps the server reachable only from this machine.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        // One context covers every path; all dispatching happens in route.
        server.createContext("/", this::handle);
        server.start();
        // The chosen port is only known after binding, so callers build their base URL from this
        // return value.
        return server.getAddress().getPort();
    }

    /**
     * A delay of 0 closes the server without waiting for exchanges still running.
     */
    public void stop() { server.stop(0); }

    /**
     * For tests only: gives the user with this username a paid membership (level 1 Pro, 2 Pro+) with its active subscription,
     * as a completed purchase would. Nothing the app sends can do this.
     */
    public synchronized void grantMembership(String username, int level) {
        // The username is matched case-insensitively, as in login, and every matching user is
        // changed.
        for (JsonNode u : users) {
            if (!u.path("username").asText().equalsIgnoreCase(username)) continue;
            // A level of 2 or more names the proPlus product and anything lower names pro. The
            // level number itself is stored as given.
            String now = iso(System.currentTimeMillis()), product = level >= 2 ? "proPlus" : "pro";
            // with("profile") creates the profile when the user has none. putObject replaces any
            // earlier membership whole, so no field of an older membership survives.
            ObjectNode membership = ((ObjectNode) u).with("profile").putObject("membership").put("level", level).put("businessLevel", 0)
                    .put("title", level >= 2 ? "Pro+" : "Pro").put("isProUser", true).put("isHasTrial", false);
            // Subscription ids are derived, not random: user u1 at level 2 gets sub-u1-proPlus, so
            // granting twice gives the same id.
            String id = "sub-" + u.path("user").asText() + "-" + product;
            membership.put("subscription", id);
            // The subscription runs one year from now; nextBillingDate and expiresAt both add 365
            // days.
            membership.putArray("subscriptions").addObject().put("id", id).put("productId", product)
                    .put("orderId", "GPA." + Math.abs(id.hashCode())).put("payedContentId", product)
                    .put("payedContentTitle", membership.path("title").asText()).put("buyPlace", project.path("id").asText())
                    .put("status", "active").put("platform", "googlePlayBilling").put("buyPlaceDisplayName", "Google Play").put("createdAt", now).put("paymentDate", now)
                    .put("lastBilledAt", now).put("nextBillingDate", iso(System.currentTimeMillis() + 365L * 24 * 3600 * 1000))
                    .put("expiresAt", iso(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)).put("isInTrial", false).put("hadTrial", false);
            ((ObjectNode) u).put("profileModifiedAt", now);
        }
    }

    /** For tests only: the flight videos ordered so far (ooi id and type, user, audio and the flags sent, job id), oldest first. */
    public synchronized List<JsonNode> flightVideoOrders() {
        // Returns deep copies, so a test can read or change the result without touching the kept
        // orders.
        return flightVideoOrders.stream().map(ObjectNode::deepCopy).collect(Collectors.toList());
    }

    private static SSLContext tls() throws IOException {
        // The password opens both the PKCS12 store and its key entries.
        // stubs.server.keystorePassword overrides the default.
        char[] pass = System.getProperty("stubs.server.keystorePassword", "gozo-stubs").toCharArray();
        String path = System.getProperty("stubs.server.keystore");
        // A keystore file named by stubs.server.keystore takes precedence over the one bundled at
        // /tls/server.p12.
        try (InputStream in = path != null ? new FileInputStream(path) : ContentServer.class.getResourceAsStream("/tls/server.p12")) {
            if (in == null) throw new IOException("missing keystore tls/server.p12");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            // Serving TLS needs only key managers. Null trust managers and null randomness take
            // the platform defaults.
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            // Security failures are wrapped so that start reports every setup problem as an
            // IOException.
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new ContentServer().start();
        System.out.println("content server listening on 127.0.0.1:" + port);
    }

    /**
     * A request reduced to what route needs: the decoded path segments, the query parameters (the
     * last of a repeated name wins), the body as JSON or null, the bearer token, and the Host
     * header, which endpoints use to build absolute URLs back to this server.
     */
    private static final class Req {
        String method;
        List<String> path;
        Map<String, String> query = new HashMap<>();
        JsonNode body;
        String token;
        String host;
    }

    /**
     * A response before serialisation. The body may be bytes (images), a String (HTML) or any
     * value Jackson can write.
     */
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
            // The raw path is split before decoding, so an encoded slash stays inside its segment.
            // Empty segments are dropped, so /api//v2/ gives [api, v2]. URLDecoder also turns '+'
            // into a space.
            r.path = Arrays.stream(ex.getRequestURI().getRawPath().split("/")).filter(s -> !s.isEmpty())
                    .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).collect(Collectors.toList());
            String q = ex.getRequestURI().getRawQuery();
            // Pairs without '=' or with an empty name are skipped, and a repeated name keeps its
            // last value: a=1&b&=x&a=2 gives {a=2}.
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) r.query.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            // An empty body becomes null. A body that is not JSON throws here and ends as a 500
            // answer.
            r.body = raw.length == 0 ? null : JSON.readTree(raw);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Only the exact prefix "Bearer " is read. Any other Authorization header leaves the
            // token null, which every signed-in endpoint treats as not logged in.
            if (auth != null && auth.startsWith("Bearer ")) r.token = auth.substring(7).trim();
            r.host = ex.getRequestHeaders().getFirst("Host");
            a = route(r);
        } catch (IOException | RuntimeException e) {
            a = envelopeError(500, "server_error", String.valueOf(e.getMessage()));
        }
        // Bytes go out unchanged and strings as UTF-8; anything else, a null body included, is
        // written by Jackson.
        byte[] out = a.body instanceof byte[] ? (byte[]) a.body : a.body instanceof String ? ((String) a.body).getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(a.body);
        ex.getResponseHeaders().set("Content-Type", a.type);
        // The length is the body size. For HttpExchange a length of 0 means chunked encoding,
        // which is what an empty body gets here.
        ex.sendResponseHeaders(a.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            // Closing the response stream completes the exchange.
            os.write(out);
        }
    }

    private Answer route(Req r) {
        List<String> p = r.path;
        // Portal pages live under /alpportal/<any>/<page>. Only the third segment is used, and
        // proj plus key in the query must match the project.
        if (p.size() >= 3 && p.get(0).equals("alpportal")) {
            if (!projectMatches(r.query.get("proj"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            return portal(p.get(2), r);
        }
        // Routing, elevation and navigation use fixed paths, and all three route paths lead to the
        // same path-network router.
        if (p.equals(List.of("osm", "route")) || p.equals(List.of("oac", "route")) || p.equals(List.of("oac", "wrapper")) || p.equals(List.of("elevation"))
                || p.equals(List.of("map", "v4", "navigation")) || p.equals(List.of("map", "v1", "wayattributes"))) {
            if (!projectMatches(r.query.get("proj"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            if (p.get(0).equals("elevation")) return elevation(r.query.get("locations"));
            // For map/v4/navigation and map/v1/wayattributes the third segment decides: navigation
            // goes to navigation, anything else to way attributes.
            if (p.get(0).equals("map")) return p.get(2).equals("navigation") ? navigation(r) : wayAttributes(r);
            return routing(r.query);
        }
        // Style requests end in .json, which is cut off: map/v1/style/winter.json asks mapStyle
        // for winter.
        if (p.size() == 4 && p.get(0).equals("map") && p.get(1).equals("v1") && p.get(2).equals("style") && p.get(3).endsWith(".json")) {
            if (!projectMatches(r.query.get("proj"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            return mapStyle(p.get(3).substring(0, p.get(3).length() - 5));
        }
        if (p.size() == 3 && p.get(0).equals("api") && (p.get(1).equals("image") || p.get(1).equals("dtpimage"))) {
            // Image endpoints carry the project id in the project parameter, not proj as
            // elsewhere.
            if (!projectMatches(r.query.get("project"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            return p.get(1).equals("image") ? contentImage(p.get(2), r.query) : ruleIcon(p.get(2), r.query);
        }
        // Weather icons need no key. The colour is the file name's hash cut to 24 bits and printed
        // as six hex digits, so one icon name always gets the same colour.
        if (p.size() == 3 && p.get(0).equals("weather") && p.get(1).equals("icons") && p.get(2).endsWith(".png")) return icon(Map.of("name", p.get(2), "height", "48",
                "color", String.format("%06x", p.get(2).hashCode() & 0xffffff)));
        // Everything below is under /api/v2; any other prefix is unknown.
        if (p.size() < 2 || !p.get(0).equals("api") || !p.get(1).equals("v2")) return envelopeError(404, "not_found", "unknown path");
        if (p.size() >= 4 && p.get(2).equals("token") && p.get(3).equals("validation")) {
            if (!projectMatches(r.query.get("proj"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            JsonNode user = sessionUser(r.token);
            // A missing, unknown or expired token gives 401 with deny_220. A live token gets the
            // sign-in answer again, with its expiry.
            return user == null ? json(401, authDenied("deny_220", "invalid token")) : json(200, authOk(r.token, user));
        }
        if (p.size() == 6 && p.get(2).equals("platform") && p.get(3).equals("knowledgepage") && p.get(4).equals("lookup")) {
            if (!projectMatches(r.query.get("proj"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            // The page names come comma-separated in the last segment. The pages are answered in
            // project.json order, not in the order asked.
            Set<String> names = set(p.get(5));
            ObjectNode o = JSON.createObjectNode();
            o.putObject("header").put("status", "ok");
            o.putObject("answer").putArray("pages").addAll(list(project.withArray("knowledgePages")).stream()
                    .filter(n -> names.contains(n.path("name").asText())).collect(Collectors.toList()));
            return json(200, o);
        }
        if (p.size() == 5 && p.get(2).equals("platform") && p.get(3).equals("map") && p.get(4).equals("audioguide")) {
            if (!projectMatches(r.query.get("proj"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            ObjectNode env = JSON.createObjectNode();
            env.putObject("header").put("status", "ok");
            // Audio guides are the search results that pass hasAudioStory, answered as ids. The
            // search applies the usual bbox, category, region, text and distance parameters.
            env.set("answer", idList(search(null, r.query).stream().filter(ContentServer::hasAudioStory).collect(Collectors.toList()), r.query, false));
            return json(200, env);
        }
        if (p.size() == 6 && p.get(2).equals("platform") && p.get(3).equals("map") && p.get(4).equals("legend")) {
            if (!projectMatches(r.query.get("proj"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            JsonNode legends = project.path("mapLegends").path(p.get(5));
            // An unknown legend key gives an empty list rather than a 404.
            return envelope(legends.isArray() ? list((ArrayNode) legends) : List.of());
        }
        if (p.size() == 5 && p.get(2).equals("platform") && p.get(3).equals("map") && p.get(4).equals("interactiveElements")) {
            if (!projectMatches(r.query.get("proj"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            // bbox is required here, although search itself accepts its absence.
            if (r.query.get("bbox") == null) return envelopeError(400, "invalid", "bbox required");
            ObjectNode env = JSON.createObjectNode();
            env.putObject("header").put("status", "ok");
            env.set("answer", idList(search(null, r.query).stream().filter(c -> MAP_TYPES.contains(c.path("type").asText())).collect(Collectors.toList()), r.query, false));
            return json(200, env);
        }
        if (p.size() == 5 && p.get(2).equals("platform") && p.get(3).equals("map") && p.get(4).equals("webcams")) {
            if (!projectMatches(r.query.get("proj"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            if (r.query.get("bbox") == null) return envelopeError(400, "invalid", "bbox required");
            // The webcams are copied before their large fields are removed, so the stored items
            // keep those fields.
            List<ObjectNode> webcams = search("webcam", r.query).stream().map(ObjectNode::deepCopy).collect(Collectors.toList());
            webcams.forEach(c -> c.remove(VERBOSE_ONLY));
            return envelope(webcams);
        }
        // Icon font PNGs need no key; every parameter comes from the query.
        if (p.size() == 4 && p.get(2).equals("platform") && p.get(3).equals("iconfont")) return icon(r.query);
        if (p.size() == 5 && p.get(2).equals("platform") && p.get(3).equals("coordinates") && (p.get(4).equals("convert") || p.get(4).equals("reverse"))) {
            if (!projectMatches(r.query.get("proj"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            // A missing lat or lng becomes NaN and is refused below. A value that is not a number
            // throws and ends as a 500.
            double[] latLng = {Double.parseDouble(r.query.getOrDefault("lat", "NaN")), Double.parseDouble(r.query.getOrDefault("lng", "NaN"))};
            if (Double.isNaN(latLng[0]) || Double.isNaN(latLng[1]) || Math.abs(latLng[0]) > 90 || Math.abs(latLng[1]) > 180) return envelopeError(400, "invalid", "lat and lng required");
            // convert gives every coordinate format and reverse gives only the address. convert
            // with reverseGeocode=true puts the address in front.
            List<JsonNode> items = p.get(4).equals("convert") ? coordinates(latLng) : new ArrayList<>();
            if (p.get(4).equals("reverse") || "true".equals(r.query.get("reverseGeocode"))) {
                ObjectNode place = nearestPlace(latLng);
                // The address is the nearest map element's title, followed by ", " and its primary
                // region's title when there is one.
                if (place != null) items.add(0, JSON.createObjectNode().put("type", "address").put("title", "Address").put("value", place.path("title").asText()
                        + (place.path("primaryRegion").has("title") ? ", " + place.path("primaryRegion").path("title").asText() : "")));
            }
            return envelope(items);
        }
        if (p.size() == 5 && p.get(2).equals("platform") && p.get(3).equals("valueHelpText")) {
            if (!projectMatches(r.query.get("proj"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            // Help texts are looked up with the fifth segment as a key of platform.json
            // valueHelpTexts.
            JsonNode texts = platform.path("valueHelpTexts").path(p.get(4));
            return texts.isArray() ? envelope(list((ArrayNode) texts)) : envelopeError(404, "not_found", "no value help texts " + p.get(4));
        }
        if (p.size() >= 6 && p.get(2).equals("platform") && p.get(3).equals("map") && p.get(4).equals("elpro")) {
            if (!projectMatches(r.query.get("proj"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            // elpro/modes lists the modes for the catid query, and elpro/mode/<name> gives one
            // mode's stored config. Any other shape is a 404.
            if (p.size() == 6 && p.get(5).equals("modes")) return envelope(elevationProfileModes(r.query.get("catid")));
            JsonNode config = p.size() == 7 && p.get(5).equals("mode") ? platform.path("elevationProfileModeConfigs").path(p.get(6)) : null;
            if (config == null || config.isMissingNode()) return envelopeError(404, "not_found", "no elevation profile mode " + String.join("/", p.subList(5, p.size())));
            return envelope(List.of(config));
        }
        if (p.size() >= 5 && p.get(2).equals("platform") && p.get(3).equals("data")) {
            if (!projectMatches(r.query.get("proj"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            // The remaining segments joined with '/' form one key, not a nested path: data/a/b
            // reads platform.json's member "a/b".
            JsonNode answer = platform.path(String.join("/", p.subList(4, p.size())));
            if (answer.isMissingNode()) return envelopeError(404, "not_found", "no platform data " + String.join("/", p.subList(4, p.size())));
            ObjectNode o = JSON.createObjectNode();
            o.putObject("header").put("status", "ok");
            o.set("answer", answer);
            return json(200, o);
        }
        if (p.size() == 5 && p.get(2).equals("user") && p.get(3).equals("stats") && (p.get(4).equals("track") || p.get(4).equals("graphs"))) {
            if (!projectMatches(r.query.get("proj"), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
            // Statistics accept a request without a token and fall back to the last sign-in (see
            // statsUser).
            JsonNode user = statsUser(r);
            if (user == null) return contentsError(401, "auth", "login required");
            return json(200, p.get(4).equals("track") ? trackStats(user, r.query) : trackStatsGraphs(user, r.query));
        }
        // The remaining paths are /api/v2/project/<id>/...; here the project id comes from the
        // path and only the key from the query.
        if (p.size() < 4 || !p.get(2).equals("project")) return envelopeError(404, "not_found", "unknown path");
        if (!projectMatches(p.get(3), r.query.get("key"))) return envelopeError(403, "auth", "unknown project or key");
        List<String> rest = p.subList(4, p.size());
        // user/filter/... and user/search/... are served as filter/... and search/....
        if (!rest.isEmpty() && rest.get(0).equals("user") && rest.size() > 1 && (rest.get(1).equals("filter") || rest.get(1).equals("search"))) {
            rest = rest.subList(1, rest.size());
        }
        String head = rest.isEmpty() ? "" : rest.get(0);
        boolean get = r.method.equals("GET");
        // && binds tighter than ||, so only user/profile needs PUT; sync/user/profile and
        // sync/user/slice answer any method. rest.get(1) is profile only for user/profile, so only
        // that PUT's body becomes an edit. sync/user/slice asks for the slice form.
        if (rest.equals(List.of("sync", "user", "profile")) || rest.equals(List.of("sync", "user", "slice")) || rest.equals(List.of("user", "profile")) && r.method.equals("PUT")) {
            JsonNode user = sessionUser(r.token);
            if (user == null) return contentsError(401, "auth", "login required");
            return profile((ObjectNode) user, rest.get(1).equals("profile") ? (ObjectNode) r.body : null, rest.size() == 3 && rest.get(2).equals("slice"));
        }
        if (get && rest.equals(List.of("user", "recommendations", "routes"))) {
            JsonNode user = sessionUser(r.token);
            if (user == null) return contentsError(401, "auth", "login required");
            ObjectNode answer = JSON.createObjectNode().put("title", "For you");
            ArrayNode recommended = answer.putArray("recommendedContents");
            // Answers every tour not authored by the user, unpaged, each as an id object.
            for (ObjectNode c : search("tour", Map.of()))
                if (!c.path("meta").path("author").path("id").asText().equals(user.path("user").asText())) recommended.addObject().put("id", c.path("id").asText());
            answer.putObject("meta").putObject("timestamp").put("createdAt", iso(System.currentTimeMillis()));
            return json(200, answer);
        }
        if (get && rest.equals(List.of("user", "profile", "membership"))) {
            JsonNode user = sessionUser(r.token);
            if (user == null) return contentsError(401, "auth", "login required");
            JsonNode membership = user.path("profile").path("membership");
            ObjectNode o = JSON.createObjectNode();
            // A user with no membership object gets level 0, Basic.
            o.set("membership", membership.isObject() ? membership : JSON.createObjectNode().put("level", 0).put("title", "Basic").put("isProUser", false));
            return json(200, o);
        }
        if (get && rest.equals(List.of("user", "profile", "connectedaccounts"))) {
            JsonNode user = sessionUser(r.token);
            if (user == null) return contentsError(401, "auth", "login required");
            ObjectNode o = JSON.createObjectNode();
            o.putArray("connectedAccounts").addAll(list(user.withArray("connectedAccounts")));
            return json(200, o);
        }
        if (get && rest.equals(List.of("user", "profile", "banner"))) {
            JsonNode user = sessionUser(r.token);
            // The stored profileBanners array is answered as it is, or an empty array when there
            // is none.
            return user == null ? contentsError(401, "auth", "login required") : json(200, user.path("profileBanners").isArray() ? user.path("profileBanners") : JSON.createArrayNode());
        }
        // offlinemap with no fourth segment means the whole collection (PUT). With a fourth
        // segment it holds comma-joined ids (GET) or a single id (DELETE).
        if (rest.size() >= 3 && rest.size() <= 4 && head.equals("user") && rest.get(1).equals("profile") && rest.get(2).equals("offlinemap"))
            return offlineMap(rest.size() == 4 ? rest.get(3) : null, r);
        // removeFollowers/<id> takes that user out of my followers; the other actions change my
        // own following and blocking.
        if (rest.size() == 3 && head.equals("user") && Set.of("follow", "unfollow", "block", "unblock", "removeFollowers").contains(rest.get(1))) return relation(rest.get(1), rest.get(2), r);
        if (rest.size() == 3 && head.equals("list") && rest.get(2).equals("star") && (r.method.equals("POST") || r.method.equals("DELETE"))) return star(rest.get(1), r);
        if (get && rest.size() == 2 && head.equals("feed") && Set.of("activity", "notifications", "social").contains(rest.get(1))) return socialFeed(rest.get(1), r);
        if (get && rest.size() == 3 && head.equals("feed") && rest.get(1).equals("user")) {
            if (user(rest.get(2)) == null) return contentsError(404, "not_found", "no user " + rest.get(2));
            // A user's public feed needs no sign-in, but a signed-in reader's blocks still apply,
            // and items are answered whole.
            return json(200, idList(feedItems(List.of(rest.get(2)), sessionUser(r.token)), r.query, true));
        }
        if (get && rest.size() == 3 && head.equals("user") && rest.get(2).equals("content")) {
            if (user(rest.get(1)) == null) return contentsError(404, "not_found", "no user " + rest.get(1));
            // Answers only published content of the type given in the query, paged.
            return json(200, idList(publishedBy(rest.get(1), r.query.getOrDefault("type", "")), r.query, false));
        }
        if (get && rest.size() == 2 && head.equals("feed") && rest.get(1).equals("suggest")) return userSuggest(r, true);
        if (get && rest.size() == 3 && head.equals("community") && rest.get(1).equals("user") && rest.get(2).equals("suggest")) return userSuggest(r, false);
        if (get && rest.equals(List.of("user", "recommendation"))) return recommendation(r);
        if (get && rest.equals(List.of("recently", "user", "content"))) {
            JsonNode user = sessionUser(r.token);
            if (user == null) return contentsError(401, "auth", "login required");
            // A missing type query defaults to each item's own type, so it filters nothing. The
            // null check drops ids of deleted content.
            return json(200, idList(recentlyViewed.getOrDefault(user.path("user").asText(), List.of()).stream().map(this::find)
                    .filter(c -> c != null && c.path("type").asText().equals(r.query.getOrDefault("type", c.path("type").asText()))).collect(Collectors.toList()), r.query, false));
        }
        // Buddy-beacon calls get the path that follows this head segment.
        if (head.equals("pelvanix")) return beacon(rest.subList(1, rest.size()), r);
        // A case that breaks without answering falls through to the checks below the switch. Those
        // checks end with the generic content writer and then a 404.
        switch (head) {
            case "menu": return envelope(list(project.withArray("menus")));
            case "contentTypes": return envelope(list(project.withArray("contentTypes")));
            // settings is a one-element array holding project.json's settings object.
            case "settings": return json(200, List.of(project.path("settings")));
            case "page": return envelope(list(project.withArray("pages")).stream()
                    .filter(n -> n.path("type").asText().equals(r.query.get("type"))).collect(Collectors.toList()));
            // Handles contents/<id>/related, contents/<ids> and contents/<type>/<ids>. Bare
            // contents is a search, answered inside a one-element array.
            case "contents": if (get && rest.size() == 3 && rest.get(2).equals("related")) return related(rest.get(1), r.query);
                if (get && rest.size() >= 2) return contentsByIds(rest, r.query.get("display"), sessionUser(r.token));
                if (get && rest.size() == 1) return json(200, JSON.createArrayNode().add(idList(search(r.query.get("type"), r.query), r.query, false)));
                break;
            // filter/<type>/params gives the category filter. filter and filter/<type> search, and
            // a type in the path takes precedence over the query.
            case "filter": if (get && rest.size() == 3 && rest.get(2).equals("params")) return json(200, filterSettings(rest.get(1)));
                if (get && (rest.size() == 1 || rest.size() == 2 && !rest.get(1).equals("params")))
                    return json(200, idList(search(rest.size() == 2 ? rest.get(1) : r.query.get("type"), r.query), r.query, false));
                break;
            // search/params gives the filter settings of every type; bare search wraps its id list
            // in an envelope.
            case "search": if (get && rest.size() == 2 && rest.get(1).equals("params")) return envelope(searchSettings());
                if (get && rest.size() == 1) return envelope(List.of(idList(search(r.query.get("type"), r.query), r.query, false)));
                break;
            case "suggest": if (get && rest.size() == 1) return envelope(suggestions(r.query));
                break;
            case "paywall": if (get && rest.size() == 1) return paywall(r);
                break;
            case "geosearch": if (get && rest.size() == 2 && rest.get(1).equals("regions")) return geoRegions(r.query);
                break;
            case "avalanche": if (get && rest.size() == 2 && rest.get(1).equals("regions")) return json(200, idList(search("avalancheReport", r.query), r.query, false));
                break;
            case "category": if (get && (rest.size() == 2 || rest.size() == 3 && rest.get(2).equals("mapping")) && rest.get(1).equals("tree")) return json(200, categoryTrees(r.query.get("type")));
                // The routing tree is the first tree of the types asked for.
                if (get && rest.size() == 3 && rest.get(1).equals("tree") && rest.get(2).equals("routing")) return json(200, categoryTrees(r.query.get("type")).get(0));
                break;
            case "adscampaign": if (get && rest.size() == 2 && rest.get(1).equals("placement")) return json(200, idList(ads(r.query), r.query, false));
                break;
            case "lists": if (get && rest.size() == 2) return listIds(rest.get(1), r.query);
                break;
            case "pushnotification": if (rest.size() == 2 && rest.get(1).equals("token") && r.method.equals("POST")) return pushToken(r);
                break;
            case "community": if (rest.size() == 2 && r.method.equals("POST")) return community(rest.get(1), r);
                if (rest.size() == 3 && rest.get(2).equals("login") && r.method.equals("POST") && Set.of("google", "facebook", "apple").contains(rest.get(1)))
                    return singleSignOn(rest.get(1), r);
                break;
            case "reach": if (get && rest.size() == 2) return json(200, List.of(reach(rest.get(1))));
                break;
            // The two trackstats paths are tested before the general share/<id>, which would
            // otherwise take trackstats as a content id.
            case "link": if (get && rest.equals(List.of("link", "share", "image", "trackstats"))) return shareableTrackStats(r);
                if (get && rest.equals(List.of("link", "share", "image", "trackstats.png"))) return trackStatsImage(r);
                if (get && rest.size() == 3 && rest.get(1).equals("share")) return shareLink(rest.get(2));
                break;
            case "flightvideo": if (r.method.equals("POST") && rest.size() == 3) return flightVideo(rest.get(1), rest.get(2), r);
                break;
            case "weather": if (get && rest.size() == 2) return weather(rest.get(1), r.query, r.host);
                break;
            // Tracing needs an array body. The session is optional; it only decides whether page
            // views are recorded as recently viewed.
            case "tracing": if (r.method.equals("POST") && rest.size() == 2 && rest.get(1).equals("aspect") && r.body != null && r.body.isArray()) return trace(r.body, sessionUser(r.token));
                break;
            // sync/user/social is tested before the general sync/user/... branch, which would also
            // match it.
            case "sync": if (get && rest.size() == 3 && rest.get(1).equals("user") && rest.get(2).equals("social")) return socialIds(r);
                if (get && rest.size() >= 3 && rest.get(1).equals("user")) return syncUserIds(r);
                // sync/ooi/content/<ids> answers modification times for comma-joined ids.
                if (get && rest.size() == 4 && rest.get(1).equals("ooi") && rest.get(2).equals("content")) return timestamps(rest.get(3), r);
                break;
            default: break;
        }
        // These shapes are tried in order, and the segment before nearby is not checked against
        // the item's type. The generic writer comes last, so a writable type is written only when
        // none of the specific shapes matched.
        if (get && rest.size() >= 3 && rest.get(2).equals("nearby")) return nearby(rest.get(1), rest.size() > 3 ? rest.get(3) : null, r.query);
        if (head.equals("tour") && r.method.equals("POST") && rest.size() == 2 && rest.get(1).equals("gpxToTrack")) return gpxToTrack(r);
        if (get && rest.size() == 4 && rest.get(2).equals("export") && rest.get(3).equals("gpx")) return gpxExport(head, rest.get(1));
        if (get && rest.size() == 3 && rest.get(2).equals("reachability-timetable")) return timetable(head, rest.get(1), r.query);
        if (rest.size() >= 2 && head.equals("media") && rest.get(1).equals("images")) return image(rest.size() > 2 ? rest.get(2) : null, r);
        if (rest.size() == 3 && head.equals("challenge") && (rest.get(2).equals("signup") || rest.get(2).equals("leave"))) return challengeSignup(rest.get(1), rest.get(2).equals("signup"), r);
        if (get && rest.size() == 3 && head.equals("challenge") && rest.get(2).equals("leaderboard")) return leaderboard(rest.get(1), r);
        if (rest.size() == 3 && head.equals("challenge") && rest.get(2).equals("checkPois") && r.method.equals("PUT")) return checkPois(rest.get(1), r);
        if (get && rest.size() == 3 && head.equals("track") && rest.get(2).equals("relatedChallenges")) return relatedChallenges(rest.get(1), r);
        if (rest.size() == 3 && rest.get(2).equals("participate") && isContentType(head) && r.method.equals("POST")) return participate(head, rest.get(1), r);
        if (get && head.equals("tour") && rest.size() == 3 && rest.get(2).equals("occupancy")) return occupancy(rest.get(1), r.query.get("token"));
        // Any remaining path whose head is one of the writableTypes is a create, edit or delete of
        // that type, with an optional id as the second segment.
        if (!head.isEmpty() && isContentType(head)) return write(head, rest.size() > 1 ? rest.get(1) : null, r);
        return envelopeError(404, "not_found", "unknown endpoint " + String.join("/", rest));
    }

    private boolean projectMatches(String projectId, String key) {
        // Both values must match. A missing parameter arrives as null and never equals a string,
        // so it always fails.
        return project.path("id").asText().equals(projectId) && project.path("apiKey").asText().equals(key);
    }

    /**
     * Every JSON answer is sent as UTF-8.
     */
    private static Answer json(int status, Object body) { return new Answer(status, body, "application/json; charset=utf-8"); }

    /**
     * The answer shape {header:{status:ok}, answer:{contents:[...]}} used by the platform and list
     * endpoints.
     */
    private static Answer envelope(List<? extends JsonNode> items) {
        ObjectNode o = JSON.createObjectNode();
        o.putObject("header").put("status", "ok");
        o.putObject("answer").putArray("contents").addAll(items);
        return json(200, o);
    }

    /**
     * Error shape of the envelope family; the status also appears as a number in error.code.
     */
    private static Answer envelopeError(int status, String type, String msg) {
        ObjectNode o = JSON.createObjectNode();
        o.putObject("header").put("status", "error");
        o.putObject("error").put("code", status).put("type", type).put("msg", msg);
        return json(status, o);
    }

    /**
     * The bare {contents:[...]} shape of the content and user endpoints, with no header.
     */
    private static ObjectNode contentsAnswer(List<? extends JsonNode> items) {
        ObjectNode o = JSON.createObjectNode();
        o.putArray("contents").addAll(items);
        return o;
    }

    /**
     * Error shape of the contents family: an errors array whose code is the status as a string.
     */
    private static Answer contentsError(int status, String type, String msg) {
        ObjectNode o = JSON.createObjectNode();
        o.putArray("errors").addObject().put("code", String.valueOf(status)).put("type", type).put("msg", msg);
        return json(status, o);
    }

    private static List<JsonNode> list(ArrayNode a) {
        // The list holds the same nodes as the array, not copies, so adding them to an answer
        // shares them with the stored data.
        List<JsonNode> l = new ArrayList<>();
        a.forEach(l::add);
        return l;
    }

    private Answer portal(String page, Req r) {
        // mapConfig.json is answered as a one-element array holding the project's map config.
        if (page.equals("mapConfig.json")) return json(200, List.of(project.path("mapConfig")));
        JsonNode html = project.path("portalPages").path(page);
        // Unknown pages answer 404 as HTML, matching the content type of the pages.
        if (html.isMissingNode()) return new Answer(404, "<html><body>not found</body></html>", "text/html; charset=utf-8");
        return new Answer(200, html.asText(), "text/html; charset=utf-8");
    }

    private synchronized ObjectNode find(String id) {
        // A linear scan that returns the first item with this id, or null. The lock is reentrant,
        // so synchronized callers can call it.
        for (ObjectNode c : contents) if (c.path("id").asText().equals(id)) return c;
        return null;
    }

    private boolean isContentType(String type) {
        // withArray adds an empty writableTypes array to project when there is none; in that case
        // no type is writable.
        for (JsonNode t : project.withArray("writableTypes")) if (t.asText().equals(type)) return true;
        return false;
    }

    private Answer contentsByIds(List<String> rest, String display, JsonNode me) {
        // rest is [contents, ids] or [contents, type, ids]: contents/tour/1,2 asks for tours 1 and
        // 2, and contents/1,2 asks for items of any type.
        String type = rest.size() >= 3 ? rest.get(1) : null;
        List<JsonNode> out = new ArrayList<>();
        // Ids that match nothing, or that match an item of another type, are skipped, so the
        // answer may hold fewer items than asked.
        for (String id : rest.get(rest.size() - 1).split(",")) {
            ObjectNode c = find(id.trim());
            // Lookup order: stored content first, then a user (when no type or type user is
            // asked), then a primary region that content refers to.
            if (c == null && (type == null || type.equals("user")) && user(id.trim()) != null) c = userSnippet(user(id.trim()), me);
            if (c == null && (type == null || type.equals("region"))) c = regionContent(id.trim());
            if (c != null && c.path("type").asText().equals("list") && me != null) {
                // The list is copied before starredByLoggedInUser is set, so the stored list never
                // holds a per-reader flag.
                c = c.deepCopy();
                c.put("starredByLoggedInUser", starredLists.getOrDefault(me.path("user").asText(), Set.of()).contains(c.path("id").asText()));
            }
            if (c == null || (type != null && !c.path("type").asText().equals(type))) continue;
            ObjectNode copy = c.deepCopy();
            // Large fields stay only with display=verbose.
            if (!"verbose".equals(display)) copy.remove(VERBOSE_ONLY);
            // Community counts are computed on the copy, so they are always current and are never
            // stored.
            if (!c.path("type").asText().equals("user")) community(copy);
            // A comment's answers are listed as ids, oldest first.
            if (c.path("type").asText().equals("comment")) copy.set("answers", JSON.valueToTree(answers(c.path("id").asText())));
            // A challenge carries the reader's participant state only when the reader takes part.
            if (me != null && c.path("type").asText().equals("challenge") && isParticipant(c, me.path("user").asText()))
                copy.set("challengeParticipant", challengeParticipant(c, me.path("user").asText(), true));
            out.add(copy);
        }
        return envelope(out);
    }

    private synchronized List<ObjectNode> search(String type, Map<String, String> q) {
        // bbox is west,south,east,north. A box without exactly four numbers filters nothing, and a
        // part that is not a number throws.
        double[] bbox = doubles(q.get("bbox"));
        Set<String> categories = set(q.get("categories"));
        Set<String> regions = set(q.get("regions"));
        String text = q.get("query") == null ? null : q.get("query").toLowerCase(Locale.ROOT);
        List<ObjectNode> hits = new ArrayList<>();
        for (ObjectNode c : contents) {
            // A null or empty type matches every type.
            if (type != null && !type.isEmpty() && !c.path("type").asText().equals(type)) continue;
            JsonNode pt = c.path("point");
            if (bbox != null && bbox.length == 4) {
                // Points are GeoJSON [lon, lat]. An item without a point gets NaN, which fails
                // every comparison, so any bbox excludes it. The box 10,46,11,47 keeps [10.5,
                // 46.2].
                double lon = pt.path(0).asDouble(Double.NaN), lat = pt.path(1).asDouble(Double.NaN);
                if (!(lon >= bbox[0] && lat >= bbox[1] && lon <= bbox[2] && lat <= bbox[3])) continue;
            }
            if (categories != null && !categories.contains(c.path("category").path("id").asText())) continue;
            if (regions != null && !regions.contains(c.path("primaryRegion").path("id").asText())) continue;
            // The text matches case-insensitively anywhere in the title, teaser and short text,
            // joined with spaces.
            if (text != null && !(c.path("title").asText() + " " + c.path("teaserText").asText() + " " + c.path("texts").path("short").asText())
                    .toLowerCase(Locale.ROOT).contains(text)) continue;
            hits.add(c);
        }
        // With lat and lng the hits come nearest first; without them they keep stored order. The
        // list holds the stored nodes, so callers copy before changing them.
        double[] center = q.get("lat") != null && q.get("lng") != null ? new double[]{Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng"))} : null;
        if (center != null) hits.sort(Comparator.comparingDouble(c -> distance(center, c.path("point"))));
        return hits;
    }

    private static double distance(double[] latLng, JsonNode point) {
        // Haversine distance in metres on a sphere of radius 6,371,000 m. latLng is [lat, lng],
        // while point is GeoJSON [lon, lat]. One degree of latitude comes to about 111,195 m. A
        // missing point reads as 0,0.
        double dLat = Math.toRadians(point.path(1).asDouble() - latLng[0]), dLon = Math.toRadians(point.path(0).asDouble() - latLng[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latLng[0])) * Math.cos(Math.toRadians(point.path(1).asDouble())) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static double[] doubles(String csv) {
        // null stays null so callers can tell an absent parameter. Any part that is not a number
        // throws NumberFormatException.
        return csv == null ? null : Arrays.stream(csv.split(",")).mapToDouble(Double::parseDouble).toArray();
    }

    private static Set<String> set(String csv) {
        // null or empty gives null, which every caller treats as no filter.
        return csv == null || csv.isEmpty() ? null : new HashSet<>(Arrays.asList(csv.split(",")));
    }

    private static ObjectNode idList(List<? extends JsonNode> hits, Map<String, String> q, boolean whole) {
        // startIndex defaults to 0 and count to 50, both clamped at 0. For 120 hits, startIndex
        // 100 and count 50 give items 100 to 119 with remaining 0. startIndex 10 and count 5 give
        // items 10 to 14 with remaining 105.
        int start = Math.max(0, q.get("startIndex") == null ? 0 : Integer.parseInt(q.get("startIndex")));
        int count = q.get("count") == null ? 50 : Math.max(0, Integer.parseInt(q.get("count")));
        // whole keeps each node as it is; otherwise only an id object is sent.
        List<JsonNode> page = hits.subList(Math.min(start, hits.size()), Math.min(hits.size(), start + count)).stream()
                .map(c -> whole ? c : JSON.createObjectNode().put("id", c.path("id").asText())).collect(Collectors.toList());
        ObjectNode o = contentsAnswer(page);
        // numFound is the total before paging.
        o.put("numFound", hits.size()).put("startIndex", start).put("remaining", Math.max(0, hits.size() - start - page.size()));
        return o;
    }

    /**
     * Content whose title holds the text, of the types asked for (every type, regions and places too, when none is asked for), inside the location box
     * (west,south,east,north) when one is sent, nearest to lat/lng first; a "lat, lng" text also gives a coordinate.
     */
    private synchronized List<JsonNode> suggestions(Map<String, String> q) {
        // An absent query is an empty text, which matches no content, region or place, so the
        // answer is empty.
        String text = q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        Set<String> types = set(q.get("type"));
        // count caps content, regions and places together, but not the coordinate: with count 1
        // and the text "46.5, 11.3" only the coordinate comes back.
        int count = q.get("count") == null ? 10 : Integer.parseInt(q.get("count"));
        double[] box = doubles(q.get("locationBbox"));
        Set<String> inRegions = set(q.get("regions"));
        List<ObjectNode> candidates = new ArrayList<>();
        for (ObjectNode c : contents) {
            String type = c.path("type").asText();
            // Only SUGGESTED_TYPES qualify, narrowed further by the type and regions parameters,
            // and only the title is searched.
            if (text.isEmpty() || !SUGGESTED_TYPES.contains(type) || types != null && !types.contains(type)
                    || inRegions != null && !inRegions.contains(c.path("primaryRegion").path("id").asText())
                    || !c.path("title").asText().toLowerCase(Locale.ROOT).contains(text)) continue;
            // A candidate is a small snippet; its point is the stored point node itself, not a
            // copy.
            candidates.add(JSON.createObjectNode().put("type", type).put("id", c.path("id").asText()).put("title", c.path("title").asText())
                    .put("subtitle", c.path("primaryRegion").path("title").asText("")).set("point", c.path("point")));
        }
        // Regions come from regions(), which builds fresh nodes, so they can be returned without
        // copying.
        if (types == null || types.contains("region")) for (ObjectNode region : regions())
            if (!text.isEmpty() && region.path("title").asText().toLowerCase(Locale.ROOT).contains(text)) candidates.add(region);
        // Places are copied before their type is set, so platform.json stays unchanged.
        if (types == null || types.contains("location")) for (JsonNode place : platform.path("places"))
            if (!text.isEmpty() && place.path("title").asText().toLowerCase(Locale.ROOT).contains(text)) candidates.add(((ObjectNode) place.deepCopy()).put("type", "location"));
        // A candidate without a point reads as 0,0 in the box test.
        if (box != null && box.length == 4) candidates.removeIf(s -> !(s.path("point").path(0).asDouble() >= box[0] && s.path("point").path(1).asDouble() >= box[1]
                && s.path("point").path(0).asDouble() <= box[2] && s.path("point").path(1).asDouble() <= box[3]));
        if (q.get("lat") != null && q.get("lng") != null) {
            double[] center = {Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng"))};
            candidates.sort(Comparator.comparingDouble(s -> distance(center, s.path("point"))));
        }
        List<JsonNode> out = new ArrayList<>();
        // Texts such as "46.5, 11.3", "46.5;11.3" or "46.5 11.3" are read as lat, lng. The point
        // is stored as [lng, lat], and the coordinate always comes first in the answer.
        Matcher latLng = Pattern.compile("^\\s*(-?\\d{1,2}(?:\\.\\d+)?)\\s*[,;\\s]\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*$").matcher(text);
        if ((types == null || types.contains("coordinate")) && latLng.matches() && Math.abs(Double.parseDouble(latLng.group(1))) <= 90
                && Math.abs(Double.parseDouble(latLng.group(2))) <= 180) {
            ObjectNode coordinate = JSON.createObjectNode().put("type", "coordinate").put("title", latLng.group(1) + ", " + latLng.group(2)).put("subtitle", "Coordinate");
            coordinate.putArray("point").add(Double.parseDouble(latLng.group(2))).add(Double.parseDouble(latLng.group(1)));
            out.add(coordinate);
        }
        for (ObjectNode s : candidates) if (out.size() < count) out.add(s);
        return out;
    }

    /** The regions: those stored as content, and the primary regions of the content, each boxed around its content's points and subtitled with its category or its kind in words (project.json "regionTypes"). */
    private synchronized List<ObjectNode> regions() {
        // Keyed by region id, in order of first appearance. The first content of a region fixes
        // its title and subtitle.
        Map<String, ObjectNode> out = new LinkedHashMap<>();
        for (ObjectNode c : contents) {
            // A region stored as content describes itself; any other content contributes to its
            // primary region. Content without a point array is skipped.
            JsonNode ref = c.path("type").asText().equals("region") ? c : c.path("primaryRegion");
            if (!ref.has("id") || !c.path("point").isArray()) continue;
            // The subtitle is the region's category title, else the word for its kind from
            // regionTypes, else Region.
            ObjectNode region = out.computeIfAbsent(ref.path("id").asText(), id -> JSON.createObjectNode().put("type", "region").put("id", id)
                    .put("title", ref.path("title").asText()).put("subtitle", ref.path("category").path("title").asText(project.path("regionTypes").path(ref.path("type").asText()).asText("Region"))));
            JsonNode pt = c.path("point");
            double lon = pt.path(0).asDouble(), lat = pt.path(1).asDouble();
            JsonNode box = ref.path("bbox").isArray() ? ref.path("bbox") : region.path("bbox");
            // The box is [[west, south], [east, north]]. A region's own stored box is taken as it
            // is. Otherwise the box grows to hold the point, starting from the reference's stored
            // box or the one grown so far; the first point starts a zero-size box. Points [10, 46]
            // then [11, 47] give [[10, 46], [11, 47]].
            double[] b = ref == c && box.isArray() ? new double[]{box.path(0).path(0).asDouble(), box.path(0).path(1).asDouble(), box.path(1).path(0).asDouble(), box.path(1).path(1).asDouble()}
                    : box.isArray() ? new double[]{Math.min(lon, box.path(0).path(0).asDouble()), Math.min(lat, box.path(0).path(1).asDouble()),
                    Math.max(lon, box.path(1).path(0).asDouble()), Math.max(lat, box.path(1).path(1).asDouble())} : new double[]{lon, lat, lon, lat};
            ArrayNode bbox = region.putArray("bbox");
            bbox.addArray().add(b[0]).add(b[1]);
            bbox.addArray().add(b[2]).add(b[3]);
            // The point is the box centre, rewritten after each content so it follows the box:
            // [10.5, 46.5] for the box above.
            region.putArray("point").add((b[0] + b[2]) / 2).add((b[1] + b[3]) / 2);
        }
        return new ArrayList<>(out.values());
    }

    /**
     * A primary region that content only refers to, as region content: as regions() makes it, with its kind (project.json "regionTypes") as its category,
     * published when content in it is, created with its first content and modified with its last; null for another id.
     */
    private synchronized ObjectNode regionContent(String id) {
        // Only primaryRegion references count here; a region that exists only as stored content is
        // found by find instead.
        for (ObjectNode c : contents) {
            JsonNode ref = c.path("primaryRegion");
            // regions() is rebuilt and the matching fresh node is decorated, so nothing stored
            // changes.
            if (ref.path("id").asText().equals(id)) for (ObjectNode region : regions()) if (region.path("id").asText().equals(id)) {
                region.putObject("category").put("id", "c-region-" + ref.path("type").asText()).put("title", region.path("subtitle").asText()).put("ooiType", "region");
                List<JsonNode> metas = contents.stream().filter(o -> o.path("primaryRegion").path("id").asText().equals(id)).map(o -> o.path("meta")).collect(Collectors.toList());
                // The workflow is published when any content of the region is published, and new
                // otherwise.
                ObjectNode meta = region.putObject("meta").put("workflow", metas.stream().anyMatch(m -> m.path("workflow").asText().equals("published")) ? "published" : "new");
                // ISO strings of one format compare in time order, so the min and max of the
                // strings give the earliest creation and the latest change. A content without a
                // timestamp adds "", which then wins the min.
                meta.putObject("timestamp").put("createdAt", metas.stream().map(m -> m.path("timestamp").path("createdAt").asText()).min(String::compareTo).orElse(""))
                        .put("lastModifiedAt", metas.stream().map(m -> m.path("timestamp").path("lastModifiedAt").asText()).max(String::compareTo).orElse(""));
                return region;
            }
        }
        return null;
    }

    /**
     * An item's community side, counted from what is stored for it: communityInfo's rating (the mean of its reviews' stars), ratingCount and
     * ratingDetails (its reviews with stars, per star), commentCount (comments about it), conditionCount (conditions reported for it) and
     * starredCount (users who starred it); its meta's ranking is its score, its reviews' stars plus one for each of those comments, conditions and stars.
     */
    private synchronized void community(ObjectNode item) {
        String id = item.path("id").asText();
        // stars[0] to stars[4] count one-star to five-star reviews.
        int[] stars = new int[5];
        int ratings = 0, comments = 0, starred = 0;
        double sum = 0;
        for (ObjectNode c : commentsFor(id)) {
            comments++;
            // Assessments are rounded to a star, so 3.6 counts as four stars. Only comments
            // labelled review with at least one star are ratings, and anything above five counts
            // as five.
            long star = Math.round(c.path("assessment").asDouble(0));
            if (texts(c.path("labels")).contains("review") && star >= 1) {
                ratings++;
                // The mean uses the unrounded assessments: reviews of 3.6 and 5 give rating 4.3,
                // fourStar 1 and fiveStar 1.
                sum += c.path("assessment").asDouble();
                stars[(int) Math.min(5, star) - 1]++;
            }
        }
        int conditions = conditionsFor(id).size();
        // starredCount counts the users whose starred set holds this id.
        for (Set<String> lists : starredLists.values()) if (lists.contains(id)) starred++;
        // rating is rounded to one decimal, and is 0 when there are no ratings.
        ObjectNode info = item.putObject("communityInfo").put("rating", ratings == 0 ? 0 : Math.round(sum / ratings * 10) / 10.0).put("ratingCount", ratings)
                .put("commentCount", comments).put("conditionCount", conditions).put("starredCount", starred);
        info.putObject("ratingDetails").put("oneStar", stars[0]).put("twoStar", stars[1]).put("threeStar", stars[2]).put("fourStar", stars[3]).put("fiveStar", stars[4]);
        // with("meta") creates meta when it is missing. commentCount includes the reviews, since
        // every comment for the item counts. The two reviews above plus one other comment and one
        // condition give round(8.6) + 3 + 1 = 13.
        item.with("meta").put("ranking", Math.round(sum) + comments + conditions + starred);
    }

    /** The answers to a comment: the stored comments labelled answer that are for it, oldest first, as id objects. */
    private synchronized List<ObjectNode> answers(String commentId) {
        // Answers ids only. commentsFor keeps stored order, which is creation order because writes
        // append.
        return commentsFor(commentId).stream().filter(c -> texts(c.path("labels")).contains("answer"))
                .map(c -> JSON.createObjectNode().put("id", c.path("id").asText())).collect(Collectors.toList());
    }

    /** The stored comments (reviews, questions, answers, posts) that are for the item or comment [id], in stored order. */
    private synchronized List<ObjectNode> commentsFor(String id) {
        // Matches on the for.id field, so answers to a comment are found the same way as comments
        // on an item.
        return contents.stream().filter(c -> c.path("type").asText().equals("comment") && c.path("for").path("id").asText().equals(id)).collect(Collectors.toList());
    }

    /** The stored conditions whose oois hold the item [id], in stored order. */
    private synchronized List<ObjectNode> conditionsFor(String id) {
        // An ooi may be an object with an id or a plain id string. For a string, path("id") is
        // missing, so asText falls back to the string itself.
        return contents.stream().filter(c -> c.path("type").asText().equals("condition")
                && StreamSupport.stream(c.path("oois").spliterator(), false).anyMatch(ooi -> ooi.path("id").asText(ooi.asText()).equals(id))).collect(Collectors.toList());
    }

    /** Regions whose box meets the box sent (west,south,east,north). */
    private Answer geoRegions(Map<String, String> q) {
        // No box, or one without four numbers, lets every region through.
        double[] box = doubles(q.get("bbox"));
        int count = q.get("count") == null ? 50 : Integer.parseInt(q.get("count"));
        List<JsonNode> out = new ArrayList<>();
        for (ObjectNode region : regions()) {
            JsonNode b = region.path("bbox");
            // A region is skipped only when it lies wholly east, west, north or south of the box,
            // so touching edges count as meeting.
            if (box != null && box.length == 4 && (b.path(1).path(0).asDouble() < box[0] || b.path(0).path(0).asDouble() > box[2]
                    || b.path(1).path(1).asDouble() < box[1] || b.path(0).path(1).asDouble() > box[3])) continue;
            // count (default 50) caps the answer, but every region is still built and tested.
            if (out.size() < count) out.add(region);
        }
        return envelope(out);
    }

    /** The elevation profile modes for a category (or a content type, the root of a category tree): those made for its content type. */
    private synchronized List<JsonNode> elevationProfileModes(String categoryId) {
        String ooiType = categoryId;
        // The last content carrying this category decides the type: its category's ooiType, else
        // the content's type. When no content carries it, the id itself is taken as the type,
        // which is how a tree root such as tour works.
        for (ObjectNode c : contents) if (c.path("category").path("id").asText().equals(categoryId)) ooiType = c.path("category").path("ooiType").asText(c.path("type").asText());
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode mode : platform.path("elevationProfileModes")) {
            if (!texts(mode.path("ooiTypes")).contains(ooiType)) continue;
            // A mode that lists categories also needs this exact category.
            if (mode.has("categories") && !texts(mode.path("categories")).contains(categoryId)) continue;
            ObjectNode m = mode.deepCopy();
            // ooiTypes and categories serve only for matching and are removed from the copy.
            m.remove(List.of("ooiTypes", "categories"));
            out.add(m);
        }
        return out;
    }

    /** The categories of a content type: those the project declares for it (project.json "categories"), then those its content carries. */
    private synchronized Map<String, JsonNode> categoriesOf(String type) {
        Map<String, JsonNode> out = new LinkedHashMap<>();
        // Declared categories come first, and putIfAbsent keeps them over a content category with
        // the same id.
        for (JsonNode c : project.path("categories").path(type)) out.putIfAbsent(c.path("id").asText(), c);
        for (ObjectNode c : contents) if (c.path("type").asText().equals(type) && c.path("category").has("id")) out.putIfAbsent(c.path("category").path("id").asText(), c.path("category"));
        return out;
    }

    private ArrayNode filterSettings(String type) {
        ArrayNode values = JSON.createArrayNode();
        // Each category becomes one select value made of its title and id.
        categoriesOf(type).values().forEach(c -> values.addObject().put("title", c.path("title").asText()).put("value", c.path("id").asText()));
        ArrayNode out = JSON.createArrayNode();
        // A type without categories gets no setting at all, just an empty array.
        if (values.isEmpty()) return out;
        ObjectNode setting = out.addObject().put("name", "categories").put("title", "Category");
        setting.putObject("filter").put("type", "multiValue").put("dataType", "string");
        ObjectNode ui = setting.putObject("ui").put("type", "select").put("title", "Category");
        ui.putObject("group").put("name", "category").put("type", "multiSelect");
        ui.set("values", values);
        return out;
    }

    private synchronized List<JsonNode> searchSettings() {
        List<JsonNode> out = new ArrayList<>();
        // The all entry has no filters. After it comes one entry per distinct content type, in
        // order of first appearance.
        out.add(JSON.createObjectNode().put("type", "all").set("filterSettings", JSON.createArrayNode()));
        contents.stream().map(c -> c.path("type").asText()).distinct()
                .forEach(t -> out.add(JSON.createObjectNode().put("type", t).set("filterSettings", filterSettings(t))));
        return out;
    }

    private ArrayNode categoryTrees(String types) {
        ArrayNode out = JSON.createArrayNode();
        // types is comma-separated; none gives an empty array.
        for (String type : types == null ? new String[0] : types.split(",")) {
            ObjectNode root = out.addObject().put("id", type).put("ooiType", type);
            // The title is the content type's title from contentTypes, else the type name.
            root.put("title", list(project.withArray("contentTypes")).stream().filter(t -> t.path("name").asText().equals(type))
                    .map(t -> t.path("title").asText()).findFirst().orElse(type));
            ArrayNode children = root.putArray("category");
            // The tree is one level deep: each category is copied with an empty category array of
            // children.
            categoriesOf(type).values().forEach(c -> children.add(((ObjectNode) c.deepCopy()).set("category", JSON.createArrayNode())));
        }
        return out;
    }

    private synchronized List<ObjectNode> ads(Map<String, String> q) {
        Set<String> types = set(q.get("types"));
        // zone must be in the item's adZones. With no zone parameter nothing matches, because
        // contains(null) is false for these lists.
        return contents.stream().filter(c -> texts(c.path("adZones")).contains(q.get("zone"))
                && (types == null || types.contains(c.path("type").asText()))).collect(Collectors.toList());
    }

    private static List<String> texts(JsonNode array) {
        List<String> l = new ArrayList<>();
        // asText of a non-text node: numbers give their digits, objects and arrays give an empty
        // string.
        array.forEach(n -> l.add(n.asText()));
        return l;
    }

    private synchronized Answer nearby(String id, String categories, Map<String, String> q) {
        ObjectNode ref = find(id);
        // An unknown id is a 404 in the contents error shape.
        if (ref == null) return contentsError(404, "not_found", "no content " + id);
        Set<String> cats = set(categories);
        // The reference point is stored as [lon, lat], and distance wants [lat, lon].
        double[] center = {ref.path("point").path(1).asDouble(), ref.path("point").path(0).asDouble()};
        // The item itself is left out by identity. With categories given, an item matches by its
        // category id or by any of its nearbyCategories. Results come nearest first.
        List<ObjectNode> hits = contents.stream().filter(c -> c != ref && c.path("point").isArray()
                && (cats == null || cats.contains(c.path("category").path("id").asText()) || texts(c.path("nearbyCategories")).stream().anyMatch(cats::contains)))
                .sorted(Comparator.comparingDouble(c -> distance(center, c.path("point")))).collect(Collectors.toList());
        return json(200, idList(hits, q, false));
    }

    private synchronized Answer listIds(String selection, Map<String, String> q) {
        // top takes every list; any other selection takes the lists whose listSelection equals it.
        List<ObjectNode> lists = contents.stream().filter(c -> c.path("type").asText().equals("list")
                && (selection.equals("top") || c.path("listSelection").asText().equals(selection))).collect(Collectors.toList());
        ObjectNode env = JSON.createObjectNode();
        env.putObject("header").put("status", "ok");
        env.set("answer", idList(lists, q, false));
        return json(200, env);
    }

    private Answer community(String action, Req r) {
        if (action.equals("logout")) {
            // The token to end comes from the body's token field, else from the bearer header.
            // Logout always answers ok_101, even for an unknown token.
            String token = r.body == null ? r.token : r.body.path("token").asText(r.token);
            if (token != null) {
                sessions.remove(token);
                sessionExpiry.remove(token);
            }
            return json(200, JSON.createObjectNode().put("code", "ok_101"));
        }
        if (action.equals("resendactivationemail") && r.body != null) {
            // activated defaults to true, so only an explicit false lets the mail be resent.
            for (JsonNode u : users) if (u.path("username").asText().equalsIgnoreCase(r.body.path("username").asText()))
                return json(200, u.path("activated").asBoolean(true) ? authDenied("deny_218", "account already activated") : JSON.createObjectNode().put("code", "ok_100"));
            return json(200, authDenied("deny_213", "unknown username"));
        }
        if (!action.equals("login") || r.body == null) return contentsError(404, "not_found", "unknown community endpoint");
        String username = r.body.path("username").asText(), password = r.body.path("password").asText();
        for (JsonNode u : users) {
            // The first user whose name matches case-insensitively decides; a wrong password
            // answers at once, without trying other users.
            if (!u.path("username").asText().equalsIgnoreCase(username)) continue;
            if (!u.path("password").asText().equals(password)) return json(200, authDenied("deny_201", "wrong password"));
            if (!u.path("activated").asBoolean(true)) return json(200, authDenied("deny_217", "account not activated"));
            // A random UUID is the session token.
            String token = UUID.randomUUID().toString();
            sessions.put(token, u);
            lastSignedIn = token;
            // The expiry must be stored before authOk runs, because authOk reads it and would fail
            // unboxing a null.
            sessionExpiry.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_MS);
            return json(200, authOk(token, u));
        }
        return json(200, authDenied("deny_213", "unknown username"));
    }

    /**
     * Sign-on with a provider's token (Facebook's accessToken, Google's and Apple's idToken): a session for the user that token is
     * linked to; an unknown token is refused (not created even when autoCreateAccount is asked, since the stand-in can't read who it is).
     */
    private Answer singleSignOn(String provider, Req r) {
        // The token field depends on the provider: accessToken for one, idToken for the others. A
        // missing field reads as empty.
        String token = r.body == null ? "" : r.body.path(provider.equals("facebook") ? "accessToken" : "idToken").asText("");
        if (token.isEmpty()) return json(200, authDenied("deny_220", "no " + provider + " token"));
        for (JsonNode u : users) {
            // A user is found by the token stored under singleSignOn.<provider> in users.json.
            if (!u.path("singleSignOn").path(provider).asText().equals(token)) continue;
            if (!u.path("activated").asBoolean(true)) return json(200, authDenied("deny_217", "account not activated"));
            String session = UUID.randomUUID().toString();
            sessions.put(session, u);
            sessionExpiry.put(session, System.currentTimeMillis() + TOKEN_LIFETIME_MS);
            // As in login, the expiry is stored before authOk reads it.
            lastSignedIn = session;
            return json(200, authOk(session, u));
        }
        return json(200, "true".equals(r.query.get("autoCreateAccount")) ? authDenied("deny_220", "invalid " + provider + " token")
                : authDenied("deny_222", "no account linked to this " + provider + " sign-in"));
    }

    private synchronized Answer profile(ObjectNode user, ObjectNode edit, boolean slice) {
        ObjectNode profile = user.with("profile");
        if (edit != null) {
            // The membership is kept from the stored profile, so an edit can neither grant nor
            // change it. A membership sent when none is stored is dropped.
            JsonNode membership = profile.get("membership");
            // setAll replaces whole top-level fields, so a sent texts object replaces the stored
            // one rather than merging into it.
            profile.setAll(edit);
            if (membership != null) profile.set("membership", membership);
            else profile.remove("membership");
            // connectedAccounts and stats are served from elsewhere (see the answer below), so
            // copies sent back are not kept.
            profile.remove(List.of("connectedAccounts", "stats"));
        }
        // id and type are forced from the user, whatever the edit sent.
        profile.put("id", user.path("user").asText()).put("type", "user");
        // The profile carries the user's counts: when they change, the profile is modified (its timestamp lists it so).
        ObjectNode stats = userStats(user.path("user").asText());
        // servedStats holds the counts last served. When it is missing or differs from the fresh
        // counts, profileModifiedAt moves to now.
        if (!stats.equals(user.get("servedStats"))) user.put("profileModifiedAt", iso(System.currentTimeMillis())).set("servedStats", stats);
        // With no modification recorded, lastModifiedAt is the epoch start, iso(0).
        profile.with("meta").with("timestamp").put("lastModifiedAt", user.path("profileModifiedAt").asText(iso(0)));
        if (edit != null) profile.with("meta").with("timestamp").put("lastModifiedAt", iso(System.currentTimeMillis()));
        // The time just served is stored, so the next read without changes reports the same time.
        user.put("profileModifiedAt", profile.path("meta").path("timestamp").path("lastModifiedAt").asText());
        // changedByClientAt mirrors lastModifiedAt; createdAt keeps its stored value or the epoch
        // start.
        profile.with("meta").with("timestamp").put("changedByClientAt", profile.path("meta").path("timestamp").path("lastModifiedAt").asText())
                .put("createdAt", profile.path("meta").path("timestamp").path("createdAt").asText(iso(0)));
        // The slice is one stamp (id, type, lastModifiedAt) inside an id list inside contents.
        if (slice) return json(200, contentsAnswer(List.of(idList(List.of(stamp(profile)), Map.of(), true))));
        ObjectNode answer = profile.deepCopy();
        // connectedAccounts and stats are added to a copy, never to the stored profile.
        answer.set("connectedAccounts", user.withArray("connectedAccounts").deepCopy());
        answer.set("stats", stats);
        return json(200, contentsAnswer(List.of(answer)));
    }

    private Answer pushToken(Req r) {
        JsonNode user = sessionUser(r.token);
        if (user == null) return contentsError(401, "auth", "login required");
        // The body must be {type: pushToken, token: ...} with a non-empty token.
        if (r.body == null || !r.body.path("type").asText().equals("pushToken") || r.body.path("token").asText().isEmpty())
            return contentsError(400, "invalid", "push token required");
        pushTokens.put(user.path("user").asText(), r.body.path("token").asText());
        // Success is an empty envelope.
        return envelope(List.of());
    }

    private JsonNode sessionUser(String token) {
        if (token == null) return null;
        Long until = sessionExpiry.get(token);
        // Expired tokens stay in the maps but are treated as absent. A token is still valid in its
        // exact expiry millisecond.
        if (until == null || until < System.currentTimeMillis()) return null;
        return sessions.get(token);
    }

    private ObjectNode authOk(String token, JsonNode user) {
        ObjectNode o = JSON.createObjectNode().put("code", "ok");
        // logonOrg repeats the account, and tokenExpiresAt is the stored expiry as an ISO time.
        o.putObject("data").put("token", token).put("tokenExpiresAt", iso(sessionExpiry.get(token)))
                .put("user", user.path("user").asText()).put("account", user.path("account").asText())
                .put("logonOrg", user.path("account").asText());
        return o;
    }

    private Answer shareLink(String id) {
        ObjectNode c = find(id);
        if (c == null) return contentsError(404, "not_found", "no content " + id);
        // The link is shareBaseUrl + type + "/" + id, so the base must end with a slash to give
        // base + tour/12.
        String url = project.path("shareBaseUrl").asText() + c.path("type").asText() + "/" + id;
        return json(200, JSON.createObjectNode().put("id", id).put("url", url));
    }

    /**
     * Orders a flight video of a tour or track for the signed-in user: the order is kept (see flightVideoOrders) and answered as
     * queued with its job; a direct download (Pro+) gets the address the video will have. The music must be one of the platform's
     * flight video audios, "random" (one of them, picked here) or empty for none.
     */
    private synchronized Answer flightVideo(String type, String id, Req r) {
        JsonNode user = sessionUser(r.token);
        if (user == null) return contentsError(401, "auth", "login required");
        ObjectNode c = find(id);
        // The type in the path must be the item's type, so flightvideo/tour/<a track's id> is a
        // 404.
        if (c == null || !c.path("type").asText().equals(type)) return contentsError(404, "not_found", "no " + type + " " + id);
        JsonNode body = r.body == null ? JSON.createObjectNode() : r.body;
        String audio = body.path("audio").asText("");
        // findValuesAsText collects every name field anywhere below that node.
        List<String> audios = platform.path("flightVideoAudios").path("flightVideoAudios").findValuesAsText("name");
        // random is replaced by one audio picked uniformly. When there are no audios it stays
        // random and is then refused as unknown.
        if (audio.equals("random") && !audios.isEmpty()) audio = audios.get(java.util.concurrent.ThreadLocalRandom.current().nextInt(audios.size()));
        if (!audio.isEmpty() && audios.stream().noneMatch(audio::equals))
            return contentsError(400, "invalid", "unknown audio " + audio);
        // The job id is the first 12 hex digits of a random UUID with the dashes removed.
        String job = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // Addresses point back at this server through the request's Host header.
        String jobUrl = "https://" + r.host + "/api/v2/project/" + project.path("id").asText() + "/flightvideo/jobs/" + job;
        boolean download = body.path("directDownload").asBoolean(false);
        // The order keeps the resolved audio, never random, and the flags as sent, each defaulting
        // to false.
        flightVideoOrders.add(JSON.createObjectNode().put("id", id).put("type", type).put("user", user.path("user").asText()).put("audio", audio)
                .put("oneMinuteVideo", body.path("oneMinuteVideo").asBoolean(false)).put("publishToYouTube", body.path("publishToYouTube").asBoolean(false))
                .put("directDownload", download).put("jobId", job).put("orderedAt", iso(System.currentTimeMillis())));
        ObjectNode answer = JSON.createObjectNode().put("id", id).put("status", "queued").put("jobId", job).put("jobUrl", jobUrl);
        // For job j the download is .../jobs/j/j.mp4; without directDownload the field is JSON
        // null.
        if (download) answer.put("downloadUrl", jobUrl + "/" + job + ".mp4");
        else answer.putNull("downloadUrl");
        // The answer is a one-element array.
        return json(200, JSON.createArrayNode().add(answer));
    }

    /**
     * The forecast stored for the region of the item (or of the item nearest to lat/lng), dated from today: each day's
     * sunrise and sunset (local clock times) and periods (beginHour to endHour) are set on its date; icons come from here.
     */
    private Answer weather(String id, Map<String, String> q, String host) {
        // location with lat and lng picks the first search hit whose region has a forecast. search
        // sorts by distance when lat and lng are given, so this is the nearest such item.
        boolean at = id.equals("location") && q.get("lat") != null && q.get("lng") != null;
        ObjectNode c = at ? search(null, q).stream().filter(n -> project.path("weather").path("regions").has(n.path("primaryRegion").path("id").asText()))
                .findFirst().orElse(null) : find(id);
        // get returns null for a region without stored days; that case, like an empty list, gives
        // a 404.
        JsonNode days = c == null ? null : project.path("weather").path("regions").get(c.path("primaryRegion").path("id").asText());
        if (days == null || days.size() == 0) return contentsError(404, "not_found", "no forecast for " + id);
        String now = iso(System.currentTimeMillis());
        ObjectNode f = JSON.createObjectNode().put("generatedAt", now).put("issuedAt", now).put("iconBaseUrl", "https://" + host + "/weather/icons/");
        // The point is the position sent, as [lng, lat], or a copy of the item's point.
        f.set("point", at ? JSON.createArrayNode().add(Double.parseDouble(q.get("lng"))).add(Double.parseDouble(q.get("lat"))) : c.path("point").deepCopy());
        f.putObject("for").put("id", c.path("id").asText()).put("type", c.path("type").asText()).put("title", c.path("title").asText());
        ArrayNode out = f.putArray("days");
        // Days are dated in UTC: stored day i is today plus i days.
        java.time.LocalDate today = java.time.LocalDate.now(ZoneOffset.UTC);
        for (int i = 0; i < days.size(); i++) {
            java.time.LocalDate date = today.plusDays(i);
            java.time.DayOfWeek d = date.getDayOfWeek();
            ObjectNode forecast = days.get(i).deepCopy();
            // periods are taken out of the day's forecast and rebuilt below with dates.
            JsonNode periods = forecast.remove("periods");
            // A stored clock time such as "06:12" (default "12:00") becomes <date>T06:12:00.
            for (String field : List.of("sunrise", "sunset")) forecast.with("astronomy").put(field, date + "T" + forecast.path("astronomy").path(field).asText("12:00") + ":00");
            // Day 0's forecast node is also the current forecast, so the same node is written in
            // both places.
            if (i == 0) f.set("current", forecast);
            String weekday = d.getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH);
            // ISO weekdays 6 and 7, Saturday and Sunday, are the weekend.
            ObjectNode day = out.addObject().put("date", date.toString()).put("weekday", weekday).put("title", i == 0 ? "Today" : weekday)
                    .put("weekdayShort", d.getDisplayName(java.time.format.TextStyle.SHORT, Locale.ENGLISH)).put("isWeekend", d.getValue() >= 6);
            day.set("forecast", forecast);
            ArrayNode dayPeriods = day.putArray("periods");
            if (periods != null) for (JsonNode p : periods) {
                ObjectNode period = dayPeriods.addObject().put("title", p.path("title").asText());
                // LocalDateTime prints no seconds when they are zero, so ":00" completes
                // <date>T06:00 to <date>T06:00:00. An endHour of 24 rolls over to the next day at
                // T00:00:00.
                period.put("beginHour", p.path("beginHour").asInt()).put("endHour", p.path("endHour").asInt())
                        .put("begin", date.atStartOfDay().plusHours(p.path("beginHour").asInt()) + ":00").put("end", date.atStartOfDay().plusHours(p.path("endHour").asInt()) + ":00");
                period.set("forecast", p.path("forecast").deepCopy());
            }
        }
        return json(200, contentsAnswer(List.of(f)));
    }

    /** A signed-in user's occupancy of a tour: its stored group, and the less busy tours of its region as alternatives. */
    private synchronized Answer occupancy(String id, String token) {
        // This endpoint takes its token from the token query parameter, not from the Authorization
        // header.
        if (sessionUser(token) == null) return contentsError(401, "auth", "invalid token");
        ObjectNode tour = find(id);
        // Only items with an occupancyGroup have occupancy.
        if (tour == null || !tour.has("occupancyGroup")) return contentsError(404, "not_found", "no occupancy for " + id);
        int group = tour.path("occupancyGroup").asInt();
        ObjectNode o = JSON.createObjectNode().put("group", group);
        o.putObject("occupancy").put("routeId", id).put("explanation", tour.path("title").asText() + ": occupancy group " + group).put("explanationHint", busyness(group));
        ArrayNode alternatives = o.putArray("alternatives");
        for (ObjectNode c : contents) {
            // Alternatives are other items with a lower group in the same primary region, in
            // stored order.
            if (c.has("occupancyGroup") && c.path("occupancyGroup").asInt() < group && !c.path("id").asText().equals(id)
                    && c.path("primaryRegion").path("id").asText().equals(tour.path("primaryRegion").path("id").asText())) {
                alternatives.addObject().put("routeId", c.path("id").asText()).put("explanation", c.path("title").asText() + " is less busy")
                        .put("explanationHint", busyness(c.path("occupancyGroup").asInt()));
            }
        }
        return envelope(List.of(o));
    }

    /** How busy an occupancy group is, in words. */
    private static String busyness(int group) {
        // Group 1 or below is Quiet, 2 and 3 are as written, and 4 or above is Very busy.
        return group <= 1 ? "Quiet" : group == 2 ? "Moderately busy" : group == 3 ? "Busy" : "Very busy";
    }

    private static String iso(long millis) {
        // Fixed-width UTC with milliseconds and Z. Strings of this form compare in time order,
        // which the min, max and sort calls on timestamps rely on.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(millis));
    }

    private static ObjectNode authDenied(String code, String msg) {
        // i18nMsg repeats msg untranslated.
        return JSON.createObjectNode().put("code", code).put("msg", msg).put("i18nMsg", msg);
    }

    /** Images come as a one-element array; the picture's bytes (base64 "data") are required on upload and not kept. */
    private Answer image(String id, Req r) {
        // The first element of an array body is taken, and it replaces r.body for the rest of the
        // request.
        if (r.body != null && r.body.isArray()) r.body = r.body.path(0);
        // A new image (POST without an id) must carry data; an edit need not.
        if (r.method.equals("POST") && id == null && (r.body == null || !r.body.hasNonNull("data"))) return contentsError(400, "NO_IMAGE_DATA", "image data missing");
        // The bytes are dropped before storing, so stored images hold metadata only.
        if (r.body != null && r.body.isObject()) ((ObjectNode) r.body).remove("data");
        // From here on, an image is ordinary content of type image.
        return write("image", id, r);
    }

    /** The organisation add-on (tasks, facilities) answers a write with the bare list, the others with contents. */
    private static Answer written(String type, ObjectNode c) {
        // task and facility answer a bare array; every other type answers {contents:[...]}.
        return json(200, type.equals("task") || type.equals("facility") ? JSON.createArrayNode().add(c) : contentsAnswer(List.of(c)));
    }

    private synchronized Answer write(String type, String id, Req r) {
        JsonNode user = sessionUser(r.token);
        // Every write needs a live session. Its user becomes the author of new content, and must
        // already be the author for edits and deletes.
        if (user == null) return contentsError(401, "auth", "login required");
        String owner = user.path("user").asText();
        String now = iso(System.currentTimeMillis());
        // A POST with no id creates. A POST with an id goes through the lookups below and ends as
        // 404, 403 or 405, since it is neither DELETE nor PUT.
        if (r.method.equals("POST") && id == null) {
            if (r.body == null || !r.body.isObject()) return contentsError(400, "invalid", "object body required");
            ObjectNode c = ((ObjectNode) r.body).deepCopy();
            // id and type come from the server, overriding any the body sent.
            c.put("id", String.valueOf(nextId++)).put("type", type);
            ObjectNode meta = c.with("meta");
            // The author's name is the profile title, else the username up to any '@'.
            meta.putObject("author").put("id", owner).put("name", user.path("profile").path("title").asText(user.path("username").asText().replaceAll("@.*", "")));
            meta.with("timestamp").put("createdAt", now).put("lastModifiedAt", now);
            clientStamp(meta, now);
            contents.add(c);
            return written(type, c);
        }
        ObjectNode existing = id == null ? null : find(id);
        if (existing == null || !existing.path("type").asText().equals(type)) return contentsError(404, "not_found", "no " + type + " " + id);
        // Only the author may change or delete an item.
        if (!existing.path("meta").path("author").path("id").asText().equals(owner)) return contentsError(403, "forbidden", "not your content");
        if (r.method.equals("DELETE")) {
            contents.remove(existing);
            // The deleted item is answered in its last state.
            return json(200, contentsAnswer(List.of(existing)));
        }
        if (r.method.equals("PUT") && r.body != null && r.body.isObject()) {
            // Fields the upload leaves out (an unchanged path) keep their stored values.
            ObjectNode c = existing.deepCopy().setAll(((ObjectNode) r.body).deepCopy());
            // id, type, author and createdAt are forced back after the merge, so the body cannot
            // change them; lastModifiedAt becomes now.
            c.put("id", id).put("type", type);
            ObjectNode meta = c.with("meta");
            meta.set("author", existing.path("meta").path("author"));
            meta.with("timestamp").put("createdAt", existing.path("meta").path("timestamp").path("createdAt").asText(now)).put("lastModifiedAt", now);
            clientStamp(meta, now);
            // The item is replaced at the same index, so stored order is kept.
            contents.set(contents.indexOf(existing), c);
            return written(type, c);
        }
        return contentsError(405, "method", r.method + " not supported");
    }

    /** A drawn picture as a PNG answer. */
    private static Answer png(java.awt.image.BufferedImage image) {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            // ImageIO encodes the picture into memory; a failure becomes a 500 envelope.
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (IOException e) {
            return envelopeError(500, "server_error", e.getMessage());
        }
        return new Answer(200, png.toByteArray(), "image/png");
    }

    /** A content image's picture as PNG: 4:3 within w by h (w by h when cropped; 400 by 300 with no size), a field in a colour taken from the id (a category icon: a disc in that colour on a transparent field, as icon glyphs are); 404 for an id that no content shows (images, category icons), no project category shows and no upload made. */
    private Answer contentImage(String id, Map<String, String> q) {
        // An uploaded image is known by itself. Other ids are checked against every place where an
        // image id or icon URL can appear.
        ObjectNode upload = find(id);
        boolean known = upload != null && upload.path("type").asText().equals("image"), categoryIcon = false;
        // The scan of contents locks the server, as other readers of contents do.
        synchronized (this) {
            for (ObjectNode c : contents) {
                // An id that matches a category icon URL is drawn as an icon.
                categoryIcon |= c.path("category").path("icon").path("url").asText().equals(id);
                for (JsonNode image : c.path("images")) known |= image.path("id").asText().equals(id);
            }
            for (JsonNode type : project.path("categories")) for (JsonNode c : type) categoryIcon |= c.path("icon").path("url").asText().equals(id);
            known |= categoryIcon;
            for (JsonNode image : platform.path("valueHelpTexts").findValues("primaryImage")) known |= image.path("id").asText().equals(id);
            known |= project.path("mapConfig").findValuesAsText("iconUrl").contains(id);
        }
        if (!known) return envelopeError(404, "not_found", "no image " + id);
        // Sizes that are not numbers throw and end as a 500.
        int w = Integer.parseInt(q.getOrDefault("w", "400")), h = Integer.parseInt(q.getOrDefault("h", "300"));
        if (!"true".equals(q.get("crop"))) {
            // Without crop the picture is the largest 4:3 within w by h, in integer arithmetic:
            // 400 by 400 gives 400 by 300, and 1000 by 300 gives 400 by 300.
            h = Math.min(h, w * 3 / 4);
            w = h * 4 / 3;
        }
        // A side that reaches 0 is raised to 1 pixel: w=1 gives 0 by 0, drawn as 1 by 1.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Math.max(1, w), Math.max(1, h),
                categoryIcon ? java.awt.image.BufferedImage.TYPE_INT_ARGB : java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        // The colour is the id's hash cut to 24 bits, so the same id always gets the same colour.
        g.setColor(new java.awt.Color(id.hashCode() & 0xffffff));
        // The icon disc is half the smaller side across and centred; a content picture is filled
        // whole.
        int d = Math.min(w, h) / 2;
        if (categoryIcon) g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        else g.fillRect(0, 0, w, h);
        g.dispose();
        return png(image);
    }

    /** A protected area's rule icon (a dtp image) as an icon disc; 404 for a name no protected area's rules show. */
    private synchronized Answer ruleIcon(String name, Map<String, String> q) {
        // findValuesAsText finds ruleIconName at any depth of protectedAreaInfo. The h parameter
        // sets the icon height, 48 by default.
        for (ObjectNode c : contents) if (c.path("protectedAreaInfo").findValuesAsText("ruleIconName").contains(name)
                || texts(c.path("protectedAreaInfo").path("restrictedRulesIcons")).contains(name)) return icon(Map.of("name", name, "height", q.getOrDefault("h", "48")));
        return envelopeError(404, "not_found", "no image " + name);
    }

    /** An icon of the icon font as PNG: a disc in the colour asked for (#rrggbb, or #aarrggbb as IconFontIconQuery.color(int) sends it; default a mid grey that reads on light and dark backgrounds alike), height times density pixels high. */
    private Answer icon(Map<String, String> q) {
        String name = q.get("name");
        if (name == null || name.isEmpty()) return envelopeError(400, "invalid", "icon name required");
        // density may carry an x: 2x gives 2.0.
        double density = q.get("density") == null ? 1 : Double.parseDouble(q.get("density").replace("x", ""));
        // The pixel size is height × density, rounded and at least 1: height 24 at 2x is 48 px.
        int size = (int) Math.max(1, Math.round((q.get("height") == null ? 24 : Integer.parseInt(q.get("height"))) * density));
        // The # is dropped, and an eight-digit value loses its first two digits: #80ff0000 becomes
        // ff0000. The lookahead cuts only when exactly six digits follow.
        String color = q.getOrDefault("color", "888888").replace("#", "").replaceFirst("^[0-9a-fA-F]{2}(?=[0-9a-fA-F]{6}$)", "");
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        // Anything that is not six characters falls back to grey. The colour is opaque, so a sent
        // alpha has no effect.
        g.setColor(new java.awt.Color(Integer.parseInt(color.length() == 6 ? color : "888888", 16)));
        g.fillOval(0, 0, size, size);
        g.dispose();
        return png(image);
    }

    /** The point in decimal degrees, degrees minutes seconds, UTM and a three-word address made from the platform's word list. */
    private List<JsonNode> coordinates(double[] latLng) {
        List<JsonNode> out = new ArrayList<>();
        // Items come in a fixed order: decimal degrees to five places, DMS, UTM, CH1903+, BNG, and
        // then the three-word address when words exist.
        out.add(JSON.createObjectNode().put("type", "dd").put("title", "Decimal degrees").put("value", String.format(Locale.ROOT, "%.5f, %.5f", latLng[0], latLng[1])));
        out.add(JSON.createObjectNode().put("type", "dms").put("title", "Degrees, minutes, seconds").put("value", dms(latLng[0], "N", "S") + " " + dms(latLng[1], "E", "W")));
        out.add(JSON.createObjectNode().put("type", "utm").put("title", "UTM").put("value", utm(latLng[0], latLng[1])));
        out.add(JSON.createObjectNode().put("type", "other").put("title", "CH1903+").put("value", swissGrid(latLng[0], latLng[1])));
        out.add(JSON.createObjectNode().put("type", "other").put("title", "BNG").put("value", britishGrid(latLng[0], latLng[1])));
        List<String> words = texts(platform.path("threeWordAddressWords"));
        if (!words.isEmpty()) {
            // Cells are 0.00003° on each side, about 3.3 m in latitude. 360 / 0.00003 = 12,000,000
            // columns, so row × 12,000,000 + column gives each cell its own number.
            long cell = (long) Math.floor((latLng[0] + 90) / 0.00003) * 12000000L + (long) Math.floor((latLng[1] + 180) / 0.00003);
            StringBuilder w = new StringBuilder("///");
            // The words are the base-N digits of the cell number, lowest first: with 10 words,
            // cell 1234 gives words 4, 3 and 2. floorMod keeps every index non-negative.
            for (int i = 0; i < 3; i++, cell /= words.size()) w.append(i > 0 ? "." : "").append(words.get((int) Math.floorMod(cell, (long) words.size())));
            out.add(JSON.createObjectNode().put("type", "w3w").put("title", "Three-word address").put("value", w.toString()));
        }
        return out;
    }

    private static String dms(double value, String positive, String negative) {
        double a = Math.abs(value);
        // Degrees and minutes are truncated and the sign becomes the letter: 11.25 with E and W
        // gives 11°15'00.0"E, and -0.5 gives 0°30'00.0"W.
        int d = (int) a, m = (int) ((a - d) * 60);
        double sec = ((a - d) * 60 - m) * 60;
        return String.format(Locale.ROOT, "%d°%02d'%04.1f\"%s", d, m, sec, value >= 0 ? positive : negative);
    }

    /** WGS84 to UTM (zone, band, easting, northing), the usual series expansion. */
    private static String utm(double lat, double lon) {
        // Zones are plain 6° strips. Longitude 11.3 is zone floor(191.3 / 6) + 1 = 32, whose
        // central meridian is (32 − 1) × 6 − 180 + 3 = 9°.
        int zone = (int) Math.floor((lon + 180) / 6) + 1;
        // The WGS84 semi-major axis and flattening, with the scale factor 0.9996 on the central
        // meridian.
        double a = 6378137, f = 1 / 298.257223563, k0 = 0.9996, e2 = f * (2 - f), ep2 = e2 / (1 - e2);
        double phi = Math.toRadians(lat), lambda0 = Math.toRadians((zone - 1) * 6 - 180 + 3);
        double n = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi)), t = Math.tan(phi) * Math.tan(phi), c = ep2 * Math.cos(phi) * Math.cos(phi);
        double aa = Math.cos(phi) * (Math.toRadians(lon) - lambda0);
        double m = a * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * phi - (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * Math.sin(2 * phi)
                + (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * Math.sin(4 * phi) - (35 * e2 * e2 * e2 / 3072) * Math.sin(6 * phi));
        double easting = k0 * n * (aa + (1 - t + c) * Math.pow(aa, 3) / 6 + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(aa, 5) / 120) + 500000;
        double northing = k0 * (m + n * Math.tan(phi) * (aa * aa / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(aa, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(aa, 6) / 720));
        // South of the equator, 10,000,000 m is added to the northing.
        if (lat < 0) northing += 10000000;
        char band = "CDEFGHJKLMNPQRSTUVWXX".charAt((int) Math.max(0, Math.min(20, Math.floor((lat + 80) / 8))));
        // Easting and northing are rounded to whole metres.
        return String.format(Locale.ROOT, "%d%c %.0f %.0f", zone, band, easting, northing);
    }

    /** WGS84 to the Swiss grid LV95 (CH1903+) east and north, by swisstopo's approximate formulas (about a metre). */
    private static String swissGrid(double lat, double lon) {
        // The inputs are turned into arc-seconds, then shifted and scaled as the formulas require;
        // the results are rounded to whole metres.
        double p = (lat * 3600 - 169028.66) / 10000, l = (lon * 3600 - 26782.5) / 10000;
        double e = 2600072.37 + 211455.93 * l - 10938.51 * l * p - 0.36 * l * p * p - 44.54 * l * l * l;
        double n = 1200147.07 + 308807.95 * p + 3745.25 * l * l + 76.63 * p * p - 194.56 * l * l * p + 119.79 * p * p * p;
        return String.format(Locale.ROOT, "%.0f %.0f", e, n);
    }

    /**
     * WGS84 to the British National Grid: a Helmert shift to OSGB36 (Airy 1830), the OS transverse Mercator projection, and
     * the two letters of the 100 km square with five-digit easting and northing (outside the lettered squares, the whole
     * easting and northing in metres).
     */
    private static String britishGrid(double lat, double lon) {
        double a1 = 6378137, b1 = 6356752.314245, e1 = 1 - b1 * b1 / (a1 * a1);
        // Geodetic coordinates on WGS84 become earth-centred x, y, z at height 0.
        double phi = Math.toRadians(lat), lam = Math.toRadians(lon), nu = a1 / Math.sqrt(1 - e1 * Math.sin(phi) * Math.sin(phi));
        double x = nu * Math.cos(phi) * Math.cos(lam), y = nu * Math.cos(phi) * Math.sin(lam), z = (1 - e1) * nu * Math.sin(phi);
        // The scale is in parts per million; the rotations are given in arc-seconds and converted
        // to radians by sec.
        double sec = Math.PI / (180 * 3600), s = 20.4894e-6, rx = -0.1502 * sec, ry = -0.2470 * sec, rz = -0.8421 * sec;
        double x2 = -446.448 + (1 + s) * x - rz * y + ry * z, y2 = 125.157 + rz * x + (1 + s) * y - rx * z, z2 = -542.060 - ry * x + rx * y + (1 + s) * z;
        double a = 6377563.396, b = 6356256.909, e2 = 1 - b * b / (a * a), pp = Math.sqrt(x2 * x2 + y2 * y2);
        // Latitude on the Airy ellipsoid is found by ten fixed-point iterations from a first
        // estimate.
        phi = Math.atan2(z2, pp * (1 - e2));
        for (int i = 0; i < 10; i++) {
            nu = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
            phi = Math.atan2(z2 + e2 * nu * Math.sin(phi), pp);
        }
        lam = Math.atan2(y2, x2);
        // The projection origin is 49°N 2°W, and f0 scales the central meridian.
        double f0 = 0.9996012717, phi0 = Math.toRadians(49), lam0 = Math.toRadians(-2), n = (a - b) / (a + b);
        nu = a * f0 / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
        double rho = a * f0 * (1 - e2) / Math.pow(1 - e2 * Math.sin(phi) * Math.sin(phi), 1.5), eta2 = nu / rho - 1;
        double dp = phi - phi0, sp = phi + phi0;
        double m = b * f0 * ((1 + n + 5.0 / 4 * n * n + 5.0 / 4 * n * n * n) * dp - (3 * n + 3 * n * n + 21.0 / 8 * n * n * n) * Math.sin(dp) * Math.cos(sp)
                + (15.0 / 8 * n * n + 15.0 / 8 * n * n * n) * Math.sin(2 * dp) * Math.cos(2 * sp) - 35.0 / 24 * n * n * n * Math.sin(3 * dp) * Math.cos(3 * sp));
        double cos = Math.cos(phi), sin = Math.sin(phi), tan = Math.tan(phi), dl = lam - lam0;
        double i1 = m - 100000, i2 = nu / 2 * sin * cos, i3 = nu / 24 * sin * Math.pow(cos, 3) * (5 - tan * tan + 9 * eta2);
        double i3a = nu / 720 * sin * Math.pow(cos, 5) * (61 - 58 * tan * tan + Math.pow(tan, 4));
        double i4 = nu * cos, i5 = nu / 6 * Math.pow(cos, 3) * (nu / rho - tan * tan);
        double i6 = nu / 120 * Math.pow(cos, 5) * (5 - 18 * tan * tan + Math.pow(tan, 4) + 14 * eta2 - 58 * tan * tan * eta2);
        // Northing and easting are floored to whole metres after offsets of −100,000 m and
        // +400,000 m.
        long north = (long) Math.floor(i1 + i2 * dl * dl + i3 * Math.pow(dl, 4) + i3a * Math.pow(dl, 6));
        long east = (long) Math.floor(400000 + i4 * dl + i5 * Math.pow(dl, 3) + i6 * Math.pow(dl, 5));
        int e100 = (int) Math.floorDiv(east, 100000), n100 = (int) Math.floorDiv(north, 100000);
        // Outside columns 0 to 6 and rows 0 to 12 of 100 km there are no letters, and the whole
        // numbers are answered instead.
        if (e100 < 0 || e100 > 6 || n100 < 0 || n100 > 12) return east + " " + north;
        // Letters come from a 5 × 5 grid of 500 km squares, then a grid of 100 km squares,
        // skipping I. East 530,000 and north 180,000 give column 5 and row 1. l1 = 18 − 3 + 3 =
        // 18, raised to 19 (T); l2 = 90 mod 25 + 0 = 15, raised to 16 (Q). The result is TQ 30000
        // 80000.
        int l1 = (19 - n100) - (19 - n100) % 5 + (e100 + 10) / 5, l2 = (19 - n100) * 5 % 25 + e100 % 5;
        // Index 8 would be I, which the grid skips, so every index from 8 up moves on one letter.
        if (l1 > 7) l1++;
        if (l2 > 7) l2++;
        return String.format(Locale.ROOT, "%c%c %05d %05d", (char) ('A' + l1), (char) ('A' + l2), Math.floorMod(east, 100000), Math.floorMod(north, 100000));
    }

    /** The content nearest to the point, for a place name. */
    private synchronized ObjectNode nearestPlace(double[] latLng) {
        // Only map elements with a point count; the result is null when there is none.
        return contents.stream().filter(c -> c.path("point").isArray() && MAP_TYPES.contains(c.path("type").asText()))
                .min(Comparator.comparingDouble(c -> distance(latLng, c.path("point")))).orElse(null);
    }

    /**
     * The project's paywall: the products with whether this user may still buy them (not at or below the membership level it has),
     * the sale's knowledge page, and the offers it may take (eligibleOffers=all gives those open to all, deeplinkOffers names more).
     */
    private Answer paywall(Req r) {
        JsonNode stored = project.path("paywall");
        if (!stored.isObject()) return envelopeError(404, "not_found", "no paywall");
        ObjectNode p = stored.deepCopy();
        JsonNode user = sessionUser(r.token);
        // No session, or no membership, reads as level 0.
        int level = user == null ? 0 : user.path("profile").path("membership").path("level").asInt(0);
        // Level 0 may buy both, level 1 only Pro+, and level 2 neither. with() creates the pro and
        // proPlus objects when the paywall lacks them.
        p.with("pro").put("userCanPurchase", level < 1);
        p.with("proPlus").put("userCanPurchase", level < 2);
        // saleInfo is stored as a knowledge page name and answered as that page. It is left out
        // when no page has that name.
        String sale = p.path("saleInfo").asText();
        p.remove("saleInfo");
        for (JsonNode page : project.withArray("knowledgePages")) if (page.path("name").asText().equals(sale)) p.set("saleInfo", page);
        Set<String> deepLinked = set(r.query.get("deeplinkOffers"));
        ArrayNode offers = p.putArray("offers");
        for (JsonNode offer : stored.path("offers")) {
            // An offer is open when eligibleOffers=all is asked and the offer's eligible is all,
            // or when deeplinkOffers names it. Answered offers carry only name and tag.
            boolean open = "all".equals(r.query.get("eligibleOffers")) && offer.path("eligible").asText().equals("all");
            if (open || deepLinked != null && deepLinked.contains(offer.path("name").asText()))
                offers.addObject().put("name", offer.path("name").asText()).put("tag", offer.path("tag").asText());
        }
        return envelope(List.of(p));
    }

    private JsonNode user(String id) {
        // Looks users up by user id, not by username.
        for (JsonNode u : users) if (u.path("user").asText().equals(id)) return u;
        return null;
    }

    /** A user's public profile, with the signed-in user's relation to it. */
    private ObjectNode userSnippet(JsonNode u, JsonNode me) {
        String id = u.path("user").asText();
        ObjectNode o = JSON.createObjectNode().put("id", id).put("type", "user");
        JsonNode profile = u.path("profile");
        // These fields are the stored nodes, shared rather than copied.
        for (String field : List.of("title", "firstName", "lastName", "category", "texts", "primaryImage")) if (profile.has(field)) o.set(field, profile.get(field));
        // With no title, the username up to any '@' is shown.
        if (!o.has("title")) o.put("title", u.path("username").asText().replaceAll("@.*", ""));
        if (me != null) {
            String mine = me.path("user").asText();
            // The relation flags appear only for a signed-in reader.
            o.put("followedByLoggedInUser", following.getOrDefault(mine, Set.of()).contains(id)).put("followsLoggedInUser", following.getOrDefault(id, Set.of()).contains(mine));
        }
        o.set("stats", userStats(id));
        // createdAt is the epoch start for every user; the modification times follow
        // profileModifiedAt.
        o.putObject("meta").putObject("timestamp").put("createdAt", iso(0)).put("lastModifiedAt", u.path("profileModifiedAt").asText(iso(0)))
                .put("changedByClientAt", u.path("profileModifiedAt").asText(iso(0)));
        return o;
    }

    /** A user's counts: followers, followed, starred lists, and their contents of each type, all and published. */
    private synchronized ObjectNode userStats(String id) {
        // Followers are counted by scanning every user's following set.
        long followers = following.values().stream().filter(f -> f.contains(id)).count();
        ObjectNode stats = JSON.createObjectNode().put("followersCount", followers).put("followingCount", following.getOrDefault(id, Set.of()).size())
                .put("starredListsCount", starredLists.getOrDefault(id, Set.of()).size());
        for (String type : List.of("tour", "track", "poi", "list", "comment", "condition")) {
            // Type tour gives toursCount (everything authored) and publishedToursCount, and the
            // other five types work the same way.
            stats.put(type + "sCount", contents.stream().filter(c -> c.path("type").asText().equals(type) && c.path("meta").path("author").path("id").asText().equals(id)).count());
            stats.put("published" + Character.toUpperCase(type.charAt(0)) + type.substring(1) + "sCount", publishedBy(id, type).size());
        }
        return stats;
    }

    /** The user's published contents of the type, in stored order. */
    private synchronized List<ObjectNode> publishedBy(String id, String type) {
        return contents.stream().filter(c -> c.path("type").asText().equals(type) && c.path("meta").path("author").path("id").asText().equals(id)
                && c.path("meta").path("workflow").asText().equals("published")).collect(Collectors.toList());
    }

    /** Follow, unfollow, block (which also ends following both ways), unblock, and remove a follower of mine. */
    private synchronized Answer relation(String action, String other, Req r) {
        JsonNode me = sessionUser(r.token);
        if (me == null) return contentsError(401, "auth", "login required");
        String mine = me.path("user").asText();
        // The other user must exist and must not be me.
        if (user(other) == null) return contentsError(404, "not_found", "no user " + other);
        if (other.equals(mine)) return contentsError(400, "invalid", "that is you");
        boolean add = r.method.equals("POST");
        // The sets are created on first use, so the switch can change them directly.
        Set<String> myFollowing = following.computeIfAbsent(mine, k -> ConcurrentHashMap.newKeySet()), myBlocked = blocked.computeIfAbsent(mine, k -> ConcurrentHashMap.newKeySet());
        switch (action) {
            case "follow":
                // follow and block need POST; unfollow and unblock act on any method.
                if (!add) return contentsError(405, "method", "POST to follow");
                // Following is refused when either side blocks the other.
                if (blocked.getOrDefault(other, Set.of()).contains(mine) || myBlocked.contains(other)) return contentsError(403, "forbidden", "blocked");
                myFollowing.add(other);
                break;
            case "unfollow": myFollowing.remove(other); break;
            case "block":
                if (!add) return contentsError(405, "method", "POST to block");
                myBlocked.add(other);
                // Blocking also ends following in both directions.
                myFollowing.remove(other);
                following.computeIfAbsent(other, k -> ConcurrentHashMap.newKeySet()).remove(mine);
                break;
            case "unblock": myBlocked.remove(other); break;
            // removeFollowers: the other user stops following me.
            default: following.computeIfAbsent(other, k -> ConcurrentHashMap.newKeySet()).remove(mine); break;
        }
        // Success is one empty object inside contents.
        return json(200, contentsAnswer(List.of(JSON.createObjectNode())));
    }

    /** Star or unstar a list; answers the ids of the lists the user has starred. */
    private synchronized Answer star(String id, Req r) {
        JsonNode me = sessionUser(r.token);
        if (me == null) return contentsError(401, "auth", "login required");
        ObjectNode list = find(id);
        if (list == null || !list.path("type").asText().equals("list")) return contentsError(404, "not_found", "no list " + id);
        Set<String> starred = starredLists.computeIfAbsent(me.path("user").asText(), k -> ConcurrentHashMap.newKeySet());
        // POST stars. The route lets only DELETE through otherwise, and that unstars. Starring
        // twice keeps one entry.
        if (r.method.equals("POST")) starred.add(id);
        else starred.remove(id);
        // Every starred list is answered in stored order, as ids only and unpaged.
        List<ObjectNode> lists = contents.stream().filter(c -> starred.contains(c.path("id").asText())).collect(Collectors.toList());
        return json(200, contentsAnswer(List.of(idList(lists, Map.of(), false))));
    }

    /** Feed items for the public content of these authors, newest first, leaving out users the reader blocked or who blocked the reader. */
    private synchronized List<JsonNode> feedItems(List<String> authors, JsonNode reader) {
        String mine = reader == null ? null : reader.path("user").asText();
        List<ObjectNode> hits = new ArrayList<>();
        for (ObjectNode c : contents) {
            String author = c.path("meta").path("author").path("id").asText();
            // Private items and hidden groups never reach a feed.
            if (!authors.contains(author) || c.path("visibility").asText().equals("private") || c.path("groupState").asText().equals("hidden")) continue;
            // A block in either direction hides that author from this reader.
            if (mine != null && (blocked.getOrDefault(mine, Set.of()).contains(author) || blocked.getOrDefault(author, Set.of()).contains(mine))) continue;
            hits.add(c);
        }
        // Newest first by createdAt, compared as ISO strings.
        hits.sort(Comparator.comparing((ObjectNode c) -> c.path("meta").path("timestamp").path("createdAt").asText()).reversed());
        List<JsonNode> out = new ArrayList<>();
        for (ObjectNode c : hits) {
            JsonNode author = user(c.path("meta").path("author").path("id").asText());
            // The feed item id is derived from the content id: content 12 gives feed-12.
            ObjectNode item = JSON.createObjectNode().put("id", "feed-" + c.path("id").asText()).put("type", "snippetFeedItem").put("displayType", "default")
                    .put("snippetAppearance", "snippet");
            ObjectNode header = item.putObject("header").put("actionTitle", "published " + c.path("title").asText()).put("actionTime", c.path("meta").path("timestamp").path("createdAt").asText());
            // An unknown author gets an empty name.
            header.putObject("chronicleActor").put("id", c.path("meta").path("author").path("id").asText())
                    .put("name", author == null ? "" : author.path("profile").path("title").asText());
            ObjectNode snippet = c.deepCopy();
            // The snippet is a copy without the large fields.
            snippet.remove(VERBOSE_ONLY);
            item.set("content", snippet);
            out.add(item);
        }
        return out;
    }

    /** activity: what the people I follow published; notifications: what others published about my content; social: both. */
    private synchronized Answer socialFeed(String kind, Req r) {
        JsonNode me = sessionUser(r.token);
        if (me == null) return contentsError(401, "auth", "login required");
        String mine = me.path("user").asText();
        List<JsonNode> items = new ArrayList<>();
        // Activity items come first, then notifications.
        if (!kind.equals("notifications")) items.addAll(feedItems(new ArrayList<>(following.getOrDefault(mine, Set.of())), me));
        if (!kind.equals("activity")) {
            // Notifications are other users' feed items whose content points at one of my items
            // through its for.id, such as comments on my tours.
            Set<String> myContent = contents.stream().filter(c -> c.path("meta").path("author").path("id").asText().equals(mine)).map(c -> c.path("id").asText()).collect(Collectors.toSet());
            List<String> others = users.stream().map(u -> u.path("user").asText()).filter(u -> !u.equals(mine)).collect(Collectors.toList());
            for (JsonNode item : feedItems(others, me)) if (myContent.contains(item.path("content").path("for").path("id").asText())) items.add(item);
        }
        // Items are answered whole and paged.
        return json(200, contentsAnswer(List.of(idList(items, r.query, true))));
    }

    /** Users whose name holds the text (not me); for the following suggest only those I follow, as snippets. */
    private Answer userSuggest(Req r, boolean followedOnly) {
        JsonNode me = sessionUser(r.token);
        if (me == null) return contentsError(401, "auth", "login required");
        // An absent query matches every name.
        String mine = me.path("user").asText(), text = r.query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        int count = r.query.get("count") == null ? 10 : Integer.parseInt(r.query.get("count"));
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode u : users) {
            String id = u.path("user").asText();
            // The snippet is built first because the name test uses its title, which falls back to
            // the username.
            ObjectNode snippet = userSnippet(u, me);
            if (id.equals(mine) || !u.path("activated").asBoolean(true) || out.size() >= count || !snippet.path("title").asText().toLowerCase(Locale.ROOT).contains(text)
                    || followedOnly && !following.getOrDefault(mine, Set.of()).contains(id) || blocked.getOrDefault(mine, Set.of()).contains(id)) continue;
            out.add(snippet);
        }
        return envelope(out);
    }

    /** Recommendations for a user: people to follow (type social), or social groups, challenges and team activities that are not theirs. */
    private synchronized Answer recommendation(Req r) {
        JsonNode me = sessionUser(r.token);
        if (me == null) return contentsError(401, "auth", "login required");
        // type defaults to social.
        String mine = me.path("user").asText(), type = r.query.getOrDefault("type", "social");
        List<JsonNode> hits = new ArrayList<>();
        if (type.equals("social")) {
            for (JsonNode u : users) {
                String id = u.path("user").asText();
                if (!id.equals(mine) && u.path("activated").asBoolean(true) && !following.getOrDefault(mine, Set.of()).contains(id)
                        && !blocked.getOrDefault(mine, Set.of()).contains(id)) hits.add(JSON.createObjectNode().put("id", id));
            }
        } else for (ObjectNode c : contents) {
            if (c.path("type").asText().equals(type) && !c.path("meta").path("author").path("id").asText().equals(mine) && !isParticipant(c, mine)) hits.add(c);
        }
        return json(200, idList(hits, r.query, false));
    }

    /**
     * Whose statistics: the user of the session token sent, or else (the SDK sends these requests without one) the user who signed in
     * last on this stand-in, which serves one app.
     */
    private JsonNode statsUser(Req r) {
        JsonNode user = sessionUser(r.token);
        // sessionUser applies the expiry check to the fallback token too.
        return user != null ? user : sessionUser(lastSignedIn);
    }

    /** The user's tracks in the date range (date=from..to, ISO times) and categories asked for, oldest first. */
    private synchronized List<ObjectNode> statsTracks(JsonNode user, Map<String, String> q) {
        // date is from..to, and splitting with limit -1 keeps empty sides: ..X gives ["", X] and
        // X.. gives [X, ""]. No date means no limit, and a value without .. sets only a lower
        // bound.
        String[] range = q.getOrDefault("date", "..").split("\\.\\.", -1);
        Set<String> categories = set(q.get("categories"));
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode c : contents) {
            if (!c.path("type").asText().equals("track") || !c.path("meta").path("author").path("id").asText().equals(user.path("user").asText())) continue;
            String at = recordedAt(c);
            // Bounds are inclusive and compared as ISO strings.
            if (!range[0].isEmpty() && at.compareTo(range[0]) < 0 || range.length > 1 && !range[1].isEmpty() && at.compareTo(range[1]) > 0) continue;
            if (categories != null && !categories.contains(c.path("category").path("id").asText())) continue;
            out.add(c);
        }
        // Tracks are sorted oldest first by recording time.
        out.sort(Comparator.comparing(ContentServer::recordedAt));
        return out;
    }

    private static String recordedAt(JsonNode track) {
        // startDate, else createdAt, else an empty string.
        return track.path("startDate").asText(track.path("meta").path("timestamp").path("createdAt").asText(""));
    }

    private static double trackSeconds(JsonNode track) {
        JsonNode d = track.path("metrics").path("duration");
        // Duration is stored in minutes: moving time, else minimal, else 0.
        return 60 * d.path("moving").asDouble(d.path("minimal").asDouble(0));
    }

    private ObjectNode trackStats(JsonNode user, Map<String, String> q) {
        List<ObjectNode> tracks = statsTracks(user, q);
        double meters = 0, ascent = 0, seconds = 0;
        for (ObjectNode t : tracks) {
            meters += t.path("metrics").path("length").asDouble(0);
            ascent += t.path("metrics").path("elevation").path("ascent").asDouble(0);
            seconds += trackSeconds(t);
        }
        // The counted tracks are listed as ids.
        ObjectNode o = contentsAnswer(tracks.stream().map(t -> JSON.createObjectNode().put("id", t.path("id").asText())).collect(Collectors.toList()));
        o.put("contentType", "track");
        List<ObjectNode> all = statsTracks(user, Map.of());
        // minStatsDateTime is the earliest of all the user's tracks, ignoring the filters asked
        // for.
        if (!all.isEmpty()) o.put("minStatsDateTime", recordedAt(all.get(0)));
        ArrayNode stats = o.putArray("stats");
        stats.addObject().put("icon", "track").put("label", "Tracks").put("value", String.valueOf(tracks.size()));
        // 12,345 m shows as 12.3 km.
        stats.addObject().put("icon", "distance").put("label", "Distance").put("value", String.format(Locale.ROOT, "%.1f km", meters / 1000));
        stats.addObject().put("icon", "ascent").put("label", "Ascent").put("value", String.format(Locale.ROOT, "%.0f m", ascent));
        // 5,400 s shows as 1:30 h.
        stats.addObject().put("icon", "time").put("label", "Time").put("value", String.format(Locale.ROOT, "%d:%02d h", (long) seconds / 3600, (long) seconds % 3600 / 60));
        ArrayNode suggestions = o.putArray("filterSuggestions");
        java.time.LocalDate today = java.time.LocalDate.now(ZoneOffset.UTC);
        // Last 30 days starts 30 days before today in UTC, and This year starts on the year's
        // first day.
        Object[][] ranges = {{"Last 30 days", today.minusDays(30)}, {"This year", today.withDayOfYear(1)}, {"All time", null}};
        for (Object[] range : ranges) {
            // All time's date is empty: the SDK takes an empty value as no date limit.
            String value = range[1] == null ? "" : range[1] + "T00:00:00.000Z..";
            // Each suggestion is counted with the request's other filters, such as categories,
            // plus its own date. It is active when its value equals the date sent.
            Map<String, String> within = new HashMap<>(q);
            within.put("date", value);
            suggestions.addObject().put("title", (String) range[0]).put("count", statsTracks(user, within).size())
                    .put("isActive", value.equals(q.getOrDefault("date", ""))).putArray("parameters").addObject().put("name", "date").put("type", "range").put("value", value);
        }
        return o;
    }

    /** Distance (bars) and ascent (a line) per month of the tracks asked for. */
    private ObjectNode trackStatsGraphs(JsonNode user, Map<String, String> q) {
        Map<String, double[]> months = new LinkedHashMap<>();
        for (ObjectNode t : statsTracks(user, q)) {
            // A month is the first seven characters of the ISO time (year-month), or ? when there
            // is none. Tracks arrive oldest first, so the months come in time order.
            double[] m = months.computeIfAbsent(recordedAt(t).length() >= 7 ? recordedAt(t).substring(0, 7) : "?", k -> new double[2]);
            // Distance is summed in km and ascent in m.
            m[0] += t.path("metrics").path("length").asDouble(0) / 1000;
            m[1] += t.path("metrics").path("elevation").path("ascent").asDouble(0);
        }
        ObjectNode o = JSON.createObjectNode();
        ArrayNode graphs = o.putArray("graphGroups").addObject().put("title", "Per month").putArray("graphs");
        String[][] kinds = {{"Distance", "km", "#2e7d32", "bar"}, {"Ascent", "m", "#1565c0", "line"}};
        for (int i = 0; i < kinds.length; i++) {
            ObjectNode g = graphs.addObject().put("title", kinds[i][0]).put("graphType", kinds[i][3]).put("xAxisLabel", "Month").put("yAxisLabel", kinds[i][1]);
            ArrayNode labels = g.putArray("labels");
            ObjectNode set = g.putArray("datasets").addObject().put("graphType", kinds[i][3]).put("fillColor", kinds[i][2]).put("fill", true);
            ArrayNode data = set.putArray("data"), formatted = set.putArray("formatted");
            for (Map.Entry<String, double[]> m : months.entrySet()) {
                labels.add(m.getKey());
                // data is rounded to one decimal, and formatted shows the same value with its
                // unit.
                data.add(Math.round(m.getValue()[i] * 10) / 10.0);
                formatted.add(String.format(Locale.ROOT, "%.1f %s", m.getValue()[i], kinds[i][1]));
            }
        }
        return o;
    }

    /** A share of the statistics: a page link and a picture of them (drawn by trackStatsImage) in the size asked for. */
    private Answer shareableTrackStats(Req r) {
        JsonNode user = statsUser(r);
        if (user == null) return contentsError(401, "auth", "login required");
        // Every query parameter except size is passed on, re-encoded, to the picture URL.
        String size = r.query.getOrDefault("size", "square"), query = r.query.entrySet().stream().filter(e -> !e.getKey().equals("size"))
                .map(e -> e.getKey() + "=" + java.net.URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        // The picture URL names the user, because trackStatsImage reads the user from the query
        // and needs no session.
        String image = "https://" + r.host + "/api/v2/project/" + project.path("id").asText() + "/link/share/image/trackstats.png?size=" + size + "&user=" + user.path("user").asText() + "&" + query;
        String page = project.path("shareBaseUrl").asText() + "trackstats/" + user.path("user").asText();
        ObjectNode o = JSON.createObjectNode().put("id", "trackstats-" + user.path("user").asText() + "-" + size).put("url", page).put("shortUrl", page).put("imageUrl", image);
        // selectedImageId echoes imageId.
        if (r.query.get("imageId") != null) o.put("selectedImageId", r.query.get("imageId"));
        ArrayNode options = o.putArray("imageOptions");
        // The picture options are the image ids of the tracks counted.
        for (ObjectNode t : statsTracks(user, r.query)) for (JsonNode img : t.path("images")) options.add(img.path("id").asText());
        return json(200, o);
    }

    /** The picture of a user's statistics: a bar per month of distance, on the size's canvas. */
    private Answer trackStatsImage(Req r) {
        JsonNode user = user(r.query.getOrDefault("user", ""));
        if (user == null) return contentsError(404, "not_found", "no user");
        // Sizes are looked up by name; any other name, square included, gives 600 by 600.
        int[] wh = Map.of("portrait", new int[]{600, 800}, "portraitLarge", new int[]{900, 1200}, "landscape", new int[]{800, 600},
                "landscapeSmall", new int[]{400, 300}, "landscapeLarge", new int[]{1200, 900}).getOrDefault(r.query.getOrDefault("size", "square"), new int[]{600, 600});
        // The first dataset of the first graph, which is distance per month.
        JsonNode graph = trackStatsGraphs(user, r.query).path("graphGroups").path(0).path("graphs").path(0).path("datasets").path(0).path("data");
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(wh[0], wh[1], java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, wh[0], wh[1]);
        g.setColor(new java.awt.Color(0x2e7d32));
        double max = 0;
        for (JsonNode v : graph) max = Math.max(max, v.asDouble());
        for (int i = 0; i < graph.size(); i++) {
            // Bars are scaled so the largest reaches 80% of the height; when every value is zero,
            // no bar is drawn.
            int h = max == 0 ? 0 : (int) (graph.get(i).asDouble() / max * wh[1] * 0.8);
            // Each month gets a slot of (width − 40) / n pixels, with 8 left as a gap and at least
            // 1 pixel of bar. Square with 4 months gives 140-pixel slots and 132-pixel bars.
            g.fillRect(20 + i * (wh[0] - 40) / graph.size(), wh[1] - 20 - h, Math.max(1, (wh[0] - 40) / graph.size() - 8), h);
        }
        g.dispose();
        return png(image);
    }

    private ObjectNode buddy(String id, boolean canUnfollow) {
        JsonNode u = user(id);
        ObjectNode b = JSON.createObjectNode().put("id", id).put("type", "user").put("canUnfollowBuddyUser", canUnfollow);
        JsonNode profile = u == null ? JSON.createObjectNode() : u.path("profile");
        // An unknown user is titled with the id itself.
        b.put("title", profile.path("title").asText(u == null ? id : u.path("username").asText().replaceAll("@.*", "")));
        for (String field : List.of("firstName", "lastName", "primaryImage")) if (profile.has(field)) b.set(field, profile.get(field));
        return b;
    }

    private static ArrayNode done() {
        // [{}], the acknowledgement that beacon writes answer.
        return JSON.createArrayNode().add(JSON.createObjectNode());
    }

    /**
     * The buddy beacon: my share link (made on first ask, renewed on POST, revoked on DELETE), following someone through their link,
     * my followers (who see my position) and whom I follow, sending positions (Pro members only) and reading the last ones or the
     * shared history of those who let me follow them.
     */
    private synchronized Answer beacon(List<String> path, Req r) {
        JsonNode me = sessionUser(r.token);
        if (me == null) return contentsError(401, "auth", "login required");
        String mine = me.path("user").asText(), what = path.isEmpty() ? "" : path.get(0);
        // With two or more segments, the last one holds comma-joined user ids, as in
        // lastlocation/u1,u2.
        List<String> ids = path.size() > 1 ? Arrays.asList(path.get(path.size() - 1).split(",")) : List.of();
        // My follower set is created on first use.
        Set<String> myFollowers = beaconFollowers.computeIfAbsent(mine, k -> new HashSet<>());
        switch (what) {
            case "sharelink": {
                if (r.method.equals("DELETE")) {
                    beaconLinks.remove(mine);
                    return json(200, done());
                }
                // GET gives the current hash or makes one, while POST always makes a new one. The
                // old hash then no longer finds me, so new followers need the new link.
                String hash = r.method.equals("POST") || !beaconLinks.containsKey(mine) ? UUID.randomUUID().toString().replace("-", "").substring(0, 12) : beaconLinks.get(mine);
                beaconLinks.put(mine, hash);
                String url = project.path("shareBaseUrl").asText() + "bb/" + hash;
                return json(200, JSON.createArrayNode().add(JSON.createObjectNode().put("id", hash).put("url", url).put("shortUrl", url)));
            }
            case "users": {
                String side = path.size() > 1 ? path.get(1) : "";
                List<String> targets = path.size() > 2 ? ids : List.of();
                if (side.equals("followingMe")) {
                    // POST adds existing users other than me; unknown ids are ignored.
                    if (r.method.equals("POST")) for (String id : targets) if (user(id) != null && !id.equals(mine)) myFollowers.add(id);
                    if (r.method.equals("DELETE")) myFollowers.removeAll(targets);
                    if (r.method.equals("DELETE")) return json(200, done());
                    // GET answers my followers, sorted by id.
                    return json(200, myFollowers.stream().sorted().map(id -> buddy(id, false)).collect(Collectors.toList()));
                }
                if (side.equals("iFollow")) {
                    if (r.method.equals("POST")) {
                        // The owner is found by the share hash in the query; a revoked or replaced
                        // hash finds nobody.
                        String owner = beaconLinks.entrySet().stream().filter(e -> e.getValue().equals(r.query.get("share"))).map(Map.Entry::getKey).findFirst().orElse(null);
                        if (owner == null) return contentsError(404, "not_found", "unknown or revoked share link");
                        // Following my own link succeeds without any change.
                        if (!owner.equals(mine)) beaconFollowers.computeIfAbsent(owner, k -> new HashSet<>()).add(mine);
                        return json(200, done());
                    }
                    if (r.method.equals("DELETE")) {
                        for (String id : targets) beaconFollowers.getOrDefault(id, new HashSet<>()).remove(mine);
                        return json(200, done());
                    }
                    // GET answers the owners whose follower sets hold me, sorted by id.
                    return json(200, beaconFollowers.entrySet().stream().filter(e -> e.getValue().contains(mine)).map(Map.Entry::getKey).sorted()
                            .map(id -> buddy(id, true)).collect(Collectors.toList()));
                }
                break;
            }
            case "addlocation": {
                if (!r.method.equals("POST") || r.body == null || !r.body.isArray()) return contentsError(400, "invalid", "an array of messages required");
                // Sending positions needs membership level 1 or more.
                if (me.path("profile").path("membership").path("level").asInt(0) < 1) return contentsError(403, "pro_required", "sending a position needs Pro");
                List<JsonNode> mineLocations = beaconLocations.computeIfAbsent(mine, k -> new ArrayList<>());
                for (JsonNode m : r.body) {
                    // A message without a point ends the request with 400.
                    if (!m.path("point").isArray()) return contentsError(400, "invalid", "a message needs a point");
                    ObjectNode kept = m.deepCopy();
                    // buddy is an output field added on reading, so a sent one is dropped.
                    kept.remove("buddy");
                    if (!kept.has("messageDateTime")) kept.put("messageDateTime", iso(System.currentTimeMillis()));
                    mineLocations.add(kept);
                }
                // Messages are re-sorted by messageDateTime as ISO strings, so an older message
                // sent later still takes its place in time.
                mineLocations.sort(Comparator.comparing(m -> m.path("messageDateTime").asText()));
                return json(200, done());
            }
            case "lastlocation":
            case "locationhistory": {
                ArrayNode out = JSON.createArrayNode();
                for (String id : ids) {
                    // Positions are readable for myself and for owners who have me as a follower;
                    // other ids are skipped silently.
                    if (!id.equals(mine) && !beaconFollowers.getOrDefault(id, Set.of()).contains(mine)) continue;
                    List<JsonNode> sent = beaconLocations.getOrDefault(id, List.of());
                    // lastlocation gives the newest message; locationhistory gives only the
                    // messages marked isSharingHistory.
                    List<JsonNode> chosen = what.equals("lastlocation") ? (sent.isEmpty() ? List.of() : List.of(sent.get(sent.size() - 1)))
                            : sent.stream().filter(m -> m.path("isSharingHistory").asBoolean(false)).collect(Collectors.toList());
                    // Each answer item is a copy with buddy attached.
                    for (JsonNode m : chosen) out.add(((ObjectNode) m.deepCopy()).set("buddy", buddy(id, !id.equals(mine))));
                }
                return json(200, out);
            }
            default: break;
        }
        return contentsError(404, "not_found", "unknown buddy beacon endpoint " + String.join("/", path));
    }

    // Routing, elevation and navigation: the hosts the SDK names for them are pointed here by the app's developer server setting.

    /** The stand-in's path network: the platform's paths and the lines of the tours, joined where they share a point (to 5 decimals). */
    private synchronized Map<String, Map<String, Double>> pathGraph(Map<String, double[]> vertices, Map<String, String> names) {
        // Paths from platform.json come first, then the lines of tours and tracks.
        List<JsonNode> lines = new ArrayList<>();
        for (JsonNode path : platform.path("paths")) lines.add(path);
        for (ObjectNode c : contents) if (c.path("type").asText().equals("tour") || c.path("type").asText().equals("track")) {
            List<double[]> line = lineOf(c);
            // A line needs two points to add any edge.
            if (line.size() < 2) continue;
            ArrayNode coordinates = JSON.createArrayNode();
            for (double[] v : line) coordinates.addArray().add(v[0]).add(v[1]).add(v[2]);
            lines.add(JSON.createObjectNode().put("name", c.path("title").asText()).set("coordinates", coordinates));
        }
        Map<String, Map<String, Double>> graph = new HashMap<>();
        for (JsonNode line : lines) {
            String previous = null;
            for (JsonNode pt : line.path("coordinates")) {
                double[] v = {pt.path(0).asDouble(), pt.path(1).asDouble(), pt.has(2) ? pt.path(2).asDouble() : Double.NaN};
                // Vertices are keyed by lon,lat to five decimals (about 1.1 m of latitude), so
                // lines meeting at the same rounded point join there.
                String key = String.format(Locale.ROOT, "%.5f,%.5f", v[0], v[1]);
                // The first point stored for a key stays unless it has no altitude; in that case a
                // later point at the key replaces it.
                if (!vertices.containsKey(key) || Double.isNaN(vertices.get(key)[2])) vertices.put(key, v);
                graph.computeIfAbsent(key, k -> new HashMap<>());
                // Consecutive points at the same key add no edge.
                if (previous != null && !previous.equals(key)) {
                    // Edges are undirected and weighted by the haversine length from the previous
                    // vertex's stored position. A later line through the same pair overwrites the
                    // length and the name.
                    double d = distance(new double[]{vertices.get(previous)[1], vertices.get(previous)[0]}, pt);
                    graph.get(previous).put(key, d);
                    graph.get(key).put(previous, d);
                    // names maps both directions of an edge to the line's name, for wayAttributes.
                    names.put(previous + "|" + key, line.path("name").asText());
                    names.put(key + "|" + previous, line.path("name").asText());
                }
                previous = key;
            }
        }
        return graph;
    }

    /** The line of a tour or track: its GeoJSON coordinates, else its geometry string ("lng,lat lng,lat ..."), else its track segments. */
    private static List<double[]> lineOf(JsonNode c) {
        List<double[]> out = new ArrayList<>();
        // GeoJSON takes precedence over the geometry string, which takes precedence over the track
        // (else path) segments.
        if (c.path("geoJson").path("coordinates").isArray()) collectCoordinates(c.path("geoJson"), out);
        else if (c.path("geometry").isTextual()) for (String pt : c.path("geometry").asText().trim().split("\\s+")) {
            String[] v = pt.split(",");
            // "11.1,46.2,1200 11.2,46.3" gives two points, the second with a NaN altitude.
            if (v.length >= 2) out.add(new double[]{Double.parseDouble(v[0]), Double.parseDouble(v[1]), v.length > 2 ? Double.parseDouble(v[2]) : Double.NaN});
        } else collectCoordinates(c.has("track") ? c.path("track") : c.path("path"), out);
        return out;
    }

    /** Every coordinate of a GeoJSON node (features, geometries, or nested route collections), in order. */
    private static void collectCoordinates(JsonNode node, List<double[]> out) {
        // An array of at least two numbers is one position; deeper arrays are walked in order.
        if (node.isArray() && node.size() >= 2 && node.get(0).isNumber()) {
            out.add(new double[]{node.get(0).asDouble(), node.get(1).asDouble(), node.size() > 2 ? node.get(2).asDouble() : Double.NaN});
            return;
        }
        if (node.isArray()) for (JsonNode n : node) collectCoordinates(n, out);
        else if (node.isObject()) {
            // coordinates is read first. A route collection with mainIndex follows only its main
            // route; otherwise every listed field present is walked, in this order.
            if (node.has("coordinates")) collectCoordinates(node.get("coordinates"), out);
            else if (node.path("routes").isArray() && node.has("mainIndex")) collectCoordinates(node.path("routes").path(node.path("mainIndex").asInt()), out);
            else for (String field : List.of("features", "geometry", "geometries", "segments", "routes")) if (node.has(field)) collectCoordinates(node.get(field), out);
        }
    }

    /** The altitude at a point: the inverse-distance weighted altitude of the known points (path vertices and the platform's elevation points). */
    private double altitudeAt(double lon, double lat) {
        double sum = 0, weights = 0;
        List<double[]> known = new ArrayList<>();
        Map<String, double[]> vertices = new HashMap<>();
        // The whole path network is rebuilt on each call to collect its vertices.
        pathGraph(vertices, new HashMap<>());
        // Vertices without altitude are not known points.
        for (double[] v : vertices.values()) if (!Double.isNaN(v[2])) known.add(v);
        for (JsonNode e : platform.path("elevationPoints")) known.add(new double[]{e.path(0).asDouble(), e.path(1).asDouble(), e.path(2).asDouble()});
        for (double[] k : known) {
            double d = distance(new double[]{lat, lon}, JSON.createArrayNode().add(k[0]).add(k[1]));
            // A known point under 1 m away gives its altitude exactly, which also avoids dividing
            // by zero.
            if (d < 1) return k[2];
            sum += k[2] / (d * d);
            // Weights are 1/d²: altitude 1000 at 100 m and 2000 at 200 m give (0.1 + 0.05) /
            // 0.000125 = 1200. With no known point the result is 0.
            weights += 1 / (d * d);
        }
        return weights == 0 ? 0 : Math.round(sum / weights);
    }

    private Answer elevation(String locations) {
        // locations is lat,lng pairs joined by |, and the answer lists [lng, lat, altitude].
        if (locations == null || locations.isEmpty()) return json(400, JSON.createObjectNode().put("error", "locations=lat,lng|lat,lng required"));
        ObjectNode collection = JSON.createObjectNode().put("type", "FeatureCollection");
        ObjectNode feature = collection.putArray("features").addObject().put("type", "Feature");
        ArrayNode coordinates = feature.putObject("geometry").put("type", "MultiPoint").putArray("coordinates");
        feature.putObject("properties");
        for (String location : locations.split("\\|")) {
            double[] latLng = doubles(location);
            // A location with fewer than two numbers throws and ends as a 500.
            coordinates.addArray().add(latLng[1]).add(latLng[0]).add(altitudeAt(latLng[1], latLng[0]));
        }
        return json(200, collection);
    }

    /** A route from one point to the other over the path network (shortest by length), walked at the speed asked for (km/h). */
    private Answer routing(Map<String, String> q) {
        double[] from = doubles(q.get("from")), to = doubles(q.get("to"));
        // from and to are given as lat,lng.
        if (from == null || to == null || from.length != 2 || to.length != 2) return json(400, JSON.createObjectNode().put("error", "from and to (lat,lng) required"));
        Map<String, double[]> vertices = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        Map<String, Map<String, Double>> graph = pathGraph(vertices, names);
        // Each end snaps to the nearest vertex within 3 km.
        String start = nearestVertex(vertices, from), end = nearestVertex(vertices, to);
        ObjectNode answer = JSON.createObjectNode();
        ArrayNode routes = answer.putArray("contents");
        List<String> path = start == null || end == null ? null : shortestPath(graph, start, end);
        // No vertex near an end, or no connection between the ends, gives an empty contents list
        // with status 200.
        if (path == null) return json(200, answer);
        List<double[]> line = new ArrayList<>();
        // The line runs from the exact start through the path vertices to the exact end. Altitudes
        // are filled in where a vertex has none.
        line.add(new double[]{from[1], from[0], altitudeAt(from[1], from[0])});
        for (String key : path) {
            double[] v = vertices.get(key);
            line.add(new double[]{v[0], v[1], Double.isNaN(v[2]) ? altitudeAt(v[0], v[1]) : v[2]});
        }
        line.add(new double[]{to[1], to[0], altitudeAt(to[1], to[0])});
        // Walking speed defaults to 4 km/h.
        double speed = q.get("speed") == null ? 4 : Double.parseDouble(q.get("speed"));
        ObjectNode collection = routes.addObject().put("type", "FeatureCollection");
        collection.putArray("features").add(lineFeature(line, speed));
        return json(200, answer);
    }

    private static String nearestVertex(Map<String, double[]> vertices, double[] latLng) {
        String best = null;
        // Only vertices strictly closer than 3000 m qualify.
        double bestDistance = 3000;
        for (Map.Entry<String, double[]> v : vertices.entrySet()) {
            double d = distance(latLng, JSON.createArrayNode().add(v.getValue()[0]).add(v.getValue()[1]));
            if (d < bestDistance) {
                bestDistance = d;
                best = v.getKey();
            }
        }
        return best;
    }

    private static List<String> shortestPath(Map<String, Map<String, Double>> graph, String start, String end) {
        Map<String, Double> dist = new HashMap<>(Map.of(start, 0.0));
        Map<String, String> previous = new HashMap<>();
        java.util.PriorityQueue<Map.Entry<String, Double>> queue = new java.util.PriorityQueue<>(Map.Entry.comparingByValue());
        queue.add(Map.entry(start, 0.0));
        while (!queue.isEmpty()) {
            Map.Entry<String, Double> e = queue.poll();
            // Dijkstra with lazy deletion: an entry superseded by a shorter distance is skipped
            // when polled.
            if (e.getValue() > dist.getOrDefault(e.getKey(), Double.MAX_VALUE)) continue;
            // Stopping at end is enough, because its distance is final once it is polled.
            if (e.getKey().equals(end)) break;
            for (Map.Entry<String, Double> n : graph.getOrDefault(e.getKey(), Map.of()).entrySet()) {
                double d = e.getValue() + n.getValue();
                if (d < dist.getOrDefault(n.getKey(), Double.MAX_VALUE)) {
                    dist.put(n.getKey(), d);
                    previous.put(n.getKey(), e.getKey());
                    queue.add(Map.entry(n.getKey(), d));
                }
            }
        }
        // An unreached end gives null; a start equal to the end gives a one-vertex path.
        if (!dist.containsKey(end)) return null;
        List<String> path = new ArrayList<>();
        // The path is rebuilt backwards through previous.
        for (String at = end; at != null; at = previous.get(at)) path.add(0, at);
        return path;
    }

    /** A LineString feature with its length (m), duration (s) at the speed (km/h), ascent and descent (m). */
    private static ObjectNode lineFeature(List<double[]> line, double speedKmh) {
        ObjectNode feature = JSON.createObjectNode().put("type", "Feature");
        ArrayNode coordinates = feature.putObject("geometry").put("type", "LineString").putArray("coordinates");
        double length = 0, ascent = 0, descent = 0;
        for (int i = 0; i < line.size(); i++) {
            double[] v = line.get(i);
            coordinates.addArray().add(v[0]).add(v[1]).add(v[2]);
            if (i == 0) continue;
            double[] u = line.get(i - 1);
            // Segment lengths are haversine metres between consecutive points.
            length += distance(new double[]{u[1], u[0]}, JSON.createArrayNode().add(v[0]).add(v[1]));
            // Ascent and descent sum the positive and negative altitude steps; callers fill in
            // missing altitudes first.
            ascent += Math.max(0, v[2] - u[2]);
            descent += Math.max(0, u[2] - v[2]);
        }
        // distance and length carry the same value. duration is length over speed in m/s: 1000 m
        // at 4 km/h (1.11 m/s) takes 900 s.
        feature.putObject("properties").put("distance", Math.round(length)).put("length", Math.round(length))
                .put("duration", Math.round(length / (speedKmh / 3.6))).put("ascent", Math.round(ascent)).put("descent", Math.round(descent));
        return feature;
    }

    /**
     * The MapLibre style a base map's styleFile names: the base layers kept for it in project.json "mapStyles"
     * (metadata baseStyle "base"), then one line layer for each vector overlay of the base maps that name this style
     * (metadata overlay = its name; a programmatic overlay such as webcams is drawn by the app), all drawn from the "vector"
     * source the app fills with its tile address.
     */
    private Answer mapStyle(String name) {
        JsonNode base = project.path("mapStyles").path(name);
        // An unknown style name is a 404 in envelope form.
        if (!base.isObject()) return envelopeError(404, "not_found", "unknown style " + name);
        ObjectNode style = JSON.createObjectNode().put("version", 8).put("name", name);
        // Version 8 is the style specification version MapLibre reads.
        style.putObject("sources").putObject("vector").put("type", "vector").put("maxzoom", 14);
        ArrayNode layers = style.putArray("layers");
        layers.addObject().put("id", "background").put("type", "background").putObject("paint").put("background-color", base.path("background").asText("#f2efe9"));
        for (JsonNode l : base.path("layers")) {
            // A base layer's type defaults to line and its source-layer to its id.
            ObjectNode layer = layers.addObject().put("id", l.path("id").asText()).put("type", l.path("type").asText("line"))
                    .put("source", "vector").put("source-layer", l.path("sourceLayer").asText(l.path("id").asText()));
            // The paint key follows the type, so a fill layer gets fill-color.
            layer.putObject("paint").put(layer.path("type").asText() + "-color", l.path("color").asText("#888888"));
            layer.putObject("metadata").put("baseStyle", "base");
        }
        Set<String> added = new HashSet<>();
        for (JsonNode map : project.path("mapConfig").path("maps")) {
            if (!name.equals(map.path("styleFile").asText())) continue;
            for (JsonNode overlay : map.path("overlays")) {
                String o = overlay.path("name").asText();
                // Each overlay name is added once across all maps that use this style.
                if (overlay.path("type").asText().equals("programmatic") || !added.add(o)) continue;
                ObjectNode layer = layers.addObject().put("id", "overlay-" + o).put("type", "line").put("source", "vector").put("source-layer", o);
                // Overlays are lines of width 2 in their stored colour or a default one.
                layer.putObject("paint").put("line-color", overlay.path("color").asText("#c62828")).put("line-width", 2);
                layer.putObject("metadata").put("overlay", o);
            }
        }
        return json(200, style);
    }

    /**
     * Navigation data: the line of the tour named by id (private ones only for their author's token), or of the GeoJSON sent,
     * with a crossing feature at each bend of more than 30 degrees telling which way to turn.
     */
    private Answer navigation(Req r) {
        List<double[]> line = new ArrayList<>();
        String title = null;
        if (r.query.get("id") != null) {
            // id selects a stored tour or track; without an id, the body's GeoJSON is the line.
            ObjectNode tour = find(r.query.get("id"));
            if (tour == null || !Set.of("tour", "track").contains(tour.path("type").asText())) return json(404, JSON.createObjectNode().put("error", "no tour " + r.query.get("id")));
            JsonNode reader = sessionUser(r.query.get("token"));
            // An unpublished item with an author is only for that author, whose token comes in the
            // token query parameter.
            if (tour.path("meta").path("author").has("id") && !tour.path("meta").path("workflow").asText().equals("published")
                    && (reader == null || !reader.path("user").asText().equals(tour.path("meta").path("author").path("id").asText())))
                return json(403, JSON.createObjectNode().put("error", "not your tour"));
            line = lineOf(tour);
            title = tour.path("title").asText();
        } else if (r.body != null) collectCoordinates(r.body, line);
        if (line.size() < 2) return json(400, JSON.createObjectNode().put("error", "a line of at least two points required"));
        // Missing altitudes are filled from altitudeAt in the list that lineOf built, not in the
        // stored item.
        for (double[] v : line) if (Double.isNaN(v[2])) v[2] = altitudeAt(v[0], v[1]);
        boolean reverse = "true".equals(r.query.get("reverse"));
        // reverse walks the line from end to start, and the crossings below follow the reversed
        // order.
        if (reverse) java.util.Collections.reverse(line);
        ObjectNode collection = JSON.createObjectNode().put("type", "FeatureCollection");
        ArrayNode features = collection.putArray("features");
        ObjectNode route = lineFeature(line, r.query.get("speed") == null ? 4 : Double.parseDouble(r.query.get("speed")));
        ((ObjectNode) route.path("properties")).put("type", "route").put("title", title);
        features.add(route);
        for (int i = 1; i < line.size() - 1; i++) {
            // turn is the change of bearing at the vertex: outgoing minus incoming.
            double turn = bearing(line.get(i), line.get(i + 1)) - bearing(line.get(i - 1), line.get(i));
            // Normalised to the range −180 to 180. In at 350° and out at 10° gives −340, then (200
            // mod 360) − 180 = 20: a right bend under 30°, so it is skipped.
            turn = (turn + 540) % 360 - 180;
            if (Math.abs(turn) < 30) continue;
            // Under 60° the text says bear, from 60° to under 120° turn, and from 120° turn
            // sharply. A turn of −90 gives code left90 and the text Turn left.
            String code = (turn < 0 ? "left" : "right") + (Math.abs(turn) >= 120 ? "135" : Math.abs(turn) >= 60 ? "90" : "45");
            String text = (Math.abs(turn) >= 120 ? "Turn sharply " : Math.abs(turn) >= 60 ? "Turn " : "Bear ") + (turn < 0 ? "left" : "right");
            ObjectNode crossing = features.addObject().put("type", "Feature");
            crossing.putObject("geometry").put("type", "Point").putArray("coordinates").add(line.get(i)[0]).add(line.get(i)[1]);
            ObjectNode announcement = crossing.putObject("properties").put("type", "crossing").put("angle", Math.round(turn)).putObject("announcement");
            announcement.putObject("sign").put("code", code).put("text", text);
            announcement.putArray("outputChannels").add("ui").add("speech").add("watch");
            announcement.putObject("speech").put("beforeCrossing", "Soon: " + text.toLowerCase(Locale.ROOT)).put("atCrossing", text);
            announcement.putArray("point").add(line.get(i)[0]).add(line.get(i)[1]);
        }
        return json(200, collection);
    }

    private static double bearing(double[] a, double[] b) {
        // Points are [lon, lat]. The result is the initial great-circle bearing in degrees
        // clockwise from north, between −180 and 180.
        double y = Math.sin(Math.toRadians(b[0] - a[0])) * Math.cos(Math.toRadians(b[1]));
        double x = Math.cos(Math.toRadians(a[1])) * Math.sin(Math.toRadians(b[1])) - Math.sin(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.cos(Math.toRadians(b[0] - a[0]));
        return Math.toDegrees(Math.atan2(y, x));
    }

    /** The attributes of a line: a title from the places at its ends, the paths it follows, its length and climb, and whether it is demanding. */
    private Answer wayAttributes(Req r) {
        List<double[]> line = new ArrayList<>();
        // The line comes only from the body's GeoJSON.
        if (r.body != null) collectCoordinates(r.body, line);
        if (line.size() < 2) return json(400, JSON.createObjectNode().put("error", "a line of at least two points required"));
        for (double[] v : line) if (Double.isNaN(v[2])) v[2] = altitudeAt(v[0], v[1]);
        JsonNode metrics = lineFeature(line, 4).path("properties");
        // The title's ends are the map elements nearest to the first and last points; when both
        // are the same element, the title reads Round trip from ....
        ObjectNode first = nearestPlace(new double[]{line.get(0)[1], line.get(0)[0]}), last = nearestPlace(new double[]{line.get(line.size() - 1)[1], line.get(line.size() - 1)[0]});
        String from = first == null ? "Start" : first.path("title").asText(), to = last == null ? "Finish" : last.path("title").asText();
        ObjectNode o = JSON.createObjectNode().put("languageCode", r.query.getOrDefault("languageCode", "en"))
                .put("title", from.equals(to) ? "Round trip from " + from : from + " to " + to);
        Map<String, double[]> vertices = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        pathGraph(vertices, names);
        Set<String> followed = new java.util.LinkedHashSet<>();
        for (int i = 1; i < line.size(); i++) {
            String a = String.format(Locale.ROOT, "%.5f,%.5f", line.get(i - 1)[0], line.get(i - 1)[1]), b = String.format(Locale.ROOT, "%.5f,%.5f", line.get(i)[0], line.get(i)[1]);
            // A segment counts as following a path only when both of its rounded ends are
            // consecutive vertices of that path.
            if (names.containsKey(a + "|" + b)) followed.add(names.get(a + "|" + b));
        }
        ArrayNode wayNames = o.putArray("names");
        // Path names are listed once each, in the order first followed.
        for (String name : followed) wayNames.addObject().put("title", name).put("type", "waytype");
        o.putArray("alternativeTitles").add(to + " from " + from);
        String summary = String.format(Locale.ROOT, "%.1f km with %d m of ascent and %d m of descent.", metrics.path("length").asDouble() / 1000,
                metrics.path("ascent").asLong(), metrics.path("descent").asLong());
        o.putObject("texts").put("short", summary).put("long", (followed.isEmpty() ? "" : "Follows " + String.join(", ", followed) + ". ") + summary);
        // demandingHiking means more than 800 m of ascent; the other flags are always false.
        o.putObject("meta").put("demandingHiking", metrics.path("ascent").asLong() > 800).put("requiresFee", false).put("crossesBorder", false)
                .put("isTimeDependent", false).put("viaFerrata", false);
        return json(200, o);
    }

    /** The time the client changed an item: the one it sends, or the time of the write. */
    private static void clientStamp(ObjectNode meta, String now) {
        // A client's own changedByClientAt is kept; otherwise the write time is used.
        if (!meta.path("timestamp").hasNonNull("changedByClientAt")) meta.with("timestamp").put("changedByClientAt", now);
    }

    /** An audio guide is content with an image that carries audio and is marked for the audio guide. */
    private static boolean hasAudioStory(JsonNode c) {
        // The image must carry audioInfo and be related as isForAudioGuide.
        for (JsonNode image : c.path("images"))
            if (image.has("audioInfo")) for (JsonNode relation : image.path("relations")) if (relation.asText().equals("isForAudioGuide")) return true;
        return false;
    }

    private static boolean isParticipant(JsonNode c, String user) {
        // Plain string entries (challenges) count as they are; object entries (groups, trips)
        // count only when accepted.
        for (JsonNode p : c.path("participants"))
            if (p.asText().equals(user) || p.path("id").asText().equals(user) && p.path("isAccepted").asBoolean(false)) return true;
        return false;
    }

    /** The goals a challenge may set, each with the part of a track that counts towards it. */
    private static final String[] CHALLENGE_GOALS = {"distance", "elevationGain", "time", "trackCount"};

    private static double challengeShare(String goal, JsonNode track) {
        switch (goal) {
            // Distance and ascent are in metres and time in minutes; each track counts 1 towards
            // trackCount.
            case "distance": return track.path("metrics").path("length").asDouble(0);
            case "elevationGain": return track.path("metrics").path("elevation").path("ascent").asDouble(0);
            case "time": return trackSeconds(track) / 60;
            default: return 1;
        }
    }

    /** What a participant has done towards each goal: the sums over their tracks recorded while the challenge ran. */
    private synchronized Map<String, Double> challengeDone(JsonNode challenge, String userId, List<ObjectNode> counted) {
        Map<String, Double> done = new LinkedHashMap<>();
        // Every goal starts at 0, so callers can read any goal.
        for (String goal : CHALLENGE_GOALS) done.put(goal, 0.0);
        JsonNode user = user(userId);
        if (user == null) return done;
        // Tracks between startDateTime and endDateTime count, inclusive; a missing end leaves the
        // range open.
        for (ObjectNode t : statsTracks(user, Map.of("date", challenge.path("startDateTime").asText("") + ".." + challenge.path("endDateTime").asText("")))) {
            for (String goal : CHALLENGE_GOALS) done.merge(goal, challengeShare(goal, t), Double::sum);
            if (counted != null) counted.add(t);
        }
        return done;
    }

    /** The share (0 to 100) of the challenge's first goal that these sums reach. */
    private static double challengePercent(JsonNode challenge, Map<String, Double> done) {
        for (String goal : CHALLENGE_GOALS) {
            double target = challenge.path("goal").path(goal).asDouble(0);
            // Floored to one decimal and capped at 100: 3,333 m of a 10,000 m goal gives 33.3.
            if (target > 0) return Math.min(100, Math.floor(done.get(goal) / target * 1000) / 10);
        }
        return 0;
    }

    /**
     * A participant's state in a challenge as the SDK reads it (ChallengeParticipant): the goal, the progress of their tracks
     * recorded between its start and end (completed and remaining for each goal it sets, share reached), the tracks counted,
     * when the goal was reached, and their place among the participants by share reached.
     */
    private synchronized ObjectNode challengeParticipant(JsonNode challenge, String userId, boolean loginUser) {
        String id = challenge.path("id").asText();
        List<ObjectNode> counted = new ArrayList<>();
        Map<String, Double> done = challengeDone(challenge, userId, counted);
        double percent = challengePercent(challenge, done);
        ObjectNode p = JSON.createObjectNode().put("id", id + "-" + userId).put("challengeId", id).put("isLoginUser", loginUser);
        p.set("goal", challenge.path("goal").isObject() ? challenge.path("goal").deepCopy() : JSON.createObjectNode());
        // signupDateTime is the recorded signup, else the challenge start, else null.
        p.put("signupDateTime", challengeSignups.getOrDefault(id, Map.of()).getOrDefault(userId, challenge.path("startDateTime").asText(null)));
        ObjectNode progress = p.putObject("progress").put("percentageCompleted", percent);
        for (String goal : CHALLENGE_GOALS) {
            if (!challenge.path("goal").has(goal)) continue;
            double target = challenge.path("goal").path(goal).asDouble();
            // trackCount is reported as whole numbers and the other goals as decimals; remaining
            // never drops below 0.
            if (goal.equals("trackCount")) progress.put("trackCountCompleted", done.get(goal).intValue()).put("trackCountRemaining", (int) Math.max(0, target - done.get(goal)));
            else progress.put(goal + "Completed", done.get(goal)).put(goal + "Remaining", Math.max(0, target - done.get(goal)));
        }
        JsonNode pois = challenge.path("goal").path("collectingPois");
        if (pois.size() > 0) {
            Set<String> checked = challengePois.getOrDefault(id, Map.of()).getOrDefault(userId, Set.of());
            // poisRemaining counts against poiCount, or against the number of goal POIs when no
            // poiCount is set.
            progress.put("poisCompleted", checked.size()).put("poisRemaining", Math.max(0, challenge.path("goal").path("poiCount").asInt(pois.size()) - checked.size()));
            ArrayNode completed = progress.putArray("completedPoiIds");
            checked.forEach(completed::add);
        }
        ArrayNode tracks = p.putArray("addedTracks");
        counted.forEach(t -> tracks.addObject().put("id", t.path("id").asText()));
        // Once the goal is reached, the tracks are replayed oldest first, and the track that
        // crosses 100% dates the completion.
        if (percent >= 100) {
            Map<String, Double> sums = new LinkedHashMap<>();
            for (ObjectNode t : counted) {
                for (String goal : CHALLENGE_GOALS) sums.merge(goal, challengeShare(goal, t), Double::sum);
                if (challengePercent(challenge, sums) >= 100) {
                    p.put("completedDateTime", recordedAt(t));
                    break;
                }
            }
        }
        int position = 1;
        // The position is 1 plus the number of other participants with a strictly higher share, so
        // ties share a place.
        for (JsonNode other : challenge.path("participants"))
            if (!other.asText().equals(userId) && challengePercent(challenge, challengeDone(challenge, other.asText(), null)) > percent) position++;
        p.put("leaderboardPosition", position);
        JsonNode u = user(userId);
        p.putObject("meta").putObject("author").put("id", userId)
                .put("name", u == null ? userId : u.path("profile").path("title").asText(u.path("username").asText().replaceAll("@.*", "")));
        return p;
    }

    /** A challenge's participants, best share reached first (the reader's own entry marked as theirs), a page of them. */
    private synchronized Answer leaderboard(String id, Req r) {
        ObjectNode c = find(id);
        if (c == null || !c.path("type").asText().equals("challenge")) return contentsError(404, "not_found", "no challenge " + id);
        JsonNode me = sessionUser(r.token);
        String mine = me == null ? null : me.path("user").asText();
        List<ObjectNode> board = new ArrayList<>();
        // Every participant's state is computed, with the reader's own entry marked isLoginUser.
        for (JsonNode p : c.path("participants")) board.add(challengeParticipant(c, p.asText(), p.asText().equals(mine)));
        // Sorted by position, then by name.
        board.sort(Comparator.comparingInt((ObjectNode p) -> p.path("leaderboardPosition").asInt()).thenComparing(p -> p.path("meta").path("author").path("name").asText()));
        // Answered whole and paged, inside a one-element array.
        return json(200, List.of(idList(board, r.query, true)));
    }

    /** The challenges a track of the user's counts towards: those they take part in that ran when it was recorded, with their state. */
    private synchronized Answer relatedChallenges(String trackId, Req r) {
        ObjectNode track = find(trackId);
        if (track == null || !track.path("type").asText().equals("track")) return contentsError(404, "not_found", "no track " + trackId);
        // The participant tested is the track's author, whoever reads.
        String author = track.path("meta").path("author").path("id").asText(), at = recordedAt(track);
        JsonNode me = sessionUser(r.token);
        List<JsonNode> out = new ArrayList<>();
        for (ObjectNode c : contents) {
            // The track's recording time must fall within the challenge. A missing start reads as
            // empty and lets every time pass; a missing end sets no limit.
            if (!c.path("type").asText().equals("challenge") || !isParticipant(c, author) || at.compareTo(c.path("startDateTime").asText("")) < 0
                    || !c.path("endDateTime").asText("").isEmpty() && at.compareTo(c.path("endDateTime").asText()) > 0) continue;
            ObjectNode copy = c.deepCopy();
            copy.remove(VERBOSE_ONLY);
            copy.set("challengeParticipant", challengeParticipant(c, author, me != null && me.path("user").asText().equals(author)));
            out.add(copy);
        }
        return json(200, out);
    }

    /** A participant's check-ins (PUT challenge/{challenge-user}/checkPois, the newly achieved POIs): those of the goal's POIs are kept as theirs. */
    private synchronized Answer checkPois(String participantId, Req r) {
        JsonNode user = sessionUser(r.token);
        if (user == null) return contentsError(401, "auth", "login required");
        // The participant id is <challenge>-<user>, split at the last '-': c-7-u1 gives challenge
        // c-7.
        String me = user.path("user").asText(), challengeId = participantId.substring(0, Math.max(0, participantId.lastIndexOf('-')));
        ObjectNode c = find(challengeId);
        // The participant must be the caller and must be signed up.
        if (c == null || !c.path("type").asText().equals("challenge") || !participantId.equals(challengeId + "-" + me) || !isParticipant(c, me))
            return contentsError(404, "not_found", "no challenge participant " + participantId);
        List<String> goalPois = new ArrayList<>();
        c.path("goal").path("collectingPois").forEach(poi -> goalPois.add(poi.path("id").asText()));
        Set<String> checked = challengePois.computeIfAbsent(challengeId, k -> new ConcurrentHashMap<>()).computeIfAbsent(me, k -> new java.util.LinkedHashSet<>());
        // The body is an array of achieved POIs. Ids outside the goal are ignored, and repeats
        // change nothing.
        if (r.body != null) for (JsonNode achieved : r.body) if (goalPois.contains(achieved.path("id").asText())) checked.add(achieved.path("id").asText());
        return json(200, contentsAnswer(List.of(challengeParticipant(c, me, true))));
    }

    /** A challenge's participants are kept as user ids, with when each signed up; signing up again changes nothing. */
    private synchronized Answer challengeSignup(String id, boolean signup, Req r) {
        JsonNode user = sessionUser(r.token);
        if (user == null) return contentsError(401, "auth", "login required");
        ObjectNode c = find(id);
        if (c == null || !c.path("type").asText().equals("challenge")) return contentsError(404, "not_found", "no challenge " + id);
        // A finished challenge refuses signing up but still allows leaving.
        if (signup && c.path("isFinished").asBoolean(false)) return contentsError(400, "finished", "challenge is finished");
        String me = user.path("user").asText();
        ArrayNode participants = c.withArray("participants");
        // Every entry of mine is removed first, so signing up adds exactly one.
        for (int i = participants.size() - 1; i >= 0; i--) if (participants.get(i).asText().equals(me)) participants.remove(i);
        if (signup) participants.add(me);
        // putIfAbsent keeps the first signup time when signing up again. Leaving drops both the
        // time and the POI check-ins.
        if (signup) challengeSignups.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).putIfAbsent(me, iso(System.currentTimeMillis()));
        else challengeSignups.getOrDefault(id, new HashMap<>()).remove(me);
        if (!signup) challengePois.getOrDefault(id, new HashMap<>()).remove(me);
        ObjectNode copy = c.deepCopy();
        // Only a signup answers the participant state; leaving answers the challenge alone.
        if (signup) copy.set("challengeParticipant", challengeParticipant(c, me, true));
        return json(200, contentsAnswer(List.of(copy)));
    }

    /**
     * Joining, requesting, inviting, accepting, rejecting and removing members of a social group or joint trip.
     * Only the author (organizer) invites, accepts requests or removes others; a private or hidden one can't be joined directly.
     */
    private synchronized Answer participate(String type, String id, Req r) {
        JsonNode user = sessionUser(r.token);
        if (user == null) return contentsError(401, "auth", "login required");
        ObjectNode c = find(id);
        if (c == null || !c.path("type").asText().equals(type)) return contentsError(404, "not_found", "no " + type + " " + id);
        // action comes from the query; a missing one becomes the text null and is refused as
        // unknown.
        String me = user.path("user").asText(), action = String.valueOf(r.query.get("action"));
        boolean organizer = c.path("meta").path("author").path("id").asText().equals(me);
        List<String> others = r.query.get("participantIds") == null ? null : Arrays.asList(r.query.get("participantIds").split(","));
        // Only the organizer may name participantIds, whatever the action.
        if (others != null && !organizer) return contentsError(403, "forbidden", "only the organizer may do that");
        // Closed means a groupState other than public (public by default) or private visibility.
        boolean closed = !c.path("groupState").asText("public").equals("public") || c.path("visibility").asText().equals("private");
        ArrayNode participants = c.withArray("participants");
        ObjectNode mine = null;
        for (JsonNode p : participants) if (p.path("id").asText().equals(me)) mine = (ObjectNode) p;
        switch (action) {
            case "join":
                // Joining a closed group or trip needs an invitation. Joining accepts the caller's
                // own entry, or adds one.
                if (closed && (mine == null || !mine.path("isInvited").asBoolean(false))) return contentsError(403, "forbidden", "closed: request access");
                (mine != null ? mine : participants.addObject().put("id", me)).put("isAccepted", true);
                break;
            case "request":
                // A request is added only when the caller has no entry yet.
                if (mine == null) participants.addObject().put("id", me).put("isRequestor", true).put("isAccepted", false);
                break;
            case "invite":
                if (!organizer) return contentsError(403, "forbidden", "only the organizer may invite");
                // One invited, not yet accepted entry is added per id, with the organizer noted as
                // inviter.
                for (String o : others == null ? List.<String>of() : others)
                    participants.addObject().put("id", o).put("isInvited", true).put("isAccepted", false).put("invitedById", me);
                break;
            case "accept":
                // With ids, the organizer accepts those requestors. Without ids, the caller
                // accepts their own invitation; p == mine compares identity.
                for (JsonNode p : participants)
                    if (others != null ? others.contains(p.path("id").asText()) && p.path("isRequestor").asBoolean(false) : p == mine && p.path("isInvited").asBoolean(false))
                        ((ObjectNode) p).put("isAccepted", true);
                break;
            case "reject":
            case "remove":
                // With ids, the organizer removes those entries; without ids, the caller leaves.
                Set<String> gone = others != null ? new HashSet<>(others) : Set.of(me);
                for (int i = participants.size() - 1; i >= 0; i--) if (gone.contains(participants.get(i).path("id").asText())) participants.remove(i);
                break;
            default: return contentsError(400, "invalid", "unknown action " + action);
        }
        // The stored item is answered, not a copy.
        return json(200, contentsAnswer(List.of(c)));
    }

    /** The user's own (or joined) content of the types asked for; the app's routes are its tours (it labels them all "plan" too), and it is sent no plans. */
    private synchronized Answer syncUserIds(Req r) {
        JsonNode user = sessionUser(r.token);
        if (user == null) return contentsError(401, "auth", "login required");
        String owner = user.path("user").asText(), type = r.query.get("type");
        List<JsonNode> own = new ArrayList<>();
        // offlinemap and starred are answered from their own maps; any other type looks at
        // contents.
        if ("offlinemap".equals(type)) {
            // The stamp's type is replaced by offlinemap.
            for (ObjectNode m : offlineMaps.getOrDefault(owner, Map.of()).values()) own.add(stamp(m).put("type", type));
            return json(200, contentsAnswer(List.of(idList(own, r.query, true))));
        }
        if ("starred".equals(type)) {
            for (ObjectNode c : contents) if (starredLists.getOrDefault(owner, Set.of()).contains(c.path("id").asText())) own.add(stamp(c));
            return json(200, contentsAnswer(List.of(idList(own, r.query, true))));
        }
        for (ObjectNode c : contents) {
            // Own content means content that is authored or joined.
            if (!c.path("meta").path("author").path("id").asText().equals(owner) && !isParticipant(c, owner)) continue;
            // type may list several types, and asking for route also takes tours.
            if (type != null && !type.isEmpty() && !set(type).contains(c.path("type").asText()) && !(set(type).contains("route") && c.path("type").asText().equals("tour"))) continue;
            own.add(stamp(c));
        }
        return json(200, contentsAnswer(List.of(idList(own, r.query, true))));
    }

    /**
     * The signed-in user's offline maps: a PUT of a one-map array stores it under its id (replacing the one with that id, a
     * new id when it has none), a GET of comma-joined ids gives those stored, a DELETE of one id removes it.
     */
    private synchronized Answer offlineMap(String ids, Req r) {
        JsonNode user = sessionUser(r.token);
        if (user == null) return contentsError(401, "auth", "login required");
        Map<String, ObjectNode> mine = offlineMaps.computeIfAbsent(user.path("user").asText(), k -> new LinkedHashMap<>());
        if (r.method.equals("PUT") && ids == null) {
            // A one-element array or a bare object is accepted.
            JsonNode body = r.body != null && r.body.isArray() ? r.body.path(0) : r.body;
            if (body == null || !body.isObject()) return contentsError(400, "invalid", "offline map object required");
            ObjectNode m = ((ObjectNode) body).deepCopy();
            // A map without an id takes the next shared id.
            if (m.path("id").asText().isEmpty()) m.put("id", String.valueOf(nextId++));
            String now = iso(System.currentTimeMillis());
            ObjectNode stamp = m.with("meta").with("timestamp");
            ObjectNode old = mine.get(m.path("id").asText());
            // A createdAt sent by the client is kept. Otherwise the stored map's createdAt is
            // used, else now.
            if (!stamp.hasNonNull("createdAt")) stamp.put("createdAt", old == null ? now : old.path("meta").path("timestamp").path("createdAt").asText(now));
            if (!stamp.hasNonNull("lastModifiedAt")) stamp.put("lastModifiedAt", now);
            // This replaces any stored map with the same id.
            mine.put(m.path("id").asText(), m);
            return json(200, contentsAnswer(List.of(m)));
        }
        if (r.method.equals("GET") && ids != null) {
            List<JsonNode> out = new ArrayList<>();
            // Unknown ids are skipped.
            for (String id : ids.split(",")) if (mine.containsKey(id.trim())) out.add(mine.get(id.trim()));
            return json(200, contentsAnswer(out));
        }
        if (r.method.equals("DELETE") && ids != null) {
            // DELETE takes the segment as one id, without splitting it.
            ObjectNode removed = mine.remove(ids);
            if (removed == null) return contentsError(404, "not_found", "no offline map " + ids);
            return json(200, contentsAnswer(List.of(removed)));
        }
        return contentsError(405, "method", r.method + " not supported");
    }

    /** The ids of the users I follow, who follow me, whom I block and who block me. */
    private synchronized Answer socialIds(Req r) {
        JsonNode me = sessionUser(r.token);
        if (me == null) return contentsError(401, "auth", "login required");
        // type must be following, followers, blocking or blockers.
        String mine = me.path("user").asText(), type = String.valueOf(r.query.get("type"));
        List<String> ids;
        switch (type) {
            case "following": ids = new ArrayList<>(following.getOrDefault(mine, Set.of())); break;
            case "followers": ids = following.entrySet().stream().filter(e -> e.getValue().contains(mine)).map(Map.Entry::getKey).collect(Collectors.toList()); break;
            case "blocking": ids = new ArrayList<>(blocked.getOrDefault(mine, Set.of())); break;
            case "blockers": ids = blocked.entrySet().stream().filter(e -> e.getValue().contains(mine)).map(Map.Entry::getKey).collect(Collectors.toList()); break;
            default: return contentsError(400, "invalid", "unknown social type " + type);
        }
        List<JsonNode> out = new ArrayList<>();
        // Ids are sorted, and ids of unknown users are dropped.
        for (String id : ids.stream().sorted().collect(Collectors.toList())) {
            JsonNode u = user(id);
            if (u != null) out.add(JSON.createObjectNode().put("id", id).put("type", "user").put("lastModifiedAt", u.path("profileModifiedAt").asText(iso(0))));
        }
        return json(200, contentsAnswer(List.of(idList(out, r.query, true))));
    }

    private Answer timestamps(String csv, Req r) {
        if (sessionUser(r.token) == null) return contentsError(401, "auth", "login required");
        Map<String, JsonNode> out = new LinkedHashMap<>();
        for (String id : csv.split(",")) {
            ObjectNode c = find(id.trim());
            // Keys are the ids exactly as sent, so an exact repeat collapses into one entry;
            // unknown ids are skipped.
            if (c != null) out.put(id, stamp(c));
        }
        return json(200, contentsAnswer(new ArrayList<>(out.values())));
    }

    /** Counts each aspect for the content's reach; a signed-in user's page views are also their recently viewed, newest first. */
    private Answer trace(JsonNode aspects, JsonNode me) {
        for (JsonNode a : aspects) {
            // Aspects without an id, or with a count of 0 or less, are ignored.
            if (a.path("id").isMissingNode() || a.path("count").asLong() <= 0) continue;
            // Counts are summed per content and aspect name.
            reaches.computeIfAbsent(a.path("id").asText(), k -> new ConcurrentHashMap<>()).merge(a.path("name").asText(), a.path("count").asLong(), Long::sum);
            String id = a.path("id").asText();
            // A page view moves the id to the front: viewing b after [a, b, c] gives [b, a, c].
            if (me != null && a.path("name").asText().equals("page")) recentlyViewed.compute(me.path("user").asText(), (k, ids) -> Stream.concat(
                    Stream.of(id), ids == null ? Stream.empty() : ids.stream().filter(i -> !i.equals(id))).collect(Collectors.toList()));
        }
        return json(200, List.of(JSON.createObjectNode()));
    }

    private ObjectNode reach(String id) {
        Map<String, Long> n = reaches.getOrDefault(id, Map.of());
        ObjectNode report = JSON.createObjectNode().put("id", id);
        // teaser counts as teasers and page as details; offline, mapOffline and pdf together count
        // as downloads; every other aspect counts as actions.
        report.putObject("reaches").put("teasers", n.getOrDefault("teaser", 0L)).put("details", n.getOrDefault("page", 0L))
                .put("downloads", n.getOrDefault("offline", 0L) + n.getOrDefault("mapOffline", 0L) + n.getOrDefault("pdf", 0L))
                .put("actions", n.entrySet().stream().filter(e -> !Set.of("teaser", "page", "offline", "mapOffline", "pdf").contains(e.getKey()))
                        .mapToLong(Map.Entry::getValue).sum());
        return report;
    }

    /**
     * Track, route and way points all count, and their attributes are captured as raw text.
     */
    private static final Pattern GPX_POINT = Pattern.compile("<(?:trkpt|rtept|wpt)\\b([^>]*)>");
    /**
     * The first name element anywhere in the document becomes the title.
     */
    private static final Pattern GPX_NAME = Pattern.compile("<name>([^<]*)</name>");

    private static String attr(String attrs, String name) {
        // Only a double-quoted numeric value is read.
        Matcher m = Pattern.compile("\\b" + name + "=\"([-0-9.]+)\"").matcher(attrs);
        return m.find() ? m.group(1) : null;
    }

    private Answer gpxToTrack(Req r) {
        if (sessionUser(r.token) == null) return contentsError(401, "auth", "login required");
        JsonNode data = r.body == null ? null : r.body.path("gpxData");
        // The MIME decoder accepts line breaks in the base64 text.
        String gpx = new String(Base64.getMimeDecoder().decode(data == null ? "" : data.path("data").asText()), StandardCharsets.UTF_8);
        List<String> coordinates = new ArrayList<>();
        for (Matcher m = GPX_POINT.matcher(gpx); m.find(); ) {
            String lat = attr(m.group(1), "lat"), lon = attr(m.group(1), "lon");
            // Coordinates are kept as lon,lat text, the geometry string form.
            if (lat != null && lon != null) coordinates.add(lon + "," + lat);
        }
        if (coordinates.isEmpty()) return contentsError(400, "invalid", "no track points in the GPX data");
        Matcher name = GPX_NAME.matcher(gpx);
        // The imported tour is answered but not stored, although it uses up an id.
        ObjectNode tour = JSON.createObjectNode().put("id", String.valueOf(nextId++)).put("type", r.body.path("type").asText("tour"))
                .put("title", name.find() ? name.group(1) : data.path("filename").asText("GPX import")).put("geometry", String.join(" ", coordinates));
        ArrayNode line = JSON.createArrayNode();
        double length = 0;
        for (String lonLat : coordinates) {
            JsonNode point = line.addArray().add(Double.parseDouble(lonLat.split(",")[0])).add(Double.parseDouble(lonLat.split(",")[1]));
            // Length sums the haversine metres between consecutive points.
            if (line.size() > 1) length += distance(new double[]{line.get(line.size() - 2).get(1).asDouble(), line.get(line.size() - 2).get(0).asDouble()}, point);
        }
        tour.set("point", line.get(0));
        tour.putObject("metrics").put("length", Math.round(length));
        // The first tour category becomes the tour's category when there is one.
        categoriesOf("tour").values().stream().findFirst().ifPresent(category -> tour.set("category", category));
        ObjectNode path = tour.putObject("track");
        // One segment whose main route holds the line, the shape that collectCoordinates reads
        // back.
        ObjectNode route = path.putArray("segments").addObject().put("id", UUID.randomUUID().toString()).put("mainIndex", 0)
                .putArray("routes").addObject().put("type", "FeatureCollection");
        ObjectNode feature = route.putArray("features").addObject().put("type", "Feature");
        feature.putObject("geometry").put("type", "LineString").set("coordinates", line);
        feature.putObject("properties");
        path.putObject("meta").putObject("summary").put("length", Math.round(length));
        return json(200, tour);
    }

    private Answer gpxExport(String type, String id) {
        ObjectNode c = find(id);
        if (c == null || !c.path("type").asText().equals(type)) return contentsError(404, "not_found", "no " + type + " " + id);
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\"><trk><name>")
                .append(c.path("title").asText()).append("</name><trkseg>");
        // Without a geometry string, the single point is exported.
        String line = c.path("geometry").asText(c.path("point").path(0).asText() + "," + c.path("point").path(1).asText());
        for (String point : line.trim().split("\\s+")) {
            String[] lonLat = point.split(",");
            // lon,lat pairs are written out as lat and then lon attributes.
            gpx.append("<trkpt lat=\"").append(lonLat[1]).append("\" lon=\"").append(lonLat[0]).append("\"/>");
        }
        gpx.append("</trkseg></trk></gpx>");
        // The GPX text is answered base64-encoded, with the title as the file name.
        return json(200, JSON.createObjectNode().put("data", Base64.getEncoder().encodeToString(gpx.toString().getBytes(StandardCharsets.UTF_8)))
                .put("filename", c.path("title").asText() + ".gpx"));
    }

    // Three public-transport connections half an hour apart: a walk (at 5 km/h) to the stop at the place nearest the start, a bus
    // at 30 km/h over the straight distance to the stop at the place nearest the item, and a walk from that stop; timed from
    // datetime (search=departure) or to it (arrival), the bus's times given in datetime's offset.
    private Answer timetable(String type, String id, Map<String, String> q) {
        ObjectNode c = find(id);
        if (c == null || !c.path("type").asText().equals(type)) return contentsError(404, "not_found", "no " + type + " " + id);
        double[] from = doubles(q.get("fromCoordinate"));
        if (from == null || from.length != 2) return contentsError(400, "invalid", "fromCoordinate=lat,lng required");
        // Bus time is the straight distance at 30 km/h (8.33 m/s), so 5 km take 600 s. The walks
        // are fixed at 600 s and 300 s.
        long bus = Math.round(distance(from, c.path("point")) / (30 / 3.6)), walkTo = 600, walkFrom = 300, total = walkTo + bus + walkFrom;
        java.time.OffsetDateTime at;
        try {
            at = java.time.OffsetDateTime.parse(q.getOrDefault("datetime", ""));
        } catch (RuntimeException e) {
            // A missing or unparsable datetime means now, in UTC.
            at = java.time.OffsetDateTime.now(ZoneOffset.UTC);
        }
        double[] to = {c.path("point").path(1).asDouble(), c.path("point").path(0).asDouble()};
        JsonNode first = null, last = null;
        for (JsonNode place : platform.path("places")) {
            // The stops are the places nearest the start and nearest the item.
            if (first == null || distance(from, place.path("point")) < distance(from, first.path("point"))) first = place;
            if (last == null || distance(to, place.path("point")) < distance(to, last.path("point"))) last = place;
        }
        String startStop = first == null ? "" : first.path("title").asText(), endStop = last == null ? "" : last.path("title").asText();
        DateTimeFormatter clock = DateTimeFormatter.ofPattern("HH:mm").withZone(at.getOffset());
        ArrayNode routes = JSON.createArrayNode();
        for (int i = 0; i < 3; i++) {
            // Departures are at datetime, +30 and +60 minutes. For arrival, the three connections
            // arrive 60 and 30 minutes before datetime and at datetime itself.
            long start = "arrival".equals(q.get("search")) ? at.toEpochSecond() - total - (2 - i) * 1800L : at.toEpochSecond() + i * 1800L;
            ObjectNode route = routes.addObject().put("type", "FeatureCollection");
            route.putObject("meta").put("departure", iso(start * 1000)).put("arrival", iso((start + total) * 1000)).put("duration", total);
            ArrayNode legs = route.putArray("features");
            for (Object[] leg : new Object[][]{{"walk", walkTo}, {"bus", bus}, {"walk", walkFrom}}) {
                ObjectNode f = legs.addObject().put("type", "Feature");
                // Every leg's geometry is the whole straight line from the start to the item.
                f.putObject("geometry").put("type", "LineString").putArray("coordinates").add(JSON.createArrayNode().add(from[1]).add(from[0])).add(c.path("point"));
                ObjectNode props = f.putObject("properties").put("mode", (String) leg[0]).put("duration", (long) leg[1]);
                // A walk's length is its time at 5 km/h, so 600 s give 833 m.
                if (leg[0].equals("walk")) props.put("length", Math.round((long) leg[1] * 5 / 3.6));
                else props.put("line", "Bus to " + endStop).put("departure_station", startStop).put("arrival_station", endStop)
                        .put("departure", clock.format(Instant.ofEpochSecond(start + walkTo))).put("arrival", clock.format(Instant.ofEpochSecond(start + walkTo + bus)));
            }
        }
        ObjectNode answer = JSON.createObjectNode();
        answer.putObject("contents").set("contents", routes);
        return json(200, answer);
    }

    // Protected areas of an item (the regions with protected-area rules whose bounding box holds its point), its reviews or questions, or the conditions reported for it.
    private synchronized Answer related(String id, Map<String, String> q) {
        String relation = String.valueOf(q.get("type"));
        // An id that names a user and no content asks for that user's followers, following or
        // public contents.
        if (user(id) != null && find(id) == null) {
            List<JsonNode> ids = new ArrayList<>();
            if (relation.equals("followers")) following.entrySet().stream().filter(e -> e.getValue().contains(id)).map(Map.Entry::getKey).sorted()
                    .forEach(u -> ids.add(JSON.createObjectNode().put("id", u)));
            else if (relation.equals("following")) following.getOrDefault(id, Set.of()).stream().sorted().forEach(u -> ids.add(JSON.createObjectNode().put("id", u)));
            else if (relation.equals("contents") || relation.equals("allContents")) for (ObjectNode c : contents)
                if (c.path("meta").path("author").path("id").asText().equals(id) && !c.path("visibility").asText().equals("private")) ids.add(c);
            return json(200, List.of(idList(ids, q, false)));
        }
        ObjectNode item = find(id);
        if (item == null) return contentsError(404, "not_found", "no content " + id);
        List<ObjectNode> hits = new ArrayList<>();
        // protectedArea must be one of the comma-separated types. Matching regions hold the item's
        // point inside their stored bbox.
        if (set(q.get("type")) != null && set(q.get("type")).contains("protectedArea")) for (ObjectNode c : contents) {
            JsonNode box = c.path("bbox"), pt = item.path("point");
            if (c.path("type").asText().equals("region") && c.has("protectedAreaInfo") && pt.path(0).asDouble() >= box.path(0).path(0).asDouble()
                    && pt.path(1).asDouble() >= box.path(0).path(1).asDouble() && pt.path(0).asDouble() <= box.path(1).path(0).asDouble()
                    && pt.path(1).asDouble() <= box.path(1).path(1).asDouble()) hits.add(c);
        }
        // A plural type loses its final s, so reviews becomes review.
        String kind = q.get("type") == null ? "" : q.get("type").replaceAll("s$", "");
        if (kind.equals("review") || kind.equals("question")) for (ObjectNode c : commentsFor(id)) {
            // The JSON text of the labels must contain the quoted label.
            if (c.path("labels").toString().contains("\"" + kind + "\"")) hits.add(c);
        }
        // An item's comments: posts and plain comments about it, not its reviews, questions or their answers.
        if (kind.equals("comment")) for (ObjectNode c : commentsFor(id)) {
            if (texts(c.path("labels")).stream().noneMatch(Set.of("review", "question", "answer")::contains)) hits.add(c);
        }
        // conditions gives the conditions reported for the item.
        if (kind.equals("condition")) hits.addAll(conditionsFor(id));
        return json(200, List.of(idList(hits, q, false)));
    }

    private static ObjectNode stamp(ObjectNode c) {
        ObjectNode o = JSON.createObjectNode().put("id", c.path("id").asText()).put("type", c.path("type").asText());
        // A missing lastModifiedAt gives null, which is written as JSON null.
        o.put("lastModifiedAt", c.path("meta").path("timestamp").path("lastModifiedAt").asText(null));
        return o;
    }
}
