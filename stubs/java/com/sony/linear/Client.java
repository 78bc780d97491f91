// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): the client
// that makes sockets and tells its listeners about their events.
package com.sony.linear;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Client {
    private final List<SocketEventListener> listeners = new CopyOnWriteArrayList<>();

    public void addSocketEventListener(SocketEventListener listener) {
        listeners.add(listener);
    }

    public void removeSocketEventListener(SocketEventListener listener) {
        listeners.remove(listener);
    }

    void fireConnect(ConnectEvent event) {
        for (SocketEventListener listener : listeners) {
            listener.onConnect(event);
        }
    }

    void fireDisconnect(DisconnectEvent event) {
        for (SocketEventListener listener : listeners) {
            listener.onDisconnect(event);
        }
    }

    void fireError(ErrorEvent event) {
        for (SocketEventListener listener : listeners) {
            listener.onError(event);
        }
    }

    void fireMessage(MessageEvent event) {
        for (SocketEventListener listener : listeners) {
            listener.onMessage(event);
        }
    }
}
