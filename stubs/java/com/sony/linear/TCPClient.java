// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): the client
// for plain TCP sockets.
package com.sony.linear;

public class TCPClient extends Client {
    public TCPSocket createSocket(String host, int port) {
        return new TCPSocket(this, host, port);
    }
}
