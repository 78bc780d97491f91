// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): the
// certificate a TLS server showed in the handshake.
package com.sony.linear;

public class X509Certificate {
    private final java.security.cert.X509Certificate certificate;

    X509Certificate(java.security.cert.X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Principal getSubject() {
        return new X509Principal(certificate.getSubjectX500Principal());
    }
}
