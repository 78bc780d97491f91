/*
 * Connects a CameraControlViewController to the views inside a given root View. The constructor
 * looks up each view by resource id, stores it in the controller's fields and attaches debounced
 * click listeners that call the controller's handler methods. The binding keeps its own references
 * to every view that got a listener. unbind() must be called at most once: it clears the
 * controller's fields, removes those listeners and drops the references.
 */
package jp.co.draratro.promobile.zero.fragment.camera.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.ui.parts.SliderController;
import jp.co.draratro.promobile.zero.common.ui.parts.VerticalSeekBar;

/**
 * CameraControlViewController view binding
 */

public class CameraControlViewController_ViewBinding implements Unbinder {
    /**
     * Controller whose fields are filled by the constructor; set to null by unbind(), which is how
     * a second unbind() call is detected.
     */
    private CameraControlViewController target;

    /**
     * Views that received a click listener. They are kept here only so unbind() can detach each
     * listener later, because the controller fields may be nulled or changed independently.
     */
    private View cameraInOutButtonView;
    private View flashOffButtonView;
    private View flashOnButtonView;
    private View afButtonView;
    private View mfButtonView;
    private View zoomButtonView;
    private View wbButtonLayoutView;
    private View wbAutoButtonView;
    private View wbIncandescentButtonView;
    private View wbFluorescentButtonView;
    private View wbDaylightButtonView;
    private View wbCloudyDaylightButtonView;
    private View evButtonLayoutView;
    private View exposureCorrectionUpView;
    private View exposureCorrectionDownView;

    /**
     * Lens group: the layout that shows the lens control and the five lens buttons that share one
     * handler.
     */
    private View lensButtonLayoutView;
    private View lensButton1View;
    private View lensButton2View;
    private View lensButton3View;
    private View lensButton4View;
    private View lensButton5View;

