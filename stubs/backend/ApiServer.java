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

/**
 * Stand-in for the outside servers behind apis.MyAPI (the music service's token and track search,
 * and the IP geolocation lookup): a small HTTP server on this machine (127.0.0.1; the settings
 * api.token.url, api.search.url and api.ip.url of RetrofitClientInstance point at it). It issues client-credentials tokens, searches the
 * tracks it is given (only for a token it issued), and answers the IP lookup with the place it is
 * given. The start command and the tests start it; it runs on the JVM host only.
 */
public class ApiServer {
    private final HttpServer mServer;
    private final Set<String> mTokens = new HashSet<>();
    private final List<Map<String, Object>> mTracks = new ArrayList<>();
    private final Map<String, Object> mPlace = new HashMap<>();

    public ApiServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/api/token", this::token);
        mServer.createContext("/v1/search", this::search);
        mServer.createContext("/json", exchange -> send(exchange, 200, mPlace.isEmpty() ? fail() : mPlace));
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
        if (!"POST".equals(exchange.getRequestMethod()) || !query(form).containsKey("grant_type")) {
            send(exchange, 400, Map.of("error", "invalid_request"));
            return;
        }
        String token = UUID.randomUUID().toString();
        synchronized (mTokens) {
            mTokens.add(token);
        }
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
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
