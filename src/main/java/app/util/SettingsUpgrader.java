package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.RegionData;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Versions and agreements kept across app updates. A version is the app's versionCode; the
 * settings upgrade steps themselves run in PermissionFragment, from the last executed version up
 * to the current one.
 */
public final class SettingsUpgrader {

    private static final Logger2 LOG = LoggerFactory.getLogger(SettingsUpgrader.class);

    private SettingsUpgrader() {
    }

    /**
     * The versionCode of the installed app, or 0 when the package cannot be read.
     */
    public static int getCurrentVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.error(e.getMessage(), e);
            return 0;
        }
    }

    public static int getCurrentExecuteVersion(Context context) {
        return getCurrentVersion(context);
    }

    /**
     * The version whose upgrade steps last completed; 0 when none has run yet.
     */
    public static int getLastExecutedVersion() {
        return (Integer) GlobalDataStore.getGlobalData(Key.LAST_EXECUTED_VERSION, 0);
    }

    public static int getLastExecuteVersion() {
        return getLastExecutedVersion();
    }

    /**
     * Records the current version as executed, once every upgrade step has run.
     */
    public static void saveExecuteVersion(Context context) {
        GlobalDataStore.putGlobalData(Key.LAST_EXECUTED_VERSION, getCurrentVersion(context));
    }

    /**
     * Logs the stored and the current version at start. Returns true when upgrade steps are
     * pending; they run on the permission screen.
     */
    public static boolean checkUpgrade(Context context) {
        int lastExecutedVersion = getLastExecutedVersion();
        int currentVersion = getCurrentVersion(context);
        LOG.info("checkUpgrade lastExecutedVersion=" + lastExecutedVersion + " currentVersion=" + currentVersion);
        return currentVersion > lastExecutedVersion;
    }

    /**
     * The EULA counts as agreed once an agreement has been stored.
     */
    public static boolean isEulaAgreed(Context context) {
        return GlobalDataStore.hasData(Key.EULA_AGREED_VERSION);
    }

    /**
     * Stores the agreement with the app version it was given for.
     */
    public static void saveEulaVersion(Context context) {
        GlobalDataStore.putGlobalData(Key.EULA_AGREED_VERSION, getCurrentVersion(context));
    }

    /**
     * Stores the privacy policy agreement with the app version it was given for.
     */
    public static void savePrivacyPolicyAgreed(Context context) {
        GlobalDataStore.putGlobalData(Key.PRIVACY_POLICY_AGREED_VERSION, getCurrentVersion(context));
    }

    public static void setSelectedRegion(RegionData region) {
        GlobalDataStore.putGlobalData(Key.SELECT_AREA_EULA, region);
    }

    public static RegionData getSelectedRegion() {
        return (RegionData) GlobalDataStore.getGlobalData(Key.SELECT_AREA_EULA, null);
    }
}
