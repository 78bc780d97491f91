/*
 * Drives a return monitor screen. The first video track of a WebRTC remote stream is fed into
 * seven croppable renderers: program, the selected camera and up to five other camera inputs. Each
 * renderer is cropped to its own rectangle from the first layout the switcher reports. The
 * switcher view model's program, preview and level LiveData recolour the tally lines and drive two
 * audio meters, and a switcher error stops that observation and resets them. The remote audio
 * track is enabled from a persisted mute flag. The audio mode is switched to communication, with
 * the built-in speaker used only when no headset, line, Bluetooth or USB output is present.
 * initialize must run first, because onResume and onPause skip their work while the stream view
 * model is null; onStart loads the selection and mute state that onResume then uses.
 */
package jp.co.draratro.promobile.zero.fragment.returns.controller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import app.model.VideoLayout;
import app.layout.VideoLayoutUtil;
import app.audio.AudioDeviceTypes;
import app.audio.ExternalDeviceType;
import app.net.EventObserver;
import appconfig.GlobalDataStore;
import camera.CameraInput;
import switcher.SwitcherStatusViewModel;
import viewmodel.RemoteStreamViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.activity.BaseActivity;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.fragment.FragmentPart;
import jp.co.draratro.promobile.zero.fragment.returns.ReturnFragment;
import jp.co.draratro.promobile.zero.fragment.returns.parts.CroppableSurfaceViewRenderer;

import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

import kotlin.Pair;
import kotlin.Unit;

import logging.Logger2;
import logging.LoggerFactory;

public class ReturnMainController extends FragmentPart {
    private static final Logger2 logger = LoggerFactory.getLogger(ReturnMainController.class);

    /**
     * The only callback to the owner; onClickSelectInputButton fires it when a listener was passed
     * to initialize.
     */
    public interface InputSelectListener {
        void onSelectInput();
    }

    private InputSelectListener listener;
    private RemoteStreamViewModel viewModel;
    private SwitcherStatusViewModel switcherViewModel;
    /**
     * Camera shown in the large selected view. It is read from GlobalDataStore in onStart and
     * again in onReady, and buildInputViewMap leaves it out of the five small slots.
     */
    private CameraInput selectedInput;
    /**
     * Mirrors RETURN_MUTE_ON: loaded in onStart, written by applyMute, and applied each time the
     * remote audio track is enabled.
     */
    private boolean muted;

    @BindView(R.id.return_main_constraint_layout)
    ConstraintLayout mRootConstraintLayout;

    @BindView(R.id.selected_view)
    CroppableSurfaceViewRenderer mSelectedView;
    @BindView(R.id.selected_line)
    View mSelectedLine;
    @BindView(R.id.selected_title)
    TextView mSelectedTitle;
    @BindView(R.id.my_camara_label)
    TextView mSelectedCameraLabel;
    @BindView(R.id.select_input_button)
    Button mSelectInputButton;

    @BindView(R.id.pgm_view)
    CroppableSurfaceViewRenderer mPgmView;
    @BindView(R.id.pgm_title)
    TextView mPgmTitle;

    @BindView(R.id.input_view_1)
    CroppableSurfaceViewRenderer mInputView1;
    @BindView(R.id.input_line_1)
    View mInputLine1;
    @BindView(R.id.input_title_1)
    TextView mInputTitle1;
    @BindView(R.id.input_view_2)
    CroppableSurfaceViewRenderer mInputView2;
    @BindView(R.id.input_line_2)
    View mInputLine2;
    @BindView(R.id.input_title_2)
    TextView mInputTitle2;
    @BindView(R.id.input_view_3)
    CroppableSurfaceViewRenderer mInputView3;
    @BindView(R.id.input_line_3)
    View mInputLine3;
    @BindView(R.id.input_title_3)
    TextView mInputTitle3;
    @BindView(R.id.input_view_4)
    CroppableSurfaceViewRenderer mInputView4;
    @BindView(R.id.input_line_4)
    View mInputLine4;
    @BindView(R.id.input_title_4)
    TextView mInputTitle4;
    @BindView(R.id.input_view_5)
    CroppableSurfaceViewRenderer mInputView5;
    @BindView(R.id.input_line_5)
    View mInputLine5;
    @BindView(R.id.input_title_5)
    TextView mInputTitle5;

    @BindView(R.id.sound_button)
    ToggleButton mSoundButton;

    @BindView(R.id.audio_level_meter_left)
    ProgressBar mAudioLevelMeterL;

    @BindView(R.id.audio_level_meter_right)
    ProgressBar mAudioLevelMeterR;

    @BindView(R.id.pgm_only_button_image)
    ImageView mPgmOnlyButtonImageView;

    /**
     * Crop rectangle per camera input, taken from the switcher layout. It stays empty until the
     * first layout arrives, and until then bindInput leaves every renderer's crop unchanged.
     */
    private Map<CameraInput, Rect> inputRects = new HashMap<>();

