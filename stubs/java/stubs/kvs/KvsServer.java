// Stand-in for the cloud side of the return video (app.kvs.WebRtcSignalingSession), on 127.0.0.1:
// - the return video service of the event ("webrtc_be" endpoint, app.kvs.AwsKvsRepository):
//   GET /webrtc-info (region and signaling channel name) and GET /webrtc-token (Cognito identity id
//   and token), both with the event service's access token as "Authorization: Bearer";
// - Amazon Cognito Identity, GetCredentialsForIdentity (POST /, X-Amz-Target
//   AWSCognitoIdentityService.GetCredentialsForIdentity), for the identity and token above;
// - Kinesis Video Streams: POST /describeSignalingChannel, POST /getSignalingChannelEndpoint (this
//   server's WSS and HTTPS endpoints) and the signaling channel's POST /v1/get-ice-server-config;
// - the signaling channel's WebSocket (wss, the signed URL): it plays the channel's master, answers
//   a viewer's SDP offer with an SDP answer (the offer's media sections turned to send) and one host
//   ICE candidate, and keeps the viewer's candidates.
// All of it over TLS with the caller's SSLContext (its certificate must name 127.0.0.1 and be trusted
// by the app's JVM). The app finds the return video service through the event detail's "webrtc_be"
// endpoint (getHostAndPort(), as stubs.event.EventServer serves it); the AWS SDK finds Cognito and
// Kinesis Video through a regions file (writeRegionsFile) named by the system property
// com.amazonaws.regions.RegionUtils.fileOverride, set before the SDK first looks up a region.
// Requests are not checked against their SigV4 signatures. The media itself is not sent from here:
// that is the WebRTC native layer's part.
package stubs.kvs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

public final class KvsServer implements Closeable {
    private final String region;
    private final String channelName;
    private final String channelArn;
    private final Supplier<String> bearerToken;
    private final String identityId = "stand-in:" + UUID.randomUUID();
    private final String cognitoToken = UUID.randomUUID().toString();
    private final List<String> offers = new CopyOnWriteArrayList<>();
    private final List<String> viewerCandidates = new CopyOnWriteArrayList<>();
    private final List<WebSocket> viewers = new CopyOnWriteArrayList<>();
    private HttpsServer https;
    private WebSocketServer signaling;

    /**
     * @param region a region name the AWS SDK knows (Regions.fromName), e.g. "ap-northeast-1"
     * @param channelName the signaling channel of the event's program
     * @param bearerToken the event service's current access token (e.g. EventServer::getAccessToken)
     */
    public KvsServer(String region, String channelName, Supplier<String> bearerToken) {
        this.region = region;
        this.channelName = channelName;
        this.channelArn = "arn:aws:kinesisvideo:" + region + ":000000000000:channel/" + channelName + "/1";
        this.bearerToken = bearerToken;
    }

