// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): a socket
// that speaks msgpack-RPC over plain TCP.
package com.sony.linear;

public class TCPSocket extends Socket {
    TCPSocket(Client client, String host, int port) {
        super(client, host, port);
    }
}