    /**
     * These flags stop sinks from being added twice or the audio mode from being switched twice.
     * attachedStream remembers which stream detachRemoteStream has to undo.
     */
    private boolean remoteVideoAttached;
    private boolean remoteAudioAttached;
    private MediaStream attachedStream;
    /**
     * Snapshot taken in onResume before the remote audio changes anything, so releaseRemoteAudio
     * and onPause can restore it. wasSpeakerphoneOn is only read below Android S.
     */
    private boolean wasSpeakerphoneOn;
    private int savedAudioMode;
    /**
     * Non-null only between onResume and onPause; the audio entry points check it and do nothing
     * while it is null.
     */
    private AudioManager audioManager;


    /**
     * Cloned from four layout resources in initialize. applyLayout picks one of them by
     * orientation and by pgmOnly.
     */
    private ConstraintSet portSet = new ConstraintSet();
    private ConstraintSet landSet = new ConstraintSet();
    private ConstraintSet portPgmOnlySet = new ConstraintSet();
    private ConstraintSet landPgmOnlySet = new ConstraintSet();

    /**
     * Changed only by onClickPgmOnlyButton. metersVisible records whether a content tap hid the
     * overlay controls, so onConfigurationChanged can hide them again after a layout is reapplied.
     */
    boolean pgmOnly = false;
    private boolean metersVisible = true;
    private boolean selectedTallyVisibleOnFullscreen = true;

    /**
     * Feeds the same first video track to all seven renderers, so each one receives the full
     * switcher frame and shows its own region through its crop. The flag and attachedStream are
     * set before the sinks are added, so a throw partway through still counts as attached. A
     * stream without video tracks only logs an error and leaves the flag false, so a later call
     * retries.
     */
    private void attachVideoSinks(MediaStream remoteStream) {
        if (remoteVideoAttached) {
            return;
        }
        VideoTrack remoteVideoTrack = null;
        if (remoteStream.videoTracks != null && remoteStream.videoTracks.size() > 0) {
            remoteVideoTrack = remoteStream.videoTracks.get(0);
        }
        if (remoteVideoTrack != null) {
            remoteVideoAttached = true;
            attachedStream = remoteStream;
            try {
                logger.info("addSink remoteVideoTrackId=" + remoteVideoTrack.id() + " videoTrackState=" + remoteVideoTrack.state());
                remoteVideoTrack.addSink(mSelectedView);
                remoteVideoTrack.addSink(mPgmView);
                remoteVideoTrack.addSink(mInputView1);
                remoteVideoTrack.addSink(mInputView2);
                remoteVideoTrack.addSink(mInputView3);
                remoteVideoTrack.addSink(mInputView4);
                remoteVideoTrack.addSink(mInputView5);
            } catch (Exception e) {
                logger.error("Error in setting remote video view", e);
            }
        } else {
            logger.error("Error in setting remote track");
        }
    }

    /**
     * In program-only mode, hides every view except the program renderer and the overlay controls;
     * mPgmView is never touched here. INVISIBLE keeps the views' space in the layout, unlike GONE.
     */
    private void applyPgmOnlyVisibility() {
        int vis = pgmOnly ? View.INVISIBLE : View.VISIBLE;
        mSelectedView.setVisibility(vis);
        mInputView1.setVisibility(vis);
        mInputView2.setVisibility(vis);
        mInputView3.setVisibility(vis);
        mInputView4.setVisibility(vis);
        mInputView5.setVisibility(vis);
        mInputLine1.setVisibility(vis);
        mInputLine2.setVisibility(vis);
        mInputLine3.setVisibility(vis);
        mInputLine4.setVisibility(vis);
        mInputLine5.setVisibility(vis);
        mSelectedTitle.setVisibility(vis);
        mInputTitle1.setVisibility(vis);
        mInputTitle2.setVisibility(vis);
        mInputTitle3.setVisibility(vis);
        mInputTitle4.setVisibility(vis);
        mInputTitle5.setVisibility(vis);
        mSelectedCameraLabel.setVisibility(vis);
        mSelectInputButton.setVisibility(vis);
        mPgmTitle.setVisibility(vis);
        // The selected tally line is handled separately because its visibility also depends on the
        // fullscreen tally setting.
        updateSelectedLineVisibility();
    }

