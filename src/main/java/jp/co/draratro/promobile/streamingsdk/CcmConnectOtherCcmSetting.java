/*
 * Holds the host, port, credentials, target id and connect mode for a connection to another
 * endpoint, plus a retry budget that callers use by calling incrementRetryCount and checking
 * canRetry. Both constructors start retryCount at zero, so a copy of a setting that has already
 * retried gets a fresh budget but keeps every other value. Lombok's equals and hashCode cover all
 * eight fields, retryCount included, so a copy equals its source only while the source's count is
 * still zero.
 */
package jp.co.draratro.promobile.streamingsdk;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode
class CcmConnectOtherCcmSetting {
    @Getter private String connectMode;
    @Getter @Setter private int retryMax;
    @Getter @Setter private int retryCount;
    @Getter @Setter private String host;
    @Getter @Setter private int port;
    @Getter @Setter private String user;
    @Getter @Setter private String pass;
    @Getter @Setter private String targetId;

    public CcmConnectOtherCcmSetting(String connectMode, int retryMax, String host, int port, String user, String pass, String targetId) {
        setConnectMode(connectMode);
        setRetryMax(retryMax);
        setRetryCount(0);
        setHost(host);
        setPort(port);
        setUser(user);
        setPass(pass);
        setTargetId(targetId);
    }

    public CcmConnectOtherCcmSetting(CcmConnectOtherCcmSetting setting) {
        setConnectMode(setting.getConnectMode());
        setRetryMax(setting.retryMax);
        setRetryCount(0);
        setHost(setting.getHost());
        setPort(setting.getPort());
        setUser(setting.getUser());
        setPass(setting.getPass());
        setTargetId(setting.getTargetId());
    }

    /**
     * connectMode has only a Lombok getter, so this hand-written setter is the one way to change
     * it after construction.
     */
    public void setConnectMode(String connectMode) {
        this.connectMode = connectMode;
    }

    public void incrementRetryCount() {
        this.retryCount++;
    }

    /**
     * A negative retryMax blocks every retry. A positive one allows that many: retryMax 3 gives
     * true for counts 0, 1 and 2 and false from 3 on.
     */
    public boolean canRetry() {
        if (retryMax < 0) {
            return false;
        }

        // zero means unlimited retries
        if (retryMax == 0) {
            return true;
        }

        return retryCount < retryMax;
    }

    @Override
    public String toString() {
        return "CcmConnectOtherCcmSetting(mConnectMode=" + getConnectMode() + ", mRetryMax=" + getRetryMax()
                + ", mRetryCount=" + getRetryCount() + ", mHost=" + getHost() + ", mPort=" + getPort()
                + ", mUser=" + getUser() + ", mPass=" + getPass() + ", mTargetId=" + getTargetId() + ")";
    }

}
