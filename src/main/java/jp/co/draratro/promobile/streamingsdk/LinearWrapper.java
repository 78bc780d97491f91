/*
 * Wraps one linear-library client and socket, plain TCP or TLS chosen at construction, and turns
 * its event callbacks into a request/response API over MessagePack-converted Java values. request
 * sends a message and blocks on a latch until one of these happens: onMessage sees a response
 * carrying the pending message id, onDisconnect or onError releases the latch, or the timeout ends
 * the wait. lastResponse, pendingRequest and responseLatch carry that hand-off between the calling
 * thread and the event thread. Incoming requests are answered through the LinearWrapperListener,
 * notifications and disconnects are forwarded to it, and connect events reach it on a new thread.
 * Callers construct the wrapper, set a listener, call connect2, and call detach to stop callbacks.
 */
package jp.co.draratro.promobile.streamingsdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import logging.Logger2;
import lombok.Data;

class LinearWrapper implements com.sony.linear.SocketEventListener {
    /**
     * Set and cleared through setListener and read by the event callbacks; while it is null,
     * incoming requests get no reply and events are dropped.
     */
    private LinearWrapperListener listener;
    /**
     * Written by onMessage on the event thread and read by request after its latch opens; volatile
     * so the waiting thread sees the write.
     */
    private volatile com.sony.linear.Response lastResponse;
    /**
     * The request most recently sent; only a response with its message id is accepted. It stays
     * set after request returns.
     */
    private volatile com.sony.linear.Request pendingRequest;
    /**
     * Replaced by each request call; a matching response, a disconnect or an error counts it down
     * to end the wait early.
     */
    private CountDownLatch responseLatch;
    private Logger2 logger;
    /**
     * Serves as the connect timeout, the request send timeout and the wait time, always converted
     * to milliseconds; for example, 5 gives 5000.
     */
    private final int timeoutSeconds;
    /**
     * Selects which client/socket pair is in use; the constructor creates only that pair, and the
     * other stays null.
     */
    private final boolean sslEnabled;
    private com.sony.linear.TCPClient tcpClient;
    private com.sony.linear.TCPSocket tcpSocket;
    private com.sony.linear.SSLClient sslClient;
    private com.sony.linear.SSLSocket sslSocket;

    public LinearWrapper(
            @NonNull String loggerName,
            @NonNull String host,
            int port,
            int timeoutSeconds,
            boolean enableSsl,
            boolean enableServerVerify,
            @Nullable KeyStore keyStore) {

        logger = StmtLogger.getLogger(loggerName);
        logger.debug("LinearWrapper: enableSsl[{}], enableServerVerify[{}]",
                enableSsl, enableServerVerify);
        this.timeoutSeconds = timeoutSeconds;
        sslEnabled = enableSsl;
        if (enableSsl) {
            sslClient = new com.sony.linear.SSLClient();
            com.sony.linear.SSLContext context
                    = new com.sony.linear.SSLContext(com.sony.linear.SSLContext.Method.TLS);
            // 暗号スイートとして HIGH を指定
            context.setCiphers("HIGH");
            // 証明書のサーバ検証の設定
            if (enableServerVerify) {
                context.setVerifyMode(com.sony.linear.SSLContext.VerifyMode.VERIFY_PEER);
            } else {
                context.setVerifyMode(com.sony.linear.SSLContext.VerifyMode.VERIFY_NONE);
            }

            context.setBundledKeyStore(keyStore);

            sslClient.setSSLContext(context);
            // The socket is only created here; the connection is opened later by connect2.
            sslSocket = sslClient.createSocket(host, port);
        } else {
            tcpClient = new com.sony.linear.TCPClient();
            tcpSocket = tcpClient.createSocket(host, port);
        }

        // Registering before connect2 lets the first onConnect reach this object; detach removes
        // the registration.
        getClient().addSocketEventListener(this);
    }

    @Nullable
    private String getCommonName(
            @NonNull com.sony.linear.Socket socket) {

        // This checks this wrapper's own socket state, not the argument's, and CONNECTING also
        // passes; each failed check below logs and returns null.
        if (!isConnected()) {
            logger.info("getCommonName failed: state of socket="
                    + socket.getState());
            return null;
        }

        // A socket without TLS has no peer certificate, so it gets null.
        if (!(socket instanceof com.sony.linear.SSLSocket)) {
            logger.info("getCommonName failed: socket is not SSLSocket");
            return null;
        }

        com.sony.linear.X509Certificate certificate
                = ((com.sony.linear.SSLSocket) socket).getPeerCertificate();
        if (certificate == null) {
            logger.info("getCommonName failed: certificate is null");
            return null;
        }

        com.sony.linear.X509Principal subject = certificate.getSubject();
        if (subject == null) {
            logger.info("getCommonName failed: certificate.subject is null");
            return null;
        }

        return subject.getCommonName();
    }

    @NonNull
    private com.sony.linear.Client getClient() {
        // This cannot be null because the constructor creates the client that matches sslEnabled.
        return (sslEnabled) ? sslClient : tcpClient;
    }

    private com.sony.linear.Socket getSocket() {
        return (sslEnabled) ? sslSocket : tcpSocket;
    }