    private void updateSelectedLineVisibility() {
        // Hidden only when both conditions hold: pgmOnly=true with the setting false gives
        // INVISIBLE, and every other combination gives VISIBLE.
        boolean visibility = !(pgmOnly && !selectedTallyVisibleOnFullscreen);
        mSelectedLine.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * For example, portrait with pgmOnly=true applies portPgmOnlySet, and landscape with
     * pgmOnly=false applies landSet.
     */
    private void applyLayout() {
        if (isPortrait()) {
            if (pgmOnly) {
                portPgmOnlySet.applyTo(mRootConstraintLayout);
            } else {
                portSet.applyTo(mRootConstraintLayout);
            }
        } else {
            if (pgmOnly) {
                landPgmOnlySet.applyTo(mRootConstraintLayout);
            } else {
                landSet.applyTo(mRootConstraintLayout);
            }
        }
    }

    /**
     * Rebinds the labels and crops of program, selected and slot views. It runs when the first
     * layout arrives, on configuration change and in onReady.
     */
    private void refreshInputViews() {
        bindInput(mPgmView, mPgmTitle, CameraInput.Pgm);
        bindInput(mSelectedView, mSelectedTitle, selectedInput);
        buildInputViewMap().forEach(this::updateInputView);
    }

    private void resetAudioLevels() {
        mAudioLevelMeterL.setProgress(0);
        mAudioLevelMeterR.setProgress(0);
    }

    private void resetLinesAndMeters() {
        resetBorders();
        resetAudioLevels();
    }

    /**
     * Puts all six tally lines back to the default colour; the program renderer has no tally line.
     */
    private void resetBorders() {
        setBorderDefault(mSelectedLine);
        setBorderDefault(mInputLine1);
        setBorderDefault(mInputLine2);
        setBorderDefault(mInputLine3);
        setBorderDefault(mInputLine4);
        setBorderDefault(mInputLine5);
    }

    private void setBorderDefault(View v) {
        v.setBackgroundColor(getContainer().getResources().getColor(R.color.zero_color_return_border_default, null));
    }

    /**
     * One-shot observer: it removes itself on the first value, so later layout changes do not
     * re-crop the views until this method is called again. The map is replaced as a whole, and an
     * input missing from the new layout keeps its last crop because bindInput skips null
     * rectangles.
     */
    private void observeSwitcherLayouts() {
        switcherViewModel.getStatus().observe(getFragment().getViewLifecycleOwner(), new Observer<VideoLayout>() {
            @Override
            public void onChanged(VideoLayout source) {
                // Only the first layout is needed, so stop observing right away
                switcherViewModel.getStatus().removeObserver(this);
                Map<CameraInput, Rect> rects = VideoLayoutUtil.getVideoLayouts(source);
                inputRects.clear();
                inputRects.putAll(rects);
                refreshInputViews();
            }
        });
    }

    /**
     * Requires the levels LiveData to already hold a value, otherwise requireNonNull throws
     * NullPointerException. It runs on every program, preview or level change through
     * refreshBorders.
     */
    private void updateAudioLevels() {
        if (switcherViewModel != null) {
            updateMeterLevels(Objects.requireNonNull(switcherViewModel.getLevels().getValue()));
        }
    }

    // Converts a dB level to a meter position (0 to 212) and shows the remaining part as a percentage
    private void setMeterLevel(ProgressBar meter, double db) {
        double value;
        // The two clamped branches give the ends of the scale: 0 dB or louder gives value 0 (meter
        // 100), and -50 dB or quieter gives 212 (meter 0).
        if (db >= 0) {
            value = 0;
        } else if (db <= -50) {
            value = 212;
        } else {
            // The constant terms cancel to about 3e-11, and the divisor is roughly the
            // polynomial's value at -50 dB, so the curve runs from about 0 at 0 dB to about 212 at
            // -50 dB and meets both clamps. Worked example: at -10 dB the polynomial is about
            // 5.003; 5.003 / 17.455 * 212 is about 60.8, and floor gives 60.
            value = Math.floor(((((-1.31745016935084E-10 * Math.pow(db, 6))
                    + (1.68129405678801E-07 * Math.pow(db, 5))
                    + (2.68689465552751E-05 * Math.pow(db, 4))
                    + (0.00138297167848802 * Math.pow(db, 3))
                    + (0.0231614043839881 * Math.pow(db, 2))
                    + (-0.381828261129465 * Math.pow(db, 1))
                    + 0.0853398281437272 - 0.085339828)
                    / 17.455425012000003)
                    * 212));
        }
        // Inverts the position into a fill percentage: value 60 gives (1 - 60/212) * 100 = 71.7,
        // truncated to 71; value 0 gives 100.
        double distanceRate = (1 - (value / 212)) * 100;
        meter.setProgress((int) distanceRate);
    }

    /**
     * The pair's first element drives the left meter and the second drives the right meter.
     */
    private void updateMeterLevels(Pair<Double, Double> levels) {
        double valueL = levels.getFirst();
        double valueR = levels.getSecond();
        setMeterLevel(mAudioLevelMeterL, valueL);
        setMeterLevel(mAudioLevelMeterR, valueR);
    }

    /**
     * Makes all seven renderers visible whatever pgmOnly is; titles and tally lines are left
     * unchanged.
     */
    private void showVideoViews() {
        mSelectedView.setVisibility(View.VISIBLE);
        mPgmView.setVisibility(View.VISIBLE);
        mInputView1.setVisibility(View.VISIBLE);
        mInputView2.setVisibility(View.VISIBLE);
        mInputView3.setVisibility(View.VISIBLE);
        mInputView4.setVisibility(View.VISIBLE);
        mInputView5.setVisibility(View.VISIBLE);
    }

    /**
     * Called for any change of program, preview or levels, so tallies and meters are always
     * redrawn together.
     */
    private void refreshBorders() {
        updateBorderColors();
        updateAudioLevels();
    }

    /**
     * Requires selectedInput to be set and the program and preview LiveData to hold values, since
     * requireNonNull throws otherwise. The slot map is rebuilt on each call, so it follows the
     * current selection.
     */
    private void updateBorderColors() {
        if (switcherViewModel == null) {
            return;
        }
        List<SwitcherStatusViewModel.InputSource> program = Objects.requireNonNull(switcherViewModel.getProgramSources().getValue());
        List<SwitcherStatusViewModel.InputSource> preview = Objects.requireNonNull(switcherViewModel.getPreviewSources().getValue());
        setBorderColor(program, preview, selectedInput.toCameraSource(), mSelectedLine);
        buildInputViewMap().forEach((CameraInput input, ReturnInputView view) -> {
            setBorderColor(program, preview, input.toCameraSource(), view.getMarkerView());
        });
    }

    /**
     * Program takes precedence over preview: a source in both lists gets the program colour. A
     * source in neither list, or NONE, gets the default colour.
     */
    private void setBorderColor(List<SwitcherStatusViewModel.InputSource> program, List<SwitcherStatusViewModel.InputSource> preview, SwitcherStatusViewModel.InputSource source, View view) {
        int borderColorId = R.color.zero_color_return_border_default;
        if (source != SwitcherStatusViewModel.InputSource.NONE) {
            if (program.contains(source)) {
                borderColorId = R.color.zero_color_return_border_program_out;
            } else if (preview.contains(source)) {
                borderColorId = R.color.zero_color_return_border_stand_by;
            }
        }
        view.setBackgroundColor(getContainer().getResources().getColor(borderColorId, null));
    }

    // Assigns each camera input other than the selected one to the next free input view slot
    private Map<CameraInput, ReturnInputView> buildInputViewMap() {
        // Slots are filled in CameraInput.values() declaration order, skipping the selected input.
        // For example, if the second camera is selected, the first camera takes slot 1 and the
        // third takes slot 2. Cameras after the fifth eligible one get no slot. A slot left
        // unfilled keeps whatever was bound to it before and gets no further updates. The HashMap
        // iteration order is unspecified, but every entry is handled independently.
        Map<CameraInput, ReturnInputView> inputViewMap = new HashMap<>();
        for (CameraInput input : CameraInput.values()) {
            if (input.isCamera() && input != selectedInput) {
                final int size = inputViewMap.size();
                if (size < 1) {
                    inputViewMap.put(input, new ReturnInputView(mInputTitle1, mInputView1, mInputLine1));
                } else if (size < 2) {
                    inputViewMap.put(input, new ReturnInputView(mInputTitle2, mInputView2, mInputLine2));
                } else if (size < 3) {
                    inputViewMap.put(input, new ReturnInputView(mInputTitle3, mInputView3, mInputLine3));
                } else if (size < 4) {
                    inputViewMap.put(input, new ReturnInputView(mInputTitle4, mInputView4, mInputLine4));
                } else if (size < 5) {
                    inputViewMap.put(input, new ReturnInputView(mInputTitle5, mInputView5, mInputLine5));
                }
            }
        }
        return inputViewMap;
    }

    /**
     * Hides the two meters, the sound button and the program-only button as one overlay;
     * onContentClick and onConfigurationChanged toggle it as a unit.
     */
    private void hideMeters() {
        mAudioLevelMeterL.setVisibility(View.INVISIBLE);
        mAudioLevelMeterR.setVisibility(View.INVISIBLE);
        mSoundButton.setVisibility(View.INVISIBLE);
        mPgmOnlyButtonImageView.setVisibility(View.INVISIBLE);
    }

    private void hideVideoViews() {
        mSelectedView.setVisibility(View.INVISIBLE);
        mPgmView.setVisibility(View.INVISIBLE);
        mInputView1.setVisibility(View.INVISIBLE);
        mInputView2.setVisibility(View.INVISIBLE);
        mInputView3.setVisibility(View.INVISIBLE);
        mInputView4.setVisibility(View.INVISIBLE);
        mInputView5.setVisibility(View.INVISIBLE);
    }

    /**
     * Initialises the renderer with the view model's shared EGL context and no renderer events,
     * then binds its label and crop. Renderers are released in onPause and set up again here
     * through initViews in onResume.
     */
    private void initRenderer(CroppableSurfaceViewRenderer view, TextView title, EglBase.Context eglContext, CameraInput input) {
        view.init(eglContext, null);
        bindInput(view, title, input);
    }

    /**
     * bringToFront keeps the overlay controls and the selected tally line above the renderers in
     * the ConstraintLayout's drawing order. The slot renderers are chosen by buildInputViewMap, so
     * selectedInput must already be loaded.
     */
    private void initViews() {
        EglBase.Context eglContext = viewModel.getEglContext();
        initRenderer(mPgmView, mPgmTitle, eglContext, CameraInput.Pgm);
        mPgmOnlyButtonImageView.bringToFront();
        mSoundButton.bringToFront();
        mAudioLevelMeterL.bringToFront();
        mAudioLevelMeterR.bringToFront();
        String cameraLabel = this.getString(R.string.selected_camera) + " : ";
        mSelectedCameraLabel.setText(cameraLabel);

        initRenderer(mSelectedView, mSelectedTitle, eglContext, selectedInput);
        mSelectedLine.bringToFront();
        buildInputViewMap().forEach((CameraInput input, ReturnInputView view) -> {
            initInputView(eglContext, input, view);
        });
    }

    // The speaker is not used while audio can go out through a headset, line or Bluetooth output
    private boolean isSpeakerphoneAvailable() {
        if (null == audioManager) {
            return false;
        }
        // Starts as available, so a list with only the built-in speaker or unlisted types stays
        // true. Any one listed external type makes it false, and the loop keeps going so every
        // device is logged.
        boolean result = true;
        for (AudioDeviceInfo deviceInfo : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (deviceInfo.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_LINE_ANALOG:
                case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                case AudioDeviceInfo.TYPE_BLE_HEADSET:
                    result = false;
                    logger.debug("isAvailableSpeakerphoneOn : NOT Available. type[{}]", AudioDeviceTypes.typeName(deviceInfo.getType()));
                    break;
                default:
                    logger.debug("isAvailableSpeakerphoneOn : type[{}]", AudioDeviceTypes.typeName(deviceInfo.getType()));
                    break;
            }
        }
        return result;
    }

    /**
     * Assumes audioManager is non-null; onResume calls it only right after obtaining the manager.
     */
    private boolean isSpeakerphoneOn() {
        return audioManager.isSpeakerphoneOn();
    }

    private void updateInputView(CameraInput input, ReturnInputView view) {
        bindInput(view.getSurfaceView(), view.getTitleView(), input);
    }

    private void initInputView(EglBase.Context eglContext, CameraInput input, ReturnInputView view) {
        initRenderer(view.getSurfaceView(), view.getTitleView(), eglContext, input);
    }

    /**
     * Uses the sound button's visibility as the current overlay state and keeps metersVisible in
     * step for onConfigurationChanged. The listener is installed when program-only mode is
     * entered.
     */
    private void onContentClick(View v) {
        if (mSoundButton.getVisibility() == View.VISIBLE) {
            hideMeters();
            metersVisible = false;
        } else {
            showMeters();
            metersVisible = true;
        }
    }

    /**
     * One observer instance serves three LiveData of different types, so the data is ignored and
     * everything is recomputed.
     */
    private void onSourcesChanged(Object data) {
        refreshBorders();
    }

    /**
     * Returns null as the Unit result the Kotlin callback expects. Tally and meter observation
     * stays off until observeSwitcher runs again; the one-shot layout observer is not touched.
     */
    private Unit onSwitcherError(Exception error) {
        logger.error("SwitcherError Occurred", error);
        removeObservers();
        resetLinesAndMeters();
        return null;
    }

    /**
     * Restores the saved audio mode. On S and above it clears the communication device, while
     * below S it restores the earlier speakerphone state. If the stream has no audio track,
     * nothing changes and remoteAudioAttached stays true.
     */
    private void releaseRemoteAudio(MediaStream remoteStream) {
        if (null == audioManager) {
            return;
        }
        if (!remoteAudioAttached) {
            return;
        }
        AudioTrack remoteAudioTrack = null;
        if (remoteStream.audioTracks != null && remoteStream.audioTracks.size() > 0) {
            remoteAudioTrack = remoteStream.audioTracks.get(0);
        }
        if (remoteAudioTrack != null) {
            remoteAudioTrack.setEnabled(false);
            audioManager.setMode(savedAudioMode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setSpeakerphoneOff();
            } else {
                if (wasSpeakerphoneOn) {
                    setSpeakerphoneOnLegacy();
                } else {
                    setSpeakerphoneOffLegacy();
                }
            }
            remoteAudioAttached = false;
        }
    }

    /**
     * Mirrors attachVideoSinks: the flag is cleared before the sinks are removed, so a throw
     * partway through still counts as detached.
     */
    private void detachVideoSinks(MediaStream remoteStream) {
        if (!remoteVideoAttached) {
            return;
        }
        VideoTrack remoteVideoTrack = null;
        if (remoteStream.videoTracks != null && remoteStream.videoTracks.size() > 0) {
            remoteVideoTrack = remoteStream.videoTracks.get(0);
        }
        if (remoteVideoTrack != null) {
            remoteVideoAttached = false;
            try {
                logger.info("removeSink remoteVideoTrackId=" + remoteVideoTrack.id() + " videoTrackState=" + remoteVideoTrack.state());
                remoteVideoTrack.removeSink(mSelectedView);
                remoteVideoTrack.removeSink(mPgmView);
                remoteVideoTrack.removeSink(mInputView1);
                remoteVideoTrack.removeSink(mInputView2);
                remoteVideoTrack.removeSink(mInputView3);
                remoteVideoTrack.removeSink(mInputView4);
                remoteVideoTrack.removeSink(mInputView5);
            } catch (Exception e) {
                logger.error("Error in setting remote video view", e);
            }
        } else {
            logger.error("Error in setting remote track");
        }
    }

    /**
     * setOnClickListener replaces any previous listener, so entering program-only mode repeatedly
     * does not stack listeners.
     */
    private void setContentClickListener() {
        getContainer().findViewById(R.id.contents_layout).setOnClickListener(this::onContentClick);
    }

    /**
     * clearCommunicationDevice drops any device chosen with setCommunicationDevice, so the system
     * picks the route again.
     */
    @TargetApi(Build.VERSION_CODES.S)
    private void setSpeakerphoneOff() {
        logger.info("setSpeakerphoneOff");
        audioManager.clearCommunicationDevice();
    }

    private void setSpeakerphoneOffLegacy() {
        logger.info("clearCommunicationDevice_legacy");
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * Searches the available communication devices for the built-in speaker. It returns false when
     * none is listed, or when setCommunicationDevice fails or throws.
     */
    @TargetApi(Build.VERSION_CODES.S)
    private boolean setSpeakerphoneOn() {
        logger.info("setSpeakerphoneOn");
        boolean result = false;
        List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
        try {
            for (AudioDeviceInfo deviceInfo : devices) {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    result = audioManager.setCommunicationDevice(deviceInfo);
                    break;
                }
            }
        } catch (Exception e) {
            logger.warn("An exception occurred for setCommunicationDevice: {}", e.getMessage());
        }
        return result;
    }

    private void setSpeakerphoneOnLegacy() {
        logger.info("setSpeakerphoneOn_legacy");
        audioManager.setSpeakerphoneOn(true);
    }

    private void showMeters() {
        mAudioLevelMeterL.setVisibility(View.VISIBLE);
        mAudioLevelMeterR.setVisibility(View.VISIBLE);
        mSoundButton.setVisibility(View.VISIBLE);
        mPgmOnlyButtonImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Registers the shared observer on program, preview and levels against the view lifecycle
     * owner. Errors go through EventObserver with onSwitcherError. All of this is skipped when
     * initialize could not create the switcher view model.
     */
    private void observeSwitcher() {
        if (switcherViewModel != null) {
            LifecycleOwner lifecycleOwner = getFragment().getViewLifecycleOwner();
            Observer<Object> sourcesKeeper = this::onSourcesChanged;
            switcherViewModel.getProgramSources().observe(lifecycleOwner, sourcesKeeper);
            switcherViewModel.getPreviewSources().observe(lifecycleOwner, sourcesKeeper);
            switcherViewModel.getLevels().observe(lifecycleOwner, sourcesKeeper);
            switcherViewModel.getErrors().observe(lifecycleOwner, new EventObserver<>("Return Main Controller Observer Tag", this::onSwitcherError));
        }
    }

    /**
     * LiveData.removeObservers(owner) drops every observer registered with that owner on these
     * four LiveData, not only the ones added in observeSwitcher.
     */
    private void removeObservers() {
        if (switcherViewModel != null) {
            LifecycleOwner lifecycleOwner = getFragment().getViewLifecycleOwner();
            switcherViewModel.getProgramSources().removeObservers(lifecycleOwner);
            switcherViewModel.getPreviewSources().removeObservers(lifecycleOwner);
            switcherViewModel.getLevels().removeObservers(lifecycleOwner);
            switcherViewModel.getErrors().removeObservers(lifecycleOwner);
        }
    }

    /**
     * On S and above the speaker is chosen as communication device only when audio is enabled and
     * no external output is present; otherwise the device is cleared. Example: S with a wired
     * headset connected gives isSpeakerphoneAvailable false, so clearCommunicationDevice runs and
     * the log says OFF. Below S the same case calls setSpeakerphoneOn(false). status is used only
     * for the log line.
     */
    private void tryToSetSpeakerphoneOn(boolean remoteAudioEnabled) {
        if (null == audioManager) {
            return;
        }
        String status = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (remoteAudioEnabled) {
                if (isSpeakerphoneAvailable()) {
                    if (setSpeakerphoneOn()) {
                        status = "ON";
                    } else {
                        status = "OFF";
                        logger.warn("setSpeakerphoneOn failed.");
                    }
                } else {
                    status = "OFF";
                    setSpeakerphoneOff();
                }
            } else {
                status = "OFF";
                setSpeakerphoneOff();
            }
        } else {
            if (remoteAudioEnabled) {
                if (isSpeakerphoneAvailable()) {
                    status = "ON";
                    setSpeakerphoneOnLegacy();
                } else {
                    status = "OFF";
                    setSpeakerphoneOffLegacy();
                }
            } else {
                status = "OFF";
                setSpeakerphoneOffLegacy();
            }
        }
        logger.info("tryToSetSpeakerphoneOn: {}", status);
    }

    /**
     * Counterpart of initRenderer in initViews. In onPause it runs after detachRemoteStream, so
     * the sinks are removed before the renderers are released.
     */
    private void releaseRenderers() {
        mSelectedView.release();
        mPgmView.release();
        mInputView1.release();
        mInputView2.release();
        mInputView3.release();
        mInputView4.release();
        mInputView5.release();
    }

    /**
     * Uses the LiveData's current value; a null stream is ignored by handleRemoteStream.
     */
    private void refreshRemoteStream() {
        handleRemoteStream(viewModel.getRemoteStream().getValue());
    }

    /**
     * The label is always set, but the crop only when a rectangle is known. For example, a
     * rectangle from (100,50) to (740,410) becomes setCropRect(100, 50, 640, 360).
     */
    private void bindInput(CroppableSurfaceViewRenderer view, TextView title, CameraInput input) {
        title.setText(input.getLabel());
        if (inputRects != null) {
            Rect rect = inputRects.get(input);
            if (rect != null) {
                view.setCropRect(rect.left, rect.top, rect.width(), rect.height());
            }
        }
    }

    /**
     * enabled is the sound button's checked state. The flag is persisted so onStart restores it,
     * and it is applied to the current stream's audio track even when that audio has not been
     * attached here yet.
     */
    private void applyMute(boolean enabled) {
        muted = !enabled;
        GlobalDataStore.putGlobalData(Key.RETURN_MUTE_ON, muted);
        MediaStream remoteMediaStrem = viewModel.getRemoteStream().getValue();
        if (remoteMediaStrem != null) {
            AudioTrack remoteAudioTrack = null;
            if (remoteMediaStrem.audioTracks != null && remoteMediaStrem.audioTracks.size() > 0) {
                remoteAudioTrack = remoteMediaStrem.audioTracks.get(0);
            }
            if (remoteAudioTrack != null) {
                remoteAudioTrack.setEnabled(!muted);
                logger.info("updateMute: Sound[{}]", !muted);
            }
        }
    }

    /**
     * Does nothing before onResume has set audioManager, leaving audio unattached so a later
     * handleRemoteStream call retries. A stream without an audio track also leaves everything
     * unchanged. Otherwise it enables the track from muted, switches to communication mode and
     * routes the output.
     */
    private void handleRemoteAudio(MediaStream remoteStream) {
        if (null == audioManager) {
            return;
        }
        if (remoteAudioAttached) {
            return;
        }
        AudioTrack remoteAudioTrack = null;
        if (remoteStream.audioTracks != null && remoteStream.audioTracks.size() > 0) {
            remoteAudioTrack = remoteStream.audioTracks.get(0);
        }
        if (remoteAudioTrack != null) {
            remoteAudioTrack.setEnabled(!muted);
            logger.info("remoteAudioTrack received: Sound[{}]", !muted);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            tryToSetSpeakerphoneOn(true);

            remoteAudioAttached = true;
            attachedStream = remoteStream;
        }
    }

    /**
     * The fullscreen status bar is used only when landscape and program-only are both true.
     */
    private void updateFullscreenStatusBar() {
        BaseActivity activity = getActivity();
        if (Objects.nonNull(activity)) {
            activity.setFullscreenStatusBar(!isPortrait() && pgmOnly);
        }
    }

    /**
     * The view models are scoped to the fragment. Without an activity, switcherViewModel stays
     * null, and switcher observation and tally colours are skipped. Cloning reads each layout's
     * constraints once, so later mode or orientation switches only apply them.
     */
    public void initialize(InputSelectListener listener) {
        this.listener = listener;

        viewModel = new ViewModelProvider(getFragment()).get(RemoteStreamViewModel.class);
        Activity activity = getActivity();
        if (Objects.nonNull(activity)) {
            SwitcherStatusViewModel.Factory factory = new SwitcherStatusViewModel.Factory(activity.getApplication());
            switcherViewModel = new ViewModelProvider(getFragment(), factory).get(SwitcherStatusViewModel.class);
        }

        final Context context = getContainer().getContext();
        portSet.clone(context, R.layout.layout_return_main_port);
        landSet.clone(context, R.layout.layout_return_main_land);
        portPgmOnlySet.clone(context, R.layout.layout_return_main_port_pgm_only);
        landPgmOnlySet.clone(context, R.layout.layout_return_main_land_pgm_only);
    }

    /**
     * Besides detaching the stream, it removes the layout observer, which removeObservers does not
     * cover.
     */
    public void release() {
        detachRemoteStream();
        inputRects.clear();
        if (switcherViewModel != null) {
            switcherViewModel.getStatus().removeObservers(getFragment().getViewLifecycleOwner());
        }
        removeObservers();
    }

    public boolean isPgmOnlyMode() {
        return pgmOnly;
    }

    /**
     * The device set is only logged; routing is decided again from the current output list. While
     * no audio is attached, the speaker is turned off.
     */
    public void onAudioDeviceChanged(Set<ExternalDeviceType> newDeviceTypes) {
        logger.info("onAudioDeviceChanged: deviceTypes={}", newDeviceTypes);
        tryToSetSpeakerphoneOn(remoteAudioAttached);
    }

    public void onShowVideoViews() {
        showVideoViews();
    }

    /**
     * Reapplies the constraint set for the new orientation. applyTo also sets view visibility from
     * the set, so the overlay and the selected tally line are hidden again afterwards when the
     * current state needs it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFullscreenStatusBar();
        applyLayout();
        refreshInputViews();
        updateBorderColors();
        if (!metersVisible) {
            hideMeters();
        }
        updateSelectedLineVisibility();
    }

    public void onHideVideoViews() {
        hideVideoViews();
    }

    /**
     * Synchronized with handleRemoteStream so attach and detach cannot interleave. attachedStream
     * is cleared even if a step left a flag set.
     */
    public synchronized void detachRemoteStream() {
        MediaStream remoteStream = attachedStream;
        if (remoteStream != null) {
            detachVideoSinks(remoteStream);
            releaseRemoteAudio(remoteStream);
        }
        attachedStream = null;
    }

    /**
     * If audio was attached, releaseRemoteAudio has already restored the mode; this block restores
     * it again unconditionally. Setting audioManager to null turns the audio helpers into no-ops
     * until the next onResume.
     */
    @Override
    public void onPause() {
        if (viewModel != null) {
            detachRemoteStream();
            releaseRenderers();
            if (null != audioManager) {
                audioManager.setMode(savedAudioMode);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setSpeakerphoneOff();
                } else {
                    if (wasSpeakerphoneOn) {
                        setSpeakerphoneOnLegacy();
                    } else {
                        setSpeakerphoneOffLegacy();
                    }
                }
                audioManager = null;
            }
        }
        super.onPause();
    }

