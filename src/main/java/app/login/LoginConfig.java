/*
 * Maps the login destination stored in GlobalDataStore under LOGIN_CONNECT_TO to what the
 * streaming login needs for it: the LoginSettingData, the TLS certificate list, the CCM protocol
 * version and whether tokens are present. Each public method reads the destination afresh through
 * getConnectDestination, so after setConnectDestination every later call follows the new value.
 * The switch statements need a stored destination: a null one throws NullPointerException, while
 * checkDestination and getDestinationStatus report E_UNSELECTED instead. For M2_LIVE the settings
 * also depend on Tokens and EventDetail read from the same global store.
 */
package app.login;

import android.content.Context;

import app.util.AppConfig;
import app.util.CertificateStores;
import app.util.StringUtils;
import appconfig.GlobalDataStore;

import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;

import jp.co.draratro.promobile.streamingsdk.StmtCertificate;
import jp.co.draratro.promobile.streamingsdk.StmtConnectSetting;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.EventDetail;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.LoginSettingData;
import jp.co.draratro.promobile.zero.common.data.classes.Tokens;

import logging.Logger;
import logging.LoggerFactory;

/**
 * ログインに関する各種設定を扱うクラス。
 */
public final class LoginConfig {
    private static final Logger logger = LoggerFactory.getLogger(LoginConfig.class);
    private static LoginConfig instance;

    /**
     * Outcome of checkDestination: OK for a recognised destination, otherwise the reason it cannot
     * be used.
     */
    public enum ConnectCheckResult {
        /** すべてOK */
        OK,
        /** 接続先が未選択 */
        E_UNSELECTED,
        /** 接続先がH.265未対応 */
        E_UNSUPPORTED_H265,
    }

    private LoginConfig() {
    }

    /**
     * 現在の接続先に応じたログイン設定を生成します。
     * @return 生成した設定。該当する接続先がなければnull。
     */
    public static LoginSettingData getLoginSettingData() {
        // Stays null for a destination with no case here. RX_STATION and C3_PORTAL take their
        // stored per-destination settings as they are, while M2_LIVE overlays host and credentials
        // from Tokens and EventDetail and yields null if either is absent.
        LoginSettingData result = null;
        Tokens tokens;
        EventDetail eventDetail;
        switch (LoginConfig.getConnectDestination()) {
            case C3_PORTAL:
            case RX_STATION:
                result = LoginConfig.getDefaultSettings();
                break;
            case M2_LIVE:
                tokens = (Tokens) GlobalDataStore.getGlobalData(Key.TOKENS, null);
                eventDetail = (EventDetail) GlobalDataStore.getGlobalData(Key.EVENT_DETAIL, null);
                result = LoginConfig.createLiveSettings(tokens, eventDetail);
                break;
        }
        return result;
    }

    /**
     * ログイン時のTLS通信で用いる証明書のリストを返す。
     * @param context アセットからKeyStoreを読み込むために使う。
     * @return 証明書のリスト。なおエラー時もリストが返る。
     */
    public static ArrayList<StmtCertificate> getCertificates(Context context) {
        // A destination with no case here yields an empty list, and a failed custom store load
        // still returns the list, so callers get a list rather than null.
        ArrayList<StmtCertificate> certificates = new ArrayList<>();
        switch (LoginConfig.getConnectDestination()) {
            case RX_STATION:
                // RX_STATION trusts the system store first and may add one custom KeyStore from
                // the app assets, giving one or two entries.
                certificates.add(new StmtCertificate(StmtCertificate.CertType.SystemCert));

                // カスタム証明書のファイル名が設定されている場合のみ追加
                String customCertName = AppConfig.getInstance().getCaCertFilename();
                if (!StringUtils.isEmpty(customCertName)) {
                    try {
                        KeyStore customCert = CertificateStores.loadKeyStore(context.getAssets().open(customCertName));
                        certificates.add(new StmtCertificate(StmtCertificate.CertType.CustomCert, customCert));
                    } catch (IOException e) {
                        // An IOException from opening or loading the asset is only logged, and the
                        // returned list then holds just the system certificate.
                        logger.error(e.getMessage(), e);
                    }
                }
                break;
            case M2_LIVE:
                certificates.add(new StmtCertificate(StmtCertificate.CertType.SystemCert));
                break;
            case C3_PORTAL:
                // C3_PORTAL adds an entry of CertType.None, so its list still has one element
                // rather than none.
                certificates.add(new StmtCertificate(StmtCertificate.CertType.None));
                break;
        }
        return certificates;
    }

    /**
     * 現在の接続先を返す。
     * @return 接続先の指定で選択したもの
     */
    public static ConnectParam.Destination getConnectDestination() {
        return (ConnectParam.Destination) GlobalDataStore.getGlobalData(Key.LOGIN_CONNECT_TO, null);
    }

