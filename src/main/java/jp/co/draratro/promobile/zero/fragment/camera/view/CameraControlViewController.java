/*
 * Runs the camera screen's control overlay: white balance, exposure, zoom, lens, focus, flash and
 * front/back camera switching. Click handlers update the views' selected and enabled state and
 * pass each choice to a CameraControlListener, which is a do-nothing listener until setListener
 * replaces it. At most one of the four panels (white balance, exposure, zoom, lens) is open at a
 * time, because every toggle goes through showControlPanel, and that method closes the other
 * three. The host reports what the camera can do through the set*Enabled, setExposureRange,
 * setWhiteBalanceModes, setLensState, setZoomControlState and setFlashMode methods, and
 * resetAllControls disables everything at once. setContext must be called before
 * setSelectedWhiteBalance, which loads drawables through that context.
 */
package jp.co.draratro.promobile.zero.fragment.camera.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import app.util.CodecSupport;
import app.util.DisplayUtils;
import app.util.MarginUtils;

import app.camera.listener.CameraControlListener;

import java.util.List;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.CameraParam;
import jp.co.draratro.promobile.zero.common.fragment.FragmentPart;
import jp.co.draratro.promobile.zero.common.ui.parts.SliderController;
import jp.co.draratro.promobile.zero.common.ui.parts.VerticalSeekBar;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * The lifecycle hooks onStart, onPause, onResume and onConfigurationChanged are overridden from
 * FragmentPart, and getActivity is used there to measure the window.
 */
public class CameraControlViewController extends FragmentPart {

    private static final Logger2 logger = LoggerFactory.getLogger(CameraControlViewController.class);

    /**
     * Root of the button layout; setRootOffset shifts it by giving it a negated margin.
     */
    @BindView(R.id.camera_control_buttons_layout)
    RelativeLayout mRootLayout;

    // カメラコントロールレイアウト全体
    @BindView(R.id.camera_control_view)
    View mCameraControlView;

    // WB設定ボタンの共通レイアウト
    @BindView(R.id.wb_button_layout)
    RelativeLayout mWhiteBalanceControllerShowButton;

    // EV設定ボタンの共通レイアウト
    @BindView(R.id.ev_button_layout)
    RelativeLayout mEVControllerShowButton;

    // レンズ設定ボタンの共通レイアウト
    @BindView(R.id.lens_button_layout)
    RelativeLayout mLensControllerShowButton;

    // ホワイトバランスコントロールレイアウト全体
    @BindView(R.id.white_balance_control_area)
    RelativeLayout mWhiteBalanceControlArea;

    // 露出コントロールレイアウト全体
    @BindView(R.id.exposure_control_area)
    RelativeLayout mEVControlArea;

    // レンズセット可能コントロールレイアウト全体
    @BindView(R.id.lens_control_area)
    RelativeLayout mLensControlArea;

    // フラッシュボタンレイアウト全体
    @BindView(R.id.flash_button_area)
    RelativeLayout mFlashButtonArea;

    // WB設定のボタンレイアウト
    @BindView(R.id.wb_button_touch_layout)
    RelativeLayout mWhiteBalanceShowButtonLayout;

    // EV設定のボタンレイアウト
    @BindView(R.id.ev_button_touch_layout)
    RelativeLayout mEVControllerShowButtonLayout;

    // レンズ設定のボタンレイアウト
    @BindView(R.id.lens_button_touch_layout)
    RelativeLayout mLensShowButtonLayout;

    // ズーム描画
    @BindView(R.id.zoom_control)
    SliderController mZoomControl;

    // ズーム選択ボタン
    @BindView(R.id.zoom_button)
    ImageButton mZoomButton;

    // AFボタン
    @BindView(R.id.af_button)
    ImageButton mAFButton;

    // MFボタン
    @BindView(R.id.mf_button)
    ImageButton mMFButton;

    // インカメラアウトカメラ
    @BindView(R.id.camera_in_out_button)
    ImageButton mCameraInOutButton;

    // EV表示テキスト
    @BindView(R.id.ev_value)
    TextView mExposureValue;

    // レンズ表示テキスト
    @BindView(R.id.lens_value)
    TextView mLensValue;

    // シークバー本体
    @BindView(R.id.exposure_seek_bar)
    VerticalSeekBar mExposureSeekBar;

    // EV拡大ボタン
    @BindView(R.id.exposure_correction_up)
    ImageButton mEVCorrectionUpButton;

    // EV縮小ボタン
    @BindView(R.id.exposure_correction_down)
    ImageButton mEVCorrectionDownButton;

    // 白熱灯ボタン
    @BindView(R.id.wb_incandescent_button)
    ImageButton mWBIncandescentButton;

    // 蛍光灯照明ボタン
    @BindView(R.id.wb_fluorescent_button)
    ImageButton mWBFluorescentButton;

    // 晴天ボタン
    @BindView(R.id.wb_daylight_button)
    ImageButton mWBDaylightButton;

    // 曇天ボタン
    @BindView(R.id.wb_cloudy_daylight_button)
    ImageButton mWBCloudyDaylightButton;

    // 自動調整ボタン
    @BindView(R.id.wb_auto_button)
    ImageButton mWBAutoButton;