    /**
     * Takes the mode and speaker snapshot before handleRemoteAudio changes them. setChecked shows
     * the loaded mute state, and initViews sets up again the renderers released in onPause before
     * the stream is reattached.
     */
    @Override
    public void onResume() {
        super.onResume();
        Context context = getActivity();
        if (Objects.nonNull(context)) {
            if (null == viewModel) {
                return;
            }
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            savedAudioMode = audioManager.getMode();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                wasSpeakerphoneOn = isSpeakerphoneOn();
            }
            // Defaults to true when the setting has never been stored.
            selectedTallyVisibleOnFullscreen = (Boolean) GlobalDataStore.getGlobalData(Key.RETURN_SELECTED_CAM_TALLY_VISIBLE_ON_FULLSCREEN, true);
            mSoundButton.setChecked(!muted);
            initViews();
            refreshRemoteStream();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Defaults to the first camera and unmuted when nothing has been stored; onResume relies
        // on both values.
        selectedInput = CameraInput.fromNumber((int) GlobalDataStore.getGlobalData(Key.RETURN_SELECTED_INPUT_NO, CameraInput.Cam1.getNumber()));
        muted = (boolean) GlobalDataStore.getGlobalData(Key.RETURN_MUTE_ON, false);
    }

    @OnCheckedChanged(R.id.sound_button)
    public void onCheckChangedSoundButton(boolean isChecked) {
        applyMute(isChecked);
    }

