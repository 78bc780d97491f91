/*
 * Groups camera-related constants and enums: integer codes for camera status, mode selection,
 * controls and facing, plus enums for lens number, white balance, external input type and scene
 * mode. The private constructor prevents instantiation.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

public final class CameraParam {
    private CameraParam() {
        // NOP
    }

    /**
     * カメラステータスのキー定義値.
     */
    public static final int CAMERA_STATUS_TOUCH_FOCUS_FAILED = 0;             // タッチフォーカスに失敗
    /**
     * Values repeat between groups: 0 and 1 mean different things for focus, flash, streaming and
     * control. A code is only meaningful together with the status it belongs to.
     */
    public static final int CAMERA_STATUS_TOUCH_FOCUS_SUCCEEDED = 1;          // タッチフォーカスに成功
    public static final int CAMERA_STATUS_FLASH_DISABLE = 0;                  // フラッシュ無効
    public static final int CAMERA_STATUS_FLASH_STATUS_ON = 1;                // フラッシュオン
    public static final int CAMERA_STATUS_FLASH_STATUS_OFF = 2;               // フラッシュオフ
    public static final int CAMERA_STATUS_STREAMING_REQUEST_SEND_START = 1;   // 配信開始リクエスト送信
    public static final int CAMERA_STATUS_STREAMING_REQUEST_START_SUCCEEDED = 2;// 配信開始リクエスト送信成功
    public static final int CAMERA_STATUS_STREAMING_REQUEST_START_FAILED = 3;   // 配信開始リクエスト送信失敗
    public static final int CAMERA_STATUS_STREAMING_REQUEST_SEND_STOP = 4;    // 配信停止リクエスト送信
    public static final int CAMERA_STATUS_STREAMING_REQUEST_STOP_SUCCEEDED = 5; // 配信停止リクエスト送信成功
    public static final int CAMERA_STATUS_STREAMING_REQUEST_STOP_FAILED = 6;    // 配信停止リクエスト送信失敗

    public static final int CAMERA_STATUS_CAMERA_FACING_TOGGLE_DISABLE = -1;    // カメラトグル無効

    public static final int CAMERA_MODE_SELECT_STREAMING = 0;                 // カメラモード選択：配信

    public static final int CAMERA_CONTROL_STREAMING_START = 0;               // カメラコントロール：配信開始
    public static final int CAMERA_CONTROL_STREAMING_STOP = 1;                // カメラコントロール：配信停止

    /**
     * These facing codes equal CameraCharacteristics LENS_FACING_FRONT (0), LENS_FACING_BACK (1)
     * and LENS_FACING_EXTERNAL (2).
     */
    public static final int CAMERA_STATUS_CAMERA_FACING_FRONT = 0;            // カメラ向き（内部）：前面
    public static final int CAMERA_STATUS_CAMERA_FACING_REAR = 1;             // カメラ向き（内部）：背面
    public static final int CAMERA_STATUS_CAMERA_FACING_EXTERNAL = 2;         // カメラ向き（内部）：外部入出力

    private static final long serialVersionUID = 1L;

    public static final int CAMERA_MODE_SELECT_RECORDING = 1;                 // カメラモード選択：録画

    /**
     * Recording control codes reuse 0 and 1, the same values as the streaming controls.
     */
    public static final int CAMERA_CONTROL_RECORDING_START = 0;                   // カメラコントロール：録画開始
    public static final int CAMERA_CONTROL_RECORDING_STOP = 1;                    // カメラコントロール：録画停止


    /**
     * カメラレンズモードの値.
     */
    public enum LensMode {
        // カメラレンズモードの値の追加と順番の変更はこの定義のみで行えるようにすること
        NOT_SUPPORTED,
        /**
         * Numbers come from ordinal, so NOT_SUPPORTED is 0 and LENS1 to LENS5 are 1 to 5.
         * Inserting or reordering a constant renumbers every lens after it.
         */
        LENS1,
        LENS2,
        LENS3,
        LENS4,
        LENS5;

        /**
         * Linear search over values(). getLensMode(3) gives LENS3, while a number outside 0 to 5,
         * such as 6 or -1, returns null.
         */
        public static LensMode getLensMode(int number) {
            for (LensMode lensMode : values()) {
                if (lensMode.getNumber() == number) {
                   return lensMode;
                }
            }
            return null;
        }

        public int getNumber() {
            return this.ordinal();
        }
    }

    /**
     * ホワイトバランスの値.
     */
    public enum WhiteBalanceMode {
        /**
         * Element type of the supported white balance list in CameraCapabilityData.
         */
        AUTO,                      // Auto
        CLOUDY_DAYLIGHT,           // Cloudy
        DAYLIGHT,                  // Sunny
        FLUORESCENT,               // Fluorescent
        INCANDESCENT               // Incandescent
    }

    /**
     * 外部入力装置(カメラや映像機器など)の値.
     */
    public enum EXTERNAL_CONNECTION_TYPE {
        // 外部入力装置の値の追加はこの定義のみで行えるようにすること
        UVC,        // UVC機器
        HDMI,       // HDMI機器
        UNKNOWN,    // 不明
    }

    /**
     * シーンモードの値.
     */
    public enum SceneMode {
        OFF,                        // Off
        HDR                         // HDR
    }
}
