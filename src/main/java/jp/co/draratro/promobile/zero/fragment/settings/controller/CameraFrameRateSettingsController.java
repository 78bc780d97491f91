/*
 * Lets the user choose between 25 and 30 frames per second, stored in GlobalDataStore under
 * Key.FRAME_RATE. The two rows act as a radio pair: selectFrameRate checks one and unchecks the
 * other, and writes the chosen rate only when it differs from the stored one. The constructor
 * labels both rows through FrameRates.formatFrameRate and then selects from the stored value,
 * which defaults to 30.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.view.View;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.util.FrameRates;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;

import logging.Logger2;
import logging.LoggerFactory;

import settings.SettingsPage;

public final class CameraFrameRateSettingsController implements SettingsPage {

    private static final Logger2 logger
            = LoggerFactory.getLogger(CameraFrameRateSettingsController.class);

    @BindView(R.id.settings_camera_frame_rate_25fps)
    SettingsMenu mFrameRate25fps;

    @BindView(R.id.settings_camera_frame_rate_30fps)
    SettingsMenu mFrameRate30fps;

    private final ScrollView layout;

    public CameraFrameRateSettingsController(ViewFlipper flipper) {
        layout = (ScrollView) View.inflate(flipper.getContext(), R.layout.layout_settings_camera_frame_rate, flipper).
                findViewById(R.id.settings_menu_camera_frame_rate_layout);
        layout.setTag(this);
        ButterKnife.bind(this, layout);

        // Titles come from the shared formatter, so they match the label CameraSettingsController
        // shows for the stored rate.
        mFrameRate25fps.setTitle(formatFrameRate(25));
        mFrameRate30fps.setTitle(formatFrameRate(30));

        // Only an exact 25 selects the 25fps row. Any other stored value, for example 24, selects
        // 30fps, and selectFrameRate then overwrites the store with 30.
        float storedFrameRate = (Float) GlobalDataStore.getGlobalData(Key.FRAME_RATE, 30f);
        selectFrameRate(storedFrameRate == 25f);
    }

    private String formatFrameRate(float frameRate) {
        return FrameRates.formatFrameRate(frameRate);
    }

    /**
     * Both the constructor and the two click handlers go through this method, so there is one
     * write path.
     */
    private void selectFrameRate(boolean is25fps) {
        logger.info("setRadioButton is25fps=" + is25fps);
        // Setting both rows every time leaves exactly one of them checked.
        mFrameRate25fps.setRadioButton(is25fps);
        mFrameRate30fps.setRadioButton(!is25fps);

        float storedFrameRate = (Float)GlobalDataStore.getGlobalData(Key.FRAME_RATE, 30f);
        // The new rate is read back from the 25fps row's state after it has been set.
        float newFrameRate = mFrameRate25fps.isRadioButtonChecked() ? 25f : 30f;

        // Equal values are skipped, so opening the page with 30 already stored writes nothing.
        if (storedFrameRate != newFrameRate) {
            GlobalDataStore.putGlobalData(Key.FRAME_RATE, newFrameRate);
        }
    }

    @Override
    public String getTitle() {
        return layout.getContext().getString(R.string.frame_rate);
    }

    @Override
    public void onHidden() {
    }

    @Override
    public void onShown() {
    }

    @Override
    public void release() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void setDestination(ConnectParam.Destination destination) {
    }

    @Override
    public void resume() {
    }

    @Override
    public void onDetach() {
    }

    @OnClick(R.id.settings_camera_frame_rate_25fps)
    public void onClick25fps(View view) {
        selectFrameRate(true);
    }

    @OnClick(R.id.settings_camera_frame_rate_30fps)
    public void onClick30fps(View view) {
        selectFrameRate(false);
    }

    @Override
    public void refresh() {

    }
}
