// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): the event
// SocketEventListener.onDisconnect receives.
package com.sony.linear;

public class DisconnectEvent {
    private final Socket socket;

    DisconnectEvent(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }
}
