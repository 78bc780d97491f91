/*
 * Static helpers read device properties from android.os.Build and produce a device ID, persisting
 * the ID and the model name in GlobalDataStore. getDeviceInfo joins manufacturer, model, hardware,
 * ABI list, OS release and SDK level into one string by calling the other getters. getDeviceId
 * either derives the ID from ANDROID_ID or reuses a stored ID, generating and saving one when none
 * is stored. init records the current model name so the stored value follows the device.
 */
package device.info;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import app.util.Md5HexUtils;
import app.util.MetadataIdProvider;
import appconfig.GlobalDataStore;

import java.util.Arrays;
import java.util.List;

import jp.co.draratro.promobile.zero.common.data.classes.Key;

import logging.Logger2;
import logging.LoggerProvider;

/**
 * 本体情報
 */
public final class DeviceInfo {

    private static DeviceInfo instance;
    private static final Logger2 logger = LoggerProvider.getLogger(DeviceInfo.class);

    private DeviceInfo() {
    }

    /**
     * サポートしているABI
     * @return サポートしているABI
     */
    public static List<String> getSupportedAbis() {
        // Build.SUPPORTED_ABIS lists ABIs in preference order, and the returned list keeps that
        // order.
        return Arrays.asList(Build.SUPPORTED_ABIS);
    }

    /**
     * デバイスID取得
     *
     * @return デバイスID
     */
    public static String getDeviceId(final Context context, final boolean isAndroidIdUsed, final boolean isInstalled) {
        final String deviceId;
        // On this path the ID is always recomputed as "A" plus the uppercase MD5 hex of ANDROID_ID
        // and overwrites any stored ID; isInstalled is ignored here.
        if (isAndroidIdUsed) {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceId = "A" + Md5HexUtils.md5(androidId, Md5HexUtils.HexCase.UPPER_CASE);

            GlobalDataStore.putGlobalData(Key.DEVICE_ID, deviceId);
        } else {
            if (isInstalled) {
                // 保存済みのデバイスIDをクリアして新たに生成させる
                GlobalDataStore.removeGlobalData(Key.DEVICE_ID);
            }

            // 保存済みのデバイスIDがあれば再利用する
            final Key key = Key.DEVICE_ID;
            // The "" default makes a missing entry fall into the generation branch below, and the
            // cast assumes the stored value is a String.
            deviceId = (String) GlobalDataStore.getGlobalData(key, "");
            if (deviceId.isEmpty()) {
                // The new ID is stored before returning, so a later call with isInstalled false
                // returns this same value instead of generating again.
                final String newDeviceId = "A" + MetadataIdProvider.generateId();

                GlobalDataStore.putGlobalData(key, newDeviceId);

                return newDeviceId;
            }
        }
        return deviceId;
    }

    /**
     * ハードウェア情報取得
     *
     * @return ハードウェア情報
     */
    public static String getHardware() {
        return Build.HARDWARE;
    }

    /**
     * メーカー名取得
     *
     * @return メーカー名
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * 本体情報取得
     *
     * @return 本体情報
     */
    public static String getDeviceInfo() {
        // The ABI list prints in List form, e.g. "ArchitectureList: [arm64-v8a, armeabi-v7a]", and
        // the SDK level is the integer API level.
        final String s = "Manufacturer: " + getManufacturer() + ", " +
            "Model: " + getModel() + ", " +
            "Hardware: " + getHardware() + ", " +
            "ArchitectureList: " + getSupportedAbis() + ", " +
            "OS Version: " + getOsVersion() + ", " +
            "SDK Version: " + Build.VERSION.SDK_INT;
        return s;
    }

    /**
     * モデル名取得
     *
     * @return モデル名
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * OSバージョン取得
     *
     * @return OSバージョン
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 本クラスの初期化処理
     */
    public static void init() {
        instance = new DeviceInfo();

        // デバイス情報
        final Key modelNameKey = Key.DEVICE_MODEL_NAME;
        final String model = (String) GlobalDataStore.getGlobalData(modelNameKey, "");
        // The model is written when nothing is stored or when it differs other than by letter
        // case; a stored "pixel 7" against "Pixel 7" is left as is.
        if (model.isEmpty() || !model.equalsIgnoreCase(DeviceInfo.getModel())) {
            GlobalDataStore.putGlobalData(modelNameKey, DeviceInfo.getModel());
        }
    }
}