    /**
     * Leaving program-only mode also resets metersVisible, so the overlay counts as shown again.
     */
    @OnClick(R.id.pgm_only_button_image)
    public void onClickPgmOnlyButton() {
        if (pgmOnly) {
            pgmOnly = false;
            metersVisible = true;
        } else {
            pgmOnly = true;
        }
        ((ReturnFragment) getFragment()).updateHeaderMode();
        if (pgmOnly) {
            setContentClickListener();
        }

        // The button is forced visible because a content tap may have hidden the overlay.
        mPgmOnlyButtonImageView.setImageResource(pgmOnly ? R.drawable.img_reduction : R.drawable.img_expansion);
        mPgmOnlyButtonImageView.setVisibility(View.VISIBLE);

        // A zero-duration AutoTransition orders the steps: the constraint set is applied at
        // transition start and visibility is set at transition end, so applyTo's visibility values
        // do not override applyPgmOnlyVisibility.
        Transition transition = new AutoTransition();
        transition.setDuration(0);
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                applyLayout();
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                applyPgmOnlyVisibility();
                updateFullscreenStatusBar();
            }

            @Override
            public void onTransitionCancel(Transition transition) {
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }
        });
        TransitionManager.beginDelayedTransition(mRootConstraintLayout, transition);
    }

    @OnClick(R.id.select_input_button)
    public void onClickSelectInputButton() {
        if (listener != null) {
            listener.onSelectInput();
        }
    }

    /**
     * Video and audio attach independently. A stream that arrives before onResume gets its video
     * sinks now and its audio on a later call.
     */
    public synchronized void handleRemoteStream(MediaStream remoteStream) {
        if (remoteStream != null) {
            if (!remoteVideoAttached) {
                attachVideoSinks(remoteStream);
            }
            if (!remoteAudioAttached) {
                handleRemoteAudio(remoteStream);
            }
        }
    }

    /**
     * Reads the selected input again because it may have changed since onStart. updateBorderColors
     * needs program and preview values to be present.
     */
    public void onReady() {
        observeSwitcher();
        selectedInput = CameraInput.fromNumber((int) GlobalDataStore.getGlobalData(Key.RETURN_SELECTED_INPUT_NO, CameraInput.Cam1.getNumber()));

        observeSwitcherLayouts();
        refreshInputViews();
        updateBorderColors();
        refreshRemoteStream();
    }

    /**
     * Groups the title, renderer and tally line of one slot. equals compares the three views with
     * equals.
     */
    private static final class ReturnInputView {
        private final TextView titleView;
        private final CroppableSurfaceViewRenderer surfaceView;
        private final View markerView;

        public ReturnInputView(final TextView titleView, final CroppableSurfaceViewRenderer surfaceView, final View markerView) {
            this.titleView = titleView;
            this.surfaceView = surfaceView;
            this.markerView = markerView;
        }

        public View getMarkerView() {
            return markerView;
        }

        public CroppableSurfaceViewRenderer getSurfaceView() {
            return surfaceView;
        }

        public TextView getTitleView() {
            return titleView;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof ReturnInputView)) {
                return false;
            }
            ReturnInputView other = (ReturnInputView) o;
            return Objects.equals(getTitleView(), other.getTitleView())
                    && Objects.equals(getSurfaceView(), other.getSurfaceView())
                    && Objects.equals(getMarkerView(), other.getMarkerView());
        }

        @Override
        public int hashCode() {
            int result = 1;
            // A 59 multiplier with 43 for null fields; three null fields give
            // ((1*59+43)*59+43)*59+43 = 357642.
            result = result * 59 + (titleView == null ? 43 : titleView.hashCode());
            result = result * 59 + (surfaceView == null ? 43 : surfaceView.hashCode());
            result = result * 59 + (markerView == null ? 43 : markerView.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "ReturnMainController.ReturnInputView(mTitleView=" + getTitleView() + ", mSurfaceView=" + getSurfaceView()
                    + ", mMarkerView=" + getMarkerView() + ")";
        }
    }
}
