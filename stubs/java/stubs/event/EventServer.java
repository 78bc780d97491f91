// Stand-in for the event service's HTTP API (app.net.AuthClient / app.eventmanager.EventManagerRepository),
// as far as the return screen uses it: the detail of one event (GET evt-mgr/events/{id}: status,
// control server address, and the "webrtc_be" and "switcher" endpoints of the return video and the
// switcher), the event's video layout (GET evt-mgr/events/{id}/proxy: where the program and each
// camera input sit in the return video) and the token refresh the screen makes after a 401
// (POST evt-mgr/auth/token, grant_type refresh_token). Requests must carry the current access token
// as X-Auth-Token, else 401 with the service's error body. On 127.0.0.1, over plain HTTP or, given an
// SSLContext, HTTPS; the app finds it through config.json's Event/EventManagerAPIURL (getApiUrl()).
// Sign-in with an authorization code, the event list and linking a device are not served here yet.
package stubs.event;

import com.google.gson.JsonArray;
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
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public final class EventServer implements Closeable {
    private static final String EVENTS = "/evt-mgr/events/";
    private static final String TOKEN = "/evt-mgr/auth/token";

    private final Map<String, JsonObject> events = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> layouts = new ConcurrentHashMap<>();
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
            if (TOKEN.equals(path) && "POST".equals(method)) {
                refresh(exchange);
            } else if (path.startsWith(EVENTS) && "GET".equals(method)) {
                if (!accessToken.equals(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
                    error(exchange, 401, "Unauthorized", "access token is not valid");
                    return;
                }
                String rest = path.substring(EVENTS.length());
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

    private void refresh(HttpExchange exchange) throws IOException {
        JsonObject request;
        try (InputStream in = exchange.getRequestBody()) {
            request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            error(exchange, 400, "BadRequest", "body is not JSON");
            return;
        }
        if (!request.has("grant_type") || !"refresh_token".equals(request.get("grant_type").getAsString())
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

    private static void ok(HttpExchange exchange, JsonObject body) throws IOException {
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
