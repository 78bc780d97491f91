/*
 * Holds logging configuration: level, mode, output directory, file name prefix, rotation file size
 * and count, and a system log interval. The no-argument constructor gives level NONE, mode DETAIL,
 * directory "/temp", a null prefix and zero for every number. The full constructor sends each
 * argument through its setter. Lombok bases equality on all fields, while toString is written by
 * hand.
 */
package jp.co.draratro.promobile.streamingsdk;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode
public class StmtLogSetting {
    /**
     * Fixed subdirectory name for Opus rate estimation logs, shared as a public constant rather
     * than stored per setting.
     */
    public static final String OPUS_EST_LOG_DIR = "opusRateestLogs";

    @Getter
    private StmtConstants.LogLevel logLevel = StmtConstants.LogLevel.NONE;
    @Getter
    @Setter
    private StmtConstants.LogMode logMode = StmtConstants.LogMode.DETAIL;
    @Getter
    @Setter
    private String dirPath;
    @Getter
    @Setter
    private String filePrefix;
    /**
     * Only the getter is generated here because setRotationFileSize is written by hand below.
     */
    @Getter
    private int rotationFileSize;
    @Getter
    @Setter
    private int rotationFileNum;
    @Getter
    @Setter
    private int systemLogInterval;

    public StmtLogSetting() {
        setDirPath("/temp");
    }

    /**
     * Values are stored as given with no null or range checks, so passing a null level or mode
     * replaces the NONE and DETAIL defaults with null.
     */
    public StmtLogSetting(StmtConstants.LogLevel logLevel,
                          StmtConstants.LogMode logMode,
                          String dirPath,
                          String filePrefix,
                          int rotationFileSize,
                          int rotationFileNum,
                          int systemLogInterval
                          ) {
        setLogLevel(logLevel);
        setLogMode(logMode);
        setDirPath(dirPath);
        setFilePrefix(filePrefix);
        setRotationFileSize(rotationFileSize);
        setRotationFileNum(rotationFileNum);
        setSystemLogInterval(systemLogInterval);
    }

    public void setLogLevel(StmtConstants.LogLevel logLevel){
        this.logLevel = logLevel;
    }

    /**
     * システムログファイルの1ファイルあたりのファイルサイズを設定する
     * @param rotationFileSize サイズ分割の設定
     */
    public void setRotationFileSize(int rotationFileSize) {
        this.rotationFileSize = rotationFileSize;
    }

    @Override
    public String toString() {
        // Labels carry an m prefix that the field names lack, and every new field has to be
        // appended here by hand.
        return "StmtLogSetting(mLogLevel=" + getLogLevel() + ", mLogMode=" + getLogMode() + ", mDirPath=" + getDirPath()
                + ", mFilePrefix=" + getFilePrefix() + ", mRotationFileSize=" + getRotationFileSize()
                + ", mRotationFileNum=" + getRotationFileNum() + ", mSystemLogInterval=" + getSystemLogInterval() + ")";
    }
}
