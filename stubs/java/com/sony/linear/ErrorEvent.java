// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): the event
// SocketEventListener.onError receives, with the failure that caused it.
package com.sony.linear;

public class ErrorEvent {
    private final Socket socket;
    private final Exception error;

    ErrorEvent(Socket socket, Exception error) {
        this.socket = socket;
        this.error = error;
    }

    public Socket getSocket() {
        return socket;
    }

    public Exception getError() {
        return error;
    }
}
