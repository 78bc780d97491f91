// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): a socket
// that speaks msgpack-RPC over TLS, with the settings of its SSLContext, and keeps the server's
// certificate from the handshake.
package com.sony.linear;

import java.io.IOException;

public class SSLSocket extends Socket {
    private final SSLContext context;
    private volatile X509Certificate peerCertificate;

    SSLSocket(Client client, String host, int port, SSLContext context) {
        super(client, host, port);
        this.context = context;
    }

    @Override
    java.net.Socket open(java.net.Socket tcp, String host, int port, int timeoutMillis) throws IOException {
        peerCertificate = null;
        javax.net.ssl.SSLSocket socket
                = (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket(tcp, host, port, true);
        context.selectCipherSuites(socket);
        socket.setSoTimeout(timeoutMillis);
        socket.startHandshake();
        socket.setSoTimeout(0);
        peerCertificate = new X509Certificate(
                (java.security.cert.X509Certificate) socket.getSession().getPeerCertificates()[0]);
        return socket;
    }

    /** The server's own certificate, or null before a handshake succeeded. */
    public X509Certificate getPeerCertificate() {
        return peerCertificate;
    }
}