    // ホワイトバランス表示アイコン
    @BindView(R.id.wb_image)
    ImageView mWhiteBalanceTitle;

    // ホワイトバランス表示アイコン
    @BindView(R.id.wb_value_image)
    ImageView mWhiteBalanceValue;

    // EV表示アイコン
    @BindView(R.id.ev_image)
    ImageView mEVTitle;

    // レンズオーバーレイ上表示アイコン
    @BindView(R.id.lens_image)
    ImageView mLensTitle;

    // レンズオーバーレイ上表示アイコン(斜めTele)
    @BindView(R.id.lens_tele_left)
    ImageView mLensTeleLeft;

    // レンズオーバーレイ上表示アイコン(横Tele)
    @BindView(R.id.lens_tele_top)
    ImageView mLensTeleTop;

    // レンズオーバーレイ上表示アイコン(斜めWide)
    @BindView(R.id.lens_wide_left)
    ImageView mLensWideLeft;

    // レンズオーバーレイ上表示アイコン(横Wide)
    @BindView(R.id.lens_wide_bottom)
    ImageView mLensWideBottom;

    // スペース
    @BindView(R.id.lens_tele_wide_space)
    Space mLensSpace;

    // レンズセットボタン1
    @BindView(R.id.lens_button_1)
    ImageButton mLensButton1;

    // レンズセットボタン2
    @BindView(R.id.lens_button_2)
    ImageButton mLensButton2;

    // レンズセットボタン3
    @BindView(R.id.lens_button_3)
    ImageButton mLensButton3;

    // レンズセットボタン4
    @BindView(R.id.lens_button_4)
    ImageButton mLensButton4;

    // レンズセットボタン5
    @BindView(R.id.lens_button_5)
    ImageButton mLensButton5;

    // レンズ選択部分レイアウト
    @BindView(R.id.lens_layout)
    RelativeLayout mLensLayout;

    // フラッシュOFF
    @BindView(R.id.flash_off_button)
    ImageButton mFlashOffButton;

    // フラッシュON
    @BindView(R.id.flash_on_button)
    ImageButton mFlashOnButton;

    /**
     * Every callback here is empty, so clicks made before setListener only change the views and
     * reach no camera. The slider and seek-bar callbacks built in setExposureListenersEnabled read
     * this field when they fire, so they follow a later setListener.
     */
    private CameraControlListener listener = new CameraControlListener() {
        @Override
        public void setFocusListener(ControlPanelMode mode) {
            // Do Nothing
        }

        @Override
        public void setZoom(float progress) {
            // Do Nothing
        }

        @Override
        public void setExposure(int progress) {
            // Do Nothing
        }

        @Override
        public void setWhiteBalance(CameraParam.WhiteBalanceMode mode) {
            // Do Nothing
        }

        @Override
        public void onReset() {
            // Do Nothing
        }

        @Override
        public void setGridVisible(boolean visible) {

        }

        @Override
        public void setFlashEnabled(boolean enabled) {

        }

        @Override
        public void setLensMode(CameraParam.LensMode mode) {

        }
    };

    /**
     * Null until setContext is called; setSelectedWhiteBalance dereferences it for every mode it
     * handles.
     */
    private Context context;

    /**
     * Names which panel is open, with NONE meaning all are closed. It is reported to
     * listener.setFocusListener by the toggle handlers and accepted by setControlPanelVisibility.
     */
    public enum ControlPanelMode {
        NONE,
        WHITE_BALANCE,
        EXPOSURE,
        ZOOM,
        LENS,
    }

    /**
     * Tapping AF asks the listener to hide the grid, and onClickMFButton asks it to show the grid.
     * setFocusIconMode decides which of the two buttons is on screen.
     */
    @OnClick(R.id.af_button)
    public void onClickAFButton() {
        logger.debug("onClickAFButton");
        listener.setGridVisible(false);
    }

    @OnClick(R.id.camera_in_out_button)
    public void onClickCameraInOutButton() {
        // Both the zoom listener and the EV listener are detached before the reset. Slider or
        // seek-bar moves while the camera switches therefore reach no callback, until
        // setExposureListenersEnabled(true) attaches them again.
        setExposureListenersEnabled(false);
        listener.onReset();
    }

    @OnClick(value = {R.id.exposure_correction_up, R.id.exposure_correction_down})
    public void onClickExposureStepButton(View view) {
        // Moves the seek bar one step and keeps it within [0, getMax()]. For example, with max 12
        // and progress 12, "up" computes 13, which is over the max, so nothing changes and the
        // listener is not called.
        switch (view.getId()) {
            case R.id.exposure_correction_up: {
                int step = mExposureSeekBar.getProgress() + 1;
                if (step <= mExposureSeekBar.getMax()) {
                    mExposureSeekBar.setProgress(step);
                    // setProgress called from code fires onProgressChanged with fromUser false,
                    // and that callback ignores such changes. The new step must therefore be sent
                    // to the listener here.
                    listener.setExposure(step);
                }
                break;
            }
            case R.id.exposure_correction_down: {
                int step = mExposureSeekBar.getProgress() - 1;
                if (step >= 0) {
                    mExposureSeekBar.setProgress(step);
                    listener.setExposure(step);
                }
                break;
            }
            default: {
                logger.info("onClickExposureStepButton nop");
                break;
            }

        }
    }

