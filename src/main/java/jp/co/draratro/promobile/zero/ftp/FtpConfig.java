/*
 * Holds one FTP upload target as file-transfer data: the server settings, a path and a label.
 * FtpSettings copies its values out of a StmtFtpSetting at construction, and afterwards they are
 * read only through getters. When the setting is null, it falls back to fixed defaults. hashCode
 * combines all three fields, while equals defers to the superclass.
 */
package jp.co.draratro.promobile.zero.ftp;

import android.content.Context;

import app.util.DateFormats;
import app.util.StringUtils;

import filetransfer.FileTransferData;

import java.io.Serializable;

import jp.co.draratro.promobile.streamingsdk.StmtFtpSetting;
import jp.co.draratro.promobile.zero.R;

import logging.Logger2;
import logging.LoggerFactory;

public class FtpConfig extends FileTransferData {
  /**
   * The explicit id stays the same when fields change, so serialized forms keep the same stream id
   * across such changes.
   */
  private static final long serialVersionUID = 7476543872465274340L;
  private static final Logger2 LOGGER = LoggerFactory.getLogger(FtpConfig.class);

  private FtpSettings settings;
  private String path;
  private String label;

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  public FtpSettings getSettings() {
    return settings;
  }

  public String getPath() {
    return path;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Each null field adds 0, so with all three null the result is 31 * (31 * (31 * 1)) = 29791.
    result = prime * result + ((settings == null) ? 0 : settings.hashCode());
    // Any of settings, path and label may be null here.
    result = prime * result + ((path == null) ? 0 : path.hashCode());
    result = prime * result + ((label == null) ? 0 : label.hashCode());
    return result;
  }

  public static class FtpSettings implements Serializable {
    private String name;
    private String host;
    private int port;
    private boolean explicitMode;
    private String user;
    private String pass;
    private boolean passiveMode;
    private String uploadDir;

    public FtpSettings(StmtFtpSetting setting, Context context) {
      boolean isSettingNotNull = (setting != null);
      // With a null setting the name becomes the localized unknown string, so context must be
      // non-null in that case.
      name = isSettingNotNull ? setting.getDispName() : context.getString(R.string.unknown);
      host = isSettingNotNull ? setting.getHost() : "";
      port = isSettingNotNull ? (int) setting.getPort() : 0;
      user = isSettingNotNull ? setting.getUser() : "";
      pass = isSettingNotNull ? setting.getPass() : "";
      // With a null setting, passive and explicit mode both default to true, the strings default
      // to empty, and the port defaults to 0.
      passiveMode = !isSettingNotNull || setting.isPsvMode();
      // An empty upload directory from the setting is replaced by DateFormats.formatToday(). That
      // value is computed once here, so the directory stays fixed for this object's lifetime.
      uploadDir = isSettingNotNull ? (StringUtils.isEmpty(setting.getUploadDir()) ? DateFormats.formatToday() : setting.getUploadDir()) : "";
      explicitMode = !isSettingNotNull || setting.isExplicitMode();
    }

    public String getName() {
      return name;
    }

    public String getHost() {
      return host;
    }

    public int getPort() {
      return port;
    }

    public String getUser() {
      return user;
    }

    public String getPass() {
      return pass;
    }

    public boolean isPassiveMode() {
      return passiveMode;
    }

    public String getUploadDir() {
      return uploadDir;
    }

    public boolean isExplicitMode() {
      return explicitMode;
    }
  }
}
