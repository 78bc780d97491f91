// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): the event
// SocketEventListener.onConnect receives.
package com.sony.linear;

public class ConnectEvent {
    private final Socket socket;

    ConnectEvent(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }
}
