/*
 * Lists the supported login types, each with an auth type string, an auth code key and a username
 * label. getLoginMode maps an auth type string back to its constant.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(prefix = "m")
public enum LoginMode {
    SONY_ID("sony_id", "auth_code", "[sony-id]"),
    PRO_ID("pro_id", "code", "[pro-id]");

    @Getter private final String mAuthType;
    @Getter private final String mAuthCodeKey;
    @Getter private final String mAuthUsername;

    LoginMode(String authType, String authCodeKey, String authUsername) {
        this.mAuthType = authType;
        this.mAuthCodeKey = authCodeKey;
        this.mAuthUsername = authUsername;
    }

    /**
     * Searches the constants in declaration order and returns null when no auth type matches,
     * including for a null argument.
     */
    public static LoginMode getLoginMode(String authType) {
        for (LoginMode loginMode : LoginMode.values()) {
            if (loginMode.getAuthType().equals(authType)) {
                return loginMode;
            }
        }
        return null;
    }
}
