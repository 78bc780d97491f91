/*
 * Shows the return-tally settings page with a single checkbox row tied to the stored
 * RETURN_SELECTED_CAM_TALLY_VISIBLE_ON_FULLSCREEN flag. The constructor inflates the page into the
 * flipper, binds the row and shows the stored flag, which counts as true when unset. Each tap
 * flips the checkbox and stores the new state. The other SettingsPage callbacks do nothing here.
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

public final class ReturnSettingsController implements SettingsPage {
    private static final Logger2 LOG = LoggerFactory.getLogger(ReturnSettingsController.class);
    // ==========================================================================
    // VIEW COMPONENTS
    // ==========================================================================
    @BindView(R.id.settings_return_display_tally_on_fullscreen) SettingsMenu mTallyDisplayOnFullScreenSetting;

    private final ScrollView layout;


    public ReturnSettingsController(final ViewFlipper flipper) {
        // With the flipper as root, inflate attaches the page and returns the flipper, so the
        // ScrollView is found by id inside it.
        this.layout = (ScrollView) View.inflate(flipper.getContext(), R.layout.layout_settings_return, flipper).findViewById(R.id.settings_menu_return_layout);
        this.layout.setTag(this);

        // Must run before the setChecked call below, which dereferences the bound row.
        ButterKnife.bind(this, this.layout);

        this.mTallyDisplayOnFullScreenSetting.setChecked(GlobalDataStore.getBoolean(Key.RETURN_SELECTED_CAM_TALLY_VISIBLE_ON_FULLSCREEN, true));
    }

    @Override
    public String getTitle() {
        return this.layout.getContext().getString(R.string.return_tally);
    }

    @Override
    public void onHide() {
    }

    // ==========================================================================
    // EVENTS
    // ==========================================================================
    @OnClick (R.id.settings_return_display_tally_on_fullscreen) public void onClickSettingsReturnDisplayTallyOnFullScreen(View view) {
        // The value stored is read from the checkbox after the toggle and is written on every tap,
        // even when unchanged. Example: with the key unset the row shows checked; one tap unchecks
        // it and stores false.
        this.mTallyDisplayOnFullScreenSetting.setChecked(!this.mTallyDisplayOnFullScreenSetting.isChecked());
        GlobalDataStore.putGlobalData(Key.RETURN_SELECTED_CAM_TALLY_VISIBLE_ON_FULLSCREEN, this.mTallyDisplayOnFullScreenSetting.isChecked());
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
