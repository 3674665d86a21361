package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the outside servers behind apis.MyAPI (the music service's token and track search,
 * and the IP geolocation lookup) and for Sofort's payment API (SofortActivity): a small HTTP server
 * on this machine (127.0.0.1; the settings api.token.url, api.search.url and api.ip.url of
 * RetrofitClientInstance, and api.sofort.url, point at it). It issues client-credentials tokens,
 * searches the tracks it is given (only for a token it issued), answers the IP lookup with the
 * place it is given, and opens a Sofort transaction with its payment page for each order (nothing
 * is paid here: the backend stand-in answers unpaid unless a test marks the payment paid). The
 * start command and the tests start it; it runs on the JVM host only.
 */
public class ApiServer {
    private final HttpServer mServer;
    private final Set<String> mTokens = new HashSet<>();
    private final List<Map<String, Object>> mTracks = new ArrayList<>();
    private final Map<String, Object> mPlace = new HashMap<>();
    private final Map<String, String> mSofortAmounts = new ConcurrentHashMap<>();

    public ApiServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/api/token", this::token);
        mServer.createContext("/v1/search", this::search);
        mServer.createContext("/json", exchange -> send(exchange, 200, mPlace.isEmpty() ? fail() : mPlace));
        mServer.createContext("/api/xml", this::sofort);
        mServer.createContext("/payment/go/", exchange -> {
            String amount = mSofortAmounts.get(exchange.getRequestURI().getPath().substring("/payment/go/".length()));
            sendText(exchange, amount == null ? 404 : 200, "text/html",
                    amount == null ? "Unknown transaction" : "<html><body>Sofort: EUR " + amount + ", not paid</body></html>");
        });
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The place the IP lookup answers with. */
    public void setPlace(String country, String countryCode, String city, double lat, double lon) {
        mPlace.put("status", "success");
        mPlace.put("country", country);
        mPlace.put("countryCode", countryCode);
        mPlace.put("city", city);
        mPlace.put("lat", lat);
        mPlace.put("lon", lon);
    }

    /** A track the search can find by its name or its artist's name. */
    public void addTrack(String id, String name, String artist, String previewUrl, long durationMs) {
        Map<String, Object> track = new HashMap<>();
        track.put("id", id);
        track.put("name", name);
        track.put("preview_url", previewUrl);
        track.put("duration_ms", durationMs);
        track.put("artists", List.of(Map.of("name", artist)));
        track.put("album", Map.of("name", name, "images", List.of()));
        mTracks.add(track);
    }

    private void token(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only grant_type is checked. Spotify's token endpoint also requires the client's id and
        // secret, and refuses a request without them.
        if (!"POST".equals(exchange.getRequestMethod()) || !query(form).containsKey("grant_type")) {
            send(exchange, 400, Map.of("error", "invalid_request"));
            return;
        }
        String token = UUID.randomUUID().toString();
        synchronized (mTokens) {
            mTokens.add(token);
        }
        // Tokens stay valid for the whole run of the server, although the answer says expires_in
        // 3600. Spotify refuses a token after that hour.
        send(exchange, 200, Map.of("access_token", token, "token_type", "Bearer", "expires_in", 3600, "scope", ""));
    }

    private void search(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean valid;
        synchronized (mTokens) {
            valid = auth != null && auth.startsWith("Bearer ") && mTokens.contains(auth.substring(7));
        }
        if (!valid) {
            send(exchange, 401, Map.of("error", Map.of("status", 401, "message", "Invalid access token")));
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String keyword = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        // Spotify requires type, takes offset, and accepts a limit only from 0 to 50. This stub
        // ignores type and offset and does not cap the limit.
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> track : mTracks) {
            String artist = String.valueOf(((List<?>) track.get("artists")).isEmpty() ? "" : ((Map<?, ?>) ((List<?>) track.get("artists")).get(0)).get("name"));
            if (items.size() < limit && (String.valueOf(track.get("name")).toLowerCase(Locale.ROOT).contains(keyword)
                    || artist.toLowerCase(Locale.ROOT).contains(keyword))) {
                items.add(track);
            }
        }
        send(exchange, 200, Map.of("tracks", Map.of("items", items)));
    }

    /** Sofort's new transaction: a multipay order (basic auth) gets an id and the address of its payment page. */
    private void sofort(HttpExchange exchange) throws IOException {
        String xml = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher amount = Pattern.compile("<amount>([0-9.]+)</amount>").matcher(xml);
        if (!"POST".equals(exchange.getRequestMethod()) || auth == null || !auth.startsWith("Basic ") || !amount.find()) {
            sendText(exchange, 400, "application/xml", "<errors><error><code>8010</code><message>Invalid request.</message></error></errors>");
            return;
        }
        String id = UUID.randomUUID().toString();
        mSofortAmounts.put(id, amount.group(1));
        sendText(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<new_transaction><transaction>" + id
                + "</transaction><payment_url>http://127.0.0.1:" + port() + "/payment/go/" + id + "</payment_url></new_transaction>");
    }

    private static Map<String, Object> fail() {
        return Map.of("status", "fail");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                out.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void send(HttpExchange exchange, int code, Object body) throws IOException {
        sendText(exchange, code, "application/json", new Gson().toJson(body));
    }

    private static void sendText(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
