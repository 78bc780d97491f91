/*
 * Presents the audio settings page with a single muting toggle, backed by GlobalDataStore under
 * Key.MUTING. The constructor inflates the layout into the given ViewFlipper, tags and binds it,
 * and sets the row's check from the stored value, or false when nothing is stored. Each tap flips
 * the row and writes the new state straight back, so the store and the row stay equal. All
 * SettingsPage callbacks are empty.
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

public final class AudioSettingsController implements SettingsPage {

    private static final Logger2 logger = LoggerFactory.getLogger(AudioSettingsController.class);

    @BindView(R.id.settings_menu_muting)
    SettingsMenu mMutingSetting;

    private final ScrollView layout;

    public AudioSettingsController(ViewFlipper flipper) {
        // Inflating with the flipper as root adds the page as the flipper's last child and returns
        // the flipper, hence the lookup by id.
        layout = (ScrollView) View.inflate(flipper.getContext(), R.layout.layout_settings_audio,
                flipper).findViewById(R.id.settings_menu_audio_layout);
        layout.setTag(this);
        ButterKnife.bind(this, layout);

        // The row starts from the stored value, so it reflects the setting even on the first visit
        // to this page.
        mMutingSetting.setChecked(GlobalDataStore.getBoolean(Key.MUTING, false));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return layout.getContext().getString(R.string.audio);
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

    @OnClick(R.id.settings_menu_muting)
    public void onClickMuting(View view) {
        // Order matters: the row is flipped first and the store is then written from isChecked.
        // For example, unchecked becomes checked and true is stored.
        mMutingSetting.setChecked(!mMutingSetting.isChecked());
        GlobalDataStore.putGlobalData(Key.MUTING, mMutingSetting.isChecked());
    }

    @Override
    public void refresh() {

    }
}
