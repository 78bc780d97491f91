package app.util;

import android.content.Context;

import java.io.File;

import logging.LogConfigurator;

import org.apache.log4j.Level;

/**
 * The app's own log4j output: a rolling file in the files directory's "logs" folder, plus Logcat
 * when the config asks for it, at the config's log level. Runs after AppConfig.init.
 */
public final class LogSetup {

    private static String logDirectory;

    private LogSetup() {
    }

    public static void initLogging(Context context) {
        File dir = new File(context.getFilesDir(), "logs");
        dir.mkdirs();
        logDirectory = dir.getAbsolutePath();

        LogConfigurator configurator = new LogConfigurator();
        configurator.setFileName(logDirectory + File.separator + "app.log");
        configurator.setRootLevel(toLevel(AppConfig.getInstance().getLogLevel()));
        configurator.setUseFileAppender(true);
        configurator.setUseLogCatAppender(AppConfig.getInstance().isLogcatAppend());
        configurator.apply();
    }

    /**
     * The folder of the app's log files, as set by initLogging.
     */
    public static String getLogDirectory() {
        return logDirectory;
    }

    /**
     * Maps the config's level names ("none", "critical", "error", "warning", "info", "debug",
     * "trace"); an unknown name turns logging off, as the streaming SDK's mapping does.
     */
    private static Level toLevel(String logLevel) {
        switch (String.valueOf(logLevel)) {
            case "critical":
                return Level.FATAL;
            case "error":
                return Level.ERROR;
            case "warning":
                return Level.WARN;
            case "info":
                return Level.INFO;
            case "debug":
                return Level.DEBUG;
            case "trace":
                return Level.TRACE;
            default:
                return Level.OFF;
        }
    }
}
