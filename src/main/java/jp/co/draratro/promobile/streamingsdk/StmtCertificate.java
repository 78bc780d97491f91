/*
 * Describes which certificate source a connection uses, pairing a fixed type with an optional
 * custom KeyStore, and offers a static loader for the platform CA store.
 */
package jp.co.draratro.promobile.streamingsdk;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(prefix = "m")
public class StmtCertificate {
   /**
    * Returns the loaded AndroidCAStore, or null when the store type is missing or loading throws;
    * the exceptions are swallowed, so callers must check for null.
    */
   public static KeyStore getSystemCertificate() {
      KeyStore sslCert = null;

      try {
         KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
         if (keyStore != null) {
            // Loading with a null parameter initialises the store without a stream or password;
            // without load, later KeyStore calls would throw.
            keyStore.load((KeyStore.LoadStoreParameter)null);
         }

         sslCert = keyStore;
      } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
      }

      return sslCert;
   }

   private final StmtCertificate.CertType mType;
   private KeyStore mCustomCert;

   public StmtCertificate(StmtCertificate.CertType type) {
      this.mType = type;
   }

   public StmtCertificate(StmtCertificate.CertType type, KeyStore customCert) {
      this.mType = type;
      this.mCustomCert = customCert;
   }

   public static enum CertType {
      None,
      SystemCert,
      CustomCert;
   }
}
