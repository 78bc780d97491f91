/*
 * Holds logging settings as properties with defaults and applies them to log4j's root logger in a
 * single apply() call. apply() can reset the logger repository first. It then adds a size-rolled
 * file appender and a Logcat appender, each only when enabled, and sets the root level last.
 * Nothing takes effect until apply() runs. Calling it again with resetConfiguration off adds more
 * appenders to the root next to the existing ones.
 */
package logging;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;

/**
 * Configures log4j from plain settings: the root logger's level, a rolling log file and Logcat
 * output. Set the properties, then call {@link #apply()}.
 */
public class LogConfigurator {

    private Level rootLevel = Level.DEBUG;
    /**
     * Has no default and is read only when useFileAppender is on.
     */
    private String fileName;
    /**
     * Date, padded level, logger name in brackets, message and line break.
     */
    private String filePattern = "%d %-5p [%c] %m%n";
    private String logCatPattern = "%m%n";
    /**
     * 512 KiB, that is 524288 bytes; the file is rolled over once it grows past this.
     */
    private long maxFileSize = 512 * 1024;
    /**
     * Passed to log4j as the maximum backup index, so it counts rolled files; it is not a size.
     */
    private int maxBackupSize = 5;
    private boolean immediateFlush = true;
    /**
     * Off by default, so only Logcat receives output unless a file is asked for.
     */
    private boolean useFileAppender;
    private boolean useLogCatAppender = true;
    /**
     * On by default so that apply() replaces the earlier configuration and does not stack
     * appenders.
     */
    private boolean resetConfiguration = true;
    private boolean internalDebugging;

    public void apply() {
        if (resetConfiguration) {
            // Drops the appenders and levels set earlier on every logger in the repository, not
            // only on the root.
            LogManager.getLoggerRepository().resetConfiguration();
        }
        // Turns log4j's own diagnostic output on or off.
        LogLog.setInternalDebugging(internalDebugging);
        Logger root = Logger.getRootLogger();
        if (useFileAppender) {
            RollingFileAppender appender;
            try {
                // The constructor opens the file at once, so an unwritable path fails apply() with
                // the wrapped IOException.
                appender = new RollingFileAppender(new PatternLayout(filePattern), fileName);
            } catch (IOException e) {
                throw new RuntimeException("Exception configuring log system", e);
            }
            // Set after the file is opened; they govern rolling and flushing of later writes.
            appender.setMaxBackupIndex(maxBackupSize);
            appender.setMaximumFileSize(maxFileSize);
            appender.setImmediateFlush(immediateFlush);
            root.addAppender(appender);
        }
        if (useLogCatAppender) {
            root.addAppender(new LogcatAppender(new PatternLayout(logCatPattern)));
        }
        // Set last; events below this level are dropped at every logger that inherits the root's
        // level.
        root.setLevel(rootLevel);
    }

    public Level getRootLevel() {
        return rootLevel;
    }

    public void setRootLevel(Level rootLevel) {
        this.rootLevel = rootLevel;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePattern() {
        return filePattern;
    }

    public void setFilePattern(String filePattern) {
        this.filePattern = filePattern;
    }

    public String getLogCatPattern() {
        return logCatPattern;
    }

    public void setLogCatPattern(String logCatPattern) {
        this.logCatPattern = logCatPattern;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public int getMaxBackupSize() {
        return maxBackupSize;
    }

    public void setMaxBackupSize(int maxBackupSize) {
        this.maxBackupSize = maxBackupSize;
    }

    public boolean isImmediateFlush() {
        return immediateFlush;
    }

    public void setImmediateFlush(boolean immediateFlush) {
        this.immediateFlush = immediateFlush;
    }

    public boolean isUseFileAppender() {
        return useFileAppender;
    }

    public void setUseFileAppender(boolean useFileAppender) {
        this.useFileAppender = useFileAppender;
    }

    public boolean isUseLogCatAppender() {
        return useLogCatAppender;
    }

    public void setUseLogCatAppender(boolean useLogCatAppender) {
        this.useLogCatAppender = useLogCatAppender;
    }

    public boolean isResetConfiguration() {
        return resetConfiguration;
    }

    public void setResetConfiguration(boolean resetConfiguration) {
        this.resetConfiguration = resetConfiguration;
    }

    public boolean isInternalDebugging() {
        return internalDebugging;
    }

    public void setInternalDebugging(boolean internalDebugging) {
        this.internalDebugging = internalDebugging;
    }
}
