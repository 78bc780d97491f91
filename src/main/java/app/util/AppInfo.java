/*
 * Reads the app's own package record to build a log line naming it.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppInfo {

    private AppInfo() {
    }

    /**
     * One log line naming the app: package, version name and version code.
     */
    public static String describe(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return "App: " + info.packageName + " version " + info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // Without a package record, the line drops the version and keeps only the package
            // name.
            return "App: " + context.getPackageName();
        }
    }
}
