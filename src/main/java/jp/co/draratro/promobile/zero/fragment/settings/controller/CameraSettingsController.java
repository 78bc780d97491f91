/*
 * Builds the camera settings page: a frame-rate row that opens CameraFrameRateSettingsController,
 * a grid-lines toggle and an image-stabilization toggle, all backed by GlobalDataStore. The
 * constructor inflates the layout into the shared ViewFlipper. It enables the frame-rate row and
 * the stabilization row only when the stored rear and front camera capability maps allow it. Each
 * toggle flips its row and stores the new state, while the frame-rate row pushes a sub-page and
 * slides to it. refresh re-reads the stored frame rate so the row's label can follow a change made
 * elsewhere.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.util.FrameRates;

import appconfig.GlobalDataStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.CameraCapabilityData;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;

import logging.Logger2;
import logging.LoggerFactory;

import settings.SettingsPage;

public final class CameraSettingsController implements SettingsPage {

    private static final Logger2 logger = LoggerFactory.getLogger(CameraSettingsController.class);

    @BindView(R.id.settings_menu_camera_frame_rate)
    SettingsMenu mFrameRateSetting;
    @BindView(R.id.settings_menu_camera_grid)
    SettingsMenu mGridSetting;
    @BindView(R.id.settings_menu_camera_stabilization)
    SettingsMenu mStabilizationSetting;

    private final ScrollView layout;

    private final ViewFlipper flipper;
    private final Animation inAnimation;
    private final Animation outAnimation;

    public CameraSettingsController(ViewFlipper flipper, Animation inAnimation,
                                    Animation outAnimation) {
        this.flipper = flipper;
        this.inAnimation = inAnimation;
        this.outAnimation = outAnimation;
        // Inflating with the flipper as root returns the flipper, so the page root is found by id.
        layout = (ScrollView) View.inflate(flipper.getContext(), R.layout.layout_settings_camera,
                flipper).findViewById(R.id.settings_menu_camera_layout);
        layout.setTag(this);
        ButterKnife.bind(this, layout);

        // When 25fps is not offered by every capability, the row loses its arrow and its
        // clickability but still shows the current rate label.
        boolean supported = supports25fps();
        mFrameRateSetting.setArrow(supported);
        mFrameRateSetting.setClickable(supported);
        mFrameRateSetting.setValueEnabled(supported);
        mFrameRateSetting.setValue(getFrameRateLabel());

        boolean supportsStabilization = supportsStabilization();
        mStabilizationSetting.setSingleTitle(supportsStabilization);
        mStabilizationSetting.setClickable(supportsStabilization);
        mStabilizationSetting.setValueEnabled(supportsStabilization);
        // An unsupported device shows the not-supported text in place of a value, and no checkbox.
        mStabilizationSetting.setValue(supportsStabilization ? ""
                : layout.getContext().getString(R.string.not_supported));
        mStabilizationSetting.setCheckBox(supportsStabilization);
        // Shown unchecked whenever stabilization is unsupported, whatever is stored. When it is
        // supported and nothing is stored, it defaults to on.
        mStabilizationSetting.setChecked(supportsStabilization && GlobalDataStore.getBoolean(
                Key.IMAGE_STABILIZATION, true));

        // The grid toggle is always available and starts from the stored value, off by default.
        mGridSetting.setChecked(GlobalDataStore.getBoolean(Key.GRID_LINES, false));
    }

    private String getFrameRateLabel() {
        // Falls back to 30 when no rate has been stored.
        float frameRate = (float) GlobalDataStore.getGlobalData(Key.FRAME_RATE, 30f);
        String result = FrameRates.formatFrameRate(frameRate);
        logger.info("getFrameRateString =" + result);
        return result;
    }

    /**
     * Requires both capability maps, and every entry in both must list 25. For example, rear
     * {A:[25,30]} with front {B:[30]} gives false. Two empty maps also give false, through the
     * final isEmpty check.
     */
    private boolean supports25fps() {
        //check capability: every rear and front capability has to offer 25fps
        Map<?, CameraCapabilityData> rearMap =
                (Map<?, CameraCapabilityData>) GlobalDataStore.getGlobalData(Key.REAR_CAMERA_CAPABILITY, null);
        Map<?, CameraCapabilityData> frontMap =
                (Map<?, CameraCapabilityData>) GlobalDataStore.getGlobalData(Key.FRONT_CAMERA_CAPABILITY, null);
        if (rearMap == null || frontMap == null) {
            return false;
        }

        List<CameraCapabilityData> caps = new ArrayList<>();
        caps.addAll(rearMap.values());
        caps.addAll(frontMap.values());

        for (CameraCapabilityData cap : caps) {
            // contains boxes 25f to a Float, so it matches only list entries equal to exactly
            // 25.0.
            if (!cap.getFrameRateList().contains(25f)) {
                return false;
            }
        }
        return !caps.isEmpty();
    }

    /**
     * Looks only at the rear map. One rear capability with stabilization is enough, and a missing
     * map counts as unsupported.
     */
    private boolean supportsStabilization() {
        //check capability
        Map<?, CameraCapabilityData> rearMap =
                (Map<?, CameraCapabilityData>) GlobalDataStore.getGlobalData(Key.REAR_CAMERA_CAPABILITY, null);
        if (rearMap == null) {
            return false;
        }

        for (CameraCapabilityData cap : rearMap.values()) {
            if(cap.isStabilization()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Slides to the child after the displayed one, so the new page must already be added when this
     * runs.
     */
    private void showNextPage() {
        flipper.setInAnimation(inAnimation);
        flipper.setOutAnimation(outAnimation);
        flipper.showNext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return layout.getContext().getString(R.string.camera);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHidden() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onShown() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pause() {
    }

    @Override
    public void setDestination(ConnectParam.Destination destination) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resume() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
    }

    @OnClick(R.id.settings_menu_camera_frame_rate)
    public void onClickFrameRate(View view) {
        // The sub-page's constructor adds it as the flipper's last child before showNextPage
        // slides to it.
        new CameraFrameRateSettingsController(flipper);
        showNextPage();
    }

    @OnClick(R.id.settings_menu_camera_grid)
    public void onClickGrid(View view) {
        // The row is flipped first and the store is written from its new state, so the two always
        // agree.
        mGridSetting.setChecked(!mGridSetting.isChecked());
        GlobalDataStore.putGlobalData(Key.GRID_LINES, mGridSetting.isChecked());
    }

    @OnClick(R.id.settings_menu_camera_stabilization)
    public void onClickStabilization(View view) {
        mStabilizationSetting.setChecked(!mStabilizationSetting.isChecked());
        // The stored value follows the row, which can only be tapped when stabilization is
        // supported.
        GlobalDataStore.putGlobalData(Key.IMAGE_STABILIZATION, mStabilizationSetting.isChecked());
    }

    @Override
    public void refresh() {
        // Re-reads Key.FRAME_RATE so the label reflects any value written since construction, for
        // example by CameraFrameRateSettingsController.
        mFrameRateSetting.setValue(getFrameRateLabel());
    }
}
