package packages;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.RecentlyNonNull;

/**
 * Helper class to retrieve some information about the available packages in
 * the system.
 */
public class PackageHelper {
    /**
     * Each call asks this context for its PackageManager again; nothing is cached.
     */
    private final Context context;

    public PackageHelper(@RecentlyNonNull Context context) {
        this.context = context;
    }

    /**
     * See {@link android.content.pm.PackageManager#checkPermission(String, String)}.
     * @param permName The name of the permission.
     * @param pkgName The name of the package.
     * @return {@link android.content.pm.PackageManager#PERMISSION_GRANTED} if the permission
     * is granted to the given package, or
     * {@link android.content.pm.PackageManager#PERMISSION_DENIED} otherwise.
     */
    public int checkPermission2(@RecentlyNonNull String permName, @RecentlyNonNull String pkgName) {
        // The PackageManager result is passed through unchanged.
        return context.getPackageManager().checkPermission(permName, pkgName);
    }

    /**
     * See {@link android.content.pm.PackageManager#getApplicationInfo(String, int)}
     * @param packageName The full name of an installed application.
     * @param flags Additional option flags.
     * @return A {@link android.content.pm.ApplicationInfo} containing information about the package.
     * @throws android.content.pm.PackageManager.NameNotFoundException
     */
    @RecentlyNonNull
    public ApplicationInfo getApplicationInfo2(@RecentlyNonNull String packageName, int flags)
      throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when no installed package has this name.
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    /**
     * Utility method to get application label.
     *
     * @param packageName package name of application.
     * @return the corresponding application's label.
     * @throws android.content.pm.PackageManager.NameNotFoundException
     */
    @RecentlyNonNull
    public CharSequence getApplicationLabel2(@RecentlyNonNull String packageName)
      throws PackageManager.NameNotFoundException {
        // The lookup uses flags 0 and throws NameNotFoundException for an unknown package before
        // any label is read.
        return context.getPackageManager().getApplicationLabel(
          context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    /**
     * See {@link android.content.pm.PackageManager#getPackageInfo(String, int)}.
     *
     * @param packageName The full name of an installed application.
     * @param flags Additional option flags.
     * @return A PackageInfo object for the given packageName
     * @throws android.content.pm.PackageManager.NameNotFoundException
     */
    @RecentlyNonNull
    public PackageInfo getPackageInfo2(@RecentlyNonNull String packageName, int flags)
      throws PackageManager.NameNotFoundException {
        // The flags select which optional parts of the PackageInfo are filled in.
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }
}
