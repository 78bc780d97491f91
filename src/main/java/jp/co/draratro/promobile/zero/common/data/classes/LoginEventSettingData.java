/*
 * Holds what was entered on the event login screen (display name, refresh token, event id and
 * name) so it can be serialized, checked and compared with another copy. Every field defaults to
 * an empty string, so an instance made with the no-argument constructor is not valid until a
 * display name is set.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import java.io.Serializable;

import logging.Logger2;
import logging.LoggerProvider;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Event Login画面入力済みデータ
 */
@EqualsAndHashCode
@ToString(exclude = "refreshToken")
public class LoginEventSettingData implements Serializable {
    private static final Logger2 log = LoggerProvider.getLogger(LoginEventSettingData.class);

    private static final long serialVersionUID = 1L;

    /** Display Name */
    @Getter @Setter private String displayName = "";

    /** Refresh Token */
    @Getter @Setter private String refreshToken = "";

    /** Event Id */
    @Getter @Setter private String eventId = "";

    /** Event Name */
    @Getter @Setter private String eventName = "";

    public LoginEventSettingData() {}

    public LoginEventSettingData(String displayName, String refreshToken, String eventId, String eventName) {
        this.displayName = displayName;
        this.refreshToken = refreshToken;
        this.eventId = eventId;
        this.eventName = eventName;
    }

    /**
     * データが正しいかチェック
     *
     * @return true: 正しい false：正しくない
     */
    public boolean isValid() {
        // Validity depends only on the display name; the token and event fields may be empty.
        return !displayName.isEmpty();
    }

    /**
     * データが同じか判定
     *
     * @param data 比較対象data
     * @return  true: 一致 false：不一致
     */
    public boolean confirmIfSameData(LoginEventSettingData data) {
        // Both sides are logged through toString, which leaves out the refresh token; data must be
        // non-null.
        log.info("org=" + this.toString());
        log.info("tmp=" + data.toString());
        // Fields are compared one at a time and the first mismatch returns false, so the result is
        // true only when all four fields are equal.
        if (!displayName.equals(data.getDisplayName())) {
            return false;
        } else if (!refreshToken.equals(data.getRefreshToken())) {
            return false;
        } else if (!eventId.equals(data.getEventId())) {
            return false;
        } else {
            return eventName.equals(data.getEventName());
        }
    }
}
