/*
 * Builds an FTPS client. Before connecting, it installs the platform's default trust manager and a
 * hostname verifier pinned to the configured host, so both are in place for the TLS handshake.
 * After connecting, it asks for an encrypted data channel and drops TLSv1.3 from the enabled
 * protocols. It then runs the base class's login, passive-mode and binary-type steps. Failures are
 * logged, an open connection is closed, and null is returned.
 */
package ftp.client;

import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.ftp.FTPClient;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.upload.PinnedHostnameVerifier;

import jp.co.draratro.promobile.zero.common.data.classes.ClipTransferData;

import logging.Logger2;
import logging.LoggerFactory;

public class SecureSessionBuilder extends SessionBuilder {

    private final static Logger2 log = LoggerFactory.getLogger(SecureSessionBuilder.class);

    public SecureSessionBuilder(ClipTransferData data) {
        super(data);
    }

    // 有効なプロトコルからTLSv1.3を除外する。
    private void applyTlsProtocols(FTPSClient appSession) {
        // When this returns null, nothing is changed. If TLSv1.3 is listed, for example
        // ["TLSv1.2","TLSv1.3"], the client is given ["TLSv1.2"]. Without it, the setter is never
        // called.
        String[] protocols = appSession.getEnabledProtocols();
        if (protocols == null) {
            return;
        }

        List<String> list = new ArrayList<>(Arrays.asList(protocols));
        if (list.contains("TLSv1.3")) {
            list.remove("TLSv1.3");
            appSession.setEnabledProtocols(list.toArray(new String[list.size()]));
        }
    }

    /**
     * PBSZ 0 has to come before PROT. PROT P asks the server to encrypt data connections as well
     * as the control connection. Both commands need an open connection, so this runs after
     * connect.
     */
    private void enableProtectedDataChannel(FTPSClient session) throws IOException {
        // PBSZ 0を要求する。
        session.execPBSZ(0);
        // PROT Pを要求する。
        session.execPROT("P");
    }

    /**
     * Initialising the factory with a null KeyStore makes it use the platform's default trust
     * store. Anything other than exactly one X509TrustManager throws IllegalStateException, which
     * createClient catches and turns into a null result.
     */
    private X509TrustManager defaultTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        TrustManager[] trustManagers = factory.getTrustManagers();
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }
        return (X509TrustManager) trustManagers[0];
    }

    private void configureTls(FTPSClient appSession, ClipTransferData data) throws KeyStoreException, NoSuchAlgorithmException {
        appSession.setTrustManager(defaultTrustManager());
        appSession.setHostnameVerifier(new PinnedHostnameVerifier(data.getHost()));
    }

    public FTPClient createClient() {
        // The variable is declared outside the try so the catch block can reach it. The null check
        // there covers the case where construction itself fails.
        FTPSClient appSession = null;
        try {
            appSession = new FTPSClient();
            configure(appSession);

            configureTls(appSession, data);
            connect(appSession, data);

            enableProtectedDataChannel(appSession);
            applyTlsProtocols(appSession);

            login(appSession, data);

            if (data.isPsvMode()) {
                enablePassiveMode(appSession);
            }

            setBinaryType(appSession);
            return appSession;

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (appSession != null && appSession.isConnected()) {
                try {
                    appSession.disconnect();
                } catch (IOException ioe) {
                    log.error(ioe.getMessage(), ioe);
                }
            }
        }
        return null;
    }


}