    /**
     * The on and off buttons are shown one at a time by enableFlashButtons/disableFlashButtons.
     * These handlers only report the tap; they do not swap which button is visible.
     */
    @OnClick(value = {R.id.flash_on_button})
    public void onClickFlashButton() {
        listener.setFlashEnabled(false);
    }

    @OnClick(value = {R.id.flash_off_button})
    public void onClickFlashOffButton() {
        listener.setFlashEnabled(true);
    }

    @OnClick(value = {R.id.lens_button_1, R.id.lens_button_2, R.id.lens_button_3, R.id.lens_button_4, R.id.lens_button_5})
    public void onClickLensButton(ImageView view) {
        // For each lens button, the listener is told first, then the selection marks and the lens
        // number text are updated. Only the five bound ids reach this method, so the default
        // branch only logs.
        switch (view.getId()) {
            case R.id.lens_button_1:
                listener.setLensMode(CameraParam.LensMode.LENS1);
                setSelectedLens(CameraParam.LensMode.LENS1);
                break;
            case R.id.lens_button_2:
                listener.setLensMode(CameraParam.LensMode.LENS2);
                setSelectedLens(CameraParam.LensMode.LENS2);
                break;
            case R.id.lens_button_3:
                listener.setLensMode(CameraParam.LensMode.LENS3);
                setSelectedLens(CameraParam.LensMode.LENS3);
                break;
            case R.id.lens_button_4:
                listener.setLensMode(CameraParam.LensMode.LENS4);
                setSelectedLens(CameraParam.LensMode.LENS4);
                break;
            case R.id.lens_button_5:
                listener.setLensMode(CameraParam.LensMode.LENS5);
                setSelectedLens(CameraParam.LensMode.LENS5);
                break;
            default: {
                logger.info("not exists lens setting");
                break;
            }
        }

    }

    @OnClick(R.id.mf_button)
    public void onClickMFButton() {
        logger.debug("onClickMFButton");
        listener.setGridVisible(true);
    }

    @OnClick(R.id.ev_button_layout)
    public void onClickShowExposureControl(View view) {
        // The null checks skip the toggle if the views are not bound. The new state is the inverse
        // of the show button's current selected flag, which setPanelState keeps current. For
        // example, with the panel closed, selected becomes true, showControlPanel opens EV and
        // closes the other panels, and the listener receives EXPOSURE.
        if (mEVControllerShowButton != null && mEVTitle != null) {
            boolean selected = !mEVControllerShowButton.isSelected();
            mEVTitle.setSelected(selected);
            mExposureValue.setSelected(selected);
            showControlPanel(view.getId(), selected);

            listener.setFocusListener(selected ? ControlPanelMode.EXPOSURE : ControlPanelMode.NONE);
        }

    }

    @OnClick(R.id.lens_button_layout)
    public void onClickShowLensControl(View view) {
        // Same toggle as the exposure handler: the inverse of the lens show button's selected flag
        // decides whether the lens panel opens (LENS) or everything closes (NONE).
        if (mLensControllerShowButton != null && mLensTitle != null) {
            boolean selected = !mLensControllerShowButton.isSelected();
            mLensValue.setSelected(selected);
            mLensTitle.setSelected(selected);

            showControlPanel(view.getId(), selected);

            listener.setFocusListener(selected ? ControlPanelMode.LENS : ControlPanelMode.NONE);
        }
    }

    @OnClick(R.id.wb_button_layout)
    public void onClickShowWhiteBalanceControl(View view) {
        // Same toggle for white balance. Reading the selected flag from the show button means the
        // panel closes if it was the last one opened.
        if (mWhiteBalanceControllerShowButton != null && mWhiteBalanceTitle != null) {
            boolean selected = !mWhiteBalanceControllerShowButton.isSelected();

            mWhiteBalanceValue.setSelected(selected);
            mWhiteBalanceTitle.setSelected(selected);

            showControlPanel(view.getId(), selected);
            listener.setFocusListener(selected ? ControlPanelMode.WHITE_BALANCE : ControlPanelMode.NONE);
        }
    }

