/*
 * Configures log4j output for one named logger. configure turns the level, folder, user id and
 * size settings into LogConfigurator properties and then calls apply. apply attaches a rolling
 * file appender and a logcat appender when each is enabled, then sets the logger's level.
 * Appenders are swapped by name, so configuring again replaces them rather than stacking them. A
 * failure to open the log file surfaces as a RuntimeException, which configure turns into an error
 * result.
 */
package jp.co.draratro.promobile.streamingsdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import logging.LogConfigurator;
import logging.LogcatAppender;
import logging.Logger2;
import logging.LoggerFactory;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import app.util.StringUtils;

class StmtLogger extends LogConfigurator {

    /**
     * Set by configure and read by apply and by both appender builders; the empty value from the
     * constructor is used if apply runs before configure.
     */
    private String loggerName;

    public StmtLogger() {
        super();
        loggerName = "";
    }

    private void configureFileAppender() {
        // With the level OFF, no log file is opened.
        if (getRootLevel() == Level.OFF) {
            return;
        }

        Logger logger = Logger.getLogger(loggerName);
        PatternLayout osw = new PatternLayout(getFilePattern());
        RollingFileAppender usr;
        try {
            usr = new RollingFileAppender(osw, getFileName());
        } catch (IOException error) {
            // Wrapped as a RuntimeException so it passes up through apply to the catch in
            // configure.
            throw new RuntimeException("Exception configuring log system", error);
        }

        // The backup count comes from logNum in configure and the size limit from logSize.
        usr.setMaxBackupIndex(getMaxBackupSize());
        usr.setMaximumFileSize(getMaxFileSize());
        usr.setImmediateFlush(isImmediateFlush());
        usr.setName("stmtFileAppender");
        replaceAppender(logger, usr);
    }

    private void configureLogcatAppender() {
        Logger logger = Logger.getLogger(loggerName);
        PatternLayout osw = new PatternLayout(getLogCatPattern());
        LogcatAppender logcat = new LogcatAppender(osw);
        logcat.setName("stmtLogcatAppender");
        replaceAppender(logger, logcat);
    }

    /** Adds the appender in place of the one of the same name that an earlier configure added. */
    private static void replaceAppender(Logger logger, Appender appender) {
        // The lookup is by name, so the fixed names stmtFileAppender and stmtLogcatAppender
        // identify this class's appenders; the old appender is closed before being dropped.
        Appender old = logger.getAppender(appender.getName());
        if (old != null) {
            logger.removeAppender(old);
            old.close();
        }
        logger.addAppender(appender);
    }

    @NonNull
    public static Logger2 getLogger(
            @NonNull String loggerName) {
        return LoggerFactory.getLogger(loggerName);
    }

    @Override
    public void apply() {
        Logger logger = Logger.getLogger(loggerName);
        // configure sets this to false, so the configuration of other loggers is kept.
        if (isResetConfiguration()) {
            LogManager.getLoggerRepository().resetConfiguration();
        }

        LogLog.setInternalDebugging(isInternalDebugging());
        if (isUseFileAppender()) {
            configureFileAppender();
        }

        if (isUseLogCatAppender()) {
            configureLogcatAppender();
        }

        // The configured level is set on the named logger only, after its appenders are attached.
        logger.setLevel(getRootLevel());
    }

    @NonNull
    public StmtResult configure(
            @NonNull String loggerName,
            @NonNull StmtConstants.LogLevel logLevel,
            @Nullable String logFolder,
            @Nullable String userId,
            boolean debugMode,
            int logSize,
            int logNum) {

        StmtResult result = new StmtResult();

        this.loggerName = loggerName;
        String folder;

        // フォルダ指定がない場合は空文字、それ以外は末尾の区切り文字を除いたパス
        if (StringUtils.isEmpty(logFolder)) {
            folder = "";
        } else {
            if (logFolder.endsWith(File.separator)) {
                folder = logFolder.substring(0, logFolder.length() - 1);
            } else {
                folder = logFolder;
            }
        }
        // For example, logFolder /data/log/ loses its trailing separator and becomes
        // /data/log/stmt; a null or empty folder gives just the separator followed by stmt.
        folder = folder + File.separator + "stmt";

        // ファイル名
        String fileName;
        // A user id is prefixed with no separator; for example, u1 gives u1stmtlog.txt and the
        // path /data/log/stmt/u1stmtlog.txt.
        fileName = (StringUtils.isEmpty(userId)) ? "" : userId;
        fileName = fileName + "stmtlog.txt";
        setFileName(folder + File.separator + fileName);

        // ログレベル設定
        switch (logLevel) {
            case TRACE:
                setRootLevel(Level.TRACE);
                break;
            case DEBUG:
                setRootLevel(Level.DEBUG);
                break;
            case INFO:
                setRootLevel(Level.INFO);
                break;
            case WARNING:
                setRootLevel(Level.WARN);
                break;
            case ERROR:
                setRootLevel(Level.ERROR);
                break;
            case CRITICAL:
                setRootLevel(Level.FATAL);
                break;
            default:
                // Any other level turns logging off, which also makes configureFileAppender skip
                // creating the file.
                setRootLevel(Level.OFF);
                break;
        }
        setFilePattern("%d %-5p [%c][%C{2}]-[%L] %m%n");
        setMaxFileSize(logSize);
        setMaxBackupSize(logNum);
        setImmediateFlush(true);

        setLogCatPattern("[%c](%t) %m%n");
        // The file appender is used only in debug mode; the logcat flag is not set here and keeps
        // the configurator's own value.
        setUseFileAppender(debugMode);
        setResetConfiguration(false);

        // A RuntimeException from apply does not propagate; it becomes FAILED_LOG_CONFIGURATION
        // with the exception attached as detail.
        try {
            apply();
        } catch (RuntimeException exception) {
            result.setError(StmtConstants.ErrorType.FAILED_LOG_CONFIGURATION);
            result.createDetail(exception);
        }

        return result;
    }
}