    /**
     * 接続先に紐づいた設定値のコピーを取得する
     * @return 新しい設定のインスタンス
     */
    public static LoginSettingData getDefaultSettings() {
        // Each destination reads its own key with the matching AppConfig initial settings as the
        // second argument, and wraps the result in a new LoginSettingData so the caller gets a new
        // instance rather than the stored object.
        LoginSettingData result = null;
        switch (LoginConfig.getConnectDestination()) {
            case RX_STATION:
                result = new LoginSettingData((LoginSettingData) GlobalDataStore.getGlobalData(Key.LOGIN_SETTING_DATA_RX, AppConfig.getInstance().getInitialLoginSettingDataRx()));
                break;
            case C3_PORTAL:
                result = new LoginSettingData((LoginSettingData) GlobalDataStore.getGlobalData(Key.LOGIN_SETTING_DATA, AppConfig.getInstance().getInitialLoginSettingData()));
                break;
            case M2_LIVE:
                result = new LoginSettingData((LoginSettingData) GlobalDataStore.getGlobalData(Key.LOGIN_SETTING_DATA_M2L, AppConfig.getInstance().getInitialLoginSettingDataM2L()));
                break;
        }
        return result;
    }

    /**
     * M2Live向け接続情報を構築
     * @param tokens 認証トークン
     * @param eventDetailInfo イベント詳細
     * @return 生成された値。引数が不足しているor現在の接続先がM2Liveでない場合はnull
     */
    public static LoginSettingData createLiveSettings(Tokens tokens, EventDetail eventDetailInfo) {
        // Only M2_LIVE with both arguments non-null produces settings. Example: tokens present but
        // eventDetailInfo null returns null without reading the stored settings.
        LoginSettingData result = null;
        switch (LoginConfig.getConnectDestination()) {
            case M2_LIVE:
                if (tokens != null && eventDetailInfo != null) {
                    result = new LoginSettingData((LoginSettingData) GlobalDataStore.getGlobalData(Key.LOGIN_SETTING_DATA_M2L, AppConfig.getInstance().getInitialLoginSettingDataM2L()));
                    // Host comes from the event's CCM address, the user name from the login mode,
                    // and the access token serves as the password, replacing those values from the
                    // stored M2L settings.
                    result.setHostName(eventDetailInfo.getCcmAddress());
                    result.setUserName(tokens.getLoginMode().getAuthUsername());
                    result.setPassword(tokens.getAccessToken());
                    result.setLoginMode(tokens.getLoginMode());
                }
                break;
        }
        return result;
    }

    /**
     * 接続先に応じたCCMバージョンを返す
     * @return 接続先のCCMバージョン。該当しなければnull
     */
    public static StmtConnectSetting.CcmVersion getCcmVersion() {
        // RX_STATION and C3_PORTAL share V3 and M2_LIVE uses V4_1_1; any other destination returns
        // null.
        StmtConnectSetting.CcmVersion result = null;
        switch (LoginConfig.getConnectDestination()) {
            case RX_STATION:
            case C3_PORTAL:
                result = StmtConnectSetting.CcmVersion.V3;
                break;
            case M2_LIVE:
                result = StmtConnectSetting.CcmVersion.V4_1_1;
                break;
        }
        return result;
    }

    /**
     * インスタンスを生成します。
     */
    public static void initialize() {
        instance = new LoginConfig();
    }

    /**
     * 現在の接続先を確認
     * @return 現在の接続先の妥当性：OK、または各NG理由
     */
    public static ConnectCheckResult getDestinationStatus() {
        return checkDestination(LoginConfig.getConnectDestination());
    }

    /**
     * 与えた接続先の妥当性を判定する
     * @param destination 判定する接続先
     * @return 指定した接続先の妥当性：OK、または各NG理由
     */
    public static ConnectCheckResult checkDestination(final ConnectParam.Destination destination) {
        ConnectCheckResult status = ConnectCheckResult.OK;

        // The null test comes first because switching on a null enum throws NullPointerException;
        // null and any constant other than the three listed give E_UNSELECTED.
        if (destination == null) {
            status = ConnectCheckResult.E_UNSELECTED;
        } else {
            switch (destination) {
                case C3_PORTAL:
                case RX_STATION:
                case M2_LIVE:
                    // OK
                    break;
                default:
                    status = ConnectCheckResult.E_UNSELECTED;
                    break;
            }
        }

        return status;
    }

    /**
     * この接続先で機能を使うに必要なトークンがあるかを供する
     * @return トークンなどがあればtrue
     */
    public static boolean hasTokens() {
        // Only M2_LIVE depends on tokens; the other destinations return false even when tokens are
        // stored.
        boolean result = false;
        switch(getConnectDestination()) {
            case M2_LIVE:
                if ((Tokens)GlobalDataStore.getGlobalData(Key.TOKENS,null) != null) {
                    result = true;
                }
                break;
            case C3_PORTAL:
            case RX_STATION:
            default:
                break;
        }
        return result;
    }

    /**
     * 接続先を保存する。現在と同じ場合は何もしない。
     * @param connectTo 新しい接続先
     */
    public static void setConnectDestination(ConnectParam.Destination connectTo) {
        // Enum constants are singletons, so != compares correctly; an unchanged destination,
        // including null over null, skips the write.
        if (LoginConfig.getConnectDestination() != connectTo) {
            GlobalDataStore.putGlobalData(Key.LOGIN_CONNECT_TO, connectTo);
        }
    }
}