    @OnClick(value = {R.id.wb_auto_button, R.id.wb_cloudy_daylight_button, R.id.wb_daylight_button,
            R.id.wb_fluorescent_button, R.id.wb_incandescent_button})
    public void onClickWhiteBalanceSettingButton(ImageView view) {
        // Reports the chosen preset to the listener, then marks only that preset button as
        // selected and swaps the value icon. Disabled presets (see setWhiteBalanceModes) do not
        // reach this method.
        switch (view.getId()) {
            case R.id.wb_auto_button:
                listener.setWhiteBalance(CameraParam.WhiteBalanceMode.AUTO);
                setSelectedWhiteBalance(CameraParam.WhiteBalanceMode.AUTO);
                break;
            case R.id.wb_cloudy_daylight_button:
                listener.setWhiteBalance(CameraParam.WhiteBalanceMode.CLOUDY_DAYLIGHT);
                setSelectedWhiteBalance(CameraParam.WhiteBalanceMode.CLOUDY_DAYLIGHT);
                break;
            case R.id.wb_daylight_button:
                listener.setWhiteBalance(CameraParam.WhiteBalanceMode.DAYLIGHT);
                setSelectedWhiteBalance(CameraParam.WhiteBalanceMode.DAYLIGHT);
                break;
            case R.id.wb_fluorescent_button:
                listener.setWhiteBalance(CameraParam.WhiteBalanceMode.FLUORESCENT);
                setSelectedWhiteBalance(CameraParam.WhiteBalanceMode.FLUORESCENT);
                break;
            case R.id.wb_incandescent_button:
                listener.setWhiteBalance(CameraParam.WhiteBalanceMode.INCANDESCENT);
                setSelectedWhiteBalance(CameraParam.WhiteBalanceMode.INCANDESCENT);
                break;
            default: {
                logger.info("not exists white balance setting");
                break;
            }
        }

    }

    @OnClick(R.id.zoom_button)
    public void onClickZoomButton() {
        logger.info("onClickZoomButton");
        // Unlike the other panels, zoom has no separate show layout. The zoom button itself
        // carries the selected flag, and its own id chooses the branch in showControlPanel.
        if (mZoomButton != null && mZoomControl != null) {

            boolean selected = !mZoomButton.isSelected();
            showControlPanel(mZoomButton.getId(), selected);
            listener.setFocusListener(selected ? ControlPanelMode.ZOOM : ControlPanelMode.NONE);
        }
    }

    /**
     * Passes the offset negated, with zero for the other three margins, so an offset of 0 restores
     * the original position.
     */
    public void setRootOffset(int offset) {
        MarginUtils.setMargins2(mRootLayout, 0, -offset, 0, 0);
    }

    /**
     * GONE frees the layout space as well as hiding the overlay; showCameraControl brings it back.
     */
    public void hideCameraControl() {
        mCameraControlView.setVisibility(View.GONE);
    }

