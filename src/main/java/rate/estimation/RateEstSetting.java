/*
 * Holds one set of rate estimation parameters: seventeen values fixed at construction plus a
 * configuration directory and file name that setters can change. The copy constructor duplicates
 * another instance and gives the copy its own checkRateList. equals, hashCode and toString cover
 * all nineteen fields, and getArcConfFullPath joins the two mutable ones into a path.
 */
package rate.estimation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RateEstSetting {
    private final  boolean enabled;
    private final  String estimationType;
    private final  String address;
    private final  long port;
    private final  String cipherType;
    private final  String securityCredential;
    private final  long maxRate;
    private final  long minRate;
    private final  long waitStartMilliSeconds;
    private final  long rtpPacketSize;
    private final  long changeIntervalMilliSeconds;
    private final  long checkMilliSeconds;
    private final  long stepBps;
    /**
     * Raw list. The first constructor keeps the caller's list as given, and getCheckRateList hands
     * out this same object. Changes through either reference show up here and in equals and
     * hashCode.
     */
    private final  List checkRateList;
    private final  boolean congestionStop;
    private final  long congestionStopMs;
    private final  String version;
    /**
     * The first constructor does not set this field or arcConfFile, so both stay null until their
     * setters run. Changing either later changes the results of equals and hashCode.
     */
    private String arcConfDirPath;
    private String arcConfFile;

    /**
     * Stores each argument as given, without checks. The two configuration-path fields start null.
     */
    public RateEstSetting(boolean enabled, String estimationType, String address, long port, String cipherType, String securityCredential, long maxRate, long minRate, long waitStartMilliSeconds, long rtpPacketSize, long changeIntervalMilliSeconds, long checkMilliSeconds, long stepBps, List checkRateList, boolean congestionStop, long congestionStopMs, String version) {
        this.enabled = enabled;
        this.estimationType = estimationType;
        this.address = address;
        this.port = port;
        this.cipherType = cipherType;
        this.securityCredential = securityCredential;
        this.maxRate = maxRate;
        this.minRate = minRate;
        this.waitStartMilliSeconds = waitStartMilliSeconds;
        this.rtpPacketSize = rtpPacketSize;
        this.changeIntervalMilliSeconds = changeIntervalMilliSeconds;
        this.checkMilliSeconds = checkMilliSeconds;
        this.stepBps = stepBps;
        this.checkRateList = checkRateList;
        this.congestionStop = congestionStop;
        this.congestionStopMs = congestionStopMs;
        this.version = version;
    }

    /**
     * Copies all nineteen fields. Strings and list elements are shared, but checkRateList becomes
     * a new ArrayList, so later changes to the source list do not reach the copy. A null source
     * list makes addAll throw NullPointerException.
     */
    public RateEstSetting(RateEstSetting rateEstSetting) {
        this.enabled = rateEstSetting.isEstimationEnable();
        this.estimationType = rateEstSetting.getEstimationType();
        this.address = rateEstSetting.getAddress();
        this.port = rateEstSetting.getPort();
        this.cipherType = rateEstSetting.getCipherType();
        this.securityCredential = rateEstSetting.getSecurityCredential();
        this.maxRate = rateEstSetting.getMaxRate();
        this.minRate = rateEstSetting.getMinRate();
        this.waitStartMilliSeconds = rateEstSetting.getWaitStartMilliSeconds();
        this.rtpPacketSize = rateEstSetting.getRtpPacketSize();
        this.changeIntervalMilliSeconds = rateEstSetting.getChangeIntervalMilliSeconds();
        this.checkMilliSeconds = rateEstSetting.getCheckMilliSeconds();
        this.stepBps = rateEstSetting.getStepBps();
        ArrayList arrayList = new ArrayList();
        this.checkRateList = arrayList;
        arrayList.addAll(rateEstSetting.getCheckRateList());
        this.congestionStop = rateEstSetting.isCongestionStop();
        this.congestionStopMs = rateEstSetting.getCongestionStopMs();
        this.version = rateEstSetting.getVersion();
        this.arcConfDirPath = rateEstSetting.getArcConfDirPath();
        this.arcConfFile = rateEstSetting.getArcConfFile();
    }

    public String getAddress() {
        return this.address;
    }

    public void setArcConfDirPath(String arcConfDirPath) {
        this.arcConfDirPath = arcConfDirPath;
    }

    /**
     * A subclass can override this to refuse equality; equals calls it on the other object.
     */
    protected boolean canEqual(Object obj) {
        return obj instanceof RateEstSetting;
    }

    public String getArcConfDirPath() {
        return this.arcConfDirPath;
    }

    public void setArcConfFile(String arcConfFile) {
        this.arcConfFile = arcConfFile;
    }

    public String getArcConfFile() {
        return this.arcConfFile;
    }

    /**
     * Joins the two values through java.io.File. With directory "conf" and file "rate.txt" on a
     * Unix-like system, this gives "conf/rate.txt". A null directory yields the file name alone,
     * and a null file name throws NullPointerException.
     */
    public String getArcConfFullPath() {
        return new File(this.arcConfDirPath, this.arcConfFile).getPath();
    }

    public long getChangeIntervalMilliSeconds() {
        return this.changeIntervalMilliSeconds;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RateEstSetting)) {
            return false;
        }
        RateEstSetting rateEstSetting = (RateEstSetting) obj;
        // Asks the other side's canEqual so equality stays symmetric with subclasses. Fields are
        // then compared in declaration order, and the first mismatch returns false.
        if (!rateEstSetting.canEqual(this) || isEstimationEnable() != rateEstSetting.isEstimationEnable()) {
            return false;
        }
        String estimationType = getEstimationType();
        String estimationType2 = rateEstSetting.getEstimationType();
        // Reference fields compare null-safely: two nulls are equal, and a null and a non-null are
        // not.
        if (estimationType == null) {
            if (estimationType2 != null) {
                return false;
            }
        } else if (!estimationType.equals(estimationType2)) {
            return false;
        }
        String address = getAddress();
        String address2 = rateEstSetting.getAddress();
        if (address == null) {
            if (address2 != null) {
                return false;
            }
        } else if (!address.equals(address2)) {
            return false;
        }
        if (getPort() != rateEstSetting.getPort()) {
            return false;
        }
        String cipherType = getCipherType();
        String cipherType2 = rateEstSetting.getCipherType();
        if (cipherType == null) {
            if (cipherType2 != null) {
                return false;
            }
        } else if (!cipherType.equals(cipherType2)) {
            return false;
        }
        String securityCredential = getSecurityCredential();
        String securityCredential2 = rateEstSetting.getSecurityCredential();
        if (securityCredential == null) {
            if (securityCredential2 != null) {
                return false;
            }
        } else if (!securityCredential.equals(securityCredential2)) {
            return false;
        }
        // All seven long settings must match exactly.
        if (getMaxRate() != rateEstSetting.getMaxRate() || getMinRate() != rateEstSetting.getMinRate() || getWaitStartMilliSeconds() != rateEstSetting.getWaitStartMilliSeconds() || getRtpPacketSize() != rateEstSetting.getRtpPacketSize() || getChangeIntervalMilliSeconds() != rateEstSetting.getChangeIntervalMilliSeconds() || getCheckMilliSeconds() != rateEstSetting.getCheckMilliSeconds() || getStepBps() != rateEstSetting.getStepBps()) {
            return false;
        }
        List checkRateList = getCheckRateList();
        List checkRateList2 = rateEstSetting.getCheckRateList();
        // Lists are equal when they hold equal elements in the same order, per List.equals.
        if (checkRateList == null) {
            if (checkRateList2 != null) {
                return false;
            }
        } else if (!checkRateList.equals(checkRateList2)) {
            return false;
        }
        if (isCongestionStop() != rateEstSetting.isCongestionStop() || getCongestionStopMs() != rateEstSetting.getCongestionStopMs()) {
            return false;
        }
        String version = getVersion();
        String version2 = rateEstSetting.getVersion();
        if (version == null) {
            if (version2 != null) {
                return false;
            }
        } else if (!version.equals(version2)) {
            return false;
        }
        String arcConfDirPath = getArcConfDirPath();
        String arcConfDirPath2 = rateEstSetting.getArcConfDirPath();
        if (arcConfDirPath == null) {
            if (arcConfDirPath2 != null) {
                return false;
            }
        } else if (!arcConfDirPath.equals(arcConfDirPath2)) {
            return false;
        }
        String arcConfFile = getArcConfFile();
        String arcConfFile2 = rateEstSetting.getArcConfFile();
        if (arcConfFile == null) {
            if (arcConfFile2 != null) {
                return false;
            }
        } else if (!arcConfFile.equals(arcConfFile2)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Booleans add 79 for true and 97 for false, so enabled true gives a starting value of
        // 138. Each later field multiplies the running result by 59 before adding its own part.
        int result = 59 + (isEstimationEnable() ? 79 : 97);
        long port = getPort();
        // Each long folds its upper 32 bits into the lower ones by xor before the int cast.
        // Example: port 8080 contributes 8080, and port 2^32 + 5 contributes 5 xor 1 = 4.
        result = result * 59 + (int) (port ^ (port >>> 32));
        long maxRate = getMaxRate();
        result = result * 59 + (int) (maxRate ^ (maxRate >>> 32));
        long minRate = getMinRate();
        result = result * 59 + (int) (minRate ^ (minRate >>> 32));
        long waitStartMilliSeconds = getWaitStartMilliSeconds();
        result = result * 59 + (int) (waitStartMilliSeconds ^ (waitStartMilliSeconds >>> 32));
        long rtpPacketSize = getRtpPacketSize();
        result = result * 59 + (int) (rtpPacketSize ^ (rtpPacketSize >>> 32));
        long changeIntervalMilliSeconds = getChangeIntervalMilliSeconds();
        result = result * 59 + (int) (changeIntervalMilliSeconds ^ (changeIntervalMilliSeconds >>> 32));
        long checkMilliSeconds = getCheckMilliSeconds();
        result = result * 59 + (int) (checkMilliSeconds ^ (checkMilliSeconds >>> 32));
        long stepBps = getStepBps();
        result = result * 59 + (int) (stepBps ^ (stepBps >>> 32));
        // Primitives are hashed first and references after, an order unlike that of equals. The
        // order affects only the numeric result, since the same fields are covered.
        result = result * 59 + (isCongestionStop() ? 79 : 97);
        long congestionStopMs = getCongestionStopMs();
        result = result * 59 + (int) (congestionStopMs ^ (congestionStopMs >>> 32));
        String estimationType = getEstimationType();
        // A null reference field contributes 43 in place of its own hash.
        result = result * 59 + (estimationType == null ? 43 : estimationType.hashCode());
        String address = getAddress();
        result = result * 59 + (address == null ? 43 : address.hashCode());
        String cipherType = getCipherType();
        result = result * 59 + (cipherType == null ? 43 : cipherType.hashCode());
        String securityCredential = getSecurityCredential();
        result = result * 59 + (securityCredential == null ? 43 : securityCredential.hashCode());
        List checkRateList = getCheckRateList();
        result = result * 59 + (checkRateList == null ? 43 : checkRateList.hashCode());
        String version = getVersion();
        result = result * 59 + (version == null ? 43 : version.hashCode());
        String arcConfDirPath = getArcConfDirPath();
        result = result * 59 + (arcConfDirPath == null ? 43 : arcConfDirPath.hashCode());
        String arcConfFile = getArcConfFile();
        return result * 59 + (arcConfFile == null ? 43 : arcConfFile.hashCode());
    }

    public long getCheckMilliSeconds() {
        return this.checkMilliSeconds;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List getCheckRateList() {
        return this.checkRateList;
    }

    public String getCipherType() {
        return this.cipherType;
    }

    public long getCongestionStopMs() {
        return this.congestionStopMs;
    }

    public String getEstimationType() {
        return this.estimationType;
    }

    public long getMaxRate() {
        return this.maxRate;
    }

    public long getMinRate() {
        return this.minRate;
    }

    public long getPort() {
        return this.port;
    }

    public long getRtpPacketSize() {
        return this.rtpPacketSize;
    }

    public String getSecurityCredential() {
        return this.securityCredential;
    }

    public long getStepBps() {
        return this.stepBps;
    }

    public String getVersion() {
        return this.version;
    }

    @Override
    public String toString() {
        // Lists all nineteen fields in declaration order, each under its own label.
        return "RateEstSetting(mEstimationEnable=" + isEstimationEnable() + ", mEstimationType=" + getEstimationType() + ", mAddress=" + getAddress() + ", mPort=" + getPort() + ", mCipherType=" + getCipherType() + ", mSecurityCredential=" + getSecurityCredential() + ", mMaxRate=" + getMaxRate() + ", mMinRate=" + getMinRate() + ", mWaitStartMilliSeconds=" + getWaitStartMilliSeconds() + ", mRtpPacketSize=" + getRtpPacketSize() + ", mChangeIntevalMilliSeconds=" + getChangeIntervalMilliSeconds() + ", mCheckMilliSeconds=" + getCheckMilliSeconds() + ", mStepBps=" + getStepBps() + ", mCheckRateList=" + getCheckRateList() + ", mCongestionStop=" + isCongestionStop() + ", mCongestionStopMs=" + getCongestionStopMs() + ", mVersion=" + getVersion() + ", mArcConfDirPath=" + getArcConfDirPath() + ", mArcConfFile=" + getArcConfFile() + ")";
    }

    public long getWaitStartMilliSeconds() {
        return this.waitStartMilliSeconds;
    }

    public boolean isCongestionStop() {
        return this.congestionStop;
    }

    public boolean isEstimationEnable() {
        return this.enabled;
    }
}