    /** Starts the HTTPS server and the signaling WebSocket on free ports of 127.0.0.1. */
    public void start(SSLContext sslContext) throws IOException {
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        https.createContext("/", this::handle);
        https.start();

        CountDownLatch started = new CountDownLatch(1);
        signaling = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                String query = URI.create(handshake.getResourceDescriptor()).getRawQuery();
                if (query == null || !query.contains("X-Amz-Signature=")
                        || !query.contains("X-Amz-ChannelARN=" + encode(channelArn))) {
                    conn.close(1008, "not a signed URL of " + channelArn);
                    return;
                }
                viewers.add(conn);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                viewers.remove(conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                onViewerMessage(conn, message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        signaling.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
        signaling.setReuseAddr(true);
        signaling.start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) {
                throw new IOException("signaling stand-in did not start");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** "host:port" as the event detail's "webrtc_be" endpoint gives it. */
    public String getHostAndPort() {
        return "127.0.0.1:" + https.getAddress().getPort();
    }

    /** The SDP offers the viewers sent, in order. */
    public List<String> getOffers() {
        return offers;
    }

    /** The ICE candidates the viewers sent (their JSON payloads), in order. */
    public List<String> getViewerCandidates() {
        return viewerCandidates;
    }

    /** Closes every viewer's signaling socket, as when the channel goes away (code 1001). */
    public void dropViewers() {
        viewers.forEach(conn -> conn.close(1001, "channel closed"));
    }

    /** Writes the AWS SDK regions file that sends Cognito Identity and Kinesis Video of the region here. */
    public void writeRegionsFile(File file) throws IOException {
        StringBuilder xml = new StringBuilder("<XmlFile>\n  <Regions>\n    <Region>\n      <Name>" + region
            + "</Name>\n      <Domain>amazonaws.com</Domain>\n");
        for (String service : new String[]{"cognito-identity", "kinesisvideo"}) {
            xml.append("      <Endpoint>\n        <ServiceName>").append(service)
                .append("</ServiceName>\n        <Http>false</Http>\n        <Https>true</Https>\n        <Hostname>")
                .append(getHostAndPort()).append("</Hostname>\n      </Endpoint>\n");
        }
        xml.append("    </Region>\n  </Regions>\n</XmlFile>\n");
        Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            if (path.equals("/webrtc-info") || path.equals("/webrtc-token")) {
                if (!("Bearer " + bearerToken.get()).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "{\"message\":\"Unauthorized\"}");
                } else if (path.equals("/webrtc-info")) {
                    JsonObject channel = new JsonObject();
                    JsonArray pgm = new JsonArray();
                    pgm.add(channelName);
                    channel.add("pgm", pgm);
                    JsonObject info = new JsonObject();
                    info.addProperty("region", region);
                    info.add("signaling_channel", channel);
                    send(exchange, 200, info.toString());
                } else {
                    JsonObject auth = new JsonObject();
                    auth.addProperty("identity_id", identityId);
                    auth.addProperty("token", cognitoToken);
                    send(exchange, 200, auth.toString());
                }
            } else if ("AWSCognitoIdentityService.GetCredentialsForIdentity".equals(target)) {
                credentials(exchange, body(exchange));
            } else if (path.equals("/describeSignalingChannel")) {
                JsonObject request = body(exchange);
                if (!request.has("ChannelName") || !channelName.equals(request.get("ChannelName").getAsString())) {
                    awsError(exchange, 404, "ResourceNotFoundException", "The requested channel is not found");
                    return;
                }
                JsonObject info = new JsonObject();
                info.addProperty("ChannelARN", channelArn);
                info.addProperty("ChannelName", channelName);
                info.addProperty("ChannelStatus", "ACTIVE");
                info.addProperty("ChannelType", "SINGLE_MASTER");
                info.addProperty("Version", "1");
                JsonObject result = new JsonObject();
                result.add("ChannelInfo", info);
                send(exchange, 200, result.toString());
            } else if (path.equals("/getSignalingChannelEndpoint")) {
                JsonArray list = new JsonArray();
                list.add(resourceEndpoint("WSS", "wss://127.0.0.1:" + signaling.getPort()));
                list.add(resourceEndpoint("HTTPS", "https://" + getHostAndPort()));
                JsonObject result = new JsonObject();
                result.add("ResourceEndpointList", list);
                send(exchange, 200, result.toString());
            } else if (path.equals("/v1/get-ice-server-config")) {
                JsonObject server = new JsonObject();
                JsonArray uris = new JsonArray();
                uris.add("turn:127.0.0.1:3478?transport=udp");
                uris.add("turns:127.0.0.1:5349?transport=tcp");
                server.add("Uris", uris);
                server.addProperty("Username", "stand-in-user");
                server.addProperty("Password", "stand-in-password");
                server.addProperty("Ttl", 300);
                JsonArray servers = new JsonArray();
                servers.add(server);
                JsonObject result = new JsonObject();
                result.add("IceServerList", servers);
                send(exchange, 200, result.toString());
            } else {
                awsError(exchange, 404, "UnknownOperationException", path);
            }
        } finally {
            exchange.close();
        }
    }

    private void credentials(HttpExchange exchange, JsonObject request) throws IOException {
        JsonObject logins = request.has("Logins") ? request.getAsJsonObject("Logins") : new JsonObject();
        if (!request.has("IdentityId") || !identityId.equals(request.get("IdentityId").getAsString())
                || !logins.has("cognito-identity.amazonaws.com")
                || !cognitoToken.equals(logins.get("cognito-identity.amazonaws.com").getAsString())) {
            awsError(exchange, 400, "NotAuthorizedException", "Invalid login token");
            return;
        }
        JsonObject credentials = new JsonObject();
        credentials.addProperty("AccessKeyId", "ASIASTANDIN" + Long.toHexString(System.nanoTime()).toUpperCase());
        credentials.addProperty("SecretKey", UUID.randomUUID().toString());
        credentials.addProperty("SessionToken", UUID.randomUUID().toString());
        credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
        JsonObject result = new JsonObject();
        result.add("Credentials", credentials);
        result.addProperty("IdentityId", identityId);
        send(exchange, 200, result.toString());
    }

    private void onViewerMessage(WebSocket conn, String message) {
        JsonObject request = JsonParser.parseString(message).getAsJsonObject();
        String action = request.has("action") ? request.get("action").getAsString() : "";
        JsonObject payload = JsonParser.parseString(new String(decodeBase64(request.get("messagePayload").getAsString()),
            StandardCharsets.UTF_8)).getAsJsonObject();
        if ("SDP_OFFER".equals(action)) {
            String offer = payload.get("sdp").getAsString();
            offers.add(offer);
            JsonObject answer = new JsonObject();
            answer.addProperty("type", "answer");
            answer.addProperty("sdp", answerTo(offer));
            conn.send(event("SDP_ANSWER", answer));
            JsonObject candidate = new JsonObject();
            candidate.addProperty("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host");
            candidate.addProperty("sdpMid", firstMid(offer));
            candidate.addProperty("sdpMLineIndex", 0);
            conn.send(event("ICE_CANDIDATE", candidate));
        } else if ("ICE_CANDIDATE".equals(action)) {
            viewerCandidates.add(payload.toString());
        }
    }

    /** The master's answer: the offer's sections, sending what the viewer only receives. */
    private static String answerTo(String offer) {
        return offer.replace("a=recvonly", "a=sendonly").replace("a=setup:actpass", "a=setup:active");
    }

    private static String firstMid(String sdp) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=mid:")) {
                return line.substring("a=mid:".length()).trim();
            }
        }
        return "0";
    }

    private static String event(String type, JsonObject payload) {
        JsonObject event = new JsonObject();
        event.addProperty("senderClientId", "");
        event.addProperty("messageType", type);
        event.addProperty("messagePayload",
            Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)));
        return event.toString();
    }

    private static byte[] decodeBase64(String value) {
        String standard = value.replace('-', '+').replace('_', '/');
        while (standard.length() % 4 != 0) {
            standard += "=";
        }
        return Base64.getDecoder().decode(standard);
    }

    private static JsonObject resourceEndpoint(String protocol, String endpoint) {
        JsonObject item = new JsonObject();
        item.addProperty("Protocol", protocol);
        item.addProperty("ResourceEndpoint", endpoint);
        return item;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
    }

    private static void awsError(HttpExchange exchange, int status, String type, String message) throws IOException {
        exchange.getResponseHeaders().set("x-amzn-ErrorType", type);
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty("message", message);
        send(exchange, status, error.toString());
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String encode(String value) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (Character.isLetterOrDigit(c) && c < 128 || c == '-' || c == '_' || c == '.' || c == '~') {
                encoded.append(c);
            } else {
                encoded.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return encoded.toString();
    }

    @Override
    public void close() {
        if (https != null) {
            https.stop(0);
        }
        if (signaling != null) {
            try {
                signaling.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