    /**
     * Closes all four panels (GONE) and clears their selected flags, so the next tap on any toggle
     * opens its panel. setCameraInOutState(-1, …) calls this method.
     */
    public void resetControlPanels() {
        setPanelState(mWhiteBalanceControllerShowButton, false, mWhiteBalanceControlArea, false, mWhiteBalanceShowButtonLayout);
        setSelectedAndVisible(mZoomButton, false, mZoomControl, false);
        setPanelState(mEVControllerShowButton, false, mEVControlArea, false, mEVControllerShowButtonLayout);
        setPanelState(mLensControllerShowButton, false, mLensControlArea, false, mLensShowButtonLayout);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The callbacks already attached to the zoom slider and seek bar reach the new listener
     * through this field, so they do not need to be rebuilt.
     */
    public void setListener(CameraControlListener listener) {
        this.listener = listener;
    }

    /**
     * disableFlashButtons greys both flash buttons, and enableFlash chooses which of them stays
     * visible. setCameraInOutState(-1, …) also closes every panel. Passing null to
     * setWhiteBalanceModes works because the list is only read when enabled is true.
     */
    public void resetAllControls(boolean enableFlash) {
        disableFlashButtons(enableFlash);
        setCameraInOutState(-1, false);
        setZoomControlState(-1);
        setWhiteBalanceModes(false, null);
        setExposureControlEnabled(false);
        setAFEnabled(false);
        setMFEnabled(false);
        setLensControlEnabled(false);
    }

    public void showCameraControl() {
        mCameraControlView.setVisibility(View.VISIBLE);
    }

    /**
     * Disabling hides the EV panel (INVISIBLE) but leaves the selected flags as they are. Enabling
     * does not reopen the panel; that only happens through showControlPanel.
     */
    public void setExposureControlEnabled(boolean enabled) {
        mEVControllerShowButton.setEnabled(enabled);
        mEVControllerShowButton.setClickable(enabled);
        mEVTitle.setEnabled(enabled);
        mExposureValue.setEnabled(enabled);
        if (!enabled) {
            mEVControlArea.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Max is set before progress because SeekBar clamps progress to the current max. For example,
     * with an old max of 10 and new values 12/12, setting progress first would store 10. Neither
     * call reaches the listener, because the change is not from the user.
     */
    public void setExposureRange(int maxStep, int step) {
        logger.info("EV progressMax:" + maxStep + " current step:" + step);
        mExposureSeekBar.setMax(maxStep);
        mExposureSeekBar.setProgress(step);
    }

    /**
     * When enabled, all five preset buttons are disabled first, then only the modes in the list
     * are turned back on. An empty list leaves the panel toggle usable with no preset enabled, and
     * a repeated mode has no extra effect. The list must be non-null whenever enabled is true,
     * because the for-each loop dereferences it.
     */
    public void setWhiteBalanceModes(boolean enabled, List<CameraParam.WhiteBalanceMode> whiteBalanceModes) {
        mWhiteBalanceValue.setEnabled(enabled);
        mWhiteBalanceControllerShowButton.setEnabled(enabled);
        mWhiteBalanceControllerShowButton.setClickable(enabled);
        mWhiteBalanceTitle.setEnabled(enabled);
        if (enabled) {
            mWBAutoButton.setEnabled(false);
            mWBDaylightButton.setEnabled(false);
            mWBCloudyDaylightButton.setEnabled(false);
            mWBFluorescentButton.setEnabled(false);
            mWBIncandescentButton.setEnabled(false);
            for (CameraParam.WhiteBalanceMode mode : whiteBalanceModes) {
                switch (mode) {
                    case AUTO:
                        mWBAutoButton.setEnabled(true);
                        break;
                    case DAYLIGHT:
                        mWBDaylightButton.setEnabled(true);
                        break;
                    case FLUORESCENT:
                        mWBFluorescentButton.setEnabled(true);
                        break;
                    case INCANDESCENT:
                        mWBIncandescentButton.setEnabled(true);
                        break;
                    case CLOUDY_DAYLIGHT:
                        mWBCloudyDaylightButton.setEnabled(true);
                        break;
                    default:
                        logger.info("preset mode none");
                        break;
                }
            }
        } else {
            // Disabling white balance only hides the panel; the preset buttons keep whatever
            // enabled state they had.
            mWhiteBalanceControlArea.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * -1 marks switching as unavailable: the button becomes non-clickable, shows the disabled
     * icon, and every panel is closed. Any other value only makes the button clickable. The
     * enabled argument is applied separately from the state value.
     */
    public void setCameraInOutState(int cameraInOutButtonState, boolean enabled) {
        mCameraInOutButton.setEnabled(enabled);
        if (cameraInOutButtonState == -1) {
            mCameraInOutButton.setClickable(false);
            mCameraInOutButton.setImageResource(R.drawable.ic_img_camera_main_front_disable);
            resetControlPanels();
        } else {
            mCameraInOutButton.setClickable(true);
            mCameraInOutButton.setImageResource(R.drawable.selector_img_camera_main_front);

        }
    }

    /**
     * false detaches both the zoom and the exposure callbacks. true installs new callbacks, which
     * replace any attached before, so repeated calls do not stack.
     */
    public void setExposureListenersEnabled(boolean enabled) {
        if (!enabled) {
            mZoomControl.setSliderListener(null);
            mExposureSeekBar.setOnSeekBarChangeListener(null);
        } else {
            // ズーム変更リスナー
            mZoomControl.setSliderListener(new SliderController.SliderListener() {
                @Override
                public void onTrackUpdate(boolean isTrackUpdate) {

                }

                @Override
                public void onPositionChanged(float progress) {
                    listener.setZoom(progress);
                }
            });
            // EV変更リスナー
            mExposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user are forwarded. Values set from code (step buttons,
                    // setExposureRange) return here with fromUser false and are dropped.
                    if (fromUser) {
                        // Logs the progress relative to the midpoint: with max 12 and progress 8,
                        // it logs 8 - 6 = 2, and progress 6 logs 0.
                        logger.info("onExposureValueChange progress:" + (progress - (mExposureSeekBar.getMax() / 2)));
                        listener.setExposure(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
    }

    /**
     * The AF and MF buttons share one position, and exactly one of them is visible. INVISIBLE
     * keeps the hidden button's space in the layout.
     */
    public void setFocusIconMode(boolean isAuto) {
        logger.debug("hideFocusIcon mode=" + isAuto);
        int auto = isAuto ? View.VISIBLE : View.INVISIBLE;
        int manual = isAuto ? View.INVISIBLE : View.VISIBLE;
        mAFButton.setVisibility(auto);
        mMFButton.setVisibility(manual);
    }

    /**
     * The disabled icon is set explicitly, so the button does not rely on a selector to grey
     * itself.
     */
    public void setAFEnabled(boolean b) {
        mAFButton.setEnabled(b);
        mAFButton.setClickable(b);
        if (b) {
            mAFButton.setImageResource(R.drawable.selector_img_af);
        } else {
            mAFButton.setImageResource(R.drawable.ic_img_af_disable);
        }
    }

    public void setMFEnabled(boolean enabled) {
        mMFButton.setClickable(enabled);
        mMFButton.setEnabled(enabled);
        if (enabled) {
            mMFButton.setImageResource(R.drawable.selector_img_mf);
        } else {
            mMFButton.setImageResource(R.drawable.ic_icon_touch_focus_disable);
        }

    }

    /**
     * Disabling only hides the lens panel; the lens buttons and the selection keep their state.
     */
    public void setLensControlEnabled(boolean enabled) {
        mLensControllerShowButton.setEnabled(enabled);
        mLensControllerShowButton.setClickable(enabled);
        mLensTitle.setEnabled(enabled);
        mLensValue.setEnabled(enabled);
        if (!enabled) {
            mLensControlArea.setVisibility(View.INVISIBLE);
        }

    }

    public void updateLensLayout(int startTeleCircleX,
                                 int startTeleLineX,
                                 int endTeleCircleX,
                                 int endTeleLineX,
                                 int iconInterval,
                                 int iconRadiusInterval,
                                 int stepNumber) {


        // The integer product is divided after multiplying. For example, iconInterval 40,
        // iconRadiusInterval 20 and stepNumber 5 give 60 * 5 / 2 = 150.
        int circleDiameter = (iconInterval + iconRadiusInterval) * stepNumber / 2;
        // Before mLensLayout is laid out, getHeight() returns 0, so this value is 0 and the
        // diagonal branch below is taken.
        int visibleLineHeight = mLensLayout.getHeight() / 2;
        int top = circleDiameter + startTeleCircleX + startTeleLineX + endTeleCircleX + endTeleLineX;


        // Continuing the example with the four offsets at 10 each, top is 190. With a layout
        // height of 300, the half height is 150, which is at most 190. The diagonal icons are then
        // shown and the spacer height becomes 60 * (5 - 2) = 180. In the other branch the spacer
        // height is not touched.
        if (visibleLineHeight <= top) {
            // オーバー(横余白)
            mLensTeleLeft.setVisibility(View.VISIBLE);
            mLensWideLeft.setVisibility(View.VISIBLE);
            mLensTeleTop.setVisibility(View.INVISIBLE);
            mLensWideBottom.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams layoutParams = mLensSpace.getLayoutParams();
            layoutParams.height = (iconInterval + iconRadiusInterval) * (stepNumber - 2);
            mLensSpace.setLayoutParams(layoutParams);
        } else {
            mLensTeleLeft.setVisibility(View.INVISIBLE);
            mLensWideLeft.setVisibility(View.INVISIBLE);
            mLensTeleTop.setVisibility(View.VISIBLE);
            mLensWideBottom.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 0 shows the flash buttons greyed out, and 1 or 2 makes them active. Any other value leaves
     * them as they were. isControl chooses which of the two buttons is visible in either case.
     */
    public void setFlashMode(int errorType, boolean isControl) {
        switch (errorType) {
            case 0:
                disableFlashButtons(isControl);
                break;
            case 1:
            case 2:
                enableFlashButtons(isControl);
                break;
            default:
                break;
        }

    }

    /**
     * Only clickability and the images are changed; setEnabled is not called. isControl set to
     * true shows the on button, and false shows the off button.
     */
    private void disableFlashButtons(boolean isControl) {
        mFlashOnButton.setClickable(false);
        mFlashOffButton.setClickable(false);
        mFlashOnButton.setImageResource(R.drawable.ic_img_flash_on_disable);
        mFlashOffButton.setImageResource(R.drawable.ic_img_flash_off_disable);
        if (isControl) {
            mFlashOnButton.setVisibility(View.VISIBLE);
            mFlashOffButton.setVisibility(View.INVISIBLE);
        } else {
            mFlashOnButton.setVisibility(View.INVISIBLE);
            mFlashOffButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors disableFlashButtons with clickable buttons and selector images; the visibility rule
     * for isControl is the same.
     */
    private void enableFlashButtons(boolean isControl) {
        mFlashOnButton.setClickable(true);
        mFlashOffButton.setClickable(true);
        mFlashOnButton.setImageResource(R.drawable.selector_img_flash_on);
        mFlashOffButton.setImageResource(R.drawable.selector_img_flash_off);
        if (isControl) {
            mFlashOnButton.setVisibility(View.VISIBLE);
            mFlashOffButton.setVisibility(View.INVISIBLE);
        } else {
            mFlashOnButton.setVisibility(View.INVISIBLE);
            mFlashOffButton.setVisibility(View.VISIBLE);
        }
    }

    public void setLensState(boolean isVisibleShowButton,
                             int stepNumber,
                             CameraParam.LensMode currentMode) {


        // With the lens toggle hidden, the panel is also hidden, and the lens buttons and text are
        // left untouched.
        if (!isVisibleShowButton) {
            mLensShowButtonLayout.setVisibility(View.GONE);
            mLensControlArea.setVisibility(View.INVISIBLE);
            return;
        }

        // currentMode must be non-null on this path, because getNumber is called on it here and
        // setSelectedLens switches on it.
        mLensValue.setText(String.valueOf(currentMode.getNumber()));

        mLensShowButtonLayout.setVisibility(View.VISIBLE);

        ImageButton[] lensButton = new ImageButton[]{
                mLensButton1,
                mLensButton2,
                mLensButton3,
                mLensButton4,
                mLensButton5
        };

        // Only the first stepNumber buttons are shown: for example, 3 shows buttons 1 to 3.
        // Buttons past stepNumber are not hidden here. A stepNumber above 5 goes past the end of
        // this array.
        for (int i = 0; i < stepNumber; i++) {
            lensButton[i].setVisibility(View.VISIBLE);
        }

        setSelectedLens(currentMode);

    }

    public void setSelectedLens(CameraParam.LensMode mode) {
        // Exactly one of the five buttons ends up selected, and the lens text shows that mode's
        // number. A null mode throws in the switch.
        switch (mode) {
            case LENS1:
                mLensButton1.setSelected(true);
                mLensButton2.setSelected(false);
                mLensButton3.setSelected(false);
                mLensButton4.setSelected(false);
                mLensButton5.setSelected(false);
                mLensValue.setText(String.valueOf(mode.getNumber()));
                break;
            case LENS2:
                mLensButton1.setSelected(false);
                mLensButton2.setSelected(true);
                mLensButton3.setSelected(false);
                mLensButton4.setSelected(false);
                mLensButton5.setSelected(false);
                mLensValue.setText(String.valueOf(mode.getNumber()));
                break;
            case LENS3:
                mLensButton1.setSelected(false);
                mLensButton2.setSelected(false);
                mLensButton3.setSelected(true);
                mLensButton4.setSelected(false);
                mLensButton5.setSelected(false);
                mLensValue.setText(String.valueOf(mode.getNumber()));
                break;
            case LENS4:
                mLensButton1.setSelected(false);
                mLensButton2.setSelected(false);
                mLensButton3.setSelected(false);
                mLensButton4.setSelected(true);
                mLensButton5.setSelected(false);
                mLensValue.setText(String.valueOf(mode.getNumber()));
                break;
            case LENS5:
                mLensButton1.setSelected(false);
                mLensButton2.setSelected(false);
                mLensButton3.setSelected(false);
                mLensButton4.setSelected(false);
                mLensButton5.setSelected(true);
                mLensValue.setText(String.valueOf(mode.getNumber()));
                break;
            default:
                logger.info("setSelectLens nop");
                break;
        }

    }

    public void setSelectedWhiteBalance(CameraParam.WhiteBalanceMode mode) {
        // Exactly one preset button ends up selected, and the value icon is loaded through the
        // context set by setContext. A null mode throws in the switch.
        switch (mode) {
            case AUTO:
                mWBAutoButton.setSelected(true);
                mWBDaylightButton.setSelected(false);
                mWBCloudyDaylightButton.setSelected(false);
                mWBIncandescentButton.setSelected(false);
                mWBFluorescentButton.setSelected(false);
                mWhiteBalanceValue.setImageDrawable(context.getDrawable(R.drawable.selector_wb_auto_image));
                break;
            case DAYLIGHT:
                mWBAutoButton.setSelected(false);
                mWBDaylightButton.setSelected(true);
                mWBCloudyDaylightButton.setSelected(false);
                mWBIncandescentButton.setSelected(false);
                mWBFluorescentButton.setSelected(false);
                mWhiteBalanceValue.setImageDrawable(context.getDrawable(R.drawable.selector_wb_daylight));
                break;
            case FLUORESCENT:
                mWBAutoButton.setSelected(false);
                mWBDaylightButton.setSelected(false);
                mWBCloudyDaylightButton.setSelected(false);
                mWBIncandescentButton.setSelected(false);
                mWBFluorescentButton.setSelected(true);
                mWhiteBalanceValue.setImageDrawable(context.getDrawable(R.drawable.selector_wb_fluorescent));
                break;
            case INCANDESCENT:
                mWBAutoButton.setSelected(false);
                mWBDaylightButton.setSelected(false);
                mWBCloudyDaylightButton.setSelected(false);
                mWBIncandescentButton.setSelected(true);
                mWBFluorescentButton.setSelected(false);
                mWhiteBalanceValue.setImageDrawable(context.getDrawable(R.drawable.selector_wb_incandescent));
                break;
            case CLOUDY_DAYLIGHT:
                mWBAutoButton.setSelected(false);
                mWBDaylightButton.setSelected(false);
                mWBCloudyDaylightButton.setSelected(true);
                mWBIncandescentButton.setSelected(false);
                mWBFluorescentButton.setSelected(false);
                mWhiteBalanceValue.setImageDrawable(context.getDrawable(R.drawable.selector_wb_cloudy_daylight));
                break;
            default:
                logger.info("setSelectWhiteBalance nop");
                break;
        }

    }

    /**
     * Arranges the controls for the landscape screen that the camera opens in (called before the
     * rotation has taken effect). With the window edge to edge, the flash buttons stay above a
     * navigation bar at the bottom: a tablet keeps it there in landscape, so the margin is the
     * height the real screen has beyond the window, as onStart sets it; a phone moves it to the
     * side, so the margin goes.
     */
    public void updateLayout(boolean isTablet) {
        // The same CodecSupport check guards onStart. When it is false, the margin is reset even
        // on a tablet.
        if (isTablet && CodecSupport.isSupported()) {
            MarginUtils.setBottomMarginByOffset(mFlashButtonArea,
                    DisplayUtils.getScreenSize(getActivity()), DisplayUtils.getRealScreenSize(getActivity()));
        } else {
            MarginUtils.resetBottomMargin(mFlashButtonArea);
        }
    }

    /**
     * The caller supplies the display text; no conversion from seek-bar steps happens here.
     */
    public void showExposureValue(String progress) {
        logger.info("exposureProgressChanged step : " + progress);

        mExposureValue.setText(progress);
    }

    @Override
    public void onStart() {
        super.onStart();
        // 画面サイズと実画面サイズからフラッシュボタン領域の位置を調整
        if (CodecSupport.isSupported()) {
            Point win = DisplayUtils.getScreenSize(getActivity());
            Point screen = DisplayUtils.getRealScreenSize(getActivity());
            MarginUtils.setBottomMarginByOffset(mFlashButtonArea, win, screen);
        }
    }

    /**
     * Nothing is reattached here. The zoom callback cleared in onPause stays null until
     * setExposureListenersEnabled(true) is called again.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the zoom callback is cleared; the exposure seek bar keeps its listener across the
        // pause.
        mZoomControl.setSliderListener(null);
    }

    /**
     * -1 is compared exactly and means zoom is unavailable: disabled icon, not clickable, slider
     * GONE. Any other level moves the indicator and makes the button clickable. It does not show
     * the slider, which only opens through showControlPanel.
     */
    public void setZoomControlState(float level) {
        if (level == -1) {
            mZoomButton.setImageResource(R.drawable.ic_img_zoom_disable);
            mZoomButton.setClickable(false);
            mZoomControl.setVisibility(View.GONE);
        } else {
            mZoomButton.setImageResource(R.drawable.selector_img_zoom);
            mZoomControl.setIndicatorPosition(level);
            mZoomButton.setClickable(true);
        }
    }

    /**
     * Only calls the superclass; any layout rearrangement goes through updateLayout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Also sets the selected flag on the touch layout, so it matches the show button that the
     * click handlers read.
     */
    private void setPanelState(View control, boolean isShowPanel, View panel, boolean isChangeVisibility, View showButtons) {
        setSelectedAndVisible(control, isShowPanel, panel, isChangeVisibility);
        showButtons.setSelected(isShowPanel);
    }

    /**
     * isChangeVisibility set to true gives VISIBLE and false gives GONE. The disable methods use
     * INVISIBLE instead, which keeps the panel's space.
     */
    private void setSelectedAndVisible(View control, boolean isShowPanel, View panel, boolean isChangeVisibility) {
        control.setSelected(isShowPanel);
        panel.setVisibility(isChangeVisibility ? View.VISIBLE : View.GONE);
    }

    /**
     * For each known id, the target panel takes isShow and the other three are forced closed; an
     * unknown id changes nothing. Because this also resets the show buttons' selected flags, a
     * later tap on a toggle that another panel closed opens its panel again instead of toggling it
     * shut.
     */
    private void showControlPanel(int viewId, boolean isShow) {

        switch (viewId) {
            case R.id.ev_button_layout:
                setPanelState(mWhiteBalanceControllerShowButton, false, mWhiteBalanceControlArea, false, mWhiteBalanceShowButtonLayout);
                setSelectedAndVisible(mZoomButton, false, mZoomControl, false);
                setPanelState(mEVControllerShowButton, isShow, mEVControlArea, isShow, mEVControllerShowButtonLayout);
                setPanelState(mLensControllerShowButton, false, mLensControlArea, false, mLensShowButtonLayout);
                break;
            case R.id.wb_button_layout:
                setPanelState(mWhiteBalanceControllerShowButton, isShow, mWhiteBalanceControlArea, isShow, mWhiteBalanceShowButtonLayout);
                setSelectedAndVisible(mZoomButton, false, mZoomControl, false);
                setPanelState(mEVControllerShowButton, false, mEVControlArea, false, mEVControllerShowButtonLayout);
                setPanelState(mLensControllerShowButton, false, mLensControlArea, false, mLensShowButtonLayout);
                break;
            case R.id.zoom_button:
                setPanelState(mWhiteBalanceControllerShowButton, false, mWhiteBalanceControlArea, false, mWhiteBalanceShowButtonLayout);
                setSelectedAndVisible(mZoomButton, isShow, mZoomControl, isShow);
                setPanelState(mEVControllerShowButton, false, mEVControlArea, false, mEVControllerShowButtonLayout);
                setPanelState(mLensControllerShowButton, false, mLensControlArea, false, mLensShowButtonLayout);
                break;
            case R.id.lens_button_layout:
                setPanelState(mWhiteBalanceControllerShowButton, false, mWhiteBalanceControlArea, false, mWhiteBalanceShowButtonLayout);
                setSelectedAndVisible(mZoomButton, false, mZoomControl, false);
                setPanelState(mEVControllerShowButton, false, mEVControlArea, false, mEVControllerShowButtonLayout);
                setPanelState(mLensControllerShowButton, isShow, mLensControlArea, isShow, mLensShowButtonLayout);
                break;
            default:
                break;
        }
    }

    /**
     * A null mode is treated as NONE. NONE reuses the white balance branch with false, which
     * closes all four panels because that branch also closes the other three. Unlike the click
     * handlers, this does not notify the listener or change the title and value icons' selected
     * state.
     */
    public void setControlPanelVisibility(ControlPanelMode mode) {
        if (mode == null) {
            mode = ControlPanelMode.NONE;
        }
        switch (mode) {
            case NONE:
                showControlPanel(R.id.wb_button_layout, false);
                break;
            case WHITE_BALANCE:
                showControlPanel(R.id.wb_button_layout, true);
                break;
            case EXPOSURE:
                showControlPanel(R.id.ev_button_layout, true);
                break;
            case ZOOM:
                showControlPanel(R.id.zoom_button, true);
                break;
            case LENS:
                showControlPanel(R.id.lens_button_layout, true);
                break;
            default: {
                logger.info("setControlPanelVisibility nop");
                break;
            }

        }

    }

}
