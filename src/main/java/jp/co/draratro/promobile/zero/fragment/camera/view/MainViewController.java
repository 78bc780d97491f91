/*
 * Drives the camera screen's preview and overlay views, forwarding GL surface and fps events,
 * touch-focus taps and the two button clicks to a CameraViewListener. It also exposes setters the
 * owner calls to show login state, transfer counts, notifications, focus results and the coloured
 * preview line. The views are filled in by MainViewController_ViewBinding. initViews must run
 * before the transfer and home-button methods, because it stores the context and home icon ids
 * they use. updateGridLines and updatePreviewLine both recompute heightReference from the preview
 * size, and updateTouchFocusAreaRatio only reads the last stored value, so call order matters.
 * Hiding the focus icon is timed on a Timer thread and then handed back to the main looper.
 */
package jp.co.draratro.promobile.zero.fragment.camera.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import appconfig.GlobalDataStore;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.OnClick;

import filetransfer.TransferNotifyData;
import filetransfer.TransferStatus;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectStatus;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.fragment.FragmentPart;
import jp.co.draratro.promobile.zero.common.ui.parts.CameraGLView;

import app.camera.listener.CameraViewListener;

import logging.Logger2;
import logging.LoggerFactory;

import app.device.CameraSession;

import switcher.SwitcherStatusViewModel;

import app.util.AnimationFactory;
import app.util.StringUtils;

public class MainViewController extends FragmentPart {
    /**
     * Logger
     */
    private static final Logger2 logger = LoggerFactory.getLogger(MainViewController.class);
    /**
     * Pixel sizes filled in from dimension resources by the binding; mFocusIconSize centres the
     * focus frame, and the two tail sizes offset the login guide tail in initViews.
     */
    @BindDimen(R.dimen.camera_focus_icon_size)
    int mFocusIconSize;
    @BindDimen(R.dimen.camera_login_guide_tail_width)
    int mLoginGuideTailWidth;
    @BindDimen(R.dimen.camera_login_guide_tail_height)
    int mLoginGuideTailHeight;
    @BindView(R.id.preview_gl_view)
    CameraGLView mPreviewSurfaceView;
    @BindView(R.id.preview_line_layout)
    ConstraintLayout mPreviewLineLayout;
    @BindView(R.id.preview_line)
    View mPreviewLine;
    @BindView(R.id.grid_lines)
    FrameLayout mGridLines;
    @BindView(R.id.grid_lines_layout)
    ConstraintLayout mGridLinesLayout;
    @BindView(R.id.touch_focus_area_layout)
    ConstraintLayout mTouchFocusAreaLayout;
    @BindView(R.id.touch_focus_area_top)
    ConstraintLayout mTouchFocusArea;
    @BindView(R.id.focus_icon)
    ImageView mFocusIcon;
    @BindView(R.id.control_lock)
    FrameLayout mControlLockView;
    @BindView(R.id.mode_select_button)
    ImageButton mModeSelectButton;
    @BindView(R.id.transfer_info)
    LinearLayout mTransferInfoLayout;
    @BindView(R.id.login_info)
    ImageView mLoginInfo;
    @BindView(R.id.login_info_connecting)
    ImageView mConnectingInfo;
    @BindView(R.id.login_info_online)
    ImageView mOnlineInfo;
    @BindView(R.id.transfer_number)
    TextView mTransferNumber;
    @BindView(R.id.transfer_status)
    ImageView mTransferStatus;
    @BindView(R.id.notification_icon)
    ImageView mNotificationIcon;
    @BindView(R.id.notification_message)
    TextView mNotificationMessage;
    @BindView(R.id.login_guide_layout)
    RelativeLayout mLoginGuide;
    @BindView(R.id.move_to_home_button)
    ImageButton mMoveToHomeButton;
    /**
     * Pending hide of the focus icon, null when none is scheduled; it is replaced on each schedule
     * and cleared by cancelFocusTimer.
     */
    Timer focusTimer;
    /**
     * Holds only 0 or 1, set through setModeSelect and read when the mode button is tapped to pick
     * the opposite value.
     */
    private int modeSelect;
    private Context context;
    /**
     * Chooses which side of the touch focus area follows the 16:9 ratio; overwritten every time
     * applyPreviewRatio runs.
     */
    private boolean heightReference = true;
    /**
     * Drawable ids for the home button, assigned in initViews; they stay 0 until then.
     */
    private int homeIcon;
    private int homeDisabledIcon;
    /**
     * callback for preview GLSurfaceView.
     */
    private final CameraGLView.GLSurfaceCallback surfaceCallback = new CameraGLView.GLSurfaceCallback() {
        @Override
        public void onFpsUpdated(float fps) {
            logger.debug("onSurfaceFpsCalculated fps[{}]", fps);
            if (previewListener != null) {
                previewListener.onFpsUpdated(fps);
            }
        }

        @Override
        public void onSurfaceCreated2() {
            logger.info("onSurfaceCreated");
            if (previewListener != null) {
                previewListener.onSurfaceCreated2();
            }
        }

        @Override
        public void onSurfaceChanged2() {
            logger.info("onSurfaceChanged");
            if (previewListener != null) {
                previewListener.onSurfaceChanged2();
            }
        }
    };
    /**
     * Starts as a listener that ignores every event, so taps, clicks and size changes that happen
     * before setEventListener have no effect.
     */
    private CameraViewListener previewListener = new CameraViewListener() {
        @Override
        public void onTouchFocus(Point position) {
        }

        @Override
        public void onModeChanged(int newMode) {

        }

        @Override
        public void onRelease() {

        }

        @Override
        public void onFpsUpdated(float fps) {

        }

        @Override
        public void onSurfaceCreated2() {

        }

        @Override
        public void onSurfaceChanged2() {

        }

        @Override
        public void onSizeChanged(int width, int height) {

        }
    };

