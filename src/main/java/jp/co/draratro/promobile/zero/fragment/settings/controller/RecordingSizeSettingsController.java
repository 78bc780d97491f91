/*
 * Shows the three recording-size choices as radio rows and keeps the stored RECORDING_SIZE string
 * in step with them. The constructor inflates the page into the flipper, binds the rows, titles
 * them with the localized Mbps unit and applies the stored value. A click on a row applies that
 * row's value. applySize sets the radio states, derives the string to store from those states and
 * writes it only when it differs from the stored one. RecordingSettingsController reads the same
 * key and compares against the same three literals.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.view.View;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;

import logging.Logger2;
import logging.LoggerFactory;

import settings.SettingsPage;

public final class RecordingSizeSettingsController implements SettingsPage {
    private static final Logger2 LOG = LoggerFactory.getLogger(RecordingSizeSettingsController.class);

    // ==========================================================================
    // VIEW COMPONENTS
    // ==========================================================================
    @BindView(R.id.settings_menu_1920_1080_12mbps) SettingsMenu mSizeSetting1920x1080x12Mbps;
    @BindView(R.id.settings_menu_1280_720_9mbps) SettingsMenu mSizeSetting1280x720x9Mbps;
    @BindView(R.id.settings_menu_640_360_3mbps) SettingsMenu mSizeSetting640x360x3Mbps;

    private final ScrollView layout;


    public RecordingSizeSettingsController(final ViewFlipper flipper) {
        // Inflating with the flipper as root attaches this page to it and returns the flipper, so
        // the ScrollView is found by id.
        this.layout = (ScrollView) View.inflate(flipper.getContext(), R.layout.layout_settings_recording_size, flipper).findViewById(R.id.settings_menu_recording_size_layout);
        this.layout.setTag(this);

        // The titles and applySize below both use the bound rows, so binding has to happen first.
        ButterKnife.bind(this, this.layout);

        this.mSizeSetting1920x1080x12Mbps.setTitle("1920 x 1080 (12 " + this.layout.getContext().getString(R.string.mbps) + ")");
        this.mSizeSetting1280x720x9Mbps.setTitle("1280 x 720 (9 " + this.layout.getContext().getString(R.string.mbps) + ")");
        this.mSizeSetting640x360x3Mbps.setTitle("640 x 360 (3 " + this.layout.getContext().getString(R.string.mbps) + ")");

        // If the key is unset, this read and the one inside applySize both return the 1920
        // default, so nothing is written and the key stays unset.
        String recordingValue  = (String) GlobalDataStore.getGlobalData(Key.RECORDING_SIZE, "1920x1080 (12Mbps)");
        applySize(recordingValue);
    }

    /**
     * For each of the three known strings, exactly one row ends up checked. For any other string
     * the switch matches nothing and the radios keep whatever state they already had.
     */
    private void applySize(String value) {
        switch (value) {
            case "1920x1080 (12Mbps)": {
                this.mSizeSetting1920x1080x12Mbps.setRadioButton(true);
                this.mSizeSetting1280x720x9Mbps.setRadioButton(false);
                this.mSizeSetting640x360x3Mbps.setRadioButton(false);
            } break;
            case "1280x720 (9Mbps)": {
                this.mSizeSetting1920x1080x12Mbps.setRadioButton(false);
                this.mSizeSetting1280x720x9Mbps.setRadioButton(true);
                this.mSizeSetting640x360x3Mbps.setRadioButton(false);
            } break;
            case "640x360 (3Mbps)": {
                this.mSizeSetting1920x1080x12Mbps.setRadioButton(false);
                this.mSizeSetting1280x720x9Mbps.setRadioButton(false);
                this.mSizeSetting640x360x3Mbps.setRadioButton(true);
            } break;
        }

        String recordingValue  = (String) GlobalDataStore.getGlobalData(Key.RECORDING_SIZE, "1920x1080 (12Mbps)");
        // Falls back to the 640x360 string when neither of the higher rows is checked, including
        // when no row is checked at all.
        String newValue = "640x360 (3Mbps)";
        if (this.mSizeSetting1920x1080x12Mbps.isRadioButtonChecked()) newValue = "1920x1080 (12Mbps)";
        else if (this.mSizeSetting1280x720x9Mbps.isRadioButtonChecked()) newValue = "1280x720 (9Mbps)";
        // Example: the stored value is "1920x1080 (12Mbps)" and the 720 row is tapped. Only that
        // row ends up checked, newValue becomes "1280x720 (9Mbps)" and is written. Tapping the row
        // that is already selected writes nothing.
        if (!recordingValue.equals(newValue)) {
            GlobalDataStore.putGlobalData(Key.RECORDING_SIZE, newValue);
        }
    }

    @Override
    public String getTitle() {
        return this.layout.getContext().getString(R.string.size);
    }

    // ==========================================================================
    // EVENTS
    // ==========================================================================
    @OnClick (R.id.settings_menu_1920_1080_12mbps) public void onClick1920x1080(View view) {
        applySize("1920x1080 (12Mbps)");
    }

    @OnClick (R.id.settings_menu_1280_720_9mbps) public void onClick1280x720(View view) {
        applySize("1280x720 (9Mbps)");
    }

    @OnClick (R.id.settings_menu_640_360_3mbps) public void onClick640x360(View view) {
        applySize("640x360 (3Mbps)");
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onDestinationDeleted(ConnectParam.Destination deletedDestination) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void release() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void pause() {
    }
}
