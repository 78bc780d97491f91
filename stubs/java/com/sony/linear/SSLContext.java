// Stand-in for the msgpack-RPC client library that LinearWrapper uses (this package): the TLS
// settings of an SSLClient's sockets, made into a JSSE socket factory.
package com.sony.linear;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLContext {
    public enum Method {
        TLS,
    }

    public enum VerifyMode {
        VERIFY_NONE,
        VERIFY_PEER,
    }

    /** The suites that the OpenSSL list "HIGH" leaves out. */
    private static final Pattern NOT_HIGH = Pattern.compile("NULL|anon|EXPORT|RC4|_DES_|3DES|_MD5");

    private final Method method;
    private String ciphers;
    private VerifyMode verifyMode = VerifyMode.VERIFY_PEER;
    private KeyStore bundledKeyStore;

    public SSLContext(Method method) {
        this.method = method;
    }

    /** An OpenSSL cipher list; "HIGH" is the one understood, other lists keep the JVM's suites. */
    public void setCiphers(String ciphers) {
        this.ciphers = ciphers;
    }

    /** VERIFY_PEER checks the server's chain (not its name); VERIFY_NONE accepts any server. */
    public void setVerifyMode(VerifyMode verifyMode) {
        this.verifyMode = verifyMode;
    }

    /** The CA certificates VERIFY_PEER trusts; null trusts the device's system CA store. */
    public void setBundledKeyStore(KeyStore keyStore) {
        this.bundledKeyStore = keyStore;
    }

    SSLSocketFactory getSocketFactory() throws IOException {
        try {
            TrustManager[] trustManagers;
            if (verifyMode == VerifyMode.VERIFY_NONE) {
                trustManagers = new TrustManager[] {new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return new java.security.cert.X509Certificate[0];
                    }
                }};
            } else {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                KeyStore trusted = bundledKeyStore;
                if (trusted == null) {
                    // The device's default trust, as Android's own trust manager has it.
                    trusted = KeyStore.getInstance("AndroidCAStore");
                    trusted.load(null);
                }
                factory.init(trusted);
                trustManagers = factory.getTrustManagers();
            }
            javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance(method.name());
            context.init(null, trustManagers, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    void selectCipherSuites(javax.net.ssl.SSLSocket socket) {
        if (!"HIGH".equals(ciphers)) {
            return;
        }
        List<String> suites = new ArrayList<>();
        for (String suite : socket.getEnabledCipherSuites()) {
            if (!NOT_HIGH.matcher(suite).find()) {
                suites.add(suite);
            }
        }
        socket.setEnabledCipherSuites(suites.toArray(new String[0]));
    }
}
