// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): the client
// for TLS sockets, which take their settings from the SSLContext set before createSocket.
package com.sony.linear;

public class SSLClient extends Client {
    private SSLContext context;

    public void setSSLContext(SSLContext context) {
        this.context = context;
    }

    public SSLSocket createSocket(String host, int port) {
        return new SSLSocket(this, host, port, context);
    }
}
