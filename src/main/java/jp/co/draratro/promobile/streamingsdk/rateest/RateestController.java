/*
 * Drives one native rate-estimation run through the shared RateestModule. start turns a
 * RateEstSetting into a RateestConfig: remote address and port, SSRCs taken from the credential's
 * trailing hex digits, the SRTP suite and key, rate and timing limits, and a log folder and level.
 * Every start and stop locks rateState, which keeps the value the native start returned, so this
 * controller stops its own active run before starting another. Stop events reach onStop from the
 * module, are posted to the handler, and reach onStopped only when their status matches the stored
 * value and the controller has called register.
 */
package jp.co.draratro.promobile.streamingsdk.rateest;

import android.os.Handler;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import rate.estimation.RateEstSetting;
import rate.estimation.SlotTracker;
import jp.co.draratro.promobile.streamingsdk.StmtLogSetting;
import logging.Logger2;
import app.media3.CipherSuite;
import util.DateUtils;
import util.HexUtils;

public class RateestController implements RateestModule.RateestCallback {

    /**
     * Read once when the class loads; getInstance triggers RateestModule's static initialiser,
     * which loads the native library first.
     */
    public static final String version;
    private static final AtomicInteger sequence;

    static {
        sequence = new AtomicInteger();
        final RateestModule module = RateestModule.getInstance();
        version = module.doGetVersion();
    }

    /**
     * Built without a Looper argument, so it binds to the looper of the thread that constructs the
     * controller; stop handling runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Lock object for every start, stop and stop report, and holder of the native start result,
     * which is reset after each stop.
     */
    private final SlotTracker rateState = new SlotTracker();
    private final RateestModule module;
    private final StmtLogSetting logSetting;
    private final Logger2 logger;
    private final int limit = 8;

    public RateestController(final Logger2 logger, final StmtLogSetting logSetting) {
        this.module = RateestModule.getInstance();
        this.logSetting = logSetting;
        this.logger = logger;
    }

    /**
     * The module keeps callbacks in a HashSet, and this class does not override equals, so
     * registering twice subscribes once.
     */
    public void register() {
        module.addCallback(this);
    }

    /**
     * The callback is removed before the native stop, so stop events the module fires after this
     * point no longer reach this controller.
     */
    public void unregister() {
        synchronized (rateState) {
            module.removeCallback(this);
            module.doStopRateEst();
            rateState.reset();
        }
    }

    /**
     * Unlike unregister, this keeps the subscription, so a later start is still followed by stop
     * reports.
     */
    public void stop() {
        synchronized (rateState) {
            module.doStopRateEst();
            rateState.reset();
        }

    }

    /**
     * Moves stop handling from the module's calling thread onto the handler's thread.
     */
    private class StopNotifier implements Runnable {

        private final long timestamp;
        private final int status;

        public StopNotifier(final long timestamp, final int status) {
            this.timestamp = timestamp;
            this.status = status;
        }

        @Override
        public void run() {
            synchronized (rateState) {
                // Only an event whose status matches the value stored by startRateEst is reported.
                // The reset happens under the same lock, so a concurrent start cannot interleave
                // with the report.
                if (rateState.matches(status)) {
                    logger.debug("Rateest Stopped. status=" + timestamp);
                    onStopped(timestamp);
                    rateState.reset();
                }
            }
        }

    }

    @Override
    public void onStop(long timestamp, int status) {
        // The module calls this while holding its callback-set lock; posting keeps that call
        // short.
        handler.post(this.new StopNotifier(timestamp, status));
    }

    /**
     * Empty hook for subclasses. It is called on the handler's thread with the rateState lock
     * held.
     */
    protected void onStopped(long timestamp) {

    }

    /**
     * A run still marked active is stopped first, and the native return code is then stored so
     * that later stop events can be matched against it.
     */
    public void startRateEst(RateestConfig Config, int LogLevel, int TestMode) {

        synchronized (rateState) {
            if (rateState.isActive()) {
                module.doStopRateEst();
            }
            int ret = module.doStartRateEst(Config, LogLevel, TestMode);
            rateState.setValue(ret);
        }
    }

