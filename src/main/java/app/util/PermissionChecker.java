package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runtime permissions the app asks for, each standing for one or more manifest permissions.
 */
public final class PermissionChecker {

    public enum Permission {
        CAMERA(Manifest.permission.CAMERA),
        MIC(Manifest.permission.RECORD_AUDIO),
        /** Granted when either the precise or the approximate location is. */
        LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        private final String[] manifestPermissions;

        Permission(String... manifestPermissions) {
            this.manifestPermissions = manifestPermissions;
        }
    }

    /**
     * OK: every permission granted. NG: at least one refused. ERROR: the result holds no answer
     * for a permission (the request was cancelled).
     */
    public enum Result {
        OK,
        NG,
        ERROR
    }

    private PermissionChecker() {
    }

    public static boolean hasPermissions(Context context, List<Permission> permissions) {
        for (Permission permission : permissions) {
            boolean granted = false;
            for (String name : permission.manifestPermissions) {
                granted |= ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
            }
            if (!granted) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when everything is granted already. Otherwise launches the request for all the
     * given permissions and returns false; the answer comes to the launcher's callback.
     */
    public static boolean requestPermissions(ActivityResultLauncher<String[]> launcher, List<Permission> permissions,
                                             Context context) {
        if (hasPermissions(context, permissions)) {
            return true;
        }
        List<String> names = new ArrayList<>();
        for (Permission permission : permissions) {
            for (String name : permission.manifestPermissions) {
                names.add(name);
            }
        }
        launcher.launch(names.toArray(new String[0]));
        return false;
    }

    /**
     * Judges the map of a permission request (manifest permission to granted) for the given
     * permissions.
     */
    public static Result checkResult(Map<String, Boolean> result, List<Permission> permissions) {
        Result judged = Result.OK;
        for (Permission permission : permissions) {
            boolean answered = false;
            boolean granted = false;
            for (String name : permission.manifestPermissions) {
                Boolean value = result.get(name);
                if (value != null) {
                    answered = true;
                    granted |= value;
                }
            }
            if (!answered) {
                return Result.ERROR;
            }
            if (!granted) {
                judged = Result.NG;
            }
        }
        return judged;
    }
}