    /**
     * Does nothing unless isConnected is true; count and interval are passed straight to the
     * socket's keepAlive.
     */
    public void keepAlive2(int count, int interval) {
        if (!isConnected()) {
            return;
        }
        getSocket().keepAlive(count, interval);
    }

    public void notify(
            @NonNull String method,
            @Nullable Object params) {

        if (!isConnected()) {
            return;
        }

        // The notification is sent before the logging checks, so the thumbnail filter below
        // affects only the log.
        new com.sony.linear.Notify(method, MsgPackConverter.toValue(params)).send(getSocket());
        // When params is not a list or the list is empty, the notify is always logged; otherwise a
        // Notify.Property.Value.Changed whose first element is a map containing Thumbnail is sent
        // but not logged.
        List array = MsgPackConverter.asList(params);
        if ((array != null) && (array.size() > 0)) {
            // サムネイルを含むプロパティ変更通知はログに出力しない
            Map map = MsgPackConverter.asMap(array.get(0));
            if (method.equals("Notify.Property.Value.Changed")) {
                if ((map != null) && (map.containsKey("Thumbnail"))) {
                    return;
                }
            }
        }

        com.sony.linear.Addrinfo sock = getSocket().getSelfInfo();
        com.sony.linear.Addrinfo peer = getSocket().getPeerInfo();
        String logStr = "linear:notify: " +
                sock.getHost() + ":" + sock.getPort() + " -> " +
                peer.getHost() + ":" + peer.getPort() + ":" +
                method + ":" + params;
        logger.trace(logStr);
    }

    public void setListener(@Nullable LinearWrapperListener listener) {
        this.listener = listener;
    }

    public boolean connect2() {
        // The seconds are widened to long before multiplying and then narrowed to int for the
        // socket; for example, 30 seconds gives 30000 ms.
        boolean st = getSocket().connect((int) (timeoutSeconds * 1000L));
        logger.info("connect: " + st);
        return st;
    }

