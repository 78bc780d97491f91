// Stand-in for the control server that the streaming SDK logs in to (the app's login host and
// port). A plain msgpack-RPC server on 127.0.0.1, over TCP or TLS, that speaks the control session
// of jp.co.draratro.promobile.streamingsdk.SavonaClient (its class comment lists the methods):
// it takes the login with the user and password it is given, and once the device has subscribed
// "Notify.Process" (the end of the SDK's login) it either refuses the device (setRefusal) or
// subscribes the device's property, capability and process notifications and reads all its
// properties and capabilities; the device is then "linked" (awaitDevice). A test or the start
// program then orders through the Session what the SDK's StreamingController reads from property
// writes: stream start/stop, thumbnails, rate estimation, bitrate/buffer changes, plus the
// processes "connect_other_ccm" (redirect) and "set_default_server_ccm" (FTP setting). The app's
// own start/stop requests are served with the destination given to setStreamDestination.
// Property keys follow the device's protocol version: "3.x" (the V3 keys) or 4.x.
package stubs.control;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ControlServer implements Closeable {
    public static final String STREAMING_START_REQUEST = "Network.Service.ConnectionController.StreamingStartRequest";
    public static final String STREAMING_STOP_REQUEST = "Network.Service.ConnectionController.StreamingStopRequest";
    /** How long a request to the device may wait for its response. */
    private static final long TIMEOUT_MILLIS = 10000;

    private final String user;
    private final Supplier<String> password;
    private final SecureRandom random = new SecureRandom();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private volatile ServerSocket serverSocket;
    private Session device;
    private volatile String refusal;
    private volatile String streamAddress;
    private volatile int streamPort;

    public ControlServer(String user, String password) {
        this(user, () -> password);
    }

    /** A server whose password changes, as an event's control server takes the current access token. */
    public ControlServer(String user, Supplier<String> password) {
        this.user = user;
        this.password = password;
    }

    /** Listens on 127.0.0.1:port (0: a free port) over plain TCP; returns the port. */
    public int start(int port) throws IOException {
        return listen(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
    }

    /** Listens over TLS with the private key and certificate held in keyStore; returns the port. */
    public int startTls(int port, KeyStore keyStore, char[] keyPassword) throws IOException, GeneralSecurityException {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, keyPassword);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return listen(context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress()));
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Stops listening and closes every session. */
    @Override
    public void close() {
        closeQuietly(serverSocket);
        for (Session session : sessions) {
            session.close();
        }
    }

    /**
     * With a reason, every device that logs in is refused with it (the SDK knows "The maximum
     * connection limit has been reached.", "License is not available." and "Device not
     * registered."); null accepts devices again.
     */
    public void setRefusal(String reason) {
        refusal = reason;
    }

    /** The media server that the app's own stream start requests are sent to. */
    public void setStreamDestination(String address, int port) {
        streamAddress = address;
        streamPort = port;
    }

    /** The device linked last and still connected, waiting for one up to timeoutMillis; else null. */
    public synchronized Session awaitDevice(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (device == null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        return device;
    }

    public synchronized Session getDevice() {
        return device;
    }

    private synchronized void linked(Session session) {
        device = session;
        notifyAll();
    }

    private synchronized void closed(Session session) {
        sessions.remove(session);
        if (device == session) {
            device = null;
        }
    }

    private int listen(ServerSocket socket) {
        serverSocket = socket;
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Session session = new Session(socket.accept());
                    sessions.add(session);
                    session.start();
                } catch (IOException e) {
                    // closed, or a connection that failed before it began
                }
            }
        }, "control-server");
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    /** One device connection. */
    public final class Session {
        private final Socket socket;
        private final MessagePacker packer;
        /** Runs what the server does on its own, so the reading thread stays free for responses. */
        private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "control-session");
            thread.setDaemon(true);
            return thread;
        });
        private final AtomicInteger lastMessageId = new AtomicInteger();
        private final Map<Integer, CompletableFuture<Object[]>> pending = new ConcurrentHashMap<>();
        private final Map<Object, Object> properties = Collections.synchronizedMap(new HashMap<>());
        private final Map<Object, Object> capabilities = Collections.synchronizedMap(new HashMap<>());
        private final List<String> deviceTopics = new CopyOnWriteArrayList<>();
        private final List<byte[]> thumbnails = new CopyOnWriteArrayList<>();
        private final List<Map<Object, Object>> completedProcesses = new CopyOnWriteArrayList<>();
        /** The process names the device wants notifications of (set_notify_filter); null: all. */
        private volatile Set<String> processFilter;
        private volatile boolean authenticated;
        private volatile boolean linkStarted;
        private volatile boolean open = true;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.packer = MessagePack.newDefaultPacker(socket.getOutputStream());
        }

        void start() {
            Thread thread = new Thread(this::read, "control-session-reader");
            thread.setDaemon(true);
            thread.start();
        }

        public boolean isOpen() {
            return open;
        }

        public void close() {
            open = false;
            closeQuietly(socket);
            executor.shutdownNow();
            for (CompletableFuture<Object[]> call : pending.values()) {
                call.completeExceptionally(new IOException("closed"));
            }
            closed(this);
            synchronized (this) {
                notifyAll();
            }
        }

        /** True when the device speaks protocol version 3 (the V3 property keys). */
        public boolean isV3() {
            return String.valueOf(properties.get("Network.Service.ConnectionController.SystemProtocolVersion")).startsWith("3.");
        }

        /** A copy of the device's properties, as read at the link and notified since. */
        public Map<Object, Object> getProperties() {
            synchronized (properties) {
                return new HashMap<>(properties);
            }
        }

        public Map<Object, Object> getCapabilities() {
            synchronized (capabilities) {
                return new HashMap<>(capabilities);
            }
        }

        /** The JPEG thumbnails the device sent, oldest first. */
        public List<byte[]> getThumbnails() {
            return new ArrayList<>(thumbnails);
        }

        /** The "Notify.Process.Completed" data the device sent, e.g. the result of a redirect. */
        public List<Map<Object, Object>> getCompletedProcesses() {
            return new ArrayList<>(completedProcesses);
        }

        /** Waits until the device's property key equals value (values as msgpack gives them: Long, Double, maps, lists). */
        public synchronized boolean awaitProperty(String key, Object value, long timeoutMillis) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMillis;
            while (!Objects.equals(properties.get(key), value)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0 || !open) {
                    return false;
                }
                wait(left);
            }
            return true;
        }

        /** Waits until the device has sent count thumbnails in all. */
        public synchronized boolean awaitThumbnails(int count, long timeoutMillis) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMillis;
            while (thumbnails.size() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0 || !open) {
                    return false;
                }
                wait(left);
            }
            return true;
        }

        /** Writes properties of the device; returns the device's error, null when it accepted them. */
        public Object setProperties(Map<String, Object> properties) throws IOException {
            return call("P.Property.Value.Set", Arrays.asList(properties))[0];
        }

        /**
         * The properties that start a stream to the media server at address:port: the device's
         * defaults from its capabilities (QoS parameter, cipher, audio, buffer), the first of its
         * video formats with that format's default bitrate, and a fresh SRTP credential (key and
         * SSRC). The map may be changed before it goes to setProperties.
         */
        public Map<String, Object> streamProperties(String address, int port) {
            boolean v3 = isV3();
            String out = v3 ? "stream_rx" : "Output1";
            String cipherKey = v3 ? "Network.Service.Cipher.Type" : "Network.Service.Streaming.Security.Cipher.Type";
            Map<String, Object> result = new HashMap<>();
            result.put("Network.Service.Streaming.Enabled", map(v3 ? "livestreaming" : "Output1", true));
            result.put(v3 ? "Network.Service.Streaming.Type" : "Network.Service.Streaming.Control.Type", map(out, "IntelligentQoS"));
            result.put(v3 ? "Network.IPv4.Destination.Address" : "Network.Service.Streaming.Destination.IPv4.Address", map(out, Arrays.asList(address)));
            result.put(v3 ? "Network.IPv4.Destination.Port" : "Network.Service.Streaming.Destination.IPv4.Port", map(out, Arrays.asList((long) port)));
            result.put("Network.Service.Streaming.QoS.Parameter", map(out, capabilityDefault("Network.Service.Streaming.QoS.Parameter", out, "")));
            result.put(cipherKey, map(out, capabilityDefault(cipherKey, out, "")));
            result.put(v3 ? "Security.Credential" : "Network.Service.Streaming.Security.Credential", map(out, map("QoS-SRTP", credential())));
            Object ranges = capabilities.get("Video.Format.BitRate.Range");
            if (ranges instanceof Map && !((Map<?, ?>) ranges).isEmpty()) {
                String format = String.valueOf(new TreeSet<Object>(((Map<?, ?>) ranges).keySet()).first());
                result.put("Network.Service.Streaming.VideoFormat", map(out, format));
                result.put("Video.Format.BitRate.Value", map(out, ((List<?>) ((Map<?, ?>) ranges).get(format)).get(1)));
            }
            result.put(v3 ? "Network.Link.BufferTime.Value" : "Network.Service.Streaming.QoS.Buffer",
                    map(out, capabilityDefault("Network.Service.Streaming.QoS.Buffer", out, 500L)));
            result.put("Audio.Format.Encoding", map(out, capabilityDefault("Audio.Format.Encoding", out, "AAC")));
            return result;
        }

        public Object startStream(String address, int port) throws IOException {
            return setProperties(streamProperties(address, port));
        }

        /** Ends a stream or a thumbnail session. */
        public Object stopStream() throws IOException {
            return setProperties(map("Network.Service.Streaming.Enabled", map(isV3() ? "livestreaming" : "Output1", false)));
        }

        /** Asks for a width x height JPEG every intervalMillis. */
        public Object startThumbnail(int width, int height, long intervalMillis) throws IOException {
            boolean v3 = isV3();
            String out = v3 ? "stream_rx" : "Output1";
            Map<String, Object> order = new HashMap<>();
            order.put("Network.Service.Streaming.Enabled", map(v3 ? "livestreaming" : "Output1", true));
            order.put(v3 ? "Network.Service.Streaming.Type" : "Network.Service.Streaming.Control.Type", map(out, "jpeg/file"));
            order.put("Network.Service.Streaming.VideoFormat", map(out, "JPEG/" + width + "x" + height + (v3 ? "/1" : "/1/YUV420_8")));
            order.put("Network.Service.ConnectionController.Thumbnail.Interval", intervalMillis);
            return setProperties(order);
        }

        public Object stopThumbnail() throws IOException {
            return stopStream();
        }

        /** Step estimation against address:port from minBps to maxBps in steps of stepBps (> 0). */
        public Object startRateEstimation(String address, int port, long minBps, long maxBps, long stepBps) throws IOException {
            boolean v3 = isV3();
            String cipherKey = v3 ? "Network.Service.Cipher.Type" : "Network.Service.Streaming.Security.Cipher.Type";
            List<Object> rates = new ArrayList<>();
            for (long rate = minBps; rate <= maxBps; rate += stepBps) {
                rates.add(rate);
            }
            Map<String, Object> order = new HashMap<>();
            order.put("Network.Service.Estimation.Enabled", map("estimation", true));
            order.put("Network.Service.Estimation.Type", map("estimation", "StepEstimation"));
            order.put(v3 ? "Network.IPv4.Destination.Address" : "Network.Service.Streaming.Destination.IPv4.Address", map("estimation", Arrays.asList(address)));
            order.put(v3 ? "Network.IPv4.Destination.Port" : "Network.Service.Streaming.Destination.IPv4.Port", map("estimation", Arrays.asList((long) port)));
            order.put(cipherKey, map("estimation", capabilityDefault(cipherKey, v3 ? "stream_rx" : "Output1", "")));
            order.put(v3 ? "Security.Credential" : "Network.Service.Streaming.Security.Credential", map("estimation", map("QoS-SRTP", credential())));
            order.put("Network.Service.Estimation.Parameter", map("min_rate_bps", minBps, "max_rate_bps", maxBps,
                    "step_bps", stepBps, "chk_rate_list", rates, "wait_opus_start_ms", 1000L, "rtp_pktsize", 1200L,
                    "chg_intval_ms", 1000L, "check_ms", 1000L));
            return setProperties(order);
        }

        public Object stopRateEstimation() throws IOException {
            return setProperties(map("Network.Service.Estimation.Enabled", map("estimation", false)));
        }

        /** Changes the bitrate and buffer of the running stream. */
        public Object changeStream(long bitrate, long bufferMillis) throws IOException {
            boolean v3 = isV3();
            String out = v3 ? "stream_rx" : "Output1";
            return setProperties(map("Video.Format.BitRate.Value", map(out, bitrate),
                    v3 ? "Network.Link.BufferTime.Value" : "Network.Service.Streaming.QoS.Buffer", map(out, bufferMillis)));
        }

        /** Moves the device to another control server (protocol 4 and later); returns the device's error. */
        public Object redirect(String host, int port, String user, String password, String targetId, int reconnectCount) throws IOException {
            return call("P.Process.Execute", Arrays.asList(map("connect_other_ccm", map("connect_mode", "move",
                    "reconnect_num", (long) reconnectCount, "destination_ipv4_address", host,
                    "destination_ipv4_port", (long) port, "username", user, "password", password, "TargetID", targetId))))[0];
        }

        /** Gives the device its default FTP server (protocol 3 only); returns the device's error. */
        public Object sendFtpSetting(String displayName, String host, int port, String user, String password,
                                     boolean passive, String uploadDir, boolean ftpes) throws IOException {
            Map<String, Object> option = map("ftp_host_name", host, "ftp_port", (long) port, "ftp_user_name", user,
                    "ftp_password", password, "ftp_pasv_mode", passive ? "1" : "0", "ftp_upload_dir", uploadDir,
                    "ftp_cert", "", "ftp_check_cert", "0", "ftp_ftpes_mode", ftpes ? "1" : "0");
            return call("P.Process.Execute", Arrays.asList(map("set_default_server_ccm",
                    map("type", "FTP", "disp_name", displayName, "option", option))))[0];
        }

        /** The default of a capability entry [enabled, default, ...] under sub, or fallback. */
        private Object capabilityDefault(String key, String sub, Object fallback) {
            Object entry = capabilities.get(key);
            // From 4.1 on some entries are a map wrapped in a one-element list.
            if (entry instanceof List && !((List<?>) entry).isEmpty() && ((List<?>) entry).get(0) instanceof Map) {
                entry = ((List<?>) entry).get(0);
            }
            if (entry instanceof Map) {
                entry = ((Map<?, ?>) entry).get(sub);
            }
            return (entry instanceof List && ((List<?>) entry).size() > 1) ? ((List<?>) entry).get(1) : fallback;
        }

        /** An SRTP master key and salt (46 bytes) in hex followed by the 8 hex digits of the SSRC. */
        private String credential() {
            byte[] key = new byte[46];
            random.nextBytes(key);
            StringBuilder result = new StringBuilder();
            for (byte b : key) {
                result.append(String.format("%02x", b));
            }
            // The SDK numbers its four streams from this SSRC on.
            return result.append(String.format("%08x", random.nextInt() & 0x7ffffff0)).toString();
        }

        private void read() {
            try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(socket.getInputStream())) {
                while (unpacker.hasNext()) {
                    List<?> message = (List<?>) toJava(unpacker.unpackValue());
                    switch (((Number) message.get(0)).intValue()) {
                        case 0:
                            onRequest(((Number) message.get(1)).intValue(), (String) message.get(2), message.get(3));
                            break;
                        case 1: {
                            CompletableFuture<Object[]> call = pending.remove(((Number) message.get(1)).intValue());
                            if (call != null) {
                                call.complete(new Object[] {message.get(2), message.get(3)});
                            }
                            break;
                        }
                        case 2:
                            onNotify((String) message.get(1), message.get(2));
                            break;
                        default:
                            break;
                    }
                }
            } catch (IOException | RuntimeException e) {
                // the device went, or sent what is no msgpack-RPC
            } finally {
                close();
            }
        }

        private void onRequest(int messageId, String method, Object params) throws IOException {
            List<?> args = (params instanceof List) ? (List<?>) params : Collections.emptyList();
            Object first = args.isEmpty() ? null : args.get(0);
            if (method.equals("Alternate.Authentication.Basic")) {
                authenticated = args.size() == 2 && user.equals(args.get(0)) && password.get().equals(args.get(1));
                respond(messageId, authenticated ? Boolean.TRUE : null, authenticated ? null : Arrays.asList(401L, "Unauthorized"));
                return;
            }
            if (!authenticated) {
                respond(messageId, null, Arrays.asList(401L, "Unauthorized"));
                return;
            }
            switch (method) {
                case "P.Subscribe":
                case "P.Unsubscribe":
                    for (Object topic : (first instanceof List) ? (List<?>) first : Collections.emptyList()) {
                        deviceTopics.remove(String.valueOf(topic));
                        if (method.equals("P.Subscribe")) {
                            deviceTopics.add(String.valueOf(topic));
                        }
                    }
                    respond(messageId, new ArrayList<>(deviceTopics), null);
                    // The device subscribes at the end of its login.
                    if (method.equals("P.Subscribe") && !linkStarted) {
                        linkStarted = true;
                        executor.execute(this::link);
                    }
                    break;
                case "P.Process.Execute": {
                    Object filter = (first instanceof Map) ? ((Map<?, ?>) first).get("set_notify_filter") : null;
                    if (!(filter instanceof Map) || !(((Map<?, ?>) filter).get("keys") instanceof List)) {
                        respond(messageId, null, Arrays.asList(3001L, "Invalid Arguments"));
                        break;
                    }
                    Set<String> names = new HashSet<>();
                    for (Object key : (List<?>) ((Map<?, ?>) filter).get("keys")) {
                        names.add(String.valueOf(key).replace("\\.", "."));
                    }
                    processFilter = names;
                    respond(messageId, Boolean.TRUE, null);
                    break;
                }
                case STREAMING_START_REQUEST:
                case STREAMING_STOP_REQUEST:
                    respond(messageId, Boolean.TRUE, null);
                    executor.execute(() -> runStreamingRequest(messageId, method));
                    break;
                default:
                    respond(messageId, null, Arrays.asList(3000L, "Unknown Method"));
                    break;
            }
        }

        private void onNotify(String method, Object params) {
            Object data = (params instanceof List && !((List<?>) params).isEmpty()) ? ((List<?>) params).get(0) : params;
            if (data instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<Object, Object> values = (Map<Object, Object>) data;
                switch (method) {
                    case "Notify.Property.Value.Changed":
                        if (values.get("Thumbnail") instanceof byte[]) {
                            thumbnails.add((byte[]) values.remove("Thumbnail"));
                        }
                        properties.putAll(values);
                        break;
                    case "Notify.Capability.Value.Changed":
                        capabilities.putAll(values);
                        break;
                    case "Notify.Process.Completed":
                        completedProcesses.add(values);
                        break;
                    default:
                        break;
                }
            }
            synchronized (this) {
                notifyAll();
            }
        }

        /** Refuses the device, or subscribes its notifications and reads its state. */
        private void link() {
            try {
                String reason = refusal;
                if (reason != null) {
                    notify("Notify.Failed", Arrays.asList(map("Authorization", reason)));
                    return;
                }
                call("P.Subscribe", Arrays.asList(Arrays.asList("Notify.Property", "Notify.Capability", "Notify.Process")));
                Object values = call("P.Property.Value.Get", Arrays.asList(new ArrayList<>()))[1];
                if (values instanceof Map) {
                    properties.putAll((Map<?, ?>) values);
                }
                values = call("P.Capability.Value.Get", Arrays.asList(new ArrayList<>()))[1];
                if (values instanceof Map) {
                    capabilities.putAll((Map<?, ?>) values);
                }
                linked(this);
            } catch (IOException e) {
                close();
            }
        }

        /**
         * The app's own start or stop: the stream properties (for a start, after the end of the
         * thumbnail session), then the outcome as a process notification.
         */
        private void runStreamingRequest(int messageId, String method) {
            try {
                Object error;
                if (method.equals(STREAMING_STOP_REQUEST)) {
                    error = stopStream();
                } else if (streamAddress == null) {
                    error = Arrays.asList(3001L, "No stream destination");
                } else {
                    // The app asks from a thumbnail session, and the device starts a stream only
                    // once that session has ended.
                    error = stopStream();
                    if (error == null) {
                        error = startStream(streamAddress, streamPort);
                    }
                }
                if (deviceTopics.contains("Notify.Process") && (processFilter == null || processFilter.contains(method))) {
                    Map<String, Object> data = map("method", method, "id", (long) messageId);
                    if (error != null) {
                        data.put("error", error);
                    }
                    notify((error == null) ? "Notify.Process.Started" : "Notify.Process.Error", data);
                }
            } catch (IOException e) {
                close();
            }
        }

        /** Sends a request and waits for its response: {error, result}. */
        private Object[] call(String method, Object params) throws IOException {
            int messageId = lastMessageId.incrementAndGet();
            CompletableFuture<Object[]> call = new CompletableFuture<>();
            pending.put(messageId, call);
            try {
                send(ValueFactory.newArray(ValueFactory.newInteger(0), ValueFactory.newInteger(messageId),
                        ValueFactory.newString(method), toValue(params)));
                return call.get(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | TimeoutException e) {
                throw new IOException("no response to " + method, e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException(method);
            } finally {
                pending.remove(messageId);
            }
        }

        private void respond(int messageId, Object result, Object error) throws IOException {
            send(ValueFactory.newArray(ValueFactory.newInteger(1), ValueFactory.newInteger(messageId), toValue(error), toValue(result)));
        }

        private void notify(String method, Object params) throws IOException {
            send(ValueFactory.newArray(ValueFactory.newInteger(2), ValueFactory.newString(method), toValue(params)));
        }

        private void send(Value message) throws IOException {
            synchronized (packer) {
                packer.packValue(message);
                packer.flush();
            }
        }
    }

    /** A map of the keys and values given in turn. */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> result = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    /** msgpack to Java: integers become Long, floats Double, binaries byte[], arrays List, maps Map. */
    static Object toJava(Value value) {
        switch (value.getValueType()) {
            case BOOLEAN:
                return value.asBooleanValue().getBoolean();
            case INTEGER:
                return value.asIntegerValue().toLong();
            case FLOAT:
                return value.asFloatValue().toDouble();
            case STRING:
                return value.asStringValue().asString();
            case BINARY:
                return value.asBinaryValue().asByteArray();
            case ARRAY: {
                List<Object> list = new ArrayList<>();
                for (Value element : value.asArrayValue()) {
                    list.add(toJava(element));
                }
                return list;
            }
            case MAP: {
                Map<Object, Object> map = new HashMap<>();
                for (Map.Entry<Value, Value> entry : value.asMapValue().entrySet()) {
                    map.put(toJava(entry.getKey()), toJava(entry.getValue()));
                }
                return map;
            }
            default:
                // nil, and extension types, which this protocol does not use
                return null;
        }
    }

    static Value toValue(Object object) {
        if (object == null) {
            return ValueFactory.newNil();
        } else if (object instanceof Boolean) {
            return ValueFactory.newBoolean((Boolean) object);
        } else if (object instanceof Long || object instanceof Integer || object instanceof Short || object instanceof Byte) {
            return ValueFactory.newInteger(((Number) object).longValue());
        } else if (object instanceof Number) {
            return ValueFactory.newFloat(((Number) object).doubleValue());
        } else if (object instanceof String) {
            return ValueFactory.newString((String) object);
        } else if (object instanceof byte[]) {
            return ValueFactory.newBinary((byte[]) object);
        } else if (object instanceof Map) {
            Map<Value, Value> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                map.put(toValue(entry.getKey()), toValue(entry.getValue()));
            }
            return ValueFactory.newMap(map);
        } else if (object instanceof List) {
            List<Value> list = new ArrayList<>();
            for (Object element : (List<?>) object) {
                list.add(toValue(element));
            }
            return ValueFactory.newArray(list);
        }
        throw new IllegalArgumentException("no msgpack form for " + object.getClass().getName());
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // closing anyway
        }
    }
}
