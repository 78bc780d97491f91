// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): the event
// SocketEventListener.onMessage receives for each message read from the peer.
package com.sony.linear;

public class MessageEvent {
    private final Socket socket;
    private final Message message;

    MessageEvent(Socket socket, Message message) {
        this.socket = socket;
        this.message = message;
    }

    public Socket getSocket() {
        return socket;
    }

    public Message getMessage() {
        return message;
    }
}