    /**
     * Any value other than 1 is stored as 0, so 2 or -1 both become 0; the log still shows the
     * value passed in.
     */
    public void setModeSelect(int mode) {
        if (mode == 1) {
            modeSelect = 1;
        } else {
            modeSelect = 0;
        }
        logger.info("modeSelectUpdate modeSelect=" + mode);
    }

    public void disableControls() {
        setHomeButtonEnabled(false);
        setModeSelectButtonEnabled(false);
    }

    public void disableAllControls() {
        setHomeButtonEnabled(false);
        setModeSelectButtonEnabled(false);
    }

    public void enableControls() {
        setHomeButtonEnabled(true);
        setModeSelectButtonEnabled(true);
    }

    /**
     * The home button is always enabled here; only the mode button follows modeSelected.
     */
    public void enableHomeAndModeSelect(boolean modeSelected) {
        setHomeButtonEnabled(true);
        setModeSelectButtonEnabled(modeSelected);
    }

    public void setPreviewSurface(Surface surface, boolean flipHorizontal) {
        // Does nothing while the GL view is unbound, as after unbind.
        if (mPreviewSurfaceView != null) {
            mPreviewSurfaceView.setSurface(surface, flipHorizontal);
        }
    }

    public void releasePreview() {
        if (mPreviewSurfaceView != null) {
            mPreviewSurfaceView.releaseSurface();
        }
    }

    /**
     * Set camera face to surfaceView.
     *
     * @param facing       facing of camera
     * @param correctWithY correct y axis when front mode.
     */
    public void setPreviewCamera(int facing, boolean correctWithY) {
        mPreviewSurfaceView.setCameraFace(facing);
        mPreviewSurfaceView.setFrontCameraCorrectWithY(correctWithY);
    }

    /**
     * Leaves the home button usable while the mode button is disabled and any focus frame is
     * removed.
     */
    public void resetControls() {
        setModeSelectButtonEnabled(false);
        hideFocusIcon();
        setHomeButtonEnabled(true);
    }

