/*
 * Holds the parameters for opening a server connection: host and port, credentials, device
 * identity, SSL verification, a protocol version and certificate choices. Lombok generates
 * prefix-less accessors, equals, hashCode and toString. Every constructor first sets the version
 * to V4_1_1 and an empty certificate list; the argument constructors then overwrite the list, and
 * the longest one also overwrites the version.
 */
package jp.co.draratro.promobile.streamingsdk;

import android.content.Context;

import java.util.ArrayList;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(prefix = "m")
public class StmtConnectSetting {
   private Context mContext;
   private String mHost;
   private int mPort;
   private String mUser;
   private String mPass;
   private String mDisplayName;
   private String mDeviceId;
   private String mModelName;
   private String mVendorId;
   private boolean mSSLVerify;
   /**
    * Defaults to V4_1_1, but the setter and the longest constructor accept null.
    */
   private CcmVersion mCcmVersion;
   private ArrayList<StmtCertificate> mCertificates;

   public StmtConnectSetting() {
      this.mCcmVersion = CcmVersion.V4_1_1;
      this.mCertificates = new ArrayList();
   }

   /**
    * Keeps the default V4_1_1 but replaces the empty list with the caller's list object itself, so
    * a null argument leaves mCertificates null and later changes to the caller's list show up
    * here.
    */
   public StmtConnectSetting(Context context, String host, int port, String user, String pass, String displayName, String deviceId, String modelName, String vendorId, boolean sslVerify, ArrayList<StmtCertificate> certificates) {
      this.mCcmVersion = CcmVersion.V4_1_1;
      this.mCertificates = new ArrayList();
      this.mContext = context;
      this.mHost = host;
      this.mPort = port;
      this.mUser = user;
      this.mPass = pass;
      this.mDisplayName = displayName;
      this.mDeviceId = deviceId;
      this.mModelName = modelName;
      this.mVendorId = vendorId;
      this.mSSLVerify = sslVerify;
      this.mCertificates = certificates;
   }

   /**
    * Like the previous constructor, but the given version replaces the default; passing null
    * leaves mCcmVersion null.
    */
   public StmtConnectSetting(Context context, String host, int port, String user, String pass, String displayName, String deviceId, String modelName, String vendorId, boolean sslVerify, StmtConnectSetting.CcmVersion ccmVersion, ArrayList<StmtCertificate> certificates) {
      this.mCcmVersion = CcmVersion.V4_1_1;
      this.mCertificates = new ArrayList();
      this.mContext = context;
      this.mHost = host;
      this.mPort = port;
      this.mUser = user;
      this.mPass = pass;
      this.mDisplayName = displayName;
      this.mDeviceId = deviceId;
      this.mModelName = modelName;
      this.mVendorId = vendorId;
      this.mSSLVerify = sslVerify;
      this.mCcmVersion = ccmVersion;
      this.mCertificates = certificates;
   }

   public enum CcmVersion {
      V3(3.0F),
      V4(4.0F),
      V4_1(4.1F),
      /**
       * V4_1_1 maps to 4.11, so comparing toFloat values orders the versions V3 < V4 < V4_1 <
       * V4_1_1.
       */
      V4_1_1(4.11F);

      private final float value;
      CcmVersion(float value) {
         this.value = value;
      }

      public float toFloat() {
         return this.value;
      }
   }
}
