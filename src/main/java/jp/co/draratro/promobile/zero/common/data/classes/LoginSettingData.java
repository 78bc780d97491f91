/*
 * Serializable login settings with Lombok-generated constructors, accessors, equals, hashCode and
 * toString. On top of these it adds a copy constructor, a completeness check, port parsing, and a
 * field-by-field comparison that logs both objects.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import java.io.Serializable;

import logging.Logger2;
import logging.LoggerFactory;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString
@Getter
@Setter
public class LoginSettingData implements Serializable {
    /**
     * Used only by confirmIfSameData to log both objects, and toString leaves out the password.
     */
    private static final Logger2 log = LoggerFactory.getLogger(LoginSettingData.class);

    private static final long serialVersionUID = 1L;

    /**
     * Sentinel returned by getPortInt when port is empty.
     */
    public static final int PORT_ERROR_EMPTY = -1;

    private String userName = "";
    @ToString.Exclude
    private String password = "";
    private String hostName = "";
    private String displayName = "";
    /**
     * Default port as text, which getPortInt turns into 11500.
     */
    private String port = "11500";
    private boolean privateServer;
    private LoginMode loginMode = null;

    /**
     * Copies all seven fields by plain assignment.
     */
    public LoginSettingData(LoginSettingData loginSettingData) {
        userName = loginSettingData.userName;
        password = loginSettingData.password;
        hostName = loginSettingData.hostName;
        displayName = loginSettingData.displayName;
        port = loginSettingData.port;
        privateServer = loginSettingData.privateServer;
        loginMode = loginSettingData.loginMode;
    }

    /**
     * All string fields must be non-null here, since isEmpty is called on each. privateServer and
     * loginMode are not checked.
     */
    public boolean isValid() {
        return !hostName.isEmpty()
                && !userName.isEmpty()
                && !password.isEmpty()
                && !displayName.isEmpty()
                && !port.isEmpty();
    }

    public int getPortInt() {
        if (port.isEmpty()) {
            return PORT_ERROR_EMPTY;
        }

        // Throws NumberFormatException for non-numeric text such as "11x". There is no range
        // check, so "99999" returns 99999.
        return Integer.parseInt(port);
    }

    /**
     * check if same
     */
    public boolean confirmIfSameData(final LoginSettingData target) {
        log.info("org=" + toString());
        log.info("tmp=" + target.toString());

        // Compares like equals but ignores privateServer. target must be non-null, because it is
        // logged first.
        return hostName.equals(target.getHostName())
                && userName.equals(target.getUserName())
                && password.equals(target.getPassword())
                && displayName.equals(target.getDisplayName())
                && port.equals(target.getPort())
                && confirmIfSameDataLoginMode(target);
    }

    /**
     * check if same login mode
     */
    private boolean confirmIfSameDataLoginMode(final LoginSettingData target) {
        LoginMode targetMode = target.getLoginMode();
        if (targetMode == null && loginMode == null) {
            return true;
        }

        // Reached only when at least one side is non-null, so either one being null means a
        // mismatch. Otherwise the modes are compared by reference.
        if (target.getLoginMode() == null || loginMode == null) {
            return false;
        }

        return target.getLoginMode() == loginMode;
    }
}
