// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): the
// listener a Client tells about its sockets. Events come on the socket's own thread.
package com.sony.linear;

public interface SocketEventListener {
    /** The outcome of Socket.connect: the socket's state tells whether it connected. */
    void onConnect(ConnectEvent event);

    /** A connected socket closed, by either side. */
    void onDisconnect(DisconnectEvent event);

    void onError(ErrorEvent event);

    void onMessage(MessageEvent event);
}
