/*
 * Shows the recording settings page inside a shared ViewFlipper. The constructor inflates the page
 * into the flipper, binds its two menu rows and fills their summaries through refresh. The size
 * summary is rebuilt from the stored RECORDING_SIZE string, and the clip-name summary comes from
 * ClipNameGenerator. Tapping either row builds the matching sub-page controller with the flipper,
 * then flips forward using the animations held here. The remaining SettingsPage callbacks do
 * nothing on this page.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.util.ClipNameGenerator;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;

import logging.Logger2;
import logging.LoggerFactory;

import settings.SettingsPage;

public final class RecordingSettingsController implements SettingsPage {
    private static final Logger2 LOG = LoggerFactory.getLogger(RecordingSettingsController.class);

    // ==========================================================================
    // VIEW COMPONENTS
    // ==========================================================================
    @BindView(R.id.settings_menu_size) SettingsMenu mSizeSetting;
    @BindView(R.id.settings_menu_clip_name) SettingsMenu mClipNameSetting;

    private final ScrollView layout;

    // ==========================================================================
    // MEMBERS
    // ==========================================================================
    private ViewFlipper flipper;
    private Animation inAnimation;
    private Animation outAnimation;

    public RecordingSettingsController(ViewFlipper flipper, Animation in, Animation out) {
        this.flipper = flipper;
        this.inAnimation = in;
        this.outAnimation = out;
        // View.inflate with a non-null root attaches the layout to the flipper and returns the
        // flipper, so the page's ScrollView has to be looked up by id inside it.
        this.layout = (ScrollView) View.inflate(this.flipper.getContext(), R.layout.layout_settings_recording, this.flipper).findViewById(R.id.settings_menu_recording_layout);
        // The tag lets code that holds only the view get back to this controller through getTag.
        this.layout.setTag(this);

        // Binding must come before refresh, which writes to both bound rows and would dereference
        // null fields otherwise.
        ButterKnife.bind(this, this.layout);

        refresh();
    }

    /**
     * Maps the stored size string to display text. An unset key and any string other than the 720
     * and 360 values both produce the 1920 text. For example, a stored "640x360 (3Mbps)" yields
     * "640 x 360 (3 " plus the localized mbps unit plus ")".
     */
    private String getSizeSummary() {
        String value = (String) GlobalDataStore.getGlobalData(Key.RECORDING_SIZE, "1920x1080 (12Mbps)");
        String mbps = "12 " + this.layout.getContext().getString(R.string.mbps);
        String size = "1920 x 1080";
        if (value.equals("1280x720 (9Mbps)")) {
            size = "1280 x 720";
            mbps = "9 " + this.layout.getContext().getString(R.string.mbps);
        }
        else if (value.equals("640x360 (3Mbps)")) {
            size = "640 x 360";
            mbps = "3 " + this.layout.getContext().getString(R.string.mbps);
        }
        return size + " (" + mbps + ")";
    }

    /**
     * Sets the stored animations on every call, then moves the flipper to its next child.
     */
    private void showNextPage() {
        this.flipper.setInAnimation(this.inAnimation);
        this.flipper.setOutAnimation(this.outAnimation);
        this.flipper.showNext();
    }

    @Override
    public String getTitle() {
        return this.layout.getContext().getString(R.string.recording);
    }

    // ==========================================================================
    // EVENTS
    // ==========================================================================
    @OnClick (R.id.settings_menu_clip_name)
    public void onClickClipName(View view) {
        // Once the flipper holds more than two children, further taps do nothing, so repeated taps
        // cannot keep adding sub-pages.
        if (this.flipper.getChildCount() > 2)
            return;
        // The new instance is not stored; it only needs to be handed the flipper before
        // showNextPage flips forward.
        new RecordingClipNameSettingsController(this.flipper);
        showNextPage();
    }

    @OnClick (R.id.settings_menu_size)
    public void onClickSize(View view) {
        if (this.flipper.getChildCount() > 2)
            return;
        new RecordingSizeSettingsController(this.flipper);
        showNextPage();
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
        // Both values are read again on each call, so calling refresh after a sub-page has changed
        // a setting brings the summaries up to date.
        this.mSizeSetting.setValue(getSizeSummary());
        this.mClipNameSetting.setValue(ClipNameGenerator.getClipName());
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