    /**
     * Lookups run top to bottom. If any id is missing from source, or a view has the wrong class,
     * the Utils call throws IllegalStateException whose message includes the quoted description
     * string. Controller fields assigned before that point stay set, and no binding object is
     * returned to unbind them.
     */
    public CameraControlViewController_ViewBinding(final CameraControlViewController target, View source) {
        this.target = target;

        View view;
        // The root layout is only looked up and typed, with no listener, so it has no matching
        // field in this binding.
        target.mRootLayout = Utils.findRequiredViewAsType(source, R.id.camera_control_buttons_layout, "field 'mRootLayout'", RelativeLayout.class);

        // The raw View is fetched first and cast in a second step. The uncast reference is what
        // receives the listener and is kept for unbind(); the cast copy goes into the controller
        // field as an ImageButton.
        view = Utils.findRequiredView(source, R.id.camera_in_out_button, "field 'mCameraInOutButton' and method 'onClickCameraInOutButton'");
        target.mCameraInOutButton = Utils.castView(view, R.id.camera_in_out_button, "field 'mCameraInOutButton'", ImageButton.class);
        cameraInOutButtonView = view;
        // DebouncingOnClickListener only runs doClick when its shared static flag is enabled. It
        // then disables the flag and posts a re-enable to the view. So a second click anywhere in
        // these listeners, arriving before that posted runnable runs, is dropped.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickCameraInOutButton();
            }
        });
        view = Utils.findRequiredView(source, R.id.flash_off_button, "field 'mFlashOffButton' and method 'onClickFlashOffButton'");
        target.mFlashOffButton = Utils.castView(view, R.id.flash_off_button, "field 'mFlashOffButton'", ImageButton.class);
        flashOffButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickFlashOffButton();
            }
        });
        view = Utils.findRequiredView(source, R.id.flash_on_button, "field 'mFlashOnButton' and method 'onClickFlashButton'");
        target.mFlashOnButton = Utils.castView(view, R.id.flash_on_button, "field 'mFlashOnButton'", ImageButton.class);
        flashOnButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickFlashButton();
            }
        });
        view = Utils.findRequiredView(source, R.id.af_button, "field 'mAFButton' and method 'onClickAFButton'");
        target.mAFButton = Utils.castView(view, R.id.af_button, "field 'mAFButton'", ImageButton.class);
        afButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickAFButton();
            }
        });
        view = Utils.findRequiredView(source, R.id.mf_button, "field 'mMFButton' and method 'onClickMFButton'");
        target.mMFButton = Utils.castView(view, R.id.mf_button, "field 'mMFButton'", ImageButton.class);
        mfButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickMFButton();
            }
        });
        // The zoom slider is a SliderController and gets no click listener here; only the separate
        // zoom button below opens or acts on zoom.
        target.mZoomControl = Utils.findRequiredViewAsType(source, R.id.zoom_control, "field 'mZoomControl'", SliderController.class);
        view = Utils.findRequiredView(source, R.id.zoom_button, "field 'mZoomButton' and method 'onClickZoomButton'");
        target.mZoomButton = Utils.castView(view, R.id.zoom_button, "field 'mZoomButton'", ImageButton.class);
        zoomButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickZoomButton();
            }
        });

        // control wb
        view = Utils.findRequiredView(source, R.id.wb_button_layout, "field 'mWhiteBalanceControllerShowButton' and method 'onClickShowWhiteBalanceControl'");
        // The white balance opener is a RelativeLayout rather than a button. Its handler receives
        // the clicked View, so the controller can tell which view was tapped.
        target.mWhiteBalanceControllerShowButton = Utils.castView(view, R.id.wb_button_layout, "field 'mWhiteBalanceControllerShowButton'", RelativeLayout.class);
        wbButtonLayoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickShowWhiteBalanceControl(v);
            }
        });
        // The touch layout, title image and control area are bound only as fields; their
        // visibility or content is driven by the controller, not by clicks wired here.
        target.mWhiteBalanceShowButtonLayout = Utils.findRequiredViewAsType(source, R.id.wb_button_touch_layout, "field 'mWhiteBalanceShowButtonLayout'", RelativeLayout.class);
        target.mWhiteBalanceTitle = Utils.findRequiredViewAsType(source, R.id.wb_image, "field 'mWhiteBalanceTitle'", ImageView.class);
        target.mWhiteBalanceControlArea = Utils.findRequiredViewAsType(source, R.id.white_balance_control_area, "field 'mWhiteBalanceControlArea'", RelativeLayout.class);
        // The five white balance buttons (auto, incandescent, fluorescent, daylight, cloudy
        // daylight) all call the same handler. The controller must tell them apart by the view it
        // is passed, for example by comparing it with mWBAutoButton.
        view = Utils.findRequiredView(source, R.id.wb_auto_button, "field 'mWBAutoButton' and method 'onClickWhiteBalanceSettingButton'");
        target.mWBAutoButton = Utils.castView(view, R.id.wb_auto_button, "field 'mWBAutoButton'", ImageButton.class);
        wbAutoButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // castParam converts the clicked View to the handler's ImageView parameter. The
                // indices 0 and 0 name the first doClick argument and the first handler parameter
                // for the error message. An ImageButton is an ImageView subclass, so the cast
                // succeeds for this button.
                target.onClickWhiteBalanceSettingButton(Utils.castParam(v, "doClick", 0, "onClickWhiteBalanceSettingButton", 0, ImageView.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.wb_incandescent_button, "field 'mWBIncandescentButton' and method 'onClickWhiteBalanceSettingButton'");
        target.mWBIncandescentButton = Utils.castView(view, R.id.wb_incandescent_button, "field 'mWBIncandescentButton'", ImageButton.class);
        wbIncandescentButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Same shared handler and cast as the auto button; the incandescent button is
                // distinguished only by identity inside the controller.
                target.onClickWhiteBalanceSettingButton(Utils.castParam(v, "doClick", 0, "onClickWhiteBalanceSettingButton", 0, ImageView.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.wb_fluorescent_button, "field 'mWBFluorescentButton' and method 'onClickWhiteBalanceSettingButton'");
        target.mWBFluorescentButton = Utils.castView(view, R.id.wb_fluorescent_button, "field 'mWBFluorescentButton'", ImageButton.class);
        wbFluorescentButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickWhiteBalanceSettingButton(Utils.castParam(v, "doClick", 0, "onClickWhiteBalanceSettingButton", 0, ImageView.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.wb_daylight_button, "field 'mWBDaylightButton' and method 'onClickWhiteBalanceSettingButton'");
        target.mWBDaylightButton = Utils.castView(view, R.id.wb_daylight_button, "field 'mWBDaylightButton'", ImageButton.class);
        wbDaylightButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickWhiteBalanceSettingButton(Utils.castParam(v, "doClick", 0, "onClickWhiteBalanceSettingButton", 0, ImageView.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.wb_cloudy_daylight_button, "field 'mWBCloudyDaylightButton' and method 'onClickWhiteBalanceSettingButton'");
        target.mWBCloudyDaylightButton = Utils.castView(view, R.id.wb_cloudy_daylight_button, "field 'mWBCloudyDaylightButton'", ImageButton.class);
        wbCloudyDaylightButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickWhiteBalanceSettingButton(Utils.castParam(v, "doClick", 0, "onClickWhiteBalanceSettingButton", 0, ImageView.class));
            }
        });
        // The current white balance indicator image is bound for display only and has no listener.
        target.mWhiteBalanceValue = Utils.findRequiredViewAsType(source, R.id.wb_value_image, "field 'mWhiteBalanceValue'", ImageView.class);

        // control ev
        view = Utils.findRequiredView(source, R.id.ev_button_layout, "field 'mEVControllerShowButton' and method 'onClickShowExposureControl'");
        // The exposure opener mirrors the white balance opener: a clickable RelativeLayout whose
        // handler receives the tapped view.
        target.mEVControllerShowButton = Utils.castView(view, R.id.ev_button_layout, "field 'mEVControllerShowButton'", RelativeLayout.class);
        evButtonLayoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickShowExposureControl(v);
            }
        });
        // These five EV views are plain lookups: the touch layout, the title, the numeric value
        // text, the control area and the vertical seek bar. Any listener on the seek bar has to be
        // set by the controller itself.
        target.mEVControllerShowButtonLayout = Utils.findRequiredViewAsType(source, R.id.ev_button_touch_layout, "field 'mEVControllerShowButtonLayout'", RelativeLayout.class);
        target.mEVTitle = Utils.findRequiredViewAsType(source, R.id.ev_image, "field 'mEVTitle'", ImageView.class);
        target.mExposureValue = Utils.findRequiredViewAsType(source, R.id.ev_value, "field 'mExposureValue'", TextView.class);
        target.mEVControlArea = Utils.findRequiredViewAsType(source, R.id.exposure_control_area, "field 'mEVControlArea'", RelativeLayout.class);
        target.mExposureSeekBar = Utils.findRequiredViewAsType(source, R.id.exposure_seek_bar, "field 'mExposureSeekBar'", VerticalSeekBar.class);
        // The up and down correction buttons share onClickExposureStepButton and pass the raw View
        // without castParam. The handler decides the step direction from which view it receives.
        view = Utils.findRequiredView(source, R.id.exposure_correction_up, "field 'mEVCorrectionUpButton' and method 'onClickExposureStepButton'");
        target.mEVCorrectionUpButton = Utils.castView(view, R.id.exposure_correction_up, "field 'mEVCorrectionUpButton'", ImageButton.class);
        exposureCorrectionUpView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The raw view is passed unchanged to the handler.
                target.onClickExposureStepButton(v);
            }
        });
        // Second caller of the shared exposure step handler; it is distinguished from the up
        // button by identity.
        view = Utils.findRequiredView(source, R.id.exposure_correction_down, "field 'mEVCorrectionDownButton' and method 'onClickExposureStepButton'");
        target.mEVCorrectionDownButton = Utils.castView(view, R.id.exposure_correction_down, "field 'mEVCorrectionDownButton'", ImageButton.class);
        exposureCorrectionDownView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickExposureStepButton(v);
            }
        });
        // The flash button area sits among the EV lookups but is an independent field. Moving this
        // line only changes which missing id would be reported first.
        target.mFlashButtonArea = Utils.findRequiredViewAsType(source, R.id.flash_button_area, "field 'mFlashButtonArea'", RelativeLayout.class);

        // control lens
        view = Utils.findRequiredView(source, R.id.lens_button_layout, "field 'mLensControllerShowButton' and method 'onClickShowLensControl'");
        // The lens opener follows the same pattern as the white balance and exposure openers: a
        // clickable RelativeLayout handed to the handler as a View.
        target.mLensControllerShowButton = Utils.castView(view, R.id.lens_button_layout, "field 'mLensControllerShowButton'", RelativeLayout.class);
        lensButtonLayoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickShowLensControl(v);
            }
        });
        // The lens touch layout, control area, title image and value text are looked up for
        // display and layout only.
        target.mLensShowButtonLayout = Utils.findRequiredViewAsType(source, R.id.lens_button_touch_layout, "field 'mLensShowButtonLayout'", RelativeLayout.class);
        target.mLensControlArea = Utils.findRequiredViewAsType(source, R.id.lens_control_area, "field 'mLensControlArea'", RelativeLayout.class);
        target.mLensTitle = Utils.findRequiredViewAsType(source, R.id.lens_image, "field 'mLensTitle'", ImageView.class);
        target.mLensValue = Utils.findRequiredViewAsType(source, R.id.lens_value, "field 'mLensValue'", TextView.class);
        // Lens buttons 1 to 5 all route to onClickLensButton through the same ImageView castParam,
        // so the controller must map the passed view to a lens by identity.
        view = Utils.findRequiredView(source, R.id.lens_button_1, "field 'mLensButton1' and method 'onClickLensButton'");
        target.mLensButton1 = Utils.castView(view, R.id.lens_button_1, "field 'mLensButton1'", ImageButton.class);
        lensButton1View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // If this view were not an ImageView, castParam would throw IllegalStateException
                // naming doClick and onClickLensButton instead of calling the handler.
                target.onClickLensButton(Utils.castParam(v, "doClick", 0, "onClickLensButton", 0, ImageView.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.lens_button_2, "field 'mLensButton2' and method 'onClickLensButton'");
        target.mLensButton2 = Utils.castView(view, R.id.lens_button_2, "field 'mLensButton2'", ImageButton.class);
        lensButton2View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickLensButton(Utils.castParam(v, "doClick", 0, "onClickLensButton", 0, ImageView.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.lens_button_3, "field 'mLensButton3' and method 'onClickLensButton'");
        target.mLensButton3 = Utils.castView(view, R.id.lens_button_3, "field 'mLensButton3'", ImageButton.class);
        lensButton3View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickLensButton(Utils.castParam(v, "doClick", 0, "onClickLensButton", 0, ImageView.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.lens_button_4, "field 'mLensButton4' and method 'onClickLensButton'");
        target.mLensButton4 = Utils.castView(view, R.id.lens_button_4, "field 'mLensButton4'", ImageButton.class);
        lensButton4View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickLensButton(Utils.castParam(v, "doClick", 0, "onClickLensButton", 0, ImageView.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.lens_button_5, "field 'mLensButton5' and method 'onClickLensButton'");
        target.mLensButton5 = Utils.castView(view, R.id.lens_button_5, "field 'mLensButton5'", ImageButton.class);
        lensButton5View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickLensButton(Utils.castParam(v, "doClick", 0, "onClickLensButton", 0, ImageView.class));
            }
        });
        // The tele/wide indicator images and the Space between them are bound as fields only; the
        // controller arranges them, and no listener is attached here.
        target.mLensLayout = Utils.findRequiredViewAsType(source, R.id.lens_layout, "field 'mLensLayout'", RelativeLayout.class);
        target.mLensTeleLeft = Utils.findRequiredViewAsType(source, R.id.lens_tele_left, "field 'mLensTeleLeft'", ImageView.class);
        target.mLensWideLeft = Utils.findRequiredViewAsType(source, R.id.lens_wide_left, "field 'mLensWideLeft'", ImageView.class);
        target.mLensTeleTop = Utils.findRequiredViewAsType(source, R.id.lens_tele_top, "field 'mLensTeleTop'", ImageView.class);
        target.mLensWideBottom = Utils.findRequiredViewAsType(source, R.id.lens_wide_bottom, "field 'mLensWideBottom'", ImageView.class);
        target.mLensSpace = Utils.findRequiredViewAsType(source, R.id.lens_tele_wide_space, "field 'mLensSpace'", Space.class);

        // The control view uses findRequiredView without a type, so any View subclass is accepted.
        // It is still required: a missing id throws like the others.
        target.mCameraControlView = Utils.findRequiredView(source, R.id.camera_control_view, "field 'mCameraControlView'");
    }

    @Override
    public void unbind() {
        // The target is copied to a local before the field is cleared, so the nulling below can
        // still reach the controller.
        CameraControlViewController target = this.target;
        // A second unbind() finds target already null and throws instead of silently repeating the
        // work.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the field first means a later call fails at the check above, even if something
        // below throws.
        this.target = null;

        // Every controller field set in the constructor is reset to null, including the plain
        // lookups that had no listener. After this, controller code that touches these fields
        // would hit null.
        target.mRootLayout = null;
        target.mCameraInOutButton = null;
        target.mFlashOffButton = null;
        target.mFlashOnButton = null;
        target.mAFButton = null;
        target.mMFButton = null;
        target.mZoomControl = null;
        target.mZoomButton = null;
        target.mWhiteBalanceControllerShowButton = null;
        target.mWhiteBalanceShowButtonLayout = null;
        target.mWhiteBalanceTitle = null;
        target.mWhiteBalanceControlArea = null;
        target.mWBAutoButton = null;
        target.mWBIncandescentButton = null;
        target.mWBFluorescentButton = null;
        target.mWBDaylightButton = null;
        target.mWBCloudyDaylightButton = null;
        target.mWhiteBalanceValue = null;
        target.mEVControllerShowButton = null;
        target.mEVControllerShowButtonLayout = null;
        target.mEVTitle = null;
        target.mExposureValue = null;
        target.mEVControlArea = null;
        target.mExposureSeekBar = null;
        target.mEVCorrectionUpButton = null;
        target.mEVCorrectionDownButton = null;
        target.mFlashButtonArea = null;
        target.mLensControllerShowButton = null;
        target.mLensShowButtonLayout = null;
        target.mLensControlArea = null;
        target.mLensTitle = null;
        target.mLensValue = null;
        target.mLensButton1 = null;
        target.mLensButton2 = null;
        target.mLensButton3 = null;
        target.mLensButton4 = null;
        target.mLensButton5 = null;
        target.mLensLayout = null;
        target.mLensTeleLeft = null;
        target.mLensWideLeft = null;
        target.mLensTeleTop = null;
        target.mLensWideBottom = null;
        target.mLensSpace = null;
        target.mCameraControlView = null;

        // Each anonymous listener captures the final target parameter. Setting the listener to
        // null removes that reference from the view, so a view that outlives this binding no
        // longer holds the controller, and later clicks no longer reach it.
        cameraInOutButtonView.setOnClickListener(null);
        cameraInOutButtonView = null;
        flashOffButtonView.setOnClickListener(null);
        flashOffButtonView = null;
        flashOnButtonView.setOnClickListener(null);
        flashOnButtonView = null;
        afButtonView.setOnClickListener(null);
        afButtonView = null;
        mfButtonView.setOnClickListener(null);
        mfButtonView = null;
        zoomButtonView.setOnClickListener(null);
        zoomButtonView = null;

        // White balance group: the opener layout and the five setting buttons, detached in the
        // same order they were bound.
        wbButtonLayoutView.setOnClickListener(null);
        wbButtonLayoutView = null;
        wbAutoButtonView.setOnClickListener(null);
        wbAutoButtonView = null;
        wbIncandescentButtonView.setOnClickListener(null);
        wbIncandescentButtonView = null;
        wbFluorescentButtonView.setOnClickListener(null);
        wbFluorescentButtonView = null;
        wbDaylightButtonView.setOnClickListener(null);
        wbDaylightButtonView = null;
        wbCloudyDaylightButtonView.setOnClickListener(null);
        wbCloudyDaylightButtonView = null;

        // Exposure group: the opener layout and both step buttons.
        evButtonLayoutView.setOnClickListener(null);
        evButtonLayoutView = null;
        exposureCorrectionUpView.setOnClickListener(null);
        exposureCorrectionUpView = null;
        exposureCorrectionDownView.setOnClickListener(null);
        exposureCorrectionDownView = null;

        // Lens group: the opener layout and the five lens buttons. Once this is done, the binding
        // holds no view references.
        lensButtonLayoutView.setOnClickListener(null);
        lensButtonLayoutView = null;
        lensButton1View.setOnClickListener(null);
        lensButton1View = null;
        lensButton2View.setOnClickListener(null);
        lensButton2View = null;
        lensButton3View.setOnClickListener(null);
        lensButton3View = null;
        lensButton4View.setOnClickListener(null);
        lensButton4View = null;
        lensButton5View.setOnClickListener(null);
        lensButton5View = null;
    }
}