    public LinearWrapperResponse request(
            @NonNull String method,
            @Nullable Object params) {

        // Local failures put the same exception object into both result and error, whereas for a
        // remote reply both fields are converted from the response.
        if (!isConnected()) {
            IOException error = new IOException("Not Connected");
            return new LinearWrapperResponse(error, error);
        }

        // A fresh latch and a cleared lastResponse are set before sending, because the reply can
        // arrive on the event thread as soon as send runs, and a leftover reply must not satisfy
        // this call.
        CountDownLatch latch = responseLatch = new CountDownLatch(1);
        lastResponse = null;
        com.sony.linear.Request pending = pendingRequest
                = new com.sony.linear.Request(method, MsgPackConverter.toValue(params));
        pending.send(getSocket(),
                (int)(timeoutSeconds * 1000L));

        try {
            // The await result is ignored; only whether lastResponse was set decides the outcome,
            // so a disconnect or error that opens the latch early also produces the
            // TimeoutException below.
            latch.await(timeoutSeconds * 1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
            // Restores the interrupt flag that catching the exception cleared, then returns that
            // exception in both fields.
            Thread.currentThread().interrupt();
            return new LinearWrapperResponse(e, e);
        }

        LinearWrapperResponse response;
        if (lastResponse != null) {
            response = new LinearWrapperResponse(
                    MsgPackConverter.toJava(lastResponse.getResult()),
                    MsgPackConverter.toJava(lastResponse.getError()));
        } else {
            TimeoutException error = new TimeoutException("No response");
            response = new LinearWrapperResponse(error, error);
        }

        // Alternate.Authentication.Basic の時のみパラメータは表示しない
        if (method.equals("Alternate.Authentication.Basic")) {
            logger.trace("linear:response: " + method + ":" + response);
        } else {
            logger.trace("linear:response: " + method + ":" +
                    MsgPackConverter.toValue(params) + ":" + response);
        }
        lastResponse = null;
        return response;
    }

    public void detach() {
        // The listener is cleared before unregistering; the socket is not disconnected here, which
        // is what disconnect2 does.
        setListener(null);
        getClient().removeSocketEventListener(this);
    }

    public void disconnect2() {
        getSocket().disconnect();
    }

    public String getSelfHost() {
        com.sony.linear.Socket socket = getSocket();
        return ((socket != null) && isConnected()) ? socket.getSelfInfo().getHost() : "";
    }

    @Override
    public void onConnect(
            @NonNull com.sony.linear.ConnectEvent event) {

        com.sony.linear.Addrinfo sock = event.getSocket().getSelfInfo();
        com.sony.linear.Addrinfo peer = event.getSocket().getPeerInfo();
        // The common name and connected state are read on the event thread, before the hand-off to
        // the new thread.
        String commonName = getCommonName(event.getSocket());
        boolean isConnected = isConnected();

        logger.trace("linear:onConnect: " + sock.getHost() + ":" + sock.getPort() + " <- " +
                peer.getHost() + ":" +
                peer.getPort() + " commonName " + commonName +
                " isConnected " + isConnected);

        // onConnected runs on a new thread, while onDisconnected and onNotify run on the event
        // thread, so its order relative to later events is not fixed.
        new Thread() {
            @Override
            public void run() {
                LinearWrapperListener li = getListener(LinearWrapper.this);
                if (li != null) {
                    li.onConnected(commonName, isConnected);
                }
            }
        }.start();
    }

    @Override
    public void onDisconnect(
            @NonNull com.sony.linear.DisconnectEvent event) {

        com.sony.linear.Addrinfo sock = event.getSocket().getSelfInfo();
        com.sony.linear.Addrinfo self = event.getSocket().getPeerInfo();
        logger.trace("linear:onDisconnect: " + sock.getHost() + ":" + sock.getPort() + " <- " +
                self.getHost() + ":" + self.getPort());
        // Releases a caller blocked in request; because lastResponse is still null, that caller
        // gets a TimeoutException.
        CountDownLatch latch = responseLatch;
        if (latch != null) {
            latch.countDown();
        }
        LinearWrapperListener li = listener;
        if (li != null) {
            li.onDisconnected();
        }
    }

    @Override
    public void onError(
            @NonNull com.sony.linear.ErrorEvent event) {

        logger.trace(event.getError().getMessage());
        // An error only releases a waiting request; the listener is not told about it.
        CountDownLatch latch = responseLatch;
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    public void onMessage(
            @NonNull com.sony.linear.MessageEvent event) {

        com.sony.linear.Message message = event.getMessage();

        com.sony.linear.Addrinfo sock = event.getSocket().getSelfInfo();
        com.sony.linear.Addrinfo self = event.getSocket().getPeerInfo();

        switch (message.getType()) {
            case REQUEST: {
                com.sony.linear.Request request = (com.sony.linear.Request) message;

                String method = request.getMethod();
                Object params = MsgPackConverter.toJava(request.getParams());

                logger.trace("linear:onMessage:REQUEST: "
                        + sock.getHost() + ":" + sock.getPort() + " <- "
                        + self.getHost() + ":" + self.getPort() + ":"
                        + method + ":" + params);
                LinearWrapperListener li = listener;
                if (li != null) {
                    LinearWrapperResponse response = li.onRequest(method, params);
                    logger.trace("linear:onMessage:REQUEST(result):" + response);
                    // The reply reuses the incoming message id so the peer can match it to its
                    // request; with no listener set, no reply is sent at all.
                    new com.sony.linear.Response(request.getMessageId(),
                            MsgPackConverter.toValue(response.getResult()),
                            MsgPackConverter.toValue(response.getError())).send(getSocket());
                }
                break;
            }
            case RESPONSE: {
                com.sony.linear.Response received = (com.sony.linear.Response) message;
                com.sony.linear.Request pending = pendingRequest;
                // A response is dropped when no request is pending or its id differs, so a late
                // reply to an earlier request cannot satisfy the current wait.
                if (pending == null
                        || !Objects.equals(received.getMessageId(), pending.getMessageId())) {
                    break;
                }
                // lastResponse is written before the countdown so the woken caller reads it.
                lastResponse = received;
                CountDownLatch latch = responseLatch;
                if (latch != null) {
                    latch.countDown();
                }
                break;
            }
            case NOTIFY: {
                com.sony.linear.Notify notify = (com.sony.linear.Notify) message;
                logger.trace("linear:onMessage:NOTIFY: "
                        + sock.getHost() + ":" + sock.getPort() + " <- "
                        + self.getHost() + ":" + self.getPort() + ":"
                        + notify.getMethod() + ":" + MsgPackConverter.toJava(notify.getParams()));
                LinearWrapperListener li = listener;
                if (li != null) {
                    li.onNotify(notify.getMethod(), MsgPackConverter.toJava(notify.getParams()));
                }
                break;
            }
            default:
                break;
        }
    }

    public boolean isConnected() {
        com.sony.linear.Socket socket = getSocket();
        if (socket == null) {
            return false;
        }

        com.sony.linear.Socket.State state = socket.getState();
        if (state == null) {
            return false;
        }

        // CONNECTING counts as connected, so request, notify and keepAlive2 go ahead while the
        // socket is still connecting.
        return (state == com.sony.linear.Socket.State.CONNECTING
                || state == com.sony.linear.Socket.State.CONNECTED);
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    /**
     * The onConnect thread calls this when it runs, so a detach that happens before then
     * suppresses onConnected.
     */
    static LinearWrapperListener getListener(
            @NonNull LinearWrapper linearWrapper) {
        return linearWrapper.listener;
    }

    @Data
    public static final class LinearWrapperResponse {
        private final Object result;
        private final Object error;

        public LinearWrapperResponse(
                @Nullable Object result,
                @Nullable Object error) {

            this.result = result;
            this.error = error;
        }
    }

    /**
     * onRequest is called on the socket event thread, and whatever it returns is sent back as the
     * reply.
     */
    public interface LinearWrapperListener {
        void onConnected(
                @Nullable String commonName,
                @NonNull Boolean isConnected);

        void onDisconnected();

        void onNotify(
                @NonNull String method,
                @Nullable Object params);

        LinearWrapperResponse onRequest(
                @NonNull String method,
                @Nullable Object params);
    }
}
