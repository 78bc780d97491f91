package websocket;

import com.google.gson.Gson;

import java.net.URI;
import java.util.concurrent.ExecutorService;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import app.signaling.callback.SignalingCallback;
import jp.co.draratro.promobile.zero.common.returns.awskvs.signaling.model.Event;
import jp.co.draratro.promobile.zero.common.returns.awskvs.signaling.model.Message;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * The WebSocket of a signaling channel (the signed WSS URL). The constructor returns once the
 * socket is open, or failed to open. Messages are JSON: sent ones carry an action, received ones a
 * message type; received messages, errors and a remote close are handed to the callback on the
 * given executor.
 */
public class SignalingClient {
    private static final Logger2 log = LoggerFactory.getLogger(SignalingClient.class);

    private final Gson gson = new Gson();
    private final SignalingCallback callback;
    private final ExecutorService executorService;
    private final WebSocketClient client;

    public SignalingClient(final String uri, final SignalingCallback callback, final ExecutorService executorService)
            throws InterruptedException {
        this.callback = callback;
        this.executorService = executorService;
        this.client = new WebSocketClient(URI.create(uri)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                log.info("Signaling socket opened");
            }

            @Override
            public void onMessage(String message) {
                onReceived(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                dispatch(() -> callback.onClose(reason));
            }

            @Override
            public void onError(Exception ex) {
                dispatch(() -> callback.onException(ex));
            }
        };
        client.connectBlocking();
    }

    public boolean isOpen() {
        return client.isOpen();
    }

    public void sendSdpOffer(final Message offer) {
        send(offer);
    }

    public void sendSdpAnswer(final Message answer) {
        send(answer);
    }

    public void sendIceCandidate(final Message candidate) {
        send(candidate);
    }

    /**
     * Closes the socket. Messages and the close that arrive after this are not reported.
     */
    public void disconnect() {
        executorService.shutdown();
        client.close();
    }

    private void dispatch(final Runnable task) {
        if (!executorService.isShutdown()) {
            executorService.submit(task);
        }
    }

    private void send(final Message message) {
        if (client.isOpen()) {
            client.send(gson.toJson(message));
        } else {
            log.warn("Signaling socket is not open; " + message.getAction() + " not sent");
        }
    }

    private void onReceived(final String json) {
        // Status responses and empty keep-alive frames carry no message type.
        final Event event = json.isEmpty() ? null : gson.fromJson(json, Event.class);
        if (event == null || event.getMessageType() == null) {
            return;
        }
        switch (event.getMessageType()) {
            case "SDP_OFFER":
                dispatch(() -> callback.onSdpOffer(event));
                break;
            case "SDP_ANSWER":
                dispatch(() -> callback.onSdpAnswer(event));
                break;
            case "ICE_CANDIDATE":
                dispatch(() -> callback.onIceCandidate(event));
                break;
            default:
                log.info("Signaling message ignored: " + event.getMessageType());
                break;
        }
    }
}