    /**
     * Returns the absolute path of a folder named by the current time, inside the estimation log
     * folder, and creates both folders as needed. If mkdirs fails, it logs the error and returns
     * an empty string.
     */
    private String createLogDir() {
        String path = "";
        try {
            final File appLogDir = new File(logSetting.getDirPath(), StmtLogSetting.OPUS_EST_LOG_DIR);
            if (!appLogDir.exists()) {
                if (!appLogDir.mkdirs()) {
                    throw new IOException("create dir failed");
                }
            }

            final String dirPatternFormat = "yyyyMMddHHmmss";
            final File pid = new File(appLogDir.getAbsolutePath(),
                    DateUtils.formatNow(dirPatternFormat));
            if (!pid.exists()) {
                if (!pid.mkdirs()) {
                    throw new IOException("create dir failed");
                }
            }
            path = pid.getAbsolutePath();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return path;
    }

    /**
     * Passes fixed level and test-mode arguments. The level and mode chosen from the log setting
     * reach the native side only inside the config.
     */
    private void startDefault(final RateestConfig Config) {
        int LogLevel = 1;
        int TestMode = 0;

        startRateEst(Config, LogLevel, TestMode);
    }

    /**
     * Expects a seed of at least 8 characters. start parses those same trailing 8 digits as the
     * send SSRC, so a 40-digit credential yields a 32-digit key string before hex decoding.
     */
    private byte[] createCipherKey(String seed) {
        String str_key;
        byte[] KeyBytes = new byte[0];

        // the key is the seed without its last 8 hex digits
        str_key = seed.substring(0, seed.length() - 8);
        logger.debug("Rate Estimation createCipherKey Got SRTP SEED seed length:" + seed.length());
        logger.debug("Rate Estimation createCipherKey Got SRTP key key length:" + str_key.length());

        KeyBytes = HexUtils.hexToBytes(str_key);

        return KeyBytes;
    }

    /* Config Parameter Set from RateEstSetting */
    public boolean start(final RateEstSetting config) {
        // Always returns true. A folder failure is only logged, and the native result is kept in
        // rateState rather than returned.
        RateestConfig Config = new RateestConfig();
        Config.mRemoteAddr = config.getAddress();

        //Link0
        Config.mLink = 1;

        // Replaces the slot the constructor filled, so link 0 starts from fresh SRTP defaults; the
        // second link keeps its constructor defaults.
        Config.mLinkParams[0] = new RateestLinkParam();

        // Local ports take the automatic value, and remote RTCP is based on the remote RTP port,
        // overriding the hole-punching defaults of RateestLinkParam.
        Config.mLinkParams[0].mLocalRtpPort = RateestLinkParam.LOCAL_RTP_PORT_AUTO_AVAILABLE;
        Config.mLinkParams[0].mLocalRtcpPort = RateestLinkParam.LOCAL_RTCP_PORT_AUTO_AVAILABLE;
        Config.mLinkParams[0].mRemoteRtpPort = (int) config.getPort();
        Config.mLinkParams[0].mRemoteRtcpPort = RateestLinkParam.REMOTE_RTCP_PORT_BASED_RTP;

        // SSRC
        logger.debug("Rate Estimation credential set=" + !DateUtils.isNullOrEmpty(config.getSecurityCredential()));
        // A missing credential, or one shorter than 8 characters, gives SSRC 0 both ways.
        // Otherwise the last 8 hex digits become the send SSRC and the receive SSRC is one more: a
        // credential ending in "0000000a" gives 10 and 11. Non-hex digits there make parseLong
        // throw out of start.
        if (DateUtils.isNullOrEmpty(config.getSecurityCredential()) || config.getSecurityCredential().length() < 8) {
            Config.mLinkParams[0].mSndSsrc = 0;
            Config.mLinkParams[0].mRcvSsrc = 0;
        } else {
            int length = config.getSecurityCredential().length();
            Config.mLinkParams[0].mSndSsrc =
                    Long.parseLong(config.getSecurityCredential().substring(length - 8, length), 16);
            Config.mLinkParams[0].mRcvSsrc = Config.mLinkParams[0].mSndSsrc + 1;
        }

        logger.info("Rate Estimation Send SSRC = " + Config.mLinkParams[0].mSndSsrc +
                " Recv SSRC = " + Config.mLinkParams[0].mRcvSsrc);

        // Each SRTP suite sets matching cipher and auth codes for RTP and RTCP in both directions,
        // with both keys built from the same credential. The default case sets null codes only on
        // the send side; the receive side already has them from RateestSrtpParam's defaults, and
        // both keys stay empty.
        switch (CipherSuite.fromCipherName(config.getCipherType())) {
            case SRTP_CIPHER_AES128_SHA:
                logger.info("Rate Estimation SRTP AES128_SHA");
                Config.mLinkParams[0].mSndSrtpPrm.mRtpCipher = RateestSrtpParam.RTP_AES128_IN_COUNTER_MODE;
                Config.mLinkParams[0].mSndSrtpPrm.mRtpAuth = RateestSrtpParam.AUTH_HMAC_SHA1_TAG80BIT;
                Config.mLinkParams[0].mSndSrtpPrm.mRtcpCipher = RateestSrtpParam.RTCP_AES128_IN_COUNTER_MODE;
                Config.mLinkParams[0].mSndSrtpPrm.mRtcpAuth = RateestSrtpParam.AUTH_HMAC_SHA1_TAG80BIT;
                Config.mLinkParams[0].mRcvSrtpPrm.mRtpCipher = RateestSrtpParam.RTP_AES128_IN_COUNTER_MODE;
                Config.mLinkParams[0].mRcvSrtpPrm.mRtpAuth = RateestSrtpParam.AUTH_HMAC_SHA1_TAG80BIT;
                Config.mLinkParams[0].mRcvSrtpPrm.mRtcpCipher = RateestSrtpParam.RTCP_AES128_IN_COUNTER_MODE;
                Config.mLinkParams[0].mRcvSrtpPrm.mRtcpAuth = RateestSrtpParam.AUTH_HMAC_SHA1_TAG80BIT;

                Config.mLinkParams[0].mSndSrtpPrm.mKey = createCipherKey(config.getSecurityCredential());
                Config.mLinkParams[0].mRcvSrtpPrm.mKey = createCipherKey(config.getSecurityCredential());

                break;
            case SRTP_CIPHER_AES256_SHA:
                logger.info("Rate Estimation SRTP AES256_SHA");
                Config.mLinkParams[0].mSndSrtpPrm.mRtpCipher = RateestSrtpParam.RTP_AES256_IN_COUNTER_MODE;
                Config.mLinkParams[0].mSndSrtpPrm.mRtpAuth = RateestSrtpParam.AUTH_HMAC_SHA1_TAG80BIT;
                Config.mLinkParams[0].mSndSrtpPrm.mRtcpCipher = RateestSrtpParam.RTCP_AES256_IN_COUNTER_MODE;
                Config.mLinkParams[0].mSndSrtpPrm.mRtcpAuth = RateestSrtpParam.AUTH_HMAC_SHA1_TAG80BIT;
                Config.mLinkParams[0].mRcvSrtpPrm.mRtpCipher = RateestSrtpParam.RTP_AES256_IN_COUNTER_MODE;
                Config.mLinkParams[0].mRcvSrtpPrm.mRtpAuth = RateestSrtpParam.AUTH_HMAC_SHA1_TAG80BIT;
                Config.mLinkParams[0].mRcvSrtpPrm.mRtcpCipher = RateestSrtpParam.RTCP_AES256_IN_COUNTER_MODE;
                Config.mLinkParams[0].mRcvSrtpPrm.mRtcpAuth = RateestSrtpParam.AUTH_HMAC_SHA1_TAG80BIT;

                Config.mLinkParams[0].mSndSrtpPrm.mKey = createCipherKey(config.getSecurityCredential());
                Config.mLinkParams[0].mRcvSrtpPrm.mKey = createCipherKey(config.getSecurityCredential());

                break;
            case SRTP_CIPHER_AES256_SHA256:
                logger.info("Rate Estimation SRTP AES256_SHA256");
                Config.mLinkParams[0].mSndSrtpPrm.mRtpCipher = RateestSrtpParam.RTP_AES256_IN_COUNTER_MODE;
                Config.mLinkParams[0].mSndSrtpPrm.mRtpAuth = RateestSrtpParam.AUTH_HMAC_SHA256_TAG128BIT;
                Config.mLinkParams[0].mSndSrtpPrm.mRtcpCipher = RateestSrtpParam.RTCP_AES256_IN_COUNTER_MODE;
                Config.mLinkParams[0].mSndSrtpPrm.mRtcpAuth = RateestSrtpParam.AUTH_HMAC_SHA256_TAG128BIT;
                Config.mLinkParams[0].mRcvSrtpPrm.mRtpCipher = RateestSrtpParam.RTP_AES256_IN_COUNTER_MODE;
                Config.mLinkParams[0].mRcvSrtpPrm.mRtpAuth = RateestSrtpParam.AUTH_HMAC_SHA256_TAG128BIT;
                Config.mLinkParams[0].mRcvSrtpPrm.mRtcpCipher = RateestSrtpParam.RTCP_AES256_IN_COUNTER_MODE;
                Config.mLinkParams[0].mRcvSrtpPrm.mRtcpAuth = RateestSrtpParam.AUTH_HMAC_SHA256_TAG128BIT;

                Config.mLinkParams[0].mSndSrtpPrm.mKey = createCipherKey(config.getSecurityCredential());
                Config.mLinkParams[0].mRcvSrtpPrm.mKey = createCipherKey(config.getSecurityCredential());

                break;
            default:
                logger.info("Rate Estimation SRTP NULL");
                Config.mLinkParams[0].mSndSrtpPrm.mRtpCipher = RateestSrtpParam.RTP_NULL_CIPHER;
                Config.mLinkParams[0].mSndSrtpPrm.mRtpAuth = RateestSrtpParam.AUTH_NULL;
                Config.mLinkParams[0].mSndSrtpPrm.mRtcpCipher = RateestSrtpParam.RTCP_NULL_CIPHER;
                Config.mLinkParams[0].mSndSrtpPrm.mRtcpAuth = RateestSrtpParam.AUTH_NULL;
                break;
        }
        Config.mWaitOpusStartMs = (int) config.getWaitStartMilliSeconds();
        Config.mMaxRate = (int) config.getMaxRate();
        Config.mMinRate = (int) config.getMinRate();
        Config.mStepBps = (int) config.getStepBps();
        Config.mChgIntvalMs = (int) config.getChangeIntervalMilliSeconds();
        // Elements are read through Number, so any numeric type works; a non-numeric element
        // throws ClassCastException.
        Config.mChkRate = new int[config.getCheckRateList().size()];
        for (int i = 0; i < Config.mChkRate.length; i++) {
            long rate = ((Number) config.getCheckRateList().get(i)).longValue();
            Config.mChkRate[i] = (int) rate;
        }
        Config.mRtpPacketSize = (int) config.getRtpPacketSize();
        Config.mCheckMs = (int) config.getCheckMilliSeconds();
        Config.mCongestionStop = config.isCongestionStop();
        Config.mCongestionStopMsec = (int) config.getCongestionStopMs();
        // An empty string when the folder could not be created.
        Config.mOpusLogfilePath = createLogDir();
        Config.mArcConfFile = config.getArcConfFullPath();
        Config.mOpusLogPrefix = "";
        // DEBUG selects the most verbose native log and the packet test mode, and INFO selects a
        // lower log level with the detail mode. Any other level turns both off.
        switch (logSetting.getLogLevel()) {
            case DEBUG:
                Config.mLogLevel = RateestConfig.RATE_EST_LOG_DEBUG;
                Config.mTestMode = RateestConfig.RATE_EST_TESTMODE_PACKET;
                break;
            case INFO:
                Config.mLogLevel = RateestConfig.RATE_EST_LOG_INFO;
                Config.mTestMode = RateestConfig.RATE_EST_TESTMODE_DETAIL;
                break;
            default:
                Config.mLogLevel = RateestConfig.RATE_EST_LOG_OFF;
                Config.mTestMode = RateestConfig.RATE_EST_TESTMODE_OFF;
                break;
        }

        logger.debug("Rateest Addr=" + Config.mRemoteAddr
                + " port=" + Config.mLinkParams[0].mRemoteRtpPort);
        logger.debug("Rateest MaxRate=" + Config.mMaxRate
                + " MinRate=" + Config.mMinRate);
        logger.debug("Rateest CongestionStop=" + Config.mCongestionStop
                + " MilliSec=" + Config.mCongestionStopMsec);

        // スレッドの優先度を変更
        int orgPriority = Process.getThreadPriority(0);
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        startDefault(Config);
        // スレッドの優先度を元に戻す
        Process.setThreadPriority(orgPriority);

        return true;
    }
}
