/*
 * Checks a TLS session against the host fixed at construction, delegating to the platform's
 * default HostnameVerifier and logging any failure.
 */
package app.upload;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 送信先のホスト名と比較するためのクラス
 * verify return{@code}は、ホスト名が検証された場合にtrue、それ以外の場合にfalse
 */
public class PinnedHostnameVerifier implements HostnameVerifier {

    private static final logging.Logger2 LOG = logging.LoggerFactory.getLogger(PinnedHostnameVerifier.class);

    private final String host;

    public PinnedHostnameVerifier(String host) {
        this.host = host;
    }

    private boolean verifyHostname(String s, SSLSession sslSession){
      // The hostname argument s is not used; the session is always matched against the stored
      // host.
      return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSession);
    }

    @Override
	public boolean verify(String s, SSLSession sslSession) {
          boolean result = verifyHostname(s,sslSession);
          if (!result) LOG.error("Hostname Verify Failed. " + host);
          return result;
	}
}
