package jp.co.draratro.promobile.streamingsdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import logging.LogConfigurator;
import logging.LogcatAppender;
import logging.Logger2;
import logging.LoggerFactory;
import logsupport.InternalLog;
import org.apache.log4j.c_2;
import org.apache.log4j.j_2;
import org.apache.log4j.k_2;
import org.apache.log4j.l_2;
import org.apache.log4j.p_2;
import org.apache.log4j.t_2;
import util.StringUtils;

class StmtLogger extends LogConfigurator {

    private String loggerName;

    public StmtLogger() {
        super();
        loggerName = "";
    }

    private void configureFileAppender() {
        if (i() == j_2.l) {
            return;
        }

        c_2 logger = l_2.t(loggerName);
        p_2 osw = new p_2(e());
        t_2 usr;
        try {
            usr = new t_2(osw, d());
        } catch (IOException error) {
            throw new RuntimeException("Exception configuring log system", error);
        }

        usr.C(g());
        usr.D(h());
        usr.t(j());

        logger.a(usr);
    }

    private void configureLogcatAppender() {
        c_2 logger = l_2.t(loggerName);
        p_2 osw = new p_2(f());
        logger.a(new LogcatAppender(osw));
    }

    @NonNull
    public static Logger2 getLogger(
            @NonNull String loggerName) {
        return LoggerFactory.j(loggerName);
    }

    @Override
    public void a() {
        c_2 logger = l_2.t(loggerName);
        if (l()) {
            k_2.b().c();
        }

        InternalLog.setInternalDebugging(k());
        if (m()) {
            configureFileAppender();
        }

        if (n()) {
            configureLogcatAppender();
        }

        logger.r(i());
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
        if (StringUtils.d(logFolder)) {
            folder = "";
        } else {
            if (logFolder.endsWith(File.separator)) {
                folder = logFolder.substring(0, logFolder.length() - 1);
            } else {
                folder = logFolder;
            }
        }
        folder = folder + File.separator + "stmt";

        // ファイル名
        String fileName;
        fileName = (StringUtils.d(userId)) ? "" : userId;
        fileName = fileName + "stmtlog.txt";
        o(folder + File.separator + fileName);

        // ログレベル設定
        switch (logLevel) {
            case TRACE:
                w(j_2.r);
                break;
            case DEBUG:
                w(j_2.q);
                break;
            case INFO:
                w(j_2.p);
                break;
            case WARNING:
                w(j_2.o);
                break;
            case ERROR:
                w(j_2.n);
                break;
            case CRITICAL:
                w(j_2.m);
                break;
            default:
                w(j_2.l);
                break;
        }
        p("%d %-5p [%c][%C{2}]-[%L] %m%n");
        u(logSize);
        t(logNum);
        q(true);

        s("[%c](%t) %m%n");
        x(debugMode);
        v(false);

        try {
            a();
        } catch (RuntimeException exception) {
            result.setError(StmtConstants.ErrorType.FAILED_LOG_CONFIGURATION);
            result.createDetail(exception);
        }

        return result;
    }
}
