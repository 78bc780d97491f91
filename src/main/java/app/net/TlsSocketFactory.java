/*
 * Wraps the platform's default TLS socket factory so that each socket it creates has TLSv1 and
 * TLSv1.1 removed from its enabled protocols. Every createSocket overload delegates to the wrapped
 * factory and passes the result through disableLegacyProtocols. Cipher suite queries pass straight
 * through.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;

    /**
     * Passing null key managers, trust managers and random source makes the context use the
     * platform defaults for each.
     */
    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext instance = SSLContext.getInstance("TLS");
        instance.init(null, null, null);
        delegate = instance.getSocketFactory();
    }

    /**
     * Exact, case-sensitive match on these two names; any other protocol, such as TLSv1.2 or
     * TLSv1.3, is kept.
     */
    private static boolean isLegacyProtocol(String str) {
        return str.equals("TLSv1") || str.equals("TLSv1.1");
    }

    /**
     * Non-SSL sockets are returned unchanged. If every enabled protocol were legacy, the socket
     * would be left with an empty protocol list.
     */
    private Socket disableLegacyProtocols(Socket inSocket) {
        if (inSocket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) inSocket;
            String[] protocolArr = sslSocket.getEnabledProtocols();
            ArrayList<String> newProtocolArrayList = new ArrayList<>(Arrays.asList(protocolArr));
            newProtocolArrayList.removeIf(str -> isLegacyProtocol(str));
            sslSocket.setEnabledProtocols((String[]) newProtocolArrayList.toArray(new String[newProtocolArrayList.size()]));
        }
        return inSocket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket inSocket, String host, int port, boolean autoClose) throws IOException {
        return disableLegacyProtocols(this.delegate.createSocket(inSocket, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        return disableLegacyProtocols(this.delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int inPort) throws IOException {
        return disableLegacyProtocols(this.delegate.createSocket(host, inPort));
    }

    @Override
    public Socket createSocket(String host, int inPort, InetAddress inLocalHost, int localPort) throws IOException {
        return disableLegacyProtocols(this.delegate.createSocket(host, inPort, inLocalHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int inPort) throws IOException {
        return disableLegacyProtocols(this.delegate.createSocket(host, inPort));
    }

    @Override
    public Socket createSocket(InetAddress inAddress, int inPort, InetAddress inLocalAddress, int inLocalPort) throws IOException {
        return disableLegacyProtocols(this.delegate.createSocket(inAddress, inPort, inLocalAddress, inLocalPort));
    }
}
