// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): one end of a
// connection, as a numeric host and a port.
package com.sony.linear;

public class Addrinfo {
    private final String host;
    private final int port;

    Addrinfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
