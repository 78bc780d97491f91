/*
 * Drives a screen where six renderers show the first video track of a remote WebRTC stream, each
 * cropped to its own camera input's rectangle, and six radio buttons choose one input. The chosen
 * input is saved in GlobalDataStore under RETURN_SELECTED_INPUT_NO; onStart reads it back and
 * onResume re-checks the matching radio. setup must run first, because it obtains the view models
 * and loads the portrait and landscape constraint sets. initialize then subscribes once to the
 * switcher status for crop rectangles and attaches the current stream. onResume initialises the
 * renderers with the shared EGL context and attaches the stream, and onPause detaches it and
 * releases the renderers; orientation changes swap the constraint set on the root layout.
 */
package jp.co.draratro.promobile.zero.fragment.returns.controller;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.widget.RadioButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;
import butterknife.OnCheckedChanged;

import app.model.VideoLayout;

import appconfig.GlobalDataStore;

import app.layout.VideoLayoutUtil;

import camera.CameraInput;

import switcher.SwitcherStatusViewModel;

import viewmodel.RemoteStreamViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.fragment.FragmentPart;
import jp.co.draratro.promobile.zero.fragment.returns.parts.CroppableSurfaceViewRenderer;

import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

import logging.Logger2;
import logging.LoggerFactory;

public class SelectInputController extends FragmentPart {

    private static final Logger2 logger = LoggerFactory.getLogger(SelectInputController.class);

    @BindView(R.id.select_input_view_1)
    CroppableSurfaceViewRenderer mInputView1;
    @BindView(R.id.select_input_view_2)
    CroppableSurfaceViewRenderer mInputView2;
    @BindView(R.id.select_input_view_3)
    CroppableSurfaceViewRenderer mInputView3;
    @BindView(R.id.select_input_view_4)
    CroppableSurfaceViewRenderer mInputView4;
    @BindView(R.id.select_input_view_5)
    CroppableSurfaceViewRenderer mInputView5;
    @BindView(R.id.select_input_view_6)
    CroppableSurfaceViewRenderer mInputView6;

    @BindView(R.id.select_input_radio_1)
    RadioButton mInputRadio1;
    @BindView(R.id.select_input_radio_2)
    RadioButton mInputRadio2;
    @BindView(R.id.select_input_radio_3)
    RadioButton mInputRadio3;
    @BindView(R.id.select_input_radio_4)
    RadioButton mInputRadio4;
    @BindView(R.id.select_input_radio_5)
    RadioButton mInputRadio5;
    @BindView(R.id.select_input_radio_6)
    RadioButton mInputRadio6;

    @BindView(R.id.return_select_input_constraint_layout)
    ConstraintLayout mRootConstraintLayout;

    /**
     * True from a successful addRemoteSinks until detach; it makes a repeat attach a no-op, and it
     * lets remove run only when sinks were added.
     */
    private boolean remoteTrackAttached;
    private MediaStream attachedStream;
    private CameraInput selectedInput;
    private RemoteStreamViewModel remoteStreamViewModel;
    private SwitcherStatusViewModel selectInputViewModel;
    /**
     * Crop rectangle per input, filled by the one-shot status observer and read by applyCropRect;
     * inputs with no entry are left uncropped by this class.
     */
    private Map<CameraInput, Rect> cropRects = new HashMap<>();
    private ConstraintSet portraitConstraints = new ConstraintSet();
    private ConstraintSet landscapeConstraints = new ConstraintSet();

    @OnCheckedChanged({R.id.select_input_radio_1, R.id.select_input_radio_2, R.id.select_input_radio_3,
            R.id.select_input_radio_4, R.id.select_input_radio_5, R.id.select_input_radio_6})
    public void onCheckChangedInputRadio(RadioButton radioButton, boolean checked) {
        // Uncheck events are ignored, including the ones that uncheckOtherRadios itself causes
        // below, so only the newly checked radio updates the selection.
        if (checked) {
            // Keeps at most one of the six radios checked, because this handler enforces
            // exclusivity by hand.
            uncheckOtherRadios(radioButton);

            switch (radioButton.getId()) {
                case R.id.select_input_radio_1:
                    selectedInput = CameraInput.Cam1;
                    break;
                case R.id.select_input_radio_2:
                    selectedInput = CameraInput.Cam2;
                    break;
                case R.id.select_input_radio_3:
                    selectedInput = CameraInput.Cam3;
                    break;
                case R.id.select_input_radio_4:
                    selectedInput = CameraInput.Cam4;
                    break;
                case R.id.select_input_radio_5:
                    selectedInput = CameraInput.Cam5;
                    break;
                case R.id.select_input_radio_6:
                    selectedInput = CameraInput.Cam6;
                    break;
            }

            // For example, tapping radio 3 unchecks the others, sets Cam3 and stores
            // Cam3.getNumber(). An id not listed above leaves the previous selectedInput, which is
            // then stored again.
            GlobalDataStore.putGlobalData(Key.RETURN_SELECTED_INPUT_NO, selectedInput.getNumber());
        }
    }

