/*
 * Turns one CA certificate stream into an in-memory key store whose only trusted entry is that
 * certificate, and reports security failures as IOException.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public final class CertificateStores {

    private CertificateStores() {
    }

    /**
     * A key store trusting the X.509 CA certificate (DER or PEM) read from in; the stream is
     * closed.
     */
    public static KeyStore loadKeyStore(InputStream in) throws IOException {
        try (InputStream certificateStream = in) {
            Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(certificateStream);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream sets up an empty store; setCertificateEntry fails on a
            // store that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", certificate);
            return keyStore;
        } catch (GeneralSecurityException e) {
            // Wrapping keeps IOException as the only checked exception callers handle, with the
            // original failure as its cause.
            throw new IOException(e);
        }
    }
}
