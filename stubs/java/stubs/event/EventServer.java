// Stand-in for the event service's HTTP API (app.net.AuthClient / app.eventmanager.EventManagerRepository)
// and its sign-in page (app.auth.AuthDialogFragment), as far as the settings and the return screen use
// them: the sign-in page (GET evt-mgr/auth?redirect_uri=...&auth_type=...: the user counts as signed
// in at once and is redirected to redirect_uri with a one-time code, as "auth_code" for sony_id and
// "code" for pro_id), the token endpoint (POST evt-mgr/auth/token: grant_type authorization_code
// with that code and the same redirect_uri, or refresh_token, the one the screens make after a 401;
// either answers a new access and refresh token), the event list (GET evt-mgr/events/: id, name and
// status of each event), the detail of one event (GET evt-mgr/events/{id}: status, control server
// address, and the "webrtc_be" and "switcher" endpoints of the return video and the switcher) and the
// event's video layout (GET evt-mgr/events/{id}/proxy: where the program and each camera input sit in
// the return video) and the link of a device to the event (POST evt-mgr/events/{id}/app/{deviceId}:
// the device takes the event's first free mobile input, cam1 to cam6, or keeps the one it holds; the
// input then shows in the event's stream_info with the device's id; 400 when every input is taken).
// Event requests must carry the current access token as X-Auth-Token, else 401 with the service's
// error body; an unknown event gets 404. On 127.0.0.1, over plain HTTP or, given an SSLContext,
// HTTPS; the app finds it through config.json's Event/EventManagerAPIURL (getApiUrl()).
package stubs.event;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public final class EventServer implements Closeable {
    private static final String EVENTS = "/evt-mgr/events/";
    private static final String TOKEN = "/evt-mgr/auth/token";
    private static final String SIGN_IN = "/evt-mgr/auth";

    private final Map<String, JsonObject> events = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> layouts = new ConcurrentHashMap<>();
    /** Authorization codes given out by the sign-in page and not yet exchanged, with their redirect_uri. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private volatile String accessToken;
    private volatile String refreshToken;
    private HttpServer server;

    public EventServer(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    /** Listens on 127.0.0.1:port (0: a free port), over HTTPS when sslContext is given; returns the port. */
    public int start(int port, SSLContext sslContext) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (sslContext != null) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** The API URL for config.json's Event/EventManagerAPIURL. */
    public String getApiUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** Lets the access token expire: requests with it get 401 until the app refreshes it. */
    public void expireAccessToken() {
        accessToken = UUID.randomUUID().toString();
    }

    /**
     * Adds or replaces an event. status: "Running", "Stopped"...; webrtcUrl and switcherUrl are
     * host:port of the return video's service (stubs.kvs.KvsServer) and of the switcher
     * (stubs.switcher.SwitcherServer), null to leave the endpoint out.
     */
    public void putEvent(String id, String name, String status, String ccmAddress, String webrtcUrl, String switcherUrl) {
        JsonObject ccm = new JsonObject();
        ccm.addProperty("address", ccmAddress);
        JsonObject streamInfo = new JsonObject();
        streamInfo.add("input", new JsonArray());
        JsonArray endpoints = new JsonArray();
        if (webrtcUrl != null) {
            endpoints.add(endpoint("webrtc_be", webrtcUrl));
        }
        if (switcherUrl != null) {
            endpoints.add(endpoint("switcher", switcherUrl));
        }
        JsonObject event = new JsonObject();
        event.addProperty("event_id", id);
        event.addProperty("event_name", name);
        event.addProperty("status", status);
        event.add("ccm", ccm);
        event.add("stream_info", streamInfo);
        event.add("endpoints", endpoints);
        events.put(id, event);
        layouts.putIfAbsent(id, defaultLayout());
    }

    /**
     * Places a source ("program", "cam1"... "cam6") of the event's return video, in pixels of the
     * whole picture.
     */
    public void putLayout(String eventId, String source, int x, int y, int width, int height) {
        JsonObject layout = layouts.computeIfAbsent(eventId, id -> defaultLayout());
        JsonArray entries = layout.getAsJsonArray("layout");
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (source.equals(entries.get(i).getAsJsonObject().get("source").getAsString())) {
                entries.remove(i);
            }
        }
        entries.add(layoutEntry(source, x, y, width, height));
    }

    /** 1920x1080 in a 3x3 grid of 640x360: program, then cam1 to cam6, row by row. */
    private static JsonObject defaultLayout() {
        String[] sources = {"program", "cam1", "cam2", "cam3", "cam4", "cam5", "cam6"};
        JsonArray entries = new JsonArray();
        for (int i = 0; i < sources.length; i++) {
            entries.add(layoutEntry(sources[i], (i % 3) * 640, (i / 3) * 360, 640, 360));
        }
        JsonObject layout = new JsonObject();
        layout.addProperty("width", 1920);
        layout.addProperty("height", 1080);
        layout.add("layout", entries);
        return layout;
    }

    private static JsonObject layoutEntry(String source, int x, int y, int width, int height) {
        JsonObject position = new JsonObject();
        position.addProperty("x", x);
        position.addProperty("y", y);
        position.addProperty("width", width);
        position.addProperty("height", height);
        JsonObject entry = new JsonObject();
        entry.addProperty("source", source);
        entry.add("position", position);
        return entry;
    }

    private static JsonObject endpoint(String name, String url) {
        JsonObject endpoint = new JsonObject();
        endpoint.addProperty("name", name);
        endpoint.addProperty("url", url);
        return endpoint;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (SIGN_IN.equals(path) && "GET".equals(method)) {
                signIn(exchange);
            } else if (TOKEN.equals(path) && "POST".equals(method)) {
                token(exchange);
            } else if (path.startsWith(EVENTS) && ("GET".equals(method) || "POST".equals(method))) {
                if (!accessToken.equals(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
                    error(exchange, 401, "Unauthorized", "access token is not valid");
                    return;
                }
                String rest = path.substring(EVENTS.length());
                if ("POST".equals(method)) {
                    link(exchange, rest.split("/"));
                    return;
                }
                if (rest.isEmpty()) {
                    JsonArray list = new JsonArray();
                    for (JsonObject event : events.values()) {
                        JsonObject entry = new JsonObject();
                        entry.add("event_id", event.get("event_id"));
                        entry.add("event_name", event.get("event_name"));
                        entry.add("status", event.get("status"));
                        list.add(entry);
                    }
                    ok(exchange, list);
                    return;
                }
                boolean proxy = rest.endsWith("/proxy");
                String id = proxy ? rest.substring(0, rest.length() - "/proxy".length()) : rest;
                JsonObject body = proxy ? layouts.get(id) : events.get(id);
                if (body == null) {
                    error(exchange, 404, "NotFound", "no event " + id);
                } else {
                    ok(exchange, body);
                }
            } else {
                error(exchange, 404, "NotFound", path);
            }
        } finally {
            exchange.close();
        }
    }

    /** Links the device (path {id}/app/{deviceId}) to a mobile input of the event. */
    private void link(HttpExchange exchange, String[] path) throws IOException {
        JsonObject event = path.length == 3 && "app".equals(path[1]) ? events.get(path[0]) : null;
        if (event == null) {
            error(exchange, 404, "NotFound", "no event " + path[0]);
            return;
        }
        JsonObject linked = null;
        JsonArray inputs = event.getAsJsonObject("stream_info").getAsJsonArray("input");
        Set<String> taken = new HashSet<>();
        for (JsonElement element : inputs) {
            JsonObject input = element.getAsJsonObject();
            taken.add(input.has("id") ? input.get("id").getAsString() : "");
            if (input.has("device_id") && path[2].equals(input.get("device_id").getAsString())) {
                linked = input;
            }
        }
        for (int id = 1; linked == null && id <= 6; id++) {
            if (!taken.contains(String.valueOf(id))) {
                linked = new JsonObject();
                linked.addProperty("id", String.valueOf(id));
                linked.addProperty("streaming_type", "SAV_TX_MOB");
                linked.addProperty("device_id", path[2]);
                inputs.add(linked);
            }
        }
        if (linked == null) {
            error(exchange, 400, "BadRequest", "no free input in event " + path[0]);
        } else {
            ok(exchange, linked);
        }
    }

    /** The sign-in page: the user signs in at once and goes back to the app with a one-time code. */
    private void signIn(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String redirectUri = query.get("redirect_uri");
        String codeKey = "sony_id".equals(query.get("auth_type")) ? "auth_code"
                : "pro_id".equals(query.get("auth_type")) ? "code" : null;
        if (redirectUri == null || codeKey == null) {
            error(exchange, 400, "BadRequest", "redirect_uri and auth_type sony_id or pro_id are needed");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, redirectUri);
        exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + codeKey + "=" + code);
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange) throws IOException {
        JsonObject request;
        try (InputStream in = exchange.getRequestBody()) {
            request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            error(exchange, 400, "BadRequest", "body is not JSON");
            return;
        }
        String grantType = request.has("grant_type") ? request.get("grant_type").getAsString() : "";
        if ("authorization_code".equals(grantType)) {
            String redirectUri = request.has("code") ? codes.remove(request.get("code").getAsString()) : null;
            if (redirectUri == null || !request.has("redirect_uri")
                    || !redirectUri.equals(request.get("redirect_uri").getAsString())) {
                error(exchange, 400, "InvalidGrant", "authorization code is not valid");
                return;
            }
        } else if (!"refresh_token".equals(grantType)
                || !request.has("refresh_token") || !refreshToken.equals(request.get("refresh_token").getAsString())) {
            error(exchange, 401, "Unauthorized", "refresh token is not valid");
            return;
        }
        accessToken = UUID.randomUUID().toString();
        refreshToken = UUID.randomUUID().toString();
        JsonObject tokens = new JsonObject();
        tokens.addProperty("access_token", accessToken);
        tokens.addProperty("expires_in", 3600);
        tokens.addProperty("refresh_token", refreshToken);
        ok(exchange, tokens);
    }

    private static void ok(HttpExchange exchange, JsonElement body) throws IOException {
        JsonObject response = new JsonObject();
        response.add("body", body);
        send(exchange, 200, response);
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("params", new JsonObject());
        JsonObject response = new JsonObject();
        response.add("error", error);
        send(exchange, status, response);
    }

    private static void send(HttpExchange exchange, int status, JsonObject response) throws IOException {
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }
}