    public void setup() {
        // Scoped to the fragment, so this controller shares one RemoteStreamViewModel, with its
        // stream and EGL context, with other users of the same fragment.
        remoteStreamViewModel = new ViewModelProvider(getFragment()).get(RemoteStreamViewModel.class);

        Activity activity = getActivity();
        // Without an activity the status view model stays null, and observeCropRects, called from
        // initialize, dereferences it unchecked; so setup must run while attached to an activity.
        if (Objects.nonNull(activity)) {
            SwitcherStatusViewModel.Factory factory = new SwitcherStatusViewModel.Factory(activity.getApplication());
            selectInputViewModel = new ViewModelProvider(getFragment(), factory).get(SwitcherStatusViewModel.class);
        }

        Context context = getContainer().getContext();
        // Only the constraints are copied from these layouts; onConfigurationChanged later applies
        // them to the existing root layout instead of inflating new views.
        portraitConstraints.clone(context, R.layout.layout_return_select_input_port);
        landscapeConstraints.clone(context, R.layout.layout_return_select_input_land);
    }

    public void initialize() {
        // The observer is registered first, then any rectangles already held are applied, then the
        // current stream is attached.
        observeCropRects();
        applyCropRects();
        refreshRemoteStream();
    }

    public void release() {
        detachRemoteStream();
        cropRects.clear();
        if (selectInputViewModel != null) {
            // Removes every observer this view lifecycle owner has on the status, including the
            // one-shot observer if no layout ever arrived.
            selectInputViewModel.getStatus().removeObservers(getFragment().getViewLifecycleOwner());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Defaults to Cam1's number when nothing was stored; the cast expects the stored value to
        // be an Integer. Android runs onStart before onResume, so initInputViews sees this
        // restored selection.
        int selectedInputNo = (int) GlobalDataStore.getGlobalData(
                Key.RETURN_SELECTED_INPUT_NO, CameraInput.Cam1.getNumber());
        selectedInput = CameraInput.fromNumber(selectedInputNo);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Null until setup has run, so resumes before setup do nothing.
        if (remoteStreamViewModel != null) {
            // Renderers are initialised before the stream is attached, so they are ready once
            // added as sinks.
            initInputViews();
            refreshRemoteStream();
        }
    }

    @Override
    public void onPause() {
        if (remoteStreamViewModel != null) {
            // Sinks are removed before the renderers are released, so the track stops feeding
            // renderers whose resources are being freed.
            detachRemoteStream();
            releaseInputViews();
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any orientation other than landscape, undefined included, falls back to the portrait
        // constraints.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeConstraints.applyTo(mRootConstraintLayout);
        } else {
            portraitConstraints.applyTo(mRootConstraintLayout);
        }
    }

    /**
     * Synchronized with detachRemoteStream because both read and write remoteTrackAttached and
     * attachedStream. A null stream, or any stream while one is attached, is ignored until detach
     * runs.
     */
    public synchronized void attachRemoteStream(MediaStream stream) {
        if (stream != null && !remoteTrackAttached) {
            addRemoteSinks(stream);
        }
    }

    public synchronized void detachRemoteStream() {
        MediaStream stream = attachedStream;
        if (null != stream) {
            removeRemoteSinks(stream);
        }
        // Reset even when removeRemoteSinks returned early, so after this call a new attach is
        // always allowed.
        attachedStream = null;
        remoteTrackAttached = false;
    }

    public void showInputViews() {
        makeInputViewsVisible();
    }

    public void hideInputViews() {
        makeInputViewsHidden();
    }

    private void initInputViews() {
        EglBase.Context eglBaseContext = remoteStreamViewModel.getEglContext();
        setupRenderer(mInputView1, eglBaseContext, CameraInput.Cam1);
        setupRenderer(mInputView2, eglBaseContext, CameraInput.Cam2);
        setupRenderer(mInputView3, eglBaseContext, CameraInput.Cam3);
        setupRenderer(mInputView4, eglBaseContext, CameraInput.Cam4);
        setupRenderer(mInputView5, eglBaseContext, CameraInput.Cam5);
        setupRenderer(mInputView6, eglBaseContext, CameraInput.Cam6);

        // Checking the stored radio fires onCheckChangedInputRadio, which stores the same number
        // again and unchecks nothing else, since all were just cleared.
        clearRadioChecks();
        switch (selectedInput) {
            case Cam1: mInputRadio1.setChecked(true);
                break;
            case Cam2: mInputRadio2.setChecked(true);
                break;
            case Cam3: mInputRadio3.setChecked(true);
                break;
            case Cam4: mInputRadio4.setChecked(true);
                break;
            case Cam5: mInputRadio5.setChecked(true);
                break;
            case Cam6: mInputRadio6.setChecked(true);
                break;
        }
    }

    private void addRemoteSinks(MediaStream stream) {
        if (remoteTrackAttached) {
            return;
        }

        List<VideoTrack> videoTracks = stream.videoTracks;
        // Only the first video track is used. A stream with no video track logs a warning and
        // leaves both fields unset, so a later attach can retry.
        VideoTrack remoteVideoTrack = videoTracks != null && videoTracks.size() > 0 ? stream.videoTracks.get(0) : null;
        if (remoteVideoTrack != null) {
            // The flag and stream are recorded before the sinks are added, so if adding fails
            // partway, the stream still counts as attached and detach will try all six removals.
            remoteTrackAttached = true;
            attachedStream = stream;
            try {
                logger.info("addSink remoteVideoTrackId=" + remoteVideoTrack.id() + " videoTrackState=" + remoteVideoTrack.state());
                remoteVideoTrack.addSink(mInputView1);
                remoteVideoTrack.addSink(mInputView2);
                remoteVideoTrack.addSink(mInputView3);
                remoteVideoTrack.addSink(mInputView4);
                remoteVideoTrack.addSink(mInputView5);
                remoteVideoTrack.addSink(mInputView6);
            } catch (Exception e) {
                logger.error("Error in setting remote video view", e);
            }
        } else {
            logger.warn("Error in setting remote track");
        }
    }

    private void removeRemoteSinks(MediaStream stream) {
        if (!remoteTrackAttached) {
            return;
        }

        List<VideoTrack> videoTracks = stream.videoTracks;
        // The track is taken from the stream passed in, which detachRemoteStream supplies from
        // attachedStream, so the same first track is unhooked.
        VideoTrack remoteVideoTrack = videoTracks != null && videoTracks.size() > 0 ? stream.videoTracks.get(0) : null;
        if (remoteVideoTrack != null) {
            remoteTrackAttached = false;
            try {
                logger.info("removeSink remoteVideoTrackId=" + remoteVideoTrack.id() + " videoTrackState=" + remoteVideoTrack.state());
                remoteVideoTrack.removeSink(mInputView1);
                remoteVideoTrack.removeSink(mInputView2);
                remoteVideoTrack.removeSink(mInputView3);
                remoteVideoTrack.removeSink(mInputView4);
                remoteVideoTrack.removeSink(mInputView5);
                remoteVideoTrack.removeSink(mInputView6);
            } catch (Exception e) {
                logger.error("Error in setting remote video view", e);
            }
        } else {
            logger.warn("Error in setting remote track");
        }
    }

    private void setupRenderer(
            CroppableSurfaceViewRenderer renderer,
            EglBase.Context eglBaseContext,
            CameraInput input) {

        // Every renderer shares the view model's EGL context; no renderer event callback is
        // passed.
        renderer.init(eglBaseContext, null);
        // Rectangles already received are applied right away, because observeCropRects may have
        // fired before this renderer was initialised.
        applyCropRect(renderer, input);
    }

    private void releaseInputViews() {
        mInputView1.release();
        mInputView2.release();
        mInputView3.release();
        mInputView4.release();
        mInputView5.release();
        mInputView6.release();
    }

    private void refreshRemoteStream() {
        attachRemoteStream(remoteStreamViewModel.getRemoteStream().getValue());
    }

    private void applyCropRect(CroppableSurfaceViewRenderer renderer, CameraInput input) {
        // A missing entry leaves the renderer's crop unchanged. A Rect(100, 50, 740, 410), for
        // example, becomes left 100, top 50, width 640, height 360.
        if (cropRects != null) {
            Rect rect = cropRects.get(input);
            if (null != rect) {
                renderer.setCropRect(rect.left, rect.top, rect.width(), rect.height());
            }
        }
    }

    private void applyCropRects() {
        applyCropRect(mInputView1, CameraInput.Cam1);
        applyCropRect(mInputView2, CameraInput.Cam2);
        applyCropRect(mInputView3, CameraInput.Cam3);
        applyCropRect(mInputView4, CameraInput.Cam4);
        applyCropRect(mInputView5, CameraInput.Cam5);
        applyCropRect(mInputView6, CameraInput.Cam6);
    }

    private void clearRadioChecks() {
        if (mInputRadio1.isChecked()) {
            mInputRadio1.setChecked(false);
        }
        if (mInputRadio2.isChecked()) {
            mInputRadio2.setChecked(false);
        }
        if (mInputRadio3.isChecked()) {
            mInputRadio3.setChecked(false);
        }
        if (mInputRadio4.isChecked()) {
            mInputRadio4.setChecked(false);
        }
        if (mInputRadio5.isChecked()) {
            mInputRadio5.setChecked(false);
        }
        if (mInputRadio6.isChecked()) {
            mInputRadio6.setChecked(false);
        }
    }

    private void uncheckOtherRadios(RadioButton checkedView) {
        uncheckRadioIfDifferent(checkedView, mInputRadio1);
        uncheckRadioIfDifferent(checkedView, mInputRadio2);
        uncheckRadioIfDifferent(checkedView, mInputRadio3);
        uncheckRadioIfDifferent(checkedView, mInputRadio4);
        uncheckRadioIfDifferent(checkedView, mInputRadio5);
        uncheckRadioIfDifferent(checkedView, mInputRadio6);
    }

    private void uncheckRadioIfDifferent(RadioButton checkedView, RadioButton targetView) {
        // Compares by reference and unchecks only radios that are currently checked, so unchecked
        // radios get no redundant change events.
        if (checkedView != targetView && targetView.isChecked()) {
            targetView.setChecked(false);
        }
    }

    private void observeCropRects() {
        // One-shot observer: removes itself after the first layout update
        Observer<VideoLayout> observer = new Observer<VideoLayout>() {
            @Override
            public void onChanged(VideoLayout videoLayout) {
                // Removal happens first, so only the first status value is used and later layout
                // changes are not applied to the crops.
                selectInputViewModel.getStatus().removeObserver(this);

                Map<CameraInput, Rect> cropRects = VideoLayoutUtil.getVideoLayouts(videoLayout);
                // The shared map is refilled rather than replaced, so later applyCropRect calls
                // read the new rectangles.
                SelectInputController.this.cropRects.clear();
                SelectInputController.this.cropRects.putAll(cropRects);
                applyCropRects();
            }
        };

        // Tied to the view lifecycle owner, so delivery happens only while that view is at least
        // started, and the observer is removed when that view is destroyed.
        selectInputViewModel.getStatus().observe(getFragment().getViewLifecycleOwner(), observer);
    }

    private void makeInputViewsVisible() {
        mInputView1.setVisibility(View.VISIBLE);
        mInputView2.setVisibility(View.VISIBLE);
        mInputView3.setVisibility(View.VISIBLE);
        mInputView4.setVisibility(View.VISIBLE);
        mInputView5.setVisibility(View.VISIBLE);
        mInputView6.setVisibility(View.VISIBLE);
    }

    private void makeInputViewsHidden() {
        // INVISIBLE rather than GONE, so the renderers keep their space and the constraint layout
        // does not shift.
        mInputView1.setVisibility(View.INVISIBLE);
        mInputView2.setVisibility(View.INVISIBLE);
        mInputView3.setVisibility(View.INVISIBLE);
        mInputView4.setVisibility(View.INVISIBLE);
        mInputView5.setVisibility(View.INVISIBLE);
        mInputView6.setVisibility(View.INVISIBLE);
    }
}