    /**
     * Swaps between the icons stored by initViews, blocks or allows clicks, clears any leftover
     * pressed state and makes the button visible even when disabling it.
     */
    public void setHomeButtonEnabled(boolean enable) {
        logger.info("setHomeButton " + enable);
        if (enable) {
            mMoveToHomeButton.setImageResource(homeIcon);
        } else {
            mMoveToHomeButton.setImageResource(homeDisabledIcon);
        }
        mMoveToHomeButton.setClickable(enable);
        mMoveToHomeButton.setPressed(false);
        mMoveToHomeButton.setVisibility(View.VISIBLE);
    }

    public void setLoginGuideMessage(String message) {
        // A null or empty message hides the guide with INVISIBLE, so it keeps its space in the
        // layout; otherwise the text goes into the guide's message child.
        if (message != null && !message.isEmpty()) {
            mLoginGuide.setVisibility(View.VISIBLE);
            ((TextView) mLoginGuide.findViewById(R.id.message)).setText(message);
        } else {
            mLoginGuide.setVisibility(View.INVISIBLE);
        }
    }

    public void updateLoginInfo(ConnectStatus connectStatus) {
        logger.info("setLoginInfo connectStatus=" + connectStatus);
        // Each of the three handled statuses shows exactly one indicator and hides the other two;
        // any other status leaves them as they are, and a null status throws NullPointerException
        // from the enum switch.
        switch (connectStatus) {
            case CONNECTED:
                mLoginInfo.setVisibility(View.GONE);
                mOnlineInfo.setVisibility(View.VISIBLE);

                mConnectingInfo.setVisibility(View.GONE);
                mConnectingInfo.clearAnimation();
                break;
            case AUTO_CONNECTING:
                mLoginInfo.setVisibility(View.GONE);
                mOnlineInfo.setVisibility(View.GONE);

                mConnectingInfo.setVisibility(View.VISIBLE);
                Animation animation = mConnectingInfo.getAnimation();
                // A new animation is started only when none is attached, so repeated
                // AUTO_CONNECTING updates do not restart it.
                if (animation == null) {
                    animation = AnimationFactory.createAnimation();
                    mConnectingInfo.startAnimation(animation);
                }
                break;
            case DISCONNECTED:
                mLoginInfo.setVisibility(View.VISIBLE);
                mOnlineInfo.setVisibility(View.GONE);

                mConnectingInfo.setVisibility(View.GONE);
                mConnectingInfo.clearAnimation();
                break;
            default:
        }
    }

    /**
     * Unlike setHomeButtonEnabled, visibility is left alone, so a button made INVISIBLE by
     * initViews stays hidden.
     */
    public void setModeSelectButtonEnabled(boolean enable) {
        logger.info("setModeSelectButton " + enable);
        if (enable) {
            mModeSelectButton.setImageResource(R.drawable.selector_img_mode_select);
        } else {
            mModeSelectButton.setImageResource(R.drawable.ic_img_mode_select_disable);
        }
        mModeSelectButton.setClickable(enable);
        mModeSelectButton.setPressed(false);
    }

    public void showNotification(String message, int drawableResId) {
        // -1 serves as the no-icon value; if either the text or the icon is missing, both views
        // are hidden with GONE.
        if (StringUtils.isNullOrEmpty(message) || drawableResId == -1) {
            mNotificationMessage.setVisibility(View.GONE);
            mNotificationIcon.setVisibility(View.GONE);
            return;
        }

        mNotificationMessage.setText(message);
        mNotificationIcon.setImageResource(drawableResId);

        mNotificationMessage.setVisibility(View.VISIBLE);
        mNotificationIcon.setVisibility(View.VISIBLE);
    }

