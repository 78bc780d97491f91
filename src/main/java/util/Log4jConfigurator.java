package util;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import helpers.InternalLog;
import logging.LogConfigurator;
import logging.LogcatAppender;
import media.config.SessionConfig.LogLevel;

import org.apache.log4j.c_2;
import org.apache.log4j.j_2;
import org.apache.log4j.k_2;
import org.apache.log4j.l_2;
import org.apache.log4j.p_2;
import org.apache.log4j.t_2;

import logger.Logger2;
import logger.LoggerFactory;

public final class Log4jConfigurator extends LogConfigurator {

	private String loggerName = "";

	private void addAppender() {
		c_2 log = l_2.t(loggerName);
		p_2 layout = new p_2(getLogCatPattern());

		log.a(new LogcatAppender(layout));

	}

	public static void shutdownLogger(String loggerName) {
		c_2 log = l_2.t(loggerName);
		log.o();
	}

	public static Logger2 getLogger(String name) {
		return LoggerFactory.getLogger(name);
	}

	private void addRollingFileAppender() {
		// 日志级别为关闭时不写文件
		if (getRootLevel() == j_2.l) {
			return;
		}
		c_2 log = l_2.t(loggerName);
		p_2 layout = new p_2(getFilePattern());

		t_2 rfAppender;
		try {
			rfAppender = new t_2(layout, getFileName());
		} catch (IOException e) {
			// A failure opening the log file stops configuration instead of continuing without a
			// file appender.
			throw new RuntimeException(
					"Exception configuring log system", e);
		}
		rfAppender.C(getMaxBackupSize());
		rfAppender.D(getMaxFileSize());
		rfAppender.t(isImmediateFlush());
		log.a(rfAppender);

	}

	public void configure(String name, LogLevel level, String logDir, String logName, boolean append, long fileSize, int fileCount) {
		// Set first, because apply and both appender methods look the logger up by this name.
		loggerName = name;

		// A trailing separator is dropped so the join below does not double it; null or empty
		// becomes "", giving the path separator followed by "stmc".
		if (!TextUtils.isEmpty(logDir)) {
			if (logDir.endsWith(File.separator)) {
				logDir = logDir.substring(0, logDir.length() - 1);
			}
		} else {
			logDir = "";
		}

		logDir = logDir + File.separator + "stmc";
		// logName is a prefix, not a directory: dir "/data/app/" and name "x_" give
		// "/data/app/stmc/x_stmclog.txt".
		final String logName0 = (TextUtils.isEmpty(logName) ? "stmclog.txt" : (logName + "stmclog.txt"));
		setFileName(logDir + File.separator + logName0);
		// Any level not listed falls to the default branch.
		switch (level) {
		case Critical:
			setRootLevel(j_2.m);
			break;

		case Debug:
			setRootLevel(j_2.q);
			break;

		case Trace:
			setRootLevel(j_2.r);
			break;

		case Info:
			setRootLevel(j_2.p);
			break;

		case Warning:
			setRootLevel(j_2.o);
			break;

		case Error:
			setRootLevel(j_2.n);
			break;

		default:
			setRootLevel(j_2.l);
			break;
		}

		setFilePattern("%d %-5p [%c][%C{2}]-[%L] %m%n");

		setMaxFileSize(fileSize);
		setMaxBackupSize(fileCount);
		setImmediateFlush(true);
		setLogCatPattern("[%c](%t) %m%n");
		// The append flag decides whether a file appender is added at all.
		setUseFileAppender(append);
		// With reset off, apply leaves existing configuration in place and only adds appenders.
		setResetConfiguration(false);

		apply();
	}

	@Override
	public void apply() {
		c_2 log = l_2.t(loggerName);

		if (isResetConfiguration()) {
			k_2.b().c();
		}

		InternalLog.setInternalDebugging(isInternalDebugging());
		// 是否记录文件
		if (isUseFileAppender()) {
			addRollingFileAppender();
		}
		// 是否记录运行日志
		if (isUseLogCatAppender()) {
			addAppender();
		}
		log.r(getRootLevel());
	}
}
