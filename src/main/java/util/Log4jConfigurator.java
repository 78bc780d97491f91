/*
 * Sets up a named log4j logger from session settings. configure builds a log file path under an
 * stmc subdirectory, maps the session level to a log4j level and stores size, backup count and
 * layout patterns through the inherited setters, then calls apply. apply adds a rolling file
 * appender and a logcat appender as the flags allow, then sets the logger's level. loggerName is
 * shared state, so configure must run before apply and the appender helpers for them to target the
 * intended logger.
 */
package util;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.helpers.LogLog;
import logging.LogConfigurator;
import logging.LogcatAppender;
import media.config.SessionConfig.LogLevel;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import logger.Logger2;
import logger.LoggerFactory;

public final class Log4jConfigurator extends LogConfigurator {

	private String loggerName = "";

	private void addAppender() {
		Logger log = Logger.getLogger(loggerName);
		PatternLayout layout = new PatternLayout(getLogCatPattern());

		log.addAppender(new LogcatAppender(layout));

	}

	public static void shutdownLogger(String loggerName) {
		Logger log = Logger.getLogger(loggerName);
		log.removeAllAppenders();
	}

	public static Logger2 getLogger(String name) {
		return LoggerFactory.getLogger(name);
	}

	private void addRollingFileAppender() {
		// 日志级别为关闭时不写文件
		if (getRootLevel() == Level.OFF) {
			return;
		}
		Logger log = Logger.getLogger(loggerName);
		PatternLayout layout = new PatternLayout(getFilePattern());

		RollingFileAppender rfAppender;
		try {
			rfAppender = new RollingFileAppender(layout, getFileName());
		} catch (IOException e) {
			// A log file that cannot be opened is rethrown unchecked, so configure fails instead
			// of going on without file output.
			throw new RuntimeException(
					"Exception configuring log system", e);
		}
		rfAppender.setMaxBackupIndex(getMaxBackupSize());
		rfAppender.setMaximumFileSize(getMaxFileSize());
		rfAppender.setImmediateFlush(isImmediateFlush());
		log.addAppender(rfAppender);

	}

	public void configure(String name, LogLevel level, String logDir, String logName, boolean append, long fileSize, int fileCount) {
		loggerName = name;

		if (!TextUtils.isEmpty(logDir)) {
			// One trailing separator is removed so the join below does not double it; a null or
			// empty directory becomes empty, which yields a path starting at the separator.
			if (logDir.endsWith(File.separator)) {
				logDir = logDir.substring(0, logDir.length() - 1);
			}
		} else {
			logDir = "";
		}

		// Example on a slash-separated system: "/data/logs/" becomes "/data/logs/stmc", and the
		// file becomes "/data/logs/stmc/stmclog.txt".
		logDir = logDir + File.separator + "stmc";
		// A non-empty logName is used as a prefix, so "app" gives "appstmclog.txt".
		final String logName0 = (TextUtils.isEmpty(logName) ? "stmclog.txt" : (logName + "stmclog.txt"));
		setFileName(logDir + File.separator + logName0);
		switch (level) {
		case Critical:
			setRootLevel(Level.FATAL);
			break;

		case Debug:
			setRootLevel(Level.DEBUG);
			break;

		case Trace:
			setRootLevel(Level.TRACE);
			break;

		case Info:
			setRootLevel(Level.INFO);
			break;

		case Warning:
			setRootLevel(Level.WARN);
			break;

		case Error:
			setRootLevel(Level.ERROR);
			break;

		// Any level without its own case turns logging off, which also makes
		// addRollingFileAppender return without adding a file appender.
		default:
			setRootLevel(Level.OFF);
			break;
		}

		setFilePattern("%d %-5p [%c][%C{2}]-[%L] %m%n");

		setMaxFileSize(fileSize);
		setMaxBackupSize(fileCount);
		setImmediateFlush(true);
		setLogCatPattern("[%c](%t) %m%n");
		// The append argument decides whether a file appender is added at all.
		setUseFileAppender(append);
		// With reset off, apply leaves the existing repository configuration in place and only
		// adds appenders to this logger.
		setResetConfiguration(false);

		apply();
	}

	@Override
	public void apply() {
		Logger log = Logger.getLogger(loggerName);

		if (isResetConfiguration()) {
			LogManager.getLoggerRepository().resetConfiguration();
		}

		LogLog.setInternalDebugging(isInternalDebugging());
		// 是否记录文件
		if (isUseFileAppender()) {
			addRollingFileAppender();
		}
		// 是否记录运行日志
		if (isUseLogCatAppender()) {
			addAppender();
		}
		// The level is set after the appenders and only on the named logger.
		log.setLevel(getRootLevel());
	}
}
