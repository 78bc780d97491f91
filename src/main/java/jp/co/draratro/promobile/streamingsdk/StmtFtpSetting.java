/*
 * Holds an FTP upload destination: server address and credentials, passive and explicit mode
 * flags, upload directory and certificate checking. Lombok supplies prefix-less accessors, equals,
 * hashCode and toString; with two explicit constructors there is no no-arg constructor.
 */
package jp.co.draratro.promobile.streamingsdk;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(prefix = "m")
public final class StmtFtpSetting {
   private String mDispName;
   private String mHost;
   private long mPort;
   private String mUser;
   private String mPass;
   private boolean mPsvMode;
   private String mUploadDir;
   private String mCert;
   private boolean mCheckCert;
   private boolean mExplicitMode;

   public StmtFtpSetting(String dispName, String host, long port, String user, String pass, boolean psvMode, String uploadDir, String cert, boolean checkCert, boolean explicitMode) {
      this.setDispName(dispName);
      this.setHost(host);
      this.setPort(port);
      this.setUser(user);
      this.setPass(pass);
      this.setPsvMode(psvMode);
      this.setUploadDir(uploadDir);
      this.setCert(cert);
      this.setCheckCert(checkCert);
      this.setExplicitMode(explicitMode);
   }

   /**
    * Copy constructor that goes through the getters; Strings are immutable, so the shared
    * references cannot let the two copies affect each other, and a null setting throws
    * NullPointerException at the first getter call.
    */
   public StmtFtpSetting(StmtFtpSetting setting) {
      this.setDispName(setting.getDispName());
      this.setHost(setting.getHost());
      this.setPort(setting.getPort());
      this.setUser(setting.getUser());
      this.setPass(setting.getPass());
      this.setPsvMode(setting.isPsvMode());
      this.setUploadDir(setting.getUploadDir());
      this.setCert(setting.getCert());
      this.setCheckCert(setting.isCheckCert());
      this.setExplicitMode(setting.isExplicitMode());
   }
}