    public void updateTouchFocusAreaRatio() {
        ConstraintSet set = new ConstraintSet();
        set.clone(mTouchFocusAreaLayout);
        // true gives "h,16:9", so the height is derived from the width, and false gives "w,16:9",
        // so the width is derived from the height. The flag is read as last set, so run
        // updateGridLines or updatePreviewLine first when the preview size has changed.
        if (heightReference) {
            set.setDimensionRatio(R.id.touch_focus_area_top, "h,16:9");
        } else {
            set.setDimensionRatio(R.id.touch_focus_area_top, "w,16:9");
        }
        set.applyTo(mTouchFocusAreaLayout);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setTouchFocusEnabled(boolean enable) {
        // When disabled, the control lock overlay covers the area and taps are no longer reported.
        if (!enable) {
            mTouchFocusArea.setOnTouchListener(null);
            mControlLockView.setVisibility(View.VISIBLE);
        } else {
            mTouchFocusArea.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only ACTION_DOWN is reported, with coordinates relative to the touch area
                    // truncated to whole pixels; returning false leaves the event unconsumed so
                    // the view's own handling still runs.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        int x = (int) motionEvent.getX();
                        int y = (int) motionEvent.getY();
                        previewListener.onTouchFocus(new Point(x, y));
                    }
                    return false;
                }
            });
            mControlLockView.setVisibility(View.GONE);
        }
    }

    /**
     * Every forwarding path uses this listener. surfaceCallback checks it for null, but the touch,
     * button and size paths call it directly, so pass a non-null listener.
     */
    public void setEventListener(CameraViewListener previewListener) {
        this.previewListener = previewListener;
    }

    public void setHeightReference(boolean heightReference) {
        this.heightReference = heightReference;
    }

    public void showFocusIconAt(int focusX, int focusY) {
        // Any pending hide is cancelled first, so an earlier timer cannot remove this new frame.
        cancelFocusTimer();
        // Centres the icon on the point: with a 60 px icon and a tap at (300, 200) the icon moves
        // to (270, 170), and the halving uses integer division.
        mFocusIcon.setTranslationX(focusX - mFocusIconSize / 2);
        mFocusIcon.setTranslationY(focusY - mFocusIconSize / 2);
        mFocusIcon.setImageResource(R.drawable.ic_img_focusframe_processing);
        mFocusIcon.setVisibility(View.VISIBLE);
    }

    public void updateGridLines() {
        ConstraintSet set = new ConstraintSet();
        set.clone(mGridLinesLayout);
        // checkPreviewRatio also stores its result in heightReference, which
        // updateTouchFocusAreaRatio later reads.
        if (checkPreviewRatio()) {
            logger.info("showGridLine width Reference");
            set.setDimensionRatio(R.id.grid_lines_top, "h,16:9");
        } else {
            logger.info("showGridLine height Reference");
            set.setDimensionRatio(R.id.grid_lines_top, "w,16:9");
        }
        set.applyTo(mGridLinesLayout);

        // The grid is shown only when the GRID_LINES global value is true, and it defaults to
        // false when unset.
        if ((Boolean) GlobalDataStore.getGlobalData(Key.GRID_LINES, Boolean.FALSE)) {
            mGridLines.setVisibility(View.VISIBLE);
        } else {
            mGridLines.setVisibility(View.GONE);
        }
    }

    public void startPreview() {
        mPreviewSurfaceView.startFpsCalculation();
    }

    public void stopPreview() {
        mPreviewSurfaceView.stopFpsCalculation();
    }

    public void showTouchFocusResult(int result) {
        logger.info("touchFocusResult result=" + result);
        // 1 shows the success frame and 0 the failure frame, each hidden three seconds later; any
        // other value keeps the processing frame from showFocusIconAt with no hide scheduled.
        switch (result) {
            case 1:
                mFocusIcon.setImageResource(R.drawable.ic_img_focusframe_success);
                scheduleFocusIconHide();
                break;
            case 0:
                mFocusIcon.setImageResource(R.drawable.ic_img_focusframe_failure);
                scheduleFocusIconHide();
                break;
            default:
        }
    }

    private void scheduleFocusIconHide() {
        // Timer runs its task on a background thread, so the hide is posted to the main looper
        // where view changes are allowed; 3000 is the delay in milliseconds.
        focusTimer = new Timer();
        focusTimer.schedule(new TimerTask() {
            Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void run() {
                handler.post(() -> {
                    // Skips the hide if unbind has already cleared the views before the task runs.
                    if (mFocusIcon != null) {
                        hideFocusIcon();
                    }
                    // Drops the finished timer so the field is null again.
                    cancelFocusTimer();
                });
            }
        }, 3000);
    }

    private void cancelFocusTimer() {
        if (focusTimer != null) {
            focusTimer.cancel();
            focusTimer = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Touch reporting and the surface callback are removed on pause. onResume restores only
        // the callback, so touch focus needs setTouchFocusEnabled(true) again.
        mTouchFocusArea.setOnTouchListener(null);
        mPreviewSurfaceView.onPause();
        mPreviewSurfaceView.setGLSurfaceCallback(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the view not to keep its EGL context across pauses, and attaches the callback
        // before the view resumes so that surface events from the resumed view are forwarded.
        mPreviewSurfaceView.setPreserveEGLContextOnPause(false);
        mPreviewSurfaceView.setGLSurfaceCallback(surfaceCallback);
        mPreviewSurfaceView.onResume();
        mControlLockView.setOnClickListener(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts a CameraSession task each time this part starts.
        createTask(CameraSession.class).execute();
    }

    @OnClick(R.id.mode_select_button)
    public void onClickModeSelectButton() {
        hideFocusIcon();
        int newMode;
        // Asks the listener for the opposite of modeSelect; modeSelect itself changes only when
        // the owner calls setModeSelect.
        if (modeSelect == 0) {
            newMode = 1;
        } else {
            newMode = 0;
        }
        logger.info("onClickModeSelectButton old mode=" + modeSelect + " ," +
                "new mode=" + newMode);
        previewListener.onModeChanged(newMode);
    }

    @OnClick(R.id.move_to_home_button)
    public void onClickMoveToHomeButton() {
        logger.info("onClickMoveToHomeButton");
        previewListener.onRelease();
    }

    /**
     * Set video size of the preview and notify the view size.
     * <p>
     * If current screen is landscape, reverse size.
     *
     * @param width  preview width
     * @param height preview height
     */
    public void updatePreviewSize(int width, int height) {
        if (mPreviewSurfaceView != null) {
            // In landscape the sizes are passed swapped, so 1920x1080 becomes setVideoSize(1080,
            // 1920).
            if (!isLandscape()) {
                mPreviewSurfaceView.setVideoSize(width, height);
            } else {
                mPreviewSurfaceView.setVideoSize(height, width);
            }
            // The listener receives the view's current laid-out size, not the video size passed
            // in.
            previewListener.onSizeChanged(mPreviewSurfaceView.getWidth(),
                    mPreviewSurfaceView.getHeight());
        }
    }

    public void hidePreviewLine() {
        // INVISIBLE keeps the line's space in the layout.
        mPreviewLine.setVisibility(View.INVISIBLE);
    }

    /**
     * Fits the preview line outline to the 16:9 preview, like updateGridLines.
     */
    public void updatePreviewLine() {
        ConstraintSet set = new ConstraintSet();
        set.clone(mPreviewLineLayout);
        if (checkPreviewRatio()) {
            set.setDimensionRatio(R.id.preview_line_outline, "h,16:9");
        } else {
            set.setDimensionRatio(R.id.preview_line_outline, "w,16:9");
        }
        set.applyTo(mPreviewLineLayout);
    }

    public void updatePreviewLine(List<SwitcherStatusViewModel.InputSource> programSources,
                                  List<SwitcherStatusViewModel.InputSource> standbySources, SwitcherStatusViewModel.InputSource recStatus) {
        updatePreviewLine();

        // The rec source sets the colour: default when it is NONE, program-out when it is in
        // programSources, and stand-by when it is only in standbySources. programSources is
        // checked first, so it wins a source listed in both; any other source keeps the default.
        int lineColor = R.color.zero_color_return_border_default;
        if (recStatus != SwitcherStatusViewModel.InputSource.NONE) {
            if (programSources.contains(recStatus)) {
                lineColor = R.color.zero_color_return_border_program_out;
            } else if (standbySources.contains(recStatus)) {
                lineColor = R.color.zero_color_return_border_stand_by;
            }
        }
        mPreviewLine.setVisibility(View.VISIBLE);
        // Resources.getColor with a theme argument needs API 23 or later; a null theme is passed.
        mPreviewLine.setBackgroundColor(getContainer().getResources().getColor(lineColor, null));
    }

    public void updateFileUploadStatus(List<TransferNotifyData> list) {
        // A null or empty list hides the transfer info without touching the shown count.
        if (list == null || list.size() == 0) {
            logger.info("fileUploadStatusUpdate not data.");
            setTransferInfoVisible(false);
            return;
        }

        boolean hasWaitingOrTransferringData = false;
        int jobNum = 0;
        // WAITING, TRANSFERRING and ERROR jobs are counted, and only the first two mark data as
        // pending. WAITING, ERROR, ERROR gives jobNum 3 with pending true, while ERROR alone gives
        // jobNum 1 with pending false.
        for (TransferNotifyData data : list) {
            if (data.getStatus().equals(TransferStatus.WAITING) ||
                    data.getStatus().equals(TransferStatus.TRANSFERRING) ||
                    data.getStatus().equals(TransferStatus.ERROR)) {
                jobNum++;

                if (data.getStatus() != TransferStatus.ERROR) {
                    hasWaitingOrTransferringData = true;
                }
            }
        }

        boolean transferring = false;
        // The count is shown as transferring only when something is pending and the UPLOAD_STATUS
        // global flag is true, which defaults to false.
        if (hasWaitingOrTransferringData &&
                GlobalDataStore.getBoolean(Key.UPLOAD_STATUS, false)) {
            transferring = true;
        }
        logger.info("fileUploadStatusUpdate jobNum=" + jobNum
                + " ," + "transferring=" + transferring);
        // The number is written before the visibility check, so a count of 0 still writes 00
        // before the info is hidden.
        updateTransferNumber(jobNum, transferring);
        setTransferInfoVisible(jobNum != 0);
    }

    private void setTransferInfoVisible(boolean visible) {
        // INVISIBLE keeps the transfer info's space in the layout.
        if (visible) {
            mTransferInfoLayout.setVisibility(View.VISIBLE);
        } else {
            mTransferInfoLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void updateTransferNumber(int number, boolean isTransferring) {
        String text;
        // Pads to two digits: 5 becomes 05, while 12 stays 12.
        if (number > 9) {
            text = String.valueOf(number);
        } else {
            text = "0" + String.valueOf(number);
        }
        mTransferNumber.setText(text);
        // Uses the context stored by initViews, which must have run first. Transferring gives the
        // standard text colour and active icon; otherwise the disabled colour and idle icon are
        // used.
        if (isTransferring) {
            mTransferNumber.setTextColor(ContextCompat
                    .getColor(context, R.color.zero_color_text_standard));
            mTransferStatus.setImageResource(R.drawable.ic_img_transfer_status_transferring);
        } else {
            mTransferNumber.setTextColor(ContextCompat
                    .getColor(context, R.color.zero_color_disabled));
            mTransferStatus.setImageResource(R.drawable.ic_img_transfer_status_not_transferring);
        }
    }

    /**
     * Get height of preview gl view.
     *
     * @return preview height
     */
    public int getPreviewHeight() {
        // Returns 0 once the views are unbound, and also before the view has been laid out.
        if (mPreviewSurfaceView != null) {
            return mPreviewSurfaceView.getHeight();
        }
        return 0;
    }

    /**
     * Get width of preview gl view.
     *
     * @return preview width
     */
    public int getPreviewWidth() {
        // Returns 0 once the views are unbound, and also before the view has been laid out.
        if (mPreviewSurfaceView != null) {
            return mPreviewSurfaceView.getWidth();
        }
        return 0;
    }

    /**
     * @return get texture of glView. Null if view not exists.
     */
    public SurfaceTexture getSurfaceTexture() {
        // Returns null once unbind has cleared the view.
        if (mPreviewSurfaceView != null) {
            return mPreviewSurfaceView.getSurfaceTexture();
        }
        return null;
    }

    public void hideFocusIcon() {
        // Needs bound views; the timer task checks mFocusIcon before calling this.
        mFocusIcon.setVisibility(View.GONE);
    }

    /**
     * Init views.
     *
     * @param context context to be used.
     */
    public void initViews(Context context) {
        // Stored for the colour lookups in updateTransferNumber.
        this.context = context;
        int btnVisible;
        // SUPPORTED_RECORDING_MODE defaults to true; when false, the mode button and the transfer
        // count and icon are made INVISIBLE and keep their layout space.
        if ((Boolean) GlobalDataStore.getGlobalData(Key.SUPPORTED_RECORDING_MODE, Boolean.TRUE)) {
            btnVisible = View.VISIBLE;
        } else {
            btnVisible = View.INVISIBLE;
        }
        mModeSelectButton.setVisibility(btnVisible);
        mTransferNumber.setVisibility(btnVisible);
        mTransferStatus.setVisibility(btnVisible);

        // These ids must be set before setHomeButtonEnabled runs; until then it would set resource
        // id 0.
        homeIcon = R.drawable.selector_img_home;
        homeDisabledIcon = R.drawable.ic_img_home_disable;

        ImageView tail = mLoginGuide.findViewById(R.id.tail);
        // The tail is turned 90 degrees anticlockwise, then shifted by half of height minus width
        // using integer division, so a 24 px height and 12 px width give a 6 px shift.
        tail.setRotation(-90);
        tail.setTranslationX((mLoginGuideTailHeight - mLoginGuideTailWidth) / 2);
    }

    /**
     * Check preview ratio and update reference size.
     *
     * @return true to use width as reference, when the ratio is not over 16:9.
     */
    private boolean checkPreviewRatio() {
        int width;
        int height;
        // Puts the longer side into width so the result is the same in either orientation; a
        // 1080x2400 portrait view is treated as 2400x1080.
        if (mPreviewSurfaceView.getWidth() > mPreviewSurfaceView.getHeight()) {
            width = mPreviewSurfaceView.getWidth();
            height = mPreviewSurfaceView.getHeight();
        } else {
            width = mPreviewSurfaceView.getHeight();
            height = mPreviewSurfaceView.getWidth();
        }
        return applyPreviewRatio(width, height);
    }

    /**
     * Update preview layout reference size.
     *
     * @param width  width of this view.
     * @param height height of this view.
     * @return true to use width as reference, when the ratio is not over 16:9.
     */
    private boolean applyPreviewRatio(int width, int height) {
        boolean heightReference;
        // 1920x1080 gives exactly 16:9, which is not over it, so the result is true; 2400x1080,
        // about 2.22, gives false. Before layout both sides are 0, 0/0 is NaN, the comparison is
        // false and the result is true.
        if ((float) width / height > 16.f / 9.f) {
            heightReference = false;
        } else {
            heightReference = true;
        }
        // Also writes the result into heightReference, so this private check changes the state
        // used by updateTouchFocusAreaRatio.
        setHeightReference(heightReference);
        return heightReference;
    }
}
